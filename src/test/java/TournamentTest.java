import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The level select (screen 50): win level 1 by keys, and level 2 is open after a restart. */
public class TournamentTest
{
    private final GameRunner game = new GameRunner();

    /** Boots past the sound question and opens the level select from the main menu. */
    private int[] openLevelSelect() throws Exception
    {
        game.toMainMenu();
        game.key(GameRunner.DOWN, 100); // the second row is the tournament
        game.key(GameRunner.FIRE, 100);
        game.waitForState(50); // level select
        // The first grid row lists the open levels, so { 0 } means level 1 only.
        return ((int[][]) game.get("Calc", "gridRows"))[0]; // the open levels, 0-based
    }

    @After
    public void tearDown() throws Exception
    {
        game.screenshot("target/screens/" + getClass().getSimpleName() + ".png");
    }

    @Test
    public void winningLevelOneOpensLevelTwoAfterRestart() throws Exception
    {
        game.start();
        assertArrayEquals("a new game opens level 1 only", new int[] { 0 }, openLevelSelect());
        game.key(GameRunner.FIRE, 100);
        game.waitForState(101); // level 1 runs
        assertEquals((byte) 1, game.get("Vec2", "stage"));
        // Keys count once the start countdown is down to its last second.
        assertTrue("countdown", GameRunner.waitFor(10000, () -> (Integer) game.get("Vec2", "cameraTimer") <= 1000));
        // Level 1 is the range: three shots win it. Fire aims, each further fire shoots.
        for (int i = 0; i < 4; i++)
        {
            game.key(GameRunner.FIRE, 600);
        }
        game.waitForState(103); // level ends
        assertEquals(true, game.get("Vec2", "levelDone"));
        java.lang.reflect.Method text = game.gameClass("Sprite").getMethod("loadString", int.class);
        // Both texts come from loadString and are joined by a newline into one shown line.
        assertEquals("level 1's own done text", text.invoke(null, 570360202) + "\n" + text.invoke(null, 570360204), game.shown().get(0));
        game.key(GameRunner.SOFT_LEFT, 100);
        game.waitForState(104); // result box (saved)
        // A restart reloads from the record store, so level 2 being open proves the save made at
        // state 104.
        game.restart();
        assertArrayEquals("levels 1 and 2 open after a restart", new int[] { 0, 1 }, openLevelSelect());
        // Index 1 is level 2, the newly opened level.
        assertEquals("level 2 picked first", 1, game.gameClass("Calc").getMethod("getSelectedIndex").invoke(null));
    }
}
