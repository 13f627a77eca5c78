/*
 * Runs MicroEmulator headless inside the test JVM. It starts the host once, waits for queued
 * display events to settle, turns the phone, and reads painted pixels for the tests. Painting
 * calls GameScreen.updateLayout on the test thread and uses GameMidlet.paused to keep the midlet's
 * frame thread out of the way meanwhile.
 */
import java.awt.image.BufferedImage;
import java.io.File;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts MicroEmulator once in the test JVM, on a 360x640 screen with a test JAD, and lets the
 * host create GameMidlet, which attaches the GameScreen.
 */
final class Host {
    static GameMidlet midlet;
    static GameScreen screen;

    static synchronized void start(String jad) throws Exception {
        // Later calls return at once, so every test class in one JVM shares the first host and its
        // JAD.
        if (midlet != null) return;
        System.setProperty("java.awt.headless", "true");
        // Record stores live in memory and vanish with the JVM. The system class loader makes the
        // midlet's classes the same ones whose static fields the tests read.
        Headless.main(new String[] { "--resizableDevice", "360", "640", "--rms", "memory",
                "--appclassloader", "system", "--propertiesjad", resourceFile(jad).getPath(), "GameMidlet" });
        // The host starts the midlet on its own thread: wait for the screen to become current.
        for (int tries = 0; screen == null && tries < 100; tries++) {
            Thread.sleep(50L);
            midlet = GameMidlet.getInstance();
            if (midlet != null) screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        }
        settle();
    }

    static File resourceFile(String name) throws Exception {
        // Files are found beside test.jad on the class path, and the URI conversion needs it to be
        // a plain file rather than a jar entry.
        return new File(new File(Host.class.getResource("/test.jad").toURI()).getParentFile(), name);
    }

    /**
     * Waits until the host has handled the events queued so far, twice over: the host's show event
     * queues its hide event behind whatever is waiting.
     */
    static void settle() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            final Object done = new Object();
            // done is held before the runnable is queued, so the runnable cannot notify before
            // wait releases the lock and the notify is never missed. After 5 s, wait returns
            // anyway.
            synchronized (done) {
                Display.getDisplay(midlet).callSerially(new Runnable() {
                    public void run() {
                        synchronized (done) {
                            done.notify();
                        }
                    }
                });
                done.wait(5000L);
            }
        }
    }

    /** Turns the phone as the window's Resize button does. */
    static void resize(int width, int height) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        // Both the display rectangle and the paintable rectangle take the new size before
        // sizeChanged reaches the screen.
        display.setDisplayPaintable(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        paint();
    }

    /**
     * Paints one frame on this thread while the midlet's frame thread sleeps: the game paints from
     * one thread only, and a frame of the other thread could end this one before it is drawn.
     */
    private static void paint() {
        boolean paused = midlet.paused;
        // With paused set, the frame thread skips updateLayout on its next turns. The loop below
        // then spins until that thread sleeps outside updateLayout, so none of its own frames is
        // in progress.
        midlet.paused = true;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!runs(thread, GameMidlet.class.getName(), "run")) continue;
            while (!runs(thread, Thread.class.getName(), "sleep") || runs(thread, GameScreen.class.getName(), "updateLayout")) Thread.yield();
        }
        GameScreen.updateLayout();
        midlet.paused = paused;
    }

    private static boolean runs(Thread thread, String className, String method) {
        StackTraceElement[] stack = thread.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            if (stack[i].getClassName().equals(className) && stack[i].getMethodName().equals(method)) return true;
        }
        return false;
    }

    /** Paints one frame now, then gives the screen's pixels as 0xRRGGBB, row by row. */
    static int[] frame() {
        paint();
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // Reads a fixed 360x640 area, the device size that start sets.
        int[] pixels = image.getRGB(0, 0, 360, 640, null, 0, 360);
        for (int i = 0; i < pixels.length; i++) pixels[i] &= 0xffffff;
        return pixels;
    }

    /** The smallest box {left, right, top, bottom} holding the dark pixels of a frame's area. */
    static int[] darkBox(int left, int top, int right, int bottom) {
        int[] pixels = frame();
        int[] box = null;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                // A pixel counts as dark when all three channels are below 128. So 0x7f7f7f is
                // dark, while 0x808080 and the keypad's 0xc0c0c0 are not.
                if ((pixels[y * 360 + x] & 0x808080) != 0) continue;
                // Rows are scanned top down, so top is set only by the first dark pixel and bottom
                // follows the last. With no dark pixel the result is null.
                if (box == null) box = new int[] { x, x, y, y };
                box[0] = Math.min(box[0], x);
                box[1] = Math.max(box[1], x);
                box[3] = y;
            }
        }
        return box;
    }
}
