import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

/**
 * The hunting lodge (screen 40) of the career hunt, by keys: weather, weapons and items, skills,
 * targets, and the statistics and trophies that the hunts played fill.
 */
public class HuntSetupTest
{
    private final GameRunner game = new GameRunner();
    private final Map<Integer, String> labels = new HashMap<Integer, String>();

    private int state() throws Exception
    {
        return (Integer) game.get("MenuScreen", "state");
    }

    private void waitForState(int state) throws Exception
    {
        assertTrue("state " + state, GameRunner.waitFor(30000, () -> state() == state));
        Thread.sleep(100);
    }

    private void press(int... keys) throws Exception
    {
        for (int key : keys)
        {
            game.key(key, 300);
        }
    }

    /** The text the game shows for a label key (kept: few reflective calls, see call). */
    private String label(int key) throws Exception
    {
        if (!labels.containsKey(key))
        {
            labels.put(key, (String) game.gameClass("MenuScreen").getMethod("getLabel", int.class).invoke(null, key));
        }
        return labels.get(key);
    }

    /** The rows (or, in a text box, the text) the menu box shows. */
    private List<Object> shown() throws Exception
    {
        return Arrays.asList((Object[]) game.get("Calc", "items"));
    }

    private String title() throws Exception
    {
        return new String((char[]) game.get("Calc", "titleText"));
    }

    /** Calls a game method. The JDK's reflection turns a method called 15 times into generated code, which
     * the MIDlet's class loader cannot load; so each test calls game methods only a few times. */
    private Object call(String className, String method) throws Exception
    {
        Method m = game.gameClass(className).getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** Sets a static field: the experience a player earned in hunts played before the test. */
    private void set(String className, String field, Object value) throws Exception
    {
        Field f = game.gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts (or restarts) the game and opens the lodge through the main menu's career hunt row. */
    private void toLodge(boolean restart) throws Exception
    {
        if (restart)
        {
            game.restart();
        }
        else
        {
            game.start();
        }
        waitForState(30);
        press(GameRunner.FIRE); // sound "No"
        waitForState(18);
        press(GameRunner.FIRE); // career hunt
        waitForState(40);
    }

    /** A player with this much experience: leaving the weapons screen saves it and rebuilds the lodge rows. */
    private void toLodgeWithExperience(int experience) throws Exception
    {
        toLodge(false);
        set("GameState", "experience", experience);
        open(570360079);
        press(GameRunner.SOFT_RIGHT);
        waitForState(40);
    }

    /** Moves down to the lodge row with this label key and selects it. */
    private void open(int row) throws Exception
    {
        for (int i = 0; i < 8 && !label(row).equals(shown().get((Integer) game.get("Calc", "selected"))); i++)
        {
            press(GameRunner.DOWN);
        }
        press(GameRunner.FIRE);
    }

    /** Starts a hunt from the lodge, leaves the map for the stand and closes both hints. */
    private void toStand() throws Exception
    {
        open(570360077);
        waitForState(101);
        assertTrue("map hint", GameRunner.waitFor(30000, () -> (Boolean) game.get("Calc", "active")));
        press(GameRunner.FIRE, GameRunner.FIRE);
        assertTrue("stand hint", GameRunner.waitFor(30000, () -> (Boolean) game.get("Vec2", "newGameFlag")
                && (Boolean) game.get("Calc", "active") && !(Boolean) game.get("MenuScreen", "loading")));
        press(GameRunner.FIRE);
    }

    @After
    public void tearDown() throws Exception
    {
        game.screenshot("target/screens/" + getClass().getSimpleName() + ".png");
    }

    @Test
    public void weatherPickedShowsInTheNextHunt() throws Exception
    {
        toLodgeWithExperience(11800); // rank 3: all three weathers are open
        open(570360078);
        waitForState(41);
        assertEquals(Arrays.asList(label(570360088), label(570360090), label(570360091)), shown());
        press(GameRunner.DOWN, GameRunner.DOWN, GameRunner.FIRE);
        assertEquals((byte) 2, game.get("Vec2", "cellX"));
        game.screenshot("target/screens/HuntSetupTest-weather.png");
        press(GameRunner.SOFT_RIGHT);
        waitForState(40);
        open(570360077);
        waitForState(101);
        // The start ticker and the HUD title tell of the storm.
        assertTrue("storm ticker", GameRunner.waitFor(5000, () -> (Integer) game.get("Vec2", "messageKind") == 570360171));
        assertEquals(label(570360091), game.get("GameScene", "labelA"));
    }

    @Test
    public void weaponsAndItemsPickedAreSavedAndUsedInTheHunt() throws Exception
    {
        toLodge(false);
        open(570360079);
        waitForState(42);
        press(GameRunner.RIGHT); // first slot: hunting rifle -> shotgun
        press('0');
        waitForState(52);
        assertEquals("info page of the highlighted choice", label(570360096), title());
        press(GameRunner.SOFT_RIGHT);
        waitForState(42);
        press(GameRunner.FIRE);
        waitForState(43);
        press(GameRunner.DOWN, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT); // second slot: rattle horns -> feed bait
        press(GameRunner.FIRE);
        waitForState(40);
        toLodge(true);
        assertArrayEquals("weapons after a restart", new byte[] { 2, 3 }, Arrays.copyOf((byte[]) game.get("GameState", "modeQueue"), 2));
        assertArrayEquals("items after a restart", new byte[] { 6, 10 }, Arrays.copyOf((byte[]) game.get("GameState", "altModeQueue"), 2));
        toStand();
        assertEquals("shotgun in hand", (byte) 2, game.get("GameState", "currentMode"));
        press(GameRunner.DOWN, GameRunner.DOWN); // items: deer call, then feed bait
        assertEquals((byte) 10, game.get("GameState", "currentMode"));
        press(GameRunner.FIRE, GameRunner.FIRE); // hold out the bait, place it
        assertEquals(570360152, game.get("Vec2", "messageKind")); // "Bait placed."
        assertEquals(9, game.get("GameState", "reserve"));
    }

    @Test
    public void skillPointsRaiseBarsAndAreSaved() throws Exception
    {
        toLodgeWithExperience(3400); // rank 2: 8 points, bars up to 3
        open(570360080);
        waitForState(44);
        assertEquals(8, call("Vec2", "getCost"));
        press(GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT); // tracking: up to the cap of 3
        press(GameRunner.DOWN, GameRunner.RIGHT); // stealth: 1
        assertEquals(4, call("Vec2", "getCost"));
        game.screenshot("target/screens/HuntSetupTest-skills.png");
        press(GameRunner.SOFT_RIGHT);
        waitForState(40);
        toLodge(true);
        assertArrayEquals(new int[] { 306, 102, 0, 0 }, (int[]) game.get("GameState", "slotLevels"));
    }

    @Test
    public void targetChoiceKeepsThatGameOutOfTheHunt() throws Exception
    {
        toLodgeWithExperience(3400); // rank 2: the targets row is open
        open(570360081);
        waitForState(45);
        press(GameRunner.RIGHT, GameRunner.RIGHT); // antlered game -> not hunted
        press(GameRunner.SOFT_RIGHT);
        waitForState(40);
        assertArrayEquals(new boolean[] { false, true }, (boolean[]) game.get("Vec2", "slotActive"));
        open(570360077);
        waitForState(101);
        Object[] units = (Object[]) game.get("Vec2", "activeUnits");
        Object[] slotData = (Object[]) game.get("Vec2", "slotData");
        int count = (Integer) game.get("Vec2", "activeCount");
        assertTrue("game spawned", count > 0);
        for (int i = 0; i < count; i++)
        {
            Field index = units[i].getClass().getDeclaredField("index");
            index.setAccessible(true);
            byte[] info = (byte[]) ((Object[]) slotData[(Byte) index.get(units[i])])[2];
            assertEquals("target group of a spawned animal", 1, info[0]);
        }
    }

    /** A field of a game object (a Unit or its Entity part, a Vec2, a Rect). */
    private static Object field(Object object, String name) throws Exception
    {
        for (Class<?> c = object.getClass();; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
    }

    private static int number(Object object, String name) throws Exception
    {
        return ((Number) field(object, name)).intValue();
    }

    private void hold(int key, long ms) throws Exception
    {
        game.press(key);
        Thread.sleep(ms);
        game.release(key);
        Thread.sleep(60);
    }

    /**
     * From the lodge, a hunt in which one shot takes an animal; returns the animal. On the map the
     * hunter walks to the nearest animal and hunts from there: turns until an animal is in view, aims
     * through the rifle's scope at its middle and shoots. Animals move and run off: without a shot,
     * back to the map and again; a shot that takes nothing ends the hunt (quit: nothing of it is kept).
     */
    private Object huntAnAnimal() throws Exception
    {
        for (int hunt = 0; hunt < 3; hunt++)
        {
            open(570360077);
            waitForState(101);
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;)
            {
                assertTrue("map", GameRunner.waitFor(10000, () -> (Boolean) game.get("GameScene", "wasDrawn")
                        && !(Boolean) game.get("MenuScreen", "loading")));
                closeHint();
                walkToNearestAnimal();
                press(GameRunner.FIRE); // hunt from here: the 3-D view
                assertTrue("view", GameRunner.waitFor(10000, () -> !(Boolean) game.get("GameScene", "wasDrawn")
                        && !(Boolean) game.get("MenuScreen", "loading")));
                closeHint();
                Object animal = animalInView();
                if (animal != null)
                {
                    press(GameRunner.FIRE, '1'); // aim, hold the breath
                    if (aimAt(animal))
                    {
                        game.key(GameRunner.FIRE, 600); // shoot
                        if ((Integer) game.get("GameState", "queuedCount") == 1)
                        {
                            return animal;
                        }
                        break;
                    }
                    press(GameRunner.SOFT_LEFT); // stop aiming
                }
                press(GameRunner.SOFT_LEFT); // back to the map
            }
            press(GameRunner.BACK);
            waitForState(29);
            press(GameRunner.DOWN, GameRunner.DOWN, GameRunner.DOWN, GameRunner.FIRE); // quit hunt
            waitForState(30);
            press(GameRunner.DOWN, GameRunner.FIRE); // yes
            waitForState(18);
            press(GameRunner.FIRE);
            waitForState(40);
        }
        throw new AssertionError("no animal taken in three hunts");
    }

    /** Fire closes the hint box that the first map and the first view of a hunt show. */
    private void closeHint() throws Exception
    {
        Thread.sleep(300);
        if ((Boolean) game.get("Calc", "active"))
        {
            press(GameRunner.FIRE);
        }
    }

    private void walkToNearestAnimal() throws Exception
    {
        Object[] units = (Object[]) game.get("Vec2", "activeUnits");
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;)
        {
            Object me = field(game.get("Vec2", "world"), "scene");
            int dx = 0, dy = 0;
            for (int i = 0; i < (Integer) game.get("Vec2", "activeCount"); i++)
            {
                Object at = field(units[i], "scene");
                int x = number(at, "x") - number(me, "x") >> 10, y = number(at, "y") - number(me, "y") >> 10;
                if (i == 0 || x * x + y * y < dx * dx + dy * dy)
                {
                    dx = x;
                    dy = y;
                }
            }
            if (dx * dx + dy * dy < 30 * 30)
            {
                return;
            }
            hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameRunner.RIGHT : GameRunner.LEFT) : (dy > 0 ? GameRunner.DOWN : GameRunner.UP), 150);
        }
    }

    /** Turns right until an animal is drawn; null after 10 s. */
    private Object animalInView() throws Exception
    {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; hold(GameRunner.RIGHT, 200))
        {
            Object[] drawn = (Object[]) game.get("GameScene", "drawObjects");
            for (int i = 0; i < (Integer) game.get("GameScene", "drawCount"); i++)
            {
                if (drawn[i].getClass().getName().equals("Unit"))
                {
                    return drawn[i];
                }
            }
        }
        return null;
    }

    /** Moves the scope until its aim point is on the animal's middle; false after 10 s. */
    private boolean aimAt(Object animal) throws Exception
    {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;)
        {
            // The spotting pick widens the animal's bounds between two paints: take the narrowest.
            int w = Integer.MAX_VALUE, ex = 0, ey = 0;
            for (int i = 0; i < 3; i++, Thread.sleep(15))
            {
                Object b = field(animal, "bounds");
                if (number(b, "width") < w)
                {
                    w = number(b, "width");
                    ex = number(b, "x") + w / 2 - (Integer) game.get("GameState", "msgX");
                    ey = number(b, "y") + number(b, "height") / 2 - (Integer) game.get("GameState", "msgY");
                }
            }
            if (Math.abs(ex) > 1)
            {
                hold(ex > 0 ? GameRunner.RIGHT : GameRunner.LEFT, Math.min(300, 15 * Math.abs(ex)));
            }
            else if (Math.abs(ey) > 1)
            {
                hold(ey > 0 ? GameRunner.DOWN : GameRunner.UP, Math.min(300, 15 * Math.abs(ey)));
            }
            else
            {
                return true;
            }
        }
        return false;
    }

    /** The hunt's five minutes are up (the clock is set forward): hunt over (103) and its close. */
    private void endHunt() throws Exception
    {
        set("Vec2", "timeLeft", 1);
        waitForState(103);
        press(GameRunner.SOFT_LEFT);
    }

    @Test
    public void statisticsCountWhatTheHuntsDid() throws Exception
    {
        toLodge(false);
        Object animal = huntAnAnimal();
        hold(GameRunner.UP, 1000);
        press(GameRunner.FIRE); // a shot into the sky
        int experience = (Integer) game.get("GameState", "experience");
        int seconds = (Integer) game.get("GameState", "multiplier") / 1000;
        Object[] kind = (Object[]) ((Object[]) game.get("Vec2", "slotData"))[(Byte) field(animal, "index")];
        byte[] info = (byte[]) kind[2]; // tier and sub-category give the kind of kill
        int row = (info[1] & 1) + 2 * (info[2] & 1);
        endHunt();
        waitForState(49);
        press(GameRunner.FIRE);
        waitForState(104);
        press(GameRunner.SOFT_LEFT);
        waitForState(18);
        press(GameRunner.FIRE);
        waitForState(40);
        open(570360082);
        waitForState(46);
        String text = (String) shown().get(0);
        int[] lines = { 570360265, experience, 570360267 + row, 1, 570360271, 2, 570360272, 1, 570360273, 1,
                570360274, 50, 570360275, 50, 570360276, seconds };
        for (int i = 0; i < lines.length; i += 2)
        {
            assertTrue(text, text.contains(label(lines[i]).replace("%i", "" + lines[i + 1]) + "\n"));
        }
    }

    @Test
    public void trophiesListTheAnimalsTaken() throws Exception
    {
        toLodge(false);
        Object animal = huntAnAnimal();
        byte type = (Byte) field(animal, "index");
        byte[] info = (byte[]) ((Object[]) ((Object[]) game.get("Vec2", "slotData"))[type])[2];
        int[] values = { number(animal, "level"), number(animal, "strength"), (Integer) game.get("GameState", "experience") };
        endHunt();
        waitForState(49); // the animals of this hunt
        Object[] page = ((Object[][]) game.get("MenuScreen", "pages"))[0];
        assertEquals(1, game.get("MenuScreen", "pageCount"));
        assertEquals(type, ((byte[]) page[0])[0]);
        assertArrayEquals("points, weight, score", values, (int[]) page[1]);
        game.screenshot("target/screens/HuntSetupTest-taken.png");
        press(GameRunner.FIRE);
        waitForState(104);
        press(GameRunner.SOFT_LEFT);
        waitForState(18);
        toLodge(true);
        open(570360083);
        waitForState(47);
        // Only the list of the animal's tier (antlered or other game) has an entry.
        assertEquals(Arrays.asList(label(570360146 + info[1])), shown());
        press(GameRunner.FIRE);
        waitForState(48);
        page = ((Object[][]) game.get("MenuScreen", "pages"))[0];
        assertEquals(1, game.get("MenuScreen", "pageCount"));
        assertEquals("species, named by label 570360139 + it", info[3], ((byte[]) page[0])[0]);
        assertEquals(values[1], ((int[]) page[1])[1]);
        assertEquals(values[2], ((int[]) page[1])[2]);
        game.screenshot("target/screens/HuntSetupTest-trophy.png");
    }
}
