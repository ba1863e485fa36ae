import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * The hunting lodge (screen 40) of the career hunt, by keys: weather, weapons and items, skills and
 * targets. (The statistics and trophies that a hunt fills: HuntTest.)
 */
public class HuntSetupTest
{
    /**
     * One runner per test instance, so JUnit gives each test a fresh game.
     */
    private final GameRunner game = new GameRunner();
    /**
     * The hunter drives this same runner, so its keys and waits act on the game under test.
     */
    private final HuntPlayer hunter = new HuntPlayer(game);

    /** Calls a game method. */
    private Object call(String className, String method) throws Exception
    {
        // getDeclaredMethod also finds private methods but only those declared in that class.
        // invoke(null) needs a static method with no parameters.
        Method m = game.gameClass(className).getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** Starts the game (ending one still running, keeping the record stores) and opens the lodge through the main menu's career hunt row. */
    private void toLodge() throws Exception
    {
        game.start();
        game.toMainMenu();
        game.keys(GameRunner.FIRE); // career hunt
        game.waitForState(40);
    }

    /** A player with this much experience: leaving the weapons screen saves it and rebuilds the lodge rows. */
    private void toLodgeWithExperience(int experience) throws Exception
    {
        toLodge();
        game.set("GameState", "experience", experience); // earned in hunts played before the test
        // Opening and leaving the weapons screen is what stores the experience set above and
        // reopens the lodge rows for its rank. Setting the field alone leaves the rows of the
        // career as loaded.
        hunter.openLodgeRow(570360079);
        game.keys(GameRunner.SOFT_RIGHT);
        game.waitForState(40);
    }

    /** Starts a hunt from the lodge, leaves the map for the stand and closes both hints. */
    private void toStand() throws Exception
    {
        hunter.openLodgeRow(570360077);
        game.waitForState(101);
        assertTrue("map hint", hunter.closeTip(30000));
        game.keys(GameRunner.FIRE); // hunt from here
        assertTrue("stand hint", hunter.closeTip(30000));
    }

    @After
    public void tearDown() throws Exception
    {
        // Runs after every test, failed ones too. Each test in the class overwrites the same file.
        game.screenshot("target/screens/" + getClass().getSimpleName() + ".png");
    }

    @Test
    public void weatherAndTargetsPickedShapeTheNextHunt() throws Exception
    {
        toLodgeWithExperience(11800); // rank 3: all three weathers and the targets row are open
        hunter.openLodgeRow(570360078);
        game.waitForState(41);
        // The three weathers in row order. The third is the storm that the HUD title shows below.
        assertEquals(Arrays.asList(game.label(570360088), game.label(570360090), game.label(570360091)), game.shown());
        game.keys(GameRunner.DOWN, GameRunner.DOWN, GameRunner.FIRE);
        // Two DOWNs from the first row pick index 2, the storm, which cellX holds.
        assertEquals((byte) 2, game.get("Vec2", "cellX"));
        game.screenshot("target/screens/HuntSetupTest-weather.png");
        game.keys(GameRunner.SOFT_RIGHT);
        game.waitForState(40);
        hunter.openLodgeRow(570360081);
        game.waitForState(45);
        game.keys(GameRunner.RIGHT, GameRunner.RIGHT); // antlered game -> not hunted
        game.keys(GameRunner.SOFT_RIGHT);
        game.waitForState(40);
        // Group 0, antlered game, is now off. Every spawned animal must therefore be in group 1,
        // which the loop below checks.
        assertArrayEquals(new boolean[] { false, true }, (boolean[]) game.get("Vec2", "slotActive"));
        hunter.openLodgeRow(570360077);
        game.waitForState(101);
        // The start ticker and the HUD title tell of the storm.
        assertTrue("storm ticker", GameRunner.waitFor(5000, () -> (Integer) game.get("Vec2", "messageKind") == 570360171));
        assertEquals(game.label(570360091), game.get("GameScene", "labelA"));
        Object[] units = (Object[]) game.get("Vec2", "activeUnits");
        Object[] slotData = (Object[]) game.get("Vec2", "slotData");
        int count = (Integer) game.get("Vec2", "activeCount");
        assertTrue("game spawned", count > 0);
        // Only the first activeCount entries of activeUnits are live.
        for (int i = 0; i < count; i++)
        {
            // A unit's index picks its species entry in slotData. Element 2 of that entry holds
            // the info bytes, and byte 0 is the target group.
            byte[] info = (byte[]) ((Object[]) slotData[(Byte) HuntPlayer.field(units[i], "index")])[2];
            assertEquals("target group of a spawned animal", 1, info[0]);
        }
    }

    @Test
    public void weaponsItemsAndSkillsPickedAreSavedAndTheGearIsUsedInTheHunt() throws Exception
    {
        toLodgeWithExperience(3400); // rank 2: 8 skill points, bars up to 3
        hunter.openLodgeRow(570360079);
        game.waitForState(42);
        game.keys(GameRunner.RIGHT); // first slot: hunting rifle -> shotgun
        game.keys('0');
        game.waitForState(52);
        assertEquals("info page of the highlighted choice", game.label(570360096), game.title());
        game.keys(GameRunner.SOFT_RIGHT);
        game.waitForState(42);
        game.keys(GameRunner.FIRE);
        game.waitForState(43);
        game.keys(GameRunner.DOWN, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT); // second slot: rattle horns -> feed bait
        game.keys(GameRunner.FIRE);
        game.waitForState(40);
        hunter.openLodgeRow(570360080);
        game.waitForState(44);
        // A rank 2 player opens the screen with all 8 points unspent.
        assertEquals(8, call("Vec2", "getCost"));
        // Four RIGHTs, but the bar stops at 3, so only 3 points are spent. With stealth's 1 that
        // leaves 8 - 3 - 1 = 4.
        game.keys(GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT); // tracking: up to the cap of 3
        game.keys(GameRunner.DOWN, GameRunner.RIGHT); // stealth: 1
        assertEquals(4, call("Vec2", "getCost"));
        game.screenshot("target/screens/HuntSetupTest-skills.png");
        game.keys(GameRunner.SOFT_RIGHT);
        game.waitForState(40);
        // A fresh start reloads the career from the record store. The checks below therefore prove
        // the picks were saved, not just held in memory.
        toLodge();
        assertArrayEquals("weapons after a restart", new byte[] { 2, 3 }, Arrays.copyOf((byte[]) game.get("GameState", "modeQueue"), 2));
        assertArrayEquals("items after a restart", new byte[] { 6, 10 }, Arrays.copyOf((byte[]) game.get("GameState", "altModeQueue"), 2));
        // The whole array is compared, so the two untouched skills must stay 0.
        assertArrayEquals("skills after a restart", new int[] { 306, 102, 0, 0 }, (int[]) game.get("GameState", "slotLevels"));
        toStand();
        assertEquals("shotgun in hand", (byte) 2, game.get("GameState", "currentMode"));
        game.keys(GameRunner.DOWN, GameRunner.DOWN); // items: deer call, then feed bait
        assertEquals((byte) 10, game.get("GameState", "currentMode"));
        game.keys(GameRunner.FIRE, GameRunner.FIRE); // hold out the bait, place it
        assertEquals(570360152, game.get("Vec2", "messageKind")); // "Bait placed."
        assertEquals(9, game.get("GameState", "reserve"));
    }
}
