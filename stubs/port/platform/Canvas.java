// Stand-in for the phone's full-screen canvas, over java.awt.image.BufferedImage.
package port.platform;

import java.awt.image.BufferedImage;
import port.platform.graphics.Graphics;

/**
 * Paints into one lazily created ARGB buffer sized from Device, with paint and input callbacks run
 * under the canvas lock that the Launcher's panel takes while blitting.
 */
public abstract class Canvas {
    public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4,
            KEY_FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int POINTER_PRESSED = 0, POINTER_DRAGGED = 1, POINTER_RELEASED = 2;

    private BufferedImage buffer;
    java.awt.Component panel; // set by the Launcher; only blits the buffer

    protected abstract void paint(Graphics g);

    /** Called once the canvas is shown on the screen. */
    protected void showNotify() {}

    protected void keyPressed(int key) {}

    protected void keyReleased(int key) {}

    protected void pointerPressed(int x, int y) {}

    protected void pointerDragged(int x, int y) {}

    protected void pointerReleased(int x, int y) {}

    public synchronized BufferedImage screen() {
        if (buffer == null) {
            buffer = new BufferedImage(Device.screenWidth(), Device.screenHeight(), BufferedImage.TYPE_INT_ARGB);
        }
        return buffer;
    }

    public void repaint() {
        synchronized (this) {
            paint(new Graphics(screen()));
        }
        java.awt.Component p = panel;
        if (p != null) p.repaint();
    }

    public void dispatchKey(int key, boolean pressed) {
        synchronized (this) {
            if (pressed) keyPressed(key);
            else keyReleased(key);
        }
    }

    public void dispatchPointer(int kind, int x, int y) {
        synchronized (this) {
            if (kind == POINTER_PRESSED) pointerPressed(x, y);
            else if (kind == POINTER_DRAGGED) pointerDragged(x, y);
            else pointerReleased(x, y);
        }
    }
}
