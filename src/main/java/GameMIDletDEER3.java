import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; background tasks are dispatched by thread id in run().
 */
public class GameMIDletDEER3 extends MIDlet implements Runnable
{
    private static GameScreen gameScreen;
    private static Displayable currentDisplayable;

    public GameMIDletDEER3()
    {
        Rect.midlet = this;
        // The canvas is kept both as the game screen and as the screen to show on startApp.
        currentDisplayable = gameScreen = Rect.createCanvas();
    }

    public void destroyApp(boolean flag)
    {
    }

    public void pauseApp()
    {
        Rect.pause(true);
    }

    public void startApp()
    {
        Rect.loadConfig(true);
        Displayable displayable = currentDisplayable;
        if (displayable != null)
        {
            if (Rect.display.getCurrent() != displayable)
            {
                Rect.display.setCurrent(displayable);
            }
        }
        // Only the game canvas resumes the game loop; another current screen leaves the game
        // paused.
        if (currentDisplayable == gameScreen)
        {
            Rect.resume();
        }
    }

    /** Runs the background task selected by Rect.threadId. */
    public void run()
    {
        // Read once: another startThread may change Rect.threadId while this task runs.
        int id = Rect.threadId;
        // Rect.runningTasks counts running background tasks; it is decremented after the try
        // block, so a task that throws still releases its count.
        Rect.runningTasks++;
        try
        {

        switch (id)
        {
        case 0 : /** startup loading */
            MenuScreen.loadLevels();
            Sprite.loadTables();
            break;

        case 3 : /** exit the application */
            Rect.midlet.notifyDestroyed();
            break;

        case 2 : /** platform request, then exit */
            Rect.midlet.platformRequest(null);
            Rect.midlet.notifyDestroyed();
            Sprite.sleepMillis(100L);
            Rect.midlet.notifyDestroyed();
            break;

        case 6 :
            MenuScreen.clearLabels();
            MenuScreen.loadLabels();
            MenuScreen.loadDone = true;
            break;

        case 11 :
            Thread.yield();
            Vec2.releaseMemory(Vec2.autoMode);
            if (Vec2.autoMode)
                GameScene.loadImages();
            MenuScreen.loading = false;
            MenuScreen.loadDone = true;
            break;

        case 9 :
            MenuScreen.clearLabels();
            MenuScreen.loadLabels();
            MenuScreen.loadDone = true;
            break;

        case 12 :
            MenuScreen.loadDone = true;
            MenuScreen.loading = false;
            break;

        case 10 :
            MenuScreen.layoutScreen();
            MenuScreen.loadResources();
            MenuScreen.loadDone = true;
            break;

        case 7 : /** show alert, then pick the item list for the current menu type */
            Calc.showMessage(null, MenuScreen.getLabel(570360083), null);
            MenuScreen.redrawList();
            MenuScreen.pageIndex = 0;
            if (48 == MenuScreen.loadTarget) {
                if (0 == MenuScreen.selectedOption) {
                    MenuScreen.pages = GameState.topQueue;
                    MenuScreen.pageCount = GameState.topCount;
                } else {
                    MenuScreen.pages = GameState.altTopQueue;
                    MenuScreen.pageCount = GameState.altTopCount;
                }
            } else if (49 == MenuScreen.loadTarget) {
                MenuScreen.pages = GameState.pendingActions;
                MenuScreen.pageCount = GameState.queuedCount;
            }
            MenuScreen.loadDone = true;
            break;

        case 5 :
            if (GameState.boostActive) {
                if (null != GameScene.hudImages)
                    GameScene.hudImages[0] = null;
                GameState.hitDelay = 500;
                GameState.boostActive = false;
            }
            if (Vec2.autoMode) {
                // Unlike the other branches, this does not check hudImages for null, so with
                // Vec2.autoMode set it relies on hudImages already existing.
                GameScene.hudImages[0] = null;
                Vec2.autoMode = false;
            }
            if (GameState.autoMode)
                if (null != GameScene.hudImages) {
                    GameScene.hudImages[0] = null;
                }
            Vec2.removeDeadUnits();
            // setMode runs after removeDeadUnits so that only the remaining activeCount entries are
            // reset to mode 0.
            for (int i = 0; i < Vec2.activeCount; i++)
                Vec2.activeUnits[i].setMode((byte)0);
            GameScene.wasDrawn = true;
            Vec2.newGameFlag = false;
            GameScene.refreshLabels();

            /* on phase 0, fill the first free slot */
            if (Vec2.stage == 0) {
                Vec2.levelTimer = 0;
                // Slot 0 is filled first and slot 1 only when slot 0 is taken; with both filled no
                // level is set.
                if (!Vec2.levelCleared[0])
                    Vec2.showTip((byte)0, 0);
                else if (!Vec2.levelCleared[1])
                    Vec2.showTip((byte)1, 0);
            }

            Vec2.needsUpdate = true;
            MenuScreen.loadDone = true;
            break;

        case 8 :
            Vec2.newGameFlag = true;
            GameScene.pendingRebuild = true;
            GameScene.resetItemCount();
            Calc.rangeInt(12000, 20000);
            GameScene.refreshLabels();
            GameScene.objectCount = 0;
            GameScene.spawnObjects();
            ((int[])GameScene.hudSlots[1][0])[2] = 2000;
            Vec2.resetUpgrades();
            GameScene.initLanes();
            GameScene.buildBackground();
            GameScene.message = Sprite.loadString(570360168);
            GameScene.viewReady = true;
            MenuScreen.loadDone = true;
            break;

        case 4 : /** level start: place the view and pick a random start position */
            Vec2.loadLevelData();
            GameScene.viewReady = false;
            Vec2.startLevel();
            int nextMenu = 100;
            if (0 == Vec2.stage) {
                int messageId = -1;
                // Shifting right by one halves the size, so the view starts at the middle of the
                // world.
                Vec2.setViewPos(GameScene.BASE_WIDTH >> 1, GameScene.BASE_HEIGHT >> 1);
                if (0 == Vec2.cellX) messageId = 570360169;
                if (1 == Vec2.cellX) messageId = 570360170;
                if (2 == Vec2.cellX) messageId = 570360171;
                Vec2.showMessage((byte)0, messageId);
                // The start slot is a random index below primarySize, and xFor and yFor turn that
                // index into the start position.
                Vec2.slotCount = Calc.randomBelow(ConfigValues.primarySize);
                Vec2.instance = new Vec2(Calc.xFor(Vec2.slotCount), Calc.yFor(Vec2.slotCount));
                nextMenu = 102;
            } else {
                Vec2.slotCount = Calc.randomBelow(ConfigValues.primarySize);
                Vec2.instance = new Vec2(Calc.xFor(Vec2.slotCount), Calc.yFor(Vec2.slotCount));
                Vec2.resetCameraTimer();
                if (!Vec2.isScrollMode()) {
                    Vec2.setViewPos(GameScene.BASE_WIDTH >> 1, GameScene.BASE_HEIGHT >> 1);
                    nextMenu = 102;
                }
            }
            MenuScreen.loadExtraLabels();
            MenuScreen.loadTarget = nextMenu;
            MenuScreen.loadDone = true;
            break;
        }

        }
        catch (Exception exception)
        {
        }
        Rect.runningTasks -= 1;
        // Clearing the slot for this thread id lets the same task id be started again; it runs
        // even when the task threw.
        Rect.threads[id] = null;
    }

    public static String appProperty(String s)
    {
        return Rect.getAppProperty2(s, null);
    }
}
