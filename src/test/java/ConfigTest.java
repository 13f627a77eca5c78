/*
 * Checks config strings and the language index as GameScreen reads them under config.jad.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Config on a host whose JAD leaves config 7 to the file "p" and gives config 5 three parts, part
 * 1 overridden by DCHOC-GMG-1 and part 2 by the config 25 marker.
 */
public class ConfigTest {
    /**
     * Host.start returns at once when a host already runs, so config.jad only counts when this
     * class is the first to start the host in its JVM.
     */
    @BeforeClass
    public static void startHost() throws Exception { Host.start("config.jad"); }

    @Test
    public void configComesFromTheFileAndConfig5FromItsOverrides() {
        assertEquals("en", GameScreen.getConfigString(7));
        assertEquals(0, GameScreen.getLanguageIndex());
        assertEquals("a!.!x!.!none", GameScreen.getConfigString(5));
    }
}
