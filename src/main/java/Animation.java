/**
 * Plays a timed frame sequence from one sprite group and walks the current frame's pieces to draw
 * them, hit-test them or measure their bounding box. setSequence loads the per-frame durations and
 * rewinds the playhead, and advance moves the playhead, stepping frameIndex at each frame boundary
 * and wrapping or stopping at the end. paint, hitTest and computeBounds each go through traverse,
 * which reads the frame's pieces and may remap them through a variant's group. It then applies the
 * flip and swap bits and the fixed-point scale before acting. The static graphics, hitQuery,
 * bounds and entryBuffer arrays are shared by every instance, so calls on different instances must
 * not overlap.
 */
public final class Animation
{
    private int animGroup;
    private int animVariant;
    private int sequence;
    /**
     * Bit flags read by traverse: 2 mirrors horizontally, 1 mirrors vertically, 4 swaps the axes.
     */
    int transform;
    private int offsetX;
    private int offsetY;
    private boolean hitTesting;
    private int[] frameTimes;
    private boolean loop;
    private int direction;
    /**
     * Playhead time within the sequence, kept between 0 and totalLength.
     */
    private int position;
    private int previousEnd;
    /**
     * Time at which the current frame ends in the current direction; previousEnd is where it
     * began.
     */
    private int frameEnd;
    private int frameCount;
    private int frameIndex;
    private int totalLength;
    private static javax.microedition.lcdui.Graphics graphics;
    /**
     * Slots 0 and 1 hold the query origin, 2 and 3 its size, and 4 the matched entry code or -1.
     */
    private static int[] hitQuery = new int[5];
    /**
     * Holds min x, min y, max x, max y, then width and height, filled by computeBounds.
     */
    public static int[] bounds = new int[6];
    
    private static short[][] entryBuffer = new short[1][3];
    /**
     * Fixed-point factor where 65536 means 1.0, snapped to a channel scale by setScaleLevel.
     */
    private int scale;
    /**
     * Channel index chosen in setScaleLevel and passed to Sprite.getSlotPart when drawing images.
     */
    private int owner;
    
public Animation()
{
    this(0, 0);
}

private Animation(int i, int j)
{
    // The arguments are ignored; the group starts at 0/0 and the scale at full size.
    setGroup(0, 0);
    setScaleLevel(65536);
}

public final void setGroup(int group, int variant)
{
    animGroup = group;
    animVariant = variant;
}

public final void restart()
{
    // Selects sequence 0 again, keeping the current loop flag and transform.
    setSequence(0, loop, transform);
}

public final void setSequence(int seq, boolean flag, int mode)
{
    sequence = seq;
    // The frame table is indexed by animGroup, so the group set before this call chooses the
    // set of sequences.
    frameTimes = Sprite.sequenceTimes[animGroup][sequence];
    // With durations {3,5,2}, totalLength becomes 10.
    frameCount = frameTimes.length;
    totalLength = 0;
    for (int i = 0; i < frameCount; i++)
    {
        totalLength += frameTimes[i];
    }
    loop = flag;
    Animation a = this;
    // Puts the playhead at frame 0 with frameEnd 3 in the {3,5,2} example, so position starts at
    // 0.
    a.resetFrame(1);
    a.position = a.previousEnd;
    a.direction = 1;
    transform = mode;
}

public final boolean advance(int amount)
{
    Animation a = this;
    // A non-looping sequence that already sits on its final boundary cannot move, so repeated
    // calls after the end return false.
    boolean atEnd = (!loop) && (a.frameIndex == (a.direction > 0 ? a.frameCount - 1 : 0)) && a.position == a.frameEnd;
    if (atEnd || amount == 0) return false;
    // With {3,5,2} at position 0, advance(4) gives 4, crosses frameEnd 3 and lands in frame 1 with
    // frameEnd 8.
    position += direction * amount;
    while ((direction > 0 && position >= frameEnd) || (direction < 0 && position <= frameEnd))
    {
        // Reaching the last frame's boundary either wraps or stops, depending on loop.
        if (frameIndex == (direction > 0 ? frameCount - 1 : 0))
        {
            if (loop)
            {
                // The overshoot is kept: at position 11 with total 10, looping restarts at 1 in
                // frame 0.
                position -= direction * totalLength;
                resetFrame(direction);
                continue;
            }
            // Clamps to the end, so true is returned only on the call that finishes the sequence.
            position = direction > 0 ? totalLength : 0;
            return true;
        }
        frameIndex += direction;
        previousEnd = frameEnd;
        // Moves the boundary by the new frame's duration, so the while loop can cross several
        // short frames in one call.
        frameEnd += direction * frameTimes[frameIndex];
    }
    return false;
}

public final void paint(javax.microedition.lcdui.Graphics g, int dx, int dy)
{
    // The offset is shifted only for this draw and restored afterwards, because traverse reads the
    // fields rather than parameters.
    offsetX += dx;
    offsetY += dy;
    Animation.graphics = g;
    traverse(0);
    Animation.graphics = null;
    offsetX -= dx;
    offsetY -= dy;
}

public final void computeBounds()
{
    // Seeding min with MAX_VALUE and max with MIN_VALUE lets the first piece set all four edges.
    bounds[0] = bounds[1] = Integer.MAX_VALUE;
    bounds[2] = bounds[3] = Integer.MIN_VALUE;
    traverse(2);
    // A piece at x 2 with width 5 gives min 2, max 7 and width 6.
    bounds[4] = bounds[2] - bounds[0] + 1;
    bounds[5] = bounds[3] - bounds[1] + 1;
}

public final int hitTest(int px, int py, int pw, int ph)
{
    int frameNum = 0;
    // The first pass counts only pieces for which Sprite.isSpecialSlot holds, and a match there
    // returns that slot's frame index.
    hitTesting = true;
    hitQuery[0] = px - offsetX;
    hitQuery[1] = py - offsetY;
    hitQuery[2] = pw;
    hitQuery[3] = ph;
    hitQuery[4] = -1;
    traverse(1);
    if (Animation.hitQuery[4] != -1)
    {
        return Sprite.getFrameIndex(Animation.hitQuery[4]);
    }
    // The second pass tests every piece; any overlap returns 0, otherwise hitQuery[4] is still -1
    // and that is returned.
    hitTesting = false;
    hitQuery[0] = px - offsetX;
    hitQuery[1] = py - offsetY;
    hitQuery[2] = pw;
    hitQuery[3] = ph;
    hitQuery[4] = -1;
    traverse(1);
    if (Animation.hitQuery[4] != -1)
    {
        return frameNum;
    }
    return Animation.hitQuery[4];
}

// mode 0 draws, mode 1 hit-tests against hitQuery, otherwise accumulates bounds
private void traverse(int mode)
{
    int cellIdx = 0;
    short[][] entries = null;
    // Only the cell of the current frame is visited.
    short cellData = Sprite.sequenceCells[animGroup][sequence][frameIndex];
    for (int c = 0; c >= 0; c--)
    {
        short cell = cellData;
        // Pieces are visited last to first, so in a hit test the lowest-index overlapping piece is
        // recorded last and wins.
        for (int k = Sprite.frameCounts[animGroup][cell] - 1; k >= 0; k--)
        {
            short entry = Sprite.frameSlots[animGroup][cell][k];
            byte group;
            // The remap group is looked up by the variant, so the variant also selects a group.
            if ((group = Sprite.remapGroups[animGroup][animVariant]) != -1)
            {
                short[] keys = Sprite.groupPieceIds[group];
                short target = entry;
                short[] arr = keys;
                int searchLow = 0;
                // The binary search needs the group's key table sorted in ascending order.
                int searchHigh = keys.length - 1;
                // Binary search for the entry in the group's sorted table
                for (cellIdx = -1; searchLow <= searchHigh;)
                {
                    int mid = (searchLow + searchHigh) >> 1;
                    int midVal = arr[mid];
                    if (midVal == target)
                    {
                        cellIdx = mid;
                        break;
                    }
                    if (target < midVal)
                    {
                        searchHigh = mid - 1;
                    }
                    else if (target > midVal)
                    {
                        searchLow = mid + 1;
                    }
                }
                int pos = cellIdx;
                // The search result moves to pos and cellIdx goes back to 0, so the single
                // entryBuffer row is always the one written.
                cellIdx = 0;
                if (pos == -1)
                {
                    setEntry(entryBuffer[0], entry);
                    entries = entryBuffer;
                }
                else
                {
                    // A found key is swapped for the target at the same index; a missing key keeps
                    // the original entry.
                    short mapped = Sprite.remapTargets[group][pos];
                    setEntry(entryBuffer[cellIdx], mapped);
                    entries = entryBuffer;
                }
            }
            else
            {
                setEntry(entryBuffer[0], entry);
                entries = entryBuffer;
            }
            for (int e = 0; e < entries.length; e++)
            {
                short entryCode = entries[e][0];
                // The position packs x in the high 16 bits and signed y in the low 16, so
                // 0x0003FFFE gives x 3 and y -2.
                int posXY = Sprite.pieces[animGroup][cell][k];
                int ex = 0 + (posXY >> 16) + entries[e][1];
                int ey = 0 + (short)posXY + entries[e][2];
                int packedSize;
                int width;
                int height;
                int temp;
                // The slot size packs width in the high half and unsigned height in the low half.
                packedSize = Sprite.getSlotSize(entryCode);
                width = packedSize >>> 16;
                height = packedSize & 0xFFFF;
                if ((transform & 2) != 0)
                {
                    // Mirroring keeps the piece's extent: x 3 with width 5 moves to -8, covering
                    // -8 to -3.
                    ex = -(ex + width);
                }
                if ((transform & 1) != 0)
                {
                    ey = -(ey + height);
                }
                // The axis swap runs after the flips and also swaps width and height.
                if ((transform & 4) != 0)
                {
                    temp = ex;
                    ex = ey;
                    ey = temp;
                    temp = width;
                    width = height;
                    height = temp;
                }
                // Multiplying before dividing keeps precision: scale 32768 turns x -8 into -4, and
                // the division truncates toward zero.
                ex = scale * ex / 65536;
                ey = scale * ey / 65536;
                width = scale * width / 65536;
                height = scale * height / 65536;
                ex += offsetX;
                ey += offsetY;
                if (mode == 0)
                {
                    if (Sprite.isImageSlot(entryCode))
                    {
                        Sprite frame = Sprite.getSlotPart(entryCode, owner);
                        // The piece's own slot transform is combined with the animation's
                        // transform before drawing.
                        frame.drawTransformed(graphics, ex, ey, Sprite.combineTransforms(transform, Sprite.getSlotTransform(entryCode)));
                    }
                    else
                    {
                        int color;
                        // Entries that are not image slots index boxColors from code 212, and a
                        // color of -1 draws nothing.
                        if ((color = Sprite.boxColors[entryCode - 212]) != -1)
                        {
                            graphics.setColor(color);
                            graphics.fillRect(ex, ey, width, height);
                        }
                    }
                }
                else if (mode == 1)
                {
                    if (!hitTesting || Sprite.isSpecialSlot(entryCode))
                    {
                        int hx = hitQuery[0];
                        int hy = hitQuery[1];
                        int hw = hitQuery[2];
                        int hh = hitQuery[3];
                        // The overlap test is strict, so a query that only touches a piece's edge
                        // does not hit it.
                        if (hx + hw > ex && hx < ex + width && hy + hh > ey && hy < ey + height)
                        {
                            hitQuery[4] = entryCode;
                        }
                    }
                }
                else
                {
                    // Each piece widens the running box, and the far edges use x plus width.
                    bounds[0] = (ex < bounds[0]) ? ex : bounds[0];
                    bounds[2] = ((ex + width) < bounds[2]) ? bounds[2] : ex + width;
                    bounds[1] = (ey < bounds[1]) ? ey : bounds[1];
                    bounds[3] = ((ey + height) < bounds[3]) ? bounds[3] : ey + height;
                }
            }
        }
    }
}

private void resetFrame(int dir)
{
    // Going forward starts frame 0 at time 0; otherwise the last frame is entered from the end.
    if (dir == 1)
    {
        frameIndex = previousEnd = 0;
        frameEnd = frameTimes[0];
        return;
    }
    frameIndex = frameCount - 1;
    previousEnd = totalLength;
    // With {3,5,2}, backward entry gives frameIndex 2, previousEnd 10 and frameEnd 8.
    frameEnd = totalLength - frameTimes[frameCount - 1];
}

private static void setEntry(short[] e, short code)
{
    e[0] = code;
    // Remapped entries always carry zero extra offset.
    e[1] = 0;
    e[2] = 0;
}

public final void setScaleLevel(int level)
{
    owner = ChannelSet.channelCount - 1;
    // With channel scales {65536,49152,32768}, level 40000 stops at i 2, so owner is 1 and scale
    // is 49152.
    for (int i = 1; i < ChannelSet.channelCount; i++)
    {
        if (level > ChannelSet.channelScales[i])
        {
            owner = i - 1;
            break;
        }
    }
    // The scale snaps to the chosen channel's value, not to the level passed in; a level not above
    // any later scale keeps the last channel.
    scale = ChannelSet.channelScales[owner];
}
}
