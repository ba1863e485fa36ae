import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The menu jobs of issue 9, played by keys: start-up, options, help/about, exit, back, pause. */
public class MenuJobsTest
{
    private final GameRunner game = new GameRunner();

    private int state() throws Exception
    {
        return (Integer) game.get("MenuScreen", "state");
    }

    private void waitForState(int state) throws Exception
    {
        assertTrue("state " + state, GameRunner.waitFor(30000, () -> state() == state));
        Thread.sleep(100);
    }

    private void press(int key) throws Exception
    {
        game.key(key, 300);
    }

    /** The text the game shows for a label key. */
    private String label(int key) throws Exception
    {
        return (String) game.gameClass("MenuScreen").getMethod("getLabel", int.class).invoke(null, key);
    }

    /** The rows (or, in a text box, the text) the menu box shows. */
    private List<Object> shown() throws Exception
    {
        return Arrays.asList((Object[]) game.get("Calc", "items"));
    }

    private Object highlighted() throws Exception
    {
        return shown().get((Integer) game.get("Calc", "selected"));
    }

    private void assertHighlighted(String message, String row) throws Exception
    {
        GameRunner.waitFor(3000, () -> row.equals(highlighted()));
        assertEquals(message, row, highlighted());
    }

    private String title() throws Exception
    {
        return new String((char[]) game.get("Calc", "titleText"));
    }

    private byte[] record(int store) throws Exception
    {
        return (byte[]) game.gameClass("Sprite").getMethod("readRecordStore", int.class, int.class).invoke(null, store, 1);
    }

    /** Starts the game, answers the sound question with "No" and waits for the main menu. */
    private void toMainMenu() throws Exception
    {
        game.start();
        waitForState(30);
        press(GameRunner.FIRE);
        waitForState(18);
    }

    @Test
    public void startUpAsksForSoundSkipsTheLogoAndShowsTheMainMenu() throws Exception
    {
        game.start();
        waitForState(30);
        assertEquals(Arrays.asList(label(570360331), label(570360334)), shown());
        press(GameRunner.FIRE); // "No"
        waitForState(10);
        game.key('1', 0); // any key skips the logo slides
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 30000;
        for (int state = state(); state != 18 && System.currentTimeMillis() < end; state = state())
        {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state)
            {
                seen.add(state);
            }
            Thread.sleep(5);
        }
        assertFalse("logo slides skipped " + seen, seen.contains(11));
        assertTrue("loading and title " + seen, seen.contains(12) && seen.contains(13));
        waitForState(18);
        assertFalse("sound off", (Boolean) game.get("Sprite", "soundEnabled"));
        int[] rows = { 570360067, 570360073, 570360069, 570360070, 570360071, 570360072 };
        List<Object> expected = new ArrayList<Object>();
        for (int row : rows)
        {
            expected.add(label(row));
        }
        assertEquals(expected, shown());
        game.screenshot("target/screens/MenuJobsTest-mainMenu.png");
    }

    @Test
    public void soundChoiceIsKeptAcrossARestart() throws Exception
    {
        toMainMenu();
        press(GameRunner.DOWN);
        press(GameRunner.DOWN);
        press(GameRunner.FIRE);
        waitForState(23);
        assertHighlighted(null, label(570360240) + " " + label(570360243));
        press(GameRunner.FIRE); // sound on
        assertHighlighted(null, label(570360240) + " " + label(570360242));
        press(GameRunner.BACK);
        waitForState(18);
        game.restart();
        waitForState(30);
        assertHighlighted("the question offers the saved answer", label(570360334));
        press(GameRunner.FIRE);
        waitForState(18);
        assertTrue("sound on", (Boolean) game.get("Sprite", "soundEnabled"));
    }

    @Test
    public void resetAsksAndOnlyYesRestoresTheDefaults() throws Exception
    {
        toMainMenu();
        press(GameRunner.FIRE); // Career hunt
        waitForState(40);
        byte[] defaults = record(1);
        press(GameRunner.DOWN);
        press(GameRunner.FIRE); // Weapons
        waitForState(42);
        press(GameRunner.RIGHT);
        press(GameRunner.BACK); // leaving the picker saves the new weapon
        press(GameRunner.BACK);
        waitForState(18);
        byte[] changed = record(1);
        assertFalse(Arrays.equals(defaults, changed));
        press(GameRunner.DOWN);
        press(GameRunner.DOWN);
        press(GameRunner.FIRE); // Options
        waitForState(23);
        press(GameRunner.DOWN);
        press(GameRunner.FIRE); // Reset game
        waitForState(30);
        assertTrue(title(), label(570360075).startsWith(title()));
        press(GameRunner.FIRE); // "No"
        waitForState(23);
        assertArrayEquals("no leaves the saved data", changed, record(1));
        press(GameRunner.FIRE);
        waitForState(30);
        press(GameRunner.DOWN);
        press(GameRunner.FIRE); // "Yes"
        waitForState(23);
        assertArrayEquals("yes restores the defaults", defaults, record(1));
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception
    {
        toMainMenu();
        press(GameRunner.UP);
        press(GameRunner.UP);
        press(GameRunner.UP); // Help
        press(GameRunner.FIRE);
        waitForState(25);
        assertEquals(label(570360244), title());
        assertEquals(Arrays.asList((Object) label(570360245)), shown());
        press(GameRunner.BACK);
        waitForState(18);
        press(GameRunner.DOWN);
        press(GameRunner.FIRE); // About
        waitForState(26);
        assertEquals(label(570360071), title());
        String version = null;
        for (String line : Files.readAllLines(Paths.get("src/main/jad/game.jad")))
        {
            if (line.startsWith("MIDlet-Version:"))
            {
                version = line.substring(15).trim();
            }
        }
        assertTrue(shown().get(0) + " shows " + version, ((String) shown().get(0)).contains(version));
        game.screenshot("target/screens/MenuJobsTest-about.png");
    }

    @Test
    public void exitAsksAndOnlyYesEndsTheMidlet() throws Exception
    {
        toMainMenu();
        press(GameRunner.UP); // Exit
        press(GameRunner.FIRE);
        waitForState(30);
        assertTrue(title(), label(570360253).startsWith(title()));
        press(GameRunner.FIRE); // "No"
        waitForState(18);
        assertHighlighted(null, label(570360072));
        press(GameRunner.BACK); // the back key asks too
        waitForState(30);
        assertTrue(title(), label(570360253).startsWith(title()));
        press(GameRunner.DOWN);
        press(GameRunner.FIRE); // "Yes"
        assertTrue("MIDlet destroyed", GameRunner.waitFor(5000, () -> game.destroyed()));
        assertEquals(38, state());
    }

    @Test
    public void backReturnsToTheScreenBeforeWithTheSameRow() throws Exception
    {
        toMainMenu();
        press(GameRunner.FIRE); // Career hunt
        waitForState(40);
        press(GameRunner.DOWN);
        press(GameRunner.DOWN); // Skills
        press(GameRunner.FIRE);
        waitForState(44);
        press(GameRunner.BACK);
        waitForState(40);
        assertHighlighted(null, label(570360080));
        press(GameRunner.BACK);
        waitForState(18);
        assertHighlighted(null, label(570360067));
    }

    @Test
    public void pauseStopsTheLoopAndResumeRedraws() throws Exception
    {
        toMainMenu();
        game.pause();
        assertTrue("loop ended", GameRunner.waitFor(2000, () -> game.get("Rect", "activeThread") == null));
        long looped = (Long) game.get("Rect", "elapsedTime"); // the loop adds each frame's time
        Thread.sleep(500);
        assertEquals("no frames while paused", looped, game.get("Rect", "elapsedTime"));
        game.resume();
        // pause() set needsInit; the next paint clears the screen and draws it anew
        assertTrue("redrawn", GameRunner.waitFor(2000, () -> !(Boolean) game.get("Rect", "needsInit")));
        assertTrue("frames again", (Long) game.get("Rect", "elapsedTime") > looped);
        press(GameRunner.DOWN);
        assertHighlighted(null, label(570360073));
    }
}
