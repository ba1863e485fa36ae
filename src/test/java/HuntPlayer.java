import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/**
 * Plays a career hunt by keys through a GameRunner, reading where the hunter and the animals are
 * from the game's fields: walks on the map to the nearest animal, hunts from there, turns toward an
 * animal, aims through the scope at its middle and shoots.
 */
final class HuntPlayer
{
    private final GameRunner game;

    HuntPlayer(GameRunner game)
    {
        this.game = game;
    }

    /** A field of a game object (a Unit or its Entity part, a Vec2, a Rect). */
    static Object field(Object object, String name) throws Exception
    {
        for (Class<?> c = object.getClass();; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
    }

    static int number(Object object, String name) throws Exception
    {
        return ((Number) field(object, name)).intValue();
    }

    /** Presses a key for ms milliseconds: long enough for a frame to see it held. */
    void hold(int key, long ms) throws Exception
    {
        game.press(key);
        Thread.sleep(ms);
        game.release(key);
        // The 60 ms pause after the release keeps the next press from being seen as the same hold.
        Thread.sleep(60);
    }

    /** From the main menu: career hunt (the lodge, 40), its first row, start hunt (the map, 101). */
    void startHunt() throws Exception
    {
        game.keys(GameRunner.FIRE);
        game.waitForState(40);
        game.keys(GameRunner.FIRE);
        game.waitForState(101);
    }

    /** Moves down to the lodge row with this label key and selects it. */
    void openLodgeRow(int row) throws Exception
    {
        // At most 8 moves down. The search stops when the selected row shows the label's text.
        for (int i = 0; i < 8 && !game.label(row).equals(game.shown().get(game.integer("Calc", "selected"))); i++)
        {
            game.keys(GameRunner.DOWN);
        }
        game.keys(GameRunner.FIRE);
    }

    /**
     * Fire closes the tip box (Vec2.gameEnded while it is open) that the first two maps and the
     * first view of a career show, if one opens within ms milliseconds; returns whether one did.
     */
    boolean closeTip(long ms) throws Exception
    {
        // With ms = 0 the tip is checked only once, with no wait.
        if (!GameRunner.waitFor(ms, () -> game.is("Vec2", "gameEnded")))
        {
            return false;
        }
        game.key(GameRunner.FIRE, 100);
        assertTrue("tip closed", GameRunner.waitFor(5000, () -> !game.is("Vec2", "gameEnded")));
        return true;
    }

    /** Whether the career has shown this tip (Vec2.levelCleared: 0 and 1 on the map, 3 in the view). */
    private boolean tipSeen(int tip) throws Exception
    {
        return ((boolean[]) game.get("Vec2", "levelCleared"))[tip];
    }

    /** On the map the arrows walk the hunter (Vec2.world) toward the nearest animal. */
    void walkToNearestAnimal() throws Exception
    {
        // The array is read once, but activeCount is read again on each pass.
        Object[] units = (Object[]) game.get("Vec2", "activeUnits");
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;)
        {
            Object me = field(game.get("Vec2", "world"), "scene");
            int dx = 0, dy = 0;
            for (int i = 0; i < game.integer("Vec2", "activeCount"); i++)
            {
                Object at = field(units[i], "scene");
                // The shift binds after the subtraction: a difference of 30720 in world units
                // becomes 30.
                int x = number(at, "x") - number(me, "x") >> 10, y = number(at, "y") - number(me, "y") >> 10;
                // The first animal sets the starting point; only a nearer one replaces it.
                if (i == 0 || x * x + y * y < dx * dx + dy * dy)
                {
                    dx = x;
                    dy = y;
                }
            }
            // The walk stops within 30 units. With no animals at all, dx = dy = 0, so it returns
            // at once.
            if (dx * dx + dy * dy < 30 * 30)
            {
                return;
            }
            // The key for the larger of the two offsets is held for 150 ms.
            hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameRunner.RIGHT : GameRunner.LEFT) : (dy > 0 ? GameRunner.DOWN : GameRunner.UP), 150);
        }
    }

    /** The angle to turn (+ right) from the view direction to the animal's bearing. */
    private int turn(Object animal) throws Exception
    {
        int bearing = ((int[]) field(animal, "position"))[0];
        // The result lies in [-180, 180) degrees, in units of 1024 per degree. For a bearing of 10
        // and a targetX of 350: (10 - 350 + 540) mod 360 - 180 = 20, so 20 degrees to the right.
        return (bearing - number(game.get("Vec2", "world"), "targetX") + 540 * 1024) % (360 * 1024) - 180 * 1024;
    }

    /** Whether the animal runs off (state 3 of the generator's behaviour table). */
    private static boolean flees(Object animal) throws Exception
    {
        return ((int[]) ((Object[]) field(animal, "data"))[1])[1] == 3;
    }

    /**
     * Of the animals the view placed around the hunter (GameScene.readyObjects), the one least to
     * turn to, within 4/5 of the view depth and a third of a turn (turning is heard), not running off.
     */
    private Object nextAnimal() throws Exception
    {
        Object next = null;
        Object[] ready = (Object[]) game.get("GameScene", "readyObjects");
        for (int i = 0; i < game.integer("GameScene", "objectCount"); i++)
        {
            Object u = ready[i];
            // An animal counts only if it is within 64 x 1024 of distance and less than 120
            // degrees to turn.
            if (u.getClass().getName().equals("Unit") && number(u, "timer") < 64 * 1024 && !flees(u) && Math.abs(turn(u)) < 120 * 1024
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
        for (int i = 0; i < game.integer("GameScene", "drawCount"); i++)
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
            Object b = field(target, "bounds");
            // With x >= 0 only the column counts, and ey stays 0.
            int ex = number(b, "x") + number(b, "width") / 2 - (x >= 0 ? x : game.integer("GameState", "msgX"));
            int ey = x >= 0 ? 0 : number(b, "y") + number(b, "height") / 2 - game.integer("GameState", "msgY");
            if (Math.abs(ex) > tolerance)
            {
                // The hold grows with the offset, but is capped at 300 ms so that each step is
                // checked.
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

    /**
     * From the main menu, a career hunt in which one shot takes an animal; returns the animal, the
     * scope still up. On the map the hunter walks to the nearest animal and hunts from there: turns
     * to the animal least to turn to, aims through the hunting rifle's scope at its middle and shoots.
     * Turning is heard and a hunted animal may run off; then, or with no animal near enough, back to
     * the map, and the view places the animals near the hunter anew. A shot that takes nothing ends
     * the hunt (quit: nothing of it is kept) and a new one starts.
     */
    Object huntAnAnimal() throws Exception
    {
        for (int hunt = 0; hunt < 3; hunt++)
        {
            startHunt();
            for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end;)
            {
                // The map; the first two of a career show a tip.
                assertTrue("map", GameRunner.waitFor(10000, () -> game.is("GameScene", "wasDrawn") && !game.is("MenuScreen", "loading")));
                // Once tip 1 has been seen, the tip is checked only once, with no wait.
                closeTip(tipSeen(1) ? 0 : 10000);
                walkToNearestAnimal();
                game.key(GameRunner.FIRE, 300); // hunt from here: the 3-D view
                assertTrue("view", GameRunner.waitFor(10000, () -> !game.is("GameScene", "wasDrawn") && !game.is("MenuScreen", "loading")));
                closeTip(tipSeen(3) ? 0 : 10000); // the first view's tip
                Object target = nextAnimal();
                // The animal is first brought to column 120 of the view, within 3 pixels, before
                // the scope goes up.
                if (target != null && steer(target, 120, 3, 8))
                {
                    assertEquals("hunting rifle", 1, game.integer("GameState", "currentMode"));
                    game.key(GameRunner.FIRE, 200); // aim through the scope
                    assertTrue("scope", game.is("GameState", "boostActive") && game.is("Vec2", "autoMode"));
                    // 1 holds the breath (the sway stops); up/down (and left/right, turning) move the
                    // scope until its aim point is on the animal's middle.
                    game.key('1', 100);
                    if (steer(target, -1, 1, 10))
                    {
                        game.key(GameRunner.FIRE, 500); // shoot
                        // A queuedCount of 1 within a second counts as a take. Otherwise the break
                        // ends this hunt.
                        if (GameRunner.waitFor(1000, () -> game.integer("GameState", "queuedCount") == 1))
                        {
                            return target;
                        }
                        break;
                    }
                    // This first SOFT_LEFT only leaves the scope; the next one goes back to the
                    // map.
                    game.key(GameRunner.SOFT_LEFT, 300); // stop aiming
                }
                game.key(GameRunner.SOFT_LEFT, 300); // back to the map
            }
            // To quit: the pause screen (29), its fourth row, then the second answer, "yes", of
            // the question screen (30).
            game.keys(GameRunner.BACK);
            game.waitForState(29);
            game.keys(GameRunner.DOWN, GameRunner.DOWN, GameRunner.DOWN, GameRunner.FIRE); // quit hunt
            game.waitForState(30);
            game.keys(GameRunner.DOWN, GameRunner.FIRE); // yes
            game.waitForState(18);
        }
        throw new AssertionError("no animal taken in three hunts");
    }

    /** The hunt's five minutes are up (the clock is set forward instead of waiting): hunt over (103). */
    void endHunt() throws Exception
    {
        // The clock is set to 1, not 0, so that the game's own countdown ends the hunt.
        game.set("Vec2", "timeLeft", 1);
        game.waitForState(103);
    }
}
