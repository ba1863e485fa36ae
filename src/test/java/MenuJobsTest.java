/*
 * Drives the game's menus by key presses through a GameRunner and checks the screen state numbers,
 * the rows shown and the saved record stores that result. Each test starts the game, and most
 * reach the main menu (state 18) through toMainMenu. They then press keys and wait for a state
 * before asserting, because screens change on the game's own loop. highlighted reads the game's
 * selected index to find the visible row, and record reads stored bytes by reflection, so saved
 * data can be compared before and after a change.
 */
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
    /**
     * JUnit makes a new instance for each test method, so each test drives its own runner.
     */
    private final GameRunner game = new GameRunner();

    /**
     * Indexes the shown rows with the game's own selected value, so it follows the menu's
     * highlight rather than a count of key presses.
     */
    private Object highlighted() throws Exception
    {
        return game.shown().get(game.integer("Calc", "selected"));
    }

    /**
     * Polls up to three seconds and ignores the outcome, then asserts once, so a slow redraw is
     * waited out while a wrong row still fails with the text last seen.
     */
    private void assertHighlighted(String message, String row) throws Exception
    {
        GameRunner.waitFor(3000, () -> row.equals(highlighted()));
        assertEquals(message, row, highlighted());
    }

    /**
     * Calls the game's static readRecordStore with the given store and record 1.
     */
    private byte[] record(int store) throws Exception
    {
        return (byte[]) game.gameClass("Sprite").getMethod("readRecordStore", int.class, int.class).invoke(null, store, 1);
    }

    /** Starts the game, answers the sound question with "No" and waits for the main menu. */
    private void toMainMenu() throws Exception
    {
        game.start();
        game.toMainMenu();
    }

    @Test
    public void startUpAsksForSoundSkipsTheLogoAndShowsTheMainMenu() throws Exception
    {
        game.start();
        // The first screen is the two-row question screen (30); FIRE on its first row answers
        // "No".
        game.waitForState(30);
        assertEquals(Arrays.asList(game.label(570360331), game.label(570360334)), game.shown());
        game.keys(GameRunner.FIRE); // "No"
        game.waitForState(10);
        game.key('1', 0); // any key skips the logo slides
        // Collects each distinct state in order, polling every 5 ms for up to 30 seconds until
        // state 18; a state is added only when it differs from the last entry, so a run gives a
        // short list such as [10, 12, 13] instead of thousands of repeats.
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 30000;
        for (int state = game.state(); state != 18 && System.currentTimeMillis() < end; state = game.state())
        {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state)
            {
                seen.add(state);
            }
            Thread.sleep(5);
        }
        // 11 must never appear in the list.
        assertFalse("logo slides skipped " + seen, seen.contains(11));
        assertTrue("loading and title " + seen, seen.contains(12) && seen.contains(13));
        game.waitForState(18);
        assertFalse("sound off", (Boolean) game.get("Sprite", "soundEnabled"));
        int[] rows = { 570360067, 570360073, 570360069, 570360070, 570360071, 570360072 };
        List<Object> expected = new ArrayList<Object>();
        for (int row : rows)
        {
            expected.add(game.label(row));
        }
        assertEquals(expected, game.shown());
        game.screenshot("target/screens/MenuJobsTest-mainMenu.png");
    }

    @Test
    public void soundChoiceIsKeptAcrossARestart() throws Exception
    {
        toMainMenu();
        game.keys(GameRunner.DOWN);
        game.keys(GameRunner.DOWN);
        game.keys(GameRunner.FIRE);
        game.waitForState(23);
        // The sound row's text is two labels joined by a space, so toggling changes that row's
        // text while the highlight stays on it.
        assertHighlighted(null, game.label(570360240) + " " + game.label(570360243));
        game.keys(GameRunner.FIRE); // sound on
        assertHighlighted(null, game.label(570360240) + " " + game.label(570360242));
        game.keys(GameRunner.BACK);
        game.waitForState(18);
        game.restart();
        game.waitForState(30);
        // The restart keeps the record stores, so the question must open with the saved answer
        // highlighted; FIRE then takes it.
        assertHighlighted("the question offers the saved answer", game.label(570360334));
        game.keys(GameRunner.FIRE);
        game.waitForState(18);
        assertTrue("sound on", (Boolean) game.get("Sprite", "soundEnabled"));
    }

    @Test
    public void resetAsksAndOnlyYesRestoresTheDefaults() throws Exception
    {
        toMainMenu();
        game.keys(GameRunner.FIRE); // Career hunt
        game.waitForState(40);
        // Record 1 as it stands on first entering the lodge serves as the default for the
        // comparisons below.
        byte[] defaults = record(1);
        game.keys(GameRunner.DOWN);
        game.keys(GameRunner.FIRE); // Weapons
        game.waitForState(42);
        game.keys(GameRunner.RIGHT);
        game.keys(GameRunner.BACK); // leaving the picker saves the new weapon
        game.keys(GameRunner.BACK);
        game.waitForState(18);
        byte[] changed = record(1);
        assertFalse(Arrays.equals(defaults, changed));
        game.keys(GameRunner.DOWN);
        game.keys(GameRunner.DOWN);
        game.keys(GameRunner.FIRE); // Options
        game.waitForState(23);
        game.keys(GameRunner.DOWN);
        game.keys(GameRunner.FIRE); // Reset game
        game.waitForState(30);
        // Only the start of the label is compared with the title.
        assertTrue(game.title(), game.label(570360075).startsWith(game.title()));
        game.keys(GameRunner.FIRE); // "No"
        game.waitForState(23);
        // Record 1 must be unchanged byte for byte after "No", and back to the first snapshot
        // after "Yes".
        assertArrayEquals("no leaves the saved data", changed, record(1));
        game.keys(GameRunner.FIRE);
        game.waitForState(30);
        game.keys(GameRunner.DOWN);
        game.keys(GameRunner.FIRE); // "Yes"
        game.waitForState(23);
        assertArrayEquals("yes restores the defaults", defaults, record(1));
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception
    {
        toMainMenu();
        game.keys(GameRunner.UP);
        game.keys(GameRunner.UP);
        // Three UPs from the first of the six rows wrap to the last row and climb to the fourth
        // (index 3), whose label is then checked as the title; one DOWN later reaches About at
        // index 4.
        game.keys(GameRunner.UP); // Help
        game.keys(GameRunner.FIRE);
        game.waitForState(25);
        assertEquals(game.label(570360244), game.title());
        assertEquals(Arrays.asList((Object) game.label(570360245)), game.shown());
        game.keys(GameRunner.BACK);
        game.waitForState(18);
        game.keys(GameRunner.DOWN);
        game.keys(GameRunner.FIRE); // About
        game.waitForState(26);
        assertEquals(game.label(570360071), game.title());
        String version = null;
        // The version comes from the descriptor's MIDlet-Version line: substring(15) drops that
        // 15-character key, and the last such line wins. If none is found, version stays null and
        // contains throws.
        for (String line : Files.readAllLines(Paths.get("src/main/jad/game.jad")))
        {
            if (line.startsWith("MIDlet-Version:"))
            {
                version = line.substring(15).trim();
            }
        }
        assertTrue(game.shown().get(0) + " shows " + version, ((String) game.shown().get(0)).contains(version));
        game.screenshot("target/screens/MenuJobsTest-about.png");
    }

    @Test
    public void exitAsksAndOnlyYesEndsTheMidlet() throws Exception
    {
        toMainMenu();
        game.keys(GameRunner.UP); // Exit
        game.keys(GameRunner.FIRE);
        game.waitForState(30);
        assertTrue(game.title(), game.label(570360253).startsWith(game.title()));
        game.keys(GameRunner.FIRE); // "No"
        game.waitForState(18);
        assertHighlighted(null, game.label(570360072));
        game.keys(GameRunner.BACK); // the back key asks too
        game.waitForState(30);
        assertTrue(game.title(), game.label(570360253).startsWith(game.title()));
        // "Yes" is the second row of the question.
        game.keys(GameRunner.DOWN);
        game.keys(GameRunner.FIRE); // "Yes"
        assertTrue("MIDlet destroyed", GameRunner.waitFor(5000, () -> game.destroyed()));
        assertEquals(38, game.state());
    }

    @Test
    public void backReturnsToTheScreenBeforeWithTheSameRow() throws Exception
    {
        toMainMenu();
        game.keys(GameRunner.FIRE); // Career hunt
        game.waitForState(40);
        game.keys(GameRunner.DOWN);
        game.keys(GameRunner.DOWN); // Skills
        game.keys(GameRunner.FIRE);
        game.waitForState(44);
        game.keys(GameRunner.BACK);
        game.waitForState(40);
        // Back must restore the lodge row that opened Skills, not reset to the first row.
        assertHighlighted(null, game.label(570360080));
        game.keys(GameRunner.BACK);
        game.waitForState(18);
        assertHighlighted(null, game.label(570360067));
    }

    @Test
    public void pauseStopsTheLoopAndResumeRedraws() throws Exception
    {
        toMainMenu();
        game.pause();
        // The loop's thread field turning null shows the loop has ended.
        assertTrue("loop ended", GameRunner.waitFor(2000, () -> game.get("Rect", "activeThread") == null));
        long looped = (Long) game.get("Rect", "elapsedTime"); // the loop adds each frame's time
        Thread.sleep(500);
        // elapsedTime must stay unchanged over half a second while paused.
        assertEquals("no frames while paused", looped, game.get("Rect", "elapsedTime"));
        game.resume();
        // pause() set needsInit; the next paint clears the screen and draws it anew
        assertTrue("redrawn", GameRunner.waitFor(2000, () -> !(Boolean) game.get("Rect", "needsInit")));
        assertTrue("frames again", (Long) game.get("Rect", "elapsedTime") > looped);
        // Key handling works after resume: one DOWN moves the highlight from the first row to the
        // second.
        game.keys(GameRunner.DOWN);
        assertHighlighted(null, game.label(570360073));
    }
}
