/*
 * Runs the game's start-up sequence and menus as a state machine kept in static fields, where each
 * integer state is one screen. Each frame, update receives the elapsed milliseconds, turns keys,
 * timers and finished loader threads into a target state, and passes it to runStateAction.
 * runStateAction runs the leaving action of the current state, may redirect the target, then
 * builds the new screen through Calc.dispatch and sets the soft-key labels. render draws what the
 * current state needs, and resolveData turns a form's key arrays into strings and sprites. A stack
 * of packed entries remembers earlier screens with their selected row and scroll offset, and
 * popping it (target 1) restores both; targets of 100 and above go to Calc.onEvent.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
    /**
     * Only read in update, when the main menu starts a new game: a strip one third of its height,
     * at Vec2.cellY, is cut out of it into cellSprite.
     */
    public static Sprite activeForm = null;
    /**
     * Cell cut from activeForm when a new game starts from the main menu, drawn by render near the
     * top of screen 40.
     */
    private static Sprite cellSprite = null;
    /**
     * Handle returned by Calc.dispatch for the current list or option form. Element 0 is read as
     * the int array of row keys, and element 1 as an int array holding the selected row at index 3
     * and the scroll offset at index 4. While it is null, update skips the per-frame form tick,
     * render skips drawing the form, and pushState records nothing.
     */
    private static Object[] formData;
    /**
     * Slot 0 holds the yes/no question text, and slots 1 and 2 hold its two lines once split at
     * '|'. A negative key -k in form data is resolved to menuTexts[k], so -1 and -2 pick the split
     * lines.
     */
    public static final String[] menuTexts = new String[7];
    /**
     * Starts at 2, so the first update only moves to 3 and the screen is filled black for one
     * frame before any loading begins.
     */
    public static int state = 2;
    /**
     * Whether the last yes/no answer was the yes key. States 7 and 8 copy it into
     * Sprite.soundEnabled.
     */
    private static boolean confirmed;
    /**
     * Target state when the yes key is chosen on question screen 30. It is reset to 0 when the
     * question screen is left.
     */
    private static int yesState;
    /**
     * Target for any other answer on screen 30. The default of 1 pops the stack, so "no" returns
     * to the screen that was pushed before the question.
     */
    private static int nextState = 1;
    /**
     * Set by the reset choice on screen 29; a confirmed answer then clears Vec2.gameEnded and this
     * flag.
     */
    private static boolean resetPending;
    /**
     * Copied into nextState when screen 32 is entered without the exiting flag, so screen 32's
     * message leads back to this state.
     */
    private static int returnState;
    /**
     * Message text for screen 33, where '|' becomes a line break. It is set to either the
     * play-limit or the time-limit expiry text.
     */
    private static String pendingText;
    /**
     * Address shown by screen 35 or handed to Rect.launchUrl by state 36. Entering the main menu
     * clears it.
     */
    private static String urlText;
    /**
     * Ensures the remaining-plays count in record store 3 is lowered at most once per session.
     * Once it is set, a later request for screen 31 is redirected to 50.
     */
    private static boolean playCounted;
    /**
     * Back stack of up to 10 packed entries: the state in bits 0-15, the selected row in bits
     * 16-23, and the scroll offset in bits 24-31.
     */
    private static int[] stateStack = new int[10];
    /**
     * Number of entries used in stateStack. It is reset to 0 on the main menu, on game states, and
     * on several message screens, so back cannot leave those screens.
     */
    private static int pointer = 0;
    /**
     * Milliseconds gathered toward the next 500 ms step that shrinks Calc.labelHeight during game
     * states.
     */
    private static int frameTicks;
    /**
     * Drawing origin for the intro slides and the curtain effect. It is reset to the logo position
     * at the start of each update.
     */
    private static int drawX;
    private static int drawY;
    /**
     * Vertical offset that centres the logo: (bufferHeight - logo height) / 2.
     */
    private static int logoBaseY;
    /**
     * Used two ways. In state 10 it indexes infoSequence and advances on each tick of timer 1. In
     * state 13 it collects elapsed milliseconds for the curtain drawn by render.
     */
    private static int sliderIndex;
    private static int logoX;
    private static int logoY;
    /**
     * Logo image loaded by loadResources. It is dropped once state 13 ends, after which states 9
     * to 13 cannot be drawn again.
     */
    private static Sprite logoSprite;
    private static Sprite currentSlide;
    /**
     * Holds the three logo steps during states 9 to 10. Later it holds the slides loaded by
     * loadLevels, which state 14 shows one per entry.
     */
    private static Sprite[] infoSequence;
    /**
     * Counter raised once per slide loaded by loadLevels; screen 12 uses it to compute
     * Calc.progress.
     */
    private static int loadedCount;
    private static int totalCount;
    /**
     * Next slide to show in state 14. It is reset to 0 when the sequence ends.
     */
    public static int slideIndex;
    /**
     * Left margin of the list bounds. For example, a buffer 240 wide gives listHeight 225 (94%
     * rounded down) and listTop (240 - 225) >> 1 = 7.
     */
    private static int listTop = (Rect.bufferWidth - Rect.bufferWidth * 94 / 100 >> 1);
    public static int listHeight = Rect.bufferWidth * 94 / 100;
    /**
     * Initial value from the buffer height, for example (320 >> 3) + 2 = 42. layoutScreen later
     * replaces it with a value based on the font height.
     */
    private static int rowHeight = (Rect.bufferHeight >> 3) + 2;
    private static int halfRow = Rect.bufferHeight >> 4;
    /**
     * With a buffer 320 high, rowHeight 42 and halfRow 20, this gives 320 - 42 - 20 = 258.
     */
    private static int bottomY = Rect.bufferHeight - MenuScreen.rowHeight - MenuScreen.halfRow;
    private static int itemPanelHeight = Rect.bufferWidth * 70 / 100;
    private static int gap = 1;
    private static int itemGap = 4;
    /**
     * Passed as the last element of the level-select form built for state 50.
     */
    private static int centerX = (Rect.bufferHeight >> 1) - MenuScreen.halfRow;
    /**
     * Passed as the last element of the option forms for states 42, 43 and 45. For example, 320 >>
     * 3 = 40.
     */
    private static int smallGap = Rect.bufferHeight >> 3;
    /**
     * Chosen on screen 47 (0 or 1) before screen 48 opens.
     */
    public static int selectedOption;
    /**
     * Page shown by screens 48 and 49. Left and right keys in update keep it within
     * 0..pageCount-1.
     */
    public static int pageIndex;
    /**
     * Each page is an Object[] that render reads as a byte[] name index, an int[] of three values
     * and a boolean[] flag. It is dropped when leaving 48 or 49.
     */
    static Object[][] pages;
    public static int pageCount;
    /**
     * Total rows of the upgrade screen 44. The selection wraps over these rows and the down arrow
     * compares against this value.
     */
    private static int maxVisible = 4;
    /**
     * Rows of screen 44 that fit on screen, set on entry to 44 and never more than maxVisible.
     */
    private static int visibleCount;
    /**
     * First visible row of screen 44. update moves it just enough to keep Calc.selected in view.
     */
    private static int scrollTop;
    /**
     * Label keys for the info screen 52, set from the focused column or row when the info key is
     * pressed on screens 42 to 44.
     */
    private static int infoTextKey;
    private static int infoTitleKey;
    /**
     * Parallel to storeLabelKeys: slot i caches the string for key i. It stays null until one of
     * the two loaders runs, and getLabel then loads every string directly.
     */
    private static String[] storeLabelCache;
    private static int[] storeLabelKeys;
    /**
     * Keys cached by loadLabels. A 0 entry gets a null cache slot, so lookups at that slot fall
     * back to Sprite.loadString.
     */
    private static int[] storeLabelKeysDefault = new int[] { 570360334, 570360331, 570360341, 570360311, 570360332, 0, 570360065, 570360067, 570360068,
            570360069, 570360070, 570360071, 570360072, 570360073, 570360074, 570360075, 570360076, 570360077,
            570360078, 570360079, 570360080, 570360081, 570360082, 570360083, 570360084, 570360085, 570360086,
            570360087, 570360092, 570360093, 570360094, 570360095, 570360096, 570360097, 570360098, 570360099,
            570360100, 570360101, 570360102, 570360103, 570360104, 570360105, 570360106, 570360107, 570360108,
            570360109, 570360110, 570360111, 570360112, 570360113, 570360118, 570360119, 570360120, 570360121,
            570360122, 570360123, 570360124, 570360125, 570360126, 570360127, 570360128, 570360129, 570360130, 0,
            570360132, 570360133, 570360134, 570360135, 570360136, 570360137, 570360138, 570360139, 570360140,
            570360141, 570360142, 570360143, 570360144, 570360145, 570360146, 570360147, 570360180, 570360181,
            570360182, 570360183, 570360185, 0, 570360186, 570360187, 570360188, 570360189, 570360190, 0, 570360191,
            0, 0, 570360192, 570360194, 0, 570360195, 570360196, 570360197, 570360198, 570360199, 0, 570360200, 0,
            0, 570360201, 570360222, 570360225, 570360226, 570360227, 570360228, 570360229, 570360230, 570360231,
            570360232, 570360233, 570360239, 570360240, 570360241, 570360242, 570360243, 570360244, 570360245,
            570360246, 570360247, 570360248, 570360252, 570360253, 570360263, 570360264, 570360265, 570360266,
            570360267, 570360268, 570360269, 570360270, 0, 0, 570360271, 570360272, 570360273, 570360274, 570360275,
            570360276 };
    /**
     * Smaller key set cached by loadExtraLabels. The cache built from it also has room for tip
     * labels.
     */
    private static int[] storeLabelKeysExtended = new int[] { 570360249, 570360250, 570360069, 570360070, 570360251, 570360239, 570360240, 570360241,
            570360242, 570360243, 570360245, 570360244, 570360252, 570360334, 570360331, 570360167, 570360166,
            570360180, 570360182, 570360184, 570360279, 570360280, 570360150 };
    /**
     * Set when the question screen leads to 32. It makes screen 32 continue to 38 and forces the
     * soft-key mask to 1.
     */
    private static boolean exiting = false;
    /**
     * Set in update only when resuming from screen 29 with Vec2.gameEnded. It is cleared at the
     * end of that same update, so it is true only while that call's later steps run.
     */
    public static boolean resumed = false;
    /**
     * While true, render shows only the title with animated dots, the back soft key is not
     * offered, and the label countdown and demo clock are paused.
     */
    static boolean loading = false;
    /**
     * Dots drawn after the loading title, cycling 0 to 3.
     */
    private static int dotCount;
    private static int dotTicks;
    /**
     * Text of the loading screen, reloaded from the same key by layoutScreen and by state 5.
     */
    private static String title;
    /**
     * Polled by states 53, 48 and 49 to end the loading screen. startGame clears it, and this
     * class never sets it to true.
     */
    static boolean loadDone = false;
    /**
     * Records which state requested the load, as given to startGame.
     */
    static int loadTarget = 0;
    
    /**
     * Fills the cache from the default key set, but only while no cache exists. loadLabels and
     * loadExtraLabels therefore exclude each other until clearLabels runs. Keys of 0 leave null
     * slots.
     */
    public static void loadLabels() {
        if (null == MenuScreen.storeLabelCache) {
            MenuScreen.storeLabelKeys = MenuScreen.storeLabelKeysDefault;
            MenuScreen.storeLabelCache = new String[MenuScreen.storeLabelKeysDefault.length];
            for (int i = 0; i < MenuScreen.storeLabelCache.length; ++i) {
                MenuScreen.storeLabelCache[i] = ((0 != MenuScreen.storeLabelKeysDefault[i]) ? new String(Sprite.loadString(MenuScreen.storeLabelKeysDefault[i])) : null);
            }
        }
    }
    
    /**
     * Builds the cache from the extended keys and then appends one label for each tip 0..6 that
     * Vec2 reports as not yet shown. It does nothing when a cache already exists.
     */
    public static void loadExtraLabels() {
        if (null == MenuScreen.storeLabelCache) {
            MenuScreen.storeLabelKeys = MenuScreen.storeLabelKeysExtended;
            // Room for one extra label per tip among 0..6 not yet shown. For example, 23 keys
            // with 2 dead slots give 25 entries.
            int n = MenuScreen.storeLabelKeysExtended.length;
            for (int i = 0; i < 7; ++i) {
                if (!Vec2.isTipShown(i)) {
                    ++n;
                }
            }
            MenuScreen.storeLabelCache = new String[n];
            int n2 = 0;
            // The first loop fills slots one for one, so n2 ends equal to the number of extended
            // keys and the tip labels go right after them.
            for (int i = 0; i < MenuScreen.storeLabelKeysExtended.length; ++i) {
                MenuScreen.storeLabelCache[i] = ((0 != MenuScreen.storeLabelKeysExtended[i]) ? new String(Sprite.loadString(MenuScreen.storeLabelKeysExtended[i])) : null);
                ++n2;
            }
            // Extra entries are filled in tip order, with one label per tip not yet shown.
            for (int i = 0; i < 7; ++i) {
                if (!Vec2.isTipShown(i) && n2 < n) {
                    MenuScreen.storeLabelCache[n2++] = new String(Sprite.loadString(i + 570360281));
                }
            }
        }
    }
    
    /**
     * Nulls every cached string and then drops the array, so the next loadLabels or
     * loadExtraLabels call builds a fresh cache.
     */
    public static void clearLabels() {
        if (null != MenuScreen.storeLabelCache) {
            for (int i = 0; i < MenuScreen.storeLabelCache.length; ++i) {
                MenuScreen.storeLabelCache[i] = null;
            }
            MenuScreen.storeLabelCache = null;
        }
    }
    
    /**
     * Searches storeLabelKeys in order for the key and takes the parallel cached string. On a
     * miss, a null slot or no cache at all, it loads the string through Sprite.loadString, so
     * callers get a result whether or not a cache exists.
     */
    public static String getLabel(final int n) {
        String s = null;
        if (null != MenuScreen.storeLabelCache) {
            for (int i = 0; i < MenuScreen.storeLabelKeys.length; ++i) {
                if (n == MenuScreen.storeLabelKeys[i]) {
                    s = MenuScreen.storeLabelCache[i];
                    break;
                }
            }
        }
        String loadString = s;
        if (null == loadString) {
            loadString = Sprite.loadString(n);
        }
        return loadString;
    }
    
    /**
     * Recomputes the layout fields after the buffer or font changes. rowHeight comes from the font
     * here: a font 12 high gives (12 << 1) + 6 = 30. The other values use the same formulas as the
     * field initialisers.
     */
    public static void layoutScreen() {
        MenuScreen.listTop = (Rect.bufferWidth - Rect.bufferWidth * 94 / 100 >> 1);
        MenuScreen.listHeight = Rect.bufferWidth * 94 / 100;
        MenuScreen.rowHeight = (Calc.renderer.getHeight() << 1) + 6;
        MenuScreen.halfRow = Rect.bufferHeight >> 4;
        MenuScreen.bottomY = Rect.bufferHeight - MenuScreen.rowHeight - MenuScreen.halfRow;
        MenuScreen.itemPanelHeight = Rect.bufferWidth * 70 / 100;
        MenuScreen.gap = 1;
        MenuScreen.itemGap = 4;
        MenuScreen.centerX = (Rect.bufferHeight >> 1) - MenuScreen.halfRow;
        MenuScreen.smallGap = Rect.bufferHeight >> 3;
        MenuScreen.title = Sprite.loadString(570360064);
    }
    
    /**
     * Moves the menu to newState in three steps. First it runs the leaving action of the current
     * state. Then it may redirect the target, as with 31 to 50 or 6 to 30. Finally it either
     * passes a state of 100 or more to Calc.onEvent, or builds the screen and soft keys.
     * MenuScreen.state is assigned only at the end, so any step that reads it still sees the old
     * state.
     */
    private static void runStateAction(int newState) {
        int selectedIndex = 0;
        int scrollIndex = 0;
        // leave the current state
        switch (MenuScreen.state) {
            // Leaving the options screen stores settings through Rect.saveState, whichever screen
            // follows.
            case 23: {
                Rect.saveState();
                break;
            }
            // Clears the question so the next question starts with default answers, where "no"
            // pops the stack.
            case 30: {
                MenuScreen.menuTexts[0] = null;
                MenuScreen.yesState = 0;
                MenuScreen.nextState = 1;
                break;
            }
            // Commits the first option screen: the queue size is GameScene.pickTier() and each
            // entry is the column chosen in that row. The first entry becomes the current mode.
            case 42: {
                GameState.modeQueueSize = (byte)GameScene.pickTier();
                for (int i = 0; i < GameState.modeQueueSize; ++i) {
                    GameState.modeQueue[i] = (byte)Calc.selectedCol[i];
                }
                GameState.currentMode = GameState.modeQueue[0];
                Vec2.saveGameState();
                break;
            }
            // The second queue stores the chosen column plus 6, and entry to 43 subtracts 6 again.
            // For example, column 2 is stored as 8.
            case 43: {
                GameState.altModeQueueSize = (byte)GameScene.pickTier();
                for (int i = 0; i < GameState.altModeQueueSize; ++i) {
                    GameState.altModeQueue[i] = (byte)(Calc.selectedCol[i] + 6);
                }
                Vec2.saveGameState();
                break;
            }
            case 44: {
                Vec2.saveGameState();
                break;
            }
            // Each row of screen 45 offers columns 0, 1 and 2. A row showing column 0 or 1 turns
            // that slot on, and column 2 leaves it off; all slots are cleared first so off choices
            // take effect.
            case 45: {
                for (int i = 0; i < 2; ++i) {
                    Vec2.slotActive[i] = false;
                }
                for (int i = 0; i < Calc.selectedCol.length; ++i) {
                    if (Calc.selectedCol[i] < 2) {
                        Vec2.slotActive[Calc.selectedCol[i]] = true;
                    }
                }
                Vec2.saveGameState();
                break;
            }
            // Releases the page data and the slide sprites held for screens 48 and 49.
            case 48:
            case 49: {
                MenuScreen.pages = null;
                MenuScreen.infoSequence = null;
                MenuScreen.currentSlide = null;
                break;
            }
            case 50: {
                Calc.setMode(0);
                MenuScreen.formData = null;
                break;
            }
            // Returning to the main menu from these states sets the initial row: 1 when Vec2.stage
            // is 0, otherwise 2. It then reaches the main menu's form through selectedIndex.
            case 53:
            case 103:
            case 104:
            case 105: {
                if (18 == newState) {
                    if (0 == Vec2.stage) {
                        selectedIndex = 1;
                        break;
                    }
                    selectedIndex = 2;
                }
                break;
            }
        }
        int softKeys = 0;
        // After a demo play has been counted, the demo info screen is skipped and level select
        // opens directly.
        if (31 == newState && MenuScreen.playCounted) {
            newState = 50;
        }
        // resolve the state to enter
        switch (newState) {
            // Pops the top entry and unpacks it. For example, 16908306 gives state 16908306 &
            // 0xFFFF = 18, row (>> 16) & 0xFF = 2 and scroll >>> 24 = 1. The row and scroll are
            // then used when the popped screen's form is rebuilt.
            case 1: {
                final int entry = MenuScreen.stateStack[--MenuScreen.pointer];
                newState = (entry & 0xFFFF);
                // Returning to game state 101 restores the game view: with Vec2.gameEnded set, the
                // level message is shown and the level is marked cleared; otherwise the overlay is
                // hidden. A full redraw is requested either way.
                if (newState == 101) {
                    if (Vec2.gameEnded) {
                        Calc.showMessage(getLabel(570360281 + Vec2.currentLevel), getLabel(570360279), getLabel(570360280));
                        Calc.active = true;
                        redrawList();
                        Vec2.needsUpdate = true;
                        Vec2.levelCleared[Vec2.currentLevel] = true;
                        Calc.visible = true;
                        Vec2.gameEnded = true;
                        Vec2.redrawPending = true;
                    }
                    else {
                        Calc.visible = false;
                        Vec2.needsUpdate = true;
                    }
                    GameScene.fullRedraw = true;
                }
                selectedIndex = (entry >> 16 & 0xFF);
                scrollIndex = (entry >>> 24);
                break;
            }
            // The first question at start-up. Both answers lead to 7 or 8, and both of those copy
            // the answer into Sprite.soundEnabled.
            case 6: {
                MenuScreen.yesState = 7;
                MenuScreen.nextState = 8;
                MenuScreen.menuTexts[0] = getLabel(570360316);
                // The question starts on the saved answer (record store 0): row 1 is "yes".
                selectedIndex = Sprite.soundEnabled ? 1 : 0;
                newState = 30;
                break;
            }
            // Each entry into 14 shows the next slide. With three slides, entries show slides 0, 1
            // and 2; the fourth entry clears the sequence and goes to 17, which update turns into
            // the main menu.
            case 14: {
                if (MenuScreen.slideIndex < MenuScreen.infoSequence.length) {
                    MenuScreen.currentSlide = MenuScreen.infoSequence[MenuScreen.slideIndex];
                    MenuScreen.slideIndex++;
                    break;
                }
                MenuScreen.infoSequence = null;
                MenuScreen.slideIndex = 0;
                MenuScreen.currentSlide = null;
                newState = 17;
                break;
            }
            // Wipes the progress stores, high scores and defaults. newState is then left at 1, so
            // the end of this method calls itself again to pop back to the screen that asked.
            case 24: {
                // Stores 0-2 only: store 3 holds the trial plays left, which a reset must not restore.
                for (int i = 0; i < 3; ++i) {
                    Sprite.deleteRecordStore(i);
                }
                Rect.resetHighScores();
                Vec2.resetDefaults();
                newState = 1;
                break;
            }
            // In demo mode, screen 27 is replaced by the expiry message when a play limit exists
            // and no plays are left, or by demo info screen 31 otherwise.
            case 27: {
                if (Rect.flags[2]) {
                    if (Rect.demoPlayLimit != 0 && Rect.demoPlaysLeft <= 0) {
                        MenuScreen.pendingText = Rect.demoPlayExp;
                        newState = 33;
                        break;
                    }
                    newState = 31;
                }
                break;
            }
            // Picks where the message continues: returnState in normal use, or 38 when the screen
            // was reached through an exit question.
            case 32: {
                if (!MenuScreen.exiting) {
                    MenuScreen.nextState = MenuScreen.returnState;
                }
                else {
                    MenuScreen.nextState = 38;
                }
                // In "push" mode a yes/no question comes first, and yes moves to 36, which hands
                // urlText to Rect.launchUrl. Otherwise screen 32 shows the address text.
                if ("push".equals(Rect.wapType)) {
                    MenuScreen.urlText = Rect.demoUrl;
                    MenuScreen.menuTexts[0] = Rect.demoUpgradePrompt;
                    MenuScreen.yesState = 36;
                    newState = 30;
                    break;
                }
                break;
            }
            // For key -4 on the main menu: the address is shown as text on screen 35, or in "push"
            // mode it is asked about first and launched through state 36.
            case 34: {
                MenuScreen.urlText = Rect.wapUrl;
                if ("push".equals(Rect.wapType)) {
                    MenuScreen.menuTexts[0] = getLabel(570360332);
                    MenuScreen.yesState = 36;
                    newState = 30;
                    break;
                }
                newState = 35;
                break;
            }
        }
        // Game states hand control to Calc.onEvent and empty the back stack, so no menu entry
        // survives into play.
        if (newState >= 100) {
            MenuScreen.pointer = 0;
            Calc.onEvent(newState);
        }
        else {
            switch (newState) {
                // Loads the startup assets: the renderer gets a new BitmapFont, the loading screen
                // starts and thread 10 runs. Update state 5 waits for that thread to finish.
                case 5: {
                    Calc.renderer = new BitmapFont(2450241863286850052L);
                    MenuScreen.title = Sprite.loadString(570360064);
                    startGame(newState);
                    Rect.startThread(10);
                    break;
                }
                // Prepares the logo intro: two sub-sprites of the logo built with the arguments 30
                // and 39, then the logo itself. The logo is centred, sound 0 starts, and the
                // overlay is hidden.
                case 9: {
                    Calc.visible = false;
                    final int height = MenuScreen.logoSprite.getHeight();
                    (MenuScreen.infoSequence = new Sprite[3])[0] = new Sprite(MenuScreen.logoSprite, 0, 0, 30, height);
                    MenuScreen.infoSequence[1] = new Sprite(MenuScreen.logoSprite, 0, 0, 39, height);
                    MenuScreen.infoSequence[2] = MenuScreen.logoSprite;
                    MenuScreen.sliderIndex = 0;
                    MenuScreen.logoBaseY = (Rect.bufferHeight - height) / 2;
                    MenuScreen.logoX = (Rect.bufferWidth - MenuScreen.logoSprite.getWidth()) / 2;
                    MenuScreen.logoY = MenuScreen.logoBaseY;
                    Sprite.startSound(0, false);
                    break;
                }
                // State 10 steps through those three images on timer 1, beginning with the first.
                case 10: {
                    MenuScreen.sliderIndex = 0;
                    MenuScreen.drawX = MenuScreen.logoX;
                    MenuScreen.drawY = MenuScreen.logoY;
                    Sprite.resetTimers();
                    break;
                }
                // Holds the full logo for up to 800 ms on timer 1, or until a key is held.
                case 11: {
                    MenuScreen.currentSlide = MenuScreen.logoSprite;
                    Sprite.setTimer(1, 800);
                    break;
                }
                // Starts thread 0. Screen 12 shows the logo and the progress bar until that thread
                // ends.
                case 12: {
                    Rect.startThread(0);
                    break;
                }
                // Resets the curtain counter, sets timer 1 to 1000 ms, and switches from sound 0
                // to sound 721486361.
                case 13: {
                    MenuScreen.sliderIndex = 0;
                    Calc.visible = false;
                    Sprite.setTimer(1, 1000);
                    Sprite.stopSound();
                    Sprite.releaseSound(0);
                    Sprite.startSound(721486361, false);
                    break;
                }
                // Shows the slide picked by the redirect step. When that step ran out of slides,
                // newState is already 17, so this case does not run.
                case 14: {
                    if (MenuScreen.currentSlide != null) {
                        Calc.showSprite(MenuScreen.currentSlide);
                        Calc.setBounds(Rect.halfWidth, Rect.halfHeight, 0, 0, 240);
                    }
                    break;
                }
                // Main menu. Rows 0 (key -3) and 4 (key -4) depend on Rect.flags[2] and
                // Rect.flags[0]; row 3 is passed as false and the other rows as true. The back
                // stack is emptied, so this menu is the bottom screen.
                case 18: {
                    final int n = Calc.bitsFromFlags(new boolean[] { Rect.flags[2], true, true, false, Rect.flags[0], true, true, true, true });
                    MenuScreen.formData = Calc.dispatch(0, 0, new Object[] { new int[] { -3, 570360067, 570360073, 570360227, -4, 570360069, 570360070, 570360071, 570360072 }, new int[] { n, n, -2, selectedIndex, scrollIndex }, new int[] { 570360065, 32767 } }, null);
                    createForm(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY);
                    MenuScreen.urlText = null;
                    softKeys = 17;
                    MenuScreen.pointer = 0;
                    break;
                }
                // High-score table, with soft-key mask 2.
                case 20: {
                    Calc.showList(Rect.highScores, getLabel(570360068));
                    Calc.setBounds(Rect.halfWidth, Rect.halfHeight, Rect.bufferWidth * 3 / 4, 0, 176);
                    softKeys = 2;
                    break;
                }
                // Options list, built by showMenu so that its sound and music rows show their
                // current on/off text.
                case 23: {
                    showMenu(-5, selectedIndex);
                    softKeys = 4;
                    break;
                }
                case 25: {
                    Calc.showMessage(getLabel(570360245), getLabel(570360244), null);
                    Calc.setBounds(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY, 0);
                    break;
                }
                case 26: {
                    final String about = Sprite.formatArgs(getLabel(570360341), new String[] { "Deer Hunter 3", Rect.appVersion, getLabel(570360246), getLabel(570360247), getLabel(570360248), "$Name:  $" });
                    Calc.showMessage(about, getLabel(570360071), null);
                    Calc.setBounds(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY, 0);
                    break;
                }
                // Lowers the remaining demo plays in record store 3 by one. playCounted keeps this
                // to once per session.
                case 27: {
                    if (Rect.flags[2] && Rect.demoPlayLimit > 0 && !MenuScreen.playCounted) {
                        Sprite.writeRecordStore(3, 1, new byte[] { (byte)(Rect.demoPlaysLeft - 1) });
                        MenuScreen.playCounted = true;
                    }
                    MenuScreen.pointer = 0;
                    Calc.selected = 0;
                    break;
                }
                // Form with list id -3 and four rows. update handles its choices as screen 29,
                // including resume and reset.
                case 29: {
                    MenuScreen.formData = Calc.dispatch(0, 0, new Object[] { new int[] { 570360250, 570360069, 570360070, 570360251 }, new int[] { 31, 31, -3, selectedIndex, scrollIndex }, new int[] { 570360249, 32767 } }, null);
                    Calc.setBounds(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY, 0);
                    softKeys = 1;
                    break;
                }
                case 30: {
                    // the question text may carry a second line after '|'
                    final String text = MenuScreen.menuTexts[0];
                    String first = text;
                    String second = null;
                    int index;
                    if (text != null && (index = text.indexOf(124)) != -1) {
                        first = text.substring(0, index);
                        second = text.substring(index + 1);
                    }
                    MenuScreen.menuTexts[1] = first;
                    MenuScreen.menuTexts[2] = second;
                    MenuScreen.formData = Calc.dispatch(0, 0, new Object[] { new int[] { 570360331, 570360334 }, new int[] { 3, 3, -6, selectedIndex, 0 }, new int[] { -1, -2 } }, null);
                    createForm(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY);
                    softKeys = 1;
                    break;
                }
                // Demo info text: '|' becomes a line break and the two arguments are the plays
                // left and the time limit in seconds. For example, 300000 ms shows as 300.
                case 31: {
                    final String[] args = { String.valueOf(Rect.demoPlaysLeft), String.valueOf(Rect.demoTimeLimit / 1000) };
                    final String text = Sprite.formatArgs(Sprite.replaceAll(Rect.demoInfoText, "|", "\n"), args);
                    Calc.showMessage(text, null, null);
                    Calc.setBounds(Rect.halfWidth, Rect.halfHeight, 0, 0, 240);
                    softKeys = 1;
                    break;
                }
                // Shows the upgrade message with demoUrl filled into the text. The stack is
                // emptied, so only the select key leaves, going on to 38.
                case 32: {
                    final String text = Sprite.replaceAll(Rect.demoUpgradeUrl, "|", "\n");
                    Calc.showMessage(Sprite.formatArgs(text, new String[] { Rect.demoUrl }), null, null);
                    Calc.setBounds(Rect.halfWidth, Rect.halfHeight, 0, 0, 240);
                    MenuScreen.pointer = 0;
                    softKeys = 17;
                    break;
                }
                case 33: {
                    final String text = Sprite.replaceAll(MenuScreen.pendingText, "|", "\n");
                    Calc.showMessage(text, null, null);
                    Calc.setBounds(Rect.halfWidth, Rect.halfHeight, 0, 0, 240);
                    MenuScreen.pointer = 0;
                    softKeys = 17;
                    break;
                }
                // Fills the address into the text where it has "%0s" and shows it centred.
                case 35: {
                    final String text = Sprite.replaceAll(getLabel(570360336), "|", "\n");
                    Calc.showMessage(Sprite.replaceAll(text, "%0s", MenuScreen.urlText), null, null);
                    Calc.setBounds(Rect.halfWidth, Rect.halfHeight, 0, 0, 240);
                    break;
                }
                // Hides the overlay and empties the stack. State 36 then passes urlText to
                // Rect.launchUrl on the next update and continues to 38.
                case 36:
                case 38: {
                    Calc.visible = false;
                    MenuScreen.pointer = 0;
                    break;
                }
                // Game menu. Rows 1 and 4 need a level index of at least 1 and above 1, and row 6
                // needs at least one entry in either top list; the other rows are always enabled.
                case 40: {
                    final int n6 = Calc.bitsFromFlags(new boolean[] { true, GameState.getLevelIndex() >= 1, true, true, GameState.getLevelIndex() > 1, true, GameState.altTopCount > 0 || GameState.topCount > 0 });
                    MenuScreen.formData = Calc.dispatch(0, 0, new Object[] { new int[] { 570360077, 570360078, 570360079, 570360080, 570360081, 570360082, 570360083 }, new int[] { n6, n6, -8, selectedIndex, scrollIndex }, new int[] { 570360076, 32767 } }, null);
                    createForm(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY);
                    softKeys = 3;
                    break;
                }
                // The first bit mask comes from GameScene.flags and the second from the level
                // index: row 1 from level 1 and row 2 from level 3. update sets Vec2.cellX from
                // the chosen row.
                case 41: {
                    final int n7 = Calc.bitsFromFlags(new boolean[] { true, GameState.getLevelIndex() >= 1, GameState.getLevelIndex() >= 3 });
                    final int n8 = Calc.bitsFromFlags(GameScene.flags);
                    MenuScreen.formData = Calc.dispatch(0, 0, new Object[] { new int[] { 570360088, 570360090, 570360091 }, new int[] { n8, n7, -9, selectedIndex, scrollIndex }, new int[] { 570360089, 32767 } }, null);
                    createForm(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY);
                    softKeys = 3;
                    break;
                }
                // Three rows of six choices each, starting on the saved queue. Only the first
                // pickTier() rows are enabled; for example, tier 2 enables rows 0 and 1.
                case 42: {
                    final int enabled = Calc.bitsFromFlags(new boolean[] { GameScene.pickTier() >= 1, GameScene.pickTier() >= 2, GameScene.pickTier() >= 3 });
                    final int[] array2 = { GameState.modeQueue[0], GameState.modeQueue[1], GameState.modeQueue[2] };
                    final int n4 = Calc.bitsFromFlags(new boolean[] { true, true, true, true, true, true });
                    MenuScreen.formData = Calc.dispatch(1, 0, new Object[] { new int[] { 570360228, 570360228, 570360228 }, new int[] { enabled, enabled, -10, 0, 0 }, new int[] { 570360093, 570360118 }, new int[][] { { 570491362, 570360228, 570491363, 570360229, 570491364, 570360230, 570491365, 570360231, 570491366, 570360232, 570491367, 570360233 }, { 570491362, 570360228, 570491363, 570360229, 570491364, 570360230, 570491365, 570360231, 570491366, 570360232, 570491367, 570360233 }, { 570491362, 570360228, 570491363, 570360229, 570491364, 570360230, 570491365, 570360231, 570491366, 570360232, 570491367, 570360233 } }, new int[] { n4, n4, n4 }, new int[] { array2[0], array2[1], array2[2] }, new int[] { MenuScreen.smallGap } }, null);
                    Calc.setBounds(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY, 0);
                    Calc.showSelected();
                    softKeys = 1;
                    break;
                }
                // Same form shape as 42, with five choices per row. The stored values have 6 taken
                // off so the form sees columns 0 to 4.
                case 43: {
                    final int enabled = Calc.bitsFromFlags(new boolean[] { GameScene.pickTier() >= 1, GameScene.pickTier() >= 2, GameScene.pickTier() >= 3 });
                    final int[] array4 = { GameState.altModeQueue[0] - 6, GameState.altModeQueue[1] - 6, GameState.altModeQueue[2] - 6 };
                    final int n5 = Calc.bitsFromFlags(new boolean[] { true, true, true, true, true });
                    MenuScreen.formData = Calc.dispatch(1, 0, new Object[] { new int[] { 570360100, 570360100, 570360100 }, new int[] { enabled, enabled, -11, 0, 0 }, new int[] { 570360092, 570360118 }, new int[][] { { 570491368, 570360100, 570491369, 570360101, 570491370, 570360102, 570491371, 570360103, 570491372, 570360104 }, { 570491368, 570360100, 570491369, 570360101, 570491370, 570360102, 570491371, 570360103, 570491372, 570360104 }, { 570491368, 570360100, 570491369, 570360101, 570491370, 570360102, 570491371, 570360103, 570491372, 570360104 } }, new int[] { n5, n5, n5 }, new int[] { array4[0], array4[1], array4[2] }, new int[] { MenuScreen.smallGap } }, null);
                    Calc.setBounds(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY, 0);
                    Calc.showSelected();
                    softKeys = 1;
                    break;
                }
                // Upgrade screen. The rows that fit are the space left after four font lines,
                // divided by the row height plus gap. For example, 320 - 48 = 272 and (272 + 4 -
                // 6) / (14 + 4) = 15, capped to 4. On a screen 100 high the same sum gives 2.
                case 44: {
                    Calc.showMessage("", "", null);
                    Calc.setBounds(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY, 0);
                    final int available = Rect.bufferHeight - (Calc.renderer.getHeight() << 2);
                    MenuScreen.visibleCount = Math.min(MenuScreen.maxVisible, (available + MenuScreen.itemGap - 6) / (measureRowHeight() + MenuScreen.itemGap));
                    MenuScreen.scrollTop = 0;
                    Calc.selected = 0;
                    break;
                }
                // Two rows of three choices. Row 0 starts on column 0 when slot 0 is active, and
                // row 1 on column 1 when slot 1 is active; otherwise each starts on column 2.
                case 45: {
                    final int enabled = Calc.bitsFromFlags(new boolean[] { true, true });
                    final int[] current = { Vec2.slotActive[0] ? 0 : 2, Vec2.slotActive[1] ? 1 : 2 };
                    final int choices = Calc.bitsFromFlags(new boolean[] { true, true, true });
                    MenuScreen.formData = Calc.dispatch(1, 0, new Object[] { new int[] { 570360085, 570360085 }, new int[] { enabled, enabled, -13, 0, 0 }, new int[] { 570360084, 32767 }, new int[][] { { 570491376, 570360085, 570491375, 570360086, 570491377, 570360087 }, { 570491376, 570360085, 570491375, 570360086, 570491377, 570360087 } }, new int[] { choices, choices }, new int[] { current[0], current[1] }, new int[] { MenuScreen.smallGap } }, null);
                    Calc.setBounds(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY, 0);
                    Calc.showSelected();
                    break;
                }
                // Builds the statistics text line by line from labels, each with its "%i" replaced
                // by a value. The next-level line is left out at level index 6.
                case 46: {
                    final StringBuffer buffer = new StringBuffer(new StringBuffer().append(Sprite.replaceAll(getLabel(570360264), "%i", getLabel(570360105 + GameState.getLevelIndex()))).append("\n").append(Sprite.replaceAll(getLabel(570360265), "%i", new StringBuffer().append("").append(GameState.experience).toString())).toString());
                    if (GameState.getLevelIndex() != 6) {
                        buffer.append(new StringBuffer().append("\n").append(Sprite.replaceAll(getLabel(570360266), "%i", new StringBuffer().append("").append(GameState.getNextLevelGap()).toString())).toString());
                    }
                    buffer.append("\n");
                    for (int i = 0; i < 4; ++i) {
                        buffer.append(new StringBuffer().append("\n").append(Sprite.replaceAll(getLabel(i + 570360267), "%i", new StringBuffer().append("").append(GameState.getSlotValue(i)).toString())).toString());
                    }
                    // Percentages are shown as whole numbers and are 0 when nothing was fired, so
                    // no division by zero occurs. For example, 40 hits out of 160 shots gives 25.
                    final int fired = GameState.shotsFired;
                    final int hits = GameState.hits;
                    final int perfect = GameState.streak;
                    buffer.append(new StringBuffer().append("\n")
                            .append(Sprite.replaceAll(getLabel(570360271), "%i", new StringBuffer().append("").append(fired).toString()))
                            .append("\n")
                            .append(Sprite.replaceAll(getLabel(570360272), "%i", new StringBuffer().append("").append(hits).toString()))
                            .append("\n")
                            .append(Sprite.replaceAll(getLabel(570360273), "%i", new StringBuffer().append("").append(perfect).toString()))
                            .append("\n")
                            .append(Sprite.replaceAll(getLabel(570360274), "%i", new StringBuffer().append("").append(fired == 0 ? 0 : hits * 100 / fired).toString()))
                            .append("\n")
                            .append(Sprite.replaceAll(getLabel(570360275), "%i", new StringBuffer().append("").append(fired == 0 ? 0 : perfect * 100 / fired).toString()))
                            .append("\n")
                            .append(Sprite.replaceAll(getLabel(570360276), "%i", new StringBuffer().append("").append(GameState.multiplier / 1000).toString())).append("\n").toString());
                    Calc.showMessage(buffer.toString(), getLabel(570360263), null);
                    Calc.setBounds(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY, 0);
                    break;
                }
                // Lets the player pick one of the two top lists. Each row is enabled only when its
                // list has entries.
                case 47: {
                    final int enabled = Calc.bitsFromFlags(new boolean[] { GameState.topCount > 0, GameState.altTopCount > 0 });
                    MenuScreen.formData = Calc.dispatch(0, 0, new Object[] { new int[] { 570360146, 570360147 }, new int[] { enabled, enabled, -18, selectedIndex, scrollIndex }, new int[] { 570360138, 32767 } }, null);
                    createForm(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY);
                    softKeys = 1;
                    break;
                }
                // Starts the loading screen and thread 7 for the page viewer. update clears the
                // loading flag once loadDone is set.
                case 48:
                case 49: {
                    startGame(newState);
                    Rect.startThread(7);
                    if (newState == 48) {
                        softKeys = 2;
                        break;
                    }
                    softKeys = 1;
                    break;
                }
                // Level select starts on the level after the highest one reached, at most 12. The
                // clamped value is then made zero-based for the form, so maxLevel 3 starts on
                // index 3.
                case 50: {
                    Vec2.newGame();
                    Vec2.loadSettings();
                    if (Vec2.maxLevel == 12) {
                        Vec2.stage = 12;
                    }
                    else {
                        Vec2.stage = (byte)(Vec2.maxLevel + 1);
                    }
                    int level = Vec2.stage;
                    if (level < 1) {
                        level = 1;
                    }
                    if (level > 12) {
                        level = 12;
                    }
                    --level;
                    final int enabled = Calc.bitsFromFlags(new boolean[] { true });
                    // without the demo restriction every reached level is selectable
                    final int fullAccess = Rect.flags[2] && 0 != Rect.demoLevels ? 0 : 1;
                    // Level i can be chosen when i <= maxLevel + 1, and in demo mode also when i
                    // <= demoLevels. For example, maxLevel 3 with demoLevels 2 unlocks levels 1
                    // and 2, but not 3 and 4.
                    final int unlocked = Calc.bitsFromFlags(new boolean[] {
                            1 <= Vec2.maxLevel + 1 && (fullAccess != 0 || 1 <= Rect.demoLevels),
                            2 <= Vec2.maxLevel + 1 && (fullAccess != 0 || 2 <= Rect.demoLevels),
                            3 <= Vec2.maxLevel + 1 && (fullAccess != 0 || 3 <= Rect.demoLevels),
                            4 <= Vec2.maxLevel + 1 && (fullAccess != 0 || 4 <= Rect.demoLevels),
                            5 <= Vec2.maxLevel + 1 && (fullAccess != 0 || 5 <= Rect.demoLevels),
                            6 <= Vec2.maxLevel + 1 && (fullAccess != 0 || 6 <= Rect.demoLevels),
                            7 <= Vec2.maxLevel + 1 && (fullAccess != 0 || 7 <= Rect.demoLevels),
                            8 <= Vec2.maxLevel + 1 && (fullAccess != 0 || 8 <= Rect.demoLevels),
                            9 <= Vec2.maxLevel + 1 && (fullAccess != 0 || 9 <= Rect.demoLevels),
                            10 <= Vec2.maxLevel + 1 && (fullAccess != 0 || 10 <= Rect.demoLevels),
                            11 <= Vec2.maxLevel + 1 && (fullAccess != 0 || 11 <= Rect.demoLevels),
                            12 <= Vec2.maxLevel + 1 && (fullAccess != 0 || 12 <= Rect.demoLevels) });
                    // Single row whose choice table holds 0 at every even slot, so resolveData
                    // builds no sprites for it; only the labels at odd slots are used.
                    MenuScreen.formData = Calc.dispatch(1, 0, new Object[] { new int[] { 570360194 }, new int[] { enabled, enabled, -16, 0, 0 }, new int[] { 570360073, 570360185 }, new int[][] { { 0, 570360194, 0, 570360195, 0, 570360196, 0, 570360197, 0, 570360198, 0, 570360199, 0, 570360200, 0, 570360201 } }, new int[] { unlocked }, new int[] { level }, new int[] { MenuScreen.centerX } }, null);
                    Calc.setBounds(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY, 0);
                    showPageHint();
                    softKeys = 1;
                    break;
                }
                // Shows the info text for the keys chosen in update before this state was
                // requested.
                case 52: {
                    Calc.showMessage(getLabel(MenuScreen.infoTitleKey), getLabel(MenuScreen.infoTextKey), null);
                    Calc.setBounds(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY, 0);
                    softKeys = 1;
                    break;
                }
                // Starts the loading screen and thread 9. update returns to the main menu once
                // loadDone is set.
                case 53: {
                    startGame(newState);
                    Rect.startThread(9);
                    break;
                }
                case 54: {
                    Calc.showMessage(Rect.demoUnavailableText, null, null);
                    Calc.setBounds(Rect.halfWidth, Rect.halfHeight, 0, 0, 240);
                    break;
                }
            }
            // Adds soft-key bit 2 whenever there is an entry to pop, except while the loading
            // screen is up.
            if (MenuScreen.pointer > 0 && !MenuScreen.loading) {
                softKeys |= 2;
            }
            // During an exit flow, only soft-key bit 1 is offered, whatever the screen set.
            if (MenuScreen.exiting) {
                softKeys = 1;
            }
            Calc.setLabels(softKeys);
            Calc.layoutDirty = true;
        }
        // A target still equal to 1 at this point, as after a reset by state 24, is resolved by
        // calling this method again to pop the stack.
        if (newState == 1) {
            runStateAction(newState);
            return;
        }
        MenuScreen.state = newState;
    }
    
    /**
     * Per-frame step, where n is the elapsed milliseconds. It works out at most one target state
     * (pressedId) from the back key, the select key on the current form, timers and loader status.
     * It then calls runStateAction once, ticks the form and Calc, and refreshes selection hints.
     */
    public static void update(final int n) {
        // Adds one loading dot every 200 ms, wrapping after three. For example, 50 ms frames add a
        // dot every four frames.
        if (MenuScreen.loading && (MenuScreen.dotTicks += n) >= 200) {
            MenuScreen.dotTicks = 0;
            MenuScreen.dotCount = (MenuScreen.dotCount + 1) % 4;
        }
        final boolean keyHeld = Calc.heldKeys != 0;
        final int menuMode = Calc.menuMode;
        final boolean wasHeld = Calc.wasHeld(8388608);
        final boolean wasHeld2 = Calc.wasHeld(16777216);
        int pressedId = 0;
        MenuScreen.drawX = MenuScreen.logoX;
        MenuScreen.drawY = MenuScreen.logoY;
        // Game states: the label shrinks one step every 500 ms (not in 103 or 104), the demo clock
        // runs, and otherwise Calc.nextState gives the target.
        if (MenuScreen.state >= 100) {
            if (Calc.labelHeight > 0 && !MenuScreen.loading && MenuScreen.state != 104 && MenuScreen.state != 103 && (MenuScreen.frameTicks += n) > 500) {
                MenuScreen.frameTicks -= 500;
                --Calc.labelHeight;
                if (Vec2.gameEnded && GameScene.wasDrawn) {
                    GameScene.needsRedraw = true;
                }
            }
            if (Rect.flags[2] && !MenuScreen.loading) {
                Rect.playTime += n;
                // When the demo time limit runs out, the expiry message replaces the next state.
                // Calc.nextState is then skipped for this frame.
                if (Rect.demoTimeLimit > 0 && Rect.playTime > Rect.demoTimeLimit) {
                    MenuScreen.pendingText = Rect.demoTimeExpPrompt;
                    pressedId = 33;
                }
            }
            if (pressedId != 33) {
                pressedId = Calc.nextState(n);
            }
        }
        else {
            // The first checked key pops the stack when it holds entries. With nothing to pop, it
            // raises the exit question on the main menu or closes demo screens 32 and 33 to 38.
            if (wasHeld) {
                if (MenuScreen.pointer > 0) {
                    pressedId = 1;
                }
                else if (MenuScreen.state == 18) {
                    MenuScreen.menuTexts[0] = getLabel(570360253);
                    if (Rect.flags[2]) {
                        MenuScreen.yesState = 32;
                    }
                    else {
                        MenuScreen.yesState = 38;
                    }
                    pressedId = 30;
                    pushState();
                }
                else if (MenuScreen.state == 33 || MenuScreen.state == 32) {
                    pressedId = 38;
                }
            }
            // The key of the selected row is formData[0][row], where row comes from
            // formData[1][3]. Each state below maps that key to a target state or to an action
            // done in place.
            if (wasHeld2 && MenuScreen.formData != null) {
                final int n2 = ((int[])(Object)MenuScreen.formData[1])[3];
                final int pressedId2 = ((int[])(Object)MenuScreen.formData[0])[n2];
                switch (MenuScreen.state) {
                    // The main menu stops the menu music before acting on any row.
                    case 18: {
                        Sprite.stopSound();
                        Sprite.releaseSound(721486361);
                        if (pressedId2 == 570360067) {
                            if (Rect.flags[2]) {
                                pressedId = 54;
                                break;
                            }
                            Vec2.newGame();
                            Vec2.loadProgress();
                            // A new game loads saved progress and cuts one of three equal strips
                            // from activeForm for screen 40. For example, a 90-pixel image gives
                            // 30-pixel cells.
                            final int cellHeight = MenuScreen.activeForm.getHeight() / 3;
                            final int cellWidth = MenuScreen.activeForm.getWidth();
                            MenuScreen.cellSprite = Calc.createCell(MenuScreen.activeForm, 0, Vec2.cellY, cellWidth, cellHeight);
                            pressedId = 40;
                            break;
                        }
                        // The play row checks the demo play limit the same way as redirect step
                        // 27: expiry text, demo info screen, or level select when not in demo
                        // mode.
                        if (pressedId2 == 570360073) {
                            if (Rect.flags[2]) {
                                if (Rect.demoPlayLimit != 0 && Rect.demoPlaysLeft <= 0) {
                                    MenuScreen.pendingText = Rect.demoPlayExp;
                                    pressedId = 33;
                                    break;
                                }
                                pressedId = 31;
                                break;
                            }
                            pressedId = 50;
                            break;
                        }
                        // Key 570360227 matches no branch here, so choosing it leaves pressedId at
                        // 0. Any key not listed falls through to the exit question.
                        if (pressedId2 != 570360227) {
                            if (pressedId2 == 570360069) {
                                pressedId = 23;
                                break;
                            }
                            if (pressedId2 == 570360070) {
                                pressedId = 25;
                                break;
                            }
                            if (pressedId2 == 570360071) {
                                pressedId = 26;
                                break;
                            }
                            if (pressedId2 == -4) {
                                pressedId = 34;
                                break;
                            }
                            if (Rect.flags[2] && pressedId2 == -3) {
                                MenuScreen.returnState = 1;
                                pressedId = 32;
                                break;
                            }
                            MenuScreen.menuTexts[0] = getLabel(570360253);
                            if (Rect.flags[2]) {
                                MenuScreen.yesState = 32;
                            }
                            else {
                                MenuScreen.yesState = 38;
                            }
                            pressedId = 30;
                        }
                        break;
                    }
                    // Options: the reset row asks first and, on yes, goes to 24. The sound row
                    // flips the sound flag and clears music, then stops sound or starts sound
                    // 721486338.
                    case 23: {
                        if (pressedId2 == 570360074) {
                            MenuScreen.menuTexts[0] = getLabel(570360075);
                            MenuScreen.yesState = 24;
                            pressedId = 30;
                            break;
                        }
                        if (pressedId2 == 570360240) {
                            final boolean soundEnabled = Sprite.soundEnabled;
                            Sprite.soundEnabled = !soundEnabled;
                            Sprite.musicEnabled = false;
                            if (soundEnabled) {
                                Sprite.stopSound();
                            }
                            else {
                                Sprite.startSound(721486338, false);
                            }
                        }
                        // Rebuilding the form keeps the same row and refreshes the on/off text
                        // that resolveData reads from the sound flags.
                        showMenu(-5, n2);
                        break;
                    }
                    // Choosing the row with key 570360251 raises the reset question; on yes it
                    // goes to 53 and clears Vec2.gameEnded. Any other unmatched row resumes game
                    // state 101 and requests a full redraw.
                    case 29: {
                        if (pressedId2 == 570360070) {
                            pressedId = 25;
                        }
                        else if (pressedId2 == 570360069) {
                            pressedId = 23;
                        }
                        else if (pressedId2 == 570360251) {
                            MenuScreen.menuTexts[0] = getLabel(570360252);
                            MenuScreen.resetPending = true;
                            MenuScreen.yesState = 53;
                            pressedId = 30;
                        }
                        else {
                            // With the game ended, the stack is popped first and resumed is set
                            // for the rest of this update.
                            if (Vec2.gameEnded) {
                                runStateAction(1);
                                MenuScreen.resumed = true;
                            }
                            else {
                                Calc.visible = false;
                                Vec2.needsUpdate = true;
                            }
                            GameScene.fullRedraw = true;
                            pressedId = 101;
                        }
                        Calc.clearPressed();
                        break;
                    }
                    // The first row sets Vec2.stage to 0 and starts loading toward game state 106.
                    // The other rows open their sub-screens.
                    case 40: {
                        if (pressedId2 == 570360077) {
                            startGame(0);
                            Vec2.stage = 0;
                            pressedId = 106;
                            break;
                        }
                        if (pressedId2 == 570360078) {
                            pressedId = 41;
                            break;
                        }
                        if (pressedId2 == 570360079) {
                            pressedId = 42;
                            break;
                        }
                        if (pressedId2 == 570360080) {
                            pressedId = 44;
                            break;
                        }
                        if (pressedId2 == 570360081) {
                            pressedId = 45;
                            break;
                        }
                        if (pressedId2 == 570360082) {
                            pressedId = 46;
                            break;
                        }
                        if (pressedId2 == 570360083) {
                            pressedId = 47;
                        }
                        break;
                    }
                    // Changes Vec2.cellX in place without leaving the screen.
                    case 41: {
                        if (pressedId2 == 570360091) {
                            Vec2.cellX = 2;
                            break;
                        }
                        if (pressedId2 == 570360090) {
                            Vec2.cellX = 1;
                            break;
                        }
                        if (pressedId2 == 570360088) {
                            Vec2.cellX = 0;
                        }
                        break;
                    }
                    // After the first option screen comes the second. Because of the push below,
                    // both screens are on the stack.
                    case 42: {
                        pressedId = 43;
                        break;
                    }
                    // Two pops: the first leaves 43 (committing its queue) and restores 42, and
                    // the second leaves 42 (committing its queue) and restores the screen below.
                    // So both sets of choices are saved through their leaving actions.
                    case 43: {
                        runStateAction(1);
                        runStateAction(1);
                        break;
                    }
                    case 47: {
                        if (pressedId2 == 570360146) {
                            MenuScreen.selectedOption = 0;
                            pressedId = 48;
                            break;
                        }
                        if (pressedId2 == 570360147) {
                            MenuScreen.selectedOption = 1;
                            pressedId = 48;
                        }
                        break;
                    }
                    case 49: {
                        pressedId = 104;
                        break;
                    }
                    // Counts the demo play if that has not happened yet, then converts the
                    // zero-based grid value into a one-based Vec2.stage before loading toward
                    // state 106.
                    case 50: {
                        if (Rect.flags[2] && Rect.demoPlayLimit > 0 && !MenuScreen.playCounted) {
                            Sprite.writeRecordStore(3, 1, new byte[] { (byte)(Rect.demoPlaysLeft - 1) });
                            MenuScreen.playCounted = true;
                        }
                        Vec2.stage = (byte)(Calc.gridRows[Calc.selected][Calc.getSelectedIndex()] + 1);
                        startGame(0);
                        pressedId = 106;
                        break;
                    }
                    case 52: {
                        runStateAction(1);
                        break;
                    }
                }
                // Any new target from a form choice first records the current screen with its row
                // and scroll, so going back restores them.
                if (pressedId != 0) {
                    pushState();
                }
                // These results come after the push above, so the question and message screens
                // themselves are never pushed; back from the next screen skips them.
                switch (MenuScreen.state) {
                    case 30: {
                        // Only the key checked here counts as yes. Going on to 32 from a question
                        // marks an exit flow.
                        if ((pressedId = (pressedId2 == 570360334 ? MenuScreen.yesState : MenuScreen.nextState)) == 32) {
                            MenuScreen.exiting = true;
                        }
                        // Going to the main menu or to 53 from the question resets the game data
                        // through Vec2.resetAll.
                        if (pressedId == 18 || 53 == pressedId) {
                            Vec2.resetAll();
                        }
                        MenuScreen.confirmed = (pressedId2 == 570360334);
                        if (MenuScreen.resetPending && MenuScreen.confirmed) {
                            Vec2.gameEnded = false;
                            MenuScreen.resetPending = false;
                        }
                        break;
                    }
                    case 31: {
                        pressedId = 50;
                        break;
                    }
                    case 32: {
                        pressedId = 38;
                        break;
                    }
                    // Leaving the expiry message shows the upgrade screen, which is set to
                    // continue to 38.
                    case 33: {
                        MenuScreen.returnState = 38;
                        pressedId = 32;
                        break;
                    }
                }
            }
            // Repeats the step for screen 33 without needing a form, because the block above runs
            // only when formData is set.
            if (wasHeld2 && MenuScreen.state == 33) {
                MenuScreen.returnState = 38;
                pressedId = 32;
            }
            // Automatic transitions that need no row choice: start-up steps, timers, loader
            // threads and states that pass straight through.
            switch (MenuScreen.state) {
                case 2: {
                    MenuScreen.state = 3;
                    break;
                }
                // Loads headers, settings and saved state, sizes the buffer to the canvas, and
                // installs the first renderer. The order matters because the buffer size must be
                // known before later layout.
                case 3: {
                    Sprite.loadHeaders();
                    Rect.loadConfig(false);
                    Rect.resizeBuffer(((Displayable)Rect.canvas).getWidth(), ((Displayable)Rect.canvas).getHeight());
                    Rect.loadState();
                    Calc.setMode(0);
                    Calc.renderer = new BitmapFont(-65528L);
                    pressedId = 5;
                    break;
                }
                // Waits for loader thread 10 to finish, then ends the loading screen and asks the
                // sound question.
                case 5: {
                    if (Rect.threads[10] == null) {
                        MenuScreen.loading = false;
                        pressedId = 6;
                    }
                    break;
                }
                // Both answers of the sound question end here. A yes turns sound on and music off;
                // a no turns sound off.
                case 7:
                case 8: {
                    Sprite.soundEnabled = MenuScreen.confirmed;
                    if (MenuScreen.confirmed) {
                        Sprite.musicEnabled = false;
                    }
                    pressedId = 9;
                    break;
                }
                case 9: {
                    pressedId = 10;
                    break;
                }
                // Any held key skips the intro. Otherwise each tick of timer 1 shows the next logo
                // step, and 11 follows after the last one.
                case 10: {
                    if (keyHeld) {
                        pressedId = 12;
                        break;
                    }
                    if (Sprite.tickTimer(1, n)) {
                        ++MenuScreen.sliderIndex;
                    }
                    if (MenuScreen.sliderIndex < MenuScreen.infoSequence.length) {
                        MenuScreen.currentSlide = MenuScreen.infoSequence[MenuScreen.sliderIndex];
                        break;
                    }
                    pressedId = 11;
                    break;
                }
                // Stays on the full logo until a key is held or timer 1 fires.
                case 11: {
                    if (!keyHeld && !Sprite.tickTimer(1, n)) {
                        break;
                    }
                    pressedId = 12;
                    break;
                }
                // Shows percent progress while thread 0 runs. For example, loadedCount 1 with
                // loadProgress 0 and totalCount 1 gives 100 / 2 = 50. It sets 100 once the thread
                // ends.
                case 12: {
                    if (Rect.threads[0] == null) {
                        Calc.progress = 100;
                        pressedId = 13;
                        break;
                    }
                    Calc.progress = (MenuScreen.loadedCount + Sprite.loadProgress) * 100 / (MenuScreen.totalCount + 1);
                    break;
                }
                // While waiting, elapsed milliseconds accumulate in sliderIndex for the curtain.
                // When the wait ends, the logo is released and the slides begin.
                case 13: {
                    if (!keyHeld && !Sprite.tickTimer(1, n)) {
                        MenuScreen.sliderIndex += n;
                        break;
                    }
                    MenuScreen.logoSprite = null;
                    pressedId = 14;
                    break;
                }
                // The next slide is requested only while Calc.menuMode is 7.
                case 14: {
                    if (menuMode == 7) {
                        pressedId = 14;
                    }
                    break;
                }
                case 17: {
                    pressedId = 18;
                    break;
                }
                // Stops sound and starts play by going to game state 100.
                case 27: {
                    Sprite.stopSound();
                    pressedId = 100;
                    break;
                }
                case 28: {
                    pressedId = 20;
                    break;
                }
                case 36: {
                    Rect.launchUrl = MenuScreen.urlText;
                    pressedId = 38;
                    break;
                }
                // Once the loader reports done, the loading screen closes and the main menu opens.
                case 53: {
                    if (MenuScreen.loadDone) {
                        MenuScreen.loading = false;
                        pressedId = 18;
                    }
                    break;
                }
            }
        }
        // On the page viewers, the loading screen closes once loadDone is set, and the left and
        // right keys change the page within 0..pageCount-1.
        if (48 == MenuScreen.state || 49 == MenuScreen.state) {
            if (MenuScreen.loading && MenuScreen.loadDone) {
                MenuScreen.loading = false;
            }
            final boolean check = Calc.wasHeld(64);
            final boolean check2 = Calc.wasHeld(32);
            if (check && 0 < MenuScreen.pageIndex) {
                --MenuScreen.pageIndex;
            }
            if (check2 && MenuScreen.pageIndex < MenuScreen.pageCount - 1) {
                ++MenuScreen.pageIndex;
            }
        }
        // Upgrade screen navigation. Up and down wrap over the four rows; for example, up from row
        // 0 gives (0 + 3) % 4 = 3. The scroll then keeps the row in view: with 3 visible rows, row
        // 3 sets scrollTop to 3 - 3 + 1 = 1.
        if (44 == MenuScreen.state) {
            final boolean check3 = Calc.wasHeld(256);
            final boolean check4 = Calc.wasHeld(128);
            final boolean check5 = Calc.wasHeld(64);
            final boolean check6 = Calc.wasHeld(32);
            if (check3) {
                Calc.selected = (Calc.selected + 4 - 1) % 4;
            }
            if (check4) {
                Calc.selected = (Calc.selected + 1) % 4;
            }
            if (Calc.selected < MenuScreen.scrollTop) {
                MenuScreen.scrollTop = Calc.selected;
            }
            else if (Calc.selected >= MenuScreen.scrollTop + MenuScreen.visibleCount) {
                MenuScreen.scrollTop = Calc.selected - MenuScreen.visibleCount + 1;
            }
            // Left lowers the row's level by 102 and clamps it at 0. For example, 50 gives -52,
            // which is clamped to 0.
            if (check5 && 0 != GameState.slotLevels[Calc.selected]) {
                final int[] slotLevels = GameState.slotLevels;
                final int selected = Calc.selected;
                slotLevels[selected] -= 102;
                if (GameState.slotLevels[Calc.selected] < 0) {
                    GameState.slotLevels[Calc.selected] = 0;
                }
            }
            // Right adds 102 only when Vec2.getCost() is not 0 and the stat is below the cap for
            // the current level index. The result is clamped to 1020, which is ten steps of 102.
            if (check6 && 0 != Vec2.getCost() && Vec2.getStat((byte)Calc.selected) < Vec2.SPEED_TABLE[GameState.getLevelIndex()]) {
                final int[] slotLevels2 = GameState.slotLevels;
                final int selected2 = Calc.selected;
                slotLevels2[selected2] += 102;
                if (GameState.slotLevels[Calc.selected] > 1020) {
                    GameState.slotLevels[Calc.selected] = 1020;
                }
            }
        }
        // The info key on screens 42 to 44 picks text and title keys offset by the focused column
        // or row. It pushes the screen and opens info screen 52, whose select key pops back.
        if (Calc.wasHeld(1048576) && (42 == MenuScreen.state || 43 == MenuScreen.state || 44 == MenuScreen.state)) {
            switch (MenuScreen.state) {
                case 42: {
                    final int column = Calc.selectedCol[Calc.selected];
                    MenuScreen.infoTextKey = column + 570360094;
                    MenuScreen.infoTitleKey = column + 570360127;
                    break;
                }
                case 43: {
                    final int column = Calc.selectedCol[Calc.selected];
                    MenuScreen.infoTextKey = column + 570360100;
                    MenuScreen.infoTitleKey = column + 570360133;
                    break;
                }
                case 44: {
                    final int selected = Calc.selected;
                    MenuScreen.infoTextKey = selected + 570360119;
                    MenuScreen.infoTitleKey = selected + 570360123;
                    break;
                }
                default: {
                    MenuScreen.infoTextKey = 570360244;
                    MenuScreen.infoTitleKey = 0;
                    break;
                }
            }
            pressedId = 52;
            pushState();
        }
        // Only one transition per frame: the last target set above wins.
        if (pressedId != 0) {
            runStateAction(pressedId);
        }
        // Passes the elapsed time to the active form through dispatch operation 3.
        if (MenuScreen.formData != null) {
            Calc.dispatch(0, 3, new Object[] { new int[] { n } }, MenuScreen.formData);
        }
        Calc.update2(n);
        MenuScreen.resumed = false;
        // After Calc.update2, a changed selection refreshes the level hint on 50 or the selected
        // choice on 42, 43 and 45.
        if (50 == MenuScreen.state && Calc.selectionChanged) {
            showPageHint();
        }
        if ((42 == MenuScreen.state || 43 == MenuScreen.state || 45 == MenuScreen.state) && Calc.selectionChanged) {
            Calc.showSelected();
        }
    }
    
    /**
     * Draws the loading screen alone when it is up. Otherwise it draws the background for the
     * current state, then Calc's layer (except on 44), then the form, then state-specific extras
     * for 40, 44, 48 and 49.
     */
    public static void render(final Graphics graphics) {
        if (MenuScreen.loading) {
            Sprite.fillScreen(graphics, 0);
            final StringBuffer sb = new StringBuffer(MenuScreen.title);
            // The width is measured before the dots are added, so the text starts at the same x as
            // the dots appear.
            final int charsWidth = Calc.renderer.charsWidth(sb.toString().toCharArray());
            for (int i = 0; i < MenuScreen.dotCount; ++i) {
                sb.append('.');
            }
            Calc.renderer.drawString(graphics, sb.toString(), Rect.bufferWidth - charsWidth >> 1, Rect.bufferHeight >> 1, 6);
            return;
        }
        if (MenuScreen.state >= 100) {
            Calc.paintBackground(graphics);
        }
        else {
            switch (MenuScreen.state) {
                // Early start-up states only clear the screen to black and set white as the
                // colour.
                case 2:
                case 3:
                case 5: {
                    Sprite.resetClip(graphics);
                    Sprite.fillScreen(graphics, 0);
                    graphics.setColor(16777215);
                    break;
                }
                // Intro steps draw the current logo step at drawX and drawY when one is set.
                case 9:
                case 10:
                case 11: {
                    Rect.needsInit = true;
                    if (MenuScreen.currentSlide != null) {
                        MenuScreen.currentSlide.drawFrame(graphics, MenuScreen.drawX, MenuScreen.drawY);
                        break;
                    }
                    break;
                }
                // Logo with the loading title below it, drawn with a colour from Calc.rangeInt
                // over 0 to 16777215, the full 24-bit RGB range.
                case 12: {
                    Rect.needsInit = true;
                    MenuScreen.logoSprite.drawFrame(graphics, MenuScreen.logoX, MenuScreen.logoY);
                    graphics.setColor(Calc.rangeInt(0, 16777215));
                    graphics.drawString(Sprite.loadString(570360064), Rect.halfWidth, MenuScreen.logoY + MenuScreen.logoSprite.getHeight() + 5, 17);
                    break;
                }
                // Draws 10 bands of black lines over the logo, each n lines thick, to hide it as
                // time passes.
                case 13: {
                    Rect.needsInit = true;
                    graphics.setColor(0);
                    MenuScreen.logoSprite.drawFrame(graphics, MenuScreen.logoX, MenuScreen.logoY);
                    // The thickness grows with the elapsed milliseconds in sliderIndex. For
                    // example, a logo 60 high after 750 ms gives 60 * 750 * 4 / 1000 / 10 / 3 + 1
                    // = 7 lines per band, more than the 6-pixel spacing of the bands.
                    final int n = (MenuScreen.logoSprite.getHeight() * MenuScreen.sliderIndex << 2) / 1000 / 10 / 3 + 1;
                    for (int i = 0; i < 10; ++i) {
                        final int width = MenuScreen.logoSprite.getWidth();
                        final int y1 = MenuScreen.drawY + MenuScreen.logoSprite.getHeight() * i / 10;
                        for (int j = 0; j < n; ++j) {
                            graphics.drawLine(MenuScreen.drawX, y1 + j, MenuScreen.drawX + width, y1 + j);
                        }
                    }
                    break;
                }
            }
        }
        if (44 != MenuScreen.state) {
            Calc.paint2(graphics);
        }
        if (MenuScreen.formData != null) {
            Calc.dispatch(0, 2, new Object[] { graphics }, MenuScreen.formData);
        }
        switch (MenuScreen.state) {
            // Draws the cell cut from activeForm at listTop + 100, halfway down the first row.
            case 40: {
                graphics.setClip(0, 0, Rect.bufferWidth, Rect.bufferHeight);
                MenuScreen.cellSprite.drawAnchored(graphics, MenuScreen.listTop + 100, MenuScreen.rowHeight >> 1, 6);
                break;
            }
            // Upgrade screen: four centred text lines, then one bar per visible row. Each bar is a
            // row label, the row's stat, and the cap for the current level. Bars are stacked by
            // row height plus itemGap.
            case 44: {
                final int n2 = Rect.bufferWidth >> 1;
                Sprite.resetClip(graphics);
                Calc.paintClippedCopy(graphics, Rect.bufferWidth, Rect.bufferHeight);
                Calc.renderer.drawString(graphics, getLabel(570360112), n2, 2, 17);
                int n5 = 2 + Calc.renderer.getHeight();
                Calc.renderer.drawString(graphics, getLabel(570360105 + GameState.getLevelIndex()), n2, n5, 17);
                n5 += Calc.renderer.getHeight();
                final StringBuffer sb = new StringBuffer(Sprite.replaceAll(getLabel(570360113), "%i", new StringBuffer().append("").append(Vec2.getCost()).toString()));
                Calc.renderer.drawString(graphics, sb.toString(), n2, n5, 17);
                n5 += Calc.renderer.getHeight();
                Calc.renderer.drawString(graphics, getLabel(570360118), n2, n5, 17);
                final int n6 = n5 + Calc.renderer.getHeight();
                final int n7 = Vec2.SPEED_TABLE[GameState.getLevelIndex()];
                final int itemPanelHeight = MenuScreen.itemPanelHeight;
                // Bars are centred: with a buffer 240 wide and a panel of 168, x is (240 - 168) >>
                // 1 = 36.
                final int n8 = Rect.bufferWidth - MenuScreen.itemPanelHeight >> 1;
                int n9 = n6;
                final int n10 = measureRowHeight();
                final boolean b2 = 0 != Vec2.getCost();
                n9 += 3;
                if (0 != MenuScreen.scrollTop) {
                    Calc.paintUpArrow(graphics, n8 + (itemPanelHeight >> 1), n9);
                }
                for (int i = MenuScreen.scrollTop; i < MenuScreen.scrollTop + MenuScreen.visibleCount; ++i) {
                    Calc.paintBar(graphics, n8, n9, MenuScreen.itemPanelHeight, n10, i + 570360114, Vec2.getStat((byte)i), n7, i, b2);
                    n9 += n10 + MenuScreen.itemGap;
                }
                // A down arrow appears when rows remain below the window. For example, 2 visible
                // rows from the top leave 2 of 4 rows hidden.
                if (MenuScreen.scrollTop + MenuScreen.visibleCount < MenuScreen.maxVisible) {
                    Calc.paintDownArrow(graphics, n8 + (itemPanelHeight >> 1), n9 - MenuScreen.itemGap);
                    break;
                }
                break;
            }
            // Page viewer: a fixed heading, the name, and up to three optional or formatted lines
            // from the current page. Arrows show whether earlier or later pages exist.
            case 48:
            case 49: {
                graphics.setClip(0, 0, Rect.bufferWidth, Rect.bufferHeight);
                Calc.paintClipped(graphics, Rect.bufferWidth, Rect.bufferHeight);
                final Object[] array = MenuScreen.pages[MenuScreen.pageIndex];
                final int n12 = Rect.bufferWidth >> 1;
                Calc.renderer.drawString(graphics, getLabel(570360083), n12, 2, 17);
                int n14 = 2 + (Calc.renderer.getHeight() << 1);
                int nameKey;
                // Screen 49 looks up the name through Unit.getNameKey. Screen 48 adds the page's
                // index to a base key.
                if (49 == MenuScreen.state) {
                    nameKey = Unit.getNameKey(((byte[])(Object)array[0])[0]);
                }
                else {
                    nameKey = 570360139 + ((byte[])(Object)array[0])[0];
                }
                Calc.renderer.drawString(graphics, getLabel(nameKey), n12, n14, 17);
                n14 += Calc.renderer.getHeight();
                // The first value's line is drawn only when that value is not 0, and the flag line
                // only when the flag is set. Later lines move up to fill the gap.
                if (0 != ((int[])(Object)array[1])[0]) {
                    final StringBuffer sb2 = new StringBuffer(Sprite.replaceAll(getLabel(570360182), "%i", new StringBuffer().append("").append(((int[])(Object)array[1])[0]).toString()));
                    Calc.renderer.drawString(graphics, sb2.toString(), n12, n14, 17);
                    n14 += Calc.renderer.getHeight();
                }
                final StringBuffer sb3 = new StringBuffer(Sprite.replaceAll(getLabel(570360180), "%i", new StringBuffer().append("").append(((int[])(Object)array[1])[1]).toString()));
                Calc.renderer.drawString(graphics, sb3.toString(), n12, n14, 17);
                n14 += Calc.renderer.getHeight();
                if (((boolean[])(Object)array[2])[0]) {
                    Calc.renderer.drawString(graphics, getLabel(570360181), n12, n14, 17);
                    n14 += Calc.renderer.getHeight();
                }
                final StringBuffer sb4 = new StringBuffer(Sprite.replaceAll(getLabel(570360183), "%i", new StringBuffer().append("").append(((int[])(Object)array[1])[2]).toString()));
                Calc.renderer.drawString(graphics, sb4.toString(), n12, n14, 17);
                if (MenuScreen.pageIndex > 0) {
                    Calc.drawArrow(graphics, (byte)3, 0, (Rect.bufferHeight >> 1) - 1);
                }
                if (MenuScreen.pageIndex < MenuScreen.pageCount - 1) {
                    Calc.drawArrow(graphics, (byte)4, Rect.bufferWidth - 3, (Rect.bufferHeight >> 1) - 2);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Packs the current state with the form's row and scroll. For example, state 18, row 2 and
     * scroll 1 become 18 | 2 << 16 | 1 << 24 = 16908306. Nothing is pushed when no form is active.
     */
    public static void pushState() {
        if (MenuScreen.formData != null) {
            MenuScreen.stateStack[MenuScreen.pointer++] = (MenuScreen.state | (((int[])(Object)MenuScreen.formData[1])[3] << 16 | ((int[])(Object)MenuScreen.formData[1])[4] << 24));
        }
    }
    
    /**
     * Loader run before the intro. It sets the soft-key label texts on Calc, bulk-loads the
     * resources listed in an int array, and keeps the logo while removing its cached bytes. It
     * also preloads the three sounds started elsewhere in this class, then fills the label cache.
     */
    public static void loadResources() {
        Sprite.sleepMillis(20L);
        Calc.okLabel = Sprite.loadString(570360327).toCharArray();
        Calc.hintLabel = Sprite.loadString(570360344).toCharArray();
        Calc.infoLabel = Sprite.loadString(570360330).toCharArray();
        Calc.titleLabel = Sprite.loadString(570360072).toCharArray();
        Calc.listLabel = Sprite.loadString(570360325).toCharArray();
        Calc.warnLabel = Sprite.loadString(570360333).toCharArray();
        Calc.errorLabel = Sprite.loadString(570360323).toCharArray();
        Sprite.loadAll(Sprite.loadIntArray(621281780));
        MenuScreen.logoSprite = new Sprite(Calc.loadBytes(570491409));
        Sprite.removeCached(570491409);
        Sprite.preloadSound(0);
        Sprite.preloadSound(721486361);
        Sprite.preloadSound(721486338);
        Calc.loadBackground();
        loadLabels();
    }
    
    /**
     * Loader for the slides. It resets the counters read by screen 12, loads one sprite per id in
     * the slide list into infoSequence, and raises loadedCount for each.
     */
    public static void loadLevels() {
        Sprite.sleepMillis(20L);
        final int[] intArray = Sprite.loadIntArray(0);
        final int[] intArray2 = Sprite.loadIntArray(621281781);
        MenuScreen.totalCount = 1;
        MenuScreen.loadedCount = 0;
        Sprite.loadAll(intArray);
        // The cache flag is set only while the slide sprites load and is cleared right after.
        Sprite.cacheDisabled = true;
        MenuScreen.infoSequence = new Sprite[intArray2.length];
        for (int i = 0; i < intArray2.length; ++i) {
            MenuScreen.infoSequence[i] = new Sprite(Calc.loadBytes(intArray2[i]));
            MenuScreen.loadedCount++;
        }
        Sprite.cacheDisabled = false;
        Sprite.loadString(570360320);
    }
    
    /**
     * Converts a form's key data into displayable values; n2 picks the kind. With 0 it returns row
     * strings, with 1 a pair of header strings, with 2 the sprite table and with 3 the
     * choice-label table. Non-negative keys go through getLabel and negative keys index menuTexts.
     */
    public static Object[] resolveData(final int n, final int n2, final Object[] array) {
        if (n2 == 0) {
            final int n3 = ((int[])(Object)array[1])[2];
            final int[] array2 = (int[])(Object)array[0];
            final String[] array3 = new String[array2.length];
            for (int i = 0; i < array3.length; ++i) {
                String s = null;
                // List id -1 takes its row text from Sprite.stringNames. List id -5 builds rows 0
                // and 1 as a label plus the current on or off state of sound or music.
                if (n3 == -1) {
                    s = Sprite.stringNames[i];
                }
                else if (n3 == -5) {
                    if (i == 0) {
                        s = new StringBuffer().append(getLabel(570360240)).append(" ").append(Sprite.soundEnabled ? getLabel(570360242) : getLabel(570360243)).toString();
                    }
                    else if (i == 1) {
                        s = new StringBuffer().append(getLabel(570360241)).append(" ").append(Sprite.musicEnabled ? getLabel(570360242) : getLabel(570360243)).toString();
                    }
                }
                // Rows not filled by a special list use their key. For example, -2 resolves to
                // menuTexts[2], the second question line.
                if (s == null) {
                    final int n5 = array2[i];
                    if (n5 >= 0) {
                        s = getLabel(n5);
                    }
                    else {
                        s = MenuScreen.menuTexts[-n5];
                    }
                }
                array3[i] = s;
            }
            return array3;
        }
        // Returns null when slot 5 is empty; otherwise it resolves its two keys with the same sign
        // rule as rows.
        if (n2 == 1) {
            final Object o = array[5];
            if (o == null) {
                return null;
            }
            final int n6 = ((int[])(Object)o)[0];
            final int n7 = ((int[])(Object)o)[1];
            String s2;
            if (n6 >= 0) {
                s2 = getLabel(n6);
            }
            else {
                s2 = MenuScreen.menuTexts[-n6];
            }
            String s3;
            if (n7 >= 0) {
                s3 = getLabel(n7);
            }
            else {
                s3 = MenuScreen.menuTexts[-n7];
            }
            return new String[] { s2, s3 };
        }
        else {
            // Slot 6 holds pairs of ints per row. Even positions are image ids, and 0 means no
            // image, which leaves a null in the table.
            if (2 == n2) {
                final Object o2 = array[6];
                if (o2 == null) {
                    return null;
                }
                final int[][] array4 = (int[][])o2;
                final Sprite[][] array5 = new Sprite[array4.length][];
                for (int j = 0; j < array5.length; ++j) {
                    final Sprite[] array6 = new Sprite[array4[j].length / 2];
                    for (int k = 0; k < array6.length; ++k) {
                        final int n8 = array4[j][k << 1];
                        Sprite sprite = null;
                        if (n8 != 0) {
                            sprite = new Sprite(Calc.loadBytes(n8));
                        }
                        array6[k] = sprite;
                    }
                    array5[j] = array6;
                }
                return array5;
            }
            // For each pair, the odd position is a label key resolved through getLabel, giving one
            // string per choice.
            if (3 == n2) {
                final Object o3 = array[6];
                if (o3 == null) {
                    return null;
                }
                final int[][] array7 = (int[][])o3;
                final String[][] array8 = new String[array7.length][];
                for (int l = 0; l < array8.length; ++l) {
                    final String[] array9 = new String[array7[l].length / 2];
                    for (int n9 = 0; n9 < array9.length; ++n9) {
                        final int n10 = array7[l][(n9 << 1) + 1];
                        final String s5 = new String(getLabel(n10));
                        array9[n9] = s5;
                    }
                    array8[l] = array9;
                }
                return array8;
            }
            return null;
        }
    }
    
    /**
     * Sets the current form's bounds through dispatch operation 1. It must run after formData is
     * assigned, since it works on that value; callers ignore its result.
     */
    private static Object[] createForm(final int n, final int n2, final int n3, final int n4) {
        return Calc.dispatch(0, 1, new Object[] { new int[] { n, n2, n3, n4, 0 } }, MenuScreen.formData);
    }
    
    /**
     * Builds the options form at the given row. Row 0 is always enabled, row 1 only while
     * Rect.started is false, and row 2 only when the screen under this one on the stack is the
     * main menu. It reads stateStack[pointer - 1], so an entry must already be pushed.
     */
    private static void showMenu(final int menuId, final int selectedIndex) {
        final int n3 = Calc.bitsFromFlags(new boolean[] { true, !Rect.started, (MenuScreen.stateStack[MenuScreen.pointer - 1] & 0xFFFF) == 18 });
        MenuScreen.formData = Calc.dispatch(0, 0, new Object[] { new int[] { 570360240, 570360241, 570360074 }, new int[] { n3, n3, -5, selectedIndex, 0 }, new int[] { 570360239, 32767 } }, null);
        createForm(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY);
    }
    
    /**
     * Applies the standard list bounds to Calc's overlay.
     */
    public static void redrawList() {
        Calc.setBounds(MenuScreen.listTop, MenuScreen.rowHeight, MenuScreen.listHeight, MenuScreen.bottomY, 0);
    }
    
    /**
     * Font height plus gap on both sides; for example, 12 + 2 = 14. A non-positive font height
     * counts as 0.
     */
    private static int measureRowHeight() {
        int n = 0;
        if (0 < Calc.renderer.getHeight()) {
            n = Calc.renderer.getHeight();
        }
        return n + (MenuScreen.gap << 1);
    }
    
    /**
     * Sets the hint text for the level selected in the grid, by offsetting a base key with the
     * grid value.
     */
    private static void showPageHint() {
        Calc.setText(getLabel(570360073), getLabel(570360185 + Calc.gridRows[Calc.selected][Calc.getSelectedIndex()]));
        Calc.showSelected();
    }
    
    /**
     * Prepares the loading screen: it stops sound, resets the dot animation, records the target,
     * clears pressed keys and soft keys, and clears loadDone. The caller then starts the loader
     * thread or the next state, and the state that polls loadDone or the thread ends loading.
     */
    static void startGame(final int n) {
        Sprite.stopSound();
        MenuScreen.dotCount = 0;
        MenuScreen.dotTicks = 0;
        MenuScreen.loadTarget = n;
        Calc.clearPressed();
        Calc.setLabels(0);
        Vec2.needsUpdate = true;
        MenuScreen.loadDone = false;
        MenuScreen.loading = true;
    }
}
