import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The game started with the trial descriptor (one play, push mode). */
public class TrialTest
{
    /**
     * Runs the trial descriptor against the built classes.
     */
    private final GameRunner game = new GameRunner("GameMIDletDEER3", "src/test/resources/trial.jad", "target/classes");

    /** Starts the game (ending one still running, keeping the record stores), answers the sound question and waits for the main menu. */
    private void toMainMenu() throws Exception
    {
        game.start();
        game.toMainMenu();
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
        toMainMenu();
        // Rows: buy, career hunt, tournament. The tournament shows the trial information (31),
        // then the level select (50); starting a level counts the only play.
        game.keys(GameRunner.DOWN, GameRunner.DOWN, GameRunner.FIRE);
        game.waitForState(31); // trial information
        // The first FIRE leaves the trial information; the second starts level 1 from the level
        // select, using the only play.
        game.keys(GameRunner.FIRE, GameRunner.FIRE);
        // States from 100 up belong to a running level.
        assertTrue("hunt", GameRunner.waitFor(30000, () -> game.state() >= 100));
        // Options (after buy, career hunt, tournament, more games), Reset game, Yes: keeps the count.
        toMainMenu();
        game.keys(GameRunner.DOWN, GameRunner.DOWN, GameRunner.DOWN, GameRunner.DOWN, GameRunner.FIRE);
        game.waitForState(23); // options
        // The second options row is Reset game, and the second row of its question is "Yes".
        game.keys(GameRunner.DOWN, GameRunner.FIRE, GameRunner.DOWN, GameRunner.FIRE);
        game.waitForState(23); // reset done
        toMainMenu();
        game.keys(GameRunner.DOWN, GameRunner.DOWN, GameRunner.FIRE);
        // 33: the no-plays notice instead of the trial information and the level select.
        game.waitForState(33); // no-plays notice
        // Waits to show that the notice stays and the game does not go on to the level select.
        Thread.sleep(500);
        assertEquals(33, game.state());
    }

    @Test
    public void buyYesHandsTheAddressToThePlatformAndExits() throws Exception
    {
        toMainMenu();
        // The buy row is selected; push mode asks first: rows No, Yes.
        game.keys(GameRunner.FIRE);
        game.waitForState(30); // buy question
        game.keys(GameRunner.DOWN, GameRunner.FIRE);
        assertTrue("MIDlet ended", GameRunner.waitFor(5000, () -> game.destroyed()));
        // The address the platform was asked to open before the MIDlet ended.
        assertEquals("http://localhost/buy", game.requested());
    }
}
