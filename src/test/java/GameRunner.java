import java.awt.image.RenderedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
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

    /** Creates the MIDlet and calls its startApp. */
    public GameRunner start()
    {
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
            public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { requested = url; return false; }
        };
        Common common = new Common(context);
        common.setRecordStoreManager(stores);
        common.initParams(new ArrayList<String>(Arrays.asList("--appclasspath", appClassPath,
                "--resizableDevice", "240", "320", midletClass, "--propertiesjad", jad)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (!midlet.getClass().getName().equals(midletClass))
        {
            throw new IllegalStateException("MIDlet did not start: " + midlet);
        }
        return this;
    }

    /** Destroys the running MIDlet (if it still runs) and starts a new one with the same record stores. */
    public GameRunner restart() throws Exception
    {
        if (!destroyed())
        {
            pause();
            access().destroyApp(true);
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        }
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
        Method m = Canvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(display().getCurrent());
    }

    /** A game class, as loaded by the MIDlet's class loader. */
    public Class<?> gameClass(String name) throws ClassNotFoundException
    {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** The value of a static field of a game class. */
    public Object get(String className, String field) throws Exception
    {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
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
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
