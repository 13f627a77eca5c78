import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Starts MicroEmulator once in the test JVM, on a 360x640 screen with the test JAD, and lets the
 * host create GameMidlet, which attaches the GameScreen.
 */
final class Host {
    static GameMidlet midlet;
    static GameScreen screen;

    static synchronized void start() throws Exception {
        if (midlet != null) return;
        System.setProperty("java.awt.headless", "true");
        String jad = new java.io.File(Host.class.getResource("/test.jad").toURI()).getPath();
        Headless.main(new String[] { "--resizableDevice", "360", "640", "--rms", "memory",
                "--appclassloader", "system", "--propertiesjad", jad, "GameMidlet" });
        // The host starts the midlet on its own thread: wait for the screen to become current.
        for (int tries = 0; screen == null && tries < 100; tries++) {
            Thread.sleep(50L);
            midlet = GameMidlet.getInstance();
            if (midlet != null) screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        }
    }

    /** One frame painted now, then the screen's pixel at x, y as 0xRRGGBB. */
    static int pixel(int x, int y) {
        GameScreen.updateLayout();
        MutableImage image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return image.getData()[y * image.getWidth() + x] & 0xffffff;
    }
}
