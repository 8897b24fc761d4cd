import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private final static byte LEFT = 2;
    private final static byte RIGHT = 3;
    private final static byte UP = 0;
    private final static byte DOWN = 1;
    private final static byte FIRE = 4;

    public final static byte LEFT_BUTTON = 12;
    public final static byte RIGHT_BUTTON = 13;

    private final static int NO_PUTER = 7;

    public static byte lineHeight = 10;
    private static M assets;

    public static boolean running;

    private static long startTime;
    private static long lastTime;
    private static long frameTime;

    public static byte keyCode;
    private static short[] frameDelays;
    private static boolean[] flags;

    private static boolean paused;
    /**
     * The graphical object capable of drawing to the screen.
     */
    public static Graphics screenGraphics;

    private static boolean dirty2;

    private static int[] colorBuffer;
    private static int hitCount;
    private static int bonusCount;

    private static byte colorIndex;
    private static int animStep;

    private final static String[] soundNames;
    private final static int[] palette;
    public final static int soundCount;

    public static boolean audioReady;

    private static boolean[] ghostFlags;
    public static int cameraOffsetX;
    public static int cameraOffsetY;

    private static int heightBase;

    public static int bonus;
    public static int colCount;
    public static int minX;
    public static int rowCount;

    public static int boardWidth;
    public static int maxX;
    public static int maxX2;
    public static int maxY2;
    public static int exitCount;

    private static int baseOffset;
    private static int auxOffset;

    public static byte[] collideB;
    public static short[] spriteImageIds;
    public static short[] angleMap;
    public static byte[] entityFrames;
    public static byte[] itemFlags;

    public static short[] posX;
    public static short[] posY;
    public static short[] posZ;

    public static byte[] cellB;
    public static byte[] cellC;

    private static int leftSrcX;
    private static int leftWidth;
    private static int leftHeight;
    private static int leftDstX;
    private static int leftDstY;
    private static int accumulator;
    private static int bgOffsetX;
    private static int ammo;
    private static int bonusCount2;
    private static int cycleCount;
    private static int invincibleTicks;
    private static int maxLevel;
    private static int fadeStep;

    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int cursorX;
    public static int cursorY;

    private static int fadeTarget;
    private static int scrollStep;
    private static int scrollLimit;
    private static int stepCount;

    public static int[] drawParams;
    private static ScoreSharing saveFile;

    private static int leftLabelCode;
    private static int offsetX;
    private static int confirmLabelCode;
    private static int cancelLabelCode;
    private static boolean confirmed;
    private static int dialogIndex;

    private static int cloudX;
    private static int cloudX2;
    private static int lastCloudX;
    private static int fadeOutTimer;

    private static Image titleImage;
    private static Image buttonImage;
    private static boolean ready;
    private static int blinkTimer;
    private static int blinkState;
    private static int blinkCount;

    private static final int[] levelOffsets;
    private static final short[] itemTypes;
    private static int menuBaseY;
    private static int leftSrcY;
    private static int dialogCursor;
    private static boolean dialogOk;

    private static int[] keyHistory;
    private static int keyHistoryCount;
    private static boolean cheatActivated;

    private static int deathReason;
    private static int barY;
    private static int ghostX;
    private static int ghostY;
    private static int fogDepth;
    private static int fadeInTimer;
    private static int spriteFrameA;
    private static int spriteFrameB;
    private static boolean flipSprite;

    private static final int[] jumpTable;
    private static final int[] jumpFrames;
    private static final int[] fallFrames;
    private static final int[] frameOrder;
    private static final int[] extraTable;
    private static final int[] bonusTable;
    private static final byte[] emptyBytes;

    private static byte[] levelCounts;
    private static byte dirCode;
    private static byte clearedMark;
    private static boolean deathDone;
    private static boolean blocked;
    private static boolean dead;

    private static int activeIndex;
    private static int deathCount;
    private static int currentTime;
    private static int shakeEndX;
    private static int parTime;
    private static int endY;
    private static int bonusTime;
    private static int bonusPoints;
    private static int maxHealth;
    private static int extraLives;
    private static int anchorY;
    private static int checkpointX;
    private static int checkpointY;
    private static int currentMover;
    private static int exitMover;
    private static int lastMode;
    private static int flagMask;
    private static boolean hasKey;
    private static int idleCounter;
    private static boolean editMode;

    private static int cursorFrom;

    /**
     * Remembers the last pressed keys and toggles the cheat once the full
     * sequence has been entered. Key code 15 means no key.
     */
    private static void recordKeyHistory() {
        if (keyCode == 15) {
            return;
        }
        // This is a sliding window. Once the array is full, the oldest key is shifted out, so the
        // slots hold the latest keys with the oldest first.
        if (keyHistoryCount == keyHistory.length) {
            for (int i = 1; i < keyHistory.length; i++) {
                keyHistory[i - 1] = keyHistory[i];
            }
            keyHistoryCount--;
        }
        keyHistory[keyHistoryCount] = keyCode;
        keyHistoryCount++;

        // The check runs only once every slot is filled. matchesCheatCode reads slots 0 to 3, so
        // the array needs at least four slots, and those are the four latest keys only when it has
        // exactly four.
        if (keyHistoryCount != keyHistory.length) {
            return;
        }

        if (matchesCheatCode(6, 7, 8, 5)) {
            cheatActivated = !cheatActivated;
            dirCode = 19;
            setKeysEnabled(true);
            cloudX = 1;
        }
    }

    private static boolean matchesCheatCode(int direction, int k2, int k3, int k4) {
        if (keyHistory[0] == direction
            && keyHistory[1] == k2
            && keyHistory[2] == k3
            && keyHistory[3] == k4) {
            return true;
        }
        return false;
    }

    private static void updateState() {
        switch (cloudX) {
            case 0:
                handleMenuKey();
                return;
            case 1:
                if ( keyCode == RIGHT_BUTTON ||  keyCode == LEFT_BUTTON) {
                    // This reduces to one rule: the menu opens unless a mover is set and lastMode
                    // is NO_PUTER (7). Clearing a board sets lastMode to 7.
                    if (currentMover < 0 || (currentMover >= 0 && lastMode != NO_PUTER)) {
                        openMenu();
                    }
                }
                // Key 11 toggles edit mode only on a board other than 0.
                if (keyCode == 11 && boardWidth > 0) {
                    setEditMode(!editMode);
                }
                // cloudX is checked again because openMenu or the branches above may have left
                // state 1 during this call. The game update must not run in that case.
                if (cloudX == 1) {
                    if (deathDone && keyCode != 15) {
                        deathCount =  -1;
                        startFadeIn();
                        cloudX = 15;
                    }
                }
                // While cursorFrom is set, the whole game update is frozen. Only a key whose state
                // is 1 clears it.
                if ( (cursorFrom >= 0)) {
                    if (keyCode != 15) {
                        if (getKeyState(keyCode) == 1) {
                            clearCursor();
                        }
                    }
                    return;
                }
                if (cloudX == 1) {

                    updateBackdrop();
                    tick();
                    updateEffects();

                    refreshBombs();
                    updateEvents();
                    updatePieces();
                    updateHits();

                    updateTicks();
                    updateMovers();
                    burnFlames();
                    advanceAllSlots();
                    return;
                }
                break;
            case 2:
                int[] shiftpair={0,0};

                // bonusPoints grows by maxHealth each frame and is passed to traceLine together
                // with both end points. The branch below runs on the first frame it reaches
                // bonusTime.
                bonusPoints+=maxHealth;
                traceLine(shiftpair, currentTime, shakeEndX,
                    parTime, endY, bonusPoints
                );
                setViewport( shiftpair[0], shiftpair[1] );
                if ( (bonusPoints >= bonusTime) ) {
                    if ( !  (hasKey) ) {
                        playSound(5, true);

                        // A new board is unlocked only when the cleared board is the highest one
                        // open, that is when boardWidth equals dirCode + 1. The guard caps dirCode
                        // at 19, the same value the key sequence sets. Example: with dirCode 4,
                        // clearing board 5 gives dirCode 5, while replaying board 3 leaves it at
                        // 4.
                        if (dirCode <= 18 && boardWidth == dirCode + 1) {
                            dirCode++;
                        }
                        // The index is boardWidth - 1, so this branch needs boardWidth of at least
                        // 1.
                        levelCounts[boardWidth - 1] = clearedMark;
                        // Clearing board 20 sets blocked once, and dead stops a replay from
                        // setting it again. State 15 later checks blocked and goes to state 18
                        // instead of loading a scene.
                        if (boardWidth == 20 && !dead) {
                            blocked = true;
                            dead = true;
                        }
                        saveState();
                        setEditMode(false);

                        initSlot(exitMover, 11,  getFrameIndex(exitMover),
                            5, true);

                        flagMask = 20;
                        lastMode = 7;
                        cloudX = 1;
                    } else {
                        toIsoScreen(posX[currentMover], posY[currentMover]);
                        fogDepth = cursorX + cellB[currentMover]+ cameraOffsetX;
                        fadeInTimer = cursorY+ cellC[currentMover] - posZ[currentMover]+ cameraOffsetY;

                        // deathReason 1 waits in state 4 for 7 frames before its animation starts.
                        // Any other reason starts the state 3 animation at once.
                        if (deathReason == 1) {
                            loadItemCell(currentMover);
                            tileToScreen(cellX, cellY);

                            flipSprite = isEntityActive(currentMover);
                            spriteFrameA = angleMap[currentMover];
                            spriteFrameB = entityFrames[currentMover];
                            ghostX = cursorX+ cameraOffsetX;
                            ghostY = cursorY+ cameraOffsetY - (cellZ - 1) * 11;
                            barY = 7;
                            cloudX = 4;
                        } else {
                            playSound(4, true);

                            ghostX = fogDepth;
                            ghostY = fadeInTimer;
                            setAnimation(43, 0,
                                !isEntityActive(currentMover), jumpTable, jumpFrames, fallFrames,  2);
                            cloudX = 3;
                        }

                    }
                }
                return;
            case 3:
                // When the animation ends, state 5 waits 45 frames and then reloads the board into
                // state 17.
                if (!     advanceFrame() ) {
                    barY = 45;
                    cloudX = 5;
                    return;
                }
                break;
            case 4:
                if (barY <= 0) {
                    playSound(6, true);

                    setAnimation(35, 0,  false, frameOrder, extraTable, bonusTable, 3);
                    cloudX = 3;
                    return;
                } else {
                    barY--;
                }
                return;
            case 5:
                barY--;
                if (barY <= 0) {

                    renderScene(boardWidth);
                    setKeysEnabled(true);
                    cloudX = 17;
                    return;
                }
                break;
            case 6:
                recordKeyHistory();
                // With boardWidth 0 only entries 0, 3 and 4 are offered. DOWN cycles 0, 3, 4 and
                // UP cycles the reverse. drawMainMenu draws these entries as rows 0, 1 and 2.
                if (keyCode == DOWN) {
                    if (boardWidth == 0) {
                        if (blinkCount == 0) {
                            blinkCount = 3;
                        } else if (blinkCount == 3) {
                            blinkCount = 4;
                        } else {
                            blinkCount = 0;
                        }
                    } else {
                        blinkCount = (blinkCount + 1) % levelOffsets.length;
                    }
                    ready = true;
                } else if (keyCode == UP) {
                    if (boardWidth == 0) {
                        if (blinkCount == 0) {
                            blinkCount = 4;
                        } else if (blinkCount == 3) {
                            blinkCount = 0;
                        } else {
                            blinkCount = 3;
                        }
                    } else if (blinkCount == 0) {
                        blinkCount = levelOffsets.length - 1;
                    } else {
                        blinkCount--;
                    }
                    ready = true;
                } else if (blinkCount == 3 && (keyCode == LEFT || keyCode == RIGHT
                    || keyCode == FIRE)) {
                    ready = true;
                    audioReady = !audioReady;
                    if (audioReady) {
                        // The label code of entry 3 follows audioReady. openMenu sets the same
                        // pair of codes, so the label is already right when the menu opens.
                        levelOffsets[3] = 30;
                    } else {
                        levelOffsets[3] = 39;
                    }
                } else if (keyCode == FIRE
                    || keyCode == LEFT_BUTTON){
                    switch (blinkCount) {
                        case 0:
                            setKeysEnabled(true);
                            cloudX = cloudX2;
                            break;
                        case 1:
                            setKeysEnabled(true);
                            // State 15 renders deathCount + 1. So boardWidth - 1 reloads the
                            // current board, and the -1 of entry 2 loads scene 0.
                            deathCount = boardWidth - 1;
                            startFadeIn();
                            cloudX = 15;
                            break;
                        case 2:
                            setKeysEnabled(true);
                            deathCount =  -1;
                            startFadeIn();
                            cloudX = 15;
                            break;
                        case 4:

                            resetToTitle();
                            break;
                    }
                }
                return;
            case 8:
                updateProgressBar();
                return;
            case 9:
                blinkState = 0;
                cloudX = 8;
                return;
            case 10:
                handleSettingsKey();
                return;
            case 11:
                fadeOutTimer++;
                if ((fadeOutTimer > 45  || keyCode != 15) ) {
                    // The old image is dropped and collected before the next one loads, so only
                    // one full-screen image is held at a time. The splash order is 22, 11, 12,
                    // then 10. Each screen stays until the timer passes 45 frames or any key
                    // arrives.
                    titleImage = null;

                    System.gc();
                    titleImage = loadImage(5);
                    fadeOutTimer = 0;
                    cloudX = 12;
                    return;
                }
                break;
            case 12:
                fadeOutTimer++;
                if ((fadeOutTimer > 45  || keyCode != 15) ) {
                    titleImage = null;

                    System.gc();
                    titleImage = loadImage(6);

                    loadSprite(1, (byte) -1);
                    cloudX = 10;
                    return;
                }
                break;
            case 13:
                // These literal codes match the constants: 1 is DOWN, 0 is UP, 4 is FIRE and 12 is
                // LEFT_BUTTON. renderScreen writes dialogOk from fitsText, and while it is false
                // DOWN moves to the next page.
                if (keyCode == 1) {
                    if (!  (dialogOk) ) {
                        ready = true;
                        dialogCursor++;
                        return;
                    }
                } else if (keyCode == 0) {
                    if (dialogCursor > 0) {
                        ready = true;
                        dialogCursor--;
                        return;
                    }
                } else if (keyCode == 4 || keyCode == 12) {
                    cloudX = 0;
                }
                break;
            case 15:
                if (!updateFade()) {
                    // blocked is cleared here, so state 18 follows only the one fade after board
                    // 20 was cleared.
                    if (blocked) {
                        if (audioReady) {
                            playMusic(0);
                        }
                        setKeysEnabled(false);
                        cloudX = 18;
                        blocked = false;
                        return;
                    }
                    if (deathCount ==  -1) {
                        renderScene(0);
                    } else {
                        renderScene(deathCount + 1);
                    }
                    startFadeOut();
                    cloudX = 16;
                    return;
                }
                break;
            case 16:
                if (!updateFade()) {
                    if (boardWidth == 0) {
                        setKeysEnabled(true);
                        cloudX = 1;
                        return;
                    } else {
                        setKeysEnabled(true);
                        playSound(11, true);
                        idleCounter = 0;
                        cloudX = 17;
                        return;
                    }
                }
                break;
            case 17:
                idleCounter++;
                // Sound 11 plays every 31 frames, because the counter is reset to 0 and must pass
                // 30 again.
                if (idleCounter > 30) {
                    playSound(11, true);
                    idleCounter = 0;
                }
                tick();
                updateEvents();
                updateTicks();
                updateMovers();
                advanceAllSlots();

                int shift = 8;
                // Each key pans the checkpoint by 8 pixels within maxX2..maxX and
                // exitCount..maxY2. The limit is checked before the step, so a limit can be passed
                // by less than 8.
                if ( (keyCode == LEFT) && (checkpointX > maxX2)) {
                    checkpointX -= shift;
                } else if ( (keyCode == RIGHT) && (checkpointX < maxX)) {
                    checkpointX += shift;
                }else if ( (keyCode == UP) && (checkpointY > exitCount)) {
                    checkpointY -= shift;
                } else if ( (keyCode == DOWN) && (checkpointY < maxY2)) {
                    checkpointY += shift;
                } else if ( (keyCode == 4)) {
                    toIsoScreen(posX[activeIndex], posY[activeIndex]);
                    extraLives = checkpointX = cursorX;
                    anchorY = checkpointY = cursorY - posZ[activeIndex];
                    setViewport( checkpointX, checkpointY );
                    flagMask = 0;
                    cloudX = 1;
                }

                updateCamera();

                if ( keyCode == RIGHT_BUTTON || keyCode == LEFT_BUTTON) {
                    if ((currentMover < 0 || (currentMover >= 0 && lastMode != NO_PUTER))) {
                        openMenu();
                    }
                }
                return;
            case 18:
                if (keyCode != 15) {
                    resetToTitle();
                    return;
                }
                break;
            case 20:
                // The codes are the same here. DOWN and UP page through the text, LEFT_BUTTON or
                // FIRE starts the share, and RIGHT_BUTTON (13) leaves without sharing.
                if (keyCode == 1) {
                    if (confirmed == false) {
                        dialogIndex++;
                        return;
                    }
                } else if (keyCode == 0) {
                    if (dialogIndex > 0) {
                        dialogIndex--;
                        return;
                    }
                } else if (keyCode == 12 || keyCode == 4) {
                    saveFile.startShare(assets);
                    cloudX = 0;
                    return;
                } else if (keyCode == 13) {
                    cloudX = 0;
                    return;
                }
                break;
            case 22:
                fadeOutTimer++;
                if ((fadeOutTimer > 45  || keyCode != 15) ) {
                    titleImage = null;

                    System.gc();
                    titleImage = loadImage(4);
                    fadeOutTimer = 0;
                    cloudX = 11;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * References are released and collected before the title assets load, so old and new images
     * are never held together.
     */
    private static void resetToTitle() {
        buttonImage = null;
        setBackground((Image) null);
        clearTextData();
        releaseBackBuffer();
        unloadUnusedFrames(emptyBytes);
        System.gc();
        loadTextData(1);
        loadSprite(2, (byte) 0);
        loadSprite(2, (byte) 3);
        loadSprite(1, (byte) -1);
        // titleImage must be loaded here, because state 0 draws it on every frame.
        titleImage = loadImage(6);

        selectAnimation(1, (byte) 0);
        leftSrcY = 0;
        if (audioReady) {
            playMusic(0);
        }
        cloudX = 0;
    }

    private static void renderScreen(Graphics graphics) {
        switch (cloudX) {
            case 0:
                graphics.setColor(0x000000);
                // The screen is 176 by 208, and images are centred on (88, 104).
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(titleImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                drawMenuPreview();
                return;
            case 17:
                render(graphics);
                if (currentMover >= 0) {
                    if (lastMode == 8) {
                        showLabel();
                    }
                }
                paintScore(graphics);
                return;
            case 2:
            case 1:
                render(graphics);
                if (currentMover >= 0) {
                    if (lastMode == 8) {
                        showLabel();
                    }
                }
                if (boardWidth == 0) {
                    drawLevelInfo(graphics);
                    paintCursor(graphics);
                    return;
                }
                // drawLevelStats is given boardWidth - 1, the same zero-based index used for
                // levelCounts.
                if (deathDone) {
                    drawLevelStats(graphics, boardWidth - 1);
                }
                if (lastMode != 7) {
                    drawGrid(graphics);
                }
                // State 2 shares this drawing with state 1 but never calls paintFrame.
                if (cloudX == 1) {
                    paintFrame(graphics);
                    return;
                }
                break;
            case 3:
            case 4:
            case 5:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 176, 208);
                if (deathReason == 1) {
                    drawParams[0] = 46;
                    drawParams[1] = 0;
                    drawParams[2] = 0;

                    selectAnimation(0, (byte) 0);
                    drawSprite(ghostX, ghostY, drawParams);
                }
                if (cloudX == 4) {
                    drawParams[0] = spriteFrameA;
                    drawParams[1] = spriteFrameB;
                    // Bit 13 of the third parameter is set only when flipSprite is true.
                    drawParams[2] = flipSprite ? (1 << 13) : (0);
                    drawParams[3] = -1;

                    selectAnimation(0, (byte) 0);
                    drawSprite(fogDepth, fadeInTimer, drawParams);
                }
                // With deathReason 1, states 4 and 5 draw only the sprites and skip drawFrame.
                if ((cloudX == 5
                    || cloudX == 4) && deathReason == 1) {
                    break;
                }
                drawFrame(ghostX, ghostY);
                return;
            case 6:
                drawMainMenu(graphics);
                return;
            case 8:
                drawProgressBar(graphics);
                return;
            case 9:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(titleImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 11:
            case 22:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(titleImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 10:
                // ready is a repaint request. These screens draw only while it is set and clear it
                // afterwards, so any handler that changes what they show must set ready.
                if (ready) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.drawImage(titleImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    drawStatusBar(graphics, 0, audioReady);
                    ready = false;
                    return;
                }
                break;

            case 12:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(titleImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 13:
                if (ready) {
                    int reserve1 = 0;
                    int reserve2 = 0;
                    int reserve3 = 0;
                    graphics.setColor(0x000000);
                    graphics.fillRect(10, 4, 156, 200);
                    int frameWdith = frameWidth(7, 0);
                    int frameHeight = frameHeight(7, 0);
                    setTextStyle((byte) 2, (byte) 3);

                    dialogOk = 
                        fitsText(20, 14, 136,
                        180 - frameHeight * 3,
                        124, 1323, dialogCursor);
                    drawParams[0] = 7;
                    drawParams[1] = 0;
                    drawParams[2] = 0;
                    drawParams[3] = -1;
                    if (dialogCursor != 0) {
                        drawSprite(88 - (frameWdith >> 1),
                            204 - frameHeight
                                     - 3,
                            drawParams);
                    }
                    if (! (dialogOk)) {
                        drawParams[0] = 4;
                        drawSprite(88
                                     + (frameWdith >> 1),
                            204 - frameHeight
                                     - 1,
                            drawParams);
                    }
                    ready = false;
                }
                break;
            case 15:
            case 16:
                render(graphics);
                drawFade(graphics);
                return;
            case 18: {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 176, 208);
                setTextStyle((byte) 2, (byte) 0);
                int reserve1 = measureLine( 191);
                int reserve2 = measureLine( 209);
                // The two lines sit on either side of the screen centre. Example: with lineHeight
                // 10 they are at y 94 and y 114, each centred on x 88.
                int y_temp = 104
                             - lineHeight;
                drawTextData(88 -
                                   (reserve1 >> 1),
                    y_temp,
                    191);
                y_temp += lineHeight << 1;
                drawTextData(88 -
                                   (reserve2 >> 1),
                    y_temp,
                    209);
                return;
            }
            case 20:
                drawConfirmDialog(graphics);
                return;
            default:
                break;
        }
    }

    private static void togglePause( byte playMusic) {
        if (playMusic == 0) {
            // Music is stopped on pause and restarted on resume only for states 0, 13, 14 and 18.
            if (cloudX == 0 || cloudX == 13  || cloudX == 14 || cloudX == 18) {
                stopMusic(0);
            }
            lastCloudX = cloudX;
            cloudX = 19;
        } else if (lastCloudX == 19) {
        } else {
            ready = true;
            cloudX = lastCloudX;
            if (cloudX == 0 || cloudX == 13 || cloudX == 14
                || cloudX == 18) {
                if (audioReady) {
                    playMusic(0);
                }
            }
        }
    }

    /**
     * Any arrow key toggles sound. FIRE keeps the current choice, LEFT_BUTTON forces sound on and
     * RIGHT_BUTTON forces it off, and all three return to state 0.
     */
    private static void handleSettingsKey() {
        switch (keyCode) {
            case LEFT:
            case RIGHT:
            case DOWN:
            case UP:
                audioReady = !audioReady;
                ready = true;
                break;
            case FIRE:
                cloudX = 0;
                if (audioReady) {
                    playMusic(0);
                }
                break;
            case LEFT_BUTTON:
                audioReady = true;
                playMusic(0);
                cloudX = 0;
                break;
            case RIGHT_BUTTON:
                audioReady = false;
                cloudX = 0;
                break;
        }

        // Every way back to state 0 restarts the menu at its first item.
        if (cloudX == 0) {
            selectAnimation(1, (byte) 0);
            leftSrcY = 0;
        }
    }

    private static void openMenu() {
        clearCursor();
        setKeysEnabled(false);
        // Clearing the history means the whole key sequence must be typed while this menu is open.
        keyHistoryCount = 0;
        blinkCount = 0;
        ready = true;
        // cloudX2 keeps the state the menu was opened from, and menu entry 0 returns to it.
        cloudX2 = cloudX;
        if (audioReady) {
            levelOffsets[3] = 30;
        } else {
            levelOffsets[3] = 39;
        }
        cloudX = 6;
    }

    private static final void handleMenuKey() {
        switch (keyCode) {
            case UP:
            case DOWN:
                // UP and DOWN do nothing except on the audio entry (type 11), where they toggle
                // sound.
                if (itemTypes[leftSrcY] == 11) {
                    audioReady = !audioReady;

                    if (audioReady) {
                        playMusic(0);
                    } else {
                        stopMusic(0);
                    }
                }
                break;
            case LEFT:
                leftSrcY--;
                if (leftSrcY < 0) {
                    leftSrcY = itemTypes.length - 1;
                }
                // Entries of type 1 and type 3 are stepped over while their flag reads false. The
                // two checks run in opposite order for each direction, so a type 3 entry directly
                // followed by a type 1 entry can both be skipped in either direction.
                if (itemTypes[leftSrcY] == 1 && ScoreSharing.readShareFlag(assets) == false) {
                    leftSrcY--;
                }
                if (itemTypes[leftSrcY] == 3 && ScoreSharing.readSendFlag(assets) == false) {
                    leftSrcY--;
                    break;
                }
                break;
            case RIGHT:
                leftSrcY++;
                if (leftSrcY > itemTypes.length - 1) {
                    leftSrcY = 0;
                }
                if (itemTypes[leftSrcY] == 3 && ScoreSharing.readSendFlag(assets) == false) {
                    leftSrcY++;
                }
                if (itemTypes[leftSrcY] == 1 && ScoreSharing.readShareFlag(assets) == false) {
                    leftSrcY++;
                }
                break;
            case FIRE:
            case LEFT_BUTTON:
            case RIGHT_BUTTON:

                switch (itemTypes[leftSrcY]) {
                    case 0:
                        dialogCursor = 0;
                        dialogOk = false;
                        ready = true;
                        cloudX = 13;
                        break;
                    case 1:
                        dialogIndex = 0;
                        confirmed = false;
                        leftLabelCode = 114;
                        offsetX = 117;
                        confirmLabelCode = 43;
                        cancelLabelCode = 112;
                        cloudX = 20;
                        ready = true;
                        break;
                    case 2:
                        cloudX = 9;
                        break;
                    case 3:
                        saveFile.launchUrl(assets);
                        break;
                    case 9:
                        running = false;
                        break;
                    case 11:
                        audioReady = !audioReady;
                        
                        if (audioReady) {
                            playMusic(0);
                        } else {
                            stopMusic(0);
                        }
                        break;
                }
                break;
        }
    }

    private static final void drawMenuPreview() {
        int[] filmParams = {
              itemTypes[leftSrcY],
               0, 0  };
        drawSprite(88, menuBaseY, filmParams);
        filmParams[0] = 6;

        drawSprite(130, menuBaseY - 9, filmParams);
        filmParams[0] = 5;

        drawSprite(46, menuBaseY - 9, filmParams);
        if (itemTypes[leftSrcY] == 11) {
            filmParams[0] = audioReady ? 10 : 8;
            filmParams[2] = 0;

            drawSprite(109, menuBaseY, filmParams);
        }
    }

    private static void drawConfirmDialog(Graphics graphics) {
        if (! (ready)) {
            return;
        }
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 176, 208);
        setTextStyle((byte) 2, (byte) 3);
        int width = 162;
        int y1 = 180;
        confirmed = fitsText(7,
                 7, width,
            y1,
                 confirmLabelCode,
            cancelLabelCode, dialogIndex);
        drawParams[0] = 7;
        drawParams[1] = 0;
        drawParams[2] = 0;
        drawParams[3] = -1;
        if (dialogIndex != 0) {
            drawSprite(88,
                     y1
                         + 18,
                drawParams);
        }
        if (! (confirmed)) {
            drawParams[0] = 4;

            drawSprite(88,
                     (y1 + 20),
                drawParams);
        }
        setTextStyle((byte) 2, (byte) 0);
        graphics.setColor(128, 128, 128);
        // The bottom bar is lineHeight + 2 high. The label for leftLabelCode is aligned left, and
        // the one for offsetX is aligned right using its measured width.
        graphics.fillRect(0, 208 - lineHeight - 2, 176, 208);
        drawTextData(0,  (208 - lineHeight), leftLabelCode);

        drawTextData(176 - measureLine(offsetX),
            208 - lineHeight,
             offsetX);
        ready = false;
    }

    private static void drawStatusBar(Graphics graphics, int index,
         boolean ignoreVisibility) {
        setTextStyle((byte) 2, (byte) 0);

        // The bar is three lines high and leaves half a line below it. Example: with lineHeight 10
        // it spans y 163 to 193, the title is at 168 and the options are at 178.
        int height = lineHeight + (lineHeight << 1);
        int y_temp = 208 - height
                                - (lineHeight >> 1);
        graphics.setColor(0x000000);
        graphics.fillRect(0, y_temp, 176, height);
        y_temp += lineHeight >> 1;
        drawTextData(88 -
                           (measureLine(index) >> 1),
            y_temp,
            index);
        y_temp +=  lineHeight;

        // The option drawn second gets text style 3. audioReady decides whether that is the left
        // label (36) or the right one (40).
        if (ignoreVisibility) {
            drawTextData(149,
                y_temp,
                 40);

            setTextStyle((byte) 2, (byte) 3);
            drawTextData(15,
                y_temp,
                 36);

        } else {
            drawTextData(15,
                y_temp,
                 36);
            setTextStyle((byte) 2, (byte) 3);
            drawTextData(149,
                y_temp,
                 40);
        }
    }

    private static void drawMainMenu(Graphics graphics) {
        if (! (ready)) {
            return;
        }
        // The panel is at least 92 pixels wide. Each row takes lineHeight + 2, plus one extra
        // line. Example: with lineHeight 10 and five entries, height is 70 and y_temp is (208 - 70
        // + 10) >> 1 = 74.
        int width = Math.max(92, maxLineWidth(levelOffsets));
        int height = (levelOffsets.length * (lineHeight + 2))
                     + lineHeight;

        if (boardWidth == 0) {
            height =  ( (lineHeight + 2) * 3) + lineHeight;
        }
        int y_temp = (208
                                    - height +
            lineHeight) >> 1;
        if (boardWidth == 0) {
            drawPanel(graphics, width, y_temp, 3);
        } else {
            drawPanel(graphics, width, y_temp, 5);
        }
        // stuck is the row of the selected entry. In the short menu, entries 3 and 4 are shown on
        // rows 1 and 2.
        int stuck = blinkCount;
        if (boardWidth == 0) {
            if (blinkCount == 3) {
                stuck = 1;
            } else if (blinkCount == 4) {
                stuck = 2;
            }
        }
        // The selected entry is drawn first in style 1. The loop skips it and draws the others in
        // style 2.
        setTextStyle((byte) 2, (byte) 1);
        drawTextData((176 -

                           measureLine(levelOffsets[blinkCount]))
              >> 1,
            y_temp +
                (lineHeight + 2) * stuck,
            levelOffsets[blinkCount]);
        setTextStyle((byte) 2, (byte) 2);
        for (int idx = 0; idx < levelOffsets.length; idx++) {
            if (idx == blinkCount) {
                continue;
            }
            int reindex = idx;
            if (boardWidth == 0) {
                if (idx == 1) {
                    continue;
                }
                if (idx == 2) {
                    continue;
                }
                // In the short menu, entries 1 and 2 are hidden, so entries 3 and 4 move up two
                // rows.
                if (idx > 0) {
                    reindex = idx - 2;
                }
            }
            drawTextData((176 -

                               measureLine(levelOffsets[idx]))
                  >> 1,
                                              y_temp +
                    (lineHeight + 2) * reindex,
                levelOffsets[idx]);
        }
        ready = false;
    }

}
