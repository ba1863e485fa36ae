import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

/** The hunting lodge (screen 40) of the career hunt: weather, weapons and items, skills, targets, statistics. */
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

    /** A player with this much experience: the lodge is left through the weapons screen, which saves it. */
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

    @Test
    public void statisticsCountTheShotsOfAHunt() throws Exception
    {
        toLodge(false);
        toStand();
        // Fire aims; each further fire is a shot (the hunting rifle holds 4).
        press(GameRunner.FIRE);
        for (int i = 0; i < 3; i++)
        {
            game.key(GameRunner.FIRE, 600);
        }
        set("Vec2", "timeLeft", 1); // the hunt's five minutes are up
        waitForState(103);
        press(GameRunner.SOFT_LEFT);
        waitForState(104);
        press(GameRunner.SOFT_LEFT);
        waitForState(18);
        press(GameRunner.FIRE);
        waitForState(40);
        open(570360082);
        waitForState(46);
        String text = (String) shown().get(0);
        assertTrue(text, text.contains("\n" + label(570360271).replace("%i", "3") + "\n"));
        assertTrue(text, text.contains("\n" + label(570360272).replace("%i", "0") + "\n"));
        assertTrue(text, text.contains("\n" + label(570360274).replace("%i", "0") + "\n"));
    }
}
