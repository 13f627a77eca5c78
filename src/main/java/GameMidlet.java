/*
 * The host drives the lifecycle, while the midlet's own thread keeps calling
 * GameScreen.updateLayout, the call the tests use to paint a frame, unless paused is set. Keys and
 * touches come back from the screen layer as dispatch calls that only replace lastInput, which
 * render then draws.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. Its first startApp attaches the screen, loads config and
 * languages, shows the screen full screen and starts the frame thread. Holding no game, it draws
 * the game area as one line of text naming the last input that reached it.
 */
public class GameMidlet extends MIDlet implements Runnable {
    /**
     * Set by the constructor, so getInstance gives null until the host has created the midlet.
     */
    private static GameMidlet instance;
    private Thread frameThread;
    boolean paused;
    private boolean destroyed;
    int layoutMode;
    boolean repaintEnabled;
    String lastInput = "";

    public GameMidlet() { instance = this; }

    public static GameMidlet getInstance() { return instance; }

    /**
     * Runs before every blocking load or save, and frees memory first.
     */
    public static void prepareIo() { System.gc(); }

    public static void attach(GameScreen screen) { Display.getDisplay(instance).setCurrent(screen); }

    public void startApp() {
        paused = false;
        // startApp runs again after each pauseApp. A non-null frameThread keeps those later calls
        // from attaching the screen again or starting a second thread, so they only clear paused.
        if (frameThread == null) {
            GameScreen.attach(this);
            GameScreen.loadConfig();
            GameScreen.setFullScreen(true);
            frameThread = new Thread(this);
            frameThread.start();
        }
    }

    public void pauseApp() {
        paused = true;
        GameScreen.releaseKeys(0);
    }

    /**
     * Only sets the flag. run sees it at its next loop check, up to about 50 ms later, and then
     * the thread ends.
     */
    public void destroyApp(boolean unconditional) { destroyed = true; }

    /**
     * One frame about every 50 ms while the app is not paused, in both layouts.
     */
    public void run() {
        while (!destroyed) {
            // While paused, the loop keeps sleeping but skips the frame. Host.paint sets paused to
            // hold this thread off while it paints.
            if (!paused) GameScreen.updateLayout();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException exception) { /* empty */ }
        }
    }

    /**
     * Draws the game area, everything above the soft-key label bar.
     */
    public void render(Graphics graphics) {
        int width = GameScreen.getScreenWidth();
        int height = GameScreen.getSoftKeyBarY();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(16777215);
        // With TOP anchoring, the text's top edge sits at the area's vertical middle, so the line
        // appears just below centre.
        graphics.drawString(lastInput, width / 2, height / 2, (Graphics.TOP | Graphics.HCENTER));
    }

    /**
     * Type 0 press, 1 release, 2 repeat, 3 soft-key command (key is then the command id).
     */
    public void dispatchKey(int key, int type) {
        // Pressing key 50 gives "key 50 type 0", and the tests compare this exact text.
        lastInput = new StringBuffer().append("key ").append(key).append(" type ").append(type).toString();
    }

    /**
     * Type 0 press, 1 release, 2 drag.
     */
    public void dispatchPointer(int x, int y, int type) {
        lastInput = new StringBuffer().append("pointer ").append(x).append(',').append(y).append(" type ").append(type).toString();
    }

    public void setLayoutMode(int mode) { layoutMode = mode; }

    public void setRepaintEnabled(boolean enabled) { repaintEnabled = enabled; }
}
