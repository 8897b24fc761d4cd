import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static byte lineHeight = 10;
    private static AssetBank assets;
    private static int levelTime;
    private static long startTime;
    private static long lastTime;
    private static long frameTime;
    private static short[] frameDelays;
    private static boolean[] flags;
    public static Graphics screenGraphics;
    private static Graphics backGraphics;
    private static int[] intBuffer;
    private static int shotSpeed;
    public static int currentAnimation;
    public static Animation[] animations;
    private static byte colorIndex;
    public static byte[] saveData;
    public static boolean dirty;
    private static final int[] palette;
    public static int currentMusic;
    private static boolean[] ghostFlags;
    public static int[] colors;
    public static int cameraOffsetY;
    private static int bossPosY;
    private static int gravityTicks;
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
    public static int exitCount;
    private static byte[] bufferA;
    private static byte[] attrData;
    public static byte[] tileFlags;
    public static byte[] enemyData;
    public static byte[] bulletData;
    public static byte[] collideB;
    public static short[] angleMap;
    public static byte[] entityFrames;
    public static byte[] itemFlags;
    public static short[] posX;
    public static short[] posY;
    public static short[] posZ;
    public static byte[] entityStates;
    public static byte[] entityTimers;
    public static byte[] entityDirs;
    public static byte[] entitySpeeds;
    public static byte[] entityTargets;
    private static short[] entityLinks;
    private static int boundMinX;
    private static int boundMinY;
    private static int boundMaxX;
    private static int boundMaxY;
    private static int boundMinZ;
    private static int boundMaxZ;
    private static int frameIndex;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int screenX;
    public static int screenY;
    public static int[] drawParams;
    private static int gameState;
    private static Image titleImage;
    private static Image backgroundImage;
    private static int barY;
    private static int moveTicks;
    private static int seqAnimation;
    private static int seqSheet;
    private static int[] seqFrames;
    private static int[] seqOffsets;
    private static int[] seqOverlays;
    private static boolean seqFlipped;
    private static int seqIndex;
    private static int seqDelay;
    private static int seqCountdown;
    private static final byte[] levelFrames;
    private static byte[] visitedMap;
    private static int[] pathNodes;
    private static byte[] levelCounts;
    private static byte[] levelRates;
    private static int nextIndex;
    private static byte dirCode;
    private static byte clearedMark;
    private static int startCell;
    private static boolean deathDone;
    private static boolean blocked;
    private static boolean dead;
    private static int activeIndex;
    private static int camera;
    private static int crashTimer;
    private static int deathCount;
    private static int offsetX;
    private static int offsetY;
    private static int currentMover;
    private static int flagMask;
    private static byte[] eventX;
    private static byte[] eventY;
    private static byte[] eventZ;
    private static byte[] eventKinds;
    private static byte[] eventParams;
    private static byte[] eventStates;
    private static byte[] eventTimers;
    private static int eventCount;
    private static byte[] blinkCells;
    private static byte[] blinkPattern;
    private static int blinkPhase;
    private static int blinkFrame;
    private static int checksum;
    private static byte[] hillX;
    private static byte[] hillY;
    private static byte[] hillZ;
    private static byte[] hillStates;
    private static int hillOffset;
    private static byte[] bombCode;
    private static byte[] bombCell;
    private static byte[] bombRow;
    private static byte[] bombCol;
    private static int bombCount;
    private static byte[] fuseCells;
    private static byte[] fuseKinds;
    private static byte[] fuseTimers;
    private static int fuseCount;
    private static byte[] fireSlots;
    private static byte[] fireCells;
    private static byte[] fireEntities;
    private static byte[] fireKinds;
    private static byte[] fireStates;
    private static byte[] fireTimers;
    private static byte[] fireX;
    private static byte[] fireY;
    private static byte[] fireZ;
    private static int fireOffset;
    private static byte[] electricCells;
    private static byte[] electricStates;
    private static byte[] electricTimers;
    private static int electricOffset;
    private static boolean editMode;
    private static int nextMapId;
    private static int mapSlot;
    private static int cursorFrom;

    /**
     * Loads the stage in steps, one per call, so drawProgressBar can be shown in between.
     * moveTicks stays at 4 once gameState is set.
     */
    private static void runStage() {
        switch (moveTicks) {
            case 0: {
                stopMusic(0);
                clearTextData();
                loadTextData(2);
                ++moveTicks;
                return;
            }
            case 1: {
                // Old sprites and the title image are dropped and collected before step 2 loads
                // new sprites, so both sets are never held at once.
                unloadSprite(1, (byte)-1);
                unloadSprite(2, (byte)0);
                unloadSprite(2, (byte)3);
                titleImage = null;
                System.gc();
                ++moveTicks;
                return;
            }
            case 2: {
                loadSprite(2, (byte)2);
                loadSprite(2, (byte)1);
                backgroundImage = GameCanvas.loadImage(7);
                GameCanvas.prepareBackground(backgroundImage);
                GameCanvas.setKeysEnabled(true);
                ++moveTicks;
                return;
            }
            case 3: {
                // A first save byte of -1 means there is no saved game, so a fresh state is built
                // and written at once.
                if (saveData[0] == -1) {
                    GameCanvas.resetState();
                    GameCanvas.saveState();
                } else {
                    GameCanvas.loadState();
                }
                GameCanvas.renderScene(0);
                ++moveTicks;
                return;
            }
            case 4: {
                gameState = 1;
                break;
            }
            default:
                break;
        }
    }

    private static void drawProgressBar(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(42, barY + 2, 0x5C, 4);
        graphics.setColor(128, 0, 0);
        graphics.drawRect(41, barY + 1, 0x5D, 5);
        graphics.drawRect(40, barY, 0x5F, 7);
        graphics.setColor(255, 0, 0);
        // Fill grows 23 pixels per step; at step 4 it is 92 wide, the full 0x5C inner width.
        graphics.fillRect(42, barY + 2, 23 * moveTicks, 4);
    }

    private static void startSequence(int animation, int sheet, boolean flipped, int[] frames, int[] offsets, int[] overlays, int delay) {
        seqSheet = sheet;
        seqAnimation = animation;
        seqFlipped = flipped;
        seqFrames = frames;
        seqOffsets = offsets;
        seqOverlays = overlays;
        seqIndex = 0;
        seqDelay = delay;
        seqCountdown = delay;
    }

    /**
     * Returns false once past the last frame. Each frame is held for delay + 1 calls; a delay of 2
     * shows every frame for 3 calls.
     */
    private static boolean advanceSequence() {
        if (seqIndex >= seqFrames.length) {
            return false;
        }
        if (seqCountdown == 0) {
            seqCountdown = seqDelay;
            seqIndex++;
        } else {
            seqCountdown--;
        }
        return true;
    }

    /**
     * seqFrames must not be empty. seqOffsets and seqOverlays may be null, and a negative overlay
     * entry means no overlay.
     */
    private static void drawSequence(int x, int y) {
        int frame;
        // a finished sequence keeps showing its last frame
        if ((frame = seqIndex) >= seqFrames.length) {
            frame--;
        }
        // drawParams layout: animation, frame, flip flags, overlay frame or -1, overlay sub-frame,
        // overlay flip flags.
        drawParams[0] = seqAnimation;
        drawParams[1] = seqFrames[frame];
        drawParams[2] = seqFlipped ? 8192 : 0;
        if (seqOverlays != null && seqOverlays[frame] >= 0) {
            drawParams[3] = seqOverlays[frame];
            drawParams[4] = 0;
            drawParams[5] = seqFlipped ? 8192 : 0;
        } else {
            drawParams[3] = -1;
        }
        useSpriteSheet(seqSheet, (byte) 0);
        if (seqOffsets != null) {
            drawSprite(x, y + seqOffsets[frame], drawParams);
            return;
        }
        drawSprite(x, y, drawParams);
    }

    /**
     * These sizes are the hard capacities: 22 events, blink cells and fuses, 6 fires, 5 electric
     * cells and bombs, 2 hills, 20 path nodes and level entries.
     */
    private static void allocBuffers() {
        visitedMap = new byte[64];
        pathNodes = new int[20];
        levelCounts = new byte[20];
        levelRates = new byte[20];
        eventX = new byte[22];
        eventY = new byte[22];
        eventZ = new byte[22];
        eventKinds = new byte[22];
        eventParams = new byte[22];
        eventStates = new byte[22];
        eventTimers = new byte[22];
        blinkCells = new byte[22];
        fireSlots = new byte[6];
        fireCells = new byte[6];
        fireEntities = new byte[6];
        fireKinds = new byte[6];
        fireStates = new byte[6];
        fireTimers = new byte[6];
        fireX = new byte[6];
        fireY = new byte[6];
        fireZ = new byte[6];
        electricCells = new byte[5];
        electricStates = new byte[5];
        electricTimers = new byte[5];
        blinkPattern = new byte[27];
        hillX = new byte[2];
        hillY = new byte[2];
        hillZ = new byte[2];
        hillStates = new byte[2];
        bombCode = new byte[5];
        bombRow = new byte[5];
        bombCell = new byte[5];
        bombCol = new byte[5];
        fuseCells = new byte[22];
        fuseKinds = new byte[22];
        fuseTimers = new byte[22];
    }

    private static void patchTileTables() {
        enemyData[17] = -11;
        enemyData[43] = -11;
        // Only the high nibble of tile flag 43 is kept; its low nibble is set to 2.
        tileFlags[43] = (byte)((tileFlags[43] & 0xF0) + 2);
        enemyData[18] = -11;
        enemyData[19] = -11;
        bulletData[2] = -127;
        collideB[2] = -127;
        bulletData[0] = -127;
        collideB[0] = -127;
        bulletData[1] = -127;
        collideB[1] = -127;
        bulletData[3] = -127;
        collideB[3] = -127;
        bulletData[6] = -127;
        collideB[6] = -127;
        bulletData[4] = -127;
        collideB[4] = -127;
        bulletData[5] = -127;
        collideB[5] = -127;
        bulletData[7] = -127;
        collideB[7] = -127;
        bulletData[92] = -127;
        collideB[92] = -127;
    }

    /**
     * Opcodes not listed here are ignored.
     */
    private static void applyOpcode(int index, int opcode) {
        switch (opcode) {
            case 8: 
            case 9: 
            case 20: 
            case 44: 
            case 50: 
            case 51: 
            case 81: {
                GameCanvas.addPiece(index, opcode);
                return;
            }
            case 73: {
                GameCanvas.queueEvent(index);
                return;
            }
        }
    }

    /**
     * Fills drawParams only for kinds 12, 14, 17 and 37. For any other kind drawParams keeps
     * whatever the previous call left in it.
     */
    private static void buildDrawParams(int index) {
        int flip;
        int slot;
        short kind;
        switch (kind = angleMap[index]) {
            case 12: 
            case 14: {
                flip = GameCanvas.getFlags(index);
                drawParams[0] = kind;
                drawParams[1] = entityFrames[index];
                drawParams[2] = flip;
                drawParams[3] = 0;
                // The overlay frame cycles 0, 1, 2 with crashTimer.
                drawParams[4] = crashTimer % 3;
                drawParams[5] = 0;
                return;
            }
            case 17: {
                slot = 0;
                // The fire entry is found by a linear search, so the entity must already be
                // registered in fireEntities.
                while (slot < fireOffset && index != fireEntities[slot]) {
                    ++slot;
                }
                drawParams[0] = 17;
                drawParams[2] = 0;
                // States 4 and up draw frame 0 with overlay state - 4. This writes into the frame
                // data of the current animation, so every later draw of kind 17 sees the change.
                if (fireStates[slot] >= 4) {
                    int offset = frameDataOffset(kind, 0, 0);
                    animations[currentAnimation].frames[offset + 1] = -50;
                    drawParams[1] = 0;
                    drawParams[3] = 0;
                    drawParams[4] = fireStates[slot] - 4;
                    drawParams[5] = 0;
                } else {
                    drawParams[1] = fireStates[slot];
                    drawParams[3] = -1;
                }
                return;
            }
            case 37: {
                flip = GameCanvas.getFlags(index);
                drawParams[0] = kind;
                drawParams[1] = entityFrames[index];
                drawParams[2] = flip;
                // Kind 37 gets an overlay only while bit 0x10 of flagMask is set.
                if ((flagMask & 0x10) > 0) {
                    drawParams[3] = 0;
                    drawParams[4] = 0;
                    drawParams[5] = 0;
                    return;
                }
                drawParams[3] = -1;
                return;
            }
        }
    }

    /**
     * Codes 25 to 33 give slots 1 to 9 and codes 34 to 42 give slots 11 to 19. Slot 10 is never
     * returned; -1 means the code is not a slot key.
     */
    private static final int keyToSlot(int key) {
        switch (key) {
            case 25: {
                return 1;
            }
            case 26: {
                return 2;
            }
            case 27: {
                return 3;
            }
            case 28: {
                return 4;
            }
            case 29: {
                return 5;
            }
            case 30: {
                return 6;
            }
            case 31: {
                return 7;
            }
            case 32: {
                return 8;
            }
            case 33: {
                return 9;
            }
            case 34: {
                return 11;
            }
            case 35: {
                return 12;
            }
            case 36: {
                return 13;
            }
            case 37: {
                return 14;
            }
            case 38: {
                return 15;
            }
            case 39: {
                return 16;
            }
            case 40: {
                return 17;
            }
            case 41: {
                return 18;
            }
            case 42: {
                return 19;
            }
        }
        return -1;
    }

    private static void parseCommands() {
        int x = -1;
        int y = 0;
        int z = 0;
        int startX = 0;
        int startY = 0;
        int startZ = 0;
        int startDir = 0;
        int total = mapWidth * mapHeight * cellCount;
        for (int i = 0; i < total; ++i) {
            int code;
            // Map bytes are signed, so +128 maps them to command codes 0 to 255; 127 becomes 255,
            // which no case handles.
            switch (code = altData[i] + 128) {
                case 4: 
                case 5: 
                case 6: 
                case 7: {
                    GameCanvas.splitCellIndex(i);
                    GameCanvas.fillTiles(cellX, cellY, cellZ, 1, 255);
                    int dir = 0;
                    // Start markers map 4 to 2, 5 to 3, 6 to 0 and 7 to 1. When several markers
                    // exist, the last one in scan order wins.
                    if (code == 4) {
                        dir = 2;
                    } else if (code == 5) {
                        dir = 3;
                    } else if (code == 7) {
                        dir = 1;
                    }
                    startX = cellX;
                    startY = cellY;
                    startZ = cellZ;
                    startDir = dir;
                    break;
                }
                case 14: 
                case 17: 
                case 21: 
                case 22: 
                case 23: 
                case 24: 
                case 43: 
                case 46: 
                case 47: {
                    GameCanvas.splitCellIndex(i);
                    if (code == 14 && cellZ != 0 && !GameCanvas.isBlocked(cellX, cellY, cellZ - 1)) {
                        GameCanvas.fillTiles(cellX, cellY, cellZ - 1, 1, 254);
                    }
                    int slot;
                    // The parameter of these commands sits in the next byte, so a command must
                    // never occupy the last cell. When the parameter is not a slot key, only codes
                    // 17 and 46 fall back to slot 20; the others keep both bytes untouched.
                    if ((slot = GameCanvas.keyToSlot(altData[i + 1] + 128)) < 0) {
                        if (code != 17 && code != 46) break;
                        slot = 20;
                    }
                    // Both bytes become 255 so the parameter byte is not run as its own command
                    // when the scan reaches i + 1.
                    altData[i] = 127;
                    altData[i + 1] = 127;
                    if (code == 17) {
                        int id = GameCanvas.spawnSprite(code, cellX, cellY, cellZ);
                        GameCanvas.addTick(id, slot);
                        break;
                    }
                    if (code == 43) {
                        int id = GameCanvas.spawnSprite(code, cellX, cellY, cellZ);
                        GameCanvas.addHit(id, 43, slot);
                        break;
                    }
                    if (code != 21 && code != 22 && code != 23 && code != 24) {
                        if (code == 14) {
                            // Fuse cells keep their own code after the parameter byte is cleared.
                            altData[i] = (byte)(code - 128);
                            int id = GameCanvas.spawnSprite(46, cellX, cellY, cellZ);
                            GameCanvas.addFuse(id, 1, slot);
                            break;
                        }
                        if (code == 47) {
                            altData[i] = (byte)(code - 128);
                            int id = GameCanvas.spawnSprite(46, cellX, cellY, cellZ);
                            GameCanvas.addFuse(id, 2, slot);
                            break;
                        }
                        if (code == 46) {
                            altData[i] = (byte)(code - 128);
                            int id = GameCanvas.spawnSprite(46, cellX, cellY, cellZ);
                            GameCanvas.addFuse(id, 0, slot);
                        }
                        break;
                    }
                    int id = GameCanvas.spawnSprite(code, cellX, cellY, cellZ);
                    GameCanvas.addBomb(id, code, slot);
                    break;
                }
                case 18: 
                case 19: {
                    GameCanvas.splitCellIndex(i);
                    int param = altData[i + 1] + 128;
                    altData[i] = 127;
                    altData[i + 1] = 127;
                    int dir = -1;
                    // Parameters 12, 10, 11 and 13 give directions 0, 2, 3 and 1. Any other value
                    // still sets the cell below, but spawns no mover.
                    if (param == 12) {
                        dir = 0;
                    } else if (param == 10) {
                        dir = 2;
                    } else if (param == 11) {
                        dir = 3;
                    } else if (param == 13) {
                        dir = 1;
                    }
                    GameCanvas.setCell(code, 0, cellX, cellY, cellZ - 1);
                    if (dir != -1) {
                        int id = GameCanvas.spawnSprite(code, cellX, cellY, cellZ);
                        GameCanvas.addMover(id, code, dir);
                    }
                    break;
                }
                case 78: {
                    GameCanvas.splitCellIndex(i);
                    x = cellX;
                    y = cellY;
                    z = cellZ;
                    break;
                }
                case 82: {
                    // pathNodes holds at most 20 cell indices, in scan order. Nodes numbered above
                    // dirCode get cell code 83.
                    pathNodes[nextIndex] = i;
                    if (nextIndex > dirCode) {
                        GameCanvas.splitCellIndex(i);
                        GameCanvas.setCell(83, 0, cellX, cellY, cellZ);
                    }
                    ++nextIndex;
                    break;
                }
                default:
                    break;
            }
        }
        // boardWidth is 1-based into levelRates, so it must stay within 1 to 20; 0 means no rate
        // is stored.
        if (boardWidth != 0) {
            levelRates[boardWidth - 1] = (byte)checksum;
        }
        GameCanvas.createSprite();
        GameCanvas.restoreCell(startX, startY, startZ, startDir);
        // x stays -1 when the map has no code 78, and initTrack is then skipped.
        if (x >= 0) {
            GameCanvas.initTrack(x, y, z);
        }
        if (boardWidth != 0) {
            GameCanvas.traceRoute(x, y);
        }
    }

    /**
     * Walks the map one cell at a time, starting eastward-independent in direction 2, probing the
     * four sides relative to the current heading and marking every cell passed in visitedMap. The
     * loop has no step limit, so the walk must eventually face a side whose first solid tile is
     * 80.
     */
    private static void traceRoute(int startX, int startY) {
        for (int i = 0; i < visitedMap.length; ++i) {
            visitedMap[i] = 0;
        }
        int dir = 2;
        int exitSide = -1;
        do {
            boolean[] solid = {false, false, false, false};
            // Side 0 is the current heading; sides 1, 2 and 3 are dir+1, dir+2 and dir+3, wrapped
            // with & 3. Each side is scanned from level 0 upward and only its lowest solid tile
            // counts.
            for (int side = 0; side < 4; ++side) {
                GameCanvas.setOffsetCell(startX, startY, dir + side & 3);
                int level = 0;
                while (level < cellCount) {
                    int tile;
                    if (!GameCanvas.isSolidTile(tile = GameCanvas.tileValue(cellX, cellY, level))) {
                        ++level;
                        continue;
                    }
                    if (tile == 80) {
                        exitSide = side;
                    }
                    solid[side] = true;
                    break;
                }
            }
            GameCanvas.markVisited(startX, startY);
            // Only an open front with at least one walled side turns. After a turn, exitSide
            // survives only if it was on the side now faced, so the loop ends exactly when the
            // exit lies in the direction just taken.
            if (!solid[0] && (solid[0] || solid[1] || solid[3])) {
                if (solid[1]) {
                    dir = dir + 1 & 3;
                    if (exitSide != 1) {
                        exitSide = -1;
                    }
                } else if (solid[3]) {
                    dir = dir + 3 & 3;
                    if (exitSide != 3) {
                        exitSide = -1;
                    }
                }
            } else if (exitSide != 0) {
                exitSide = -1;
            }
            GameCanvas.setOffsetCell(startX, startY, dir);
            startX = cellX;
            startY = cellY;
        } while (exitSide < 0);
    }

    // one bit per map cell, eight cells per byte
    private static void markVisited(int x, int y) {
        // Index is row-major, so a cell at x 5, y 2 on a 16-wide map is cell 37, bit 5 of byte 4.
        // visitedMap has 64 bytes, so mapWidth * mapHeight must not exceed 512.
        int cell;
        int index = (cell = y * mapWidth + x) >> 3;
        visitedMap[index] |= 1 << (cell & 7);
    }

    private static void drawGrid(Graphics graphics) {
        int px = 0;
        int top;
        // The grid is bottom-aligned on the 208-pixel screen; a 32-row map starts at y 144.
        int py = top = 208 - mapHeight * 2;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(255, 198, 0);
        // Each visited bit becomes a 2 by 2 pixel block, low bit leftmost, matching markVisited.
        // The byte index only lines up with markVisited when mapWidth is a multiple of 8.
        int bytesPerRow = mapWidth >> 3;
        int index = 0;
        for (int row = 0; row < mapHeight; ++row) {
            for (int col = 0; col < bytesPerRow; ++col) {
                for (int bit = 1; bit < 129; bit <<= 1) {
                    if ((visitedMap[index] & bit) != 0) {
                        graphics.fillRect(px, py, 2, 2);
                    }
                    px += 2;
                }
                ++index;
            }
            px = 0;
            py += 2;
        }
        // loadItemCell leaves its result in cellX and cellY, which are read immediately after.
        GameCanvas.loadItemCell(currentMover);
        int moverX = cellX * 2;
        int moverY = top + cellY * 2;
        graphics.setColor(255, 255, 255);
        graphics.drawRect(moverX, moverY, 2, 2);
        GameCanvas.loadItemCell(activeIndex);
        int playerX = cellX * 2;
        int playerY = top + cellY * 2;
        graphics.setColor(0, 255, 0);
        graphics.drawRect(playerX, playerY, 2, 2);
    }

    private static void drawLevelInfo(Graphics graphics) {
        // A negative deathCount means there is nothing to show.
        if (deathCount < 0) {
            return;
        }
        loadSprite((byte)2, (byte)2);
        // With lineHeight 10 the panel starts at y 173. Text is centred on x 88, half the
        // 176-pixel width.
        int y = 208 - 3 * (lineHeight + 2) + (lineHeight >> 1) - 4;
        int titleWidth;
        int titleHalf = (titleWidth = GameCanvas.measureLine(62)) + 10 >> 1;
        int countWidth = GameCanvas.measureLine(68);
        int rowHalf;
        if (levelRates[deathCount] == 0) {
            rowHalf = countWidth + 10 >> 1;
        } else {
            rowHalf = countWidth + 30 >> 1;
        }
        GameCanvas.drawPanel(graphics, Math.max(92, Math.max(titleHalf, rowHalf)), y, 2);
        GameCanvas.measureLine(62);
        GameCanvas.drawTextData(88 - titleHalf, y, 62);
        GameCanvas.drawText(88 - titleHalf + titleWidth + 3, y, Integer.toString(deathCount + 1));
        int rowY = y + (lineHeight + 2);
        if (levelRates[deathCount] == 0) {
            GameCanvas.drawTextData(88 - rowHalf, rowY, 68);
            GameCanvas.drawTextData(88 - rowHalf + countWidth + 2, rowY, 111);
            return;
        }
        GameCanvas.drawTextData(88 - rowHalf, rowY, 68);
        int ofWidth = GameCanvas.measureLine(111);
        int rateWidth = GameCanvas.measureLine(114);
        // Single-digit counts are moved 5 pixels right so that they line up with two-digit counts.
        if (levelCounts[deathCount] < 10) {
            GameCanvas.drawText(88 - rowHalf + countWidth + 5 + 2, rowY, Integer.toString(levelCounts[deathCount]));
        } else {
            GameCanvas.drawText(88 - rowHalf + countWidth + 2, rowY, Integer.toString(levelCounts[deathCount]));
        }
        GameCanvas.drawTextData(88 - rowHalf + countWidth + ofWidth + 1, rowY, 114);
        GameCanvas.drawText(88 - rowHalf + countWidth + ofWidth + rateWidth + 2, rowY, Integer.toString(levelRates[deathCount]));
    }

    private static void drawLevelStats(Graphics graphics, int index) {
        loadSprite((byte)2, (byte)2);
        // With lineHeight 10 the panel starts at y 163.
        int y = 208 - (lineHeight * 3 + lineHeight) + (lineHeight >> 1) - lineHeight;
        int titleWidth = GameCanvas.measureLine(75);
        int countWidth;
        int rowWidth = (countWidth = GameCanvas.measureLine(68)) + 30;
        int ofWidth = GameCanvas.measureLine(111);
        int rateWidth = GameCanvas.measureLine(114);
        int footerWidth = GameCanvas.measureLine(93);
        GameCanvas.drawPanel(graphics, Math.max(92, Math.max(titleWidth, Math.max(rowWidth, footerWidth))), y, 3);
        GameCanvas.drawTextData(88 - (titleWidth >> 1), y, 75);
        int rowY = y + (lineHeight + 2);
        int rowHalf = rowWidth >> 1;
        GameCanvas.drawTextData(88 - rowHalf, rowY, 68);
        if (levelCounts[index] < 10) {
            GameCanvas.drawText(88 - rowHalf + countWidth + 5, rowY, Integer.toString(levelCounts[index]));
        } else {
            GameCanvas.drawText(88 - rowHalf + countWidth + 1, rowY, Integer.toString(levelCounts[index]));
        }
        GameCanvas.drawTextData(88 - rowHalf + countWidth + ofWidth + 1, rowY, 114);
        GameCanvas.drawText(88 - rowHalf + countWidth + ofWidth + rateWidth + 2, rowY, Integer.toString(levelRates[index]));
        GameCanvas.drawTextData(88 - (footerWidth >> 1), rowY + (lineHeight + 2), 93);
    }

    /**
     * The map must be loaded and its bounds computed before parseCommands reads altData and places
     * sprites.
     */
    private static void renderScene(int mode) {
        GameCanvas.resetAll();
        clearSlots();
        GameCanvas.clearEntityFlags();
        GameCanvas.markUsedFrames(levelFrames);
        GameCanvas.releaseBuffers();
        GameCanvas.loadMap(mode);
        GameCanvas.computeBounds();
        GameCanvas.parseCommands();
        if (mode == 0) {
            // Cells are 11 units wide and +5 centres the entity, so cell 2, 3, 1 becomes position
            // 27, 38, 11.
            if (startCell >= 0) {
                GameCanvas.splitCellIndex(startCell);
                posX[activeIndex] = (short)(cellX * 11 + 5);
                posY[activeIndex] = (short)(cellY * 11 + 5);
                posZ[activeIndex] = (short)(cellZ * 11);
                GameCanvas.beginFuse(activeIndex, camera);
            }
            GameCanvas.toIsoScreen(posX[activeIndex], posY[activeIndex]);
            offsetX = screenX;
            // The camera offset subtracts height, so a raised entity sits higher on screen.
            offsetY = screenY - posZ[activeIndex];
        }
        GameCanvas.setViewSize(176, 208);
        GameCanvas.createBackBuffer();
        requestRedraw();
        GameCanvas.saveState();
        GameCanvas.placeTarget();
    }

    private static void resetState() {
        dirCode = 0;
        // A startCell of -1 means renderScene keeps the map's own start position.
        startCell = -1;
        blocked = false;
        dead = false;
        for (int i = 0; i < levelCounts.length; ++i) {
            levelCounts[i] = 0;
            levelRates[i] = 0;
        }
    }

    private static void resetAll() {
        for (int i = 0; i < fireSlots.length; ++i) {
            // -1 marks a free fire slot.
            fireSlots[i] = -1;
        }
        eventCount = 0;
        fireOffset = 0;
        electricOffset = 0;
        bombCount = 0;
        hillOffset = 0;
        fuseCount = 0;
        blinkPhase = 0;
        blinkFrame = 0;
        checksum = 0;
        currentMover = -1;
        clearedMark = 0;
        nextIndex = 0;
        cursorFrom = -1;
        deathDone = false;
        GameCanvas.setEditMode(false);
    }

    /**
     * Edit mode and play mode use different map id and slot presets.
     */
    private static void setEditMode(boolean enabled) {
        editMode = enabled;
        if (editMode) {
            nextMapId = 0;
            mapSlot = 7;
            return;
        }
        nextMapId = 4;
        mapSlot = 30;
        GameCanvas.measureLine(129);
    }

    /**
     * worldToCell overwrites cellX, cellY and cellZ, so they are saved and restored for callers
     * that still hold cell coordinates. The entity position is shifted by half of getEntityHp and
     * getEntityDirection before the lookup.
     */
    private static boolean isCursorAt(int x, int y, int z, int idx) {
        int savedX = cellX;
        int savedY = cellY;
        int savedZ = cellZ;
        boolean match = false;
        short entityX = posX[idx];
        short entityY = posY[idx];
        short entityZ = posZ[idx];
        GameCanvas.worldToCell(entityX + (getEntityHp(idx) >> 1), entityY + (GameCanvas.getEntityDirection(idx) >> 1), entityZ);
        if (x == cellX && y == cellY && z == cellZ) {
            match = true;
        }
        cellX = savedX;
        cellY = savedY;
        cellZ = savedZ;
        return match;
    }

    /**
     * Bit 0 of the item flags gives 8192 and bit 1 gives 16384; both set gives 24576. These are
     * the same flip values drawSequence uses.
     */
    private static int getFlags(int index) {
        byte itemFlag = itemFlags[index];
        int result = 0;
        if ((itemFlag & 1) > 0) {
            result = 8192;
        }
        if ((itemFlag & 2) > 0) {
            result |= 16384;
        }
        return result;
    }

    private static int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }
}
