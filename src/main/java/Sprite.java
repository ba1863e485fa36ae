/*
 * Wraps a MIDP Image as a sprite whose size, per-transform frame flags and optional sub-region are
 * packed into two ints, and also holds static services used across the game. These cover resource
 * loading with a cache, packed group files and record stores, sound players, fixed-point
 * trigonometry and checksums, countdown timers, a clip stack, and the Object[]-based HUD state
 * that updateState, tickState and paintState share. openStream leaves side results in recordLength
 * and lastBytes that getData reads straight after the call, and loaded resources go into the cache
 * keyed by id. loadHeaders must run before indirect ids or bank 255 are resolved, and loadTables
 * must run before loadLevel. loadLevel builds per-piece ChannelSets from slot bit sets, and
 * unloadLevel later releases them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class Sprite {
    /**
     * Seeded from the clock at class load, so each run gives randomRange a different sequence.
     */
    private static Random random = new Random(System.currentTimeMillis());
    private Image image;
    /**
     * Packs the width in bits 0..11, the height in bits 12..23 and one frame flag per transform in
     * bits 24..31, so each side is limited to 4095.
     */
    private int size;
    /**
     * Zero for a whole image; otherwise bit 30 is set and the region origin is packed as the
     * sub-region constructor sets it up.
     */
    private int region;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    /**
     * Holds saved clip rectangles as int[4] arrays; each pushClip must be matched by one popClip
     * on the same Graphics.
     */
    private static Stack clipStack = new Stack();
    /**
     * Created lazily by preloadSound; maps Integer sound ids to prepared players.
     */
    private static Hashtable players = null;
    /**
     * Five countdown slots indexed 0..4; timerLoops holds a reload period, and a period of 0 makes
     * the timer fire once.
     */
    private static int[] timerValues = new int[5];
    private static boolean[] timerActive = new boolean[5];
    private static int[] timerLoops = new int[5];
    /**
     * The single player started by startSound, which is stopped before any other sound starts.
     */
    private static Player currentPlayer = null;
    /**
     * Keyed by Integer resource id; holds byte arrays from getData and decoded Strings from
     * loadString.
     */
    public static Hashtable cache = new Hashtable();
    /**
     * Set by openStream to the bytes it cut out of a group file and read by getData right after
     * that call; any other openStream in between resets it.
     */
    private static byte[] lastBytes;
    private static int[] crcTable;
    private static int[] asinTable;
    private static byte[] sinTable;
    /**
     * Low 15 bits of the group file whose index currently fills groupIds and groupOffsets.
     */
    private static int currentGroup;
    /**
     * Index into storeNames and storeFlags chosen by selectBank, or -1 for "multi".
     */
    private static int currentStore;
    private static String[] storeNames;
    public static int[] resourceIds;
    private static short[] groupSizes;
    private static int[] groupOffsets;
    private static short[] pieceTypes;
    private static byte[] codeTableIndexes;
    static int[] boxColors;
    private static byte[] levelFlags;
    static byte[][] frameCounts;
    static short[][][] frameSlots;
    static int[][][] pieces;
    private static byte[] layerCounts;
    private static byte[][][] layerData;
    /**
     * Byte position already consumed in groupStream; openStream compares an entry's start with it
     * to decide whether to skip forward or reopen the file.
     */
    private static int dataPos;
    private static DataInputStream groupStream;
    /**
     * Chunk buffer for reading streams of unknown length in getData.
     */
    private static byte[] readBuffer = new byte[128];
    private static boolean[][] layerLoaded;
    static byte[][] remapGroups;
    /**
     * Index of the item loadAll is fetching, readable from another thread to show progress.
     */
    public static int loadProgress;
    /**
     * While true, loadAll sleeps in 100 ms steps before fetching its next item.
     */
    public static boolean loadPaused;
    /**
     * When true, getData, openStream and loadString drop each entry from the cache after use.
     */
    public static boolean cacheDisabled;
    private static byte[][] codeTables;
    /**
     * One entry per piece (106 in all), shared by every slot that maps to that piece through
     * slotPairs.
     */
    private static ChannelSet[] channelSets;
    private static short[] slotPairs;
    private static byte[] slotTransforms;
    private static short[] boxWidths;
    private static short[] boxHeights;
    private static short[] groupPieceCounts;
    static short[][] groupPieceIds;
    private static boolean[] groupLoaded;
    private static short[] bodyCounts;
    static short[][] remapTargets;
    private static short[] shapeCounts;
    private static short[][] shapeSlots;
    static short[][][] sequenceCells;
    static int[][][] sequenceTimes;
    private static byte[] slotSpecial;
    private static int[] groupIds;
    /**
     * Set by openStream to the byte count of cached data it wrapped, or -1 when the length is
     * unknown.
     */
    private static int recordLength;
    public static String[] stringNames;
    private static int[] storeFlags;
    static int cellX;
    static int scaleX;
    static int scaleY;
    static int cellY;
    static int[] levelWeights = new int[4];
    static int[] waveCounts = new int[30];
    static int modeCount;
    static int[] modes = new int[6];
    static int altModeCount;
    static int[] altModes = new int[5];
    static int scrollMode;
    static int noTimer;
    static int timeLimit;

    public final int getWidth() {
        return this.size & 0xFFF;
    }

    public final int getHeight() {
        return (this.size & 0xFFF000) >>> 12;
    }

    /**
     * A width or height above 4095 would spill into the next field, and this assignment also
     * clears every frame flag.
     */
    private void setSize(int width, int height) {
        this.size = width | (height << 12);
    }

    /**
     * Bit 0 maps to bit 24; bit must be 0..7 so the flag stays in the top byte.
     */
    private void setFrameFlag(int bit) {
        this.size |= 1 << (bit + 24);
    }

    /**
     * True while at least one frame flag is set; unloadLevel uses this to decide when the image
     * can be dropped.
     */
    private boolean hasFrameFlags() {
        return (this.size & 0xFF000000) != 0;
    }

    protected Sprite() {
    }

    /**
     * A whole-image sprite, marked with frame flag 0.
     */
    protected Sprite(Image image) {
        this.image = image;
        this.setSize(image.getWidth(), image.getHeight());
        this.setFrameFlag(0);
    }

    protected Sprite(byte[] bytes) {
        loadImage(bytes, 0);
    }

    /**
     * Shares the source's Image instead of copying pixels; x must stay below 32768 to fit its
     * 15-bit field.
     */
    protected Sprite(Sprite source, int x, int y, int width, int height) {
        this.setSize(width, height);
        this.setFrameFlag(0);
        this.image = source.image;
        // Bit 30 marks a sub-region; the y offset is stored from bit 15 upward and the x offset in
        // the low 15 bits.
        this.region = 0x40000000 | (y << 15) | x;
    }

    /**
     * Decodes only when no image is held yet, so a later call with another bit just adds that flag
     * to the existing image and ignores the bytes.
     */
    public final void loadImage(byte[] bytes, int bit) {
        if (this.image == null) {
            this.image = Image.createImage(bytes, 0, bytes.length);
            this.setSize(this.image.getWidth(), this.image.getHeight());
        }
        this.setFrameFlag(bit);
    }

    public final boolean isImageNull() {
        return this.image == null;
    }

    public final void drawFrame(Graphics g, int x, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        this.drawInternal(g, x, y, 20, 0);
    }

    public final void drawTransformed(Graphics g, int x, int y, int transform) {
        this.drawInternal(g, x, y, 20, transform);
    }

    public final void drawAnchored(Graphics g, int x, int y, int anchor) {
        this.drawInternal(g, x, y, anchor, 0);
    }

    private void drawInternal(Graphics g, int x, int y, int anchor, int transform) {
        // A sub-region or any transform goes through drawRegion; for a whole image the region word
        // is 0, so the source origin is 0,0 and the full size is drawn. Example: x 10 and y 20
        // give 0x40000000 | (20 << 15) | 10; the low mask yields 10, and clearing bit 30 then
        // shifting by 15 yields 20.
        if (((this.region & 0x40000000) != 0) || transform != 0) {
            g.drawRegion(
                    this.image,
                    this.region & 0x7FFF,
                    (this.region & 0xBFFFFFFF) >>> 15,
                    this.getWidth(),
                    this.getHeight(),
                    transform, x, y, anchor
            );
        } else {
            g.drawImage(this.image, x, y, anchor);
        }
    }

    /**
     * Draws any source rectangle without a transform and ignores the sub-region offset stored in
     * this sprite; paintState uses it to pick compass frames.
     */
    public final void drawRegionRaw(Graphics g, int sx, int sy, int sw, int sh, int dx, int dy, int anchor) {
        g.drawRegion(this.image, sx, sy, sw, sh, 0, dx, dy, anchor);
    }

    /**
     * Copies only the first two entries, so numParts must be at least 2 and parts must hold two
     * items; the rest of the new array is null.
     */
    public static Object[] copyWithLength(Object[] parts, int numParts) {
        Object[] newParts = new Object[numParts];
        System.arraycopy(
                parts, 0,
                newParts, 0,
                2
        );
        return newParts;
    }

    /**
     * Item i is kept when every bit of Calc.flagBits[i] is also set in mask, and only the first 32
     * items are tested. The first pass counts matches to size the arrays and the second fills
     * them; the result is {matched items, their original indices}.
     */
    public static Object[] filterByMask(Object[] items, int mask) {
        int totalItems = items.length;
        int matchCount = 0;
        int maxBits = Math.min(totalItems, 32);
        for (int i = 0; i < maxBits; i++) {
            int bitMask = Calc.flagBits[i];
            if ((mask & bitMask) == bitMask) {
                matchCount++;
            }
        }

        Object[] matchedItems = new Object[matchCount];
        int[] matchedIndices = new int[matchCount];
        int index = 0;

        for (int i = 0; i < maxBits; i++) {
            int bitMask = Calc.flagBits[i];
            if ((mask & bitMask) == bitMask) {
                matchedItems[index] = items[i];
                matchedIndices[index] = i;
                index++;
            }
        }

        return new Object[] { matchedItems, matchedIndices };
    }

    // Bit sets start after a 4-byte header (bit count, set count)
    private static boolean isBitSet(byte[] table, int index) {
        int bytePos = index / 8;
        int mask = 1 << (index % 8);
        // Example: index 10 reads byte 4 + 1 with mask 1 << 2.
        return (table[bytePos + 4] & mask) != 0;
    }

    /**
     * Reads bytes 2 and 3 big-endian as an unsigned 16-bit value, the set-count field of a bit
     * set.
     */
    private static int readCount(byte[] data) {
        return 0xFFFF & (short) (((data[2] << 8) & 0xFF00) | (data[3] & 0xFF));
    }

    /**
     * Layout: [0] ints x, y and a countdown; [1] the visible flag that gates tickState and
     * paintState; [2] the element type; [3] one scratch Rect. It starts hidden at 0,0 with type 7.
     */
    public static Object[] createStateArray() {
        Object[] state = new Object[4];
        state[0] = new int[3];
        state[1] = new boolean[1];
        state[2] = new byte[1];
        state[3] = new Rect[1];
        ((Rect[]) state[3])[0] = new Rect();
        ((int[]) state[0])[2] = 0;
        ((boolean[]) state[1])[0] = false;
        ((int[]) state[0])[0] = ((int[]) state[0])[1] = 0;
        ((byte[]) state[2])[0] = 7;
        return state;
    }

    /**
     * Stores the type, then sets the position and loads whatever that type paints; types 2 and 5
     * keep the current position.
     */
    public static void updateState(byte type, Object[] state) {
        ((byte[]) state[2])[0] = type;
        int i;
        switch (type) {
            case 0:
                // Sized from the mode queues and indexed by GameState.shopIndex in tickState and
                // paintState.
                GameScene.cachedLanes = new Sprite[GameState.modeQueueSize];
                GameScene.cachedItems = new Sprite[GameState.altModeQueueSize];
                GameScene.hudPos = new String[GameState.modeQueueSize];
                GameScene.labelArr = new String[GameState.altModeQueueSize];
                
                for (i = 0; i < GameState.modeQueueSize; i++) {
                    // The icon and the name for each queued mode come from id ranges offset by the
                    // mode number.
                    GameScene.cachedLanes[i] = new Sprite(Calc.loadBytes(570491362 + GameState.modeQueue[i]));
                    GameScene.hudPos[i] = loadString(nameId(GameState.modeQueue[i]));
                }
                
                for (i = 0; i < GameState.altModeQueueSize; i++) {
                    GameScene.cachedItems[i] = new Sprite(Calc.loadBytes(570491362 + GameState.altModeQueue[i]));
                    GameScene.labelArr[i] = loadString(nameId(GameState.altModeQueue[i]));
                }
                
                ((int[]) state[0])[0] = 3;
                ((int[]) state[0])[1] = 0;
                break;
            // Pinned 46 pixels above the bottom of the buffer, at the left edge.
            case 1:
                ((int[]) state[0])[0] = 0;
                ((int[]) state[0])[1] = Rect.bufferHeight - 46;
                break;
            case 2:
            case 5:
                break;
            case 3:
            {
                // The compass strip is loaded here and must exist before paintState handles type
                // 3; x puts it against the right edge.
                GameScene.cachedHud = new Sprite(Calc.loadBytes(570491385));
                ((int[]) state[0])[0] = Rect.bufferWidth - GameScene.cachedHud.getWidth();
                ((int[]) state[0])[1] = 0;
                break;
            }
            case 4:
                // Measured once so the clock background drawn by paintState covers four digits and
                // a colon.
                GameScene.clockWidth = Calc.renderer.stringWidth("00:00");
                ((int[]) state[0])[0] = 18;
                ((int[]) state[0])[1] = 0;
                break;
            case 6:
                // Any Vec2.cellX other than 0, 1 or 2 leaves the id at -1, which is passed straight
                // to loadString.
                int labelId = -1;
                if (Vec2.cellX == 0) {
                    labelId = 570360088;
                }
                if (Vec2.cellX == 1) {
                    labelId = 570360090;
                }
                if (Vec2.cellX == 2) {
                    labelId = 570360091;
                }
                GameScene.labelA = loadString(labelId);
                break;
        }
    }

    public static void tickState(int deltaTime, Object[] state) {
        // Does nothing while the visible flag is off.
        if (!((boolean[]) state[1])[0]) return;

        Sprite hud = null;
        switch (((byte[]) state[2])[0]) {
            case 0:
                // Keeps the icon one text line above the bottom edge; its height depends on the
                // cached sprite chosen for the current mode.
                if (iconId(GameState.currentMode) != -1) {
                    if (isPlayableType(GameState.currentMode)) {
                        hud = GameScene.cachedLanes[GameState.shopIndex];
                    } else if (isPickupType(GameState.currentMode)) {
                        hud = GameScene.cachedItems[GameState.shopIndex];
                    }
                    ((int[]) state[0])[1] = Rect.bufferHeight - hud.getHeight() - Calc.renderer.getHeight();
                }
                break;
            case 1:
                // Counts the caption timer down by deltaTime and clamps it at 0; paintState draws
                // the type 1 caption only while the timer is positive.
                if (((int[]) state[0])[2] > 0) {
                    ((int[]) state[0])[2] -= deltaTime;
                    if (((int[]) state[0])[2] <= 0) {
                        ((int[]) state[0])[2] = 0;
                    }
                }
                break;
        }
    }

    private static int iconId(int mode) {
        // Example: mode 4 gives the base id plus 4; modes above 10 give -1, which callers treat as
        // no icon.
        return mode <= 10 ? mode + 570491362 : -1;
    }

    private static int nameId(int mode) {
        // Same mapping as iconId into the range of name strings; -1 reaches loadString unchanged.
        return mode <= 10 ? mode + 570360228 : -1;
    }

    public static void paintState(Graphics g, Object[] state) {
        // Like tickState, paints nothing while hidden; each case reads the position set by
        // updateState or tickState.
        if (!((boolean[]) state[1])[0]) return;

        Sprite hud = null;
        int mode;
        
        switch (((byte[]) state[2])[0]) {
            case 0:
                mode = iconId(GameState.currentMode);
                
                if (mode != -1) {
                    if (isPlayableType(GameState.currentMode)) {
                        hud = GameScene.cachedLanes[GameState.shopIndex];
                    } else if (isPickupType(GameState.currentMode)) {
                        hud = GameScene.cachedItems[GameState.shopIndex];
                    }

                    if (hud != null) {
                        // In auto mode the icon is redrawn only on a full redraw, while the bar
                        // below it is drawn every frame.
                        if (!Vec2.autoMode || GameScene.fullRedraw) {
                            hud.drawFrame(
                                    g,
                                    ((int[]) state[0])[0], 
                                    ((int[]) state[0])[1]
                            );
                        }

                        if (isPlayableType(GameState.currentMode)) {
                            Object[] stats = Vec2.statTables[GameState.currentMode];

                            Rect rect = ((Rect[]) state[3])[0];
                            ((Rect[]) state[3])[0].height = 0;
                            rect.width = 0;

                            switch (GameState.currentMode) {
                                case 0:
                                    ((Rect[]) state[3])[0].x = ((int[]) state[0])[0] + 4;
                                    ((Rect[]) state[3])[0].y = ((int[]) state[0])[1] + 13;
                                    ((Rect[]) state[3])[0].width = 2;
                                    ((Rect[]) state[3])[0].height = 4;
                                    break;
                                case 1:
                                    ((Rect[]) state[3])[0].x = ((int[]) state[0])[0] + 3;
                                    ((Rect[]) state[3])[0].y = ((int[]) state[0])[1] + 13;
                                    ((Rect[]) state[3])[0].width = 3;
                                    ((Rect[]) state[3])[0].height = 4;
                                    break;
                                case 2:
                                    ((Rect[]) state[3])[0].x = ((int[]) state[0])[0] + 3;
                                    ((Rect[]) state[3])[0].y = ((int[]) state[0])[1] + 13;
                                    ((Rect[]) state[3])[0].width = 3;
                                    ((Rect[]) state[3])[0].height = 4;
                                    break;
                                case 3:
                                    ((Rect[]) state[3])[0].x = ((int[]) state[0])[0] + 2;
                                    ((Rect[]) state[3])[0].y = ((int[]) state[0])[1] + 10;
                                    ((Rect[]) state[3])[0].width = 5;
                                    ((Rect[]) state[3])[0].height = 7;
                                    break;
                                case 4:
                                    ((Rect[]) state[3])[0].x = ((int[]) state[0])[0] + 2;
                                    ((Rect[]) state[3])[0].y = ((int[]) state[0])[1] + 8;
                                    ((Rect[]) state[3])[0].width = 5;
                                    ((Rect[]) state[3])[0].height = 7;
                                    break;
                                case 5:
                                    ((Rect[]) state[3])[0].x = ((int[]) state[0])[0] + 3;
                                    ((Rect[]) state[3])[0].y = ((int[]) state[0])[1] + 13;
                                    ((Rect[]) state[3])[0].width = 3;
                                    ((Rect[]) state[3])[0].height = 4;
                                    break;
                            }

                            if (((Rect[]) state[3])[0].width != 0) {
                                // stats[0] holds two counts scaled by the unit width, and the bar
                                // runs from x + second * width to x + first * width. Example: base
                                // x 10, width 2 and counts {5, 1} give x1 = 20, x = 12 and width
                                // 8.
                                int x1 = ((Rect[]) state[3])[0].x + (((int[]) stats[0])[0] * ((Rect[]) state[3])[0].width);
                                ((Rect[]) state[3])[0].x += ((int[]) stats[0])[1] * ((Rect[]) state[3])[0].width;
                                ((Rect[]) state[3])[0].width = x1 - ((Rect[]) state[3])[0].x;

                                g.setColor(11641203);
                                g.fillRect(
                                        ((Rect[]) state[3])[0].x, 
                                        ((Rect[]) state[3])[0].y, 
                                        ((Rect[]) state[3])[0].width, 
                                        ((Rect[]) state[3])[0].height
                                );
                            }
                        }
                    }
                }
                break;
            case 1:
                if (GameState.currentMode != 11 && !Vec2.autoMode) {
                    if (((int[]) state[0])[2] > 0) {
                        String text = null;
                        if (isPlayableType(GameState.currentMode)) {
                            text = GameScene.hudPos[GameState.shopIndex];
                        } else {
                            text = GameScene.labelArr[GameState.shopIndex];
                        }

                        if (text != null) {
                            g.setColor(6241315);
                            // Shift binds more loosely than minus, so this centres the text: a
                            // buffer of 176 and text of 60 give 58, minus 2 for padding gives 56,
                            // and the box is 64 wide. The fill is 4 taller than a line and the
                            // outline 2 taller.
                            g.fillRect((Rect.bufferWidth - Calc.renderer.stringWidth(text) >> 1) - 2,
                                    ((int[]) state[0])[1] - 2,
                                    Calc.renderer.stringWidth(text) + 4,
                                    Calc.renderer.getHeight() + 4);

                            g.setColor(12030583);
                            g.drawRect((Rect.bufferWidth - Calc.renderer.stringWidth(text) >> 1) - 2,
                                    ((int[]) state[0])[1] - 2,
                                    Calc.renderer.stringWidth(text) + 4,
                                    Calc.renderer.getHeight() + 2);

                            Calc.renderer.drawString(g,
                                    text, Rect.bufferWidth >> 1,
                                    ((int[]) state[0])[1],
                                    1
                            );
                        }
                    }
                }
                break;
            case 2:
                if (GameState.currentMode == 11 && Vec2.autoMode) {
                    // The score is scaled to 0..500 of GameScene.REACH; for example 300 of 600
                    // gives 250.
                    mode = (500 * Vec2.score) / GameScene.REACH;

                    // Each line replaces %i in its label with a number and stores the drawn width
                    // in a GameScene field; a line is skipped when its number is 0 or less.
                    if (Vec2.selectedSlot > 0) {
                        String text = replaceAll(GameScene.labelOne,
                                "%i", new StringBuffer().append("").append(Vec2.selectedSlot).toString());
                        Calc.renderer.drawString(g, text, Rect.bufferWidth >> 1, Rect.bufferHeight - 50, 1);
                        GameScene.rightBar = Calc.renderer.stringWidth(text);
                    }

                    if (Vec2.turnIndex > 0) {
                        String text = replaceAll(GameScene.labelTwo,
                                "%i", new StringBuffer().append("").append(Vec2.turnIndex).toString());
                        Calc.renderer.drawString(g, text, Rect.bufferWidth >> 1, (Rect.bufferHeight - 50) - Calc.renderer.getHeight(), 1);
                        GameScene.topBar = Calc.renderer.stringWidth(text);
                    }

                    if (mode > 0) {
                        String text = replaceAll(GameScene.labelThree,
                                "%i", new StringBuffer().append("").append(mode).toString());
                        Calc.renderer.drawString(g, text, Rect.bufferWidth >> 1, 25, 1);
                        GameScene.leftBar = Calc.renderer.stringWidth(text);
                    }
                } else if (Vec2.autoMode) {
                    mode = (500 * Vec2.score) / GameScene.REACH;

                    if (mode > 0) {
                        String text = replaceAll(GameScene.labelThree,
                                "%i", new StringBuffer().append("").append(mode).toString());
                        Calc.renderer.drawString(g,
                                replaceAll(GameScene.labelThree,
                                        "%i", new StringBuffer().append("").append(mode).toString()),
                                Rect.bufferWidth >> 1,
                                25, 1
                        );
                        GameScene.leftBar = Calc.renderer.stringWidth(text);
                    }
                }
                break;
            case 3:
                if (!Vec2.autoMode) {
                    // The angle is measured against slotCount; adding primarySize once brings a
                    // negative result back into range.
                    mode = Vec2.newGameFlag
                            ? Vec2.slotCount - Vec2.world.targetX
                            : Vec2.slotCount - Calc.scale(90);

                    if (mode < 0) {
                        mode += ConfigValues.primarySize;
                    }

                    // The compass image holds 8 frames, one per direction
                    int segSize = ConfigValues.primarySize / 8;
                    int slot = mode / segSize;
                    int altSlot = (slot + 1) == 8 ? 0 : slot + 1;
                    // Picks whichever segment edge is nearer. Example: primarySize 360 gives
                    // segSize 45; angle 100 stays on frame 2 (10 from 90 against 35 from 135),
                    // angle 120 moves to frame 3, and a next frame of 8 wraps to 0.
                    int bestSlot = Math.abs((slot * segSize) - mode) > Math.abs(((slot + 1) * segSize) - mode)
                            ? altSlot
                            : slot;
                    int frameWidth = GameScene.cachedHud.getWidth();
                    // Frames are stacked vertically, so one frame is the strip height divided by
                    // 8.
                    int frameHeight = GameScene.cachedHud.getHeight() / 8;
                    GameScene.cachedHud.drawRegionRaw(
                            g, 0, bestSlot * frameHeight,
                            frameWidth, frameHeight,
                            ((int[]) state[0])[0], ((int[]) state[0])[1], 0
                    );

                    // Only the remainder inside the segment below the angle is used for
                    // interpolation, with that segment's quarter offsets.
                    mode -= slot * segSize;
                    int startOffset = 0;
                    int endOffset = 0;
                    int quarter = slot & 3;

                    // Over the four quarters the offsets rise from 0 to LOOK_RANGE and fall back,
                    // each quarter spanning half of LOOK_RANGE.
                    if (0 == quarter) {
                        startOffset = 0;
                        endOffset = GameScene.LOOK_RANGE >> 1;
                    }
                    if (1 == quarter) {
                        startOffset = GameScene.LOOK_RANGE >> 1;
                        endOffset = GameScene.LOOK_RANGE;
                    }
                    if (2 == quarter) {
                        startOffset = GameScene.LOOK_RANGE;
                        endOffset = GameScene.LOOK_RANGE >> 1;
                    }
                    if (3 == quarter) {
                        startOffset = GameScene.LOOK_RANGE >> 1;
                        endOffset = 0;
                    }

                    // Slots 0..3 mirror the curve into negative values.
                    if (slot < 4) {
                        startOffset = -startOffset;
                        endOffset = -endOffset;
                    }

                    // Linear interpolation across the segment; for example a span of 40, quarter 1
                    // and mode at half a segment gives 20 + 10 = 30, then -30 when slot < 4.
                    Vec2.heading = startOffset + (((mode * (endOffset - startOffset)) / segSize));
                }
                break;
            case 4:
                // In summary mode the clock is shown only in stage 13.
                if (Vec2.autoMode && Vec2.stage != 13) {
                    break;
                }

                g.setColor(5189936);
                g.fillRect(
                        ((int[]) state[0])[0],
                        ((int[]) state[0])[1],
                        GameScene.clockWidth,
                        Calc.renderer.getHeight() + 2
                );

                int hours = 0;
                int minutes = 0;
                int hoursTens = 0;
                int minutesTens = 0;

                // In stage 0 the elapsed fraction of timeLimit maps to 720 game minutes; for
                // example half the time gone gives 360 min, shown as 12:00. timeLimit must not be
                // zero.
                if (Vec2.stage == 0) {
                    // Game time runs from 6:00 over 12 hours
                    mode = ((timeLimit - Vec2.timeLeft) * 720) / timeLimit;
                    hours = 6 + (mode / 60);
                    minutes = mode % 60;

                    // Hours past 12 wrap onto a 12-hour dial; example: 480 minutes gives 6 + 8 =
                    // 14, shown as 02:00.
                    if (hours > 12) {
                        hours -= 12;
                    }

                    hoursTens = hours / 10;
                    hours = hours % 10;
                    minutesTens = minutes / 10;
                    minutes = minutes % 10;
                } else {
                    // Outside stage 0, timeLeft is in milliseconds and is shown as minutes and
                    // seconds whatever the variable names say: 125000 gives 125 s, shown as 02:05.
                    mode = Vec2.timeLeft / 1000;
                    hours = mode / 60;
                    minutes = mode % 60;
                    hoursTens = hours / 10;
                    hours = hours % 10;
                    minutesTens = minutes / 10;
                    minutes = minutes % 10;
                }

                Calc.renderer.drawString(
                        g, new StringBuffer().append("").append(hoursTens).append(hours).
                        append(":").append(minutesTens).append(minutes).toString(),
                        ((int[]) state[0])[0]
                );
                break;
            case 5:
                break;
            case 6:
                // Centres the label; the black bar is 14 pixels tall from the top and 2 pixels
                // wider than the text on each side.
                mode = (Rect.bufferWidth - Calc.renderer.stringWidth(GameScene.labelA)) >> 1;
                g.setColor(0);
                g.fillRect(
                        mode - 2,
                        0,
                        Calc.renderer.stringWidth(GameScene.labelA) + 4,
                        14
                );

                Calc.renderer.drawString(
                        g, GameScene.labelA,
                        mode,
                        ((int[]) state[0])[1] + 1,
                        0
                );
                break;
        }
    }

    /**
     * Layout used by readState and getPosition: [0] nine ints, [1] two flags, [2] one type byte;
     * entries 3, 4 and 5 default to one scaled unit.
     */
    public static Object[] createPaintState() {
        Object[] state = new Object[3];
        state[0] = new int[9];
        state[1] = new boolean[2];
        state[2] = new byte[1];
        ((boolean[]) state[1])[1] = false;
        ((int[]) state[0])[3] = Calc.scale(1);
        ((int[]) state[0])[4] = Calc.scale(1);
        ((int[]) state[0])[5] = Calc.scale(1);
        return state;
    }

    public static boolean isPlayableType(byte type) {
        // Mode numbers 0..5 select cachedLanes in tickState and paintState, and 6..10
        // (isPickupType) select cachedItems.
        return type >= 0 && type <= 5;
    }

    public static boolean isPickupType(byte type) {
        return type >= 6 && type <= 10;
    }

    public static boolean isRegularType(byte type) {
        return type != 3 && type != 4;
    }

    public static int[] getPosition(Object[] data) {
        // Returns a new two-element array of entries 3 and 4, so callers may change it freely.
        return new int[]{((int[]) data[0])[3], ((int[]) data[0])[4]};
    }

    public static void readState(DataInputStream in, Object[] state) {
        // Fields are stored as percentages: range 50 with a REACH of 600 gives 300, and the point
        // and idle values are percentages of Calc.scale(1). Entries 0 and 1 both take the second
        // byte. A failed read stops silently and leaves the later fields as they were.
        try {
            ((byte[]) state[2])[0] = in.readByte();
            ((int[]) state[0])[1] = in.readByte();
            ((int[]) state[0])[0] = ((int[]) state[0])[1];
            byte range = in.readByte();
            ((int[]) state[0])[2] = range * GameScene.REACH / 100;
            byte pointX = in.readByte();
            ((int[]) state[0])[3] = pointX * Calc.scale(1) / 100;
            byte pointY = in.readByte();
            ((int[]) state[0])[4] = pointY * Calc.scale(1) / 100;
            byte idleTime = in.readByte();
            ((int[]) state[0])[5] = idleTime * Calc.scale(1) / 100;
            ((int[]) state[0])[6] = in.readByte();
            ((int[]) state[0])[7] = in.readUnsignedShort();
            ((boolean[]) state[1])[0] = (in.readByte() != 0);
        } catch (Exception e) {
        }
    }

    public static void preloadSound(int soundId) {
        // Id 0 means no sound.
        if (soundId == 0) {
            return;
        }
        if (players == null) {
            players = new Hashtable();
        }

        Integer key = new Integer(soundId);

        // A player is built once per id and kept for startSound; the id's raw bytes are then
        // dropped from the cache.
        if (players.get(key) == null) {
            Player newPlayer = createPlayer(soundId);
            if (newPlayer != null) {
                players.put(key, newPlayer);
            }
            removeCached(soundId);
        }
    }

    private static Player createPlayer(int soundId) {
        Player player = null;
        // The resource type field picks the MIME type; any type other than the two listed is
        // played as WAV.
        int type = soundId & 0x1f000000;

        String mimeType;
        if (type == 184549376) {
            mimeType = "audio/midi";
        } else if (type == 167772160) {
            mimeType = "audio/mpeg";
        } else {
            mimeType = "audio/x-wav";
        }

        // Any failure to open the stream or create the player yields null.
        try {
            player = Manager.createPlayer(openStream(soundId), mimeType);
        } catch (Exception e) {
        }

        return player;
    }

    public static void startSound(int soundId, boolean loop) {
        // Only one sound plays at a time because the previous player is stopped first.
        if (!soundEnabled || soundId == 0) {
            return;
        }

        stopSound();

        Player player = null;
        if (players != null) {
            Integer key = new Integer(soundId);
            player = (Player) players.get(key);
        }

        // Without a preloaded player a fresh one is created and not stored; a null or failing
        // player is absorbed by the catch below.
        if (player == null) {
            player = createPlayer(soundId);
        }

        currentPlayer = player;

        try {
            currentPlayer.start();
        } catch (Exception e) {
        }
    }

    public static void stopSound() {
        Player player = currentPlayer;
        if (player == null) {
            return;
        }

        // Deallocating leaves a preloaded player in the table, so startSound can start it again
        // later.
        try {
            player.stop();
            player.deallocate();
        } catch (Exception e) {
        }

        currentPlayer = null;
    }

    public static void releaseSound(int soundId) {
        if (soundId == 0 || players == null) {
            return;
        }

        Integer key = new Integer(soundId);
        // startSound for this id afterwards creates a new player that is not stored.
        Player player = (Player) players.remove(key);

        if (player != null) {
            player.close();
        }
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    public static int readInt32(byte[] data, int offset) {
        // Big-endian: bytes 01 02 03 04 give 0x01020304; each mask stops the byte's sign
        // extension.
        int result = data[offset] << 24 & 0xFF000000;
        result |= data[offset + 1] << 16 & 0xFF0000;
        result |= data[offset + 2] << 8 & 0xFF00;
        result |= data[offset + 3] & 0xFF;
        return result;
    }

    public static int writeInt32(byte[] data, int offset, int value) {
        // Returns value so the write can sit inside an expression.
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
        return value;
    }

    private static short writeInt16(byte[] data, int offset, short value) {
        // Big-endian 16-bit write, used for the bit-set headers built in loadLevel.
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
        return value;
    }

    public static final int sinFixed(int angle) {
        // The input is shifted right by 10 and folded into 0..90, with its sign tracked
        // separately. It is then looked up as an unsigned table byte, with 90 and above using 256,
        // and scaled by 4, so results lie in -1024..1024.
        int absAngle = angle >> 10;
        int sign = 0;
        int magnitude = 0;

        if (absAngle < 0) {
            absAngle = -absAngle;
            sign = 1;
        }

        // Repeated subtraction handles any multiple of 360.
        while (absAngle >= 360) {
            absAngle -= 360;
        }

        if (absAngle > 180) {
            absAngle = 360 - absAngle;
            magnitude = 1;
        }

        // Angles over 90 are reflected so one quarter table serves all four quarters; 150 becomes
        // 30, and 200 becomes 160 with the magnitude flag set and then 20.
        if (absAngle > 90 && absAngle <= 180) {
            absAngle = 180 - absAngle;
        }

        int index = (absAngle * 90) / 90;
        int result;

        if (index < 90) {
            if (sinTable == null) {
                sinTable = new byte[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95, -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39, -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6, -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1, -1};
            }
            result = sinTable[index];
            if (result < 0) {
                result += 256;
            }
        } else {
            result = 256;
        }

        result <<= 2;

        if (magnitude != 0) {
            result = -result;
        }
        if (sign != 0) {
            result = -result;
        }

        return result;
    }

    public static final int cosFixed(int angle) {
        // 360 << 8 is 92160, exactly 90 after the shift by 10, so this reads a quarter turn ahead.
        int offset = 360 << 8;
        return sinFixed(angle + offset);
    }

    public static final int asinFixed(int value) {
        int sign = 0;
        int absValue = value;

        // Input is clamped to -1024..1024.
        if (value < -1024) {
            absValue = -1024;
        } else if (absValue > 1024) {
            absValue = 1024;
        }

        if (absValue < 0) {
            absValue = -absValue;
            sign = 1;
        }

        if (asinTable == null) {
            asinTable = new int[]{0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 26, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 64, 66, 70, 73, 78, 90};
        }

        // Maps onto the 51-entry table: 1024 gives index 50 and 512 gives 25. The sign is applied
        // before subtracting from 90, so negative inputs give results above 90.
        int index = (absValue * (asinTable.length - 1)) >> 10;
        int result = asinTable[index];

        if (sign != 0) {
            result = -result;
        }

        return 90 - result;
    }

    public static final int sqrtFixed(int value) {
        // Negative input returns 65535 and 0 returns 0; value must stay below 2^29 so the shift
        // keeps it positive.
        if (value < 0) return 65535;
        if (value == 0) return 0;

        int sqrt = 0;
        value <<= 2;
        sqrt = value;

        // Newton iteration on 4 * value, halved at the end; 16 runs 64, 32, 17, 10, 8, 8 and
        // returns 4.
        while (true) {
            int newSqrt = (sqrt + value / sqrt) / 2;
            if (sqrt <= newSqrt) {
                return newSqrt >>> 1;
            }
            sqrt = newSqrt;
        }
    }

    public static int crc32(byte[] data, int offset, int length, int crc) {
        // Standard reflected CRC-32 with polynomial 0xEDB88320; the table is built on first use.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 8; --k >= 0; ) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                crcTable[n] = c;
            }
        }

        // The register starts at all ones and is inverted at the end.
        int index = -1;
        while (--length >= 0) {
            index = crcTable[(index ^ data[offset++]) & 0xff] ^ (index >>> 8);
        }

        return ~index;
    }

    public static int adler32(byte[] data, int offset, int length) {
        int adler = 1;
        int sum = 0;
        int byteCount;

        // Adler-32: both sums are reduced modulo 65521 after at most 5552 bytes, the longest run
        // that cannot overflow an int. The result holds sum in the high 16 bits and adler in the
        // low; empty input returns 1.
        while (length > 0) {
            byteCount = (length < 5552) ? length : 5552;
            length -= byteCount;
            while (byteCount-- > 0) {
                adler += data[offset++] & 255;
                sum += adler;
            }
            adler %= 65521;
            sum %= 65521;
        }

        offset = (sum << 16);
        return adler |= offset;
    }

    public static int randomRange(int min, int max) {
        int value = Math.abs(random.nextInt());
        int maxVal = Integer.MAX_VALUE;
        int range = max - min;
        // Splits the non-negative draw into range + 1 equal buckets, giving min..max inclusive;
        // min 0 and max 9 give a divisor of 214748365, so the largest draw maps to 9.
        int divisor = maxVal / (range + 1) + 1;
        int mod = value / divisor;
        return min + mod;
    }

    public static int binarySearch(int[] array, int key, int start, int end) {
        // The array must be sorted ascending; a negative end searches up to the last element, and
        // -1 means not found.
        if (end < 0) {
            end = array.length - 1;
        }

        start = 0;

        while (start <= end) {
            int mid = (start + end) >> 1;
            int midVal = array[mid];

            if (key < midVal) {
                end = mid - 1;
            } else if (key <= midVal) {
                return mid;
            } else {
                start = mid + 1;
            }
        }

        return -1;
    }

    public static void sleepMillis(long millis) {
        try {
            // An interrupt just ends the sleep early.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    private static String recordStoreName(int index) {
        // Index 2 gives the fixed prefix followed by "_2".
        String prefix = "deer3";
        String separator = "_";
        String indexStr = String.valueOf(index);
        return prefix + separator + indexStr;
    }

    public static void deleteRecordStore(int index) {
        try {
            String name = recordStoreName(index);
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public static boolean recordStoreExists(int index) {
        RecordStore rs = null;
        int count = 0;

        try {
            String name = recordStoreName(index);
            rs = RecordStore.openRecordStore(name, false);
            count = rs.getNumRecords();
        } catch (Exception e) {
        }

        closeStore(rs);
        // True only if the store opens and holds at least one record; a missing store gives false.
        return count != 0;
    }

    public static byte[] readRecordStore(int index, int idx) {
        RecordStore rs = null;
        byte[] data = null;

        try {
            String name = recordStoreName(index);
            rs = RecordStore.openRecordStore(name, false);
            // Always reads record 1; any failure returns null.
            data = rs.getRecord(1);
        } catch (Exception e) {
        }

        closeStore(rs);
        return data;
    }

    public static boolean writeRecordStore(int index, int idx, byte[] data) {
        boolean success = false;
        RecordStore rs = null;
        String name = recordStoreName(index);

        try {
            try {
                // Creates the store when it does not exist yet.
                rs = RecordStore.openRecordStore(name, false);
            } catch (Exception e) {
                rs = RecordStore.openRecordStore(name, true);
            }

            rs.setRecord(1, data, 0, data.length);
            success = true;
        } catch (InvalidRecordIDException invalidE) {
            try {
                rs.addRecord(data, 0, data.length);
                success = true;
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        closeStore(rs);
        return success;
    }

    private static void closeStore(RecordStore rs) {
        // Close errors are ignored so callers can use this from any state, including after a
        // failed open.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static String formatArgs(String template, String[] args) {
        // Replaces %0s, %1s and so on with args in order, then turns any leftover %s into "s";
        // "%0s of %1s" with {"3", "5"} gives "3 of 5". A null arg becomes empty.
        for (int i = 0; i < args.length; i++) {
            String placeholder = new StringBuffer().append("%").append(i).append("s").toString();
            template = replaceAll(template, placeholder, args[i]);
        }
        return replaceAll(template, "%s", "s");
    }

    public static String replaceAll(String input, String target, String replacement) {
        if (replacement == null) {
            replacement = "";
        }

        int index;
        // Each search restarts at the beginning of the rewritten string, so replacement must not
        // contain target or the loop never ends.
        while ((index = input.indexOf(target)) != -1) {
            input = new StringBuffer().append(input.substring(0, index)).
                    append(replacement).
                    append(input.substring(target.length() + index)).
                    toString();
        }
        return input;
    }

    public static boolean parseBoolean(String value) {
        if (value == null) return false;
        boolean result = false;
        // "true" in any case, or "1", gives true; anything else, including null, gives false.
        if ("true".equals(value.toLowerCase())) result = true;
        if ("1".equals(value)) result = true;
        return result;
    }

    // Splits on spaces
    public static String[] splitWords(String str, int delimiter) {
        Vector out = new Vector();
        int start;
        int index;

        // Consecutive spaces give empty strings, and the text after the last space is always
        // added, so the result has at least one element.
        for (start = 0; (index = str.indexOf(' ', start)) != -1; start = index + 1) {
            out.addElement(str.substring(start, index));
        }

        out.addElement(str.substring(start));

        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    public static boolean isTimerActive() {
        // Reports slot 0 only.
        return timerActive[0];
    }

    public static void setTimer(int index, int value) {
        // A fresh timer fires once; set timerLoops afterwards to make it repeat, as resetTimers
        // does for slot 1 with a 250 period.
        timerLoops[index] = 0;
        timerValues[index] = value;
        timerActive[index] = true;
    }

    public static void resetTimers() {
        setTimer(1, 250);
        timerLoops[1] = 250;
    }

    public static boolean tickTimer(int index, int delta) {
        boolean result = false;

        if (!timerActive[index]) return result;

        timerValues[index] -= delta;

        // Fires on the tick where the value reaches 0. A repeating timer adds its period and keeps
        // the overshoot: 250 left minus 300 gives -50, then 200. An inactive timer always returns
        // false.
        if (timerValues[index] <= 0) {
            if (timerLoops[index] > 0) {
                timerValues[index] += timerLoops[index];
            } else {
                timerActive[index] = false;
            }
            result = true;
        }

        return result;
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, Rect.bufferWidth, Rect.bufferHeight);
    }

    public static void pushClip(Graphics g) {
        clipStack.push(new int[]{
                    g.getClipX(),
                    g.getClipY(),
                    g.getClipWidth(),
                    g.getClipHeight()
                });
    }

    public static void popClip(Graphics g) {
        // Restores the most recent pushClip; popping with nothing pushed throws
        // EmptyStackException.
        int[] clip = (int[]) clipStack.pop();
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, Rect.bufferWidth, Rect.bufferHeight);
    }

    public static void loadHeaders() {
        DataInputStream stream = null;
        try {
            int i;
            // The header resource holds an int count and that many ids, then an unsigned byte
            // count of stores, each with two UTF strings and a flags int. This must be read before
            // indirect ids or bank 255 are resolved; an IOException leaves the later entries
            // unset.
            stream = openStream(537395702);
            resourceIds = new int[stream.readInt()];
            for (i = 0; i < resourceIds.length; i++) {
                resourceIds[i] = stream.readInt();
            }

            int count = stream.readUnsignedByte();
            storeNames = new String[count];
            stringNames = new String[count];
            storeFlags = new int[count];

            for (i = 0; i < count; i++) {
                storeNames[i] = stream.readUTF();
                stringNames[i] = stream.readUTF();
                storeFlags[i] = stream.readInt();
            }

            stream.close();
        } catch (IOException e) {
        }
    }

    public static void selectBank(String name) {
        // Unknown names fall back to store 0 and "multi" gives -1; every call clears the whole
        // cache.
        currentStore = 0;

        if (!"multi".equals(name)) {
            for (int i = 0; i < storeNames.length; i++) {
                if (storeNames[i].equals(name)) {
                    currentStore = i;
                    break;
                }
            }
        } else {
            currentStore = -1;
        }

        cache.clear();
    }

    public static byte[] getData(int resourceId) {
        // Ids of this type are indirect: their low 15 bits index resourceIds.
        if ((resourceId & 0x1f000000) == 100663296) {
            resourceId = resourceIds[resourceId & 0x7fff];
        }

        byte[] result = null;
        Integer key = new Integer(resourceId);
        Object cached = cache.get(key);

        if (cached instanceof byte[]) {
            result = (byte[]) cached;
        }

        if (result == null) {
            DataInputStream stream = openStream(resourceId);

            if (stream != null) {
                try {
                    // The order matters: openStream's side results decide how to read, either the
                    // packed bytes left in lastBytes, exactly recordLength bytes, or 128-byte
                    // chunks until end of stream.
                    if (lastBytes != null) {
                        result = lastBytes;
                        stream.close();
                    } else if (recordLength >= 0) {
                        result = readBytes(stream, recordLength);
                    } else {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        int count;

                        while ((count = stream.read(readBuffer)) != -1) {
                            out.write(readBuffer, 0, count);
                        }

                        result = out.toByteArray();
                        out.close();
                        stream.close();
                    }

                    if (result != null) {
                        cache.put(key, result);
                    }
                } catch (IOException e) {
                }
            }
        }

        // The entry was cached above and is removed again here, so the caller still gets the
        // bytes.
        if (cacheDisabled) {
            cache.remove(key);
        }

        return result;
    }

    public static DataInputStream openStream(int resourceId) {
        if ((resourceId & 0x1f000000) == 100663296) {
            resourceId = resourceIds[resourceId & 0x7fff];
        }

        // Reset before anything else so getData never sees values left from an earlier call.
        recordLength = -1;
        lastBytes = null;

        try {
            Integer key = new Integer(resourceId);
            byte[] data = null;
            int type = resourceId & 0x1f000000;

            // Ids of this type are never served from the cache.
            if (type != 16777216) {
                data = (byte[]) cache.get(key);
            }

            if (cacheDisabled) {
                cache.remove(key);
            }

            if (data != null) {
                recordLength = data.length;
                return new DataInputStream(
                        new ByteArrayInputStream(data)
                );
            }

            // Packed resource: read from the group file named by bits 16..23
            if ((resourceId & 0x20000000) != 0) {
                int bank = (resourceId >>> 16) & 0xff;
                int index = resourceId & 0x7fff;

                if (bank == 255) {
                    bank = storeFlags[currentStore] & 32767;
                }

                // Reads through one group reuse the open stream; a different group reloads its
                // index.
                if (bank != currentGroup) {
                    loadIndex(bank);
                }

                int i;
                // Entries match on their low 15 bits; groupOffsets[i + 1] is the next entry's
                // start, and a final end offset follows the last entry.
                for (i = 0; i < groupIds.length; i++) {
                    if ((groupIds[i] & 0x7fff) == index) {
                        break;
                    }
                }

                int start = groupOffsets[i];
                int length = groupOffsets[i + 1] - start;

                // The stream only reads forward, so an entry behind the current position reopens
                // the file and rereads its index.
                if (start < dataPos) {
                    loadIndex(bank);
                }

                int skip = start - dataPos;
                if (skip > 0) {
                    readBytes(groupStream, skip);
                }

                // An empty entry becomes a single zero byte, which loadString turns into an empty
                // string.
                if (length == 0) {
                    lastBytes = new byte[1];
                } else {
                    lastBytes = readBytes(groupStream, length);
                }

                DataInputStream result = new DataInputStream(
                        new ByteArrayInputStream(lastBytes)
                );
                dataPos += skip + length;
                return result;
            } else {
                // Files are named by the lowercase hex of the low 15 bits, so low bits 0x1a give
                // "/1a".
                String path = new StringBuffer().append("/").
                        append(Integer.toHexString(resourceId & 0x7fff)).
                        toString();
                Class cls = path.getClass();
                InputStream is = cls.getResourceAsStream(path);

                if (is == null) {
                    return null;
                } else {
                    return new DataInputStream(is);
                }
            }
        } catch (IOException e) {
        }

        return null;
    }

    private static void loadIndex(int storeId) {
        // Reads a group file header: flags (bit 15 means sequential ids from a first id, bit 14
        // means 32-bit offsets), the entry count, ids and offsets, and a final 32-bit end offset.
        try {
            if (groupStream != null) {
                groupStream.close();
            }

            currentGroup = storeId & 0x7fff;
            groupStream = openStream(currentGroup);

            boolean isSequential = false;
            boolean has32bitIndex = false;
            int flags = groupStream.readUnsignedShort();

            if ((flags & 0x8000) != 0) {
                isSequential = true;
            }
            if ((flags & 0x4000) != 0) {
                has32bitIndex = true;
            }

            int count = groupStream.readUnsignedShort();
            groupIds = new int[count];
            groupOffsets = new int[count + 1];
            // dataPos counts the header bytes so entry offsets can be compared with it: 3 entries
            // with 16-bit offsets give 4 + 6 + 4 = 14, plus 6 for stored ids, 20.
            dataPos = 4 + (count << 1) + 4;

            if (has32bitIndex) {
                dataPos += (count << 1);
            }

            int firstId = 0;
            if (isSequential) {
                firstId = groupStream.readUnsignedShort();
                dataPos += 2;
            }

            for (int i = 0; i < count; i++) {
                if (isSequential) {
                    groupIds[i] = firstId + i;
                } else {
                    groupIds[i] = groupStream.readUnsignedShort();
                    dataPos += 2;
                }

                // Each id is tagged with its group in bits 16..23 and the packed bit 29, the form
                // openStream decodes.
                groupIds[i] |= (currentGroup << 16) | 536870912;

                if (has32bitIndex) {
                    groupOffsets[i] = groupStream.readInt();
                } else {
                    groupOffsets[i] = groupStream.readUnsignedShort();
                }
            }

            groupOffsets[count] = groupStream.readInt();
        } catch (IOException e) {
        }
    }

    public static String loadString(int resourceId) {
        // Ids 0 and 32767 mean no string.
        if (resourceId == 0 || resourceId == 32767) {
            return null;
        } else {
            try {
                Integer key = new Integer(resourceId);
                Object cached = cache.get(key);

                if (cached instanceof String) {
                    return (String) cached;
                }

                byte[] data = (byte[]) cached;
                if (data == null) {
                    data = getData(resourceId);
                }

                String result;
                // A single zero byte stands for an empty string.
                if (data.length == 1 && data[0] == 0) {
                    result = "";
                } else {
                    result = new String(data, "UTF-8");
                }

                // The decoded String replaces the raw bytes in the cache, so later calls skip
                // decoding.
                if (cacheDisabled) {
                    cache.remove(key);
                } else {
                    cache.put(key, result);
                }
                return result;
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static int[] loadIntArray(int resourceId) {
        // Accepts three forms: a list resource with a 16-bit count of ints, a group whose tagged
        // ids are returned, or any other id wrapped alone. A failed list read falls through to the
        // other checks.
        if ((resourceId & 0x1f000000) == 83886080) {
            try {
                DataInputStream stream = openStream(resourceId);
                int count = stream.readShort();
                int[] ids = new int[count];

                for (int i = 0; i < count; i++) {
                    ids[i] = stream.readInt();
                }

                stream.close();
                return ids;
            } catch (Exception e) {
            }
        }

        if ((resourceId & 0x1f000000) == 134217728) {
            loadIndex(resourceId);
            // Returns the shared groupIds array, which the next loadIndex replaces.
            return groupIds;
        }

        return new int[]{resourceId};
    }

    public static byte[][] loadAll(int[] resourceIds) {
        byte[][] result = new byte[resourceIds.length][];

        // loadProgress is the loop counter itself, so another thread sees which item is loading;
        // the yield on every fifth item (0, 5, 10) lets other threads run.
        for (loadProgress = 0; loadProgress < resourceIds.length; loadProgress++) {
            while (loadPaused) {
                sleepMillis(100L);
            }

            result[loadProgress] = getData(resourceIds[loadProgress]);

            if ((loadProgress % 5) == 0) {
                Thread.yield();
            }
        }

        return result;
    }

    public static void removeCached(int resourceId) {
        cache.remove(new Integer(resourceId));
    }

    public static boolean isLoaded() {
        return groupLoaded != null;
    }

    public static void loadTables() {
        // Runs once: isLoaded turns true only when groupLoaded is assigned near the end, so a read
        // that fails before then leaves the tables to be read again on the next call.
        if (isLoaded()) {
            return;
        }

        try {
            DataInputStream stream = openStream(50332186);
            // Dropped from the cache because it is read only this once.
            removeCached(50332186);

            codeTables = new byte[2][];
            for (int i = 0; i < 2; i++) {
                codeTables[i] = new byte[stream.readShort()];
                stream.readFully(codeTables[i]);
            }

            groupSizes = new short[4];
            for (int i = 0; i < 4; i++) {
                groupSizes[i] = stream.readShort();
            }

            // The counts are fixed: 106 pieces, 212 slots, 5 boxes and 3 groups.
            int count = 106;
            pieceTypes = new short[count];
            codeTableIndexes = new byte[count];
            channelSets = new ChannelSet[count];

            for (int i = 0; i < count; i++) {
                pieceTypes[i] = stream.readShort();
                codeTableIndexes[i] = stream.readByte();
            }

            count = 212;
            slotPairs = new short[count];
            slotTransforms = new byte[count];
            slotSpecial = new byte[count];

            for (int i = 0; i < count; i++) {
                slotPairs[i] = stream.readShort();
                slotTransforms[i] = stream.readByte();
                slotSpecial[i] = stream.readByte();
            }

            count = 5;
            boxColors = new int[count];
            boxWidths = new short[count];
            boxHeights = new short[count];
            levelFlags = new byte[count];

            for (int i = 0; i < count; i++) {
                boxColors[i] = stream.readInt();
                boxWidths[i] = stream.readShort();
                boxHeights[i] = stream.readShort();
                levelFlags[i] = stream.readByte();
            }

            count = 3;
            groupPieceCounts = new short[count];
            groupPieceIds = new short[count][];
            remapTargets = new short[count][];

            // Each group lists pairs of piece ids and remap targets.
            for (short i = 0; i < count; i++) {
                short size = stream.readShort();
                groupPieceCounts[i] = size;
                groupPieceIds[i] = new short[size];
                remapTargets[i] = new short[size];

                for (int j = 0; j < size; j++) {
                    groupPieceIds[i][j] = stream.readShort();
                    remapTargets[i][j] = stream.readShort();
                }
            }

            groupLoaded = new boolean[count];
            bodyCounts = new short[count];
            frameCounts = new byte[count][];
            frameSlots = new short[count][][];
            pieces = new int[count][][];
            shapeCounts = new short[count];
            shapeSlots = new short[count][];
            sequenceCells = new short[count][][];
            sequenceTimes = new int[count][][];
            layerCounts = new byte[count];
            layerLoaded = new boolean[count][];
            layerData = new byte[count][][];
            remapGroups = new byte[count][];
            stream.close();

            ChannelSet.channelCount = 4;
            ChannelSet.channelScales = new int[]{65536, 39976, 26869, 17694};
        } catch (Exception e) {
        }
    }

    public static void loadLevel(int layerIndex, int valueIndex) {
        // The first use of a group reads its body, shape and layer tables; the requested layer is
        // then decoded in two passes. loadTables must have run first, and layerIndex must be 0..2.
        DataInputStream stream = null;
        int[] resourceIds = null;

        try {
            if (!groupLoaded[layerIndex]) {
                groupLoaded[layerIndex] = true;
                stream = openStream(50332187 + layerIndex);
                removeCached(50332187 + layerIndex);

                short count = stream.readShort();
                bodyCounts[layerIndex] = count;
                frameCounts[layerIndex] = new byte[count];
                frameSlots[layerIndex] = new short[count][];
                pieces[layerIndex] = new int[count][];

                for (int i = 0; i < count; i++) {
                    byte size = stream.readByte();
                    frameCounts[layerIndex][i] = size;
                    frameSlots[layerIndex][i] = new short[size];
                    pieces[layerIndex][i] = new int[size];

                    for (int j = 0; j < size; j++) {
                        frameSlots[layerIndex][i][j] = stream.readShort();
                        // Two signed shorts packed into one int: 3 and -2 give (3 << 16) | 0xFFFE.
                        pieces[layerIndex][i][j] = (stream.readShort() << 16) | (65535 & stream.readShort());
                    }
                }

                count = stream.readShort();
                shapeCounts[layerIndex] = count;
                shapeSlots[layerIndex] = new short[count];
                sequenceCells[layerIndex] = new short[count][];
                sequenceTimes[layerIndex] = new int[count][];

                for (int i = 0; i < count; i++) {
                    byte size = stream.readByte();
                    shapeSlots[layerIndex][i] = size;
                    sequenceCells[layerIndex][i] = new short[size];
                    sequenceTimes[layerIndex][i] = new int[size];

                    for (int j = 0; j < size; j++) {
                        sequenceCells[layerIndex][i][j] = stream.readShort();
                        // The frame times are stored in tens of milliseconds.
                        sequenceTimes[layerIndex][i][j] = 10 * stream.readShort();
                    }
                }

                byte layers = stream.readByte();
                layerCounts[layerIndex] = layers;
                layerLoaded[layerIndex] = new boolean[layers];
                layerData[layerIndex] = new byte[layers][];
                remapGroups[layerIndex] = new byte[layers];

                // Each layer is a bit set over the 212 slots in the layout isBitSet expects: the
                // bit count is written at 0, then the stored count and the bit bytes are read from
                // offset 2. A length of 212 reads 2 + 27 bytes.
                for (int i = 0; i < layers; i++) {
                    int length = stream.readUnsignedShort();
                    byte[] data = new byte[length + 4];
                    writeInt16(data, 0, (short) length);
                    stream.readFully(data, 2, 2 + (length + 7) / 8);
                    layerData[layerIndex][i] = data;
                    remapGroups[layerIndex][i] = stream.readByte();
                }

                stream.close();
            }
        } catch (Exception e) {
        }

        if (!layerLoaded[layerIndex][valueIndex]) {
            boolean multiChannel = false;
            // Groups 0 and 1 pass true for multiChannel to ChannelSet.write.
            if (layerIndex == 1 || layerIndex == 0) {
                multiChannel = true;
            }

            // Marked first so a repeated call does not decode the same layer twice.
            layerLoaded[layerIndex][valueIndex] = true;
            // A bit set over the 58 piece types: 4 header bytes plus 8 bytes for up to 64 bits.
            byte[] missingPieces = new byte[12];
            writeInt16(missingPieces, 0, (short) 58);

            // First pass collects the pieces still missing, second pass decodes them
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 212; j++) {
                    if (!isBitSet(layerData[layerIndex][valueIndex], j)) {
                        continue;
                    }

                    short pieceType = pieceTypes[slotPairs[j]];
                    ChannelSet pair = getSlot(j, true);
                    byte transform = slotTransforms[j];

                    // Channel 0 already carries the frame flag for this transform, so the slot
                    // needs no work.
                    if ((pair.channels[0].size & (1 << transform + 24)) != 0) {
                        continue;
                    }

                    if (i == 0) {
                        // A piece without an image is counted once in the set count, even when
                        // several slots share it.
                        if (pair.channels[0].isImageNull()) {
                            int bytePos = 4 + (pieceType / 8);
                            byte old = missingPieces[bytePos];
                            int added = 0;
                            if (!isBitSet(missingPieces, pieceType)) {
                                missingPieces[bytePos] = (byte) (old | (1 << (pieceType % 8)));
                                added = 1;
                            }
                            writeInt16(missingPieces, 2, (short) (readCount(missingPieces) + added));
                        } else {
                            // The piece already has an image, so it is written without new bytes.
                            pair.write(null, transform, multiChannel);
                        }
                        continue;
                    }

                    // In the second pass the bytes come from the cache that loadAll filled; some
                    // pieces are combined with one of the two code tables and passed through
                    // again.
                    byte[] bytes = GameScene.passThrough(Calc.loadBytes(pieceResourceId(pieceType)));

                    if (codeTableIndexes[slotPairs[j]] != -1) {
                        Calc.copyInto(bytes, codeTables[codeTableIndexes[slotPairs[j]]]);
                        bytes = GameScene.passThrough(bytes);
                    }
                    
                    pair.write(bytes, transform, multiChannel);
                }
                
                if (i == 0) {
                    // Builds the id list from the set bits and fetches every missing piece in one
                    // loadAll run, so progress can be shown.
                    resourceIds = new int[readCount(missingPieces)];
                    int pos = 0;
                    for (int k = 0; k < 58; k++) {
                        if (isBitSet(missingPieces, k)) {
                            resourceIds[pos++] = pieceResourceId(k);
                        }
                    }
                    
                    loadAll(resourceIds);
                } else {
                    for (int k = 0; k < resourceIds.length; k++) {
                        // After decoding, raw piece bytes are dropped from the cache unless bit 30
                        // of the id is set.
                        if ((resourceIds[k] & 1073741824) == 0) {
                            removeCached(resourceIds[k]);
                        }
                    }
                }
            }
        }
    }

    // Only the first group is ever unloaded
    public static void unloadLevel(int layerIndex, int valueIndex) {
        if (!groupLoaded[0]) {
            return;
        }

        if (!layerLoaded[0][valueIndex]) {
            return;
        }

        ChannelSet pair = null;
        int k = 0;
        int j;
        int i;
        int l;

        // Cleared before the scan so this layer does not count as still using its own slots.
        layerLoaded[0][valueIndex] = false;

        for (j = 0; j < 212; j++) {
            if ((pair = getSlot(j, false)) == null) {
                continue;
            }

            boolean stillUsed = false;
            // A slot stays if any loaded layer of any loaded group still has its bit set.
            for (i = 0; i < 3 && !stillUsed; i++) {
                if (!groupLoaded[i]) continue;

                for (l = 0; l < layerCounts[i]; l++) {
                    if (layerLoaded[i][l] && isBitSet(layerData[i][l], j)) {
                        stillUsed = true;
                        break;
                    }
                }
            }

            if (!stillUsed) {
                k = slotTransforms[j];
                
                // Clears this transform's frame flag on every channel and drops each image once
                // none of its flags remain; the ChannelSet goes when channel 0 has no flags left.
                for (i = 0; i < pair.channels.length; i++) {
                    Sprite sprite = pair.channels[i];
                    sprite.size &= ~(1 << (k + 24));
                    
                    if (!sprite.hasFrameFlags()) {
                        sprite.image = null;
                    }
                }
                
                if (!pair.channels[0].hasFrameFlags()) {
                    setSlot(j, (ChannelSet) null);
                }
            }
        }

        boolean anyLoaded = false;
        for (i = 0; i < layerCounts[0]; i++) {
            if (layerLoaded[0][i]) {
                anyLoaded = true;
                break;
            }
        }

        // When group 0 has no loaded layer left, its tables are released and groupLoaded reset, so
        // loadLevel reads them again next time.
        if (!anyLoaded && groupLoaded[0]) {
            groupLoaded[0] = false;
            frameCounts[0] = null;
            frameSlots[0] = null;
            pieces[0] = null;
            shapeSlots[0] = null;
            sequenceCells[0] = null;
            sequenceTimes[0] = null;
            layerLoaded[0] = null;
            layerData[0] = null;
            remapGroups[0] = null;
        }
    }

    public static int getFrameIndex(int index) {
        // Slots 0..211 are images; 212 and above index the five box entries.
        return isImageSlot(index) ? slotSpecial[index] : levelFlags[index - 212];
    }

    static int getSlotSize(int index) {
        int width;
        int height;
        
        if (isImageSlot(index)) {
            ChannelSet section = getSlot(index, false);
            
            // Bit 2 of the slot transform swaps width and height. The result packs width in the high
            // 16 bits and height in the low 16 bits.
            if ((slotTransforms[index] & 4) == 0) {
                width = section.getWidth();
                height = section.getHeight();
            } else {
                width = section.getHeight();
                height = section.getWidth();
            }
        } else {
            // Box sizes come straight from the tables; width 30 and height 20 give (30 << 16) |
            // 20.
            index -= 212;
            width = boxWidths[index];
            height = boxHeights[index];
        }
        
        return (width << 16) | height;
    }

    static boolean isImageSlot(int index) {
        return index < 212;
    }

    static boolean isSpecialSlot(int index) {
        // A box whose colour is -1.
        return index >= 212 && boxColors[index - 212] == -1;
    }

    private static void setSlot(int index, ChannelSet slot) {
        // Indexed through slotPairs, so clearing one slot clears every slot that shares its piece.
        channelSets[slotPairs[index]] = slot;
    }

    private static ChannelSet getSlot(int index, boolean create) {
        // Slots that share a piece share one ChannelSet; with create false this returns null when
        // nothing is loaded.
        ChannelSet slot = channelSets[slotPairs[index]];
        
        if (create && slot == null) {
            slot = new ChannelSet(ChannelSet.channelCount);
            setSlot(index, slot);
        }
        
        return slot;
    }

    static Sprite getSlotPart(int index, int part) {
        // The slot must already be loaded, because getSlot is called here without create.
        Sprite[] channels = getSlot(index, false).channels;
        return channels[part];
    }

    static byte getSlotTransform(int index) {
        return slotTransforms[index];
    }

    private static int pieceResourceId(int index) {
        // Walks groupSizes to find the group that holds index, then adds the group in bits 16 and
        // up plus the full index, not the remainder: sizes {20, ...} and index 25 give base +
        // 65536 + 25. index must be below the sum of the four sizes.
        int i = 0;
        int rest = index;
        
        while (true) {
            if (rest < groupSizes[i]) break;
            rest -= groupSizes[i];
            i++;
        }
        
        return 570688030 + (i << 16) + index;
    }

    public static Object[] createBufferState() {
        // Layout: [0] one path of three 3x2 int arrays, [1] three ints, [2] five bytes, [3] ten
        // shorts.
        Object[] state = new Object[4];
        int[][][][] paths = new int[1][][][];
        state[0] = paths;
        state[1] = new int[3];
        state[2] = new byte[5];
        state[3] = new short[10];
        paths[0] = new int[3][3][2];
        return state;
    }

    public static Object[] createSmallState() {
        // Layout: [0] two bytes and [1] one int.
        Object[] state = new Object[2];
        state[1] = new int[1];
        state[0] = new byte[2];
        return state;
    }

    public static Object[] createObjectState() {
        // Layout: [0] two bytes and [1] an array holding one Object[] slot, left null.
        Object[] state = new Object[2];
        state[1] = new Object[1][];
        state[0] = new byte[2];
        return state;
    }

    public static void copyState(Object[] target, Object[] source) {
        ((byte[]) target[0])[0] = ((byte[]) source[0])[0];
        ((int[]) target[1])[0] = ((int[]) source[1])[0];
        ((int[]) target[1])[1] = ((int[]) source[1])[1];
        ((boolean[]) target[2])[0] = ((boolean[]) source[2])[0];
        ((int[]) target[1])[2] = ((int[]) source[1])[2];
    }

    public static Object[] createFlagState() {
        Object[] state = new Object[3];
        state[2] = new boolean[1];
        state[1] = new int[3];
        state[0] = new byte[1];
        return state;
    }

    public static int combineTransforms(int transform, int other) {
        // Keeps bit 2 of transform and swaps its bits 0 and 1 when other has bit 2 set, then XORs
        // the result with other. transform 1 with other 4 gives 2 ^ 4 = 6; with other 0 it gives
        // 1.
        return other ^ (transform & 4 | transform << (other >> 2) & 2 | transform >> (other >> 2) & 1);
    }
}
