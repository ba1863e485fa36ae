import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The game started with the trial descriptor (one play, push mode). */
public class TrialTest
{
    private final GameRunner game = new GameRunner("GameMIDletDEER3", "src/test/resources/trial.jad", "target/classes");

    private boolean waitForState(final int state) throws Exception
    {
        return GameRunner.waitFor(30000, () -> ((Integer) game.get("MenuScreen", "state")) == state);
    }

    /** Starts (or restarts) the game, answers the sound question and waits for the main menu. */
    private void toMainMenu(boolean restart) throws Exception
    {
        if (restart)
        {
            game.restart();
        }
        else
        {
            game.start();
        }
        assertTrue("sound question", waitForState(30));
        game.key(GameRunner.FIRE, 100);
        assertTrue("main menu", waitForState(18));
    }

    private void keys(int... codes) throws Exception
    {
        for (int code : codes)
        {
            game.key(code, 300);
        }
    }

    @After
    public void tearDown() throws Exception
    {
        if (!game.destroyed())
        {
            game.screenshot("target/screens/" + getClass().getSimpleName() + ".png");
        }
    }

    @Test
    public void afterTheLastPlayTheNoticeNotTheGame() throws Exception
    {
        toMainMenu(false);
        // Rows: buy, career hunt, tournament. The tournament shows the trial information (31),
        // then the level select (50); starting a level counts the only play.
        keys(GameRunner.DOWN, GameRunner.DOWN, GameRunner.FIRE);
        assertTrue("trial information", waitForState(31));
        keys(GameRunner.FIRE, GameRunner.FIRE);
        assertTrue("hunt", GameRunner.waitFor(30000, () -> ((Integer) game.get("MenuScreen", "state")) >= 100));
        // Options (after buy, career hunt, tournament, more games), Reset game, Yes: keeps the count.
        toMainMenu(true);
        keys(GameRunner.DOWN, GameRunner.DOWN, GameRunner.DOWN, GameRunner.DOWN, GameRunner.FIRE);
        assertTrue("options", waitForState(23));
        keys(GameRunner.DOWN, GameRunner.FIRE, GameRunner.DOWN, GameRunner.FIRE);
        assertTrue("reset done", waitForState(23));
        toMainMenu(true);
        keys(GameRunner.DOWN, GameRunner.DOWN, GameRunner.FIRE);
        // 33: the no-plays notice instead of the trial information and the level select.
        assertTrue("no-plays notice", waitForState(33));
        Thread.sleep(500);
        assertEquals(33, game.get("MenuScreen", "state"));
    }

    @Test
    public void buyYesHandsTheAddressToThePlatformAndExits() throws Exception
    {
        toMainMenu(false);
        // The buy row is selected; push mode asks first: rows No, Yes.
        keys(GameRunner.FIRE);
        assertTrue("buy question", waitForState(30));
        keys(GameRunner.DOWN, GameRunner.FIRE);
        assertTrue("MIDlet ended", GameRunner.waitFor(5000, () -> game.destroyed()));
        assertEquals("http://localhost/buy", game.requested());
    }
}
