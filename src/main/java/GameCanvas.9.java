import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static int gameMode;
    private static long lastTime;
    private static long frameTime;
    private static boolean paused;
    private static DirectGraphics backDirectGraphics;
    private static int[] colorBuffer;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static byte levelIndex;
    public static byte[] levelData;
    private static int resourceIndex;
    private static final String[] resourceNames;
    private static final int[] resourceValues;
    public static int keyState;
    private static long startTime;
    public static int[] palette;
    private static boolean soundEnabled;
    public static int scrollX;
    public static int scrollY;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapDepth;
    public static int tileSize;
    public static int minX;
    public static int minY;
    private static byte[] mapCells;
    private static byte[] mapHeights;
    private static byte[] mapFlags;
    public static byte[] typeOffsetY;
    public static byte[] typeWidth;
    public static byte[] typeFlags;
    public static byte[] typeFrame;
    public static short[] entityImage;
    public static byte[] entityFrame;
    public static byte[] entityState;
    public static short[] entityDepth;
    public static byte[] entityHeight;
    public static byte[] entityOffsetX;
    public static byte[] entityOffsetY;
    public static byte[] entityLayer;
    private static byte[] entityMarks;
    private static short levelNumber;
    private static int cameraX;
    private static int cameraY;
    public static int posX;
    public static int posY;
    public static int posZ;
    private static int cursorX;
    private static int cursorY;
    private static int cursorZ;
    private static int bonusCount;
    private static final byte[] DIRECTION_DX;
    private static final byte[] DIRECTION_DY;
    private static int playerState;
    private static int playerEntity;
    private static int playerStateTarget;
    private static byte[] blockEntity;
    private static byte[] blockType;
    private static byte[] blockState;
    private static byte[] blockDistance;
    private static byte[] blockDirection;
    private static byte[] blockTimer;
    private static byte[] blockLeader;
    private static int blockCount;
    private static byte[] blockFuse;
    private static byte[] railEntity;
    private static byte[] railCellType;
    private static byte[] switchEntity;
    private static byte[] switchAnimator;
    private static byte[] switchType;
    private static byte[] switchChannel;
    private static int switchCount;
    private static byte[] trapdoorEntity;
    private static byte[] trapdoorMode;
    private static byte[] trapdoorChannel;
    private static int trapdoorCount;
    private static byte[] explosionEntity;
    private static byte[] explosionTicks;
    private static byte[] spikeEntity;
    private static byte[] spikeTimer;
    private static byte[] spikeFrame;
    private static byte[] spikeState;
    private static byte[] spikeCoverBlock;
    private static byte[] spikeCoverTimer;
    private static byte[] spikeChannel;
    private static int spikeCount;
    private static byte[] plateEntity;
    private static byte[] plateType;
    private static byte[] plateChannel;
    private static int plateCount;

    // Walks backwards from the linked entity while the cell below keeps the rail's cell type.
    private static void findRailEnd(int index) {
        // The direction is reversed within four directions, so (direction + 2) & 3 turns 1 into 3
        // and 3 into 1. The result is left in posX and posY, at the last cell whose cell below
        // still matches the rail's cell type, or at the linked entity's cell if even the first
        // step fails.
        int backDirection = getEntityDirection(railEntity[index]) + 2 & 3;
        int linked;
        loadEntityPosition(linked = getLinkedEntity(railEntity[index]));
        int x = posX;
        int y = posY;
        while (true) {
            stepPosition(x, y, backDirection);
            if (getCell(posX, posY, posZ - 1) != railCellType[index]) {
                break;
            }
            x = posX;
            y = posY;
        }
        posX = x;
        posY = y;
    }

    private static void addSpike(int entity, int channel) {
        if (spikeCount >= spikeEntity.length) {
            return;
        }
        setEntityLocked(entity, true);
        // Lowering the depth by 11 matches what addPressurePlate does for floor pieces.
        entityDepth[entity] -= 11;
        spikeEntity[spikeCount] = (byte) entity;
        spikeCoverBlock[spikeCount] = -1;
        spikeChannel[spikeCount] = (byte) channel;
        // Spikes on channels 0 to 9 start lowered. Those on 10 to 19 start rising, because
        // activating a channel raises its spikes.
        if (channel >= 0 && channel <= 9) {
            entityState[entity] = 0;
            placeEntity(entity, 17, 1);
            spikeFrame[spikeCount] = 0;
            spikeState[spikeCount] = 1;
        } else {
            raiseSpike(spikeCount, true);
        }
        spikeCount++;
    }

    private static void raiseSpike(int index, boolean instant) {
        // Only a lowered (1) or lowering (3) spike can rise. A lowered one still holds its type 17
        // placement, which has to be removed first unless this is the initial setup.
        if (spikeState[index] != 0 && spikeState[index] != 2) {
            if (!instant) {
                if (spikeState[index] == 1) {
                    removeEntity(spikeEntity[index], 17, 1);
                }
                if (spikeCoverBlock[index] >= 0) {
                    setEntityVisible(spikeEntity[index], false);
                }
            }
            spikeTimer[index] = 2;
            spikeFrame[index] = 1;
            spikeState[index] = 2;
        }
    }

    private static void lowerSpike(int index) {
        // A spike that is lowering keeps its current frame and counts up from it to 6 in case 3.
        if (spikeState[index] != 1 && spikeState[index] != 3) {
            spikeState[index] = 3;
        }
    }

    // Spike states: 0 raised, 1 lowered, 2 rising, 3 lowering.
    private static void updateSpikes() {
        for (int i = 0; i < spikeCount; i++) {
            switch (spikeState[i]) {
                case 0:
                    if (spikeTimer[i] == 0) {
                        // The frame alternates between 2 and 3 every third update: 2 becomes 3, 3
                        // becomes 2, and frame 0 (just uncovered) becomes 3.
                        spikeFrame[i] = (byte) ((spikeFrame[i] - 1 & 1) + 2);
                        spikeTimer[i] = 2;
                    } else {
                        spikeTimer[i]--;
                    }
                    // A cover timer of -1 means the covering block stays. From 60 it counts down,
                    // and on reaching 0 the covering block starts blinking away and the spike
                    // shows again at frame 0.
                    if (spikeCoverBlock[i] >= 0 && spikeCoverTimer[i] >= 0) {
                        spikeCoverTimer[i]--;
                        if (spikeCoverTimer[i] == 0) {
                            startBlinking(spikeCoverBlock[i]);
                            setEntityVisible(spikeEntity[i], true);
                            spikeFrame[i] = 0;
                        }
                    }
                    // Only frames 2 and 3 hurt, and only while no block covers the spike. Player
                    // states 3, 4 and 5, and state 1 with a target, are never killed here.
                    if (spikeCoverBlock[i] < 0 && spikeFrame[i] >= 2 && spikeFrame[i] <= 3 && playerState != 5 && playerState != 3 && playerState != 4
                            && (playerState != 1 || playerStateTarget < 0) && entitiesOverlap(playerEntity, spikeEntity[i], 11, 11, 44)) {
                        killPlayer();
                    }
                    break;
                case 2:
                    if (spikeTimer[i] == 0) {
                        spikeTimer[i] = 2;
                        spikeFrame[i]++;
                        spikeState[i] = 0;
                        break;
                    }
                    spikeTimer[i]--;
                    break;
                case 3:
                    if (spikeTimer[i] == 0) {
                        spikeFrame[i]++;
                        spikeTimer[i] = 2;
                        if (spikeFrame[i] >= 6) {
                            entityState[spikeEntity[i]] = 0;
                            placeEntity(spikeEntity[i], 17, 1);
                            spikeFrame[i] = 0;
                            spikeState[i] = 1;
                        }
                        break;
                    }
                    spikeTimer[i]--;
                    break;
                default:
                    break;
            }
        }
    }

    private static void addSwitch(int entity, int type, int channel) {
        if (switchCount >= switchEntity.length) {
            return;
        }
        switchEntity[switchCount] = (byte) entity;
        switchAnimator[switchCount] = (byte) getAnimator(entity);
        switchType[switchCount] = (byte) type;
        switchChannel[switchCount] = (byte) channel;
        placeEntity(entity, type, 1);
        switchCount++;
    }

    private static void toggleSwitch(int index) {
        // The sound plays even when the press is then ignored because the switch is still
        // animating.
        playSound(7, true);
        byte entity = switchEntity[index];
        // A switch cannot be toggled again until its animation finishes.
        if (isAnimating(switchAnimator[index])) {
            return;
        }
        removeEntity(entity, switchType[index], 1);
        if (entityState[entity] == 0) {
            int animation = 12;
            if (switchType[index] == 23 || switchType[index] == 24) {
                animation = 14;
            }
            int frame = 3;
            if (isFlipped(entity)) {
                frame = 0;
            }
            startAnimation(switchAnimator[index], animation, frame, 2, false);
            activateChannel(switchChannel[index]);
            // Channels pair up as c and (c + 10) % 20, so channel 3 pairs with 13 and 13 pairs
            // with 3. Turning one on always turns its partner off.
            deactivateChannel((switchChannel[index] + 10) % 20);
            return;
        }
        int animation = 13;
        if (switchType[index] == 23 || switchType[index] == 24) {
            animation = 15;
        }
        int frame = 3;
        if (isFlipped(entity)) {
            frame = 0;
        }
        startAnimation(switchAnimator[index], animation, frame, 2, false);
        activateChannel((switchChannel[index] + 10) % 20);
        deactivateChannel(switchChannel[index]);
    }

    private static void refreshSwitches() {
        for (int i = 0; i < switchCount; i++) {
            // A switch is placed again once its animation has finished, so it takes up its cell in
            // the new state.
            if (!isAnimating(switchAnimator[i]) && isEntityActive(switchEntity[i])) {
                placeEntity(switchEntity[i], switchType[i], 1);
            }
        }
    }

    private static void addTrapdoor(int entity, int mode, int channel) {
        if (trapdoorCount >= trapdoorEntity.length) {
            return;
        }
        trapdoorEntity[trapdoorCount] = (byte) entity;
        trapdoorMode[trapdoorCount] = (byte) mode;
        trapdoorChannel[trapdoorCount] = (byte) channel;
        // Trapdoors on channels 0 to 9 start open and the others start closed, which matches
        // activateChannel closing them.
        if (channel >= 0 && channel <= 9) {
            openTrapdoor(trapdoorCount, true);
        } else {
            closeTrapdoor(trapdoorCount);
        }
        trapdoorCount++;
    }

    private static void openTrapdoor(int index, boolean instant) {
        if (!instant) {
            removeEntity(trapdoorEntity[index], 46, 1);
        }
        setEntityVisible(trapdoorEntity[index], false);
        // Only mode 0 changes the map cell, setting it to 255 when open and 254 when closed.
        if (trapdoorMode[index] == 0) {
            loadEntityPosition(trapdoorEntity[index]);
            fillCells(posX, posY, posZ, 1, 255);
        }
        // In mode 2 blocks are not affected. Otherwise opening drops the first idle block resting
        // one cell above.
        if (trapdoorMode[index] != 2) {
            loadEntityPosition(trapdoorEntity[index]);
            for (int block = 0; block < blockCount; block++) {
                if (blockState[block] == 0 && isCursorAt(posX, posY, posZ + 1, blockEntity[block])) {
                    dropBlockStack(block, block);
                    return;
                }
            }
        }
    }

    private static void closeTrapdoor(int index) {
        placeEntity(trapdoorEntity[index], 46, 1);
        if (trapdoorMode[index] == 0) {
            loadEntityPosition(trapdoorEntity[index]);
            fillCells(posX, posY, posZ, 1, 254);
        }
        if (trapdoorMode[index] != 2) {
            loadEntityPosition(trapdoorEntity[index]);
            int block = 0;
            while (block < blockCount) {
                // Closing takes the first idle block standing in the trapdoor's own cell: it is
                // hidden and set to state 7. In mode 1 that cell becomes 14.
                if (blockState[block] != 0 || !isCursorAt(posX, posY, posZ, blockEntity[block])) {
                    block++;
                    continue;
                }
                removeEntity(blockEntity[block], blockType[block], 0);
                if (trapdoorMode[index] == 1) {
                    fillCells(posX, posY, posZ, 1, 14);
                }
                setEntityVisible(blockEntity[block], false);
                blockState[block] = 7;
                return;
            }
        }
    }

    private static void addPressurePlate(int entity, int type, int channel) {
        if (plateCount >= plateEntity.length) {
            return;
        }
        // The depth is lowered by 11, the same as for spikes.
        entityDepth[entity] -= 11;
        plateEntity[plateCount] = (byte) entity;
        plateType[plateCount] = (byte) type;
        plateChannel[plateCount] = (byte) channel;
        placeEntity(entity, type, 1);
        plateCount++;
    }

    private static void updatePressurePlates() {
        for (int i = 0; i < plateCount; i++) {
            byte entity = plateEntity[i];
            byte state = entityState[entity];
            loadEntityPosition(entity);
            int x = posX;
            int y = posY;
            int z = posZ + 1;
            int cellKind;
            // The plate is pressed while its cell above is kind 254 or an idle player (state 0)
            // stands on it. Otherwise it is released if it was pressed.
            if ((cellKind = getCellKind(x, y, z)) == 254) {
                if (state == 0) {
                    pressPlate(i);
                }
            } else if (playerState == 0 && isCursorAt(x, y, z, playerEntity)) {
                if (state == 0) {
                    pressPlate(i);
                }
            } else if (state == 1) {
                releasePlate(i);
            }
        }
    }

    private static void pressPlate(int index) {
        playSound(7, true);
        byte entity = plateEntity[index];
        byte type = plateType[index];
        // The entity is removed while still in its old state and placed again after the state
        // changes.
        removeEntity(entity, type, 1);
        entityState[entity] = 1;
        placeEntity(entity, type, 1);
        activateChannel(plateChannel[index]);
        deactivateChannel((plateChannel[index] + 10) % 20);
    }

    private static void releasePlate(int index) {
        playSound(7, true);
        byte entity = plateEntity[index];
        byte type = plateType[index];
        removeEntity(entity, type, 1);
        entityState[entity] = 0;
        placeEntity(entity, type, 1);
        activateChannel((plateChannel[index] + 10) % 20);
        deactivateChannel(plateChannel[index]);
    }

    /**
     * Activation raises spikes and closes trapdoors on the channel, and deactivation does the
     * reverse.
     */
    private static void activateChannel(int channel) {
        for (int i = 0; i < spikeCount; i++) {
            if (spikeChannel[i] == channel) {
                raiseSpike(i, false);
            }
        }
        for (int i = 0; i < trapdoorCount; i++) {
            if (trapdoorChannel[i] == channel) {
                closeTrapdoor(i);
            }
        }
    }

    private static void deactivateChannel(int channel) {
        for (int i = 0; i < spikeCount; i++) {
            if (spikeChannel[i] == channel) {
                lowerSpike(i);
            }
        }
        for (int i = 0; i < trapdoorCount; i++) {
            if (trapdoorChannel[i] == channel) {
                openTrapdoor(i, false);
            }
        }
    }

    private static void spawnExplosion(int x, int y, int z) {
        // Only even slots are used. When all are taken, no explosion is spawned.
        for (int i = 0; i < explosionEntity.length; i += 2) {
            if (explosionEntity[i] < 0) {
                int entity = createEntity(45, x, y, z);
                explosionEntity[i] = (byte) entity;
                explosionTicks[i] = 0;
                return;
            }
        }
    }

    private static void updateExplosions() {
        for (int i = 0; i < explosionEntity.length; i += 2) {
            byte entity;
            if ((entity = explosionEntity[i]) >= 0) {
                explosionTicks[i]++;
                // The explosion frame advances every second update and the entity is destroyed at
                // frame 5. That is ten updates from a starting frame of 0.
                if (explosionTicks[i] % 2 == 0) {
                    entityState[entity]++;
                }
                byte frame;
                // The frame 5 branch below is never reached, because frame 5 is destroyed here
                // first.
                if ((frame = entityState[entity]) >= 5) {
                    destroyEntity(entity);
                    explosionEntity[i] = -1;
                } else if (frame == 3) {
                    entityOffsetY[entity] = -31;
                } else if (frame == 4) {
                    entityOffsetY[entity] = -42;
                } else if (frame == 5) {
                    entityOffsetY[entity] = -52;
                }
            }
        }
    }

    private static void addBlock(int entity, int type) {
        if (blockCount >= blockEntity.length) {
            return;
        }
        if (type == 81) {
            loadEntityPosition(entity);
            fillCells(posX, posY, posZ, 1, 16);
            // The posZ > 0 check keeps the write below from reaching z = -1.
            if (posZ > 0) {
                fillCells(posX, posY, posZ - 1, 1, 254);
            }
        }
        placeEntity(entity, type, 0);
        blockType[blockCount] = (byte) type;
        blockEntity[blockCount] = (byte) entity;
        blockState[blockCount] = 0;
        blockTimer[blockCount] = 5;
        blockLeader[blockCount] = -1;
        blockFuse[blockCount] = -1;
        blockCount++;
    }

    private static void updateBlocks() {
        for (int i = 0; i < blockCount; i++) {
            byte state;
            switch (state = blockState[i]) {
                case 0:
                    blockTimer[i] = 5;
                    break;
                case 1:
                    // State 1 lasts one update. Unless it is set again before the next update, the
                    // block drops back to idle and case 0 restores the timer to 5, so the move
                    // only begins after five consecutive updates in state 1.
                    blockTimer[i]--;
                    if (blockTimer[i] == 0) {
                        beginBlockMove(i, i);
                        break;
                    }
                    blockState[i] = 0;
                    break;
                case 2:
                    blockDistance[i] -= 2;
                    moveEntity(blockEntity[i], blockDirection[i], 2);
                    if (blockDistance[i] <= 0) {
                        // A negative remainder means the last step of 2 overshot, so the block is
                        // moved back by that amount.
                        if (blockDistance[i] < 0) {
                            moveEntity(blockEntity[i], blockDirection[i], blockDistance[i]);
                        }
                        // Followers wait in state 6 and only the leader settles. The follower pass
                        // then copies whatever the leader does next.
                        if (blockLeader[i] != i) {
                            blockState[i] = 6;
                            break;
                        }
                        settleBlock(i);
                    }
                    break;
                case 3:
                    offsetEntity(blockEntity[i], 0, 0, -blockDistance[i]);
                    if (blockLeader[i] != i) {
                        blockState[i] = 6;
                        break;
                    }
                    settleBlock(i);
                    break;
                case 4:
                    blockDistance[i] -= 5;
                    offsetEntity(blockEntity[i], 0, 0, -5);
                    blockState[i] = 3;
                    break;
                case 5:
                    blockDistance[i]--;
                    entityOffsetX[blockEntity[i]] += DIRECTION_DX[blockDirection[i]];
                    entityOffsetY[blockEntity[i]] += DIRECTION_DY[blockDirection[i]];
                    // When the distance falls to 8 or below, the pixel offsets are reset and the
                    // block moves 3 units at once. It then continues in state 2 at 2 units per
                    // update.
                    if (blockDistance[i] <= 8) {
                        entityOffsetX[blockEntity[i]] = 0;
                        entityOffsetY[blockEntity[i]] = typeOffsetY[blockType[i]];
                        loadEntityPosition(blockEntity[i]);
                        if (blockLeader[i] == i) {
                            fillCells(posX, posY, posZ, 1, 14);
                        } else {
                            fillCells(posX, posY, posZ, entityHeight[blockEntity[i]], 255);
                        }
                        moveEntity(blockEntity[i], blockDirection[i], 3);
                        blockState[i] = 2;
                    }
                    break;
                case 9:
                    // startBlinking sets 6, so the block shows on the odd counts 5, 3 and 1 and
                    // hides on 4, 2 and 0. It is removed on the update after that.
                    if (blockTimer[i] <= 0) {
                        byte height = entityHeight[blockEntity[i]];
                        loadEntityPosition(blockEntity[i]);
                        fillCells(posX, posY, posZ, height, 255);
                        setEntityVisible(blockEntity[i], false);
                        blockState[i] = 7;
                        int blockAbove;
                        // If an idle block rested on top, it falls, and the spike-cover release
                        // below is skipped.
                        if ((blockAbove = findIdleBlockAt(posX, posY, posZ + height)) >= 0) {
                            dropBlockStack(blockAbove, blockAbove);
                            break;
                        }
                        int spike = 0;
                        while (true) {
                            if (spike >= spikeCount) {
                                break;
                            }
                            if (spikeCoverBlock[spike] == i) {
                                spikeCoverBlock[spike] = -1;
                                if (spikeState[spike] == 0) {
                                    setEntityVisible(spikeEntity[spike], true);
                                }
                                break;
                            }
                            spike++;
                        }
                        break;
                    }
                    blockTimer[i]--;
                    if ((blockTimer[i] & 1) > 0) {
                        setEntityVisible(blockEntity[i], true);
                        break;
                    }
                    setEntityVisible(blockEntity[i], false);
                    break;
                case 10:
                    // Sinking moves the image down 1 per update for the 3 updates set by
                    // sinkBlock. After that the cell becomes 14 and the block is gone (state 7).
                    entityOffsetY[blockEntity[i]]++;
                    blockDistance[i]--;
                    if (blockDistance[i] <= 0) {
                        loadEntityPosition(blockEntity[i]);
                        fillCells(posX, posY, posZ, 1, 14);
                        byte height;
                        if ((height = entityHeight[blockEntity[i]]) > 1) {
                            fillCells(posX, posY, posZ + 1, height - 1, 255);
                        }
                        setEntityVisible(blockEntity[i], false);
                        blockState[i] = 7;
                    }
                    break;
                case 11:
                    // In this state blockFuse counts updates. For a bomb it holds an animator
                    // index instead, -1 meaning none and -2 meaning armed on landing.
                    if (blockFuse[i] == 0) {
                        entityState[blockEntity[i]] = 0;
                        blockState[i] = 0;
                        settleBlock(i);
                        break;
                    }
                    blockFuse[i]--;
                    break;
                default:
                    break;
            }
            // A bomb whose fuse animation has finished explodes.
            if (state != 7 && blockType[i] == 44 && blockFuse[i] >= 0 && !isAnimating(blockFuse[i])) {
                playSound(2, true);
                loadEntityPosition(blockEntity[i]);
                int cellKind;
                // A kind 15 cell under the bomb is cleared and its object released before the
                // bomb's own cell is cleared.
                if ((cellKind = getCellKind(posX, posY, posZ - 1)) == 15) {
                    fillCells(posX, posY, posZ - 1, 1, 255);
                    releaseCellObject(cellKind, 0, posX, posY, posZ - 1);
                }
                fillCells(posX, posY, posZ, 1, 255);
                setEntityVisible(blockEntity[i], false);
                blockState[i] = 7;
                int spike = 0;
                while (spike < spikeCount) {
                    if (spikeCoverBlock[spike] != i) {
                        spike++;
                        continue;
                    }
                    spikeCoverBlock[spike] = -1;
                    if (spikeState[spike] == 0) {
                        setEntityVisible(spikeEntity[spike], true);
                    }
                    break;
                }
                releaseAnimator(blockFuse[i]);
                spawnExplosion(posX, posY, posZ);
            }
        }
        // Blocks waiting in state 6 follow their leader's state.
        for (int i = 0; i < blockCount; i++) {
            byte state;
            if ((state = blockState[i]) == 6) {
                byte leaderState;
                // A block only enters state 6 after dropBlockStack or a finished move has set its
                // leader, so the index here is not -1.
                if ((leaderState = blockState[blockLeader[i]]) == 5) {
                    followLeaderSlide(i);
                } else if (leaderState == 4) {
                    startFalling(i);
                } else if (leaderState == 0) {
                    landBlock(i);
                }
            }
        }
    }

    /**
     * This overwrites posX, posY and posZ for every idle block it checks, so callers must reload a
     * position they still need.
     */
    private static int findIdleBlockAt(int x, int y, int z) {
        for (int i = 0; i < blockCount; i++) {
            if (blockState[i] == 0) {
                loadEntityPosition(blockEntity[i]);
                if (x == posX && y == posY && z == posZ) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static void settleBlock(int index) {
        // An unsupported block drops its whole stack when idle and falls on its own when it was
        // sliding or falling. Other states are left unchanged.
        if (hasNoSupport(blockEntity[index])) {
            if (blockState[index] == 0) {
                dropBlockStack(index, index);
                return;
            }
            if (blockState[index] == 3 || blockState[index] == 2) {
                startFalling(index);
                return;
            }
        } else {
            loadEntityPosition(blockEntity[index]);
            int kindBelow = getCellKind(posX, posY, posZ - 1);
            int cellBelow = getCell(posX, posY, posZ - 1);
            // Over a kind 14 cell the block falls, unless the cell below is 46.
            if (kindBelow == 14) {
                if (cellBelow != 46) {
                    startFalling(index);
                    return;
                }
                landBlock(index);
                return;
            }
            int kindHere;
            // Only types 9, 51, 44 and 20 sink into a kind 16 cell. Other types land on it.
            if ((kindHere = getCellKind(posX, posY, posZ)) == 16 && (blockType[index] == 9 || blockType[index] == 51 || blockType[index] == 44 || blockType[index] == 20)) {
                sinkBlock(index);
                return;
            }
            landBlock(index);
        }
    }

    private static void sinkBlock(int index) {
        loadEntityPosition(blockEntity[index]);
        fillCells(posX, posY, posZ, 1, 14);
        blockState[index] = 10;
        blockDistance[index] = 3;
    }

    private static void startBlinking(int index) {
        blockTimer[index] = 6;
        blockState[index] = 9;
        removeEntity(blockEntity[index], blockType[index], 0);
    }

    private static void landBlock(int index) {
        // A bomb waiting with fuse -2 that lands from a fall gets an animator as its fuse. It
        // returns before the placement below, and explodes once that animation ends.
        if (blockState[index] == 3 && blockType[index] == 44 && blockFuse[index] == -2) {
            blockFuse[index] = (byte) getAnimator(blockEntity[index]);
            startAnimation(blockFuse[index], 6, 0, 4, false);
            blockState[index] = 0;
            return;
        }
        byte previousState = blockState[index];
        blockState[index] = 0;
        blockTimer[index] = 5;
        loadEntityPosition(blockEntity[index]);
        // Landing in a kind 16 cell turns the block into a single-height type 81. Any cells above
        // its old top are freed first.
        if (getCellKind(posX, posY, posZ) == 16) {
            if (previousState == 3) {
                playSound(6, false);
            }
            byte height;
            if ((height = entityHeight[blockEntity[index]]) > 1) {
                fillCells(posX, posY, posZ + 1, height - 1, 255);
            }
            blockType[index] = 81;
            entityOffsetY[blockEntity[index]] = typeOffsetY[81];
            entityImage[blockEntity[index]] = 55;
            entityHeight[blockEntity[index]] = 1;
            entityFrame[blockEntity[index]] = typeFrame[81];
        } else if (previousState == 3) {
            playSound(1, false);
        }
        placeEntity(blockEntity[index], blockType[index], 0);
        blockLeader[index] = -1;
        // Only the first spike directly below is covered. Types 8 and 50 give the spike a
        // 60-update timer, after which they blink away. Other types cover it with no limit.
        for (int spike = 0; spike < spikeCount; spike++) {
            if (isCursorAt(posX, posY, posZ - 1, spikeEntity[spike])) {
                setEntityVisible(spikeEntity[spike], false);
                spikeCoverBlock[spike] = (byte) index;
                if (blockType[index] != 8 && blockType[index] != 50) {
                    spikeCoverTimer[spike] = -1;
                    return;
                }
                spikeCoverTimer[spike] = 60;
                return;
            }
        }
    }

    // Makes the block and every block stacked on it fall, led by the given block.
    private static void dropBlockStack(int index, int leader) {
        removeEntity(blockEntity[index], blockType[index], 0);
        loadEntityPosition(blockEntity[index]);
        int x = posX;
        int y = posY;
        int z = posZ;
        startFalling(index);
        blockLeader[index] = (byte) leader;
        // Only the first block resting exactly on top (z plus this block's height) is pulled down,
        // and the recursion repeats that one level at a time up the stack, keeping the same
        // leader.
        for (int other = 0; other < blockCount; other++) {
            if (index != other) {
                loadEntityPosition(blockEntity[other]);
                if (posX == x && posY == y && posZ == z + entityHeight[blockEntity[index]]) {
                    dropBlockStack(other, leader);
                    return;
                }
            }
        }
    }

    private static void startFalling(int index) {
        loadEntityPosition(blockEntity[index]);
        byte height = entityHeight[blockEntity[index]];
        fillCells(posX, posY, posZ, height, 255);
        // For height 2 at z = 4 with no kind 14 below, cells 4 and 5 become 255, then cells 3 and
        // 4 become 254, leaving cell 5 at 255.
        if (getCellKind(posX, posY, posZ - 1) == 14) {
            fillCells(posX, posY, posZ - 1, 1, 16);
            if (height > 1) {
                fillCells(posX, posY, posZ, height - 1, 254);
            }
        } else {
            fillCells(posX, posY, posZ - 1, height, 254);
        }
        // A fall covers 11 units over two updates: case 4 moves 5 and case 3 moves the remaining
        // 6.
        blockDistance[index] = 11;
        blockState[index] = 4;
    }
}
