import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * The career hunt (main menu, career hunt, start hunt): walk to an animal on the map, shoot it
 * through the scope, the result saved at the end and shown in the lodge's statistics and trophies;
 * and the menu the back key opens during a hunt.
 */
public class HuntTest
{
    private final GameRunner game = new GameRunner();
    private final HuntPlayer hunter = new HuntPlayer(game);

    @After
    public void tearDown() throws Exception
    {
        // A test that ended the MIDlet has no screen left, so no screenshot is taken then.
        if (!game.destroyed())
        {
            game.screenshot("target/screens/" + getClass().getSimpleName() + ".png");
        }
    }

    @Test
    public void aKillIsScoredAndTheCareerStatisticsAndTrophiesKeepItAfterRestart() throws Exception
    {
        game.start();
        game.toMainMenu();
        Object animal = hunter.huntAnAnimal();
        // The scope's spotting pick widens a hit box of its own, not the animal's bounds.
        Object bounds = HuntPlayer.field(animal, "bounds");
        int width = HuntPlayer.number(bounds, "width");
        // Polls for two seconds while the scope stays up. Any change means the spotting pick wrote
        // into the animal's own bounds.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end;)
        {
            assertEquals("bounds as drawn", width, HuntPlayer.number(bounds, "width"));
        }
        assertEquals("hits", 1, game.integer("GameState", "hits"));
        assertEquals("kills waiting for the end", 1, game.integer("GameState", "queuedCount"));
        byte type = (Byte) HuntPlayer.field(animal, "index");
        byte[] info = (byte[]) ((Object[]) ((Object[]) game.get("Vec2", "slotData"))[type])[2];
        // Taken right after the kill: the page's score must equal the experience at this moment,
        // before the sky shot below.
        int[] trophy = { HuntPlayer.number(animal, "level"), HuntPlayer.number(animal, "strength"), game.integer("GameState", "experience") };
        assertTrue("experience", trophy[2] > 0);
        hunter.hold(GameRunner.UP, 1000);
        game.keys(GameRunner.FIRE); // a shot into the sky
        int shots = game.integer("GameState", "shotsFired");
        // The kill shot plus the shot into the sky.
        assertEquals("shots counted", 2, shots);
        int experience = game.integer("GameState", "experience");
        // The multiplier holds milliseconds, cut to whole seconds for the time line. For example,
        // 61500 gives 61.
        int seconds = game.integer("GameState", "multiplier") / 1000;
        // Two low bits give a row of 0 to 3. For example, info[1] = 1 and info[2] = 0 give row 1,
        // so label 570360267 + 1 is expected.
        int row = (info[1] & 1) + 2 * (info[2] & 1); // tier and sub-category give the kind of kill
        hunter.endHunt();
        game.keys(GameRunner.FIRE);
        game.waitForState(49); // the animals of this hunt
        // One animal was taken, so all of it is on page 0.
        Object[] page = ((Object[][]) game.get("MenuScreen", "pages"))[0];
        assertEquals(1, game.get("MenuScreen", "pageCount"));
        assertEquals(type, ((byte[]) page[0])[0]);
        assertArrayEquals("points, weight, score", trophy, (int[]) page[1]);
        game.screenshot("target/screens/HuntTest-taken.png");
        game.keys(GameRunner.FIRE);
        game.waitForState(104); // status, rank progress; record 1 written
        game.keys(GameRunner.SOFT_LEFT);
        game.waitForState(18);
        game.keys(GameRunner.FIRE);
        game.waitForState(40);
        hunter.openLodgeRow(570360082);
        game.waitForState(46); // statistics
        String text = (String) game.shown().get(0);
        // Pairs of label id and value. Each label's %i is replaced by its value.
        int[] lines = { 570360265, experience, 570360267 + row, 1, 570360271, 2, 570360272, 1, 570360273, 1,
                570360274, 50, 570360275, 50, 570360276, seconds };
        for (int i = 0; i < lines.length; i += 2)
        {
            // The trailing newline makes the whole line match, so a value of 1 cannot pass as the
            // start of 10.
            assertTrue(text, text.contains(game.label(lines[i]).replace("%i", "" + lines[i + 1]) + "\n"));
        }
        game.restart();
        game.toMainMenu();
        game.keys(GameRunner.FIRE);
        game.waitForState(40); // the career, loaded from record 1
        assertEquals("experience after restart", experience, game.integer("GameState", "experience"));
        assertEquals("shots after restart", shots, game.integer("GameState", "shotsFired"));
        // The trophy may land in either list, so the two counts are summed.
        assertEquals("trophies after restart", 1, game.integer("GameState", "topCount") + game.integer("GameState", "altTopCount"));
        hunter.openLodgeRow(570360083);
        game.waitForState(47);
        // Only the list of the animal's tier (antlered or other game) has an entry.
        assertEquals(Arrays.asList(game.label(570360146 + info[1])), game.shown());
        game.keys(GameRunner.FIRE);
        game.waitForState(48);
        page = ((Object[][]) game.get("MenuScreen", "pages"))[0];
        assertEquals(1, game.get("MenuScreen", "pageCount"));
        assertEquals("species, named by label 570360139 + it", info[3], ((byte[]) page[0])[0]);
        assertEquals(trophy[1], ((int[]) page[1])[1]);
        assertEquals(trophy[2], ((int[]) page[1])[2]);
        game.screenshot("target/screens/HuntTest-trophy.png");
    }

    @Test
    public void theBackKeyOpensTheHuntMenu() throws Exception
    {
        game.start();
        game.toMainMenu();
        hunter.startHunt();
        assertTrue("tip box", hunter.closeTip(10000));
        game.key(GameRunner.BACK, 300);
        game.waitForState(29);
        game.key(GameRunner.FIRE, 300); // resume
        game.waitForState(101);
        int time = game.integer("Vec2", "timeLeft");
        // timeLeft only falls while the hunt runs, so this proves resume unpaused it.
        assertTrue("the hunt runs on", GameRunner.waitFor(3000, () -> game.integer("Vec2", "timeLeft") < time));
        game.key(GameRunner.SOFT_RIGHT, 300);
        game.waitForState(29);
        // Rows: resume, options, help, quit hunt; back returns to the menu with its row kept.
        game.key(GameRunner.DOWN, 100);
        game.key(GameRunner.FIRE, 300);
        game.waitForState(23);
        game.key(GameRunner.BACK, 300);
        game.waitForState(29);
        game.key(GameRunner.DOWN, 100);
        game.key(GameRunner.FIRE, 300);
        game.waitForState(25);
        game.key(GameRunner.BACK, 300);
        game.waitForState(29);
        game.key(GameRunner.DOWN, 100);
        game.key(GameRunner.FIRE, 300);
        game.waitForState(30); // quit this hunt? rows: no, yes
        // The second row is "Yes"; state 18 is the main menu.
        game.key(GameRunner.DOWN, 100);
        game.key(GameRunner.FIRE, 300);
        game.waitForState(18);
    }
}
