import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenTest {
    @BeforeClass
    public static void startHost() throws Exception { Host.start(); }

    @Test
    public void startShowsGameAreaLabelBarAndKeypad() {
        assertSame(Host.screen, Display.getDisplay(Host.midlet).getCurrent());
        int barY = GameScreen.getSoftKeyBarY();
        assertEquals(0x000000, Host.pixel(5, 5));
        assertEquals(0xffffff, Host.pixel(180, barY + 2));
        assertEquals(0xc0c0c0, Host.pixel(180, 639));
    }
}
