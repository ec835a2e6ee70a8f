// Stand-in for the phone's application launcher, over javax.swing.
package port.platform;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Set;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Parses the size, touch and tilt flags into Device, builds the named Canvas subclass through its
 * no-argument constructor, opens a Swing window on the event thread and then calls showNotify.
 * Arrow, Enter, Space, F1, F2, Escape and digit keys map to canvas key codes, and the down set
 * drops repeated presses of a key that is already held. Mouse buttons act as the pointer only with
 * -touch, and with -tilt the mouse's horizontal offset from the screen centre becomes the tilt
 * value.
 */
public final class Launcher {
    private static final String USAGE =
            "usage: java port.platform.Launcher [-size WxH] [-touch] [-tilt] <game class>";

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        String name = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-size") && i + 1 < args.length) {
                String[] wh = args[++i].toLowerCase().split("x");
                Device.width = Integer.parseInt(wh[0]);
                Device.height = Integer.parseInt(wh[1]);
            } else if (a.equals("-touch")) {
                Device.touchScreen = true;
            } else if (a.equals("-tilt")) {
                Device.tiltSensor = true;
            } else if (i == args.length - 1 && !a.startsWith("-")) {
                name = a;
            } else {
                System.err.println(USAGE);
                System.exit(2);
            }
        }
        if (name == null) {
            System.err.println(USAGE);
            System.exit(2);
        }
        Canvas canvas = (Canvas) Class.forName(name).getDeclaredConstructor().newInstance();
        SwingUtilities.invokeAndWait(() -> openWindow(canvas));
        canvas.showNotify();
    }

    private static void openWindow(Canvas canvas) {
        int w = Device.screenWidth(), h = Device.screenHeight();
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                synchronized (canvas) {
                    g.drawImage(canvas.screen(), 0, 0, null);
                }
            }
        };
        panel.setPreferredSize(new Dimension(w, h));
        panel.setFocusable(true);

        Set<Integer> down = new HashSet<>();
        panel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int key = map(e.getKeyCode());
                if (key != 0 && down.add(e.getKeyCode())) canvas.dispatchKey(key, true);
            }

            @Override
            public void keyReleased(KeyEvent e) {
                int key = map(e.getKeyCode());
                if (key != 0 && down.remove(e.getKeyCode())) canvas.dispatchKey(key, false);
            }
        });

        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (Device.touchScreen) canvas.dispatchPointer(Canvas.POINTER_PRESSED, e.getX(), e.getY());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (Device.touchScreen) canvas.dispatchPointer(Canvas.POINTER_DRAGGED, e.getX(), e.getY());
                tilt(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (Device.touchScreen) canvas.dispatchPointer(Canvas.POINTER_RELEASED, e.getX(), e.getY());
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                tilt(e);
            }

            private void tilt(MouseEvent e) {
                if (Device.tiltSensor) Device.tiltValue = e.getX() - w / 2;
            }
        };
        panel.addMouseListener(mouse);
        panel.addMouseMotionListener(mouse);

        JFrame frame = new JFrame("Offroad");
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                Device.exit();
            }
        });
        frame.setResizable(false);
        frame.setContentPane(panel);
        frame.pack();
        frame.setLocationRelativeTo(null);
        Device.window = frame;
        canvas.panel = panel;
        frame.setVisible(true);
        panel.requestFocusInWindow();
    }

    private static int map(int code) {
        switch (code) {
            case KeyEvent.VK_UP: return Canvas.KEY_UP;
            case KeyEvent.VK_DOWN: return Canvas.KEY_DOWN;
            case KeyEvent.VK_LEFT: return Canvas.KEY_LEFT;
            case KeyEvent.VK_RIGHT: return Canvas.KEY_RIGHT;
            case KeyEvent.VK_ENTER:
            case KeyEvent.VK_SPACE: return Canvas.KEY_FIRE;
            case KeyEvent.VK_F1: return Canvas.SOFT_LEFT;
            case KeyEvent.VK_F2:
            case KeyEvent.VK_ESCAPE: return Canvas.SOFT_RIGHT;
            default:
                if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) return '0' + (code - KeyEvent.VK_0);
                return 0;
        }
    }
}
