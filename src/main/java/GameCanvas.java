import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The short and medium lists are the full list with entries removed, in the same order. Medium
     * drops 152, and short drops both 150 and 152.
     */
    private static int[] menuIdsShort = {144, 145, 146, 149};
    private static int[] menuIdsFull = {144, 145, 150, 152, 146, 149};
    private static int[] menuIdsMedium = {144, 145, 150, 146, 149};
    private static int[] optionIds = {37, 45, 50, 147, 148};
    private static int[] infoIds = {25, 29, 33, 28, 26, 30, 31};
    private static int[] creditIds = {277, 278, 279, 280, 281, 282};
    /**
     * Rows differ in length. Rows 24 and 25 are row 0 with 20, and then 20 and 22, inserted before
     * 9.
     */
    private static int[][] screenLayouts = {{16, 10, 1, 7, 14, 9, 13}, {29, 2, 1, 12, 17, 2, 3}, {32, 2, 1, -1}, {26, 2, 1, 4},
            {27, 2, 1, 6, 19}, {33, 2, 1, 6, 1}, {40}, {39}, {0}, {18, 2, 1}, {19, 2, 10}, {20, 2, 10}, {28, 2, 1, -1},
            {17, 10, 1, -1, 8}, {21, 2, 1, 15}, {23, 2, 1, 12, 17, 3}, {24, 2, 10}, {30, 2, 10, 18, 3}, {31, 2, 10, -1},
            {34, 2, 10, 6}, {4, 10, 10, 21}, {6, 10, 10, 0}, {7, 10, 10, 21}, {8, 10, 10, 0},
            {16, 10, 1, 7, 14, 20, 9, 13}, {16, 10, 1, 7, 14, 20, 22, 9, 13}};
    /**
     * These are 31 ascending thresholds: 0, then 8000, then steps of 20000 up to 300000, then
     * steps of 50000 up to 1000000.
     */
    private static int[] scoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000,
            220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000,
            750000, 800000, 850000, 900000, 950000, 1000000};
    private static int[] introValues;
    private static int[][] cupTrackOrder;
    private static int[][] carInfo;
    private static int[] carNameIds;
    private static int[][] teamData;
    private static int teamCount;
    static final int[][] carData;
    private static int carCount;
    private static int[][] upgradeTree;
    private static int[] difficultyLevels;
    private static boolean prevTapPending;
    private static int pauseState;
    static Graphics screenGraphics;
    private static long lastFrameTime;
    static byte[] flagBytes;
    private static byte[] savedFlags;
    private static byte[] rmsBuffer;
    static boolean paused;
    private static long animTime;
    private static boolean running;
    private static int frameCounter;
    static int frameCounter2;
    private static long lastFrameTime2;
    private static long elapsedTime;
    private static int screenId;
    private static int prevKeyRight;
    private static int prevKeyFire;
    private static int prevKeyCode;
    private static byte inputMode;
    static boolean needsRedraw2;
    private static boolean shown;
    private static boolean menuActive;
    private static boolean inMenu;
    private static boolean loadingDone;
    private static int fadeTimer;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static Graphics backBufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image backImage;
    private static GameSprite fontSprite;
    private static GameSprite smallFontSprite;
    private static GameSprite[] sprites;
    private static byte[][] spriteData;
    private static Image loadingImage;
    private static byte[] resourceData;
    private static boolean resourcesLoaded;
    private static int loadStep;
    private static int loadTotal;
    private static int[] loadQueue;
    private static boolean audioReady;
    private static boolean effectsOn;
    private static boolean[] optionFlags;
    private static int[] optionValues;
    private static int selectedOption;
    private static int optionCount;
    static byte[] textBuffer;
    static int textLength;
    private static int[] menuStack;
    private static boolean menuChanged;
    static boolean dialogOpen;
    static int[] counters;
    private static String messageText;
    private static String titleText;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static boolean showMessage;
    private static int scrollOffset;
    private static int[] lineStarts;
    private static int[] lineWidths;
    private static byte[] levelBytes;
    private static int[][] trackPoints;
    private static byte[][] trackSegments;
    private static byte[][][] trackLayers;
    private static byte[] tileTypes;
    private static int[] tileOffsetsX;
    private static int[] tileOffsetsY;
    private static byte[][] tileMaps;
    private static byte[] tileFlags;
    private static int[][] sectionBounds;
    private static int[][] sectionLinks;
    private static byte[] sectionTypes;
    private static short[][] roadShapes;
    private static int[] roadColors;
    private static byte roadStyle;
    private static int roadLength;
    private static int roadWidth;
    private static int sectionCount;
    private static byte[][][] decorData;
    private static int[][][] decorPositions;
    private static int[] decorCounts;
    private static int decorTotal;
    private static boolean nightMode;
    private static boolean rainMode;
    private static int skyColor;
    private static int groundColor;
    private static int horizonY;
    private static int[] horizonColors;
    private static byte[][] backgroundLayers;
    private static int[][] backgroundOffsets;
    private static int backgroundScroll;
    private static int cameraHeight;
    private static int cameraDepth;
    private static boolean cameraShake;
    private static boolean cameraLocked;
    private static long raceStartTime;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int cameraAngle;
    private static int viewCenterX;
    private static int viewCenterY;
    private static int viewScale;
    private static long lapStartTime;
    static int lapCount;
    private static int bestLapTime;
    private static int lastLapTime;
    private static int raceTime;
    private static int countdown;
    private static int position;
    private static int totalRacers;
    private static int checkpointIndex;
    private static int checkpointTimer;
    private static int wrongWayTimer;
    static boolean raceFinished;
    private static int finishTimer;
    private static Image hudImage;
    private static boolean hudVisible;
    static GameSprite[] carSprites;
    private static int[] carSpriteIds;
    private static byte[][] carPalettes;
    private static Image[][] carImages;
    private static int[] carFrameCounts;
    private static int[] carFrameOffsets;
    private static int carFrame;
    private static int carTilt;
    private static int carBounce;
    static int playerCar;
    private static GameSprite[] effectSprites;
    static GameSprite playerSprite;
    private static GameSprite shadowSprite;
    private static int smokeTimer;
    private static int sparkTimer;
    private static boolean nitroActive;
    private static short[] speedTable;
    private static short[][] gearRatios;
    private static byte[] engineSounds;
    private static int gear;
    private static int rpm;
    static int speed;
    private static int maxSpeed;
    static int acceleration;
    private static int brakePower;
    private static int steering;
    private static int grip;
    private static int nitroAmount;
    private static int nitroMax;
    private static int damage;
    private static int damageMax;
    static int playerX;
    static int playerY;
    static int playerZ;
    static int playerAngle;
    private static int[] sceneryXs;
    private static int[] sceneryYs;
    private static Image[] sceneryImages;
    private static Image mapImage;
    private static GameSprite mapSprite;
    private static int mapX;
    private static int mapY;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapScroll;
    private static int markerX;
    private static int markerY;
    private static int markerFrame;
    private static int arrowFrame;
    private static int arrowDirection;
    private static int blinkTimer;
    private static int flashTimer;
    private static int flashColor;
    private static int fadeLevel;
    private static int fadeTarget;
    private static Image[][] effectImages;
    private static int effectFrame;
    private static int effectTimer;
    static int policeCount;
    static int opponentCount;
    private static int spawnTimer;
    private static int spawnIndex;
    private static int trafficCount;
    private static int trafficDensity;
    static byte gameMode;
    private static short[] aiSpeeds;
    static int trackIndex;
    static int cupIndex;
    static int difficulty;
    static int raceType;
    static int eventIndex;
    static int[] racerPositions;
    static int[] racerLaps;
    static byte[] racerStates;
    private static int racerCount;
    static int playerRank;
    static boolean playerWon;
    static int prizeMoney;
    static int bonusMoney;
    private static int prizeTimer;
    private static byte[] resultFlags;
    private static short[][][] pathData;
    static short[][] pathPoints;
    private static int pathLength;
    private static int[] pathOffsets;
    private static int[][] pathLanes;
    private static byte[] pathTypes;
    static short[][] opponentPaths;
    static short[][] trafficPaths;
    static int[] opponentSpeeds;
    static int[] opponentTargets;
    private static int opponentIndex;
    static byte[] opponentTypes;
    static short[] opponentXs;
    static short[] opponentZs;
    static byte[] opponentLanes;
    private static int[] opponentTimers;
    static int[] racerXs;
    static int[] racerYs;
    static int[] racerZs;
    static int[] racerSpeeds;
    static int[] racerAngles;
    static int[] racerDistances;
    private static int[] objectXs;
    private static int[] objectYs;
    private static int[] objectZs;
    private static int[] objectFlags;
    private static short[] objectTypes;
    private static Entity[][] objectGrid;
    private static short[] propTypes;
    private static Entity[][] propGrid;
    private static int objectCount;
    private static int[] visibleObjects;
    private static int[] visibleDepths;
    private static int[] visibleOrder;
    private static int visibleCount;
    private static int[] particleXs;
    private static short[] particleYs;
    private static short[] particleLives;
    private static int particleCount;
    private static int particleIndex;
    private static int[] skidXs;
    private static int[] skidYs;
    private static int[] skidAges;
    private static int skidCount;
    static Entity playerEntity;
    static Entity targetEntity;
    static boolean collisionOccurred;
    static int collisionTimer;
    static Entity collidedEntity;
    static int collisionType;
    static Entity nearestEntity;
    static Entity leaderEntity;
    static Entity[] entities;
    static int entityCount;
    static int activeEntities;
    private static int scoreValue;
    private static int displayedScore;
    private static String playerName;
    private static int nameCursor;
    static int money;
    static long playTime;
    private static int totalRaces;
    private static int racesWon;
    private static int bestPosition;
    private static int trophies;
    static boolean gameSaved;
    private static int saveSlot;
    private static int loadSlot;
    static int selectedCar;
    private static boolean carPurchased;
    private static int[][] highScores;
    private static int highScoreIndex;
    private static int highScoreCount;
    private static boolean newHighScore;
    static int selectedTrack;
    static boolean trackUnlocked;
    private static boolean demoMode;
    private static boolean firstRun;
    private static int menuIndex;
    private static int menuScroll;
    private static int menuTimer;
    private static boolean menuAnimating;
    private static int randomSeed;
    private static boolean cheatsEnabled;
    private static int cheatIndex;
    private static int cheatTimer;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int softKeyTimer;
    private static boolean musicOn;
    private static boolean soundFxOn;
    private static boolean vibrateOn;
    private static boolean languageChosen;
    private static int languageIndex;
    private static int languageCount;
    private static int[][] animationTable;
    private static int[] animationFrames;
    private static byte[] keyBuffer;
    private static int keyBufferHead;
    private static int keyBufferTail;
    private static boolean keyBufferFull;
    static final int[] prizeValues;
    private static int prizeIndex;
    private static int prizeCountdown;
    private static int prizeDisplay;
    private static int[] charCodes;
    private static boolean[] charAvailable;
    private static int textCursor;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textColor;
    private static int textOffsetX;
    private static int textOffsetY;
    private static int[] wheelOffsets;
    private static int[][] partGroups;
    private static boolean partsChanged;
    private static int partIndex;
    private static int[] trackRecords;
    private static int recordIndex;
    private static boolean recordBroken;
    private static int recordTime;
    private static int[] trackDistances;
    private static int[] levelCaps;
    private static int[][] timeBonuses;
    private static int[][] prizeTable;
    private static int[][] cupBonus;
    private static int[][] cupPenalty;
    private static int[][] cupTrackDistances;
    private static int[] unlockLevels;
    private static byte[][] cupResults;
    private static byte[] carUnlocked;
    private static byte[][] teamResults;
    private static int[][] rankingTable;
    private static int rankingIndex;
    private static int rankingScroll;
    private static int rankingCount;
    private static int rankingTimer;
    private static boolean rankingVisible;
    private static int[][] menuRects;
    private static boolean touchActive;
    private static int touchX;
    private static int touchY;
    private static int dragX;
    private static int dragY;
    private static int dragStartX;
    private static int dragStartY;
    private static int pressedItem;
    private static int releasedItem;
    private static boolean touchMoved;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelSpacing;
    private static int panelCount;
    private static int selectedPanel;
    private static int hoveredPanel;

    static {
        int[] penaltyTimes = {8000, 4000, 2000};
        int[] bonusScores = {5000, 10000, 25000};
        introValues = new int[]{496, 1391, 83, 250};
        // Four rows of six, the same shape as cupResults and cupTrackDistances.
        cupTrackOrder = new int[][]{{6, 18, 10, 9, 0, 13}, {1, 3, 9, 11, 5, 4}, {19, 3, 12, 10, 20, 14}, {9, 12, 15, 10, 7, 8}};
        // These are 21 rows, the same count as carNameIds. The first column runs 3 to 23 and the
        // last runs 43 to 63.
        carInfo = new int[][]{{3, 25, 43}, {4, 29, 44}, {5, 3, 45}, {6, 4, 46}, {7, 26, 47}, {8, 18, 48}, {9, 26, 49},
                {10, 25, 50}, {11, 26, 51}, {12, 0, 52}, {13, 21, 53}, {14, 3, 54}, {15, 6, 55}, {16, 25, 56},
                {17, 27, 57}, {18, 27, 58}, {19, 25, 59}, {20, 26, 60}, {21, 2, 61}, {22, 27, 62}, {23, 29, 63}};
        carNameIds = new int[]{323, 324, 325, 326, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339, 340, 341,
                342, 343};
        // teamCount and carCount are taken from the table lengths (4 and 6), so adding a row
        // updates the count. carUnlocked below is sized from carCount.
        teamCount = (teamData = new int[][]{{0, 198, 47, 193, 2}, {1, 195, 47, 189, 1}, {2, 196, 47, 190, 4}, {3, 197, 47, 191, 0}}).length;
        // Column 0 matches the row index, and the last column rises: 0, 15000, 75000, 115000,
        // 135000, 150000.
        carCount = (carData = new int[][]{{0, 0, 32, 178, 0, 0, 2, 0}, {1, 0, 33, 179, 1, -1, 0, 15000},
                {2, 0, 34, 180, 2, 28, 0, 75000}, {3, 0, 35, 183, 5, 21, 0, 115000}, {4, 0, 36, 184, 6, 7, 0, 135000},
                {5, 0, 37, 186, 8, 14, 0, 150000}}).length;
        upgradeTree = new int[][]{{301, -1, 0}, {302, 2, 1}, {303, 4, 3}, {304, 6, 5}, {305, 8, 7}, {306, 10, 9}, {307, 12, 11},
                {308, 15, 14}, {309, -1, 13}};
        difficultyLevels = new int[]{3, 2, 7, 9};
        screenGraphics = null;
        paused = false;
        running = false;
        frameCounter = 0;
        frameCounter2 = 0;
        lastFrameTime2 = 0L;
        elapsedTime = 0L;
        System.currentTimeMillis();
        backBufferGraphics = null;
        menuStack = new int[3];
        // Five entries of two values each.
        highScores = new int[5][2];
        highScoreIndex = 0;
        demoMode = false;
        firstRun = true;
        menuIndex = 0;
        menuScroll = 0;
        menuTimer = 0;
        menuAnimating = true;
        randomSeed = 65537;
        cheatsEnabled = false;
        cheatIndex = 0;
        cheatTimer = 0;
        softKeyLeft = 0;
        softKeyRight = 0;
        softKeyTimer = 0;
        musicOn = true;
        soundFxOn = true;
        vibrateOn = true;
        languageChosen = false;
        languageIndex = 0;
        languageCount = 0;
        animationTable = new int[][]{{151, 2, 2, 16, 2, 2, 8}, {-1}, {-1}, {-1}, {156, 2, 4, 0, 0, 8, 8, 8, 16},
                {163, 3, 3, 8, 8, 8, 32, 32, 16}, {-1}, {-1}, {170, 3, 2, 8, 8, 0, 8, 8}, {-1},
                {176, 6, 11, 64, 16, 64, 64, 64, 0, 2, 2, 16, 2, 16, 2, 16, 2, 2, 16, 2}, {-1}, {-1}, {-1},
                {199, 6, 10, 8, 8, 16, 8, 8, 16, 2, 16, 2, 16, 4, 2, 2, 16, 2, 2}, {-1}, {-1},
                {226, 7, 3, 2, 2, 16, 2, 0, 16, 64, 64, 16, 0}, {-1}, {312, 3, 4, 2, 16, 2, 8, 16, 8, 8},
                {237, 7, 7, 8, 8, 8, 8, 16, 8, 8, 8, 16, 8, 16, 16, 8, 8},
                {263, 16, 3, 2, 16, 16, 2, 16, 2, 2, 16, 2, 2, 16, 2, 2, 16, 2, 0, 2, 16, 2},
                {283, 5, 4, 8, 8, 16, 8, 0, 8, 16, 8, 8},
                {293, 14, 4, 8, 8, 64, 64, 64, 64, 16, 2, 8, 2, 8, 2, 8, 0, 0, 0, 0, 0}};
        keyBuffer = new byte[30];
        keyBufferHead = 0;
        keyBufferTail = 0;
        keyBufferFull = false;
        // Sixteen ascending values, from 5 to 50000.
        prizeValues = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        charCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        charAvailable = null;
        textOffsetX = 0;
        textOffsetY = 0;
        wheelOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        partGroups = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        partsChanged = false;
        // There is one record per entry of TrackList.tracks, so this array follows that table's
        // size.
        trackRecords = new int[TrackList.tracks.length];
        recordIndex = 0;
        recordBroken = false;
        // These are 24 ascending values, exactly the entries that make up the four rows of
        // cupTrackDistances.
        trackDistances = new int[]{0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620,
                700, 730, 800, 900};
        levelCaps = new int[]{5, 10, 16, 22, 30};
        // timeBonuses and prizeTable both have nine rows of three values, and each row falls from
        // first to third.
        timeBonuses = new int[][]{{100, 80, 60}, {80, 60, 40}, {80, 60, 40}, {80, 60, 40}, {80, 60, 40}, {100, 80, 60},
                {80, 60, 40}, {100, 80, 60}, {100, 80, 60}};
        prizeTable = new int[][]{{45000, 30000, 15000}, {120000, 90000, 60000}, {60000, 45000, 30000}, {90000, 60000, 30000},
                {50000, 30000, 20000}, {200000, 150000, 90000}, {120000, 90000, 60000}, {120000, 90000, 60000},
                {120000, 90000, 60000}};
        // cupBonus and cupPenalty both have five rows of two. Row 3 of cupPenalty is all zero.
        cupBonus = new int[][]{{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}};
        cupPenalty = new int[][]{{20, 30000}, {20, 30000}, {30, 45000}, {0, 0}, {30, 45000}};
        // Each row takes five consecutive entries of trackDistances plus one from its tail. For
        // example, row 0 is 0, 10, 30, 50, 60 and then 730.
        cupTrackDistances = new int[][]{{0, 10, 30, 50, 60, 730}, {100, 125, 140, 190, 220, 700}, {240, 300, 330, 360, 420, 800},
                {440, 500, 530, 560, 620, 900}};
        // unlockLevels and levelCaps both ascend.
        unlockLevels = new int[]{1, 3, 6, 8, 11, 15};
        cupResults = new byte[4][6];
        carUnlocked = new byte[carCount];
        teamResults = new byte[8][4];
        // It starts at -256, above the top of any screen.
        touchY = -256;
        dragX = 0;
        dragY = 0;
        dragStartX = 0;
        dragStartY = 0;
        touchMoved = false;
        panelWidth = 92;
        panelHeight = 55;
        panelSpacing = 55;
        // -1 means no panel, since it can never be a valid array index.
        selectedPanel = -1;
        hoveredPanel = -1;
    }

    GameCanvas() {
        // Both flag arrays are 20 bytes, so savedFlags always matches flagBytes in length.
        flagBytes = new byte[20];
        savedFlags = new byte[20];
        setScreen(1);
        prevKeyRight = -1;
        prevKeyFire = -1;
        prevKeyCode = -1;
        inputMode = 0;
        needsRedraw2 = true;
        // Full-screen mode lets the canvas use the whole display instead of leaving room for a
        // title and commands.
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        // Setting paused stops the run loop from repainting until showNotify clears it.
        paused = true;
        pauseState = 2;
        clearKeys();
        // Sound errors are swallowed here; paused and pauseState are already set before this block
        // runs.
        try {
            if (!Sound.isPlaying(0)) {
                return;
            }
            // A channel in state 8 or higher is stopped. A lower state is only paused, which
            // leaves it for showNotify to resume.
            if (Sound.states[0] >= 8) {
                Sound.stop(0);
                return;
            }
            Sound.pause(0);
        } catch (Exception e) {}
    }

    public final void showNotify() {
        needsRedraw2 = true;
        shown = true;
        clearKeys();
        // Both frame timestamps are reset to now, so the time spent hidden is not counted as one
        // long frame.
        lastFrameTime = lastFrameTime2 = System.currentTimeMillis();
        try {
            // Screens below 44 resume channel 0, and screens 50 and up stop it if it is still
            // playing. Screens 44 to 49 leave it as it was.
            if (screenId < 44) {
                Sound.resume(0);
            } else if (screenId >= 50 && Sound.isPlaying(0)) {
                Sound.stop(0);
            }
        } catch (Exception e) {}
        // This is cleared last, after the timestamps and sound are set up, so the run loop resumes
        // only with fresh timing.
        paused = false;
    }

    /**
     * Any negative screenId ends the run loop on its next check, and that loop then calls
     * destroyApp.
     */
    static void quit() {
        screenId = -1;
    }

    /**
     * Game thread body: it repaints one frame at a time until screenId goes negative, then
     * destroys the midlet. Any exception that escapes the loop ends the game the same way, through
     * destroyApp(true).
     */
    public final void run() {
        try {
            setCommandListener(null);
            running = true;
            while (screenId >= 0) {
                // A queued sound starts only when channel 0 is in state 8. A failure here is
                // printed and the loop carries on.
                if (Sound.hasPending() && Sound.states[0] == 8) {
                    try {
                        Sound.playPending();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // While paused, no repaint is issued and no frame wait happens. The loop still
                // checks screenId and pending sound on every pass.
                if (!paused) {
                    // The timestamp is taken before repaint and serviceRepaints, so drawing time
                    // counts toward the 66 ms budget. A frame that takes longer than that gets no
                    // wait at all. 66 ms caps the loop at about 15 frames per second.
                    lastFrameTime = System.currentTimeMillis();
                    repaint();
                    // serviceRepaints blocks until the pending paint has run, so the frame wait
                    // that follows starts only after drawing is finished.
                    serviceRepaints();
                    // hold each frame to at least 66 ms
                    while (System.currentTimeMillis() - lastFrameTime < 66L) {
                        Thread.yield();
                    }
                }
            }
        } catch (Exception e) {}
        GloftNSR2.instance.destroyApp(true);
    }
}
