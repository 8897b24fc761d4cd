import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Game canvas: static game state, the main loop, key handling and the loading of sprite sets.
public final class GameCanvas extends FullCanvas implements Runnable {
    public static byte lineHeight = 10;
    public static final String[] imageNames;
    public static final byte[] packLastFrame;
    private static M midlet;
    private static Thread gameThread;
    public static boolean threadAlive;
    private static int fpsCounter;
    private static long fpsSecondStart;
    private static long frameElapsed;
    private static long frameStartTime;
    public static byte keyCode;
    private static boolean[] keyPressedFlags;
    private static short[] keyTimeHeld;
    private static boolean[] keyCurrHeld;
    private static boolean keyHoldEnabled;
    /**
     * The graphical object capable of drawing to the screen.
     */
    public static Graphics screenGraphics;
    private static DirectGraphics directGraphics;
    private static Graphics savedGraphics;
    private static DirectGraphics savedDirectGraphics;
    private static boolean graphicsRedirected;
    private static int[] frameParams;
    private static int frameImageIndex;
    private static int sheetWidth;
    private static int sheetHeight;
    public static int currentAnimation;
    public static byte currentFrame;
    private static int savedAnimation;
    private static byte savedFrame;
    public static SpriteSet[] animations;
    private static byte chosenAnimation;
    private static byte chosenFrame;
    public static byte[] textData;
    public static byte newlineCode;
    private static int textEndCode;
    public static RecordStore recordStore;
    public static byte[] saveData;
    public static boolean textShiftDown;
    // music and sound resource names
    private static final String[] musicNames;
    private static final String[] soundNames;
    private static final int[] soundDurations;
    public static final int musicCount;
    public static final int soundCount;
    // Audio
    //SOUND
    public static boolean soundOn;
    public static int currentAudio;
    private static byte audioKind;
    private static long soundTimeLeft;
    private static long lastAudioUpdate;
    // midiplayers
    public static Player[] players;
    private static boolean[] musicLoaded;
    public static int[] musicStates;
    // sound players
    private static Sound[] sounds;
    public static boolean[] soundLoaded;
    public static int[] soundStates;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    private static int cameraX;
    private static int cameraY;
    private static boolean clampView;
    private static int heightBase;
    public static final int[] dirDeltaX;
    public static final int[] dirDeltaY;
    public static int mapLoadWidth;
    public static int mapHeight;
    public static int mapDepth;
    public static int floorRowOffset;
    public static int floorSize;
    public static int mapRowStride;
    public static byte[] tileMap;
    public static byte[] blockMap;
    public static int currentMapId;
    public static int mapMaxX;
    public static int mapMinX;
    public static int mapMaxY;
    public static int mapMinY;
    private static int baseOffset;
    private static int cameraOriginCellY;
    private static byte[] overlayTiles;
    private static byte[] overlayLevels;
    private static byte[] overlayFrames;
    public static byte[] tileFlags;
    public static byte[] tileOffsetX;
    public static byte[] tileOffsetY;
    public static byte[] tileSizeX;
    public static byte[] tileSizeY;
    public static short[] spriteImageIds;
    public static byte[] tilePack;
    public static short[] entitySpriteId;
    public static byte[] entityPack;
    public static byte[] entityPackFrame;
    public static byte[] entityFrames;
    public static byte[] itemFlags;
    public static short[] posX;
    public static short[] posY;
    public static short[] posZ;
    public static byte[] entitySizeX;
    public static byte[] entitySizeY;
    public static byte[] entityHeight;
    public static byte[] entityOffsetX;
    public static byte[] entityOffsetY;
    public static byte[] drawPriority;
    private static byte[] animData;
    private static short[] itemDrawOrder;
    private static short[] itemDrawScreenX;
    private static short[] itemDrawScreenY;
    private static short itemsVis;
    private static int leftSrcX;
    private static int leftSrcY;
    private static int leftWidth;
    private static int leftHeight;
    private static int leftDstX;
    private static boolean drawLeftStrip;
    private static int secondSrcX;
    private static int secondSrcY;
    private static int secondWidth;
    private static int secondHeight;
    private static int secondDstX;
    private static int thirdSrcX;
    private static int thirdSrcY;
    private static int thirdWidth;
    private static int thirdHeight;
    private static int thirdDstY;
    private static int fourthSrcX;
    private static int fourthSrcY;
    private static int fourthWidth;
    private static int fourthHeight;
    private static int fourthDstY;
    private static boolean drawSecondStrip;
    private static boolean drawThirdStrip;
    private static boolean drawFourthStrip;
    private static int wrapOriginX;
    private static int wrapOriginY;
    private static int lastCameraOffsetX;
    private static int lastCameraOffsetY;
    private static boolean mapLoaded;
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    private static int spriteQueueCount;
    private static byte[] queuedCellX;
    private static byte[] queuedCellY;
    private static byte[] queuedCellZ;
    private static byte[] queuedSpriteId;
    private static byte[] queuedFrame;
    private static boolean needsRedraw;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int mapX;
    public static int mapY;
    public static int mapZ;
    public static int screenX;
    public static int screenY;
    public static int[] spriteBounds;
    private static int[] fillColor;
    private static int viewportX;
    private static int viewportY;
    private static int viewportWidth;
    private static int viewportHeight;
    private static Image backdrop;
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static int bgWidth;
    private static int bgHeight;
    public static int[] drawParams;
    public static final String[] resourceNames;
    private static short[] animTable;
    private static byte[] animFrames;
    private static short[] slotHandle;
    private static byte[] slotSequence;
    private static byte[] slotFrame;
    private static byte[] slotFacing;
    private static byte[] slotDuration;
    private static byte[] slotTimer;
    private static boolean[] slotLooping;
    private static int transitionCount;
    private static int transitionTotal;
    private static int transitionMode;
    private static int transitionStep;
    private static int transitionCellSize;
    private static TextBox textBox;
    private static int leftLabelCode;
    private static int rightLabelCode;
    private static int shareTextStart;
    private static int shareTextEnd;
    private static boolean shareTextFits;
    private static int dialogIndex;
    private static int gameState;
    private static int menuReturnState;
    private static int pausedState;
    private static int splashTimer;
    private static Image titleImage;
    private static Image backgroundImage;
    private static boolean ready;
    private static int progressBarY;
    private static int loadStep;
    private static int menuSelection;
    private static final int[] menuLabels;
    private static final short[] itemTypes;
    private static int menuBaseY;
    private static int titleSelection;
    private static int dialogCursor;
    private static boolean helpTextFits;
    private static int[] keyHistory;
    private static int keyHistoryCount;
    private static boolean cheatActivated;
    private static int deathReason;
    private static int deathTimer;
    private static int ghostX;
    private static int ghostY;
    private static int sleeperDeathX;
    private static int sleeperDeathY;
    private static int drownAnim;
    private static int drownFrame;
    private static boolean drownFlipped;
    private static final int[] jumpFrames;
    private static final int[] jumpOffsets;
    private static final int[] jumpOverlays;
    private static final int[] drownFrames;
    private static final int[] drownOffsets;
    private static final int[] drownOverlays;
    private static final int[] introFrames;
    private static final int[] introOffsets;
    private static final int[] introOverlays;
    private static int seqAnimation;
    private static int seqSheet;
    private static int[] seqFrames;
    private static int[] seqOffsets;
    private static int[] seqOverlays;
    private static boolean seqFlipped;
    private static int seqIndex;
    private static int seqDelay;
    private static int seqCountdown;
    private static final byte[] emptyBytes;
    private static final byte[] defaultSequence;
    private static final short[] animSpeedTable;
    private static final byte[] animFrameTable;
    private static final byte[] DIRECTION_DX;
    private static final byte[] DIRECTION_DY;
    private static byte[] visitedMap;
    private static int[] pathNodes;
    private static byte[] levelGoldTaken;
    private static byte[] levelGoldTotal;
    private static int pathNodeCount;
    private static byte lastOpenNode;
    private static byte goldTaken;
    private static int startCell;
    private static boolean boardCleared;
    private static boolean endingDue;
    private static boolean endingSeen;
    private static int phase;
    private static int playerSlot;
    private static int activeIndex;
    private static int playerShadow;
    private static int cooldown;
    private static boolean springJump;
    private static int flightStepZ;
    private static int flightStepFwd;
    private static int flightSpeedZ;
    private static int flightSpeedFwd;
    private static int flightZ100;
    private static int flightFwd100;
    private static int flightDir;
    private static int airTime;
    private static int dropMarkerTicks;
    private static int heldPiece;
    private static int pauseTicks;
    private static int crashTimer;
    private static int targetNode;
    private static int cameraTarget;
    private static int lookMode;
    private static int panFromX;
    private static int panFromY;
    private static int moverScreenX;
    private static int moverScreenY;
    private static int panLength;
    private static int panProgress;
    private static int panSpeed;
    private static int cameraPosX;
    private static int cameraPosY;
    private static int cameraAimX;
    private static int cameraAimY;
    private static int currentMover;
    private static int sleeperSlot;
    private static int sleeperShadow;
    private static int sleeperMode;
    private static int sleeperCounter;
    private static int sleeperStepTimer;
    private static int sleeperWaitTicks;
    private static boolean sleeperLost;
    private static int sleeperStepZ;
    private static int sleeperStepFwd;
    private static int sleeperSpeedZ;
    private static int sleeperSpeedFwd;
    private static int sleeperZ100;
    private static int sleeperFwd100;
    private static int turnPos;
    private static int turnTarget;
    private static int turnStep;
    private static int turnDelay;
    private static int dropMarker;
    private static int idleCounter;
    private static byte[] blockEntity;
    private static byte[] blockType;
    private static byte[] blockState;
    private static byte[] blockDistance;
    private static byte[] blockDirection;
    private static byte[] blockTimer;
    private static byte[] blockLeader;
    private static int blockCount;
    private static byte[] blockFuse;
    private static byte[] goldEntity;
    private static int blinkPhase;
    private static int blinkFrame;
    private static int goldCount;
    private static byte[] moverAnimator;
    private static byte[] moverTrack;
    private static byte[] moverState;
    private static byte[] moverStepsLeft;
    private static int moverCount;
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
    private static boolean fastMode;
    private static int sleeperStepDelay;
    private static int sleeperWaitLimit;
    private static int messageFrom;
    private static int messageWidth;
    private static int messageTo;
    private static byte[] neighbourBelow;
    private static final int MAX_ENTITIES = 55;
    private static final int GC_TILE_BLOCKED = 125;
    private static ScoreSharing scoreSharing;
    private final static byte LEFT = 2;
    private final static byte RIGHT = 3;
    private final static byte UP = 0;
    private final static byte DOWN = 1;
    private final static byte FIRE = 4;
    public final static byte LEFT_BUTTON = 12;
    public final static byte RIGHT_BUTTON = 13;
    private final static int SLEEPER_CLEARED = 7;

    static {
        int[] colors = {16777215, 255, 0, 16711680};
        imageNames = new String[]{"pack", "menu", "arial11"};
        // packLastFrame runs parallel to imageNames; each entry is one less than the number of frames
        // of that pack.
        packLastFrame = new byte[]{0, 0, 3};
        threadAlive = false;
        fpsCounter = 0;
        fpsSecondStart = 0L;
        frameElapsed = 0L;
        frameStartTime = 0L;
        keyCode = 15;
        keyHoldEnabled = false;
        graphicsRedirected = false;
        frameParams = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        currentAnimation = -1;
        currentFrame = 0;
        savedAnimation = -1;
        savedFrame = -1;
        chosenFrame = 0;
        newlineCode = -1;
        textEndCode = -2;
        textShiftDown = true;
        musicNames = new String[]{"sleep0"};
        soundNames = new String[]{"salto", "aterrizaje", "explos", "moneda", "muerte", "pasafase", "Splash", "boton",
                "denegado", "duendem", "nadando", "ronquido", "stars"};
        soundDurations = new int[]{288, 511, 820, 426, 973, 2699, 1106, 448, 213, 271, 865, 1348, 1000};
        // Both counts follow their name arrays, so adding a name grows them.
        musicCount = musicNames.length;
        soundCount = soundNames.length;
        soundOn = false;
        currentAudio = -1;
        audioKind = -1;
        // Direction order is up, left, down, right, which differs from the action order (0 up, 1
        // down, 2 left, 3 right).
        dirDeltaX = new int[]{0, -1, 0, 1};
        dirDeltaY = new int[]{-1, 0, 1, 0};
        currentMapId = -1;
        cameraOriginCellY = 0;
        spriteQueueCount = 0;
        spriteBounds = new int[]{0, 0, 0, 0};
        fillColor = new int[]{0, 0, 0};
        backdrop = null;
        resourceNames = new String[]{"iso_map.bin", "textosa.tx", "textosb.tx", "logop2m.png", "logoeb.png", "logoex.png",
                "portada.png", "fondo01.png"};
        pausedState = 19;
        ready = true;
        menuLabels = new int[]{0, 7, 19, 30, 49};
        itemTypes = new short[]{2, 0, 11, 3, 1, 9};
        titleSelection = 0;
        cheatActivated = false;
        // jumpFrames, jumpOffsets and jumpOverlays are read in parallel, eleven steps each. The
        // offsets over the first seven steps add up to -31, and the last four are 0.
        jumpFrames = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4};
        jumpOffsets = new int[]{0, -5, -6, -6, -6, -5, -3, 0, 0, 0, 0};
        jumpOverlays = new int[]{-1, -1, 0, -1, 0, -1, 0, -1, -1, -1, -1};
        drownFrames = new int[]{0, 1, 2, 0};
        drownOffsets = null;
        drownOverlays = null;
        // introFrames and introOffsets run in parallel, ten steps each, with the offset growing by
        // one per step down to -9.
        introFrames = new int[]{0, 0, 1, 2, 3, 3, 4, 5, 5, 6};
        introOffsets = new int[]{0, -1, -2, -3, -4, -5, -6, -7, -8, -9};
        introOverlays = null;
        emptyBytes = new byte[0];
        (new byte[1])[0] = 2;
        defaultSequence = new byte[]{0};
        animSpeedTable = new short[]{6, 7, 4, 5, 0, 6, 7, 4, 5, 1, 6, 7, 4, 5, 2, 6, 7, 4, 5, 3, 6, 7, 4, 5, 4, 6, 7, 4, 5, 5, 44,
                44, 44, 44, 6, 2, 3, 0, 1, 7, 49, 49, 49, 49, 8, 2, 3, 0, 1, 9, 2, 3, 0, 1, 10, 1, 0, 0, 1, 11, 22, 21,
                22, 21, 12, 22, 21, 22, 21, 13, 24, 23, 24, 23, 12, 24, 23, 24, 23, 13, 93, 93, 93, 93, 14, 19, 18, 19,
                18, 15, 19, 18, 19, 18, 16, 19, 18, 19, 18, 17};
        // Runs of frame numbers, each ended by -1; the first run is 1, 2, 3, 2.
        animFrameTable = new byte[]{1, 2, 3, 2, -1, 0, 13, 14, -1, 7, 8, 9, 10, -1, 4, 5, 6, 5, -1, 11, 12, -1, 9, 10, 13, -1, 0,
                -1, 0, 1, 2, 3, 4, 5, -1, 0, 1, 2, 0, -1, 6, 7, -1, 8, 9, 10, 11, 12, 13, 14, -1, 15, 16, 15, 16, 17,
                18, 19, 18, 19, 18, 19, -1, 0, 1, 2, -1, 2, 1, 0, -1, 0, 1, 2, -1, 0, 1, 2, 3, 4, 5, -1, 5, 4, 3, 2, 1,
                0, -1, 6, 7, -1};
        // Each diagonal step moves two columns for every row, e.g. entry 0 is (+2, -1) and entry 2
        // is (-2, +1).
        DIRECTION_DX = new byte[]{2, -2, -2, 2};
        DIRECTION_DY = new byte[]{-1, -1, 1, 1};
        heldPiece = -1;
        panSpeed = 3;
        messageFrom = -1;
        neighbourBelow = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
    }

    /**
     * Creates a new instance of <code>GameCanvas</code>.
     */
    public GameCanvas(M owner) {
        midlet = owner;

        // Light 0 is set to full brightness.
        DeviceControl.setLights(0, 100);

        openRecordStore();
        readRecord();

        // pressed flags, hold times and held flags of the keys
        keyPressedFlags = new boolean[15];
        keyTimeHeld = new short[9];
        keyCurrHeld = new boolean[9];

        new Random(System.currentTimeMillis());

        preLoadAssets();
        initAudio((byte) 0);
        initGame();

        fpsSecondStart = System.currentTimeMillis();

        // collect the garbage
        System.gc();

        // The thread is started last, after the record, assets and game state are set up, so the
        // first loop pass sees them.
        gameThread = new Thread(this);

        if (gameThread != null) {
            threadAlive = true;
            gameThread.start();
        }
    }

    /**
     * Called when the canvas is hidden: every key is released.
     */
    public final void hideNotify() {
        togglePause((byte) 0);

        // reset the key arrays
        for (int resetKeys = 0; resetKeys < 15; ++resetKeys) {
            // Every flag is cleared because a release that happens while the canvas is hidden may
            // never arrive, and the key would otherwise stay pressed.
            keyPressedFlags[resetKeys] = false;
            if (resetKeys <= 8) {
                keyTimeHeld[resetKeys] = 0;
                keyCurrHeld[resetKeys] = false;
            }
        }
    }

    /**
     * Called when the canvas is shown again.
     */
    public final void showNotify() {
        togglePause((byte) 1);
    }

    /**
     * Main loop: input, game logic, audio and painting, at one frame every 66 ms at most.
     */
    public final void run() {
        while (threadAlive) {
            updateKeys();
            updateState();
            updateAudio();
            repaint();
            serviceRepaints();
            // frames counted within the current second
            if (System.currentTimeMillis() - fpsSecondStart > 1000L) {
                fpsSecondStart = System.currentTimeMillis();
                fpsCounter = 0;
            } else {
                fpsCounter++;
            }
            frameElapsed = System.currentTimeMillis() - frameStartTime;
            // A frame shorter than 66 ms sleeps for the rest of that time, capping the loop at
            // about 15 frames per second. A slower frame goes on without waiting.
            if (frameElapsed < 66L) {
                try {
                    Thread.sleep(66L - frameElapsed);
                } catch (InterruptedException e1) {}
            }
            // The time is taken after the sleep, so the next frame's elapsed time covers only its
            // own work.
            frameStartTime = System.currentTimeMillis();
        }
        // The loop ends only when threadAlive is cleared, and the MIDlet is then told to quit from
        // this thread.
        midlet.quit();
    }

    public final void paint(Graphics graphics) {
        screenGraphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);

        // set the clipping
        screenGraphics.setClip(0, 0, 176, 208);

        renderScreen(screenGraphics);

        // The graphics passed to paint are used only during this call, so the references are
        // cleared before returning.
        screenGraphics = null;
        directGraphics = null;
    }

    public static final void stop() {
        // close the game's record store
        closeRecordStore();
    }

    public final void keyPressed(int keyPressed) {
        // the key is recorded as pressed and, for the first nine actions, as held
        if (getActionKeyCode(keyPressed) != 15) {
            keyPressedFlags[getActionKeyCode(keyPressed)] = true;
        }
        if (getActionKeyCode(keyPressed) <= 8) {
            keyCurrHeld[getActionKeyCode(keyPressed)] = true;
        }
    }

    public final void keyReleased(int keyReleased) {
        // the key is released
        if (getActionKeyCode(keyReleased) != 15) {
            keyPressedFlags[getActionKeyCode(keyReleased)] = false;
        }
        if (getActionKeyCode(keyReleased) <= 8) {
            keyCurrHeld[getActionKeyCode(keyReleased)] = false;
            // The hold time goes back to zero so the next press starts counting afresh.
            keyTimeHeld[getActionKeyCode(keyReleased)] = 0;
        }
    }

    /**
     * Maps a device key code to the game action index.
     *
     * @param code device key code
     * @return the action index, 15 when the key has no action
     */
    private final int getActionKeyCode(int code) {
        // The FullCanvas soft keys (-6 and -7) are matched before getGameAction, so they always
        // keep their own actions.
        if (code == -6) {
            return LEFT_BUTTON;
        }
        if (code == -7) {
            return RIGHT_BUTTON;
        }

        // Game actions are tried first. The number keys below repeat them (2 up, 8 down, 4 left, 6
        // right, 5 fire) for keys that the device does not map to a game action.
        switch (getGameAction(code)) {
            case Canvas.UP:
                return UP;

            case Canvas.LEFT:
                return LEFT;

            case Canvas.RIGHT:
                return RIGHT;

            case Canvas.DOWN:
                return DOWN;

            case Canvas.FIRE:
                return FIRE;

            default:
                // Keys 1, 3, 7 and 9 take actions 5 to 8 and so still get hold times. Star, 0 and
                // pound take 9 to 11.
                switch (code) {
                    case KEY_POUND:
                        return 11;

                    case KEY_STAR:
                        return 9;

                    case KEY_NUM0:
                        return 10;

                    case KEY_NUM1:
                        return 5;

                    case KEY_NUM2:
                        return UP;

                    case KEY_NUM3:
                        return 6;

                    case KEY_NUM4:
                        return LEFT;

                    case KEY_NUM5:
                        return FIRE;

                    case KEY_NUM6:
                        return RIGHT;

                    case KEY_NUM7:
                        return 7;

                    case KEY_NUM8:
                        return DOWN;

                    case KEY_NUM9:
                        return 8;

                    default:
                        return 15;
                }
        }
    }

    /**
     * @param action action index
     * @return how long the action key has been held, 1 if it was only pressed, else 0
     */
    private static int getKeyState(int action) {
        if (action >= 15) {
            return 0;
        }

        // Hold times exist only for actions 0 to 8. The soft keys, star, 0 and pound answer only
        // as pressed.
        if (action <= 8 && keyCurrHeld[action]) {
            return keyTimeHeld[action];
        }

        if (keyPressedFlags[action]) {
            return 1;
        }

        return 0;
    }

    private static void setKeysEnabled(boolean enable) {
        keyHoldEnabled = enable;

        // Disabling clears every held key, so no hold time carries over into the next use.
        if (!keyHoldEnabled) {
            // reset the held keys
            for (int f = 0; f <= 8; ++f) {
                keyCurrHeld[f] = false;
                keyTimeHeld[f] = 0;
            }
        }
    }

    /**
     * Updates the hold times and picks the key of this frame.
     */
    private static final void updateKeys() {

        // 15 means no key this frame.
        keyCode = 15;

        // update the held keys
        for (short n = 0; n <= 8; ++n) {
            if (keyHoldEnabled) {
                // Hold time stops at 32000, below the short maximum of 32767, so a long press
                // never wraps to a negative time.
                if (keyCurrHeld[n] && keyTimeHeld[n] < 32000) {
                    keyTimeHeld[n]++;
                }
            } else {
                // With hold tracking off, held flags are cleared every frame, so only fresh
                // presses reach keyCode.
                keyCurrHeld[n] = false;
            }
        }

        // the first pressed or held key becomes the key of this frame
        for (byte f = 0; f < 15; ++f) {
            if (keyPressedFlags[f]) {
                keyCode = f;
                keyPressedFlags[f] = false;
                return;
            } else if (f <= 8 && keyCurrHeld[f]) {
                keyCode = f;
                keyPressedFlags[f] = false;
                return;
            }
        }

    }

    /**
     * Frames and layout tables of one sprite pack.
     */
    public static final class SpriteSet {
        /**
         * xs to originY hold one value per frame, frameCounts to linkStarts one per entry, and linkTable as
         * many values as the header's third count. Tables whose flag is not set stay null.
         */
        public Image[] frames;
        public int width;
        public int height;
        public byte frameCount;
        public boolean loaded;
        public short flags;
        public short[] xs;
        public short[] ys;
        public short[] widths;
        public short[] heights;
        public short[] originX;
        public short[] originY;
        public short[] frameCounts;
        public short[] firstFrames;
        public short[] linkCounts;
        public short[] linkStarts;
        public short[] linkTable;
    }

    /**
     * Creates an empty sprite set for every pack.
     */
    private void preLoadAssets() {
        // One SpriteSet per imageNames entry keeps animations indexed like imageNames and
        // packLastFrame.
        animations = new SpriteSet[imageNames.length];
        for (int initiating = 0; initiating < imageNames.length; ++initiating) {
            animations[initiating] = new SpriteSet();
        }
    }

    private static InputStream resourceStream(int resourceIndex) {
        try {
            return Class.forName("GameCanvas").getResourceAsStream("/" + resourceNames[resourceIndex]);
        } catch (Exception re) {
            return null;
        }
    }

    private static byte[] readResource(int resourceIndex) {
        return readResource("/" + resourceNames[resourceIndex]);
    }

    /**
     * Loads one of the images named in <code>resourceNames</code>.
     */
    private static Image loadImage(int resourceIndex) {
        try {
            return Image.createImage("/" + resourceNames[resourceIndex]);
        } catch (IOException ioe) {
            // A missing or unreadable image gives null, which callers must check.
            return null;
        }
    }

    /**
     * Loads frames of a sprite pack and, once, its layout tables from the pack's .bin file.
     *
     * @param spriteID index in <code>imageNames</code>
     * @param frame    frame to load, -1 for all frames
     */
    private static void loadSprite(int spriteID, byte frame) {
        try {
            SpriteSet sprite = animations[spriteID];

            // nothing to do when the requested frames are already loaded
            if (sprite.loaded && sprite.frames != null && ((frame == -1 && sprite.frameCount == sprite.frames.length) || (frame != -1 && sprite.frames[frame] != null))) {
                return;
            }

            if (sprite.frames == null) {
                // The array holds packLastFrame[spriteID] + 1 frames, e.g. one for "pack" and four for
                // "arial11" (entry 3).
                sprite.frames = new Image[packLastFrame[spriteID] + 1];
                sprite.frameCount = 0;
            }

            if (frame == -1) {
                // frameCount reaches the full count only when every slot has been filled, because
                // single loads count each slot once.
                if (sprite.frameCount == packLastFrame[spriteID] + 1) {
                    return;
                }

                // load every frame of the sprite
                for (int i = 0; i < packLastFrame[spriteID] + 1; ++i) {
                    sprite.frames[i] = loadFrameImage(spriteID, ((byte) i));
                    // width and height end up as the size of the last frame loaded.
                    sprite.width = sprite.frames[i].getWidth();
                    sprite.height = sprite.frames[i].getHeight();
                }
                sprite.frameCount = (byte) (packLastFrame[spriteID] + 1);
            } else {

                // load a single frame
                if (sprite.frames[frame] == null) {
                    sprite.frames[frame] = loadFrameImage(spriteID, frame);

                    sprite.width = sprite.frames[frame].getWidth();
                    sprite.height = sprite.frames[frame].getHeight();

                    // A frame is counted only when its slot was empty, so frameCount stays equal
                    // to the number of non-null slots, which unloadSprite relies on.
                    sprite.frameCount++;
                }
            }

            // the layout tables are read only once
            if (!sprite.loaded) {
                // The .bin file is read strictly in sequence: four header shorts, the optional
                // count, the per-frame tables in flag order, then the per-entry tables and the
                // trailing ones. A table added or moved must keep this sequence, or every later
                // table is misread.
                DataInputStream dis = new DataInputStream(Class.forName("GameCanvas").getResourceAsStream("/" + imageNames[spriteID] + ".bin"));
                short nFrames = dis.readShort();

                short nFrameEntries = dis.readShort();

                short nFXFlags = dis.readShort();

                sprite.flags = dis.readShort();

                short sizeValues = 0;
                // length of the trailing table
                if ((sprite.flags & 0x8000) > 0) {
                    // The stored count is doubled, so a stored 5 means ten shorts are skipped at
                    // the end of the file. The count sits in the header, before any table, so it
                    // must be read here.
                    sizeValues = ((short) (dis.readShort() << 1));
                }

                // per-frame tables
                if ((sprite.flags & 1) > 0) {
                    sprite.xs = readShortArray(nFrames, dis);
                }

                if ((sprite.flags & 2) > 0) {
                    sprite.ys = readShortArray(nFrames, dis);
                }

                if (((sprite.flags) & 4) > 0) {
                    sprite.widths = readShortArray(nFrames, dis);
                }

                if ((sprite.flags & 8) > 0) {
                    sprite.heights = readShortArray(nFrames, dis);
                }

                if ((sprite.flags & 0x10) > 0) {
                    sprite.originX = readShortArray(nFrames, dis);
                }

                if ((sprite.flags & 0x20) > 0) {
                    sprite.originY = readShortArray(nFrames, dis);
                }

                // skipped table
                if ((sprite.flags & 0x8000) > 0) {
                    // This table is read only to move the stream past it; its values are
                    // discarded.
                    readShortArray(nFrames, dis);
                }

                // per-entry tables
                if ((sprite.flags & 0x40) > 0) {
                    sprite.frameCounts = readShortArray(nFrameEntries, dis);
                }

                if ((sprite.flags & 0x80) > 0) {
                    sprite.firstFrames = readShortArray(nFrameEntries, dis);
                }

                if ((sprite.flags & 0x100) > 0) {
                    sprite.linkCounts = readShortArray(nFrameEntries, dis);
                }

                if ((sprite.flags & 0x200) > 0) {
                    sprite.linkStarts = readShortArray(nFrameEntries, dis);
                }

                if (nFXFlags > 0) {
                    sprite.linkTable = readShortArray(nFXFlags, dis);
                }

                // skipped trailing table
                if (sizeValues > 0) {
                    readShortArray(sizeValues, dis);
                }

                dis.close();

                // This is set only after every table has been read. Any exception above is
                // swallowed and leaves it false, so a later call reads the tables again, while
                // frames already loaded stay in place.
                sprite.loaded = true;
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Unloads frames of a sprite pack; its tables go once no frame is left.
     *
     * @param spriteID index in <code>imageNames</code>
     * @param frame    frame to unload, -1 for all frames
     */
    private static void unloadSprite(int spriteID, byte frame) {

        SpriteSet sprite = animations[spriteID];

        // nothing to do when the pack or the requested frame is not loaded
        if (sprite.frames == null || frame != -1 && (sprite.frameCount == 0 || sprite.frames[frame] == null)) {
            return;
        }

        if (frame == -1) {
            for (int eh = 0; eh < sprite.frames.length; ++eh) {
                sprite.frames[eh] = null;
            }
            sprite.frames = null;
            sprite.frameCount = 0;
        } else {
            sprite.frames[frame] = null;
            sprite.frameCount--;
        }

        // if the sprite is the current one
        if (currentAnimation == spriteID) {
            currentFrame = 0;
            currentAnimation = -1;
        }

        // drop the tables once no frame is left
        if (sprite.frameCount == 0) {
            sprite.xs = null;
            sprite.ys = null;
            sprite.widths = null;
            sprite.heights = null;
            sprite.originX = null;
            sprite.originY = null;

            sprite.frameCounts = null;
            sprite.firstFrames = null;
            sprite.linkCounts = null;
            sprite.linkStarts = null;
            sprite.linkTable = null;

            sprite.loaded = false;
        }

    }


    /**
     * An unloaded animation leaves currentAnimation at -1, which makes frameWidth return -1. A row
     * whose frame cannot be loaded falls back to frames[0], so that slot is never left null.
     */
    private static void selectAnimation(int idx, byte row) {
        SpriteSet a = animations[idx];
        if (!a.loaded) {
            currentAnimation = -1;
            return;
        }
        if (a.frames[row] == null) {
            loadSprite(idx, row);
            if (a.frames[row] == null) a.frames[row] = a.frames[0];
        }
        currentAnimation = idx;
        currentFrame = row;
    }

    /**
     * Selects the pair chosen by setTextStyle and saves the previous pair for popAnimation. Only one
     * level is kept, and a second push before a pop replaces the saved pair unless the requested
     * pair is already current.
     */
    private static void pushAnimation() {
        if (currentAnimation == chosenAnimation && currentFrame == chosenFrame) return;
        if (currentAnimation != -1) {
            savedAnimation = currentAnimation;
            savedFrame = currentFrame;
        }
        selectAnimation(chosenAnimation, chosenFrame);
    }

    private static void popAnimation() {
        if ((savedAnimation != currentAnimation || savedFrame != currentFrame) && savedAnimation != -1) {
            selectAnimation(savedAnimation, savedFrame);
        }
    }

    /**
     * An index listed more than once is loaded once per occurrence.
     */
    private static void loadUsedFrames(byte[] used) {
        for (int i = 0; i < imageNames.length; i++) {
            for (int j = 0; j < used.length; j++) {
                if (used[j] == i) loadSprite(i, (byte)0);
            }
        }
    }

    /**
     * Unloads variant 0 of every image whose index is absent from used, so an empty array unloads
     * all of them.
     */
    private static void unloadUnusedFrames(byte[] used) {
        for (int i = 0; i < imageNames.length; i++) {
            boolean hasUsed = false;
            for (int j = 0; j < used.length; j++) {
                if (used[j] == i) hasUsed = true;
            }
            if (!hasUsed) unloadSprite(i, (byte)0);
        }
    }

    /**
     * Variant 0 is the plain png. Any other variant patches palette bytes into the png from the .pal
     * file, which holds a palette count at byte 0, the palette size at 1, the destination offset at
     * 5, and one int offset per palette from 9.
     */
    private static final Image loadFrameImage(int idx, byte variant) {
        Image img = null;
        if (variant == 0) {
            try {
                img = Image.createImage("/" + imageNames[idx] + ".png");
                System.gc();
            } catch (IOException ex) {
            }
            return img;
        }

        byte p = (byte)(variant - 1);
        byte[] pal;
        byte[] raw;
        raw = readResource("/" + imageNames[idx] + ".png");
        pal = readResource("/" + imageNames[idx] + ".pal");
        // Returns null when the palette does not exist; a failed decode also returns null.
        if (pal == null || p >= pal[0]) return null;

        int s = readBigEndianInt(pal, 1);
        int d = readBigEndianInt(pal, 5);
        // For example, variant 3 gives p 2, whose offset is read at 9 + 8 = 17.
        int off = readBigEndianInt(pal, 9 + (p * 4));
        for (int k = 0; k < s; k++) {
            raw[d + k] = pal[off + k];
        }

        try {
            img = Image.createImage(raw, 0, raw.length);
        } catch (Exception ex) {
        }
        System.gc();
        return img;
    }

    /**
     * Only the first redirect saves the screen target, so restoreGraphics always returns to the
     * graphics in use before it.
     */
    private static void setGraphics(Graphics g) {
        if (!graphicsRedirected) {
            savedGraphics = screenGraphics;
            savedDirectGraphics = directGraphics;
            graphicsRedirected = true;
        }
        screenGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
    }

    private static void restoreGraphics() {
        if (graphicsRedirected) {
            screenGraphics = savedGraphics;
            directGraphics = savedDirectGraphics;
            graphicsRedirected = false;
        }
    }

    /**
     * frameParams holds nine slots: 0,1 screen point, 2,3 source origin in the sheet, 4,5 frame
     * size, 6,7 anchor offset inside the frame, 8 transform. The clip is set to the frame's screen
     * rectangle and the whole sheet is drawn under it.
     */
    private static final void drawCurrentFrame() {
        SpriteSet a = animations[currentAnimation];
        Image img = a.frames[frameImageIndex];

        int cx = frameParams[0];
        int cy = frameParams[1];
        int ax = frameParams[2];
        int ay = frameParams[3];
        int w = frameParams[4];
        int h = frameParams[5];
        int x = frameParams[6];
        int y = frameParams[7];
        int trans = frameParams[8];

        screenGraphics.clipRect(cx - x, cy - y, w, h);

        if (trans == 0) {
            // For example, cx 50, x 4 and ax 30 put the sheet at 16, so
            // sheet column 30 lands on the clip's left edge at 46.
            screenGraphics.drawImage(img, cx - x - ax, cy - y - ay, Graphics.TOP | Graphics.LEFT);
        } else {
            directGraphics.drawImage(img, cx - x - ax, cy - y - ay, Graphics.TOP | Graphics.LEFT, trans);
        }
        // The clip is reset to the full 176 by 208 screen, so any clip set before the call is lost.
        screenGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * DirectGraphics takes ARGB while getColor returns RGB, so the alpha byte is forced to opaque.
     * The outline is then drawn in the same colour over the filled edges.
     */
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        directGraphics.fillTriangle(x1, y1, x2, y2, x3, y3, screenGraphics.getColor() | 0xff000000);

        screenGraphics.drawLine(x1, y1, x2, y2);
        screenGraphics.drawLine(x2, y2, x3, y3);
        screenGraphics.drawLine(x3, y3, x1, y1);
    }

    /**
     * spec is {sprite, frame, transform} followed by triples {link slot, frame, transform}, and a -1
     * link slot ends the list. Linked parts are placed from the parent's top-left corner and are
     * mirrored when the parent has flag 8192 (x) or 16384 (y).
     */
    private static void drawSprite(int x, int y, int[] spec) {
        if (screenGraphics == null || directGraphics == null) return;
        SpriteSet a = animations[currentAnimation];
        short frameCount = (a.frameCounts != null) ? a.frameCounts[spec[0]] : 1;
        if (spec[1] >= frameCount) return;

        int link = 0;
        int fi = a.firstFrames[spec[0]] + spec[1];

        frameParams[0] = x;
        frameParams[1] = y;
        frameParams[2] = a.xs[fi];
        frameParams[3] = a.ys[fi];
        frameParams[4] = a.widths[fi];
        frameParams[5] = a.heights[fi];
        frameParams[6] = a.originX[fi];
        frameParams[7] = a.originY[fi];
        frameParams[8] = (spec.length >= 2) ? spec[2] : 0;
        frameImageIndex = currentFrame;

        sheetWidth = a.width;
        sheetHeight = a.height;
        if (frameParams[8] != 0) transformFrame(sheetWidth, sheetHeight);
        drawCurrentFrame();

        short linkCount = (a.linkCounts != null) ? a.linkCounts[spec[0]] : 0;
        if (spec.length > 3 && linkCount >= 1) {
            if (spec[3] == -1) return;
            short ls = a.linkStarts[spec[0]];
            int fx = frameParams[0];
            int fy = frameParams[1];
            int fw = frameParams[4];
            int fh = frameParams[5];
            int flags = frameParams[8];
            int baseX = fx - frameParams[6];
            int baseY = fy - frameParams[7];
            // For example, a spec of length 9 gives (9 - 3) / 3 = 2 triples, capped at the sprite's link
            // count, so maxLink is 9.
            int linkDim = (spec.length - 3) / 3;
            if (linkDim > linkCount) linkDim = linkCount;
            int maxLink = linkDim * 3 + 3;
            for (link = 3; link < maxLink; link += 3) {
                if (spec[link] == -1) return;
                if (spec[link] < linkCount) {
                    int fId = a.firstFrames[a.linkTable[ls + spec[link]]] + spec[link + 1];
                    // The links table for a sprite starts with one sprite id per link slot, followed by an
                    // x,y pair per slot for each frame. For example, with counts 2, frame 1 and slot 1 the
                    // pair sits at ls + 2 + 4 + 2 = ls + 8.
                    int offsetIndex = ls + a.linkCounts[spec[0]] + a.linkCounts[spec[0]] * spec[1] * 2 + spec[link] * 2;
                    // An x offset of -1 means this link slot is absent on this frame, so nothing is drawn
                    // for it.
                    if (a.linkTable[offsetIndex] != -1) {
                        frameParams[2] = a.xs[fId];
                        frameParams[3] = a.ys[fId];
                        frameParams[4] = a.widths[fId];
                        frameParams[5] = a.heights[fId];
                        frameParams[6] = a.originX[fId];
                        frameParams[7] = a.originY[fId];
                        frameParams[8] = spec[link + 2];
                        short lx = a.linkTable[offsetIndex];
                        short ly = a.linkTable[offsetIndex + 1];
                        if ((flags & 8192) == 8192) {
                            frameParams[0] = baseX + fw - lx;
                        } else {
                            frameParams[0] = baseX + lx;
                        }
                        if ((flags & 16384) == 16384) {
                            frameParams[1] = baseY + fh - ly;
                        } else {
                            frameParams[1] = baseY + ly;
                        }
                        if (frameParams[8] != 0) transformFrame(sheetWidth, sheetHeight);
                        drawCurrentFrame();
                    }
                }
            }
        }
    }

    /**
     * Walks the same links as drawSprite without drawing anything. out becomes {width, height,
     * anchor x, anchor y} of the box around all parts, and it is left untouched when the frame is
     * out of range.
     */
    private static void measureSprite(int[] spec, int[] out) {
        SpriteSet a = animations[currentAnimation];
        short frameCount = (a.frameCounts != null) ? a.frameCounts[spec[0]] : 1;
        if (spec[1] >= frameCount) return;

        int minX = 0;
        int minY = 0;
        int idx = a.firstFrames[spec[0]] + spec[1];
        frameParams[0] = 0;
        frameParams[1] = 0;
        frameParams[2] = a.xs[idx];
        frameParams[3] = a.ys[idx];
        frameParams[4] = a.widths[idx];
        frameParams[5] = a.heights[idx];
        frameParams[6] = a.originX[idx];
        frameParams[7] = a.originY[idx];
        frameParams[8] = (spec.length >= 2) ? spec[2] : 0;
        frameImageIndex = currentFrame;

        sheetWidth = a.width;
        sheetHeight = a.height;
        if (frameParams[8] != 0) transformFrame(sheetWidth, sheetHeight);
        minX = frameParams[0];
        minY = frameParams[1];
        out[0] = frameParams[4];
        out[1] = frameParams[5];
        out[2] = frameParams[6];
        out[3] = frameParams[7];

        short linkCount = (a.linkCounts != null) ? a.linkCounts[spec[0]] : 0;
        if (spec.length > 3 && linkCount >= 1) {
            short ls = a.linkStarts[spec[0]];
            int baseX = frameParams[0] - frameParams[6];
            int baseY = frameParams[1] - frameParams[7];
            int fw = frameParams[4];
            int fh = frameParams[5];
            int flags = frameParams[8];
            int linkDim = (spec.length - 3) / 3;
            if (linkDim > linkCount) linkDim = linkCount;
            int maxLink = linkDim * 3 + 3;
            for (int link = 3; link < maxLink; link += 3) {
                if (spec[link] == -1) return;
                if (spec[link] < linkCount) {
                    int fId = a.firstFrames[a.linkTable[ls + spec[link]]] + spec[link + 1];
                    int offsetIndex = ls + a.linkCounts[spec[0]] + a.linkCounts[spec[0]] * spec[1] * 2 + spec[link] * 2;
                    if (a.linkTable[offsetIndex] != -1) {
                        frameParams[2] = a.xs[fId];
                        frameParams[3] = a.ys[fId];
                        frameParams[4] = a.widths[fId];
                        frameParams[5] = a.heights[fId];
                        frameParams[6] = a.originX[fId];
                        frameParams[7] = a.originY[fId];
                        frameParams[8] = spec[link + 2];
                        short lx = a.linkTable[offsetIndex];
                        short ly = a.linkTable[offsetIndex + 1];
                        if ((flags & 8192) == 8192) {
                            frameParams[0] = baseX + fw - lx;
                        } else {
                            frameParams[0] = baseX + lx;
                        }
                        if ((flags & 16384) == 16384) {
                            frameParams[1] = baseY + fh - ly;
                        } else {
                            frameParams[1] = baseY + ly;
                        }
                        if (frameParams[8] != 0) transformFrame(sheetWidth, sheetHeight);

                        int ow = out[0];
                        int oh = out[1];
                        int cx = frameParams[0] - frameParams[6];
                        int cy = frameParams[1] - frameParams[7];

                        // grow the bounding box to the left and top, keeping the old edges for the right and bottom checks
                        int left = minX - out[2];
                        int excess = left - cx;
                        if (excess > 0) {
                            minX = cx;
                            out[0] += excess;
                            out[2] += excess;
                        }

                        int top = minY - out[3];
                        excess = top - cy;
                        if (excess > 0) {
                            minY = cy;
                            out[1] += excess;
                            out[3] += excess;
                        }

                        // The right and bottom edges are measured against the box before this part grew it,
                        // using the saved left, top, ow and oh.
                        excess = cx + frameParams[4] - (left + ow);
                        if (excess > 0) out[0] += excess;

                        excess = cy + frameParams[5] - (top + oh);
                        if (excess > 0) out[1] += excess;
                    }
                }
            }
        }
    }

    /**
     * Rewrites slots 2 to 7 of frameParams for the transform code in slot 8, where w and h are the
     * sheet size. Rotations swap w and h, so any flips after them use the rotated sheet size.
     */
    private static final void transformFrame(int w, int h) {
        // Flipping both axes is the same as a half turn, so that pair is replaced by 180 before the
        // rotation checks.
        if ((frameParams[8] & 16384) == 16384 && (frameParams[8] & 8192) == 8192) {
            frameParams[8] = 180;
        }

        if ((frameParams[8] & 90) == 90) {
            int xx = frameParams[2];
            frameParams[2] = frameParams[3];
            frameParams[3] = w - xx - frameParams[4];
            xx = w;
            w = h;
            h = xx;
            xx = frameParams[6];
            frameParams[6] = frameParams[7];
            frameParams[7] = frameParams[4] - xx;
            xx = frameParams[4];
            frameParams[4] = frameParams[5];
            frameParams[5] = xx;
        }

        if ((frameParams[8] & 180) == 180) {
            frameParams[2] = w - (frameParams[2] + frameParams[4]);
            frameParams[3] = h - (frameParams[3] + frameParams[5]);
            frameParams[6] = frameParams[4] - frameParams[6];
            frameParams[7] = frameParams[5] - frameParams[7];
        } else if ((frameParams[8] & 270) == 270) {
            int xx = frameParams[2];
            frameParams[2] = h - frameParams[3] - frameParams[5];
            frameParams[3] = xx;
            xx = w;
            w = h;
            h = xx;
            xx = frameParams[6];
            frameParams[6] = frameParams[5] - frameParams[7];
            frameParams[7] = xx;
            xx = frameParams[4];
            frameParams[4] = frameParams[5];
            frameParams[5] = xx;
        }

        if ((frameParams[8] & 16384) == 16384) {
            frameParams[3] = h - (frameParams[3] + frameParams[5]);
            frameParams[7] = frameParams[5] - frameParams[7];
        }

        // Mirrors the source x inside the sheet and the anchor inside the frame. For example, w 64, x
        // 10 and width 16 give 38, and an anchor offset of 4 becomes 12.
        if ((frameParams[8] & 8192) == 8192) {
            frameParams[2] = w - (frameParams[2] + frameParams[4]);
            frameParams[6] = frameParams[4] - frameParams[6];
        }
    }

    private static int frameWidth(int spriteId, int frameIdx) {
        if (currentAnimation < 0) return -1;
        SpriteSet a = animations[currentAnimation];
        if (a.widths != null) return a.widths[a.firstFrames[spriteId] + frameIdx];
        return 0;
    }

    private static int frameHeight(int spriteId, int frameIdx) {
        if (currentAnimation < 0) return -1;
        SpriteSet a = animations[currentAnimation];
        if (a.heights != null) return a.heights[a.firstFrames[spriteId] + frameIdx];
        return 0;
    }

    private static int frameDataOffset(int spriteId, int frameIdx, int field) {
        if (currentAnimation < 0) return -1;
        SpriteSet a = animations[currentAnimation];
        return a.linkStarts[spriteId] + a.linkCounts[spriteId]
                     + a.linkCounts[spriteId] * frameIdx * 2 + field * 2;
    }

    private static void setTextStyle(byte row, byte col) {
        chosenAnimation = row;
        chosenFrame = col;
    }

    /**
     * Each digit character d is drawn as sprite d + 10, so "42" draws sprites 14 and 12.
     */
    private static void drawNumber(int x, int y, String text) {
        int[] spec = new int[]{0, 0, 0};

        pushAnimation();

        if (textShiftDown) y += 10;
        for (int i = 0; i < text.length(); i++) {
            spec[0] = (text.charAt(i) - 48) + 10;
            drawSprite(x, y, spec);
            x += frameWidth(spec[0], 0) + 1;
        }
        popAnimation();
    }

    /**
     * Bytes are sprite ids, -1 is a 5 px space and textEndCode stops the text. end is inclusive, and
     * with end -1 the text must contain textEndCode.
     */
    private static void drawEncodedText(byte[] buf, int x, int y, int start, int end) {
        int[] spec = new int[]{0, 0, 0};
        pushAnimation();

        if (textShiftDown) y += 10;

        for (int i = start; i <= end || end == -1; i++) {
            if (buf[i] == -1) {
                x += 5;
                continue;
            }
            if (buf[i] == textEndCode) break;
            spec[0] = buf[i];
            drawSprite(x, y, spec);
            x += frameWidth(spec[0], 0) + 1;
        }
        popAnimation();
    }

    private static void drawTextData(int x, int y, int start) {
        drawEncodedText(textData, x, y, start, -1);
    }

    private static boolean drawWrappedText(int x, int y, int width, int lines, int start, int end, int mode) {
        if (wrapText(x, y, width, lines, start, end, mode, true) > lines) return false;
        return true;
    }

    // probe size
    private static int measureWrapped(int width, int start, int end, int lines) {
        // A box height of 1000 lets the text run without hitting the limit, and one lineHeight is
        // added because wrapText returns the top of the last line.
        return wrapText(0, 0, width, 1000, start, end, lines, false) + lineHeight;
    }

    // lays out wrapped text, drawing it when draw is set, and returns its height
    private static int wrapText(int x, int y, int width, int limit, int start, int end, int linesPerScreen, boolean draw) {
        int widthSoFar = 0;
        int lineWidth = 0;
        int xx = 0;
        int yy = 0;
        int si = start;

        yy = y;
        int ei = start;
        while (true) {
            // textData[ei] is read before ei is compared with end, so end must still index into textData.
            if (textData[ei] == newlineCode || ei >= end || textData[ei] == textEndCode) {

                widthSoFar = measureSpan(si, ei);
                if (lineWidth + widthSoFar > width) {
                    // word is too wide for line, move to next line
                    linesPerScreen--;
                    if (linesPerScreen < 0) yy += lineHeight;
                    xx = x;
                    lineWidth = widthSoFar + 5;
                }
                else {
                    xx = lineWidth + x;
                    lineWidth += widthSoFar + 5;
                }
                // Returns limit + 1 once the next line would reach the bottom of the box, which makes
                // drawWrappedText report false.
                if (y + limit <= yy + lineHeight) return limit + 1; // we overdraw the box size
                if (linesPerScreen <= 0 && draw) drawEncodedText(textData, xx, yy, si, ei);
                if (textData[ei] == textEndCode) {
                    while (textData[ei] == textEndCode) {
                        linesPerScreen--;
                        if (linesPerScreen < 0) yy += lineHeight;
                        ei++;
                    }
                    lineWidth = 0;
                    si = ei;
                } else {
                    si = ei + 1;
                }
                if (ei >= end) return yy - y;
            }
            ei++;
        }
    }

    private static void loadTextData(int fileId) {
        textData = readResource(fileId);
    }

    private static void clearTextData() {
        textData = null;
    }

    private static int measureSpan(int start, int end) {
        pushAnimation();
        int wd = 0;
        for (int i = start; i < end; i++) {
            wd += frameWidth(textData[i], 0) + 1;
        }
        popAnimation();
        return wd;
    }

    private static int measureLine(int linePtr) {
        pushAnimation();
        int width = 0;
        for (int i = linePtr; textData[i] != textEndCode; i++) {
            if (textData[i] == newlineCode) {
                width += 5;
            } else {
                width += frameWidth(textData[i], 0) + 1;
            }
        }
        popAnimation();
        return width;
    }

    private static int maxLineWidth(int[] linePtrs) {
        int max = 0;
        for (int i = 0; i < linePtrs.length; i++) {
            int lineWidth = measureLine(linePtrs[i]);
            if (lineWidth > max) max = lineWidth;
        }
        return max;
    }

    /**
     * A 48-byte record starting with -1 is added only to an empty store, so record 1 exists
     * afterwards. If opening fails, recordStore is null and the later read, write and close calls
     * fail inside their own catch blocks.
     */
    private static final void openRecordStore() {
        saveData = new byte[48];
        saveData[0] = -1;
        try {
            recordStore = RecordStore.openRecordStore("Sleepy", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveData, 0, saveData.length);
            }
        } catch (Exception ex) {
            recordStore = null;
        }
    }

    /**
     * On failure saveData keeps its previous contents.
     */
    private static void readRecord() {
        try {
            saveData = recordStore.getRecord(1);
        } catch (Exception ex) {
        }
    }

    private static boolean writeRecord() {
        try {
            recordStore.setRecord(1, saveData, 0, saveData.length);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Saves before closing, and saveData is dropped even if closing fails.
     */
    private static void closeRecordStore() {
        try {
            writeRecord();
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
        saveData = null;
    }

    /**
     * Returns null when the resource is missing or unreadable.
     */
    private static byte[] readResource(String spec) {
        byte[] buf = null;
        try {
            InputStream is = Class.forName("GameCanvas").getResourceAsStream(spec);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int ch = is.read();
            while (ch >= 0) {
                os.write(ch);
                ch = is.read();
            }
            is.close();
            buf = os.toByteArray();
        } catch (Exception ex) {
        }
        return buf;
    }

    /**
     * If a read fails, the rest of the array stays zero.
     */
    private static final short[] readShortArray(int count, DataInputStream dis) {
        short[] ret = null;
        try {
            ret = new short[count];
            for (int i = 0; i < count; i++) ret[i] = dis.readShort();
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Returns 0 when four bytes are not available. For example, bytes 00 00 01 2C give 300.
     */
    private static int readBigEndianInt(byte[] buf, int off) {
        if (off < 0 || off + 3 >= buf.length) return 0;
        return	((buf[off] & 255) << 24) | ((buf[off + 1] & 255) << 16) | ((buf[off + 2] & 255) << 8) | (buf[off + 3] & 255);
    }

    /**
     * 0 loads both music and sounds, 1 loads music only and 2 loads sounds only. soundOn is set
     * for any value.
     */
    private static void initAudio(byte bitFlags) {
        if (bitFlags == 1 || bitFlags == 0) {
            musicLoaded = new boolean[musicCount];
            musicStates = new int[musicCount];
            players = new Player[musicCount];
            for (int i = 0; i < musicCount; i++) {
                musicLoaded[i] = loadMusic(i);
            }
        }
        if (bitFlags == 2 || bitFlags == 0) {
            soundLoaded = new boolean[soundCount];
            soundStates = new int[soundCount];
            sounds = new Sound[soundCount];
            for (int i = 0; i < soundCount; i++) {
                soundLoaded[i] = loadSound(i);
            }
        }
        soundOn = true;
    }

    /**
     * While audioKind is 2 and the track's soundStates entry is 4, soundTimeLeft is reduced by the wall-clock
     * time since the previous call, and the track is stopped when it reaches zero or below.
     */
    private static void updateAudio() {
        if (!soundOn) return;

        if (currentAudio != -1 && audioKind == 2 && soundStates[currentAudio] == 4) {
            soundTimeLeft -= System.currentTimeMillis() - lastAudioUpdate;
            if (soundTimeLeft <= 0) {
                stopSound(currentAudio);
                return;
            }
            lastAudioUpdate = System.currentTimeMillis();
        }
    }

    /**
     * Returns false for -1 or any load failure. playMusic and stopMusic then skip that index through
     * musicLoaded.
     */
    private static final boolean loadMusic(int i) {
        if (i == -1) return false;
        try {
            players[i] = Manager.createPlayer(Class.forName("GameCanvas").getResourceAsStream("/" + musicNames[i] + ".mid"),
                                            "audio/midi");
            players[i].realize(); // the player will be ready to run
            players[i].prefetch(); /// make sure the player can start immediately
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * A track already playing is not restarted; otherwise it is rewound and loops without end.
     */
    private static void playMusic(int i) {
        if (!soundOn || i == -1 || !musicLoaded[i]) return;
        if (currentAudio == i && audioKind == 1) return;
        if (audioKind == 2 && currentAudio != -1) stopSound(currentAudio);
        if (audioKind == 1 && currentAudio != -1) stopMusic(currentAudio);

        try {
            players[i].setLoopCount(-1);
            players[i].setMediaTime(0L);
            players[i].start();
        } catch (Exception ex) {
        }
        currentAudio = i;
        audioKind = 1;
        musicStates[currentAudio] = 4;
    }

    private static void stopMusic(int i) {
        if (i == -1 || !musicLoaded[i]) return;
        try {
            players[i].stop();
        } catch (Exception ex) {
        }
        musicStates[i] = 3;
        currentAudio = -1;
        audioKind = -1;
    }

    /**
     * Returns false when the .amr resource is missing.
     */
    private static final boolean loadSound(int i) {
        if (i == -1) return false;
        byte[] data = readResource("/" + soundNames[i] + ".amr");
        if (data == null) return false;
        sounds[i] = new Sound(data, 5);
        System.gc();
        return true;
    }

    /*
     * Draws an isometric map through a back buffer that wraps around: wrapOriginX and wrapOriginY
     * mark where screen column 0 and row 0 sit inside the buffer, so a scroll only repaints the
     * exposed strips.
     */

    /**
     * Starts a sound, recording it in currentAudio with state 4 in soundStates. Returns quietly when
     * audio is off, the index is -1 or the sound never loaded.
     */
    private static void playSound(int soundIndex, boolean restart) {
        if ((!soundOn) || (soundIndex == -1) || (!soundLoaded[soundIndex])) {
            return;
        }
        // A sound still in state 4 blocks the new one unless restart is true. With restart, the
        // old sound is stopped first.
        if (currentAudio != -1 && audioKind == 2 && soundStates[currentAudio] == 4) {
            if(!restart)return;

            sounds[currentAudio].stop();
        }

        sounds[soundIndex].play(1);
        currentAudio = soundIndex;
        audioKind = 2;
        soundStates[currentAudio] = 4;
        soundTimeLeft = soundDurations[soundIndex];
        lastAudioUpdate = System.currentTimeMillis();
    }

    /**
     * State 3 means stopped, so a second call for the same sound does nothing.
     */
    private static void stopSound(int soundIndex) {
        if ((!soundOn) || (soundIndex == -1) || (!soundLoaded[soundIndex])) {
            return;
        }
        if (soundStates[soundIndex] == 3) {
            return;
        }
        sounds[soundIndex].stop();
        soundStates[soundIndex] = 3;

        soundTimeLeft = -1L;
        lastAudioUpdate = 0L;

    }

    /**
     * Sizes every per-entity table to MAX_ENTITIES, loads the sprite table and resets the view. It
     * must run before any other method here touches those arrays.
     */
    private static void initEntities() {

        entitySpriteId = new short[MAX_ENTITIES];

        entityPack = new byte[MAX_ENTITIES];
        entityPackFrame = new byte[MAX_ENTITIES];

        entityFrames = new byte[MAX_ENTITIES];

        itemFlags = new byte[MAX_ENTITIES];

        posX = new short[MAX_ENTITIES];  // short array
        posY = new short[MAX_ENTITIES];  // short array
        posZ = new short[MAX_ENTITIES];  // short array
        entitySizeX = new byte[MAX_ENTITIES];
        entitySizeY = new byte[MAX_ENTITIES];
        entityHeight = new byte[MAX_ENTITIES];
        entityOffsetX = new byte[MAX_ENTITIES];
        entityOffsetY = new byte[MAX_ENTITIES];
        drawPriority = new byte[MAX_ENTITIES];
        animData = new byte[MAX_ENTITIES];

        itemDrawOrder = new short[MAX_ENTITIES];
        itemDrawScreenX = new short[MAX_ENTITIES];
        itemDrawScreenY = new short[MAX_ENTITIES];

        queuedCellX = new byte[MAX_ENTITIES];

        queuedCellY = new byte[MAX_ENTITIES];

        queuedCellZ = new byte[MAX_ENTITIES];

        queuedSpriteId = new byte[MAX_ENTITIES];

        queuedFrame = new byte[MAX_ENTITIES];

        loadTileTable();

        viewportX = 0;
        viewportY = 0;
        viewportWidth = 10;
        viewportHeight = 10;

        clampView = true;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        cameraX = 0;
        cameraY = 0;
        heightBase = 88;

        // Matching the last-scrolled offset to the current one makes the first centerView scroll
        // by zero.
        lastCameraOffsetX = cameraOffsetX;
        lastCameraOffsetY = cameraOffsetY;
        clearEntityFlags();

    }

    private static void clearEntityFlags() {
        for (int i = 0; i < MAX_ENTITIES; i++) {
            itemFlags[i] = 0;
        }
    }

    private static void setViewSize(int viewWidth, int viewHeight) {
        viewportWidth = viewWidth;
        viewportHeight = viewHeight;
    }

    /**
     * Builds the back buffer at the size last passed to setViewSize. It is only created while
     * null, so a new size takes effect only after releaseBackBuffer.
     */
    private static void createBackBuffer() {
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        cameraX = 0;
        cameraY = 0;
        lastCameraOffsetX = cameraOffsetX;
        lastCameraOffsetY = cameraOffsetY;
        if (backBuffer == null) {
            backBuffer = Image.createImage(viewportWidth, viewportHeight);
            backBufferGraphics = backBuffer.getGraphics();
            backBufferGraphics.setColor(0, 0, 0);
        }
    }

    private static void releaseBackBuffer() {
        backBuffer = null;
        backBufferGraphics = null;
        currentMapId = -1;
    }

    private static void setHorizonY(int horizonY) {
        heightBase = horizonY;
    }

    private static void setAuxOffset(int offset) {
        cameraOriginCellY = offset;
    }

    /**
     * Frame order: place the camera, repaint exposed strips and queued sprites into the back
     * buffer, blit it unwrapped to the screen, then paint items. The caller's clip is restored at
     * the end.
     */
    private static void render(Graphics g) {
        int i = g.getClipX();
        int j = g.getClipY();
        int k = g.getClipWidth();
        int m = g.getClipHeight();

        int w = viewportWidth;
        int h = viewportHeight;

        centerView(w, h);

        if (needsRedraw) {
            resetScroll();
        }

        setGraphics(backBufferGraphics);
        // Swaps tileMap with animData for flagged entities while the back buffer is drawn. The
        // second call after paintItems swaps them back.
        swapAltEntries();

        int dx = wrapOriginX;
        int dy = wrapOriginY;

        // redraw the strips exposed by the last scroll; the back buffer wraps around
        if (drawLeftStrip) {
            if (wrapOriginY == 0) {
                drawTileRect(backBufferGraphics, leftSrcX, leftSrcY, leftDstX, 0, leftWidth, leftHeight);
            } else {
                drawTileRect(backBufferGraphics, leftSrcX, dy, leftDstX, 0, leftWidth, h - dy);
                drawTileRect(backBufferGraphics, leftSrcX, 0, leftDstX, h - dy, leftWidth, dy);
            }
        }

        if (drawSecondStrip) {
            if (wrapOriginY == 0) {
                drawTileRect(backBufferGraphics, secondSrcX, secondSrcY, secondDstX, 0, secondWidth, secondHeight);
            } else {
                drawTileRect(backBufferGraphics, secondSrcX, dy, secondDstX, 0, secondWidth, h - dy);
                drawTileRect(backBufferGraphics, secondSrcX, 0, secondDstX, h - dy, secondWidth, dy);
            }
        }

        if (drawThirdStrip) {
            if (wrapOriginX == 0) {
                drawTileRect(backBufferGraphics, thirdSrcX, thirdSrcY, 0, thirdDstY, thirdWidth, thirdHeight);
            } else {
                drawTileRect(backBufferGraphics, dx, thirdSrcY, 0, thirdDstY, w - dx, thirdHeight);
                drawTileRect(backBufferGraphics, 0, thirdSrcY, w - dx, thirdDstY, dx, thirdHeight);
            }
        }

        if (drawFourthStrip) {
            if (wrapOriginX == 0) {
                drawTileRect(backBufferGraphics, fourthSrcX, fourthSrcY, 0, fourthDstY, fourthWidth, fourthHeight);
            } else {
                drawTileRect(backBufferGraphics, dx, fourthSrcY, 0, fourthDstY, w - dx, fourthHeight);
                drawTileRect(backBufferGraphics, 0, fourthSrcY, w - dx, fourthDstY, dx, fourthHeight);
            }
        }

        // After a full redraw the sprite queue is dropped unread, because the whole buffer was
        // repainted anyway.
        if (needsRedraw) {
            needsRedraw = false;
            spriteQueueCount = 0;
        } else {
            redrawQueuedTiles(w, h);
        }

        restoreGraphics();
        g.translate(viewportX, viewportY);
        g.setClip(0, 0, w, h);

        // 20 is Graphics.TOP | Graphics.LEFT. A wrapped buffer is blitted in pieces. With w=176
        // and dx=40, the first blit fills screen 0..135 from buffer 40..175, and the second fills
        // 136..175 from buffer 0..39.
        if (wrapOriginX == 0) {
            if (wrapOriginY == 0) {
                g.drawImage(backBuffer, 0, 0, 20);
            } else {
                g.drawImage(backBuffer, 0, -dy, 20);
                g.drawImage(backBuffer, 0, h - dy, 20);
            }
        } else if (wrapOriginY == 0) {
            g.drawImage(backBuffer, -dx, 0, 20);
            g.drawImage(backBuffer, w - dx, 0, 20);
        } else {
            // When wrapped on both axes, each of the four quadrants gets its own clip so the
            // pieces do not overdraw each other.
            g.drawImage(backBuffer, -dx, -dy, 20);

            g.setClip(w - dx, 0, dx, h - dy);
            g.drawImage(backBuffer, w - dx, -dy, 20);

            g.setClip(0, h - dy, w - dx, dy);
            g.drawImage(backBuffer, -dx, h - dy, 20);

            g.setClip(w - dx, h - dy, dx, dy);
            g.drawImage(backBuffer, w - dx, h - dy, 20);
        }
        g.setClip(0, 0, w, h);

        sortItems();

        paintItems(g, w, h);

        swapAltEntries();

        g.translate(-viewportX, -viewportY);

        g.setClip(i, j, k, m);
    }

    /**
     * Repaints one screen rectangle of the map into the back buffer. t and clipB are the view
     * width and height. The rectangle is first clipped to the view, then split wherever it crosses
     * the buffer's wrap seam.
     */
    private static void drawClipped(int x, int y, int width, int height, int t, int clipB) {
        int dx = x + cameraOffsetX;
        int dy = y + cameraOffsetY;
        if (dx < 0) {
            if (dx + width <= 0) {
                return;
            }
            width += dx;
            dx = 0;
        }
        if (dy < 0) {
            if (dy + height <= 0) {
                return;
            }
            height += dy;
            dy = 0;
        }
        if (dx + width > t) {
            if (dx >= t) {
                return;
            }
            width = t - dx;
        }
        if (dy + height > clipB) {
            if (dy >= clipB) {
                return;
            }
            height = clipB - dy;
        }
        if ((width <= 0) || (height <= 0)) {
            return;
        }
        // position inside the wrapping back buffer
        int sx = dx + wrapOriginX;
        int sy = dy + wrapOriginY;
        int sx2;
        int sy2;
        // The rectangle straddles the right seam. It is also split vertically when it straddles
        // the bottom seam.
        if ((sx + width > t) && (sx < t)) {
            if ((sy + height > clipB) && (sy < clipB)) {
                drawTileRect(backBufferGraphics, sx, sy, sx - wrapOriginX, sy - wrapOriginY, t - sx, clipB - sy);
                drawTileRect(backBufferGraphics, 0, sy, t - wrapOriginX, sy - wrapOriginY, sx + width - t, clipB - sy);
                drawTileRect(backBufferGraphics, sx, 0, sx - wrapOriginX, clipB - wrapOriginY, t - sx, sy + height - clipB);
                drawTileRect(backBufferGraphics, 0, 0, t - wrapOriginX, clipB - wrapOriginY, sx + width - t, sy + height - clipB);
            } else {
                sy2 = sy;
                sx2 = sy - wrapOriginY;
                if (sy >= clipB) {
                    sy2 = sy - clipB;
                }
                drawTileRect(backBufferGraphics, sx, sy2, sx - wrapOriginX, sx2, t - sx, height);
                drawTileRect(backBufferGraphics, 0, sy2, t - wrapOriginX, sx2, sx + width - t, height);
            }
        } else {
            // No horizontal straddle: a start past the seam is folded back by one width.
            sx2 = sx;
            sy2 = sx - wrapOriginX;
            if (sx >= t) {
                sx2 = sx - t;
            }
            if (sy + height <= clipB) {
                drawTileRect(backBufferGraphics, sx2, sy, sy2, sy - wrapOriginY, width, height);
            } else if (sy >= clipB) {
                drawTileRect(backBufferGraphics, sx2, sy - clipB, sy2, sy - wrapOriginY, width, height);
            } else {
                drawTileRect(backBufferGraphics, sx2, sy, sy2, sy - wrapOriginY, width, clipB - sy);
                drawTileRect(backBufferGraphics, sx2, 0, sy2, clipB - wrapOriginY, width, sy + height - clipB);
            }
        }
    }

    /**
     * Replays the sprites queued this frame. Each one only repaints the map area under its bounds.
     * The queue is emptied afterwards.
     */
    private static void redrawQueuedTiles(int clipWidth, int clipHeight) {
        for (int i = 0; i < spriteQueueCount; i++)
        {
            byte queued;
            // Ids are stored minus 128, so values of 125 and above (ids 253..255) are skipped. 255
            // is the id setCell uses for an empty cell.
            if ((queued = queuedSpriteId[i]) < GC_TILE_BLOCKED) {
                int index = queued + 128;
                if (spriteImageIds[index] < 0) {
                    continue;
                }
                byte cellXv = queuedCellX[i];
                byte cellYv = queuedCellY[i];
                byte cellZv = queuedCellZ[i];
                tileToScreen(cellXv, cellYv);
                int sx = screenX + tileOffsetX[index];
                // Each height level lifts a sprite by 11 pixels. For example, z=2 draws 22 pixels
                // higher than z=0.
                int sy = screenY + 11 + tileOffsetY[index] - cellZv * 11;
                drawParams[0] = spriteImageIds[index];
                drawParams[1] = queuedFrame[i];
                byte flagByte = tileFlags[index];
                int flags = 0;
                // 8192 and 16384 are DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL. Flipped
                // images are nudged by 2 px in x or 1 px in y.
                if ((flagByte & 0x40) > 0) {
                    flags = 8192;
                    sx += 2;
                }
                if ((flagByte & 0x80) > 0) {
                    flags |= 16384;
                    sy++;
                }
                drawParams[2] = flags;
                drawParams[3] = -1;
                selectAnimation(tilePack[index], (byte)0);

                measureSprite(drawParams, spriteBounds);
                int w = spriteBounds[0];
                int h = spriteBounds[1];
                int dx = sx - spriteBounds[2];
                int dy = sy - spriteBounds[3];

                if ((dx + cameraOffsetX <= clipWidth) && (dy + cameraOffsetY <= clipHeight) && (dx + cameraOffsetX + w >= 0) && (dy + cameraOffsetY + h >= 0)) {
                    drawClipped(dx, dy, w, h, clipWidth, clipHeight);
                }
            }
        }
        spriteQueueCount = 0;
    }

    /**
     * Moves the wrap origin by (dx, dy) and records up to two column strips and two row strips to
     * repaint. A move at least the buffer's size on either axis repaints everything from origin 0.
     */
    private static void scrollView(int dx, int dy) {
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;

        int width = backBuffer.getWidth();
        int height = backBuffer.getHeight();

        int curOffsetX = wrapOriginX;
        int curOffsetY = wrapOriginY;
        drawLeftStrip = false;
        drawSecondStrip = false;
        drawThirdStrip = false;
        drawFourthStrip = false;

        if ((absDx >= width) || (absDy >= height)) {
            wrapOriginX = 0;
            wrapOriginY = 0;

            leftSrcY = 0;
            leftSrcX = 0;
            leftWidth = width;
            leftHeight = height;
            leftDstX = 0;
            drawLeftStrip = true;
            return;
        }
        // Example: width 176, origin 150, dx 40. A 26-wide strip from 150 goes to 136, a 14-wide
        // strip from 0 goes to 162, and the new origin is 14.
        if (dx > 0) {
            if (curOffsetX + dx >= width) {
                leftSrcX = curOffsetX;
                leftSrcY = 0;
                leftWidth = width - curOffsetX;
                leftHeight = height;
                leftDstX = width - dx;
                drawLeftStrip = true;

                if (curOffsetX + dx > width) {
                    secondSrcX = 0;
                    secondSrcY = 0;
                    secondWidth = dx - leftWidth;
                    secondHeight = height;
                    drawSecondStrip = true;
                    secondDstX = leftDstX + leftWidth;
                    wrapOriginX = secondWidth;
                } else {
                    wrapOriginX = 0;
                }
            } else {
                leftSrcX = curOffsetX;
                leftSrcY = 0;
                leftWidth = dx;
                leftHeight = height;
                drawLeftStrip = true;
                wrapOriginX = curOffsetX + dx;
                leftDstX = width - dx;
            }
        } else if (dx < 0) {
            // Scrolling left past the seam: the exposed strip comes from the buffer's right end,
            // plus the part left of the old origin if it is nonzero.
            if (curOffsetX + dx < 0) {
                secondWidth = absDx - curOffsetX;
                secondSrcX = width - secondWidth;
                secondSrcY = 0;
                secondHeight = height;
                secondDstX = 0;
                drawSecondStrip = true;

                if (curOffsetX != 0) {
                    leftSrcX = 0;
                    leftSrcY = 0;
                    leftWidth = curOffsetX;
                    leftHeight = height;
                    leftDstX = secondWidth;
                    drawLeftStrip = true;
                }
                wrapOriginX = secondSrcX;
            } else {
                leftSrcX = curOffsetX + dx;
                leftSrcY = 0;
                leftWidth = absDx;
                leftHeight = height;
                drawLeftStrip = true;
                leftDstX = 0;
                wrapOriginX = leftSrcX;
            }
        }

        if (dy > 0) {
            if (curOffsetY + dy >= height) {
                thirdSrcX = 0;
                thirdSrcY = curOffsetY;
                thirdWidth = width;
                thirdHeight = height - curOffsetY;
                thirdDstY = height - dy;
                drawThirdStrip = true;
                if (curOffsetY + dy > height) {
                    fourthSrcX = 0;
                    fourthSrcY = 0;
                    fourthWidth = width;
                    fourthHeight = dy - thirdHeight;
                    fourthDstY = thirdDstY + thirdHeight;
                    drawFourthStrip = true;
                    wrapOriginY = fourthHeight;
                } else {
                    wrapOriginY = 0;
                }
            } else {
                thirdSrcX = 0;
                thirdSrcY = curOffsetY;
                thirdWidth = width;
                thirdHeight = dy;
                drawThirdStrip = true;
                thirdDstY = height - dy;
                wrapOriginY = curOffsetY + dy;
            }
        } else if (dy < 0) {
            if (curOffsetY + dy < 0) {
                fourthSrcX = 0;
                fourthHeight = absDy - curOffsetY;
                fourthSrcY = height - fourthHeight;
                fourthWidth = width;
                fourthDstY = 0;
                drawFourthStrip = true;
                if (curOffsetY != 0) {
                    thirdSrcX = 0;
                    thirdSrcY = 0;
                    thirdWidth = width;
                    thirdHeight = curOffsetY;
                    thirdDstY = fourthHeight;
                    drawThirdStrip = true;
                }
                wrapOriginY = fourthSrcY;
            } else {
                thirdSrcX = 0;
                thirdSrcY = curOffsetY + dy;
                thirdWidth = width;
                thirdHeight = absDy;
                drawThirdStrip = true;
                thirdDstY = 0;
                wrapOriginY = thirdSrcY;
            }
        }
    }

    private static void resetScroll() {
        leftSrcX = 0;
        leftWidth = backBuffer.getWidth();
        leftSrcY = 0;
        leftHeight = backBuffer.getHeight();
        leftDstX = 0;
        drawLeftStrip = true;
        wrapOriginX = 0;
        wrapOriginY = 0;
        drawSecondStrip = false;
        drawThirdStrip = false;
        drawFourthStrip = false;
        lastCameraOffsetX = cameraOffsetX;
        lastCameraOffsetY = cameraOffsetY;
    }

    private static void requestRedraw() {
        needsRedraw = true;
    }

    /**
     * Cell values 0..255 are stored minus 128 in a signed byte. For example, 200 is kept as 72 and
     * read back as 200.
     */
    private static void setCell(int value, int attr, int x, int y, int kind) {

        int index = y * mapLoadWidth + x;
        overlayTiles[index] = (byte)(value - 128);
        overlayLevels[index] = (byte)kind;
        overlayFrames[index] = (byte)attr;
    }

    /**
     * Reports 255 when the stored kind differs from the one asked for.
     */
    private static int getCell(int x, int y, int kind) {
        int index = y * mapLoadWidth + x;
        if (overlayLevels[index] != kind) {
            return 255;
        }
        return overlayTiles[index] + 128;
    }

    /**
     * There is no bound check: at most MAX_ENTITIES (55) sprites may be queued between two draws.
     */
    private static void queueTileRedraw(int id, int frame, int x, int y, int z) {
        queuedSpriteId[spriteQueueCount] = (byte)(id - 128);
        queuedCellX[spriteQueueCount] = (byte)x;
        queuedCellY[spriteQueueCount] = (byte)y;
        queuedCellZ[spriteQueueCount] = (byte)z;
        queuedFrame[spriteQueueCount] = (byte)frame;
        spriteQueueCount += 1;
    }

    /**
     * Mode 0 keeps the frame on the entity (animData, hidden bit 0x80). Any other mode writes it
     * into the map cell.
     */
    private static void stampEntity(int entity, int frame, int mode) {
        loadItemCell(entity);

        if (mode == 0) {
            queueTileRedraw(frame, 0, cellX, cellY, cellZ);
            setEntityStamped(entity, true);
            animData[entity] = (byte)(frame - 128);
        } else {
            queueTileRedraw(frame, entityFrames[entity], cellX, cellY, cellZ);
            setCell(frame, entityFrames[entity], cellX, cellY, cellZ);
        }
        setEntityVisible(entity, false);
    }

    private static void unstampEntity(int entity, int frame, int mode) {
        loadItemCell(entity);
        if (mode == 0) {
            queueTileRedraw(frame, 0, cellX, cellY, cellZ);
            setEntityStamped(entity, false);
        } else {
            queueTileRedraw(frame, entityFrames[entity], cellX, cellY, cellZ);
            setCell(255, 0, cellX, cellY, cellZ);
        }
        setEntityVisible(entity, true);
    }

    private static void swapAltEntries() {
        for (int i = 0; i < MAX_ENTITIES; i++)
        {
            if ((itemFlags[i] & 0x10) != 0) {
                // Bit 0x80 is the sign bit of a byte, so with 0x10 set this holds only when 0x80
                // is set too.
                if (itemFlags[i] <= 0) {
                    loadItemCell(i);
                    if (inBounds(cellX, cellY, cellZ)) {
                        int tile = tileIndex(cellX, cellY, cellZ);
                        byte swap = animData[i];
                        animData[i] = tileMap[tile];
                        tileMap[tile] = swap;
                    }
                }
            }
        }
    }

    /**
     * Centers the camera on cameraX/cameraY. With clampView on, a map narrower than the view is
     * centered, otherwise the view is kept inside the map bounds. Afterwards the back buffer is
     * scrolled by the change since the last frame.
     */
    private static void centerView(int viewW, int viewH) {
        cameraOffsetX = -cameraX + (viewW >> 1);
        cameraOffsetY = -cameraY + (viewH >> 1);

        if (clampView) {
            int shiftY;
            int shiftBack;
            if (viewW >= mapMaxX - mapMinX) {
                // Subtraction binds before >>. With viewW=176, mapMaxX=264 and mapMinX=-220 this branch
                // is not taken, since 176 < 484.
                cameraOffsetX = (viewW - (mapMaxX - mapMinX) >> 1) - mapMinX;
            } else {
                if ((shiftY = viewW - (cameraOffsetX + mapMaxX)) > 0) {
                    cameraOffsetX += shiftY;
                }

                if ((shiftBack = cameraOffsetX + mapMinX) > 0) {
                    cameraOffsetX -= shiftBack;
                }
            }
            if (viewH >= mapMaxY - mapMinY) {
                cameraOffsetY = (viewH - (mapMaxY - mapMinY) >> 1) - mapMinY;
            } else {
                if ((shiftY = viewH - (cameraOffsetY + mapMaxY)) > 0) {
                    cameraOffsetY += shiftY;
                }
                if ((shiftBack = cameraOffsetY + mapMinY) > 0) {
                    cameraOffsetY -= shiftBack;
                }
            }
        }

        // mapLoaded forces a full repaint instead of a scroll.
        if (!mapLoaded) {
            scrollView(-(cameraOffsetX - lastCameraOffsetX), -(cameraOffsetY - lastCameraOffsetY));
            lastCameraOffsetX = cameraOffsetX;
            lastCameraOffsetY = cameraOffsetY;
        } else {
            resetScroll();
            mapLoaded = false;
        }
    }

    private static int getTileSizeX(int index) {
        return tileSizeX[index] + 128;
    }

    private static int getTileSizeY(int index) {
        return tileSizeY[index] + 128;
    }

    private static int getTileHeight(int index) {
        return tileFlags[index] & 0xF;
    }

    private static boolean isTileMirrored(int index) {
        if ((tileFlags[index] & 0x40) > 0) {
            return true;
        }
        return false;
    }

    private static int getEntitySizeX(int index) {
        return entitySizeX[index] + 128;
    }

    private static void setEntitySizeX(int index, int size) {
        entitySizeX[index] = (byte)(size - 128);
    }

    private static int getEntitySizeY(int index) {
        return entitySizeY[index] + 128;
    }

    private static void setEntitySizeY(int index, int size) {
        entitySizeY[index] = (byte)(size - 128);
    }

    private static boolean isEntityMirrored(int index) {
        if ((itemFlags[index] & 0x1) > 0) {
            return true;
        }
        return false;
    }

    private static void setEntityMirrored(int index, boolean mirrored) {
        if (mirrored) {
            itemFlags[index] |= 0x1;
        } else {
            itemFlags[index] &= 0xFFFFFFFE;
        }
    }

    private static boolean isEntityVisible(int index) {
        // A clear 0x4 bit means visible.
        if ((itemFlags[index] & 0x4) == 0) {
            return true;
        }
        return false;
    }

    private static void setEntityVisible(int index, boolean visible) {
        if (visible) {
            itemFlags[index] &= ~0x4;
        } else {
            itemFlags[index] |= 0x4;
        }
    }

    private static void setFillColor(int r, int g, int b) {
        fillColor[0] = r;
        fillColor[1] = g;
        fillColor[2] = b;
    }

    private static void setEntityCustomDraw(int index, boolean custom) {
        if (custom) {
            itemFlags[index] |= 0x8;
        } else {
            itemFlags[index] &= 0xFFFFFFF7;
        }
    }

    private static void setEntityCellSorted(int index, boolean sorted) {
        if (sorted) {
            itemFlags[index] |= 0x40;
        } else {
            itemFlags[index] &= 0xFFFFFFBF;
        }
    }

    private static void setEntityStamped(int index, boolean stamped) {
        if (stamped) {
            itemFlags[index] |= 0x80;
        } else {
            itemFlags[index] &= 0xFFFFFF7F;
        }
    }

    private static DataInputStream openMapStream()
    {
        return new DataInputStream(resourceStream(0));
    }

    /**
     * Each record holds flags, two offset bytes, two anchor bytes only when flag 0x20 is set, a
     * short image id, and a cost byte only when the id is not negative. A read error stops loading
     * and leaves later entries zeroed.
     */
    private static void loadTileTable() {
        try {
            DataInputStream stream = openMapStream();
            // Skips a 2-byte header. The count byte is stored minus 128.
            stream.skip(2L);
            int count = stream.readByte() + 128;
            tileFlags = new byte[count];
            tileOffsetX = new byte[count];
            tileOffsetY = new byte[count];
            tileSizeX = new byte[count];
            tileSizeY = new byte[count];
            spriteImageIds = new short[count];
            tilePack = new byte[count];

            for (int i = 0; i < count; i++) {
                tileFlags[i] = stream.readByte();
                tileOffsetX[i] = stream.readByte();
                tileOffsetY[i] = stream.readByte();
                if ((tileFlags[i] & 0x20) > 0) {
                    tileSizeX[i] = stream.readByte();
                    tileSizeY[i] = stream.readByte();
                } else {
                    // -117 reads back through the +128 getters as anchor 11.
                    tileSizeX[i] = -117;
                    tileSizeY[i] = -117;
                }
                spriteImageIds[i] = stream.readShort();
                if (spriteImageIds[i] >= 0) {
                    tilePack[i] = stream.readByte();
                } else {
                    tilePack[i] = -1;
                }
            }
            stream.close();
        }
        catch (Exception e) {}
    }

    private static void releaseBuffers() {
        tileMap = null;
        overlayTiles = null;
        overlayLevels = null;
        overlayFrames = null;
    }

    /**
     * Computes the pixel bounds of the isometric map, with tiles 44 wide and 22 high. flag pulls
     * both horizontal edges in by 22 px.
     */
    private static void updateBounds(boolean flag) {
        int offset = 0;
        if (flag) {
            offset = 22;
        }
        // Example: mapLoadWidth 10 and mapHeight 8 give mapMaxX=264, mapMinX=-220 and mapMaxY=198 (halfSum
        // 9).
        int halfW = (mapLoadWidth >> 1) + 1;
        int halfH = (mapHeight >> 1) + 1;
        int halfSum = (mapLoadWidth + mapHeight - 1 >> 1) + 1;
        mapMaxX = halfW * 44 - offset;
        mapMinX = -(halfH * 44 - offset);
        mapMaxY = halfSum * 22;
        // Each height unit is 11 px, so the top bound rises by 11 per cell height plus heightBase.
        baseOffset = -11 * mapDepth;
        mapMinY = baseOffset - heightBase;
    }

    /*
     * Full-screen isometric map view that loads a map and draws terrain, overlay tiles and
     * depth-sorted items. Conversions return results through the shared statics cellX/cellY/cellZ and
     * screenX/screenY, so each call overwrites the previous result.
     */

    // Computes the screen-space bounding box of all visible terrain tiles of the loaded map.
    private static void computeMapBounds() {
        // If no tile is drawable, these starting extremes are stored unchanged.
        int minScreenX = Short.MAX_VALUE;
        int maxScreenX = -Short.MAX_VALUE;
        int minScreenY = Short.MAX_VALUE;
        int maxScreenY = -Short.MAX_VALUE;
        for (int block = 0; block < mapHeight; block++) {
            int blockBase = block * mapRowStride;
            for (int col = 0; col < mapLoadWidth; col++) {
                int dataIndex = blockBase + col * mapDepth;
                int level = 0;

                while (level < mapDepth) {
                    byte terrain;
                    if ((terrain = tileMap[dataIndex + level]) < GC_TILE_BLOCKED) {
                        int terrainId = terrain + 128;
                        if (spriteImageIds[terrainId] >= 0) {
                            // Horizontal bounds use the tile anchor only, not sprite width.
                            tileToScreen(col, block);
                            if (screenX < minScreenX) {
                                minScreenX = screenX;
                            }
                            if (screenX > maxScreenX) {
                                maxScreenX = screenX;
                            }
                            // Moves to the bottom of the 22 px diamond. The column top is that
                            // point minus 11 px per level and sprite layer.
                            screenY += 22;
                            int terrainScreenTop;
                            if ((terrainScreenTop = (screenY - ((level + getTileHeight(terrainId)) * 11))) < minScreenY) {
                                minScreenY = terrainScreenTop;
                            }
                            if (screenY > maxScreenY) {
                                maxScreenY = screenY;
                            }
                        }
                    }
                    level++;
                }
            }
        }
        mapMaxX = maxScreenX;
        mapMinX = minScreenX;
        mapMaxY = maxScreenY;
        baseOffset = minScreenY;
        mapMinY = minScreenY - heightBase;
    }

    private static boolean loadMap(int mapId) {
        try {
            DataInputStream stream = openMapStream();
            stream.skip(stream.readShort());
            boolean flag = readMapData(mapId, stream);
            stream.close();
            return flag;
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean readMapData(int mapId, DataInputStream in) {
        try {
            short length;
            // Each record is a length, an id stored offset by -128, then data. The length counts
            // the id byte, hence skip(length - 1). A zero length ends the list, and the method
            // returns false.
            while ((length = in.readShort()) != 0) {
                if (in.readByte() + 128 != mapId) {
                    in.skip(length - 1);
                } else {
                    byte sizeByte = in.readByte();
                    // Width and height are 4-bit counts of 8-tile blocks. For example, 0x32 gives
                    // 2 blocks wide and 3 high.
                    int width = sizeByte & 15;
                    int height = (sizeByte >> 4) & 15;
                    int depth = in.readByte() >> 1;
                    // This is set before any tile is read, so it already holds mapId if reading
                    // fails later.
                    currentMapId = mapId;
                    setMapSize(width, height, depth);
                    // Levels are read in blocks of four, rounded up, so 6 levels take 2 blocks.
                    int levelBlocks = depth >> 2;
                    if ((depth & 3) != 0) {
                        levelBlocks++;
                    }

                    for (int blockY = 0; blockY < height; blockY++) {
                        for (int blockX = 0; blockX < width; blockX++) {
                            for (int blockZ = 0; blockZ < levelBlocks; blockZ++) {
                                readTile(in, blockX, blockY, blockZ);
                            }
                        }
                    }

                    markEmptyTiles();
                    mapLoaded = true;
                    return true;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    // Reads one 8x8x4 block of tiles; each entry packs x (3 bits), y (3 bits) and z (2 bits).
    private static void readTile(DataInput in, int blockX, int blockY, int blockZ) throws IOException {
        int baseX = blockX << 3;
        int baseY = blockY << 3;
        int baseZ = blockZ << 2;

        // Counts and tile ids are stored offset by -128. A group count of 0 leaves the block
        // empty.
        for (int groupCount = in.readByte() + 128; groupCount > 0; groupCount--) {
            int tileId = in.readByte() + 128;

            for (int tileCount = in.readByte() + 128; tileCount > 0; tileCount--) {
                byte packed = in.readByte();
                int tileX = (packed & 7) + baseX;
                int tileY = ((packed >> 3) & 7) + baseY;
                int tileZ = ((packed >> 6) & 3) + baseZ;
                // Tiles with flag bit 32 become sprites through spawnSprite and do not fill a map
                // cell.
                if ((tileFlags[tileId] & 32) > 0) {
                    applyOpcode(spawnSprite(tileId, tileX, tileY, tileZ), tileId);
                } else {
                    setTile(tileId, tileX, tileY, tileZ);
                }
            }
        }

    }

    private static void setMapSize(int width, int height, int depth) {
        // For example, 2 by 3 blocks with 6 levels gives 16 by 24 tiles, floorSize 384, mapRowStride
        // 96 and a tileMap of 2304 bytes.
        mapLoadWidth = width << 3;
        mapHeight = height << 3;
        mapDepth = depth;
        floorSize = mapLoadWidth * mapHeight;
        mapRowStride = mapLoadWidth * mapDepth;
        floorRowOffset = mapLoadWidth >> 1;
        // tileMap holds mapDepth levels per cell at y * mapRowStride + x * mapDepth + level. The
        // other three arrays hold one byte per cell at y * mapLoadWidth + x.
        tileMap = new byte[floorSize * mapDepth];
        overlayTiles = new byte[floorSize];
        overlayLevels = new byte[floorSize];
        overlayFrames = new byte[floorSize];

        // Clearing happens before any tile is read, so every slot not set from the file stays 127.
        resetTiles();
        updateBounds(false);
    }

    private static void resetTiles() {
        int index;

        // overlayLevels and overlayFrames are not reset. They are only read where overlayTiles holds a value below
        // 125.
        for (index = 0; index < tileMap.length; ++index) {
            tileMap[index] = 127;
        }

        for (index = 0; index < overlayTiles.length; ++index) {
            overlayTiles[index] = 127;
        }

    }

    // Marks columns that hold no tile at all, and are not blocked, as skippable (125).
    private static void markEmptyTiles() {
        int floorBase = 0;

        for (int floor = 0; floor < floorSize; ++floor) {
            boolean emptyColumn = true;

            for (int level = 0; level < mapDepth; ++level) {
                if (tileMap[floorBase + level] != 127) {
                    emptyColumn = false;
                    break;
                }
            }

            // A null blockMap skips this check.
            if (blockMap != null && blockMap[(floor / mapLoadWidth >> 1) * floorRowOffset + (floor % mapLoadWidth >> 1)] != 127) {
                emptyColumn = false;
            }

            // Only columns empty on every level and in blockMap become 125; all other slots keep
            // their values.
            if (emptyColumn) {
                for (int level = 0; level < mapDepth; ++level) {
                    tileMap[floorBase + level] = 125;
                }
            }

            floorBase += mapDepth;
        }

    }

    private static void drawTileRect(Graphics g, int targetClipX, int targetClipY, int scrollX, int scrollY,
            int targetClipWidth, int targetClipHeight) {
        int lastAnimationColor = -1;
        if (backdrop == null) {
            g.setClip(targetClipX, targetClipY, targetClipWidth, targetClipHeight);
            g.setColor(fillColor[0], fillColor[1], fillColor[2]);
            g.fillRect(targetClipX, targetClipY, targetClipWidth, targetClipHeight);
        } else {
            drawTiledImage(g, targetClipX, targetClipY, scrollX, scrollY, targetClipWidth, targetClipHeight);
        }

        screenToTile(scrollX - cameraOffsetX, scrollY - cameraOffsetY);
        // Stepping back cameraOriginCellY cells on both axes keeps screenX and moves up 22 px per
        // step. The extra -2 on x starts 44 px further left, so diamonds cut by the left edge are
        // still drawn.
        int gridOriginX = cellX - cameraOriginCellY - 2;
        int gridOriginY = cellY - cameraOriginCellY;
        int wideTiles = targetClipWidth / 44 + 2 + 2;
        // Extra rows cover stacks whose base lies below the clip but rises into it, at 11 px per
        // level. For example, a 160 px clip with 6 levels, heightBase 0 and cameraOriginCellY 0
        // gives 226 / 11 + 3 = 23 rows.
        int tallTiles = (targetClipHeight + 11 * mapDepth + heightBase) / 11 + 3 + cameraOriginCellY;
        tileToScreen(gridOriginX, gridOriginY);
        int rowDrawX = screenX + cameraOffsetX - (scrollX - targetClipX);
        int drawY = screenY + 11 + cameraOffsetY - (scrollY - targetClipY);
        boolean offsetRow = true;
        int clipRight = targetClipX + targetClipWidth;
        int clipBottom = targetClipY + targetClipHeight;
        int gridX = gridOriginX;
        int gridY = gridOriginY;
        int drawX = rowDrawX;
        // One step right on screen is (+1, -1) in cells, which moves 44 px right at the same
        // screen y. These strides keep both indexes in step with that move.
        int floorRowStep = mapDepth - mapRowStride;
        int floorIndex = gridOriginY * mapRowStride + gridOriginX * mapDepth;
        int altRowStep = 1 - mapLoadWidth;
        int altIndex = gridOriginY * mapLoadWidth + gridOriginX;

        for (int tileY = 0; tileY < tallTiles; ++tileY) {
            int rowStartGridX = gridX;
            int rowStartGridY = gridY;
            int rowStartFloorIndex = floorIndex;
            int rowStartAltIndex = altIndex;

            // Along a row, gridX only grows and gridY only shrinks. Once either leaves the map,
            // the rest of the row is off the map too. The other two edges can be re-entered, so
            // cells past them are only skipped.
            for (int tileX = 0; tileX < wideTiles && gridY >= 0 && gridX < mapLoadWidth; ++tileX) {
                if (gridX >= 0 && gridY < mapHeight) {
                    for (int level = 0; level < mapDepth; ++level) {
                        byte alt;
                        if ((alt = tileMap[floorIndex + level]) < GC_TILE_BLOCKED) {
                            int itemIndex = alt + 128;
                            if (spriteImageIds[itemIndex] >= 0) {
                                int drawXPos = drawX + tileOffsetX[itemIndex];
                                int drawYPos = drawY + tileOffsetY[itemIndex] - level * 11;
                                drawParams[0] = spriteImageIds[itemIndex];
                                drawParams[1] = 0;
                                int flags = 0;
                                // Bit 64 sets draw flag 8192 with a 2 px right shift, and bit 128
                                // sets 16384 with a 1 px down shift. The shifts belong with the
                                // flags.
                                if ((tileFlags[itemIndex] & 64) > 0) {
                                    flags = 8192;
                                    drawXPos += 2;
                                }

                                if ((tileFlags[itemIndex] & 128) > 0) {
                                    flags |= 16384;
                                    ++drawYPos;
                                }

                                drawParams[2] = flags;
                                drawParams[3] = -1;
                                // selectAnimation runs only when the tilePack group changes.
                                // Starting at -1 forces the first call.
                                if (lastAnimationColor != tilePack[itemIndex]) {
                                    lastAnimationColor = tilePack[itemIndex];
                                    selectAnimation(lastAnimationColor, (byte) 0);
                                }

                                // measureSprite writes width, height and anchor offsets into
                                // spriteBounds[0..3], so those entries hold only until the next
                                // call. The sprite is culled against the clip before it is drawn.
                                measureSprite(drawParams, spriteBounds);
                                int screenDrawX = drawXPos - spriteBounds[2];
                                int screenDrawY = drawYPos - spriteBounds[3];
                                if (screenDrawX < clipRight && screenDrawY < clipBottom && screenDrawX + spriteBounds[0] > targetClipX && screenDrawY + spriteBounds[1] > targetClipY) {
                                    g.setClip(targetClipX, targetClipY, targetClipWidth, targetClipHeight);
                                    drawSprite(drawXPos, drawYPos, drawParams);
                                }
                            }
                        }

                        // The overlay tile is drawn only at the level stored for it in overlayLevels,
                        // so it interleaves with the terrain levels. overlayFrames supplies its frame.
                        if ((alt = overlayTiles[altIndex]) < GC_TILE_BLOCKED && level == overlayLevels[altIndex]) {
                            int height = alt + 128;
                            if (spriteImageIds[height] >= 0) {
                                int spriteLevel = drawX + tileOffsetX[height];
                                int levelDrawX = drawY + tileOffsetY[height] - level * 11;
                                drawParams[0] = spriteImageIds[height];
                                drawParams[1] = overlayFrames[altIndex];
                                int flags = 0;
                                if ((tileFlags[height] & 64) > 0) {
                                    flags = 8192;
                                    spriteLevel += 2;
                                }

                                if ((tileFlags[height] & 128) > 0) {
                                    flags |= 16384;
                                    ++levelDrawX;
                                }

                                drawParams[2] = flags;
                                drawParams[3] = -1;
                                if (lastAnimationColor != tilePack[height]) {
                                    lastAnimationColor = tilePack[height];
                                    selectAnimation(lastAnimationColor, (byte) 0);
                                }

                                measureSprite(drawParams, spriteBounds);
                                int drawXPos = spriteLevel - spriteBounds[2];
                                int drawYPos = levelDrawX - spriteBounds[3];
                                if (drawXPos < clipRight && drawYPos < clipBottom && drawXPos + spriteBounds[0] > targetClipX && drawYPos + spriteBounds[1] > targetClipY) {
                                    g.setClip(targetClipX, targetClipY, targetClipWidth, targetClipHeight);
                                    drawSprite(spriteLevel, levelDrawX, drawParams);
                                }
                            }
                        }
                    }
                }

                ++gridX;
                --gridY;
                drawX += 44;
                floorIndex += floorRowStep;
                altIndex += altRowStep;
            }

            // Rows alternate a step of +1 in y (22 px left) with +1 in x (back 22 px right) from
            // the previous row start. drawX therefore swings between rowDrawX - 22 and rowDrawX,
            // and each row sits 11 px lower.
            offsetRow = !offsetRow;
            drawY += 11;
            drawX = rowDrawX;
            if (offsetRow) {
                gridX = rowStartGridX + 1;
                gridY = rowStartGridY;
                floorIndex = rowStartFloorIndex + mapDepth;
                altIndex = rowStartAltIndex + 1;
            } else {
                gridX = rowStartGridX;
                gridY = rowStartGridY + 1;
                floorIndex = rowStartFloorIndex + mapRowStride;
                altIndex = rowStartAltIndex + mapLoadWidth;
                drawX = drawX - 22;
            }
        }

    }

    // Collects the visible items and orders them back to front for drawing.
    private static void sortItems() {
        itemsVis = 0;
        // At most 55 items are listed. An item is included when bit 16 is set, bit 4 is clear, and
        // entitySpriteId holds a sprite id (>= 0).
        for (int item = 0; item < MAX_ENTITIES && itemsVis < MAX_ENTITIES; ++item) {
            if ((itemFlags[item] & 16) != 0 && entitySpriteId[item] >= 0 && (itemFlags[item] & 4) <= 0) {
                // Bit-64 items are ordered by their snapped cell-corner position. Their exact
                // screen position is put back after sorting.
                if ((itemFlags[item] & 64) > 0) {
                    loadItemCell(item);
                    tileToScreen(cellX, cellY);
                    itemDrawOrder[itemsVis] = (short) item;
                    itemDrawScreenX[itemsVis] = (short) screenX;
                    itemDrawScreenY[itemsVis] = (short) screenY;
                    ++itemsVis;
                } else {
                    toIsoScreen(posX[item], posY[item]);
                    itemDrawOrder[itemsVis] = (short) item;
                    itemDrawScreenX[itemsVis] = (short) screenX;
                    itemDrawScreenY[itemsVis] = (short) screenY;
                    ++itemsVis;
                }
            }
        }

        // This is a selection sort in which each pass picks the item to draw next. A lower
        // drawPriority goes first. On a tie, items within 11 px of screen y are ordered by
        // height first.
        for (int slot = 0; slot < itemsVis; ++slot) {
            int best = slot;

            for (int other = slot + 1; other < itemsVis; ++other) {
                byte pi = drawPriority[itemDrawOrder[other]];
                byte pi2 = drawPriority[itemDrawOrder[best]];
                if (pi < pi2) {
                    best = other;
                } else if (pi == pi2) {
                    int dy = itemDrawScreenY[other] - itemDrawScreenY[best];
                    int absDy = dy < 0 ? -dy : dy;

                    if (absDy < 11) {
                        int dZ;
                        // Here the other item is higher. If best's top (z plus entityHeight * 11)
                        // reaches above other's base, they overlap and the other item goes first;
                        // otherwise best stays.
                        if ((dZ = (posZ[itemDrawOrder[other]] - posZ[itemDrawOrder[best]])) > 0) {
                            if (posZ[itemDrawOrder[best]]
                                    + entityHeight[itemDrawOrder[best]] * 11 > posZ[itemDrawOrder[other]]) {
                                best = other;
                            }
                            continue;
                        }

                        // Here the other item is lower. It stays behind best when its top reaches
                        // above best's base; otherwise it goes first.
                        if (dZ < 0) {
                            if (posZ[itemDrawOrder[other]]
                                    + entityHeight[itemDrawOrder[other]] * 11 > posZ[itemDrawOrder[best]]) {
                                continue;
                            }
                            best = other;
                            continue;
                        }
                    }

                    // This handles equal heights or items farther apart. The smaller screen y goes
                    // first; with equal y, the lower z and then the lower item index go first.
                    if (dy < 0) {
                        best = other;
                    } else if (dy == 0) {
                        if (itemDrawScreenY[other]
                                + posZ[itemDrawOrder[other]] < itemDrawScreenY[best] + posZ[itemDrawOrder[best]]) {
                            best = other;
                        } else if (itemDrawScreenY[other] + posZ[itemDrawOrder[other]] == itemDrawScreenY[best]
                                + posZ[itemDrawOrder[best]]
                                && itemDrawOrder[other] < itemDrawOrder[best]) {
                            best = other;
                        }
                    }
                }
            }

            if (best != slot) {
                short id = itemDrawOrder[slot];
                short x = itemDrawScreenX[slot];
                short y = itemDrawScreenY[slot];
                itemDrawOrder[slot] = itemDrawOrder[best];
                itemDrawScreenX[slot] = itemDrawScreenX[best];
                itemDrawScreenY[slot] = itemDrawScreenY[best];
                itemDrawOrder[best] = id;
                itemDrawScreenX[best] = x;
                itemDrawScreenY[best] = y;
            }
        }

        for (int slot = 0; slot < itemsVis; ++slot) {
            short id = itemDrawOrder[slot];
            if ((itemFlags[id] & 64) > 0) {
                toIsoScreen(posX[id], posY[id]);
                itemDrawScreenX[slot] = (short) screenX;
                itemDrawScreenY[slot] = (short) screenY;
            }
        }

    }

    private static void paintItems(Graphics g, int viewWidth, int viewHeight) {
        for (int slot = 0; slot < itemsVis; ++slot) {
            short id = itemDrawOrder[slot];
            selectAnimation(entityPack[id], entityPackFrame[id]);
            int drawX = itemDrawScreenX[slot] + entityOffsetX[id] + cameraOffsetX;
            // Subtracting posZ raises the sprite by its height above the ground.
            int drawY = itemDrawScreenY[slot] + entityOffsetY[id] + cameraOffsetY - posZ[id];
            // Footprint values are stored offset by -128. The sprite shifts by fx - fy in x and by
            // fx/2 + fy/2 in y, plus 1 when fx is odd. For example, fx 3 and fy 3 give x +0 and y
            // +3.
            int footprintX = entitySizeX[id] + 128;
            int footprintY = entitySizeY[id] + 128;
            drawX = drawX + (footprintX - footprintY);
            drawY = drawY + ((footprintX >> 1) + (footprintY >> 1));
            if ((footprintX & 1) > 0) {
                ++drawY;
            }

            if ((itemFlags[id] & 8) > 0) {
                buildDrawParams(id);
            } else {
                drawParams[0] = entitySpriteId[id];
                drawParams[1] = entityFrames[id];
                int flags = 0;
                if ((itemFlags[id] & 1) > 0) {
                    flags = 8192;
                    drawX += 2;
                }

                if ((itemFlags[id] & 2) > 0) {
                    flags |= 16384;
                    ++drawY;
                }

                drawParams[2] = flags;
                drawParams[3] = -1;
            }

            measureSprite(drawParams, spriteBounds);
            int spriteWidth = spriteBounds[0];
            int spriteHeight = spriteBounds[1];
            int spriteOffsetX = spriteBounds[2];
            int spriteOffsetY = spriteBounds[3];
            int itemScreenX = drawX - spriteOffsetX;
            int itemScreenY = drawY - spriteOffsetY;
            if (itemScreenX < viewWidth && itemScreenY < viewHeight && itemScreenX + spriteWidth > 0 && itemScreenY + spriteHeight > 0) {
                g.setClip(0, 0, viewWidth, viewHeight);
                drawSprite(drawX, drawY, drawParams);
                // Unless bit 32 is set, the tiles in front of the item are redrawn over it, using
                // entityHeight * 11 as its height.
                if ((itemFlags[id] & 32) <= 0) {
                    redrawTilesInFront(g, viewWidth, viewHeight, itemScreenX, itemScreenY, spriteWidth, spriteHeight, posX[id],
                            posY[id], posZ[id], footprintX, footprintY, entityHeight[id] * 11);
                }
            }
        }

    }

    // Redraws the tiles that lie in front of an item over the item's sprite rectangle.
    private static void redrawTilesInFront(Graphics g, int viewWidth, int viewHeight, int itemClipX, int itemClipY, int itemClipWidth,
            int itemClipHeight, int itemCenterX, int itemCenterY, int itemBaseZ, int itemHalfWidth, int itemHalfHeight,
            int itemHeight) {
        int lastAnimationColor = -1;
        // Finds the cell under the bottom middle of the sprite, moved down by the item's z to
        // reach its ground point.
        screenToTile(itemClipX + (itemClipWidth >> 1) - cameraOffsetX, itemClipY + itemClipHeight + itemBaseZ - cameraOffsetY);
        int gridOriginX = cellX - 2;
        int gridOriginY = cellY;
        int wideTiles = itemClipWidth / 44 + 3;
        // Uses one row per level plus two, enough for the tallest stack in front of the item to
        // reach its rectangle.
        int tallTiles = (11 * mapDepth + 22) / 11;
        tileToScreen(gridOriginX, gridOriginY);
        int rowDrawX = screenX + cameraOffsetX;
        int drawY = screenY + 11 + cameraOffsetY;
        int itemRight = itemClipX + itemClipWidth;
        int itemBottom = itemClipY + itemClipHeight;
        int itemFrontX = itemCenterX + itemHalfWidth;
        int itemFrontY = itemCenterY + itemHalfHeight;
        int itemTop = itemBaseZ + itemHeight;
        boolean offsetRow = true;
        int gridX = gridOriginX;
        int gridY = gridOriginY;
        int drawX = rowDrawX;
        int floorIndex = gridOriginY * mapRowStride + gridOriginX * mapDepth;
        int floorRowStep = mapDepth - mapRowStride;
        int altRowStep = 1 - mapLoadWidth;
        int altIndex = gridOriginY * mapLoadWidth + gridOriginX;

        for (int tileY = 0; tileY < tallTiles; ++tileY) {
            int rowStartGridX = gridX;
            int rowStartGridY = gridY;
            int rowStartFloorIndex = floorIndex;
            int rowStartAltIndex = altIndex;

            for (int tileX = 0; tileX < wideTiles && gridY >= 0 && gridX < mapLoadWidth; ++tileX) {
                if (gridX >= 0 && gridY < mapHeight) {
                    for (int level = 0; level < mapDepth; ++level) {
                        byte alt;
                        if ((alt = tileMap[floorIndex + level]) < GC_TILE_BLOCKED) {
                            int height = alt + 128;
                            if (spriteImageIds[height] >= 0) {
                                int spriteType = level * 11;
                                int spriteLevel = drawX + tileOffsetX[height];
                                int levelDrawY = drawY + tileOffsetY[height] - spriteType;
                                drawParams[0] = spriteImageIds[height];
                                drawParams[1] = 0;
                                int flags = 0;
                                if ((tileFlags[height] & 64) > 0) {
                                    flags = 8192;
                                    spriteLevel += 2;
                                }

                                if ((tileFlags[height] & 128) > 0) {
                                    flags |= 16384;
                                    ++levelDrawY;
                                }

                                drawParams[2] = flags;
                                drawParams[3] = -1;
                                if (lastAnimationColor != tilePack[height]) {
                                    lastAnimationColor = tilePack[height];
                                    selectAnimation(lastAnimationColor, (byte) 0);
                                }

                                measureSprite(drawParams, spriteBounds);
                                int drawXPos = spriteLevel - spriteBounds[2];
                                int drawYPos = levelDrawY - spriteBounds[3];
                                int screenDrawXPos;
                                int screenDrawYPos;
                                if (drawXPos < viewWidth && (screenDrawXPos = drawXPos + spriteBounds[0]) > 0 && drawYPos < viewHeight
                                        && (screenDrawYPos = drawYPos + spriteBounds[1]) > 0 && itemClipX < screenDrawXPos && drawXPos < itemRight
                                        && itemClipY < screenDrawYPos && drawYPos < itemBottom) {
                                    int tileHeight = (tileFlags[height] & 15) * 11;
                                    int tileLeft = gridX * 11;
                                    int tileTop = gridY * 11;
                                    // A tile is redrawn only if three things hold. Its top (level
                                    // * 11 plus flags & 15 levels of 11) must be above the item's
                                    // base. It must not lie wholly behind the item on an axis. It
                                    // must be past the item's front in x or y, or start at or
                                    // above the item's top. Cells span 11 world units.
                                    if (itemBaseZ < spriteType + tileHeight && itemCenterX < tileLeft + 11 && itemCenterY < tileTop + 11
                                            && (tileLeft >= itemFrontX || tileTop >= itemFrontY || spriteType >= itemTop)) {
                                        g.setClip(itemClipX, itemClipY, itemClipWidth, itemClipHeight);
                                        drawSprite(spriteLevel, levelDrawY, drawParams);
                                    }
                                }
                            }
                        }

                        if ((alt = overlayTiles[altIndex]) < GC_TILE_BLOCKED && overlayLevels[altIndex] == level) {
                            int height = alt + 128;
                            if (spriteImageIds[height] >= 0) {
                                int spriteType = level * 11;
                                int spriteLevel = drawX + tileOffsetX[height];
                                int levelDrawY = drawY + tileOffsetY[height] - spriteType;
                                drawParams[0] = spriteImageIds[height];
                                drawParams[1] = overlayFrames[altIndex];
                                int flags = 0;
                                if ((tileFlags[height] & 64) > 0) {
                                    flags = 8192;
                                    spriteLevel += 2;
                                }

                                if ((tileFlags[height] & 128) > 0) {
                                    flags |= 16384;
                                    ++levelDrawY;
                                }

                                drawParams[2] = flags;
                                drawParams[3] = -1;
                                if (lastAnimationColor != tilePack[height]) {
                                    lastAnimationColor = tilePack[height];
                                    selectAnimation(lastAnimationColor, (byte) 0);
                                }

                                measureSprite(drawParams, spriteBounds);
                                int drawXPos = spriteLevel - spriteBounds[2];
                                int drawYPos = levelDrawY - spriteBounds[3];
                                int screenDrawXPos;
                                int screenDrawYPos;
                                if (drawXPos < viewWidth && (screenDrawXPos = drawXPos + spriteBounds[0]) > 0 && drawYPos < viewHeight
                                        && (screenDrawYPos = drawYPos + spriteBounds[1]) > 0 && itemClipX < screenDrawXPos && drawXPos < itemRight
                                        && itemClipY < screenDrawYPos && drawYPos < itemBottom) {
                                    int tileHeight = (tileFlags[height] & 15) * 11;
                                    int tileLeft = gridX * 11;
                                    int tileTop = gridY * 11;
                                    if (itemBaseZ < spriteType + tileHeight && itemCenterX < tileLeft + 11 && itemCenterY < tileTop + 11
                                            && (tileLeft >= itemFrontX || tileTop >= itemFrontY || spriteType >= itemTop)) {
                                        g.setClip(itemClipX, itemClipY, itemClipWidth, itemClipHeight);
                                        drawSprite(spriteLevel, levelDrawY, drawParams);
                                    }
                                }
                            }
                        }
                    }
                }

                ++gridX;
                --gridY;
                drawX += 44;
                floorIndex += floorRowStep;
                altIndex += altRowStep;
            }

            offsetRow = !offsetRow;
            drawY += 11;
            if (offsetRow) {
                gridX = rowStartGridX + 1;
                gridY = rowStartGridY;
                drawX = rowDrawX;
                floorIndex = rowStartFloorIndex + mapDepth;
                altIndex = rowStartAltIndex + 1;
            } else {
                gridX = rowStartGridX;
                gridY = rowStartGridY + 1;
                drawX = rowDrawX - 22;
                floorIndex = rowStartFloorIndex + mapRowStride;
                altIndex = rowStartAltIndex + mapLoadWidth;
            }
        }

    }

    // Projects a world position onto the isometric screen.
    private static void toIsoScreen(int worldX, int worldY) {
        int cellCol = worldX / 11;
        int cellRow = worldY / 11;
        int cellLeft = cellCol * 11;
        int cellTop = cellRow * 11;
        int insideX = worldX - cellLeft;
        int insideY = worldY - cellTop;
        // This is the same projection as tileToScreen with 11 world units per cell. For example,
        // world (22, 11) gives (22, 33), the same as cell (2, 1).
        screenX = (cellLeft << 1) - (cellTop << 1) + (insideX << 1) - (insideY << 1);
        screenY = cellLeft + cellTop + insideX + insideY;
    }

    // Converts a screen position to the isometric cell under it, rounding toward negative infinity.
    private static void screenToTile(int screenX, int screenY) {
        int doubledY = screenY << 1;
        cellX = (screenX + doubledY) / 44;
        // This inverts tileToScreen: cellX = (x + 2y) / 44 and cellY = (2y - x) / 44. For example,
        // (22, 33) gives cell (2, 1), matching tileToScreen(2, 1).
        cellY = (screenX - doubledY) / -44;
        // Java division truncates toward zero, so a negative sum is moved down one cell. For
        // example, (-10, 0) gives cellX -1 rather than 0.
        if (cellX <= 0 && screenX + doubledY < 0) {
            --cellX;
        }

        if (cellY <= 0 && doubledY - screenX < 0) {
            --cellY;
        }

    }

    private static void tileToScreen(int cellX, int cellY) {
        screenX = cellX * 22 - cellY * 22;
        screenY = cellX * 11 + cellY * 11;
    }

    private static void loadItemCell(int index) {
        worldToCell(posX[index], posY[index], posZ[index]);
    }

    private static void worldToCell(int worldX, int worldY, int worldZ) {
        cellX = worldX / 11;
        cellY = worldY / 11;
        cellZ = worldZ / 11;
        // Division truncates toward zero, so negative coordinates move down one cell. For example,
        // -5 gives -1.
        if (worldX < 0) {
            --cellX;
        }

        if (worldY < 0) {
            --cellY;
        }

    }


    private static void setWorldPosition(int x, int y, int z) {
        mapX = x * 11;
        mapY = y * 11;
        mapZ = z * 11;
    }

    private static void spriteToScreen(int sprite) {
        toIsoScreen(posX[sprite], posY[sprite]);
        int sx = screenX + entityOffsetX[sprite] + cameraOffsetX;
        int sy = screenY + entityOffsetY[sprite] + cameraOffsetY - posZ[sprite];
        // Sizes are stored minus 128, so adding 128 recovers the width and depth. The sum is the
        // screen position after the iso offset.
        int hA = entitySizeX[sprite] + 128;
        int hB = entitySizeY[sprite] + 128;
        int nx = sx + (hA - hB);
        int ny = sy + (hA >> 1) + (hB >> 1);
        if ((hA & 1) > 0)
            ny++;
        screenX = nx;
        screenY = ny;
    }

    private static void setTile(int tile, int x, int y, int z) {
        int index = tileIndex(x, y, z);
        tileMap[index] = (byte) (tile - 128);
        byte flags;
        if (((flags = tileFlags[tile]) & 16) == 0)
            return;
        // A tile with flag 16 is taller than one cell. The (flags & 15) - 1 cells above it get the
        // 254 filler so they block too.
        fillTilesUnlessSolid(x, y, z + 1, (flags & 15) - 1, 254);
    }

    private static void fillTiles(int x, int y, int z, int count, int value) {
        int index = tileIndex(x, y, z);
        // Clamps the run to the cell's own column. With mapDepth 8, z 6 and count 4, only 2
        // entries are written.
        int room = mapDepth - z;
        int n = count > room ? room : count;
        for (int i = index; i < index + n; i++)
            tileMap[i] = (byte) (value - 128);
    }

    private static void fillTilesUnlessSolid(int x, int y, int z, int count,
            int value) {
        int n = tileIndex(x, y, z);
        int room = mapDepth - z;
        int n9 = count > room ? room : count;
        // Only the 253-255 filler values (stored as 125-127) are overwritten; the fill stops at
        // the first real tile so it never covers solid content above.
        for (int i = n; i < n + n9; i++) {
            if (tileMap[i] < GC_TILE_BLOCKED)
                break;
            tileMap[i] = (byte) (value - 128);
        }
    }

    private static boolean inBounds(int x, int y, int z) {
        if (x >= 0 && x < mapLoadWidth) {
            if (y >= 0 && y < mapHeight) {
                if (z >= 0 && z < mapDepth)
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
        entitySpriteId[slot] = spriteImageIds[type];
        entityPack[slot] = tilePack[type];
        entityPackFrame[slot] = 0;
        entityFrames[slot] = 0;
        itemFlags[slot] = (byte) (0x10 | dir);
        // 11 world units per cell. Adding 5 reaches the cell centre, and the half-size is
        // subtracted so the box is centred. A width of 6 at x 2 gives posX 24.
        int px = x * 11 + 5;
        int py = y * 11 + 5;
        int hx = tileSizeX[type] + 128 >> 1;
        int hy = tileSizeY[type] + 128 >> 1;
        posX[slot] = (short) (px - hx);
        posY[slot] = (short) (py - hy);
        posZ[slot] = (short) (z * 11);
        entitySizeX[slot] = tileSizeX[type];
        entitySizeY[slot] = tileSizeY[type];
        entityHeight[slot] = (byte) kind;
        entityOffsetX[slot] = tileOffsetX[type];
        entityOffsetY[slot] = tileOffsetY[type];
        drawPriority[slot] = 0;
        if (solidFlag > 0)
            fillTiles(x, y, z, kind, 254);
        return slot;
    }

    /**
     * Slots 0-54 are used, and bit 0x10 of itemFlags marks one as taken. Returns -1 when all are
     * taken.
     */
    private static int findFreeSlot() {
        for (int i = 0; i < MAX_ENTITIES; i++)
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
        // The row stride is mapRowStride. splitCellIndex inverts this only while mapRowStride equals
        // mapLoadWidth * mapDepth.
        return y * mapRowStride + x * mapDepth + z;
    }

    /**
     * Example with mapLoadWidth 10 and mapDepth 4: index 47 gives z 3, row 11, x 1 and y 1, and
     * tileIndex(1, 1, 3) is 47 again.
     */
    private static void splitCellIndex(int index) {
        cellZ = index % mapDepth;
        int row;
        cellX = (row = index / mapDepth) % mapLoadWidth;
        cellY = row / mapLoadWidth;
    }

    private static boolean isBlocked(int x, int y, int z) {
        if (x >= 0 && y >= 0 && z >= 0) {
            if (x < mapLoadWidth && y < mapHeight) {
                // A z above the map is tested against the top layer. Negative z, and x or y
                // outside the map, count as blocked.
                if (z >= mapDepth)
                    z = mapDepth - 1;
                byte value;
                int n = tileIndex(x, y, z);
                // Stored values are tile number minus 128. Stored 125 and 126 (tiles 253 and 254)
                // are solid fillers, and 127 (tile 255) is empty and is never looked up in
                // tileFlags. Any other tile is solid when flag 16 is set.
                if ((value = tileMap[n]) == 126 || value == 125)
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
            if (x < mapLoadWidth && y < mapHeight && z < mapDepth) {
                return tileMap[tileIndex(x, y, z)] + 128;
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
        // entityHeight whole cells.
        int ex = sx + entitySizeX[sprite] + 127;
        int ey = sy + entitySizeY[sprite] + 127;
        int ez = sz + entityHeight[sprite] * 11 - 1;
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
        int hA = entitySizeX[sprite] + 128;
        int hB = entitySizeY[sprite] + 128;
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
        slotHandle = new short[count];
        slotSequence = new byte[count];
        slotFrame = new byte[count];
        slotFacing = new byte[count];
        slotDuration = new byte[count];
        slotTimer = new byte[count];
        slotLooping = new boolean[count];
        for (int i = 0; i < count; i++)
            slotHandle[i] = -1;
    }

    private static void clearSlots() {
        for (int i = 0; i < slotHandle.length; i++)
            slotHandle[i] = -1;
    }

    private static int allocSlot(int handle) {
        for (int i = 0; i < slotHandle.length; i++) {
            if (slotHandle[i] == -1) {
                slotHandle[i] = (short) handle;
                slotSequence[i] = -1;
                slotFrame[i] = 0;
                slotFacing[i] = 0;
                slotDuration[i] = 0;
                slotTimer[i] = 0;
                slotLooping[i] = false;
                return i;
            }
        }
        return -1;
    }

    private static void freeSlot(int slot) {
        slotHandle[slot] = -1;
    }

    private static void initSlot(int slot, int seq, int dir, int duration,
            boolean looping) {
        slotSequence[slot] = (byte) seq;
        slotFrame[slot] = 0;
        slotFacing[slot] = (byte) dir;
        slotDuration[slot] = (byte) duration;
        slotTimer[slot] = (byte) duration;
        slotLooping[slot] = looping;
        applySlot(slot);
    }

    private static void advanceSlot(int slot) {
        if (slotSequence[slot] < 0)
            return;
        byte frame = slotFrame[slot];
        byte seq = slotSequence[slot];
        byte attack = slotDuration[slot];
        int timer;
        if ((timer = slotTimer[slot]) > 0)
            timer--;
        // A duration of 0 never advances. With duration 3, the frame changes on every third call.
        // A non-looping slot stops with slotSequence -1 after its last frame, leaving that frame on
        // the entity.
        if (timer <= 0 && attack > 0) {
            int nextFrame;
            if ((nextFrame = (frame + 1) % countSequenceFrames(seq)) == 0
                    && !slotLooping[slot])
                slotSequence[slot] = -1;
            else {
                slotTimer[slot] = slotDuration[slot];
                slotFrame[slot] = (byte) nextFrame;
                applySlot(slot);
            }
            return;
        }
        slotTimer[slot] = (byte) timer;
        slotFrame[slot] = frame;
        applySlot(slot);
    }

    private static int getSlotFacing(int slot) {
        return slotFacing[slot];
    }

    private static void setSlotFacing(int slot, int facing) {
        slotFacing[slot] = (byte) facing;
    }

    private static void setDuration(int slot, int duration) {
        slotDuration[slot] = (byte) duration;
        slotTimer[slot] = (byte) duration;
    }

    private static boolean isAnimating(int slot) {
        if (slotSequence[slot] < 0)
            return false;
        if (slotDuration[slot] == 0)
            return false;
        return true;
    }

    private static int getSequenceStep(int slot) {
        if (slotSequence[slot] < 0)
            return -1;
        return slotFrame[slot];
    }

    private static void setSequenceStep(int slot, int step) {
        byte seq;
        if ((seq = slotSequence[slot]) < 0)
            return;
        // The modulo divides by the frame count, so the sequence must hold at least one frame.
        slotFrame[slot] = (byte) (step % countSequenceFrames(seq));
    }

    private static void setSequence(int slot, int seq) {
        slotSequence[slot] = (byte) seq;
        slotFrame[slot] = 0;
        slotTimer[slot] = slotDuration[slot];
    }

    private static int getSlotHandle(int slot) {
        return slotHandle[slot];
    }

    /**
     * Columns 0-3 of a five-short entry select the sprite image. Column 4 is the frame list
     * offset.
     */
    private static void applySlot(int slot) {
        int offset = slotSequence[slot] * 5;
        short anim = animTable[offset + slotFacing[slot]];
        short handle = slotHandle[slot];
        entitySpriteId[handle] = spriteImageIds[anim];
        setEntityMirrored(handle, isTileMirrored(anim));
        setEntitySizeX(handle, getTileSizeX(anim));
        setEntitySizeY(handle, getTileSizeY(anim));
        entityFrames[handle] = animFrames[animTable[offset + 4]
                + slotFrame[slot]];
    }

    private static void advanceAllSlots() {
        for (int i = 0; i < slotHandle.length; i++) {
            if (slotHandle[i] != -1)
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
        transitionCount = 0;
        transitionMode = 1;
    }

    private static void beginFadeOut() {
        transitionCount = transitionTotal;
        transitionMode = 2;
    }

    /**
     * transitionMode is 0 when idle, 1 when counting up to transitionTotal and 2 when counting down to 0.
     * The count moves transitionStep per call and is clamped. Returns false once finished.
     */
    private static boolean stepFade() {
        if (transitionMode == 0)
            return false;
        if (transitionMode == 1) {
            if (transitionCount == transitionTotal) {
                transitionMode = 0;
                return false;
            }
            transitionCount += transitionStep;
            if (transitionCount > transitionTotal)
                transitionCount = transitionTotal;
        } else {
            if (transitionCount == 0) {
                transitionMode = 0;
                return false;
            }
            transitionCount -= transitionStep;
            if (transitionCount < 0)
                transitionCount = 0;
        }
        return true;
    }

    // Number of squares in the spiral needed to cover the 176x208 screen.
    private static void initTransition(int step, int size) {
        transitionCellSize = size;
        int cellsWide = 1 + 176 / size;
        int cellsHigh = 1 + 208 / size;
        int half;
        // The spiral is a square of side 2 * half + 1, holding 1 + 4 * half * (half + 1) squares.
        // Size 16 gives 12 by 14 cells, so half is 7 and 225 squares.
        transitionTotal = 1
                + (((half = (cellsWide > cellsHigh ? cellsWide : cellsHigh) >> 1) + 1) * half << 2);
        transitionStep = step;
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
        if (transitionMode == 0)
            return;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0, 0, 0);
        int x = 88 - (transitionCellSize >> 1);
        int y = 104 - (transitionCellSize >> 1);
        int stepX = transitionCellSize;
        int stepY = 0;
        int stepHold = 0;
        int runLen = 1;
        // Ring k adds 8k squares with sides 2k long. After a rightward run, the position steps
        // diagonally out to start the next ring.
        for (int i = 0; i < transitionCount; i++) {
            graphics.fillRect(x, y, transitionCellSize, transitionCellSize);
            if (--runLen == 0) {
                if (stepX > 0) {
                    stepHold += 2;
                    stepX = 0;
                    stepY = -transitionCellSize;
                    x += transitionCellSize;
                    y += transitionCellSize;
                } else if (stepX < 0) {
                    stepX = 0;
                    stepY = transitionCellSize;
                } else if (stepY > 0) {
                    stepX = transitionCellSize;
                    stepY = 0;
                } else {
                    stepX = -transitionCellSize;
                    stepY = 0;
                }
                runLen = stepHold;
            }
            x += stepX;
            y += stepY;
        }
    }

    private static void initGame() {
        textShiftDown = false;
        menuBaseY = 188;
        progressBarY = 178;
        scoreSharing = new ScoreSharing();
        drawParams = new int[24];
        initEntities();
        setFillColor(32, 96, 160);
        // Must run before any slot call, and only once, because it converts the static
        // animSpeedTable in place.
        initSpriteTables(55, animSpeedTable, animFrameTable);
        setAuxOffset(2);
        setHorizonY(44);
        allocBuffers();
        patchTileTables();
        loadTextData(1);
        loadSprite(2, (byte) 0);
        loadSprite(2, (byte) 3);
        // 8 squares per update over 225 squares takes 29 updates.
        initTransition(8, 16);
        keyHistory = new int[4];
        titleImage = loadImage(3);
        splashTimer = 0;
        gameState = 22;
    }

    /**
     * The layout is byte 0 marker, byte 1 lastOpenNode, bytes 3-6 startCell low byte first, byte 7 the
     * endingSeen flag, and then gold taken/total pairs from byte 8. saveData needs 8 + 2 * levelGoldTaken.length
     * bytes. Byte 2 is not touched here.
     */
    private static void loadState() {
        lastOpenNode = saveData[1];
        // The & 255 masks stop each signed byte from sign-extending into the higher bytes.
        startCell = (saveData[3] & 255) + ((saveData[4] & 255) << 8)
                + ((saveData[5] & 255) << 16) + ((saveData[6] & 255) << 24);
        endingSeen = saveData[7] != 0;
        for (int i = 0; i < levelGoldTaken.length; i++) {
            levelGoldTaken[i] = saveData[(i << 1) + 8];
            levelGoldTotal[i] = saveData[(i << 1) + 9];
        }
    }

    private static void saveState() {
        saveData[0] = 1;
        saveData[1] = lastOpenNode;
        // startCell of 300 is stored as 44, 1, 0, 0.
        saveData[3] = (byte) (startCell & 255);
        saveData[4] = (byte) (startCell >> 8 & 255);
        saveData[5] = (byte) (startCell >> 16 & 255);
        saveData[6] = (byte) (startCell >> 24 & 255);
        saveData[7] = (byte) (endingSeen ? 1 : 0);
        for (int i = 0; i < levelGoldTaken.length; i++) {
            saveData[(i << 1) + 8] = levelGoldTaken[i];
            saveData[(i << 1) + 9] = levelGoldTotal[i];
        }
    }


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
            lastOpenNode = 19;
            setKeysEnabled(true);
            gameState = 1;
        }
    }

    private static boolean matchesCheatCode(int k1, int k2, int k3, int k4) {
        if (keyHistory[0] == k1
            && keyHistory[1] == k2
            && keyHistory[2] == k3
            && keyHistory[3] == k4) {
            return true;
        }
        return false;
    }

    private static void updateState() {
        switch (gameState) {
            case 0:
                handleMenuKey();
                return;
            case 1:
                if ( keyCode == RIGHT_BUTTON ||  keyCode == LEFT_BUTTON) {
                    // This reduces to one rule: the menu opens unless a mover is set and sleeperMode
                    // is SLEEPER_CLEARED (7). Clearing a board sets sleeperMode to 7.
                    if (currentMover < 0 || (currentMover >= 0 && sleeperMode != SLEEPER_CLEARED)) {
                        openMenu();
                    }
                }
                // Key 11 toggles fast mode only on a board other than 0.
                if (keyCode == 11 && currentMapId > 0) {
                    setFastMode(!fastMode);
                }
                // gameState is checked again because openMenu or the branches above may have left
                // state 1 during this call. The game update must not run in that case.
                if (gameState == 1) {
                    if (boardCleared && keyCode != 15) {
                        targetNode =  -1;
                        startFadeIn();
                        gameState = 15;
                    }
                }
                // While messageFrom is set, the whole game update is frozen. Only a key whose state
                // is 1 clears it.
                if ( (messageFrom >= 0)) {
                    if (keyCode != 15) {
                        if (getKeyState(keyCode) == 1) {
                            clearMessage();
                        }
                    }
                    return;
                }
                if (gameState == 1) {

                    updatePhase();
                    updateSleepwalker();
                    updateDropMarker();

                    refreshSwitches();
                    updateGold();
                    updateBlocks();
                    updatePressurePlates();

                    updateSpikes();
                    updateMovers();
                    updateExplosions();
                    advanceAllSlots();
                    return;
                }
                break;
            case 2:
                int[] shiftpair={0,0};

                // panProgress grows by panSpeed each frame and is passed to traceLine together
                // with both end points. The branch below runs on the first frame it reaches
                // panLength.
                panProgress+=panSpeed;
                traceLine(shiftpair, panFromX, panFromY,
                    moverScreenX, moverScreenY, panProgress
                );
                setViewport( shiftpair[0], shiftpair[1] );
                if ( (panProgress >= panLength) ) {
                    if ( !  (sleeperLost) ) {
                        playSound(5, true);

                        // A new board is unlocked only when the cleared board is the highest one
                        // open, that is when currentMapId equals lastOpenNode + 1. The guard caps lastOpenNode
                        // at 19, the same value the key sequence sets. Example: with lastOpenNode 4,
                        // clearing board 5 gives lastOpenNode 5, while replaying board 3 leaves it at
                        // 4.
                        if (lastOpenNode <= 18 && currentMapId == lastOpenNode + 1) {
                            lastOpenNode++;
                        }
                        // The index is currentMapId - 1, so this branch needs currentMapId of at least
                        // 1.
                        levelGoldTaken[currentMapId - 1] = goldTaken;
                        // Clearing board 20 sets endingDue once, and endingSeen stops a replay from
                        // setting it again. State 15 later checks endingDue and goes to state 18
                        // instead of loading a scene.
                        if (currentMapId == 20 && !endingSeen) {
                            endingDue = true;
                            endingSeen = true;
                        }
                        saveState();
                        setFastMode(false);

                        initSlot(sleeperSlot, 11,  getSlotFacing(sleeperSlot),
                            5, true);

                        sleeperCounter = 20;
                        sleeperMode = SLEEPER_CLEARED;
                        gameState = 1;
                    } else {
                        toIsoScreen(posX[currentMover], posY[currentMover]);
                        sleeperDeathX = screenX + entityOffsetX[currentMover]+ cameraOffsetX;
                        sleeperDeathY = screenY+ entityOffsetY[currentMover] - posZ[currentMover]+ cameraOffsetY;

                        // deathReason 1 waits in state 4 for 7 frames before its animation starts.
                        // Any other reason starts the state 3 animation at once.
                        if (deathReason == 1) {
                            loadItemCell(currentMover);
                            tileToScreen(cellX, cellY);

                            drownFlipped = isEntityMirrored(currentMover);
                            drownAnim = entitySpriteId[currentMover];
                            drownFrame = entityFrames[currentMover];
                            ghostX = screenX+ cameraOffsetX;
                            ghostY = screenY+ cameraOffsetY - (cellZ - 1) * 11;
                            deathTimer = 7;
                            gameState = 4;
                        } else {
                            playSound(4, true);

                            ghostX = sleeperDeathX;
                            ghostY = sleeperDeathY;
                            startSequence(43, 0,
                                !isEntityMirrored(currentMover), jumpFrames, jumpOffsets, jumpOverlays,  2);
                            gameState = 3;
                        }

                    }
                }
                return;
            case 3:
                // When the animation ends, state 5 waits 45 frames and then reloads the board into
                // state 17.
                if (!     advanceSequence() ) {
                    deathTimer = 45;
                    gameState = 5;
                    return;
                }
                break;
            case 4:
                if (deathTimer <= 0) {
                    playSound(6, true);

                    startSequence(35, 0,  false, drownFrames, drownOffsets, drownOverlays, 3);
                    gameState = 3;
                    return;
                } else {
                    deathTimer--;
                }
                return;
            case 5:
                deathTimer--;
                if (deathTimer <= 0) {

                    loadBoard(currentMapId);
                    setKeysEnabled(true);
                    gameState = 17;
                    return;
                }
                break;
            case 6:
                recordKeyHistory();
                // With currentMapId 0 only entries 0, 3 and 4 are offered. DOWN cycles 0, 3, 4 and
                // UP cycles the reverse. drawGameMenu draws these entries as rows 0, 1 and 2.
                if (keyCode == DOWN) {
                    if (currentMapId == 0) {
                        if (menuSelection == 0) {
                            menuSelection = 3;
                        } else if (menuSelection == 3) {
                            menuSelection = 4;
                        } else {
                            menuSelection = 0;
                        }
                    } else {
                        menuSelection = (menuSelection + 1) % menuLabels.length;
                    }
                    ready = true;
                } else if (keyCode == UP) {
                    if (currentMapId == 0) {
                        if (menuSelection == 0) {
                            menuSelection = 4;
                        } else if (menuSelection == 3) {
                            menuSelection = 0;
                        } else {
                            menuSelection = 3;
                        }
                    } else if (menuSelection == 0) {
                        menuSelection = menuLabels.length - 1;
                    } else {
                        menuSelection--;
                    }
                    ready = true;
                } else if (menuSelection == 3 && (keyCode == LEFT || keyCode == RIGHT
                    || keyCode == FIRE)) {
                    ready = true;
                    soundOn = !soundOn;
                    if (soundOn) {
                        // The label code of entry 3 follows soundOn. openMenu sets the same
                        // pair of codes, so the label is already right when the menu opens.
                        menuLabels[3] = 30;
                    } else {
                        menuLabels[3] = 39;
                    }
                } else if (keyCode == FIRE
                    || keyCode == LEFT_BUTTON){
                    switch (menuSelection) {
                        case 0:
                            setKeysEnabled(true);
                            gameState = menuReturnState;
                            break;
                        case 1:
                            setKeysEnabled(true);
                            // State 15 renders targetNode + 1. So currentMapId - 1 reloads the
                            // current board, and the -1 of entry 2 loads scene 0.
                            targetNode = currentMapId - 1;
                            startFadeIn();
                            gameState = 15;
                            break;
                        case 2:
                            setKeysEnabled(true);
                            targetNode =  -1;
                            startFadeIn();
                            gameState = 15;
                            break;
                        case 4:

                            resetToTitle();
                            break;
                    }
                }
                return;
            case 8:
                loadGameStep();
                return;
            case 9:
                loadStep = 0;
                gameState = 8;
                return;
            case 10:
                handleSettingsKey();
                return;
            case 11:
                splashTimer++;
                if ((splashTimer > 45  || keyCode != 15) ) {
                    // The old image is dropped and collected before the next one loads, so only
                    // one full-screen image is held at a time. The splash order is 22, 11, 12,
                    // then 10. Each screen stays until the timer passes 45 frames or any key
                    // arrives.
                    titleImage = null;

                    System.gc();
                    titleImage = loadImage(5);
                    splashTimer = 0;
                    gameState = 12;
                    return;
                }
                break;
            case 12:
                splashTimer++;
                if ((splashTimer > 45  || keyCode != 15) ) {
                    titleImage = null;

                    System.gc();
                    titleImage = loadImage(6);

                    loadSprite(1, (byte) -1);
                    gameState = 10;
                    return;
                }
                break;
            case 13:
                // renderScreen writes helpTextFits from drawWrappedText, and while it is false DOWN moves
                // to the next page.
                if (keyCode == DOWN) {
                    if (!  (helpTextFits) ) {
                        ready = true;
                        dialogCursor++;
                        return;
                    }
                } else if (keyCode == UP) {
                    if (dialogCursor > 0) {
                        ready = true;
                        dialogCursor--;
                        return;
                    }
                } else if (keyCode == FIRE || keyCode == LEFT_BUTTON) {
                    gameState = 0;
                }
                break;
            case 15:
                if (!updateFade()) {
                    // endingDue is cleared here, so state 18 follows only the one fade after board
                    // 20 was cleared.
                    if (endingDue) {
                        if (soundOn) {
                            playMusic(0);
                        }
                        setKeysEnabled(false);
                        gameState = 18;
                        endingDue = false;
                        return;
                    }
                    if (targetNode ==  -1) {
                        loadBoard(0);
                    } else {
                        loadBoard(targetNode + 1);
                    }
                    startFadeOut();
                    gameState = 16;
                    return;
                }
                break;
            case 16:
                if (!updateFade()) {
                    if (currentMapId == 0) {
                        setKeysEnabled(true);
                        gameState = 1;
                        return;
                    } else {
                        setKeysEnabled(true);
                        playSound(11, true);
                        idleCounter = 0;
                        gameState = 17;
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
                updateSleepwalker();
                updateGold();
                updateSpikes();
                updateMovers();
                advanceAllSlots();

                int shift = 8;
                // Each key pans the aim by 8 pixels within mapMinX..mapMaxX and
                // mapMinY..mapMaxY. The limit is checked before the step, so a limit can be passed
                // by less than 8.
                if ( (keyCode == LEFT) && (cameraAimX > mapMinX)) {
                    cameraAimX -= shift;
                } else if ( (keyCode == RIGHT) && (cameraAimX < mapMaxX)) {
                    cameraAimX += shift;
                }else if ( (keyCode == UP) && (cameraAimY > mapMinY)) {
                    cameraAimY -= shift;
                } else if ( (keyCode == DOWN) && (cameraAimY < mapMaxY)) {
                    cameraAimY += shift;
                } else if ( (keyCode == FIRE)) {
                    toIsoScreen(posX[activeIndex], posY[activeIndex]);
                    cameraPosX = cameraAimX = screenX;
                    cameraPosY = cameraAimY = screenY - posZ[activeIndex];
                    setViewport( cameraAimX, cameraAimY );
                    sleeperCounter = 0;
                    gameState = 1;
                }

                updateCamera();

                if ( keyCode == RIGHT_BUTTON || keyCode == LEFT_BUTTON) {
                    if ((currentMover < 0 || (currentMover >= 0 && sleeperMode != SLEEPER_CLEARED))) {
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
                // DOWN and UP page through the text, LEFT_BUTTON or FIRE starts the share, and
                // RIGHT_BUTTON leaves without sharing.
                if (keyCode == DOWN) {
                    if (shareTextFits == false) {
                        ready = true;
                        dialogIndex++;
                        return;
                    }
                } else if (keyCode == UP) {
                    if (dialogIndex > 0) {
                        ready = true;
                        dialogIndex--;
                        return;
                    }
                } else if (keyCode == LEFT_BUTTON || keyCode == FIRE) {
                    gameState = 0;
                    scoreSharing.startShare(midlet);
                    return;
                } else if (keyCode == RIGHT_BUTTON) {
                    gameState = 0;
                    return;
                }
                break;
            case 22:
                splashTimer++;
                if ((splashTimer > 45  || keyCode != 15) ) {
                    titleImage = null;

                    System.gc();
                    titleImage = loadImage(4);
                    splashTimer = 0;
                    gameState = 11;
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
        backgroundImage = null;
        setBackground(null);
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
        titleSelection = 0;
        if (soundOn) {
            playMusic(0);
        }
        gameState = 0;
    }

    private static void renderScreen(Graphics graphics) {
        switch (gameState) {
            case 0:
                graphics.setColor(0x000000);
                // The screen is 176 by 208, and images are centred on (88, 104).
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(titleImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                drawTitleMenu();
                return;
            case 17:
                render(graphics);
                if (currentMover >= 0) {
                    if (sleeperMode == 8) {
                        drawSleepwalkerSequence();
                    }
                }
                paintLookAroundPanel(graphics);
                return;
            case 2:
            case 1:
                render(graphics);
                if (currentMover >= 0) {
                    if (sleeperMode == 8) {
                        drawSleepwalkerSequence();
                    }
                }
                if (currentMapId == 0) {
                    drawLevelInfo(graphics);
                    paintMessage(graphics);
                    return;
                }
                // drawLevelStats is given currentMapId - 1, the same zero-based index used for
                // levelGoldTaken.
                if (boardCleared) {
                    drawLevelStats(graphics, currentMapId - 1);
                }
                if (sleeperMode != SLEEPER_CLEARED) {
                    drawRouteMap(graphics);
                }
                // State 2 shares this drawing with state 1 but never calls paintFastModeBorder.
                if (gameState == 1) {
                    paintFastModeBorder(graphics);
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
                if (gameState == 4) {
                    drawParams[0] = drownAnim;
                    drawParams[1] = drownFrame;
                    // Bit 13 of the third parameter is set only when drownFlipped is true.
                    drawParams[2] = drownFlipped ? (1 << 13) : (0);
                    drawParams[3] = -1;

                    selectAnimation(0, (byte) 0);
                    drawSprite(sleeperDeathX, sleeperDeathY, drawParams);
                }
                // With deathReason 1, states 4 and 5 draw only the sprites and skip drawFrame.
                if ((gameState == 5
                    || gameState == 4) && deathReason == 1) {
                    break;
                }
                drawSequence(ghostX, ghostY);
                return;
            case 6:
                drawGameMenu(graphics);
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
                    drawSoundQuestion(graphics, 0, soundOn);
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
                    graphics.setColor(0x000000);
                    graphics.fillRect(10, 4, 156, 200);
                    int frameWdith = frameWidth(7, 0);
                    int frameHeight = frameHeight(7, 0);
                    setTextStyle((byte) 2, (byte) 3);

                    helpTextFits = 
                        drawWrappedText(20, 14, 136,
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
                    if (! (helpTextFits)) {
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

    private static void togglePause( byte shown) {
        if (shown == 0) {
            // Music is stopped on pause and restarted on resume only for states 0, 13, 14 and 18.
            if (gameState == 0 || gameState == 13  || gameState == 14 || gameState == 18) {
                stopMusic(0);
            }
            pausedState = gameState;
            gameState = 19;
        } else if (pausedState == 19) {
        } else {
            ready = true;
            gameState = pausedState;
            if (gameState == 0 || gameState == 13 || gameState == 14
                || gameState == 18) {
                if (soundOn) {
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
                soundOn = !soundOn;
                ready = true;
                break;
            case FIRE:
                gameState = 0;
                if (soundOn) {
                    playMusic(0);
                }
                break;
            case LEFT_BUTTON:
                soundOn = true;
                playMusic(0);
                gameState = 0;
                break;
            case RIGHT_BUTTON:
                soundOn = false;
                gameState = 0;
                break;
        }

        // Every way back to state 0 restarts the menu at its first item.
        if (gameState == 0) {
            selectAnimation(1, (byte) 0);
            titleSelection = 0;
        }
    }

    private static void openMenu() {
        clearMessage();
        setKeysEnabled(false);
        // Clearing the history means the whole key sequence must be typed while this menu is open.
        keyHistoryCount = 0;
        menuSelection = 0;
        ready = true;
        // menuReturnState keeps the state the menu was opened from, and menu entry 0 returns to it.
        menuReturnState = gameState;
        if (soundOn) {
            menuLabels[3] = 30;
        } else {
            menuLabels[3] = 39;
        }
        gameState = 6;
    }

    private static final void handleMenuKey() {
        switch (keyCode) {
            case UP:
            case DOWN:
                // UP and DOWN do nothing except on the audio entry (type 11), where they toggle
                // sound.
                if (itemTypes[titleSelection] == 11) {
                    soundOn = !soundOn;

                    if (soundOn) {
                        playMusic(0);
                    } else {
                        stopMusic(0);
                    }
                }
                break;
            case LEFT:
                titleSelection--;
                if (titleSelection < 0) {
                    titleSelection = itemTypes.length - 1;
                }
                // Entries of type 1 and type 3 are stepped over while their flag reads false. The
                // two checks run in opposite order for each direction, so a type 3 entry directly
                // followed by a type 1 entry can both be skipped in either direction.
                if (itemTypes[titleSelection] == 1 && ScoreSharing.readShareFlag(midlet) == false) {
                    titleSelection--;
                }
                if (itemTypes[titleSelection] == 3 && ScoreSharing.readSendFlag(midlet) == false) {
                    titleSelection--;
                    break;
                }
                break;
            case RIGHT:
                titleSelection++;
                if (titleSelection > itemTypes.length - 1) {
                    titleSelection = 0;
                }
                if (itemTypes[titleSelection] == 3 && ScoreSharing.readSendFlag(midlet) == false) {
                    titleSelection++;
                }
                if (itemTypes[titleSelection] == 1 && ScoreSharing.readShareFlag(midlet) == false) {
                    titleSelection++;
                }
                break;
            case FIRE:
            case LEFT_BUTTON:
            case RIGHT_BUTTON:

                switch (itemTypes[titleSelection]) {
                    case 0:
                        dialogCursor = 0;
                        helpTextFits = false;
                        ready = true;
                        gameState = 13;
                        break;
                    case 1:
                        dialogIndex = 0;
                        shareTextFits = false;
                        leftLabelCode = 114;
                        rightLabelCode = 117;
                        shareTextStart = 43;
                        shareTextEnd = 112;
                        gameState = 20;
                        ready = true;
                        break;
                    case 2:
                        gameState = 9;
                        break;
                    case 3:
                        scoreSharing.launchUrl(midlet);
                        break;
                    case 9:
                        threadAlive = false;
                        break;
                    case 11:
                        soundOn = !soundOn;

                        if (soundOn) {
                            playMusic(0);
                        } else {
                            stopMusic(0);
                        }
                        break;
                }
                break;
        }
    }

    private static final void drawTitleMenu() {
        int[] filmParams = {
              itemTypes[titleSelection],
               0, 0  };
        drawSprite(88, menuBaseY, filmParams);
        filmParams[0] = 6;

        drawSprite(130, menuBaseY - 9, filmParams);
        filmParams[0] = 5;

        drawSprite(46, menuBaseY - 9, filmParams);
        if (itemTypes[titleSelection] == 11) {
            filmParams[0] = soundOn ? 10 : 8;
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
        shareTextFits = drawWrappedText(7,
                 7, width,
            y1,
                 shareTextStart,
            shareTextEnd, dialogIndex);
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
        if (! (shareTextFits)) {
            drawParams[0] = 4;

            drawSprite(88,
                     (y1 + 20),
                drawParams);
        }
        setTextStyle((byte) 2, (byte) 0);
        graphics.setColor(128, 128, 128);
        // The bottom bar is lineHeight + 2 high. The label for leftLabelCode is aligned left, and
        // the one for rightLabelCode is aligned right using its measured width.
        graphics.fillRect(0, 208 - lineHeight - 2, 176, 208);
        drawTextData(0,  (208 - lineHeight), leftLabelCode);

        drawTextData(176 - measureLine(rightLabelCode),
            208 - lineHeight,
             rightLabelCode);
        ready = false;
    }

    private static void drawSoundQuestion(Graphics graphics, int index,
         boolean soundOn) {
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

        // The option drawn second gets text style 3. soundOn decides whether that is the left
        // label (36) or the right one (40).
        if (soundOn) {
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

    private static void drawGameMenu(Graphics graphics) {
        if (! (ready)) {
            return;
        }
        // The panel is at least 92 pixels wide. Each row takes lineHeight + 2, plus one extra
        // line. Example: with lineHeight 10 and five entries, height is 70 and y_temp is (208 - 70
        // + 10) >> 1 = 74.
        int width = Math.max(92, maxLineWidth(menuLabels));
        int height = (menuLabels.length * (lineHeight + 2))
                     + lineHeight;

        if (currentMapId == 0) {
            height =  ( (lineHeight + 2) * 3) + lineHeight;
        }
        int y_temp = (208
                                    - height +
            lineHeight) >> 1;
        if (currentMapId == 0) {
            drawPanel(graphics, width, y_temp, 3);
        } else {
            drawPanel(graphics, width, y_temp, 5);
        }
        // stuck is the row of the selected entry. In the short menu, entries 3 and 4 are shown on
        // rows 1 and 2.
        int stuck = menuSelection;
        if (currentMapId == 0) {
            if (menuSelection == 3) {
                stuck = 1;
            } else if (menuSelection == 4) {
                stuck = 2;
            }
        }
        // The selected entry is drawn first in style 1. The loop skips it and draws the others in
        // style 2.
        setTextStyle((byte) 2, (byte) 1);
        drawTextData((176 -

                           measureLine(menuLabels[menuSelection]))
              >> 1,
            y_temp +
                (lineHeight + 2) * stuck,
            menuLabels[menuSelection]);
        setTextStyle((byte) 2, (byte) 2);
        for (int idx = 0; idx < menuLabels.length; idx++) {
            if (idx == menuSelection) {
                continue;
            }
            int reindex = idx;
            if (currentMapId == 0) {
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

                               measureLine(menuLabels[idx]))
                  >> 1,
                                              y_temp +
                    (lineHeight + 2) * reindex,
                menuLabels[idx]);
        }
        ready = false;
    }


    /**
     * Loads the stage in steps, one per call, so drawProgressBar can be shown in between.
     * loadStep stays at 4 once gameState is set.
     */
    private static void loadGameStep() {
        switch (loadStep) {
            case 0: {
                stopMusic(0);
                clearTextData();
                loadTextData(2);
                ++loadStep;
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
                ++loadStep;
                return;
            }
            case 2: {
                loadSprite(2, (byte)2);
                loadSprite(2, (byte)1);
                backgroundImage = GameCanvas.loadImage(7);
                GameCanvas.setBackground(backgroundImage);
                GameCanvas.setKeysEnabled(true);
                ++loadStep;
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
                GameCanvas.loadBoard(0);
                ++loadStep;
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
        graphics.fillRect(42, progressBarY + 2, 0x5C, 4);
        graphics.setColor(128, 0, 0);
        graphics.drawRect(41, progressBarY + 1, 0x5D, 5);
        graphics.drawRect(40, progressBarY, 0x5F, 7);
        graphics.setColor(255, 0, 0);
        // Fill grows 23 pixels per step; at step 4 it is 92 wide, the full 0x5C inner width.
        graphics.fillRect(42, progressBarY + 2, 23 * loadStep, 4);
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
        selectAnimation(seqSheet, (byte) 0);
        if (seqOffsets != null) {
            drawSprite(x, y + seqOffsets[frame], drawParams);
            return;
        }
        drawSprite(x, y, drawParams);
    }

    /**
     * These sizes are the hard capacities: 22 pieces and trapdoors, 6 explosions and spikes, 5
     * plates and switches, 27 gold, 2 movers, 20 path nodes and level entries.
     */
    private static void allocBuffers() {
        visitedMap = new byte[64];
        pathNodes = new int[20];
        levelGoldTaken = new byte[20];
        levelGoldTotal = new byte[20];
        blockEntity = new byte[22];
        blockType = new byte[22];
        blockState = new byte[22];
        blockDistance = new byte[22];
        blockDirection = new byte[22];
        blockTimer = new byte[22];
        blockLeader = new byte[22];
        blockFuse = new byte[22];
        explosionEntity = new byte[6];
        explosionTicks = new byte[6];
        spikeEntity = new byte[6];
        spikeTimer = new byte[6];
        spikeFrame = new byte[6];
        spikeState = new byte[6];
        spikeCoverBlock = new byte[6];
        spikeCoverTimer = new byte[6];
        spikeChannel = new byte[6];
        plateEntity = new byte[5];
        plateType = new byte[5];
        plateChannel = new byte[5];
        goldEntity = new byte[27];
        moverAnimator = new byte[2];
        moverTrack = new byte[2];
        moverState = new byte[2];
        moverStepsLeft = new byte[2];
        switchEntity = new byte[5];
        switchType = new byte[5];
        switchAnimator = new byte[5];
        switchChannel = new byte[5];
        trapdoorEntity = new byte[22];
        trapdoorMode = new byte[22];
        trapdoorChannel = new byte[22];
    }

    private static void patchTileTables() {
        tileOffsetY[17] = -11;
        tileOffsetY[43] = -11;
        // Only the high nibble of tile flag 43 is kept; its low nibble is set to 2.
        tileFlags[43] = (byte)((tileFlags[43] & 0xF0) + 2);
        tileOffsetY[18] = -11;
        tileOffsetY[19] = -11;
        tileSizeX[2] = -127;
        tileSizeY[2] = -127;
        tileSizeX[0] = -127;
        tileSizeY[0] = -127;
        tileSizeX[1] = -127;
        tileSizeY[1] = -127;
        tileSizeX[3] = -127;
        tileSizeY[3] = -127;
        tileSizeX[6] = -127;
        tileSizeY[6] = -127;
        tileSizeX[4] = -127;
        tileSizeY[4] = -127;
        tileSizeX[5] = -127;
        tileSizeY[5] = -127;
        tileSizeX[7] = -127;
        tileSizeY[7] = -127;
        tileSizeX[92] = -127;
        tileSizeY[92] = -127;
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
                GameCanvas.addBlock(index, opcode);
                return;
            }
            case 73: {
                GameCanvas.addGold(index);
                return;
            }
        }
    }

    /**
     * Fills drawParams only for kinds 12, 14, 17 and 37. For any other kind drawParams keeps
     * whatever the previous call left in it.
     */
    private static void buildDrawParams(int index) {
        int slot;
        short kind;
        switch (kind = entitySpriteId[index]) {
            case 12: 
            case 14: {
                drawParams[0] = kind;
                drawParams[1] = entityFrames[index];
                drawParams[2] = GameCanvas.getFlipFlags(index);
                drawParams[3] = 0;
                // The overlay frame cycles 0, 1, 2 with crashTimer.
                drawParams[4] = crashTimer % 3;
                drawParams[5] = 0;
                return;
            }
            case 17: {
                slot = 0;
                // The fire entry is found by a linear search, so the entity must already be
                // registered in spikeEntity.
                while (slot < spikeCount && index != spikeEntity[slot]) {
                    ++slot;
                }
                drawParams[0] = 17;
                drawParams[2] = 0;
                // States 4 and up draw frame 0 with overlay state - 4. This writes into the frame
                // data of the current animation, so every later draw of kind 17 sees the change.
                if (spikeFrame[slot] >= 4) {
                    int offset = frameDataOffset(kind, 0, 0);
                    animations[currentAnimation].linkTable[offset + 1] = -50;
                    drawParams[1] = 0;
                    drawParams[3] = 0;
                    drawParams[4] = spikeFrame[slot] - 4;
                    drawParams[5] = 0;
                } else {
                    drawParams[1] = spikeFrame[slot];
                    drawParams[3] = -1;
                }
                return;
            }
            case 37: {
                drawParams[0] = kind;
                drawParams[1] = entityFrames[index];
                drawParams[2] = GameCanvas.getFlipFlags(index);
                // Kind 37 gets an overlay only while bit 0x10 of sleeperCounter is set.
                if ((sleeperCounter & 0x10) > 0) {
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
        int total = mapLoadWidth * mapHeight * mapDepth;
        for (int i = 0; i < total; ++i) {
            int code;
            // Map bytes are signed, so +128 maps them to command codes 0 to 255; 127 becomes 255,
            // which no case handles.
            switch (code = tileMap[i] + 128) {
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
                    if ((slot = GameCanvas.keyToSlot(tileMap[i + 1] + 128)) < 0) {
                        if (code != 17 && code != 46) break;
                        slot = 20;
                    }
                    // Both bytes become 255 so the parameter byte is not run as its own command
                    // when the scan reaches i + 1.
                    tileMap[i] = 127;
                    tileMap[i + 1] = 127;
                    if (code == 17) {
                        int id = GameCanvas.spawnSprite(code, cellX, cellY, cellZ);
                        GameCanvas.addSpike(id, slot);
                        break;
                    }
                    if (code == 43) {
                        int id = GameCanvas.spawnSprite(code, cellX, cellY, cellZ);
                        GameCanvas.addPressurePlate(id, 43, slot);
                        break;
                    }
                    if (code != 21 && code != 22 && code != 23 && code != 24) {
                        if (code == 14) {
                            // Fuse cells keep their own code after the parameter byte is cleared.
                            tileMap[i] = (byte)(code - 128);
                            int id = GameCanvas.spawnSprite(46, cellX, cellY, cellZ);
                            GameCanvas.addTrapdoor(id, 1, slot);
                            break;
                        }
                        if (code == 47) {
                            tileMap[i] = (byte)(code - 128);
                            int id = GameCanvas.spawnSprite(46, cellX, cellY, cellZ);
                            GameCanvas.addTrapdoor(id, 2, slot);
                            break;
                        }
                        if (code == 46) {
                            tileMap[i] = (byte)(code - 128);
                            int id = GameCanvas.spawnSprite(46, cellX, cellY, cellZ);
                            GameCanvas.addTrapdoor(id, 0, slot);
                        }
                        break;
                    }
                    int id = GameCanvas.spawnSprite(code, cellX, cellY, cellZ);
                    GameCanvas.addSwitch(id, code, slot);
                    break;
                }
                case 18: 
                case 19: {
                    GameCanvas.splitCellIndex(i);
                    int param = tileMap[i + 1] + 128;
                    tileMap[i] = 127;
                    tileMap[i + 1] = 127;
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
                    // lastOpenNode get cell code 83.
                    pathNodes[pathNodeCount] = i;
                    if (pathNodeCount > lastOpenNode) {
                        GameCanvas.splitCellIndex(i);
                        GameCanvas.setCell(83, 0, cellX, cellY, cellZ);
                    }
                    ++pathNodeCount;
                    break;
                }
                default:
                    break;
            }
        }
        // currentMapId is 1-based into levelGoldTotal, so it must stay within 1 to 20; 0 means no total
        // is stored.
        if (currentMapId != 0) {
            levelGoldTotal[currentMapId - 1] = (byte)goldCount;
        }
        GameCanvas.createDropMarker();
        GameCanvas.initPlayer(startX, startY, startZ, startDir);
        // x stays -1 when the map has no code 78, and initSleepwalker is then skipped.
        if (x >= 0) {
            GameCanvas.initSleepwalker(x, y, z);
        }
        if (currentMapId != 0) {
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
                while (level < mapDepth) {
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
        // visitedMap has 64 bytes, so mapLoadWidth * mapHeight must not exceed 512.
        int cell = y * mapLoadWidth + x;
        visitedMap[cell >> 3] |= 1 << (cell & 7);
    }

    private static void drawRouteMap(Graphics graphics) {
        int px = 0;
        int top;
        // The grid is bottom-aligned on the 208-pixel screen; a 32-row map starts at y 144.
        int py = top = 208 - mapHeight * 2;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(255, 198, 0);
        // Each visited bit becomes a 2 by 2 pixel block, low bit leftmost, matching markVisited.
        // The byte index only lines up with markVisited when mapLoadWidth is a multiple of 8.
        int bytesPerRow = mapLoadWidth >> 3;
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
        // A negative targetNode means there is nothing to show.
        if (targetNode < 0) {
            return;
        }
        setTextStyle((byte)2, (byte)2);
        // With lineHeight 10 the panel starts at y 173. Text is centred on x 88, half the
        // 176-pixel width.
        int y = 208 - 3 * (lineHeight + 2) + (lineHeight >> 1) - 4;
        int titleWidth;
        int titleHalf = (titleWidth = GameCanvas.measureLine(62)) + 10 >> 1;
        int countWidth = GameCanvas.measureLine(68);
        int rowHalf;
        if (levelGoldTotal[targetNode] == 0) {
            rowHalf = countWidth + 10 >> 1;
        } else {
            rowHalf = countWidth + 30 >> 1;
        }
        GameCanvas.drawPanel(graphics, Math.max(92, Math.max(titleHalf, rowHalf)), y, 2);
        GameCanvas.measureLine(62);
        GameCanvas.drawTextData(88 - titleHalf, y, 62);
        GameCanvas.drawNumber(88 - titleHalf + titleWidth + 3, y, Integer.toString(targetNode + 1));
        int rowY = y + (lineHeight + 2);
        if (levelGoldTotal[targetNode] == 0) {
            GameCanvas.drawTextData(88 - rowHalf, rowY, 68);
            GameCanvas.drawTextData(88 - rowHalf + countWidth + 2, rowY, 111);
            return;
        }
        GameCanvas.drawTextData(88 - rowHalf, rowY, 68);
        int ofWidth = GameCanvas.measureLine(111);
        int rateWidth = GameCanvas.measureLine(114);
        // Single-digit counts are moved 5 pixels right so that they line up with two-digit counts.
        if (levelGoldTaken[targetNode] < 10) {
            GameCanvas.drawNumber(88 - rowHalf + countWidth + 5 + 2, rowY, Integer.toString(levelGoldTaken[targetNode]));
        } else {
            GameCanvas.drawNumber(88 - rowHalf + countWidth + 2, rowY, Integer.toString(levelGoldTaken[targetNode]));
        }
        GameCanvas.drawTextData(88 - rowHalf + countWidth + ofWidth + 1, rowY, 114);
        GameCanvas.drawNumber(88 - rowHalf + countWidth + ofWidth + rateWidth + 2, rowY, Integer.toString(levelGoldTotal[targetNode]));
    }

    private static void drawLevelStats(Graphics graphics, int index) {
        setTextStyle((byte)2, (byte)2);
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
        if (levelGoldTaken[index] < 10) {
            GameCanvas.drawNumber(88 - rowHalf + countWidth + 5, rowY, Integer.toString(levelGoldTaken[index]));
        } else {
            GameCanvas.drawNumber(88 - rowHalf + countWidth + 1, rowY, Integer.toString(levelGoldTaken[index]));
        }
        GameCanvas.drawTextData(88 - rowHalf + countWidth + ofWidth + 1, rowY, 114);
        GameCanvas.drawNumber(88 - rowHalf + countWidth + ofWidth + rateWidth + 2, rowY, Integer.toString(levelGoldTotal[index]));
        GameCanvas.drawTextData(88 - (footerWidth >> 1), rowY + (lineHeight + 2), 93);
    }

    /**
     * The map must be loaded and its bounds computed before parseCommands reads tileMap and places
     * sprites.
     */
    private static void loadBoard(int mapId) {
        GameCanvas.resetAll();
        clearSlots();
        GameCanvas.clearEntityFlags();
        GameCanvas.loadUsedFrames(defaultSequence);
        GameCanvas.releaseBuffers();
        GameCanvas.loadMap(mapId);
        GameCanvas.computeMapBounds();
        GameCanvas.parseCommands();
        if (mapId == 0) {
            // Cells are 11 units wide and +5 centres the entity, so cell 2, 3, 1 becomes position
            // 27, 38, 11.
            if (startCell >= 0) {
                GameCanvas.splitCellIndex(startCell);
                posX[activeIndex] = (short)(cellX * 11 + 5);
                posY[activeIndex] = (short)(cellY * 11 + 5);
                posZ[activeIndex] = (short)(cellZ * 11);
                GameCanvas.copyPosition(activeIndex, playerShadow);
            }
            GameCanvas.toIsoScreen(posX[activeIndex], posY[activeIndex]);
            cameraPosX = screenX;
            // The camera offset subtracts height, so a raised entity sits higher on screen.
            cameraPosY = screenY - posZ[activeIndex];
        }
        GameCanvas.setViewSize(176, 208);
        GameCanvas.createBackBuffer();
        requestRedraw();
        GameCanvas.saveState();
        GameCanvas.placeTarget();
    }

    private static void resetState() {
        lastOpenNode = 0;
        // A startCell of -1 means loadBoard keeps the map's own start position.
        startCell = -1;
        endingDue = false;
        endingSeen = false;
        for (int i = 0; i < levelGoldTaken.length; ++i) {
            levelGoldTaken[i] = 0;
            levelGoldTotal[i] = 0;
        }
    }

    private static void resetAll() {
        for (int i = 0; i < explosionEntity.length; ++i) {
            // -1 marks a free fire slot.
            explosionEntity[i] = -1;
        }
        blockCount = 0;
        spikeCount = 0;
        plateCount = 0;
        switchCount = 0;
        moverCount = 0;
        trapdoorCount = 0;
        blinkPhase = 0;
        blinkFrame = 0;
        goldCount = 0;
        currentMover = -1;
        goldTaken = 0;
        pathNodeCount = 0;
        messageFrom = -1;
        boardCleared = false;
        GameCanvas.setFastMode(false);
    }

    /**
     * Fast mode and play mode use different map id and slot presets.
     */
    private static void setFastMode(boolean enabled) {
        fastMode = enabled;
        if (fastMode) {
            sleeperStepDelay = 0;
            sleeperWaitLimit = 7;
            return;
        }
        sleeperStepDelay = 4;
        sleeperWaitLimit = 30;
        GameCanvas.measureLine(129);
    }

    /**
     * worldToCell overwrites cellX, cellY and cellZ, so they are saved and restored for callers
     * that still hold cell coordinates. The entity position is shifted by half of getEntitySizeX and
     * getEntitySizeY before the lookup.
     */
    private static boolean isEntityAt(int x, int y, int z, int idx) {
        int savedX = cellX;
        int savedY = cellY;
        int savedZ = cellZ;
        boolean match = false;
        GameCanvas.worldToCell(posX[idx] + (getEntitySizeX(idx) >> 1), posY[idx] + (GameCanvas.getEntitySizeY(idx) >> 1), posZ[idx]);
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
    private static int getFlipFlags(int index) {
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


    // Walks a Bresenham line from (x0, y0) toward (x1, y1) for at most maxSteps steps.
    private static void traceLine(int[] path, int x0, int y0, int x1, int y1, int maxSteps) {
        // Each step moves along the major axis, plus the minor axis when err reaches major. err starts
        // at half of major so the minor step is centred. When |dx| equals |dy|, y is taken as major
        // and every step is diagonal. path is written before each step, so it ends at the point before
        // the last step, or at (x0, y0) when no step is taken. For example, (0,0) to (4,2) visits
        // (1,1), (2,1), (3,2), (4,2) and leaves (3,2).
        int dx = x1 - x0;
        int dy = y1 - y0;
        int stepX = sign(dx);
        int stepY = sign(dy);
        int mainStepX = stepX;
        int mainStepY = 0;
        int major = Math.abs(dx);
        int minor = Math.abs(dy);
        path[0] = x0;
        path[1] = y0;
        if (major <= minor) {
            mainStepX = 0;
            mainStepY = stepY;
            major = minor;
            minor = Math.abs(dx);
        }
        if (major < maxSteps) {
            maxSteps = major;
        }
        int err = major >> 1;
        for (int n = 0; n < maxSteps; n++) {
            path[0] = x0;
            path[1] = y0;
            err += minor;
            if (err >= major) {
                err -= major;
                x0 += stepX;
                y0 += stepY;
            }
            else {
                x0 += mainStepX;
                y0 += mainStepY;
            }
        }
    }

    private static void initSleepwalker(int x, int y, int z) {
        // sleeperShadow starts hidden; it is shown during falls and jumps and hidden again on landing.
        sleeperShadow = spawnSprite(92, x, y, z);
        setEntityCellSorted(sleeperShadow, true);
        setEntityVisible(sleeperShadow, false);
        currentMover = spawnSprite(0, x, y, z);
        setEntityCellSorted(currentMover, true);

        sleeperSlot = allocSlot(currentMover);
        setEntityCustomDraw(currentMover, true);
        initSlot(sleeperSlot, 10, 2, 0, false);

        startSequence(58, 0, false, introFrames, introOffsets, introOverlays, 2);
        sleeperMode = 8;
        sleeperStepTimer = 0;
        sleeperCounter = 0;
        sleeperLost = false;
        sleeperWaitTicks = 0;
    }

    private static void updateSleepwalker() {
        // Does nothing while there is no mover (currentMover < 0).
        if (currentMover < 0)
            return;
        loadItemCell(activeIndex);
        int px = cellX;
        int py = cellY;
        int pz = cellZ;

        int tile0 = tileValue(px, py, pz);
        int tile1 = tileValue(px, py, pz + 1);
        int tile2 = tileValue(px, py, pz + 2);
        int tile3 = tileValue(px, py, pz + 3);
        // The player's cells are stamped with tile 254 so the mover's block checks see the player as
        // solid. The tiles read above are written back after the switch, which is why every case ends
        // in break and none returns early.
        if (phase != 6 && phase != 2) {
            fillTiles(px, py, pz, 2, 254);
            if (heldPiece >= 0)
                fillTiles(px, py, pz + 2, entityHeight[blockEntity[heldPiece]], 254);
        }
        switch (sleeperMode) {
            case 0:
                checkTargets();
                if (!sleeperLost && sleeperMode != 5) {
                    int frame = getSlotFacing(sleeperSlot);
                    // sleeperStepTimer counts ticks between moves and is reloaded from sleeperStepDelay; the mover
                    // only acts when it reaches 0.
                    if (sleeperStepTimer == 0) {
                        sleeperStepTimer = sleeperStepDelay;
                        if (sleeperCounter == 0) {
                            loadItemCell(currentMover);
                            if (tileValue(cellX, cellY, cellZ - 1) == 80) {
                                startPanToSleepwalker();
                                break;
                            } 
                            chooseDirection();
                            break;
                        } 
                        loadItemCell(currentMover);
                        int startX = cellX;
                        int startY = cellY;
                        // Peeks one step ahead and back to see whether that step enters a new cell.
                        nudgeSprite(currentMover, frame, 1);
                        loadItemCell(currentMover);
                        int nextX = cellX;
                        int nextY = cellY;
                        int nextZ = cellZ;
                        nudgeSprite(currentMover, frame, -1);
                        if (startX != nextX || startY != nextY)
                            reconsiderDirection(); 
                        if (sleeperMode != 2) {
                            sleeperCounter--;
                            nudgeSprite(currentMover, frame, 1);
                            // Stepping into a blocked cell lifts the mover one cell (11 units). Nothing under
                            // the new cell starts a fall, except in phase 6 on the player's cell.
                            if (isBlocked(nextX, nextY, nextZ)) {
                                posZ[currentMover] += 11;
                                break;
                            } 
                            if (!isBlocked(nextX, nextY, nextZ - 1) && (
                                phase != 6 || !isEntityAt(nextX, nextY, nextZ, activeIndex)))
                                startSleepwalkerFall(); 
                        }
                        break;
                    } 
                    sleeperStepTimer--;
                }
                break;
            case 2: {
                int frame = getSlotFacing(sleeperSlot);
                loadItemCell(currentMover);
                if (isBlocked(cellX, cellY, cellZ) && !isBlocked(cellX, cellY, cellZ + 1)) {
                    posZ[currentMover] += 11;
                    cellZ++;
                } 
                setOffsetCell(cellX, cellY, frame);
                if (!isBlocked(cellX, cellY, cellZ + 1)) {
                    sleeperMode = 0;
                    break;
                } 
                // Waits up to sleeperWaitLimit ticks for the space above the cell ahead to clear, then turns
                // around; + 2 & 3 is the opposite direction.
                if (sleeperWaitTicks > sleeperWaitLimit) {
                    beginTurn(frame, frame + 2 & 0x3);
                    break;
                } 
                sleeperWaitTicks++;
                break;
            }
            case 3: {
                int steps = stepsAvailable(currentMover, sleeperStepZ);
                posZ[currentMover] += steps;
                // When moving down, getting fewer steps than asked (e.g. -1 against -2) means the mover
                // has landed.
                if (sleeperStepZ < 0 && steps > sleeperStepZ)
                    sleeperMode = 0; 
                // Vertical motion is kept in hundredths. sleeperSpeedZ is the velocity and drops by 100
                // each tick, sleeperZ100 is the height times 100, and sleeperStepZ becomes the whole units
                // moved. From height 22 with velocity -50, the velocity becomes -150, sleeperZ100 2050, and
                // sleeperStepZ 20 - 22 = -2.
                sleeperSpeedZ -= 100;
                int prev = sleeperZ100 / 100;
                sleeperZ100 += sleeperSpeedZ;
                sleeperStepZ = sleeperZ100 / 100 - prev;
                if (sleeperMode == 0) {
                    int frame = getSlotFacing(sleeperSlot);
                    checkTargets();
                    if (sleeperMode == 5) {
                        initSlot(sleeperSlot, 7, frame, 5, true);
                        break;
                    } 
                    if (!sleeperLost) {
                        playSound(1, false);
                        setEntityVisible(sleeperShadow, false);
                        initSlot(sleeperSlot, 7, frame, 5, true);
                        sleeperMode = 0;
                    } 
                }
                break;
            }
            case 5: {
                int frame = getSlotFacing(sleeperSlot);
                int steps = stepsAvailable(currentMover, sleeperStepZ);
                posZ[currentMover] += steps;
                if (sleeperStepZ < 0 && steps > sleeperStepZ)
                    sleeperMode = 0; 
                if (steps != 0 && sleeperStepFwd != 0) {
                    int moved;
                    // If the forward move reaches the end of the cell (sleeperCounter), the mover finishes the
                    // cell, picks a new direction and spends the rest of the move in it.
                    if ((moved = countFreeSteps(currentMover, frame, sleeperStepFwd)) >= sleeperCounter) {
                        nudgeSprite(currentMover, frame, sleeperCounter);
                        int rest = moved - sleeperCounter;
                        sleeperCounter = 0;
                        chooseDirection();
                        nudgeSprite(currentMover, getSlotFacing(sleeperSlot), rest);
                        sleeperCounter -= rest;
                    } else {
                        nudgeSprite(currentMover, frame, moved);
                        sleeperCounter -= moved;
                    } 
                } 
                // This uses the same integration with gravity 200. Forward speed sleeperSpeedFwd is also in
                // hundredths: 272 per tick gives 2 or 3 units of forward travel.
                sleeperSpeedZ -= 200;
                int prev = sleeperZ100 / 100;
                sleeperZ100 += sleeperSpeedZ;
                sleeperStepZ = sleeperZ100 / 100 - prev;
                int prevForward = sleeperFwd100 / 100;
                sleeperFwd100 += sleeperSpeedFwd;
                sleeperStepFwd = sleeperFwd100 / 100 - prevForward;
                if (sleeperMode == 0) {
                    setEntityVisible(sleeperShadow, false);
                    checkTargets();
                    if (sleeperMode == 0)
                        playSound(1, false);
                }
                break;
            }
            case 6:
                if (!isAnimating(sleeperSlot)) {
                    setEntityVisible(sleeperShadow, true);
                    offsetSprite(currentMover, 0, 11, 0);
                    initSlot(sleeperSlot, 7, 2, 5, true);
                    sleeperMode = 0;
                } 
                break;
            case SLEEPER_CLEARED:
                if (boardCleared)
                    break; 
                // Counts sleeperCounter down, then disables keys once; boardCleared stops this from repeating.
                if (sleeperCounter <= 0) {
                    setKeysEnabled(false);
                    boardCleared = true;
                    break;
                } 
                sleeperCounter--;
                break;
            case 8:
                if (!advanceSequence())
                    startSequence(58, 0, false, introFrames, introOffsets, introOverlays, 2); 
                // Mode 8 loops its animation and counts ticks. It hands over to mode 6 only after more
                // than 96 ticks and once gameState is 1.
                if (sleeperCounter > 96 && gameState == 1) {
                    setEntityCustomDraw(currentMover, false);
                    setDuration(sleeperSlot, 3);
                    sleeperMode = 6;
                    sleeperCounter = 0;
                    break;
                } 
                sleeperCounter++;
                break;
            case 9:
                loadItemCell(currentMover);
                if (isBlocked(cellX, cellY, cellZ) && !isBlocked(cellX, cellY, cellZ + 1))
                    posZ[currentMover] += 11; 
                turnDelay--;
                if (turnDelay > 0)
                    break; 
                turnDelay = 2;
                // The ring advances one step every second tick, and &7 wraps it. Odd steps show a fixed
                // in-between frame; even steps replay the walk cycle facing turnPos / 2.
                turnPos = turnPos + turnStep & 0x7;
                if ((turnPos & 0x1) > 0) {
                    setSequence(sleeperSlot, -1);
                    entityFrames[currentMover] = 0;
                    if (turnPos == 1) {
                        entitySpriteId[currentMover] = 40;
                        setEntityMirrored(currentMover, false);
                    } else if (turnPos == 3) {
                        entitySpriteId[currentMover] = 42;
                        setEntityMirrored(currentMover, true);
                    } else if (turnPos == 5) {
                        entitySpriteId[currentMover] = 41;
                        setEntityMirrored(currentMover, false);
                    } else {
                        entitySpriteId[currentMover] = 42;
                        setEntityMirrored(currentMover, false);
                    } 
                } else {
                    initSlot(sleeperSlot, 7, turnPos >> 1, 0, false);
                } 
                if (turnPos == turnTarget) {
                    initSlot(sleeperSlot, 7, turnPos >> 1, 5, true);
                    if (sleeperCounter == 0) {
                        chooseDirection();
                        loadItemCell(currentMover);
                        setOffsetCell(cellX, cellY, getSlotFacing(sleeperSlot));
                        if (!isBlocked(cellX, cellY, cellZ + 1))
                            sleeperMode = 0; 
                        break;
                    } 
                    // When turning mid-cell, the steps left become the steps already taken: 4 left of 11
                    // means walking back 7.
                    sleeperCounter = 11 - sleeperCounter;
                    sleeperMode = 0;
                } 
                break;
            default:
                break;
        } 
        // Restores exactly the cells stamped above: two for the player, plus one or two more for
        // heldPiece when entityHeight gives 1 or 2.
        if (phase != 6 && phase != 2) {
            fillTiles(px, py, pz, 1, tile0);
            fillTiles(px, py, pz + 1, 1, tile1);
            if (heldPiece >= 0) {
                byte b1;
                if ((b1 = entityHeight[blockEntity[heldPiece]]) == 1) {
                    fillTiles(px, py, pz + 2, 1, tile2);
                } else if (b1 == 2) {
                    fillTiles(px, py, pz + 2, 1, tile2);
                    fillTiles(px, py, pz + 3, 1, tile3);
                } 
            } 
        } 
        copyPosition(currentMover, sleeperShadow);
    }

    private static boolean isSolidTile(int tile) {
        switch (tile) {
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 70:
            case 71:
            case 74:
            case 75:
            case 76:
            case 77:
            case 80:
                return true;
            default:
                return false;
        } 
    }

    // Turns the mover step by step from one of four directions to another, the short way round.
    private static void beginTurn(int fromDir, int toDir) {
        setDuration(sleeperSlot, 0);
        setSequence(sleeperSlot, -1);
        // Directions 0..3 are doubled onto an eight-step ring so a turn passes through an odd
        // in-between pose. A difference above 4 goes the other way round: 0 to 3 gives 0 to 6, diff 6,
        // so the ring runs 0, 7, 6. Opposite turns (diff 4) go positive.
        turnPos = fromDir << 1;
        turnTarget = toDir << 1;
        int diff;
        if (Math.abs(diff = turnTarget - turnPos) > 4) {
            turnStep = -sign(diff);
        } else {
            turnStep = sign(diff);
        } 
        // Step 2 skips the odd poses. The difference is always even, so the target is still hit
        // exactly.
        if (fastMode)
            turnStep <<= 1; 
        turnDelay = 2;
        sleeperMode = 9;
    }

    private static void startSleepwalkerFall() {
        setEntityVisible(sleeperShadow, true);
        // A fall starts from velocity -50, so sleeperStepZ is 0 on this tick because Java division
        // truncates toward zero.
        sleeperSpeedZ = 0;
        sleeperSpeedZ -= 50;
        sleeperZ100 = posZ[currentMover] * 100;
        sleeperStepZ = sleeperSpeedZ / 100;
        initSlot(sleeperSlot, 9, getSlotFacing(sleeperSlot), 3, false);
        sleeperMode = 3;
    }

    private static void startSleepwalkerJump() {
        setEntityVisible(sleeperShadow, true);
        // The upward velocity starts at 1244 - 100 = 1144, so the first tick rises 11 units and
        // sleeperStepFwd starts at 2. Only the per-tick change of sleeperFwd100 matters, so it is seeded from x
        // for frames 1 and 3 and from y otherwise.
        sleeperSpeedZ = 1244;
        sleeperSpeedFwd = 272;
        sleeperSpeedZ -= 100;
        int frame;
        if ((frame = getSlotFacing(sleeperSlot)) != 0 && frame != 2) {
            sleeperFwd100 = posX[currentMover] * 100;
        } else {
            sleeperFwd100 = posY[currentMover] * 100;
        }
        sleeperZ100 = posZ[currentMover] * 100;
        sleeperStepFwd = sleeperSpeedFwd / 100;
        sleeperStepZ = sleeperSpeedZ / 100;
        sleeperMode = 5;
    }

    private static void chooseDirection() {
        int frame;
        int startFrame = frame = getSlotFacing(sleeperSlot);
        loadItemCell(currentMover);
        int px = cellX;
        int py = cellY;
        // hits: solid tile somewhere below the neighbouring cell; jumps: the cell above it is blocked
        boolean[] hits = { false, false, false, false };
        boolean[] jumps = { false, false, false, false };
        for (int i = 0; i < 4; i++) {
            setOffsetCell(px, py, frame + i & 3);
            for (int z = cellZ - 1; z >= 0; z--) {
                if (isSolidTile(tileValue(cellX, cellY, z))) {
                    hits[i] = true;
                    break;
                }
            }
            if (sleeperMode != 5 && isBlocked(cellX, cellY, cellZ + 1))
                jumps[i] = true;
        }
        // With no floor ahead, the mover turns to the +1 side if it has floor, else to the +3 side. A
        // blocked cell above that side switches to mode 2. With floor ahead, a blocked cell above it
        // also gives mode 2; otherwise the mover walks a full cell of 11 steps.
        if (!hits[0] && (hits[0] || hits[1] || hits[3])) {
            if (hits[1]) {
                frame = frame + 1 & 3;
                if (jumps[1]) {
                    sleeperWaitTicks = 0;
                    sleeperMode = 2;
                } 
            } else if (hits[3]) {
                frame = frame + 3 & 3;
                if (jumps[3]) {
                    sleeperWaitTicks = 0;
                    sleeperMode = 2;
                } 
            } else {
                sleeperWaitTicks = 0;
                sleeperMode = 2;
            }
        } else if (jumps[0]) {
            sleeperWaitTicks = 0;
            sleeperMode = 2;
        } else {
            sleeperCounter = 11;
        }
        // Outside modes 0 and 2 (e.g. mid-jump in mode 5), the new facing is set at once instead of
        // turning.
        if (frame != startFrame && (sleeperMode == 0 || sleeperMode == 2)) {
            beginTurn(startFrame, frame);
            return;
        }
        setSlotFacing(sleeperSlot, frame);
    }

    private static void reconsiderDirection() {
        int before = getSlotFacing(sleeperSlot);
        int savedSteps = sleeperCounter;
        chooseDirection();
        // If a turn was started, it is replaced by a U-turn and the remaining step count is flipped.
        if (sleeperMode == 9) {
            beginTurn(before, before + 2 & 0x3);
            sleeperCounter = 11 - sleeperCounter;
            return;
        } 
        int after = getSlotFacing(sleeperSlot);
        int newSteps = sleeperCounter;
        if (sleeperMode != 2) {
            if (before != after) {
                sleeperCounter = 11 - sleeperCounter;
                beginTurn(before, before + 2 & 0x3);
            } 
            // A non-zero count left by chooseDirection is replaced by the count saved before the call.
            if (newSteps != 0)
                sleeperCounter = savedSteps; 
        } 
    }

    private static void checkTargets() {
        int tile;
        loadItemCell(currentMover);
        int i = 0;
        // Only the first type-20 event in state 0 under the mover acts. It is marked used and a bonus
        // jump starts, skipping the remaining checks this tick.
        while (i < blockCount) {
            if (blockState[i] == 0 && blockType[i] == 20 && 
                isEntityAt(cellX, cellY, cellZ - 1, blockEntity[i])) {
                playSound(0, false);
                if (isEntityAt(cellX, cellY, cellZ, activeIndex) && phase == 0)
                    beginJump(1, getSlotFacing(playerSlot)); 
                posZ[currentMover] += 11;
                unstampEntity(blockEntity[i], blockType[i], 0);
                entityFrames[blockEntity[i]] = 1;
                blockState[i] = 11;
                blockFuse[i] = 7;
                startSleepwalkerJump();
                return;
            } 
            i++;
        } 
        for (i = 0; i < moverCount; i++) {
            if (moverState[i] == 0 && 
                checkHit(currentMover, getSlotHandle(moverAnimator[i]), 11, 11, 11)) {
                triggerDeath(0);
                return;
            } 
        } 
        for (i = 0; i < spikeCount; i++) {
            if (spikeState[i] == 0 && spikeCoverBlock[i] < 0 && spikeFrame[i] > 0 && 
                spikeFrame[i] < 4 && 
                isEntityAt(cellX, cellY, cellZ - 1, spikeEntity[i])) {
                triggerDeath(0);
                return;
            } 
        } 
        // Tiles 14 and 47 below kill the mover, unless the cell is 46 or the player stands there in
        // phase 6. Tile 14 gives reason 1.
        if ((tile = tileValue(cellX, cellY, cellZ - 1)) == 14 || tile == 47) {
            if (getCell(cellX, cellY, cellZ - 1) == 46)
                return; 
            if (phase == 6 && 
                isEntityAt(cellX, cellY, cellZ, activeIndex))
                return; 
            if (tile == 14) {
                triggerDeath(1);
                return;
            } 
            triggerDeath(0);
        } 
    }

    private static void triggerDeath(int reason) {
        startPanToSleepwalker();
        // Setting sleeperLost stops mode 0 from moving and mode 3 from finishing its landing.
        sleeperLost = true;
        deathReason = reason;
    }

    private static void startPanToSleepwalker() {
        toIsoScreen(posX[cameraTarget], posY[cameraTarget]);
        panFromX = screenX;
        panFromY = screenY - posZ[cameraTarget];
        toIsoScreen(posX[currentMover], posY[currentMover]);
        moverScreenX = screenX;
        moverScreenY = screenY - posZ[currentMover];
        int dx = Math.abs(moverScreenX - panFromX);
        int dy = Math.abs(moverScreenY - panFromY);
        // This is the larger of the two screen-space differences between cameraTarget and the mover: dx
        // 30, dy 12 gives 30.
        panLength = (dx > dy) ? dx : dy;
        panProgress = 0;
        gameState = 2;
    }

    private static void drawSleepwalkerSequence() {
        spriteToScreen(currentMover);
        drawSequence(screenX, screenY - 33);
    }

    private static void addGold(int index) {
        // When the queue is full the entry is dropped. Collected entries are set to -1, never removed,
        // so goldCount only grows.
        if (goldCount >= goldEntity.length)
            return; 
        goldEntity[goldCount] = (byte)index;
        goldCount++;
    }

    private static void updateGold() {
        // blinkFrame advances every second call and cycles through 0..5.
        blinkPhase = blinkPhase + 1 & 0x1;
        if (blinkPhase == 0) {
            blinkFrame++;
            if (blinkFrame >= 6)
                blinkFrame = 0; 
        } 
        for (int i = 0; i < goldCount; i++) {
            if (goldEntity[i] >= 0) {
                if (checkHit(activeIndex, goldEntity[i], 11, 11, 22)) {
                    playSound(3, true);
                    goldTaken++;
                    releaseSlot(goldEntity[i]);
                    goldEntity[i] = -1;
                    continue;
                } 
                entityFrames[goldEntity[i]] = (byte)blinkFrame;
            } 
        } 
    }

    private static void createDropMarker() {
        dropMarker = spawnSprite(93, 0, 0, 0);
        initSlot(allocSlot(dropMarker), 16, 0, 2, true);
        setEntityVisible(dropMarker, false);
    }

    private static void updateDropMarker() {
        setEntityVisible(dropMarker, false);
        // The sprite is shown only when dropMarkerTicks is above 0 and a floor is found in the cell ahead of
        // the player.
        if (dropMarkerTicks > 0) {
            loadItemCell(activeIndex);
            setOffsetCell(cellX, cellY, getSlotFacing(playerSlot));
            int px = cellX;
            int py = cellY;
            int pz;
            if ((pz = 
                findDropRow(px, py, cellZ + 2)) >= 0) {
                loadItemCell(activeIndex);
                setWorldPosition(px, py, pz + 1);
                posX[dropMarker] = (short)mapX;
                posY[dropMarker] = (short)mapY;
                posZ[dropMarker] = (short)mapZ;
                setEntityVisible(dropMarker, true);
            } 
        } 
    }

    private static void addMover(int entity, int track, int dir) {
        // When the table is full the mover is dropped. Each new mover starts in state 1 and waits for
        // its animation.
        if (moverCount >= moverAnimator.length)
            return; 
        entityOffsetY[entity] = 0;
        moverAnimator[moverCount] = (byte)allocSlot(entity);
        moverTrack[moverCount] = (byte)track;
        initSlot(moverAnimator[moverCount], 17, dir, 1, false);
        moverState[moverCount] = 1;
        moverCount++;
    }

    private static void updateMovers() {
        for (int i = 0; i < moverCount; i++) {
            switch (moverState[i]) {
                case 0: {
                    int k = getSlotHandle(moverAnimator[i]);
                    int b = getSlotFacing(moverAnimator[i]);
                    // moverStepsLeft holds the steps left in the current cell; at 0 the mover is on a cell boundary
                    // and decides what to do next.
                    if (moverStepsLeft[i] == 0) {
                        loadItemCell(k);
                        setEntityVisible(k, true);
                        // only the first event standing on the mover's cell counts
                        for (int a1 = 0; a1 < blockCount; a1++) {
                            if (blockState[a1] != 0 && blockState[a1] != 11)
                                continue;
                            if (blockType[a1] == 9 || blockType[a1] == 51 || blockType[a1] == 20) {
                                if (isEntityAt(cellX, cellY, cellZ, blockEntity[a1])) {
                                    setEntityVisible(k, false);
                                    break;
                                }
                            } else if ((blockType[a1] == 8 || blockType[a1] == 50) && 
                                isEntityAt(cellX, cellY, cellZ, blockEntity[a1])) {
                                startBlinking(a1);
                                break;
                            }
                        } 
                        if (!isEntityVisible(k))
                            break; 
                        setOffsetCell(cellX, cellY, b);
                        // The next cell continues the track when its floor matches moverTrack. An event standing
                        // there stops the mover with 0 steps, so it retries next tick.
                        if (getCell(cellX, cellY, cellZ - 1) == moverTrack[i]) {
                            moverStepsLeft[i] = 11;
                            for (int a1 = 0; a1 < blockCount; a1++) {
                                if (blockState[a1] == 0 && (blockType[a1] == 9 || blockType[a1] == 51 || blockType[a1] == 44 || blockType[a1] == 20) && 
                                    isEntityAt(cellX, cellY, cellZ, blockEntity[a1])) {
                                    moverStepsLeft[i] = 0;
                                    moverState[i] = 0;
                                    break;
                                } 
                            } 
                        } else {
                            setOffsetCell(cellX, cellY, b + 2 & 0x3);
                            int a3 = cellX;
                            int a4 = cellY;
                            findRailEnd(i);
                            // At the end of the track the mover stays if the cell behind is unchanged after
                            // findRailEnd; otherwise it plays the return animation in state 2.
                            if (a3 == cellX && a4 == cellY) {
                                moverStepsLeft[i] = 0;
                                moverState[i] = 0;
                            } else {
                                initSlot(moverAnimator[i], 18, b, 1, false);
                                moverState[i] = 2;
                            }
                        }
                    } else if (fastMode) {
                        // In fastMode the mover travels 2 units per tick, and an odd count ends with a single
                        // step: 11 goes 9, 7, 5, 3, 1, then one more, covering 11.
                        moverStepsLeft[i] -= 2;
                        if (moverStepsLeft[i] < 0) {
                            moverStepsLeft[i] = 0;
                            nudgeSprite(k, b, 1);
                        } else {
                            nudgeSprite(k, b, 2);
                        }
                    } else {
                        moverStepsLeft[i]--;
                        nudgeSprite(k, b, 1);
                    }
                    // The mover hits the player only while moving (state 0), and not in phases 3, 4 or 5, or
                    // in phase 1 with a pending jump.
                    if (moverState[i] != 0 || phase == 5 || phase == 3 || phase == 4 || phase == 1 && heldPiece >= 0
                        || !checkHit(activeIndex, k, 11, 11, 11))
                        break;
                    knockBackPlayer();
                    break;
                }
                case 1:
                    if (!isAnimating(moverAnimator[i])) {
                        initSlot(moverAnimator[i], 19, getSlotFacing(moverAnimator[i]), 1, true);
                        moverState[i] = 0;
                        moverStepsLeft[i] = 0;
                    } 
                    break;
                case 2:
                    if (!isAnimating(moverAnimator[i])) {
                        int k = getSlotFacing(moverAnimator[i]) + 2 & 0x3;
                        int handle;
                        loadItemCell(handle = getSlotHandle(moverAnimator[i]));
                        int a1 = cellX;
                        int a3 = cellY;
                        // Walks backward along the matching floor and places the mover at the far end of the
                        // track. The loop ends only at a cell whose floor differs.
                        while (true) {
                            setOffsetCell(a1, a3, k);
                            if (getCell(cellX, cellY, cellZ - 1) != moverTrack[i])
                                break;
                            a1 = cellX;
                            a3 = cellY;
                        }
                        setWorldPosition(a1, a3, cellZ);
                        posX[handle] = (short)mapX;
                        posY[handle] = (short)mapY;
                        initSlot(moverAnimator[i], 17, getSlotFacing(moverAnimator[i]), 1, false);
                        moverState[i] = 1;
                    } 
                    break;
                default:
                    break;
            } 
        } 
    }


    // Walks backwards from the linked entity while the cell below keeps the rail's cell type.
    private static void findRailEnd(int index) {
        // The direction is reversed within four directions, so (direction + 2) & 3 turns 1 into 3
        // and 3 into 1. The result is left in cellX and cellY, at the last cell whose cell below
        // still matches the rail's cell type, or at the linked entity's cell if even the first
        // step fails.
        int backDirection = getSlotFacing(moverAnimator[index]) + 2 & 3;
        loadItemCell(getSlotHandle(moverAnimator[index]));
        int x = cellX;
        int y = cellY;
        while (true) {
            setOffsetCell(x, y, backDirection);
            if (getCell(cellX, cellY, cellZ - 1) != moverTrack[index]) {
                break;
            }
            x = cellX;
            y = cellY;
        }
        cellX = x;
        cellY = y;
    }

    private static void addSpike(int entity, int channel) {
        if (spikeCount >= spikeEntity.length) {
            return;
        }
        setEntityCustomDraw(entity, true);
        // Lowering the depth by 11 matches what addPressurePlate does for floor pieces.
        posZ[entity] -= 11;
        spikeEntity[spikeCount] = (byte) entity;
        spikeCoverBlock[spikeCount] = -1;
        spikeChannel[spikeCount] = (byte) channel;
        // Spikes on channels 0 to 9 start lowered. Those on 10 to 19 start rising, because
        // activating a channel raises its spikes.
        if (channel >= 0 && channel <= 9) {
            entityFrames[entity] = 0;
            stampEntity(entity, 17, 1);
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
                    unstampEntity(spikeEntity[index], 17, 1);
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
                    if (spikeCoverBlock[i] < 0 && spikeFrame[i] >= 2 && spikeFrame[i] <= 3 && phase != 5 && phase != 3 && phase != 4
                            && (phase != 1 || heldPiece < 0) && checkHit(activeIndex, spikeEntity[i], 11, 11, 44)) {
                        knockBackPlayer();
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
                            entityFrames[spikeEntity[i]] = 0;
                            stampEntity(spikeEntity[i], 17, 1);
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
        switchAnimator[switchCount] = (byte) allocSlot(entity);
        switchType[switchCount] = (byte) type;
        switchChannel[switchCount] = (byte) channel;
        stampEntity(entity, type, 1);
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
        unstampEntity(entity, switchType[index], 1);
        if (entityFrames[entity] == 0) {
            int animation = 12;
            if (switchType[index] == 23 || switchType[index] == 24) {
                animation = 14;
            }
            int frame = 3;
            if (isEntityMirrored(entity)) {
                frame = 0;
            }
            initSlot(switchAnimator[index], animation, frame, 2, false);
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
        if (isEntityMirrored(entity)) {
            frame = 0;
        }
        initSlot(switchAnimator[index], animation, frame, 2, false);
        activateChannel((switchChannel[index] + 10) % 20);
        deactivateChannel(switchChannel[index]);
    }

    private static void refreshSwitches() {
        for (int i = 0; i < switchCount; i++) {
            // A switch is placed again once its animation has finished, so it takes up its cell in
            // the new state.
            if (!isAnimating(switchAnimator[i]) && isEntityMirrored(switchEntity[i])) {
                stampEntity(switchEntity[i], switchType[i], 1);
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
            unstampEntity(trapdoorEntity[index], 46, 1);
        }
        setEntityVisible(trapdoorEntity[index], false);
        // Only mode 0 changes the map cell, setting it to 255 when open and 254 when closed.
        if (trapdoorMode[index] == 0) {
            loadItemCell(trapdoorEntity[index]);
            fillTiles(cellX, cellY, cellZ, 1, 255);
        }
        // In mode 2 blocks are not affected. Otherwise opening drops the first idle block resting
        // one cell above.
        if (trapdoorMode[index] != 2) {
            loadItemCell(trapdoorEntity[index]);
            for (int block = 0; block < blockCount; block++) {
                if (blockState[block] == 0 && isEntityAt(cellX, cellY, cellZ + 1, blockEntity[block])) {
                    dropBlockStack(block, block);
                    return;
                }
            }
        }
    }

    private static void closeTrapdoor(int index) {
        stampEntity(trapdoorEntity[index], 46, 1);
        if (trapdoorMode[index] == 0) {
            loadItemCell(trapdoorEntity[index]);
            fillTiles(cellX, cellY, cellZ, 1, 254);
        }
        if (trapdoorMode[index] != 2) {
            loadItemCell(trapdoorEntity[index]);
            int block = 0;
            while (block < blockCount) {
                // Closing takes the first idle block standing in the trapdoor's own cell: it is
                // hidden and set to state 7. In mode 1 that cell becomes 14.
                if (blockState[block] != 0 || !isEntityAt(cellX, cellY, cellZ, blockEntity[block])) {
                    block++;
                    continue;
                }
                unstampEntity(blockEntity[block], blockType[block], 0);
                if (trapdoorMode[index] == 1) {
                    fillTiles(cellX, cellY, cellZ, 1, 14);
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
        posZ[entity] -= 11;
        plateEntity[plateCount] = (byte) entity;
        plateType[plateCount] = (byte) type;
        plateChannel[plateCount] = (byte) channel;
        stampEntity(entity, type, 1);
        plateCount++;
    }

    private static void updatePressurePlates() {
        for (int i = 0; i < plateCount; i++) {
            byte entity = plateEntity[i];
            byte state = entityFrames[entity];
            loadItemCell(entity);
            int x = cellX;
            int y = cellY;
            int z = cellZ + 1;
            // The plate is pressed while its cell above is kind 254 or an idle player (state 0)
            // stands on it. Otherwise it is released if it was pressed.
            if (tileValue(x, y, z) == 254) {
                if (state == 0) {
                    pressPlate(i);
                }
            } else if (phase == 0 && isEntityAt(x, y, z, activeIndex)) {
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
        unstampEntity(entity, type, 1);
        entityFrames[entity] = 1;
        stampEntity(entity, type, 1);
        activateChannel(plateChannel[index]);
        deactivateChannel((plateChannel[index] + 10) % 20);
    }

    private static void releasePlate(int index) {
        playSound(7, true);
        byte entity = plateEntity[index];
        byte type = plateType[index];
        unstampEntity(entity, type, 1);
        entityFrames[entity] = 0;
        stampEntity(entity, type, 1);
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
                explosionEntity[i] = (byte) spawnSprite(45, x, y, z);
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
                    entityFrames[entity]++;
                }
                byte frame;
                // The frame 5 branch below is never reached, because frame 5 is destroyed here
                // first.
                if ((frame = entityFrames[entity]) >= 5) {
                    releaseSlot(entity);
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
            loadItemCell(entity);
            fillTiles(cellX, cellY, cellZ, 1, 16);
            // The cellZ > 0 check keeps the write below from reaching z = -1.
            if (cellZ > 0) {
                fillTiles(cellX, cellY, cellZ - 1, 1, 254);
            }
        }
        stampEntity(entity, type, 0);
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
                        linkPiece(i, i);
                        break;
                    }
                    blockState[i] = 0;
                    break;
                case 2:
                    blockDistance[i] -= 2;
                    nudgeSprite(blockEntity[i], blockDirection[i], 2);
                    if (blockDistance[i] <= 0) {
                        // A negative remainder means the last step of 2 overshot, so the block is
                        // moved back by that amount.
                        if (blockDistance[i] < 0) {
                            nudgeSprite(blockEntity[i], blockDirection[i], blockDistance[i]);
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
                    offsetSprite(blockEntity[i], 0, 0, -blockDistance[i]);
                    if (blockLeader[i] != i) {
                        blockState[i] = 6;
                        break;
                    }
                    settleBlock(i);
                    break;
                case 4:
                    blockDistance[i] -= 5;
                    offsetSprite(blockEntity[i], 0, 0, -5);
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
                        entityOffsetY[blockEntity[i]] = tileOffsetY[blockType[i]];
                        loadItemCell(blockEntity[i]);
                        if (blockLeader[i] == i) {
                            fillTiles(cellX, cellY, cellZ, 1, 14);
                        } else {
                            fillTiles(cellX, cellY, cellZ, entityHeight[blockEntity[i]], 255);
                        }
                        nudgeSprite(blockEntity[i], blockDirection[i], 3);
                        blockState[i] = 2;
                    }
                    break;
                case 9:
                    // startBlinking sets 6, so the block shows on the odd counts 5, 3 and 1 and
                    // hides on 4, 2 and 0. It is removed on the update after that.
                    if (blockTimer[i] <= 0) {
                        byte height = entityHeight[blockEntity[i]];
                        loadItemCell(blockEntity[i]);
                        fillTiles(cellX, cellY, cellZ, height, 255);
                        setEntityVisible(blockEntity[i], false);
                        blockState[i] = 7;
                        int blockAbove;
                        // If an idle block rested on top, it falls, and the spike-cover release
                        // below is skipped.
                        if ((blockAbove = findIdleBlockAt(cellX, cellY, cellZ + height)) >= 0) {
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
                        loadItemCell(blockEntity[i]);
                        fillTiles(cellX, cellY, cellZ, 1, 14);
                        byte height;
                        if ((height = entityHeight[blockEntity[i]]) > 1) {
                            fillTiles(cellX, cellY, cellZ + 1, height - 1, 255);
                        }
                        setEntityVisible(blockEntity[i], false);
                        blockState[i] = 7;
                    }
                    break;
                case 11:
                    // In this state blockFuse counts updates. For a bomb it holds an animator
                    // index instead, -1 meaning none and -2 meaning armed on landing.
                    if (blockFuse[i] == 0) {
                        entityFrames[blockEntity[i]] = 0;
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
                loadItemCell(blockEntity[i]);
                int cellKind;
                // A kind 15 cell under the bomb is cleared and its object released before the
                // bomb's own cell is cleared.
                if ((cellKind = tileValue(cellX, cellY, cellZ - 1)) == 15) {
                    fillTiles(cellX, cellY, cellZ - 1, 1, 255);
                    queueTileRedraw(cellKind, 0, cellX, cellY, cellZ - 1);
                }
                fillTiles(cellX, cellY, cellZ, 1, 255);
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
                freeSlot(blockFuse[i]);
                spawnExplosion(cellX, cellY, cellZ);
            }
        }
        // Blocks waiting in state 6 follow their leader's state.
        for (int i = 0; i < blockCount; i++) {
            if (blockState[i] == 6) {
                byte leaderState;
                // A block only enters state 6 after dropBlockStack or a finished move has set its
                // leader, so the index here is not -1.
                if ((leaderState = blockState[blockLeader[i]]) == 5) {
                    startFollowerMove(i);
                } else if (leaderState == 4) {
                    startFalling(i);
                } else if (leaderState == 0) {
                    landBlock(i);
                }
            }
        }
    }

    /**
     * This overwrites cellX, cellY and cellZ for every idle block it checks, so callers must reload a
     * position they still need.
     */
    private static int findIdleBlockAt(int x, int y, int z) {
        for (int i = 0; i < blockCount; i++) {
            if (blockState[i] == 0) {
                loadItemCell(blockEntity[i]);
                if (x == cellX && y == cellY && z == cellZ) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static void settleBlock(int index) {
        // An unsupported block drops its whole stack when idle and falls on its own when it was
        // sliding or falling. Other states are left unchanged.
        if (canMoveDown(blockEntity[index])) {
            if (blockState[index] == 0) {
                dropBlockStack(index, index);
                return;
            }
            if (blockState[index] == 3 || blockState[index] == 2) {
                startFalling(index);
                return;
            }
        } else {
            loadItemCell(blockEntity[index]);
            int kindBelow = tileValue(cellX, cellY, cellZ - 1);
            int cellBelow = getCell(cellX, cellY, cellZ - 1);
            // Over a kind 14 cell the block falls, unless the cell below is 46.
            if (kindBelow == 14) {
                if (cellBelow != 46) {
                    startFalling(index);
                    return;
                }
                landBlock(index);
                return;
            }
            // Only types 9, 51, 44 and 20 sink into a kind 16 cell. Other types land on it.
            if (tileValue(cellX, cellY, cellZ) == 16 && (blockType[index] == 9 || blockType[index] == 51 || blockType[index] == 44 || blockType[index] == 20)) {
                sinkBlock(index);
                return;
            }
            landBlock(index);
        }
    }

    private static void sinkBlock(int index) {
        loadItemCell(blockEntity[index]);
        fillTiles(cellX, cellY, cellZ, 1, 14);
        blockState[index] = 10;
        blockDistance[index] = 3;
    }

    private static void startBlinking(int index) {
        blockTimer[index] = 6;
        blockState[index] = 9;
        unstampEntity(blockEntity[index], blockType[index], 0);
    }

    private static void landBlock(int index) {
        // A bomb waiting with fuse -2 that lands from a fall gets an animator as its fuse. It
        // returns before the placement below, and explodes once that animation ends.
        if (blockState[index] == 3 && blockType[index] == 44 && blockFuse[index] == -2) {
            blockFuse[index] = (byte) allocSlot(blockEntity[index]);
            initSlot(blockFuse[index], 6, 0, 4, false);
            blockState[index] = 0;
            return;
        }
        byte previousState = blockState[index];
        blockState[index] = 0;
        blockTimer[index] = 5;
        loadItemCell(blockEntity[index]);
        // Landing in a kind 16 cell turns the block into a single-height type 81. Any cells above
        // its old top are freed first.
        if (tileValue(cellX, cellY, cellZ) == 16) {
            if (previousState == 3) {
                playSound(6, false);
            }
            byte height;
            if ((height = entityHeight[blockEntity[index]]) > 1) {
                fillTiles(cellX, cellY, cellZ + 1, height - 1, 255);
            }
            blockType[index] = 81;
            entityOffsetY[blockEntity[index]] = tileOffsetY[81];
            entitySpriteId[blockEntity[index]] = 55;
            entityHeight[blockEntity[index]] = 1;
            entityPack[blockEntity[index]] = tilePack[81];
        } else if (previousState == 3) {
            playSound(1, false);
        }
        stampEntity(blockEntity[index], blockType[index], 0);
        blockLeader[index] = -1;
        // Only the first spike directly below is covered. Types 8 and 50 give the spike a
        // 60-update timer, after which they blink away. Other types cover it with no limit.
        for (int spike = 0; spike < spikeCount; spike++) {
            if (isEntityAt(cellX, cellY, cellZ - 1, spikeEntity[spike])) {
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
        unstampEntity(blockEntity[index], blockType[index], 0);
        loadItemCell(blockEntity[index]);
        int x = cellX;
        int y = cellY;
        int z = cellZ;
        startFalling(index);
        blockLeader[index] = (byte) leader;
        // Only the first block resting exactly on top (z plus this block's height) is pulled down,
        // and the recursion repeats that one level at a time up the stack, keeping the same
        // leader.
        for (int other = 0; other < blockCount; other++) {
            if (index != other) {
                loadItemCell(blockEntity[other]);
                if (cellX == x && cellY == y && cellZ == z + entityHeight[blockEntity[index]]) {
                    dropBlockStack(other, leader);
                    return;
                }
            }
        }
    }

    private static void startFalling(int index) {
        loadItemCell(blockEntity[index]);
        byte height = entityHeight[blockEntity[index]];
        fillTiles(cellX, cellY, cellZ, height, 255);
        // For height 2 at z = 4 with no kind 14 below, cells 4 and 5 become 255, then cells 3 and
        // 4 become 254, leaving cell 5 at 255.
        if (tileValue(cellX, cellY, cellZ - 1) == 14) {
            fillTiles(cellX, cellY, cellZ - 1, 1, 16);
            if (height > 1) {
                fillTiles(cellX, cellY, cellZ, height - 1, 254);
            }
        } else {
            fillTiles(cellX, cellY, cellZ - 1, height, 254);
        }
        // A fall covers 11 units over two updates: case 4 moves 5 and case 3 moves the remaining
        // 6.
        blockDistance[index] = 11;
        blockState[index] = 4;
    }

    // Full-screen game canvas. The methods below handle picking up, dropping and stacking pieces
    // and moving the player across the board.

    /**
     * Links idx, and recursively the one piece resting on it, to root. The root gets state 5 and
     * the others state 6, all with the root's direction. Linked pieces leave state 0, so the
     * recursion never revisits one.
     */
    private static void linkPiece(int idx, int root) {
        unstampEntity(blockEntity[idx], blockType[idx], 0);

        blockDistance[idx] = 11;
        if (root != idx) {
            blockState[idx] = 6;
        } else {
            blockState[idx] = 5;
        }

        blockLeader[idx] = (byte)root;
        blockDirection[idx] = blockDirection[root];
        loadItemCell(blockEntity[idx]);
        // The loop's loadItemCell calls overwrite cellX, cellY and cellZ, so this piece's own cell
        // is kept in locals.
        int x = cellX;
        int y = cellY;
        int z = cellZ;
        if (root == idx) {
            setOffsetCell(x, y, blockDirection[root]);
            fillTiles(cellX, cellY, cellZ, 1, 16);
        }

        // A piece resting directly on top of this one is linked to the same root.
        for (int k = 0; k < blockCount; k++) {
            if (idx != k && blockState[k] == 0) {
                loadItemCell(blockEntity[k]);
                if (cellX == x && cellY == y && cellZ == z + entityHeight[blockEntity[idx]]) {
                    linkPiece(k, root);
                    // Only the first piece found on top is followed, so each level links at most one
                    // piece.
                    break;
                }
            }
        }
    }

    private static void startFollowerMove(int idx) {
        blockDistance[idx] = 11;
        blockState[idx] = 5;
        loadItemCell(blockEntity[idx]);
        setOffsetCell(cellX, cellY, blockDirection[idx]);
        fillTiles(cellX, cellY, cellZ, entityHeight[blockEntity[idx]], 254);
    }

    /**
     * Returns 1 when the piece may go in dir. A piece already in state 5 always passes and any
     * other nonzero state never does. On success a free piece gets state 1, with dir recorded in
     * blockDirection.
     */
    private static int tryPushPiece(int idx, int dir) {
        if (blockState[idx] == 5) {
            return 1;
        } else if (blockState[idx] != 0) {
            return 0;
        } else {
            loadItemCell(blockEntity[idx]);
            setOffsetCell(cellX, cellY, dir);

            for (int k = 0; k < entityHeight[blockEntity[idx]]; k++) {
                int tile;
                // Tiles 255 and 14 are the only ones that let the piece through.
                if ((tile = tileValue(cellX, cellY, cellZ + k)) != 255 && tile != 14) {
                    return 0;
                }

                if (!checkChain(idx, dir)) {
                    return 0;
                }
                // checkChain loads the cells of the stack, so the target cell is found again.
                loadItemCell(blockEntity[idx]);
                setOffsetCell(cellX, cellY, dir);
            }

            blockState[idx] = 1;
            blockDirection[idx] = (byte)dir;
            return 1;
        }
    }

    /**
     * True when the stack on idx can follow in dir: the piece at idx's base plus its height entityHeight
     * must pass canMove, and so on up the stack. With nothing on top the result is true.
     */
    private static boolean checkChain(int idx, int dir) {
        loadItemCell(blockEntity[idx]);

        for (int k = 0; k < blockCount; k++) {
            if (k != idx && blockState[k] == 0 && isEntityAt(cellX, cellY, cellZ + entityHeight[blockEntity[idx]], blockEntity[k])) {
                if (canMove(blockEntity[k], dir)) {
                    return checkChain(k, dir);
                }

                return false;
            }
        }

        return true;
    }

    /**
     * The held piece sits 22 units, two cells, above the player. Does nothing while heldPiece is
     * negative.
     */
    private static void carryHeldPiece() {
        if (heldPiece >= 0) {
            byte idx = blockEntity[heldPiece];
            posX[idx] = posX[activeIndex];
            posY[idx] = posY[activeIndex];
            posZ[idx] = (short)(posZ[activeIndex] + 22);
        }
    }

    private static void initPlayer(int x, int y, int z, int dir) {
        playerShadow = spawnSprite(92, x, y, z);
        setEntityCellSorted(playerShadow, true);
        setEntityVisible(playerShadow, false);
        phase = 0;
        activeIndex = spawnSprite(6, x, y, z);
        setEntityCellSorted(activeIndex, true);
        playerSlot = allocSlot(activeIndex);
        initSlot(playerSlot, 1, dir, 0, false);
        lookMode = 0;
        cameraTarget = spawnSprite(6, x, y, z);
        setEntityVisible(cameraTarget, false);
        // -1 in heldPiece means no piece is held; -1 in targetNode means no path node is in front.
        heldPiece = -1;
        springJump = false;
        targetNode = -1;
        dropMarkerTicks = 0;
        toIsoScreen(posX[cameraTarget], posY[cameraTarget]);
        cameraPosX = screenX;
        cameraPosY = screenY - posZ[cameraTarget];
        placeTarget();
    }

    private static void updatePhase() {
        switch (phase) {
            case 0:
                if (canPlayerFall()) {
                    startFreeFall();
                } else {
                    handleInput();
                }
                break;
            case 1:
                updateFlight();
                break;
            case 2:
                handleSwimInput();
                break;
            case 3:
                startCrash();
                break;
            case 4:
                resetAfterCrash();
                break;
            case 5:
                updateKnockback();
                break;
            case 6:
                updateState2();
                break;
            default:
                break;
        }

        // Key 9 toggles lookMode only in phases 0, 2 and 6; any key other than 15 and 9 clears lookMode and
        // dropMarkerTicks.
        if (keyCode == 9 && (phase == 2 || phase == 0 || phase == 6)) {
            if (lookMode == 1) {
                lookMode = 0;
            } else {
                lookMode = 1;
            }
        } else if (keyCode != 15 && keyCode != 9) {
            dropMarkerTicks = 0;
            lookMode = 0;
        }

        if (cooldown > 0) {
            cooldown--;
        }

        if (currentMapId == 0) {
            findPathNodeAhead();
        }

        // True for every phase except 5.
        if (phase == 1 || phase != 5) {
            copyPosition(activeIndex, playerShadow);
        }

        // Skip placeTarget while a mover exists with sleeperLost set or sleeperMode 7, the same case in
        // which handleInput ignores keys.
        if (currentMover >= 0 && (currentMover < 0 || sleeperLost || sleeperMode == SLEEPER_CLEARED)) {
            return;
        }

        placeTarget();
    }

    /**
     * Sets targetNode to the path node of the cell in front when its tile is 82, otherwise -1. With
     * duplicate nodes the last match wins.
     */
    private static void findPathNodeAhead() {
        targetNode = -1;
        loadItemCell(activeIndex);
        setOffsetCell(cellX, cellY, getSlotFacing(playerSlot));
        if (tileValue(cellX, cellY, cellZ) != 82) {
            return;
        }

        int cell = tileIndex(cellX, cellY, cellZ);

        for (int k = 0; k < pathNodeCount; k++) {
            if (pathNodes[k] == cell) {
                targetNode = k;
            }
        }
    }

    /**
     * Picks the highest free piece in the cell next to (x, y) whose base lies from minZ to minZ +
     * 2. It is refused when the tile on top is neither 255 nor 253, or when it is type 44 with blockFuse
     * -2 or 0 and above. cellX, cellY and cellZ are restored for the caller.
     */
    private static int findLiftablePiece(int x, int y, int minZ, int dir) {
        int savedX = cellX;
        int savedY = cellY;
        int savedZ = cellZ;
        setOffsetCell(x, y, dir);
        int tx = cellX;
        int ty = cellY;
        int found = -1;
        int bestZ = -1;

        for (int k = 0; k < blockCount; k++) {
            if (blockState[k] == 0) {
                loadItemCell(blockEntity[k]);
                if (cellX == tx && cellY == ty && cellZ >= minZ && cellZ <= minZ + 2 && cellZ > bestZ) {
                    found = k;
                    bestZ = cellZ;
                }
            }
        }

        if (found >= 0) {
            loadItemCell(blockEntity[found]);
            int tile;
            if ((tile = tileValue(cellX, cellY, cellZ + entityHeight[blockEntity[found]])) != 255 && tile != 253) {
                found = -1;
            }
        }

        if (found >= 0 && blockType[found] == 44 && (blockFuse[found] == -2 || blockFuse[found] >= 0)) {
            found = -1;
        }

        cellX = savedX;
        cellY = savedY;
        cellZ = savedZ;
        return found;
    }

    /**
     * Returns the switch in the cell next to (x, y) at height z, or -1. The cell fields are restored
     * only on a miss.
     */
    private static int findSwitchAhead(int x, int y, int z, int dir) {
        int savedX = cellX;
        int savedY = cellY;
        int savedZ = cellZ;
        setOffsetCell(x, y, dir);

        for (int k = 0; k < switchCount; k++) {
            if (isEntityAt(cellX, cellY, z, switchEntity[k])) {
                return k;
            }
        }

        cellX = savedX;
        cellY = savedY;
        cellZ = savedZ;
        return -1;
    }

    private static void pickUp(int idx) {
        unstampEntity(blockEntity[idx], blockType[idx], 0);
        loadItemCell(blockEntity[idx]);
        fillTiles(cellX, cellY, cellZ, entityHeight[blockEntity[idx]], 255);
        int x = cellX;
        int y = cellY;
        int z = cellZ;

        for (int k = 0; k < spikeCount; k++) {
            loadItemCell(spikeEntity[k]);
            // Only the first fire entry directly below the lifted piece is released; its sprite shows
            // again only when spikeState is 0.
            if (x == cellX && y == cellY && z - 1 == cellZ) {
                spikeCoverBlock[k] = -1;
                if (spikeState[k] == 0) {
                    setEntityVisible(spikeEntity[k], true);
                }
                break;
            }
        }

        blockState[idx] = 8;
        heldPiece = idx;
        setEntitySizeX(blockEntity[idx], 1);
        setEntitySizeY(blockEntity[idx], 1);
        setEntityCellSorted(blockEntity[idx], true);
        setSequence(playerSlot, 3);
        setSequenceStep(playerSlot, 1);
        carryHeldPiece();
    }

    /**
     * Scans down from z and returns the first non-empty row as the support. Returns -1 when nothing
     * is held, z itself is occupied, the column is empty, or the support holds a free type-44 piece
     * or a bomb. A held type 50 or 51 is also refused when the mover stands on the support.
     */
    private static int findDropRow(int x, int y, int z) {
        if (heldPiece < 0) {
            return -1;
        } else {
            for (int row = z; row >= 0; row--) {
                if (tileValue(x, y, row) == 255) {
                    continue;
                }

                if (row == z) {
                    return -1;
                }

                for (int k = 0; k < blockCount; k++) {
                    if (blockState[k] == 0 && blockType[k] == 44 && isEntityAt(x, y, row, blockEntity[k])) {
                        return -1;
                    }
                }

                for (int k = 0; k < switchCount; k++) {
                    if (isEntityAt(x, y, row, switchEntity[k])) {
                        return -1;
                    }
                }

                if (currentMover >= 0 && (blockType[heldPiece] == 50 || blockType[heldPiece] == 51) && isEntityAt(x, y, row + 1, currentMover)) {
                    return -1;
                }

                return row;
            }

            return -1;
        }
    }

    private static void dropAt(int x, int y, int z) {
        int row;
        if ((row = findDropRow(x, y, z)) == -1) {
            return;
        }

        for (int k = 0; k < goldCount; k++) {
            if (goldEntity[k] >= 0 && isEntityAt(x, y, row + 1, goldEntity[k])) {
                goldTaken++;
                releaseSlot(goldEntity[k]);
                goldEntity[k] = -1;
            }
        }

        // The piece is placed at the carrying height z; row only decides whether the drop is
        // allowed.
        placeAt(x, y, z, heldPiece, true);
        setSequence(playerSlot, 1);
        setSequenceStep(playerSlot, 0);
        setDuration(playerSlot, 0);
        heldPiece = -1;
    }

    private static void placeAt(int x, int y, int z, int idx, boolean markPlaced) {
        byte piece = blockEntity[idx];
        setWorldPosition(x, y, z);
        posX[piece] = (short)mapX;
        posY[piece] = (short)mapY;
        // e.g. z = 3 gives posZ 33.
        posZ[piece] = (short)(z * 11);
        setEntitySizeX(piece, 11);
        setEntitySizeY(piece, 11);
        setEntityCellSorted(piece, false);
        // Once blockFuse is -2, findLiftablePiece no longer offers this piece.
        if (blockType[idx] == 44 && markPlaced) {
            blockFuse[idx] = -2;
        }

        loadItemCell(piece);
        fillTiles(cellX, cellY, cellZ, entityHeight[piece], 254);
        blockLeader[idx] = (byte)idx;
        blockState[idx] = 3;
        settleBlock(idx);
    }

    /**
     * The gold not yet taken on boards 1 to 19, e.g. one board with 3 gold of which 1 is taken, and
     * all others complete, gives 2.
     */
    private static int countGoldLeft() {
        int sum = 0;

        for(int k = 0; k < 19; ++k) {
            sum += levelGoldTotal[k] - levelGoldTaken[k];
        }

        return sum;
    }

    private static void enterBoard() {
        loadItemCell(activeIndex);
        startCell = tileIndex(cellX, cellY, cellZ);
        startFadeIn();
        gameState = 15;
    }

    private static void tryEnterBoard() {
        // Node 19 is refused while cheatActivated is off and either some level has a positive
        // difference or 19 exceeds lastOpenNode; other nodes are refused only past lastOpenNode.
        if (targetNode == 19 && !cheatActivated && (countGoldLeft() > 0 || targetNode > lastOpenNode)) {
            playSound(8, true);
            showMessage(151, 189);
        } else if (targetNode > lastOpenNode) {
            playSound(8, true);
            showMessage(116, 116);
        } else {
            enterBoard();
        }
    }

    private static void handleInput() {
        if (currentMover < 0 || !sleeperLost && sleeperMode != SLEEPER_CLEARED) {
            if (keyCode == 10) {
                if (heldPiece < 0) {
                    loadItemCell(activeIndex);
                    int pieceIndex;
                    if ((pieceIndex = findLiftablePiece(cellX, cellY, cellZ, getSlotFacing(playerSlot))) >= 0) {
                        pickUp(pieceIndex);
                    } else {
                        int switchIndex;
                        if ((switchIndex = findSwitchAhead(cellX, cellY, cellZ, getSlotFacing(playerSlot))) >= 0) {
                            toggleSwitch(switchIndex);
                        } else if (currentMapId == 0 && targetNode >= 0) {
                            tryEnterBoard();
                        }
                    }
                } else {
                    loadItemCell(activeIndex);
                    setOffsetCell(cellX, cellY, getSlotFacing(playerSlot));
                    // A held piece is carried at cellZ + 2, so the drop is tested from that height in
                    // the cell ahead.
                    dropAt(cellX, cellY, cellZ + 2);
                }
            } else if (keyCode == FIRE) {
                // Only state 1 from getKeyState lets key 4 act, so holding it down does nothing more.
                if (getKeyState(FIRE) != 1) {
                    return;
                }

                if (currentMapId == 0 && targetNode >= 0) {
                    tryEnterBoard();
                } else if (heldPiece < 0) {
                    beginJump(1, getSlotFacing(playerSlot));
                } else {
                    loadItemCell(activeIndex);
                    setOffsetCell(cellX, cellY, getSlotFacing(playerSlot));
                    dropAt(cellX, cellY, cellZ + 2);
                }
            } else if (keyCode != UP && keyCode != 6) {
                // Key pairs 0/6, 1/7, 2/5 and 3/8 face directions 0, 2, 1 and 3; the first press only
                // turns, a second press while facing that way moves.
                if (keyCode != DOWN && keyCode != 7) {
                    if (keyCode != LEFT && keyCode != 5) {
                        if (keyCode != RIGHT && keyCode != 8) {
                            if (heldPiece < 0) {
                                setSequence(playerSlot, 1);
                                setSequenceStep(playerSlot, 0);
                                setDuration(playerSlot, 0);
                            } else {
                                dropMarkerTicks++;
                                setSequence(playerSlot, 3);
                                setSequenceStep(playerSlot, 1);
                                setDuration(playerSlot, 0);
                            }
                        } else if (getSlotFacing(playerSlot) != 3) {
                            setSlotFacing(playerSlot, 3);
                        } else {
                            moveBy(3);
                        }
                    } else if (getSlotFacing(playerSlot) != 1) {
                        setSlotFacing(playerSlot, 1);
                    } else {
                        moveBy(1);
                    }
                } else if (getSlotFacing(playerSlot) != 2) {
                    setSlotFacing(playerSlot, 2);
                } else {
                    moveBy(2);
                }
            } else if (getSlotFacing(playerSlot) != 0) {
                setSlotFacing(playerSlot, 0);
            } else {
                moveBy(0);
            }
        }
    }

    /**
     * Returns the first z at or below the start holding tile 14 whose cell is not 46; -1 when
     * another non-empty tile, a tile 14 on cell 46, or the bottom comes first.
     */
    private static int findBelow(int x, int y, int z) {
        boolean found = false;

        while(z >= 0) {
            int tile;
            if ((tile = tileValue(x, y, z)) == 14) {
                if (getCell(x, y, z) != 46) {
                    found = true;
                }
                break;
            }

            if (tile != 255) {
                break;
            }

            --z;
        }

        if (found) {
            return z;
        } else {
            return -1;
        }
    }

    private static void moveBy(int dir) {
        int steps;
        // rollSteps returns 3 only when the whole move is free; a smaller count means something
        // stops the player inside the next cell, and a step-up is tried there.
        if ((steps = rollSteps(dir, 3)) != 3) {
            nudgeSprite(activeIndex, dir, steps);
            loadItemCell(activeIndex);
            setOffsetCell(cellX, cellY, dir);
            if (isBlocked(cellX, cellY, cellZ)) {
                boolean blocked = false;

                int k;
                // A step-up needs only the foot level to be blocked; every higher level of the
                // player's height entityHeight[activeIndex] must be free, or the climb is refused.
                for(k = 1; k < entityHeight[activeIndex]; ++k) {
                    if (isBlocked(cellX, cellY, cellZ + k)) {
                        blocked = true;
                        break;
                    }
                }

                if (!blocked) {
                    for(k = 0; k < blockCount; ++k) {
                        if (blockState[k] == 0 && blockType[k] == 44 && isEntityAt(cellX, cellY, cellZ, blockEntity[k])) {
                            blocked = true;
                            break;
                        }
                    }
                }

                if (!blocked) {
                    for(k = 0; k < switchCount; ++k) {
                        if (isEntityAt(cellX, cellY, cellZ, switchEntity[k])) {
                            blocked = true;
                            break;
                        }
                    }
                }

                if (!blocked) {
                    // One cell is 11 units of Z, so a step-up lifts the player exactly one cell.
                    posZ[activeIndex] += 11;
                }
            }

            // Undo the probe nudge so applyDelta starts from the original position.
            nudgeSprite(activeIndex, dir, -steps);
        }

        if (heldPiece >= 0) {
            loadItemCell(activeIndex);
            int savedX = cellX;
            int savedY = cellY;
            int savedZ = cellZ;
            nudgeSprite(activeIndex, dir, 3);
            loadItemCell(activeIndex);
            nudgeSprite(activeIndex, dir, -3);
            // Only a move that carries a piece into another column needs the neighbour guard; a move
            // within the same cell goes straight to applyDelta.
            if (savedX != cellX || savedY != cellY) {
                // Neighbouring columns accepted by findBelow are filled with 254 during the move
                // and set back to 255 afterwards.
                for(int dx = -1; dx < 2; ++dx) {
                    for(int dy = -1; dy < 2; ++dy) {
                        if (dy != 0 || dx != 0) {
                            int below = findBelow(savedX + dx, savedY + dy, savedZ);
                            // neighbourBelow is a 3x3 scratch grid indexed (dy + 1) * 3 + dx + 1; e.g. dx =
                            // 1, dy = -1 gives 2, and index 4, the centre, is never written. It keeps
                            // each findBelow result so the second loop restores exactly the columns the
                            // first one filled.
                            neighbourBelow[(dy + 1) * 3 + dx + 1] = (byte)below;
                            if (below >= 0) {
                                fillTiles(savedX + dx, savedY + dy, savedZ, 1, 254);
                            }
                        }
                    }
                }

                applyDelta(dir, 3);

                for(int dx = -1; dx < 2; ++dx) {
                    for(int dy = -1; dy < 2; ++dy) {
                        if (dy != 0 || dx != 0) {
                            int below = neighbourBelow[(dy + 1) * 3 + dx + 1];
                            if (below >= 0) {
                                fillTiles(savedX + dx, savedY + dy, savedZ, 1, 255);
                            }
                        }
                    }
                }
            } else {
                applyDelta(dir, 3);
            }
        } else {
            applyDelta(dir, 3);
        }

        if (!isAnimating(playerSlot)) {
            if (heldPiece < 0) {
                initSlot(playerSlot, 0, dir, 2, true);
            } else {
                initSlot(playerSlot, 3, dir, 2, true);
            }
        }

        setSlotFacing(playerSlot, dir);
        if (canPlayerFall()) {
            int delta;
            // -delta is the drop in Z units. Up to 11, one cell, it is applied directly, e.g. delta
            // -5 lowers posZ by 5, though exactly 11 may start a fall instead. A longer drop either
            // starts a fall or resets the route.
            if (-(delta = rollDelta(-12)) <= 11) {
                if (-delta == 11 && canSlideOff()) {
                    startFall();
                } else {
                    posZ[activeIndex] += delta;
                    checkFall();
                }
            } else if (canSlideOff()) {
                startFall();
            } else {
                startFreeFall();
            }
        } else {
            checkFall();
        }

        // Keep the held piece above the player after any Z change made above.
        carryHeldPiece();
    }

    // The next four methods temporarily overwrite the two cells of the current mover with 254
    // while running the check, then restore the original tiles.
    private static boolean canPlayerFall() {
        boolean supported = false;
        int savedX;
        int savedY;
        int savedZ;
        if (currentMover >= 0) {
            loadItemCell(currentMover);
            savedX = cellX;
            savedY = cellY;
            savedZ = cellZ;
            int tile0 = tileValue(savedX, savedY, savedZ);
            int tile1 = tileValue(savedX, savedY, savedZ + 1);
            fillTiles(savedX, savedY, savedZ, 2, 254);
            supported = canMoveDown(activeIndex);
            // Restored one level at a time because the two tiles read before the fill may differ.
            fillTiles(savedX, savedY, savedZ, 1, tile0);
            fillTiles(savedX, savedY, savedZ + 1, 1, tile1);
        } else {
            supported = canMoveDown(activeIndex);
        }

        return supported;
    }

    private static int rollDelta(int dist) {
        int delta;
        int savedX;
        int savedY;
        int savedZ;
        if (currentMover >= 0) {
            loadItemCell(currentMover);
            savedX = cellX;
            savedY = cellY;
            savedZ = cellZ;
            int tile0 = tileValue(savedX, savedY, savedZ);
            int tile1 = tileValue(savedX, savedY, savedZ + 1);
            fillTiles(savedX, savedY, savedZ, 2, 254);
            delta = stepsAvailable(activeIndex, dist);
            fillTiles(savedX, savedY, savedZ, 1, tile0);
            fillTiles(savedX, savedY, savedZ + 1, 1, tile1);
        } else {
            delta = stepsAvailable(activeIndex, dist);
        }

        return delta;
    }

    private static int rollSteps(int dir, int n) {
        int steps;
        int savedX;
        int savedY;
        int savedZ;
        if (currentMover >= 0) {
            loadItemCell(currentMover);
            savedX = cellX;
            savedY = cellY;
            savedZ = cellZ;
            int tile0 = tileValue(savedX, savedY, savedZ);
            int tile1 = tileValue(savedX, savedY, savedZ + 1);
            fillTiles(savedX, savedY, savedZ, 2, 254);
            steps = countFreeSteps(activeIndex, dir, n);
            fillTiles(savedX, savedY, savedZ, 1, tile0);
            fillTiles(savedX, savedY, savedZ + 1, 1, tile1);
        } else {
            steps = countFreeSteps(activeIndex, dir, n);
        }

        return steps;
    }

    private static void applyDelta(int dir, int n) {
        int savedX;
        int savedY;
        int savedZ;
        if (currentMover >= 0) {
            loadItemCell(currentMover);
            savedX = cellX;
            savedY = cellY;
            savedZ = cellZ;
            int tile0 = tileValue(savedX, savedY, savedZ);
            int tile1 = tileValue(savedX, savedY, savedZ + 1);
            fillTiles(savedX, savedY, savedZ, 2, 254);
            moveAlongAxis(activeIndex, dir, n);
            fillTiles(savedX, savedY, savedZ, 1, tile0);
            fillTiles(savedX, savedY, savedZ + 1, 1, tile1);
        } else {
            moveAlongAxis(activeIndex, dir, n);
        }

    }

    private static boolean isLedge() {
        int tile = tileValue(cellX, cellY, cellZ - 1);
        int cell = getCell(cellX, cellY, cellZ - 1);
        return isBlocked(cellX, cellY, cellZ - 1) && !isBlocked(cellX, cellY, cellZ) && (tile != 14 || tile == 14 && cell == 46);
    }

    /**
     * Never true while a piece is held. Needs ledges ahead and behind, and under the player either
     * a blocking tile 14 not on cell 46, one free level over a blocking 14 or 47 not on cell 46, or
     * two free levels.
     */
    private static boolean canSlideOff() {
        if (heldPiece >= 0) {
            return false;
        } else {
            loadItemCell(activeIndex);
            int dir = getSlotFacing(playerSlot);
            int x = cellX;
            int y = cellY;
            setOffsetCell(x, y, dir);
            boolean ledgeAhead = isLedge();
            // (dir + 2) & 3 is the opposite direction, e.g. 1 gives 3.
            setOffsetCell(x, y, dir + 2 & 3);
            boolean ledgeBehind = isLedge();
            boolean below1Blocked = isBlocked(x, y, cellZ - 1);
            int below1Tile = tileValue(x, y, cellZ - 1);
            int below1Cell = getCell(x, y, cellZ - 1);
            boolean below2Blocked = isBlocked(x, y, cellZ - 2);
            int below2Tile = tileValue(x, y, cellZ - 2);
            int below2Cell = getCell(x, y, cellZ - 2);
            return ledgeAhead && ledgeBehind
                    && (below1Blocked && below1Tile == 14 && below1Cell != 46
                        || !below1Blocked && below2Blocked && !(below2Tile != 14 && below2Tile != 47 || below2Cell == 46)
                        || !below1Blocked && !below2Blocked);
        }
    }

    /**
     * Puts the player 5 units into its cell on X and Y, then waits 3 ticks in phase 6.
     */
    private static void startFall() {
        loadItemCell(activeIndex);
        setWorldPosition(cellX, cellY, cellZ);
        posX[activeIndex] = (short)(mapX + 5);
        posY[activeIndex] = (short)(mapY + 5);
        setSequence(playerSlot, 1);
        setSequenceStep(playerSlot, 2);
        setDuration(playerSlot, 0);
        pauseTicks = 3;
        phase = 6;
    }


    private static void updateState2()
    {
        int frame = getSlotFacing(playerSlot);
        loadItemCell(activeIndex);
        int keyA = 0;
        int keyB = 0;
        int dir = 0;
        if (keyCode == FIRE)
        {
            startMove();
        }
        else
        {
            if (keyCode != UP && keyCode != 6)
            {
                if (keyCode != DOWN && keyCode != 7)
                {
                    if (keyCode != LEFT && keyCode != 5)
                    {
                        if (keyCode != RIGHT && keyCode != 8)
                        {
                            pauseTicks = 3;
                            return;
                        }

                        keyA = RIGHT;
                        keyB = 8;
                        dir = 3;
                    }
                    else
                    {
                        keyA = LEFT;
                        keyB = 5;
                        dir = 1;
                    }
                }
                else
                {
                    keyA = DOWN;
                    keyB = 7;
                    dir = 2;
                }
            }
            else
            {
                keyA = UP;
                keyB = 6;
                dir = 0;
            }

            int stateA;
            int stateB;
            // Pressing toward the current facing moves only after pauseTicks counts down, unless the
            // key's state reads 1. Any other facing resets the delay to 3, so a turn never moves on the
            // same press.
            if (frame == dir)
            {
                if (pauseTicks > 0)
                {
                    stateA = getKeyState(keyA);
                    stateB = getKeyState(keyB);
                    int held = stateA > stateB ? stateA : stateB;
                    if (held == 1)
                    {
                        startMove();
                        if (phase == 6)
                        {
                            pauseTicks = 3;
                        }
                    }
                    else
                    {
                        --pauseTicks;
                    }
                }
                else
                {
                    startMove();
                    if (phase == 6)
                    {
                        pauseTicks = 3;
                    }
                }
            }
            else if (frame == (dir + 2 & 3))
            {
                // turning to the opposite side only changes the facing
                pauseTicks = 3;
                setSlotFacing(playerSlot, dir);
            }
            else
            {
                setOffsetCell(cellX, cellY, dir);
                if (tileValue(cellX, cellY, cellZ - 1) == 14)
                {
                    enterWater();
                }
                else
                {
                    setSlotFacing(playerSlot, dir);
                    startMove();
                    if (phase == 6)
                    {
                        setSlotFacing(playerSlot, frame);
                    }
                }
            }
        }
    }

    private static void checkFall()
    {
        loadItemCell(activeIndex);
        int tile;
        // Tile 14 below only starts a fall or a snap while no jump is pending. Tile 47 starts a jump.
        // If tile 14 lies over cell 46, phase is left unchanged.
        if ((tile = tileValue(cellX, cellY, cellZ - 1)) == 14 && heldPiece < 0)
        {
            if (getCell(cellX, cellY, cellZ - 1) != 46)
            {
                if (canSlideOff())
                {
                    startFall();
                }
                else
                {
                    enterWater();
                }
            }
        }
        else if (tile == 47 && getCell(cellX, cellY, cellZ - 1) != 46)
        {
            startJump();
        }
        else
        {
            phase = 0;
        }
    }

    private static void enterWater()
    {
        playSound(6, true);
        loadItemCell(activeIndex);
        setWorldPosition(cellX, cellY, cellZ);
        int frame;
        // The coordinate along the facing axis snaps to the cell middle, offset 5 of 11.
        if ((frame = getSlotFacing(playerSlot)) == 0)
        {
            posY[activeIndex] = (short)(mapY + 5);
        }
        else if (frame == 2)
        {
            posY[activeIndex] = (short)(mapY + 5);
        }
        else if (frame == 3)
        {
            posX[activeIndex] = (short)(mapX + 5);
        }
        else if (frame == 1)
        {
            posX[activeIndex] = (short)(mapX + 5);
        }

        setSequence(playerSlot, 4);
        setDuration(playerSlot, 2);
        phase = 2;
    }

    private static void handleSwimInput()
    {
        // Player input is ignored while a mover is set and either sleeperLost or sleeperMode 7 applies.
        if (currentMover >= 0 && (sleeperLost || sleeperMode == SLEEPER_CLEARED))
        {
            return;
        }

        if (keyCode == FIRE)
        {
            startMove();
            return;
        }
        if (keyCode == UP || keyCode == 6)
        {
            moveStep(0);
        }

        else if (keyCode == DOWN || keyCode == 7)
        {
            moveStep(2);
        }
        else if (keyCode == LEFT || keyCode == 5)
        {
            moveStep(1);
        }
        else

        {
            if (keyCode == RIGHT || keyCode == 8)
            {
                moveStep(3);
            }
        }
    }

    private static void startMove()
    {
        beginJump(1, getSlotFacing(playerSlot));
    }

    private static void moveStep(int dir)
    {
        setSlotFacing(playerSlot, dir);
        loadItemCell(activeIndex);
        int oldX = cellX;
        int oldY = cellY;
        int oldZ = cellZ;
        boolean moved = true;
        int steps = countFreeSteps(activeIndex, dir, 2);
        nudgeSprite(activeIndex, dir, steps);
        loadItemCell(activeIndex);
        // probe the cell half a block ahead in the moving direction
        if (dir == 0)
        {
            worldToCell(posX[activeIndex], posY[activeIndex] - 5, posZ[activeIndex]);
        }
        else if (dir == 2)
        {
            worldToCell(posX[activeIndex], posY[activeIndex] + 5, posZ[activeIndex]);
        }
        else if (dir == 3)
        {
            worldToCell(posX[activeIndex] + 5, posY[activeIndex], posZ[activeIndex]);
        }
        else if (dir == 1)
        {
            worldToCell(posX[activeIndex] - 5, posY[activeIndex], posZ[activeIndex]);
        }

        int newX = cellX;
        int newY = cellY;
        nudgeSprite(activeIndex, dir, -steps);
        if (oldX == newX && oldY == newY)
        {
            moved = false;
        }

        if (moved)
        {
            int tileBelow;
            if ((tileBelow = tileValue(newX, newY, oldZ - 1)) == 16)
            {
                for (int i = 0; i < blockCount; ++i)
                {
                    if (blockType[i] == 81)
                    {
                        loadItemCell(blockEntity[i]);
                        if (newX == cellX && newY == cellY && oldZ - 1 == cellZ)
                        {
                            // A result of 1 from tryPushPiece cancels the step entirely. Any other result stops
                            // the search after the first matching entry.
                            if (tryPushPiece(i, dir) == 1)
                            {
                                return;
                            }
                            break;
                        }
                    }
                }
            }

            int tileAt = tileValue(newX, newY, oldZ);
            int cellBelow = getCell(newX, newY, oldZ - 1);
            // Stepping onto empty space over a non-solid tile, or over tile 14 whose cell is 46, drops
            // off the edge. The sprite snaps to the entry side of the target cell (offset 0 or 10 of the
            // 11-unit cell) instead of taking the nudge.
            if (tileAt == 255 && tileBelow != 14 && tileBelow != 253 || tileBelow == 14 && cellBelow == 46)
            {
                setWorldPosition(newX, newY, oldZ);
                if (dir == 0)
                {
                    posY[activeIndex] = (short)(mapY + 11 - 1);
                }
                else if (dir == 2)
                {
                    posY[activeIndex] = (short)mapY;
                }
                else if (dir == 3)
                {
                    posX[activeIndex] = (short)mapX;
                }
                else if (dir == 1)
                {
                    posX[activeIndex] = (short)(mapX + 11 - 1);
                }

                setSequence(playerSlot, 1);
                setSequenceStep(playerSlot, 0);
                setDuration(playerSlot, 0);
                phase = 0;
                return;
            }
        }

        nudgeSprite(activeIndex, dir, steps);
        playSound(10, false);
    }

    private static void startFreeFall()
    {
        if (heldPiece < 0)
        {
            setSequence(playerSlot, 2);
            setSequenceStep(playerSlot, 2);
            setDuration(playerSlot, 0);
        }
        else
        {
            setSequence(playerSlot, 3);
            setSequenceStep(playerSlot, 1);
            setDuration(playerSlot, 0);
        }

        flightSpeedZ = 0;
        flightSpeedFwd = 0;
        startAirborne(getSlotFacing(playerSlot));
    }

    private static void beginJump(int type, int angle)
    {
        if (!springJump)
        {
            playSound(0, true);
        }

        setSequence(playerSlot, 2);
        setSequenceStep(playerSlot, 0);
        setDuration(playerSlot, 0);
        loadItemCell(activeIndex);
        int index = 0;
        while (index < blockCount)
        {
            // The first unused type-20 entry under the current cell lifts the mover one cell (11 units)
            // and is marked with blockState 11 and blockFuse 7, so it is never picked again.
            if (blockState[index] != 0 || blockType[index] != 20 || !isEntityAt(cellX, cellY, cellZ - 1, blockEntity[index]))
            {
                index++;
                continue;
            }

            posZ[activeIndex] += 11;
            unstampEntity(blockEntity[index], blockType[index], 0);
            entityFrames[blockEntity[index]] = 1;
            blockState[index] = 11;
            blockFuse[index] = 7;
            break;
        }

        setSequenceStep(playerSlot, 0);
        if (type == 0)
        {
            flightSpeedZ = 1244;
            flightSpeedFwd = 272;
        }
        else if (type == 1)
        {
            flightSpeedZ = 1244;
            flightSpeedFwd = 272;
        }

        startAirborne(angle);
    }

    private final static void startAirborne(int dir)
    {
        flightDir = dir;
        // Subtracting 100 before deriving the step means a zero start speed still descends at once.
        // startFreeFall gives flightSpeedZ −100 and flightStepZ −1. beginJump's 1244 becomes 1144, so the
        // first rise is 11 units and the first side step (flightSpeedFwd 272) is 2.
        flightSpeedZ -= 100;
        if (dir == 0 || dir == 2)
        {
            flightFwd100 = posY[activeIndex] * 100;
        }
        else
        {
            flightFwd100 = posX[activeIndex] * 100;
        }

        flightZ100 = posZ[activeIndex] * 100;
        flightStepFwd = flightSpeedFwd / 100;
        flightStepZ = flightSpeedZ / 100;
        airTime = 0;
        phase = 1;
        setEntityVisible(playerShadow, true);
    }

    private static void updateFlight()
    {
        int previous;
        int sideStep;
        if (flightStepZ > 0)
        {
            // Releasing key 4 while rising zeroes the upward speed, which cuts the rise short. This is
            // skipped while springJump is set.
            if (!springJump)
            {
                if (getKeyState(FIRE) <= 0)
                {
                    flightSpeedZ = 0;
                }
            }
        }

        if (heldPiece < 0)
        {
            if (getSequenceStep(playerSlot) == 0)
            {
                setSequenceStep(playerSlot, 1);
            }
            else if (flightStepZ < 0)
            {
                ++airTime;
                if (getSequenceStep(playerSlot) == 1)
                {
                    setSequenceStep(playerSlot, 2);
                }
                else if (getSequenceStep(playerSlot) == 2 && airTime > 3)
                {
                    setSequenceStep(playerSlot, 3);
                }
            }
        }

        int step = rollDelta(flightStepZ);
        posZ[activeIndex] += step;
        if (flightStepZ < 0)
        {
            // A downward step smaller in size than requested means something stopped the fall, which
            // counts as landing.
            if (step > flightStepZ)
            {
                if (heldPiece < 0)
                {
                    setSequence(playerSlot, 1);
                    setSequenceStep(playerSlot, 0);
                }

                phase = 0;
            }
        }

        if (step != 0 && flightStepFwd != 0)
        {
            sideStep = rollSteps(flightDir, flightStepFwd);
            nudgeSprite(activeIndex, flightDir, sideStep);
        }

        // fixed-point (x100) velocity integration
        flightSpeedZ -= 200;
        previous = flightZ100 / 100;
        flightZ100 += flightSpeedZ;
        flightStepZ = flightZ100 / 100 - previous;
        previous = flightFwd100 / 100;
        flightFwd100 += flightSpeedFwd;
        flightStepFwd = flightFwd100 / 100 - previous;
        if (heldPiece >= 0)
        {
            carryHeldPiece();
        }

        if (phase == 0)
        {
            setEntityVisible(playerShadow, false);
            if (springJump)
            {
                // After a jump from startJump, a landing over water snaps via enterWater. Anywhere
                // else it rolls.
                if (isOverWater(activeIndex))
                {
                    enterWater();
                    springJump = false;
                }
                else
                {
                    startRoll();
                }
            }
            else
            {
                checkFall();
                if (phase == 0)
                {
                    playSound(1, true);
                }
            }
        }
    }

    private static boolean isOverWater(int index)
    {
        loadItemCell(index);
        if (tileValue(cellX, cellY, cellZ - 1) == 14)
        {
            if (getCell(cellX, cellY, cellZ - 1) != 46)
            {
                return true;
            }
        }
        return false;
    }

    private static void updateKnockback()
    {
        int previous;
        int step;
        if (getSequenceStep(playerSlot) == 0)
        {
            setSequenceStep(playerSlot, 1);
        }
        else if (flightStepZ < 0 && getSequenceStep(playerSlot) == 1)
        {
            setSequenceStep(playerSlot, 2);
        }

        step = stepsAvailable(activeIndex, flightStepZ);
        posZ[activeIndex] += step;
        // A fall that stops short here ends in a crash instead of a landing.
        if (flightStepZ < 0 && step > flightStepZ)
        {
            setSequence(playerSlot, 5);
            setSequenceStep(playerSlot, 2);
            setDuration(playerSlot, 0);
            startCrash();
            setEntityVisible(playerShadow, false);
        }

        if (step != 0 && flightStepFwd != 0)
        {
            int moved;
            // If the side move is blocked short of flightStepFwd, the direction is reversed for this and
            // later ticks.
            if ((moved = countFreeSteps(activeIndex, flightDir, flightStepFwd)) < flightStepFwd)
            {
                flightDir = flightDir + 2 & 3;
            }

            nudgeSprite(activeIndex, flightDir, moved);
        }

        flightSpeedZ -= 200;
        previous = flightZ100 / 100;
        flightZ100 += flightSpeedZ;
        flightStepZ = flightZ100 / 100 - previous;
        previous = flightFwd100 / 100;
        flightFwd100 += flightSpeedFwd;
        flightStepFwd = flightFwd100 / 100 - previous;
    }

    private static void startJump()
    {
        if (cooldown > 0)
        {
            return;
        }

        // The held piece is put down two cells above the current cell before the jump, and heldPiece is
        // cleared to −1.
        if (heldPiece >= 0)
        {
            loadItemCell(activeIndex);
            placeAt(cellX, cellY, cellZ + 2, heldPiece, false);
            heldPiece = -1;
        }

        playSound(9, true);
        springJump = true;
        // The jump leaves away from the facing.
        beginJump(0, getSlotFacing(playerSlot) + 2 & 3);
    }

    private static void startRoll()
    {
        initSlot(playerSlot, 5, getSlotFacing(playerSlot), 2, false);
        phase = 3;
    }

    private static void knockBackPlayer()
    {
        // A held piece is put down first, as in startJump, because the knockback never drops it.
        if (heldPiece >= 0)
        {
            loadItemCell(activeIndex);
            placeAt(cellX, cellY, cellZ + 2, heldPiece, false);
            heldPiece = -1;
        }

        setSequence(playerSlot, 5);
        setSequenceStep(playerSlot, 0);
        setDuration(playerSlot, 0);
        flightSpeedZ = 1244;
        flightSpeedFwd = 272;
        // The hit throws the elf back, away from the way he faces, and updateKnockback ends it in a crash.
        startAirborne(getSlotFacing(playerSlot) + 2 & 3);
        phase = 5;
    }

    private static void startCrash()
    {
        if (!isAnimating(playerSlot))
        {
            setEntityCustomDraw(activeIndex, true);
            crashTimer = 0;
            phase = 4;
            playSound(12, true);
        }
    }

    private static void resetAfterCrash()
    {
        crashTimer++;
        if (crashTimer >= 15)
        {
            springJump = false;
            loadItemCell(activeIndex);
            if (tileValue(cellX, cellY, cellZ - 1) == 47)
            {
                // While cooldown is above 0, startJump does nothing. This keeps a crash on tile 47 from
                // relaunching at once.
                cooldown = 15;
            }
            else
            {
                cooldown = 0;
            }

            setEntityCustomDraw(activeIndex, false);
            setSequence(playerSlot, 1);
            setSequenceStep(playerSlot, 0);
            setDuration(playerSlot, 0);
            phase = 0;
        }
    }

    private static boolean checkHit(int firstIdx, int secondIdx, int boxW, int boxH, int boxD)
    {
        short ax = posX[firstIdx];
        short ay = posY[firstIdx];
        short az = posZ[firstIdx];
        int ah = entityHeight[firstIdx] * 11;
        short bx = posX[secondIdx];
        short by = posY[secondIdx];
        short bz = posZ[secondIdx];
        int ah2 = getEntitySizeX(secondIdx);
        int aw2 = getEntitySizeY(secondIdx);
        // The first box starts at the first entity's corner, with height entityHeight × 11. The second
        // entity's values from getEntitySizeX and getEntitySizeY are halved and added to its x and y.
        if (overlaps(ax, ay, az, ah, bx + (ah2 >> 1), by + (aw2 >> 1), bz, boxW, boxH, boxD))
        {
            return true;
        }

        return false;
    }

    // box test: horizontal distance against half the box size, vertical spans against each other
    private static boolean overlaps(int ax, int ay, int az, int ah, int bx, int by, int bz, int boxW, int boxH, int boxD)
    {
        int dx = bx - ax;
        int dy = by - ay;
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        if (absDx > boxW >> 1)
        {
            return false;
        }
        else if (absDy > boxH >> 1)
        {
            return false;
        }
        else if (az + ah <= bz)
        {
            return false;
        }
        else if (az >= bz + boxD)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private static void copyPosition(int from, int to)
    {
        short fromZ = posZ[from];
        posZ[to] = fromZ;
        int fromW = getEntitySizeX(from);
        int fromH = getEntitySizeY(from);
        int centerX = posX[from] + (fromW >> 1);
        int centerY = posY[from] + (fromH >> 1);
        posX[to] = (short)centerX;
        posY[to] = (short)centerY;

        // The copy drops at most fromZ + 1 units, stopping as soon as canMoveDown refuses.
        for (int steps = fromZ; steps >= 0 && canMoveDown(to); steps--)
        {
            posZ[to]--;
        }
    }

    private static void updateCamera()
    {
        int dx = cameraAimX - cameraPosX;
        int dy = cameraAimY - cameraPosY;
        int maxDelta = Math.max(Math.abs(dx), Math.abs(dy));
        // The camera closes a quarter (64/256) of the larger axis distance per call. For example, dx
        // 40 and dy 10 give a step of 10. Below 4, the step is 0 and the camera stays put.
        int step = (maxDelta * 64) >> 8;
        if (step != 0)
        {
            int[] pos = { 0, 0 };
            traceLine(pos, cameraPosX, cameraPosY, cameraAimX, cameraAimY, step);
            cameraPosX = pos[0];
            cameraPosY = pos[1];
        }
        setViewport(cameraPosX, cameraPosY);
    }

    private static void placeTarget()
    {
        if (lookMode != 0 && lookMode != 2)
        {
            int frame = getSlotFacing(playerSlot);
            // Kinds other than 0 and 2 aim three cells ahead at the same height. Kinds 0 and 2 aim one
            // cell ahead and two cells (22) up.
            posX[cameraTarget] = (short)(posX[activeIndex] + dirDeltaX[frame] * 3 * 11);
            posY[cameraTarget] = (short)(posY[activeIndex] + dirDeltaY[frame] * 3 * 11);
            posZ[cameraTarget] = posZ[activeIndex];
        }
        else
        {
            int frame = getSlotFacing(playerSlot);
            posX[cameraTarget] = (short)(posX[activeIndex] + dirDeltaX[frame] * 11);
            posY[cameraTarget] = (short)(posY[activeIndex] + dirDeltaY[frame] * 11);
            posZ[cameraTarget] = (short)(posZ[activeIndex] + 22);
        }

        toIsoScreen(posX[cameraTarget], posY[cameraTarget]);
        cameraAimX = screenX;
        // Height is subtracted so the target is drawn raised on screen.
        cameraAimY = screenY - posZ[cameraTarget];
        updateCamera();
    }

    private static void showMessage(int from, int to)
    {
        messageFrom = from;
        messageTo = to;
        // A line width is measured only for a single-line cursor. Wrapped text is sized while
        // painting.
        if (messageFrom == messageTo)
        {
            messageWidth = measureLine(messageFrom);
        }
    }

    private static void clearMessage()
    {
        // A negative messageFrom disables paintMessage.
        messageFrom = -1;
    }

    private static void paintMessage(Graphics graphics)
    {
        if (messageFrom < 0)
        {
            return;
        }

        if (messageFrom >= 0)
        {
            if (messageFrom == messageTo)
            {
                // This is (176 − width) >> 1, which centers on the 176-pixel-wide screen. For example,
                // width 100 gives left 38.
                int left = 176 - messageWidth >> 1;
                int top = 208 - lineHeight >> 1;
                setTextStyle((byte)2, (byte)2);
                drawPanel(graphics, messageWidth, top, 1);
                drawTextData(left, top, messageFrom);
                return;
            }

            int width = measureWrapped(90, messageFrom, messageTo, 0);
            int top = 208 - width >> 1;
            // The wrapped result is treated as a pixel height and rounded up to whole rows. For example,
            // 25 with lineHeight 10 gives 3 rows.
            int rows = width / lineHeight;
            if (width > rows * lineHeight)
            {
                rows++;
            }

            drawPanel(graphics, 92, top, rows);
            drawWrappedText(43, top + (lineHeight >> 1), 90, (rows + 1) * lineHeight, messageFrom, messageTo, 0);
        }
    }

    private static void paintLookAroundPanel(Graphics graphics)
    {
        int rowY;
        graphics.setColor(255, 255, 255);
        // These are arrow marks at the middle of each screen edge.
        fillTriangle(88, 1, 83, 6, 93, 6);
        fillTriangle(88, 207, 83, 202, 93, 202);
        fillTriangle(1, 104, 6, 99, 6, 109);
        fillTriangle(175, 104, 170, 99, 170, 109);
        setTextStyle((byte)2, (byte)2);
        int widthA = measureLine(62);
        int widthB = measureLine(135);
        int maxWidth = Math.max(widthA, widthB);
        rowY = 9 + (lineHeight >> 1);
        drawPanel(graphics, maxWidth, rowY, 4);
        // The label and number are centered together, allowing 10 pixels beyond the label's width.
        int halfW = widthA + 10 >> 1;
        drawTextData(88 - halfW, rowY, 62);
        drawNumber(88 - halfW + widthA + 3, rowY, Integer.toString(currentMapId));
        rowY += lineHeight + 1;
        drawTextData(88 - (widthB >> 1), rowY, 135);
        rowY += lineHeight + 1;
        drawTextData(88 - (measureLine(237) >> 1), rowY, 237);
        rowY += lineHeight + 1;
        drawTextData(88 - (measureLine(250) >> 1), rowY, 250);
    }

    private static void drawPanel(Graphics graphics, int width, int centerY, int rows)
    {
        width += 10;
        int top = centerY - (lineHeight >> 1);
        // For example, 4 rows with lineHeight 10 give 4 × 12 − 2 + 10 = 56 pixels. Width is padded by
        // 10 and centered.
        int height = rows * (lineHeight + 2) - 2 + lineHeight;
        int left = 176 - width >> 1;
        graphics.setColor(255, 255, 255);
        graphics.fillRoundRect(left, top, width, height, 20, 20);
        graphics.setColor(0, 0, 0);
        graphics.drawRoundRect(left, top, width, height, 20, 20);
    }

    private static void paintFastModeBorder(Graphics graphics)
    {
        if (!fastMode)
        {
            return;
        }

        drawParams[0] = 57;
        drawParams[1] = 0;
        drawParams[2] = 0;
        selectAnimation(0, (byte)0);
        drawSprite(176 - frameWidth(57, 0) - 3, 4, drawParams);
        // Fast mode draws a 2-pixel yellow border around the 176×208 screen, with sprite 57 in the
        // top-right corner.
        graphics.setColor(255, 255, 0);
        graphics.fillRect(0, 0, 176, 2);
        graphics.fillRect(0, 0, 2, 208);
        graphics.fillRect(174, 0, 2, 208);
        graphics.fillRect(0, 206, 176, 2);
    }
}
