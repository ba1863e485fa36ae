/*
 * Scores every active unit for the current mode and writes the score into that unit's modeValues
 * slot for the mode, then requests a reaction whose type depends on the mode. State comes from
 * readState or setMode: setMode derives limit from baseTime, elapsed and accum. tick reloads
 * pauseTicks from limit once it has run out, and advance steps pauseTicks down over the
 * accumulated time, moving the range and level bounds between the two stored sets. scoreUnit then
 * reads those bounds. Mode 8 also keeps per-cell position lists in Vec2's shared static arrays,
 * which claimCell adds to, markCell flags and findNearestCell searches.
 */
import java.io.DataInputStream;

public final class Engine {
    boolean active;
    private byte mode;
    /**
     * Target of mode 1 results; applyResult clears it on every call, so it is consumed by the
     * first result applied after it is set.
     */
    Entity pending;
    /**
     * Indexed by Vec2.cellY in scoreUnit; the thresholds, rates, minLevels and maxLevels pairs
     * hold a start set at index 0 and an end set at index 1.
     */
    private int[] weights;
    private int bias;
    private int offset;
    private int[] minLevels;
    private int[] maxLevels;
    private int[] thresholds;
    private int[] rates;
    private int baseTime;
    private int rangeLow;
    private int rangeHigh;
    private int lowValue;
    private int highValue;
    /**
     * Per-cell position counts for mode 8, indexed by cellX * 3 + cellY; for example, cellX 1 and
     * cellY 2 use entry 5.
     */
    private int[] slotCounts;
    private int elapsed;
    private int accum;
    private int limit;
    private int pauseTicks;
    private int cooldown;
    private int remaining;
    private int streak;
    private int step;
    private Vec2[] cells;
    private int mask;
    private int accumulated;
    private int frameCount;
    private Vec2 scratchA;
    private Vec2 scratchB;
    
    public Engine() {
        this.weights = new int[3];
        this.minLevels = new int[2];
        this.maxLevels = new int[2];
        this.thresholds = new int[2];
        this.rates = new int[2];
        this.slotCounts = new int[9];
        this.accumulated = 0;
        this.frameCount = 0;
        this.scratchA = new Vec2();
        this.scratchB = new Vec2();
        this.pending = null;
        // Mode 10 matches no case in setMode or typeForMode, so typeForMode yields 15 and advance
        // applies no result until a listed mode is set.
        this.mode = 10;
        this.weights[0] = 0;
        this.weights[1] = 0;
        this.weights[2] = 0;
        this.bias = 0;
        this.offset = 0;
        this.limit = 0;
        this.pauseTicks = 0;
        this.active = false;
        this.cooldown = 0;
        this.accum = 0;
        this.elapsed = 0;
        this.baseTime = 0;
        for (int i = 0; i < 2; ++i) {
            this.maxLevels[i] = (this.minLevels[i] = (this.thresholds[i] = (this.rates[i] = 0)));
        }
        for (int i = 0; i < 9; ++i) {
            this.slotCounts[i] = 0;
        }
        // streak supplies the reaction type for modes 6 and 7; tick moves it 6, 7, 8 and resets it
        // to 6.
        this.streak = 6;
        // All bits set, so scoreUnit admits every type index until readState loads a mask.
        this.mask = -1;
    }
    
    final void setMode(final byte newMode) {
        this.mode = newMode;
        // The factor doubles the elapsed contribution to the limit when stat 2 equals 10, and is
        // 1 otherwise.
        final int factor = Vec2.getStat((byte)2) != 10 ? 1 : 2;
        // Modes 1, 8 and 9 end with limit 0, which sends advance down its single-pass path. Modes
        // 3 to 5 keep their counters; for example, baseTime 100, elapsed 50, accum 20 and factor 2
        // give limit 220.
        switch (this.mode) {
            case 0: {
                this.elapsed = (this.accum = (this.cooldown = 0));
                this.limit = this.baseTime;
                break;
            }
            case 1: {
                this.baseTime = (this.elapsed = (this.accum = (this.cooldown = 0)));
                this.limit = 0;
                break;
            }
            case 2: {
                this.elapsed = (this.accum = (this.cooldown = 0));
                this.limit = this.baseTime;
                break;
            }
            case 3: {
                this.limit = this.baseTime + this.elapsed * factor + this.accum;
                this.cooldown = 0;
                break;
            }
            case 4: {
                this.limit = this.baseTime + this.elapsed * factor + this.accum;
                this.cooldown = 0;
                break;
            }
            case 5: {
                this.limit = this.baseTime + this.elapsed * factor + this.accum;
                this.cooldown = 0;
                break;
            }
            case 6:
            case 7: {
                this.elapsed = (this.accum = 0);
                this.limit = this.baseTime;
                break;
            }
            case 8: {
                this.baseTime = (this.elapsed = (this.accum = (this.cooldown = 0)));
                this.limit = 0;
                break;
            }
            case 9: {
                this.baseTime = (this.elapsed = (this.accum = (this.cooldown = 0)));
                this.limit = 0;
                break;
            }
        }
        // A zero pauseTicks lets the next tick reload it from the new limit.
        this.pauseTicks = 0;
    }
    
    final void claimCell(final Vec2 cell) {
        // The entry for the current cell gives how many positions it holds, and so the next free
        // index.
        final int slot = this.slotCounts[Vec2.cellX * 3 + Vec2.cellY];
        if (this.cells == null) {
            this.cells = Vec2.cachedCaches;
        }
        // The entry's count is used directly as the cell index here, so a count of N writes cell
        // N, one past the cells that hold positions, and the count then takes it in.
        Vec2.cacheValid[slot] = false;
        this.cells[slot] = cell;
        this.slotCounts[Vec2.cellX * 3 + Vec2.cellY] = slot + 1;
    }
    
    final void readState(final DataInputStream stream) {
        try {
            // Fields are read in a fixed order; if the stream ends early, the exception is
            // swallowed and the fields not yet reached keep their earlier values.
            this.mode = stream.readByte();
            this.mask = stream.readInt();
            // Stored values are percentages of the base scale
            final int rawWeight0 = stream.readUnsignedByte();
            int scale = Calc.scale(1);
            this.weights[0] = scale * rawWeight0 / 100;
            final int rawWeight1 = stream.readByte();
            scale = Calc.scale(1);
            this.weights[1] = scale * rawWeight1 / 100;
            final int rawWeight2 = stream.readByte();
            scale = Calc.scale(1);
            this.weights[2] = scale * rawWeight2 / 100;
            final int rawBias = stream.readByte();
            scale = Calc.scale(1);
            this.bias = scale * rawBias / 100;
            final int rawOffset = stream.readByte();
            scale = Calc.scale(1);
            this.offset = scale * rawOffset / 100;
            final int rawMin0 = stream.readByte();
            scale = Calc.scale(1);
            this.minLevels[0] = scale * rawMin0 / 100;
            final int rawMin1 = stream.readByte();
            scale = Calc.scale(1);
            this.minLevels[1] = scale * rawMin1 / 100;
            final int rawMax0 = stream.readByte();
            scale = Calc.scale(1);
            this.maxLevels[0] = scale * rawMax0 / 100;
            final int rawMax1 = stream.readByte();
            scale = Calc.scale(1);
            this.maxLevels[1] = scale * rawMax1 / 100;
            final int rawThreshold0 = stream.readByte();
            scale = Calc.scale(1);
            this.thresholds[0] = scale * rawThreshold0 / 100;
            final int rawThreshold1 = stream.readByte();
            scale = Calc.scale(1);
            this.thresholds[1] = scale * rawThreshold1 / 100;
            final int rawRate0 = stream.readByte();
            scale = Calc.scale(1);
            this.rates[0] = scale * rawRate0 / 100;
            final int rawRate1 = stream.readByte();
            scale = Calc.scale(1);
            this.rates[1] = scale * rawRate1 / 100;
            // Five unsigned shorts follow, each in 0 to 65535.
            this.baseTime = stream.readUnsignedShort();
            this.elapsed = stream.readUnsignedShort();
            this.accum = stream.readUnsignedShort();
            this.cooldown = stream.readUnsignedShort();
            this.step = stream.readUnsignedShort();
            // Skip unused bytes
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            // Mode 8 rebuilds all 100 shared cells and clears their flags, then places as many
            // positions as the current cell's count.
            if (this.mode == 8) {
                for (int i = 0; i < 9; ++i) {
                    this.slotCounts[i] = stream.readUnsignedByte();
                }
                this.cells = Vec2.cachedCaches;
                for (int i = 0; i < 100; ++i) {
                    this.cells[i] = new Vec2();
                    Vec2.cacheValid[i] = false;
                }
                final int slotCount = this.slotCounts[Vec2.cellX * 3 + Vec2.cellY];
                for (int j = 0; j < slotCount; ++j) {
                    // Each position is polar: a radius from Calc.rangeInt between SIDE_PAD and
                    // REACH, and an angle below primarySize, turned into x and y with the
                    // fixed-point cosine and sine. Here cells and Vec2.cachedCaches are the same
                    // array.
                    final int radius = Calc.rangeInt(GameScene.SIDE_PAD, GameScene.REACH);
                    final int angle = Calc.randomBelow(ConfigValues.primarySize);
                    Vec2.cachedCaches[j].x = Calc.mixInt(radius, Sprite.cosFixed(angle));
                    Vec2.cachedCaches[j].y = Calc.mixInt(radius, Sprite.sinFixed(angle));
                }
            }
        }
        catch (Exception ex) {}
    }
    
    private void applyResult(Unit unit, final int score, final int type) {
        // Units of kind 0, 9 or 15 and scores of zero or less are skipped, but pending is still
        // cleared.
        if (unit.getKind() != 0 && unit.getKind() != 9 && unit.getKind() != 15 && score > 0) {
            if (this.mode == 1) {
                // In mode 1 the score goes to the pending unit, not to the unit that was scored.
                if (this.pending != null) {
                    unit = (Unit)this.pending;
                    unit.modeValues[this.mode] = score;
                    unit.requestReaction((byte)type);
                }
            }
            else {
                unit.modeValues[this.mode] = score;
                unit.requestReaction((byte)type);
            }
        }
        this.pending = null;
    }
    
    /**
     * Maps a mode to a reaction type; 15 means no reaction and is returned for any mode without a
     * case.
     */
    private int typeForMode(final byte modeValue) {
        byte type = 15;
        switch (modeValue) {
            case 0: {
                type = 2;
                break;
            }
            case 1: {
                type = 3;
                break;
            }
            case 2: {
                type = 12;
                break;
            }
            case 3:
            case 4: {
                type = 4;
                break;
            }
            case 5: {
                type = 5;
                break;
            }
            case 6:
            case 7: {
                type = (byte)this.streak;
                break;
            }
            case 8: {
                type = 10;
                break;
            }
            case 9: {
                type = 9;
                break;
            }
        }
        return type;
    }
    
    final void advance(final int delta) {
        // Time and frames add up until five frames have passed. Only the stepped pass at the end
        // clears these counters, so once five frames are reached, the earlier returns run on every
        // later call.
        this.accumulated += delta;
        ++this.frameCount;
        // Work is batched over several frames
        if (this.frameCount < 5) {
            return;
        }
        final int activeCount = Vec2.activeCount;
        if (!this.active) {
            return;
        }
        // remaining is the mode 6 and 7 cooldown that tick sets; it counts down here and stops at
        // 0.
        if (this.remaining > 0) {
            this.remaining -= this.accumulated;
            if (this.remaining < 0) {
                this.remaining = 0;
            }
        }
        int bestScore = -1;
        // With limit 0 there is no countdown: each unit is scored once against the start set.
        if (this.limit == 0) {
            final int threshold = this.thresholds[0];
            this.rangeHigh = this.rates[0];
            this.rangeLow = threshold;
            this.lowValue = this.minLevels[0];
            this.highValue = this.maxLevels[0];
            for (int i = 0; i < activeCount; ++i) {
                final Unit unit = Vec2.activeUnits[i];
                unit.modeValues[this.mode] = 0;
                final int scoreUnit = this.scoreUnit(unit);
                final byte type = (byte)this.typeForMode(this.mode);
                if (type != 15) {
                    this.applyResult(unit, scoreUnit, type);
                }
            }
            return;
        }
        // A countdown that has run out zeroes the range, and scoreUnit then gives 0 for every mode
        // except 1.
        if (this.pauseTicks == 0) {
            this.rangeLow = 0;
            this.rangeHigh = 0;
            this.lowValue = 0;
            this.highValue = 0;
            return;
        }
        final int pauseTicks = this.pauseTicks;
        // Each unit replays the same countdown from the saved pauseTicks. Steps of min(step,
        // accumulated) run until accumulated is covered; for example, accumulated 100 and step 30
        // give four steps of 30.
        for (int j = 0; j < activeCount; ++j) {
            final Unit unit = Vec2.activeUnits[j];
            byte bestType = 15;
            bestScore = -1;
            unit.modeValues[this.mode] = 0;
            final int stepSize = Math.min(this.step, this.accumulated);
            this.pauseTicks = pauseTicks;
            int progressed = 0;
            while (progressed < this.accumulated) {
                this.pauseTicks -= stepSize;
                if (this.pauseTicks < 0) {
                    this.pauseTicks = 0;
                }
                if (this.pauseTicks == 0) {
                    // Modes 8 and 9 stop stepping without a message and keep their last bounds.
                    if (this.mode != 8 && this.mode != 9) {
                        if (this.mode == 3 || this.mode == 4) {
                            Vec2.showMessage((byte)0, 570360163);
                        }
                        else if (this.mode == 5) {
                            Vec2.showMessage((byte)0, 570360165);
                        }
                        this.rangeHigh = (this.rangeLow = 0);
                        this.highValue = (this.lowValue = 0);
                    }
                    break;
                }
                final int threshold = this.thresholds[0];
                this.rangeHigh = this.rates[0];
                this.rangeLow = threshold;
                this.lowValue = this.minLevels[0];
                this.highValue = this.maxLevels[0];
                // With baseTime 0 the start set stays in use. elapsedTime is how far the countdown
                // has run from limit.
                if (this.baseTime > 0) {
                    final int elapsedTime = this.limit - this.pauseTicks;
                    if (elapsedTime >= this.baseTime && this.pauseTicks >= this.accum) {
                        this.rangeLow = this.thresholds[1];
                        this.rangeHigh = this.rates[1];
                        this.lowValue = this.minLevels[1];
                        this.highValue = this.maxLevels[1];
                    }
                    else if (this.pauseTicks < this.accum) {
                        this.rangeLow = this.thresholds[1];
                        this.rangeHigh = this.rates[1];
                        this.lowValue = this.minLevels[1] * this.pauseTicks / this.accum;
                        this.highValue = this.maxLevels[1] * this.pauseTicks / this.accum;
                    }
                    else {
                        this.rangeLow = this.thresholds[0] + (this.thresholds[1] - this.thresholds[0]) * elapsedTime / this.baseTime;
                        this.rangeHigh = this.rates[0] + (this.rates[1] - this.rates[0]) * elapsedTime / this.baseTime;
                        this.lowValue = this.minLevels[0] + (this.minLevels[1] - this.minLevels[0]) * elapsedTime / this.baseTime;
                        this.highValue = this.maxLevels[0] + (this.maxLevels[1] - this.maxLevels[0]) * elapsedTime / this.baseTime;
                    }
                }
                final int score = this.scoreUnit(unit);
                final byte type = (byte)this.typeForMode(this.mode);
                // bestScore leaves -1 once set, so only the first positive score of the steps is
                // kept.
                if (bestScore == -1 && score > bestScore && score > 0) {
                    bestScore = score;
                    bestType = type;
                }
                progressed += stepSize;
            }
            if (bestType != 15) {
                this.applyResult(unit, bestScore, bestType);
            }
        }
        this.frameCount = 0;
        this.accumulated = 0;
    }
    
    final void markCell(final int index) {
        // Indexes outside the current cell's count are ignored.
        if (index >= this.slotCounts[Vec2.cellX * 3 + Vec2.cellY] || index < 0) {
            return;
        }
        Vec2.cacheValid[index] = true;
    }
    
    /**
     * Returns the index of the closest unflagged cell among the current cell's positions, or -1 if
     * there are none.
     */
    final int findNearestCell(final Vec2 target) {
        final int slotCount = this.slotCounts[Vec2.cellX * 3 + Vec2.cellY];
        int bestIndex = -1;
        int bestDistance = -1;
        for (int j = 0; j < slotCount; ++j) {
            if (!Vec2.cacheValid[j]) {
                Vec2.subtractInto(this.scratchA, this.cells[j], target);
                // The squared length of the offset is compared, so no square root is needed; the
                // strict less-than keeps the lowest index on ties.
                final int dotProduct = Calc.dotProduct(this.scratchA, this.scratchA);
                if (bestDistance == -1 || dotProduct < bestDistance) {
                    bestDistance = dotProduct;
                    bestIndex = j;
                }
            }
        }
        return bestIndex;
    }
    
    private int scoreUnit(final Entity entity) {
        final Unit unit = (Unit)entity;
        // A unit counts only if the mask bit for its type index is set; for example, mask 5 admits
        // type indices 0 and 2.
        if ((this.mask & 1 << unit.getTypeIndex()) == 0x0) {
            return 0;
        }
        final Vec2 position = unit.scene;
        if (!this.active) {
            return 0;
        }
        int distance = unit.timer;
        // distance starts as unit.timer, and the spatial modes replace or adjust it.
        if (this.mode == 3 || this.mode == 4 || this.mode == 5 || this.mode == 9 || this.mode == 8) {
            final Vec2 worldVec = Vec2.instance;
            if (this.mode == 3 || this.mode == 4 || this.mode == 5) {
                // Modes 3 to 5 need a dot product of at least 723 between the unit's offset from
                // the world entity and Vec2.instance.
                if (Calc.dotProduct(Vec2.subtract(position, Vec2.world.scene), worldVec) < 723) {
                    return 0;
                }
                if (Vec2.getStat((byte)2) == 10) {
                    distance >>= 1;
                }
            }
            else if (this.mode == 8) {
                final int nearestCell = this.findNearestCell(position);
                if (nearestCell < 0) {
                    return 0;
                }
                final Vec2 cell = this.cells[nearestCell];
                // Mode 8 applies the same dot test to the offset from the nearest cell and uses
                // that offset's length as distance.
                Vec2.subtractInto(this.scratchB, position, cell);
                if (Calc.dotProduct(this.scratchB, worldVec) < 723) {
                    return 0;
                }
                distance = Vec2.length(this.scratchB);
            }
            else if (this.mode == 9) {
                final int nearestUnit = Vec2.findNearestUnit(unit);
                if (nearestUnit < 0) {
                    return 0;
                }
                distance = Vec2.length(Vec2.subtract(position, Vec2.activeUnits[nearestUnit].scene));
            }
        }
        int base = 0;
        switch (this.mode) {
            case 0:
            case 1: {
                // Modes 0 and 1 give 0 when stat 1 is 10; otherwise the base is the full scale
                // less slot level 1.
                base = Calc.scale(1) - GameState.getSlotLevel((byte)1);
                if (Vec2.getStat((byte)1) == 10) {
                    return 0;
                }
                break;
            }
            case 2: {
                base = Calc.scale(1);
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                // Modes 6 and 7 return the full scale at once when stat 2 is 10, bypassing the
                // range test.
                if ((this.mode == 6 || this.mode == 7) && Vec2.getStat((byte)2) == 10) {
                    return Calc.scale(1);
                }
                base = GameState.getSlotLevel((byte)2);
                break;
            }
            case 8:
            case 9: {
                base = Calc.scale(1);
                break;
            }
        }
        final int weighted = Calc.mixInt(base, this.offset) + Calc.mixInt(this.weights[Vec2.cellY], this.bias);
        // Mode 1 returns the weighted base without any distance test.
        if (this.mode == 1) {
            return weighted;
        }
        // The distance relative to REACH must lie inside the current range. A collapsed range,
        // where rangeHigh is not above rangeLow, yields 0.
        final int normalizeValue = Calc.divide(distance, GameScene.REACH);
        if (normalizeValue < this.rangeLow || normalizeValue > this.rangeHigh) {
            return 0;
        }
        if (this.rangeHigh > this.rangeLow) {
            // The level starts at lowValue and adds the span from lowValue to highValue, combined
            // with the normalized distance by Calc.mixInt.
            final int scaleFixed = this.lowValue + Calc.mixInt(this.highValue - this.lowValue, normalizeValue);
            return Calc.mixInt(weighted, scaleFixed);
        }
        return 0;
    }
    
    final void tick() {
        if (!this.active) {
            return;
        }
        if (this.mode == 6 || this.mode == 7) {
            // In modes 6 and 7 a running cooldown, while stat 2 is not 10, raises streak from 6 to
            // 7 and from 7 to 8, where it stays. Otherwise streak goes back to 6.
            if (this.remaining != 0 && Vec2.getStat((byte)2) != 10) {
                Vec2.showMessage((byte)0, 570360161);
                if (this.streak == 6) {
                    this.streak = 7;
                }
                else if (this.streak == 7) {
                    this.streak = 8;
                }
            }
            else {
                Vec2.showMessage((byte)0, 570360160);
                this.streak = 6;
            }
        }
        // Nothing is reloaded while the countdown is still running.
        if (this.pauseTicks > 0) {
            return;
        }
        switch (this.mode) {
            case 0: {
                this.pauseTicks = this.limit;
                break;
            }
            case 1: {
                // Mode 1 has no countdown; pending gets reaction 3, the same type typeForMode
                // gives mode 1.
                this.pauseTicks = 0;
                if (this.pending != null) {
                    this.pending.requestReaction((byte)3);
                }
                break;
            }
            case 2: {
                this.pauseTicks = this.limit;
                break;
            }
            case 3:
            case 4:
            case 5: {
                this.pauseTicks = this.limit;
                break;
            }
            case 6:
            case 7: {
                this.pauseTicks = this.limit;
                // Starts the cooldown that advance counts down and that the streak check above
                // reads. Modes 8 and 9 match no case here and keep pauseTicks unchanged.
                this.remaining = this.cooldown;
                break;
            }
        }
    }
}
