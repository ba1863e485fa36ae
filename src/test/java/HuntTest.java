import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;

/**
 * The career hunt (main menu, career hunt, start hunt): walk to an animal on the map, shoot it
 * through the scope, the result saved at the end; and the menu the back key opens during a hunt.
 */
public class HuntTest
{
    private final GameRunner game = new GameRunner();

    private int state() throws Exception
    {
        return (Integer) game.get("MenuScreen", "state");
    }

    private void waitForState(final int state) throws Exception
    {
        // Keys are ignored while a screen loads.
        GameRunner.waitFor(30000, () -> state() == state && !is("MenuScreen", "loading"));
        assertEquals("state", state, state());
    }

    private boolean is(String className, String field) throws Exception
    {
        return (Boolean) game.get(className, field);
    }

    private int integer(String className, String field) throws Exception
    {
        return ((Number) game.get(className, field)).intValue();
    }

    /** A field of a game object (Unit, Vec2, Rect). */
    private static int field(Object object, String name) throws Exception
    {
        Class<?> c = object.getClass();
        while (true)
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return ((Number) f.get(object)).intValue();
            }
            catch (NoSuchFieldException e)
            {
                c = c.getSuperclass();
            }
        }
    }

    private static Object object(Object object, String name) throws Exception
    {
        Field f = object.getClass().getSuperclass().getDeclaredField(name); // Entity's scene, bounds
        f.setAccessible(true);
        return f.get(object);
    }

    /** Presses a key for ms milliseconds: long enough for a frame to see it held. */
    private void hold(int key, long ms) throws Exception
    {
        game.press(key);
        Thread.sleep(ms);
        game.release(key);
        Thread.sleep(60);
    }

    /** Starts the game and a career hunt (its first tip box opens over the map). */
    private void startHunt() throws Exception
    {
        game.start();
        waitForState(30); // sound question: "No"
        game.key(GameRunner.FIRE, 100);
        waitForState(18);
        game.key(GameRunner.FIRE, 300); // career hunt
        waitForState(40);
        game.key(GameRunner.FIRE, 100); // start hunt
        waitForState(101);
    }

    /** Fire closes the tip box that the first map and the first view show. */
    private void closeTip() throws Exception
    {
        assertTrue("tip box", GameRunner.waitFor(10000, () -> is("Vec2", "gameEnded")));
        game.key(GameRunner.FIRE, 100);
        assertTrue("tip closed", GameRunner.waitFor(5000, () -> !is("Vec2", "gameEnded")));
    }

    /** On the map the arrows walk the hunter (Vec2.world) toward the nearest animal. */
    private void walkToNearestAnimal() throws Exception
    {
        Object[] units = (Object[]) game.get("Vec2", "activeUnits");
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;)
        {
            Object me = object(game.get("Vec2", "world"), "scene");
            int dx = 0, dy = 0;
            for (int i = 0; i < integer("Vec2", "activeCount"); i++)
            {
                Object at = object(units[i], "scene");
                int x = field(at, "x") - field(me, "x") >> 10, y = field(at, "y") - field(me, "y") >> 10;
                if (i == 0 || x * x + y * y < dx * dx + dy * dy)
                {
                    dx = x;
                    dy = y;
                }
            }
            if (dx * dx + dy * dy < 30 * 30)
            {
                return;
            }
            hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameRunner.RIGHT : GameRunner.LEFT) : (dy > 0 ? GameRunner.DOWN : GameRunner.UP), 150);
        }
    }

    /** The angle to turn (+ right) from the view direction to the animal's bearing. */
    private int turn(Object animal) throws Exception
    {
        int bearing = ((int[]) object(animal, "position"))[0];
        return (bearing - field(game.get("Vec2", "world"), "targetX") + 540 * 1024) % (360 * 1024) - 180 * 1024;
    }

    /** Whether the animal runs off (state 3 of the generator's behaviour table). */
    private static boolean flees(Object animal) throws Exception
    {
        Field f = animal.getClass().getDeclaredField("data");
        f.setAccessible(true);
        return ((int[]) ((Object[]) f.get(animal))[1])[1] == 3;
    }

    /**
     * Of the animals the view placed around the hunter (GameScene.readyObjects), the one least to
     * turn to, within 4/5 of the view depth and a third of a turn (turning is heard), not running off.
     */
    private Object nextAnimal() throws Exception
    {
        Object next = null;
        Object[] ready = (Object[]) game.get("GameScene", "readyObjects");
        for (int i = 0; i < integer("GameScene", "objectCount"); i++)
        {
            Object u = ready[i];
            if (u.getClass().getName().equals("Unit") && field(u, "timer") < 64 * 1024 && !flees(u) && Math.abs(turn(u)) < 120 * 1024
                    && (next == null || Math.abs(turn(u)) < Math.abs(turn(next))))
            {
                next = u;
            }
        }
        return next;
    }

    /** Whether the object is in the list update() rebuilds each frame (so read it more than once). */
    private boolean drawn(Object object) throws Exception
    {
        Object[] objects = (Object[]) game.get("GameScene", "drawObjects");
        for (int i = 0; i < integer("GameScene", "drawCount"); i++)
        {
            if (objects[i] == object)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns (left/right) and moves the aim (up/down) until the middle of the animal, as last drawn,
     * is within tolerance of the aim point (GameState.msgX/msgY), or of x when x >= 0 (x only).
     * While the animal is out of view it turns toward its bearing (position[0], as targetX).
     * False when the animal runs off, leaves the scope or the time is up.
     */
    private boolean steer(Object target, int x, int tolerance, int msPerPixel) throws Exception
    {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;)
        {
            if (flees(target))
            {
                return false;
            }
            if (!GameRunner.waitFor(300, () -> drawn(target)))
            {
                if (x < 0)
                {
                    return false;
                }
                // About 22 degrees a second.
                hold(turn(target) > 0 ? GameRunner.RIGHT : GameRunner.LEFT, Math.min(1000, Math.abs(turn(target)) / 23));
                continue;
            }
            // update() widens the same Rect for the spotting pick until the next paint: take the narrowest.
            int w = Integer.MAX_VALUE, ex = 0, ey = 0;
            for (int i = 0; i < 3; i++, Thread.sleep(15))
            {
                Object b = object(target, "bounds");
                if (field(b, "width") < w)
                {
                    w = field(b, "width");
                    ex = field(b, "x") + w / 2 - (x >= 0 ? x : integer("GameState", "msgX"));
                    ey = x >= 0 ? 0 : field(b, "y") + field(b, "height") / 2 - integer("GameState", "msgY");
                }
            }
            if (Math.abs(ex) > tolerance)
            {
                hold(ex > 0 ? GameRunner.RIGHT : GameRunner.LEFT, Math.min(300, msPerPixel * Math.abs(ex)));
            }
            else if (Math.abs(ey) > tolerance)
            {
                hold(ey > 0 ? GameRunner.DOWN : GameRunner.UP, Math.min(300, msPerPixel * Math.abs(ey)));
            }
            else
            {
                return true;
            }
        }
        return false;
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
    public void aHitIsScoredAndTheCareerKeepsItAfterRestart() throws Exception
    {
        startHunt();
        closeTip();
        // Turning is heard and a hunted animal may run off; then, or with no animal near enough,
        // back to the map, and the view places the animals near the hunter anew.
        boolean firstView = true;
        for (long end = System.currentTimeMillis() + 120000; integer("GameState", "combo") == 0 && System.currentTimeMillis() < end;)
        {
            // The map (its second visit shows the second tip).
            assertTrue("map", GameRunner.waitFor(5000, () -> is("GameScene", "wasDrawn") && !is("MenuScreen", "loading")));
            if (is("Vec2", "gameEnded"))
            {
                closeTip();
            }
            walkToNearestAnimal();
            game.key(GameRunner.FIRE, 300); // hunt from here: the 3-D view
            assertTrue("view", GameRunner.waitFor(5000, () -> !is("GameScene", "wasDrawn")));
            if (firstView)
            {
                closeTip();
                firstView = false;
            }
            Object target = nextAnimal();
            if (target != null && steer(target, 120, 3, 8))
            {
                assertEquals("hunting rifle", 1, integer("GameState", "currentMode"));
                game.key(GameRunner.FIRE, 200); // aim through the scope
                assertTrue("scope", is("GameState", "boostActive") && is("Vec2", "autoMode"));
                // 1 holds the breath (the sway stops); up/down (and left/right, turning) move the
                // scope until its aim point is on the animal's middle.
                game.key('1', 100);
                if (steer(target, -1, 1, 10))
                {
                    game.key(GameRunner.FIRE, 500); // shoot
                }
                game.key(GameRunner.SOFT_LEFT, 300); // stop aiming
            }
            if (integer("GameState", "combo") == 0)
            {
                game.key(GameRunner.SOFT_LEFT, 300); // back to the map
            }
        }
        assertEquals("hits", 1, integer("GameState", "combo"));
        int shots = integer("GameState", "extraLives");
        assertTrue("shots counted", shots >= 1);
        assertEquals("kills waiting for the end", 1, integer("GameState", "queuedCount"));
        int experience = integer("GameState", "experience");
        assertTrue("experience", experience > 0);
        // The hunt ends when its time is up; the clock is set forward instead of waiting 5 minutes.
        Field clock = game.gameClass("Vec2").getDeclaredField("timeLeft");
        clock.setAccessible(true);
        clock.setInt(null, 1);
        waitForState(103); // hunt over
        game.key(GameRunner.FIRE, 100);
        waitForState(49); // the trophy
        game.key(GameRunner.FIRE, 100);
        waitForState(104); // status, rank progress; record 1 written
        game.key(GameRunner.FIRE, 100);
        waitForState(18);
        game.restart();
        waitForState(30);
        game.key(GameRunner.FIRE, 100);
        waitForState(18);
        game.key(GameRunner.FIRE, 300);
        waitForState(40); // the career, loaded from record 1
        assertEquals("experience after restart", experience, integer("GameState", "experience"));
        assertEquals("shots after restart", shots, integer("GameState", "extraLives"));
        assertEquals("trophies after restart", 1, integer("GameState", "topCount") + integer("GameState", "altTopCount"));
    }

    @Test
    public void theBackKeyOpensTheHuntMenu() throws Exception
    {
        startHunt();
        closeTip();
        game.key(GameRunner.BACK, 300);
        waitForState(29);
        game.key(GameRunner.FIRE, 300); // resume
        waitForState(101);
        int time = integer("Vec2", "timeLeft");
        assertTrue("the hunt runs on", GameRunner.waitFor(3000, () -> integer("Vec2", "timeLeft") < time));
        game.key(GameRunner.SOFT_RIGHT, 300);
        waitForState(29);
        // Rows: resume, options, help, quit hunt; back returns to the menu with its row kept.
        game.key(GameRunner.DOWN, 100);
        game.key(GameRunner.FIRE, 300);
        waitForState(23);
        game.key(GameRunner.BACK, 300);
        waitForState(29);
        game.key(GameRunner.DOWN, 100);
        game.key(GameRunner.FIRE, 300);
        waitForState(25);
        game.key(GameRunner.BACK, 300);
        waitForState(29);
        game.key(GameRunner.DOWN, 100);
        game.key(GameRunner.FIRE, 300);
        waitForState(30); // quit this hunt? rows: no, yes
        game.key(GameRunner.DOWN, 100);
        game.key(GameRunner.FIRE, 300);
        waitForState(18);
    }
}
