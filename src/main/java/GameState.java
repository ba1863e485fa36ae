/**
 * Static gameplay state for a session: timers, experience and level
 * thresholds, the two mode selection queues, slot levels, the ranked action
 * queues and the per-frame input handling of the main gameplay loop.
 */
public final class GameState extends Entity {
    /**
     * Per-slot levels, zeroed by the constructor; update reads index 2 to size the bottom aiming
     * zone of mode 10, and computeRandomOffsets reads index 3 to pick the sway strength.
     */
    static int[] slotLevels = new int[4];
    /**
     * Mode 10 refuses to start aiming while this is below 1; resetState sets it to 10, while the
     * constructor sets it to 0.
     */
    static int reserve;
    /**
     * Aiming state of pickup mode 10, separate from Vec2.autoMode; changeMode clears it whenever
     * the new mode is anything other than 10.
     */
    static boolean autoMode;
    /**
     * Aiming state of the playable modes; the first fire press in a playable mode with ammo turns
     * it on, and changeMode turns it off when the target mode has no ammo or is not playable.
     */
    static boolean boostActive;
    /**
     * Mode numbers as used here: the primary queue holds 0 to 5, the secondary queue holds 6 to
     * 10, and 11 is entered and left through the 1048576 key.
     */
    static byte currentMode;
    /**
     * The value 12 means no mode is recorded; otherwise it holds the mode that was current when
     * mode 11 was entered, so leaving 11 can restore it.
     */
    private static byte previousMode;
    /**
     * Only the first modeQueueSize entries count, and initQueues normalises them into the range 0
     * to 5.
     */
    static byte[] modeQueue = new byte[6];
    static byte modeQueueSize;
    /**
     * Only the first altModeQueueSize entries count, and initQueues normalises them into the range
     * 6 to 10.
     */
    static byte[] altModeQueue = new byte[5];
    static byte altModeQueueSize;
    static int experience;
    /**
     * Number of filled pendingActions records, capped at 10 by enqueueAction; processQueues reads
     * it but leaves it unchanged, and resetState sets it back to 0.
     */
    static int queuedCount;
    static int waitingCount;
    static int cooldown;
    static int streak;
    static int bonus;
    static int shotsFired;
    static int hits;
    static int multiplier;
    /**
     * Reused action records: each slot is allocated the first time enqueueAction reaches that
     * index, and later rounds overwrite it in place.
     */
    static Object[][] pendingActions = new Object[10][];
    /**
     * Up to five type-A records in descending score order; each entry is its own copy, and its
     * type byte is replaced with Unit.speciesOf of the queued type.
     */
    static Object[][] topQueue = new Object[5][];
    static Object[][] altTopQueue = new Object[5][];
    /**
     * Number of valid topQueue entries, at most 5; neither the constructor nor resetState clears
     * it or altTopCount.
     */
    static byte topCount = 0;
    static byte altTopCount = 0;
    /**
     * Countdown with a 3000 ms period that drives the horizontal sway phase offsetX; cycleB does
     * the same with a 3500 ms period for offsetY, so the two axes drift out of step.
     */
    private static int cycleA;
    private static int cycleB;
    /**
     * Sway phases from 0 up to ConfigValues.primarySize, recomputed from cycleA and cycleB each
     * frame and passed through Calc.yFor in computeCameraOffset.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Shot timer: firing sets it to 400 ms; while it is positive computeCameraOffset applies
     * recoil instead of sway, and a further shot is refused unless the mode's stats[0][5] is 0 or
     * less.
     */
    private static int pauseTimer;
    /**
     * Rush time remaining; when it runs out, update starts a 3000 ms lockTimer, and a new rush
     * cannot begin until both timers are 0.
     */
    static int rushTimer;
    /**
     * Length of the current rush, 500 ms per point of Vec2.getStat(3) plus 5000, so a stat of 2
     * gives 6000 ms; getTimeScale divides by it.
     */
    private static int rushMax;
    private static int lockTimer;
    /**
     * Refill time left, 700 ms per missing unit of stats[0][1] below stats[0][0]; while it is
     * positive, firing, mode switching and starting a new refill are all blocked.
     */
    private static int repairTimer;
    /**
     * Restarted at 500 ms by every setBoostActive call and counted down to 0 in update.
     */
    static int hitDelay;
    static int msgX;
    static int msgY;
    /**
     * Experience needed to reach each of the seven level indices; getLevelIndex and
     * getNextLevelGap both scan it in order, so it must stay ascending.
     */
    static final int[] levelThresholds = new int[] { 0, 450, 3400, 11800, 24000, 55000, 100000 * 2 };
    /**
     * Position within the queue of the mode chosen by the most recent primary or secondary switch.
     */
    static int shopIndex = 0;
    /**
     * Scope image id of the HUD sprite recorded last; update compares it with the current mode's
     * id to detect when the sprite and camera need refreshing.
     */
    private static int lastScopeImageId = -1;
    /**
     * Four free values behind getSlotValue and setSlotValue; neither accessor checks bounds, so an
     * index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    private static int[] slotValues = new int[4];

    /**
     * The byte slot is used directly as the index, so it must be 0 to 3.
     */
    static int getSlotLevel(byte slot) {
        return GameState.slotLevels[slot];
    }

    static void setSlotLevel(byte slot, int level) {
        GameState.slotLevels[slot] = level;
    }

    /**
     * Every field touched here is static, so constructing any instance resets the state shared by
     * the whole session. It leaves the mode queues, the top lists, rushMax and repairTimer as they
     * are, and it starts in mode 1 with no previous mode recorded.
     */
    public GameState() {
        GameState.cycleA = 0;
        GameState.cycleB = 0;
        GameState.pauseTimer = 0;
        GameState.offsetX = GameState.offsetY = 0;
        GameState.rushTimer = 0;
        GameState.lockTimer = 0;
        GameState.hitDelay = 0;
        GameState.currentMode = 1;
        GameState.previousMode = 12;
        GameState.msgX = GameState.msgY = -1;
        GameState.autoMode = false;
        GameState.reserve = 0;
        GameState.boostActive = false;
        GameState.experience = 0;
        GameState.queuedCount = 0;
        GameState.cooldown = 0;
        GameState.waitingCount = 0;
        GameState.streak = 0;
        GameState.bonus = 0;
        GameState.shotsFired = 0;
        GameState.hits = 0;
        GameState.multiplier = 0;
        for (int i = 0; i < 4; ++i) {
            GameState.slotLevels[i] = 0;
        }
    }

    /**
     * The loop stops at the first threshold above experience, so the result is the last index
     * whose threshold is reached. For example, experience 3400 stops i at 3 because 11800 is
     * greater, giving 2; experience 250000 runs i to 7, giving 6; a negative experience gives -1,
     * which is clamped to 0.
     */
    static int getLevelIndex() {
        int i;
        for (i = 0; i < 7 && GameState.levelThresholds[i] <= GameState.experience; ++i) {
        }
        --i;
        return (i < 0) ? 0 : i;
    }

    /**
     * Returns the first threshold above experience minus experience: at 500 experience the
     * threshold is 3400 and the gap is 2900. At 200000 or more the loop ends on index 6, so the
     * result is 0 or negative.
     */
    static int getNextLevelGap() {
        int level = 0;
        for (int i = 0; i < 7; ++i) {
            level = i;
            if (GameState.levelThresholds[i] > GameState.experience) {
                break;
            }
        }
        return GameState.levelThresholds[level] - GameState.experience;
    }

    /**
     * Turning boost on is ignored while Vec2 reports a pause, but turning it off always goes
     * through. Images load only on an off-to-on change, and switching off drops hudImages[0]. When
     * GameScene.isActive accepts the current mode, Vec2's auto mode follows the new value.
     */
    static void setBoostActive(boolean active) {
        if (Vec2.isPaused() && active) {
            return;
        }
        if (active && !GameState.boostActive) {
            GameScene.loadImages();
        } else if (!active && GameScene.hudImages != null) {
            GameScene.hudImages[0] = null;
        }
        GameState.hitDelay = 500;
        GameState.boostActive = active;
        if (GameScene.isActive(GameState.currentMode)) {
            Vec2.setAutoMode(active);
        }
        Vec2.needsUpdate = true;
    }

    /**
     * Works like setBoostActive for the mode-10 aiming flag, but it does not restart hitDelay and
     * does not change Vec2's auto mode.
     */
    static void setAutoMode(boolean active) {
        if (Vec2.isPaused() && active) {
            return;
        }
        if (active && !GameState.autoMode) {
            GameScene.loadImages();
        } else if (!active && GameScene.hudImages != null) {
            GameScene.hudImages[0] = null;
        }
        GameState.autoMode = active;
        Vec2.needsUpdate = true;
    }

    // Record layout: [0] byte type, [1] int values (value, score, extra), [2] boolean flag.
    static void enqueueAction(byte type, int value, int score, boolean flag, int extra) {
        // A record is accepted only when the first byte of the type's slotData[2] is 0 or 1, or
        // Vec2.stage is nonzero, and fewer than 10 records are queued; any other call is dropped
        // without notice.
        if ((((byte[]) Vec2.slotData[type][2])[0] == 0 || ((byte[]) Vec2.slotData[type][2])[0] == 1 || Vec2.stage != 0) && GameState.queuedCount < 10) {
            // The slot's record is created once and then overwritten in place, so no allocation
            // happens on later rounds.
            if (GameState.pendingActions[GameState.queuedCount] == null) {
                GameState.pendingActions[GameState.queuedCount] = Sprite.createFlagState();
            }
            ((byte[]) GameState.pendingActions[GameState.queuedCount][0])[0] = type;
            ((int[]) GameState.pendingActions[GameState.queuedCount][1])[0] = value;
            ((int[]) GameState.pendingActions[GameState.queuedCount][1])[1] = score;
            ((boolean[]) GameState.pendingActions[GameState.queuedCount][2])[0] = flag;
            ((int[]) GameState.pendingActions[GameState.queuedCount][1])[2] = extra;
            ++GameState.queuedCount;
        }
    }

    // Inserts the queued actions into the two top-5 lists, ordered by descending score.
    public static void processQueues() {
        // Records of other types are skipped. queuedCount is not cleared here, so running this
        // twice before resetState would insert the same records again.
        for (int i = 0; i < GameState.queuedCount; ++i) {
            final byte type = ((byte[]) GameState.pendingActions[i][0])[0];
            if (Vec2.isTypeA(type)) {
                // An empty list takes the record straight into slot 0.
                if (GameState.topCount == 0) {
                    GameState.topQueue[0] = Sprite.createFlagState();
                    Sprite.copyState(GameState.topQueue[0], GameState.pendingActions[i]);
                    ((byte[]) GameState.topQueue[0][0])[0] = Unit.speciesOf(((byte[]) GameState.topQueue[0][0])[0]);
                    ++GameState.topCount;
                } else {
                    boolean inserted = false;
                    int j;
                    // The record goes ahead of the first entry whose score is strictly lower, so
                    // equal scores keep their arrival order. For example, scores 90, 70, 50 plus a
                    // new 70 give 90, 70, 70, 50.
                    for (int k = 0; k < GameState.topCount; ++k) {
                        if (((int[]) GameState.pendingActions[i][1])[1] > ((int[]) GameState.topQueue[k][1])[1]) {
                            // Entries move down from the end, each into a freshly created record,
                            // so no two slots share an object. When the list is full, the copy
                            // into slot 4 overwrites the lowest score, which is dropped.
                            for (j = GameState.topQueue.length - 1; j > k; --j) {
                                // The null check stops empty slots past the last valid entry from
                                // being copied.
                                if (GameState.topQueue[j - 1] != null) {
                                    GameState.topQueue[j] = Sprite.createFlagState();
                                    Sprite.copyState(GameState.topQueue[j], GameState.topQueue[j - 1]);
                                }
                            }
                            // Slot k already holds a record because k is below topCount, so the
                            // queued action is copied over it.
                            Sprite.copyState(GameState.topQueue[k], GameState.pendingActions[i]);
                            ((byte[]) GameState.topQueue[k][0])[0] = Unit.speciesOf(((byte[]) GameState.topQueue[k][0])[0]);
                            // Once five entries exist, the count stays at 5, since the insertion
                            // pushed the old fifth entry out.
                            if (GameState.topCount < 5) {
                                ++GameState.topCount;
                            }
                            inserted = true;
                        }
                        // Stops after one insertion; otherwise later slots would be compared
                        // against the shifted entries and the record could be placed twice.
                        if (inserted) {
                            break;
                        }
                    }
                    // A record that beats no entry is appended while there is room; when the list
                    // is full it is dropped.
                    if (!inserted && GameState.topCount < 5) {
                        // The appended entry is a copy, so later writes to this pendingActions
                        // index leave it alone.
                        GameState.topQueue[GameState.topCount] = Sprite.createFlagState();
                        Sprite.copyState(GameState.topQueue[GameState.topCount], GameState.pendingActions[i]);
                        ((byte[]) GameState.topQueue[GameState.topCount][0])[0] = Unit.speciesOf(((byte[]) GameState.topQueue[GameState.topCount][0])[0]);
                        ++GameState.topCount;
                    }
                }
            } else if (Vec2.isTypeB(type)) {
                // Same insertion rules as the primary list, applied to altTopQueue and
                // altTopCount.
                if (GameState.altTopCount == 0) {
                    // The first secondary entry is a copy of the pending record, as in the
                    // primary list.
                    GameState.altTopQueue[0] = Sprite.createFlagState();
                    Sprite.copyState(GameState.altTopQueue[0], GameState.pendingActions[i]);
                    ((byte[]) GameState.altTopQueue[0][0])[0] = Unit.speciesOf(((byte[]) GameState.altTopQueue[0][0])[0]);
                    ++GameState.altTopCount;
                } else {
                    boolean inserted = false;
                    int j;
                    for (int k = 0; k < GameState.altTopCount; ++k) {
                        // A strictly higher score inserts ahead of the entry, so ties stay behind
                        // the earlier arrivals.
                        if (((int[]) GameState.pendingActions[i][1])[1] > ((int[]) GameState.altTopQueue[k][1])[1]) {
                            for (j = GameState.altTopQueue.length - 1; j > k; --j) {
                                if (GameState.altTopQueue[j - 1] != null) {
                                    GameState.altTopQueue[j] = Sprite.createFlagState();
                                    Sprite.copyState(GameState.altTopQueue[j], GameState.altTopQueue[j - 1]);
                                }
                            }
                            Sprite.copyState(GameState.altTopQueue[k], GameState.pendingActions[i]);
                            ((byte[]) GameState.altTopQueue[k][0])[0] = Unit.speciesOf(((byte[]) GameState.altTopQueue[k][0])[0]);
                            if (GameState.altTopCount < 5) {
                                ++GameState.altTopCount;
                            }
                            inserted = true;
                        }
                        if (inserted) {
                            break;
                        }
                    }
                    // A record that beats no entry is appended only while fewer than five are
                    // held.
                    if (!inserted && GameState.altTopCount < 5) {
                        GameState.altTopQueue[GameState.altTopCount] = Sprite.createFlagState();
                        Sprite.copyState(GameState.altTopQueue[GameState.altTopCount], GameState.pendingActions[i]);
                        ((byte[]) GameState.altTopQueue[GameState.altTopCount][0])[0] = Unit.speciesOf(((byte[]) GameState.altTopQueue[GameState.altTopCount][0])[0]);
                        ++GameState.altTopCount;
                    }
                }
            }
        }
    }

    /**
     * Returns the same sway amplitude for X and Y. It is 0 in stage 13 or mode 10, and 4096 for
     * modes that are not playable. For a playable mode it starts from range[0] of the mode's stat
     * table, adds Calc.mixInt of slotLevels[3] and the range span, and passes the result through
     * Calc.mixInt with 4096.
     */
    private static int[] computeRandomOffsets() {
        if (Vec2.stage != 13 && GameState.currentMode != 10) {
            if (Sprite.isPlayableType(GameState.currentMode)) {
                final Object[] stats = Vec2.statTables[GameState.currentMode];
                final int[] range = Sprite.getPosition(stats);
                final int level = GameState.slotLevels[3];
                final int value = range[0] + Calc.mixInt(level, range[1] - range[0]);
                return new int[] { Calc.mixInt(4096, value), Calc.mixInt(4096, value) };
            }
            return new int[] { 4096, 4096 };
        } else {
            return new int[] { 0, 0 };
        }
    }

    // Recoil kick while the shot timer runs, otherwise a periodic sway.
    static int[] computeCameraOffset() {
        final int[] offset = new int[2];
        offset[0] = (offset[1] = 0);
        if (Sprite.isPlayableType(GameState.currentMode)) {
            if (GameState.pauseTimer > 0) {
                final Object[] stats = Vec2.statTables[GameState.currentMode];
                // stats[0][5] sets the recoil strength; when the derived amplitude is not
                // positive, the recoil branch leaves the offset at 0.
                final int recoil = ((int[]) stats[0])[5];
                final int amplitude = Calc.scale(Calc.fromFixed(recoil << 3));
                // The shot timer starts at 400, so the distance from 200 goes from 200 down to 0
                // at mid-shot and back up to 200; the angle follows that value.
                final int distance = Calc.scale(Math.abs(GameState.pauseTimer - 200));
                final int angle = Calc.mixInt(distance, 92160) / 200;
                offset[0] = 0;
                offset[1] = 0;
                if (Sprite.isPlayableType(GameState.currentMode) && amplitude > 0) {
                    final int cameraY = Vec2.cameraPos[1];
                    offset[1] = -Calc.fromFixed(Calc.mixInt(amplitude, Calc.xFor(angle)));
                    // Clamps the kick so the view's top edge stays at 0 or below the top of the
                    // screen. For example, a camera top of 3 with an offset of -5 gives -2, so the
                    // offset becomes -3.
                    final int top = Calc.fromFixed(cameraY) + offset[1];
                    if (top < 0) {
                        offset[1] -= top;
                    }
                }
            } else {
                // Sway uses Calc.yFor of each phase, scaled by the amplitude and halved by the
                // shift.
                final int[] randomOffsets = computeRandomOffsets();
                offset[0] = Calc.fromFixed(Calc.mixInt(randomOffsets[0], Calc.yFor(GameState.offsetX)) >> 1);
                offset[1] = Calc.fromFixed(Calc.mixInt(randomOffsets[1], Calc.yFor(GameState.offsetY)) >> 1);
            }
        }
        return offset;
    }

    /**
     * Although this is an instance method, the this-qualified counters are static, so it resets
     * session-wide state; targetX is the only instance field it changes. It leaves the mode, the
     * queues, the top lists, the slot levels and experience as they are.
     */
    final void resetState() {
        this.queuedCount = 0;
        this.cooldown = 0;
        this.waitingCount = 0;
        this.targetX = 0;
        GameState.reserve = 10;
        GameState.boostActive = false;
        GameState.autoMode = false;
        Vec2.autoMode = false;
        this.bonus = 0;
        GameState.cycleA = 0;
        GameState.cycleB = 0;
        GameState.offsetX = GameState.offsetY = 0;
        GameState.pauseTimer = 0;
        GameState.rushTimer = 0;
        GameState.rushMax = 0;
        GameState.lockTimer = 0;
        GameState.repairTimer = 0;
        GameState.hitDelay = 0;
    }

    static void changeMode(byte mode) {
        // The boost value before the change is kept so the check further down can tell whether
        // this change switched boost off.
        final boolean boostActive = GameState.boostActive;
        // A playable mode that is not in modeQueue is replaced by modeQueue[0], and boost is
        // cleared. With an empty queue the method returns without changing mode, but boost stays
        // cleared.
        if (Sprite.isPlayableType(mode)) {
            int index;
            for (index = 0; index < GameState.modeQueueSize && GameState.modeQueue[index] != mode; ++index) {
            }
            if (index == GameState.modeQueueSize) {
                GameState.boostActive = false;
                if (GameState.modeQueueSize <= 0) {
                    return;
                }
                mode = GameState.modeQueue[0];
            }
            // stats[0][1] is the mode's ammo count here; a mode with less than 1 left cannot stay
            // boosted.
            if (((int[]) Vec2.statTables[mode][0])[1] < 1) {
                GameState.boostActive = false;
            }
        } else {
            // A pickup mode that is not in altModeQueue falls back to altModeQueue[0], or the
            // method returns when that queue is empty. Any mode that is not playable ends boost.
            if (Sprite.isPickupType(mode)) {
                int index;
                for (index = 0; index < GameState.altModeQueueSize && GameState.altModeQueue[index] != mode; ++index) {
                }
                if (index == GameState.altModeQueueSize) {
                    if (GameState.altModeQueueSize <= 0) {
                        return;
                    }
                    mode = GameState.altModeQueue[0];
                }
            }
            GameState.boostActive = false;
        }
        // Vec2's auto mode is turned off when the target is not 11 and either boost was just
        // dropped, or the target is a pickup mode, 3 or 5.
        if (Vec2.autoMode && mode != 11 && ((boostActive && !GameState.boostActive) || Sprite.isPickupType(mode) || mode == 3 || mode == 5)) {
            Vec2.setAutoMode(false);
        }
        if (mode != 10) {
            GameState.autoMode = false;
        }
        // Only a move into mode 11 records where it came from; every other target clears the
        // record, so the return path works only once.
        if (mode == 11) {
            GameState.previousMode = GameState.currentMode;
        } else {
            GameState.previousMode = 12;
        }
        GameState.currentMode = mode;
    }

    /**
     * Queue sizes come from GameScene.pickTier. Each pair is compared only with j after i, so
     * entry 0 is never normalised. A later entry outside 6 to 10 becomes 6, and a duplicate of an
     * earlier entry is bumped by one, wrapping from 10 back to 6.
     */
    static void initQueues() {
        GameState.altModeQueueSize = (byte) GameScene.pickTier();
        for (int i = 0; i < GameState.altModeQueueSize; ++i) {
            for (int j = i + 1; j < GameState.altModeQueueSize; ++j) {
                if (GameState.altModeQueue[j] < 6 || GameState.altModeQueue[j] > 10) {
                    GameState.altModeQueue[j] = 6;
                }
                if (GameState.altModeQueue[i] == GameState.altModeQueue[j] && ++GameState.altModeQueue[j] > 10) {
                    GameState.altModeQueue[j] = 6;
                }
            }
        }
        // The primary queue uses the same pass over 0 to 5 with modulo wrap. For example, 2, 2, 3
        // becomes 2, 3, 3 and then 2, 3, 4.
        GameState.modeQueueSize = (byte) GameScene.pickTier();
        for (int i = 0; i < GameState.modeQueueSize; ++i) {
            for (int j = i + 1; j < GameState.modeQueueSize; ++j) {
                if (GameState.modeQueue[j] < 0 || GameState.modeQueue[j] > 5) {
                    GameState.modeQueue[j] = 0;
                }
                if (GameState.modeQueue[i] == GameState.modeQueue[j]) {
                    GameState.modeQueue[j] = (byte) ((GameState.modeQueue[j] + 1) % 6);
                }
            }
        }
    }

    /**
     * During a rush the result shrinks with the fraction of rushMax still remaining. During the
     * lock that follows, it climbs back towards Calc.scale(1) as lockTimer counts down from 3000.
     * Division by rushMax cannot hit 0, because rushTimer only becomes positive on the line that
     * also sets rushMax.
     */
    static int getTimeScale() {
        if (GameState.rushTimer > 0) {
            return Calc.scale(GameState.rushTimer) / GameState.rushMax;
        }
        if (GameState.lockTimer <= 0) {
            return Calc.scale(1);
        }
        return Calc.scale(1) - Calc.scale(GameState.lockTimer) / 3000;
    }

    /**
     * Runs once per frame with delta in milliseconds. The cursor starts from Vec2.cameraPos, is
     * moved by the keys, and is written back through Vec2.setCameraPos near the end. Timers
     * advance first, then fire and cancel are handled, then movement, then mode switching; the
     * final step wraps targetX.
     */
    final void update(int delta) {
        boolean switchPrimary = false;
        boolean switchSecondary = false;
        int cursorX = Vec2.cameraPos[0];
        int cursorY = Vec2.cameraPos[1];
        Sprite sprite;
        // The HUD sprite is needed only while some aiming state is on; it stays null otherwise,
        // and the cursor branches below dereference it only under those states.
        if (Vec2.autoMode || GameState.boostActive) {
            sprite = GameScene.hudImages[0];
        } else {
            sprite = null;
        }
        if (sprite != null) {
            GameState.lastScopeImageId = GameScene.getScopeImageId(GameState.currentMode);
        }
        if (GameState.autoMode) {
            sprite = GameScene.hudImages[0];
            GameState.lastScopeImageId = GameScene.getScopeImageId(5);
        }
        // Both flags are cleared each frame and set again only by the left and right scroll
        // branches below.
        Vec2.roundFlag = false;
        Vec2.waveFlag = false;
        // Modes that are not playable have no shot timer or sway, so both are stopped.
        if (!Sprite.isPlayableType(GameState.currentMode)) {
            GameState.pauseTimer = 0;
            GameState.cycleB = (GameState.cycleA = 0);
        } else {
            final Object[] stats = Vec2.statTables[GameState.currentMode];
            if (Vec2.stage != 13) {
                // A rush needs boost on and both the rush and the lock finished. With
                // Vec2.getStat(3) at 2, a rush lasts 6000 ms.
                if (Calc.wasHeld(524288) && GameState.boostActive && GameState.rushTimer <= 0 && GameState.lockTimer <= 0) {
                    GameState.rushTimer = (GameState.rushMax = 500 * Vec2.getStat((byte) 3) + 5000);
                }
            }
            // When a rush expires, a 3000 ms lock begins, and getTimeScale ramps back up during
            // it.
            if (GameState.rushTimer > 0 && (GameState.rushTimer -= delta) <= 0) {
                GameState.rushTimer = 0;
                GameState.lockTimer = 3000;
            }
            if (GameState.lockTimer > 0 && (GameState.lockTimer -= delta) < 0) {
                GameState.lockTimer = 0;
            }
            // When the shot timer expires, both sway cycles restart from 0. Boost with no ammo
            // ends only once the timer is idle, so the last shot's recoil can finish.
            if (GameState.pauseTimer > 0) {
                if ((GameState.pauseTimer -= delta) <= 0) {
                    GameState.pauseTimer = GameState.cycleA = (GameState.cycleB = 0);
                }
            } else if (GameState.boostActive && ((int[]) stats[0])[1] == 0) {
                setBoostActive(false);
            }
            if (Calc.wasHeld(8192) && Vec2.stateReady) {
                // A manual refill starts only when none is running and ammo is below stats[0][0].
                // It cancels the shot timer and boost, so with a maximum of 5 and 2 left it takes
                // 2100 ms.
                if (GameState.repairTimer == 0 && ((int[]) stats[0])[1] < ((int[]) stats[0])[0]) {
                    GameState.repairTimer = 700 * (((int[]) stats[0])[0] - ((int[]) stats[0])[1]);
                    GameState.pauseTimer = 0;
                    if (GameState.boostActive) {
                        setBoostActive(false);
                    }
                    Vec2.showMessage((byte) 0, 570360150);
                }
                // The key press is consumed even when no refill starts.
                Calc.clearPressed();
            }
            if (GameState.repairTimer > 0) {
                GameState.repairTimer -= delta;
                ((int[]) stats[0])[1] = (700 * ((int[]) stats[0])[0] - GameState.repairTimer) / 700;
                if (GameState.repairTimer < 0) {
                    GameState.repairTimer = 0;
                }
            }
            // An empty magazine starts the refill automatically once no shot or refill is running.
            if (Vec2.stateReady && GameState.repairTimer == 0 && GameState.pauseTimer == 0 && Sprite.isPlayableType(GameState.currentMode) && ((int[]) stats[0])[1] == 0) {
                GameState.repairTimer = 700 * (((int[]) stats[0])[0] - ((int[]) stats[0])[1]);
                Vec2.showMessage((byte) 0, 570360150);
            }
            // The sway cycles pause during a rush and in mode 11. They wrap by adding their period
            // rather than resetting, so leftover time carries over.
            if (GameState.rushTimer <= 0 && GameState.currentMode != 11) {
                if ((GameState.cycleA -= delta) <= 0) {
                    GameState.cycleA += 3000;
                }
            }
            // Maps the cycle onto 0 to primarySize, so 1500 ms left of 3000 gives half of
            // primarySize.
            GameState.offsetX = GameState.cycleA * ConfigValues.primarySize / 3000;
            if (GameState.rushTimer <= 0 && GameState.currentMode != 11) {
                if ((GameState.cycleB -= delta) <= 0) {
                    GameState.cycleB += 3500;
                }
            }
            GameState.offsetY = GameState.cycleB * ConfigValues.primarySize / 3500;
        }
        if (GameState.hitDelay > 0) {
            GameState.hitDelay -= delta;
            if (GameState.hitDelay < 0) {
                GameState.hitDelay = 0;
            }
        }
        final int[] randomOffsets = computeRandomOffsets();
        // Half of the vertical sway amplitude serves as the margin that keeps the cursor away from
        // the top and bottom edges below.
        final int shakeMargin = Calc.fromFixed(randomOffsets[1] >> 1);
        final int speedFactor = Vec2.currentSpeedFactor();
        boolean firePressed = Calc.wasHeld(16);
        // A fire press together with a direction key is ignored while aiming in mode 10, or while
        // boosted in a mode that GameScene.isActive rejects.
        if (firePressed && (Calc.keyDown(64) || Calc.keyDown(32) || Calc.keyDown(256) || Calc.keyDown(128)) && (GameState.autoMode || (GameState.boostActive && !GameScene.isActive(GameState.currentMode)))) {
            firePressed = false;
        }
        // Cancel first leaves whichever aiming states are on; leaving Vec2 auto from mode 11
        // restores the recorded mode. Only when nothing was on, and Vec2 is not in scroll mode,
        // does it zero every timer and reopen the menu.
        if (Calc.wasHeld(4194304)) {
            boolean cancelled = false;
            if (Vec2.autoMode) {
                if (GameState.previousMode != 12 && GameState.currentMode == 11) {
                    changeMode(GameState.previousMode);
                    cursorX = Vec2.cameraPos[0];
                    cursorY = Vec2.cameraPos[1];
                }
                Vec2.setAutoMode(false);
                cancelled = true;
            }
            if (GameState.boostActive) {
                setBoostActive(false);
                cancelled = true;
            }
            if (GameState.autoMode) {
                setAutoMode(false);
                cancelled = true;
            }
            if (!cancelled && !Vec2.isScrollMode()) {
                GameState.hitDelay = 0;
                GameState.repairTimer = (GameState.lockTimer = (GameState.rushTimer = (GameState.pauseTimer = (GameState.cycleB = (GameState.cycleA = 0)))));
                Vec2.showMessage((byte) 8, 0);
                Vec2.reopenMenu();
            }
        } else if (firePressed) {
            if (GameState.boostActive) {
                final Object[] stats = Vec2.statTables[GameState.currentMode];
                // A shot needs ammo and no refill running. The 400 ms shot timer must run out
                // first unless the mode has no recoil.
                if (((int[]) stats[0])[1] != 0 && GameState.repairTimer == 0) {
                    final Object[] ammoStats = Vec2.statTables[GameState.currentMode];
                    if (GameState.pauseTimer <= 0 || ((int[]) ammoStats[0])[5] <= 0) {
                        GameState.pauseTimer = 400;
                        GameScene.updateShots();
                        if (Sprite.isPlayableType(GameState.currentMode)) {
                            // The guard keeps the ammo count from dropping below 0.
                            if (((int[]) ammoStats[0])[1] > 0) {
                                ((int[]) ammoStats[0])[1]--;
                            }
                            // Modes 3 and 4 fire without this sound.
                            if (Sprite.soundEnabled && GameState.currentMode != 3 && GameState.currentMode != 4) {
                                Sprite.startSound(721486338, false);
                            }
                        }
                    }
                }
                Calc.clearPressed();
            } else if (GameState.autoMode) {
                GameScene.updateBomb();
                Calc.clearPressed();
            } else if (Sprite.isPlayableType(GameState.currentMode)) {
                final Object[] stats = Vec2.statTables[GameState.currentMode];
                if (((int[]) stats[0])[1] != 0 && GameState.repairTimer == 0) {
                    setBoostActive(true);
                    sprite = GameScene.hudImages[0];
                    GameState.lastScopeImageId = GameScene.getScopeImageId(GameState.currentMode);
                    Vec2.updateCamera();
                    cursorX = Vec2.cameraPos[0];
                    cursorY = Vec2.cameraPos[1];
                }
                Calc.clearPressed();
            } else if (Sprite.isPickupType(GameState.currentMode) && !Vec2.autoMode) {
                switch (GameState.currentMode) {
                    case 6: {
                        Vec2.showMessage((byte) 0, 570360164);
                        GameScene.playTone();
                        break;
                    }
                    case 7: {
                        GameScene.playChime();
                        GameScene.playBeep();
                        Vec2.showMessage((byte) 0, 570360162);
                        break;
                    }
                    case 8: {
                        GameScene.playJingle();
                        break;
                    }
                    case 9: {
                        GameScene.playAlarm();
                        break;
                    }
                    case 10: {
                        if (GameState.reserve < 1) {
                            Vec2.showMessage((byte) 0, 570360178);
                            break;
                        }
                        setAutoMode(true);
                        cursorX = Calc.scale(Rect.bufferWidth) >> 1;
                        final int zoneHeight = 30 + Calc.fromFixed(GameState.slotLevels[2] * 30);
                        cursorY = Calc.scale(Rect.bufferHeight - (zoneHeight >> 1));
                        sprite = GameScene.hudImages[0];
                        GameState.lastScopeImageId = GameScene.getScopeImageId(5);
                        break;
                    }
                    default:
                        break;
                }
                Calc.clearPressed();
            } else if (GameState.currentMode == 11) {
                if (Vec2.autoMode) {
                    if (Vec2.selectedUnit != null) {
                        Vec2.showMessage((byte) 0, 570360149);
                        Vec2.selectedUnit.hovered = true;
                    }
                } else if (!Vec2.isPaused()) {
                    Vec2.setAutoMode(true);
                }
                Calc.clearPressed();
            }
        }
        // Key 64 moves the aiming cursor left by bufferWidth times delta over the speed factor,
        // stopping at half the sprite width. Without an aiming state it scrolls targetX left
        // instead and sets roundFlag.
        if (Calc.keyDown(64)) {
            if ((GameState.boostActive || GameState.autoMode) && !Vec2.autoMode && Calc.fromFixed(cursorX) > (sprite.getWidth() >> 1)) {
                cursorX -= Calc.scale(Rect.bufferWidth) * delta / speedFactor;
                if (cursorX < Calc.scale(sprite.getWidth()) >> 1) {
                    cursorX = Calc.scale(sprite.getWidth()) >> 1;
                }
            } else {
                targetX -= Calc.fromFixed(Vec2.computeSpeed() * delta);
                Vec2.roundFlag = true;
            }
        } else if (Calc.keyDown(32)) {
            // Key 32 mirrors key 64; the cursor stops at bufferWidth minus half the sprite width
            // minus 1, and scrolling sets waveFlag.
            if ((GameState.boostActive || GameState.autoMode) && !Vec2.autoMode && Calc.fromFixed(cursorX) < Rect.bufferWidth - (sprite.getWidth() >> 1) - 1) {
                cursorX += Calc.scale(Rect.bufferWidth) * delta / speedFactor;
                if (cursorX > Calc.scale(Rect.bufferWidth - (sprite.getWidth() >> 1) - 1)) {
                    cursorX = Calc.scale(Rect.bufferWidth - (sprite.getWidth() >> 1) - 1);
                }
            } else {
                targetX += Calc.fromFixed(Vec2.computeSpeed() * delta);
                Vec2.waveFlag = true;
            }
        }
        // Key 256 moves the cursor up. In Vec2 auto it stops at shakeMargin. Mode 3 stops 30 below
        // the margin and mode 5 stops 27 below it, and mode 10 cannot leave its bottom zone. A
        // fresh press of 256 with nothing aiming requests a primary mode switch.
        if (Calc.keyDown(256)) {
            if (Vec2.autoMode) {
                if (Calc.fromFixed(cursorY) > shakeMargin + 8) {
                    cursorY -= Calc.scale(Rect.bufferWidth) * delta / speedFactor;
                    if (cursorY < Calc.scale(shakeMargin)) {
                        cursorY = Calc.scale(shakeMargin);
                    }
                }
            } else if (GameState.boostActive || GameState.autoMode) {
                // Mode 3 steps by bufferHeight rather than bufferWidth and snaps up to the limit
                // after moving, which differs from mode 5.
                if (GameState.currentMode == 3) {
                    if (Calc.fromFixed(cursorY) > shakeMargin + 20 + 10) {
                        cursorY -= Calc.scale(Rect.bufferHeight * delta) / speedFactor;
                    }
                    if (Calc.fromFixed(cursorY) < shakeMargin + 20 + 10) {
                        cursorY = Calc.scale(shakeMargin + 20 + 10);
                    }
                } else if (GameState.currentMode == 5) {
                    if (Calc.fromFixed(cursorY) > shakeMargin + 20 + 7) {
                        cursorY -= Calc.scale(Rect.bufferWidth * delta) / speedFactor;
                    }
                    if (cursorY < Calc.scale(shakeMargin + 20 + 7)) {
                        cursorY = Calc.scale(shakeMargin + 20 + 7);
                    }
                } else if (GameState.currentMode == 10) {
                    final int zoneHeight = 30 + Calc.fromFixed(GameState.slotLevels[2] * 30);
                    if (Calc.fromFixed(cursorY) > Rect.bufferHeight - zoneHeight) {
                        cursorY -= Calc.scale(Rect.bufferWidth * delta) / speedFactor;
                    }
                    if (cursorY < Calc.scale(Rect.bufferHeight - zoneHeight)) {
                        cursorY = Calc.scale(Rect.bufferHeight - zoneHeight);
                    }
                }
            } else if (Calc.wasHeld(256)) {
                switchPrimary = true;
            }
        } else if (Calc.keyDown(128)) {
            if (Vec2.autoMode) {
                final int screenHeight = Rect.bufferHeight;
                final int height = sprite.getHeight();
                if (Calc.fromFixed(cursorY) < screenHeight - 1 - height - shakeMargin) {
                    cursorY += Calc.scale(Rect.bufferWidth) * delta / speedFactor;
                    if (Calc.fromFixed(cursorY) > screenHeight - 1 - (height >> 1) - shakeMargin) {
                        cursorY = Calc.scale(screenHeight - 1 - (height >> 1) - shakeMargin);
                    }
                }
            } else if (GameState.boostActive || GameState.autoMode) {
                if (GameState.currentMode == 3) {
                    if (Calc.fromFixed(cursorY) < Rect.bufferHeight - shakeMargin - 1 - 20 - 10) {
                        cursorY += Calc.scale(Rect.bufferHeight * delta) / speedFactor;
                    }
                    if (Calc.fromFixed(cursorY) > Rect.bufferHeight - shakeMargin - 1 - 20 - 10) {
                        cursorY = Calc.scale(Rect.bufferHeight - shakeMargin - 1 - 20 - 10);
                    }
                } else if (GameState.currentMode == 5) {
                    final int screenHeight = Rect.bufferHeight;
                    if (Calc.fromFixed(cursorY) < screenHeight - 1 - shakeMargin - 20 - 7) {
                        cursorY += Calc.scale(Rect.bufferWidth * delta) / speedFactor;
                        if (Calc.fromFixed(cursorY) > screenHeight - 1 - shakeMargin - 20 - 7) {
                            cursorY = Calc.scale(screenHeight - 1 - shakeMargin - 20 - 7);
                        }
                    }
                } else if (GameState.currentMode == 10) {
                    final int screenHeight = Rect.bufferHeight;
                    if (Calc.fromFixed(cursorY) < screenHeight - 1) {
                        cursorY += Calc.scale(Rect.bufferWidth * delta) / speedFactor;
                        if (Calc.fromFixed(cursorY) > screenHeight - 1) {
                            cursorY = Calc.scale(screenHeight - 1);
                        }
                    }
                }
            } else if (Calc.wasHeld(4096) || Calc.wasHeld(128)) {
                if (!GameState.autoMode) {
                    switchSecondary = true;
                }
                Calc.clearPressed();
            }
        }
        // Key 1048576 enters mode 11 with Vec2 auto when the stage is not 13, nothing is paused
        // and nothing is aiming. While Vec2 auto is on with a recorded mode, the same key returns
        // to that mode.
        if (Vec2.stage == 13 || Vec2.isPaused() || Vec2.autoMode || GameState.boostActive || GameState.autoMode) {
            if (Vec2.autoMode && Vec2.stage != 13 && Calc.wasHeld(1048576) && GameState.previousMode != 12) {
                changeMode(GameState.previousMode);
                Vec2.setAutoMode(false);
                cursorX = Vec2.cameraPos[0];
                cursorY = Vec2.cameraPos[1];
            }
        } else if (Calc.wasHeld(1048576)) {
            changeMode((byte) 11);
            Vec2.setAutoMode(true);
            cursorX = Vec2.cameraPos[0];
            cursorY = Vec2.cameraPos[1];
        }
        // The movement effect plays at most once per frame, whichever scroll direction set its
        // flag.
        if (Vec2.roundFlag || Vec2.waveFlag) {
            GameScene.playEffect((Entity) null, (byte) 0);
        }
        if (Vec2.autoMode) {
            // The sprite and camera are refreshed whenever the mode's scope image differs from the
            // one last recorded.
            if (GameState.lastScopeImageId != GameScene.getScopeImageId(GameState.currentMode) || sprite == null) {
                sprite = GameScene.hudImages[0];
                Vec2.updateCamera();
                cursorX = Vec2.cameraPos[0];
                cursorY = Vec2.cameraPos[1];
            }
            // The viewport is the cursor plus recoil or sway, sized to the sprite, then passed to
            // Calc.intersects with Vec2.screenInfo.
            Vec2.setCameraPos(cursorX, cursorY);
            final int[] cameraOffset = computeCameraOffset();
            Vec2.viewport.x = Calc.fromFixed(cursorX) + cameraOffset[0];
            Vec2.viewport.y = Calc.fromFixed(cursorY) + cameraOffset[1];
            Vec2.viewport.width = sprite.getWidth();
            Vec2.viewport.height = sprite.getHeight();
            Calc.intersects(Vec2.screenInfo, Vec2.viewport);
        } else if (GameState.boostActive || GameState.autoMode) {
            Vec2.setCameraPos(cursorX, cursorY);
        }
        // A primary switch is blocked during a refill or when the queue is empty. It advances to
        // the entry after the current mode, wrapping to 0; a current mode missing from the queue
        // gives index -1, so the switch lands on entry 0. From a mode that is not playable it sets
        // modeQueue[0] directly, bypassing changeMode, so boost and the previous-mode record are
        // left as they are.
        if (switchPrimary && GameState.repairTimer <= 0 && GameState.modeQueueSize != 0) {
            if (Sprite.isPlayableType(GameState.currentMode)) {
                int index = -1;
                for (int i = 0; i < GameState.modeQueueSize; ++i) {
                    if (GameState.modeQueue[i] == GameState.currentMode) {
                        index = i;
                        break;
                    }
                }
                if (++index >= GameState.modeQueueSize) {
                    index = 0;
                }
                changeMode(GameState.modeQueue[index]);
                Vec2.updateCamera();
                GameState.shopIndex = index;
            } else {
                GameState.currentMode = GameState.modeQueue[0];
                GameState.shopIndex = 0;
            }
            ((int[]) GameScene.hudSlots[1][0])[2] = 2000;
        }
        // A secondary switch follows the same rules over altModeQueue, without recentring the
        // camera.
        if (switchSecondary && GameState.repairTimer <= 0 && GameState.altModeQueueSize != 0) {
            if (Sprite.isPickupType(GameState.currentMode)) {
                int index = -1;
                for (int i = 0; i < GameState.altModeQueueSize; ++i) {
                    if (GameState.altModeQueue[i] == GameState.currentMode) {
                        index = i;
                        break;
                    }
                }
                if (++index >= GameState.altModeQueueSize) {
                    index = 0;
                }
                changeMode(GameState.altModeQueue[index]);
                GameState.shopIndex = index;
            } else {
                GameState.currentMode = GameState.altModeQueue[0];
                GameState.shopIndex = 0;
            }
            ((int[]) GameScene.hudSlots[1][0])[2] = 2000;
        }
        // Wraps targetX into 0 to primarySize by a single period, so with a primarySize of 1000 a
        // value of -30 becomes 970; one frame's scroll must stay under one period.
        if (targetX < 0) {
            targetX += ConfigValues.primarySize;
        } else if (targetX >= ConfigValues.primarySize) {
            targetX -= ConfigValues.primarySize;
        }
    }

    /**
     * Reads one of the four stored values; the index is not checked.
     */
    static int getSlotValue(final int index) {
        return GameState.slotValues[index];
    }

    static void setSlotValue(final int index, final int value) {
        GameState.slotValues[index] = value;
    }
}
