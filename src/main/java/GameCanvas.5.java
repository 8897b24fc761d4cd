import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static GameApp app;
    private static int mode;

    private static long lastTime;
    private static long startTime;
    private static short[] frameDelays;
    private static boolean running;

    public static Graphics screenGraphics;

    private static boolean needsRepaint;

    private static int[] colorBuffer;

    private static int anchorX;
    private static int anchorY;
    private static int extentX;
    private static int extentY;

    private static byte savedFrame;

    public static byte[] resourceData;

    public static byte newlineCode;

    private static int animStep;

    public static byte[] saveData;
    public static boolean dirty;

    private static final String[] labels;
    private static final int[] palette;
    public static final int musicCount;
    public static final int soundCount;

    public static int currentMusic;

    private static byte facing;
    private static long elapsedTime;
    public static Player[] players;
    public static int[] cellValues;
    private static Sound[] sounds;

    public static boolean[] soundLoaded;

    public static int cameraOffsetX;
    public static int cameraOffsetY;
    private static int cameraX;
    private static int cameraY;
    private static int heightBase;

    public static final int[] dirDeltaX;
    public static final int[] dirDeltaY;

    public static int mapWidth;
    public static int mapHeight;
    public static int cellCount;
    public static int bonus;
    public static int colCount;
    public static int bonusTimer;
    public static byte[] altData;
    public static int boardWidth;

    public static int maxX2;
    public static int minX;
    public static int maxY2;

    public static byte[] tileFlags;
    public static byte[] imageData;
    public static byte[] enemyData;
    public static byte[] bulletData;
    public static byte[] collideB;
    public static short[] spriteImageIds;
    public static byte[] costMap;
    public static short[] angleMap;
    public static byte[] entityStates;
    public static byte[] entityFlagsA;
    public static byte[] entityFrames;
    public static byte[] itemFlags;
    public static short[] posX;
    public static short[] posY;
    public static short[] posZ;
    public static byte[] entityHp;
    public static byte[] entityDirection;
    public static byte[] cellA;
    public static byte[] cellB;
    public static byte[] cellC;
    public static byte[] cellD;

    private static int menuCursor;
    private static int menuSize;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int mapX;
    public static int mapY;
    public static int probeCost;
    public static int screenX;
    public static int screenY;
    private static Image backdrop;
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static int bgWidth;
    private static int bgHeight;

    public static int[] drawParams;
    private static short[] animTable;
    private static byte[] animFrames;
    private static short[] enemyTimers;
    private static byte[] enemyDir;
    private static byte[] enemyFrame;
    private static byte[] enemyAnim;
    private static byte[] enemyAttack;
    private static byte[] enemySpeed;
    private static boolean[] enemyAlive;
    private static int collisionX;
    private static int collisionY;
    private static int collisionW;
    private static int collisionH;
    private static int cellSize;
    private static ScoreSharing saveFile;

    private static int cloudX;
    private static int fogDepth;
    private static Image titleImage;
    private static int barY;
    private static int menuBaseY;
    private static int[] keyHistory;

    private static final short[] animSpeedTable;

    private static final byte[] animFrameTable;

    private static byte[] levelCounts;
    private static byte[] levelRates;
    private static byte dirCode;
    private static int moveTicks;
    private static boolean dead;

    private static void setWorldPosition(int x, int y, int z) {
        mapX = x * 11;
        mapY = y * 11;
        probeCost = z * 11;
    }

    private static void moveSprite(int sprite) {
        toIsoScreen(posX[sprite], posY[sprite]);
        int sx = screenX + cellB[sprite] + cameraOffsetX;
        int sy = screenY + cellC[sprite] + cameraOffsetY - posZ[sprite];
        // Sizes are stored minus 128, so adding 128 recovers the width and depth. The sum is the
        // screen position after the iso offset.
        int hA = entityHp[sprite] + 128;
        int hB = entityDirection[sprite] + 128;
        int nx = sx + (hA - hB);
        int ny = sy + (hA >> 1) + (hB >> 1);
        if ((hA & 1) > 0)
            ny++;
        screenX = nx;
        screenY = ny;
    }

    private static void setTile(int tile, int x, int y, int z) {
        int index = tileIndex(x, y, z);
        altData[index] = (byte) (tile - 128);
        byte flags;
        if (((flags = tileFlags[tile]) & 16) == 0)
            return;
        // A tile with flag 16 is taller than one cell. The (flags & 15) - 1 cells above it get the
        // 254 filler so they block too.
        fillTilesUnlessSolid(x, y, z + 1, (flags & 15) - 1, 254);
    }

    private static void fillTiles(int x, int y, int z, int count, int value) {
        int index = tileIndex(x, y, z);
        // Clamps the run to the cell's own column. With cellCount 8, z 6 and count 4, only 2
        // entries are written.
        int room = cellCount - z;
        int n = count > room ? room : count;
        for (int i = index; i < index + n; i++)
            altData[i] = (byte) (value - 128);
    }

    private static void fillTilesUnlessSolid(int x, int y, int z, int count,
            int value) {
        int n = tileIndex(x, y, z);
        int room = cellCount - z;
        int n9 = count > room ? room : count;
        // Only the 253-255 filler values (stored as 125-127) are overwritten; the fill stops at
        // the first real tile so it never covers solid content above.
        for (int i = n; i < n + n9; i++) {
            if (altData[i] < 125)
                break;
            altData[i] = (byte) (value - 128);
        }
    }

    private static boolean inBounds(int x, int y, int z) {
        if (x >= 0 && x < mapWidth) {
            if (y >= 0 && y < mapHeight) {
                if (z >= 0 && z < cellCount)
                    return true;
                return false;
            }
            return false;
        }
        return false;
    }

    private static int spawnSprite(int type, int x, int y, int z) {
        byte flags;
        int kind = (flags = tileFlags[type]) & 15;
        int solidFlag = flags & 0x10;
        int dir = flags >> 6 & 3;
        int slot = findFreeSlot();
        angleMap[slot] = spriteImageIds[type];
        entityStates[slot] = costMap[type];
        entityFlagsA[slot] = 0;
        entityFrames[slot] = 0;
        itemFlags[slot] = (byte) (0x10 | dir);
        // 11 world units per cell. Adding 5 reaches the cell centre, and the half-size is
        // subtracted so the box is centred. A width of 6 at x 2 gives posX 24.
        int px = x * 11 + 5;
        int py = y * 11 + 5;
        int hx = bulletData[type] + 128 >> 1;
        int hy = collideB[type] + 128 >> 1;
        posX[slot] = (short) (px - hx);
        posY[slot] = (short) (py - hy);
        posZ[slot] = (short) (z * 11);
        entityHp[slot] = bulletData[type];
        entityDirection[slot] = collideB[type];
        cellA[slot] = (byte) kind;
        cellB[slot] = imageData[type];
        cellC[slot] = enemyData[type];
        cellD[slot] = 0;
        if (solidFlag > 0)
            fillTiles(x, y, z, kind, 254);
        return slot;
    }

    /**
     * Slots 0-54 are used, and bit 0x10 of itemFlags marks one as taken. Returns -1 when all are
     * taken.
     */
    private static int findFreeSlot() {
        for (int i = 0; i < 55; i++)
            if ((itemFlags[i] & 0x10) == 0)
                return i;
        return -1;
    }

    private static void releaseSlot(int slot) {
        itemFlags[slot] = 0;
    }

    private static void offsetSprite(int sprite, int dx, int dy, int dz) {
        posX[sprite] += dx;
        posY[sprite] += dy;
        posZ[sprite] += dz;
    }

    private static void nudgeSprite(int sprite, int dir, int amount) {
        if (dir == 0) {
            offsetSprite(sprite, 0, -amount, 0);
            return;
        }
        if (dir == 2) {
            offsetSprite(sprite, 0, amount, 0);
            return;
        }
        if (dir == 3) {
            offsetSprite(sprite, amount, 0, 0);
            return;
        }
        if (dir == 1) {
            offsetSprite(sprite, -amount, 0, 0);
            return;
        }
        if (dir == 4) {
            offsetSprite(sprite, 0, 0, amount);
            return;
        }
        // Any direction other than 0-4 moves down, including 5.
        offsetSprite(sprite, 0, 0, -amount);
    }

    // Map cells are stored row by row, each cell holding a column of z values.
    private static int tileIndex(int x, int y, int z) {
        // The row stride is bonusTimer. splitCellIndex inverts this only while bonusTimer equals
        // mapWidth * cellCount.
        return y * bonusTimer + x * cellCount + z;
    }

    /**
     * Example with mapWidth 10 and cellCount 4: index 47 gives z 3, row 11, x 1 and y 1, and
     * tileIndex(1, 1, 3) is 47 again.
     */
    private static void splitCellIndex(int index) {
        cellZ = index % cellCount;
        int row;
        cellX = (row = index / cellCount) % mapWidth;
        cellY = row / mapWidth;
    }

    private static boolean isBlocked(int x, int y, int z) {
        if (x >= 0 && y >= 0 && z >= 0) {
            if (x < mapWidth && y < mapHeight) {
                // A z above the map is tested against the top layer. Negative z, and x or y
                // outside the map, count as blocked.
                if (z >= cellCount)
                    z = cellCount - 1;
                byte value;
                int n = tileIndex(x, y, z);
                // Stored values are tile number minus 128. Stored 125 and 126 (tiles 253 and 254)
                // are solid fillers, and 127 (tile 255) is empty and is never looked up in
                // tileFlags. Any other tile is solid when flag 16 is set.
                if ((value = altData[n]) == 126 || value == 125)
                    return true;
                if (value != 127 && (tileFlags[value + 128] & 16) > 0)
                    return true;
                return false;
            }
            return true;
        }
        return true;
    }

    private static int tileValue(int x, int y, int z) {
        if (x >= 0 && y >= 0 && z >= 0) {
            if (x < mapWidth && y < mapHeight && z < cellCount) {
                byte value;
                int index = tileIndex(x, y, z);
                return (value = altData[index]) + 128;
            }
            // Out-of-range cells report 253, the same value isBlocked treats as a solid filler.
            return 253;
        }
        return 253;
    }

    private static void setOffsetCell(int x, int y, int dir) {
        cellX = x + dirDeltaX[dir];
        cellY = y + dirDeltaY[dir];
    }

    private static boolean canMoveDown(int sprite) {
        return canMove(sprite, 5);
    }

    private static boolean canMove(int sprite, int dir) {
        int sx = posX[sprite];
        int sy = posY[sprite];
        int sz = posZ[sprite];
        // Adding 127 to the biased size gives the inclusive far edge: sx + width - 1. Height is
        // cellA whole cells.
        int ex = sx + entityHp[sprite] + 127;
        int ey = sy + entityDirection[sprite] + 127;
        int ez = sz + cellA[sprite] * 11 - 1;
        // Shrinks the box to a one-unit slab just past the face being moved through. Directions
        // are 0 -y, 1 -x, 2 +y, 3 +x, 4 up and 5 down, matching nudgeSprite.
        switch (dir) {
        case 0:
            sy--;
            ey = sy;
            break;
        case 1:
            sx--;
            ex = sx;
            break;
        case 2:
            ey++;
            sy = ey;
            break;
        case 3:
            ex++;
            sx = ex;
            break;
        case 4:
            ez++;
            sz = ez;
            break;
        case 5:
            sz--;
            ez = sz;
        }
        worldToCell(sx, sy, sz);
        int rx1 = cellX;
        int ry1 = cellY;
        int rz1 = cellZ;
        worldToCell(ex, ey, ez);
        int rx2 = cellX;
        int ry2 = cellY;
        int rz2 = cellZ;
        int dx = rx2 - rx1 + 1;
        int dy = ry2 - ry1 + 1;
        int dz = rz2 - rz1 + 1;
        for (int i = 0; i < dx; i++)
            for (int j = 0; j < dy; j++)
                for (int k = 0; k < dz; k++)
                    if (isBlocked(rx1 + i, ry1 + j, rz1 + k))
                        return false;
        return true;
    }

    private static int countFreeSteps(int sprite, int axis, int maxSteps) {
        short[] axisArray = posZ;
        switch (axis) {
        case 0:
        case 2:
            axisArray = posY;
            break;
        case 1:
        case 3:
            axisArray = posX;
            break;
        }
        // The probe moves the sprite one unit at a time. This axis is restored on every exit, so
        // only the returned count changes anything.
        short saved = axisArray[sprite];
        for (int step = 1; step <= maxSteps; step++) {
            if (!canMove(sprite, axis)) {
                axisArray[sprite] = saved;
                return step - 1;
            }
            nudgeSprite(sprite, axis, 1);
        }
        axisArray[sprite] = saved;
        return maxSteps;
    }

    private static int stepsAvailable(int sprite, int dist) {
        // A signed distance is used: negative probes downward and returns a negative count.
        if (dist < 0)
            return -countFreeSteps(sprite, 5, -dist);
        return countFreeSteps(sprite, 4, dist);
    }

    // When blocked head-on, slide one step sideways around a corner that is free.
    private static void moveAlongAxis(int sprite, int axis, int amount) {
        // A partial move is taken whenever at least one unit is free. The sideways slide only
        // happens when the first unit is blocked, and then by one unit per call.
        int free;
        if ((free = countFreeSteps(sprite, axis, amount)) > 0) {
            nudgeSprite(sprite, axis, free);
            return;
        }
        short s1 = posX[sprite];
        short s2 = posY[sprite];
        short s3 = posZ[sprite];
        int hA = entityHp[sprite] + 128;
        int hB = entityDirection[sprite] + 128;
        int cx = s1 + (hA >> 1);
        int cy = s2 + (hB >> 1);
        // The probe uses an 11-unit square centred on the sprite rather than the sprite's own
        // size, so corner sliding acts like a full cell.
        int left = cx - 5;
        int top = cy - 5;
        int tx1, tx2, ty1, ty2, dirA, dirB;
        if (axis == 0) {
            tx1 = left;
            tx2 = left + 11;
            ty2 = ty1 = top - 1;
            dirA = 1;
            dirB = 3;
        } else if (axis == 1) {
            tx2 = tx1 = left - 1;
            ty1 = top;
            ty2 = top + 11;
            dirA = 0;
            dirB = 2;
        } else if (axis == 2) {
            tx1 = left;
            tx2 = left + 11;
            ty2 = ty1 = top + 11 + 1;
            dirA = 1;
            dirB = 3;
        } else {
            tx2 = tx1 = left + 11 + 1;
            ty1 = top;
            ty2 = top + 11;
            dirA = 0;
            dirB = 2;
        }
        worldToCell(tx1, ty1, s3);
        if (!isBlocked(cellX, cellY, cellZ)) {
            if (canMove(sprite, dirA))
                nudgeSprite(sprite, dirA, 1);
            return;
        }
        worldToCell(tx2, ty2, s3);
        if (!isBlocked(cellX, cellY, cellZ)) {
            if (canMove(sprite, dirB))
                nudgeSprite(sprite, dirB, 1);
            return;
        }
    }

    private static void setViewport(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    private static void setBackground(Image img) {
        backdrop = img;
        if (backdrop != null) {
            bgOffsetX = 0;
            bgOffsetY = 0;
            bgWidth = img.getWidth();
            bgHeight = img.getHeight();
        }
    }

    private static void drawTiledImage(Graphics graphics, int clipX, int clipY,
            int viewX, int viewY, int clipW, int clipH) {
        if (backdrop == null)
            return;
        int bgX = bgOffsetX;
        int bgY = bgOffsetY;
        int bw = bgWidth;
        int bh = bgHeight;
        int dx = viewX - cameraOffsetX;
        int dy = viewY - cameraOffsetY;
        // Java division truncates toward zero, so a negative offset steps down one tile to start
        // left of the view. For example, -5 with a 40-pixel tile gives -1.
        int tx = dx / bw;
        if (dx < 0)
            tx--;
        int ty = dy / bh;
        if (dy < 0)
            ty--;
        // Rounds up so the last partial tile at the right and bottom edges is drawn.
        int tilesX = (dx + clipW) / bw - tx;
        int tilesY = (dy + clipH) / bh - ty;
        if ((tilesX + tx) * bw < dx + clipW)
            tilesX++;
        if ((tilesY + ty) * bh < dy + clipH)
            tilesY++;
        int startX = tx * bw + cameraOffsetX - (viewX - clipX);
        int startY = ty * bh + cameraOffsetY - (viewY - clipY);
        int px = startX;
        int py = startY;
        for (int row = 0; row < tilesY; row++) {
            for (int col = 0; col < tilesX; col++) {
                // The clip is reset before each tile because clipRect only narrows the current
                // clip. Anchor 20 is TOP | LEFT.
                graphics.setClip(clipX, clipY, clipW, clipH);
                graphics.clipRect(px, py, bw, bh);
                graphics.drawImage(backdrop, px - bgX, py - bgY, 20);
                px += bw;
            }
            py += bh;
            px = startX;
        }
    }

    // Replaces each sequence number in the table with the start offset of that
    // sequence in the -1 separated frame list.
    private static void initSpriteTables(int count, short[] anim, byte[] seq) {
        animTable = anim;
        animFrames = seq;
        // Rewrites the caller's array in place, so the same table must go through this only once.
        // A sequence number past the last -1 is left unchanged.
        for (int i = 0; i < anim.length; i += 5) {
            short s = anim[i + 4];
            int n = 0;
            if (0 != s) {
                for (int j = 0; j < seq.length; j++)
                    if (seq[j] == -1 && ++n == s) {
                        anim[i + 4] = (short) (j + 1);
                        break;
                    }
            } else
                anim[i + 4] = 0;
        }
        enemyTimers = new short[count];
        enemyDir = new byte[count];
        enemyFrame = new byte[count];
        enemyAnim = new byte[count];
        enemyAttack = new byte[count];
        enemySpeed = new byte[count];
        enemyAlive = new boolean[count];
        for (int i = 0; i < count; i++)
            enemyTimers[i] = -1;
    }

    private static void clearSlots() {
        for (int i = 0; i < enemyTimers.length; i++)
            enemyTimers[i] = -1;
    }

    private static int allocSlot(int handle) {
        for (int i = 0; i < enemyTimers.length; i++) {
            if (enemyTimers[i] == -1) {
                enemyTimers[i] = (short) handle;
                enemyDir[i] = -1;
                enemyFrame[i] = 0;
                enemyAnim[i] = 0;
                enemyAttack[i] = 0;
                enemySpeed[i] = 0;
                enemyAlive[i] = false;
                return i;
            }
        }
        return -1;
    }

    private static void freeSlot(int slot) {
        enemyTimers[slot] = -1;
    }

    private static void initSlot(int slot, int seq, int anim, int duration,
            boolean alive) {
        enemyDir[slot] = (byte) seq;
        enemyFrame[slot] = 0;
        enemyAnim[slot] = (byte) anim;
        enemyAttack[slot] = (byte) duration;
        enemySpeed[slot] = (byte) duration;
        enemyAlive[slot] = alive;
        applySlot(slot);
    }

    private static void advanceSlot(int slot) {
        if (enemyDir[slot] < 0)
            return;
        byte frame = enemyFrame[slot];
        byte seq = enemyDir[slot];
        byte attack = enemyAttack[slot];
        int timer;
        if ((timer = enemySpeed[slot]) > 0)
            timer--;
        // A duration of 0 never advances. With duration 3, the frame changes on every third call.
        // A non-looping slot stops with enemyDir -1 after its last frame, leaving that frame on
        // the entity.
        if (timer <= 0 && attack > 0) {
            int nextFrame;
            if ((nextFrame = (frame + 1) % countSequenceFrames(seq)) == 0
                    && !enemyAlive[slot])
                enemyDir[slot] = -1;
            else {
                enemySpeed[slot] = enemyAttack[slot];
                enemyFrame[slot] = (byte) nextFrame;
                applySlot(slot);
            }
            return;
        }
        enemySpeed[slot] = (byte) timer;
        enemyFrame[slot] = (byte) frame;
        applySlot(slot);
    }

    private static int getFrameIndex(int slot) {
        return enemyAnim[slot];
    }

    private static void setFrameIndex(int slot, int index) {
        enemyAnim[slot] = (byte) index;
    }

    private static void setDuration(int slot, int duration) {
        enemyAttack[slot] = (byte) duration;
        enemySpeed[slot] = (byte) duration;
    }

    private static boolean isAnimating(int slot) {
        if (enemyDir[slot] < 0)
            return false;
        if (enemyAttack[slot] == 0)
            return false;
        return true;
    }

    private static int getSlotSequence(int slot) {
        if (enemyDir[slot] < 0)
            return -1;
        return enemyFrame[slot];
    }

    private static void setSequenceStep(int slot, int step) {
        byte seq;
        if ((seq = enemyDir[slot]) < 0)
            return;
        // The modulo divides by the frame count, so the sequence must hold at least one frame.
        enemyFrame[slot] = (byte) (step % countSequenceFrames(seq));
    }

    private static void setSequence(int slot, int seq) {
        enemyDir[slot] = (byte) seq;
        enemyFrame[slot] = 0;
        enemySpeed[slot] = enemyAttack[slot];
    }

    private static int getSlotHandle(int slot) {
        return enemyTimers[slot];
    }

    /**
     * Columns 0-3 of a five-short entry select the sprite image. Column 4 is the frame list
     * offset.
     */
    private static void applySlot(int slot) {
        int offset = enemyDir[slot] * 5;
        short anim = animTable[offset + enemyAnim[slot]];
        short handle = enemyTimers[slot];
        angleMap[handle] = spriteImageIds[anim];
        setEntityActive(handle, isSpriteWide(anim));
        setEntityHp(handle, getSpriteAnchorX(anim));
        setEntityDirection(handle, getSpriteAnchorY(anim));
        entityFrames[handle] = animFrames[animTable[offset + 4]
                + enemyFrame[slot]];
    }

    private static void advanceAllSlots() {
        for (int i = 0; i < enemyTimers.length; i++) {
            short handle;
            if ((handle = enemyTimers[i]) != -1)
                advanceSlot(i);
        }
    }

    private static int getSequenceOffset(int sequence) {
        return animTable[sequence * 5 + 4];
    }

    private static int countSequenceFrames(int sequence) {
        int start, end;
        end = start = getSequenceOffset(sequence);
        // A sequence ends at the next -1 or at the end of the list.
        for (; end < animFrames.length && animFrames[end] != -1; end++)
            ;
        return end - start;
    }

    private static void beginFadeIn() {
        collisionX = 0;
        collisionW = 1;
    }

    private static void beginFadeOut() {
        collisionX = collisionY;
        collisionW = 2;
    }

    /**
     * collisionW is 0 when idle, 1 when counting up to collisionY and 2 when counting down to 0.
     * The count moves collisionH per call and is clamped. Returns false once finished.
     */
    private static boolean stepFade() {
        if (collisionW == 0)
            return false;
        if (collisionW == 1) {
            if (collisionX == collisionY) {
                collisionW = 0;
                return false;
            }
            collisionX += collisionH;
            if (collisionX > collisionY)
                collisionX = collisionY;
        } else {
            if (collisionX == 0) {
                collisionW = 0;
                return false;
            }
            collisionX -= collisionH;
            if (collisionX < 0)
                collisionX = 0;
        }
        return true;
    }

    // Number of squares in the spiral needed to cover the 176x208 screen.
    private static void initTransition(int step, int size) {
        cellSize = size;
        int cellsWide = 1 + 176 / size;
        int cellsHigh = 1 + 208 / size;
        int larger;
        int half;
        // The spiral is a square of side 2 * half + 1, holding 1 + 4 * half * (half + 1) squares.
        // Size 16 gives 12 by 14 cells, so half is 7 and 225 squares.
        collisionY = 1
                + (((half = (larger = cellsWide > cellsHigh ? cellsWide : cellsHigh) >> 1) + 1) * half << 2);
        collisionH = step;
    }

    private static void startFadeIn() {
        beginFadeIn();
    }

    private static void startFadeOut() {
        beginFadeOut();
    }

    private static boolean updateFade() {
        return stepFade();
    }

    // Fills squares in a spiral outward from the screen centre.
    private static void drawFade(Graphics graphics) {
        if (collisionW == 0)
            return;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0, 0, 0);
        int x = 88 - (cellSize >> 1);
        int y = 104 - (cellSize >> 1);
        int stepX = cellSize;
        int stepY = 0;
        int stepHold = 0;
        int runLen = 1;
        // Ring k adds 8k squares with sides 2k long. After a rightward run, the position steps
        // diagonally out to start the next ring.
        for (int i = 0; i < collisionX; i++) {
            graphics.fillRect(x, y, cellSize, cellSize);
            if (--runLen == 0) {
                if (stepX > 0) {
                    stepHold += 2;
                    stepX = 0;
                    stepY = -cellSize;
                    x += cellSize;
                    y += cellSize;
                } else if (stepX < 0) {
                    stepX = 0;
                    stepY = cellSize;
                } else if (stepY > 0) {
                    stepX = cellSize;
                    stepY = 0;
                } else {
                    stepX = -cellSize;
                    stepY = 0;
                }
                runLen = stepHold;
            }
            x += stepX;
            y += stepY;
        }
    }

    private static void initGame() {
        dirty = false;
        menuBaseY = 188;
        barY = 178;
        saveFile = new ScoreSharing();
        drawParams = new int[24];
        initEntities();
        setScratchPos(32, 96, 160);
        // Must run before any slot call, and only once, because it converts the static
        // animSpeedTable in place.
        initSpriteTables(55, animSpeedTable, animFrameTable);
        initStage(2);
        setHorizonY(44);
        allocBuffers();
        initTables();
        loadTextData(1);
        loadSprite(2, (byte) 0);
        loadSprite(2, (byte) 3);
        // 8 squares per update over 225 squares takes 29 updates.
        initTransition(8, 16);
        keyHistory = new int[4];
        titleImage = loadImage(3);
        fogDepth = 0;
        cloudX = 22;
    }

    /**
     * The layout is byte 0 marker, byte 1 dirCode, bytes 3-6 moveTicks low byte first, byte 7 the
     * dead flag, and then count/rate pairs from byte 8. saveData needs 8 + 2 * levelCounts.length
     * bytes. Byte 2 is not touched here.
     */
    private static void loadState() {
        dirCode = saveData[1];
        // The & 255 masks stop each signed byte from sign-extending into the higher bytes.
        moveTicks = (saveData[3] & 255) + ((saveData[4] & 255) << 8)
                + ((saveData[5] & 255) << 16) + ((saveData[6] & 255) << 24);
        dead = saveData[7] != 0;
        for (int i = 0; i < levelCounts.length; i++) {
            levelCounts[i] = saveData[(i << 1) + 8];
            levelRates[i] = saveData[(i << 1) + 9];
        }
    }

    private static void saveState() {
        saveData[0] = 1;
        saveData[1] = dirCode;
        // moveTicks of 300 is stored as 44, 1, 0, 0.
        saveData[3] = (byte) (moveTicks & 255);
        saveData[4] = (byte) (moveTicks >> 8 & 255);
        saveData[5] = (byte) (moveTicks >> 16 & 255);
        saveData[6] = (byte) (moveTicks >> 24 & 255);
        saveData[7] = (byte) (dead ? 1 : 0);
        for (int i = 0; i < levelCounts.length; i++) {
            saveData[(i << 1) + 8] = levelCounts[i];
            saveData[(i << 1) + 9] = levelRates[i];
        }
    }
}
