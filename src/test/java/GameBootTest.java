import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Boots the game in MicroEmulator to its main menu. */
public class GameBootTest
{
    private final GameRunner game = new GameRunner();

    private boolean waitForState(final int state) throws Exception
    {
        return GameRunner.waitFor(30000, () -> ((Integer) game.get("MenuScreen", "state")) == state);
    }

    @After
    public void tearDown() throws Exception
    {
        Thread.sleep(1000); // let the screen settle
        game.screenshot("target/screens/" + getClass().getSimpleName() + ".png");
    }

    @Test
    public void bootsToMainMenu() throws Exception
    {
        game.start();
        // State 30 asks whether to turn the sound on; FIRE picks the first answer, "No".
        assertTrue("sound question", waitForState(30));
        game.key(GameRunner.FIRE, 100);
        // State 18 is the main menu.
        assertTrue("main menu", waitForState(18));
    }
}
