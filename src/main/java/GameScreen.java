/*
 * Acts as the program's single full-screen canvas and its shared services, with all state held in
 * static fields. attach creates the one instance and must run before loadConfig, which reads the
 * packed config, discovers the languages, loads the resource remap table and sets up the soft-key
 * font and image. After that, strings, images and sounds are read from packed files with a
 * one-file cache, and saves go to record stores. Key and touch events become key codes forwarded
 * to the midlet, and painting happens only inside updateLayout. Music and effects share MMAPI
 * playback, and starting one stops the other.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * There is one instance, created by attach. Most members are static and reach the canvas through
 * instance, so any static call that draws, measures or reads a class resource fails before attach
 * has run.
 */
public final class GameScreen extends GameCanvas implements PlayerListener {
    /**
     * Touch boundaries for the soft-key labels, recomputed each time drawSoftKeys draws a label.
     * pointerPressed compares x against them, so they hold the last drawn values.
     */
    private static int leftLabelWidth;
    private static int rightLabelWidth;
    private static Image softKeyImage;
    private static GameMidlet midlet;
    /**
     * Set while full-screen mode is off, so hideNotify does not pause the midlet.
     */
    private static boolean suspended;
    /**
     * Set by setFullScreen(true) so that the next showNotify, caused by reattaching the screen, is
     * swallowed instead of restarting the midlet.
     */
    private static boolean ignoreShowNotify;
    private static int leftKeyId;
    private static String leftLabel;
    private static int leftPriority;
    private static int rightKeyId;
    private static String rightLabel;
    private static int rightPriority;
    /**
     * Keyed by the plain id (text id), by 0x1000000 | id (label) and by 0x3000000 | id (priority);
     * see putEntry.
     */
    private static Hashtable entryTable;
    private static Font font;
    /**
     * True only while updateLayout forces a repaint; paint draws nothing at any other time.
     */
    private static boolean rendering;
    /**
     * The width and soft-key bar position seen by the last updateLayout call; both zero means no
     * layout has been done yet.
     */
    private static int cachedWidth;
    private static int cachedHeight;
    private static int softKeyBarHeight;
    private static GameScreen instance;
    private static boolean splashMode;
    private static String[] splashLines;
    /**
     * Key codes held down, in press order, from index 0 through pressedKeyCount.
     */
    private static int[] pressedKeys;
    /**
     * Index of the last held key, so -1 means none are held.
     */
    private static int pressedKeyCount;
    /**
     * createPlayer always picks index 0 because getDefaultPlayerIndex returns 0, so every sound is
     * opened as MIDI.
     */
    private static final String[] mimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };
    private static Player effectPlayer;
    private static Player musicPlayer;
    private static int musicId;
    /**
     * Volumes are multiplied by 20 for VolumeControl, so 5 gives level 100 and 0 means silent; a
     * zero volume also blocks playback.
     */
    private static int effectVolume;
    private static int musicVolume;
    private static int musicLoop;
    private static RateControl rateControl;
    private static MIDIControl midiControl;
    /**
     * Per-channel MIDI volumes; -1 marks a channel whose volume was never set.
     */
    private static int[] channelVolumes;
    private static int tempo;
    private static int volumePercent;
    private static boolean tempoControlEnabled = false;
    private static boolean volumeControlEnabled = false;
    private static boolean channelControlEnabled = false;
    private static int resourceMode;
    private static String loadedResourceName;
    /**
     * Contents of the one cached packed file named by loadedResourceName, with the 4-byte size
     * header left as zeros.
     */
    private static byte[] resourceData;
    private static int languageIndex;
    private static String[] languageCodes;
    /**
     * One row per language: the language's text entries 0 and 4, filled by loadConfig.
     */
    private static String[][] menuEntries;
    /**
     * Config values 1 to 25, stored at index value minus one, from the packed config file "p" and
     * the app properties.
     */
    private static String[] configStrings;
    /**
     * Maps language code plus resource id, as a string, to a replacement id; null when the remap
     * data says "void" or holds nothing usable.
     */
    private static Hashtable resourceRemap;
    private static boolean saveBlocked;
    /**
     * Lazily built multi-tap character tables, indexed by table number and then by digit.
     */
    private static char[][][] keyCharTables;
    private static Helper helper;

    public final void keyPressed(int keyCode) {
        // releaseKeys acts only for mode 0, so this call with mode 3 dispatches nothing.
        releaseKeys(3);
        if (splashMode) return;
        // The array grows by one slot when full, so the held-key list has no fixed limit.
        ++pressedKeyCount;
        if (pressedKeyCount >= pressedKeys.length) {
            int[] oldKeys = pressedKeys;
            pressedKeys = new int[oldKeys.length + 1];
            System.arraycopy(oldKeys, 0, pressedKeys, 0, oldKeys.length);
        }
        pressedKeys[pressedKeyCount] = keyCode;
        // -6 and -7 are treated as the left and right soft keys; they dispatch the assigned entry
        // id with event type 3, and nothing happens when that side is empty.
        if (keyCode == -6) {
            if (leftKeyId != -1) {
                midlet.dispatchKey(leftKeyId, 3);
            }
        } else if (keyCode == -7) {
            if (rightKeyId != -1) {
                midlet.dispatchKey(rightKeyId, 3);
            }
        } else midlet.dispatchKey(keyCode, 0);
    }

    public GameScreen() {
        // false keeps normal key events coming to keyPressed and the other handlers.
        super(false);
        this.setFullScreenMode(true);
        pressedKeys = new int[5];
        // Starts with no key held; the five slots are only initial capacity.
        pressedKeyCount = -1;
    }

    /**
     * Only bit 4 has an effect: it drops the cached packed file, so the next read loads it again.
     */
    public static void clearCache(int flags) {
        if ((flags & 4) != 0) {
            loadedResourceName = null;
            resourceData = null;
        }
    }

    /**
     * The screen is laid out from the top as game area, a label bar of softKeyBarHeight and a
     * strip as tall as softKeyImage; this returns the top of the label bar.
     */
    public static int getSoftKeyBarY() { return instance.getHeight() - softKeyBarHeight - softKeyImage.getHeight(); }

    private static void drawSoftKeyBar(Graphics graphics) {
        // The clip is reset to the whole screen because midlet.render may leave a smaller clip.
        graphics.setClip(0, 0, getScreenWidth(), instance.getHeight());
        graphics.setColor(0, 0, 0);
        // A black strip under the label bar is filled before softKeyImage is drawn over it, so any
        // part the image leaves uncovered shows black.
        graphics.fillRect(0, getSoftKeyBarY() + softKeyBarHeight,
                getScreenWidth(), softKeyImage.getHeight());
        graphics.drawImage(softKeyImage, 0, getSoftKeyBarY() + softKeyBarHeight, (Graphics.TOP
                  | Graphics.LEFT));
    }

    public static void setEffectVolume(int volume) {
        effectVolume = volume;
        if (effectVolume == 0) stopEffect();
    }

    /**
     * Any failure is swallowed, so the result may be null or a player that never started; callers
     * store it as is.
     */
    private static Player startPlayer(int id, int loopCount, int volume) {
        Player player = null;
        try {
            player = createPlayer(id);
            // A new player is unrealized, so prefetch usually runs here, loading the MIDI data
            // before start.
            if (player.getState() != Player.PREFETCHED) player.prefetch();
            player.setLoopCount(loopCount);
            VolumeControl volumeControl;
            // Volume on the 0 to 5 scale becomes a level of 0 to 100; a player without
            // VolumeControl keeps its default level.
            if ((volumeControl = (VolumeControl) player.getControl("VolumeControl")) != null) volumeControl.setLevel(volume * 20);
            player.start();
        } catch (Exception exception) { /* empty */ }
        return player;
    }

    public static int getLanguageIndex() { return languageIndex; }

    public static String getAppProperty(String key) { return GameMidlet.getInstance().getAppProperty(key); }

    public static String[][] getMenuEntries() { return menuEntries; }

    /**
     * With one value, the first "%U" is replaced. With more, the first "%0U", "%1U" and so on are
     * each replaced in turn. Example: "%0U of %1U" with {"3", "9"} gives "3 of 9". A null values
     * array throws inside the try, and the text comes back unchanged.
     */
    public static String fillPlaceholders(String text,
            String[] values) {
        try {
            if (values.length == 1) text = replaceFirst(text,
                    "%U", values[0]);
            else {
                for (int i = 0; i < values.length; i++)
                    text = replaceFirst(text, new StringBuffer().append('%').append(i).append('U').toString(), values[i]);
            }
        } catch (Exception exception) { /* empty */ }
        return text;
    }

    public static void setSaveBlocked(boolean blocked) { saveBlocked = blocked; }

    public static Image loadImage(int id) {
        Image image = null;
        if (id != -1) {
            Integer mapped;
            // The remap is looked up under the current language code joined with the id; a mapped
            // id of -1 means the image is absent in this language, and null is returned.
            if (resourceRemap != null
                    && (mapped = (Integer) resourceRemap.get(new StringBuffer().append(getLanguageCode()).append(id).toString())) != null
                    && (id = mapped.intValue()) == -1) return null;
            // A failed load returns null bytes, which makes createImage throw; this method does
            // not catch it.
            byte[] bytes = loadBytes(id);
            image = Image.createImage(bytes, 0, bytes.length);
        }
        return image;
    }

    public static void clearSoftKeys() {
        leftKeyId = -1;
        leftLabel = null;
        rightKeyId = -1;
        rightLabel = null;
    }

    /**
     * Splits the value on "!.!" and lets app property "DCHOC-GMG-<i>" replace part i when it is
     * set and not empty. An override equal to config value 25 turns into "none". The parts are
     * joined again, or null is returned when every part is "none". Example: "a!.!b" with
     * DCHOC-GMG-1 set to config value 25 gives "a!.!none".
     */
    private static String resolveConfigValue(String config) {
        String joined = null;
        if (config != null) {
            String noneMarker = configStrings[24];
            boolean allNone = true;
            int count = 0;
            int separatorIndex;
            // The first pass only counts parts: "a!.!b" counts 2, and a trailing separator adds
            // none, so "a!.!" counts 1. An empty string counts 0, which leads to null.
            for (int start = 0; start < config.length(); start = separatorIndex + "!.!".length()) {
                count++;
                if ((separatorIndex = config.indexOf("!.!", start)) == -1)
                    separatorIndex = config.length();
            }
            String[] parts = new String[count];
            int partStart = 0;
            for (int part = 0; part < parts.length; part++) {
                int partEnd;
                if ((partEnd = config.indexOf("!.!", partStart)) == -1)
                    partEnd = config.length();
                String value = config.substring(partStart, partEnd);
                String override;
                if ((override = getAppProperty(new StringBuffer().append("DCHOC-GMG-").append(part).toString())) != null && !override.equals("")) {
                    if (override.equals(noneMarker))
                        override = "none";
                    value = override;
                }
                // allNone drops to false at the first part that is not "none", after any override
                // has been applied.
                if (!value.equals("none") && allNone)
                    allNone = false;
                parts[part] = value;
                partStart = partEnd + "!.!".length();
            }
            if (!allNone) {
                joined = parts[0];
                for (int part = 1; part < parts.length; part++)
                    joined = new StringBuffer().append(joined).append("!.!").append(parts[part]).toString();
            }
        }
        return joined;
    }

    public static int getZeroValue() { return 0; }

    public static int gameActionToKey(int keyCode) {
        // Digits, '*' and '#' pass through unchanged; other codes are mapped through their game
        // action.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND)
            return keyCode;
        int action = 0;
        try {
            // getGameAction throws for codes the device does not know; the action then stays 0 and
            // the result is 0.
            action = instance.getGameAction(keyCode);
        } catch (Exception exception) { /* empty */ }
        if (action != 0) {
            int key;
            // FIRE, UP, DOWN, LEFT and RIGHT map to the keypad keys 5, 2, 8, 4 and 6; other
            // actions give 0.
            if (action == FIRE) key = KEY_NUM5;
            else if (action == UP) key = KEY_NUM2;
            else if (action == DOWN) key = KEY_NUM8;
            else if (action == LEFT) key = KEY_NUM4;
            else if (action == RIGHT) key = KEY_NUM6;
            else key = 0;
            return key;
        }
        return 0;
    }

    public static int getMusicVolume() { return musicVolume; }

    /**
     * The id must have been registered with putEntry first, or the lookup returns null and
     * unboxing it throws.
     */
    public static int getPriority(int id) { return ((Integer) entryTable.get(new Integer(0x3000000 | id))).intValue(); }

    public static String readString(int id) {
        String text = null;
        if (id == -1)
            text = null;
        else if (id == -2)
            text = "";
        else {
            try {
                int fileIndex = id >>> 16;
                id &= 0xffff;
                loadResource(new StringBuffer().append('l').append(languageIndex).append('_').append(fileIndex).toString());
                byte[] entry = extractEntry(id);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(entry));
                // Each string entry is stored in DataInput UTF form, with a two-byte length before
                // the bytes.
                text = input.readUTF();
                input.close();
            } catch (Exception exception) { /* empty */ }
        }
        return text;
    }

    private static void setChannelVolume(int channel, int volume) {
        if (musicPlayer != null && midiControl != null) {
            midiControl.setChannelVolume(channel, volume);
            channelVolumes[channel] = volume;
        }
    }

    /**
     * Loads a packed file from the class resources into resourceData unless it is already the
     * cached one. Only one file is cached, so reads that switch between files reload each time.
     * Returns false when the file is missing or reading fails, and in that case the cache is left
     * empty.
     */
    private static boolean loadResource(String name) {
        boolean loaded = false;
        if (name.equals(loadedResourceName))
            loaded = true;
        else {
            GameMidlet.prepareIo();
            loadedResourceName = null;
            resourceData = null;
            try {
                switch (resourceMode) {
                case 0:
                    // The first 4 bytes give the total size, header included, as a big-endian int
                    // read through readIntAt, so this buffer must be in resourceData before the
                    // call.
                    resourceData = new byte[4];
                    InputStream input;
                    if ((input = instance.getClass().getResourceAsStream(name)) != null) {
                        input.read(resourceData, 0, 4);
                        int size = readIntAt(0);
                        int offset = 4;
                        // The full buffer is allocated at the stated size and filled from offset 4
                        // on, so file offsets and buffer offsets match and bytes 0 to 3 stay zero.
                        resourceData = new byte[size];
                        while (offset < size)
                            offset += input.read(resourceData, offset, size - offset);
                        input.close();
                        loadedResourceName = name;
                        loaded = true;
                    }
                    break;
                }
            } catch (Exception exception) { /* empty */ }
        }
        return loaded;
    }

    /**
     * Mode 1 forces the left side. Any mode other than 0 or 1 forces the right side. Mode 0 places
     * the key by priority: 0 and 1 favour the left, all others the right.
     */
    public static void setSoftKey(int id, int mode) {
        String label = (String) entryTable.get(new Integer(0x1000000 | id));
        int priority = ((Integer) entryTable.get(new Integer(0x3000000 | id))).intValue();
        int left = 1;
        int replacedKey = -1;
        if (mode == 0) {
            // A low-priority key takes the left when it is free or when its priority is lower than
            // the current left key's; otherwise it goes to the right, replacing whatever is there.
            // Example: left holds priority 1 and a priority-0 key arrives, so the new key takes
            // the left and the old one is placed on the right.
            if (priority == 0 || priority == 1) {
                if (leftKeyId != -1) {
                    if (priority < leftPriority)
                        replacedKey = leftKeyId;
                    else left = 0;
                }
            } else if (rightKeyId == -1) left = 0;
            else if (priority > rightPriority) {
                replacedKey = rightKeyId;
                left = 0;
            }
            if (replacedKey != -1) {
                // clearSoftKeys empties both sides before the displaced key is placed again, in a
                // recursive call with a forced mode.
                clearSoftKeys();
                // the displaced key moves to the other side
                if (left != 0)
                    setSoftKey(replacedKey, 3);
                else setSoftKey(replacedKey, 1);
            }
        } else if (mode != 1)
            left = 0;
        if (left != 0) {
            leftKeyId = id;
            leftLabel = label;
            leftPriority = priority;
        } else {
            rightKeyId = id;
            rightLabel = label;
            rightPriority = priority;
        }
    }

    public static void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception exception) {
                return;
            }
        }
    }

    public static void setFullScreen(boolean fullScreen) {
        // Turning full-screen on reattaches the screen and marks the showNotify that follows as
        // one to ignore. Turning it off marks the screen suspended, so hideNotify does not pause
        // the midlet.
        instance.setFullScreenMode(fullScreen);
        if (fullScreen) {
            suspended = false;
            ignoreShowNotify = true;
            GameMidlet.attach(instance);
        } else suspended = true;
    }

    public static void setLanguageIndex(int index) { languageIndex = index; }

    public final void paint(Graphics graphics) {
        // Painting does nothing unless updateLayout set rendering, so repaints requested elsewhere
        // draw nothing.
        if (rendering) {
            if (splashMode) drawSplash(graphics);
            else {
                midlet.render(graphics);
                // Soft keys are drawn after the midlet so their bar sits on top of the game image.
                drawSoftKeys(graphics);
                drawSoftKeyBar(graphics);
            }
        }
    }

    public final void keyRepeated(int keyCode) {
        // Soft-key repeats are dropped; other repeats go to the midlet as event type 2.
        if (splashMode) return;
        if (keyCode == -6) return;
        if (keyCode == -7) return;
        midlet.dispatchKey(keyCode, 2);
    }

    public final void playerUpdate(Player player, String event, Object eventData) { /* empty */ }

    public final void keyReleased(int keyCode) {
        if (splashMode) return;
        int removed = 0;
        // Compacts the held-key list in place, dropping every copy of keyCode. Example: held [5,
        // 3, 5] and 5 released gives [3] and a count index of 0.
        for (int index = 0; index <= pressedKeyCount; index++) {
            while (index + removed <= pressedKeyCount && pressedKeys[index + removed] == keyCode) removed++;
            if (index + removed <= pressedKeyCount)
                pressedKeys[index] = pressedKeys[index + removed];
        }
        pressedKeyCount -= removed;
        if (keyCode == -6) return;
        if (keyCode == -7) return;
        // Soft-key releases are not forwarded; other keys go to the midlet as event type 1.
        midlet.dispatchKey(keyCode, 1);
    }

    /**
     * Same as saveRecord, except that flag 1 writes even while saving is blocked.
     */
    public static void saveRecordWithFlag(String name, byte[] data, int flag) {
        GameMidlet.prepareIo();
        if (saveBlocked && flag != 1) return;
        try {
            // Deleting the store first means each name holds exactly one record, id 1, which
            // readRecord depends on. A null data argument only deletes.
            RecordStore.deleteRecordStore(name);
        } catch (Exception exception) { /* empty */ }
        if (data != null) {
            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception exception) { /* empty */ }
        }
    }

    private static String replaceFirst(String text, String target,
            String replacement) {
        int index;
        if ((index = text.indexOf(target)) >= 0)
            text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + target.length())).toString();
        return text;
    }

    /**
     * Reads a big-endian int from resourceData; for example, bytes 00 00 01 02 give 258.
     */
    private static int readIntAt(int offset) { return (resourceData[offset] & 0xff) << 24 | (resourceData[offset + 1] & 0xff) << 16 | (resourceData[offset + 2] & 0xff) << 8 | (resourceData[offset + 3] & 0xff); }

    public static void attach(GameMidlet gameMidlet) {
        // The canvas is created only once; a later call just replaces the midlet that events go
        // to.
        if (instance == null) instance = new GameScreen();
        midlet = gameMidlet;
    }

    public static void releaseMusic() {
        // tempo is reset to 10, the normal level for applyTempo.
        closePlayer(musicPlayer);
        musicId = -1;
        musicPlayer = null;
        tempo = 10;
    }

    private static int getMaxRate() {
        if (musicPlayer != null) {
            fetchRateControl();
            if (rateControl != null) return rateControl.getMaxRate();
        }
        // 100000 is normal speed in RateControl units; it is also returned when there is no music
        // player or no rate control.
        return 100000;
    }

    /**
     * attach must have run first, since the class resources are read through instance. The
     * languages and language codes are set up before the remap table and soft-key image are
     * loaded, because remap lookups key on the current language code.
     */
    public static void loadConfig() {
        GameMidlet.prepareIo();
        configStrings = new String[25];
        try {
            InputStream stream;
            if ((stream = instance.getClass().getResourceAsStream("p")) != null) {
                DataInputStream input = new DataInputStream(
                        stream);
                try {
                    // The config file is a run of pairs, a one-byte value number from 1 to 25 and
                    // a UTF string; reading ends at end of file.
                    for (;;) {
                        byte index = input.readByte();
                        configStrings[index - 1] = input.readUTF();
                    }
                } catch (EOFException eofexception) {
                    input.close();
                }
            }
        } catch (Exception exception) { /* empty */ }
        // An app property "DCHOC-<i>" replaces config value i, even when the file had none.
        for (int i = 1; i <= 25; i++) {
            String override;
            if ((override = GameMidlet.getInstance().getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString())) != null) configStrings[i - 1] = override;
        }
        int languageCount = 0;
        Vector texts = new Vector();
        // Language 0 is always read. Each further language counts only if its "l<n>_0" file loads,
        // so the languages must be numbered without gaps. Entries 0, 1 and 4 are collected for
        // each language.
        do {
            setLanguageIndex(languageCount);
            texts.addElement(readString(0));
            texts.addElement(readString(1));
            texts.addElement(readString(4));
            languageCount++;
        } while (loadResource(new StringBuffer().append('l').append(languageCount).append('_').append(0).toString()));
        menuEntries = new String[languageCount][2];
        languageCodes = new String[languageCount];
        int readIndex = 0;
        int defaultLanguage = 0;
        for (int language = 0; language < languageCount; language++) {
            menuEntries[language][0] = (String) texts.elementAt(readIndex++);
            languageCodes[language] = (String) texts.elementAt(readIndex++);
            // Entry 1 is the language code; the language whose code equals config value 7 becomes
            // the starting language, or language 0 if none matches.
            if (languageCodes[language].equals(configStrings[6])) defaultLanguage = language;
            menuEntries[language][1] = (String) texts.elementAt(readIndex++);
        }
        setLanguageIndex(defaultLanguage);
        // The remap must exist, even empty, before loadBytes runs below, because loadBytes uses it
        // when it is not null.
        resourceRemap = new Hashtable();
        try {
            DataInputStream input = new DataInputStream(
                    new ByteArrayInputStream(loadBytes(458756)));
            try {
                // Each remap record is a UTF language code and two ints, the resource id and its
                // replacement. A code of "void" discards the table, so no remapping happens at
                // all.
                for (;;) {
                    String code = input.readUTF();
                    if ("void".equals(code)) {
                        resourceRemap = null;
                        break;
                    }
                    int resourceId = input.readInt();
                    int mappedId = input.readInt();
                    resourceRemap.put(new StringBuffer().append(code).append(resourceId).toString(), new Integer(mappedId));
                }
            } catch (EOFException eofexception) { /* empty */ }
            input.close();
        } catch (Exception exception) { /* empty */ }
        entryTable = new Hashtable();
        leftKeyId = -1;
        rightKeyId = -1;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The label bar is the font height plus 6 pixels of padding.
        softKeyBarHeight = 2 + font.getHeight() + 2 + 2;
        softKeyImage = loadImage(65547);
    }

    private static void fetchRateControl() {
        if (musicPlayer != null) rateControl = (RateControl) musicPlayer.getControl("RateControl");
        else rateControl = null;
    }

    public static String getConfigString(int index) {
        // Config numbers start at 1. Number 5 goes through resolveConfigValue, so its "!.!" parts
        // can be overridden by app properties.
        String value = configStrings[index - 1];
        if (index == 5) value = resolveConfigValue(value);
        return value;
    }

    private static void closePlayer(Player player) {
        if (player != null) {
            try {
                player.close();
            } catch (Exception exception) { /* empty */ }
        }
    }

    private static void applyFlags() {
        // Stored settings are reset to their defaults, but only for the controls whose flag is
        // set.
        if (channelControlEnabled) {
            channelVolumes = new int[16];
            for (int i = 0; i < 16; i++)
                channelVolumes[i] = -1;
        }
        if (volumeControlEnabled) volumePercent = 127;
        if (tempoControlEnabled) tempo = 10;
    }

    public static char[] getKeyChars(int keyCode, int table) {
        // Only table 1 is ever filled. It is the multi-tap layout, where for example key 2 gives
        // A, B, C and then 2, key 0 gives '0' and a space, and key 1 gives punctuation.
        if (keyCharTables == null) keyCharTables = new char[5][][];
        if (keyCharTables[table] == null) {
            if (table == 1) {
                keyCharTables[1] = new char[][] { { '0' }, { '1' }, { 'A', 'B', 'C', '2' },
                        { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' },
                        { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' },
                        { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' },
                        { 'W', 'X', 'Y', 'Z', '9' } };
                keyCharTables[1][0] = new char[] { '0', ' ' };
                keyCharTables[1][1] = new char[] {
                    '1', '.', ',', '?', '!', '\'', '-', '(', ')', ':', ';'
                };
            }
        }
        // Codes other than the digit keys give null; a digit indexes its row, since KEY_NUM0 to
        // KEY_NUM9 are consecutive.
        return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? keyCharTables[table][keyCode - KEY_NUM0] : null;
    }

    public static byte[] readRecord(String name) {
        GameMidlet.prepareIo();
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record 1 is read, the single record that saveRecord writes; a missing store
            // gives null.
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception exception) { /* empty */ }
        return data;
    }

    private static int getMinRate() {
        if (musicPlayer != null) {
            fetchRateControl();
            if (rateControl != null) return rateControl.getMinRate();
        }
        return 100000;
    }

    /**
     * The id is remapped for the current language as in loadImage, then split into a file index in
     * the high 16 bits and an entry number in the low 16. Example: id 0x20005 reads entry 5 of
     * file "r2". A mapped id of -1 gives null.
     */
    public static byte[] loadBytes(int id) {
        byte[] data = null;
        if (id != -1) {
            Integer mapped;
            if (resourceRemap != null
                    && (mapped = (Integer) resourceRemap.get(new StringBuffer().append(getLanguageCode()).append(id).toString())) != null
                    && (id = mapped.intValue()) == -1) return null;
            int fileIndex = id >>> 16;
            id &= 0xffff;
            // If the file fails to load, resourceData is null and extractEntry throws; loadBytes
            // does not catch it.
            loadResource(new StringBuffer().append('r').append(fileIndex).toString());
            data = extractEntry(id);
        }
        return data;
    }

    /**
     * A tempo level of 10 is normal speed. RateControl rates are in thousandths of a
     * percent, so 100000 is normal. Levels 1 to 9 scale linearly from the device minimum, never
     * below 10000, up to normal. Levels above 10 scale up to the device maximum, capped at
     * 1000000, at level 100. Example: with a minimum of 50000, level 5 gives 50000 + 50000 * 4 / 9
     * = 72222; with a maximum of 200000, level 55 gives 150000.
     */
    private static void applyTempo(int level) {
        if (musicPlayer != null) {
            fetchRateControl();
            if (rateControl != null) {
                if (level < 10) {
                    int minRate = Math.max(getMinRate(), 10000);
                    // Level 1 gives exactly the minimum rate, and level 9 gives the minimum plus
                    // eight ninths of the gap to normal.
                    tempo = minRate + (100000 - minRate) * (level - 1) / 9;
                } else if (level > 10) {
                    int maxRate = Math.min(getMaxRate(), 1000000);
                    tempo = 100000 + (maxRate - 100000) * (level - 10) / 90;
                } else tempo = 100000;
                rateControl.setRate(tempo);
            }
        }
    }

    public final void pointerReleased(int x, int y) {
        if (splashMode) return;
        try {
            synchronized (this) {
                // Waits 10 ms on this object's monitor before mapping the release.
                this.wait(10L);
            }
            // Soft-key cells are not released here.
            if (y > getSoftKeyBarY() + softKeyBarHeight) {
                int firstRowEnd = getSoftKeyBarY() + softKeyBarHeight + 38;
                if (x >= 70 || y >= firstRowEnd) {
                    if (x < 70 && y > firstRowEnd && y < firstRowEnd + 38)
                        keyReleased(-8);
                    else if (x < 70 && y > firstRowEnd + 38) keyReleased(KEY_STAR);
                    else if (x > 70 && x < 140 && y < firstRowEnd) keyReleased(KEY_NUM1);
                    else if (x > 70 && x < 140 && y > firstRowEnd
                            && y < firstRowEnd + 38)
                        keyReleased(KEY_NUM4);
                    else if (x > 70 && x < 140 && y > firstRowEnd + 38)
                        keyReleased(KEY_NUM7);
                    else if (x > 140 && x < 210 && y < firstRowEnd)
                        keyReleased(KEY_NUM2);
                    else if (x > 140 && x < 210 && y > firstRowEnd
                            && y < firstRowEnd + 38)
                        keyReleased(KEY_NUM5);
                    else if (x > 140 && x < 210 && y > firstRowEnd + 38)
                        keyReleased(KEY_NUM8);
                    else if (x > 210 && x < 280 && y < firstRowEnd)
                        keyReleased(KEY_NUM3);
                    else if (x > 210 && x < 280 && y > firstRowEnd
                            && y < firstRowEnd + 38)
                        keyReleased(KEY_NUM6);
                    else if (x > 210 && x < 280 && y > firstRowEnd + 38)
                        keyReleased(KEY_NUM9);
                }
                if (x > 280 && y > firstRowEnd && y < firstRowEnd + 38)
                    keyReleased(KEY_NUM0);
                else if (x > 280 && y > firstRowEnd + 38) keyReleased(KEY_POUND);
            } else midlet.dispatchPointer(x, y, 1);
        } catch (Exception exception) { /* empty */ }
    }

    public final void pointerPressed(int x, int y) {
        try {
            releaseKeys(3);
            if (splashMode) return;
            // Below the soft-key bar is a touch keypad of 70-pixel columns and 38-pixel rows,
            // starting at the bar's lower edge. The first column holds the left soft key, clear
            // (-8) and '*'.
            // The next three hold 1 to 9, row by row. The column past 280 holds the right soft
            // key, '0' and '#'. A point exactly on a column or row edge matches no cell.
            if (y > getSoftKeyBarY() + softKeyBarHeight) {
                // firstRowEnd is the lower edge of the first 38-pixel keypad row; the second row
                // ends 38 pixels further down.
                int firstRowEnd = getSoftKeyBarY() + softKeyBarHeight + 38;
                if (x < 70 && y < firstRowEnd) keyPressed(-6);
                else if (x < 70 && y > firstRowEnd && y < firstRowEnd + 38)
                    keyPressed(-8);
                else if (x < 70 && y > firstRowEnd + 38) keyPressed(KEY_STAR);
                else if (x > 70 && x < 140 && y < firstRowEnd)
                    keyPressed(KEY_NUM1);
                else if (x > 70 && x < 140 && y > firstRowEnd
                        && y < firstRowEnd + 38)
                    keyPressed(KEY_NUM4);
                else if (x > 70 && x < 140 && y > firstRowEnd + 38)
                    keyPressed(KEY_NUM7);
                else if (x > 140 && x < 210 && y < firstRowEnd)
                    keyPressed(KEY_NUM2);
                else if (x > 140 && x < 210 && y > firstRowEnd
                        && y < firstRowEnd + 38)
                    keyPressed(KEY_NUM5);
                else if (x > 140 && x < 210 && y > firstRowEnd + 38)
                    keyPressed(KEY_NUM8);
                else if (x > 210 && x < 280 && y < firstRowEnd)
                    keyPressed(KEY_NUM3);
                else if (x > 210 && x < 280 && y > firstRowEnd
                        && y < firstRowEnd + 38)
                    keyPressed(KEY_NUM6);
                else if (x > 210 && x < 280 && y > firstRowEnd + 38)
                    keyPressed(KEY_NUM9);
                // This chain is separate from the one above, but its x > 280 test cannot overlap
                // the first column.
                if (x > 280 && y < firstRowEnd) keyPressed(-7);
                else if (x > 280 && y > firstRowEnd && y < firstRowEnd + 38)
                    keyPressed(KEY_NUM0);
                else if (x > 280 && y > firstRowEnd + 38) keyPressed(KEY_POUND);
            } else {
                // Within the label bar, a touch left of leftLabelWidth fires the left soft key and
                // one right of rightLabelWidth fires the right one. Elsewhere above the bar the
                // touch goes to the midlet as pointer event type 0.
                if (y > getSoftKeyBarY()) {
                    boolean onLeft = x < leftLabelWidth;
                    boolean onRight = x > rightLabelWidth;
                    if (leftKeyId != -1 && onLeft)
                        midlet.dispatchKey(leftKeyId, 3);
                    else if (rightKeyId != -1 && onRight)
                        midlet.dispatchKey(rightKeyId, 3);
                } else midlet.dispatchPointer(x, y, 0);
            }
        } catch (Exception exception) { /* empty */ }
    }

    /**
     * Copies out the entry at index in the loaded file. A big-endian entry count sits at byte 4 and an offset
     * table at byte 8, one int per entry, with offsets counted from the start of the data. An
     * entry ends where the next begins, and the last runs to the end. Example: offsets 40 and 90
     * give entry 0 a length of 50. This reads resourceData directly, so loadResource must have
     * succeeded.
     */
    private static byte[] extractEntry(int index) {
        int total = resourceData.length;
        int entryCount = readIntAt(4);
        int offset = readIntAt(8 + index * 4);
        int length;
        // The last entry's length runs to the end of the buffer; every other entry ends where the
        // next entry's offset starts.
        if (index == entryCount - 1) length = total - offset;
        else length = readIntAt(8 + index * 4 + 4) - offset;
        byte[] entry = new byte[length];
        System.arraycopy(resourceData, offset, entry, 0, length);
        return entry;
    }

    /**
     * Rechecks the screen size and switches between splash and play, then does the one repaint
     * that actually draws.
     */
    public static void updateLayout() {
        // On the first call in landscape the splash is shown with text wrapped to five sixths of
        // the width; in portrait no layout mode is set.
        if (cachedWidth == 0 && cachedHeight == 0) {
            cachedWidth = getScreenWidth();
            cachedHeight = getSoftKeyBarY();
            if (instance.getWidth() > instance.getHeight()) {
                midlet.setLayoutMode(0);
                // The splash text is entry 341 with its "%U" filled by entry 19.
                splashLines = wrapText(fillPlaceholders(readString(341), new String[] { readString(19) }), cachedWidth - cachedWidth / 6, font);
                splashMode = true;
            }
        } else if (cachedWidth != getScreenWidth()
                || cachedHeight != getSoftKeyBarY()) {
            cachedWidth = getScreenWidth();
            cachedHeight = getSoftKeyBarY();
            if (instance.getWidth() > instance.getHeight()) {
                midlet.setLayoutMode(0);
                midlet.setRepaintEnabled(true);
                splashLines = wrapText(fillPlaceholders(readString(341), new String[] { readString(19) }), cachedWidth - cachedWidth / 6, font);
                splashMode = true;
            } else {
                midlet.setLayoutMode(1);
                midlet.setRepaintEnabled(false);
                splashMode = false;
            }
        }
        // serviceRepaints blocks until paint has run, so rendering is true for exactly this paint
        // and false again after it.
        rendering = true;
        instance.repaint();
        instance.serviceRepaints();
        rendering = false;
    }

    public final void showNotify() {
        // A showNotify flagged by setFullScreen is consumed; any other one restarts the midlet,
        // with errors ignored.
        if (ignoreShowNotify) ignoreShowNotify = false;
        else {
            try {
                midlet.startApp();
            } catch (Throwable throwable) { /* empty */ }
        }
    }

    // keys: id -> text id, 0x1000000 | id -> label, 0x3000000 | id -> priority
    public static void putEntry(int id, int textId, int priority) {
        entryTable.put(new Integer(id), new Integer(textId));
        // The label is read now in the current language, so a later language change does not
        // update it; setSoftKeyLabel can replace it.
        entryTable.put(new Integer(0x1000000 | id), readString(textId));
        entryTable.put(new Integer(0x3000000 | id), new Integer(priority));
    }

    private static void resumeMusic() {
        if (musicVolume != 0 && musicPlayer != null) {
            try {
                // A closed player is rebuilt from the stored id and loop count; an open one just
                // starts again.
                if (musicPlayer.getState() == Player.CLOSED) musicPlayer = startPlayer(musicId, musicLoop, musicVolume);
                else musicPlayer.start();
            } catch (Exception exception) {
                return;
            }
        }
    }

    public static int getScreenWidth() { return instance.getWidth(); }

    public static void playMusic(int id, int loop) {
        // Nothing plays at music volume 0 or with id -1.
        if (musicVolume != 0 && id != -1) {
            // Stored settings are reset before the new player starts, and applySettings then
            // applies them to it.
            applyFlags();
            // Music and effects never play together: the effect is stopped and the old track
            // released first.
            stopEffect();
            releaseMusic();
            musicLoop = loop;
            musicPlayer = startPlayer(id, loop, musicVolume);
            applySettings();
            musicId = id;
        }
    }

    public static void saveRecord(String name, byte[] data) {
        // Nothing is written while saving is blocked; the old store is kept.
        GameMidlet.prepareIo();
        if (saveBlocked) return;
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception exception) { /* empty */ }
        if (data != null) {
            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception exception) { /* empty */ }
        }
    }

    /**
     * The given row of the table is indexed by config string 22, which must parse as an integer from 0 to
     * 4. -1 gives no text and -2 an empty one. A one-character result also counts as empty, and
     * the empty string is returned in place of null.
     */
    public static String getSoftKeyLabel(int row) {
        String label = null;
        int[][] labelTextIds = {
            {
            -1, -2, -2, -2, -2
        },
            {
            -1, -2, -2, -2, -1
        },
            {
            -1, 342, -2, 343, 344
        }
        };
        String setting;
        if ((setting = getConfigString(22)) != null) {
            // The config value must parse as an integer and index a column of the chosen row, or
            // the call throws.
            int column = Integer.parseInt(setting);
            if ((label = readString(labelTextIds[row][column])) != null
                    && label.length() == 1)
                label = null;
        }
        return label != null ? label : "";
    }

    public static void stopEffect() {
        closePlayer(effectPlayer);
        effectPlayer = null;
    }

    private static void drawSplash(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        graphics.setColor(0);
        graphics.setFont(font);
        // Wraps to seven eighths of the width only if updateLayout has not wrapped the text yet.
        if (splashLines == null) splashLines = wrapText(fillPlaceholders(readString(341), new String[] { readString(19) }), cachedWidth - cachedWidth / 8, font);
        // The lines are centred as a block, each line centred across the full screen width.
        int lineY = instance.getHeight() / 2
                - splashLines.length * font.getHeight() / 2;
        for (int line = 0; line < splashLines.length; line++) {
            int lineX = instance.getWidth() / 2
                    - font.stringWidth(splashLines[line]) / 2;
            graphics.drawString(splashLines[line], lineX, lineY,
                    (Graphics.TOP | Graphics.LEFT));
            lineY += font.getHeight();
        }
    }

    public static void playEffect(int id, int loop) {
        if (effectVolume != 0 && id != -1) {
            // Starting an effect releases the music track, which sets musicId to -1, so the music
            // does not come back on its own.
            releaseMusic();
            stopEffect();
            effectPlayer = startPlayer(id, loop, effectVolume);
        }
    }

    public static void setMusicVolume(int volume) {
        musicVolume = volume;
        // Volume 0 releases the track. Any other volume closes the current player, so that
        // resumeMusic rebuilds it at the new volume; with no track loaded, nothing plays.
        if (musicVolume == 0) releaseMusic();
        else {
            // closePlayer puts the player in the CLOSED state, which is what makes resumeMusic
            // create a new one.
            closePlayer(musicPlayer);
            resumeMusic();
        }
    }

    /**
     * The percentage is of the current music level; for example, music volume 3 at 50 percent sets
     * level 30.
     */
    private static void setVolumePercent(int percent) {
        VolumeControl volumeControl;
        if (musicPlayer != null
                && (volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl")) != null) {
            // Example: music volume 5 and 40 percent gives level 40.
            volumeControl.setLevel(musicVolume * 20 * percent / 100);
            volumePercent = percent;
        }
    }

    /**
     * Drags over the keypad become repeats of the cell's key, with the same cells as
     * pointerReleased; above it they go to the midlet as pointer event type 2.
     */
    public final void pointerDragged(int x, int y) {
        if (splashMode) return;
        try {
            if (y > getSoftKeyBarY() + softKeyBarHeight) {
                int firstRowEnd = getSoftKeyBarY() + softKeyBarHeight + 38;
                if (x >= 70 || y >= firstRowEnd) {
                    if (x < 70 && y > firstRowEnd && y < firstRowEnd + 38)
                        keyRepeated(-8);
                    else if (x < 70 && y > firstRowEnd + 38) keyRepeated(KEY_STAR);
                    else if (x > 70 && x < 140 && y < firstRowEnd)
                        keyRepeated(KEY_NUM1);
                    else if (x > 70 && x < 140 && y > firstRowEnd
                            && y < firstRowEnd + 38)
                        keyRepeated(KEY_NUM4);
                    else if (x > 70 && x < 140 && y > firstRowEnd + 38)
                        keyRepeated(KEY_NUM7);
                    else if (x > 140 && x < 210 && y < firstRowEnd)
                        keyRepeated(KEY_NUM2);
                    else if (x > 140 && x < 210 && y > firstRowEnd
                            && y < firstRowEnd + 38)
                        keyRepeated(KEY_NUM5);
                    else if (x > 140 && x < 210 && y > firstRowEnd + 38)
                        keyRepeated(KEY_NUM8);
                    else if (x > 210 && x < 280 && y < firstRowEnd)
                        keyRepeated(KEY_NUM3);
                    else if (x > 210 && x < 280 && y > firstRowEnd
                            && y < firstRowEnd + 38)
                        keyRepeated(KEY_NUM6);
                    else if (x > 210 && x < 280 && y > firstRowEnd + 38)
                        keyRepeated(KEY_NUM9);
                }
                if (x > 280 && y > firstRowEnd && y < firstRowEnd + 38)
                    keyRepeated(KEY_NUM0);
                else if (x > 280 && y > firstRowEnd + 38) keyRepeated(KEY_POUND);
            } else midlet.dispatchPointer(x, y, 2);
        } catch (Exception exception) { /* empty */ }
    }

    /**
     * languageIndex must index languageCodes, which loadConfig fills.
     */
    private static String getLanguageCode() { return languageCodes[languageIndex]; }

    /**
     * Each stored setting is applied only when its control flag is set; a channel volume of -1 is
     * skipped.
     */
    private static void applySettings() {
        if (channelControlEnabled && midiControl != null) {
            for (int i = 0; i < channelVolumes.length; i++) {
                if (channelVolumes[i] != -1)
                    setChannelVolume(i, channelVolumes[i]);
            }
        }
        if (volumeControlEnabled && volumePercent != 100)
            setVolumePercent(volumePercent);
        if (tempoControlEnabled) applyTempo(tempo);
    }

    public final void hideNotify() {
        try {
            // Pausing is skipped while the screen is suspended by setFullScreen(false).
            if (!suspended) midlet.pauseApp();
        } catch (Throwable throwable) { /* empty */ }
    }

    private static int getDefaultPlayerIndex() { return 0; }

    private static Player createPlayer(int id) {
        try {
            // The player is built from the raw resource bytes. A null result from loadBytes
            // throws, and null is returned.
            Player player = Manager.createPlayer(new ByteArrayInputStream(loadBytes(id)), mimeTypes[getDefaultPlayerIndex()]);
            player.addPlayerListener(instance);
            return player;
        } catch (Exception exception) {
            return null;
        }
    }

    public static void setSoftKeyLabel(int id, String label) {
        entryTable.put(new Integer(0x1000000 | id), label);
        // A label change shows at once when the id is on either side.
        if (leftKeyId == id) leftLabel = label;
        if (rightKeyId == id) rightLabel = label;
    }

    /**
     * Breaks text into lines no wider than maxWidth pixels. A line break is the two-character sequence
     * backslash-n, not a newline character. A line breaks after the last space that fits, and that
     * space is dropped. A run with no space is cut one character before the point where the width
     * was reached. An empty string gives one empty line.
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        int lineStart = 0;
        int lineEnd = 0;
        int length = text.length();
        Vector lines = new Vector();
        if (text.length() == 0) lines.addElement(text);
        // The text is taken one segment at a time, from the current start to the next backslash-n
        // sequence or the end.
        while (lineEnd < length) {
            if ((lineEnd = text.indexOf("\\n", lineStart)) == -1)
                lineEnd = length;
            boolean lineDone = false;
            while (!lineDone) {
                int pos = lineStart;
                int width = 0;
                int breakPos = -1;
                // Character widths are added until the width reaches maxWidth or the segment ends,
                // with the position after the last space kept.
                while (width < maxWidth && pos < lineEnd) {
                    char c;
                    width += font.charWidth(c = text.charAt(pos));
                    pos++;
                    if (c == ' ') breakPos = pos;
                }
                // Example with 10-pixel characters, maxWidth 30 and "ab cd": the scan stops after
                // the space at width 30, the line is cut before the space as "ab", and the next
                // line starts at "cd".
                if (pos == lineEnd && width <= maxWidth) {
                    lineDone = true;
                } else if (breakPos != -1) pos = breakPos - 1;
                else pos--;
                lines.addElement(text.substring(lineStart, pos));
                // After a finished segment, the two characters of the backslash-n are skipped.
                // After a break at a space, the space is skipped. After a forced cut, the
                // character that overflowed starts the next line.
                if (lineDone && pos < length) pos = pos + 2;
                else if (breakPos != -1) pos++;
                lineStart = pos;
            }
        }
        String[] result = new String[lines.size()];
        for (int index = 0; index < result.length; index++)
            result[index] = (String) lines.elementAt(index);
        return result;
    }

    public static void releaseKeys(int mode) {
        // Only mode 0 acts: a release, event type 1, is sent for each held key in press order, and
        // the list is emptied.
        if (mode == 0) {
            for (int index = 0; index <= pressedKeyCount; index++)
                midlet.dispatchKey(pressedKeys[index], 1);
            pressedKeyCount = -1;
        }
    }

    private static void drawSoftKeys(Graphics graphics) {
        int width = getScreenWidth();
        // Labels sit on a baseline 3 pixels above the bottom of the label bar.
        int baseY = getSoftKeyBarY() + softKeyBarHeight - 2;
        graphics.setClip(0, 0, getScreenWidth(), getSoftKeyBarY()
                + softKeyBarHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, getSoftKeyBarY(), getScreenWidth(),
                softKeyBarHeight);
        graphics.setFont(font);
        if (leftKeyId != -1) {
            int x = 0;
            int y = baseY - 1;
            leftLabelWidth = font.stringWidth(leftLabel);
            graphics.setColor(0);
            // Drawing the label in black at four 1-pixel offsets and then in white in the middle
            // gives white text with a black outline.
            graphics.drawString(leftLabel, x + 2, y,
                    (Graphics.BOTTOM | Graphics.LEFT));
            graphics.drawString(leftLabel, x + 3, y - 1,
                    (Graphics.BOTTOM | Graphics.LEFT));
            graphics.drawString(leftLabel, x + 4, y,
                    (Graphics.BOTTOM | Graphics.LEFT));
            graphics.drawString(leftLabel, x + 3, y + 1,
                    (Graphics.BOTTOM | Graphics.LEFT));
            graphics.setColor(16777215);
            graphics.drawString(leftLabel, x + 3, y,
                    (Graphics.BOTTOM | Graphics.LEFT));
            // The left hit area is clamped to between a third and a half of the screen width.
            // Example: width 240 and a 30-pixel label give 80.
            leftLabelWidth = Math.min(leftLabelWidth, getScreenWidth() / 2);
            leftLabelWidth = Math.max(leftLabelWidth, getScreenWidth() / 3);
        }
        if (rightKeyId != -1) {
            int x = width - 2;
            int y = baseY - 1;
            rightLabelWidth = font.stringWidth(rightLabel);
            graphics.setColor(0);
            graphics.drawString(rightLabel, x - 1, y,
                    (Graphics.BOTTOM | Graphics.RIGHT));
            graphics.drawString(rightLabel, x, y - 1,
                    (Graphics.BOTTOM | Graphics.RIGHT));
            graphics.drawString(rightLabel, x + 1, y,
                    (Graphics.BOTTOM | Graphics.RIGHT));
            graphics.drawString(rightLabel, x, y + 1,
                    (Graphics.BOTTOM | Graphics.RIGHT));
            graphics.setColor(16777215);
            graphics.drawString(rightLabel, x, y,
                    (Graphics.BOTTOM | Graphics.RIGHT));
            // The minimum of two thirds is always larger than the half-width cap on wide screens,
            // so the right hit area starts at two thirds of the width. Example: width 240 gives
            // 160.
            rightLabelWidth = Math.min(rightLabelWidth, getScreenWidth() / 2);
            rightLabelWidth = Math.max(rightLabelWidth,
                    getScreenWidth() / 3 * 2);
        }
    }

    public static Helper getHelper() {
        // Created on first use and shared after that.
        if (helper == null) helper = new Helper();
        return helper;
    }

    /**
     * Each call returns a new Panel.
     */
    public static Panel createPanel() { return new Panel(); }
}
