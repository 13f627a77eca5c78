/*
 * Drives GameScreen through the running host and checks what reaches GameMidlet and the screen.
 * Input results are read from the text the midlet records, pictures from the pixels of a freshly
 * painted frame through Host.frame and Host.darkBox, and sound from the host's list of open
 * players. All tests share one host and GameScreen's static state. So tests that change the
 * language, orientation, soft keys or blocked saves set them back, mostly in finally blocks, and
 * otherwise assume language 1 and portrait.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of the screen layer, run on the host as the phone runs them. The test JAD sets config
 * 7 to language 1 ("de", from the test's l1_0), config 22 to column 3, config 25 to the marker
 * "off", and config 5 to "none!.!b" with DCHOC-GMG-1 set to that marker.
 */
public class GameScreenTest {
    /**
     * The keypad fills the bottom 114 rows of the 640-row screen, from y 526. ROW_END, 564, lies
     * 38 rows below that, so ROW_END + 19 is the middle of the second keypad row and KEYPAD_TOP +
     * 19 the middle of the first.
     */
    private static final int KEYPAD_TOP = 640 - 114;
    private static final int ROW_END = KEYPAD_TOP + 38;

    @BeforeClass
    public static void startHost() throws Exception { Host.start("test.jad"); }

    private static String input() { return Host.midlet.lastInput; }

    // 1. Start

    @Test
    public void startShowsGameAreaLabelBarAndKeypad() {
        assertSame(Host.screen, Display.getDisplay(Host.midlet).getCurrent());
        int[] frame = Host.frame();
        int barY = GameScreen.getSoftKeyBarY();
        // Pixels are indexed y * 360 + x. Here (5,5) lies in the black game area, two rows into
        // the bar at x 180 is white, and the bottom row shows the keypad's grey.
        assertEquals(0x000000, frame[5 * 360 + 5]);
        assertEquals(0xffffff, frame[(barY + 2) * 360 + 180]);
        assertEquals(0xc0c0c0, frame[639 * 360 + 180]);
        // getHelper hands out one shared object, while createPanel builds a new one on each call.
        assertSame(GameScreen.getHelper(), GameScreen.getHelper());
        assertNotSame(GameScreen.createPanel(), GameScreen.createPanel());
    }

    // 2. Landscape

    @Test
    public void landscapeShowsTheTurnMessageAndPortraitBringsTheGameBack() {
        // Language 0, so the message is the English text traced below.
        GameScreen.setLanguageIndex(0);
        try {
            // Wider than tall, and no wider than the host's display image, which keeps its first
            // size when no window shows it.
            Host.resize(360, 200);
            // Wider than tall gives layout mode 0, and the message is drawn on white where
            // portrait shows black.
            assertEquals(0, Host.midlet.layoutMode);
            assertEquals(0xffffff, Host.frame()[5 * 360 + 5]);
            // "Please turn your phone upright\nto play %U." with text 19, "Game", filled in:
            // two centred lines of 30 and 13 characters of the monospace font, each inked over
            // less than its width and more than its width less two characters.
            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
            int charWidth = font.charWidth('M');
            // darkBox gives {left, right, top, bottom}. text covers the ink of both lines, and the
            // second search starts a font height below the first line's top so that it skips the
            // first line.
            int[] text = Host.darkBox(0, 0, 359, 199);
            int[] second = Host.darkBox(0, text[2] + font.getHeight(), 359, 199);
            // The first line is the wider one, so the union box's width is its width. Glyph ink is
            // narrower than the advance; with 7-pixel cells, for example, the width must fall
            // between 197 and 210.
            assertTrue(text[1] - text[0] + 1 <= 30 * charWidth && text[1] - text[0] + 1 > 28 * charWidth);
            assertTrue(second[1] - second[0] + 1 <= 13 * charWidth && second[1] - second[0] + 1 > 11 * charWidth);
            // Centring means left + right is about 359, the last column. A 210-pixel line from 75
            // to 284 gives exactly 359.
            assertTrue(Math.abs(text[0] + text[1] - 359) <= charWidth);
            assertTrue(Math.abs(text[2] + text[3] - 199) <= font.getHeight());
        } finally {
            // Back to 360x640 and language 1 in finally, so a failed check still leaves later
            // tests in portrait.
            Host.resize(360, 640);
            GameScreen.setLanguageIndex(1);
        }
        // Portrait gives layout mode 1 and shows the game's black area again.
        assertEquals(1, Host.midlet.layoutMode);
        assertEquals(0x000000, Host.frame()[5 * 360 + 5]);
    }

    // 3. Keys

    @Test
    public void keysReachTheMidletAsPressRepeatAndRelease() {
        Host.screen.keyPressed(50);
        assertEquals("key 50 type 0", input());
        Host.screen.keyRepeated(50);
        assertEquals("key 50 type 2", input());
        Host.screen.keyReleased(50);
        assertEquals("key 50 type 1", input());
        // The host's key code for game action UP maps to 50, while 55 comes back as it is.
        assertEquals(50, GameScreen.gameActionToKey(Host.screen.getKeyCode(Canvas.UP)));
        assertEquals(55, GameScreen.gameActionToKey(55));
    }

    @Test
    public void softKeysSendTheirIdsAndNothingForAnEmptySide() {
        // Only id 7 is registered, at priority 0, so it takes the left soft key (-6) and the right
        // one (-7) stays empty.
        GameScreen.clearSoftKeys();
        GameScreen.putEntry(7, 342, 0);
        GameScreen.setSoftKey(7, 0);
        Host.screen.keyPressed(-6);
        assertEquals("key 7 type 3", input());
        Host.screen.keyPressed(50);
        // The empty right key, and a repeat or release of a soft key, send nothing, so the last
        // text is still the press of 50.
        Host.screen.keyPressed(-7);
        Host.screen.keyRepeated(-6);
        Host.screen.keyReleased(-6);
        assertEquals("key 50 type 0", input());
        // Releases 50, which is still held, so later tests start with no key down.
        GameScreen.releaseKeys(0);
    }

    @Test
    public void releasingARepeatedKeyKeepsTheOthersHeld() {
        Host.screen.keyPressed(53);
        Host.screen.keyPressed(53);
        Host.screen.keyPressed(54);
        // After 53 is released, releaseKeys sends a release for 54, which is still held. A second
        // call finds nothing held and leaves the last text unchanged.
        Host.screen.keyReleased(53);
        assertEquals("key 53 type 1", input());
        GameScreen.releaseKeys(0);
        assertEquals("key 54 type 1", input());
        GameScreen.releaseKeys(0);
        assertEquals("key 54 type 1", input());
    }

    // 4. Touch

    @Test
    public void touchInTheGameAreaReachesTheMidletAsPointerEvents() {
        Host.screen.pointerPressed(10, 20);
        assertEquals("pointer 10,20 type 0", input());
        Host.screen.pointerDragged(12, 22);
        assertEquals("pointer 12,22 type 2", input());
        Host.screen.pointerReleased(14, 24);
        assertEquals("pointer 14,24 type 1", input());
    }

    @Test
    public void touchOnTheLabelBarAndKeypadSendsKeys() {
        // Id 8 has the higher priority, 2, so it takes the right soft key and id 7 the left.
        GameScreen.clearSoftKeys();
        GameScreen.putEntry(7, 342, 0);
        GameScreen.setSoftKey(7, 0);
        GameScreen.putEntry(8, 344, 2);
        GameScreen.setSoftKey(8, 0);
        Host.frame();
        // Two rows into the label bar, x 350 hits the right label and x 5 the left one.
        Host.screen.pointerPressed(350, GameScreen.getSoftKeyBarY() + 2);
        assertEquals("key 8 type 3", input());
        Host.screen.pointerPressed(5, GameScreen.getSoftKeyBarY() + 2);
        assertEquals("key 7 type 3", input());
        // The middle of the keypad's second row sends 53, as a press and a release like a hardware
        // key. The right end of the first row repeats the right soft key's command.
        Host.screen.pointerPressed(175, ROW_END + 19);
        assertEquals("key 53 type 0", input());
        Host.screen.pointerReleased(175, ROW_END + 19);
        assertEquals("key 53 type 1", input());
        Host.screen.pointerPressed(320, KEYPAD_TOP + 19);
        assertEquals("key 8 type 3", input());
        GameScreen.releaseKeys(0);
    }

    @Test
    public void keypadClearKeyIsPressedAndReleased() {
        // The left end of the keypad's second row is the clear key, sent as code -8.
        Host.screen.pointerPressed(35, ROW_END + 19);
        assertEquals("key -8 type 0", input());
        Host.screen.pointerReleased(35, ROW_END + 19);
        assertEquals("key -8 type 1", input());
    }

    // 5. Soft keys

    @Test
    public void softKeysArePlacedByPriorityAndPainted() {
        GameScreen.clearSoftKeys();
        int barY = GameScreen.getSoftKeyBarY();
        // With no soft keys, the bar from barY down to the keypad has no dark pixel at all.
        assertNull(Host.darkBox(0, barY, 359, KEYPAD_TOP - 1));
        GameScreen.putEntry(1, 342, 0);
        GameScreen.putEntry(2, 344, 2);
        GameScreen.putEntry(3, 19, 3);
        GameScreen.setSoftKey(1, 0);
        GameScreen.setSoftKey(2, 0);
        assertTrue(Host.darkBox(0, barY, 179, KEYPAD_TOP - 1) != null);
        // A higher priority than the right key's takes the right and pushes that key left.
        GameScreen.setSoftKey(3, 0);
        // Id 3 at priority 3 outranks id 2 at priority 2, so -7 now sends 3, id 2 has moved to -6,
        // and id 1 holds no key.
        Host.screen.keyPressed(-6);
        assertEquals("key 2 type 3", input());
        Host.screen.keyPressed(-7);
        assertEquals("key 3 type 3", input());
        GameScreen.releaseKeys(0);
        int labelLeft = Host.darkBox(180, barY, 359, KEYPAD_TOP - 1)[0];
        GameScreen.setSoftKeyLabel(3, "X");
        // The right half's label ink starts further right once the text shrinks to one character.
        assertTrue(Host.darkBox(180, barY, 359, KEYPAD_TOP - 1)[0] > labelLeft);
        GameScreen.clearSoftKeys();
        assertNull(Host.darkBox(0, barY, 359, KEYPAD_TOP - 1));
        try {
            GameScreen.getPriority(99);
            fail();
        } catch (NullPointerException expected) { /* never registered */ }
    }

    @Test
    public void softKeyLabelFollowsConfig22AndDropsOneCharacterTexts() {
        try {
            GameScreen.setLanguageIndex(0);
            assertEquals("Back", GameScreen.getSoftKeyLabel(2));
            GameScreen.setLanguageIndex(1);
            assertEquals("", GameScreen.getSoftKeyLabel(2));
        } finally {
            GameScreen.setLanguageIndex(1);
        }
    }

    // 6. Resources

    @Test
    public void resourcesLoadFromPackedFilesWithTheLanguageRemap() {
        // Ids put the file in the upper 16 bits and the entry in the lower, as 0x90000 reading the
        // one entry of file r9 shows.
        assertArrayEquals(new byte[] { 1, 2, 3 }, GameScreen.loadBytes(0x20002));
        Image image = GameScreen.loadImage(0x20001);
        assertEquals(2, image.getWidth());
        assertEquals(3, image.getHeight());
        // A negative id gives null rather than throwing. In language 0 the same id also gives
        // null, so the language changes what an id reaches.
        assertNull(GameScreen.loadBytes(-1));
        try {
            GameScreen.setLanguageIndex(0);
            assertNull(GameScreen.loadBytes(0x20002));
        } finally {
            GameScreen.setLanguageIndex(1);
        }
    }

    @Test
    public void clearCacheMakesTheNextReadLoadTheFileAgain() throws Exception {
        // The first read keeps the file's contents, so the rewrite is not seen until
        // clearCache(4).
        writeOneEntryFile("r9", 1);
        try {
            assertArrayEquals(new byte[] { 1 }, GameScreen.loadBytes(0x90000));
            writeOneEntryFile("r9", 2);
            assertArrayEquals(new byte[] { 1 }, GameScreen.loadBytes(0x90000));
            GameScreen.clearCache(4);
            assertArrayEquals(new byte[] { 2 }, GameScreen.loadBytes(0x90000));
        } finally {
            // Deletes the file and clears the cache so that no other test reads r9.
            Host.resourceFile("r9").delete();
            GameScreen.clearCache(4);
        }
    }

    /**
     * Writes a 13-byte file: the ints 13, 1 and 12, then the one data byte, which sits at offset
     * 12.
     */
    private static void writeOneEntryFile(String name, int value) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(Host.resourceFile(name)));
        out.writeInt(13);
        out.writeInt(1);
        out.writeInt(12);
        out.writeByte(value);
        out.close();
    }

    // 7. Text and languages

    @Test
    public void textsComeFromTheCurrentLanguage() {
        assertEquals(1, GameScreen.getLanguageIndex());
        assertEquals("Spiel", GameScreen.readString(19));
        try {
            GameScreen.setLanguageIndex(0);
            assertEquals("Game", GameScreen.readString(19));
        } finally {
            GameScreen.setLanguageIndex(1);
        }
        String[][] entries = GameScreen.getMenuEntries();
        assertEquals(2, entries.length);
        assertEquals("English", entries[0][0]);
        assertEquals("Deutsch", entries[1][1]);
        // Id -1 gives null but id -2 the empty string, and 0x50000 has no text and gives null.
        assertNull(GameScreen.readString(-1));
        assertEquals("", GameScreen.readString(-2));
        assertNull(GameScreen.readString(0x50000));
        assertEquals("a x b", GameScreen.fillPlaceholders("a %U b", new String[] { "x" }));
        // Numbered placeholders take the argument at their index, and each index is filled only
        // once, so the second %1U stays as it is.
        assertEquals("y-x %1U", GameScreen.fillPlaceholders("%1U-%0U %1U", new String[] { "x", "y" }));
        // Key 50 carries the letters A to C, then its digit.
        assertArrayEquals(new char[] { 'A', 'B', 'C', '2' }, GameScreen.getKeyChars(50, 1));
    }

    // 8. Config

    @Test
    public void applicationPropertiesOverrideConfig() {
        assertEquals("de", GameScreen.getConfigString(7));
        assertNull(GameScreen.getConfigString(5));
    }

    // 9. Music and effects

    /** The one open player, from the host's list of open media players. */
    private static Player openPlayer() throws Exception {
        // Reflection reads the host's private static players field. The check fails unless exactly
        // one player is open.
        Field field = MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        List players = (List) field.get(null);
        assertEquals(1, players.size());
        return (Player) players.get(0);
    }

    @Test
    public void musicAndEffectsPlayOnTheHost() throws Exception {
        // At volume 0 playMusic opens nothing, and id -1 opens nothing either, as the single open
        // player found next shows.
        GameScreen.setMusicVolume(0);
        GameScreen.playMusic(0x20000, -1);
        GameScreen.setMusicVolume(5);
        GameScreen.playMusic(-1, -1);
        GameScreen.playMusic(0x20000, -1);
        Player music = openPlayer();
        assertEquals(Player.STARTED, music.getState());
        GameScreen.stopMusic();
        // stopMusic only stops the player, which stays PREFETCHED and in the list.
        assertEquals(Player.PREFETCHED, music.getState());
        GameScreen.setMusicVolume(3);
        // Changing the music volume closes that player and starts a new one, even though the music
        // had been stopped.
        assertEquals(Player.CLOSED, music.getState());
        Player recreated = openPlayer();
        assertNotSame(music, recreated);
        assertEquals(Player.STARTED, recreated.getState());
        GameScreen.setEffectVolume(5);
        GameScreen.playEffect(0x20000, 1);
        // Playing an effect closes the music player, so only one player is open at a time.
        assertEquals(Player.CLOSED, recreated.getState());
        Player effect = openPlayer();
        assertEquals(Player.STARTED, effect.getState());
        GameScreen.setEffectVolume(0);
        // Effect volume 0 closes the effect's player, and the music volume is then reset for later
        // tests.
        assertEquals(Player.CLOSED, effect.getState());
        GameScreen.setMusicVolume(0);
    }

    // 10. Saved data

    @Test
    public void recordsAreSavedReadAndDeleted() {
        GameScreen.saveRecord("t", new byte[] { 1, 2 });
        assertArrayEquals(new byte[] { 1, 2 }, GameScreen.readRecord("t"));
        assertNull(GameScreen.readRecord("missing"));
        // Saving null deletes the record, after which a read gives null, as for a record never
        // saved.
        GameScreen.saveRecord("t", null);
        assertNull(GameScreen.readRecord("t"));
    }

    @Test
    public void blockedSavesAreSkippedButFlagOneWrites() {
        GameScreen.saveRecord("b", new byte[] { 1 });
        try {
            GameScreen.setSaveBlocked(true);
            // While saves are blocked, saveRecord leaves the old bytes in place, but
            // saveRecordWithFlag with flag 1 still writes.
            GameScreen.saveRecord("b", new byte[] { 2 });
            assertArrayEquals(new byte[] { 1 }, GameScreen.readRecord("b"));
            GameScreen.saveRecordWithFlag("b", new byte[] { 3 }, 1);
            assertArrayEquals(new byte[] { 3 }, GameScreen.readRecord("b"));
        } finally {
            GameScreen.setSaveBlocked(false);
        }
    }

    // 11. Lifecycle

    @Test
    public void hideNotifyPausesAndShowNotifyRestartsUnlessFullScreenSaysOtherwise() throws Exception {
        Host.screen.hideNotify();
        assertTrue(Host.midlet.paused);
        // Showing the screen again makes the host send hideNotify and showNotify.
        GameScreen.setFullScreen(true);
        Host.settle();
        assertTrue(Host.midlet.paused);
        Host.screen.showNotify();
        assertFalse(Host.midlet.paused);
        GameScreen.setFullScreen(false);
        // With full screen off, hideNotify leaves the midlet running. Full screen is then restored
        // and shown again for later tests.
        Host.screen.hideNotify();
        assertFalse(Host.midlet.paused);
        GameScreen.setFullScreen(true);
        Host.settle();
        Host.screen.showNotify();
    }
}
