import org.junit.After;
import org.junit.Test;

/** Boots the game in MicroEmulator to its main menu. */
public class GameBootTest
{
    private final GameRunner game = new GameRunner();

    @After
    public void tearDown() throws Exception
    {
        Thread.sleep(1000); // let the screen settle
        // @After also runs when the test fails, so the screenshot shows the screen where it
        // stopped.
        game.screenshot("target/screens/" + getClass().getSimpleName() + ".png");
    }

    @Test
    public void bootsToMainMenu() throws Exception
    {
        game.start();
        // State 30 asks whether to turn the sound on; FIRE picks the first answer, "No".
        game.waitForState(30);
        game.key(GameRunner.FIRE, 100);
        // State 18 is the main menu.
        game.waitForState(18);
    }
}
