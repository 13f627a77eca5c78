import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;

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

    /** The one open player, from the host's list of open media players. */
    private static Player openPlayer() throws Exception {
        Field field = MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        List players = (List) field.get(null);
        assertEquals(1, players.size());
        return (Player) players.get(0);
    }

    @Test
    public void musicAndEffectsPlayOnTheHost() throws Exception {
        GameScreen.setMusicVolume(0);
        GameScreen.playMusic(0x20000, -1);
        GameScreen.setMusicVolume(5);
        GameScreen.playMusic(-1, -1);
        GameScreen.playMusic(0x20000, -1);
        Player music = openPlayer();
        assertEquals(Player.STARTED, music.getState());
        GameScreen.stopMusic();
        assertEquals(Player.PREFETCHED, music.getState());
        GameScreen.setMusicVolume(3);
        assertEquals(Player.CLOSED, music.getState());
        Player recreated = openPlayer();
        assertNotSame(music, recreated);
        assertEquals(Player.STARTED, recreated.getState());
        GameScreen.setEffectVolume(5);
        GameScreen.playEffect(0x20000, 1);
        assertEquals(Player.CLOSED, recreated.getState());
        Player effect = openPlayer();
        assertEquals(Player.STARTED, effect.getState());
        GameScreen.setEffectVolume(0);
        assertEquals(Player.CLOSED, effect.getState());
        GameScreen.setMusicVolume(0);
    }
}
