import static org.junit.Assert.assertEquals;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet inside MicroEmulator in the test JVM, without a window, on a 240x320 screen, as
 * org.microemu.app.Headless does. The MIDlet's classes and resources come from its own class path
 * and live in MicroEmulator's MIDlet class loader; the record stores are kept in memory by this
 * runner, so restart() starts a fresh MIDlet that finds what the last one stored.
 */
public final class GameRunner
{
    /** MicroEmulator's key codes. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, BACK = -8;

    private final String midletClass, jad, appClassPath;
    private final RecordStoreManager stores = new MemoryRecordStoreManager();
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private MIDlet midlet;
    /**
     * platformRequest is called on the MIDlet's thread and requested() on the test's, so the field
     * is volatile.
     */
    private volatile String requested;

    public GameRunner()
    {
        this("GameMIDletDEER3", "src/main/jad/game.jad", "target/classes");
    }

    public GameRunner(String midletClass, String jad, String appClassPath)
    {
        this.midletClass = midletClass;
        this.jad = jad;
        this.appClassPath = appClassPath;
    }

    /**
     * Creates the MIDlet and calls its startApp. The game still running (this runner's, or one an
     * earlier test left) is ended first: while it paints, the emulator would size the new screen
     * image by the device before that is set to 240x320 (176x220 screenshots). (After a MIDlet
     * ends, the emulator's launcher is the current MIDlet.)
     */
    public GameRunner start() throws Exception
    {
        midlet = MIDletBridge.getCurrentMIDlet();
        // Only a MIDlet of this runner's class is ended. The launcher that stays current after an
        // end is left alone.
        if (midlet != null && midlet.getClass().getName().equals(midletClass))
        {
            pause();
            access().destroyApp(true);
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        }
        // This property only takes effect if it is set before AWT first reads it.
        System.setProperty("java.awt.headless", "true");
        Logger.setLocationEnabled(false);
        EmulatorContext context = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are loaded through the current MIDlet's class, and so through its class
            // loader and class path.
            public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            // Nothing is opened: the address is kept for requested(), and false tells the MIDlet
            // it need not exit.
            public boolean platformRequest(String url) { requested = url; return false; }
        };
        Common common = new Common(context);
        // The same in-memory stores are handed to every start, so restart() finds what the last
        // MIDlet saved.
        common.setRecordStoreManager(stores);
        common.initParams(new ArrayList<String>(Arrays.asList("--appclasspath", appClassPath,
                "--resizableDevice", "240", "320", midletClass, "--propertiesjad", jad)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // A failed start leaves some other MIDlet current, so its class name is checked.
        if (!midlet.getClass().getName().equals(midletClass))
        {
            throw new IllegalStateException("MIDlet did not start: " + midlet);
        }
        return this;
    }

    /** Destroys the running MIDlet (if it still runs) and starts a new one with the same record stores. */
    public GameRunner restart() throws Exception
    {
        return start();
    }

    /** The last address the MIDlet handed to MIDlet.platformRequest, or null. */
    public String requested()
    {
        return requested;
    }

    public MIDlet midlet()
    {
        return midlet;
    }

    /** True once the MIDlet called notifyDestroyed (or restart() destroyed it). */
    public boolean destroyed()
    {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    private MIDletAccess access()
    {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    private DisplayAccess display()
    {
        return access().getDisplayAccess();
    }

    public void press(int keyCode)
    {
        display().keyPressed(keyCode);
    }

    public void release(int keyCode)
    {
        display().keyReleased(keyCode);
    }

    /** Presses and releases a key, then waits ms milliseconds. */
    public void key(int keyCode, long ms) throws InterruptedException
    {
        press(keyCode);
        // The key is held for 50 ms so that a frame sees it. It is released only if the key did
        // not end the MIDlet, since the display access is gone after that.
        Thread.sleep(50);
        if (!destroyed())
        {
            release(keyCode);
        }
        Thread.sleep(ms);
    }

    /** The screen hides and the MIDlet is paused, as on an incoming call. */
    public void pause() throws Exception
    {
        // The order follows a device: the screen hides before the pause, and on resume the start
        // comes before the show.
        notify("hideNotify");
        access().pauseApp();
    }

    /** The MIDlet is started again and its screen shown. */
    public void resume() throws Exception
    {
        access().startApp();
        notify("showNotify");
    }

    private void notify(String name) throws Exception
    {
        // hideNotify and showNotify are protected on Canvas, so they are reached by reflection.
        // The current screen must be a Canvas.
        Method m = Canvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(display().getCurrent());
    }

    /** A game class, as loaded by the MIDlet's class loader. */
    public Class<?> gameClass(String name) throws ClassNotFoundException
    {
        // The test's own loader would give a separate copy of the class with its own statics; this
        // one gives the game's.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** The value of a static field of a game class. */
    public Object get(String className, String field) throws Exception
    {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public int integer(String className, String field) throws Exception
    {
        return ((Number) get(className, field)).intValue();
    }

    public boolean is(String className, String field) throws Exception
    {
        return (Boolean) get(className, field);
    }

    /** Sets a static field of a game class. */
    public void set(String className, String field, Object value) throws Exception
    {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The screen the game shows (MenuScreen.state). */
    public int state() throws Exception
    {
        return integer("MenuScreen", "state");
    }

    /** Waits up to 30 s for the screen and the end of its loading (keys are ignored while a screen loads); fails if the screen does not come. */
    public void waitForState(final int state) throws Exception
    {
        // Keys are ignored while a screen loads, so the wait also covers the end of the loading.
        waitFor(30000, () -> state() == state && !is("MenuScreen", "loading"));
        assertEquals("state", state, state());
        Thread.sleep(100);
    }

    /** Presses and releases each key, 300 ms apart. */
    public void keys(int... keyCodes) throws Exception
    {
        for (int keyCode : keyCodes)
        {
            key(keyCode, 300);
        }
    }

    /** Answers the start-up sound question (30) with its first row, "No", and waits for the main menu (18). */
    public void toMainMenu() throws Exception
    {
        waitForState(30);
        keys(FIRE);
        waitForState(18);
    }

    /** The text the game shows for a label key. */
    public String label(int key) throws Exception
    {
        return (String) gameClass("MenuScreen").getMethod("getLabel", int.class).invoke(null, key);
    }

    /** The rows (or, in a text box, the text) the menu box shows. */
    public List<Object> shown() throws Exception
    {
        return Arrays.asList((Object[]) get("Calc", "items"));
    }

    /** The menu box's title. */
    public String title() throws Exception
    {
        return new String((char[]) get("Calc", "titleText"));
    }

    /** Writes what the screen shows now to a PNG file. */
    public File screenshot(String path) throws Exception
    {
        display().repaint();
        display().serviceRepaints();
        File file = new File(path);
        file.getParentFile().mkdirs();
        ImageIO.write((RenderedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage(), "png", file);
        return file;
    }

    /** Waits up to ms milliseconds for the condition; returns whether it came true. */
    public static boolean waitFor(long ms, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call())
        {
            // The condition is checked at least once before the time check, so ms = 0 gives a
            // single check.
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            // The condition is polled every 20 ms.
            Thread.sleep(20);
        }
        return true;
    }
}
