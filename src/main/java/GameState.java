/**
 * Static gameplay state for a session: timers, experience and level
 * thresholds, the two mode selection queues, slot levels, the ranked action
 * queues and the per-frame input handling of the main gameplay loop.
 */
public final class GameState extends Entity {
    static int[] slotLevels = new int[4];
    static int reserve;
    static boolean autoMode;
    static boolean boostActive;
    static byte currentMode;
    private static byte previousMode;
    static byte[] modeQueue = new byte[6];
    static byte modeQueueSize;
    static byte[] altModeQueue = new byte[5];
    static byte altModeQueueSize;
    static int experience;
    static int queuedCount;
    static int waitingCount;
    static int cooldown;
    static int streak;
    static int bonus;
    static int extraLives;
    static int combo;
    static int multiplier;
    static Object[][] pendingActions = new Object[10][];
    static Object[][] topQueue = new Object[5][];
    static Object[][] altTopQueue = new Object[5][];
    static byte topCount = 0;
    static byte altTopCount = 0;
    private static int cycleA;
    private static int cycleB;
    private static int offsetX;
    private static int offsetY;
    private static int pauseTimer;
    static int rushTimer;
    private static int rushMax;
    private static int lockTimer;
    private static int repairTimer;
    static int hitDelay;
    static int selectedIndex;
    static int previousIndex;
    /**
     * Thresholds must stay ascending, because both level lookups scan from the front and stop at
     * the first threshold above experience. The last entry is 200000.
     */
    static final int[] levelThresholds = new int[] { 0, 450, 3400, 11800, 24000, 55000, 100000 * 2 };
    static int shopIndex = 0;
    private static int lastTrack = -1;
    private static int[] slotValues = new int[4];

    static int getSlotLevel(byte slot) {
        return GameState.slotLevels[slot];
    }

    static void setSlotLevel(byte slot, int level) {
        GameState.slotLevels[slot] = level;
    }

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
        GameState.selectedIndex = GameState.previousIndex = -1;
        GameState.autoMode = false;
        GameState.reserve = 0;
        GameState.boostActive = false;
        GameState.experience = 0;
        GameState.queuedCount = 0;
        GameState.cooldown = 0;
        GameState.waitingCount = 0;
        GameState.streak = 0;
        GameState.bonus = 0;
        GameState.extraLives = 0;
        GameState.combo = 0;
        GameState.multiplier = 0;
        for (int i = 0; i < 4; ++i) {
            GameState.slotLevels[i] = 0;
        }
    }

    /**
     * Returns the index of the highest threshold not above experience. Example: experience 3400
     * passes 0, 450 and 3400, leaves i at 3 and returns 2. Any experience of 200000 or more
     * returns 6.
     */
    static int getLevelIndex() {
        int i;
        for (i = 0; i < 7 && GameState.levelThresholds[i] <= GameState.experience; ++i) {
        }
        --i;
        return (i < 0) ? 0 : i;
    }

    /**
     * Experience still needed to reach the first threshold above the current total. Example:
     * experience 500 gives 3400 - 500 = 2900. At or past the last threshold, level stays 6, so the
     * result is zero or negative.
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

    static void setBoostActive(boolean active) {
        if (Game.isPaused() && active) {
            return;
        }
        if (active && !GameState.boostActive) {
            Hud.loadImages();
        } else if (!active && Hud.hudImages != null) {
            Hud.hudImages[0] = null;
        }
        GameState.hitDelay = 500;
        GameState.boostActive = active;
        if (Hud.isActive(GameState.currentMode)) {
            Game.setAutoMode(active);
        }
        Game.needsRedraw = true;
    }

    static void setAutoMode(boolean active) {
        if (Game.isPaused() && active) {
            return;
        }
        if (active && !GameState.autoMode) {
            Hud.loadImages();
        } else if (!active && Hud.hudImages != null) {
            Hud.hudImages[0] = null;
        }
        GameState.autoMode = active;
        Game.needsRedraw = true;
    }

    // Record layout: [0] byte type, [1] int values (value, score, extra), [2] boolean flag.
    static void enqueueAction(byte type, int value, int score, boolean flag, int extra) {
        // A record is stored only when the slot type's first flag byte is 0 or 1, or stateCode is
        // nonzero. At most 10 records fit; further calls are dropped without notice.
        if ((((byte[]) Game.slotData[type][2])[0] == 0 || ((byte[]) Game.slotData[type][2])[0] == 1 || Game.stateCode != 0) && GameState.queuedCount < 10) {
            // Record objects are kept and reused between frames. Each index allocates its record
            // only the first time it is used.
            if (GameState.pendingActions[GameState.queuedCount] == null) {
                GameState.pendingActions[GameState.queuedCount] = Sprite.createRecord();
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
        // queuedCount is not cleared here, so the caller must reset it or the same records are
        // inserted again.
        for (int i = 0; i < GameState.queuedCount; ++i) {
            final byte type = ((byte[]) GameState.pendingActions[i][0])[0];
            if (ActionType.isPrimaryType(type)) {
                if (GameState.topCount == 0) {
                    GameState.topQueue[0] = Sprite.createRecord();
                    Sprite.copyState(GameState.topQueue[0], GameState.pendingActions[i]);
                    ((byte[]) GameState.topQueue[0][0])[0] = ActionType.nextType(((byte[]) GameState.topQueue[0][0])[0]);
                    ++GameState.topCount;
                } else {
                    boolean inserted = false;
                    int j;
                    for (int k = 0; k < GameState.topCount; ++k) {
                        // The comparison is strict, so a score equal to an existing entry is
                        // placed after it.
                        if (((int[]) GameState.pendingActions[i][1])[1] > ((int[]) GameState.topQueue[k][1])[1]) {
                            // Entries shift down from the end toward k. When the list holds 5, the
                            // last entry is overwritten and lost.
                            for (j = GameState.topQueue.length - 1; j > k; --j) {
                                if (GameState.topQueue[j - 1] != null) {
                                    // Each shifted slot gets a fresh record, so two slots never
                                    // share the same value arrays.
                                    GameState.topQueue[j] = Sprite.createRecord();
                                    Sprite.copyState(GameState.topQueue[j], GameState.topQueue[j - 1]);
                                }
                            }
                            // Slot k is overwritten in place, only after its old content has been
                            // copied to k + 1.
                            Sprite.copyState(GameState.topQueue[k], GameState.pendingActions[i]);
                            ((byte[]) GameState.topQueue[k][0])[0] = ActionType.nextType(((byte[]) GameState.topQueue[k][0])[0]);
                            if (GameState.topCount < 5) {
                                ++GameState.topCount;
                            }
                            inserted = true;
                        }
                        if (inserted) {
                            break;
                        }
                    }
                    if (!inserted && GameState.topCount < 5) {
                        // The appended entry is the pending record object itself, not a copy. A
                        // later write to this pendingActions index also changes this entry.
                        GameState.topQueue[GameState.topCount] = GameState.pendingActions[i];
                        ((byte[]) GameState.topQueue[GameState.topCount][0])[0] = ActionType.nextType(((byte[]) GameState.topQueue[GameState.topCount][0])[0]);
                        ++GameState.topCount;
                    }
                }
            } else if (ActionType.isSecondaryType(type)) {
                if (GameState.altTopCount == 0) {
                    // The first secondary entry shares the pending record object, unlike the
                    // primary list, which copies it.
                    GameState.altTopQueue[0] = GameState.pendingActions[i];
                    ((byte[]) GameState.altTopQueue[0][0])[0] = ActionType.nextType(((byte[]) GameState.altTopQueue[0][0])[0]);
                    ++GameState.altTopCount;
                } else {
                    boolean inserted = false;
                    int j;
                    for (int k = 0; k < GameState.altTopCount; ++k) {
                        if (((int[]) GameState.pendingActions[i][1])[1] > ((int[]) GameState.altTopQueue[k][1])[1]) {
                            for (j = GameState.altTopQueue.length - 1; j > k; --j) {
                                if (GameState.altTopQueue[j - 1] != null) {
                                    GameState.altTopQueue[j] = Sprite.createRecord();
                                    Sprite.copyState(GameState.altTopQueue[j], GameState.altTopQueue[j - 1]);
                                }
                            }
                            Sprite.copyState(GameState.altTopQueue[k], GameState.pendingActions[i]);
                            ((byte[]) GameState.altTopQueue[k][0])[0] = ActionType.nextType(((byte[]) GameState.altTopQueue[k][0])[0]);
                            if (GameState.altTopCount < 5) {
                                ++GameState.altTopCount;
                            }
                            inserted = true;
                        }
                        if (inserted) {
                            break;
                        }
                    }
                    if (!inserted && GameState.altTopCount < 5) {
                        GameState.altTopQueue[GameState.altTopCount] = GameState.pendingActions[i];
                        ((byte[]) GameState.altTopQueue[GameState.altTopCount][0])[0] = ActionType.nextType(((byte[]) GameState.altTopQueue[GameState.altTopCount][0])[0]);
                        ++GameState.altTopCount;
                    }
                }
            }
        }
    }

    private static int[] computeRandomOffsets() {
        // Sway is zero in stateCode 13 and in mode 10. Non-playable modes use 4096 on both axes.
        if (Game.stateCode != 13 && GameState.currentMode != 10) {
            if (Sprite.isPlayableType(GameState.currentMode)) {
                final Object[] stats = Game.statTables[GameState.currentMode];
                final int[] range = Sprite.getPosition(stats);
                final int level = GameState.slotLevels[3];
                // Interpolates between range[0] and range[1], using slotLevels[3] as the multiply
                // factor.
                final int value = range[0] + Util.multiply(level, range[1] - range[0]);
                return new int[] { Util.multiply(4096, value), Util.multiply(4096, value) };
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
                final Object[] stats = Game.statTables[GameState.currentMode];
                final int recoil = ((int[]) stats[0])[5];
                final int amplitude = Util.toFixed(Util.toPixels(recoil << 3));
                // A shot sets pauseTimer to 400. Distance therefore falls from 200 to 0 and rises
                // back to 200 as the timer runs down, and angle is scaled by 92160 / 200 per unit
                // of distance.
                final int distance = Util.toFixed(Math.abs(GameState.pauseTimer - 200));
                final int angle = Util.multiply(distance, 92160) / 200;
                offset[0] = 0;
                offset[1] = 0;
                if (Sprite.isPlayableType(GameState.currentMode) && amplitude > 0) {
                    final int cameraY = Game.cameraPos[1];
                    offset[1] = -Util.toPixels(Util.multiply(amplitude, Util.fixedFactor(angle)));
                    final int top = Util.toPixels(cameraY) + offset[1];
                    // Pushes the kick back down so the view's top edge never goes above the
                    // screen.
                    if (top < 0) {
                        offset[1] -= top;
                    }
                }
            } else {
                final int[] randomOffsets = computeRandomOffsets();
                // Sway uses half the amplitude that computeRandomOffsets returns.
                offset[0] = Util.toPixels(Util.multiply(randomOffsets[0], Util.angleScale(GameState.offsetX)) >> 1);
                offset[1] = Util.toPixels(Util.multiply(randomOffsets[1], Util.angleScale(GameState.offsetY)) >> 1);
            }
        }
        return offset;
    }

    /**
     * Unlike the constructor, which sets reserve to 0, a reset grants a reserve of 10.
     */
    final void resetState() {
        this.queuedCount = 0;
        this.cooldown = 0;
        this.waitingCount = 0;
        this.targetX = 0;
        GameState.reserve = 10;
        GameState.boostActive = false;
        GameState.autoMode = false;
        Game.manualControl = false;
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

    /**
     * A playable mode that is not in modeQueue falls back to the queue's first entry. With an
     * empty queue the method returns with boost already switched off and the mode unchanged.
     * Pickup modes fall back to altModeQueue in the same way.
     */
    static void changeMode(byte mode) {
        final boolean boostActive = GameState.boostActive;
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
            // Boost cannot stay on for a mode whose current-count stat is below 1.
            if (((int[]) Game.statTables[mode][0])[1] < 1) {
                GameState.boostActive = false;
            }
        } else {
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
        // Manual control ends when boost was just switched off, or when entering a pickup mode,
        // mode 3 or mode 5. Mode 11 never ends it here.
        if (Game.manualControl && mode != 11 && ((boostActive && !GameState.boostActive) || Sprite.isPickupType(mode) || mode == 3 || mode == 5)) {
            Game.setAutoMode(false);
        }
        if (mode != 10) {
            GameState.autoMode = false;
        }
        // 12 marks "no previous mode". Only entering mode 11 records where to return.
        if (mode == 11) {
            GameState.previousMode = GameState.currentMode;
        } else {
            GameState.previousMode = 12;
        }
        GameState.currentMode = mode;
    }

    /**
     * altModeQueue entries after the first are forced into 6..10, and a duplicate is bumped by
     * one, wrapping to 6. modeQueue entries are forced into 0..5, and a duplicate is bumped modulo
     * 6.
     */
    static void initQueues() {
        GameState.altModeQueueSize = (byte) Hud.pickTier();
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
        GameState.modeQueueSize = (byte) Hud.pickTier();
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
     * During a rush, the fixed-point scale falls from one to zero as rushTimer runs out. During
     * the following lock it climbs back to one over 3000 ms. Example: lockTimer 1500 gives half of
     * toFixed(1).
     */
    static int getTimeScale() {
        if (GameState.rushTimer > 0) {
            return Util.toFixed(GameState.rushTimer) / GameState.rushMax;
        }
        if (GameState.lockTimer <= 0) {
            return Util.toFixed(1);
        }
        return Util.toFixed(1) - Util.toFixed(GameState.lockTimer) / 3000;
    }

    final void update(int delta) {
        boolean switchPrimary = false;
        boolean switchSecondary = false;
        int cursorX = Game.cameraPos[0];
        int cursorY = Game.cameraPos[1];
        Sprite sprite;
        if (Game.manualControl || GameState.boostActive) {
            sprite = Hud.hudImages[0];
        } else {
            sprite = null;
        }
        if (sprite != null) {
            GameState.lastTrack = Hud.getSoundForState(GameState.currentMode);
        }
        if (GameState.autoMode) {
            sprite = Hud.hudImages[0];
            GameState.lastTrack = Hud.getSoundForState(5);
        }
        Game.flagH = false;
        Game.flagI = false;
        if (!Sprite.isPlayableType(GameState.currentMode)) {
            GameState.pauseTimer = 0;
            GameState.cycleB = (GameState.cycleA = 0);
        } else {
            final Object[] stats = Game.statTables[GameState.currentMode];
            if (Game.stateCode != 13) {
                if (Util.isKeyHeld(524288) && GameState.boostActive && GameState.rushTimer <= 0 && GameState.lockTimer <= 0) {
                    // Rush length is 500 per point of stat 3 plus 5000. Example: stat 2 gives 6000
                    // ms.
                    GameState.rushTimer = (GameState.rushMax = 500 * Game.getStat((byte) 3) + 5000);
                }
            }
            // Ending a rush always starts a 3000 ms lock. A new rush needs both timers at zero, so
            // rushes cannot chain.
            if (GameState.rushTimer > 0 && (GameState.rushTimer -= delta) <= 0) {
                GameState.rushTimer = 0;
                GameState.lockTimer = 3000;
            }
            if (GameState.lockTimer > 0 && (GameState.lockTimer -= delta) < 0) {
                GameState.lockTimer = 0;
            }
            if (GameState.pauseTimer > 0) {
                // When the shot timer expires, both sway phases restart from zero.
                if ((GameState.pauseTimer -= delta) <= 0) {
                    GameState.pauseTimer = GameState.cycleA = (GameState.cycleB = 0);
                }
            } else if (GameState.boostActive && ((int[]) stats[0])[1] == 0) {
                setBoostActive(false);
            }
            if (Util.isKeyHeld(8192) && Game.cheatEnabled) {
                if (GameState.repairTimer == 0 && ((int[]) stats[0])[1] < ((int[]) stats[0])[0]) {
                    // Repair takes 700 ms per missing unit, with [0] as the maximum and [1] as the
                    // current count. Example: max 6 and current 2 give 2800.
                    GameState.repairTimer = 700 * (((int[]) stats[0])[0] - ((int[]) stats[0])[1]);
                    GameState.pauseTimer = 0;
                    if (GameState.boostActive) {
                        setBoostActive(false);
                    }
                    Game.showMessage((byte) 0, 570360150);
                }
                Util.clearKeys();
            }
            if (GameState.repairTimer > 0) {
                GameState.repairTimer -= delta;
                ((int[]) stats[0])[1] = (700 * ((int[]) stats[0])[0] - GameState.repairTimer) / 700;
                if (GameState.repairTimer < 0) {
                    GameState.repairTimer = 0;
                }
            }
            if (Game.cheatEnabled && GameState.repairTimer == 0 && GameState.pauseTimer == 0 && Sprite.isPlayableType(GameState.currentMode) && ((int[]) stats[0])[1] == 0) {
                GameState.repairTimer = 700 * (((int[]) stats[0])[0] - ((int[]) stats[0])[1]);
                Game.showMessage((byte) 0, 570360150);
            }
            // Sway phases freeze during a rush and in mode 11. The periods of 3000 and 3500 keep X
            // and Y out of step.
            if (GameState.rushTimer <= 0 && GameState.currentMode != 11) {
                if ((GameState.cycleA -= delta) <= 0) {
                    GameState.cycleA += 3000;
                }
            }
            GameState.offsetX = GameState.cycleA * Level.primarySize / 3000;
            if (GameState.rushTimer <= 0 && GameState.currentMode != 11) {
                if ((GameState.cycleB -= delta) <= 0) {
                    GameState.cycleB += 3500;
                }
            }
            GameState.offsetY = GameState.cycleB * Level.primarySize / 3500;
        }
        if (GameState.hitDelay > 0) {
            GameState.hitDelay -= delta;
            if (GameState.hitDelay < 0) {
                GameState.hitDelay = 0;
            }
        }
        final int[] randomOffsets = computeRandomOffsets();
        final int shakeMargin = Util.toPixels(randomOffsets[1] >> 1);
        final int speedFactor = Game.currentSpeedFactor();
        boolean firePressed = Util.isKeyHeld(16);
        // Holding a direction together with fire in auto mode, or in boost without an active HUD,
        // steers instead of firing.
        if (firePressed && (Util.isKeyPressed(64) || Util.isKeyPressed(32) || Util.isKeyPressed(256) || Util.isKeyPressed(128)) && (GameState.autoMode || (GameState.boostActive && !Hud.isActive(GameState.currentMode)))) {
            firePressed = false;
        }
        // Cancelling undoes manual control, boost and auto mode in that order. Only when none was
        // active and no targets are left are all timers cleared and the exit path taken.
        if (Util.isKeyHeld(4194304)) {
            boolean cancelled = false;
            if (Game.manualControl) {
                if (GameState.previousMode != 12 && GameState.currentMode == 11) {
                    changeMode(GameState.previousMode);
                    cursorX = Game.cameraPos[0];
                    cursorY = Game.cameraPos[1];
                }
                Game.setAutoMode(false);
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
            if (!cancelled && !Game.hasTargetsLeft()) {
                GameState.hitDelay = 0;
                GameState.repairTimer = (GameState.lockTimer = (GameState.rushTimer = (GameState.pauseTimer = (GameState.cycleB = (GameState.cycleA = 0)))));
                Game.showMessage((byte) 8, 0);
                Game.handleKeyInput();
            }
        } else if (firePressed) {
            if (GameState.boostActive) {
                final Object[] stats = Game.statTables[GameState.currentMode];
                if (((int[]) stats[0])[1] != 0 && GameState.repairTimer == 0) {
                    final Object[] ammoStats = Game.statTables[GameState.currentMode];
                    // A new shot needs the previous shot timer finished, unless the recoil stat is
                    // zero or less.
                    if (GameState.pauseTimer <= 0 || ((int[]) ammoStats[0])[5] <= 0) {
                        GameState.pauseTimer = 400;
                        Hud.updateShots();
                        if (Sprite.isPlayableType(GameState.currentMode)) {
                            if (((int[]) ammoStats[0])[1] > 0) {
                                ((int[]) ammoStats[0])[1]--;
                            }
                            if (Sprite.soundEnabled && GameState.currentMode != 3 && GameState.currentMode != 4) {
                                Sprite.startSound(721486338, false);
                            }
                        }
                    }
                }
                Util.clearKeys();
            } else if (GameState.autoMode) {
                Hud.updateBomb();
                Util.clearKeys();
            } else if (Sprite.isPlayableType(GameState.currentMode)) {
                final Object[] stats = Game.statTables[GameState.currentMode];
                if (((int[]) stats[0])[1] != 0 && GameState.repairTimer == 0) {
                    setBoostActive(true);
                    sprite = Hud.hudImages[0];
                    GameState.lastTrack = Hud.getSoundForState(GameState.currentMode);
                    Game.updateCamera();
                    cursorX = Game.cameraPos[0];
                    cursorY = Game.cameraPos[1];
                }
                Util.clearKeys();
            } else if (Sprite.isPickupType(GameState.currentMode) && !Game.manualControl) {
                switch (GameState.currentMode) {
                    case 6: {
                        Game.showMessage((byte) 0, 570360164);
                        Hud.playTone();
                        break;
                    }
                    case 7: {
                        Hud.playChime();
                        Hud.playBeep();
                        Game.showMessage((byte) 0, 570360162);
                        break;
                    }
                    case 8: {
                        Hud.playJingle();
                        break;
                    }
                    case 9: {
                        Hud.playAlarm();
                        break;
                    }
                    case 10: {
                        // Auto mode needs at least one unit of reserve.
                        if (GameState.reserve < 1) {
                            Game.showMessage((byte) 0, 570360178);
                            break;
                        }
                        setAutoMode(true);
                        cursorX = Util.toFixed(Screen.width) >> 1;
                        // The bottom zone grows by 30 for each unit of slotLevels[2] converted to
                        // pixels, starting at 30.
                        final int zoneHeight = 30 + Util.toPixels(GameState.slotLevels[2] * 30);
                        cursorY = Util.toFixed(Screen.height - (zoneHeight >> 1));
                        sprite = Hud.hudImages[0];
                        GameState.lastTrack = Hud.getSoundForState(5);
                        break;
                    }
                    default:
                        break;
                }
                Util.clearKeys();
            } else if (GameState.currentMode == 11) {
                if (Game.manualControl) {
                    if (Game.selectedUnit != null) {
                        Game.showMessage((byte) 0, 570360149);
                        Game.selectedUnit.isSelected = true;
                    }
                } else if (!Game.isPaused()) {
                    Game.setAutoMode(true);
                }
                Util.clearKeys();
            }
        }
        if (Util.isKeyPressed(64)) {
            if ((GameState.boostActive || GameState.autoMode) && !Game.manualControl && Util.toPixels(cursorX) > (sprite.getWidth() >> 1)) {
                // The cursor crosses a full screen width in speedFactor time units and stays at
                // least half a sprite width from the edge.
                cursorX -= Util.toFixed(Screen.width) * delta / speedFactor;
                if (cursorX < Util.toFixed(sprite.getWidth()) >> 1) {
                    cursorX = Util.toFixed(sprite.getWidth()) >> 1;
                }
            } else {
                // Outside cursor modes, left and right scroll targetX instead and raise the
                // movement flag used to play the effect.
                targetX -= Util.toPixels(Game.computeSpeed() * delta);
                Game.flagH = true;
            }
        } else if (Util.isKeyPressed(32)) {
            if ((GameState.boostActive || GameState.autoMode) && !Game.manualControl && Util.toPixels(cursorX) < Screen.width - (sprite.getWidth() >> 1) - 1) {
                cursorX += Util.toFixed(Screen.width) * delta / speedFactor;
                if (cursorX > Util.toFixed(Screen.width - (sprite.getWidth() >> 1) - 1)) {
                    cursorX = Util.toFixed(Screen.width - (sprite.getWidth() >> 1) - 1);
                }
            } else {
                targetX += Util.toPixels(Game.computeSpeed() * delta);
                Game.flagI = true;
            }
        }
        if (Util.isKeyPressed(256)) {
            if (Game.manualControl) {
                if (Util.toPixels(cursorY) > shakeMargin + 8) {
                    cursorY -= Util.toFixed(Screen.width) * delta / speedFactor;
                    if (cursorY < Util.toFixed(shakeMargin)) {
                        cursorY = Util.toFixed(shakeMargin);
                    }
                }
            } else if (GameState.boostActive || GameState.autoMode) {
                // Mode 3 stops the cursor at margin + 30 from the top, mode 5 at margin + 27, and
                // mode 10 at the top of the bottom zone.
                if (GameState.currentMode == 3) {
                    if (Util.toPixels(cursorY) > shakeMargin + 20 + 10) {
                        cursorY -= Util.toFixed(Screen.height * delta) / speedFactor;
                    }
                    if (Util.toPixels(cursorY) < shakeMargin + 20 + 10) {
                        cursorY = Util.toFixed(shakeMargin + 20 + 10);
                    }
                } else if (GameState.currentMode == 5) {
                    if (Util.toPixels(cursorY) > shakeMargin + 20 + 7) {
                        cursorY -= Util.toFixed(Screen.width * delta) / speedFactor;
                    }
                    if (cursorY < Util.toFixed(shakeMargin + 20 + 7)) {
                        cursorY = Util.toFixed(shakeMargin + 20 + 7);
                    }
                } else if (GameState.currentMode == 10) {
                    final int zoneHeight = 30 + Util.toPixels(GameState.slotLevels[2] * 30);
                    if (Util.toPixels(cursorY) > Screen.height - zoneHeight) {
                        cursorY -= Util.toFixed(Screen.width * delta) / speedFactor;
                    }
                    if (cursorY < Util.toFixed(Screen.height - zoneHeight)) {
                        cursorY = Util.toFixed(Screen.height - zoneHeight);
                    }
                }
            } else if (Util.isKeyHeld(256)) {
                switchPrimary = true;
            }
        } else if (Util.isKeyPressed(128)) {
            if (Game.manualControl) {
                final int screenHeight = Screen.height;
                final int height = sprite.getHeight();
                if (Util.toPixels(cursorY) < screenHeight - 1 - height - shakeMargin) {
                    cursorY += Util.toFixed(Screen.width) * delta / speedFactor;
                    if (Util.toPixels(cursorY) > screenHeight - 1 - (height >> 1) - shakeMargin) {
                        cursorY = Util.toFixed(screenHeight - 1 - (height >> 1) - shakeMargin);
                    }
                }
            } else if (GameState.boostActive || GameState.autoMode) {
                if (GameState.currentMode == 3) {
                    if (Util.toPixels(cursorY) < Screen.height - shakeMargin - 1 - 20 - 10) {
                        cursorY += Util.toFixed(Screen.height * delta) / speedFactor;
                    }
                    if (Util.toPixels(cursorY) > Screen.height - shakeMargin - 1 - 20 - 10) {
                        cursorY = Util.toFixed(Screen.height - shakeMargin - 1 - 20 - 10);
                    }
                } else if (GameState.currentMode == 5) {
                    final int screenHeight = Screen.height;
                    if (Util.toPixels(cursorY) < screenHeight - 1 - shakeMargin - 20 - 7) {
                        cursorY += Util.toFixed(Screen.width * delta) / speedFactor;
                        if (Util.toPixels(cursorY) > screenHeight - 1 - shakeMargin - 20 - 7) {
                            cursorY = Util.toFixed(screenHeight - 1 - shakeMargin - 20 - 7);
                        }
                    }
                } else if (GameState.currentMode == 10) {
                    final int screenHeight = Screen.height;
                    if (Util.toPixels(cursorY) < screenHeight - 1) {
                        cursorY += Util.toFixed(Screen.width * delta) / speedFactor;
                        if (Util.toPixels(cursorY) > screenHeight - 1) {
                            cursorY = Util.toFixed(screenHeight - 1);
                        }
                    }
                }
            } else if (Util.isKeyHeld(4096) || Util.isKeyHeld(128)) {
                if (!GameState.autoMode) {
                    switchSecondary = true;
                }
                Util.clearKeys();
            }
        }
        // Mode 11 can be entered only when nothing else holds input. The same key returns to the
        // remembered mode while manual control is on.
        if (Game.stateCode == 13 || Game.isPaused() || Game.manualControl || GameState.boostActive || GameState.autoMode) {
            if (Game.manualControl && Game.stateCode != 13 && Util.isKeyHeld(1048576) && GameState.previousMode != 12) {
                changeMode(GameState.previousMode);
                Game.setAutoMode(false);
                cursorX = Game.cameraPos[0];
                cursorY = Game.cameraPos[1];
            }
        } else if (Util.isKeyHeld(1048576)) {
            changeMode((byte) 11);
            Game.setAutoMode(true);
            cursorX = Game.cameraPos[0];
            cursorY = Game.cameraPos[1];
        }
        if (Game.flagH || Game.flagI) {
            Hud.playEffect((Sprite) null, (byte) 0);
        }
        if (Game.manualControl) {
            // The sprite and camera are refreshed whenever the mode's sound track differs from the
            // one last recorded.
            if (GameState.lastTrack != Hud.getSoundForState(GameState.currentMode) || sprite == null) {
                sprite = Hud.hudImages[0];
                Game.updateCamera();
                cursorX = Game.cameraPos[0];
                cursorY = Game.cameraPos[1];
            }
            Game.setCameraPos(cursorX, cursorY);
            final int[] cameraOffset = computeCameraOffset();
            Game.viewport.x = Util.toPixels(cursorX) + cameraOffset[0];
            Game.viewport.y = Util.toPixels(cursorY) + cameraOffset[1];
            Game.viewport.width = sprite.getWidth();
            Game.viewport.height = sprite.getHeight();
            Util.copyRect(Game.screenInfo, Game.viewport);
        } else if (GameState.boostActive || GameState.autoMode) {
            Game.setCameraPos(cursorX, cursorY);
        }
        // Advances to the entry after the current mode, wrapping to 0. From a non-playable mode it
        // jumps to the first entry directly, without changeMode's checks.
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
                Game.updateCamera();
                GameState.shopIndex = index;
            } else {
                GameState.currentMode = GameState.modeQueue[0];
                GameState.shopIndex = 0;
            }
            ((int[]) Hud.hudSlots[1][0])[2] = 2000;
        }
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
            ((int[]) Hud.hudSlots[1][0])[2] = 2000;
        }
        // Wraps targetX into [0, primarySize) with a single step. This holds only while one frame
        // moves less than primarySize.
        if (targetX < 0) {
            targetX += Level.primarySize;
        } else if (targetX >= Level.primarySize) {
            targetX -= Level.primarySize;
        }
    }

    static int getSlotValue(final int index) {
        return GameState.slotValues[index];
    }

    static void setSlotValue(final int index, final int value) {
        GameState.slotValues[index] = value;
    }
}
