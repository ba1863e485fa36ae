/*
 * Holds a plain rectangle type and, in static members, the MIDlet's runtime plumbing: it reads
 * application properties into configuration, creates the canvas and an optional off-screen buffer,
 * runs the frame loop, paints, pauses and resumes, and stores the sound flag and high scores in a
 * record store. createCanvas and loadConfig read properties through midlet, so midlet must be set
 * first. resume starts a minimum-priority thread on the canvas. runGameLoop keeps iterating while
 * loopThread is the thread that claimed the loop, so pause(true) or state 38 clearing loopThread
 * ends it. The loop's update step and paint both lock midlet, so game updates and rendering never
 * overlap.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The instance fields form a rectangle whose edges count as inside for intersects and contains.
 */
public final class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;
    
    /**
     * flags[0] is set when a WAP menu text is configured, and flags[2] when demo mode is enabled.
     */
    public static final boolean[] flags = {
        false, false, false
    };
    
    public static GameScreen canvas = null;
    public static GameMIDletDEER3 midlet = null;
    
    /**
     * Gap in milliseconds between frames above which the loop calls pause(false); 0 turns the
     * check off.
     */
    private static int idleThreshold = 0;
    
    /**
     * Threads are stored by task id in startThread, replacing any earlier thread in that slot.
     */
    public static Thread[] threads = new Thread[13];
    public static int threadId = 0;
    
    /**
     * Stays true until resume; while set, the loop only sleeps and skips updating and repainting.
     */
    private static boolean inactive = true;
    /**
     * Cleared at the start of each loop pass and set by pause; while set, paint skips copying the
     * buffer to the screen.
     */
    private static boolean needInit;
    
    public static Display display = null;
    
    public static int bufferHeight;
    public static int bufferWidth;
    public static int halfHeight;
    public static int halfWidth;
    private static boolean doubleBuffer;
    
    private static javax.microedition.lcdui.Image buffer = null;
    public static String launchUrl = null;
    
    /**
     * lastTime marks the previous frame, lastDelta holds the last accepted frame gap, and
     * elapsedTime sums the accepted gaps.
     */
    private static long lastTime;
    private static long lastDelta;
    private static long elapsedTime;
    public static int runningTasks = 0;
    
    private static Thread loopThread;
    private static Thread activeThread;
    
    public static String demoUrl;
    public static String demoUpgradeUrl;
    public static String demoUpgradePrompt;
    public static String demoUnavailableText;
    public static String demoInfoText;
    public static String demoPlayExp;
    public static String demoTimeExpPrompt;
    public static int demoPlayLimit;
    public static int demoPlaysLeft;
    public static int demoTimeLimit;
    public static int playTime;
    public static int demoLevels;
    
    public static String wapType;
    public static String wapUrl;
    
    public static boolean started = true;
    public static boolean configPending = true;
    
    private static int canvasVariance;
    
    public static String appVersion;
    public static boolean needsInit = true;
    
    public static int[] highScores = new int[5];
    private static int checksum = 0;
    
    static
    {
        Font.getFont(0, 0, 8);
        new StringBuffer();
        new Hashtable();
        System.currentTimeMillis();
        new Hashtable();
        new Vector(0, 1);
    }
    
public Rect()
{
    height = 0;
    width = 0;
    y = 0;
    x = 0;
}

public Rect(int w, int h)
{
    setSize(w, h);
}

public final void setSize(int w, int h)
{
    // Resetting the origin makes a sized rectangle always start at 0,0.
    x = y = 0;
    width = w;
    height = h;
}

public final boolean intersects(Rect r)
{
    // Each axis must overlap, and touching edges count: x 0 with width 10 meets a rectangle at x
    // 10.
    return (((x >= r.x && r.x + r.width >= x) || (x < r.x && x + width >= r.x)) && ((y >= r.y && r.y + r.height >= y) || (y < r.y && y + height >= r.y)));
}

public final boolean contains(int px, int py)
{
    // The test is inclusive, so a 10 by 10 rectangle at the origin contains the point 10,10.
    if (x <= px && y <= py && x + width >= px && y + height >= py)
    {
        return true;
    }
    return false;
}

public static GameScreen createCanvas()
{
    canvas = new GameScreen();
    display = Display.getDisplay(midlet);
    // The variance is added to the height in resizeBuffer, so it must be read before that call.
    canvasVariance = Integer.parseInt(getAppProperty2("Glu-Canvas-Variance", "0"));
    doubleBuffer = Sprite.parseBoolean(getAppProperty2("Glu-Use-Double-Buffer", null));
    resizeBuffer(canvas.getWidth(), canvas.getHeight());
    return canvas;
}

/**
 * Runs in two phases: true reads the key translation and demo settings, false reads the version,
 * soft keys, WAP settings and locale.
 */
public static void loadConfig(boolean loadInitial)
{
    if (loadInitial)
    {
        String keyTableStr;
        keyTableStr = GameMIDletDEER3.appProperty("Glu-Key-Trans");
        if ((keyTableStr != null) && (!(keyTableStr.equals(""))))
        {
            try {
                String[] tokens = Sprite.splitWords(keyTableStr, ' ');
                // The key table is only applied when it has an even number of tokens; any parse
                // failure leaves Calc.keyRemap unchanged.
                if (((tokens.length) & 1) == 0)
                {
                    int[] kt = new int[tokens.length];
                    for (int i = 0; i < kt.length; i++) 
                    {
                        kt[i] = Integer.parseInt(tokens[i]);
                    }
                    Calc.keyRemap = kt;
                }
            }
            catch (Exception p)
            {
            }
        }
                
        flags[2] = Sprite.parseBoolean(getAppProperty2("Glu-Demo-Enabled", null));
        if (flags[2])
        {
            demoUrl = getAppProperty2("Glu-Demo-URL", null);
            String str;
            getAppProperty2("Glu-Demo-Text", null);
            MenuScreen.menuTexts[3] = getAppProperty2("Glu-Demo-Menu", null);
            
            // A missing limit reads as 0, and 0 leaves that part out of the info text.
            demoPlayLimit = Integer.parseInt(getAppProperty2("Glu-Demo-Play-Limit", "0"));
            demoTimeLimit = Integer.parseInt(getAppProperty2("Glu-Demo-Time-Limit", "0"));
            demoLevels = Integer.parseInt(getAppProperty2("Glu-Demo-Game-Limit", "0"));
            str = getAppProperty2("Glu-Demo-Info-Text", "");
            // The info text is split by '~' into optional play-limit and time-limit parts
            int idx1 = str.indexOf('~') + 1;
            int idx2 = str.indexOf('~', idx1);
            int idx3 = str.lastIndexOf('~');
            // For "A~B~C~D", idx1 is 2, idx2 is 3 and idx3 is 5, giving "A" plus B and C when
            // their limits are set, plus "D". A string without '~' makes idx2 -1 and is used
            // whole.
            if (idx1 != -1 && idx2 != -1 && idx3 != -1)
            {
                demoInfoText = str.substring(0, idx1 - 1);
                if (demoPlayLimit != 0)
                {
                    demoInfoText += str.substring(idx1, idx2);
                }
                if (demoTimeLimit != 0)
                {
                    demoInfoText += str.substring(idx2 + 1, idx3);
                }
                demoInfoText += str.substring(idx3 + 1);
            }
            else
            {
                demoInfoText = str;
            }
            demoPlayExp = getAppProperty2("Glu-Demo-Play-Exp", null);
            demoTimeExpPrompt = getAppProperty2("Glu-Demo-Time-Exp-Prompt", null);
            getAppProperty2("Glu-Demo-Time-Expired-URL-Text", null);
            demoUpgradePrompt = getAppProperty2("Glu-Demo-Upgrade-Prompt", null);
            demoUpgradeUrl = getAppProperty2("Glu-Demo-Upgrade-URL-Text", null);
            demoUnavailableText = getAppProperty2("Glu-Demo-Unavailable-Text", null);
        }
        return;
    }
    appVersion = getAppProperty2("MIDlet-Version", "0.0.0");
    Calc.keyLeft = Integer.parseInt(getAppProperty2("Glu-Left-Key-Code", String.valueOf(-21)));
    Calc.keyRight = Integer.parseInt(getAppProperty2("Glu-Right-Key-Code", String.valueOf(-22)));
    Calc.keyCancel = Integer.parseInt(getAppProperty2("Glu-Back-Key-Code", String.valueOf(-8)));
    // initKeys runs only after the three key codes are assigned, and the offsets are read
    // afterwards.
    Calc.initKeys();
    Calc.leftKeyOffset = Integer.parseInt(getAppProperty2("Glu-Left-Key-Offset", String.valueOf(0)));
    Calc.rightKeyOffset = Integer.parseInt(getAppProperty2("Glu-Right-Key-Offset", String.valueOf(0)));
    
    wapType = getAppProperty2("Glu-Wap-Type", "non-push");
    flags[0] = false;
    MenuScreen.menuTexts[4] = getAppProperty2("Glu-Wap-Menu", null);
    // Only the presence of a WAP menu text enables the WAP option and the reading of its URL.
    if (MenuScreen.menuTexts[4] != null)
    {
        flags[0] = true;
    }
    if (flags[0])
    {
        wapUrl = getAppProperty2("Glu-Wap-URL", null);
    }
    // configPending drops only after the key and WAP settings are in place.
    configPending = false;
    idleThreshold = Integer.parseInt(getAppProperty2("Glu-Idle-Threshold", "0"));
    Sprite.selectBank(getAppProperty2("Glu-Locale", null));
}

/**
 * Record store 0 starts with the sound flag followed by the checksum and five high scores; a read
 * failure deletes the store and falls back to defaults.
 */
public static void loadState()
{
    DataInputStream dis;
    boolean ok;
    dis = null;
    ok = false;
    
    if (Sprite.recordStoreExists(0))
    {
        try 
        {
            // Reads record 1 of store 0; readState must consume fields in the same order
            // writeState wrote them.
            byte[] storeData = Sprite.readRecordStore(0, 1);
            dis = new DataInputStream(new ByteArrayInputStream(storeData));
            Sprite.soundEnabled = dis.readBoolean();
            readState(dis);
            ok = true;
        }
        catch (IOException p)
        {
            // A corrupt store is deleted, so the next save starts fresh.
            Sprite.deleteRecordStore(0);
        }
    }
    if (!ok)
    {
        // Defaults are music and sound off, with the standard high-score table.
        Sprite.musicEnabled = false;
        Sprite.soundEnabled = false;
        resetHighScores();
    }
    if (flags[2])
    {
        if (Sprite.recordStoreExists(3))
        {
            // Plays left is the first byte of store 3; a missing store starts from the configured
            // limit.
            demoPlaysLeft = Sprite.readRecordStore(3, 1)[0];
            return;
        }
        demoPlaysLeft = demoPlayLimit;
    }
}

/**
 * In demo mode only the sound flag is written, so a later loadState hits end of data on the
 * padding bytes only if the padding is missing.
 */
public static void saveState()
{
    try 
    {
        // A full record is 1 byte of sound flag, 4 of checksum and 20 of scores, leaving 487 bytes
        // of zero padding.
        int bufSize = 512;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bufSize);
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeBoolean(Sprite.soundEnabled);
        if (!flags[2])
        {
            writeState(dos);
        }
        // Pad the record to a fixed size
        int remaining = bufSize - bos.size();
        while (remaining-- > 0)
        {
            bos.write(0);
        }
        bos.close();
        // Write failures are swallowed, so a failed save leaves the earlier record in place.
        Sprite.writeRecordStore(0, 1, bos.toByteArray());
    }
    catch (IOException p)
    {
    }
}

public static void resizeBuffer(int w, int h)
{
    h += canvasVariance;
    // The buffer is only reallocated to grow; shrinking keeps the larger image but updates the
    // recorded size.
    if (doubleBuffer && (buffer == null || h > bufferHeight || w > bufferWidth))
    {
        buffer = null;
        buffer = javax.microedition.lcdui.Image.createImage(w, h);
    }
    bufferWidth = w;
    // A 240 by 320 canvas with no variance gives halves of 120 and 160.
    halfWidth = bufferWidth >>> 1;
    bufferHeight = h;
    halfHeight = bufferHeight >>> 1;
}

public static void runGameLoop()
{
    Thread thisThread = Thread.currentThread();
    // A second caller waits while another thread owns the loop, and returns once it is no longer
    // the designated loopThread.
    synchronized (canvas)
    {        
        while (activeThread != null)
        {
            if (loopThread != thisThread)
            {
                return;
            }
            Sprite.sleepMillis(50);
        }
        // The thread claims the loop while still holding the canvas lock, so two threads cannot
        // both claim it.
        activeThread = thisThread;
    }
    do
    {
        needInit = false;
        try 
        {
            long currentTime;
            long deltaTime;
            // Spin until at least 10 ms have passed since the last frame
            for (;;)
            {
                // Busy-waits so that every frame gap is at least 10 ms.
                currentTime = System.currentTimeMillis();
                deltaTime = (currentTime - lastTime);
                if (deltaTime >= 10)
                {
                    break;
                }
            }
            lastTime = currentTime;
            // A long gap, such as after the system suspended the app, calls pause(false), which
            // resets input and requests a full redraw without stopping the loop.
            if (idleThreshold > 0 && deltaTime > idleThreshold)
            {
                pause(false);
            }
            // Gaps over one second are replaced by the previous gap, so game logic never jumps by
            // a huge step; resume seeds that value with 1000.
            if (deltaTime > 1000)
            {
                deltaTime = lastDelta;
            }
            lastDelta = deltaTime;
            if (inactive)
            {
                Sprite.sleepMillis(50);
            }
            else
            {
                synchronized (midlet) 
                {
                    // Pending keys are flushed and the menu updated under the midlet lock that
                    // paint also takes.
                    Calc.flushKeys();
                    MenuScreen.update((int)deltaTime);
                }
                // State 38 clears loopThread so the loop exits after this pass, then shuts down,
                // opening launchUrl first if one is set.
                if (MenuScreen.state == 38)
                {
                    loopThread = null;
                    if (launchUrl != null)
                    {
                        try 
                        {
                            midlet.platformRequest(launchUrl);
                            midlet.notifyDestroyed();
                        }
                        catch (Exception q)
                        {
                        }
                        midlet.notifyDestroyed();
                    }
                    else
                    {
                        midlet.notifyDestroyed();
                    }
                }
            }
            if (!inactive)
            {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            long frameTime = 100;
            if (runningTasks == 0)
            {
                // With no background task running the sleep is always 0, since 0 - deltaTime is
                // never positive; otherwise each frame sleeps 100 ms.
                frameTime = 0 - deltaTime;
                if (frameTime < 0)
                {
                    frameTime = 0;
                }
            }
            elapsedTime += deltaTime;
            if (frameTime > 0)
            {
                Sprite.sleepMillis(frameTime);
            }
        }
        catch (Exception p) {
        }
    }
    while (loopThread == activeThread);
    // Releasing ownership lets a waiting thread claim the loop.
    activeThread = null;
}

public static void paint(Graphics g)
{
    synchronized (midlet)
    {
        Graphics dc;
        try 
        {
            // Drawing goes straight to the screen unless double buffering is on and the buffer
            // exists.
            if (!doubleBuffer || buffer == null)
            {
                dc = g;
            }
            else
            {
                dc = buffer.getGraphics();
            }
            // After a pause, the first paint resets the clip and fills the screen with 0 before
            // rendering.
            if (needsInit)
            {
                Sprite.resetClip(dc);
                Sprite.fillScreen(dc, 0);
                needsInit = false;
            }
            MenuScreen.render(dc);
            // Labels are painted after the menu so they appear on top.
            Calc.paintLabels(dc);
            if (!needInit && doubleBuffer && buffer != null)
            {
                // The buffer is copied only when no pause has happened since the loop's last pass
                // began.
                g.drawImage(buffer, 0, 0, 0);
            }
        }
        catch (Exception p)
        {
        }
    }
}

protected static void pause(boolean releaseThread)
{
    if (!inactive)
    {
        // Only releaseThread stops the loop; otherwise input is cleared and a redraw requested
        // while the loop keeps running.
        if (releaseThread)
        {
            loopThread = null;
            inactive = true;
            Sprite.loadPaused = true;
        }
        Calc.busy = true;
        Calc.clearPressed();
        needsInit = true;
        GameScene.fullRedraw = true;
    }
    // needInit is set even when already inactive.
    needInit = true;
}

protected static void resume()
{
    GameScene.fullRedraw = true;
    // Calling this while already running only requests a full redraw.
    if (inactive)
    {
        inactive = false;
        Calc.busy = true;
        Sprite.loadPaused = false;
        // Resetting lastTime keeps the first new frame gap small, and lastDelta 1000 stands in if
        // it is not.
        lastTime = System.currentTimeMillis();
        lastDelta = 1000;
        loopThread = new Thread(canvas);
        loopThread.setPriority(Thread.MIN_PRIORITY);
        loopThread.start();
    }
}

public static void startThread(int taskId)
{
    threadId = taskId;
    // Each task thread runs the midlet's run method; threadId tells it which task was started.
    threads[threadId] = new Thread(midlet);
    threads[threadId].start();
}

public static String getAppProperty2(String key, String defaultValue)
{
    String value = midlet.getAppProperty(key);
    if (value == null)
    {
        // A missing property returns the default as given; found values are trimmed.
        return defaultValue;
    }
    return value.trim();
}

private static void readState(DataInputStream dis) throws IOException
{
    // The order is checksum then five scores, matching writeState.
    checksum = dis.readInt();
    for (int i = 0; i < 5; i++)
    {
        highScores[i] = dis.readInt();
    }
    
}

private static void writeState(DataOutputStream dos) throws IOException
{
    dos.writeInt(checksum);
    for (int i = 0; i < 5; i++)
    {
        dos.writeInt(highScores[i]);
    }
}

public static void resetHighScores()
{
    for (int i = 0; i < 5; i++)
    {
        // Defaults run from 50 down to 10 in steps of 10.
        highScores[i] = (5 - i) * 10;
    }
}
}
