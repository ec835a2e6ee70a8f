// Stand-in for the phone's device API, over java.awt.
package port.platform;

/**
 * exit ends the JVM only when the Launcher opened a window; otherwise it just sets exited.
 */
public final class Device {
    public static String resourceRoot = "res";
    public static int resolutionClass = 0;

    public static int width = 240;
    public static int height = 320;
    public static boolean touchScreen = false;
    public static boolean tiltSensor = false;
    public static int tiltValue = 0;
    public static boolean exited = false;

    static java.awt.Window window; // set by the Launcher when it opens one

    private Device() {}

    public static int screenWidth() { return width; }

    public static int screenHeight() { return height; }

    public static boolean hasTouchScreen() { return touchScreen; }

    public static boolean hasTiltSensor() { return tiltSensor; }

    public static int tilt() { return tiltValue; }

    public static void exit() {
        exited = true;
        if (window != null) {
            window.dispose();
            System.exit(0);
        }
    }
}
