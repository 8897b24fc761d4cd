import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Game canvas: static game state, the main loop, key handling and the loading of sprite sets.
public final class GameCanvas extends FullCanvas implements Runnable {
    public static byte baseLevel = 10;
    public static final String[] imageNames;
    public static final byte[] dataTable;
    private static GameMidlet midlet;
    private static Thread gameThread;
    public static boolean threadAlive;
    private static int fpsCounter;
    private static long gameStartTime;
    private static long frameElapsed;
    private static long frameStartTime;
    public static byte keyCode;
    private static boolean[] numberRep;
    private static short[] keyTimeHeld;
    private static boolean[] keyCurrHeld;
    private static boolean updateKeyArraysMenu;
    public static Graphics screenGraphics;
    private static DirectGraphics directGraphics;
    private static Graphics bufferGraphics;
    private static DirectGraphics bufferDirectGraphics;
    private static boolean bufferReady;
    private static int[] keySlots;
    private static int paintX;
    private static int paintY;
    private static int paintColor;
    public static int currentAnimation;
    public static byte currentFrame;
    private static int pendingAnimation;
    private static byte pendingFrame;
    public static SpriteSet[] animations;
    private static byte loadStep;
    private static byte loadPhase;
    public static byte[] textData;
    public static byte languageIndex;
    private static int previousState;
    public static RecordStore recordStore;
    public static byte[] saveData;
    public static boolean soundEnabled;
    private static final String[] musicNames;
    private static final String[] soundNames;
    private static final int[] palette;
    public static final int musicCount;
    public static final int soundCount;
    public static boolean soundPlaying;
    public static int currentSound;
    private static byte currentMusic;
    private static long soundStartTime;
    private static long soundEndTime;
    public static Player[] players;
    private static boolean[] playerPrefetched;
    public static int[] soundLoops;
    private static Sound[] sounds;
    public static boolean[] soundLoaded;
    public static int[] soundQueue;
    public static int queueHead;
    public static int queueTail;
    private static int soundTimer;
    private static int soundDelay;
    private static boolean soundPaused;
    private static int volume;
    public static final int[] directionDx;
    public static final int[] directionDy;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int viewColumns;
    public static int viewRows;
    public static byte[] tileMap;
    public static byte[] tileFlags;
    public static int selectedTile;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    private static int scrollX;
    private static int scrollY;
    private static byte[] groundLayer;
    private static byte[] objectLayer;
    private static byte[] overlayLayer;
    public static byte[] objectTypes;
    public static byte[] objectX;
    public static byte[] objectY;
    public static byte[] objectStates;
    public static byte[] objectFrames;
    public static short[] objectTimers;
    public static byte[] objectDirections;
    public static short[] objectValues;
    public static byte[] enemyTypes;
    public static byte[] enemyX;
    public static byte[] enemyY;
    public static byte[] enemyStates;
    public static short[] enemyPosX;
    public static short[] enemyPosY;
    public static short[] enemyTimers;
    public static byte[] itemTypes;
    public static byte[] itemX;
    public static byte[] itemY;
    public static byte[] itemStates;
    public static byte[] itemFrames;
    public static byte[] itemFlags;
    private static byte[] pathBuffer;
    private static short[] pathX;
    private static short[] pathY;
    private static short[] pathCost;
    private static short pathLength;
    private static int playerX;
    private static int playerY;
    private static int playerTargetX;
    private static int playerTargetY;
    private static int playerDirection;
    private static boolean playerMoving;
    private static int playerState;
    private static int playerFrame;
    private static int playerTimer;
    private static int playerSpeed;
    private static int playerJump;
    private static int playerEnergy;
    private static int playerCoins;
    private static int playerScore;
    private static int levelNumber;
    private static int levelTime;
    private static int levelCoins;
    private static int levelGoal;
    private static int stageIndex;
    private static int worldIndex;
    private static int bonusTimer;
    private static boolean levelComplete;
    private static boolean gameOver;
    private static boolean paused;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int shakeTimer;
    private static int shakeOffset;
    private static boolean backgroundDirty;
    private static Image backgroundImage;
    private static Graphics backgroundGraphics;
    private static int backgroundOffset;
    private static byte[] groundTiles;
    private static byte[] wallTiles;
    private static byte[] decorTiles;
    private static byte[] waterTiles;
    private static byte[] shadowTiles;
    private static boolean tilesLoaded;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int[] scoreDigits;
    private static int[] timeDigits;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuTimer;
    private static Image menuImage;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    public static int[] menuOptions;
    public static final String[] resourceNames;
    private static short[] textOffsets;
    private static byte[] textBuffer;
    private static short[] lineOffsets;
    private static byte[] fontWidths;
    private static byte[] fontOffsets;
    private static byte[] lineBuffer;
    private static byte[] wordBuffer;
    private static byte[] charMap;
    private static boolean[] optionFlags;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textLines;
    private static TextBox textBox;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static boolean boxVisible;
    private static int scrollPosition;
    private static int scrollSpeed;
    private static int scrollLimit;
    private static int lineHeight;
    private static int pageLines;
    private static Image logoImage;
    private static Image titleImage;
    private static boolean firstRun;
    private static int splashTimer;
    private static int splashStep;
    private static int splashIndex;
    private static final int[] levelStarts;
    private static final short[] introSequence;
    private static int introIndex;
    private static int introTimer;
    private static int introStep;
    private static boolean introDone;
    private static int[] particleData;
    private static int particleCount;
    private static boolean particlesActive;
    private static int jumpHeight;
    private static int jumpStep;
    private static int fallSpeed;
    private static int landTimer;
    private static int deathTimer;
    private static int swimTimer;
    private static int sleepTimer;
    private static int starTimer;
    private static boolean invincible;
    private static final int[] jumpFrames;
    private static final int[] jumpOffsets;
    private static final int[] jumpFlags;
    private static final int[] walkCycle;
    private static final int[] landFrames;
    private static final int[] landOffsets;
    private static final int[] fallFrames;
    private static final int[] fallOffsets;
    private static final int[] swimFrames;
    private static int animTimer;
    private static int animStep;
    private static int[] coinX;
    private static int[] coinY;
    private static int[] coinState;
    private static boolean coinsVisible;
    private static int coinCount;
    private static int coinTimer;
    private static int coinTotal;
    private static final byte[] emptyBytes;
    private static final byte[] defaultSequence;
    private static final short[] tileAnimations;
    private static final byte[] frameSequences;
    private static final byte[] diagonalDx;
    private static final byte[] diagonalDy;
    private static byte[] sequenceBuffer;
    private static int[] sequenceState;
    private static byte[] spawnTypes;
    private static byte[] spawnPositions;
    private static int spawnCount;
    private static byte spawnIndex;
    private static byte spawnTimer;
    private static int enemyCount;
    private static boolean enemiesActive;
    private static boolean bossActive;
    private static boolean bossDefeated;
    private static int bossX;
    private static int bossY;
    private static int bossState;
    private static int bossTimer;
    private static int bossHealth;
    private static boolean bossHit;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static int worldWidth;
    private static int worldHeight;
    private static int worldOffsetX;
    private static int worldOffsetY;
    private static int selectedItem;
    private static int itemTimer;
    private static int itemCount;
    private static int collectedKeys;
    private static int doorX;
    private static int doorY;
    private static int doorState;
    private static int exitX;
    private static int exitY;
    private static int switchState;
    private static int switchTimer;
    private static int bridgeState;
    private static int livesLeft;
    private static int continues;
    private static int bonusScore;
    private static int timeBonus;
    private static int coinBonus;
    private static int totalScore;
    private static int highScore;
    private static int stageScore;
    private static int comboCount;
    private static int comboTimer;
    private static int messageTimer;
    private static int messageIndex;
    private static boolean messageVisible;
    private static int platformCount;
    private static int platformIndex;
    private static int platformTimer;
    private static int platformSpeed;
    private static int ladderX;
    private static int ladderY;
    private static int waterLevel;
    private static int waterTimer;
    private static int airTimer;
    private static int airLevel;
    private static int fireTimer;
    private static int fireState;
    private static byte[] platformX;
    private static byte[] platformY;
    private static byte[] platformWidth;
    private static byte[] platformDirection;
    private static byte[] platformRange;
    private static byte[] platformState;
    private static byte[] platformType;
    private static int ladderCount;
    private static byte[] ladderTop;
    private static byte[] ladderBottom;
    private static int doorCount;
    private static int keyItemCount;
    private static int switchCount;
    private static byte[] doorPositions;
    private static byte[] doorTargets;
    private static byte[] keyPositions;
    private static byte[] switchPositions;
    private static int trapCount;
    private static byte[] trapX;
    private static byte[] trapY;
    private static byte[] trapType;
    private static byte[] trapState;
    private static int bubbleCount;
    private static byte[] bubbleX;
    private static byte[] bubbleY;
    private static byte[] bubbleTimer;
    private static int decorCount;
    private static byte[] decorX;
    private static byte[] decorY;
    private static byte[] decorType;
    private static byte[] decorFrame;
    private static byte[] decorTimer;
    private static byte[] decorLayer;
    private static byte[] decorFlags;
    private static byte[] decorWidth;
    private static byte[] decorHeight;
    private static int creatureCount;
    private static byte[] creatureX;
    private static byte[] creatureY;
    private static byte[] creatureState;
    private static int explosionCount;
    private static boolean explosionActive;
    private static int explosionX;
    private static int explosionY;
    private static int explosionIndex;
    private static int explosionTimer;
    private static int explosionFrame;
    private static byte[] slotContents;

    static {
        int[] colors = {16777215, 255, 0, 16711680};
        imageNames = new String[]{"pack", "menu", "arial11"};
        // dataTable runs parallel to imageNames; each entry is one less than the number of frames
        // of that pack.
        dataTable = new byte[]{0, 0, 3};
        threadAlive = false;
        fpsCounter = 0;
        gameStartTime = 0L;
        frameElapsed = 0L;
        frameStartTime = 0L;
        keyCode = 15;
        updateKeyArraysMenu = false;
        bufferReady = false;
        keySlots = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        currentAnimation = -1;
        currentFrame = 0;
        pendingAnimation = -1;
        pendingFrame = -1;
        loadPhase = 0;
        languageIndex = -1;
        previousState = -2;
        soundEnabled = true;
        musicNames = new String[]{"sleep0"};
        soundNames = new String[]{"salto", "aterrizaje", "explos", "moneda", "muerte", "pasafase", "Splash", "boton",
                "denegado", "duendem", "nadando", "ronquido", "stars"};
        palette = new int[]{288, 511, 820, 426, 973, 2699, 1106, 448, 213, 271, 865, 1348, 1000};
        // Both counts follow their name arrays, so adding a name grows them.
        musicCount = musicNames.length;
        soundCount = soundNames.length;
        soundPlaying = false;
        currentSound = -1;
        currentMusic = -1;
        // Direction order is up, left, down, right, which differs from the action order (0 up, 1
        // down, 2 left, 3 right).
        directionDx = new int[]{0, -1, 0, 1};
        directionDy = new int[]{-1, 0, 1, 0};
        selectedTile = -1;
        scrollY = 0;
        backgroundOffset = 0;
        scoreDigits = new int[]{0, 0, 0, 0};
        timeDigits = new int[]{0, 0, 0};
        menuImage = null;
        resourceNames = new String[]{"iso_map.bin", "textosa.tx", "textosb.tx", "logop2m.png", "logoeb.png", "logoex.png",
                "portada.png", "fondo01.png"};
        lineHeight = 19;
        firstRun = true;
        levelStarts = new int[]{0, 7, 19, 30, 49};
        introSequence = new short[]{2, 0, 11, 3, 1, 9};
        introTimer = 0;
        particlesActive = false;
        // jumpFrames, jumpOffsets and jumpFlags are read in parallel, eleven steps each. The
        // offsets over the first seven steps add up to -31, and the last four are 0.
        jumpFrames = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4};
        jumpOffsets = new int[]{0, -5, -6, -6, -6, -5, -3, 0, 0, 0, 0};
        jumpFlags = new int[]{-1, -1, 0, -1, 0, -1, 0, -1, -1, -1, -1};
        walkCycle = new int[]{0, 1, 2, 0};
        landFrames = null;
        landOffsets = null;
        // fallFrames and fallOffsets run in parallel, ten steps each, with the offset growing by
        // one per step down to -9.
        fallFrames = new int[]{0, 0, 1, 2, 3, 3, 4, 5, 5, 6};
        fallOffsets = new int[]{0, -1, -2, -3, -4, -5, -6, -7, -8, -9};
        swimFrames = null;
        emptyBytes = new byte[0];
        (new byte[1])[0] = 2;
        defaultSequence = new byte[]{0};
        tileAnimations = new short[]{6, 7, 4, 5, 0, 6, 7, 4, 5, 1, 6, 7, 4, 5, 2, 6, 7, 4, 5, 3, 6, 7, 4, 5, 4, 6, 7, 4, 5, 5, 44,
                44, 44, 44, 6, 2, 3, 0, 1, 7, 49, 49, 49, 49, 8, 2, 3, 0, 1, 9, 2, 3, 0, 1, 10, 1, 0, 0, 1, 11, 22, 21,
                22, 21, 12, 22, 21, 22, 21, 13, 24, 23, 24, 23, 12, 24, 23, 24, 23, 13, 93, 93, 93, 93, 14, 19, 18, 19,
                18, 15, 19, 18, 19, 18, 16, 19, 18, 19, 18, 17};
        // Runs of frame numbers, each ended by -1; the first run is 1, 2, 3, 2.
        frameSequences = new byte[]{1, 2, 3, 2, -1, 0, 13, 14, -1, 7, 8, 9, 10, -1, 4, 5, 6, 5, -1, 11, 12, -1, 9, 10, 13, -1, 0,
                -1, 0, 1, 2, 3, 4, 5, -1, 0, 1, 2, 0, -1, 6, 7, -1, 8, 9, 10, 11, 12, 13, 14, -1, 15, 16, 15, 16, 17,
                18, 19, 18, 19, 18, 19, -1, 0, 1, 2, -1, 2, 1, 0, -1, 0, 1, 2, -1, 0, 1, 2, 3, 4, 5, -1, 5, 4, 3, 2, 1,
                0, -1, 6, 7, -1};
        // Each diagonal step moves two columns for every row, e.g. entry 0 is (+2, -1) and entry 2
        // is (-2, +1).
        diagonalDx = new byte[]{2, -2, -2, 2};
        diagonalDy = new byte[]{-1, -1, 1, 1};
        selectedItem = -1;
        livesLeft = 3;
        explosionIndex = -1;
        slotContents = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
    }

    /**
     * Creates a new instance of <code>GameCanvas</code>.
     */
    public GameCanvas(GameMidlet owner) {
        midlet = owner;

        // Light 0 is set to full brightness.
        DeviceControl.setLights(0, 100);

        openRecordStore();
        readRecord();

        // pressed flags, hold times and held flags of the keys
        numberRep = new boolean[15];
        keyTimeHeld = new short[9];
        keyCurrHeld = new boolean[9];

        new Random(System.currentTimeMillis());

        preLoadAssets();
        setGameState((byte) 0);
        initGame();

        gameStartTime = System.currentTimeMillis();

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
        setActive((byte) 0);

        // reset the key arrays
        for (int resetKeys = 0; resetKeys < 15; ++resetKeys) {
            // Every flag is cleared because a release that happens while the canvas is hidden may
            // never arrive, and the key would otherwise stay pressed.
            numberRep[resetKeys] = false;
            if (resetKeys < 8) {
                keyTimeHeld[resetKeys] = 0;
                keyCurrHeld[resetKeys] = false;
            }
        }
    }

    /**
     * Called when the canvas is shown again.
     */
    public final void showNotify() {
        setActive((byte) 1);
    }

    /**
     * Main loop: input, game logic, audio and painting, at one frame every 66 ms at most.
     */
    public final void run() {
        while (threadAlive) {
            updateKeys();
            updateState();
            updateAudio();
            ((Canvas) this).repaint();
            ((Canvas) this).serviceRepaints();
            // frames counted within the current second
            if (System.currentTimeMillis() - gameStartTime > 1000L) {
                gameStartTime = System.currentTimeMillis();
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

    public static final void resetState() {
        // close the score record store
        closeRecordStore();
    }

    public final void keyPressed(int keyPressed) {
        // the key is recorded as pressed and, for the first nine actions, as held
        if (getActionKeyCode(keyPressed) != 15) {
            numberRep[getActionKeyCode(keyPressed)] = true;
        }
        if (getActionKeyCode(keyPressed) <= 8) {
            keyCurrHeld[getActionKeyCode(keyPressed)] = true;
        }
    }

    public final void keyReleased(int keyReleased) {
        // the key is released
        if (getActionKeyCode(keyReleased) != 15) {
            numberRep[getActionKeyCode(keyReleased)] = false;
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
            return 12;
        }
        if (code == -7) {
            return 13;
        }

        // Game actions are tried first. The number keys below repeat them (2 up, 8 down, 4 left, 6
        // right, 5 fire) for keys that the device does not map to a game action.
        switch (((Canvas) this).getGameAction(code)) {
            case UP:
                return 0;

            case LEFT:
                return 2;

            case RIGHT:
                return 3;

            case DOWN:
                return 1;

            case FIRE:
                return 4;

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
                        return 0;

                    case KEY_NUM3:
                        return 6;

                    case KEY_NUM4:
                        return 2;

                    case KEY_NUM5:
                        return 4;

                    case KEY_NUM6:
                        return 3;

                    case KEY_NUM7:
                        return 7;

                    case KEY_NUM8:
                        return 1;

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

        if (numberRep[action]) {
            return 1;
        }

        return 0;
    }

    private static void setKeysEnabled(boolean enable) {
        updateKeyArraysMenu = enable;

        // Disabling clears every held key, so no hold time carries over into the next use.
        if (!updateKeyArraysMenu) {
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
            if (updateKeyArraysMenu) {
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
            if (numberRep[f]) {
                keyCode = f;
                numberRep[f] = false;
                return;
            } else if (f <= 8 && keyCurrHeld[f]) {
                keyCode = f;
                numberRep[f] = false;
                return;
            }
        }

    }

    /**
     * Frames and layout tables of one sprite pack.
     */
    public static final class SpriteSet {
        /**
         * xs to originY hold one value per frame, timings to extra2 one per entry, and extra3 as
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
        public short[] timings;
        public short[] timings2;
        public short[] extra;
        public short[] extra2;
        public short[] extra3;
    }

    /**
     * Creates an empty sprite set for every pack.
     */
    private void preLoadAssets() {
        // One SpriteSet per imageNames entry keeps animations indexed like imageNames and
        // dataTable.
        animations = new SpriteSet[imageNames.length];
        for (int initiating = 0; initiating < imageNames.length; ++initiating) {
            animations[initiating] = new SpriteSet();
        }
    }

    private static InputStream resourceStream(int resourceIndex) {
        InputStream is;
        try {
            is = Class.forName("c").getResourceAsStream("/" + resourceNames[resourceIndex]);
            return is;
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
                // The array holds dataTable[spriteID] + 1 frames, e.g. one for "pack" and four for
                // "arial11" (entry 3).
                sprite.frames = new Image[dataTable[spriteID] + 1];
                sprite.frameCount = 0;
            }

            if (frame == -1) {
                // frameCount reaches the full count only when every slot has been filled, because
                // single loads count each slot once.
                if (sprite.frameCount == dataTable[spriteID] + 1) {
                    return;
                }

                // load every frame of the sprite
                for (int i = 0; i < dataTable[spriteID] + 1; ++i) {
                    sprite.frames[i] = loadFrameImage(spriteID, ((byte) i));
                    // width and height end up as the size of the last frame loaded.
                    sprite.width = sprite.frames[i].getWidth();
                    sprite.height = sprite.frames[i].getHeight();
                }
                sprite.frameCount = (byte) (dataTable[spriteID] + 1);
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
                DataInputStream dis = new DataInputStream(Class.forName("c").getResourceAsStream("/" + imageNames[spriteID] + ".bin"));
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
                    sprite.timings = readShortArray(nFrameEntries, dis);
                }

                if ((sprite.flags & 0x80) > 0) {
                    sprite.timings2 = readShortArray(nFrameEntries, dis);
                }

                if ((sprite.flags & 0x100) > 0) {
                    sprite.extra = readShortArray(nFrameEntries, dis);
                }

                if ((sprite.flags & 0x200) > 0) {
                    sprite.extra2 = readShortArray(nFrameEntries, dis);
                }

                if (nFXFlags > 0) {
                    sprite.extra3 = readShortArray(nFXFlags, dis);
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

        // nothing to do when the requested frame is not loaded
        if (frame != -1 && (sprite.frameCount == 0 || sprite.frames[frame] == null)) {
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

            sprite.timings = null;
            sprite.timings2 = null;
            sprite.extra = null;
            sprite.extra2 = null;
            sprite.extra3 = null;

            sprite.loaded = false;
        }

    }
}
