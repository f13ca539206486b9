import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * The short and medium lists are the full list with entries removed, in the same order. Medium
     * drops 152, and short drops both 150 and 152.
     */
    static int[] menuIdsShort = {144, 145, 146, 149};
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
    private static int slotCount;
    private static int[][] upgradeTree;
    private static int[] difficultyLevels;
    private static boolean resumed;
    private static int pauseState;
    static Graphics screenGraphics;
    private static long lastFrameTime;
    static byte[] keySnapshot;
    private static byte[] keyState;
    private static byte[] rmsBuffer;
    static boolean paused;
    private static long animTime;
    static boolean running;
    static int frameCounter;
    static int frameCounter2;
    private static long lastPaintTime;
    static long elapsedTime;
    static int screenId;
    private static int returnScreen;
    private static int prevKeyFire;
    private static int loadStep;
    private static byte inputMode;
    static boolean fullRedraw;
    private static boolean shown;
    private static boolean menuActive;
    private static boolean screenChanged;
    private static boolean loadingDone;
    private static int fadeTimer;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image backImage;
    private static Sprite fontSprite;
    private static Sprite smallFontSprite;
    static Sprite[] sprites;
    private static byte[][] spriteData;
    private static Image loadingImage;
    private static byte[] resourceData;
    private static boolean resourcesLoaded;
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
    private static byte[][] tileFlags;
    private static int[][] sectionBounds;
    private static int[][] sectionLinks;
    private static byte[] sectionTypes;
    private static short[][] roadShapes;
    private static int[] roadColors;
    private static byte roadStyle;
    private static int roadLength;
    private static int roadWidth;
    static byte sectionCount;
    private static byte[][][] decorData;
    private static int[][][] decorPositions;
    private static int[] decorCounts;
    private static int decorTotal;
    private static boolean nightMode;
    private static boolean rainMode;
    private static int skyColor;
    private static int groundColor;
    static int horizonY;
    private static int[] horizonColors;
    private static byte[][] backgroundLayers;
    private static int[][] backgroundOffsets;
    private static int backgroundScroll;
    static int cameraHeight;
    private static int cameraDepth;
    private static boolean cameraShake;
    private static boolean cameraLocked;
    private static long raceStartTime;
    static int cameraX;
    static int guardTimer;
    static int cameraZ;
    static int needleAngle;
    private static int viewCenterX;
    private static int viewCenterY;
    private static int viewScale;
    private static long lapStartTime;
    static int lapCount;
    static int bestLapTime;
    static int lastLapTime;
    static int raceTime;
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
    static Sprite[] carSprites;
    private static int[] carSpriteIds;
    private static byte[][] carPalettes;
    private static Image[][] carImages;
    private static int[] carFrameCounts;
    private static int[] carFrameOffsets;
    private static int carFrame;
    private static int carTilt;
    private static int carBounce;
    static int playerCar;
    private static Sprite[] effectSprites;
    static Sprite playerSprite;
    private static Sprite shadowSprite;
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
    private static Sprite mapSprite;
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
    static int gameMode;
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
    private static Actor[][] objectGrid;
    static int[] propTypes;
    private static Actor[][] propGrid;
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
    static Actor playerEntity;
    static Actor targetEntity;
    static boolean collisionOccurred;
    static int collisionTimer;
    static Actor collidedEntity;
    static int collisionType;
    static Actor nearestEntity;
    static Actor leaderEntity;
    static Actor[] entities;
    static int entityCount;
    static int activeEntities;
    private static int scoreValue;
    private static int displayedScore;
    private static String playerName;
    private static int nameCursor;
    static int gold;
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
    static boolean soundEnabled;
    static boolean soundFxOn;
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
    static byte[][] trackStates;
    static byte[] carStates;
    static byte[][] partStates;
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
        // Four rows of six, the same shape as trackStates and cupTrackDistances.
        cupTrackOrder = new int[][]{{6, 18, 10, 9, 0, 13}, {1, 3, 9, 11, 5, 4}, {19, 3, 12, 10, 20, 14}, {9, 12, 15, 10, 7, 8}};
        // These are 21 rows, the same count as carNameIds. The first column runs 3 to 23 and the
        // last runs 43 to 63.
        carInfo = new int[][]{{3, 25, 43}, {4, 29, 44}, {5, 3, 45}, {6, 4, 46}, {7, 26, 47}, {8, 18, 48}, {9, 26, 49},
                {10, 25, 50}, {11, 26, 51}, {12, 0, 52}, {13, 21, 53}, {14, 3, 54}, {15, 6, 55}, {16, 25, 56},
                {17, 27, 57}, {18, 27, 58}, {19, 25, 59}, {20, 26, 60}, {21, 2, 61}, {22, 27, 62}, {23, 29, 63}};
        carNameIds = new int[]{323, 324, 325, 326, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339, 340, 341,
                342, 343};
        // teamCount and slotCount are taken from the table lengths (4 and 6), so adding a row
        // updates the count. carStates below is sized from slotCount.
        teamCount = (teamData = new int[][]{{0, 198, 47, 193, 2}, {1, 195, 47, 189, 1}, {2, 196, 47, 190, 4}, {3, 197, 47, 191, 0}}).length;
        // Column 0 matches the row index, and the last column rises: 0, 15000, 75000, 115000,
        // 135000, 150000.
        slotCount = (carData = new int[][]{{0, 0, 32, 178, 0, 0, 2, 0}, {1, 0, 33, 179, 1, -1, 0, 15000},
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
        lastPaintTime = 0L;
        elapsedTime = 0L;
        bufferGraphics = null;
        // One entry per menu level, as selectionIndex and changed have: the deepest path (main menu,
        // 21, 23, 30, 26, 27, race) pushes six.
        menuStack = new int[10];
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
        soundEnabled = true;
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
        // The same table is the story dialog script per cell (row = cell id - 1), read as dialogScripts.
        dialogScripts = animationTable;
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
        // Per world {points, money} for a won mode-5 event and for a mode-4 event, as the results
        // read them.
        postings = cupBonus;
        bonusStageRewards = cupPenalty;
        // Each row takes five consecutive entries of trackDistances plus one from its tail. For
        // example, row 0 is 0, 10, 30, 50, 60 and then 730.
        cupTrackDistances = new int[][]{{0, 10, 30, 50, 60, 730}, {100, 125, 140, 190, 220, 700}, {240, 300, 330, 360, 420, 800},
                {440, 500, 530, 560, 620, 900}};
        // unlockLevels and levelCaps both ascend.
        unlockLevels = new int[]{1, 3, 6, 8, 11, 15};
        // The race end reads it as trophyEvents: passing cell unlockLevels[car] - 1 makes that car
        // buyable, the level the car dealer shows.
        trophyEvents = unlockLevels;
        trackStates = new byte[4][6];
        carStates = new byte[slotCount];
        partStates = new byte[8][4];
        // It starts at -256, above the top of any screen.
        touchY = -256;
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
        // Both flag arrays are 20 bytes, so keyState always matches keySnapshot in length.
        keySnapshot = new byte[20];
        keyState = new byte[20];
        setScreen(1);
        returnScreen = -1;
        prevKeyFire = -1;
        loadStep = -1;
        inputMode = 0;
        fullRedraw = true;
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
            if (!SoundPlayer.isPlaying(0)) {
                return;
            }
            // A channel in state 8 or higher is stopped. A lower state is only paused, which
            // leaves it for showNotify to resume.
            if (SoundPlayer.getCurrentIndex(0) >= 8) {
                SoundPlayer.stop(0);
                return;
            }
            SoundPlayer.pause(0);
        } catch (Exception e) {}
    }

    public final void showNotify() {
        fullRedraw = true;
        shown = true;
        clearKeys();
        // Both frame timestamps are reset to now, so the time spent hidden is not counted as one
        // long frame.
        lastFrameTime = lastPaintTime = System.currentTimeMillis();
        try {
            // Screens below 44 resume channel 0, and screens 50 and up stop it if it is still
            // playing. Screens 44 to 49 leave it as it was.
            if (screenId < 44) {
                SoundPlayer.resume(0);
            } else if (screenId >= 50 && SoundPlayer.isPlaying(0)) {
                SoundPlayer.stop(0);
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
                if (SoundPlayer.hasPending() && SoundPlayer.getCurrentIndex(0) == 8) {
                    try {
                        SoundPlayer.playPending();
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

    private static boolean purchaseDialogOpen;
    private static long frameStamp;
    static int frameDelta;        // milliseconds since the last frame, at most 819
    private static int previousScreen; // screen that goBack returns to
    static boolean needsRedraw;

    private static int selectedLanguage;
    private static boolean blinkVisible;

    // Menu state
    static int[] selectionIndex;
    private static boolean bootPending;
    private static boolean[] changed;
    static byte[] buttons;
    private static boolean bonusMode;
    static boolean paused2;
    static int[] scores;
    private static int[][] itemTable;
    private static byte[][][] levelGoals;
    private static byte[] scale;
    static int[] fittedStats;
    static byte[][] carLoadouts;
    private static byte[] loadout;
    static int[][] choices;
    private static boolean flagB;
    static boolean useAltLabel;
    private static int completionPercent;
    private static int[] pendingValues;
    static byte[][] buildingSlots;
    static int[][] bestScores;
    private static int goldSpent;
    private static int[] dataBuffer;
    static Sprite[] fonts;
    private static int brakeTime;
    private static boolean braking;
    private static int fadeStep;
    private static int stepIndex;
    static int x;
    static int y;
    static int[] dataTable;
    static short[] shortData;
    static int[] valueTable;
    static Actor player;
    private static int cheatStep;
    static boolean cheatMode;
    static boolean allowMore;
    static int eventCode;
    private static boolean hardMode;
    private static int chosenSlot;
    static int bestScore;
    private static int lastKey;

    // Pointer state
    private static int pressX;
    private static int pressY;
    private static int releaseX;
    private static int releaseY;

    // Game (per-frame tick) and keys
    public final void paint(Graphics g)
    {
        // When not running or paused, the frame stamp is not updated either, so the first frame
        // after resuming measures the whole pause. The clamp below limits that delta.
        if (!running || paused) return;

        // shown is latched for one frame and then cleared, so it must be set again each frame to
        // stay visible.
        resumed = shown;
        shown = false;

        frameStamp = System.currentTimeMillis();
        frameDelta = (int)(frameStamp - lastPaintTime);
        lastPaintTime = frameStamp;
        // A long stall counts as at most 819 ms of animation time. For example, a 2000 ms gap adds
        // only 819 to animTime.
        if (frameDelta > 819)
        {
            frameDelta = 819; // clamp long frames
        }
        animTime += frameDelta;
        frameCounter++;


        try
        {
            screenGraphics = g;
            updateFrame();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        long freeMemory = Runtime.getRuntime().freeMemory();


        // Collects garbage whenever free heap drops below 1,000,000 bytes, once per frame at most.
        if (freeMemory < 1000000L) // free heap below 1 MB
        {
            System.gc();
        }


        // Per-button state lives in keyState: 0 is up, a positive value counts frames held, and a
        // negative value marks a release to be seen once. keySnapshot is copied before the update,
        // so game logic reads this frame's state while keyState moves on to the next.
        for (int i = 0; i < 20; i++)
        {
            keySnapshot[i] = keyState[i];
            if (keyState[i] == 0) continue;

            if (keyState[i] < 0)
            {
                // released key: clear it
                keyState[i] = 0;
                continue;
            }

            // The count stops at 126, so the byte never passes 127 and wraps. A soft key pressed
            // with value 1 becomes 2 and is then negated to -2, so the next snapshot shows -2 and
            // the slot is then cleared to 0.
            if (keyState[i] < 126) // count held frames
            {
                keyState[i]++;
                if (i >= 18) // soft keys (indices 18, 19) are released after one frame
                    keyState[i] = (byte)-keyState[i];
            }
        }

        // soft key labels and their touch areas
        softKeys:
        {
            if (screenId != 50 && screenId != 53 && screenId != 14 && screenId != 16 && screenId != 1
                    && screenId != 2 && screenId != 12 && screenId != 15 && screenId != 13 && screenId != 42
                    && screenId != 41 && screenId != 51 && screenId != 52 && screenId != 54 && screenId != 17
                    && screenId != 46 && screenId != 39 && screenId != 40 && screenId != 48)
            {
                if (screenId != 18 && screenId != 35 && screenId != 23 && screenId != 28 && screenId != 30
                        && screenId != 31 && screenId != 26 && screenId != 27 && screenId != 48 && screenId != 22
                        && screenId != 44 && screenId != 45 && screenId != 36 && screenId != 37 && screenId != 38
                        && screenId != 6 && screenId != 19 && screenId != 20 && screenId != 47)
                {
                    if (screenId == 49)
                    {
                        drawSoftKeys(0, -1);
                    }
                    else
                    {
                        drawSoftKeys(1, -1);
                    }
                    // A left soft key tap skips the right soft key check, so one tap never fires
                    // both.
                    if(hitTestAndConsume(0, 300, 60, 20)){
                        pressKey(-6);
                        keyReleased(-6);
                        break softKeys;
                    }
                }
                if (screenId != 41 && screenId != 36 && screenId != 37 && screenId != 38 && screenId != 6
                        && screenId != 49)
                {
                    // On screen 22 the right label depends on where it was entered from (screen 41
                    // or not).
                    if (screenId == 22)
                    {
                        if (previousScreen == 41)
                        {
                            drawSoftKeys(-1, 335);
                        }
                        else
                        {
                            drawSoftKeys(-1, 347);
                        }
                    }
                    else if (screenId == 48)
                    {
                        drawSoftKeys(-1, 335);
                    }
                    else
                    {
                        drawSoftKeys(-1, 2);
                    }
                    if(hitTestAndConsume(180, 300, 60, 20)){
                        pressKey(-7);
                        keyReleased(-7);
                    }
                }
            }
        }

        // touch input per screen
        switch (screenId)
        {
            case 6:
            {
                System.out.println("IGP Status");
                break;
            }
            case 11:
            {
                if(hitTestAndConsume(92, 55, 90, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    selectedLanguage = 0;
                }else if(hitTestAndConsume(92, 80, 90, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    selectedLanguage = 1;
                }else if(hitTestAndConsume(92, 105, 90, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    selectedLanguage = 2;
                }else if(hitTestAndConsume(92, 130, 90, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    selectedLanguage = 3;
                }else if(hitTestAndConsume(92, 155, 90, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    selectedLanguage = 4;
                }else if(hitTestAndConsume(92, 180, 90, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    selectedLanguage = 5;
                }

                // This screen requests a redraw every frame, tapped or not.
                fullRedraw = true;
                break;
            }
            case 14:
            {
                if(isPointerInside(33, 158, 174, 18)){
                    selectionIndex[0]= 0;
                }else if(isPointerInside(33, 183, 174, 18)){
                    selectionIndex[0]= 1;
                }

                if(hitTestAndConsume(33, 158, 174, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    selectionIndex[0]= 0;
                }else if(hitTestAndConsume(33, 183, 174, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    selectionIndex[0]= 1;
                }
                // Clearing the release point stops the same release from matching a row again on
                // the next frame.
                releaseX= -1;
                releaseY= -1;
                changed[0] = true;
                break;
            }
            case 15:
            {
                if(hitTestAndConsume(0, 0, 240, 320)){
                    pressKey(-5);
                    keyReleased(-5);
                }
                break;
            }
            case 16:
            {
                int[] menuIds;

                if (hardMode && InputHandler.isSupported())
                {
                    menuIds = menuIdsFull;
                }
                else
                {
                    if (InputHandler.isSupported())
                        menuIds = menuIdsMedium;
                    else
                        menuIds = menuIdsShort;
                }

                // The tap branch presses select; the pointer-inside branch only moves the
                // highlight.
                for (int i = 0; i < menuIds.length; i++)
                {
                    // Rows are 25 px apart and 18 px tall, centred on 100 + i*25; for example, row
                    // 2 spans y 142 to 160. The row count follows the same list choice as above.
                    if(hitTestAndConsume(33, 100 + i * 25 - 8, 174, 18)){
                        pressKey(-5);
                        keyReleased(-5);
                        selectionIndex[0]= i;
                        changed[0] = true;
                        break;
                    }else if(isPointerInside(33, 100 + i * 25 - 8, 174, 18)){
                        selectionIndex[0]= i;
                        changed[0] = true;
                        break;
                    }
                }

                // Feeds five digit keys in a row. Each one is released at once, so a later press
                // never negates the earlier ones: all five show as released in the same snapshot,
                // and only lastKey (51) keeps the order.
                if(hitTestAndConsume(0, 0, 60, 40)){
                    pressKey(50);
                    keyReleased(50);
                    pressKey(49);
                    keyReleased(49);
                    pressKey(54);
                    keyReleased(54);
                    pressKey(56);
                    keyReleased(56);
                    pressKey(51);
                    keyReleased(51);
                }
                break;
            }
            case 17:
            {
                if(isPointerInside(33, 117, 174, 18)){
                    selectionIndex[1]= 0;
                }else if(isPointerInside(33, 142, 174, 18)){
                    selectionIndex[1]= 1;
                }

                if(hitTestAndConsume(33, 117, 174, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    selectionIndex[1]= 0;
                }else if(hitTestAndConsume(33, 142, 174, 18)){
                    pressKey(-5);
                    keyReleased(-5);
                    selectionIndex[1]= 1;
                }

                changed[1] = true;
                break;
            }
            case 18:
            {
                for (int i = 0; i < optionIds.length; i++)
                {
                    if(hitTestAndConsume(33, 94 + i * 25 - 8, 174, 18)){
                        // With allowMore, rows from index 2 on select the entry one further down,
                        // so entry 2 is never chosen by touch. For example, row 2 selects 3, and
                        // the last row (i = 4) leaves the selection unchanged while still marking
                        // it and pressing select.
                        if (i < 2 || !allowMore)
                        {
                            selectionIndex[1] = i;
                        }
                        else
                        {
                            if (i < optionIds.length - 1)
                            {
                                selectionIndex[1] = i + 1;
                            }
                        }
                        changed[1] = true;
                        pressKey(-5);
                        keyReleased(-5);
                        break;
                    }else if(isPointerInside(33, 94 + i * 25 - 8, 174, 18)){
                        if (i < 2 || !allowMore)
                        {
                            selectionIndex[1] = i;
                        }
                        else
                        {
                            if (i < optionIds.length - 1)
                            {
                                selectionIndex[1] = i + 1;
                            }
                        }
                        changed[1] = true;
                        break;
                    }
                }
                break;
            }
            case 19:
            {
                if(hitTestAndConsume(0, 0, 120, 300)){
                    pressKey(-3);
                    keyReleased(-3);
                }else if(hitTestAndConsume(121, 0, 120, 300)){
                    pressKey(-4);
                    keyReleased(-4);
                }
                break;
            }
            case 20:
            {
                if(hitTestAndConsume(0, 0, 240, 290)){
                    pressKey(-2);
                    keyReleased(-2);
                }
                break;
            }
            case 22:
            case 48: {
                if(hitTestAndConsume(0, 0, 240, 290)){
                    pressKey(-6);
                    keyReleased(-6);
                }
                break;
            }
            case 23:
            {
                for (int i = 0; i < GameData.menuEntries.length; i++) // for each selection menu item
                {
                    if(hitTestAndConsume(33, 59 + i * 25 - 9, 174, 18)){
                        pressKey(-5);
                        keyReleased(-5);
                        selectionIndex[menuIndex] = i;
                        changed[menuIndex] = true;
                        break;
                    }else if(isPointerInside(33, 59 + i * 25 - 9, 174, 18)){
                        selectionIndex[menuIndex] = i;
                        changed[menuIndex] = true;
                        break;
                    }
                }
                break;
            }
            case 26:
            {
                checkBackButton(34, 208, 38);

                if(hitTestAndConsume(0, 85, 240, 175)){
                    pressKey(-5);
                    keyReleased(-5);
                }
                break;
            }
            case 27:
            {
                for (int i = 0; i < 4; i++)
                {
                    // Four visible cells starting at x 52 and 34 px apart; the index is offset by
                    // listFirst. Tapping the selected cell confirms, and any other cell only
                    // selects it.
                    if(hitTestAndConsume(51 + i * 34 + 1, 41, 32, 34)){
                        if (selectionIndex[menuIndex] == i + listFirst)
                        {
                            pressKey(-5);
                            keyReleased(-5);
                        }
                        else
                        {
                            selectionIndex[menuIndex] = i + listFirst;
                        }
                        changed[menuIndex] = true;
                        break;
                    }else if(isPointerInside(51 + i * 34 + 1, 41, 32, 34)){
                        selectionIndex[menuIndex] = i + listFirst;
                        changed[menuIndex] = true;
                    }
                }
                checkBackButton(34, 208, 57);
                break;
            }
            case 28:
            {
                if (!purchaseDialogOpen)
                {
                    checkBackButton(34, 208, 122);

                    if(hitTestAndConsume(50, 230, 140, 120)){
                        pressKey(-5);
                        keyReleased(-5);
                    }

                    int rowY = 165;
                    // The second list is stored at menuIndex + 1, so menuIndex must be below 9 on
                    // this screen. Rows start at y 165 and are 24 px apart.
                    for (int j = 0; j < choices[selectionIndex[menuIndex]].length; j++)
                    {
                        if(hitTestAndConsume(205, rowY, 26, 26)){
                            if (selectionIndex[menuIndex + 1] == j)
                            {
                                pressKey(-5);
                                keyReleased(-5);
                            }
                            selectionIndex[menuIndex + 1] = j;
                            break;
                        }
                        rowY += 24;
                    }

                    for (int k = 0; k < 6; k++)
                    {
                        if(hitTestAndConsume(40 + k * 27, 110, 27, 27)){
                            selectionIndex[menuIndex] = k;
                            changed[menuIndex] = true;
                            break;
                        }
                    }
                }
                else
                {
                    for (int k = 0; k < 2; k++)
                    {
                        if(hitTestAndConsume(80, 175 + k * 15, 80, 15)){
                            pressKey(-5);
                            keyReleased(-5);
                            break;
                        }
                    }
                }
                break;
            }
            case 30:
            {
                checkBackButton(30, 210, 138);
                for (int k = 0; k < 5; k++)
                {

                    if(hitTestAndConsume(50 + k * 28, 125, 28, 32)){
                        // The test only holds for k == 0, so tapping the first cell confirms. Any
                        // other cell advances the selection by k, wrapping at 9; for example, a
                        // selection of 7 and k = 3 gives 10 % 9 = 1.
                        if (selectionIndex[menuIndex] == k + selectionIndex[menuIndex])
                        {
                            pressKey(-5);
                            keyReleased(-5);
                        }
                        else
                        {
                            selectionIndex[menuIndex] = (k + selectionIndex[menuIndex]) % 9;
                        }
                        changed[menuIndex] = true;
                        break;
                    }
                }
                break;
            }
            case 31:
            {
                if (!purchaseDialogOpen)
                {
                    for (int l = 0; l < 4; l++)
                    {
                        if(hitTestAndConsume(3, (110 + l * 22 + 5), 234, 21)){
                            if (selectionIndex[menuIndex] == l)
                            {
                                pressKey(-5);
                                keyReleased(-5);
                            }
                            else
                            {
                                selectionIndex[menuIndex] = l;
                            }
                            // The tapped row is written into the loadout of chosenSlot whether or
                            // not it confirms.
                            loadout[chosenSlot] = (byte)l;
                            changed[menuIndex] = true;
                            break;
                        }else if(isTouchInside(3, (110 + l * 22 + 5), 234, 21) && chosenSlot != 0){
                            String slotName;
                            if (l == 0)
                            {
                                slotName = GameUtil.getString(248);
                            }
                            else
                            {
                                slotName = GameUtil.getString(itemTable[chosenSlot][l]);
                            }
                            screenGraphics.setColor(0);
                            screenGraphics.setClip(41, 114 + l * 22, 90, 23);
                            screenGraphics.fillRect(41, 111, 126, 202);
                            sprites[38].drawFrame(screenGraphics, 11, 41, 135 + l * 22, 0);
                            // Anchor 20 is TOP|LEFT.
                            drawString(slotName, 0, 43, 120 + l * 22, 20);
                            changed[menuIndex] = true;
                        }
                    }
                }
                else
                {
                    for (int k = 0; k < 2; k++)
                    {
                        if(hitTestAndConsume(90, 156 + k * 15, 80, 15)){
                            pressKey(-5);
                            keyReleased(-5);
                            break;
                        }
                    }
                }

                break;
            }
            case 32:
            {
                checkBackButton(34, 208, 89);
                break;
            }
            case 34:
            {
                for (int i = 0; i < GameData.cards.length; i++)
                {
                    // Cells start 43 px apart but are 48 px wide, so neighbours overlap by 5 px.
                    // The loop breaks on the first hit, so the lower index wins in the overlap.
                    if(hitTestAndConsume(24 + i * 43 - 24, 59, 48, 74)){
                        if (selectionIndex[menuIndex] == i)
                        {
                            pressKey(-5);
                            keyReleased(-5);
                        }
                        else
                        {
                            selectionIndex[menuIndex] = i;
                        }
                        changed[menuIndex] = true;
                        break;
                    }
                }
                checkBackButton(34, 208, 132);
                break;
            }
            case 35:
            {
                for (int k = 0; k < 2; k++)
                {
                    if(hitTestAndConsume(33, 125 + k * 25 - 8, 174, 18)){
                        pressKey(-5);
                        keyReleased(-5);
                        selectionIndex[2] = k;
                        changed[2] = true;
                        break;
                    }else if(isPointerInside(33, 125 + k * 25 - 8, 174, 18)){
                        selectionIndex[2] = k;
                        changed[2] = true;
                        break;
                    }
                }
                break;
            }
            case 36:
            case 37:
            case 38:
            {
                // Anchor 17 is HCENTER|TOP, centring the text on x 120.
                drawStringById(295, 0, 120, 305, 17);
                if(hitTestAndConsume(0, 0, 240, 320)){
                    pressKey(-5);
                    keyReleased(-5);
                }
                break;
            }
            case 41:
            {
                if(hitTestAndConsume(0, 0, 240, 320)){
                    pressKey(-6);
                    keyReleased(-6);
                }
                break;
            }
            case 44:
            {
                for (int j1 = 0; j1 < 7; j1++)
                {
                    if(hitTestAndConsume(33, 102 + j1 * 25 - 14, 174, 18)){
                        selectionIndex[0] = j1;
                        pressKey(-5);
                        keyReleased(-5);
                        changed[0] = true;
                        break;
                    }else if(isPointerInside(33, 102 + j1 * 25 - 14, 174, 18)){
                        selectionIndex[0] = j1;
                        changed[0] = true;
                        break;
                    }
                }
                break;
            }
            case 45:
            case 46:
            {
                for (int k1 = 0; k1 < 2; k1++)
                {
                    if(hitTestAndConsume(35, cursorY + k1 * 25, 175, 20)){
                        pressKey(-5);
                        keyReleased(-5);
                        selectionIndex[1] = k1;
                        changed[1] = true;
                        break;
                    }else if(isPointerInside(35, cursorY + k1 * 25, 175, 20)){
                        selectionIndex[1] = k1;
                        changed[1] = true;
                        break;
                    }
                }
                break;
            }
            case 50:
            {
                // Presses on this screen go through pressKey without a release, so the button
                // stays held until the finger lifts (pointerReleased releases lastKey) or another
                // press negates it. pressX/pressY are reset at the end of every paint, so each
                // press is read once. The side zones are tested first, so a press there never
                // reaches the player zones.
                if(pressX > 0 && pressY > 141 && pressX < 90 && pressY < 285)
                {
                    if(gameMode == 2) {
                        pressKey(49);
                    } else {
                        pressKey(-3);
                    }

                    break;
                }
                if(pressX > 150 && pressY > 141 && pressX < 240 && pressY < 285)
                {
                    if(gameMode == 2) {
                        pressKey(51);
                    } else {
                        pressKey(-4);
                    }

                    break;
                }

                // Zones follow the player: x within 25 px of player.x, from 125 px above it down
                // to 18 px above it selects. Below that, down to y 285, it presses down.
                if((pressX > player.x - 25 && pressY >  player.y - 125 && pressX < player.x + 25 && pressY < player.y - 18) || (hitTestAndConsume(20, 297, 44, 14))) {
                    pressKey(-5);
                    break;
                }
                if(pressX > player.x - 25 && pressY >  player.y - 18 && pressX < player.x + 25 && pressY < 285) {
                    pressKey(-2);
                    break;
                }
                if(hitTestAndConsume(5, 58, 30, 30)) {
                    pressKey(-6);
                    keyReleased(-6);
                    break;
                }
                if(hitTestAndConsume(0, 0, 40, 40)) {
                    pressKey(57);
                    keyReleased(57);
                    break;
                }
                if(hitTestAndConsume(200, 0, 40, 40)) {
                    pressKey(55);
                    keyReleased(55);
                }
                break;
            }
            case 53:
            {
                if(hitTestAndConsume(5, 58, 22, 23)){
                    pressKey(-6);
                    keyReleased(-6);
                }
                break;
            }
            default:
            {
                break;
            }
        }


        pressX = -1;
        pressY = -1;

        needsRedraw = screenChanged;
        screenChanged = false;
    }

    // first button pressed event of a series
    protected final void keyPressed(int keyCode)
    {
        lastKey = keyCode;
        // Device soft keys and arrows (negative codes) are ignored here. Touch handlers inject
        // them through pressKey, which has no such filter.
        if (keyCode < 0) return; // negative key codes are not handled here

        byte button = keyToButton(keyCode);
        // A press on an already held button is ignored, so its held-frame count keeps growing
        // instead of restarting.
        if (keyState[button] > 0) return; // this button already pressed
        for (int j = 0; j < 20; j++) // go through keyset
        {
            // Only one button is held at a time: a new press turns every other held button into a
            // release.
            if (keyState[j] > 0 && button != j) keyState[j] = (byte)-keyState[j]; // release any other held key
        }

        keyState[button] = 1; // set this key
    }

    private static void pressKey(int keyCode){
        lastKey = keyCode;

        byte button = keyToButton(keyCode);
        if (keyState[button] > 0) return; // this button already pressed
        for (int j = 0; j < 20; j++) // go through keyset
        {
            if (keyState[j] > 0 && button != j) keyState[j] = (byte)-keyState[j]; // release any other held key
        }

        keyState[button] = 1;
    }

    protected final void keyRepeated(int keyCode) {
    }


    protected final void keyReleased(int keyCode)
    {
        byte button = keyToButton(keyCode);
        // Only a held button is flipped to released. Releasing a button that is up or already
        // released changes nothing.
        if (keyState[button] > 0) keyState[button] = (byte)-keyState[button];
    }

    private static byte keyToButton(int key)
    {
        switch (key)
        {
            case -7:
                return 19;
            case -6:
                return 18;
            case -5:
                return 15;
            case -4:
                return 14;
            case -3:
                return 13;
            case -2:
                return 12;
            case -1:
                return 11;
            case 35:
                return 17;
            case 42:
                return 16;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
        }

        // Unmapped key codes all share index 0, which anyKeyHeld skips.
        return 0;
    }

    private static void clearKeys()
    {
        // Both the snapshot and the live state are cleared, so nothing pressed before the call is
        // seen afterwards.
        for (int i = 0; i < 20; i++) keySnapshot[i] = 0;
        for (int i = 0; i < 20; i++) keyState[i] = 0;
    }

    private static boolean anyKeyHeld()
    {
        // Starts at 1 so unmapped keys are ignored. It reads the snapshot, so it reflects releases
        // recorded for the current frame.
        for (int i = 1; i < 20; i++)
        {
            if (keySnapshot[i] < 0) return true;
        }

        return false;
    }

    private static void setScreen(int screen)
    {
        // Leaving screen 22 records 16 as the back target instead of 22, so goBack from the next
        // screen never returns to 22.
        if(screenId != 22) previousScreen = screenId;
        else previousScreen = 16;
        screenId = screen;

        loadStep = 0;

        fullRedraw = true;
        // screenChanged is copied into needsRedraw at the end of the next paint and then cleared, so a
        // screen change raises needsRedraw for exactly one frame.
        screenChanged = true;

        if (screenId == 12 || screenId == 41)
        {
            stepIndex = 0;
            fadeStep = 0;
        }
    }

    /**
     * The parameter shadows the previousScreen field. setScreen still stores the old screen in the
     * field, and the parameter goes only to returnScreen for returnToScreen.
     */
    static void goToScreen(int screen, int previousScreen)
    {
        setScreen(screen);
        returnScreen = previousScreen;
    }

    private static void returnToScreen()
    {
        setScreen(returnScreen);
    }

    private static void goBack()
    {
        setScreen(previousScreen);
    }

    static void initGame()
    {
        Actor.sharedData = null;
        brakeTime = 0;
        braking = false;
        bonusMode = false;
        paused2 = true;
        sprites = new Sprite[41];
        fonts = new Sprite[3];
        dataBuffer = new int[15000];
        // Sprites share this buffer, so it must be allocated before any sprite is loaded.
        Sprite.buffer = dataBuffer;
        buttons = new byte[6];
        // The results screens read the race selection as options.
        options = buttons;
        // slotCount must be set before this call, since both this array and the reset loop in
        // resetState use it.
        carLoadouts = new byte[slotCount][8];
        scores = new int[22];
        // Results rows {counted, target}: row 0 is the race prize that updateProgress writes as
        // rewardScratch[0][1], the other rows take their targets from scores.
        rewardScratch = resultRows = new int[10][2];
        // drawNumber writes right-aligned here: suffix text, space, grouped digits and sign.
        numberBuffer = new byte[32];
        selectionIndex = new int[10];
        changed = new boolean[10];
        bootPending = true;
        pendingValues = new int[5];
        fittedStats = new int[5];
        selectedLanguage = -1;
        SoundPlayer.allocateSounds(9);
        menuActive = true;


        useAltLabel = false;
        buildingSlots = new byte[4][6];
        bestScores = new int[4][6];


        // resetState writes into buttons and carLoadouts, so it must run after they are allocated.
        resetState();
        allowMore = true;
        blinkVisible = true;
    }

    private static void resetState()
    {
        gold = 0;
        bestScore = 0;
        goldSpent = 0;
        completionPercent = 0;
        allowMore = true;
        eventCode = 65537;
        updateLevel();
        // Index 4 starts at -1 while the other entries start at 0.
        buttons[4] = -1;
        buttons[1] = 0;
        buttons[2] = 0;
        buttons[0] = 0;
        buttons[3] = 0;
        buttons[5] = 0;
        for (int i = 0; i < slotCount; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                carLoadouts[i][j] = 0;
            }
        }
        flagB = true;
        cheatStep = 0;
        cheatMode = false;
    }

    private static void computeStats(int[] outStats, byte[] fittedParts)
    {
        for (int i = 0; i < 5; i++)
        {
            outStats[i] = 0; // initialize
        }

        // fittedParts needs at least eight entries, and each must be a valid level index into
        // levelGoals for its slot.
        for (int i = 0; i < 8; i++) // sum the stats of all eight slots
        {
            for (int j = 0; j < 5; j++)
            {
                outStats[j] += levelGoals[i][fittedParts[i]][j];
            }
        }
        for (int k = 0; k < 5; k++)
        {
            // Example: a sum of 5 with scale 10 gives 5*10 = 50, shifted to 204800, divided by 100
            // gives 2048, which scaleStat reads as half of the stat. Multiplication binds tighter
            // than the shift.
            outStats[k] = (outStats[k] * scale[k] << 12) / 100; // percentage as fixed point with 12 fractional bits
        }
    }

    private static int scaleStat(int originalStat, int statIndex, int[] percentedStats)
    {
        int percent = percentedStats[statIndex];
        if(statIndex == 3) percent = -percent; // stat 3 is applied negatively
        // With a factor of 2048, a stat of 200 becomes 200 + 100 = 300, or 200 - 100 = 100 for
        // stat 3. originalStat * percent must stay within int range.
        return originalStat + (originalStat * percent >> 12);
    }

    static boolean animating;
    static boolean crashActive;
    private static int level;   // only saved and loaded (byte 4 of the record)
    private static int[] floatValue;
    private static int[] floatTimer;
    private static byte[][] scaleOffsets;
    private static Image[][] tileImages;
    private static int chargeTime;
    static int dirtyFlags;
    private static int crashTimer;
    static int boostBar;
    static int bonus;
    static int chargeGauge;
    static int chargeScale;
    private static int hudTimer;
    private static int bannerTextId;
    private static int tierValue;
    private static int bonusFade;
    private static int bonusCount;
    private static int cameraOffsetX;
    private static int stageSlot;
    private static int phase;
    static int segmentCount;
    private static byte[] numberBuffer = new byte[32];
    private static boolean bonusActive;

    // ── Sprite/tile animation cache (mutable at runtime) ─────────────
    private static void cacheSprite(int cacheIdx, int spriteIdx, int frame, int unused1, int unused2, int stepCount) {
        // ── Step 1: Measure bounding box of the source sprite frame ──
        int[] tileBox = new int[4];
        sprites[spriteIdx].getBounds(tileBox, frame, 0, 0, 0);   // fills tileBox[0..3]
        int boxX = tileBox[0];
        int boxY = tileBox[1];
        int boxW = tileBox[2] - boxX;
        // An empty frame, with width or height of 0 or less, makes Image.createImage throw
        // IllegalArgumentException.
        int boxH = tileBox[3] - boxY;

        // ── Step 2: Render sprite into an off-screen bitmap ───────────
        Image srcBitmap = Image.createImage(boxW, boxH);
        Graphics srcGfx = srcBitmap.getGraphics();

        // Read how the display maps the magenta key colour, to recognise it after rendering
        int transparentRgb = srcGfx.getDisplayColor(0xff00ff) & 0x00FFFFFF;

        // Fill the off-screen surface with the magenta transparency key
        srcGfx.setColor(0xff00ff);
        srcGfx.fillRect(0, 0, boxW, boxH);

        // Draw the source sprite frame onto the off-screen surface (translate by -boxX, -boxY)
        sprites[spriteIdx].drawFrame(srcGfx, frame, -boxX, -boxY, 0);

        // ── Step 3: Copy rendered pixels into a bitmap array ──────────

        shiftPixelRows(srcBitmap, dataBuffer, 0, boxW, 0, 0, boxW, boxH);
        System.gc();

        // ── Step 4: Pre-compute scaled frames ─────────────────────────
        // For each of `stepCount` animation steps, scale the pixel data
        // by a different factor and store the resulting RGB image.

        int[] scaledBitmap = new int[boxW * boxH]; // worst-case size buffer
        byte[] offsets     = new byte[stepCount << 1];  // (offsetX, offsetY) per animation step

        // frames[i] will hold the pre-rendered Image for scale step i+1
        Image[] frames = new Image[stepCount];

        for (int animStep = 0; animStep < stepCount; animStep++) {

            // Fixed-point scale factor for this animation step (range 1/stepCount … full size)
            int t = (((animStep + 1) << 12) / stepCount);

            // Target dimensions at this scale (minimum 1 px so we never create an empty image)
            int dstW = boxW * t >> 12;
            int dstH = boxH * t >> 12;
            // Example with stepCount 4 and boxW 40: t runs 1024, 2048, 3072, 4096 and dstW runs
            // 10, 20, 30, 40, so the last step is always full size. A box narrower than stepCount
            // would give 0 at early steps, hence the floor of 1.
            if (dstW < 1) dstW = 1;
            if (dstH < 1) dstH = 1;

            // Store the top-left offset of this scaled frame for correct positioning on screen
            offsets[animStep << 1]       = (byte)(tileBox[0] * t >> 12);             // offsetX
            offsets[(animStep << 1) + 1] = (byte)(tileBox[1] * t >> 12);  // offsetY

            // Nearest-neighbour downsampling: for each destination pixel compute the
            // corresponding source pixel coordinate using fixed-point inverse scaling
            for (int dy = 0; dy < dstH; dy++) {
                for (int dx = 0; dx < dstW; dx++) {
                    // Map destination (dx, dy) back to source coordinates
                    int sx = (((dx - (dstW >> 1)) << 12) / t) + (boxW >> 1);
                    int sy = (((dy - (dstH >> 1)) << 12) / t) + (boxH >> 1);

                    // Clamp to valid bounds
                    if (sx < 0)    sx = 0;
                    if (sx >= boxW) sx = boxW - 1;
                    if (sy < 0)    sy = 0;
                    if (sy >= boxH) sy = boxH - 1;

                    // dataBuffer is read with row stride boxW and must hold at least boxW * boxH
                    // pixels.
                    int srcPixel = dataBuffer[sx + (sy * boxW)];
                    if ((srcPixel & 0xFFFFFF) == transparentRgb) {
                        // The replacement has a zero alpha byte, so createRGBImage with
                        // processAlpha set draws these pixels fully transparent. Every other pixel
                        // keeps whatever alpha it already carries.
                        srcPixel = 0xff00ff; // use magenta as the transparent key
                    }
                    scaledBitmap[dx + (dy * dstW)] = srcPixel;
                }
            }

            // Convert the scaled pixel array to an immutable Image and cache it
            frames[animStep] = Image.createRGBImage(scaledBitmap, dstW, dstH, true);
        }

        // ── Step 5: Persist the cache arrays (indexed by cacheIdx) ───
        scaleOffsets[cacheIdx] = offsets;
        tileImages[cacheIdx]   = frames;

        System.gc();
    }

    // ── Sprite/tile drawing (mutable at runtime) ─────────────────────
    static int drawFrame(int tileIdx, int animProgress, int posX, int posY, int transform) {
        // Retrieve pre-cached frames and pick the one closest to the requested progress
        Image[] cachedFrames    = tileImages[tileIdx];
        int     frameCount      = cachedFrames.length;

        // Clamp the progress to the maximum fixed-point value (4096)
        if (animProgress > 4096) {
            // Above 4096 the index formula below would run past the last frame.
            animProgress = 4096;
        }

        // Select the frame whose scale best matches the current animation progress
        int     selectedFrame   = (frameCount * animProgress - 1) >> 12;

        // Each frame has two bytes of position delta (offsetX, offsetY)
        int     offsetIdx       = selectedFrame << 1;
        byte[]  deltas          = scaleOffsets[tileIdx];

        // Apply the position correction for this scaled frame
        int     drawX           = posX + deltas[offsetIdx];
        int     drawY           = posY + deltas[offsetIdx + 1];

        // Draw the frame region onto the off-screen graphics buffer (full image at top-left 0,0)
        Image   frame           = cachedFrames[selectedFrame];
        // Anchor 0 is treated as TOP | LEFT, so drawX, drawY is the top-left corner of the frame
        // after the transform.
        screenGraphics.drawRegion(
            frame,
            0, 0,
            frame.getWidth(), frame.getHeight(),
            Sprite.transforms[transform],
            drawX, drawY,
            0
        );

        return selectedFrame;
    }

    // ── Clipped rectangle draw ────────────────────────────────────────
    // Fills a solid rectangle while respecting the current clip region.
    private static void fillClipped(int x, int y, int width, int height) {

        // ── Read the current clip bounds from the graphics context ────
        int clipRight = screenGraphics.getClipX() + screenGraphics.getClipWidth();
        int clipLeft  = screenGraphics.getClipX();
        int clipBot   = screenGraphics.getClipY() + screenGraphics.getClipHeight();
        int clipTop   = screenGraphics.getClipY();

        // Fast-reject rectangles that are entirely outside the clip region.
        // The four conditions correspond to:
        //   x >= clipRight  → entirely to the right
        //   x + width < clipLeft   → entirely to the left
        //   y >= clipBot  → entirely below
        //   y + height < clipTop → entirely above
        if ((x >= clipRight)
                || (x + width < clipLeft)
                || (y    >= clipBot)
                || (y    + height < clipTop)) {
            return; // nothing visible
        }

        // ── Clamp & draw ──────────────────────────────────────────────

        // Left edge: shift right if partially to the left of the clip region
        if (x < clipLeft) {
            // Example: x -5, width 20 and clipLeft 0 give x 0 and width 15. A rectangle ending
            // exactly at clipLeft passes the reject test and ends with width 0, which fillRect
            // draws as nothing.
            int overflow = clipLeft - x;
            x += overflow;
            width  -= overflow;
        }
        // Right edge: trim if it extends past the clip right boundary
        if (x + width >= clipRight) {
            // After this the right edge equals clipRight exactly, and clipRight is exclusive.
            width -= (x + width) - clipRight;
        }
        // Top edge: shift down if partially above the clip region
        if (y < clipTop) {
            int overflow = clipTop - y;
            y          += overflow;
            height  -= overflow;
        }
        // Bottom edge: trim if it extends below the clip bottom
        if (y + height >= clipBot) {
            height -= (y + height) - clipBot;
        }

        // Draw the (possibly trimmed) rectangle
        screenGraphics.fillRect(x, y, width, height);
    }


    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // ── Number formatting ──────────────────────────────────────────────
    // Writes an integer (with optional suffix, decimal point and digit grouping)
    // right-aligned into numberBuffer[] and records its start/end indices.
    private static int numberTextStart;
    private static int numberTextEnd;

    /**
     * Example with a 16-byte buffer, no suffix and separatorInterval 2: 1234 becomes "12.34" in
     * bytes 11..15 and numberTextStart is 11. 34 becomes ".34", because the point follows the second
     * digit even when no digit is left. A separatorInterval of 0 never matches, since digitCount
     * starts at 1.
     */
    private static void formatNumber(int value, int suffixChar, int separatorInterval) {
        int writeIdx;
        int digitCount    = 0;
        boolean isNegative = false;

        // Handle sign — record negativity and work with the absolute value
        if (value < 0) {
            value      = -value;
            isNegative = true;
        }

        // Start writing right-to-left in the buffer
        writeIdx = numberBuffer.length - 1;

        // Optionally append a suffix string from the GameUtil string pool
        if (suffixChar >= 0) {
            byte[] suffix = GameUtil.getTextBytes(suffixChar);
            int    sLen   = suffix.length;
            System.arraycopy(suffix, 0, numberBuffer, writeIdx - sLen + 1, sLen);
            writeIdx -= sLen;
            numberBuffer[writeIdx--] = ' '; // separate suffix from digits with a space
        }

        // Write digits right-to-left using successive division
        do {
            digitCount++;
            numberBuffer[writeIdx--] = (byte)((value % 10) + '0');
            value /= 10;

            // Insert a decimal point once 'separatorInterval' digits have been written
            if (separatorInterval == digitCount) {
                numberBuffer[writeIdx--] = '.';
            }

            // Insert a space between groups of three digits for suffixes 311 and 150
            // Only apply when there are still more digits to come
            if (value > 0 && (suffixChar == 0x137 || suffixChar == 0x96)) {
                // With suffix 0x137, 1234567 becomes "1 234 567", then a space and the suffix. The
                // value > 0 test keeps a space off the front when the digit count is a multiple of
                // three.
                if (digitCount % 3 == 0) {
                    numberBuffer[writeIdx--] = ' ';
                }
            }

        } while (writeIdx >= 0 && value > 0);

        // If the number was negative, prepend the minus sign
        if (isNegative && writeIdx >= 0) {
            numberBuffer[writeIdx--] = '-';
        }

        // Record where in numberBuffer[] the formatted string begins and ends
        numberTextStart     = writeIdx + 1;
        numberTextEnd = numberBuffer.length;
    }

    // ── Number rendering ───────────────────────────────────────────────
    // Formats value, draws it with the given font, then clears the state.
    private static int drawNumber(int value, int suffixChar, int unused, int fontIdx, int screenX, int screenY, int anchor) {
        formatNumber(value, suffixChar, 0);
        // drawUtf8Text decodes the whole numberBuffer, so this window is what marks the current
        // number inside it.
        Sprite.rangeStart = numberTextStart;
        Sprite.rangeEnd = numberTextEnd;
        drawUtf8Text(numberBuffer, fontIdx, screenX, screenY, anchor);

        // Clear the sub-string window so future draws start from the beginning
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;

        return Sprite.lastWidth;
    }

    // ── Line-break finder for word-wrap ───────────────────────────────
    // Starting from startIdx, scans forward and returns the character index
    // at which to break the display text.
    // maxWidth: maximum pixel width allowed for the line.

    private static int findLineBreak(String text, int fontIdx, int startIdx, int maxWidth) {
        int cursor    = startIdx;
        int textLen   = text.length();
        int breakAt   = cursor;
        int wordStart = cursor;
        boolean atWord = true; // we're iterating over whole "word" tokens
        int lineWidth  = 0;

        // Accumulate width word-by-word until we hit the available width
        while (lineWidth < maxWidth) {
            if (cursor == textLen || text.charAt(cursor) == '\n') {
                // End of string or explicit line break

                if (atWord) {
                    fonts[fontIdx].measureText(text, wordStart, cursor);
                    lineWidth += Sprite.lastWidth;
                }
                // At the end of the text or at a newline, the break stays at the end only when the
                // last word fits or when there was no earlier break. Otherwise the line breaks at
                // the last space and the final word moves to the next line.
                if (!(lineWidth >= maxWidth) || breakAt == startIdx) {
                    breakAt = cursor;
                }
                return breakAt;
            }

            if (atWord) {
                if (text.charAt(cursor) == ' ') {
                    // Measure this complete word and add to the running total
                    fonts[fontIdx].measureText(text, wordStart, cursor);

                    lineWidth += Sprite.lastWidth;
                    if (lineWidth >= maxWidth) {
                        // If no break point was found yet, the break goes at the end of this first
                        // word even though it overflows. Every line therefore holds at least one
                        // word, and wrapText always advances.
                        if (breakAt == startIdx) {
                            breakAt = cursor;
                        }
                        return breakAt;
                    }

                    breakAt  = cursor;   // remember the last space as a potential break point
                    atWord   = false;
                    // The cursor stays on the space, so space mode counts it with metrics[3]
                    // before moving on.
                    continue;
                }
                cursor++;
                continue;
            }

            // We're in space mode — skip over spaces to find the next word start
            if (text.charAt(cursor) == ' ') {

                lineWidth += fonts[fontIdx].metrics[3]; // width of a single space character
                cursor++;
                continue;
            }

            // Non-space character after spaces → start a new word token
            wordStart = cursor;
            atWord    = true;
        }
        return breakAt;
    }
    // ── UTF-8 text word-wrap (byte-array version) ──────────────────────
    private static byte[] wrapTextBytes(byte[] utf8, int fontIdx, int maxWidth) {
        try {
            // Decode, wrap, re-encode to UTF-8
            String wrapped = wrapText(new String(utf8, "UTF-8"), fontIdx, maxWidth);
            return wrapped.getBytes("UTF-8");
        } catch (Exception e) {
            // This returns null on any failure, so callers must check the result before use.
            return null;
        }
    }

    // ── String word-wrap ────────────────────────────────────────────────
    // Splits a string at word boundaries so every line fits within
    // maxWidth pixels (using the specified font).
    private static String wrapText(String text, int fontIdx, int maxWidth) {
        int  length    = text.length();
        String result  = new String(text);

        for (int start = 0; start < length; ) {
            int end = findLineBreak(text, fontIdx, start, maxWidth);

            // If findLineBreak returned the same position without a newline,
            // treat the rest of the string as one line
            if (end == start && text.charAt(end) != '\n') {
                end = length;
            }

            // Replace the character at the break point with a newline (if not at end)
            if (end < length) {
                // This swaps exactly one character, the space or newline at end, for '\n'. The
                // result keeps the same length, so indices found in text stay valid for result.
                result = new StringBuffer()
                    .append(result.substring(0, end))
                    .append('\n')
                    .append(result.substring(end + 1))
                    .toString();
            }

            start = end + 1; // advance past the break
        }

        return result;
    }



    // ── Text drawing wrappers ──────────────────────────────────────────
    // These draw through one of the fonts; the trailing flag passed to the font is always false.

    // Draw a String by its GameUtil string-pool index
    private static void drawStringById(int idx, int fontIdx, int screenX, int screenY, int anchor) {
        // Retrieve the text from the string pool and render it
        fonts[fontIdx].drawString(screenGraphics, GameUtil.getString(idx), screenX, screenY, anchor, false);
    }

    // Draw a String by index; the boolean argument is ignored
    private static void drawTextById(int idx, int fontIdx, int screenX, int screenY, int anchor, boolean ignored) {
        fonts[fontIdx].drawString(screenGraphics, GameUtil.getString(idx), screenX, screenY, anchor, false);
    }

    // Draw a plain Java String
    private static void drawString(String text, int fontIdx, int screenX, int screenY, int anchor) {
        fonts[fontIdx].drawString(screenGraphics, text, screenX, screenY, anchor, false);
    }

    // Draw a plain Java String always using font 0; the font index and boolean arguments are ignored
    private static void drawTextDefaultFont(String text, int ignoredFont, int screenX, int screenY, int anchor, boolean ignored) {
        fonts[0].drawString(screenGraphics, text, screenX, screenY, anchor, false);
    }

    // Draw a UTF-8 encoded byte-array as text
    private static void drawUtf8Text(byte[] data, int fontIdx, int screenX, int screenY, int anchor) {
        try {
            fonts[fontIdx].drawString(screenGraphics, new String(data, "UTF-8"), screenX, screenY, anchor, false);
        } catch (Exception ignored) {
            // encoding errors are ignored
        }
    }

    // Draw a UTF-8 text block at x = 120 and return the font's result (0 on decoding errors)
    private static int drawUtf8TextLines(byte[] data, int fontIdx, int unused, int screenY, int anchor) {
        try {
            String s = new String(data, "UTF-8");
            return fonts[fontIdx].drawTextBlock(screenGraphics, s, 120, screenY, anchor);
        } catch (Exception e) {
            return 0;
        }
    }

    // Draw a plain String as a text block and return the font's result
    private static int drawTextLines(String text, int fontIdx, int screenX, int screenY, int anchor) {
        return fonts[fontIdx].drawTextBlock(screenGraphics, text, screenX, screenY, anchor);
    }

    // ── Save-data serialisation ────────────────────────────────────────
    // Record layout (integers stored as big-endian 4-byte values):
    //
    //  Offset  Description
    //  ------  -----------
    //  0       Save format version (1)
    //  1       selectedLanguage
    //  2       useAltLabel
    //  3       flagB
    //  4       level
    //  5       blinkVisible
    //  6       buildingSlots, 6 bytes per row
    //  30      bestScores as int32 values
    //  126     carLoadouts: slotCount × 8 bytes
    //  The remaining blocks sit at the offsets given by Layout.
    //  Saves the whole game state to the record store.
    //  Returns true if this was an overwrite, false if a new record was created.
    static boolean saveGame() {
        try {
        byte[]   storeData   = new byte[Layout.recordSize];

        RecordStore  store    = RecordStore.openRecordStore("NSR2", true);

        // ── Write header and scalar fields ───────────────────────────
        storeData[0] = 1;                          // format version
        storeData[1] = (byte) selectedLanguage;
        storeData[2] = (byte)(useAltLabel ? 1 : 0);
        storeData[4] = (byte) level;
        storeData[3] = (byte)(flagB ? 1 : 0);
        storeData[5] = (byte)(blinkVisible ? 1 : 0);
        storeData[Layout.allowMoreOffset] = (byte)(allowMore ? 1 : 0);
        storeData[Layout.eventCodeOffset] = (byte)(eventCode >> 24);
        storeData[Layout.eventCodeOffset + 1] = (byte)(eventCode >>> 16);
        storeData[Layout.eventCodeOffset + 2] = (byte)(eventCode >>> 8);
        storeData[Layout.eventCodeOffset + 3] = (byte) eventCode;

        // ── buildingSlots → store bytes at offset 6 (6 bytes per row) ─
        for (int ch = 0; ch < buildingSlots.length; ch++) {
            // The fixed offsets 6, 30 and 126 leave room for exactly 4 rows of 6 bytes (6 + 24 =
            // 30) and then 24 ints (30 + 96 = 126). More rows here, or more entries in bestScores,
            // would overwrite the next block.
            System.arraycopy(buildingSlots[ch], 0, storeData, 6 + ch * 6, 6);
        }

        // ── bestScores → store as int32 at offset 30 ────────────
        for (int item = 0; item < bestScores.length; item++) {
            for (int ch = 0; ch < bestScores[item].length; ch++) {
                // Shift binds looser than plus, so the offset is 30 + (item * rowLength + ch) * 4.
                // For item 1 and ch 2 with rows of 6 that is 30 + 32 = 62. All rows must share one
                // length, or the blocks overlap.
                storeData[30 + (item * bestScores[item].length + ch << 2)]   = (byte)(bestScores[item][ch] >> 24);
                storeData[30 + (item * bestScores[item].length + ch << 2) + 1] = (byte)(bestScores[item][ch] >>> 16);
                storeData[30 + (item * bestScores[item].length + ch << 2) + 2] = (byte)(bestScores[item][ch] >>> 8);
                storeData[30 + (item * bestScores[item].length + ch << 2) + 3] = (byte) bestScores[item][ch];
            }
        }

        // ── carLoadouts[slotCount][8] → store bytes at offset 126 ──────
        for (int slot = 0; slot < slotCount; slot++) {
            System.arraycopy(carLoadouts[slot], 0, storeData, 126 + (slot << 3), 8);
        }

        // ── partStates[8][4] → bytes at Layout.partStatesOffset ────────────
        for (int ch = 0; ch < 8; ch++) {
            System.arraycopy(partStates[ch], 0, storeData, Layout.partStatesOffset + (ch << 2), 4);
        }

        // ── trackStates → bytes at Layout.trackStatesOffset ─────────────
        for (int lvl = 0; lvl < trackStates.length; lvl++) {
            System.arraycopy(trackStates[lvl], 0, storeData,
                    Layout.trackStatesOffset + lvl * trackStates[lvl].length,
                    trackStates[lvl].length);
        }

        // ── carStates → bytes at Layout.carStatesOffset ──────────────────
        System.arraycopy(carStates, 0, storeData, Layout.carStatesOffset, Layout.carStatesLength);

        // ── bestScore (int32) ──────────────────
        storeData[Layout.bestScoreOffset]     = (byte)(bestScore >> 24);
        storeData[Layout.bestScoreOffset + 1] = (byte)(bestScore >>> 16);
        storeData[Layout.bestScoreOffset + 2] = (byte)(bestScore >>> 8);
        storeData[Layout.bestScoreOffset + 3] = (byte) bestScore;

        // ── gold (int32) ───────────────────────
        storeData[Layout.goldOffset]     = (byte)(gold >> 24);
        storeData[Layout.goldOffset + 1] = (byte)(gold >>> 16);
        storeData[Layout.goldOffset + 2] = (byte)(gold >>> 8);
        storeData[Layout.goldOffset + 3] = (byte) gold;

        // ── goldSpent (int32) ─────────────────
        storeData[Layout.goldSpentOffset]     = (byte)(goldSpent >> 24);
        storeData[Layout.goldSpentOffset + 1] = (byte)(goldSpent >>> 16);
        storeData[Layout.goldSpentOffset + 2] = (byte)(goldSpent >>> 8);
        storeData[Layout.goldSpentOffset + 3] = (byte) goldSpent;

        storeData[Layout.completionOffset]     = (byte)(completionPercent >> 24);
        storeData[Layout.completionOffset + 1] = (byte)(completionPercent >>> 16);
        storeData[Layout.completionOffset + 2] = (byte)(completionPercent >>> 8);
        storeData[Layout.completionOffset + 3] = (byte) completionPercent;

        // ── buttons[0..5] → bytes at Layout.buttonsOffset ─────────────────
        System.arraycopy(buttons, 0, storeData, Layout.buttonsOffset, 6);

        // ── Upsert the record ────────────────────────────────────────
        if (store.getNumRecords() > 0) {
            // Overwrite existing record 1
            store.setRecord(1, storeData, 0, storeData.length);
            store.closeRecordStore();
            return true;
        }

        // No existing record — reset the state and store the already serialised data as a new record
        resetSave();
        // In a newly created store the first added record gets ID 1, which is the ID that
        // getRecord and setRecord use.
        store.addRecord(storeData, 0, storeData.length);
        store.closeRecordStore();
        return false;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    // ── Save-game deserialisation ───────────────────────────────────────
    // Restores a previously saved game from the record store.
    // Returns true if a record of the expected size was found (its fields are only read
    // for format version 1); otherwise resets the state, writes a fresh record and returns false.
    static boolean loadGame() {
        try {
        RecordStore store   = RecordStore.openRecordStore("NSR2", true);
        byte[]      saveData = null;

        // Read record 1 if it exists
        if (store.getNumRecords() > 0) {
            saveData = store.getRecord(1);
        }
        store.closeRecordStore();

        // Any change to Layout.recordSize makes older records fail this test, so they are reset
        // and overwritten.
        if (saveData != null && saveData.length == Layout.recordSize) {
            if (saveData[0] == 1) {
                // ── Read scalar fields ───────────────────────────────────────
                selectedLanguage    = saveData[1];
                useAltLabel   = (saveData[2] != 0);
                allowMore     = (saveData[Layout.allowMoreOffset] != 0);
                eventCode     = ((saveData[Layout.eventCodeOffset] & 0xFF) << 24)
                                | ((saveData[Layout.eventCodeOffset + 1] & 0xFF) << 16)
                                | ((saveData[Layout.eventCodeOffset + 2] & 0xFF) << 8)
                                | (saveData[Layout.eventCodeOffset + 3] & 0xFF);
                flagB         = (saveData[3] != 0);
                level         = saveData[4];
                blinkVisible  = (saveData[5] != 0);

                // ── buildingSlots ← bytes at offset 6 (6 bytes per row) ─
                for (int ch = 0; ch < buildingSlots.length; ch++) {
                    System.arraycopy(saveData, 6 + ch * 6, buildingSlots[ch], 0, 6);
                }

                // ── bestScores ← int32 values starting at offset 30 ─────
                for (int item = 0; item < bestScores.length; item++) {
                    for (int ch = 0; ch < bestScores[item].length; ch++) {
                        bestScores[item][ch] =
                            ((saveData[30 + (item * bestScores[item].length + ch << 2)] & 0xFF) << 24)
                            | ((saveData[30 + (item * bestScores[item].length + ch << 2) + 1] & 0xFF) << 16)
                            | ((saveData[30 + (item * bestScores[item].length + ch << 2) + 2] & 0xFF) << 8)
                            | (saveData[30 + (item * bestScores[item].length + ch << 2) + 3] & 0xFF);
                    }
                }

                // ── carLoadouts[slotCount][8] ← bytes at offset 126 ────────────
                for (int slot = 0; slot < slotCount; slot++) {
                    System.arraycopy(saveData, 126 + (slot << 3), carLoadouts[slot], 0, 8);
                }

                // ── partStates[8][4] ← bytes at Layout.partStatesOffset ────────────
                for (int ch = 0; ch < 8; ch++) {
                    System.arraycopy(saveData, Layout.partStatesOffset + (ch << 2), partStates[ch], 0, 4);
                }

                // ── trackStates ← bytes at Layout.trackStatesOffset ─────────────
                for (int lvl = 0; lvl < trackStates.length; lvl++) {
                    System.arraycopy(saveData,
                            Layout.trackStatesOffset + lvl * trackStates[lvl].length,
                            trackStates[lvl], 0,
                            trackStates[lvl].length);
                }

                // ── carStates ← bytes at Layout.carStatesOffset ──────────────────
                System.arraycopy(saveData, Layout.carStatesOffset, carStates, 0, Layout.carStatesLength);

                // ── bestScore ← int32 ──────────────────
                bestScore = ((saveData[Layout.bestScoreOffset] & 0xFF) << 24)
                            | ((saveData[Layout.bestScoreOffset + 1] & 0xFF) << 16)
                            | ((saveData[Layout.bestScoreOffset + 2] & 0xFF) << 8)
                            | (saveData[Layout.bestScoreOffset + 3] & 0xFF);

                // ── gold ← int32 ──────────────────────
                gold = ((saveData[Layout.goldOffset] & 0xFF) << 24)
                       | ((saveData[Layout.goldOffset + 1] & 0xFF) << 16)
                       | ((saveData[Layout.goldOffset + 2] & 0xFF) << 8)
                       | (saveData[Layout.goldOffset + 3] & 0xFF);

                // ── goldSpent ← int32 ─────────────────
                goldSpent = ((saveData[Layout.goldSpentOffset] & 0xFF) << 24)
                       | ((saveData[Layout.goldSpentOffset + 1] & 0xFF) << 16)
                       | ((saveData[Layout.goldSpentOffset + 2] & 0xFF) << 8)
                       | (saveData[Layout.goldSpentOffset + 3] & 0xFF);

                completionPercent = ((saveData[Layout.completionOffset] & 0xFF) << 24)
                       | ((saveData[Layout.completionOffset + 1] & 0xFF) << 16)
                       | ((saveData[Layout.completionOffset + 2] & 0xFF) << 8)
                       | (saveData[Layout.completionOffset + 3] & 0xFF);

                // ── buttons[0..5] ← bytes at Layout.buttonsOffset ─────────────────
                System.arraycopy(saveData, Layout.buttonsOffset, buttons, 0, 6);
            }
            return true;
        }

        // No valid save — reset everything and create a fresh record
        resetSave();
        // If a record of the wrong size exists, saveGame overwrites record 1; if none exists, it
        // adds one. Either way the stored data is the state resetSave just set.
        saveGame();
        return false;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    // ── Reset to factory defaults ──────────────────────────────────────
    // Puts all saved progress back to its default state.
    private static void resetSave() {
        int ch;

        for (ch = 0; ch < buildingSlots.length; ch++) {
            for (int type = 0; type < buildingSlots[ch].length; type++) {
                buildingSlots[ch][type] = -1;
                // bestScores is walked with buildingSlots' dimensions, so it needs at least as
                // many rows, each at least as long.
                bestScores[ch][type]    = -1;
            }
        }

        // Initialise carStates from column 6 of carData
        for (ch = 0; ch < carStates.length; ch++) {
            // carData needs at least carStates.length rows, each with 7 or more columns. Each
            // value is cut to a byte.
            carStates[ch] = (byte) carData[ch][6];
        }

        // Clear all level map entries
        for (ch = 0; ch < trackStates.length; ch++) {
            for (int track = 0; track < trackStates[ch].length; track++) {
                trackStates[ch][track] = 0;
            }
        }

        // First row and first column get 2, everything else 0
        for (ch = 0; ch < partStates.length; ch++) {
            for (int slotIdx = 0; slotIdx < partStates[ch].length; slotIdx++) {
                if (ch != 0 && slotIdx != 0) {
                    partStates[ch][slotIdx] = 0;
                } else {
                    partStates[ch][slotIdx] = 2;
                }
            }
        }

        // This is set after the clearing loop above, which would otherwise zero it.
        trackStates[0][0] = 1;
        allowMore       = true;
    }

    // ── Crash sequence start ───────────────────────────────────────────
    static void startCrash() {
        // Only start once
        if (!crashActive) {
            // While crashActive stays true, later calls do nothing.
            cameraOffsetX = player.lateral;
            crashActive      = true;

            crashTimer = 14336;

            Actor.resetAll();

            player.state = 1;

            setScreen(51);
        }
    }

    // ── Bonus / collectible reward ─────────────────────────────────────
    // prizeIdx   = index into prizeValues[] — value of this reward
    // boost      = amount added to boostBar (capped later by the caller)
    // charge     = charge added to chargeGauge, scaled by chargeScale
    // scoreIdx   = scores[] index that receives the value
    // incStat    = scores[] index to increment (-1 = none)
    // takeFromBonus = in mode 4, subtract the value from the bonus instead of adding it
    // showFloat  = add the value to chargeTime and start the bonus display
    private static void applyBonus(boolean takeFromBonus, int prizeIdx, int boost, int charge, int scoreIdx, int incStat, boolean showFloat) {
        int value = GameCanvas.prizeValues[prizeIdx]; // value of this reward

        // ── Coins ────────────────────────────────────────────────────
        boostBar += boost;

        // ── Charge, scaled by the item count and clamped to 4096 ──────
        if ((chargeGauge += charge * chargeScale >> 12) > 4096) {
            chargeGauge = 4096;
        }
        dirtyFlags |= 0x80000;

        // Modes 4, 3, 2, 6 and 8 do not set flag 4
        if (gameMode != 4 && gameMode != 3 && gameMode != 2
                && gameMode != 6 && gameMode != 8) {
            dirtyFlags |= 4;
        }

        // ── Mode 4: the reward is taken from the bonus ────────
        if (gameMode == 4 && takeFromBonus) {
            // Cap at current bonus so it doesn't go negative
            if (value > bonus) {
                value = bonus;
            }
            bonus       -= value;
            dirtyFlags  |= 0x40;

            scores[scoreIdx] -= value;

            if (incStat >= 0) {
                scores[incStat]++;
                return;
            }
        } else {
            if (showFloat) {
                chargeTime += value;
                bonusCount++;
                bonusFade = 8192;
            } else {
                dirtyFlags |= 0x40;
            }

            // Outside mode 4 the reward is always added, whatever takeFromBonus says.
            bonus += value;

            scores[scoreIdx] += value;

            if (incStat >= 0) {
                scores[incStat]++;
            }
        }
    }

    // ── Floating "+N" text ─────────────────────────────────────
    // Draws the most recent reward value as text rising above (cx, cy) while its timer runs.
    static void drawFloatingBonus(int cx, int cy) {
        for (int fi = 0; fi < 1; fi++) {  // only slot 0 ever used
            if (floatTimer[fi] > 0) {
                // rise = 0 at start, 30 pixels when the timer runs out
                int rise = (4096 - floatTimer[fi]) * 30 / 4096;
                fonts[2].palette = 0;
                drawString("+" + prizeValues[floatValue[fi]],
                         2, cx, cy - rise, 17);
                floatTimer[fi] -= frameDelta;
            }
        }
    }

    // ── In-race event trigger by event kind ─────────────────────────────
    static void triggerEvent(int eventId) {
        switch (eventId) {

            case 0:
                applyBonus(false, 2, 2, 10, 5, 6, false);
                break;

            case 1:
                applyBonus(false, 3, 3, 20, 7, 8, false);
                break;

            case 2:
                applyBonus(true, 1, 2, 25, 13, -1, false);
                break;

            case 3:
                if (player.speed > 227555) {
                    applyBonus(false, 3, 3, 512, 11, 12, false);
                }
                break;

            case 4:
                applyBonus(false, 3, 1, 16, 9, 10, false);
                break;

            // The reward grows with the player's speed between 170666 and 341333
            case 5:
                if (gameMode != 4 && player.speed > 170666) {

                    int progress;
                    if (player.speed >= 341333) {
                        progress = 4096;
                    } else {
                        // Linear interpolation between 170666 (0) and 341333 (4096)
                        progress = ((player.speed - 170666) << 12) / 170667;
                    }

                    // Example: speed 256000 gives progress 2048. That makes stageSlot 4 + 3 =
                    // 7, boost 2 + 4 = 6 and charge 512 + 256 = 768. stageSlot ranges from 4 to
                    // 10.
                    stageSlot = 4 + (Math.min(Math.max(progress, 0), 4096) * 6 >> 12);
                    applyBonus(true, stageSlot, 2 + (Math.min(Math.max(progress, 0), 4096) << 3 >> 12), 512 + (Math.min(Math.max(progress, 0), 4096) << 9 >> 12), 13, -1, false);
                    animating = true;
                    phase  = 0;
                    fadeLevel  = 16384;
                    setScreen(52);
                }
                break;

            case 6:
                applyBonus(true, 4, 2, 85, 3, 4, false);
                break;

            case 7:
            case 12:
                applyBonus(true, 3, 5, 51, 3, 4, false);
                break;

            case 8:
            case 10:
            case 14:
                // Events 8 and 10 pass true and event 14 passes false. The flag only changes
                // anything in mode 4.
                applyBonus(eventId != 14, 5, 5, 256, 3, 4, true);
                break;

            case 11:
                applyBonus(true, 5, 5, 256, 3, 4, true);
                break;

            case 13:
                applyBonus(true, 5, 5, 256, 3, 4, true);
                break;

            case 15:
                // Returning here also skips the coin cap and the timer below.
                if (player.place >= 2) {
                    return;
                }

                // Example: a result of 5 becomes 5 * 1024 / 100 = 51.
                tierValue = segmentCount - player.elapsed + timeLimit;
                tierValue <<= 10;
                tierValue /= 100;
                break;

            case 20:
                bonusActive = true;
            // Event 20 falls through to here, so it sets bonusActive and then gets event 16's
            // reward.
            case 16:
                applyBonus(false, 8, 15, 1536, 1, 2, true);
                break;

            case 17:
                applyBonus(true, 9, 20, 2048, 1, 2, true);
                break;

            case 18:
                applyBonus(false, 9, 20, 1536, 1, 2, true);
                break;

            case 19:
                applyBonus(true, 8, 15, 768, 1, 2, true);
                break;

            default:
                break;
        }

        // ── Post-reward cap enforcement ───────────────────────────────
        if (boostBar > 250) {
            // boostBar is capped only here, so it can exceed 250 between applyBonus and this
            // point.
            boostBar = 250;
        }
        if (chargeGauge > 4096) {
            chargeGauge = 4096;
        }

        // Start (or restart) the 16384-tick timer unless one with a higher
        // bannerTextId value is still running; modes 3, 2 and 6 skip this
        if (hudTimer <= 0
                || eventId + 115 >= bannerTextId) {
            if (gameMode == 3 || gameMode == 2 || gameMode == 6) {
                return;
            }
            // If the timer was already running, flag the change
            if (hudTimer > 0) {
                dirtyFlags |= 0x80;
            }
            dirtyFlags  |= 1;
            // An equal id restarts the timer, since the test is >=. A lower id cannot restart it
            // while it runs.
            bannerTextId  = eventId + 115;
            hudTimer  = 16384;
        }
    }

    // ── Brake timer start ────────────────────────────────────
    static void startBrakeTimer() {
        brakeTime  = 12288;
        braking = true;
    }

    private static boolean[] spriteLoadFlags;
    private static short[][] fontMetrics;
    private static Image bannerImage;
    static int cursorY;
    static int itemCount;
    private static short[] fontCharMap;
    static int[][][] eventParams;
    static short[][] shapeEdgesA;
    static short[][] shapeEdgesB;
    static int boxWidth;
    static byte[] tileCounts;
    private static int[] itemIds;
    private static String resourcePath;
    private static int[] spriteCounters;
    private static int[] scoreTotals;
    private static int[] slotIconFrames;
    private static Sprite backgroundSprite;
    private static Sprite[] worldSprites;
    private static byte[][] worldImageData;
    private static int[][] layerMasks;
    private static byte[] layerVisible;
    private static short[][] layerPositions;
    static int[] itemIds4;
    static int[] itemIds3;
    private static byte[][][] trackShapes;
    private static int[] carBodySprites;
    private static int hintIndex;
    private static int[] commandBuffer;
    private static byte commandCount;

    static void handleActorEvent(Actor actor, int type) {
        // Outside mode 4, type 0 ignores kinds other than 1 and 3. In every mode, the other types
        // ignore kinds other than 1 to 3.
        if (type == 0) {
            if (gameMode == 4) {
                if (actor.kind == 3) {
                    triggerEvent(17);
                } else if (actor.variant == 0) {
                    triggerEvent(20);
                } else {
                    triggerEvent(19);
                }
            } else {
                if (gameMode == 1) {
                    // In mode 1, every type 0 event sets dirty bit 16, and passing kind 1 counts
                    // one more of the cars to collect.
                    if (actor.kind == 1) {
                        collected++;
                    }
                    dirtyFlags |= 16;
                }
                if (actor.kind == 3) {
                    triggerEvent(17);
                } else if (actor.kind == 1) {
                    triggerEvent(16);
                }
            }
        } else if (actor.kind == 2) {
            if (gameMode == 4) {
                triggerEvent(12);
            } else {
                triggerEvent(7);
            }
        } else if (actor.kind == 1) {
            if (gameMode == 4) {
                if (actor.variant == 0) {
                    triggerEvent(14);
                } else {
                    triggerEvent(13);
                }
            } else if (type == 3) {
                if (player.level > 1) {
                    triggerEvent(9);
                } else {
                    triggerEvent(8);
                }
            } else {
                triggerEvent(10);
            }
        } else if (actor.kind == 3) {
            triggerEvent(11);
        }
    }

    /**
     * Reads one record of resource /6 into actor and returns its first byte.
     */
    private static int loadCarRecord(int entry, Actor actor) {
        int index = -1;
        try {
            GameUtil.openPack("/6");
            GameUtil.openEntry(entry);
            actor.reset(0, 0, 0, 0);
            index = GameUtil.readByte();
            actor.active = GameUtil.readByte() != 0;
            actor.size = GameUtil.readShort() << 12;
            actor.speed = GameUtil.shift(GameUtil.readShort(), 8);
            // Shorts become 12-bit fixed point scaled by 10/36; e.g. 36 gives (36 << 12) * 10 / 36
            // = 40960, which is 10.0.
            actor.limits[0] = ((GameUtil.readShort() << 12) * 10) / 36;
            actor.limits[1] = ((GameUtil.readShort() << 12) * 10) / 36;
            actor.limits[2] = ((GameUtil.readShort() << 12) * 10) / 36;
            actor.limits[3] = ((GameUtil.readShort() << 12) * 10) / 36;
            int count = GameUtil.readByte();
            actor.gearSpeeds = new int[(count + 1)];
            actor.gearSpeeds[0] = 0;
            for (int i = 0; i < count; i++) {
                actor.gearSpeeds[i + 1] = ((GameUtil.readShort() << 12) * 10) / 36;
            }
            actor.stats = new short[12];
            // A byte b becomes b / 100 in 12-bit fixed point; e.g. 50 gives (500 << 12) / 1000 =
            // 2048, which is 0.5.
            actor.stats[0] = (short) (((GameUtil.readByte() * 10) << 12) / 1000);
            actor.stats[1] = (short) (((GameUtil.readByte() * 10) << 12) / 1000);
            actor.stats[2] = (short) (GameUtil.readByte() * 100);
            actor.energy = actor.stats[2];
            actor.stats[4] = (short) GameUtil.readByte();
            actor.stats[5] = (short) GameUtil.readByte();
            actor.stats[6] = (short) GameUtil.readByte();
            actor.stats[7] = (short) GameUtil.readByte();
            actor.stats[8] = (short) GameUtil.readByte();
            actor.stats[9] = (short) (GameUtil.readByte() * 10);
            actor.stats[10] = (short) GameUtil.readByte();
            actor.stats[11] = (short) GameUtil.readByte();
            // Only kind 0 replaces the shared tables, which all actors see; other kinds skip the
            // same bytes so style is still read from the right offset.
            if (actor.kind == 0) {
                Actor.sharedData = new byte[6][];
                for (int i2 = 0; i2 < 6; i2++) {
                    int len = GameUtil.readByte();
                    Actor.sharedData[i2] = new byte[(len * 3)];
                    if (len > 0) {
                        GameUtil.read(Actor.sharedData[i2], 0, len * 3);
                    }
                }
            } else {
                for (int i3 = 0; i3 < 6; i3++) {
                    GameUtil.skip(GameUtil.readByte() * 3);
                }
            }
            actor.variantCount = (byte) GameUtil.readByte();
        } catch (Exception e) {
        }
        return index;
    }

    private static void initTables() {
        fontCharMap = new short[560];
        fontMetrics = new short[3][4];
        try {
            int n = charCodes.length;
            for (int i = 0; i < fontCharMap.length; i++) {
                fontCharMap[i] = 0;
            }
            for (int i2 = 0; i2 < n; i2++) {
                // Maps each character code to its position in charCodes, so every code must be
                // below 560. Positions pass through a byte cast, so those above 127 turn negative.
                fontCharMap[charCodes[i2]] = (byte) i2;
            }
            for (int i3 = 0; i3 < 3; i3++) {
                // No open happens here, so the reads come from whichever resource is currently
                // open, four shorts per font.
                GameUtil.openEntry(i3 + 1);
                for (int j = 0; j < 4; j++) {
                    fontMetrics[i3][j] = (short) GameUtil.readShort();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void loadFont(int resourceIdx, int fontIdx) {
        fonts[fontIdx] = new Sprite();
        fonts[fontIdx].load(GameUtil.loadData(resourceIdx), 0, 0, -1);
        // All fonts share one charMap; fontIdx must be 0 to 2 since fontMetrics has three rows.
        fonts[fontIdx].charMap = fontCharMap;
        fonts[fontIdx].metrics = fontMetrics[fontIdx];
    }

    private static void releaseFontFrames() {
        // Clears every frame entry so the images can be collected even while fonts[1] itself stays
        // referenced; the Sprite object is kept.
        Sprite sp = fonts[1];
        if (sp != null) {
            if (sp.frames != null) {
                for (int i = 0; i < sp.frameCount; i++) {
                    if (sp.frames[i] != null) {
                        for (int j = 0; j < sp.frames[i].length; j++) {
                            sp.frames[i][j] = null;
                        }
                        sp.frames[i] = null;
                    }
                }
            }
            sp.releaseData();
        }
    }

    private static void preloadSprites(boolean flag) {
        for (int i = 0; i < shapeEdgesA.length; i++) {
            if (shapeEdgesA[i] != null) {
                short spriteIdx = shapeEdgesA[i][0];
                short frame = shapeEdgesA[i][1];
                // Without flag, only the needed sprite slots are marked in spriteLoadFlags and nothing
                // loads.
                if (flag) {
                    cacheSprite(i + 10, spriteIdx, frame, -1, -1, spriteIdx == 15 ? 1 : 4);
                } else {
                    spriteLoadFlags[spriteIdx] = true;
                }
                short spriteIdxB;
                if (shapeEdgesB[i] != null && (spriteIdxB = shapeEdgesB[i][0]) >= 0 && !flag) {
                    spriteLoadFlags[spriteIdxB] = true;
                }
            }
        }
        if (flag) {
            for (int i2 = 0; i2 < shapeEdgesA.length; i2++) {
                if (shapeEdgesA[i2] != null) {
                    short spriteIdx2 = shapeEdgesA[i2][0];
                    sprites[spriteIdx2] = null;
                }
                if (shapeEdgesB[i2] != null) {
                    // In the caching pass, the sprite named by shapeEdgesB must already be loaded and
                    // shapeEdgesB must be at least as long as shapeEdgesA. Its frame 0 is decoded once,
                    // then the raw data is dropped.
                    Sprite sprite = sprites[shapeEdgesB[i2][0]];
                    if (sprite.data != null) {
                        sprite.loadFrame(0, 0, -1, -1);
                        sprite.releaseData();
                    }
                }
            }
        }
        System.gc();
    }

    // Blends two RGB colours channel by channel; alpha runs from 0 (co2) to 256 (co1).
    private static int blendColor(int co1, int co2, int alpha) {
        int mask = 16711680;
        int result = -16777216;
        if (alpha <= 0) {
            return co2;
        }
        if (alpha >= 256) {
            return co1;
        }
        while (mask > 0) {
            // Products on the top channel can pass Integer.MAX_VALUE, but the wrap only touches
            // bits the mask drops. The result is always opaque, e.g. co1 0xFF0000, co2 0x0000FF,
            // alpha 128 gives 0xFF7F007F.
            result |= mask & ((((co1 & mask) * alpha) + ((co2 & mask) * (256 - alpha))) >> 8);
            mask >>= 8;
        }
        return result;
    }

    private static Sprite loadSprite(int resourceIdx, boolean flag, int firstModule, int palette) {
        Sprite sp = new Sprite();
        sp.load(GameUtil.loadData(resourceIdx), 0, firstModule, -1);
        // With flag, every frame is decoded now and the raw data released; otherwise the data
        // stays for later loadFrame calls.
        if (flag) {
            for (int i = 0; i < sp.frameCount; i++) {
                sp.loadFrame(i, firstModule, -1, -1);
            }
            sp.releaseData();
        }
        return sp;
    }

    private static void loadSpriteSlot(int spriteIdx, boolean flag) {
        sprites[spriteIdx] = loadSprite(spriteIdx, flag, 0, -1);
    }

    // Runs one loading step per call; returns true once every step is done.
    private static boolean runLoadStep() {
        System.gc();
        // Steps not listed here only advance fadeStep. A case that decrements fadeStep cancels the
        // increment at the bottom, so the same step runs again on the next call; cases 4, 16, 17
        // and 21 walk stepIndex across the slots this way. Step 39 returns before the increment,
        // so every later call keeps returning true.
        switch (fadeStep) {
            case 1:
                GameUtil.openPack("/3");
                GameUtil.loadTexts(0, selectedLanguage);
                GameUtil.closePack();
                break;
            case 3:
                saveGame();
                if (bufferImage == null) {
                    // Created once and reused by later loads; releaseResources drops it so the
                    // next load recreates it.
                    bufferImage = Image.createImage(240, 320);
                    bufferGraphics = bufferImage.getGraphics();
                }
                layerMasks = new int[slotCount][8];
                choices = new int[slotCount][];
                layerVisible = new byte[slotCount];
                layerPositions = new short[slotCount][6];
                loadout = new byte[8];
                spriteCounters = new int[5];
                carBodySprites = new int[slotCount];
                GameUtil.openPack("/6");
                stepIndex = 0;
                break;
            case 4:
                if (stepIndex < slotCount) {
                    int i = stepIndex;
                    GameUtil.openEntry(carData[i][0]);
                    carBodySprites[i] = GameUtil.readByte();
                    GameUtil.skip(13);
                    // These skips follow the record layout loadCarRecord reads: 13 bytes for the
                    // active flag and six shorts, then the step shorts plus its 11 stat bytes,
                    // then six groups of three-byte entries.
                    GameUtil.skip(GameUtil.readByte() * 2 + 11);
                    for (int j = 0; j < 6; j++) {
                        GameUtil.skip(GameUtil.readByte() * 3);
                    }
                    int nc = GameUtil.readByte();
                    choices[i] = new int[nc];
                    for (int k = 0; k < nc; k++) {
                        // Packs the three bytes into an opaque 0xFFRRGGBB colour.
                        choices[i][k] = -16777216 | (GameUtil.readByte() << 16) | ((GameUtil.readByte() & 255) << 8) | (GameUtil.readByte() & 255);
                    }
                    layerVisible[i] = (byte) GameUtil.readByte();
                    layerPositions[i][0] = (short) GameUtil.readShort();
                    layerPositions[i][1] = (short) GameUtil.readShort();
                    layerPositions[i][2] = (short) GameUtil.readByte();
                    layerPositions[i][3] = (short) GameUtil.readByte();
                    int ng = GameUtil.readByte();
                    for (int k2 = 0; k2 < ng; k2++) {
                        int na = GameUtil.readByte();
                        layerMasks[i][na] = GameUtil.readShort();
                    }
                    for (int k3 = 0; k3 < 8; k3++) {
                        layerMasks[i][k3] = layerMasks[i][k3] | 1;
                    }
                    // Overwrites slot 0 with one bit per colour read above, e.g. nc = 3 gives
                    // 0b111; the loop before only guarantees bit 0 in the other slots.
                    layerMasks[i][0] = (1 << nc) - 1;
                    fadeStep--;
                    stepIndex++;
                    break;
                } else {
                    GameUtil.closePack();
                    break;
                }
            case 5:
                GameUtil.openPack("/4");
                break;
            case 6:
                // Decoded once and kept across loads; releaseResources does not clear it.
                if (backgroundSprite == null) {
                    backgroundSprite = new Sprite();
                    backgroundSprite = loadSprite(17, false, 0, -1);
                    backgroundSprite.loadFrame(0, 0, -1, -1);
                    backgroundSprite.releaseData();
                }
                beginBufferDraw();
                backgroundSprite.drawFrame(screenGraphics, 0, 120, 120, 0);
                endBufferDraw();
                System.gc();
                break;
            case 8:
                worldImageData = new byte[4][];
                for (int i2 = 0; i2 < 4; i2++) {
                    // Odd resources 1, 3, 5 and 7 are kept as raw data, while the even ones 2, 4,
                    // 6 and 8 become the layers below.
                    worldImageData[i2] = GameUtil.loadData((i2 << 1) + 1);
                }
                bannerImage = Image.createImage(worldImageData[0], 0, worldImageData[0].length);
                worldSprites = new Sprite[4];
                for (int k4 = 0; k4 < 4; k4++) {
                    worldSprites[k4] = loadSprite((k4 << 1) + 2, false, 0, -1);
                }
                GameUtil.closePack();
                break;
            case 9:
                GameUtil.openPack("/5");
                break;
            case 10:
                fonts[0] = null;
                System.gc();
                loadFont(0, 0);
                break;
            case 12:
                fonts[1] = null;
                System.gc();
                loadFont(1, 1);
                fonts[1].loadFrame(0, 0, -1, -1);
                fonts[1].loadFrame(2, 0, -1, -1);
                fonts[1].loadFrame(1, 0, -1, -1);
                fonts[1].releaseData();
                break;
            case 13:
                loadFont(2, 2);
                break;
            case 14:
                stepIndex = 0;
                sprites[7] = loadSprite(7, false, -1, -1);
                break;
            case 16:
                if (stepIndex < slotCount) {
                    if (layerVisible[stepIndex] != -1) {
                        loadSpriteSlot(layerVisible[stepIndex], false);
                    }
                    fadeStep--;
                    stepIndex++;
                    break;
                } else {
                    stepIndex = 0;
                    break;
                }
            case 17:
                // A negative stepIndex makes this step repeat, counting up to 0; from 0 or above
                // it resets to 0 and moves on.
                if (stepIndex >= 0) {
                    stepIndex = 0;
                    break;
                } else {
                    stepIndex++;
                    fadeStep--;
                    break;
                }
            case 19:
                loadSpriteSlot(29, true);
                break;
            case 20:
                loadSpriteSlot(30, true);
                loadSpriteSlot(31, false);
                break;
            case 21:
                if (stepIndex < slotCount) {
                    loadSpriteSlot(carData[stepIndex][2], false);
                    stepIndex++;
                    fadeStep--;
                    break;
                } else {
                    int button = buttons[0];
                    // Once the slots are done, the first button's image is loaded as well.
                    ensureFrameLoaded(button, carLoadouts[button][0]);
                    stepIndex = 0;
                    break;
                }
            case 23:
                loadSpriteSlot(38, true);
                break;
            case 24:
                loadSpriteSlot(39, false);
                break;
            case 25:
                loadSpriteSlot(40, true);
                GameUtil.closePack();
                break;
            case 31:
                GameUtil.openPack("/1");
                GameUtil.openEntry(4);
                scale = new byte[5];
                // Entry 0 stays 0; only entries 1 to 4 come from the file.
                for (int i = 1; i < 5; i++) {
                    scale[i] = (byte) GameUtil.readByte();
                }
                itemIds = new int[8];
                slotIconFrames = new int[8];
                tileCounts = new byte[8];
                itemTable = new int[8][];
                tileFlags = new byte[8][];
                levelGoals = new byte[8][][];
                for (int i2 = 0; i2 < 8; i2++) {
                    itemIds[i2] = GameUtil.readShort();
                    slotIconFrames[i2] = GameUtil.readByte();
                    tileCounts[i2] = (byte) GameUtil.readByte();
                    itemTable[i2] = new int[tileCounts[i2]];
                    levelGoals[i2] = new byte[tileCounts[i2]][5];
                    tileFlags[i2] = new byte[tileCounts[i2]];
                    // Entry 0 reads only an id and keeps zero flags and goals; a tile count of 0
                    // makes this index throw.
                    itemTable[i2][0] = GameUtil.readShort();
                    for (int j2 = 1; j2 < tileCounts[i2]; j2++) {
                        int idAndSigns = GameUtil.readShort();
                        itemTable[i2][j2] = idAndSigns & 4095;
                        tileFlags[i2][j2] = (byte) GameUtil.readByte();
                        levelGoals[i2][j2][0] = (byte) GameUtil.readByte();
                        // The top four bits of the first short are sign flags for the four goal
                        // nibbles, and the low 12 bits are the item id. E.g. idAndSigns 0x2ABC and
                        // goalNibbles 0x0431 store id 0xABC and goals 1, -3, 4, 0.
                        int sgn = idAndSigns >> 12;
                        int goalNibbles = GameUtil.readShort();
                        for (int k = 1; k < 5; k++) {
                            levelGoals[i2][j2][k] = (byte) ((goalNibbles >> ((k - 1) << 2)) & 15);
                            if (((sgn >> (k - 1)) & 1) != 0) {
                                levelGoals[i2][j2][k] = (byte) (-levelGoals[i2][j2][k]);
                            }
                        }
                    }
                }
                scoreTotals = new int[5];
                for (int k2 = 1; k2 < 5; k2++) {
                    for (int l = 0; l < 8; l++) {
                        // Row 0 is never read, so each maximum starts at 0 and negative goals
                        // never lower a total.
                        byte maxG = levelGoals[l][0][k2];
                        for (int m = 1; m < tileCounts[l]; m++) {
                            if (maxG < levelGoals[l][m][k2]) {
                                maxG = levelGoals[l][m][k2];
                            }
                        }
                        scoreTotals[k2] = scoreTotals[k2] + maxG;
                    }
                }
                byte maxN = 0;
                for (int ii = 0; ii < 8; ii++) {
                    if (maxN < tileCounts[ii]) {
                        maxN = tileCounts[ii];
                    }
                }
                int maxLen = Math.max(maxN, slotCount);
                int maxLen2 = Math.max(maxLen, teamCount);
                commandCount = 0;
                // Holds as many entries as the longest of the tile lists, the slots, the
                // buildings, and never fewer than 8.
                commandBuffer = new int[Math.max(maxLen2, 8)];
                GameUtil.closePack();
                break;
            case 32:
                trackShapes = new byte[teamCount][][];
                eventParams = new int[teamCount][][];
                GameUtil.openPack("/2");
                for (int ii2 = 0; ii2 < teamCount; ii2++) {
                    GameUtil.openEntry(teamData[ii2][0]);
                    int nb = GameUtil.readByte();
                    trackShapes[ii2] = new byte[nb][32];
                    eventParams[ii2] = new int[nb][10];
                    for (int j3 = 0; j3 < nb; j3++) {
                        eventParams[ii2][j3][0] = GameUtil.readByte();
                        eventParams[ii2][j3][6] = GameUtil.readShort();
                        eventParams[ii2][j3][7] = GameUtil.readShort();
                        eventParams[ii2][j3][8] = GameUtil.readShort();
                        eventParams[ii2][j3][1] = GameUtil.readByte();
                        eventParams[ii2][j3][9] = GameUtil.readByte();
                        eventParams[ii2][j3][2] = GameUtil.readByte();
                        eventParams[ii2][j3][3] = GameUtil.readShort();
                        eventParams[ii2][j3][4] = GameUtil.readByte();
                        eventParams[ii2][j3][5] = GameUtil.readByte();
                        GameUtil.read(trackShapes[ii2][j3], 0, 32);
                        // Skips two variable blocks: a byte count of five-byte entries, then a
                        // short count of two-byte entries.
                        GameUtil.skip(GameUtil.readByte() * 5);
                        GameUtil.skip(GameUtil.readShort() << 1);
                        // For types 3, 2 and 8, fields 6 to 8 are kept multiplied by 1000; other
                        // types keep the raw shorts.
                        if (eventParams[ii2][j3][0] == 3 || eventParams[ii2][j3][0] == 2 || eventParams[ii2][j3][0] == 8) {
                            eventParams[ii2][j3][6] = eventParams[ii2][j3][6] * 1000;
                            eventParams[ii2][j3][7] = eventParams[ii2][j3][7] * 1000;
                            eventParams[ii2][j3][8] = eventParams[ii2][j3][8] * 1000;
                        }
                    }
                }
                GameUtil.closePack();
                break;
            case 33:
                GameUtil.openPack("/7");
                SoundPlayer.loadSound("/7", 0);
                SoundPlayer.loadSound("/7", 1);
                SoundPlayer.loadSound("/7", 7);
                SoundPlayer.loadSound("/7", 8);
                GameUtil.closePack();
                break;
            case 34:
                if (returnScreen == 36) {
                    SoundPlayer.setTrack(bonusMode ? 1 : 7, 0);
                } else {
                    SoundPlayer.setTrack(0, 0);
                }
                applySoundSetting();
                break;
            case 37:
                updateLevel();
                break;
            case 39:
                return true;
        }
        fadeStep++;
        return false;
    }

    private static void releaseResources() {
        bufferImage = null;
        bufferGraphics = null;
        // Clears slots 0 to 40, so sprites needs at least 41 entries.
        for (int i = 0; i < 41; i++) {
            sprites[i] = null;
        }
        SoundPlayer.stop(0);
        SoundPlayer.releaseSounds(0);
        SoundPlayer.releaseSound(0);
        SoundPlayer.releaseSound(1);
        SoundPlayer.releaseSound(8);
        scale = null;
        itemIds = null;
        slotIconFrames = null;
        tileCounts = null;
        itemTable = null;
        tileFlags = null;
        levelGoals = null;
        spriteCounters = null;
        layerMasks = null;
        loadout = null;
        trackShapes = null;
        eventParams = null;
        carBodySprites = null;
        // fonts[1] keeps its Sprite object but loses its frames, while fonts[0], fonts[2] and
        // backgroundSprite stay loaded.
        releaseFontFrames();
        GameUtil.reset();
        // worldSprites and worldImageData are still null if loading never reached step 8.
        if (worldSprites != null) {
            for (int i2 = 0; i2 < worldSprites.length; i2++) {
                worldSprites[i2].releaseData();
                worldSprites[i2] = null;
            }
            worldSprites = null;
        }
        if (worldImageData != null) {
            for (int i3 = 0; i3 < worldImageData.length; i3++) {
                worldImageData[i3] = null;
            }
            worldImageData = null;
        }
        bannerImage = null;
        resourcePath = null;
    }

    static Sprite carSprite;
    private static Sprite controlSprite;
    private static int[] cache;
    private static int[] frameBuffer;
    private static Image[] frameImages;
    private static Sprite backSprite;
    private static int startY;
    private static int startYOffset;
    private static int scrollSpeed;
    private static int mapBorder;
    private static int bgColorTop;
    private static int bgColorBottom;
    private static int accentColor;
    private static int fillPalette;
    private static int paletteBase;
    private static int fogStart;
    private static Image[][] roadStrips;
    static int roadHalfWidth;
    static int sceneDepth;
    private static int highlightColor;
    private static int fillColor;
    private static int footerColor;
    private static int tintColor;
    private static short[] stripLaneWidths;
    static int sectionSize;
    static int sectionBase;
    static int activeSectionCount;
    static int sectionMask;
    static int[] curvature;
    static int[] segmentSlopes;
    static byte[] segmentLaneCuts;
    private static int transparentIndex;
    static boolean useAltPalette;
    static int altPaletteIndex;
    private static int groupCount;
    private static byte[] groupSizes;
    private static short[][][] groupShapes;
    static short[][] groupPoints;
    private static int hitCount;
    private static int[] barrierWidths;
    private static int[][] barrierColors;
    private static byte[] barrierFlags;
    static int[] shapeOffsetX;
    static int[] shapeOffsetY;
    private static int markerCount;
    static byte[] byteTableA;
    static short[] spriteOffsets;
    static short[] cellStates;
    static byte[] segmentFlags;
    static int[] bandIndex;
    static int[] bandX;
    static int[] bandY;
    static int[] bandZ;
    static int[] bandStepX;
    static int[] bandStepY;
    static int[] bandStepZ;
    static int[] bandScale;
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] bandCount;
    private static Actor[][] bandSprites;
    private static short[] bucketCount;
    private static Actor[][] buttonSprites;
    private static int[] bandScreenX;
    private static int[] bandScreenY;
    private static int[] bandScreenWidth;
    private static int extraCount;
    private static int[] extraColors;
    private static short[] extraX;
    private static short[] extraY;
    private static int[] cameraDistances;
    private static int[] cameraHeights;
    private static int[] cameraZs;
    private static int playerLayerIndex;
    static Actor rival;
    static Actor guard;
    static Actor cursor;
    static Actor marker;
    static Actor[] actors;
    private static boolean showTargetTime;
    private static int saveSlotA;
    private static int saveSlotB;
    private static int[][] recordTable;

    // Runs one step of level loading; returns true once every step is done.
    private static boolean runRaceLoadStep()
    {
        // Collects garbage before every step so that each load starts with as much free heap as
        // possible.
        System.gc();
        switch(fadeStep) {
            case 1:
            {
                saveGame();
                int cellId;
                // Cell 21 swaps in character 5 with variant 2. The earlier values are kept in
                // saveSlotA and saveSlotB.
                if((cellId = getCellId(GameCanvas.buttons[1], GameCanvas.buttons[2])) == 21) {
                    saveSlotA = GameCanvas.buttons[0];
                    saveSlotB = GameCanvas.carLoadouts[GameCanvas.buttons[0]][0];
                    GameCanvas.buttons[0] = 5;
                    GameCanvas.carLoadouts[GameCanvas.buttons[0]][0] = 2;
                }
                showTargetTime = GameCanvas.gameMode == 3 && (cellId == 9 || cellId == 19);
                GameCanvas.spriteLoadFlags = new boolean[41];
                GameUtil.openPack("/3");
                GameUtil.loadTexts(2, selectedLanguage);
                GameCanvas.recordTable = new int[10][3];
                break;
            }

            case 2:
                GameUtil.openPack("/7");
                SoundPlayer.loadSound("/7", 2 + GameCanvas.buttons[5]);
                SoundPlayer.loadSound("/7", 6);
                SoundPlayer.loadSound("/7", 7);
                SoundPlayer.loadSound("/7", 8);
                SoundPlayer.setTrack(2 + GameCanvas.buttons[5], 0);
                bandIndex = new int[8];
                GameCanvas.bandX = new int[9];
                GameCanvas.bandY = new int[9];
                GameCanvas.bandZ = new int[9];
                GameCanvas.bandStepX = new int[8];
                GameCanvas.bandStepY = new int[8];
                GameCanvas.bandStepZ = new int[8];
                GameCanvas.bandScale = new int[9];
                GameCanvas.clipBottom = new int[8];
                GameCanvas.clipLeft = new int[9];
                GameCanvas.clipWidth = new int[9];
                GameCanvas.bandCount = new short[8];
                bandSprites = new Actor[8][10];
                GameCanvas.bucketCount = new short[8];
                GameCanvas.buttonSprites = new Actor[8][10];
                GameCanvas.bandScreenX = new int[9];
                GameCanvas.bandScreenY = new int[9];
                GameCanvas.bandScreenWidth = new int[9];
                break;

            case 3:
            {
                int levelFile = teamData[GameCanvas.buttons[1]][0];
                byte track = GameCanvas.buttons[2];
                try {
                    GameUtil.openPack("/2");
                    GameUtil.openEntry(levelFile);
                    int trackCount = GameUtil.readByte();
                    int skipCount = 0;
                    // Walks every track record in file order, and only the selected track keeps
                    // its data. Each record is 7 bytes, a skip-count byte, 38 bytes, a byte n
                    // followed by n*5 bytes, and a short count followed by that many shorts.
                    // Skipped records must consume exactly the same number of bytes, or every
                    // later read is misaligned.
                    for(int t = 0; t < trackCount; t++) {
                        GameUtil.skip(7);
                        if(t == track) {
                            skipCount = GameUtil.readByte();
                        } else {
                            GameUtil.readByte();
                        }
                        GameUtil.skip(38);
                        GameUtil.skip(GameUtil.readByte() * 5);
                        int kindCount = GameUtil.readShort();
                        if(t == track) {
                            GameCanvas.cellStates = new short[kindCount];
                            for(int k = 0; k < kindCount; k++) {
                                GameCanvas.cellStates[k] = (short) GameUtil.readShort();
                            }
                        } else {
                            GameUtil.skip(kindCount << 1);
                        }
                    }

                    cache = new int[7];
                    cache[0] = GameUtil.readByte();
                    cache[1] = GameUtil.readByte();
                    startY = -30 + GameUtil.readByte();
                    startYOffset = 10 + GameUtil.readByte();
                    scrollSpeed = GameUtil.readByte();
                    mapBorder = GameUtil.readByte();
                    // Packs three stream bytes into an opaque ARGB colour, for example 0x12, 0x34,
                    // 0x56 giving 0xFF123456. The same packing is used for every colour read
                    // below.
                    bgColorTop = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    bgColorBottom = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    accentColor = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    fillPalette = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    paletteBase = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    fogStart = GameUtil.readShort();
                    cache[2] = GameUtil.readByte();
                    cache[3] = GameUtil.readByte();
                    cache[4] = GameUtil.readShort();
                    cache[5] = GameUtil.readShort();
                    cache[6] = GameUtil.readShort();
                    // The ground beside the road: even and odd segment colours and the colour it fades to.
                    groundColorEven = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    groundColorOdd = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    groundFogColor = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    roadHalfWidth = GameUtil.readShort();
                    sceneDepth = GameUtil.readShort();
                    highlightColor = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    fillColor = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    // high nibble: section count, low nibble: mask of active sections
                    byte packed = (byte) GameUtil.readByte();
                    // Only bits 4 to 6 are taken, so the count is 0 to 7. For example, packed 0x35
                    // gives 3 sections with mask 0101, which is 2 active sections.
                    GameCanvas.sectionCount = (byte) ((packed & 0x70) >> 4);
                    GameCanvas.sectionMask = (byte) (packed & 0xf);
                    // Sections evenly split twice the scene height and are centred on zero. For
                    // example, roadHalfWidth 120 with 3 sections gives size 80 and base -80, so the
                    // centres are -80, 0 and 80. A count of 0 divides by zero and ends step 3 in
                    // the catch.
                    GameCanvas.sectionSize = (roadHalfWidth << 1) / GameCanvas.sectionCount;
                    GameCanvas.sectionBase = -(GameCanvas.sectionSize * GameCanvas.sectionCount) / 2 + GameCanvas.sectionSize / 2;
                    GameCanvas.activeSectionCount = 0;
                    for(int k = 0; k < GameCanvas.sectionCount; k++) {
                        if((GameCanvas.sectionMask >> k & 1) == 1) {
                            GameCanvas.activeSectionCount++;
                        }
                    }
                    footerColor = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    tintColor = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    // A stored 255 means no transparent index and becomes -1.
                    if((GameCanvas.transparentIndex = GameUtil.readByte()) == 255)
                    {
                        GameCanvas.transparentIndex = -1;
                    }
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readShort();
                    GameUtil.readShort();
                    GameUtil.readShort();
                    // Side walls: even and odd segment colours.
                    GameCanvas.edgeColorEven = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    GameCanvas.edgeColorOdd = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    GameUtil.readShort();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    // Each extra entry is one colour and two shorts. With no entries the arrays
                    // are set to null, so nothing from an earlier level is left in them.
                    if((GameCanvas.extraCount = GameUtil.readByte()) != 0) {
                        extraColors = new int[GameCanvas.extraCount];
                        extraX = new short[GameCanvas.extraCount];
                        extraY = new short[GameCanvas.extraCount];
                        for(int k = 0; k < GameCanvas.extraCount; k++) {
                            extraColors[k] = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                            extraX[k] = (short) GameUtil.readShort();
                            extraY[k] = (short) GameUtil.readShort();
                        }
                    } else
                    {
                        extraColors = null;
                        extraX = null;
                        extraY = null;
                    }
                    int shapeCount;
                    if((shapeCount = GameUtil.readShort()) > 0) {
                        GameCanvas.shapeOffsetX = new int[shapeCount];
                        GameCanvas.shapeOffsetY = new int[shapeCount];
                        GameCanvas.shapeEdgesA = new short[shapeCount][];
                        GameCanvas.shapeEdgesB = new short[shapeCount][];
                        // Each shape is four edge-end bytes followed by two offset shorts. An edge
                        // array is only created when both of its ends are present; otherwise the
                        // slot stays null, and readers must check for that.
                        for(int k = 0; k < shapeCount; k++) {
                            // 255 marks an unused edge end
                            int startA = GameUtil.readByte();
                            if(startA == 255)
                            {
                                startA = -1;
                            }
                            int endA = GameUtil.readByte();
                            if(endA == 255)
                            {
                                endA = -1;
                            }
                            int startB = GameUtil.readByte();
                            if(startB == 255)
                            {
                                startB = -1;
                            }
                            int endB = GameUtil.readByte();
                            if(endB == 255)
                            {
                                endB = -1;
                            }
                            if(startA >= 0 && endA >= 0) {
                                GameCanvas.shapeEdgesA[k] = new short[2];
                                GameCanvas.shapeEdgesA[k][0] = (short) startA;
                                GameCanvas.shapeEdgesA[k][1] = (short) endA;
                            }
                            if(startB >= 0 && endB >= 0) {
                                GameCanvas.shapeEdgesB[k] = new short[3];
                                GameCanvas.shapeEdgesB[k][0] = (short) startB;
                                GameCanvas.shapeEdgesB[k][1] = (short) endB;
                                // The third slot of a B edge starts at 0 and is not read from the
                                // stream.
                                GameCanvas.shapeEdgesB[k][2] = 0;
                            }
                            GameCanvas.shapeOffsetX[k] = GameUtil.readShort();
                            GameCanvas.shapeOffsetY[k] = GameUtil.readShort();
                        }
                    }
                    if((GameCanvas.groupCount = GameUtil.readShort()) > 0) {
                        GameCanvas.groupSizes = new byte[GameCanvas.groupCount];
                        GameCanvas.groupShapes = new short[GameCanvas.groupCount][][];
                        GameCanvas.groupPoints = new short[GameCanvas.groupCount][];
                        for(int group = 0; group < GameCanvas.groupCount; group++) {
                            int pointCount;
                            if((pointCount = GameUtil.readByte()) > 0) {
                                // The stream holds pointCount x,y pairs, so this is 2*pointCount
                                // shorts. A count of 0 leaves this group's points null.
                                GameCanvas.groupPoints[group] = new short[pointCount << 1];
                                for(int i = 0; i < GameCanvas.groupPoints[group].length; i++) {
                                    GameCanvas.groupPoints[group][i] = (short) GameUtil.readShort();
                                }
                            }
                            GameCanvas.groupSizes[group] = (byte) GameUtil.readByte();
                            GameCanvas.groupShapes[group] = new short[GameCanvas.groupSizes[group]][];
                            for(int j = 0; j < GameCanvas.groupSizes[group]; j++) {
                                byte shapeType;
                                // Each shape record stores its type in slot 0. Type 0 is followed
                                // by 3 bytes, types 1 and 3 by 4 shorts, and type 2 by 6 shorts.
                                // Any other type reads nothing more and leaves the entry null.
                                if((shapeType = (byte) GameUtil.readByte()) == 0) {
                                    GameCanvas.groupShapes[group][j] = new short[4];
                                    GameCanvas.groupShapes[group][j][0] = shapeType;
                                    GameCanvas.groupShapes[group][j][1] = (short) GameUtil.readByte();
                                    GameCanvas.groupShapes[group][j][2] = (short) GameUtil.readByte();
                                    GameCanvas.groupShapes[group][j][3] = (short) GameUtil.readByte();
                                } else
                                    if(shapeType == 1) {
                                        GameCanvas.groupShapes[group][j] = new short[5];
                                        GameCanvas.groupShapes[group][j][0] = shapeType;
                                        GameCanvas.groupShapes[group][j][1] = (short) GameUtil.readShort();
                                        GameCanvas.groupShapes[group][j][2] = (short) GameUtil.readShort();
                                        GameCanvas.groupShapes[group][j][3] = (short) GameUtil.readShort();
                                        GameCanvas.groupShapes[group][j][4] = (short) GameUtil.readShort();
                                    } else
                                        if(shapeType == 2) {
                                            GameCanvas.groupShapes[group][j] = new short[7];
                                            GameCanvas.groupShapes[group][j][0] = shapeType;
                                            GameCanvas.groupShapes[group][j][1] = (short) GameUtil.readShort();
                                            GameCanvas.groupShapes[group][j][2] = (short) GameUtil.readShort();
                                            GameCanvas.groupShapes[group][j][3] = (short) GameUtil.readShort();
                                            GameCanvas.groupShapes[group][j][4] = (short) GameUtil.readShort();
                                            GameCanvas.groupShapes[group][j][5] = (short) GameUtil.readShort();
                                            GameCanvas.groupShapes[group][j][6] = (short) GameUtil.readShort();
                                        } else
                   if(shapeType == 3) {
                       GameCanvas.groupShapes[group][j] = new short[5];
                       GameCanvas.groupShapes[group][j][0] = shapeType;
                       GameCanvas.groupShapes[group][j][1] = (short) GameUtil.readShort();
                       GameCanvas.groupShapes[group][j][2] = (short) GameUtil.readShort();
                       GameCanvas.groupShapes[group][j][3] = (short) GameUtil.readShort();
                       GameCanvas.groupShapes[group][j][4] = (short) GameUtil.readShort();
                   }
                            }
                        }
                    }
                    if((GameCanvas.hitCount = GameUtil.readShort()) > 0) {
                        GameCanvas.barrierWidths = new int[GameCanvas.hitCount];
                        GameCanvas.barrierFlags = new byte[GameCanvas.hitCount];
                        GameCanvas.barrierColors = new int[GameCanvas.hitCount][2];
                        // Each hit record is a speed short, one byte and two colours.
                        for(int i = 0; i < GameCanvas.hitCount; i++) {
                            GameCanvas.barrierWidths[i] = GameUtil.readShort();
                            GameCanvas.barrierFlags[i] = (byte) GameUtil.readByte();
                            for(int k = 0; k < 2; k++) {
                                GameCanvas.barrierColors[i][k] = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                            }
                        }
                    }
                    if((markerCount = GameUtil.readShort()) > 0) {
                        byteTableA = new byte[markerCount];
                        spriteOffsets = new short[markerCount];
                        // Each marker record is a code byte followed by an amount short.
                        for(int i = 0; i < markerCount; i++) {
                            GameCanvas.byteTableA[i] = (byte) GameUtil.readByte();
                            GameCanvas.spriteOffsets[i] = (short) GameUtil.readShort();
                        }
                    }
                    Actor.anchors = new int[8][];
                    for(int i = 0; i < 8; i++)
                    {
                        Actor.anchors[i] = new int[2];
                    }

                    GameUtil.readByte();
                    // skip the item blocks of the tracks before the selected one
                    for(int i = 0; i < skipCount; i++) {
                        GameUtil.skip((GameCanvas.segmentCount = GameUtil.readShort()) * 5);
                    }

                    GameCanvas.segmentCount = GameUtil.readShort();
                    GameCanvas.curvature = new int[GameCanvas.segmentCount];
                    GameCanvas.segmentSlopes = new int[GameCanvas.segmentCount];
                    GameCanvas.segmentLaneCuts = new byte[GameCanvas.segmentCount];
                    for(int i = 0; i < GameCanvas.segmentCount; i++) {
                        // Bits 11 to 15 and bits 6 to 10 hold two signed 5-bit angles from -16 to
                        // 15, and bits 0 to 5 hold a shade from 0 to 63.
                        int packedItem = GameUtil.readShort();
                        int angleX = packedItem >> 11 & 0x1f;
                        if(angleX > 15)
                        {
                            angleX -= 32;
                        }
                        // Converts the angle to units of 2048 per 360. For example, 15 gives
                        // 30720/360 = 85, and -16 gives -91 because the division truncates toward
                        // zero.
                        GameCanvas.curvature[i] = (angleX << 11) / 360;
                        int angleY = packedItem >> 6 & 0x1f;
                        if(angleY > 15)
                        {
                            angleY -= 32;
                        }
                        GameCanvas.segmentSlopes[i] = (angleY << 11) / 360;
                        GameCanvas.segmentLaneCuts[i] = (byte) (packedItem & 0x3f);
                    }

                    for(int i = 0; i < GameCanvas.segmentCount; i++) {
                        short kind = (short) GameUtil.readShort();
                        // A kind of 0 from the selected track means the kind is taken from the
                        // shared item block. cellStates must therefore have at least segmentCount
                        // entries.
                        if(GameCanvas.cellStates[i] == 0)
                        {
                            GameCanvas.cellStates[i] = kind;
                        }
                        // Kinds whose top nibble is 4 (0x4000) use their low 11 bits to index
                        // byteTableA, and that code selects a shape's A edge. In modes 4 and 5
                        // such a cell is cleared unless that edge ends at 1.
                        if((GameCanvas.cellStates[i] & 0xf000) == 16384) {
                            int lightIndex = byteTableA[GameCanvas.cellStates[i] & 0x7ff] & 0xff;
                            short edgeEnd = shapeEdgesA[lightIndex][1];
                            if((gameMode == 5 || gameMode == 4) && edgeEnd != 1)
                            {
                                GameCanvas.cellStates[i] = 0;
                            }
                        }
                    }

                    GameCanvas.segmentFlags = new byte[GameCanvas.segmentCount];
                    for(int i = 0; i < GameCanvas.segmentCount; i++)
                    {
                        GameCanvas.segmentFlags[i] = (byte) GameUtil.readByte();
                    }

                    // Ten slots are kept beyond the level's shape count.
                    tileImages = new Image[shapeCount + 10][];
                    scaleOffsets = new byte[shapeCount + 10][];
                    // The alternate palette is used in every mode except 2, 3, 5, 6 and 8.
                    if(gameMode != 5 && gameMode != 2 && gameMode != 3 && gameMode != 6 && gameMode != 8)
                    {
                        useAltPalette = true;
                    } else
                    {
                        useAltPalette = false;
                    }
                    GameCanvas.altPaletteIndex = 0;
                    GameCanvas.cameraDistances = new int[4];
                    GameCanvas.cameraDistances[0] = 650;
                    GameCanvas.cameraDistances[1] = 650;
                    GameCanvas.cameraDistances[2] = 630;
                    GameCanvas.cameraDistances[3] = 620;
                    GameCanvas.cameraHeights = new int[4];
                    GameCanvas.cameraHeights[0] = 128;
                    GameCanvas.cameraHeights[1] = 128;
                    GameCanvas.cameraHeights[2] = 120;
                    GameCanvas.cameraHeights[3] = 115;
                    GameCanvas.cameraZs = new int[4];
                    GameCanvas.cameraZs[0] = 0;
                    GameCanvas.cameraZs[1] = 0;
                    GameCanvas.cameraZs[2] = 10;
                    GameCanvas.cameraZs[3] = 20;
                    GameUtil.closePack();
                    break;
                } catch(Exception ex) {
                    break;
                }
            }

            case 5:
            {
                GameUtil.openPack("/4");
                backImage = GameUtil.loadImage(cache[0]);
                int spriteId = cache[1];
                Sprite sprite = new Sprite();
                sprite.load(GameUtil.loadData(spriteId), 0, 0, -1);
                sprite.loadFrame(0, 0, -1, -1);
                sprite.releaseData();
                backSprite = sprite;
                // 1024 ints hold one 64x16 frame image read in step 7. The 63 strip slots match
                // the widths 22 to 518 in steps of 8, since (518-22)/8+1 = 63.
                frameBuffer = new int[1024];
                frameImages = new Image[2];
                GameCanvas.roadStrips = new Image[2][63];
                stepIndex = 0;
                break;
            }

            case 6:
                // Runs twice, loading frame images from cache[2] and then cache[3].
                frameImages[stepIndex] = GameUtil.loadImage(cache[2 + stepIndex]);
                if(++stepIndex < 2) {
                    fadeStep--;
                    break;
                }
                stepIndex = 0;
                break;

            case 7:
            {
                // builds scaled strips of the current frame image, one per width from 22 to 518
                int frame = stepIndex++;
                // dataBuffer must already hold at least 2*518 ints, because each strip is two rows
                // of up to 518 pixels.
                shiftPixelRows(frameImages[frame], frameBuffer, 0, 64, 0, 0, 64, 16);
                // The source image is released as soon as its pixels are copied, to lower peak
                // memory.
                frameImages[frame] = null;
                System.gc();
                Image[] strips = roadStrips[frame];
                int farLimit = cache[6];
                int nearLimit = cache[5];
                int scale = cache[4];
                int stripIndex = 0;
                for(int width = 22; width <= 518; width += 8) {
                    int amount = 0;
                    int color = 0;
                    if(width >= farLimit) {
                        // Shift binds looser than minus, so this is (width-farLimit)*256 scaled
                        // over the remaining range. The blend rises from 0 at farLimit to 256 at
                        // width 518. For example, farLimit 390 and width 454 give 128, which is
                        // half.
                        amount = (width - farLimit << 8) / (518 - farLimit);
                        color = accentColor;
                    } else
                        if(width <= nearLimit) {
                            // Mirrors the far blend. It is 0 at nearLimit and rises to 256 at
                            // width 22.
                            amount = (width - nearLimit << 8) / (22 - nearLimit);
                            color = fillPalette;
                        }
                    // Picks the starting source row from width and scale. For example, width 22
                    // with scale 100 gives 11636*15/100 % 16 = 1.
                    int rowOffset = 256000 / width * 15 / scale % 16;
                    // 8.8 fixed-point step, so that half the strip width spans the 64-pixel source
                    // row. For example, width 22 gives step 1489, and 11 steps reach about pixel
                    // 63.
                    int step = 32768 / width;
                    for(int line = 0; line < 2; line++) {
                        int row;
                        // Adding the line index can reach 16, so the row wraps back into 0 to 15.
                        for(row = rowOffset + line; row >= 16; row -= 16) {}
                        int position = row * 64 << 8;
                        int base = line * width;
                        for(int x = 0; x < width >> 1; x++) {
                            int pixel = frameBuffer[position >> 8];
                            // Blends with the right-hand neighbour, except at the last pixel of a
                            // row, so that it never samples the next row.
                            if(((position >> 8) + 1) % 64 != 0)
                            {
                                pixel = blendColor(frameBuffer[(position >> 8) + 1], pixel, position & 0xff);
                            }
                            int blended = blendColor(color, pixel, amount);
                            // Each half is mirrored into the other. All widths are even, so every
                            // pixel of both rows gets written.
                            dataBuffer[base + x] = blended;
                            dataBuffer[base + (width - x - 1)] = blended;
                            position += step;
                        }
                    }

                    // Strips are opaque because alpha is not processed.
                    strips[stripIndex++] = Image.createRGBImage(dataBuffer, width, 2, false);
                }

                if(stepIndex < 2) {
                    fadeStep--;
                }
                break;
            }

            case 8:
                stripLaneWidths = new short[63];
                for(int i = 0; i < 63; i++) {
                    if(GameCanvas.roadStrips[0][i] != null)
                    {
                        // Each strip's width is split across the sections, and missing strips keep
                        // a width of 0.
                        stripLaneWidths[i] = (short) (roadStrips[0][i].getWidth() / GameCanvas.sectionCount);
                    }
                }

                // cache and frameBuffer are released here, so no later step may read the step-3
                // values kept in cache.
                cache = null;
                frameBuffer = null;
                System.gc();
                break;

            case 9:
                // Closes the pack opened in step 5.
                GameUtil.closePack();
                break;

            case 10:
                preloadSprites(false);
                break;

            case 11:
                // Each flag marks a sprite slot (0 to 40) that step 14 will load.
                GameCanvas.spriteLoadFlags[4] = true;
                GameCanvas.spriteLoadFlags[6] = true;
                GameCanvas.spriteLoadFlags[5] = true;
                break;

            case 12:
                GameCanvas.spriteLoadFlags[25] = true;
                GameCanvas.spriteLoadFlags[26] = true;
                GameCanvas.spriteLoadFlags[27] = true;
                GameCanvas.spriteLoadFlags[28] = true;
                GameCanvas.spriteLoadFlags[21] = true;
                GameCanvas.spriteLoadFlags[38] = true;
                GameCanvas.spriteLoadFlags[23] = true;
                break;

            case 13:
            {
                player = new Actor(0);
                // The slot returned for the player's sprite is kept, because steps 17, 18 and 20
                // index sprites by it.
                int layer = playerLayerIndex = loadCarRecord(GameCanvas.carData[GameCanvas.buttons[0]][0], player);
                GameCanvas.spriteLoadFlags[layer] = true;
                if(!player.isSimple) {
                    GameCanvas.spriteLoadFlags[7] = true;
                }
                actors = new Actor[2];
                for(int i = 0; i < 2; i++) {
                    actors[i] = new Actor(4);
                }
                // Only modes other than 2, 3, 5, 6 and 8 create the rival.
                if(GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 6 && GameCanvas.gameMode != 8 && GameCanvas.gameMode != 5) {
                    GameCanvas.spriteLoadFlags[3] = true;
                    rival = new Actor(2);
                    rival.stats = new short[12];
                    rival.stats[6] = 120;
                    rival.stats[9] = 200;
                }
                if(GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 7 && GameCanvas.gameMode != 6) {
                    cursor = new Actor(1);
                    cursor.copyFrom(player);
                    GameCanvas.cursor.stats[9] /= 2;
                }
                if(GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 6) {
                    guard = new Actor(3);
                    loadCarRecord(6, guard);
                    GameCanvas.guard.stats[9] /= 2;
                    GameCanvas.spriteLoadFlags[8] = true;
                }
                if(GameCanvas.gameMode == 7 || GameCanvas.gameMode == 5) {
                    marker = new Actor(6);
                    marker.stats = new short[12];
                    marker.stats[6] = 200;
                    marker.stats[9] = 200;
                    GameCanvas.spriteLoadFlags[16] = true;
                }
                System.gc();
                if(GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 6) {
                    GameCanvas.spriteLoadFlags[16] = true;
                }
                GameCanvas.spriteLoadFlags[2] = true;
                stepIndex = 0;
                // This pack stays open for all of step 14, which closes it only after the last
                // flagged sprite.
                GameUtil.openPack("/5");
                loadFont(1, 1);
                break;
            }

            case 14:
                // loads the next flagged sprite, one per step
                while(stepIndex < 41 && !GameCanvas.spriteLoadFlags[stepIndex]) {
                    stepIndex++;
                }
                if(stepIndex < 41) {
                    loadSpriteSlot(stepIndex, false);
                    stepIndex++;
                    fadeStep--;
                    break;
                }
                stepIndex = 0;
                GameUtil.closePack();
                break;

            case 15:
                int index = 0;
                do {
                    // Every palette entry of sprite 5 with nonzero alpha is replaced by the tint
                    // colour. Transparent entries are left as they are. This happens before
                    // sprites[5].loadFrame(0, 0, -1, -1) below.
                    if(index >= GameCanvas.sprites[5].palettes[0].length) {
                        break;
                    }
                    if((GameCanvas.sprites[5].palettes[0][index] & 0xff000000) != 0) {
                        GameCanvas.sprites[5].palettes[0][index] = GameCanvas.tintColor;
                    }
                    index++;
                } while(true);
                if(GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 6) {
                    GameCanvas.sprites[8].loadFrame(0, 0, -1, -1);
                    GameCanvas.sprites[8].releaseData();
                }
                GameCanvas.sprites[4].loadFrame(0, 0, -1, -1);
                GameCanvas.sprites[4].releaseData();
                GameCanvas.sprites[6].loadFrame(0, 0, -1, -1);
                GameCanvas.sprites[6].releaseData();
                GameCanvas.sprites[5].loadFrame(0, 0, -1, -1);
                GameCanvas.sprites[5].releaseData();
                break;

            case 16:
                if(GameCanvas.gameMode == 8) {
                    GameCanvas.sprites[21].loadFrame(0, 3, -1, -1);
                } else
                {
                    GameCanvas.sprites[21].loadFrame(0, 0, -1, -1);
                }
                GameCanvas.sprites[21].releaseData();
                // The same race sprite gives the story dialog box its speaker pointer (frame 19).
                portraitSprite = GameCanvas.sprites[21];
                GameCanvas.sprites[38].loadFrame(0, 0, -1, -1);
                GameCanvas.sprites[38].releaseData();
                GameCanvas.sprites[23].loadFrame(0, 0, -1, -1);
                GameCanvas.sprites[23].releaseData();
                break;

            case 17:
                // Slot 2 is shared by fonts and sprites, so its index and frame tables are
                // replaced here.
                GameCanvas.fonts[2] = GameCanvas.sprites[2];
                GameCanvas.fonts[2].charMap = GameCanvas.fontCharMap;
                GameCanvas.fonts[2].metrics = GameCanvas.fontMetrics[2];
                if(GameCanvas.gameMode == 2 || GameCanvas.gameMode == 3 || GameCanvas.gameMode == 6 || GameCanvas.gameMode == 8) {
                    GameCanvas.fonts[2].loadFrame(0, 11, -1, -1);
                    GameCanvas.fonts[2].loadFrame(1, 11, -1, -1);
                    GameCanvas.fonts[2].loadFrame(3, 11, -1, -1);
                    GameCanvas.fonts[2].loadFrame(2, 11, -1, -1);
                } else
                {
                    GameCanvas.fonts[2].loadFrame(0, 0, -1, -1);
                    if(GameCanvas.gameMode == 1) {
                        GameCanvas.fonts[2].loadFrame(1, 10, -1, -1);
                    } else
                    {
                        GameCanvas.fonts[2].loadFrame(1, 10, 24, -1);
                    }
                }
                GameCanvas.fonts[2].releaseData();
                GameCanvas.carSprite = GameCanvas.sprites[21];
                GameCanvas.hudSprite = GameCanvas.sprites[21];
                GameCanvas.controlSprite = GameCanvas.sprites[23];
                Actor.bodySprite = GameCanvas.sprites[playerLayerIndex];
                Actor.guardSprite = GameCanvas.sprites[8];
                Actor.effectSprite = GameCanvas.sprites[4];
                Actor.extraSprite = GameCanvas.sprites[6];
                break;

            case 18:
                if(GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 7 && GameCanvas.gameMode != 6) {
                    // pick a random variant that differs from the selected one
                    int variant;
                    if((variant = GameUtil.random(0, player.variantCount)) == carLoadouts[GameCanvas.buttons[0]][0])
                    {
                        variant = (variant + 1) % player.variantCount;
                    }
                    GameCanvas.sprites[playerLayerIndex].setPalette(variant);
                    int firstFrame = GameCanvas.sprites[playerLayerIndex].getGroupItem(2, 0);
                    cacheSprite(0, playerLayerIndex, firstFrame, -1, -1, 4);
                    int secondFrame = GameCanvas.sprites[playerLayerIndex].getGroupItem(1, 0);
                    cacheSprite(1, playerLayerIndex, secondFrame, -1, -1, 1);
                }
                // A simple player has no parts, so the extra increment skips step 19 and goes
                // straight to step 20.
                if(player.isSimple) {
                    fadeStep++;
                    break;
                }
                stepIndex = 0;
                break;

            case 19:
            {
                Sprite partSprite = GameCanvas.sprites[7];
                short group;
                // The first pass requests the parts of group stats[10], and the second pass those
                // of stats[11]. Frames load only after both passes have run.
                if(stepIndex == 0) {
                    group = player.stats[10];
                } else {
                    group = player.stats[11];
                }
                for(int i = 0; i < partSprite.getGroupCount(group); i++) {
                    int item = partSprite.getGroupItem(group, i);
                    for(int j = 0; j < partSprite.getPartCount(item); j++) {
                        int part = partSprite.getPart(item, j);
                        partSprite.loadFrame(0, part, part, -1);
                    }
                }

                if(++stepIndex < 2)
                {
                    fadeStep--;
                    break;
                }
                partSprite.releaseData();
                partSprite.palette = 0;
                Actor.partSprite = partSprite;
                // The parts sprite now belongs to Actor, and its slot in sprites is cleared.
                GameCanvas.sprites[7] = null;
                break;
            }

            case 20:
            {
                Sprite bodySprite = GameCanvas.sprites[playerLayerIndex];
                byte variant = carLoadouts[GameCanvas.buttons[0]][0];
                bodySprite.palette = variant;
                bodySprite.loadFrame(variant, 0, -1, -1);
                bodySprite.releaseData();
                break;
            }

            case 22:
                if(GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 6 && GameCanvas.gameMode != 8 && GameCanvas.gameMode != 5) {
                    // Slot 3 is released once its frames are cached, and only in the modes that
                    // load it.
                    cacheSprite(3, 3, 2, -1, -1, 3);
                    cacheSprite(2, 3, 1, -1, -1, 3);
                    GameCanvas.sprites[3] = null;
                }
                System.gc();
                break;

            case 23:
                cacheSprite(5, 5, 1, -1, -1, 1);
                preloadSprites(true);
                break;

            case 24:
            {
                // Only modes 5 and 7 use the marker sprite.
                if(GameCanvas.gameMode != 7 && GameCanvas.gameMode != 5) {
                    break;
                }
                Sprite markerSprite = GameCanvas.sprites[16];
                markerSprite.loadFrame(0, 0, -1, -1);
                markerSprite.releaseData();
                cacheSprite(4, 16, 0, -1, -1, 3);
                for(int i = 0; i < markerSprite.frameCount; i++) {
                    // After frame 0 is cached, only frames 3 and 4 of the current set are kept.
                    if(i < 3 || i > 4) {
                        markerSprite.frames[markerSprite.palette][i] = null;
                    }
                }
                break;
            }

            case 25:
            {
                Actor actor = player;
                for(int i = 0; i < 4; i++) {
                    // Remaps the player's four colour indices and its main colour against
                    // fittedStats.
                    actor.limits[i] = scaleStat(actor.limits[i], 1, fittedStats);
                }
                actor.size = scaleStat(actor.size, 3, fittedStats);
                break;
            }

            case 26:
                GameCanvas.floatValue = new int[1];
                GameCanvas.floatTimer = new int[1];
                setupTables();
                // The speed-camera shot (state 52): 70x60 pixels around the car, shown in the popup.
                snapshotImage = Image.createImage(70, 60);
                break;

            case 27:
                // The flags are only needed during loading and are released before the final step.
                GameCanvas.spriteLoadFlags = null;
                break;

            case 28:
                return true;

            default:
                break;
        }
        // This single increment is what moves the loader forward. Cases that repeat subtract one
        // beforehand, and case 18 adds one more to jump over step 19.
        fadeStep++;
        return false;
    }

    static int[] targets = new int[3];
    static int[] bestTimes;
    static int trackNumber;
    private static int drawnGaugeTrail;
    private static int drawnGaugeLag;
    private static int shownNeedleAngle;
    private static Image progressBar;
    private static byte[][] uiTiles;
    private static Image[][] uiTileImages;
    private static int[] uiTileOffsets;
    private static int[] uiTileLengths;
    private static int soundIndex;
    static int roundNumber;
    static Sprite hudSprite;
    private static int modeIcon;
    static int startTicks;
    static int pauseTicks;
    static int lastTicks;
    private static int[] gates;
    private static Image backdropImage;
    private static Sprite fencePart;
    private static Image[][] obstacleTrack;
    private static short[] rivalSteering;
    static int[] checkpointPositions;
    static int[] checkpointTimes;
    static byte[] checkpointFlags;
    static int levelData;
    private static byte[] obstacleTiming;
    private static short[][][] configData;
    static short[][] levelScalingTable;
    private static int[][] tunnelDistance;
    private static byte[] tunnelX;
    static short[][] rivalPaths;
    static short[][] rivalPathTimes;
    static int[] rivalPositions;
    static int[] rivalSpeeds;
    static byte[] rivalKinds;
    static short[] ghostPositions;
    static short[] ghostSpeeds;
    static byte[] ghostFlags;
    private static int[] trackPointX;
    static int[] trackPointY;
    static int[] trackPointZ;
    static int[] trackCurves;
    static int[] trackHeights;
    static int[] trackWidths;
    static int[] trackFlags;
    private static int[] sceneryLeft;
    private static int[] sceneryRight;
    private static int[] sceneryOffsets;
    private static int[] sceneryKinds;
    private static short[] propKinds;
    private static Actor[][] propActors;
    private static short[] trafficKinds;
    private static Actor[][] trafficActors;
    private static int[] trafficPositions;
    private static int[] trafficLanes;
    private static int[] trafficSpeeds;
    private static int[] pickupPositions;
    private static short[] pickupKinds;
    private static short[] pickupLanes;
    private static int[] skylineX;
    private static int[] skylineY;
    private static int[] skylineColors;
    static int medal;
    private static String message;
    private static int eventDuration;
    static int jumpScore;
    static long timeBonus;
    static int introTimer;
    static int lapLimit;
    static int frameTicks;
    private static int shakeDuration;
    private static int shakeTimer;
    private static int shakeMagnitude;
    private static int shakeFrequency;
    private static int shakeStep;
    private static int shakePriority;
    static int viewX;
    static int viewY;
    private static boolean touchDisabled;

    private static void releaseRaceResources() {
        // The saved slot is restored before anything is released, while buttons and
        // carLoadouts are still intact.
        if (getCellId(buttons[1], buttons[2]) == 21) {
            buttons[0] = (byte) saveSlotA;
            carLoadouts[buttons[0]][0] = (byte) saveSlotB;
        }
        gates = null;
        progressBar = null;
        SoundPlayer.stop(0);
        SoundPlayer.releaseSounds(0);
        // The pack released depends on buttons[5], so that byte must still hold the value the
        // level was loaded with.
        SoundPlayer.releaseSound(2 + buttons[5]);
        SoundPlayer.releaseSound(6);
        SoundPlayer.releaseSound(7);
        SoundPlayer.releaseSound(8);
        trackPointX = null;
        trackPointY = null;
        trackPointZ = null;
        trackCurves = null;
        trackHeights = null;
        trackWidths = null;
        trackFlags = null;
        sceneryLeft = null;
        sceneryRight = null;
        sceneryOffsets = null;
        sceneryKinds = null;
        propKinds = null;
        trafficKinds = null;
        if (propActors != null) {
            // Rows are cleared as well as the outer reference, so any other holder of the outer
            // array no longer keeps the rows reachable.
            for (int index = 0; index < propActors.length; index++) {
                propActors[index] = null;
            }
            propActors = null;
        }
        if (trafficActors != null) {
            for (int index = 0; index < trafficActors.length; index++) {
                trafficActors[index] = null;
            }
            trafficActors = null;
        }
        trafficPositions = null;
        trafficLanes = null;
        trafficSpeeds = null;
        backdropImage = null;
        fencePart = null;
        checkpointPositions = null;
        checkpointTimes = null;
        checkpointFlags = null;
        pickupPositions = null;
        pickupKinds = null;
        pickupLanes = null;
        rivalPositions = null;
        rivalSpeeds = null;
        rivalSteering = null;
        if (rivalPaths != null) {
            for (int index = 0; index < rivalPaths.length; index++) {
                rivalPaths[index] = null;
            }
            rivalPaths = null;
        }
        if (rivalPathTimes != null) {
            for (int index = 0; index < rivalPathTimes.length; index++) {
                rivalPathTimes[index] = null;
            }
            rivalPathTimes = null;
        }
        rivalKinds = null;
        ghostPositions = null;
        ghostSpeeds = null;
        ghostFlags = null;
        if (obstacleTrack != null) {
            for (int index = 0; index < obstacleTrack.length; index++) {
                if (obstacleTrack[index] != null) {
                    for (int inner = 0; inner < obstacleTrack[index].length; inner++) {
                        obstacleTrack[index][inner] = null;
                    }
                }
                obstacleTrack[index] = null;
            }
            obstacleTrack = null;
        }
        obstacleTiming = null;
        levelScalingTable = null;
        if (configData != null) {
            for (int index = 0; index < configData.length; index++) {
                if (configData[index] != null) {
                    for (int inner = 0; inner < configData[index].length; inner++) {
                        configData[index][inner] = null;
                    }
                    configData[index] = null;
                }
            }
            configData = null;
        }
        skylineX = null;
        skylineY = null;
        skylineColors = null;
        Actor.vertexBuffer = null;
        Actor.normalBuffer = null;
        Actor.colorBuffer = null;
        Actor.depthBuffer = null;
        Actor.indexBuffer = null;
        hudSprite = null;
        controlSprite = null;
        if (player != null) {
            // Each actor is released before its reference is dropped.
            player.release();
            player = null;
        }
        if (marker != null) {
            marker.release();
            marker = null;
        }
        if (rival != null) {
            rival.release();
            rival = null;
        }
        if (cursor != null) {
            cursor.release();
            cursor = null;
        }
        if (guard != null) {
            guard.release();
            guard = null;
        }
        if (actors != null) {
            for (int index = 0; index < actors.length; index++) {
                if (actors[index] != null) {
                    actors[index].release();
                    actors[index] = null;
                }
            }
            actors = null;
        }
        if (Actor.modelCache != null) {
            for (int index = 0; index < Actor.modelCache.length; index++) {
                Actor.modelCache[index] = null;
            }
            Actor.modelCache = null;
        }
        uiTileOffsets = null;
        uiTileLengths = null;
        if (uiTiles != null) {
            for (int index = 0; index < uiTiles.length; index++) {
                uiTiles[index] = null;
            }
            uiTiles = null;
        }
        if (uiTileImages != null) {
            for (int index = 0; index < uiTileImages.length; index++) {
                uiTileImages[index] = null;
            }
            uiTileImages = null;
        }
        Actor.textureCache = null;
        Actor.paletteCache = null;
        GameUtil.reset();
        // Assumes sprites has at least 41 entries.
        for (int index = 0; index < 41; index++) {
            sprites[index] = null;
        }
        bandStepZ = null;
        tunnelX = null;
        tunnelDistance = null;
        Actor.collisionTable = null;
        clearRaceState();
        // The collection runs last, after every reference above has been dropped.
        System.gc();
    }

    private static boolean updateState() {
        // One loading step per call, with a collection before each, so the load is spread across
        // frames. Only step 17 returns true. Steps with no case just advance.
        System.gc();
        switch (fadeStep) {
            case 1: {
                GameUtil.openPack("/3");
                GameUtil.loadTexts(0, selectedLanguage);
                GameUtil.closePack();
                break;
            }
            case 3:
                saveGame();
                if (bufferImage == null) {
                    // The offscreen buffer is created on the first load only and kept afterwards.
                    bufferGraphics = (bufferImage = Image.createImage(240, 320)).getGraphics();
                }
                break;
            case 5:
                GameUtil.openPack("/4");
                break;
            case 9:
                GameUtil.openPack("/5");
                break;
            case 10:
                // The slot is cleared before reloading so the old font can be collected first.
                fonts[0] = null;
                loadFont(0, 0);
                break;
            case 12:
                fonts[1] = null;
                loadFont(1, 1);
                break;
            case 14:
                loadSpriteSlot(29, true);
                break;
            case 15:
                loadSpriteSlot(38, true);
                break;
            case 16:
                // Steps 10 to 15 read from the resource opened earlier, so it is closed only after
                // them.
                GameUtil.closePack();
                break;
            case 17:
                return true;
            default:
                break;
        }
        fadeStep++;
        return false;
    }

    // a request replaces the running one only when none runs or its priority is not lower
    static void startShake(int duration, int magnitude, int frequency, int priority) {
        if (shakeTimer <= 0 || shakePriority <= priority) {
            shakeDuration = duration;
            shakeMagnitude = magnitude;
            shakeFrequency = frequency;
            shakePriority = priority;
            // Equal priority also replaces a running shake. A request whose duration is 0 or less
            // leaves the timer non-positive, so the next request always wins.
            shakeStep = 1;
            shakeTimer = duration;
        }
    }

    private static void resetView() {
        // Clearing the timer first stops a running shake from moving the origin again.
        shakeTimer = 0;
        setView(0, 0);
    }

    private static void setView(int x, int y) {
        // Graphics.translate is cumulative, so only the difference from the tracked view offset is
        // applied.
        screenGraphics.translate(x - viewX, y - viewY);
        viewX = x;
        viewY = y;
    }

    private static void resetClip() {
        // The play area between the 36-pixel top strip and the footer that starts at y 285 (36 +
        // 249).
        setClipRect(0, 36, 240, 249);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        // The view offset is subtracted so callers pass screen coordinates whatever translation is
        // active.
        screenGraphics.setClip(x - viewX, y - viewY, w, h);
    }

    private static void paintScreen() {
        try {
            // The origin is reset first so the HUD is drawn without shake offset and clip
            // rectangles are in screen coordinates.
            setView(0, 0);
            if (gaugeFill < 3276 && buttons[4] == 0) {
                if (gaugeValue < gaugeLag) {
                    fonts[2].setPalette(0);
                    drawTextLines(wrapText(GameUtil.getString(136), 2, 160), 2, 120, 70, 17);
                }
            }
            if (countdown > 0) {
                hudSprite.drawFrame(screenGraphics, 15, 120, 160, 0);
            }
            if (crashActive) {
                int barLeft = 0;
                int barTop = 0;
                int remaining = 14336 - crashTimer;
                setClipRect(0, 0, 240, 320);
                int topHeight;
                int bottomHeight;
                // the bars grow during the first 2048 units of the crash
                if (remaining < 2048) {
                    // Heights scale linearly with remaining: at 1024 the top bar is 20 and the
                    // bottom bar is 17 (1024 * 35 / 2048 = 17.5, truncated).
                    topHeight = remaining * 40 / 2048;
                    bottomHeight = remaining * 35 / 2048;
                } else {
                    topHeight = 40;
                    bottomHeight = 35;
                }
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, topHeight);
                screenGraphics.fillRect(0, 320 - bottomHeight, 240, 320);
                screenGraphics.setColor(7704471);
                screenGraphics.fillRect(0, 320 - bottomHeight - 2, 240, 2);
                if (screenId != 44) {
                    fonts[2].setPalette(0);
                    // The caption moves down by as much as the bottom bar has shrunk, so it rides
                    // on the bar.
                    drawStringById(114, 2, 120, 303 + (35 - bottomHeight), 3);
                }
            } else if (braking) {
                setClipRect(0, 0, 240, 320);
                byte[] bannerText = GameUtil.getTextBytes(bannerTextId);
                int anchor = 17;
                int textY = 289;
                screenGraphics.setColor(0);
                fillClipped(0, 0, 240, 36);
                fillClipped(0, 285, 240, 35);
                if (bannerText != null && screenId != 44) {
                    drawUtf8Text(wrapTextBytes(bannerText, 2, 230), 2, 120, 289, 17);
                }
                drawnGaugeLag = 4096;
                drawnGaugeTrail = 0;
            } else {
                // one group of HUD parts is refreshed per frame, all of them on a full redraw
                int phase = 1 << (frameCounter % 6);
                setClipRect(0, 0, 240, 320);
                if (fullRedraw) {
                    drawnGaugeLag = 4096;
                    drawnGaugeTrail = 0;
                    phase |= 0x40;
                    screenGraphics.setColor(bgColorTop);
                    fillClipped(0, 0, 240, 36);
                    screenGraphics.setColor(footerColor);
                    fillClipped(0, 285, 240, 35);
                    if (gameMode == 0 || gameMode == 1 || gameMode == 7 || gameMode == 5) {
                        fonts[2].palette = 0;
                        fonts[2].drawFrame(screenGraphics, 146, 150, 10, 0);
                    }
                    if (gameMode != 3 && gameMode != 2 && gameMode != 6 && gameMode != 8) {
                        // 0x100f8 marks the gauge, 0x80, 0x40, 0x20, 0x10 and the lap (0x08).
                        // 0x138c8 swaps the 0x10 and 0x20 sections for the 0x800, 0x1000 and
                        // 0x2000 sections.
                        dirtyFlags |= 0x100f8;
                    } else {
                        dirtyFlags |= 0x138c8;
                    }
                    if (gameMode != 4 && gameMode != 3 && gameMode != 2 && gameMode != 6 && gameMode != 8) {
                        dirtyFlags |= 4;
                    }
                    if (hudTimer > 0 && gameMode != 3 && gameMode != 2 && gameMode != 6 && gameMode != 7 && gameMode != 8) {
                        dirtyFlags |= 1;
                    }
                    if ((dirtyFlags & 0x10) != 0 && gameMode != 7 && gameMode != 6 && gameMode != 8) {
                        fonts[2].palette = 0;
                        drawString("/", 2, 35, 1, 17);
                    }
                    fonts[2].palette = 0;
                    int labelX;
                    int countX;
                    // Modes 2, 3, 6, 7 and 8 drop the left-hand icon, so the label and count move
                    // to x 3 and 9. lapX below must stay in step with countX.
                    if (gameMode != 2 && gameMode != 3 && gameMode != 6 && gameMode != 8 && gameMode != 7) {
                        labelX = 80;
                        countX = 86;
                    } else {
                        labelX = 3;
                        countX = 9;
                    }
                    drawStringById(65, 2, labelX, 1, 20);
                    drawString(new StringBuffer().append("/").append(lapLimit).toString(), 2, countX, 11, 20);
                }
                if (dirtyFlags != 0) {
                    screenGraphics.setColor(bgColorTop);
                    if ((phase & 0x42) != 0) {
                        if ((dirtyFlags & 2) != 0) {
                            fonts[2].palette = 0;
                            fonts[2].drawFrame(screenGraphics, 146, 150, 10, 0);
                            dirtyFlags &= ~2;
                        }
                        if ((dirtyFlags & 4) != 0) {
                            int fillWidth;
                            // Fill width out of 68 pixels, proportional to boostBar out of 250.
                            // At 125 it is 34. While the width is 0 the coloured copy is not
                            // drawn.
                            if ((fillWidth = boostBar * 68 / 250) > 0) {
                                // Clipping to the fill width draws only the left part of the same
                                // frame in palette 1 over the base frame.
                                setClipRect(150, 0, fillWidth, 36);
                                fonts[2].palette = 1;
                                fonts[2].drawFrame(screenGraphics, 146, 150, 10, 0);
                                setClipRect(0, 0, 240, 320);
                                fonts[2].palette = 0;
                            }
                            dirtyFlags &= ~4;
                        }
                    }
                    if ((dirtyFlags & 8) != 0 && (phase & 0x44) != 0) {
                        // The lap shown is clamped to 1..lapLimit.
                        int lap = Math.min(Math.max(player.lap, 1), lapLimit);
                        fonts[2].palette = 0;
                        int lapX = 86;
                        if (gameMode == 3 || gameMode == 2 || gameMode == 6 || gameMode == 7 || gameMode == 8) {
                            lapX = 9;
                        }
                        fillClipped(lapX - 7, 11, 7, 9);
                        // Anchor 24 is TOP|RIGHT. The lap number ends at the x where the
                        // left-anchored "/count" begins, so together they read lap/count. Only one
                        // digit's width (7 px) is cleared first.
                        drawString(new StringBuffer().append("").append(lap).toString(), 2, lapX, 11, 24);
                        dirtyFlags &= ~8;
                    }
                    if (gameMode != 3 && gameMode != 2 && gameMode != 6 && gameMode != 7 && gameMode != 8 && (dirtyFlags & 0x10) != 0 && (phase & 0x48) != 0) {
                        fillClipped(5, 0, 25, 23);
                        int iconIndex;
                        if (gameMode == 1) {
                            iconIndex = collected;
                            fonts[2].palette = 0;
                        } else {
                            iconIndex = medal + 1;
                            fonts[2].palette = 0;
                        }
                        fonts[2].drawFrame(screenGraphics, iconIndex + 147, 5, 0, 0);
                        dirtyFlags &= ~0x10;
                    }
                    if (gameMode != 3 && gameMode != 2 && gameMode != 6 && gameMode != 7 && gameMode != 8 && (dirtyFlags & 0x20) != 0 && (phase & 0x48) != 0) {
                        int levelIndex;
                        if (gameMode == 1) {
                            levelIndex = targets[0] - 1;
                        } else {
                            levelIndex = savedOpponents;
                        }
                        fillClipped(37, 1, 12, 9);
                        fonts[2].palette = 0;
                        drawString(new StringBuffer().append("").append(levelIndex + 1).toString(), 2, 37, 1, 20);
                        dirtyFlags &= ~0x20;
                    }
                    if ((dirtyFlags & 0x40) != 0 && (phase & 0x50) != 0) {
                        fillClipped(178, 0, 52, 9);
                        fonts[2].palette = 1;
                        drawNumber(bonus, 150, 0, 2, 230, 0, 24);
                        dirtyFlags &= ~0x40;
                        fonts[2].palette = 0;
                    }
                    if ((dirtyFlags & 0x200) != 0) {
                        dirtyFlags &= ~0x200;
                    }
                    if ((dirtyFlags & 0x400) != 0) {
                        fillClipped(0, 22, 30, 14);
                        dirtyFlags &= ~0x400;
                    }
                    if ((phase & 0x41) != 0) {
                        if ((dirtyFlags & 0x80) != 0 || gameMode == 8) {
                            if (gameMode != 4 && gameMode != 5 && gameMode != 8) {
                                fillClipped(30, 22, 210, 14);
                            } else {
                                fillClipped(0, 22, 240, 14);
                            }
                            dirtyFlags &= ~0x80;
                        }
                        if ((dirtyFlags & 1) != 0 && gameMode != 8) {
                            if (bannerTextId != -1) {
                                String text = GameUtil.getString(bannerTextId);
                                fonts[2].measureText(text, 0, text.length());
                                int textWidth = Sprite.lastWidth;
                                // The text is centred on x 120. Outside modes 4 and 5 it is kept
                                // right of x 30, the column that 0x400 clears separately.
                                int textX = 120 - (textWidth >> 1);
                                if (gameMode != 4 && gameMode != 5 && textX < 30) {
                                    textX = 30;
                                }
                                if (bannerTextId == 130) {
                                    int value = tierValue;
                                    if (!useAltLabel) {
                                        // When useAltLabel is false the value is scaled by
                                        // 1000/914, for example 457 becomes 500.
                                        value = value * 1000 / 914;
                                    }
                                    formatNumber(value, useAltLabel ? 148 : 149, 0);
                                    fonts[2].measureText(new String(numberBuffer, "UTF-8"), numberTextStart, numberTextEnd);
                                    // Shifting left by half the number's width centres the label
                                    // and number as one unit. The highlight range is reset to -1
                                    // afterwards so later strings are drawn unhighlighted.
                                    textX -= Sprite.lastWidth >> 1;
                                    Sprite.rangeStart = numberTextStart;
                                    Sprite.rangeEnd = numberTextEnd;
                                    drawUtf8Text(numberBuffer, 2, textX + textWidth, 26, 20);
                                    Sprite.rangeStart = -1;
                                    Sprite.rangeEnd = -1;
                                }
                                drawStringById(bannerTextId, 2, textX, 26, 20);
                            }
                            dirtyFlags &= ~1;
                        }
                    }
                    if (player.state != -1) {
                        if ((dirtyFlags & 0x800) != 0) {
                            if (showTargetTime) {
                                fonts[2].setPalette(2);
                                drawString(GameUtil.getString(336), 2, 100, 3, 17);
                                drawString(formatTime(targets[0], 11), 2, 100, 13, 17);
                            } else if (gameMode == 3) {
                                int place;
                                // Clamped to 2 because only three place rows exist, text ids
                                // 108..110.
                                if ((place = medal) > 2) {
                                    place = 2;
                                }
                                fonts[2].setPalette(2);
                                drawStringById(place + 108, 2, 100, 3, 17);
                                drawString(formatTime(targets[place], 11), 2, 100, 13, 17);
                            } else if (gameMode == 6) {
                                int place;
                                // targets[1] and [2] act as descending count thresholds for
                                // places 0 and 1.
                                if (jumpScore >= targets[1]) {
                                    place = 0;
                                } else if (jumpScore >= targets[2]) {
                                    place = 1;
                                } else {
                                    place = 2;
                                }
                                screenGraphics.setColor(bgColorTop);
                                fillClipped(76, 0, 48, 22);
                                fonts[2].setPalette(2);
                                drawStringById(place + 108, 2, 100, 3, 17);
                                drawString(new StringBuffer().append("").append(targets[place]).toString(), 2, 100, 13, 17);
                            } else if (gameMode == 2) {
                                int place;
                                // Mode 2 counts places from one, and its thresholds are stored in
                                // reverse, hence 2 - place.
                                if ((place = medal > 0 ? medal - 1 : medal) > 2) {
                                    place = 2;
                                }
                                fonts[2].setPalette(2);
                                drawStringById(place + 108, 2, 100, 3, 17);
                                drawString(formatTime(targets[2 - place], 11), 2, 100, 13, 17);
                            }
                            dirtyFlags &= ~0x800;
                        }
                        if ((dirtyFlags & 0x1000) != 0) {
                            if (gameMode == 8) {
                                // The remaining time switches to colour 2 once it drops below a
                                // third of the limit. With a limit of 9000 and raceTime 7000, the
                                // remaining 2000 is below 3000.
                                if (targets[0] - raceTime < targets[0] / 3) {
                                    fonts[2].setPalette(2);
                                } else {
                                    fonts[2].setPalette(3);
                                }
                                drawStringById(89, 2, 120, 13, 17);
                                screenGraphics.setColor(bgColorTop);
                                screenGraphics.fillRect(0, 24, 240, 12);
                                drawString(formatTime(targets[0] - raceTime, 11), 2, 120, 26, 17);
                            } else {
                                fonts[2].setPalette(3);
                                if (gameMode == 3) {
                                    drawStringById(89, 2, 101, 26, 17);
                                    fonts[2].setPalette(2);
                                    drawStringById(111, 2, 235, 26, 24);
                                } else if (gameMode == 2) {
                                    drawStringById(90, 2, 101, 26, 17);
                                } else if (gameMode == 6) {
                                    screenGraphics.setColor(bgColorTop);
                                    fillClipped(0, 23, 240, 14);
                                    drawString(new StringBuffer().append(GameUtil.getString(331)).append(": ").append(jumpScore).toString(), 2, 101,
                                            26, 17);
                                }
                                fonts[2].setPalette(3);
                                if (gameMode != 6) {
                                    drawString(formatTime(raceTime, 11), 2, 101, 38, 17);
                                }
                            }
                        }
                        if ((dirtyFlags & 0x2000) != 0) {
                            if (gameMode == 3) {
                                if (timeBonus > 0L) {
                                    drawString(new StringBuffer().append("+").append(timeBonus).append(".0 S").toString(), 2, 235, 38,
                                            24);
                                } else {
                                    drawString("0.0 S", 2, 235, 38, 24);
                                }
                            } else if (gameMode == 2 && message != null && eventDuration > 0) {
                                // The message is shown for eventDuration more repaints that reach
                                // this branch, one fewer each time.
                                fonts[2].setPalette(1);
                                drawString(message, 2, 120, 120, 17);
                                eventDuration--;
                            }
                        }
                    }
                    screenGraphics.setColor(footerColor);
                    screenGraphics.drawLine(0, 284, 240, 284);
                    screenGraphics.drawLine(0, 285, 240, 285);
                    screenGraphics.drawLine(0, 286, 240, 286);
                    // Outside a full redraw, the clip is narrowed to the gauge area 110..240 x
                    // 288..320, so the rest of the footer is not repainted.
                    if ((dirtyFlags & 0x10000) != 0 && (phase & 0x60) != 0) {
                        if (!fullRedraw) {
                            setClipRect(110, 288, 130, 32);
                        }
                        hudSprite.drawFrame(screenGraphics, 2, 215, 320, 0);
                        if (gameMode == 4) {
                            hudSprite.drawFrame(screenGraphics, 3, 215, 320, 0);
                        }
                        fonts[0].palette = 0;
                        drawStringById(useAltLabel ? 67 : 68, 0, 188, 310, 17);
                        fonts[2].setPalette(0);
                        drawString(new StringBuffer().append("").append(Actor.currentGear).toString(), 2, 157, 307, 24);
                        drawNumber(toDisplaySpeed(player.speed), -1, 0, 0, 188, 299, 17);
                        // The angle recorded here is the one updateRevNeedle blends from, so the
                        // needle eases from what was last shown rather than from the last computed
                        // value.
                        shownNeedleAngle = needleAngle;
                        setClipRect(0, 0, 240, 320);
                        dirtyFlags &= ~0x10000;
                    }
                }
                final int width = 30;
                final int height = 30;
                final int y = 58;
                final int x = 5;
                // Inclusive hit box of 5..35 by 58..88. The pressed frame is never shown while
                // touchDisabled is set.
                final boolean touched = (((x <= touchX && touchX <= x + width) && (y <= touchY && touchY <= y + height)) & (!touchDisabled));
                if (touched) {
                    controlSprite.drawFrame(screenGraphics, 4, 18, 70, 0);
                } else {
                    controlSprite.drawFrame(screenGraphics, 3, 18, 70, 0);
                }
                drawChargeGauge();
                setClipRect(0, 0, 240, 320);
                // Once the bar is full, it blinks between the two palettes every 8 ticks during
                // states 50, 51, 52 and 54.
                if ((gameMode == 0 || gameMode == 1 || gameMode == 7 || gameMode == 5) && boostBar == 250) {
                    if (screenId == 50 || screenId == 51 || screenId == 52 || screenId == 54) {
                        if ((frameTicks >> 3 & 1) == 0) {
                            fonts[2].palette = 0;
                        } else {
                            fonts[2].palette = 1;
                        }
                    }
                    fonts[2].drawFrame(screenGraphics, 146, 150, 10, 0);
                }
                fonts[2].palette = 0;
            }
            // The results screen appears once the player's state is -1. Modes 4 and 8 and the
            // target-time view return before the three-row table.
            if (player.state == -1 && gameMode != 7) {
                fonts[2].setPalette(0);
                drawStringById(91, 2, 120, 2, 17);
                int rowY = 17;
                String string = "";
                if (gameMode == 4) {
                    fonts[2].setPalette(1);
                    return;
                }
                if (gameMode == 8) {
                    fonts[2].setPalette(1);
                    drawString(formatTime(targets[0], 11), 2, 120, 13, 17);
                    return;
                }
                if (showTargetTime) {
                    fonts[2].setPalette(1);
                    drawString(GameUtil.getString(336), 2, 110, 17, 24);
                    drawString(formatTime(targets[0], 11), 2, 130, 17, 20);
                    return;
                }
                for (int place = 0; place < 3; place++) {
                    fonts[2].setPalette(1);
                    drawStringById(place + 108, 2, 110, rowY, 24);
                    if (gameMode == 1) {
                        // Mode 2 stores its three values in reverse place order, while modes 1
                        // (as the finish and the intro read them), 3 and 6 store them in forward order.
                        string = new StringBuffer().append("").append(targets[place]).append(" ").toString();
                    } else if (gameMode == 2) {
                        string = formatTime(targets[2 - place], 11);
                    } else if (gameMode == 3) {
                        string = formatTime(targets[place], 11);
                    } else if (gameMode == 6) {
                        string = new StringBuffer().append("").append(targets[place]).toString();
                    }
                    drawString(string, 2, 130, rowY, 20);
                    rowY += 12;
                }
            }
        } catch (Throwable t) {
            // Every Throwable is handed to rethrow, including the checked exception that new
            // String(..., "UTF-8") declares.
            throw rethrow(t);
        }
    }

    private static void updateRevNeedle(int dt) {
        needleAngle = 1024;
        {
            // currentGear must be at least 1 and below gearSpeeds.length, since both the gear and
            // the one below it are read.
            int lowSpeed = player.gearSpeeds[Actor.currentGear - 1];
            int highSpeed = player.gearSpeeds[Actor.currentGear];
            int offset;
            // Position inside the current gear's speed band, scaled so that the band's bottom maps
            // to 0 and its top to 512, then clamped to 0..768. With gear speeds 100 and 200 at
            // speed 150, (50 << 9) / 100 = 256, giving an angle of 1280. The two gear speeds must
            // differ, or the integer division throws ArithmeticException.
            if ((offset = ((player.speed - lowSpeed) << 9) / (highSpeed - lowSpeed)) > 768)
                offset = 768;
            else if (offset < 0)
                offset = 0;
            needleAngle += offset;
        }
        if (player.speed != player.lastSpeed) {
            int previous = shownNeedleAngle;
            int blend = Math.min(Math.max((dt * 5), 0), 4096);
            // The blend is 12-bit fixed point, with 4096 as the whole step: dt 400 gives 2000, so
            // the angle moves about half way from the angle last drawn toward the new target. Only
            // the low 11 bits of the target are used, and dt is clamped so that a large frame step
            // never overshoots.
            needleAngle = previous + ((blend * ((needleAngle & 2047) - previous)) >> 12);
            // Adds 0 or 16, switching every 16 ticks, so the needle jitters while the speed is
            // changing.
            needleAngle += (frameTicks & 16);
        }
    }

    static boolean statusFlag;

    // =========================================================
    // PROGRESS BAR
    // =========================================================
    private static int gaugeValue;
    private static int gaugeTrail;
    private static int gaugeLag;

    // =========================================================
    // CAMERA
    // =========================================================
    static int statusValue;
    private static int cameraHeading;
    private static int angle;
    private static int playerIndex;
    private static int cameraOffsetY;
    private static int heightOffset;
    static int primaryValue;
    static int secondaryValue;

    // =========================================================
    // FOG AND COLOURS
    // =========================================================
    private static int groundFogColor;
    private static int groundColorEven;
    private static int groundColorOdd;
    private static int fillLimitY;
    private static int edgeColorEven;
    private static int edgeColorOdd;

    // =========================================================
    // HORIZON BANDS
    // =========================================================
    private static void drawChargeGauge()
    {
        // Redraws only when the bar values changed since the last draw. They are stored again at
        // the end of the method.
        if (drawnGaugeLag == gaugeLag && drawnGaugeTrail == gaugeTrail)
            return;

        int leftPanelW = 53;
        int rightPanelW = 39;
        int bandH = 14;

        // Bar values are 12-bit fixed point over 36 px starting at x 20. For example, 2048 maps to
        // 38 and 4096 maps to 56, the right end of the bar.
        int rightPx = 20 + (gaugeValue * 36 >> 12);
        int currentPx = 20 + (gaugeTrail * 36 >> 12);
        int leftPx = 20 + (gaugeLag * 36 >> 12);

        // 1. Static Left Panel
        int leftPanelX = (drawnGaugeTrail < gaugeTrail ? drawnGaugeTrail : gaugeTrail) * 36 >> 12;
        setClipRect(20 + leftPanelX - 1, 299, leftPanelW, 17);
        carSprite.drawFrame(screenGraphics, 1, 20, 316, 0);

        // 2. Bands clipped to the right panel
        setClipRect(20 + leftPanelX, 299, rightPanelW, 17);

        // Colour row advances every second line
        int j = -1;
        // j advances on every even line, so the 14 lines use colour rows 0..6 of each ColorTable
        // row.
        for (int i = 0; i < bandH; i++)
        {
            if (i % 2 == 0) {
                j++;
            }

            // 1. Right fill segment (rightPx to X=56)
            screenGraphics.setColor(ColorTable.colors[0][j]);
            screenGraphics.drawLine(rightPx, 300 + i, 56, 300 + i);

            // 2. Middle fill segment (leftPx to rightPx)
            if (gaugeValue != gaugeLag)
            {
                screenGraphics.setColor(ColorTable.colors[1][j]);
                screenGraphics.drawLine(leftPx, 300 + i, rightPx, 300 + i);
            }

            // 3. Left fill segment (currentPx to rightPx)
            if (gaugeValue != gaugeTrail)
            {
                screenGraphics.setColor(ColorTable.colors[2][j]);
                screenGraphics.drawLine(currentPx, 300 + i, rightPx, 300 + i);
            }
        }

        // Remember the drawn state
        drawnGaugeLag = gaugeLag;
        drawnGaugeTrail = gaugeTrail;
    }

    // =========================================================
    // DIALOG
    // =========================================================
    private static int drawDialog(int cancelIcon, int okIcon, int cancelText, int okText)
    {
        // Height grows by 25 per icon step and the dialog is centred on the 320 px screen. For
        // example, cancelIcon 1 gives h 66 and dy 127.
        int h = 25 * (cancelIcon + 1) + 16;
        int dw = 240;
        int dx = 0;
        int dy = (320 - h) / 2;

        // Background
        screenGraphics.setColor(0x000000);
        fillClipped(dx, dy, dw, h);

        // Bottom bar
        if (crashActive)
        {
            fillClipped(0, 285, 240, 35);
        }
        else
        {
            fillClipped(0, 306, 240, 14);
        }

        // Button text
        try
        {
            if (okText >= 0)
            {
                GameUtil.getString(okText);
            }
            if (cancelText >= 0)
            {
                GameUtil.getString(cancelText);
            }
        }
        catch (Exception e)
        {
        }

        return dy;
    }

    // =========================================================
    // TRACK PROJECTION
    // =========================================================
    // Walks 8 segments ahead of the player, stores the world
    // position and direction of each sample and projects the
    // visible ones to screen x, y, width and scale.
    private static void computeTrackSamples()
    {
        int endX = 0;
        int endY = 0;
        int endZ = 0;

        int seg = playerIndex;
        int heading = cameraHeading;
        int direction = segmentSlopes[seg] - angle;

        int camX = -cameraOffsetX;
        int camY = -cameraOffsetY;
        int camZ = -cameraHeight;

        // Forward offset of the player inside its segment, taken along the segment's direction.
        // When the player's segment differs from playerIndex, one full segment step is added. 1 <<
        // 10 of a 4096-unit vector is the same quarter step the loop applies with >> 2.
        int delta = player.segmentPos * GameUtil.sinTable[(512 - (segmentSlopes[player.segment] - angle)) & 0x7ff] >> 12;
        if (player.segment != playerIndex)
        {
            delta += GameUtil.sinTable[(512 - (segmentSlopes[playerIndex] - angle)) & 0x7ff] << 10 >> 12;
        }

        camZ -= delta + heightOffset;

        int roadWidth = roadHalfWidth << 1;
        int climb = 0;

        int x;
        // Exactly 8 band samples are produced. x is 8 after the loop, so every per-sample array
        // needs at least 9 entries for the end sample.
        for (x = 0; x < 8; x++)
        {
            bandCount[x] = 0;
            bucketCount[x] = 0;

            // Angles are masked to a 2048-step circle, and 512 is a quarter turn, so sinTable[(512
            // - a) & 0x7ff] acts as the cosine. The >> 12 shifts treat 4096 as 1.0.
            int stepX = -GameUtil.sinTable[(512 - heading) & 0x7ff];
            climb = GameUtil.sinTable[heading & 0x7ff] * GameUtil.sinTable[direction & 0x7ff] >> 12;
            short stepZ = GameUtil.sinTable[(512 - direction) & 0x7ff];

            bandIndex[x] = seg;
            bandX[x] = camX;
            bandY[x] = camY;
            bandZ[x] = camZ;
            bandStepX[x] = stepX;
            bandStepY[x] = climb;
            bandStepZ[x] = stepZ;

            // roadHalfWidth is half the road width, so the projected x is the road's left edge and
            // roadWidth is the full width.
            int startX = camX - roadHalfWidth;
            int startY = camY;
            int startZ = camZ;

            camX += stepX >> 2;
            camY += climb >> 2;
            camZ += stepZ >> 2;

            endX = camX - roadHalfWidth;
            endY = camY;
            endZ = camZ;

            bandScreenWidth[x] = 0;
            bandScale[x] = 0;

            // 500 is the near plane on the depth axis. A band whose far end is nearer stays at
            // width 0 in bandScreenWidth, and the renderer skips any band with a zero width at either end.
            if (endY >= 500)
            {
                // Clip the start of the segment to the near plane
                if (startY < 500)
                {
                    // endY >= 500 > startY here, so endY - startY is positive and the division is
                    // valid.
                    startX = (endX - startX) * (500 - startY) / (endY - startY) + startX;
                    startZ = (endZ - startZ) * (500 - startY) / (endY - startY) + startZ;
                    startY = 500;
                }

                // Perspective factor in 12-bit fixed point. For example, cameraDistance 256 at depth
                // 1024 gives 1024, a quarter size. 120 is the centre column of the 240 px screen.
                int scale = (cameraDistance << 12) / startY;
                int screenY = horizonY - (startZ * scale >> 12);
                int screenX = 120 + (startX * scale >> 12);
                int width = roadWidth * scale >> 12;
                // Rounds up to an even row, because road rows are drawn two lines at a time. '+'
                // binds tighter than '&', so 7 becomes 8 and 8 stays 8.
                int evenY = screenY + 1 & ~1;

                // Keeps a minimum width of 22 centred on the road. For example, width 16 moves
                // screenX left by 3. The texture frame index (rowW - 22) >> 3 relies on widths
                // never being below 22.
                if (width < 22)
                {
                    screenX += width - 22 >> 1;
                    width = 22;
                }
                else if (width > 518)
                {
                    int excess = width - 518;
                    // Only 518 px of a very near band are kept. The kept window is centred on the
                    // road, then moved by the same share of the excess as cameraOffsetX is of the
                    // full road width. roadHalfWidth must be nonzero here.
                    screenX += (excess >> 1) + excess * cameraOffsetX / (roadHalfWidth << 1);
                    width = 518;
                }

                bandScreenX[x] = screenX;
                bandScreenY[x] = evenY;
                bandScreenWidth[x] = width;
                bandScale[x] = scale;
            }

            seg++;
            if (seg >= segmentCount)
            {
                seg = 0;
            }
            heading += curvature[seg];
            direction = segmentSlopes[seg] - angle;
        }

        // End sample of the last segment
        bandScreenWidth[x] = 0;
        bandScale[x] = 0;

        // The end sample is projected only when the last step still moved forward and lies past
        // the near plane. Otherwise bandScreenWidth[8] stays 0 and band 7 is not drawn.
        if (endY >= 500 && climb > 0)
        {
            int scale = (cameraDistance << 12) / endY;
            int screenY = horizonY - (endZ * scale >> 12);
            int screenX = 120 + (endX * scale >> 12);
            int width = roadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;

            bandX[x] = camX;
            bandY[x] = camY;
            bandZ[x] = camZ;

            if (width < 22)
            {
                screenX += width - 22 >> 1;
                width = 22;
            }

            bandScreenX[x] = screenX;
            bandScreenY[x] = evenY;
            bandScreenWidth[x] = width;
            bandScale[x] = scale;
        }
    }

    // =========================================================
    // ROAD RENDERER
    // =========================================================
    // Draws the projected bands from near to far: side walls,
    // barriers, ground fill and the textured road rows.
    private static void drawRoadSegments()
    {
        int prevCutLeft = 0;
        int prevCutRight = 0;
        int leftBarrierX = 0;
        int rightBarrierX = 0;
        boolean inRun = false;
        boolean leftSide = false;
        boolean rightSide = false;
        int seg = playerIndex;

        fillLimitY = 285;
        int yLow = 285;

        // Current horizontal clip window (left, width, right)
        int windowLeft = 0 - viewX;
        int windowWidth = 240;
        int windowRight = windowLeft + 240;

        screenGraphics.setColor(0xFF0000);
        resetClip();

        for (int band = 0; band < 8; band++)
        {
            boolean leftDone = false;
            boolean rightDone = false;

            if (bandScreenWidth[band] != 0 && bandScreenWidth[band + 1] != 0)
            {
                // The band's clip state is stored before its walls narrow it. The road rows of
                // this band are then cut to this window.
                clipBottom[band] = yLow;
                clipLeft[band] = windowLeft;
                clipWidth[band] = windowWidth;

                int x1 = bandScreenX[band];
                int y1 = bandScreenY[band];
                int w1 = bandScreenWidth[band];
                int x2 = bandScreenX[band + 1];
                int y2 = bandScreenY[band + 1];
                int w2 = bandScreenWidth[band + 1];

                // Bits 2-3 and 4-5 give how many lanes, 0..3, are cut from the left and the right
                // of this segment.
                int cutLeft = segmentLaneCuts[seg] >> 2 & 3;
                int cutRight = segmentLaneCuts[seg] >> 4 & 3;

                int left1;
                int left2;
                int width1;
                int width2;
                if (cutLeft <= 0 && cutRight <= 0)
                {
                    left1 = x1;
                    left2 = x2;
                    width1 = w1;
                    width2 = w2;
                }
                else if (cutLeft + cutRight >= sectionCount)
                {
                    left1 = x1 + (w1 >> 1);
                    left2 = x2 + (w2 >> 1);
                    width1 = 0;
                    width2 = 0;
                }
                else
                {
                    // Only reached when 1 <= cutLeft + cutRight < sectionCount, so sectionCount is at
                    // least 2. For example, w1 120 with 3 lanes and cutLeft 1 gives lane1 40,
                    // left1 = x1 + 40 and width1 80.
                    int lane1 = w1 / sectionCount;
                    int lane2 = w2 / sectionCount;
                    int skip1 = lane1 * cutLeft;
                    int skip2 = lane2 * cutLeft;
                    left1 = x1 + skip1;
                    width1 = w1 - (skip1 + lane1 * cutRight);
                    left2 = x2 + skip2;
                    width2 = w2 - (skip2 + lane2 * cutRight);
                }

                // A change in lane cuts ends the current wall or barrier run, so the side bits are
                // read again from this segment.
                if (cutLeft != prevCutLeft || cutRight != prevCutRight)
                {
                    inRun = false;
                }
                prevCutLeft = cutLeft;
                prevCutRight = cutRight;

                byte flags = segmentFlags[seg];
                if (y1 >= 36 && y2 <= 285)
                {
                    int depth = bandY[band];
                    int fogLevel;
                    if (depth > fogStart)
                    {
                        // Fog grows linearly from 0 at fogStart to 256 at depth 8192. For example,
                        // fogStart 4096 at depth 6144 gives (2048 << 8) / 4096 = 128.
                        fogLevel = (depth - fogStart << 8) / (8192 - fogStart);
                    }
                    else
                    {
                        fogLevel = 0;
                    }

                    // Side walls reaching up to the sky line
                    if ((flags & 0xC0) == 0x80)
                    {
                        // Sides are latched at the start of a run and kept for the following
                        // segments until the run ends.
                        if (!inRun)
                        {
                            leftSide = (flags & 0x01) != 0;
                            rightSide = (flags & 0x02) != 0;
                        }

                        // Alternating segment parity gives the striped look of walls, ground and
                        // road.
                        int edgeColor = (seg & 1) == 0 ? edgeColorEven : edgeColorOdd;
                        int wallColor = blendColor(paletteBase, edgeColor, fogLevel);
                        screenGraphics.setColor(wallColor);
                        int fillTop = fillLimitY;

                        if (leftSide)
                        {
                            int minX;
                            int maxX;
                            if (left1 < left2)
                            {
                                minX = left1;
                                maxX = left2;
                            }
                            else
                            {
                                minX = left2;
                                maxX = left1;
                                if (left1 > windowLeft)
                                {
                                    clipWidth[band] += clipLeft[band] - maxX;
                                    clipLeft[band] = maxX;
                                }
                            }

                            if (maxX > windowRight)
                            {
                                maxX = windowRight;
                            }

                            if (maxX > windowLeft)
                            {
                                // The first wall band of a run, or the nearest band, reaches to
                                // the screen's left edge so nothing shows beside it.
                                if (!inRun || band == 0)
                                {
                                    minX = 0 - viewX;
                                }
                                if (minX < windowLeft)
                                {
                                    minX = windowLeft;
                                }

                                screenGraphics.fillRect(minX, 36, maxX - minX, fillTop - 36);
                                // The clip window's left edge moves to the wall's inner edge,
                                // keeping its right edge, so farther bands are hidden behind the
                                // wall.
                                windowWidth += windowLeft - maxX;
                                windowLeft = maxX;
                            }

                            leftDone = true;
                        }

                        if (rightSide)
                        {
                            int maxX = left1 + width1;
                            int minX = left2 + width2;
                            if (minX > maxX)
                            {
                                int swap = maxX;
                                maxX = minX;
                                minX = swap;
                                if (swap < windowRight)
                                {
                                    clipWidth[band] = minX - clipLeft[band];
                                }
                            }

                            if (minX < windowLeft)
                            {
                                minX = windowLeft;
                            }

                            if (minX < windowRight)
                            {
                                if (!inRun || band == 0)
                                {
                                    maxX = 240 - viewX;
                                }
                                if (maxX > windowRight)
                                {
                                    maxX = windowRight;
                                }

                                screenGraphics.fillRect(minX, 36, maxX - minX, fillTop - 36);
                                windowWidth = minX - windowLeft;
                            }

                            rightDone = true;
                        }

                        inRun = true;
                    }

                    // Recomputes the right edge after walls may have moved the left edge or the
                    // width.
                    windowRight = windowLeft + windowWidth;

                    // A far end projecting below the near end means the band faces away from the
                    // camera. Nothing is drawn for it; only the clip bottom is pulled up to just
                    // under its near row.
                    if (y1 < y2)
                    {
                        if (y1 < yLow)
                        {
                            yLow = y1 + 1;
                        }
                        clipBottom[band] = yLow;
                    }
                    else if (y1 >= y2)
                    {
                        // Rows start at the near edge but never below the top of the rows already
                        // drawn by a nearer band (fillLimitY - 2). They also never start below 283, the
                        // last 2-line pair above the 285 bottom line.
                        int row = y1;
                        if (y1 >= fillLimitY)
                        {
                            row = fillLimitY - 2;
                        }
                        else if (row >= 285)
                        {
                            row = 283;
                        }

                        // The far edge is clamped to the sky line at y 36.
                        if (y2 < 36)
                        {
                            y2 = 36;
                        }

                        // A band whose clip window has been narrowed to nothing by walls draws no
                        // ground, barrier or road.
                        if (row >= y2 && clipWidth[band] > 0)
                        {
                            int groundBase = (seg & 1) == 0 ? groundColorEven : groundColorOdd;
                            int groundColor = blendColor(groundFogColor, groundBase, fogLevel);

                            // Barriers beside the road
                            if ((flags & 0xC0) == 0x40)
                            {
                                int type = flags & 0x0F;
                                int barrierBase = barrierColors[type][seg & 1];
                                int barrierColor = blendColor(paletteBase, barrierBase, fogLevel);
                                int barrierWidth = barrierWidths[type];
                                int nextScale = bandScale[band + 1];

                                if (!inRun)
                                {
                                    leftSide = false;
                                    rightSide = false;
                                    byte sides = barrierFlags[type];
                                    // At the start of a barrier run, the near edge uses this
                                    // band's scale. Each band then computes its far edge with the
                                    // next sample's scale and carries it forward, so neighbouring
                                    // bands meet.
                                    int offset = barrierWidth * bandScale[band] >> 12;
                                    if ((sides & 1) != 0)
                                    {
                                        leftBarrierX = left1 - offset;
                                        leftSide = true;
                                    }
                                    if ((sides & 2) != 0)
                                    {
                                        rightBarrierX = left1 + width1 + offset;
                                        rightSide = true;
                                    }
                                    inRun = true;
                                }

                                int offset = barrierWidth * nextScale >> 12;
                                int leftLimit = 0;

                                if (leftSide)
                                {
                                    int bottomX = leftBarrierX;
                                    leftBarrierX = left2 - offset;
                                    int topX = leftBarrierX;
                                    int bottomY = y1;
                                    int innerX;
                                    int innerY;
                                    int outerX;
                                    // When the barrier edge moves outward toward the horizon, the
                                    // triangle is cut where it crosses the clip edge. bottomY is
                                    // interpolated along the edge, and bottomX - topX is nonzero
                                    // in this branch.
                                    if (topX > bottomX)
                                    {
                                        // Cut the triangle at the clip edge
                                        if (bottomX < windowLeft)
                                        {
                                            bottomY = y2 + (y1 - y2) * (windowLeft - topX) / (bottomX - topX) + 1;
                                            bottomX = windowLeft;
                                        }
                                        innerX = bottomX;
                                        innerY = y2;
                                        outerX = topX;
                                    }
                                    else
                                    {
                                        if (topX < windowLeft)
                                        {
                                            topX = windowLeft;
                                        }
                                        innerX = topX;
                                        innerY = y1;
                                        outerX = bottomX;
                                    }

                                    // The ground strip reaches 4 px into the road so no gap is
                                    // left beside the texture, which is drawn afterwards over it.
                                    int max = Math.max(left1 + 4, left2 + 4);
                                    if (max > windowLeft)
                                    {
                                        if (max > outerX)
                                        {
                                            screenGraphics.setColor(groundColor);
                                            screenGraphics.fillRect(innerX, y2, max - innerX, y1 - y2);
                                        }

                                        screenGraphics.setColor(barrierColor);
                                        if (outerX > windowLeft)
                                        {
                                            screenGraphics.fillTriangle(bottomX, bottomY, topX, y2, innerX, innerY);
                                        }
                                        if (innerX > windowLeft)
                                        {
                                            screenGraphics.fillRect(windowLeft, y2, innerX - windowLeft, y1 - y2);
                                        }
                                    }

                                    leftDone = true;
                                    // Ground fill for the right barrier never starts left of the
                                    // left barrier's strip.
                                    leftLimit = Math.max(left1, left2);
                                }

                                if (rightSide)
                                {
                                    int bottomX = rightBarrierX;
                                    rightBarrierX = left2 + width2 + offset;
                                    int topX = rightBarrierX;
                                    int bottomY = y1;
                                    int innerX;
                                    int outerX;
                                    int innerY;
                                    if (topX < bottomX)
                                    {
                                        // Cut the triangle at the clip edge
                                        if (bottomX > windowRight)
                                        {
                                            bottomY = y2 + (y1 - y2) * (windowRight - topX) / (bottomX - topX) + 1;
                                            bottomX = windowRight;
                                        }
                                        innerX = bottomX;
                                        outerX = topX;
                                        innerY = y2;
                                    }
                                    else
                                    {
                                        if (topX > windowRight)
                                        {
                                            topX = windowRight;
                                        }
                                        innerX = topX;
                                        outerX = bottomX;
                                        innerY = y1;
                                    }

                                    int min = Math.min(left1 + width1 - 4, left2 + width2 - 4);
                                    if (min < windowRight)
                                    {
                                        if (min < outerX)
                                        {
                                            screenGraphics.setColor(groundColor);
                                            if (min < leftLimit)
                                            {
                                                min = leftLimit;
                                            }
                                            screenGraphics.fillRect(min, y2, innerX - min, y1 - y2);
                                        }

                                        screenGraphics.setColor(barrierColor);
                                        if (outerX < windowRight)
                                        {
                                            screenGraphics.fillTriangle(bottomX, bottomY, topX, y2, innerX, innerY);
                                        }
                                        if (innerX < windowRight)
                                        {
                                            screenGraphics.fillRect(innerX, y2, windowRight - innerX, y1 - y2);
                                        }
                                    }

                                    rightDone = true;
                                }
                            }

                            // Plain ground on either side of the road
                            if (!leftDone)
                            {
                                int min = Math.min(Math.max(left1, left2) + 4, windowRight);
                                if (windowLeft < min)
                                {
                                    screenGraphics.setColor(groundColor);
                                    screenGraphics.fillRect(windowLeft, y2, min - windowLeft, y1 - y2);
                                }
                            }
                            if (!rightDone)
                            {
                                int max = Math.max(Math.min(left1 + width1, left2 + width2) - 4, windowLeft);
                                if (windowRight > max)
                                {
                                    screenGraphics.setColor(groundColor);
                                    screenGraphics.fillRect(max, y2, windowRight - max, y1 - y2);
                                }
                            }

                            // Textured road rows, two lines at a time
                            int dx = (x2 - x1 << 16) / (y2 - y1 - 1);
                            int dw = (w2 - w1 << 16) / (y2 - y1 - 1);
                            int ax = (x1 << 16) + (row - y1) * dx;
                            int aw = (w1 << 16) + (row - y1) * dw;
                            int dx2 = dx << 1;
                            int dw2 = dw << 1;

                            if (cutLeft + cutRight < sectionCount)
                            {
                                Image[] strips = roadStrips[seg & 1];
                                while (row >= y2)
                                {
                                    int rowW = aw >> 16;
                                    // Road images come in width classes 8 px apart, starting at 22
                                    // px. For example, rowW 100 gives (100 - 22) >> 3 = 9. Band
                                    // widths are held between 22 and 518, so in-band rows use
                                    // frames 0..62; roadStrips[parity] and stripLaneWidths need that
                                    // many entries.
                                    int frame = rowW - 22 >> 3;
                                    int lw = strips[frame].getWidth();
                                    // The chosen image can be wider than the interpolated row. It
                                    // is centred on the row, and ax >> 16 is the row's left edge.
                                    int imageX = (ax >> 16) - (lw - rowW >> 1);
                                    // stripLaneWidths[frame] is one lane's width in that image, so srcX
                                    // skips the cut-off left lanes and copyWidth drops the right ones.
                                    int srcX = stripLaneWidths[frame] * cutLeft;
                                    int dstX = imageX + srcX;
                                    int copyWidth = lw - (srcX + stripLaneWidths[frame] * cutRight);

                                    // fit clipping region of the band
                                    int adjust = dstX - clipLeft[band];
                                    if (adjust < 0)
                                    {
                                        copyWidth += adjust;
                                        srcX -= adjust;
                                        dstX = clipLeft[band];
                                    }
                                    adjust = clipLeft[band] + clipWidth[band] - (dstX + copyWidth);
                                    if (adjust < 0)
                                    {
                                        copyWidth += adjust;
                                    }

                                    if (copyWidth > 0)
                                    {
                                        // Anchor 20 is Graphics.TOP | Graphics.LEFT and transform
                                        // 0 is no transform. Each call copies a 2-line strip,
                                        // which matches the even rows and the step of 2.
                                        screenGraphics.drawRegion(strips[frame], srcX, 0, copyWidth, 2, 0, dstX, row, 20);
                                    }

                                    row -= 2;
                                    ax -= dx2;
                                    aw -= dw2;
                                }

                                // remember for next band
                                fillLimitY = row + 2;
                            }
                            else
                            {
                                fillLimitY = y2;
                            }
                        }
                    }
                }

                seg++;
                if (seg >= segmentCount)
                {
                    seg = 0;
                }
                // Flag bit 0x20 ends the current run after this segment.
                if ((flags & 0x20) != 0)
                {
                    inRun = false;
                }
            }
            else
            {
                seg++;
                if (seg >= segmentCount)
                {
                    seg = 0;
                }
            }
        }

        // Index 8 holds the clip window left after the farthest band.
        clipLeft[8] = windowLeft;
        clipWidth[8] = windowWidth;
    }

    private static int lastMedal;
    static int raceStep;
    static int horizonOffset;
    static int camX2;
    static int camY2;
    static int cursorX3;

    private static int backImageX;

    private static int backImageY;
    private static int backSpriteX;
    private static int backSpriteY;

    static byte flag;

    static boolean autoGear;

    static boolean crashed;
    private static int[][] speedLines;

    private static int speedLineShift;
    static boolean inLongBend;

    private static int prevBoostBar;

    private static int stallTimer;

    private static void updateGame(int dt) {
        // Set when the curvature keeps its sign over the next 8 segments.
        inLongBend = false;
        // A zero-curvature segment ahead also counts as a break, because the product is then 0.
        // The look-ahead index wraps with segmentCount.
        if (curvature[player.segment] != 0) {
            boolean cornerPending = false;
            for (int i = 1; i <= 8; i++) {
                int upcomingCurve = curvature[(player.segment + i) % segmentCount];
                if (curvature[player.segment] * upcomingCurve <= 0) {
                    cornerPending = true;
                    break;
                }
            }
            if (!cornerPending)
                inLongBend = true;
        }
        player.updatePlayer(dt);
        player.move(dt);
        // These mode sets are repeated in renderFrame. Keep both in step so the actors updated
        // here are the ones inserted for drawing.
        if (!(gameMode == 2 || gameMode == 3 || gameMode == 6 || gameMode == 8 || gameMode == 5)) {
            rival.updateRival(dt);
            rival.move(dt);
        }
        if (!(gameMode == 2 || gameMode == 3 || gameMode == 7 || gameMode == 6)) {
            cursor.updateCursor(dt);
            cursor.move(dt);
        }
        if (!(gameMode == 2 || gameMode == 3 || gameMode == 6)) {
            // guard is dereferenced here without a null check, so it must exist in every mode
            // outside 2, 3 and 6.
            guard.updateGuard(dt);
            guard.move(dt);
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i].update(dt);
        }
        player.checkCollision();
        // All collision responses are skipped while the player is invulnerable.
        if (!player.invulnerable) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].active) {
                    actors[i].applyCollision();
                }
            }
            if (!(gameMode == 2 || gameMode == 3 || gameMode == 7 || gameMode == 6) && cursor.active) {
                cursor.checkCollision();
                cursor.applyCollision();
            }
            if (!(gameMode == 2 || gameMode == 3 || gameMode == 6 || gameMode == 8 || gameMode == 5) && rival.active) {
                rival.applyCollision();
            }
        }
        if (gameMode == 7 || gameMode == 5) {
            marker.updateMarker(dt);
        }
        if (!(gameMode == 2 || gameMode == 3 || gameMode == 6 || player.invulnerable || guard == null) && guard.active) {
            guard.checkCollision();
            guard.applyCollision();
        }
        // The HUD counters keep their values while paused2 is set.
        if (!paused2) {
            if (gameMode == 5) {
                if (cursor.active) {
                    medal = 0;
                    if (cursor.distanceTo(player) > -100) {
                        medal++;
                    }
                } else if (cursor.getCountdown() > 0) {
                    medal = 1;
                } else {
                    medal = 0;
                }
            } else if (gameMode == 8) {
                // Latches at 1; nothing in this branch clears it.
                if (raceTime > targets[0]) {
                    medal = 1;
                }
            } else if (gameMode == 2) {
                if (medal > 0) {
                    // medal counts down 3, 2, 1, 0 as raceTime passes targets[0], [1] and
                    // [2]; medal 3 reads targets[0]. medal must be at most 3 on entry or the
                    // index goes negative.
                    if (raceTime >= targets[3 - medal]) {
                        medal--;
                        // lastMedal still holds the previous value here; it is brought up to date
                        // only further down.
                        if (lastMedal != medal) {
                            fullRedraw = true;
                        }
                        if (medal < 0) {
                            medal = 0;
                        }
                    }
                }
            } else if (gameMode == 3) {
                // timeBonus is widened to long before the sum. medal becomes the first i whose
                // threshold the total has not passed, or 3 past targets[2], which assumes
                // ascending targets. For example, targets 30000, 45000, 60000 and a total of
                // 40000 give 1.
                if (raceTime + timeBonus * 1000L < targets[2]) {
                    for (int i = 0; i < 3; i++) {
                        if (raceTime + timeBonus * 1000L <= targets[0 + i]) {
                            medal = i;
                            break;
                        }
                    }
                } else {
                    medal = 3;
                }
                if (lastMedal != medal) {
                    fullRedraw = true;
                }
            } else if (!(gameMode == 7 || gameMode == 6)) {
                // medal is the cursor's rank, plus one while the active cursor's distance to the
                // player exceeds -100.
                medal = cursor.rank;
                if (cursor.active && cursor.distanceTo(player) > -100) {
                    medal++;
                }
            }
        }
        // Bit 0x10 is raised once per change and only outside modes 1, 2, 3, 6 and 7. Storing medal
        // in lastMedal stops it repeating.
        if (lastMedal != medal) {
            if (!(gameMode == 1 || gameMode == 3 || gameMode == 2 || gameMode == 6 || gameMode == 7)) {
                dirtyFlags |= 0x10;
            }
            lastMedal = medal;
        }
        horizonY = 160 + (cameraZ >> 1);
        phase = 0;
        // Exponential smoothing closes clamp(dt * 5, 0, 4096) / 4096 of the remaining gap per
        // update. dt 100 closes 500/4096 (about 12%), dt 820 or more snaps straight to
        // player.height, and a negative dt changes nothing.
        heightOffset += Math.min(Math.max(dt * 5, 0), 4096) * (player.height - heightOffset) >> 12;
        playerIndex = player.segment;
        // The camera trails the player by 780 + horizonOffset units within 1024-unit segments. For
        // example, segmentPos 500 with horizonOffset 0 gives -280, which becomes 744 in the
        // previous segment.
        cameraOffsetY = player.segmentPos - (780 + horizonOffset);
        if (cameraOffsetY < 0) {
            // The camera sits in the previous segment.
            cameraOffsetY += 1024;
            playerIndex--;
            // Wraps from segment 0 to the last segment.
            if (playerIndex < 0) {
                playerIndex += segmentCount;
            }
            // sinTable indices are masked with 2047, so a full turn is 2048 steps and 512 - a
            // reads the cosine. Products are shifted by 12 as 12-bit fixed point.
            cameraHeading = -(curvature[player.segment] * player.segmentPos) >> 10;
            cameraOffsetX = player.lateral;
            // The whole 1024-unit length of the previous segment counts here, hence the << 10.
            cameraOffsetX -= GameUtil.sinTable[(512 - cameraHeading) & 2047] << 10 >> 12;
            cameraOffsetX -= GameUtil.sinTable[(512 - (cameraHeading + curvature[player.segment])) & 2047] * player.segmentPos >> 12;
        } else {
            cameraHeading = curvature[player.segment] * (1024 - player.segmentPos) >> 10;
            cameraOffsetX = player.lateral;
            cameraOffsetX -= GameUtil.sinTable[(512 - cameraHeading) & 2047] * player.segmentPos >> 12;
        }
        // Same smoothing at dt * 3, aimed at the camera's segment (playerIndex) rather than the
        // player's.
        angle += Math.min(Math.max(dt * 3, 0), 4096) * (segmentSlopes[playerIndex] - angle) >> 12;
        int waveVal = camX2 + (curvature[player.segment] * player.segmentPos >> 10);
        // Background scroll in pixels: the projected heading wraps every 2048 and maps onto 240
        // pixels, so 1024 gives 120. scrollSpeed and mapBorder are divisors and must be non-zero.
        backImageX = 240 * ((waveVal << 7) / scrollSpeed & 2047) >> 11;
        backSpriteX = 240 * ((waveVal << 7) / mapBorder & 2047) >> 11;
        int depthY = camY2 + (segmentSlopes[player.segment] * player.segmentPos >> 10);
        int depthA = ((GameUtil.sinTable[(512 - angle) & 2047] << 13) / scrollSpeed >> 12) + cameraZ;
        int depthB = ((GameUtil.sinTable[(512 - angle) & 2047] << 13) / mapBorder >> 12) + cameraZ;
        // backImageY is the top of backImage and backSpriteY the top of backSprite in renderFrame.
        backImageY = startY + (depthY << 2) / scrollSpeed + depthA;
        backSpriteY = startYOffset + (depthY << 2) / mapBorder + depthB;
        // Screen shake that fades out while shakeTimer runs down.
        // While braking or crashActive, the shake neither advances nor resets, so the last offset stays
        // in place.
        if (!(braking || crashActive)) {
            if (shakeTimer > 0) {
                // Amplitude is shakeTimer / shakeDuration times shakePriority in 12-bit fixed
                // point, so it shrinks linearly to zero. For example, shakeTimer equal to
                // shakeDuration with shakePriority 1 gives waveStep 4096 and the full shakeMagnitude,
                // shakeFrequency offset. shakeDuration must be non-zero while a shake runs.
                int waveStep = (shakeTimer * shakePriority << 12) / shakeDuration;
                waveVal = (shakeMagnitude * waveStep >> 12) * shakeStep;
                depthB = (shakeFrequency * waveStep >> 12) * shakeStep;
                setView(waveVal, depthB);
                // Flipping the sign every update puts the offset on alternate sides of the rest
                // position.
                shakeStep = -shakeStep;
                shakeTimer -= dt;
                if (shakeTimer <= 0) {
                    // Resets the view once the shake runs out so no offset is left behind.
                    setView(0, 0);
                }
            }
        }
        if (gameMode == 5 || gameMode == 8) {
            // guardTimer times the guard calls. It advances only while the guard is inactive and
            // wraps every 20480 of dt, emitting an event only when boostBar is exactly 250.
            if (!guard.active && (guardTimer += dt) >= 20480) {
                if (boostBar == 250) {
                    Actor.callGuard();
                }
                guardTimer = 0;
            }
            if (player.lap >= 2 && !cursor.active) {
                crashed = autoGear;
            }
        } else if (gameMode == 0 || gameMode == 1 || gameMode == 7) {
            if (prevBoostBar > boostBar) {
                prevBoostBar = boostBar;
            }
            if (boostBar == 250) {
                Actor.callGuard();
            }
            if (boostBar < 210) {
                if (boostBar == 250 && !(gameMode == 2 || gameMode == 3 || gameMode == 6)) {
                    if (guard == null || !guard.active) {
                        if (guardTimer >= 40960) {
                            Actor.callGuard();
                            guardTimer = 0;
                        } else {
                            guardTimer += dt;
                        }
                    } else {
                        guardTimer = 0;
                    }
                }
            } else if (gameMode == 7 || gameMode == 5) {
                // Fires every 20480 of dt, except once player.lap reaches lapLimit within the
                // last 19 segments. When suppressed, the timer is kept, so it fires as soon as
                // that condition clears.
                if (stallTimer >= 20480) {
                    if (player.lap < lapLimit || player.segment <= segmentCount - 20) {
                        Actor.stallMarker();
                        stallTimer = 0;
                    }
                } else {
                    stallTimer += dt;
                }
            }
            prevBoostBar = boostBar;
        }
        // Runs only on the update where the lap first turns 2, placing the cursor at the player's
        // position with the player's speed. For example, timeLimit 3 passes 3072.
        if (gameMode == 5 && player.lap == 2 && player.lap != player.prevLap) {
            cursor.active = true;
            cursor.place(player.lap, player.segment, player.segmentPos, 2);
            cursor.follow(player, timeLimit << 10);
            cursor.state = 2;
            cursor.speed = player.speed;
            crashed = false;
        }
        // Fires on every update spent in a segment that is a multiple of 50, not once per segment.
        if (gameMode == 5 && !cursor.active && cursor.getCountdown() > 0 && player.segment % 50 == 0) {
            triggerEvent(15);
        }
    }

    /**
     * Painter's order: road first, then sky and background layers, then bands from far to near
     * with their scenery and actors, then overlay effects on top.
     */
    private static void renderFrame() {

        computeTrackSamples();

        resetClip();
        drawRoadSegments();
        resetClip();
        // The backSprite band is cut short so it never reaches past fillLimitY.
        int bandHeight = backSprite.getFrameHeight(0);
        int bandBottom;
        if ((bandBottom = backSpriteY + bandHeight) > fillLimitY) {
            bandBottom = fillLimitY;
            bandHeight = bandBottom - backSpriteY;
        }
        // Slot 8 holds the background clip, beyond the eight road bands 0 to 7.
        if (clipWidth[8] > 0) {
            resetClip();
            // The view is 240 wide from y 36 to 285. viewY shifts it, so the strip it uncovers
            // above or below is filled first.
            if (viewY > 0) {
                screenGraphics.setColor(bgColorTop);
                screenGraphics.fillRect(0 - viewX, 36 - viewY, 240, viewY);
            } else if (viewY < 0) {
                screenGraphics.setColor(footerColor);
                screenGraphics.fillRect(0 - viewX, 285, 240, -viewY);
            }
            screenGraphics.clipRect(clipLeft[8], 36, clipWidth[8], 249);
            int imageHeight = backImage.getHeight();
            int imageWidth = backImage.getWidth();
            int imageBottom;
            if ((imageBottom = backImageY + imageHeight) > fillLimitY) {
                imageBottom = fillLimitY;
                imageHeight = imageBottom - backImageY;
            }
            if (backImageY > 36) {
                screenGraphics.setColor(bgColorTop);
                screenGraphics.fillRect(0 - viewX, 36,
                        240, Math.min(backImageY, fillLimitY) - 36);
            }
            // bgColorBottom fills any gap below the image and above the band; otherwise the image
            // is cropped to end where the band ends.
            if (imageBottom < bandBottom) {
                screenGraphics.setColor(bgColorBottom);
                fillClipped(0 - viewX, imageBottom, 240,
                        bandBottom - imageBottom);
            } else {
                imageHeight = bandBottom - backImageY;
            }
            // Background image, wrapped horizontally.
            if (imageHeight > 0) {
                // Two regions wrap the image: columns 0 to 240 - backImageX go at x backImageX, and the
                // last backImageX columns go at x 0. With backImageX 100, 140 columns go right and 100
                // columns fill the left.
                screenGraphics.drawRegion(backImage, 0, 0,
                        240 - backImageX, imageHeight, 0,
                        backImageX - viewX, backImageY, 0);
                screenGraphics.drawRegion(backImage, imageWidth - backImageX,
                        0, backImageX, imageHeight, 0, -viewX,
                        backImageY, 0);
            }
            if (bandHeight > 0) {
                int bandLeft0;
                int bandWidth0;
                // backSprite is drawn twice, 240 apart, each clipped to its own side of backSpriteX so
                // the copies tile without overlap. A non-positive clip width skips the draw.
                if ((0 + viewX) + 240 < clipLeft[8]) {
                    bandLeft0 = clipLeft[8];
                    bandWidth0 = 0;
                } else {
                    bandLeft0 = Math.max(clipLeft[8],
                            backSpriteX - viewX);
                    bandWidth0 = (bandWidth0 = Math.min(clipLeft[8] +
                            clipWidth[8], 0 + viewX + 240)) - bandLeft0;
                }
                screenGraphics.setClip(bandLeft0, backSpriteY, bandWidth0, bandHeight);
                if (bandWidth0 > 0) {
                    backSprite.drawFrame(screenGraphics, 0, backSpriteX -
                            viewX + 120, backSpriteY, 0);
                }
                int bandLeft1;
                int bandWidth1;
                if ((0 + backSpriteX) - viewX < clipLeft[8]) {
                    bandLeft1 = clipLeft[8];
                    bandWidth1 = 0;
                } else {
                    bandLeft1 = Math.max(clipLeft[8],
                            0 - viewX);
                    bandWidth1 = (bandWidth1 = Math.min(clipLeft[8] +
                            clipWidth[8], (0 + backSpriteX) - viewX)) -
                            bandLeft1;
                }
                screenGraphics.setClip(bandLeft1, backSpriteY, bandWidth1, bandHeight);
                if (bandWidth1 > 0) {
                    backSprite.drawFrame(screenGraphics, 0, -240 + backSpriteX -
                            viewX + 120, backSpriteY, 0);
                }
                // Restores the background clip for the fill below.
                screenGraphics.setClip(clipLeft[8], 36, clipWidth[8], 249);
            }
            if (bandBottom < fillLimitY) {
                screenGraphics.setColor(fillPalette);
                screenGraphics.fillRect(0 - viewX, bandBottom, 240,
                        fillLimitY - bandBottom);
            }
        }
        if (!crashActive) {
            for (int i2 = 0; i2 < actors.length; i2++) {
                addToRenderList(actors[i2]);
            }
        }
        if (gameMode == 7 || gameMode == 5) {
            addToRenderList(marker);
        }
        // Same mode sets as in updateGame.
        if (!(gameMode == 2 || gameMode == 3 || gameMode == 6 || gameMode == 8 || gameMode == 5)) {
            addToRenderList(rival);
        }
        if (!(gameMode == 2 || gameMode == 3 || gameMode == 7 || gameMode == 6)) {
            addToRenderList(cursor);
        }
        if (!(gameMode == 2 || gameMode == 3 || gameMode == 6)) {
            addToRenderList(guard);
        }
        addToRenderList(player);
        // One tenth of the spread between bands 3 and 0; a spread of 200 gives 20. It is the
        // sideways shift of the speed lines' outer ends.
        speedLineShift = (bandX[3] - bandX[0]) / 10;
        // Bands are drawn from far to near.
        for (int bandIdx = 7; bandIdx >= 0; bandIdx--) {
            resetClip();
            screenGraphics.clipRect(clipLeft[bandIdx], 36, clipWidth[bandIdx], clipBottom[bandIdx] - 36);
            int bandType = bandIndex[bandIdx];
            int baseX = bandX[bandIdx];
            int baseY = bandY[bandIdx];
            int baseZ = bandZ[bandIdx];
            int scale = bandScale[bandIdx];
            // Fog weight rises from 0 at fogStart to 256 at 8192; fogStart 4096 and baseY 6144
            // give 128.
            int dim = baseY > fogStart ? (baseY - fogStart << 8) / (8192 - fogStart) : 0;
            // Black and white checkered banner across the road.
            if (bandType == 0 && baseY > 500) {
                // The banner spans heights 500 to 800 above the band in 8 columns by 2 rows. shade
                // starts from the row number, so the rows alternate. The +1 on each cell covers
                // rounding gaps.
                int topZ = baseZ + 800;
                int bottomZ = baseZ + 500;
                int bannerLeft = bandScreenX[bandIdx];
                int bannerRight = bannerLeft + bandScreenWidth[bandIdx];
                int transY1 = horizonY - (topZ * scale >> 12);
                int transY2 = horizonY - (bottomZ * scale >> 12);
                for (int row = 0; row < 2; row++) {
                    int shade = row & 1;
                    for (int col = 0; col < 8; col++) {
                        if (shade == 0) {
                            screenGraphics.setColor(0);
                        } else {
                            screenGraphics.setColor(0xffffff);
                        }
                        fillClipped(((bannerRight - bannerLeft) * col >> 3) + bannerLeft,
                                ((transY2 - transY1) * row >> 1) + transY1,
                                (bannerRight - bannerLeft >> 3) + 1, (transY2 - transY1 >> 1) + 1);
                        shade = shade + 1 & 1;
                    }
                }
                screenGraphics.setColor(0);
                screenGraphics.drawLine(bannerLeft, transY1, bannerLeft, bandScreenY[bandIdx]);
                screenGraphics.drawLine(bannerRight, transY1, bannerRight, bandScreenY[bandIdx]);
            }
            short cellState;
            // The top nibble selects the kind (0x3000 shape group, 0x1000 sprite), bit 0x800
            // mirrors x, and the low 11 bits index the group. Bands with baseY of 500 or less get
            // no scenery.
            if ((cellState = cellStates[bandType]) != 0 && baseY > 500) {
                // Shape group: colour (0), rectangle (1), triangle (2) and line (3) entries.
                if ((cellState & 0xf000) == 0x3000 && bandIdx != 0 && bandIdx < 15) {
                    boolean mirror1 = (cellState & 0x800) != 0;
                    int cellGroup1 = cellState & 0x7ff;
                    int shapeColor = 0;
                    for (int shapeIdx1 = 0; shapeIdx1 < groupSizes[cellGroup1]; shapeIdx1++) {
                        short[] shape;
                        if ((shape = groupShapes[cellGroup1][shapeIdx1])[0] == 0) {
                            // Colour entries pack three values as red, green and blue; 255, 128, 0
                            // gives 0xFF8000. The colour applies to the following entries of the
                            // group and starts as black.
                            shapeColor = shape[1 + 2] + (shape[1 + 1] << 8) +
                                    (shape[1] << 16);
                            if (dim != 0) {
                                shapeColor = blendColor(paletteBase, shapeColor, dim);
                            }
                        } else if (shape[0] == 1) {
                            int rectX2;
                            int rectX1;
                            if (mirror1) {
                                // Mirroring negates the x offset and grows the rectangle
                                // leftwards. shape[3] is the width and shape[4] the height above
                                // shape[2].
                                rectX1 = (rectX2 = -shape[1] + baseX) -
                                        shape[1 + 2];
                            } else {
                                rectX2 = (rectX1 = shape[1] + baseX) + shape[1 + 2];
                            }
                            int rectZ2;
                            int rectZ1 = (rectZ2 = shape[2] + baseZ) +
                                    shape[4];
                            // Projection maps x to 120 + x * scale / 4096 and height to horizonY -
                            // z * scale / 4096; x 100 at scale 2048 lands at 170.
                            int leftX = 120 + (rectX1 * scale >> 12);
                            int rightX = 120 + (rectX2 * scale >> 12);
                            int topY = horizonY - (rectZ1 * scale >> 12);
                            int botY = horizonY - (rectZ2 * scale >> 12);
                            screenGraphics.setColor(shapeColor);
                            fillClipped(leftX, topY, rightX - leftX, botY - topY);
                        } else if (shape[0] == 2) {
                            // Each vertex height packs a band offset relative to bandIdx in bits
                            // 14 and up, and the height in the low 13 bits.
                            int bi1 = bandIdx + (shape[2] >> 14);
                            int bi2 = bandIdx + (shape[3 + 1] >> 14);
                            int bi3 = bandIdx + (shape[3 + 3] >> 14);
                            if (bi1 < 8 && bi2 < 8 && bi3 < 8) {
                                int ds1 = bandScale[bi1];
                                int ds2 = bandScale[bi2];
                                int ds3 = bandScale[bi3];
                                // A vertex in a band with scale 0 has no projection, so the shape
                                // is dropped.
                                if (!(ds1 == 0 || ds2 == 0 || ds3 == 0)) {
                                    int dw1 = (shape[2] & 0x1fff) + bandZ[bi1];
                                    int dw2 = (shape[3 + 1] & 0x1fff) + bandZ[bi2];
                                    int dw3 = (shape[3 + 3] & 0x1fff) + bandZ[bi3];
                                    int dx1;
                                    int dx2;
                                    int dx3;
                                    if (mirror1) {
                                        dx1 = -shape[1] + bandX[bi1];
                                        dx2 = -shape[3] + bandX[bi2];
                                        dx3 = -shape[5] + bandX[bi3];
                                    } else {
                                        dx1 = shape[1] + bandX[bi1];
                                        dx2 = shape[3] + bandX[bi2];
                                        dx3 = shape[3 + 2] + bandX[bi3];
                                    }
                                    int tx1 = 120 + (dx1 * ds1 >> 12);
                                    int tx2 = 120 + (dx2 * ds2 >> 12);
                                    int tx3 = 120 + (dx3 * ds3 >> 12);
                                    int ty1 = horizonY - (dw1 * ds1 >> 12);
                                    int ty2 = horizonY - (dw2 * ds2 >> 12);
                                    int ty3 = horizonY - (dw3 * ds3 >> 12);
                                    screenGraphics.setColor(shapeColor);
                                    fillTriangle(tx1, ty1, tx2, ty2, tx3, ty3);
                                }
                            }
                        } else if (shape[0] == 3) {
                            int bi1 = bandIdx + (shape[2] >> 14);
                            int bi2 = bandIdx + (shape[3 + 1] >> 14);
                            // Out-of-range or unprojected vertices skip only this entry; later
                            // entries still draw.
                            if (bi1 > 8 || bi2 > 8) {
                                continue;
                            }
                            int ds1 = bandScale[bi1];
                            int ds2 = bandScale[bi2];
                            if (ds1 == 0 || ds2 == 0) {
                                continue;
                            }
                            int dw1 = (shape[2] & 0x1fff) + bandZ[bi1];
                            int dx1;
                            int dx2;
                            if (mirror1) {
                                dx1 = -shape[1] + bandX[bi1];
                                dx2 = -shape[3] + bandX[bi2];
                            } else {
                                dx1 = shape[1] + bandX[bi1];
                                dx2 = shape[3] + bandX[bi2];
                            }
                            int tx1 = 120 + (dx1 * ds1 >> 12);
                            int tx2 = 120 + (dx2 * ds2 >> 12);
                            int ty1 = horizonY - (dw1 * ds1 >> 12);
                            int ty2 = horizonY - (((shape[2 + 2] & 0x1fff) +
                                    bandZ[bi2]) * ds2 >> 12);
                            screenGraphics.setColor(shapeColor);
                            screenGraphics.drawLine(tx1, ty1, tx2, ty2);
                        }
                    }
                }
                // Single scaled scenery sprite.
                if ((cellState & 0xf000) == 0x1000) {
                    boolean mirror2 = (cellState & 0x800) != 0;
                    int spriteGroup = cellState & 0x7ff;
                    short spriteOffset = spriteOffsets[spriteGroup];
                    int spriteIndex = byteTableA[spriteGroup] & 0xff;
                    int spriteX = spriteOffset + baseX;
                    int spriteZ = trackHeights[spriteIndex] + baseZ;
                    // Drawn full size at the camera distance 780 + horizonOffset and smaller
                    // beyond it; horizonOffset 0 and baseY 1560 give 2048, half size. baseY is
                    // above 500 here, so the divisor is never zero.
                    drawFrame(spriteIndex + 10, Math.min(4096, (780 + horizonOffset << 12) / baseY),
                            120 + (spriteX * scale >> 12), horizonY - (spriteZ * scale >> 12),
                            mirror2 ? 1 : 0);
                }
            }
            if (bandIdx <= 12) {
                // The band's actors draw after its scenery so they appear in front of it.
                Actor[] actorPool = bandSprites[bandIdx];
                short spriteCount = bandCount[bandIdx];
                for (int i = 0; i < spriteCount; i++) {
                    actorPool[i].draw();
                }
            }
        }
        resetClip();
        // effectLevel above 1 adds speed lines; above 2 it also adds the decal lines.
        if (!crashActive && player.effectLevel > 1) {
            resetClip();
            int frameHeight = 247;
            int frameWidth = 238;
            int frameTop = 37;
            int frameLeft = 1;
            screenGraphics.clipRect(1 -
                    viewX, 37 - viewY, 238, 247);
            for (int line = 0; line < 5; line++) {
                // Each of the 5 lines runs at angle speedLines[line][0], from radius 20 out to
                // segLen, around (120, 170 + cameraZ). Angles 624 to 1416 take highlightColor.
                // With cameraZ 0 and speedLines[line][1] 140, segLen is 20, the same radius as the
                // inner end.
                int cosA1 = GameUtil.sinTable[(512 -
                        speedLines[line][0]) & 0x7ff] << 4;
                int sinA1 = GameUtil.sinTable[speedLines[line][0] & 0x7ff] << 4;
                int segLen = (60 - cameraZ + speedLines[line][1]) /
                        10;
                if (speedLines[line][0] >= 624 &&
                        speedLines[line][0] <= 1416) {
                    screenGraphics.setColor(highlightColor);
                } else {
                    screenGraphics.setColor(fillColor);
                }
                screenGraphics.drawLine(120 +
                        (cosA1 * 20 >> 12), 170 + cameraZ +
                        (sinA1 * 20 >> 12), 120 + speedLineShift +
                        (cosA1 * segLen >> 12), 170 +
                        cameraZ + (sinA1 * segLen >> 12));
            }
            if (player.effectLevel > 2) {
                // Advances one of 8 decal frames every two frameTicks; wheelOffsets holds x, y, z
                // triples.
                int frame = frameTicks >> 1 & 7;
                int[] decalPoints = partGroups[frame];
                for (int p = 0;
                        p < decalPoints.length; p++) {
                    int pointBase = decalPoints[p] *
                            3;
                    int sx1 = wheelOffsets[pointBase] +
                            player.x - (player.steer *
                            15);
                    int sy1 = wheelOffsets[pointBase + 1] + player.y;
                    int sz1 = 285 - wheelOffsets[pointBase + 2];
                    // Project the line end towards the vanishing point (120, 125).
                    int sx0;
                    // At the vanishing row the divisor would be zero, so the line is drawn
                    // vertical instead. For example, (60, 200) with sz1 250 projects to sx0 21.
                    if (sy1 == 125) {
                        sx0 = sx1;
                    } else {
                        sx0 = 120 -
                                ((120 - sx1 <<
                                        12) / (125 - sy1) * (125 - sz1) >> 12);
                    }
                    screenGraphics.setColor(14600869);
                    screenGraphics.drawLine(sx1,
                            sy1, sx0, sz1);
                }
            }
        }
    }

    private static Graphics savedGraphics;
    private static boolean menuSelectable;
    private static int currentMenu;
    static boolean goalReached;
    static int startDelay;
    static int speedScale;
    static int gripRatio;
    private static int checkpointCount;
    private static int speedScaleTarget;
    private static int speedScaleCurrent;
    private static int speedScaleDisplay;
    private static int zoomOffset;
    private static int zoomScale;
    private static int savedOpponents;
    private static int fieldOfView;
    private static int[] lapTimes = new int[1];
    private static int bestLap;
    private static int lapTick;
    private static int lapFlash;
    static int spriteCount;
    private static boolean messageVisible;
    static int turnRate;
    static int cameraDistance;
    private static int cameraTilt;
    static int scrollX;
    static int shakeOffset;
    private static int bankAngle;
    static int finishPosition;
    static int currentLap;
    static int[] lapRecords;
    static boolean assistDefault;
    static int difficultyLevel;
    static short[][] trackHills;
    static int[] sliceWidth;
    static boolean assistEnabled;
    static int boostPower;
    static int activeOpponents;
    static int overtakeCount;
    private static int trickScore;
    private static int trickCombo;
    private static String trickName;
    private static int trickTimer;
    static int targetCount;
    private static int driftTime;
    private static int driftScore;
    private static int driftCombo;
    static boolean drifting;
    private static int timeLimit;
    private static boolean resultShown;
    static int crashCount;
    private static boolean introSkipped;
    private static boolean showIntro;
    private static boolean introActive;
    private static int[][] replayData;

    // Inserts an active actor into the draw list of its slice, sorted by offset.
    private static void addToRenderList(Actor actor) {
        if (!actor.active) {
            return;
        }
        int slice;
        // Slice indexes wrap around the looping track. With 200 segments, a first slice at segment
        // 198 and an actor on segment 2, this gives -196 + 200 = 4.
        if ((slice = actor.segment - bandIndex[0]) < 0) {
            slice += segmentCount;
        }
        // In the farthest listed slice, only actors whose offset is below the camera's segment
        // offset are kept.
        if ((slice < 7 || slice == 7 && actor.segmentPos < cameraOffsetY) && actor.isVisibleIn(slice)) {
            short count = bandCount[slice];
            Actor[] bandActors = bandSprites[slice];
            int insertAt = 0;
            // When a slice's list is full, the actor is left out of the draw list. It may still be
            // added to the solid list below.
            if (count < bandActors.length) {
                // Lists are kept in descending offset. Larger offsets come first and are drawn
                // first.
                for (; insertAt < count && bandActors[insertAt].segmentPos >= actor.segmentPos; insertAt++) {}
                for (int index = count; index > insertAt; index--) {
                    bandActors[index] = bandActors[index - 1];
                }
                bandActors[insertAt] = actor;
                bandCount[slice]++;
            }
            // Types 0 and 4 are also recorded as solid for their slice.
            if (actor.kind == 0 || actor.kind == 4) {
                buttonSprites[slice][bucketCount[slice]] = actor;
                bucketCount[slice]++;
            }
        }
    }

    private static void resetRace() {
        turnRate = 128;
        cameraDistance = 1450;
        cameraHeight = cameraHeights[0];
        // The intro runs again from its first step, and the counts the finish tests read start
        // afresh; mode 2's medal counts down from 3 as the time survived passes the targets.
        introStep = 0;
        gaugeFill = 0;
        raceFinished = false;
        // Not passed yet: the pass of the previous race would keep the pause menu shut.
        bonusMode = false;
        resultTimer = 0;
        collected = 0;
        jumpScore = 0;
        targetHit = false;
        slowMotion = 0;
        medal = gameMode == 2 ? 3 : 0;
        bankAngle = 0;
        crashActive = false;
        goalReached = false;
        for (int index = 0; index < 2; index++) {
            actors[index].active = false;
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 6 && gameMode != 8 && gameMode != 5) {
            rival.active = false;
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7 && gameMode != 6) {
            cursor.active = false;
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 6) {
            guard.active = false;
        }
        if (gameMode == 7 || gameMode == 5) {
            marker.active = false;
        }
        player.place(0, segmentCount - 1, 1023, 0);
        player.x = 0;
        player.y = 0;
        player.active = true;
        Actor.collisionCount = 0;
        Actor.lastHitIndex = -1;
        camX2 = 0;
        camY2 = 0;
        playerIndex = player.segment;
        // The camera starts 780 units behind the player. Segments are 1024 long, so a negative
        // offset borrows one from the previous segment, wrapping below zero.
        cameraOffsetY = player.segmentPos - 780;
        cameraOffsetX = player.lateral;
        cameraTilt = 0;
        scrollX = 0;
        viewY = 0;
        if (cameraOffsetY < 0) {
            cameraOffsetY += 1024;
            if (--playerIndex < 0) {
                playerIndex += segmentCount;
            }
        }
        backImageX = 0;
        backSpriteX = 0;
        horizonY = 160;
        startDelay = 0;
        Actor.scaleX = 4096;
        Actor.scaleY = 4096;
        short baseGrip;
        // gripRatio works out to 4096 * 4096 / (4096 + fittedStats[4]). For example,
        // fittedStats[4] of 4096 gives 2048. The car's grip stat must be nonzero.
        int totalGrip = (baseGrip = layerPositions[buttons[0]][3]) + (baseGrip * fittedStats[4] >> 12);
        gripRatio = (baseGrip << 12) / totalGrip;
        speedScale = 1024;
        timeBonus = 0;
        driftTime = 0;
        driftScore = 0;
        driftCombo = 0;
        drifting = false;
        cameraOffsetX = player.lateral;
        shakeTimer = 0;
        checkpointIndex = -1;
        checkpointCount = 0;
        assistEnabled = assistDefault;
        boostPower = 16384;
        if (getCellId(buttons[1], buttons[2]) == 27) {
            opponentCount = 2;
        } else if (gameMode == 4) {
            opponentCount = 5;
        } else {
            opponentCount = 7;
        }
        for (int index = 0; index < 7; index++) {
            if (index < 3) {
                // AI speed scales with difficultyLevel / 128. At level 128, the first three
                // opponents get 30 and the rest 20.
                Actor.aiSpeeds[index][1] = 30 * difficultyLevel >> 7;
            } else {
                Actor.aiSpeeds[index][1] = 20 * difficultyLevel >> 7;
            }
            Actor.aiSpeeds[index][0] = Actor.aiSpeeds[index][1];
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7 && gameMode != 6) {
            Actor.initAll();
        }
        if (gameMode == 5) {
            activeOpponents = 1;
        } else if (gameMode == 3) {
            activeOpponents = 0;
        } else if (gameMode == 6) {
            activeOpponents = 0;
        } else if (gameMode == 2) {
            activeOpponents = 3;
        } else {
            activeOpponents = opponentCount;
        }
        // This must follow the activeOpponents choice above.
        initOpponents();
        raceTime = 0;
        bonusActive = false;
        for (int index = 0; index < scores.length; index++) {
            scores[index] = 0;
        }
        player.lap = 0;
        Actor.aiMode = 1;
        if (gameMode == 5) {
            timeLimit = 20;
        }
        if (gameMode == 8) {
            startDelay = 250;
            activeOpponents = 0;
            cursor.active = true;
            cursor.follow(player, 2048);
            cursor.state = 2;
            cursor.speed = player.speed;
            assistEnabled = false;
            // -7168 places the player seven full 1024-unit segments back.
            player.place(0, segmentCount - 1, -7168, 0);
            // This start speed is twice the 68266 used by the other modes.
            player.speed = 136533;
            player.lap = -1;
        } else if (gameMode == 4) {
            timeBonus = 30000;
            scores[13] += 30000;
            speedScale = 4096;
        } else if (gameMode == 3) {
            player.place(0, segmentCount - 1, -7168, 0);
            player.speed = 68266;
            elapsedTime = 0L;
            player.lap = -1;
        } else if (gameMode == 6) {
            targetCount = 0;
            player.place(0, segmentCount - 1, -7168, 0);
            player.speed = 68266;
            player.lap = -1;
        } else if (gameMode == 2) {
            player.place(0, segmentCount - 1, -7168, 0);
            player.speed = 68266;
            trickScore = 0;
            trickCombo = 0;
            trickName = "";
            trickTimer = 0;
            player.lap = -1;
        } else if (gameMode == 7) {
            startDelay = 250;
            activeOpponents = 0;
            player.place(0, segmentCount - 1, -7168, 0);
            player.speed = 136533;
            player.lap = -1;
        }
        overtakeCount = 0;
        paused2 = false;
        bonusCount = 0;
        for (int index = 0; index < 1; index++) {
            lapTimes[index] = 0;
        }
        bestLap = 0;
        lapTick = 0;
        lapFlash = 0;
        backImageY = startY;
        backSpriteY = startYOffset;
        backImageX = 0;
        backSpriteX = 0;
        Actor.resetAll();
        messageTimer = 0;
        messageVisible = false;
        bonus = 0;
        speedScaleTarget = speedScale;
        speedScaleDisplay = speedScale;
        speedScaleCurrent = speedScale;
        zoomOffset = 0;
        zoomScale = 4096;
        // This is captured after the mode-specific overrides, which may have zeroed
        // activeOpponents.
        savedOpponents = activeOpponents;
        fieldOfView = 1024;
        horizonOffset = 0;
        resetHud();
        crashCount = 0;
        shakeOffset = 0;
        frameCounter = 0;
        Actor.hitCount = 0;
        Actor.boostCount = 0;
        resultShown = false;
        crashed = false;
        // Rows are dropped before the table itself, so no previous replay carries into the new
        // race.
        if (replayData != null) {
            for (int index = 0; index < replayData.length; index++) {
                replayData[index] = null;
            }
            replayData = null;
        }
    }

    /**
     * Cursors for all 10 levels are cleared. Opening a menu always starts at depth 0.
     */
    private static void openMenu(int menu) {
        for (int index = 0; index < 10; index++) {
            selectionIndex[index] = 0;
            changed[index] = false;
        }
        menuIndex = 0;
        currentMenu = menu;
        menuActive = true;
    }

    private static void enterMenuItem(int item) {
        int nextMenu;
        // Column 0 of a menu node is its screen, and column item + 3 is the child node. -1 acts as
        // back.
        if ((nextMenu = screenLayouts[currentMenu][item + 3]) == -1) {
            menuBack();
            return;
        }
        int screen = screenLayouts[nextMenu][0];
        // The current menu is pushed before the depth rises. menuBack pops it in reverse.
        menuStack[menuIndex] = currentMenu;
        // On first launch this entry shows the intro screen instead.
        if (screen == 23 && allowMore) {
            // dialogRedraw makes showEndDialog draw the first page on entry.
            dialogRedraw = true;
            introTimer = 0;
            introActive = true;
            introSkipped = false;
            screen = 22;
            allowMore = false;
            // A failed save is ignored so the menu still moves on.
            try {
                saveGame();
            } catch (Exception e) {}
        }
        setScreen(screen);
        currentMenu = nextMenu;
        menuIndex++;
    }

    private static void menuBack() {
        if (menuIndex > 0) {
            menuIndex--;
            currentMenu = menuStack[menuIndex];
            menuActive = true;
            setScreen(screenLayouts[currentMenu][0]);
        }
    }

    // Moves the cursor of the given menu level; returns true when the selection key was pressed.
    private static boolean handleMenuInput(int level, int itemCount, int prevKey, int nextKey, boolean wrap) {
        // A negative key state means pressed. Keys 15, 18 and 6 select.
        if (menuActive && (keySnapshot[15] < 0 || keySnapshot[18] < 0 || keySnapshot[6] < 0)) {
            if (menuSelectable) {
                try {
                    // Selection is reported while sound channel 0 still plays, without starting
                    // the confirm sound.
                    if (SoundPlayer.isPlaying(0)) {
                        return true;
                    }
                    // On screens 26, 27, 28 and 31, the confirm sound plays only for items whose
                    // first flag is set. The result is true either way.
                    if (screenId != 26 && screenId != 28 && screenId != 31 && screenId != 27 || trackStates[selectionIndex[menuIndex]][0] != 0) {
                        SoundPlayer.play(8, 0, 1);
                        return true;
                    }
                    return true;
                } catch (Exception e) {
                    return true;
                }
            }
            return true;
        }
        // prevKey chooses which key pair (11/3 or 13/5) steps backward. Stepping back from the
        // first item wraps only if wrap is set.
        if ((prevKey == 11 || prevKey == 3) && (keySnapshot[11] < 0 || keySnapshot[3] < 0)) {
            if (selectionIndex[level] == 0) {
                if (wrap) {
                    selectionIndex[level] = itemCount - 1;
                }
            } else {
                selectionIndex[level] = selectionIndex[level] - 1;
            }
            changed[level] = true;
            // On screen 18 during first launch, item 2 is stepped over in this direction and in
            // the 12/9 one.
            if (screenId == 18 && allowMore && selectionIndex[level] == 2) {
                selectionIndex[level]--;
            }
        }
        if ((prevKey == 13 || prevKey == 5) && (keySnapshot[13] < 0 || keySnapshot[5] < 0)) {
            if (selectionIndex[level] == 0) {
                if (wrap) {
                    selectionIndex[level] = itemCount - 1;
                }
            } else {
                selectionIndex[level] = selectionIndex[level] - 1;
            }
            changed[level] = true;
        }
        // nextKey chooses the forward pair, 12/9 or 14/7.
        if ((nextKey == 12 || nextKey == 9) && (keySnapshot[12] < 0 || keySnapshot[9] < 0)) {
            if (selectionIndex[level] == itemCount - 1) {
                if (wrap) {
                    selectionIndex[level] = 0;
                }
            } else {
                selectionIndex[level] = selectionIndex[level] + 1;
            }
            if (screenId == 18 && allowMore && selectionIndex[level] == 2) {
                selectionIndex[level]++;
            }
            changed[level] = true;
        }
        if ((nextKey == 14 || nextKey == 7) && (keySnapshot[14] < 0 || keySnapshot[7] < 0)) {
            if (selectionIndex[level] == itemCount - 1) {
                if (wrap) {
                    selectionIndex[level] = 0;
                }
            } else {
                selectionIndex[level] = selectionIndex[level] + 1;
            }
            changed[level] = true;
        }
        return false;
    }

    private static void drawMenuBackground(boolean showOverlay, boolean showCharacter) {
        screenGraphics.setColor(0);
        fillClipped(0, 0, 240, 320);
        backgroundSprite.drawFrame(screenGraphics, 0, 120, 120, 0);
        if (showOverlay) {
            backgroundSprite.drawFrame(screenGraphics, 1, 0, 0, 0);
        }
        if (showCharacter) {
            byte character = buttons[0];
            int spriteIndex = carData[character][2];
            byte colorIndex = carLoadouts[character][0];
            // If the character's sprite is not loaded, nothing is drawn for it.
            if (sprites[spriteIndex] == null) {
                return;
            }
            sprites[spriteIndex].setPalette(colorIndex);
            sprites[spriteIndex].drawFrame(screenGraphics, 0, 120, 290, 0);
        }
    }

    private static boolean toggleSetting(int option) {
        boolean toggled = false;
        if (option == 0) {
            // The sound toggle goes through applySoundSetting. The vibration toggle saves settings
            // directly.
            if (keySnapshot[15] < 0 || keySnapshot[18] < 0 || keySnapshot[6] < 0) {
                soundEnabled = !soundEnabled;
                applySoundSetting();
                toggled = true;
            }
        } else if (option == 1 && (keySnapshot[15] < 0 || keySnapshot[18] < 0 || keySnapshot[6] < 0)) {
            useAltLabel = !useAltLabel;
            toggled = true;
            saveGame();
        }
        return toggled;
    }

    private static void beginBufferDraw() {
        // Each call must be paired with endBufferDraw. A second call first would save the buffer
        // as the screen context.
        savedGraphics = screenGraphics;
        screenGraphics = bufferGraphics;
    }

    private static void endBufferDraw() {
        screenGraphics = savedGraphics;
        savedGraphics = null;
    }

    private static void drawBuffer() {
        screenGraphics.drawImage(bufferImage, 0, 0, 0);
    }

    private static boolean ensureFrameLoaded(int character, int animation) {
        boolean loaded = false;
        Sprite sprite;
        // Only frame 0 of the animation is loaded. The result is true when a load was requested.
        if ((sprite = sprites[carData[character][2]]).frames == null || sprite.frames[animation] == null || sprite.frames[animation][0] == null) {
            sprite.loadFrame(animation, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    private static void releaseFrames(int character) {
        Sprite sprite;
        if ((sprite = sprites[carData[character][2]]).frames == null) {
            return;
        }
        // One frame per colour of the car, and one more for the locked look.
        for (int animation = 0; animation <= choices[character].length; animation++) {
            if (sprite.frames[animation] != null) {
                sprite.frames[animation][0] = null;
            }
        }
    }

    // Bar ends of the four shown stats (top speed, power, 0-100 time, grip): the best car's value in
    // /6 with the best part of every slot in /1 entry 4 (290, 400, 95, 85 scaled up), rounded up.
    private static int[] statBarEnds = {400, 630, 100, 140};
    private static int dialogChoice;
    static byte[] dataBytes;
    static boolean sharedFlag;
    static int[] sharedTable;
    private static int levelIndex;
    static int sharedCount;
    static int sharedIndex;
    static int sharedLimit;
    static byte[] loadingText;
    static int sharedValue;
    static int sharedAmount;
    static int sharedLevel;
    static int sharedSize;
    static int sharedStep;
    static int[] sharedList;
    static int[] sharedArray;
    static byte[] sharedBytes;
    static int sharedTotal;
    static boolean sharedActive;
    static int sharedMode;
    static int[] sharedCounts;
    private static int[] itemBadges = new int[GameData.menuEntries.length];
    private static boolean pendingRefresh;
    private static int slideOffset;

    private static boolean handleOption(int which) {
        if (changed[which] || fullRedraw) {
            if (fullRedraw) {
                selectionIndex[which] = 0;
            }
            fullRedraw = false;
            changed[which] = false;
            beginBufferDraw();
            setClipRect(0, 0, 240, 320);
            drawMenuBackground(false, false);
            for (int i = 0; i < 2; i++) {
                sprites[38].drawFrame(screenGraphics, 9, 32, 125 + i * 25 - 6, 0);
            }
            String popup = null;
            // Screen 35 shows prompt 212, and every other screen shows prompt 27.
            if (screenId == 35) {
                popup = wrapText(GameUtil.getString(212), 1, 220);
            } else {
                popup = wrapText(GameUtil.getString(27), 1, 220);
            }
            fonts[1].setPalette(0);
            drawTextLines(popup, 1, 120, 70, 3);
            int selected = 0;
            int response = -1;
            int optionCount = 2;
            try {
                GameUtil.getString(2);
            } catch (Exception e) {
            }
            endBufferDraw();
            setClipRect(0, 0, 240, 320);
            changed[which] = false;
        }
        drawBuffer();
        for (int i2 = 0; i2 < 2; i2++) {
            // The two rows sit at y 125 and 150. Only the selected row gets the highlight frame
            // and palette 2.
            if (selectionIndex[which] == i2) {
                fonts[1].setPalette(2);
                sprites[38].drawFrame(screenGraphics, 8, 32, 125 + i2 * 25 - 7, 0);
            } else {
                fonts[1].setPalette(0);
            }
            drawStringById(i2 == 1 ? 36 : 35, 1, 120, 125 + i2 * 25, 3);
        }
        drawCursor(true, 7, 125 + (selectionIndex[which] * 25), false);
        // Back resets the choice to the first row and reports the option as handled.
        if (keySnapshot[19] < 0) {
            selectionIndex[which] = 0;
            return true;
        } else if (!handleMenuInput(which, 2, 11, 12, true)) {
            return false;
        } else {
            return true;
        }
    }

    private static void drawLoadingScreen() {
        setClipRect(0, 0, 240, 320);
        screenGraphics.setColor(0);
        fillClipped(0, 0, 240, 320);
        fonts[0].palette = 0;
        if (loadingText != null) {
            drawUtf8TextLines(loadingText, 0, 120, 125, 3);
        }
        int length = 10 * 30;
        int length2 = 4 * 30;
        screenGraphics.setColor(0);
        // The 101×3 outline frames the 100×2 track that drawProgressBar fills.
        screenGraphics.drawRect(69, 298, 101, 3);
        screenGraphics.setColor(4737096);
        fillClipped(70, 299, 100, 2);
        fonts[0].setPalette(0);
        drawUtf8Text(dataBytes, 0, 120, 293, 33);
    }

    private static void drawProgressBar(int total, int step, int done, int max) {
        if (done > 0) {
            screenGraphics.setColor(16747057);
            // The fill width is done * 100 / max px, so done 3 of max 12 fills 25 px. max must be
            // non-zero when done > 0.
            fillClipped(70, 299, done * 100 / max, 2);
        }
    }

    private static void pickLoadingTip() {
        // Cleared first, so if loading throws, drawLoadingScreen skips the text block.
        loadingText = null;
        byte[] data = GameUtil.getTextBytes(GameUtil.random(257, 264));
        loadingText = wrapTextBytes(data, 0, 170);
    }

    private static void enableAltLabels() {
        useAltLabel = true;
    }

    private static void drawPanel(String header, int layout, int boxY, String bottomHint, boolean showBox, boolean showCoins) {
        if (layout >= 0) {
            backgroundSprite.drawFrame(screenGraphics, 0, 120, 120, 0);
        }
        screenGraphics.setColor(0);
        fonts[1].setPalette(1);
        sprites[38].drawFrame(screenGraphics, 10, 0, 0, 0);
        drawString(header, 1, 33, 8, 20);
        if (showBox) {
            screenGraphics.setColor(0);
            // Layout -1 gets the narrower 180×14 box. Any layout of 0 or more also repaints the
            // full background first.
            if (layout == -1) {
                screenGraphics.fillRect(30, boxY, 180, 14);
            } else {
                screenGraphics.fillRect(7, boxY, 226, 20);
            }
        }
        if (showCoins) {
            fonts[1].setPalette(0);
            drawString(GameUtil.getString(168), 1, 200, 280, 24);
            // The count drawn at the right is one below findCurrentLevel(). Gold is drawn at the
            // left.
            drawString(String.valueOf(findCurrentLevel() - 1), 1, 210, 280, 20);
            fonts[1].setPalette(1);
            drawString(formatMoney(gold), 1, 10, 280, 20);
        }
    }

    // Returns 0 while the dialog stays open, 2 when it is dismissed, otherwise the highlighted choice.
    private static int showDialog(String text, int mode, int top, int width, int height) {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect((240 - width) >> 1, top, width, height);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(((240 - width) >> 1) + 1, top + 1, width - 2, height - 2);
        fonts[0].setPalette(0);
        drawTextLines(text, 0, 120, top + 10, 17);
        int y = top + (height - 30) + 5;
        int arrowY = y - 1;
        int hitY2 = 0;
        int hitY1 = 0;
        fonts[0].setPalette(0);
        if (mode == 0) {
            int y2 = y - 30;
            arrowY -= 30;
            hitY1 = y2 - 2;
            if (isPointerInside(100, hitY1, 40, 30)) {
                sprites[38].drawFrame(screenGraphics, 4, 149, y2 + 14, 0);
            } else {
                sprites[38].drawFrame(screenGraphics, 4, 147, y2 + 15, 0);
            }
            drawStringById(36, 0, 120, y2, 17);
            int y3 = y2 + 30;
            hitY2 = y3 - 2;
            if (isPointerInside(100, hitY2, 40, 30)) {
                sprites[38].drawFrame(screenGraphics, 4, 149, y3 + 14, 0);
            } else {
                sprites[38].drawFrame(screenGraphics, 4, 147, y3 + 15, 0);
            }
            drawStringById(35, 0, 120, y3, 17);
            // The arrow was moved up 30 onto the first row. dialogChoice 1 leaves it there and
            // dialogChoice 2 moves it down 30 onto the second row.
            arrowY += (dialogChoice - 1) * 30;
        } else if (mode == 1) {
            int y4 = y - 10;
            arrowY -= 10;
            hitY2 = y4 - 2;
            hitY1 = hitY2;
            drawStringById(0, 0, 120, y4, 17);
        }
        sprites[38].drawFrame(screenGraphics, 7, 80, arrowY, 0);
        if (keySnapshot[19] < 0 || isTouchInside(100, hitY2, 40, 30)) {
            purchaseDialogOpen = false;
            return 2;
        }
        // The dialog stays open (returns 0) only while none of keys 15, 18 and 6 is down and no
        // release lands on the first row's hit box. Any of those falls through to accept the
        // highlighted row.
        if (keySnapshot[15] >= 0 && keySnapshot[18] >= 0 && keySnapshot[6] >= 0 && !isTouchInside(100, hitY1, 40, 30)) {
            if (mode == 0 && (keySnapshot[11] < 0 || keySnapshot[3] < 0) || keySnapshot[12] < 0 || keySnapshot[9] < 0) {
                // && binds tighter than ||, so keys 11 and 3 flip the choice only in mode 0, while
                // keys 12 and 9 flip it in any mode. 3 - dialogChoice swaps 1 and 2.
                dialogChoice = 3 - dialogChoice;
            }
            return 0;
        }
        purchaseDialogOpen = false;
        if (mode == 1) {
            return 2;
        }
        return dialogChoice;
    }

    private static void drawCursor(boolean normal, int x, int y, boolean arrows) {
        int frame = 0;
        if (normal) {
            frame = 0;
        } else {
            frame = 0 + 2;
        }
        // Arrow cursors alternate between two frames every 4 frames: 0 and 1 for normal, 2 and 3
        // otherwise.
        if (arrows) {
            frame = 2;
            if (frameCounter % 8 >= 4) {
                frame = 3;
            }
            if (normal) {
                frame = 0;
                if (frameCounter % 8 >= 4) {
                    frame = 1;
                }
            }
        }
        sprites[38].drawFrame(screenGraphics, frame, x, y, 0);
    }

    private static void runFirstMenu() {
        int car = buttons[0];
        if (needsRedraw) {
            selectionIndex[menuIndex] = 0;
        }
        if (needsRedraw || changed[menuIndex]) {
            beginBufferDraw();
            if (needsRedraw) {
                // Badges start at -1 (none). Entry 0 is set to 0 when any carStates entry from
                // index 1 on is 1. Entry 1 is set to 0 when any partStates row has a state-1
                // item past index 0.
                for (int i = 0; i < itemBadges.length; i++) {
                    itemBadges[i] = -1;
                }
                int i2 = 1;
                while (true) {
                    if (i2 >= carStates.length) {
                        break;
                    } else if (carStates[i2] == 1) {
                        itemBadges[0] = 0;
                        break;
                    } else {
                        i2++;
                    }
                }
                int i3 = 0;
                while (true) {
                    if (i3 >= partStates.length) {
                        break;
                    }
                    boolean found = false;
                    int j = 1;
                    while (true) {
                        if (j >= partStates[i3].length) {
                            break;
                        } else if (partStates[i3][j] == 1) {
                            itemBadges[1] = 0;
                            found = true;
                            break;
                        } else {
                            j++;
                        }
                    }
                    if (found) {
                        break;
                    }
                    i3++;
                }
                String title = GameUtil.getString(155) + "\n";
                String hint = GameUtil.getString(2);
                GameUtil.getString(1);
                drawPanel(title, 0, 75, hint, false, true);
                fonts[1].setPalette(2);
                int eIdx = carData[car][4];
                int modelSprite = 0 + carData[car][2];
                sprites[modelSprite].setPalette(carLoadouts[car][0]);
                sprites[modelSprite].drawFrame(screenGraphics, 0, 140, 270, 0);
                sprites[39].drawFrame(screenGraphics, eIdx, 50, 200, 0);
            }
            int y = 59;
            int i4 = 0;
            while (i4 < GameData.menuEntries.length) {
                int ft = 0;
                if (selectionIndex[menuIndex] == i4) {
                    ft = 2;
                }
                sprites[38].drawFrame(screenGraphics, 9, 32, y - 6, 0);
                fonts[1].setPalette(ft);
                drawStringById(GameData.menuEntries[i4], 1, 120, y, 3);
                // A pending badge (0) becomes its x position 188. Below, anything above 0 flashes
                // at that x, so itemBadges needs at least menuEntries.length entries.
                if (itemBadges[i4] == 0) {
                    itemBadges[i4] = 188;
                }
                y += 25;
                i4++;
            }
            changed[menuIndex] = false;
            endBufferDraw();
        }
        drawBuffer();
        int i6 = 0;
        while (i6 < GameData.menuEntries.length) {
            if (selectionIndex[menuIndex] == i6) {
                sprites[38].drawFrame(screenGraphics, 8, 32, 59 + (i6 * 25) - 7, 0);
                fonts[1].setPalette(2);
                drawStringById(GameData.menuEntries[i6], 1, 120, 59 + (i6 * 25), 3);
            }
            // The badge is visible on half of every 10 frames.
            if (itemBadges[i6] > 0 && frameCounter % 10 < 5) {
                sprites[29].drawFrame(screenGraphics, 6, itemBadges[i6], 59 + (i6 * 25) - 4, 0);
            }
            i6++;
        }
        drawCursor(true, 5, 59 + (selectionIndex[menuIndex] * 25), false);
        if (handleMenuInput(menuIndex, GameData.menuEntries.length, 11, 12, true)) {
            enterMenuItem(selectionIndex[menuIndex]);
        }
        if (keySnapshot[19] < 0) {
            menuBack();
        }
    }

    private static void showStats() {
        if (needsRedraw) {
            for (int i = 0; i < pendingValues.length; i++) {
                pendingValues[i] = 0;
            }
            // Building slot values 0, 1 and 2 are tallied into the first three counters, and
            // carStates entries equal to 2 into the fourth. The fifth counter keeps its reset 0.
            for (int i2 = 0; i2 < buildingSlots.length; i2++) {
                for (int j = 0; j < buildingSlots[i2].length; j++) {
                    if (buildingSlots[i2][j] == 0) {
                        pendingValues[0] = pendingValues[0] + 1;
                    } else if (buildingSlots[i2][j] == 1) {
                        pendingValues[1] = pendingValues[1] + 1;
                    } else if (buildingSlots[i2][j] == 2) {
                        pendingValues[2] = pendingValues[2] + 1;
                    }
                }
            }
            for (int i3 = 0; i3 < carStates.length; i3++) {
                if (carStates[i3] == 2) {
                    pendingValues[3] = pendingValues[3] + 1;
                }
            }
            beginBufferDraw();
            drawPanel(GameUtil.getString(166), 0, 0, GameUtil.getString(2), false, true);
            fonts[1].setPalette(0);
            drawStringById(286, 1, 120, 55, 17);
            fonts[1].setPalette(1);
            drawStringById(287 + levelIndex, 1, 120, 70, 17);
            fonts[1].setPalette(0);
            drawString(GameUtil.getString(169), 1, 130, 150, 24);
            drawString(String.valueOf(completionPercent) + "%", 1, 135, 150, 20);
            fonts[0].setPalette(0);
            fonts[2].setPalette(0);
            int y = 90;
            // Rows are 11 px apart from y 90. The fourth value is shown out of 10 and the fifth
            // out of 3.
            for (int i4 = 0; i4 < 5; i4++) {
                drawString(GameUtil.getString(MenuLabels.summaryLabels[i4]), 2, 105, y, 24);
                String statVal = String.valueOf(pendingValues[i4]);
                if (i4 == 3) {
                    statVal = statVal + "/10";
                } else if (i4 == 4) {
                    statVal = statVal + "/3";
                }
                drawString(statVal, 2, 110, y - 1, 20);
                y += 11;
            }
            endBufferDraw();
        }
        drawBuffer();
        if (keySnapshot[19] < 0) {
            menuBack();
        }
    }

    private static void runUnitShop() {
        int car = buttons[0];
        int y = 120;
        int length = tileCounts[chosenSlot];
        drawCarousel(chosenSlot);
        if (changed[menuIndex] || needsRedraw) {
            if (needsRedraw) {
                // The list opens on the item currently equipped in this slot.
                selectionIndex[menuIndex] = carLoadouts[car][chosenSlot];
            }
            screenGraphics.setColor(16777215);
            int pad = 0;
            screenGraphics.fillRect(3, 110, 236, 97);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(4, 111, 234, 95);
            int y2 = y;
            if (chosenSlot == 0) {
                // Slot 0 lists colour swatches from choices[car] instead of named items. Rows
                // are 22 px apart in both lists.
                int slotCount = 0;
                for (int j = 0; j < choices[car].length; j++) {
                    if (j == selectionIndex[menuIndex]) {
                        screenGraphics.setColor(5560319);
                        screenGraphics.fillRect(36, y2 - 2, 184, 11);
                    }
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(38, y2, 180, 7);
                    screenGraphics.setColor(choices[car][j]);
                    screenGraphics.fillRect(39, y2 + 1, 178, 5);
                    y2 += 22;
                }
            } else {
                for (int j2 = 0; j2 < length; j2++) {
                    if (selectionIndex[menuIndex] == j2) {
                        fonts[0].setPalette(3);
                    } else {
                        fonts[0].setPalette(0);
                    }
                    String itemName = null;
                    if (j2 == 0) {
                        itemName = GameUtil.getString(248);
                    } else {
                        itemName = GameUtil.getString(itemTable[chosenSlot][j2]);
                    }
                    sprites[38].drawFrame(screenGraphics, 11, 43, y2 + 15, 0);
                    drawString(itemName, 0, 43, y2, 20);
                    // Only state-1 items show a price. Row 0 always uses string 248.
                    if (partStates[chosenSlot][j2] == 1) {
                        drawString(formatMoney(levelGoals[chosenSlot][j2][0] * 1000), 0, 203, y2, 24);
                    }
                    y2 += 22;
                }
            }
            endBufferDraw();
            changed[menuIndex] = false;
        }
        drawBuffer();
        short[] barLengths = layerPositions[buttons[0]];
        computeStats(spriteCounters, loadout);
        computeStats(fittedStats, carLoadouts[buttons[0]]);
        int barY = 50;
        for (int i3 = 0; i3 < 4; i3++) {
            fonts[0].setPalette(0);
            drawStatBar(scaleStat(barLengths[i3], i3 + 1, fittedStats), scaleStat(barLengths[i3], i3 + 1, spriteCounters), i3, 110, barY);
            barY += 15;
        }
        // While the purchase dialog is open, the method returns early, so the list cursor and key
        // handling below are skipped until the dialog closes.
        if (purchaseDialogOpen) {
            String text = "";
            int confirmMode = 1;
            int pieceIdx = selectionIndex[menuIndex];
            // Prices are stored in thousands: a stored 3 costs 3000 gold.
            int cost = levelGoals[chosenSlot][pieceIdx][0] * 1000;
            // Only a state-1 item can be bought. If gold is short, the dialog gets string 33 in
            // mode 1 (dismiss only), and mode 1 never returns 1.
            if (partStates[chosenSlot][pieceIdx] == 1) {
                if (gold < cost) {
                    text = GameUtil.getString(33);
                } else {
                    text = GameUtil.getString(28);
                    confirmMode = 0;
                }
            }
            int result = showDialog(text, confirmMode, 95, 238, 121);
            if (confirmMode == 0) {
                fonts[0].setPalette(3);
                drawTextDefaultFont(formatMoney(cost), 0, 120, 119, 17, false);
            }
            if (result == 1) {
                try {
                    // State 2 marks the item as bought. pendingRefresh makes the carousel panel
                    // redraw with the new gold total.
                    partStates[chosenSlot][pieceIdx] = 2;
                    gold -= cost;
                    goldSpent += cost;
                    saveGame();
                    changed[menuIndex] = true;
                    pendingRefresh = true;
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
        for (int i4 = 0; i4 < length; i4++) {
            int y3 = 120 + (i4 * 22) - 1;
            if (selectionIndex[menuIndex] == i4) {
                int dir = frameCounter % 10 < 5 ? 0 : -2;
                sprites[38].drawFrame(screenGraphics, 7, dir + 8, y3, 0);
            }
            if (i4 > 0 && chosenSlot > 0) {
                // State 0 shows a static icon (frame 3). State 1 shows a flashing badge (frame 6)
                // on half of every 10 frames.
                if (partStates[chosenSlot][i4] == 0) {
                    sprites[29].drawFrame(screenGraphics, 3, 23, y3, 0);
                } else if (partStates[chosenSlot][i4] == 1 && frameCounter % 10 < 5) {
                    sprites[29].drawFrame(screenGraphics, 6, 23, y3, 0);
                }
            }
        }
        // For a state-0 item, the bottom-left strip is repainted from the background image.
        if (partStates[chosenSlot][selectionIndex[menuIndex]] == 0) {
            screenGraphics.setClip(0, 298, 120, 22);
            backgroundSprite.drawFrame(screenGraphics, 0, 120, 120, 0);
            screenGraphics.setClip(0, 0, 240, 320);
        }
        if (partStates[chosenSlot][selectionIndex[menuIndex]] != 0) {
            if (partStates[chosenSlot][selectionIndex[menuIndex]] == 1 && !purchaseDialogOpen) {
                GameUtil.getString(24);
            } else {
                GameUtil.getString(1);
            }
        }
        GameUtil.getString(2);
        if (handleMenuInput(menuIndex, chosenSlot == 0 ? choices[car].length : length, 11, 12, true)) {
            // Confirming a state-1 item outside slot 0 and row 0 opens the purchase dialog on its
            // first row. Otherwise any item not in state 0 is equipped and saved.
            if (chosenSlot == 0 || selectionIndex[menuIndex] <= 0 || partStates[chosenSlot][selectionIndex[menuIndex]] != 1) {
                if (partStates[chosenSlot][selectionIndex[menuIndex]] != 0) {
                    carLoadouts[car][chosenSlot] = (byte) selectionIndex[menuIndex];
                    enterMenuItem(0);
                    saveGame();
                }
            } else {
                purchaseDialogOpen = true;
                dialogChoice = 1;
                releaseX = -1;
                releaseY = -1;
            }
        }
        // Moving the cursor previews the highlighted item in the loadout, which feeds the
        // comparison bars.
        if (keySnapshot[11] < 0 || keySnapshot[3] < 0 || keySnapshot[12] < 0 || keySnapshot[9] < 0) {
            loadout[chosenSlot] = (byte) selectionIndex[menuIndex];
        }
        if (keySnapshot[19] < 0) {
            // Back drops the preview selection and restores the equipped one.
            selectionIndex[menuIndex] = carLoadouts[car][chosenSlot];
            menuBack();
        }
    }

    private static void runLoadoutScreen() {
        if (needsRedraw) {
            // Coming from screen 23 starts at slot 0. Otherwise the cursor returns to the last
            // chosen slot.
            if (previousScreen == 23) {
                selectionIndex[menuIndex] = 0;
            } else {
                selectionIndex[menuIndex] = chosenSlot;
            }
            int character = buttons[0];
            // On entry, the preview loadout is reset from the saved choices for all 8 slots.
            for (int n = 0; n < 8; n++) {
                loadout[n] = carLoadouts[character][n];
            }
        }
        int car = buttons[0];
        drawCarousel(selectionIndex[menuIndex]);
        drawCursor(false, 28, 140, true);
        drawCursor(true, 214, 140, true);
        if (handleMenuInput(menuIndex, slotIconFrames.length + 1, 13, 14, true)) {
            // The carousel has slotIconFrames.length + 1 entries. Picking the extra last one
            // resets chosenSlot to 0 and takes branch 1 instead of 0.
            if (selectionIndex[menuIndex] != slotIconFrames.length) {
                chosenSlot = selectionIndex[menuIndex];
                enterMenuItem(0);
            } else {
                chosenSlot = 0;
                enterMenuItem(1);
            }
        }
        if (keySnapshot[13] >= 0 && keySnapshot[5] >= 0) {
            if (keySnapshot[14] < 0 || keySnapshot[7] < 0) {
                // The slide starts one icon spacing (25) off and is eased by 10 per frame: 25, 15,
                // 5, 0.
                slideOffset = 25;
                if (selectionIndex[menuIndex] != slotIconFrames.length) {
                    int current = selectionIndex[menuIndex];
                    // Adding 8 before subtracting keeps the index non-negative. Both the slot
                    // being left and its neighbour get their saved choice back, which undoes
                    // unconfirmed previews.
                    int neighbour = (current + 8 - 1) % 8;
                    loadout[current] = carLoadouts[car][current];
                    loadout[neighbour] = carLoadouts[car][neighbour];
                }
            }
        } else {
            slideOffset = -25;
            if (selectionIndex[menuIndex] != slotIconFrames.length) {
                int current = selectionIndex[menuIndex];
                int neighbour = (current + 1) % 8;
                loadout[current] = carLoadouts[car][current];
                loadout[neighbour] = carLoadouts[car][neighbour];
            }
        }
        if (slideOffset > 0) {
            slideOffset -= 10;
            if (slideOffset < 0) {
                slideOffset = 0;
            }
        } else if (slideOffset < 0) {
            slideOffset += 10;
            if (slideOffset > 0) {
                slideOffset = 0;
            }
        }
        if (keySnapshot[19] < 0) {
            menuBack();
        }
    }

    private static void drawCarousel(int left) {
        int car = buttons[0];
        if (needsRedraw || pendingRefresh) {
            beginBufferDraw();
            slideOffset = 0;
            String title = GameUtil.getString(154);
            String hint = GameUtil.getString(2);
            GameUtil.getString(1);
            drawPanel(title, 0, 110, hint, false, true);
            int eIdx = carData[car][4];
            sprites[39].drawFrame(screenGraphics, eIdx, 50, 230, 0);
            short[] barLengths = layerPositions[buttons[0]];
            computeStats(spriteCounters, loadout);
            computeStats(fittedStats, carLoadouts[buttons[0]]);
            int barY = 50;
            for (int i = 0; i < 4; i++) {
                fonts[0].setPalette(0);
                drawTextDefaultFont(GameUtil.getString(i != 2 ? GameData.statLabels[i] : useAltLabel ? 204 : 205) + ":", 0, 100, barY, 24, false);
                sprites[29].drawFrame(screenGraphics, 4, 110, barY, 0);
                if (screenId == 30) {
                    drawStatBar(scaleStat(barLengths[i], i + 1, fittedStats), scaleStat(barLengths[i], i + 1, spriteCounters), i, 110, barY);
                }
                barY += 15;
            }
            endBufferDraw();
        }
        if ((changed[menuIndex] && screenId == 31) || needsRedraw) {
            beginBufferDraw();
            int modelSprite = 0 + carData[car][2];
            sprites[modelSprite].setPalette(loadout[0]);
            sprites[modelSprite].drawFrame(screenGraphics, 0, 130, 270, 0);
            endBufferDraw();
        }
        if (screenId == 31 && (changed[menuIndex] || needsRedraw)) {
            beginBufferDraw();
        } else {
            drawBuffer();
        }
        if (screenId != 31 || needsRedraw || pendingRefresh) {
            int slotCount = slotIconFrames.length + 1;
            // Icons are 25 px apart, matching the ±25 slide start in runLoadoutScreen, so the
            // strip eases in by one slot.
            int x = 70 + slideOffset;
            int end = left + 5;
            for (int i2 = left; i2 < end; i2++) {
                // Adding slotCount keeps the modulo non-negative, so the five icons wrap past the
                // last entry back to 0.
                int idx = (slotCount + i2) % slotCount;
                // The extra last entry has no slotIconFrames value and is drawn with fixed frame
                // 17.
                if (idx == slotCount - 1) {
                    sprites[31].setPalette(0);
                    sprites[31].drawFrame(screenGraphics, 17, x, 130, 0);
                } else {
                    int iconFrame = slotIconFrames[idx];
                    // Only the icon at `left` is shown with palette 0, and only once the slide has
                    // settled at offset 0.
                    if (left != idx || slideOffset != 0) {
                        sprites[31].setPalette(1);
                    } else {
                        sprites[31].setPalette(0);
                    }
                    sprites[31].drawFrame(screenGraphics, iconFrame, x, 130, 0);
                    if (idx > 0) {
                        // Entry 0 is skipped. A flashing badge marks a slot holding any state-1
                        // item, but only on screen 30.
                        for (int j = 1; j < partStates[idx].length; j++) {
                            if (partStates[idx][j] == 1 && frameCounter % 10 < 5 && screenId == 30) {
                                sprites[29].drawFrame(screenGraphics, 6, x - 10, 127, 0);
                                break;
                            }
                        }
                    }
                }
                x += 25;
            }
            fonts[1].setPalette(0);
            if (left != slotCount - 1) {
                drawString(GameUtil.getString(itemIds[left]), 1, 8, 110, 20);
                if (left != 0) {
                    fonts[0].setPalette(0);
                    drawTextDefaultFont(GameUtil.getString(itemTable[left][carLoadouts[car][left]]), 0, 8, 160, 20, false);
                }
            } else {
                drawStringById(167, 1, 8, 110, 20);
            }
        }
        // pendingRefresh lasts one frame: it forces the panel and strip to redraw once, then is
        // cleared.
        pendingRefresh = false;
        if (screenId == 30) {
            changed[menuIndex] = false;
        }
    }

    /**
     * Both amounts are scaled onto a 54 px track from x 110 to 164, so statBarEnds[statIndex] must
     * be non-zero. With max 100, amt1 50 and amt2 75, the span from 137 to 150 is coloured.
     * Amounts above the max run past 164.
     */
    private static void drawStatBar(int amt1, int amt2, int statIndex, int x, int y) {
        int len1;
        int len2;
        int maxLength = statBarEnds[statIndex];
        int color = 0;
        if (amt1 < amt2) {
            len1 = (54 * amt1) / maxLength;
            len2 = (54 * amt2) / maxLength;
            // A higher amt2 shows green (51200) and a lower one shows red (16711680). Stat index 2
            // swaps the two colours.
            color = statIndex == 2 ? 16711680 : 51200;
        } else {
            len1 = (54 * amt2) / maxLength;
            len2 = (54 * amt1) / maxLength;
            color = statIndex == 2 ? 51200 : 16711680;
        }
        int x1 = len1 + 110;
        int x2 = len2 + 110;
        for (int j = 1; j < 5; j++) {
            // Each row is shifted 4, 3, 2 and then 1 px right, which draws the bar as a slanted
            // strip over rows y+1 to y+4.
            int rem = 5 - j;
            // The light-grey remainder is drawn only while the larger amount ends short of the
            // track end.
            if (x2 < 164) {
                screenGraphics.setColor(15790320);
                screenGraphics.drawLine(x2 + rem, y + j, rem + 164, y + j);
            }
            if (len1 < len2) {
                screenGraphics.setColor(color);
                screenGraphics.drawLine(x1 + rem, y + j, x2 + rem, y + j);
            }
        }
    }

    /**
     * len2 is always 54, so the grey strip runs from the scaled amount to x 164. maxAmt must be
     * non-zero.
     */
    private static void drawFlatStatBar(int amt, int maxAmt, int statIndex, int y) {
        int len1 = (54 * amt) / maxAmt;
        int len2 = (54 * maxAmt) / maxAmt;
        int x1 = len1 + 110;
        int x2 = len2 + 110;
        for (int i = 1; i < 5; i++) {
            int rem = 5 - i;
            screenGraphics.setColor(15790320);
            screenGraphics.drawLine(x1 + rem, y + i, x2 + rem, y + i);
        }
    }

    private static int[] statMax;
    private static boolean buyConfirm;
    private static int buyChoice;
    private static Image worldImage;
    private static boolean showTrackPreview = true;
    static boolean active;
    private static int worldDelay;
    private static boolean useAltStat;
    static int state;
    static int areaX;
    static int areaY;
    static int areaWidth;
    static int areaHeight;
    static int totalCount;
    static short[][] pointsX;
    static short[][] pointsY;
    private static boolean garageDirty;
    private static int listFirst;
    private static int listEnd;

    private static void drawTrackSelect() {
        if (needsRedraw) {
            // Coming back from screenId 34 reselects row 4 instead of the top row.
            if (previousScreen == 34) {
                selectionIndex[menuIndex] = 4;
            } else {
                selectionIndex[menuIndex] = 0;
            }
        }
        int track = selectionIndex[menuIndex];
        byte world = buttons[1];
        int rowY = 68;
        // bonusTrack is 1 for tracks 0, 4, 5 in worlds 0 and 2. It is 1 for tracks 0, 3, 4, 5 in
        // world 1 and for tracks 2, 4, 5 in world 3. It is 0 everywhere else, including every
        // track of world 4.
        int bonusTrack = (world != 0 && world != 2 || track != 0 && track != 4 && track != 5)
                && (world != 1 || track != 0 && track != 3 && track != 4 && track != 5) && (world != 3 || track != 2 && track != 4 && track != 5)
                ? 0 : 1;
        if (needsRedraw || changed[menuIndex]) {
            beginBufferDraw();
            String title = GameUtil.getString(158);
            String softKey = GameUtil.getString(2);
            if (trackStates[world][track] != 0) {
                GameUtil.getString(1);
            }
            drawPanel(title, 0, 84, softKey, true, true);
            sprites[29].drawFrame(screenGraphics, 0, 120, 41, 0);
            setClipRect(0, 0, 240, 320);
            // Keeps a window of 4 visible rows [listFirst, listEnd). Moving below the window makes
            // the selection its last row; moving above makes it the first.
            if (track == listFirst) {
                listFirst = track;
                listEnd = track + 4;
            } else if (listEnd < track + 1) {
                listFirst = track - 4 + 1;
                listEnd = track + 1;
            } else if (listFirst > track) {
                listFirst = track;
                listEnd = track + 4;
            }
            for (int row = listFirst; row < listEnd; row++) {
                int item = cupTrackOrder[world][row];
                if (trackStates[world][row] == 0) {
                    sprites[29].drawFrame(screenGraphics, 2, rowY, 41, 0);
                } else {
                    int frame = carInfo[item][1];
                    if (track == row) {
                        sprites[31].setPalette(0);
                    } else {
                        sprites[31].setPalette(1);
                    }
                    sprites[31].drawFrame(screenGraphics, frame, rowY, 41, 0);
                }
                if (track == row) {
                    sprites[29].drawFrame(screenGraphics, 1, rowY, 41, 0);
                }
                rowY += 34;
            }
            int item = cupTrackOrder[world][track];
            int nameId = trackStates[world][track] == 0 ? 211 : carInfo[item][0];
            fonts[1].setPalette(0);
            drawStringById(nameId, 1, 120, 87, 17);
            if (trackStates[world][track] != 0) {
                screenGraphics.setColor(10526880);
                for (int stripeY = 1; stripeY <= 80; stripeY += 2) {
                    // Stripes fall on every other row from 196 to 274. At 79 the counter steps
                    // back, so the next pass draws 275 as well and the bottom two rows are solid.
                    if (stripeY == 79) {
                        screenGraphics.drawLine(1, stripeY + 195, 238, stripeY + 195);
                        stripeY--;
                    } else {
                        screenGraphics.drawLine(1, stripeY + 195, 238, stripeY + 195);
                    }
                }
                screenGraphics.setColor(0);
                screenGraphics.drawRect(1, 195, 237, 80);
                screenGraphics.drawRect(0, 194, 239, 82);
                if (bestScores[world][track] == -1) {
                    if (bonusTrack != 0 && (world != 1 && world != 3 || track != 4)) {
                        fonts[0].setPalette(2);
                        drawString(GameUtil.getString(346), 0, 178, 170, 17);
                    }
                    byte[] lines = wrapTextBytes(GameUtil.getTextBytes(carNameIds[cupTrackOrder[world][track]]), 0, 237);
                    fonts[0].setPalette(0);
                    drawUtf8TextLines(lines, 0, 120, 235, 3);
                } else {
                    fonts[1].setPalette(0);
                    if (bonusTrack != 0) {
                        drawStringById(nameId, 1, 5, 203, 20);
                    } else {
                        drawStringById(nameId, 1, 5, 199, 20);
                    }
                }
            }
            // On screenId 34 the goal count, record and rotating preview are left out.
            if (trackStates[world][track] != 0 && screenId != 34) {
                fonts[0].setPalette(0);
                drawTextDefaultFont(new StringBuffer().append(eventParams[world][track][3]).append(" ").append(GameUtil.getString(208)).toString(), 0, 178, 150, 17,
                        false);
                if (bestScores[world][track] != -1) {
                    if (bonusTrack == 0) {
                        drawString(GameUtil.getString(209), 0, 178, 225, 17);
                    }
                    String record = null;
                    // Goal type 0 shows a medal name (273 + medal), 1 and 6 show a count with a
                    // unit, and 2 to 5 show a time. Any other type leaves record null and draws
                    // nothing unless bonusTrack replaces it.
                    if (eventParams[world][track][0] == 0) {
                        record = GameUtil.getString(273 + buildingSlots[world][track]);
                    } else if (eventParams[world][track][0] != 4 && eventParams[world][track][0] != 3 && eventParams[world][track][0] != 2 && eventParams[world][track][0] != 5) {
                        if (eventParams[world][track][0] == 1) {
                            record = new StringBuffer().append("").append(bestScores[world][track]).append(" ").append(GameUtil.getString(276))
                                    .toString();
                        } else if (eventParams[world][track][0] == 6) {
                            record = new StringBuffer().append("").append(bestScores[world][track]).append(" ").append(GameUtil.getString(344))
                                    .toString();
                        }
                    } else {
                        record = formatTime(bestScores[world][track], 11);
                    }
                    int recordY = 245;
                    int recordX = 178;
                    if (bonusTrack != 0) {
                        record = GameUtil.getString(345);
                        recordY -= 5;
                        recordX -= 29;
                    }
                    if (record != null) {
                        drawTextDefaultFont(record, 0, recordX, recordY, 17, false);
                    }
                }
            } else {
                // The shown level is getCellId minus one.
                String levelText = new StringBuffer().append(GameUtil.getString(264)).append(" ").append(getCellId(world, track) - 1).toString();
                fonts[0].setPalette(0);
                fonts[0].setPalette(0);
                drawString(wrapText(levelText, 0, 110), 0, 118, 150, 17);
            }
            fonts[1].setPalette(0);
            drawStringById(teamData[world][1], 1, 120, 110, 17);
            changed[menuIndex] = false;
            endBufferDraw();
        }
        if (screenId == 34) {
            beginBufferDraw();
        } else {
            drawBuffer();
        }
        int markerY = 68;
        for (int row = listFirst; row < listEnd; row++) {
            // Rows in state 1 blink their marker 5 of every 10 frames.
            if (trackStates[world][row] == 1 && frameCounter % 10 < 5) {
                sprites[29].drawFrame(screenGraphics, 6, markerY - 9, 59, 0);
            }
            markerY += 34;
        }
        if (trackStates[world][track] != 0 && screenId != 34 && showTrackPreview) {
            // rotating outline of the track, projected in perspective
            int prevX = 0;
            int prevY = 0;
            byte[] shape = trackShapes[buttons[1]][selectionIndex[menuIndex]];
            // 33 points are visited over 32 indices; point 32 wraps back to index 0 so the last
            // segment closes the outline.
            for (int point = 0; point <= 32; point++) {
                // Shift binds looser than +, so this is ((animTime >> 7) + point) << 6. Each of
                // the 32 points is 64 steps apart, and 32 * 64 = 2048 is a full turn of the sine
                // table masked with 0x7ff. Adding animTime >> 7 turns the outline one step per 128
                // units of animTime.
                int angle = (int) (animTime >> 7) + point << 6;
                int index = point & 0x1f;
                // The low 5 bits of a shape byte are a radius of 0..31 in 1/12 units, in 12-bit
                // fixed point. A radius field of 12 gives 4096, which is 1.0.
                int radius = ((shape[index] & 0x1f) << 12) / 12;
                // The signed top bits (-4..3) minus one, in eighths. A byte of 0x4C gives (2 - 1)
                // << 12 >> 3 = 512, which is 0.125.
                int height = (shape[index] >> 5) - 1 << 12 >> 3;
                int pointX = radius * GameUtil.sinTable[angle & 0x7ff] >> 12;
                // sin(512 - angle) is the cosine, since 512 is a quarter of the 2048-step turn.
                int pointZ = radius * GameUtil.sinTable[512 - angle & 0x7ff] >> 12;
                // Raising each point by a quarter of its depth tilts the ring, so the far side is
                // drawn higher.
                int pointY = height + (pointZ >> 2);
                // The depth is offset by 32768 (8.0), and |pointZ| is at most about 10581, so the
                // divisor stays positive. pointZ = 0 gives scale 2048, which is 0.5.
                int scale = 67108864 / (pointZ + 32768);
                // With the largest radius and nearest point (scale about 3024), scale * pointX *
                // 45 is about 1.44e9, which still fits in an int. For pointX = 4096 at scale 2048
                // the offset is 22 px.
                int screenX = 70 + (scale * pointX * 45 >> 12 >> 12);
                int screenY = 160 - (scale * pointY * 45 >> 12 >> 12);
                if (point > 0) {
                    // Brightness runs from 0.5 to 1.0 by nearness. At scale 2048 the clamp gives
                    // 2048, so shade is 3072 (0.75).
                    int shade = 2048 + (Math.min(Math.max(scale * scale << 1 >> 12, 0), 4096) << 11 >> 12);
                    screenGraphics.setColor((shade * 5 >> 12 << 16) + (shade * 214 >> 12 << 8) + (shade * 255 >> 12));
                    screenGraphics.drawLine(prevX, prevY, screenX, screenY);
                    // Three offset lines give a stroke about two pixels thick.
                    screenGraphics.drawLine(prevX, prevY + 1, screenX, screenY + 1);
                    screenGraphics.drawLine(prevX + 1, prevY, screenX + 1, screenY);
                }
                prevX = screenX;
                prevY = screenY;
            }
        }
        if (buildingSlots[world][track] != -1 && bonusTrack == 0) {
            int stripWidth = sprites[40].getFrameWidth(0);
            int offset;
            // The scroll cycles over stripWidth + 20 ticks. The last 20 are held at offset 0 as a
            // pause before it repeats.
            if ((offset = frameTicks % (stripWidth + 20)) >= stripWidth) {
                offset = 0;
            }
            sprites[40].setPalette(buildingSlots[world][track]);
            sprites[40].paintScrolled(screenGraphics, 0, offset, 80, 245, 0);
        }
        if (selectionIndex[menuIndex] != 0) {
            drawCursor(false, 34, 57, true);
        }
        if (selectionIndex[menuIndex] != eventParams[buttons[1]].length - 1) {
            drawCursor(true, 208, 57, true);
        }
        // Only tracks with a nonzero state can be entered. Setting the state to 2 afterwards stops
        // its blink marker.
        if (handleMenuInput(menuIndex, eventParams[buttons[1]].length, 13, 14, false) && trackStates[buttons[1]][selectionIndex[menuIndex]] != 0) {
            buttons[2] = (byte) selectionIndex[menuIndex];
            enterMenuItem(0);
            trackStates[buttons[1]][buttons[2]] = 2;
        }
        if (keySnapshot[19] < 0) {
            menuBack();
        }
    }

    private static void drawGarage() {
        int carCount = carData.length;
        int car = selectionIndex[menuIndex];
        int counter = 0;
        if (needsRedraw || changed[menuIndex] || garageDirty) {
            if (garageDirty) {
                garageDirty = false;
            }
            if (needsRedraw) {
                // On entry the equipped car and its saved colour are preselected.
                selectionIndex[menuIndex] = buttons[0];
                selectionIndex[menuIndex + 1] = carLoadouts[selectionIndex[menuIndex]][0];
                slideOffset = 0;
                car = selectionIndex[menuIndex];
            }
            // A locked car uses the frame one past its last palette. Owned or buyable cars use the
            // chosen colour.
            int colorIndex = choices[car].length;
            if (carStates[selectionIndex[menuIndex]] != 0) {
                colorIndex = selectionIndex[menuIndex + 1];
            }
            ensureFrameLoaded(car, colorIndex);
            beginBufferDraw();
            backgroundSprite.drawFrame(screenGraphics, 0, 120, 120, 0);
            screenGraphics.setColor(7893088);
            String title = GameUtil.getString(157);
            String softKey = GameUtil.getString(2);
            if (carStates[car] != 0) {
                GameUtil.getString(1);
            }
            drawPanel(title, -1, 120, softKey, true, true);
            short[] stats = layerPositions[selectionIndex[menuIndex]];
            fonts[0].setPalette(0);
            if (carStates[car] == 0) {
                drawString(wrapText(new StringBuffer().append(GameUtil.getString(264)).append(" ").append(unlockLevels[car] - 1).toString(), 0, 110), 0,
                        110, 38, 17);
            } else {
                int labelY = 50;
                for (int stat = 0; stat < 4; stat++) {
                    StringBuffer buffer;
                    int labelId;
                    if (stat != 2) {
                        buffer = new StringBuffer();
                        labelId = GameData.statLabels[stat];
                    } else {
                        buffer = new StringBuffer();
                        // The third stat label switches on the units setting.
                        labelId = useAltLabel ? 204 : 205;
                    }
                    drawTextDefaultFont(buffer.append(GameUtil.getString(labelId)).append(":").toString(), 0, 100, labelY, 24, false);
                    sprites[29].drawFrame(screenGraphics, 5, 110, labelY, 0);
                    drawFlatStatBar(stats[stat], statBarEnds[stat], 110, labelY);
                    labelY += 15;
                }
            }
            sprites[39].drawFrame(screenGraphics, carData[selectionIndex[menuIndex]][4], 50, 200, 0);
            // Dots are 7 px wide and 27 px apart, so the row spans carCount * 27 - 20 px and is
            // centred. With 5 cars it is 115 px wide and starts at x 62.
            int dotX = 240 - (carCount * 27 - 20) >> 1;
            for (int dot = 0; dot < carCount; dot++) {
                int color = 5211028;
                int x = dotX;
                int y = 123;
                int size = 7;
                // The equipped car takes precedence (yellow) over the browsed car (blue). Both are
                // drawn 2 px larger; locked cars are grey.
                if (dot == buttons[0]) {
                    color = 16776960;
                    x--;
                    y--;
                    size += 2;
                } else if (dot == car) {
                    color = 5560319;
                    x--;
                    y--;
                    size += 2;
                } else if (carStates[dot] == 0) {
                    color = 6448486;
                }
                screenGraphics.setColor(color);
                screenGraphics.fillRect(x, y, size, size);
                dotX += 27;
            }
            changed[menuIndex] = false;
            endBufferDraw();
        }
        // Cleared before input each frame, so only a colour change made this frame triggers the
        // reload below.
        changed[menuIndex + 1] = false;
        drawBuffer();
        if (carStates[car] != 0) {
            if (carStates[selectionIndex[menuIndex]] == 1 && !purchaseDialogOpen) {
                GameUtil.getString(24);
            } else {
                GameUtil.getString(1);
            }
        }
        GameUtil.getString(2);
        drawCursor(false, 34, 125, !purchaseDialogOpen);
        drawCursor(true, 208, 125, !purchaseDialogOpen);
        int modelX = 120 + slideOffset;
        int shownCar = selectionIndex[menuIndex];
        int modelSprite = carData[shownCar][2];
        int colorIndex = choices[shownCar].length;
        if (carStates[shownCar] != 0) {
            colorIndex = selectionIndex[menuIndex + 1];
        }
        sprites[modelSprite].setPalette(colorIndex);
        sprites[modelSprite].drawFrame(screenGraphics, 0, modelX, 270, 0);
        fonts[1].setPalette(0);
        String carName;
        // A name ending in 'i' gets a marker drawn, and its 'i' characters are blanked before the
        // text is drawn.
        if ((carName = GameUtil.getString(carData[selectionIndex[menuIndex]][3])).charAt(carName.length() - 1) == 'i') {
            carName = carName.replace('i', ' ');
            fonts[1].drawFrame(screenGraphics, 80, 151, 140, 0);
        }
        drawString(carName, 1, 120, 140, 17);
        // The model slides 20 px per frame toward rest, so a start of 116 settles in 6 frames.
        // Both directions clamp to 0.
        if (slideOffset < 0) {
            if ((slideOffset += 20) > 0) {
                slideOffset = 0;
            }
        } else if (slideOffset > 0 && (slideOffset -= 20) < 0) {
            slideOffset = 0;
        }
        // Price, lock text and swatches appear only once the slide has stopped.
        if (slideOffset == 0) {
            if (carStates[selectionIndex[menuIndex]] == 0) {
                fonts[1].setPalette(0);
                drawString(GameUtil.getString(211), 1, 120, 230, 17);
            } else if (carStates[selectionIndex[menuIndex]] == 1) {
                // State 1 is buyable: the prompt blinks 10 of every 15 frames above the price.
                if (frameCounter % 15 < 10) {
                    fonts[0].setPalette(0);
                    drawStringById(293, 0, 120, 218, 17);
                }
                fonts[1].setPalette(1);
                drawString(new StringBuffer().append(carData[selectionIndex[menuIndex]][7]).append(" $").toString(), 1, 120, 240, 17);
            } else {
                int swatchY = 175;
                for (int color = 0; color < choices[selectionIndex[menuIndex]].length; color++) {
                    if (color == selectionIndex[menuIndex + 1]) {
                        screenGraphics.setColor(5560319);
                        screenGraphics.fillRect(213, swatchY - 2, 12, 12);
                    }
                    screenGraphics.setColor(choices[selectionIndex[menuIndex]][color]);
                    screenGraphics.fillRect(215, swatchY, 8, 8);
                    swatchY += 24;
                }
            }
        }
        if (purchaseDialogOpen) {
            int selectedCar = selectionIndex[menuIndex];
            int price = carData[selectedCar][7];
            String prompt = GameUtil.getString(28);
            int dialogType = 0;
            // Without enough gold the dialog shows the shortfall text as dialog type 1.
            if (gold < price) {
                prompt = wrapText(GameUtil.getString(33), 0, 236);
                dialogType = 1;
            }
            if (showDialog(prompt, dialogType, 110, 236, 125) == 1) {
                try {
                    // The car is marked owned and the price is charged before saving. Progress is
                    // saved with both changes together.
                    carStates[selectedCar] = 2;
                    gold -= price;
                    goldSpent += price;
                    saveGame();
                    garageDirty = true;
                } catch (Exception e) {}
            }
            if (gold >= price) {
                fonts[0].setPalette(3);
                drawTextDefaultFont(formatMoney(price), 0, 120, 132, 17, false);
                return;
            }
        } else {
            // Confirming a buyable car opens the purchase dialog. Confirming an owned one equips
            // it with the shown colour and saves.
            if (handleMenuInput(menuIndex, carData.length, 13, 14, true) && carStates[selectionIndex[menuIndex]] != 0) {
                if (carStates[selectionIndex[menuIndex]] == 1) {
                    purchaseDialogOpen = true;
                    dialogChoice = 1;
                    releaseX = -1;
                    releaseY = -1;
                } else {
                    buttons[0] = (byte) selectionIndex[menuIndex];
                    carLoadouts[selectionIndex[menuIndex]][0] = (byte) selectionIndex[menuIndex + 1];
                    saveGame();
                    enterMenuItem(0);
                }
            } else if (slideOffset == 0 && carStates[selectionIndex[menuIndex]] == 2 && handleMenuInput(menuIndex + 1, choices[selectionIndex[menuIndex]].length, 11, 12, true)) {
                carLoadouts[selectionIndex[menuIndex]][0] = (byte) selectionIndex[menuIndex + 1];
                saveGame();
            }
            // A car change starts the slide from 116 px and restores that car's saved colour.
            if (changed[menuIndex]) {
                slideOffset = 116;
                selectionIndex[menuIndex + 1] = carLoadouts[selectionIndex[menuIndex]][0];
            }
            // The model is dropped on any change. After a car change, the redraw at the top of the
            // next call loads it again.
            if (changed[menuIndex] || changed[menuIndex + 1]) {
                releaseFrames(car);
                if (changed[menuIndex + 1]) {
                    ensureFrameLoaded(car, selectionIndex[menuIndex + 1]);
                }
            }
            if (keySnapshot[19] < 0) {
                releaseFrames(car);
                menuBack();
            }
        }
    }

    private static void drawWorldSelect() {
        if (needsRedraw || changed[menuIndex + 1]) {
            if (needsRedraw) {
                // Marking the level dirty on entry resets worldDelay, so keys are ignored for the
                // first two frames.
                changed[menuIndex] = true;
                if (previousScreen == 27) {
                    selectionIndex[menuIndex] = buttons[1];
                } else {
                    selectionIndex[menuIndex] = 0;
                }
                // Images decoded from bytes are immutable in MIDP. A locked world's picture is
                // copied into a mutable image so grayscaleImage can alter it.
                if (trackStates[selectionIndex[menuIndex]][0] == 0) {
                    Image image;
                    (worldImage = Image.createImage((image = Image.createImage(worldImageData[selectionIndex[menuIndex]], 0, worldImageData[selectionIndex[menuIndex]].length))
                            .getWidth(), image.getHeight())).getGraphics().drawImage(image, 0, 0, 0);
                    grayscaleImage(worldImage, 4096);
                } else {
                    worldImage = Image.createImage(worldImageData[selectionIndex[menuIndex]], 0, worldImageData[selectionIndex[menuIndex]].length);
                }
            }
            beginBufferDraw();
            String title = GameUtil.getString(156);
            String softKey = GameUtil.getString(2);
            if (trackStates[selectionIndex[menuIndex]][0] != 0) {
                GameUtil.getString(1);
            }
            drawPanel(title, 0, 36, softKey, false, true);
            fonts[1].setPalette(0);
            drawStringById(teamData[selectionIndex[menuIndex]][1], 1, 120, 37, 17);
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 86, 240, 154);
            if (selectionIndex[menuIndex] == 0) {
                screenGraphics.setColor(4826879);
            } else if (selectionIndex[menuIndex] == 1) {
                screenGraphics.setColor(12554847);
            } else if (selectionIndex[menuIndex] == 2) {
                screenGraphics.setColor(330078);
            } else if (selectionIndex[menuIndex] == 3) {
                screenGraphics.setColor(16372875);
            } else if (selectionIndex[menuIndex] == 4) {
                screenGraphics.setColor(8805768);
            }
            // A locked world is shown on grey whatever its own colour.
            if (trackStates[selectionIndex[menuIndex]][0] == 0) {
                screenGraphics.setColor(12632256);
            }
            screenGraphics.fillRect(0, 88, 240, 150);
            if (trackStates[selectionIndex[menuIndex]][0] == 0) {
                worldSprites[selectionIndex[menuIndex]].setPalette(1);
                screenGraphics.setColor(14277081);
            } else {
                worldSprites[selectionIndex[menuIndex]].setPalette(0);
                screenGraphics.setColor(12117238);
            }
            screenGraphics.fillRect(0, 88, 240, 150);
            screenGraphics.drawImage(worldImage, 0, 88, 0);
            worldSprites[selectionIndex[menuIndex]].drawFrame(screenGraphics, 0, 120, 131, 0);
            if (trackStates[selectionIndex[menuIndex]][0] == 0) {
                screenGraphics.setColor(0);
                // A black box padded around frame 3 of sprites[29] sits behind the lock icon.
                screenGraphics.fillRect(223, 224, sprites[29].getFrameWidth(3) + 6, sprites[29].getFrameHeight(3) + 2);
                sprites[29].drawFrame(screenGraphics, 3, 226, 225, 0);
                fonts[0].setPalette(0);
                fonts[0].setPalette(0);
                drawString(new StringBuffer().append(GameUtil.getString(264)).append(" ").append(getCellId(selectionIndex[menuIndex], 0) - 1).toString(), 0, 120, 250, 17);
            } else {
                int medalCount = 0;
                // Medals are counted over a fixed 6 tracks per world.
                for (int track = 0; track < 6; track++) {
                    if (buildingSlots[selectionIndex[menuIndex]][track] != -1) {
                        medalCount++;
                    }
                }
                fonts[0].setPalette(0);
                drawString(new StringBuffer().append(medalCount).append("/").append(6).append(" ").append(GameUtil.getString(348)).toString(), 0, 120,
                        250, 17);
            }
            endBufferDraw();
            changed[menuIndex + 1] = false;
        }
        if (changed[menuIndex]) {
            worldDelay = 0;
        }
        changed[menuIndex] = false;
        drawBuffer();
        drawCursor(false, 34, 41, true);
        drawCursor(true, 208, 41, true);
        // The delay stops at 20, so it never grows past the two-frame threshold by much.
        if (worldDelay < 20) {
            worldDelay++;
        }
        if (worldDelay >= 2) {
            // A world can be entered only if its first track is not locked.
            if (handleMenuInput(menuIndex, teamData.length, 13, 14, true) && trackStates[selectionIndex[menuIndex]][0] != 0) {
                buttons[1] = (byte) selectionIndex[menuIndex];
                enterMenuItem(0);
            }
            // This runs after handleMenuInput, so the image is rebuilt for the newly selected
            // world. The old image is dropped before decoding so its memory can be reclaimed.
            if (keySnapshot[13] < 0 || keySnapshot[5] < 0 || keySnapshot[14] < 0 || keySnapshot[7] < 0) {
                changed[menuIndex + 1] = true;
                worldImage = null;
                if (trackStates[selectionIndex[menuIndex]][0] == 0) {
                    Image image;
                    (worldImage = Image.createImage((image = Image.createImage(worldImageData[selectionIndex[menuIndex]], 0, worldImageData[selectionIndex[menuIndex]].length))
                            .getWidth(), image.getHeight())).getGraphics().drawImage(image, 0, 0, 0);
                    grayscaleImage(worldImage, 4096);
                } else {
                    worldImage = Image.createImage(worldImageData[selectionIndex[menuIndex]], 0, worldImageData[selectionIndex[menuIndex]].length);
                }
                System.gc();
            }
        }
        if (keySnapshot[19] < 0) {
            menuBack();
        }
        // Unlocked worlds blink the prompt 10 of every 15 frames.
        if (trackStates[selectionIndex[menuIndex]][0] != 0 && frameCounter % 15 < 10) {
            drawStringById(295, 0, 120, 188, 17);
        }
    }

    private static byte transitionStep;
    static boolean cheatUsed;
    private static Image previewImage;
    private static boolean badgeVisible;
    private static int badgeX;
    private static int badgeY;
    private static int redrawIndex;
    static byte[] options;
    private static boolean selectionMade;
    private static int scrollTop;
    private static int visibleRows;
    private static boolean pointsCounted;
    private static boolean rankAvailable;
    private static long displayTimer;
    static int totalScore;
    static int selectedStage;
    static int originX;
    static int originY;
    static int layerIndex;
    static short[][] shapes;
    static int[] shapeX;
    static int[] shapeY;
    static byte[] shapeTypes;
    static short[] shapeIds;
    static int[] limitTable;
    static int[] stepTable;
    private static int cheatProgress;
    private static boolean practiceMode;
    private static boolean extraMenu;
    private static int[][] events;
    private static int unlockPage;
    private static int unlockScroll;
    private static int levelClearBonus;
    private static boolean pointsIntro;
    static int[][] resultRows;
    private static boolean resultsDone;
    private static int resultRedrawMask;

    private static void updateMainMenu() {
        // Entering the key sequence toggles cheat mode
        if (keySnapshot[difficultyLevels[cheatProgress]] < 0) {
            // A negative keySnapshot entry counts as pressed. The expected key advances the sequence, and
            // any other key restarts it from the first step.
            cheatProgress++;
        } else if (anyKeyHeld()) {
            cheatProgress = 0;
        }
        // The reset must happen in the same frame the last key matches, because the next frame
        // indexes difficultyLevels with cheatProgress and would run past its end.
        if (cheatProgress == difficultyLevels.length) {
            cheatProgress = 0;
            cheatMode = !cheatMode;
        }
        // While cheat mode is on, key 4 sets gold and unlocks everything. Only entries still at 0
        // become 1, so other values are kept. Stage 0 and upgrade 0 of each group are left
        // unchanged.
        if (cheatMode && keySnapshot[4] < 0) {
            gold = 99999999;
            cheatUsed = true;
            for (int stage = 1; stage < carStates.length; stage++) {
                if (carStates[stage] == 0) {
                    carStates[stage] = 1;
                }
            }
            for (int group = 0; group < trackStates.length; group++) {
                for (int item = 0; item < trackStates[group].length; item++) {
                    if (trackStates[group][item] == 0) {
                        trackStates[group][item] = 1;
                    }
                }
            }
            for (int group = 0; group < partStates.length; group++) {
                for (int item = 1; item < partStates[group].length; item++) {
                    if (partStates[group][item] == 0) {
                        partStates[group][item] = 1;
                    }
                }
            }
        }
        // The menu array picked here must match the setMenu id below: 25 goes with menuIdsFull,
        // 24 with menuIdsMedium and 0 with menuIdsShort.
        int[] menuItems;
        if (extraMenu && InputHandler.isSupported()) {
            menuItems = menuIdsFull;
        } else if (InputHandler.isSupported()) {
            menuItems = menuIdsMedium;
        } else {
            menuItems = menuIdsShort;
        }
        // Static rows are drawn into the buffer once. Every later frame restores the buffer and
        // draws only the highlighted row on top.
        if (needsRedraw) {
            selectionMade = false;
            scrollTop = 0;
            // Every menu array here has at most 6 entries, so all rows fit within the 7-row cap.
            if (menuItems.length > 7) {
                visibleRows = 7;
            } else {
                visibleRows = menuItems.length;
            }
            if (extraMenu && InputHandler.isSupported()) {
                openMenu(25);
            } else if (InputHandler.isSupported()) {
                openMenu(24);
            } else {
                openMenu(0);
            }
            // Rows start at y 100 and are 25 pixels apart. For example, cursor 3 with scrollTop 1
            // gives y 150.
            int y = 100 + (selectionIndex[0] - scrollTop) * 25;
            int x = 120;
            cursorY = y;
            transitionStep = 0;
            beginBufferDraw();
            setClipRect(0, 0, 240, 320);
            drawMenuBackground(true, true);
            fonts[1].setPalette(0);
            for (int row = scrollTop; row < scrollTop + visibleRows; row++) {
                int rowY = 100 + (row - scrollTop) * 25;
                if (menuItems[row] != 150 && menuItems[row] != 152) {
                    fonts[0].palette = 0;
                    fonts[1].palette = 0;
                } else {
                    fonts[0].palette = 4;
                    fonts[1].palette = 0;
                }
                sprites[38].drawFrame(screenGraphics, 9, 32, rowY - 6, 0);
                if (menuItems[row] != 150 && menuItems[row] != 152) {
                    drawTextById(menuItems[row], 1, 120, rowY, 3, false);
                } else {
                    drawTextById(menuItems[row], 0, 120, rowY - 1, 3, false);
                }
                if (menuItems[row] == 150) {
                    // The label is drawn centred at x 120, so the badge sits 7 pixels past its
                    // right edge. This relies on Sprite.lastWidth from the drawText just above; a
                    // 60-pixel label puts the badge at 157.
                    badgeX = 120 + (Sprite.lastWidth >> 1) + 7;
                    badgeY = rowY - 4;
                }
            }
            changed[redrawIndex] = false;
            endBufferDraw();
        }
        setClipRect(0, 0, 240, 320);
        int y = 100 + (selectionIndex[0] - scrollTop) * 25;
        int x = 120;
        cursorY = y;
        drawBuffer();
        int row = (cursorY - 100) / 25;
        if (menuItems[row] != 150 && menuItems[row] != 152) {
            fonts[0].palette = 0;
            fonts[1].palette = 0;
        } else {
            fonts[0].palette = 2;
        }
        sprites[38].drawFrame(screenGraphics, 8, 32, cursorY - 7, 0);
        if (menuItems[row] != 150 && menuItems[row] != 152) {
            drawTextById(menuItems[row], 1, 120, cursorY, 3, false);
        } else {
            drawTextById(menuItems[row], 0, 120, cursorY - 1, 3, false);
        }
        // Blinking badge next to menu item 150
        if (InputHandler.isSupported() && frameCounter % 10 < 5 && badgeVisible) {
            sprites[29].drawFrame(screenGraphics, 6, badgeX, badgeY, 0);
        }
        drawCursor(true, 8, cursorY - 2, false);
        if (handleMenuInput(0, menuItems.length, 11, 12, true)) {
            enterMenuItem(selectionIndex[0]);
        }
        if (scrollTop > 0) {
            sprites[38].drawFrame(screenGraphics, 6, 120, 45, 2);
        }
        if (scrollTop + visibleRows < menuItems.length) {
            sprites[38].drawFrame(screenGraphics, 6, 120, 235, 0);
        }
        // When neither key 11 nor key 3 is held, key 12 or 9 moves the window down as the cursor
        // passes the last visible row. Otherwise the window moves up. Wrapping to the first or
        // last item snaps the window to that end.
        if (keySnapshot[11] >= 0 && keySnapshot[3] >= 0) {
            if (keySnapshot[12] < 0 || keySnapshot[9] < 0) {
                if (selectionIndex[0] >= scrollTop + visibleRows && scrollTop + visibleRows < menuItems.length) {
                    scrollTop++;
                }
                if (selectionIndex[0] == 0) {
                    scrollTop = 0;
                }
            }
        } else {
            if (selectionIndex[0] < scrollTop && scrollTop > 0) {
                scrollTop--;
            }
            if (selectionIndex[0] == menuItems.length - 1) {
                scrollTop = menuItems.length - visibleRows;
            }
        }
        if (cheatMode) {
            fonts[1].setPalette(2);
            drawString("CHEAT MODE", 1, 60, 10, 18);
        }
    }

    private static String formatTime(long millis, int style) {
        int minutes = (int) (millis / 60000L);
        int seconds = (int) (millis % 60000L / 1000L);
        // For example, 83456 gives 1 minute, 23 seconds and 45 hundredths, shown as "01:23.45".
        // Minutes above 99 print with more digits.
        int hundredths = (int) (millis % 1000L) / 10;
        String minutePart = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).toString();
        String secondPart = new StringBuffer().append(minutePart).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
        return new StringBuffer().append(secondPart).append(".").append(hundredths < 10 ? "0" : "").append(hundredths).toString();
    }

    private static String formatMoney(int value) {
        String sign = value < 0 ? "-" : "";
        int abs = Math.abs(value);
        String digits = "";
        int rest = abs;
        int digitCount = 0;
        // Groups digits by three with spaces
        while (rest >= 10) {
            int digit = rest % 10;
            // Digits are prepended from the least significant end. A space goes in before every
            // third digit but never after the units digit. For example, 1234567 becomes "1 234 567
            // $", 1000 becomes "1 000 $" and 5 becomes "5 $".
            digits = new StringBuffer().append(digit).append(digitCount % 3 == 0 && rest != abs ? " " : "").append(digits).toString();
            rest /= 10;
            digitCount++;
        }
        // The leading digit gets the same separator test as the loop, so a count that is a
        // multiple of three starts a new group.
        String number = new StringBuffer().append(sign).append(rest).append(digitCount % 3 == 0 && rest != abs ? " " : "").append(digits)
                .toString();
        return new StringBuffer().append(number).append(" $").toString();
    }

    private static void updateResults() {
        int yOffset = 0;
        // In these modes no grade is drawn after a win, so the rows are moved up by 10 pixels.
        if (bonusMode && (gameMode == 4 || gameMode == 5 || gameMode == 1 || gameMode == 7 || gameMode == 8 || practiceMode)) {
            yOffset = -10;
        }
        if (needsRedraw) {
            // All bits are set, so every label and value is drawn once.
            resultRedrawMask = -1;
            resultsDone = false;
            displayTimer = 0L;
            resultRows[0][0] = 0;
            for (int row = 1; row <= 8; row++) {
                resultRows[row][0] = 0;
                // Rows 1 to 8 take their targets from scores through column 2 of upgradeTree
                // and start counting from 0.
                resultRows[row][1] = scores[upgradeTree[row][2]];
            }
            // Row 9, shown only for a won mode 5, counts up to that mode's reward.
            resultRows[9][0] = 0;
            resultRows[9][1] = gameMode == 5 && bonusMode ? RaceData.rewards[buttons[3]] << 1 : 0;
            beginBufferDraw();
            String title = GameUtil.getString(165);
            GameUtil.getString(0);
            drawPanel(title, 0, 62, null, false, false);
            int headingId = 272;
            int headingY = 40;
            if (bonusMode) {
                headingId = 271;
                if (gameMode != 4 && gameMode != 5 && gameMode != 1 && gameMode != 7 && gameMode != 8 && !practiceMode) {
                    int currentGrade = medal;
                    fonts[2].getFrameWidth(currentGrade + 148);
                    int color = 3;
                    if (currentGrade == 1 || currentGrade == 2) {
                        color = 0;
                    }
                    fonts[0].setPalette(color);
                    drawStringById(currentGrade + 297, 0, 120, 54, 17);
                    headingY = 35;
                }
            }
            fonts[1].setPalette(2);
            drawString(GameUtil.getString(headingId), 1, 120, headingY + yOffset, 17);
            endBufferDraw();
        }
        drawBuffer();
        fonts[0].setPalette(0);
        fonts[1].setPalette(1);
        // Rows count up one after another; bits 0-9 mark labels, bits 16-25 mark values still to draw
        for (int row = 0; row < 10; row++) {
            // Row 9 is shown only when mode 5 was won. Reaching row 9 without a break is what
            // marks the count-up as finished.
            if (row != 9 || gameMode == 5 && bonusMode) {
                if ((resultRedrawMask & 1 << row) != 0) {
                    beginBufferDraw();
                    // Row y is 70 + 16 * row + yOffset, so row 3 sits at y 118 when there is no
                    // offset.
                    drawTextById(row + 301, 0, 20, 70 + (row << 4) + yOffset, 20, false);
                    endBufferDraw();
                    resultRedrawMask &= ~(1 << row);
                }
                if ((resultRedrawMask & 1 << row + 16) != 0) {
                    drawString(formatMoney(resultRows[row][0]), 1, 220, 70 + (row << 4) + yOffset, 24);
                }
                // The step is a twentieth of the row's target, e.g. a target of 500 gives a step
                // of 25. A false result stops the loop so the rows below wait. This makes the rows
                // count up one after another.
                if (!advanceCounter(resultRows[row], resultRows[row][1] / 20)) {
                    break;
                }
                // A finished value is drawn into the buffer and its bit is cleared, so it stays on
                // screen without being redrawn each frame.
                beginBufferDraw();
                drawString(formatMoney(resultRows[row][0]), 1, 220, 70 + (row << 4) + yOffset, 24);
                endBufferDraw();
                resultRedrawMask &= ~(1 << row + 16);
            }
            if (row == 9) {
                resultsDone = true;
            }
        }
        if (resultsDone) {
            fonts[1].setPalette(2);
            drawString(GameUtil.getString(215), 1, 20, 250, 20);
            // The total is the race's earnings, the sum of the rows, which updateProgress added to gold.
            drawString(formatMoney(bonus), 1, 220, 250, 24);
        }
        if (keySnapshot[15] < 0 || keySnapshot[18] < 0 || keySnapshot[6] < 0) {
            if (resultsDone) {
                saveGame();
                // State 37 shows points only when some were earned. Otherwise the flow goes
                // straight to the unlock pages, starting at page 0.
                if (levelClearBonus > 0) {
                    setScreen(37);
                    return;
                }
                setScreen(38);
                unlockPage = 0;
                unlockScroll = 0;
                return;
            }
            // Skip the count-up
            for (int row = 0; row < 10; row++) {
                advanceCounter(resultRows[row], 0);
            }
            resultsDone = true;
        }
    }

    private static void updatePointsScreen() {
        int shift = options[4] == 2 ? 35 : 0;
        if (needsRedraw) {
            pointsCounted = false;
            beginBufferDraw();
            displayTimer = 0L;
            pointsIntro = true;
            String title = GameUtil.getString(165);
            GameUtil.getString(0);
            drawPanel(title, 0, 62, null, false, true);
            if (options[4] != 2) {
                int headingX = 0;
                int headingY = 40;
                if (gameMode != 4 && gameMode != 5 && gameMode != 5 && gameMode != 1 && gameMode != 7 && gameMode != 8 && !practiceMode) {
                    int currentGrade = medal;
                    fonts[2].getFrameWidth(currentGrade + 148);
                    int gradeX = 0;
                    int gradeY = 0;
                    int gradeWidth = 0;
                    int color = 3;
                    if (currentGrade == 1 || currentGrade == 2) {
                        color = 0;
                    }
                    fonts[0].setPalette(color);
                    drawStringById(currentGrade + 297, 0, 120, 54, 17);
                    headingY = 35;
                }
                fonts[0].setPalette(0);
                drawString(GameUtil.getString(271), 0, 120, headingY, 17);
            } else {
                fonts[0].setPalette(0);
                drawTextLines(wrapText(GameUtil.getString(285), 0, 240), 0, 120, 43, 17);
            }
            fonts[0].setPalette(0);
            drawStringById(283, 0, shift + 120, 80, 17);
            // Only three digits are laid out here. levelClearBonus is split into hundreds, tens and
            // ones, drawn as font frames 147 plus the digit.
            int hundreds = levelClearBonus / 100;
            int tens = levelClearBonus % 100 / 10;
            int ones = levelClearBonus % 10;
            int hundredsWidth = fonts[2].getFrameWidth(hundreds + 147);
            int tensWidth = fonts[2].getFrameWidth(tens + 147);
            int onesWidth = fonts[2].getFrameWidth(ones + 147);
            fonts[2].setPalette(1);
            int startX;
            if (hundreds > 0) {
                startX = (240 - (hundredsWidth + tensWidth + onesWidth + 12) >> 1) + shift;
                fonts[2].drawFrame(screenGraphics, hundreds + 147, startX, 95, 0);
            } else {
                startX = (240 - (tensWidth + onesWidth + 6) >> 1) + shift;
                hundredsWidth = -6;
            }
            int tensX;
            // With no hundreds digit, hundredsWidth is -6, so tensX equals startX. For 123 with
            // 20-pixel digits, startX = (240 - 72) >> 1 = 84, tensX = 110 and onesX = 136.
            int onesX = (tensX = startX + hundredsWidth + 6) + tensWidth + 6;
            fonts[2].drawFrame(screenGraphics, tens + 147, tensX, 95, 0);
            fonts[2].drawFrame(screenGraphics, ones + 147, onesX, 95, 0);
            drawString("+", 2, startX - 6, 100, 24);
            endBufferDraw();
        }
        drawBuffer();
        fonts[0].setPalette(0);
        drawString(new StringBuffer().append(GameUtil.getString(283)).append(": ").append(bestScore).toString(), 0, shift + 120, 260, 17);
        // The rank panel waits until a rank is available, then stays up for 12288 units of
        // frameDelta.
        if (pointsIntro) {
            if (rankAvailable) {
                pointsIntro = false;
                displayTimer = 12288L;
            }
        } else if (displayTimer > 0L) {
            screenGraphics.setColor(0);
            // This clears the band behind the rank panel before it is redrawn.
            screenGraphics.fillRect(-40, 130, 320, 70);
            fonts[0].setPalette(0);
            drawStringById(284, 0, 120, 140, 17);
            int position;
            // Positions of 10 and above are drawn as two frames placed either side of x 120 with a
            // 4-pixel gap. For example, position 12 uses frames 148 and 149.
            if ((position = findCurrentLevel() - 1) >= 10) {
                int tensFrame = 147 + position / 10;
                int tensFrameX = 120 - fonts[2].getFrameWidth(tensFrame) - 2;
                fonts[2].drawFrame(screenGraphics, tensFrame, tensFrameX, 165, 0);
                int onesFrame = 147 + position % 10;
                fonts[2].drawFrame(screenGraphics, onesFrame, 122, 165, 0);
            } else {
                int frame = position + 147;
                int frameX = 240 - fonts[2].getFrameWidth(frame) >> 1;
                fonts[2].drawFrame(screenGraphics, frame, frameX, 165, 0);
            }
            // A timer that lands exactly on 0 would be neither positive nor negative, so the
            // screen would stall. Forcing it to -1 lets the exit check below fire. An overshoot
            // below 0 exits directly.
            if ((displayTimer -= frameDelta) == 0L) {
                displayTimer = -1L;
            }
        }
        if (keySnapshot[15] < 0 || keySnapshot[18] < 0 || keySnapshot[6] < 0) {
            finishCounting();
            pointsIntro = false;
            if (rankAvailable) {
                displayTimer = 12288L;
            } else {
                displayTimer = -1L;
            }
        }
        if (displayTimer < 0L) {
            saveGame();
            setScreen(38);
            unlockPage = 0;
            unlockScroll = 0;
        }
    }

    private static void returnToMainMenu() {
        // The unlock notices have been shown; the next results list only new ones.
        events = null;
        // A further unlock is granted only while unlockLevel[0] is below 8.
        if (GameUtil.unlockLevel[0] < 8) {
            GameUtil.unlockNext();
        }
        setScreen(16);
        if (extraMenu && InputHandler.isSupported()) {
            openMenu(25);
        } else if (InputHandler.isSupported()) {
            openMenu(24);
        } else {
            openMenu(0);
        }
        // The main menu reopens with item 1 selected.
        enterMenuItem(1);
    }

    private static void updateUnlocksScreen() {
        if (needsRedraw) {
            beginBufferDraw();
            String title = GameUtil.getString(255);
            GameUtil.getString(176);
            drawPanel(title, 0, 62, null, false, true);
            fonts[1].setPalette(0);
            endBufferDraw();
            // The save record is written once if it does not exist yet.
            if (!GameUtil.hasRecord(0)) {
                GameUtil.openRecord(1, 0);
                saveGame();
                GameUtil.closeRecord(1, 0, 1);
            }
        }
        if (events == null) {
            returnToMainMenu();
            return;
        }
        // An empty page is skipped one page per frame. Page 4 is the last, after which the screen
        // returns to the main menu.
        if (events[unlockPage] == null) {
            if (unlockPage == 4) {
                returnToMainMenu();
                return;
            }
            unlockPage++;
            unlockScroll = 0;
            return;
        }
        drawBuffer();
        drawTextLines(wrapText(GameUtil.getString(266 + unlockPage), 1, 240), 1, 120, 40, 17);
        String label = null;
        int textX = 0;
        int textY = 0;
        int anchor = 0;
        int spriteIndex = 0;
        int frame = 0;
        int iconX = 0;
        int iconY = 0;
        int row = 0;
        int entryCount = 0;
        // A value of -1 ends a page's list. Up to 4 entries from unlockScroll are drawn, while
        // entryCount counts them all for the scroll arrows.
        for (int index = 0; index < events[unlockPage].length && events[unlockPage][index] != -1; index++) {
            if (index >= unlockScroll && index < unlockScroll + 4) {
                // Each entry packs a group in the high half and an id in the low half
                int group = events[unlockPage][index] >> 16;
                // For example, 0x00020005 gives group 2 and id 5.
                int id = events[unlockPage][index] & 0xffff;
                if (unlockPage == 0) {
                    label = GameUtil.getString(teamData[id][1]);
                    spriteIndex = id;
                    frame = 0;
                    previewImage = Image.createImage(worldImageData[id], 0, worldImageData[id].length);
                    textX = 120;
                    textY = 80;
                    anchor = 17;
                    iconX = 120;
                    iconY = 143;
                } else if (unlockPage == 1) {
                    String groupName = GameUtil.getString(teamData[group][1]);
                    label = new StringBuffer().append(groupName).append("\n").append(GameUtil.getString(carInfo[id][0])).toString();
                    textX = 80;
                    textY = 110 + row * 30;
                    anchor = 20;
                    spriteIndex = 31;
                    frame = carInfo[id][1];
                    iconX = 50;
                    iconY = textY - 6;
                } else if (unlockPage == 2) {
                    label = GameUtil.getString(carData[id][3]);
                    textX = 120;
                    textY = 210;
                    anchor = 17;
                    spriteIndex = carData[id][2];
                    frame = 0;
                    iconX = 120;
                    iconY = 180;
                } else if (unlockPage == 3) {
                    String groupName = GameUtil.getString(itemIds[group]);
                    label = new StringBuffer().append(groupName).append("\n").append(GameUtil.getString(itemTable[group][id])).toString();
                    textX = 80;
                    textY = 110 + row * 30;
                    anchor = 20;
                    spriteIndex = 31;
                    frame = slotIconFrames[group];
                    iconX = 50;
                    iconY = textY - 3;
                }
                fonts[0].setPalette(0);
                fonts[0].setPalette(0);
                // A trailing 'i' marks labels that get an extra icon
                if (label.charAt(label.length() - 1) == 'i') {
                    label = label.replace('i', ' ');
                    fonts[0].drawFrame(screenGraphics, 85, textX + 27, textY, 0);
                }
                drawString(label, 0, textX, textY, anchor);
                setClipRect(0, 0, 240, 320);
                if (unlockPage == 0) {
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 98, 240, 154);
                    if (spriteIndex == 0) {
                        screenGraphics.setColor(4826879);
                    } else if (spriteIndex == 1) {
                        screenGraphics.setColor(12554847);
                    } else if (spriteIndex == 2) {
                        screenGraphics.setColor(330078);
                    } else if (spriteIndex == 3) {
                        screenGraphics.setColor(16372875);
                    } else if (spriteIndex == 4) {
                        screenGraphics.setColor(8805768);
                    }
                    screenGraphics.fillRect(0, 100, 240, 150);
                    screenGraphics.setColor(12117238);
                    screenGraphics.fillRect(0, 100, 240, 150);
                    screenGraphics.drawImage(previewImage, 0, 100, 0);
                    worldSprites[spriteIndex].drawFrame(screenGraphics, frame, iconX, iconY, 0);
                } else {
                    // Icons on pages 1 to 4 are clipped to the top 279 rows.
                    setClipRect(0, 0, 240, 279);
                    sprites[spriteIndex].drawFrame(screenGraphics, frame, iconX, iconY, 0);
                }
                setClipRect(0, 0, 240, 320);
                row++;
            }
            entryCount++;
        }
        if (unlockScroll > 0) {
            sprites[38].drawFrame(screenGraphics, 6, 120, 90, 2);
        }
        if (unlockScroll + 4 < entryCount) {
            sprites[38].drawFrame(screenGraphics, 6, 120, 245, 0);
        }
        if (keySnapshot[15] < 0 || keySnapshot[18] < 0 || keySnapshot[6] < 0) {
            if (unlockPage == 4) {
                returnToMainMenu();
            } else {
                unlockPage++;
                unlockScroll = 0;
            }
        }
        if (keySnapshot[11] >= 0 && keySnapshot[3] >= 0) {
            if ((keySnapshot[12] < 0 || keySnapshot[9] < 0) && unlockScroll + 4 < entryCount) {
                unlockScroll++;
            }
        } else if (unlockScroll > 0) {
            unlockScroll--;
            return;
        }
    }

    private static byte[] keyMap;
    private static int returnState;
    /**
     * Frame step in 4096 units per second, cut to a third during slow motion in a race.
     */
    private static int frameStep;
    private static int slot;
    static int tick;
    private static Image splashImage;
    private static Sprite titleBackground;
    private static byte[] textData;
    private static boolean helpClosed;
    private static int bestTime;
    private static String creditLine;
    static String version;
    private static int lineStart;
    private static int creditId;
    private static int scrollPos;
    private static int scrollDelay;
    private static boolean menuLocked;
    private static int[] itemWidths = new int[optionIds.length];
    private static int points;
    static int hits;
    static int auxCounter;
    private static long resultTimer;
    private static int engineRev;
    private static int popupTimer;
    static boolean snapshotRequested;
    private static int popupIndex;
    private static boolean snapshotReady;
    private static Image snapshotImage;
    private static int comboPoints;
    private static int comboDelay;
    private static int comboCount;
    static int respawnTimer;
    static int collected;
    static int slowMotion;
    private static boolean slowActive;
    private static int loadTicks;
    static int shakeAmount;
    private static int savedTopSpeed;
    static int cameraMode;
    static int cameraBlend;
    static byte modeFlag;
    static int viewWidth;
    static int viewHeight;
    static int viewDepth;
    static int[] trackX;
    static int[] trackY;
    static byte[] trackTypes;
    static int trackLength;
    static boolean trackLoaded;
    static short[][] vertexX;
    static short[][] vertexY;
    static short[][] vertexZ;
    static int[] edgeLeft;
    static int[] edgeRight;
    static short[] segmentAngles;
    static byte[] segmentTypes;
    static int[] propX;
    static int[] propY;
    static int[] propFlags;
    private static int introClock;
    private static int introStep;
    private static int gaugeFill;
    static boolean targetHit;
    private static boolean debugKeys;
    private static boolean quickLoad;
    private static boolean tutorialShown;
    private static boolean dialogIntro;
    private static boolean redraw;
    private static int[][] dialogScripts;
    private static int[] trophyEvents;

    // Runs one frame of the screen selected by screenId.
    private static void updateFrame() {
        // A resumed frame uses a fixed step of 273, about 67 ms, instead of the measured time, so
        // the time spent suspended is not applied as one step.
        if (resumed) {
            frameStep = 273;
        } else {
            // frameStep is the frame step in 4096 units per second. For example, a frameDelta of 50
            // ms gives (50 << 12) / 1000 = 204.
            frameStep = (frameDelta << 12) / 1000;
        }
        // States from 50 up are in-race screens. A resume or key 18 opens pause screen 44, and
        // returnState keeps the screenId to come back to. Bonus mode is excluded. The early return
        // skips this frame's race update and the frameTicks count.
        if (screenId >= 50 && (resumed || keySnapshot[18] < 0) && !bonusMode) {
            SoundPlayer.stop(0);
            SoundPlayer.play(8, 0, 1);
            returnState = screenId;
            setScreen(44);
            clearKeys();
            return;
        }
        switch (screenId) {
        case 0:
            // The boot sequence spreads over frames: clear and prepare, then save, then wait for
            // slot 0 to go idle before leaving.
            if (loadStep == 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                if (SoundPlayer.getCurrentIndex(0) < 8) {
                    SoundPlayer.stopAll();
                }
                loadStep++;
                break;
            }
            if (loadStep == 1) {
                saveGame();
                loadStep++;
                break;
            }
            if (loadStep == 2) {
                if (!SoundPlayer.isPlaying(0)) {
                    loadStep++;
                }
                break;
            }
            setScreen(-1);
            break;
        case 1:
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            // One task runs per frame, and loadStep advances after each. Step 3 hands over to the
            // splash.
            if (loadStep == 1) {
                loadGame();
            } else if (loadStep == 2) {
                InputHandler.init(GloftNSR2.instance, GloftNSR2.display, 240, 320);
                badgeVisible = InputHandler.isLoaded();
                System.gc();
            } else if (loadStep == 3) {
                GameUtil.openPack("/4");
                splashImage = GameUtil.loadImage(0);
                GameUtil.closePack();
                tick = 0;
                setScreen(2);
            }
            loadStep++;
            break;
        case 2:
            setClipRect(0, 0, 240, 320);
            screenGraphics.setColor(16777215);
            fillClipped(0, 0, 240, 320);
            // The subtraction binds before the shift, so this centres the image at (240 - width) /
            // 2. Anchor 20 is TOP | LEFT.
            screenGraphics.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 20);
            // One loading task runs per frame so the splash is redrawn between tasks. The loading
            // tip is picked at step 11, once font 0 (step 9) can wrap it; steps 12 to 15 only let
            // time pass.
            switch (fadeStep) {
                case 11:
                    pickLoadingTip();
                    break;
                case 2:
                    GameUtil.openPack("/1");
                    break;
                case 3:
                    GameUtil.loadSinTable(0, -1, -1);
                    break;
                case 4:
                    initTables();
                    GameUtil.closePack();
                    break;
                case 5:
                    GameUtil.openPack("/3");
                    break;
                case 6:
                    GameUtil.loadTexts(1, 0);
                    GameUtil.closePack();
                    break;
                case 7:
                    bufferGraphics = (bufferImage = Image.createImage(240, 320)).getGraphics();
                    break;
                case 8:
                    GameUtil.openPack("/5");
                    break;
                case 9:
                    loadFont(0, 0);
                    fonts[0].loadFrame(0, 0, -1, -1);
                    fonts[0].releaseData();
                    break;
                case 10:
                    loadFont(1, 1);
                    fonts[1].loadFrame(2, 0, -1, -1);
                    fonts[1].loadFrame(0, 0, -1, -1);
                    fonts[1].releaseData();
                    break;
                default:
                    break;
            }
            tick += frameStep;
            if (fadeStep <= 15) {
                fadeStep++;
                break;
            }
            // Once fadeStep passes 15, the splash stays until tick exceeds 12288, which is 3
            // seconds of game time.
            if (tick > 12288) {
                slot = 0;
                textData = GameUtil.getTextBytes(2 + slot);
                goToScreen(12, 14);
                splashImage = null;
            }
            break;
        case 4:
            if (InputHandler.isReady()) {
                menuActive = false;
                saveGame();
                (keyMap = new byte[20])[0] = 0;
                keyMap[11] = 21;
                keyMap[12] = 32;
                keyMap[13] = 23;
                keyMap[14] = 24;
                keyMap[15] = 25;
                keyMap[3] = 21;
                keyMap[5] = 23;
                keyMap[6] = 25;
                keyMap[7] = 24;
                keyMap[9] = 32;
                keyMap[16] = 0;
                keyMap[18] = 25;
                keyMap[19] = 26;
                String text = GameUtil.getString(153);
                releaseResources();
                InputHandler.showText(text, 0);
                setScreen(6);
            }
            break;
        case 6:
        case 8: {
            byte key = 0;
            // There is no break, so when several keys are down the highest index wins.
            for (int index = 0; index != keyMap.length; index++) {
                if (keySnapshot[index] < 0) {
                    key = keyMap[index];
                }
            }
            InputHandler.draw(screenGraphics);
            if (InputHandler.handleKey(key)) {
                // keyMap is dropped once input is done; screenId 4 builds it again.
                keyMap = null;
                // A tap on the page must not reach the main menu's rows.
                releaseX = -1;
                releaseY = -1;
                goToScreen(12, 16);
            }
            break;
        }
        case 7:
            InputHandler.refresh();
            setScreen(8);
            break;
        case 12:
            // On resume, loading starts over from step 0 with the layer released, so the layer is
            // rebuilt.
            if (resumed) {
                loadTicks = 0;
                GameUtil.closePack();
                releaseResources();
                backgroundSprite = null;
                System.gc();
                loadStep = 0;
            }
            // Step 0 goes to step 1 to build a missing layer, or straight to step 2 when the layer
            // exists.
            if (loadStep == 0) {
                if (backgroundSprite == null) {
                    loadStep = 1;
                    break;
                }
                drawLoadingScreen();
                loadStep = 2;
                break;
            }
            if (loadStep == 1) {
                if (backgroundSprite == null) {
                    GameUtil.openPack("/4");
                    (backgroundSprite = loadSprite(17, false, 0, -1)).loadFrame(0, 0, -1, -1);
                    backgroundSprite.releaseData();
                    beginBufferDraw();
                    if (returnScreen == 14) {
                        titleBackground = loadSprite(18, false, 0, -1);
                    }
                    if (screenGraphics != null) {
                        drawMenuBackground(false, false);
                    }
                    endBufferDraw();
                    GameUtil.closePack();
                    System.gc();
                }
                drawLoadingScreen();
                loadTicks = 0;
                loadStep++;
                break;
            }
            if (loadStep == 2) {
                if (fullRedraw) {
                    System.gc();
                    fadeStep = 0;
                    loadTicks = 0;
                    fullRedraw = false;
                }
                if (quickLoad) {
                    drawProgressBar(120, 300, fadeStep, 17);
                } else {
                    drawProgressBar(120, 300, fadeStep, 39);
                }
                if (quickLoad) {
                    if (updateState()) {
                        clearKeys();
                        returnToScreen();
                    }
                    break;
                }
                if (runLoadStep()) {
                    // Before going to the career end screen, results are stored, achievements
                    // updated, the story pointed at the newest open cell and the game saved while
                    // loading is still shown.
                    if (returnScreen == 36) {
                        updateProgress();
                        updateAchievements();
                        updateLevel();
                        saveGame();
                        SoundPlayer.play(bonusMode ? 1 : 7, 0, 1);
                    } else if (returnScreen != 14 && returnScreen != 18) {
                        SoundPlayer.play(0, 0, 1);
                    }
                    if (returnScreen != 14) {
                        menuSelectable = true;
                    }
                    clearKeys();
                    returnToScreen();
                }
            }
            break;
        // The layer is dropped every frame. Once slot 0 is idle, resources are released and the
        // previous screen returns.
        case 13:
            backgroundSprite = null;
            drawLoadingScreen();
            if (loadStep == 1) {
                releaseResources();
                returnToScreen();
                break;
            }
            if (!SoundPlayer.isPlaying(0)) {
                loadStep++;
            }
            break;
        case 14: {
            if (needsRedraw || resumed) {
                selectionIndex[0] = 0;
            }
            if (redraw || resumed) {
                beginBufferDraw();
                drawMenuBackground(false, false);
                for (int row = 0; row < 2; row++) {
                    sprites[38].drawFrame(screenGraphics, 9, 32, 167 + row * 25 - 6, 0);
                }
                endBufferDraw();
                redraw = false;
            }
            drawBuffer();
            fonts[0].palette = 0;
            drawUtf8TextLines(wrapTextBytes(GameUtil.getTextBytes(34), 0, 240), 0, 120, 130, 3);
            for (int row = 0; row < 2; row++) {
                int rowY = 167 + row * 25;
                if (row == selectionIndex[0]) {
                    sprites[38].drawFrame(screenGraphics, 8, 32, rowY - 7, 0);
                    fonts[1].setPalette(2);
                } else {
                    fonts[1].setPalette(0);
                }
                drawStringById(row + 35, 1, 120, rowY, 3);
            }
            drawCursor(true, 7, 167 + selectionIndex[0] * 25 - 1, false);
            if (handleMenuInput(0, 2, 11, 12, true)) {
                // Row 1 turns sound on.
                soundEnabled = selectionIndex[0] == 1;
                applySoundSetting();
                menuSelectable = true;
                goToScreen(12, 15);
                quickLoad = false;
                redraw = true;
            }
            break;
        }
        case 15:
            if (fullRedraw) {
                fullRedraw = false;
            }
            if (redraw || resumed) {
                beginBufferDraw();
                setClipRect(0, 0, 240, 320);
                if (titleBackground != null) {
                    titleBackground.drawFrame(screenGraphics, 0, 120, 120, 0);
                    titleBackground = null;
                }
                endBufferDraw();
                redraw = false;
            }
            setClipRect(0, 0, 240, 320);
            drawBuffer();
            // The prompt is visible during the first half of every 512-unit cycle of animTime.
            if ((animTime & 0x1ffL) <= 255L) {
                fonts[1].palette = 0;
                drawUtf8TextLines(wrapTextBytes(GameUtil.getTextBytes(26), 1, 230), 1, 120, 270, 33);
            }
            if (anyKeyHeld()) {
                setScreen(16);
            }
            break;
        case 16:
            updateMainMenu();
            break;
        case 17:
            if (handleOption(1)) {
                enterMenuItem(selectionIndex[1]);
            }
            break;
        case 18: {
            int rowY = 94;
            if (needsRedraw) {
                selectionIndex[1] = 0;
                if (SoundPlayer.getCurrentIndex(0) == 0) {
                    SoundPlayer.stop(0);
                    SoundPlayer.startSlot(0);
                }
                itemCount = (byte) optionIds.length;
                beginBufferDraw();
                setClipRect(0, 0, 240, 320);
                drawMenuBackground(false, false);
                for (int item = 0; item < itemCount; item++) {
                    // Item 2 gets no row while allowMore is set; the remaining rows stay 25
                    // pixels apart.
                    if (!allowMore || item != 2) {
                        sprites[38].drawFrame(screenGraphics, 9, 32, rowY - 6, 0);
                        rowY += 25;
                    }
                }
                screenGraphics.setColor(0);
                fonts[1].palette = 0;
                drawStringById(146, 1, 120, 71, 3);
                GameUtil.getString(2);
                endBufferDraw();
                fullRedraw = false;
                changed[1] = true;
            }
            drawBuffer();
            int labelY = 94;
            for (int item = 0; item < itemCount; item++) {
                if (!allowMore || item != 2) {
                    if (selectionIndex[1] == item) {
                        fonts[1].setPalette(2);
                        sprites[38].drawFrame(screenGraphics, 8, 32, labelY - 7, 0);
                    } else {
                        fonts[1].setPalette(0);
                    }
                    itemWidths[item] = Sprite.lastWidth + fonts[1].metrics[3];
                    if (item > 1) {
                        drawStringById(optionIds[item], 1, 120, labelY, 3);
                    }
                    labelY += 25;
                }
            }
            int valueY = 94;
            for (int item = 0; item < itemCount; item++) {
                if (!allowMore || item != 2) {
                    if (selectionIndex[1] == item) {
                        fonts[1].setPalette(2);
                    } else {
                        fonts[1].setPalette(0);
                        fonts[0].setPalette(0);
                    }
                    int valueId = -1;
                    String label = "";
                    if (item == 0) {
                        valueId = soundEnabled ? 38 : 39;
                        label = new StringBuffer().append(GameUtil.getString(optionIds[item])).append(" ").append(GameUtil.getString(valueId)).toString();
                    } else if (item == 1) {
                        valueId = useAltLabel ? 40 : 41;
                        label = new StringBuffer().append(GameUtil.getString(optionIds[item])).append(" ").append(GameUtil.getString(valueId)).toString();
                    }
                    if (valueId != -1) {
                        drawString(label, 1, 120, valueY, 3);
                    }
                    valueY += 25;
                }
            }
            // With allowMore, items after 2 sit one row higher. For example, selectionIndex 3 is
            // drawn on row 2 at y 144.
            drawCursor(true, 7, 94 + (allowMore && selectionIndex[1] > 2 ? selectionIndex[1] - 1 : selectionIndex[1]) * 25, false);
            changed[1] = toggleSetting(selectionIndex[1]);
            if (handleMenuInput(1, itemCount, 11, 12, true)) {
                if (selectionIndex[1] == 2) {
                    setScreen(35);
                } else if (selectionIndex[1] == 3) {
                    setScreen(19);
                } else if (selectionIndex[1] == 4) {
                    setScreen(20);
                }
            }
            if (keySnapshot[19] < 0) {
                menuBack();
            }
            break;
        }
        case 19: {
            if (fullRedraw) {
                if (needsRedraw) {
                    selectionIndex[0] = 0;
                    if (SoundPlayer.getCurrentIndex(0) == 0) {
                        SoundPlayer.stop(0);
                        SoundPlayer.startSlot(0);
                    }
                }
                changed[0] = true;
                fullRedraw = false;
                setClipRect(0, 0, 240, 320);
                helpClosed = false;
            }
            if (changed[0]) {
                beginBufferDraw();
                setClipRect(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                drawPanel(GameUtil.getString(147), -1, 0, GameUtil.getString(2), false, false);
                fonts[0].palette = 0;
                // selectionIndex[0] picks the help text, and the footer shows it as "n/6".
                drawUtf8TextLines(wrapTextBytes(GameUtil.getTextBytes(creditIds[selectionIndex[0]]), 0, 150), 0, 120, 160, 3);
                drawString(new StringBuffer().append("").append(selectionIndex[0] + 1).append("/").append(creditIds.length).toString(),
                        0, 120, 280, 17);
                endBufferDraw();
                changed[0] = false;
            }
            drawBuffer();
            // The arrows are hidden on the first and last page.
            if (selectionIndex[0] != 0) {
                drawCursor(false, 30, 160, true);
            }
            if (selectionIndex[0] != creditIds.length - 1) {
                drawCursor(true, 210, 160, true);
            }
            handleMenuInput(0, creditIds.length, 13, 14, false);
            if (keySnapshot[19] < 0) {
                helpClosed = true;
                setScreen(18);
            }
            break;
        }
        case 20: {
            if (fullRedraw) {
                setClipRect(0, 0, 240, 320);
                screenGraphics.setColor(0);
                fillClipped(0, 0, 240, 320);
                drawPanel(GameUtil.getString(148), -1, 0, GameUtil.getString(2), false, false);
                fullRedraw = false;
                if (needsRedraw) {
                    beginBufferDraw();
                    setClipRect(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    fillClipped(0, 0, 240, 320);
                    endBufferDraw();
                    scrollPos = -1;
                    creditId = 52;
                    lineStart = 0;
                    creditLine = GameUtil.getString(creditId);
                    scrollDelay = 0;
                    if (SoundPlayer.getCurrentIndex(0) == 0) {
                        SoundPlayer.stop(0);
                        SoundPlayer.startSlot(0);
                    }
                    if ((version = GloftNSR2.instance.getAppProperty("MIDlet-Version")) == null
                            || version.length() == 0) {
                        version = "0.0.0";
                    }
                    scrollSpeed = 0;
                }
            }
            int newPos;
            // The credits use the 240x320 bufferImage as a ring of 300 rows, which is twelve lines of
            // 25 pixels. newPos advances by 1 plus scrollSpeed and wraps at 300. A new line is
            // rendered into the bufferImage only when newPos enters a different 25-row band.
            int lineIndex = (newPos = (scrollPos + 1 + scrollSpeed) % 300) / 25;
            if (scrollDelay > 0) {
                scrollDelay--;
            } else if (scrollPos / 25 != lineIndex) {
                // The next string is fetched only after the current one has been fully wrapped
                // out. Ids 52 to 142 carry text. From 143 to 154 each band change only bumps
                // creditId and clears a band, which gives twelve blank lines, one full ring,
                // before the roll restarts at 52.
                if (lineStart >= creditLine.length()) {
                    if (++creditId <= 142) {
                        creditLine = null;
                        String line = GameUtil.getString(creditId);
                        if (creditId == 53) {
                            line = new StringBuffer().append(line).append(version).toString();
                        }
                        creditLine = line;
                        lineStart = 0;
                    } else if (creditId > 154) {
                        scrollPos = -1;
                        creditId = 52;
                        lineStart = 0;
                        creditLine = GameUtil.getString(creditId);
                    }
                }
                beginBufferDraw();
                int lineY = lineIndex * 25;
                fillClipped(0, lineY, 240, 25);
                if (creditLine.length() != 0 && creditId <= 142 && scrollDelay == 0) {
                    int start;
                    // Leading spaces are skipped so a wrapped line does not start with a blank.
                    // findLineBreak then picks the break that fits within 230 pixels.
                    for (start = lineStart; start < creditLine.length() && creditLine.charAt(start) == ' '; start++) {}
                    lineStart = findLineBreak(creditLine, 0, start, 230);
                    // drawString keeps to this range only while it is set. It is reset to -1
                    // straight after so later text draws whole strings, and lineStart++ steps past
                    // the break character.
                    Sprite.rangeStart = start;
                    Sprite.rangeEnd = lineStart;
                    fonts[0].setPalette(0);
                    drawString(creditLine, 0, 120, lineY + fonts[0].metrics[1], 17);
                    Sprite.rangeStart = -1;
                    Sprite.rangeEnd = -1;
                    lineStart++;
                }
                endBufferDraw();
            }
            setClipRect(0, 300, 240, 20);
            screenGraphics.setColor(0);
            fillClipped(0, 0, 240, 320);
            drawSoftKeys(-1, 2);
            scrollPos = newPos;
            // The visible band runs from y 30 to 291, which is 261 rows. The ring is drawn in two
            // pieces that meet where bufferImage row 300 wraps to row 0. With newPos 100, this piece
            // shows bufferImage rows 139 to 300 at y 30 to 191, and the next piece shows rows 0 to 100
            // at y 191 to 291.
            if (newPos < 261) {
                setClipRect(0, 30, 240, 261 - newPos);
                screenGraphics.drawImage(bufferImage, 0, 30 - newPos - 39, 0);
            }
            int visible = Math.min(newPos, 261);
            setClipRect(0, 291 - visible, 240, visible);
            screenGraphics.drawImage(bufferImage, 0, 291 - newPos, 0);
            // Holding key 12 or 9 raises scrollSpeed by 3 a frame, up to 9. Otherwise key 11 or 3
            // lowers it by 3, down to 0. With none of these held the speed is kept.
            if (keySnapshot[12] >= 0 && keySnapshot[9] >= 0) {
                if ((keySnapshot[11] < 0 || keySnapshot[3] < 0) && (scrollSpeed -= 3) < 0) {
                    scrollSpeed = 0;
                }
            } else if ((scrollSpeed += 3) > 9) {
                scrollSpeed = 9;
            }
            if (keySnapshot[19] < 0) {
                version = null;
                setScreen(18);
                setClipRect(0, 0, 240, 320);
            }
            break;
        }
        case 21:
            // Coming from the main menu this advances to the next screenId; from elsewhere it goes
            // back.
            if (previousScreen == 16) {
                enterMenuItem(0);
                break;
            }
            menuBack();
            break;
        case 22:
            setClipRect(0, 200, 240, 120);
            screenGraphics.setColor(0);
            fillClipped(0, 200, 240, 120);
            if (tutorialShown) {
                showEndDialog(48);
            } else {
                showEndDialog(23);
            }
            // The prompt is shown for 10 frames out of every 15.
            if (frameCounter % 15 < 10) {
                if (previousScreen == 41) {
                    drawStringById(42, 0, 120, 238, 17);
                    break;
                }
                drawStringById(26, 0, 120, 238, 17);
            }
            break;
        case 23:
            runFirstMenu();
            break;
        case 24:
            showStats();
            break;
        case 26:
            drawWorldSelect();
            break;
        case 27:
            drawTrackSelect();
            break;
        case 28:
            drawGarage();
            break;
        case 30:
            runLoadoutScreen();
            break;
        case 31:
            runUnitShop();
            break;
        case 35:
            if (handleOption(2)) {
                if (selectionIndex[2] == 1) {
                    resetState();
                    resetProgress();
                    resetSave();
                    saveGame();
                    applySoundSetting();
                }
                setScreen(18);
            }
            break;
        case 36:
            updateResults();
            break;
        case 37:
            updatePointsScreen();
            break;
        case 38:
            updateUnlocksScreen();
            break;
        case 39:
            menuLocked = false;
            itemCount = 0;
            menuScroll = 0;
            // The cell id in the high 16 bits of eventCode is mapped to a chapter. Ids 1 to 5
            // and 22 give 0; 6 to 10 and 21 give 1; 11 to 15 and 23 give 2; 16 to 20 and 24 give
            // 3; any other id gives 0. For example, id 12 gives chapter 2.
            buttons[1] = (byte) (eventCode >> 16 > 5 && eventCode >> 16 != 22
                    ? eventCode >> 16 > 10 && eventCode >> 16 != 21
                    ? eventCode >> 16 > 15 && eventCode >> 16 != 23 ? eventCode >> 16 > 20 && eventCode >> 16 != 24 ? 0 : 3 : 2 : 1 : 0);
            buttons[2] = (byte) getEventIndex(eventCode >> 16);
            trackStates[buttons[1]][buttons[2]] = 2;
            setScreen(40);
            break;
        case 40: {
            byte chapter = buttons[1];
            byte event = buttons[2];
            int cellId = getCellId(chapter, event);
            if (SoundPlayer.getCurrentIndex(0) == 0 || !SoundPlayer.isPlaying(0)) {
                SoundPlayer.stop(0);
                SoundPlayer.play(8, 0, 1);
            }
            // buttons[5] selects the race music, played as sound 2 + buttons[5]. Cells 1, 13,
            // 17, 21 and 24 use 3. Otherwise chapter 1 uses 1, chapter 3 uses 2, and chapters 0
            // and 2 use 0.
            if (cellId != 1 && cellId != 13 && cellId != 17 && cellId != 21 && cellId != 24) {
                buttons[5] = (byte) (buttons[1] != 0 && buttons[1] != 2 ? buttons[1] == 1 ? 1 : buttons[1] == 3 ? 2 : 0 : 0);
            } else {
                buttons[5] = 3;
            }
            // Layout of the per-event parameters: [0] race mode, [5] difficulty, [6] to [8] the
            // three medal targets, [9] lap limit.
            gameMode = eventParams[chapter][event][0];
            targets[0] = eventParams[chapter][event][6];
            targets[1] = eventParams[chapter][event][7];
            targets[2] = eventParams[chapter][event][8];
            lapLimit = eventParams[chapter][event][9];
            difficulty = eventParams[chapter][event][5];
            loadEventSettings();
            drawLoadingScreen();
            loadTicks = 0;
            goToScreen(13, 41);
            break;
        }
        case 41:
            if (resumed) {
                drawLoadingScreen();
                loadStep = 0;
                loadTicks = 0;
                GameUtil.closePack();
                releaseRaceResources();
                System.gc();
            }
            if (loadStep == 0) {
                if (loadTicks == 0) {
                    drawLoadingScreen();
                    loadStep++;
                    loadTicks = 0;
                }
                break;
            }
            if (fullRedraw) {
                System.gc();
                loadTicks = 0;
                fadeStep = 0;
                fullRedraw = false;
            }
            if (runRaceLoadStep()) {
                setClipRect(0, 278, 240, 42);
                screenGraphics.setColor(0);
                fillClipped(0, 0, 240, 320);
                // The prompt is shown for 8 frames out of every 16.
                if (frameCounter % 16 < 8) {
                    fonts[0].setPalette(0);
                    drawTextLines(GameUtil.getString(42), 0, 120, 290, 3);
                }
                if (anyKeyHeld()) {
                    int cellId = getCellId(buttons[1], buttons[2]);
                    redraw = true;
                    resetRace();
                    // The event dialog shows only when the pending cell id matches this cell and
                    // its flag is 1. With a tutorial pending, screen 22 comes first and the shown
                    // flag is saved. A failing save is ignored so the race still starts.
                    if (eventCode >> 16 == cellId && (eventCode & 0xff) == 1) {
                        lastPageShown = true;
                        dialogIntro = true;
                        byPage = 0;
                        dialogSlot = 0;
                        redraw = true;
                        if (allowMore) {
                            setScreen(22);
                            allowMore = false;
                            tutorialShown = true;
                            try {
                                saveGame();
                            } catch (Exception exception) {}
                        } else {
                            setScreen(48);
                        }
                    } else {
                        setScreen(49);
                    }
                    setClipRect(0, 0, 240, 320);
                }
                break;
            }
            drawProgressBar(120, 300, fadeStep, 28);
            break;
        case 42:
            drawLoadingScreen();
            if (loadStep == 1) {
                releaseRaceResources();
                // An unfinished race goes back to the main menu and clears its menu screenId; a
                // finished one loads the career end screen.
                if (!raceFinished) {
                    goToScreen(12, 16);
                    menuIndex = 0;
                    bestTime = 0;
                    menuStack[0] = 0;
                    break;
                }
                goToScreen(12, 36);
                break;
            }
            if (!SoundPlayer.isPlaying(0)) {
                loadStep++;
            }
            break;
        case 43: {
            if (resumed) {
                setScreen(44);
                clearKeys();
                break;
            }
            // A resultTimer between 0 and 20480 means the result jingle was playing when the game
            // paused, so the jingle is reloaded. Otherwise the race music is reloaded, unless the
            // race is over.
            if (resultTimer > 0L && resultTimer < 20480L) {
                SoundPlayer.setTrack(bonusMode ? 6 : 7, 0);
            } else if (!raceFinished) {
                SoundPlayer.setTrack(2 + buttons[5], 0);
            }
            // soundStarted stays true when slot 0 is busy, so the screen returns at once. It waits
            // only while SoundPlayer.play reports no start.
            boolean soundStarted = true;
            if (!SoundPlayer.isPlaying(0)) {
                if (resultTimer > 0L && resultTimer < 20480L) {
                    soundStarted = SoundPlayer.play(bonusMode ? 6 : 7, 0, 1);
                } else if (!raceFinished) {
                    soundStarted = SoundPlayer.play(2 + buttons[5], 0, 0);
                }
            }
            if (soundStarted) {
                setScreen(returnState);
                clearKeys();
            }
            break;
        }
        case 44:
            drawPauseMenu();
            break;
        case 45:
            if (fullRedraw) {
                setClipRect(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(0);
                fillClipped(0, 0, 240, 320);
                selectionIndex[1] = 0;
                changed[1] = true;
                fullRedraw = false;
            }
            if (changed[1]) {
                setClipRect(0, 0, 240, 320);
                int dialogY = drawDialog(4, 0, 2, 1);
                dialogY += 20;
                // selectionIndex[0] tells which action is being confirmed, and only 5, 6 and 1 have a
                // title. Row 0 returns to the pause screen; row 1 carries out the action.
                if (selectionIndex[0] == 5 || selectionIndex[0] == 6 || selectionIndex[0] == 1) {
                    fonts[2].setPalette(0);
                    drawStringById(infoIds[selectionIndex[0]], 2, 120, dialogY, 3);
                }
                dialogY += 37;
                fonts[1].setPalette(0);
                drawStringById(39, 1, 120, dialogY, 3);
                dialogY += 37;
                cursorY = dialogY - 6;
                for (int row = 0; row < 2; row++) {
                    if (row == selectionIndex[1]) {
                        sprites[38].drawFrame(screenGraphics, 0, 5, dialogY - 1 + row * 25, 0);
                        fonts[1].setPalette(2);
                        sprites[38].drawFrame(screenGraphics, 8, 32, dialogY + 25 * row - 7, 0);
                    } else {
                        fonts[1].setPalette(0);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, dialogY - 1 + row * 25 - 7, 240, 16);
                        sprites[38].drawFrame(screenGraphics, 9, 32, dialogY + 25 * row - 6, 0);
                    }
                    drawStringById(row == 0 ? 40 : 41, 1, 120, dialogY + 25 * row, 3);
                }
                changed[1] = false;
            }
            if (keySnapshot[19] < 0) {
                setScreen(44);
                break;
            }
            if (selectionIndex[0] == 1 && selectionIndex[1] != 0) {
                menuSelectable = false;
            } else {
                menuSelectable = true;
            }
            if (handleMenuInput(1, 2, 11, 12, true)) {
                menuSelectable = true;
                if (selectionIndex[1] == 0) {
                    setScreen(44);
                    break;
                }
                bonusMode = false;
                raceFinished = false;
                // 5 leaves the race, 6 restarts from screenId 0, and 1 restarts the event.
                if (selectionIndex[0] == 5) {
                    setScreen(42);
                    break;
                }
                if (selectionIndex[0] == 6) {
                    setScreen(0);
                    break;
                }
                if (selectionIndex[0] == 1) {
                    resetRace();
                    setScreen(53);
                }
            }
            break;
        case 46:
            if (fullRedraw) {
                SoundPlayer.stop(0);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                // The prompt starts on row 1, which retries; row 0 leaves the race.
                selectionIndex[1] = 1;
                changed[1] = true;
                fullRedraw = false;
            }
            if (changed[1]) {
                setClipRect(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                int dialogY = drawDialog(3, 0, -1, 1);
                dialogY += 20;
                fonts[2].setPalette(0);
                drawUtf8TextLines(wrapTextBytes(GameUtil.getTextBytes(66), 2, 240), 2, 120, dialogY, 3);
                dialogY += 37;
                cursorY = dialogY - 6;
                for (int row = 0; row < 2; row++) {
                    if (row == selectionIndex[1]) {
                        sprites[38].drawFrame(screenGraphics, 0, 5, dialogY - 1 + row * 25, 0);
                        fonts[1].setPalette(2);
                        sprites[38].drawFrame(screenGraphics, 8, 32, dialogY + 25 * row - 7, 0);
                    } else {
                        fonts[1].setPalette(0);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, dialogY + row * 25 - 7, 240, 16);
                        sprites[38].drawFrame(screenGraphics, 9, 32, dialogY + 25 * row - 6, 0);
                    }
                    drawStringById(row == 0 ? 40 : 41, 1, 120, dialogY + 25 * row, 3);
                }
                changed[1] = false;
            }
            menuSelectable = selectionIndex[1] == 0;
            if (handleMenuInput(1, 2, 11, 12, true)) {
                menuSelectable = true;
                if (selectionIndex[1] == 0) {
                    setScreen(42);
                    break;
                }
                resetRace();
                setScreen(53);
            }
            break;
        case 47:
            fullRedraw = true;
            if (true != false) {
                if (needsRedraw) {
                    selectionIndex[1] = 0;
                }
                renderFrame();
                paintScreen();
                changed[1] = true;
                fullRedraw = false;
            }
            if (changed[1]) {
                byte[] text = wrapTextBytes(GameUtil.getTextBytes(carInfo[cupTrackOrder[buttons[1]][buttons[2]]][2]), 0, 220);
                int lines = 1;
                // The line count is the number of newlines plus one. The dialog gets one extra row
                // for the title.
                for (int pos = 0; pos < text.length; pos++) {
                    if (text[pos] == 10) {
                        lines++;
                    }
                }
                int unusedPos = 0;
                screenGraphics.setColor(0);
                fillClipped(0, 0, 240, 320);
                fullRedraw = false;
                setClipRect(0, 0, 240, 320);
                int dialogY = drawDialog(lines + 1, 0, 2, -1);
                dialogY += 20;
                fonts[2].setPalette(0);
                drawStringById(infoIds[selectionIndex[0]], 2, 120, dialogY, 3);
                int textY = dialogY + (lines * 25 / 2 + 25);
                fonts[0].setPalette(0);
                drawUtf8TextLines(text, 0, 120, textY, 3);
                changed[1] = false;
            }
            if (keySnapshot[19] < 0) {
                goBack();
            }
            break;
        case 48: {
            int cellId = getCellId(buttons[1], buttons[2]);
            if (dialogScripts[cellId - 1][0] != -1) {
                advanceDialog(cellId - 1, dialogIntro);
            } else {
                setScreen(49);
                redraw = true;
            }
            if (frameCounter % 15 < 10) {
                if (previousScreen != 41 && previousScreen != 50) {
                    drawStringById(26, 0, 120, 238, 17);
                    break;
                }
                drawStringById(42, 0, 120, 238, 17);
            }
            break;
        }
        case 49: {
            setClipRect(0, 0, 240, 320);
            screenGraphics.setColor(bgColorTop);
            fillClipped(0, 0, 240, 36);
            screenGraphics.setColor(footerColor);
            fillClipped(0, 285, 240, 35);
            try {
                renderFrame();
            } catch (Exception exception) {}
            screenGraphics.setColor(10526880);
            setClipRect(0, 0, 240, 320);
            screenGraphics.setColor(8935743);
            screenGraphics.fillRect(2, 100, 235, 120);
            screenGraphics.setColor(0);
            screenGraphics.drawRoundRect(2, 99, 234, 120, 3, 3);
            String descriptionText = wrapText(GameUtil.getString(carInfo[cupTrackOrder[buttons[1]][buttons[2]]][2]), 0, 220);
            fonts[0].setPalette(0);
            drawTextLines(descriptionText, 0, 120, 174, 3);
            String titleText = wrapText(GameUtil.getString(carInfo[cupTrackOrder[buttons[1]][buttons[2]]][0]), 1, 220);
            fonts[1].setPalette(0);
            drawTextLines(titleText, 1, 120, 114, 3);
            GameUtil.getString(0);
            redraw = false;
            // The card stays until key 15, 6 or 18 is pressed.
            if (keySnapshot[15] >= 0 && keySnapshot[6] >= 0 && keySnapshot[18] >= 0) {
                break;
            }
            setScreen(53);
            break;
        }
        case 50:
            // debug shortcuts that end the race at once
            if (debugKeys) {
                // Key 10 ends the race with medal 0, or a random medal 0 to 2 in modes 0, 2 and 3.
                // Key 8 ends it with the lowest results.
                if (keySnapshot[10] < 0) {
                    player.lap = lapLimit + 1;
                    if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                        if (gameMode != 5 && gameMode != 7 && gameMode != 8) {
                            if (gameMode == 1) {
                                medal = 0;
                                collected = targets[GameUtil.random(0, 3)];
                            } else if (gameMode == 6) {
                                medal = 0;
                                jumpScore = targets[GameUtil.random(0, 3)];
                            } else if (gameMode == 4) {
                                targetHit = true;
                                medal = 0;
                            }
                        } else {
                            medal = 0;
                        }
                    } else {
                        medal = (byte) GameUtil.random(0, 3);
                    }
                }
                if (keySnapshot[8] < 0) {
                    player.lap = lapLimit + 1;
                    if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                        if (gameMode != 5 && gameMode != 7 && gameMode != 8) {
                            if (gameMode == 1) {
                                collected = 0;
                            } else if (gameMode == 6) {
                                jumpScore = 0;
                            } else if (gameMode == 4) {
                                Actor.hitsLeft[0][0] = Actor.hitsLeft[0][1];
                            }
                        } else {
                            medal = 1;
                        }
                    } else {
                        medal = 4;
                    }
                }
            }
            // raceFinished is recomputed every frame from the goal of the current mode. The race
            // clock runs only while the race is unfinished, the lane is valid, and the mode is 2, 3,
            // 4, 5, 6 or 8. It adds frameDelta in milliseconds rather than frameStep, so slow motion
            // does not slow it.
            if (!(raceFinished = player.lap > lapLimit || gameMode == 4 && slowMotion <= 0 && targetHit || gameMode == 1 && collected >= targets[0] || gameMode == 6 && jumpScore >= targets[0]
                    || gameMode == 7 && medal != 0 || gameMode == 8 && medal != 0) && player.cameraView != -1
                    && (gameMode == 2 || gameMode == 3 || gameMode == 4 || gameMode == 5 || gameMode == 6 || gameMode == 8)) {
                raceTime += frameDelta;
            }
            if (countdown >= 0) {
                countdown -= frameStep;
            }
            // While slow motion remains, frameStep is cut to a third for everything after this
            // point in the frame: combo delay, bonus timer, shake, physics, actors and gauges. The
            // countdown above has already used the full step. When slow motion runs out,
            // fullRedraw is set again.
            if (slowMotion > 0) {
                if ((slowMotion -= frameStep) > 0 && !raceFinished) {
                    frameStep /= 3;
                    slowActive = true;
                } else {
                    slowMotion = 0;
                    fullRedraw = true;
                    slowActive = false;
                }
            }
            // When the combo delay expires, the combo is paid out. level is the first threshold
            // not below comboPoints, or the last one, and bonus and scores[13] gain the difference.
            // With comboPoints 30 and 50 as the first threshold not below it, 20 is added. The
            // loop needs prizeValues to have at least one entry.
            if (comboDelay > 0 && (comboDelay -= frameStep) <= 0) {
                int level;
                for (level = 0; comboPoints > prizeValues[level] && level < prizeValues.length - 1; level++) {}
                bonus += prizeValues[level] - comboPoints;
                scores[13] += prizeValues[level] - comboPoints;
                dirtyFlags |= 0x40;
                comboCount = 0;
                comboPoints = 0;
            }
            if (!slowActive && hudTimer > 0 && (hudTimer -= frameStep) <= 0) {
                dirtyFlags |= 0x80;
            }
            // Shake decays at 200 units per second, so a step of 204 removes 9.
            if (shakeAmount > 0 && (shakeAmount -= 200 * frameStep >> 12) < 0) {
                shakeAmount = 0;
            }
            updateGame(frameStep);
            if (snapshotReady) {
                grayscaleImage(snapshotImage, 4096);
                snapshotReady = false;
            }
            updateRevNeedle(frameStep);
            updateEffects();
            if (raceFinished) {
                gaugeValue = chargeGauge;
                gaugeLag = chargeGauge;
                gaugeTrail = chargeGauge;
            } else if (!slowActive && Actor.slide <= 0) {
                // gaugeValue follows chargeGauge. gaugeLag rises toward it during slow motion, and
                // gaugeTrail falls toward it from above over Actor.slide. After the finish, all
                // three snap to chargeGauge.
                if (gaugeValue != chargeGauge) {
                    gaugeValue = chargeGauge;
                } else {
                    gaugeLag = gaugeValue;
                }
                gaugeTrail = gaugeValue;
            } else {
                gaugeValue = chargeGauge;
                if (slowActive) {
                    int gap;
                    // The remaining gap is spread over the slow-motion time left. With a gap of
                    // 1000, slowMotion 2048 and a step of 68, gaugeLag rises by 33. slowActive is
                    // set this frame only while slowMotion is positive, so the divisor is
                    // non-zero. Any overshoot is clamped below.
                    if ((gap = gaugeValue - gaugeLag) > 0) {
                        gaugeLag += frameStep * gap / slowMotion;
                    }
                    if (gaugeLag > gaugeValue) {
                        gaugeLag = gaugeValue;
                    }
                } else {
                    gaugeLag = gaugeValue;
                }
                if (Actor.slide <= 0) {
                    gaugeTrail = gaugeValue;
                } else {
                    int gap;
                    if ((gap = gaugeTrail - gaugeValue) > 0) {
                        // rate is the gap per 4096 time units, so the trail closes the whole gap
                        // within Actor.slide. It is clamped so it never ends below gaugeValue.
                        int rate = (gap << 12) / Actor.slide;
                        gaugeTrail -= rate * frameStep >> 12;
                    }
                    if (gaugeTrail < gaugeValue) {
                        gaugeTrail = gaugeValue;
                    }
                }
            }
            renderFrame();
            paintScreen();
            drawCursor(false, 34, 160, true);
            drawCursor(true, 208, 160, true);
            if (popupTimer > 0) {
                popupTimer -= frameStep;
                resetClip();
                int slideX = 0;
                int slideY = 0;
                // popupTimer counts down. Above 12288 the popup slides in from the top by up to 66
                // pixels; below 4096 it slides out to the right by up to 142. For example,
                // popupTimer 2048 gives slideX 71.
                if (popupTimer < 4096) {
                    slideX = (4096 - popupTimer) * 142 / 4096;
                } else if (popupTimer > 12288) {
                    slideY = (popupTimer - 12288) * 66 / 4096;
                }
                screenGraphics.setColor(16777215);
                fillClipped(slideX + 98, 38 - slideY, snapshotImage.getWidth() + 4, 64);
                screenGraphics.drawImage(snapshotImage, slideX + 100, 40 - slideY, 20);
                fillClipped(slideX + 98, 38 - slideY + 60 + 4, 74, 12);
                drawNumber(prizeValues[popupIndex], 150, 0, 1, slideX + 135, 112 - slideY, 33);
            }
            // The camera eases back to the base values for the current lane over 6144 units, 1.5
            // seconds. cameraBlend / 6144 is the weight left on the old value, so at 3072 the
            // camera is halfway.
            if (cameraBlend > 0) {
                if ((cameraBlend -= frameStep) < 0) {
                    cameraBlend = 0;
                }
                int baseDistance;
                cameraDistance = (baseDistance = cameraDistances[player.cameraView]) + (cameraDistance - baseDistance) * cameraBlend / 6144;
                int baseHeight;
                cameraHeight = (baseHeight = cameraHeights[player.cameraView]) + (cameraHeight - baseHeight) * cameraBlend / 6144;
                int basePitch;
                cameraZ = (basePitch = cameraZs[player.cameraView]) + (cameraZ - basePitch) * cameraBlend / 6144;
            }
            if (raceFinished) {
                byte chapter = buttons[1];
                byte event = buttons[2];
                int cellId = getCellId(chapter, event);
                // Here bonusMode means the event was passed. Each mode has its own test, and a
                // lower medal number is better.
                bonusMode = false;
                if (gameMode == 5) {
                    bonusMode = medal == 0;
                }
                if (gameMode == 8) {
                    bonusMode = medal == 0;
                } else if (gameMode == 1) {
                    bonusMode = collected >= targets[2];
                } else if (gameMode == 0) {
                    if (cellId != 27 && cellId != 24) {
                        bonusMode = medal <= 2;
                    } else {
                        bonusMode = medal == 0;
                    }
                } else if (gameMode == 7) {
                    bonusMode = medal == 0;
                } else {
                    if (gameMode == 4) {
                        bonusMode = targetHit;
                    } else if (gameMode == 3) {
                        // The time bonus is in seconds. It is folded into raceTime once and then
                        // zeroed, so a later frame cannot add it again.
                        raceTime = (int) (raceTime + timeBonus * 1000L);
                        timeBonus = 0L;
                        if (hardMode) {
                            bonusMode = medal < 1;
                        } else {
                            bonusMode = medal < 3;
                        }
                    } else if (gameMode == 2) {
                        bonusMode = medal < 3;
                    } else if (gameMode == 6) {
                        bonusMode = jumpScore >= targets[2];
                    } else if (gameMode == 7) {
                        bonusMode = medal == 0;
                    }
                }
                resetClip();
                screenGraphics.setColor(0);
                for (int lineY = 153; lineY < 168; lineY += 2) {
                    screenGraphics.drawLine(0, lineY, 240, lineY);
                }
                if (bonusMode) {
                    setClipRect(0, 0, 240, 320);
                    screenGraphics.setColor(footerColor);
                    fillClipped(0, 285, 16, 35);
                }
                int textOnly;
                // The pass or fail text is drawn in palette 0 whatever the targets panel left set.
                fonts[2].setPalette(0);
                // For these chapter and event pairs, only the pass or fail text is shown, never a
                // medal.
                if ((textOnly = chapter == 0 && (event == 4 || event == 5) || chapter == 1 && (event == 0 || event == 3)
                        || chapter == 2 && (event == 0 || event == 4 || event == 5) || chapter == 3 && (event == 2 || event == 4 || event == 5)
                        ? 1 : 0) == 0) {
                    if (bonusMode && gameMode != 4 && gameMode != 8 && gameMode != 7 && !hardMode) {
                        int shownMedal = medal;
                        if (gameMode == 1) {
                            if (collected >= targets[0]) {
                                shownMedal = 0;
                            } else if (collected >= targets[1]) {
                                shownMedal = 1;
                            } else if (collected >= targets[2]) {
                                shownMedal = 2;
                            }
                        }
                        if (gameMode == 6) {
                            if (jumpScore >= targets[0]) {
                                shownMedal = 0;
                            } else if (jumpScore >= targets[1]) {
                                shownMedal = 1;
                            } else if (jumpScore >= targets[2]) {
                                shownMedal = 2;
                            }
                        }
                        // Medal 0 shows frame 14 and medal 2 shows frame 12.
                        hudSprite.drawFrame(screenGraphics, 12 + (2 - shownMedal), 120, 163, 0);
                    }
                    if (gameMode == 4 || gameMode == 8 || gameMode == 7 || hardMode || !bonusMode) {
                        drawStringById(bonusMode ? 104 : 105, 2, 120, 160, 3);
                    }
                } else {
                    drawStringById(bonusMode ? 104 : 105, 2, 120, 160, 3);
                }
                // The result sequence starts only once the player has stopped. The jingle plays on
                // the first such frame, while resultTimer is still 0, in place of the looping race
                // music.
                if (player.speed == 0) {
                    if (gameMode != 1 && gameMode == 4 && bonusMode && frameTicks % 4 < 2) {
                        drawNumber(bonus, 150, 0, 2, 120, 80, 17);
                    }
                    if (resultTimer == 0L) {
                        SoundPlayer.stop(0);
                        SoundPlayer.play(bonusMode ? 6 : 7, 0, 1);
                    }
                    // The screen moves on once the sound is idle after 5 seconds (20480), or after
                    // 10 seconds (40960) regardless.
                    if (!SoundPlayer.isPlaying(0) && resultTimer > 20480L || resultTimer > 40960L) {
                        SoundPlayer.stop(0);
                        if (bonusMode) {
                            // Records use -1 for none. Mode 2 keeps the highest raceTime and mode
                            // 1 the highest count. Mode 6 always stores the latest score. The
                            // other modes keep the lowest time.
                            if (gameMode != 0 && gameMode != 4 && gameMode != 3 && gameMode != 8 && gameMode != 5 && gameMode != 7) {
                                if (gameMode == 2) {
                                    if (bestScores[chapter][event] == -1 || raceTime > bestScores[chapter][event]) {
                                        bestScores[chapter][event] = raceTime;
                                    }
                                } else if (gameMode == 1) {
                                    if (bestScores[chapter][event] == -1 || collected > bestScores[chapter][event]) {
                                        bestScores[chapter][event] = collected;
                                    }
                                } else if (gameMode == 6) {
                                    bestScores[chapter][event] = jumpScore;
                                }
                            } else if (bestScores[chapter][event] == -1 || raceTime < bestScores[chapter][event]) {
                                bestScores[chapter][event] = raceTime;
                            }
                            if (gameMode == 5) {
                                // Mode 5 pays twice the reward listed for buttons[3], once: this
                                // block runs every frame until select, and scores[16] is still 0
                                // only on the first.
                                bonus += scores[16] == 0 ? RaceData.rewards[buttons[3]] << 1 : 0;
                            } else if (gameMode == 1) {
                                if (collected >= targets[0]) {
                                    medal = 0;
                                } else if (collected >= targets[1]) {
                                    medal = 1;
                                } else if (collected >= targets[2]) {
                                    medal = 2;
                                }
                            } else if (gameMode == 6) {
                                if (jumpScore >= targets[0]) {
                                    medal = 0;
                                } else if (jumpScore >= targets[1]) {
                                    medal = 1;
                                } else if (jumpScore >= targets[2]) {
                                    medal = 2;
                                }
                            }
                            scores[16] = bonus;
                            // -1 means the event was never passed. The first pass earns 2 points;
                            // later passes only store a better, lower medal.
                            if (buildingSlots[chapter][event] == -1) {
                                points += 2;
                                buildingSlots[chapter][event] = (byte) medal;
                            } else if (buildingSlots[chapter][event] > (byte) medal) {
                                buildingSlots[chapter][event] = (byte) medal;
                            }
                            if (totalScore > 99999999) {
                                totalScore = 99999999;
                            }
                            // trophyEvents holds cell id plus one. Each trophy is granted once,
                            // which starts its event and adds 2 points.
                            for (int trophy = 0; trophy < trophyEvents.length; trophy++) {
                                if (cellId == trophyEvents[trophy] - 1 && carStates[trophy] == 0 && bonusMode) {
                                    carStates[trophy] = 1;
                                    queueEvent(2, trophy);
                                    points += 2;
                                }
                            }
                            // A pending post-race dialog for this cell takes over. Clearing the
                            // low 16 bits keeps the cell id but drops the flag, so the dialog
                            // shows only once. The return skips the frameTicks count.
                            if (dialogScripts[cellId - 1][0] != -1 && dialogScripts[cellId - 1][2] > 0 && eventCode >> 16 == cellId && (eventCode & 0xff) == 1) {
                                lastPageShown = true;
                                dialogIntro = false;
                                byPage = 0;
                                dialogSlot = 1;
                                redraw = true;
                                eventCode &= ~0xffff;
                                setScreen(48);
                                return;
                            }
                            if (frameCounter % 16 < 8) {
                                fonts[2].setPalette(0);
                                drawTextLines(wrapText(GameUtil.getString(145), 2, 220), 2, 120, 260, 17);
                            }
                            // The result stays up until key 15 or 6 is pressed, or the 140x40
                            // rectangle at 50,250 is hit.
                            if (keySnapshot[15] >= 0 && keySnapshot[6] >= 0 && !hitTestAndConsume(50, 250, 140, 40)) {
                                break;
                            }
                            setScreen(42);
                            break;
                        }
                        // A failed event goes to the retry dialog.
                        setScreen(46);
                        break;
                    }
                    // resultTimer runs only while the player is stopped and the result has not
                    // been left.
                    resultTimer += frameStep;
                }
            }
            fullRedraw = false;
            break;
        case 51:
            updateCrash();
            renderFrame();
            paintScreen();
            if ((crashTimer -= frameStep) <= 0) {
                keySnapshot[15] = 0;
                // Modes 7 and 8 set medal 3 on a crash; the other modes reset hits.
                if (gameMode != 7 && gameMode != 8) {
                    hits = 0;
                } else {
                    medal = 3;
                }
                Actor.resetAll();
                if (gameMode == 7 || gameMode == 5) {
                    marker.active = false;
                }
                crashActive = false;
                // 819 units gives about 0.2 seconds of black screen before the respawn.
                respawnTimer = 819;
                goToScreen(54, 50);
                int penalty;
                // The crash penalty is 1 when buttons[4] is 1; otherwise it is half the bonus,
                // rounded down, so bonus 7 loses 3. scores[14] tracks the loss and scores[15] the
                // crash count.
                if (buttons[4] == 1) {
                    penalty = 1;
                } else {
                    penalty = bonus / 2;
                }
                bonus -= penalty;
                scores[14] -= penalty;
                scores[15]++;
            }
            break;
        case 52: {
            Graphics saved = screenGraphics;
            screenGraphics.setColor(16777215);
            setClipRect(0, 0, 240, 320);
            fillClipped(0, 0, 240, 320);
            (screenGraphics = snapshotImage.getGraphics())
                    .translate(-(120 - snapshotImage.getWidth() / 2), -(285 - snapshotImage.getHeight()));
            renderFrame();
            screenGraphics.translate(120 - snapshotImage.getWidth() / 2, 285 - snapshotImage.getHeight());
            drawNumber(toDisplaySpeed(player.speed), useAltLabel ? 67 : 68, 0, 1, 0, 0, 20);
            screenGraphics = saved;
            snapshotReady = true;
            snapshotRequested = false;
            setScreen(50);
            break;
        }
        case 53: {
            // introClock runs only from step 3 onward.
            if (introStep >= 3) {
                introClock += frameStep;
            }
            Actor.idleAll(frameStep);
            int cue = -1;
            countdown = 0;
            player.topSpeed = 200;
            // Steps 5 to 7 show cues 12, 13 and 14 for 0.6 seconds each. A plain break out of the
            // switch runs the cue 13 code and then the cue 14 code. break lastCue runs only the
            // cue 14 code, and break introDone skips both. Step 5 breaks out on the frame it
            // advances, so that frame already shows cue 13.
            introDone: {
                lastCue: {
                    switch (introStep) {
                        case 0:
                            countdown = 0;
                            introStep++;
                            engineRev = 1024;
                            break introDone;
                        case 1: {
                            if (SoundPlayer.isPlaying(0)) {
                                SoundPlayer.stop(0);
                            }
                            SoundPlayer.play(2 + buttons[5], 0, 0);
                            introStep++;
                            break introDone;
                        }
                        case 2:
                            introStep++;
                            introClock = 0;
                            break introDone;
                        case 3: {
                            cameraDistance = 650;
                            int ratio;
                            // The zoom-in lasts 6144 units, 1.5 seconds. ratio is the elapsed
                            // share in 4096 units, and the easing is (1 - ratio) squared. Distance
                            // starts at 650 + 800 = 1450 and settles at 650. At introClock 3072,
                            // ratio 2048 gives eased 1024 and a distance of 850.
                            if ((ratio = (introClock << 12) / 6144) > 4096) {
                                ratio = 4096;
                            }
                            int rest;
                            int eased = (rest = 4096 - ratio) * rest >> 12;
                            if ((cameraDistance += eased * 800 >> 12) < 650) {
                                cameraDistance = 650;
                            }
                            if (player.cameraView != -1) {
                                player.cameraView = 0;
                            }
                            if (introClock > 6144) {
                                introClock = 0;
                                introStep++;
                            }
                            break introDone;
                        }
                        case 4:
                            cameraDistance = 650;
                            // The chargeGauge fills at half the step until gaugeFill reaches 3276, about
                            // 1.6 seconds. The intro then waits 2457 units, 0.6 seconds. Modes 2,
                            // 3, 6, 7 and 8 skip the cue steps and jump to step 8.
                            if (gaugeFill < 3276) {
                                if (gaugeValue < gaugeLag) {
                                    introClock = 0;
                                    if ((gaugeValue += frameStep >> 1) > gaugeLag) {
                                        gaugeValue = gaugeLag;
                                    }
                                    gaugeTrail = gaugeValue;
                                }
                                gaugeFill += frameStep >> 1;
                                break introDone;
                            }
                            if (introClock > 2457) {
                                introClock = 0;
                                if (gameMode != 2 && gameMode != 3 && gameMode != 7 && gameMode != 6 && gameMode != 8) {
                                    introStep++;
                                } else {
                                    introStep = 8;
                                }
                            }
                            break introDone;
                        case 5:
                            cameraDistance = 650;
                            cue = 12;
                            if (introClock > 2457) {
                                introClock = 0;
                                introStep++;
                                break;
                            }
                            break introDone;
                        case 6:
                            break;
                        case 7:
                            break lastCue;
                        // Step 8 ends the intro: it sets a 3000 countdown and switches to the race
                        // screen.
                        case 8: {
                            cue = -1;
                            if (gameMode == 1 || gameMode == 5 || gameMode == 0) {
                                player.speed = 0;
                            }
                            countdown = 3000;
                            int unusedStep = 0;
                            setScreen(50);
                            dirtyFlags |= 0x40000;
                            break introDone;
                        }
                        default:
                            break introDone;
                    }
                    cameraDistance = 650;
                    cue = 13;
                    if (introClock <= 2457) {
                        break introDone;
                    }
                    introClock = 0;
                    introStep++;
                }
                if (player.cameraView != -1) {
                    player.cameraView = 1;
                }
                cue = 14;
                if (introClock > 2457) {
                    introClock = 0;
                    introStep++;
                    cue = -1;
                }
            }
            // These modes run physics during the intro; the others stay still until the race
            // screen.
            if (gameMode == 2 || gameMode == 3 || gameMode == 7 || gameMode == 6 || gameMode == 8) {
                updateGame(frameStep);
            }
            renderFrame();
            paintScreen();
            drawCursor(false, 34, 160, true);
            drawCursor(true, 208, 160, true);
            resetClip();
            if (cue != -1 && player.cameraView != -1) {
                hudSprite.drawFrame(screenGraphics, cue, 120, 160, 0);
            }
            if (gameMode == 1) {
                int rowY = 38;
                fonts[2].setPalette(0);
                drawStringById(91, 2, 120, 38, 17);
                rowY += 12;
                for (int goal = 0; goal < 3; goal++) {
                    fonts[2].setPalette(1);
                    drawString(GameUtil.getString(goal + 108), 2, 110, rowY, 24);
                    drawString(new StringBuffer().append("").append(targets[goal + 0]).append(" ").append(GameUtil.getString(140)).toString(),
                            2, 130, rowY, 20);
                    rowY += 12;
                }
            }
            // With no throttle key held, engineRev eases toward 1024; otherwise it eases toward
            // 1792. The factor is frameStep * 3, capped at 4096. A step of 204 closes 612/4096 of
            // the gap, about 15 percent.
            if (keySnapshot[15] <= 0 && keySnapshot[11] <= 0 && keySnapshot[6] <= 0 && keySnapshot[3] <= 0) {
                engineRev += Math.min(Math.max(frameStep * 3, 0), 4096) * (1024 - engineRev) >> 12;
                break;
            }
            // An entry of 1 plays the effect once per press, not on every held frame.
            if (keySnapshot[15] == 1 || keySnapshot[11] == 1 || keySnapshot[6] == 1 || keySnapshot[3] == 1) {
                Actor.shakeView(18, 4096, false, 10);
            }
            player.update(frameStep);
            engineRev += Math.min(Math.max(frameStep * 3, 0), 4096) * (1792 - engineRev) >> 12;
            break;
        }
        case 54:
            screenGraphics.setColor(0);
            setClipRect(0, 0, 240, 320);
            screenGraphics.fillRect(0, 0, 240, 320);
            if ((respawnTimer -= frameStep) < 0) {
                player.place(player.lap, player.segment, player.segmentPos, 0);
                // The player moves forward until the segment's top four flag bits are no longer
                // 0x8.
                while ((cellStates[player.segment] & 0xf000) == 32768) {
                    player.advance(1024);
                }
                savedTopSpeed = player.topSpeed;
                player.sliding = false;
                player.spinning = false;
                player.spinTime = 0;
                Actor.slide = 0;
                Actor.followIndex = -1;
                Actor.placeAll();
                if (gameMode != 2 && gameMode != 3 && gameMode != 6 && gameMode != 7 && cursor.active) {
                    cursor.place(player.lap, player.segment, player.segmentPos, 8192);
                    cursor.speed = 0;
                    cursor.topSpeed = 0;
                    cursor.steer = 0;
                    cursor.reset();
                }
                // In mode 5, a respawn before lap 2 adds 30 to timeLimit.
                if (gameMode == 5 && player.lap < 2) {
                    timeLimit += 30;
                    triggerEvent(15);
                }
                if (gameMode != 2 && gameMode != 3 && gameMode != 6 && gameMode != 8 && gameMode != 5) {
                    rival.active = false;
                }
                // 16384 units is 4 seconds.
                introTimer = 16384;
                clearKeys();
                returnToScreen();
            }
            break;
        default:
            break;
        }
        // Counts only frames that reach the end. The pause and post-race dialog returns skip it.
        frameTicks++;
    }

  private static boolean resetMenu;
  private static boolean menuFlag;
  private static int currentLevel;
  private static int currentLevelIndex;
  private static boolean levelChanged;
  static int counter;
  static int timer;
  static boolean visible;
  static Sprite portraitSprite;
  static byte[] recordBytes;
  static int[] offsets;
  static int[] lengths;
  static int[] indices;
  static int[] counts;
  static int[] limits;
  static int[] values;
  private static int dialogSlot;
  private static int speakerFlags;
  private static int byPage;
  private static int speakerSide;
  private static int numLinesPrinted;
  private static boolean lastPageShown;
  private static boolean introDone;
  private static boolean dialogRedraw;
  private static int[][] postings;
  private static int[][] bonusStageRewards;
  private static int[][] rewardScratch;
  private static int pointerX;
  private static int pointerY;
  private static boolean touchReleased;

  private static void drawPauseMenu() {
    // Setup state every tick for draw operations
    needsRedraw = true;
    if (needsRedraw) {
      // The menu opens on RESUME: on the first frame of the screen (fullRedraw, which setScreen
      // raises) or after the game was resumed.
      if (fullRedraw || resumed || resetMenu) {
        selectionIndex[1] = 0;
        selectionIndex[0] = 0;
        fullRedraw = false;
      }
      changed[0] = true;
    }

    // Draw the whole screen
    if (needsRedraw) {
      setClipRect(0, 0, 240, 320);
      fonts[0].setPalette(0);
      screenGraphics.setColor(0);
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.fillRect(0, 0, 240, 320);
      int itemY = drawDialog(7, 0, 2, 1);

      // Draw title
      itemY += 20;
      fonts[2].setPalette(0);
      drawStringById(24, 2, 120, itemY, 3);
      itemY += 25;

      // Draw all menu items
      for (int i = 0; i < 7; i++) {
        drawMenuItem(itemY, i);
        itemY += 25;
      }

      // Reset
      needsRedraw = false;
      changed[0] = false;
    } else if (changed[0]) {
      // Render logic for when we are moving through the menu with up/down arrows
      screenGraphics.setColor(0);
      if (changed[1]) {
        screenGraphics.fillRect(120, 85 + selectionIndex[0] * 25, 120, 25);
      }
      drawMenuItem(97 + selectionIndex[0] * 25, selectionIndex[0]);
      if (selectionIndex[0] != selectionIndex[1]) {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 97 + selectionIndex[1] * 25 - 9, 240, 25);
        drawMenuItem(97 + selectionIndex[1] * 25, selectionIndex[1]);
      }
      changed[0] = false;
    }

    // Toggle items report whether their line needs a redraw
    if (selectionIndex[0] == 2) {
      changed[0] = toggleSetting(0);
    } else if (selectionIndex[0] == 3) {
      changed[0] = toggleSetting(1);
    }

    menuFlag = selectionIndex[0] != 0;
    // Records the selection before handleMenuInput can move it, so the row just left can be repainted.
    selectionIndex[1] = selectionIndex[0];

    // Key handler
    if (handleMenuInput(0, infoIds.length, 11, 12, true)) {
      switch (selectionIndex[0]) {
      case 0:
        // Set again because the line above clears it while item 0 is selected.
        menuFlag = true;
        setScreen(43);
        break;
      case 1:
        setScreen(45);
        break;
      // Toggle items only need their line redrawn
      case 2:
      case 3:
        changed[1] = true;
        break;
      case 4:
        setScreen(47);
        break;
      case 5:
        setScreen(45);
        break;
      case 6:
        setScreen(45);
        break;
      default:
        break;
      }
    }

    if (keySnapshot[19] < 0) {
      setScreen(43);
    }
  }

  private static void drawMenuItem(int itemY, int item) {
    int stateId;
    if (selectionIndex[0] == item) {
      sprites[38].drawFrame(screenGraphics, 0, 5, itemY - 1, 0);
      fonts[1].setPalette(2);
      sprites[38].drawFrame(screenGraphics, 8, 32, itemY - 7, 0);
    } else {
      fonts[1].setPalette(0);
      sprites[38].drawFrame(screenGraphics, 9, 32, itemY - 6, 0);
    }
    stateId = -1;
    if (item == 2) {
      // Items 2 and 3 append a state word chosen by their flag; -1 means a plain label.
      stateId = soundEnabled ? 35 : 34;
    } else if (item == 3) {
      stateId = useAltLabel ? 67 : 68;
    }
    if (stateId == -1) {
      drawStringById(infoIds[item], 1, 120, itemY, 3);
    } else {
      drawString(new StringBuffer().append(GameUtil.getString(infoIds[item])).append(" ")
          .append(GameUtil.getString(stateId)).toString(), 1, 120, itemY, 3);
    }
  }

  private static void applySoundSetting() {
    // Volume is all or nothing: 100 or 0.
    SoundPlayer.setVolume(
        0, soundEnabled ? 100 : 0);
  }

  // Reads a block of pixels and spreads its rows out to the wider totalWidth stride
  private static void shiftPixelRows(Image image, int scratchArray[], int offset, int totalWidth, int totalHeight,
      int firstRow, int stepWidth, int rowCount) {
    // Reads rowCount rows starting at row firstRow into scratchArray, packed at stepWidth pixels
    // per row. scratchArray must hold totalWidth * rowCount ints.
    image.getRGB(scratchArray, 0, stepWidth, 0, firstRow, stepWidth, rowCount);
    int rowGap;
    int rowShift;
    // The gap is the extra width per row. When the widths match, as grayscaleImage passes them, it
    // is zero and the rows stay as read.
    if ((rowShift = (rowGap = totalWidth - stepWidth) * rowCount) == 0) {
      return;
    }
    // Rows move last to first, so each destination lies at or beyond source data not yet read. Row
    // r ends up at r * totalWidth; with step 4, total 6 and 3 rows, rows start at 0, 6 and 12.
    for (int row = rowCount - 1; row >= 0; row--) {
      rowShift -= rowGap;
      int rowStart = row * stepWidth;
      for (int count = 0; count < stepWidth; count++) {
        scratchArray[rowStart + rowShift + count] = scratchArray[rowStart + count];
        scratchArray[rowStart + count] = 0;
      }
    }
  }

  // Draws a rectangle with rounded edges, at any x/y/width/height
  private static void drawPanel(int x, int y, int width, int height) {
    screenGraphics.setColor(5186324);
    screenGraphics.fillRect(x + 1, y + 1, width - 1, height - 1);
    screenGraphics.setColor(2772853);
    screenGraphics.drawRoundRect(x, y, width, height, 5, 5);
    screenGraphics.setColor(4357815);
    screenGraphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 3, 3);
  }

  // Draws a character icon into a panel slot; side 1 is drawn 50 pixels further along x
  private static void drawIcon(int flag, int x, int y, int size, int side) {
    int drawX = side != 1 ? x : x + 50;
    // flag is one character bit as in panelFlags; a value matching none draws nothing.
    if (flag == 16) {
      sprites[25].drawFrame(screenGraphics, 0, drawX, y, side);
      return;
    }
    if (flag == 8) {
      sprites[26].drawFrame(screenGraphics, 0, drawX, y, side);
      return;
    }
    if (flag == 32 || flag == 64 || flag == 128) {
      // MURK, HAJIKI and AGGRO share one frame; SATANA uses the next one
      sprites[28].drawFrame(screenGraphics, 0, drawX, y, side);
      return;
    }
    if (flag == 2) {
      sprites[27].drawFrame(screenGraphics, 0, drawX, y, side);
      return;
    }
    if (
    flag == 4) {
      sprites[28].drawFrame(screenGraphics, 1, drawX, y, side);
    }
  }

  private static boolean drawTextBox(int panelFlags, int highlightChar, int boxX, int boxY, int boxWidth,
      int boxHeight, String text, boolean doAwaitInput, boolean isEndGameText) {
    // drawStartingBackground
    setClipRect(0, 0, 240, 320);
    screenGraphics.setColor(bgColorTop);
    fillClipped(0, 0, 240, 36);
    screenGraphics.setColor(footerColor);
    fillClipped(0, 285, 240, 35);
    try {
      // A failure in drawBuffer is ignored so the text box still draws.
      drawBuffer();
    } catch (Exception ex) {
    }
    setClipRect(0, 0, 240, 320);
    // panelFlags carries the left slot's character flag in its low 16 bits and the right slot's in
    // its high 16 bits. A zero half leaves that slot empty.
    int leftFlag = panelFlags & 0xFFFF;
    int rightFlag = panelFlags >> 16 & 0xFFFF;
    if (
    panelFlags != 0) {
      int slotWidth = 50;
      int slotHeight = 50;
      int slotX1 = 10;
      int slotY1 = 10;
      int slotX2 = 180;
      int slotY2 = 10;

      // Draw panel top left
      if (leftFlag != 0) {
        drawPanel(slotX1, slotY1, slotWidth, slotHeight);
        drawIcon(leftFlag, slotX1, slotY1, slotHeight, 0);
      }

      // Draw panel top right
      if (rightFlag != 0) {
        drawPanel(slotX2, slotY2, slotWidth, slotHeight);
        drawIcon(rightFlag, slotX2, slotY2, slotHeight, 1);
      }
    }

    // This panel renders a big fat area to draw text inside
    int panelX = 10;
    int panelY = 80;
    int panelWidth = 220;
    int panelHeight = 140;
    drawPanel(panelX, panelY, panelWidth, panelHeight);

    // Draw the speaker's portrait on the appropriate side
    if (
    highlightChar != -1) {
      portraitSprite.drawFrame(screenGraphics, 19, (highlightChar == 1 ? 50 : 190), 80, highlightChar);
    }
    // Used to calculate how many lines of text we can fit per "byPage" in the panel
    int linesWidth = 200;
    fonts[0].setPalette(0);
    int[] lineBreaks = wrapLines(text, 0, linesWidth);
    lineHeight = fonts[0].metrics[2] + fonts[0].metrics[1];
    // At most 10 lines show per page; with 13 lines, the first call shows 10 and the next shows 3
    // and returns true.
    int linesToDisplay = (lineBreaks[0] - byPage < 10) ? lineBreaks[0] - byPage : 10;
    // Text is centred about y 150: 4 lines of height 12 start at 150 - 24 + 2 = 128.
    int textY = (150 - linesToDisplay * lineHeight / 2) + 2;
    numLinesPrinted = linesToDisplay;
    // lineBreaks[0] is the line count, not an offset, so the first page starts at 0.
    int textToDisplayStart = (byPage == 0) ? 0 : lineBreaks[byPage];
    int textToDisplayEnd = lineBreaks[byPage + 1];
    String characterNameLeft = getCharacterName(leftFlag);
    String characterNameRight = getCharacterName(rightFlag);

    if (
    characterNameLeft != "" && highlightChar == 1) {
      drawString(new StringBuffer().append(characterNameLeft).append(":").toString(), 0, 17, 87, 0x14);
    }
    if (characterNameRight != "" && highlightChar == 0) {
      drawString(new StringBuffer().append(characterNameRight).append(":").toString(), 0, 17, 87, 0x14);
    }

    // Draw the text for the whole panel, line by line
    int linesCount = linesToDisplay;
    for (int lineCount = 0; lineCount < linesCount; lineCount++) {
      drawString(text.substring(textToDisplayStart, textToDisplayEnd), 0, 120, textY, 0x11);
      textY += lineHeight;
      textToDisplayStart = lineBreaks[byPage + (lineCount + 1)];
      textToDisplayEnd = lineBreaks[byPage + (lineCount + 2)];
    }
    byPage += linesToDisplay;
    // True once every wrapped line has been shown.
    return byPage >= lineBreaks[0];
  }

  private static String getCharacterName(int type) {
    String typeName = "";
    if (
    type == 4) {
      typeName = "SATANA";
    } else if (type == 32) {
      typeName = "MURK";
    } else if (type == 64) {
      typeName = "HAJIKI";
    } else if (
    type == 128) {
      typeName = "AGGRO";
    }
    return typeName;
  }

  /**
   * Result[0] is the line count and result[1..n] the end offset of each line: "ab\ncd" gives [2,
   * 2, 5], and empty text gives [1, 0]. More than 98 breaks overflow the 100-slot array.
   */
  private static int[] wrapLines(String text, int unusedA, int maxWidth) {
    int lineCount = 1;
    String wrapped = wrapText(text, 0, maxWidth);
    int textLength = wrapped.length();
    int[] lines = new int[100];
    for (int letterIndex = 0; letterIndex < textLength; letterIndex++) {
      if (wrapped.charAt(letterIndex) == '\n') {
        lines[lineCount++] = letterIndex;
      }
    }
    lines[lineCount++] = textLength;
    lines[0] = lineCount - 1;
    return lines;
  }

  private static void advanceDialog(int eventID, boolean intro) {
    String dialogText = "";
    int nextScreen = 42;
    if (intro) {
      nextScreen = 49;
    }
    // drawTextBox advances byPage on every draw, so the previous call's advance is undone here and
    // the same page is redrawn each tick.
    byPage -= numLinesPrinted;
    dialogRedraw = true;

    if (true) {
      int eventOffsetBegin = 0;
      if (!intro) {
        // Script row layout: [0] is the base string id. [1] is the offset of the post-race lines
        // and the last slot of the intro. [2] is the last slot otherwise. Speaker flags start at
        // index 2 + offset.
        eventOffsetBegin = dialogScripts[eventID][1];
      }
      if (
      dialogSlot != 0 || !intro) {
        if (
        lastPageShown) {
          if (
          dialogScripts[eventID][2 + eventOffsetBegin + dialogSlot] != 0) {
            // speakerFlags packs two speaker flags: the high half is drawn in the right slot and
            // the low half in the left. speakerSide 0 highlights the right speaker and 1 the left.
            int rightSpeaker = (speakerFlags >> 16) & 0xFFFF;
            int leftSpeaker = speakerFlags & 0xFFFF;
            if (dialogScripts[eventID][eventOffsetBegin + 2 + dialogSlot] != leftSpeaker &&
                dialogScripts[eventID][eventOffsetBegin + 2 + dialogSlot] != rightSpeaker) {
              // A speaker not already shown goes into the high half while the low half is kept. If
              // the low half is empty, the shift empties the high half too, and the new speaker
              // takes the low half.
              if (leftSpeaker != 0) {
                speakerFlags = (dialogScripts[eventID][eventOffsetBegin + 2 + dialogSlot] << 16) & 0xFFFF0000 | leftSpeaker;
                speakerSide = 0;
              } else {
                speakerFlags = speakerFlags << 16 & 0xFFFF0000 |
                    dialogScripts[eventID][eventOffsetBegin + 2 + dialogSlot] & 0xFFFF;
                speakerSide = 1;
              }
            } else if (
            leftSpeaker == dialogScripts[eventID][eventOffsetBegin + 2 + dialogSlot]) {
              speakerSide = 1;
            } else if (
            dialogScripts[eventID][eventOffsetBegin + 2 + dialogSlot] == rightSpeaker) {
              speakerSide = 0;
            }
          } else {
            // A zero flag in the script means no speaker, so no portrait is drawn and both slots
            // clear.
            speakerSide = -1;
            speakerFlags = 0;
          }
        }
      } else {
        speakerSide = -1;
        speakerFlags = 0;
      }
      // Text id is the base plus offset plus slot; slot 3 with base 100 and offset 0 reads string
      // 103.
      dialogText = GameUtil.getString(dialogScripts[eventID][0] + eventOffsetBegin + dialogSlot);
      lastPageShown = drawTextBox(speakerFlags, speakerSide, 10, 80, 220, 140, dialogText, true, false);
      GameUtil.getString(0x14f);
      dialogRedraw = false;
    }

    if (
    keySnapshot[15] >= 0 && keySnapshot[6] >= 0 && keySnapshot[18] >= 0) {
      if (
      keySnapshot[19] < 0) {
        byPage = 0;
        numLinesPrinted = 0;
        dialogRedraw = true;
        setScreen(nextScreen);
      }
      return;
    }
    // lastPageShown holds drawTextBox's "last page shown" result, so a key moves to the next
    // slot only once the text is finished; before that it keeps the next page, which the next
    // tick then draws.
    if (
    lastPageShown) {
      dialogSlot++;
      byPage = 0;
    }
    numLinesPrinted = 0;
    dialogRedraw = true;
    int lastSlot = intro ? dialogScripts[eventID][1] : dialogScripts[eventID][2];
    if (
    dialogSlot > lastSlot) {
      dialogRedraw = true;
      setScreen(nextScreen);
    }
  }

  private static void showEndDialog(int nextScreen) {
    // Text is drawn only when the slot changes or the screen is entered, not every tick.
    if (dialogRedraw || fullRedraw) {
      // Page clear for end dialogue
      setClipRect(0, 0, 240, 320);
      screenGraphics.setColor(0);
      fillClipped(0, 0, 240, 320);

      int textLineStart = 0;
      int textLineEnd = 0;
      String dialogText = "";
      int textId = dialogSlot;
      if (
      nextScreen == 48) {
        // End texts are consecutive strings from 320 for screen 48, otherwise from 312, one per
        // slot up to slot 10.
        textId += 320;
      } else {
        textId += 312;
      }
      dialogText = GameUtil.getString(textId);

      // Draw the text centred on the screen, with line breaks turned into spaces
      fonts[0].setPalette(0);
      int maxWidth = 232;
      int[] lineBreaks = wrapLines(dialogText, 0, maxWidth);
      int h = fonts[0].metrics[2] + fonts[0].metrics[1];
      int lineTotal = lineBreaks[0];
      int textY = 145 - lineTotal * h / 2;
      textLineStart = 0;
      textLineEnd = lineBreaks[1];
      for (int i = 0; i < lineTotal; i++) {
        // Every line after the first starts at its break character, so breaks become spaces.
        drawString(dialogText.substring(textLineStart, textLineEnd).replace('\n', ' '), 0, 120, textY, 17);
        textY += h;
        textLineStart = lineBreaks[i + 1];
        textLineEnd = lineBreaks[i + 2];
      }
      GameUtil.getString(nextScreen == 48 ? 335
          : 347);
      dialogRedraw = false;
      fullRedraw = false;
    }

    if (
    keySnapshot[15] >= 0 && keySnapshot[6] >= 0 && keySnapshot[18] >= 0) {
      if (
      keySnapshot[19] < 0) {
        setScreen(nextScreen);
        if (
        nextScreen == 48) {
          // Leaving for screen 48 resets speakers and slots, so the next dialog starts at slot 0
          // and picks its speaker at once.
          lastPageShown = true;
          introDone = true;
          speakerFlags = 0;
          dialogSlot = 0;
          dialogRedraw = true;
        }
      }
      return;
    }
    dialogSlot++;
    dialogRedraw = true;
    if (
    dialogSlot > 10) {
      setScreen(nextScreen);
      if (
      nextScreen == 48) {
        lastPageShown = true;
        introDone = true;
        speakerFlags = 0;
        dialogSlot = 0;
        dialogRedraw = true;
      }
    }
  }

  private static void updateAchievements() {
    levelClearBonus = 0;
    int zone = getCellId(buttons[1], buttons[2]);
    // Rewards apply only when the cleared cell is the furthest level reached, and never to level
    // 24.
    if (bonusMode && zone == currentLevel && zone != 24) {
      if (
      gameMode == 5) {
        if (
        medal == 0) {
          levelClearBonus = postings[buttons[1]][0];
        }
      } else if (
      gameMode == 4) {
        if (
        bonusActive) {
          levelClearBonus = bonusStageRewards[buttons[1]][0];
        }
      } else if (
      medal < 3) {
        // Ordinary modes index their reward by medal 0 to 2; 3 or more leaves the bonus at 0.
        levelClearBonus = timeBonuses[gameMode][medal];
      }
      bestScore += levelClearBonus;
      if (currentLevel >= 23) {
        completionPercent++;
      }
      for (int x = 0; x < trackStates.length; x++) {
        for (int z = 0; z < trackStates[x].length; z++) {
          if (bestScore >= cupTrackDistances[x][z] && trackStates[x][z] == 0) {
            int cellValue = x * 6 + z + 1;
            int unlockState;
            // A cell unlocks only when the stage it depends on has a result
            if (cellValue % 6 == 0) {
              if (cellValue == 6 && buildingSlots[1][5] != -1 || cellValue == 0xc && buildingSlots[3][4] != -1
                  || cellValue == 0x12 && buildingSlots[0][5] != -1
                  || cellValue == 0x18 && buildingSlots[2][5] != -1) {
                unlockState = 1;
              } else {
                unlockState = -1;
              }
            } else {
              // Other cells need a result on the cell before them. Column 0 of a later row looks
              // back to column 4 of the row above, so cell (2,0) checks buildingSlots[1][4]. Cell
              // (0,0) checks itself.
              int row = (cellValue - 1) / 6;
              int column = (cellValue - 1) % 6;
              int prevRow = column == 0 && row > 0 ? row - 1 : row;
              int prevColumn = column > 0 ? column - 1 : row > 0 ? 4 : 0;
              if (buildingSlots[prevRow][prevColumn] != -1) {
                unlockState = 0;
              } else {
                unlockState = -1;
              }
            }
            if (unlockState > -1) {
              trackStates[x][z] = 1;
              // The row goes in the high 16 bits and the achievement id in the low bits; the first
              // cell of a row also queues a row event.
              int id = (x << 16) + (cupTrackOrder[x][z]);
              queueEvent(1, id);
              if (
              z == 0) {
                queueEvent(0, x);
              }
            }
          }
        }

      }

    }
  }

  private static void updateLevel() {
    int prevLevel = currentLevel;
    currentLevel = findCurrentLevel();
    levelChanged = currentLevel > prevLevel;
    if (levelChanged) {
      // Level in the high 16 bits, 1 in the low bits.
      eventCode = currentLevel << 16 | 1;
    }
    if (currentLevel == 24) {
      // Level 24 puts the index one past the last threshold. A level at or above every threshold
      // leaves the index unchanged.
      currentLevelIndex = levelCaps.length;
      return;
    }
    for (int n = 0; n < levelCaps.length; n++) {
      if (
      currentLevel < levelCaps[n]) {
        currentLevelIndex = n;
        break;
      }
    }
  }

  /**
   * Level 7 gives 1 star, 10 gives 4, 1 gives 0, and above 20 gives 5.
   */
  private static int getEventIndex(int currentLevel) {
    int starCount = 0;
    if (currentLevel > 20) {
      starCount = 5;
    } else if (currentLevel % 5 == 0) {
      starCount = 4;
    } else {
      starCount = currentLevel % 5 - 1;
    }
    return starCount;
  }

  private static int getCellId(int row, int column) {
    // Cells form a 4-row, 6-column grid numbered from 1 in row order. The last column maps to the
    // special levels 22, 21, 23 and 24 for rows 0 to 3.
    int cellValue = row * 6 + column + 1;
    int specialLevel = -1;
    // The last cell of each row maps to one of the special levels 21-24
    if (
    cellValue % 6 == 0) {
      if (cellValue == 0x6) {
        specialLevel = 0x16;
      } else if (
      cellValue == 0xc) {
        specialLevel = 0x15;
      } else if (
      cellValue == 0x12) {
        specialLevel = 0x17;
      } else if (
      cellValue == 0x18) {
        specialLevel = 0x18;
      }
    }
    if (
    specialLevel != -1) {
      return specialLevel;
    }
    // The other cells number 1 to 20, five per row: (1,0) gives 7 - 1 = 6 and (3,4) gives 23 - 3 =
    // 20.
    return cellValue - row;
  }

  /**
   * Returns the highest special level unlocked if any. Otherwise it returns the ordinary level of
   * the last unlocked cell in row order, or 1 when none is unlocked.
   */
  private static int findCurrentLevel() {
    int lastLevel = 1;
    int specialLevel = 0;
    int highestSpecial = -1;
    for (int i = 0; i < 4; i++) {
      for (int e = 0; e < 6; e++) {
        if (
        trackStates[i][e] != 0) {
          lastLevel = i * 6 + e + 1 - i;
        }
        if (
        (i * 6 + e + 1) % 6 == 0 && trackStates[i][e] != 0) {
          if (i * 6 + e + 1 == 6) {
            specialLevel = 0x16;
          } else if (
          i * 6 + e + 1 == 0xc) {
            specialLevel = 0x15;
          } else if (
          i * 6 + e + 1 == 0x12) {
            specialLevel = 0x17;
          } else if (
          i * 6 + e + 1 == 0x18) {
            specialLevel = 0x18;
          }
          if (
          specialLevel > 0 && specialLevel > highestSpecial) {
            highestSpecial = specialLevel;
          }
        }
      }
    }
    if (highestSpecial != -1) {
      return highestSpecial;
    }
    return lastLevel;
  }

  private static void updateProgress() {
    long progress = 0;
    // The prize row starts empty: a failed race (or one that earns no prize) must not show or pay
    // the prize of the race before.
    rewardScratch[0][1] = 0;
    if (bonusMode) {
      if (
      gameMode == 5) {
        if (
        medal == 0) {
          rewardScratch[0][1] = postings[buttons[1]][1];
        }
      } else if (
      gameMode == 4) {
        if (
        bonusActive) {
          rewardScratch[0][1] = bonusStageRewards[buttons[1]][1];
        }
      } else if (
      medal < 3) {
        rewardScratch[0][1] = prizeTable[gameMode][medal];
      }

      bonus += rewardScratch[0][1];
      progress = gold += bonus;
      // Progress is gold plus goldSpent, held in a long. Goals are stored in units of 10000 and row and
      // column 0 are skipped.
      progress += goldSpent;

      // Mark every gold goal that has now been reached for the first time
      for (int i = 1; i < partStates.length; i++) {
        for (int p = 1; p < partStates[i].length; p++) {
          if (progress >= levelGoals[i][p][0] * 10000 && partStates[i][p] == 0) {
            partStates[i][p] = 1;
            int v = (i << 16) + p;
            queueEvent(3, v);
            completionPercent++;
          }
        }

      }
    }
  }

  /**
   * counter[0] is the value and counter[1] the target. [3, 10] with 4 steps gives 7 and false, and
   * again gives 10 and true. Zero or fewer steps snaps to the target.
   */
  private static boolean advanceCounter(int counter[], int steps) {
    if (steps <= 0) {
      counter[0] = counter[1];
      return true;
    }
    counter[0] += steps;
    if (counter[0] >= counter[1]) {
      counter[0] = counter[1];
      return true;
    }
    return false;
  }

  /**
   * Five queues of 10 slots, created on first use, with -1 marking a free slot. code must be 0 to
   * 4, and an event for a full queue is dropped.
   */
  private static void queueEvent(int code, int info) {
    if (
    events == null) {
      events = new int[5][];
    }
    if (events[code] == null) {
      events[code] = new int[10];
      for (int i = 0; i < events[code].length; i++) {
        events[code][i] = -1;
      }
    }

    for (int i = 0; i < events[code].length; i++) {
      if (events[code][i] == -1) {
        events[code][i] = info;
        break;
      }

    }
  }

  protected final void pointerPressed(int x, int y) {
    // Screens 42 and 12 ignore touch input
    if (screenId == 42 || screenId == 12) {
      return;
    }
    // Clearing the release point stops an earlier tap from hitting a button during this press.
    releaseX = -1;
    releaseY = -1;
    pointerX = x;
    pointerY = y;
    pressX = x;
    pressY = y;
    touchReleased = false;
    InputHandler.onPress(x, y);
    touchX = x;
    touchY = y;
  }

  protected final void pointerReleased(int x, int y) {
    // Screens 42 and 12 ignore touch input
    if (screenId == 42 || screenId == 12) {
      return;
    }
    releaseX = x;
    releaseY = y;
    pointerX = -1;
    pointerY = -1;
    keyReleased(lastKey);
    // Sentinel for no key held.
    lastKey = -256;
    touchReleased = true;
    InputHandler.onRelease(x, y);
    // -1 puts the point outside any button, so isTouchInside fails while nothing touches the
    // screen.
    touchX = -1;
    touchY = -1;
  }

  protected final void pointerDragged(int x, int y) {
    if (screenId == 42 || screenId == 12) {
      return;
    }
    if (screenId == 50) {
      pointerX = x;
      pointerY = y;
      pressX = x;
      pressY = y;
    } else {
      pointerX = x;
      pointerY = y;
    }
    touchX = x;
    touchY = y;
  }

  private void checkBackButton(int leftButtonX, int rightButtonX, int backButtonY) {
    int buttonWidth = 35;
    int buttonHeight = 32;
    if (
    hitTestAndConsume(leftButtonX - buttonWidth, backButtonY - 12, buttonWidth, buttonHeight)) {
      pressKey(-3);
      keyReleased(-3);
    } else if (
    hitTestAndConsume(rightButtonX, backButtonY - 12, buttonWidth, buttonHeight)) {
      pressKey(-4);
      keyReleased(-4);
    }

  }

  private static boolean hitTestAndConsume(int buttonMinX, int buttonMinY, int buttonWidth, int buttonHeight) {
    // Edges count as inside. Consuming the point lets one tap fire only one button.
    boolean isInside = buttonMinX <= releaseX && releaseX <= buttonMinX + buttonWidth && buttonMinY <= releaseY &&
        releaseY <= buttonMinY + buttonHeight;
    if (isInside) {
      // Means is consumed
      releaseX = -1;
      releaseY = -1;
    }
    return isInside;
  }

  private static boolean isPointerInside(int buttonMinX, int buttonMinY, int buttonWidth, int buttonHeight) {
    return (buttonMinX <= pointerX && pointerX <= buttonMinX + buttonWidth && buttonMinY <= pointerY &&
        pointerY <= buttonMinY + buttonHeight);
  }

  private static boolean isTouchInside(int buttonMinX, int buttonMinY, int buttonWidth, int buttonHeight) {
    return (buttonMinX <= touchX && touchX <= buttonMinX + buttonWidth && buttonMinY <= touchY &&
        touchY <= buttonMinY + buttonHeight);
  }

  private static void drawSoftKeys(int leftValue, int rightValue) {
    fonts[1].palette = 0;

    // If both arguments are negative => Skip both
    if (leftValue < 0 && rightValue < 0) {
      return;
    }

    // If only right
    else if (
    leftValue < 0) {
      if (isTouchInside(180, 300, 60, 20)) {
        // A touched button draws 2 pixels out as a pressed look. Values are string ids, and a
        // negative one hides its label.
        sprites[38].drawFrame(screenGraphics, 4, 240 + 2, 320 + 2, 0);
      } else {
        sprites[38].drawFrame(screenGraphics, 4, 240, 320, 0);
      }
      drawString(GameUtil.getString(rightValue), 0, 215, 313, 3);
      return;
    }

    // If only left
    else if (
    rightValue < 0) {
      if (isTouchInside(0, 300, 60, 20)) {
        sprites[38].drawFrame(screenGraphics, 5, 0 - 2, 320 + 2, 0);
      } else {
        sprites[38].drawFrame(screenGraphics, 5, 0, 320, 0);
      }
      drawString(GameUtil.getString(leftValue), 0, 25, 313, 3);
      return;
    }

    // Else Both
    else {
      if (isTouchInside(180, 300, 60, 20)) {
        sprites[38].drawFrame(screenGraphics, 4, 240 + 2, 320 + 2, 0);
      } else {
        sprites[38].drawFrame(screenGraphics, 4, 240, 320, 0);
      }
      drawString(GameUtil.getString(rightValue), 0, 215, 313, 3);
      if (isTouchInside(0, 300, 60, 20)) {
        sprites[38].drawFrame(screenGraphics, 5, 0 - 2, 320 + 2, 0);
      } else {
        sprites[38].drawFrame(screenGraphics, 5, 0, 320, 0);
      }
      drawString(GameUtil.getString(leftValue), 0, 25, 313, 3);
    }

  }

  private static void randomizeSpeedLines() {
    // 2 << 10 is 2048. speedLines needs 5 rows of at least 2 entries.
    for (int i = 0; i < 5; i++) {

      speedLines[i][0] = GameUtil.random(0, 2 << 10);
      speedLines[i][1] = GameUtil.random(0, 50);
    }
  }

  private static void grayscaleImage(Image image, int unusedParameter) {
    // Only a mutable image allows getGraphics.
    Graphics imageGraphics = image.getGraphics();
    // Works in bands of as many rows as dataBuffer holds. dataBuffer must fit one full row, or the
    // band height is 0 and the loop never advances.
    int bandHeight = dataBuffer.length / image.getWidth();
    int width = image.getWidth();
    int height = image.getHeight();
    int bandEnd = 0;
    for (int base = 0; base < height; base = bandEnd) {
      if ((bandEnd += bandHeight) > height) {
        bandEnd = height;
      }
      shiftPixelRows(image, dataBuffer, 0, width, 0, base, width, bandEnd - base);
      for (int j = 0; j < (bandEnd - base) * width; j += 1) {
        int componentSum = (dataBuffer[j] & 0xFF) + (dataBuffer[j] >> 8 & 0xFF) + (dataBuffer[j] >> 16 & 0xFF);
        int grayMean = componentSum / 3;
        grayMean = (grayMean << 12 >> 12);
        // Grey is the mean of red, green and blue: (30, 60, 90) gives 60, or 0x3C3C3C. The alpha
        // byte is dropped.
        int noAlphaGrayColor = (grayMean << 8) + (grayMean << 16) + (grayMean);
        dataBuffer[j] = noAlphaGrayColor;
      }
      imageGraphics.drawRGB(dataBuffer, 0, width, 0, base, width, bandEnd - base, false);
    }
  }

  /**
   * Input carries 12 fractional bits and is scaled by 3.6 or 2.237: 40960 gives 36 or 22. speed *
   * 2237 stays within int only up to 959984.
   */
  private static int toDisplaySpeed(int speed) {
    int scaled = 0;
    if (
    speed == 0) {
      scaled = 0;
    } else if (
    useAltLabel) {
      scaled = (speed * 36 / 10 >> 12);
    } else {
      scaled = (speed * 2237 / 1000 >> 12);
    }

    return scaled;
  }

    // ---- the MIDlet's view of the canvas (GloftNSR2 holds it as screen) ----
    private static Thread loopThread;

    /**
     * Builds the canvas for the MIDlet; the Display is kept in GloftNSR2.display for the screens
     * that need it.
     */
    GameCanvas(GloftNSR2 midlet, Display display) {
        this();
        GloftNSR2.display = display;
    }

    /**
     * Shows the canvas and starts the game loop on the first call; later calls wake a paused game.
     */
    void resumeGame() {
        if (GloftNSR2.display.getCurrent() != this) {
            GloftNSR2.display.setCurrent(this);
        } else if (paused) {
            showNotify();
        }
        if (loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    /**
     * The application manager paused the MIDlet: the canvas stops as when it is hidden.
     */
    void pauseGame() {
        hideNotify();
    }

    /**
     * Font 0's line height, set when the dialog text is laid out; the layout constants read it.
     */
    static int lineHeight;

    /**
     * Converts a whole number to 12-bit fixed point (4096 = 1.0), as the layout constants use it.
     */
    static int scale(int x) {
        return x << 12;
    }

    /**
     * Counts the silent music requests that GameUtil.playWithFlags lets pass before it plays one.
     */
    static int hintTimer;



    /**
     * Race loop, after physics and actors: new random speed lines for this frame, and the count-down
     * of the banner that startBrakeTimer starts (brakeTime 12288 = 3 s); when it ends the HUD is redrawn.
     */
    private static void updateEffects() {
        randomizeSpeedLines();
        if (braking && (brakeTime -= frameStep) <= 0) {
            braking = false;
            fullRedraw = true;
        }
    }

    /**
     * Race loader step 26: the speed-line table that renderFrame draws (5 lines: angle, length),
     * filled with its first random values.
     */
    private static void setupTables() {
        speedLines = new int[5][2];
        randomizeSpeedLines();
    }

    /**
     * Crash (state 51): the race keeps running while the crash timer runs; updateGame and
     * renderFrame check crashActive (set by startCrash) to freeze the shake and hide the traffic.
     */
    private static void updateCrash() {
        updateGame(frameStep);
    }

    /**
     * Lets a method without a throws clause pass any Throwable on: errors and unchecked
     * exceptions unchanged, a checked exception wrapped.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.toString());
    }

    /**
     * Reset of all progress (state 35), between resetState and resetSave: drops what the save does
     * not hold, the queued unlock notices and the story intro already shown.
     */
    private static void resetProgress() {
        events = null;
        tutorialShown = false;
    }

    /**
     * New race start (resetRace): no banner or message running, no stale redraw bits, and the whole
     * HUD drawn on the next paint.
     */
    private static void resetHud() {
        braking = false;
        brakeTime = 0;
        hudTimer = 0;
        dirtyFlags = 0;
        fullRedraw = true;
    }

    /**
     * State 40, after the event's mode, targets, laps and difficulty are set: the event's
     * difficulty becomes the AI speed scale that resetRace uses (128 = the table speeds).
     */
    private static void loadEventSettings() {
        difficultyLevel = difficulty;
    }

    /**
     * resetRace, once activeOpponents is chosen: the opponents (kept in Actor) are placed on the
     * track around the player, as after a respawn.
     */
    private static void initOpponents() {
        Actor.placeAll();
    }

    /**
     * Points screen skip: the count-up ends at once, so the rank panel can follow.
     */
    private static void finishCounting() {
        pointsCounted = true;
        rankAvailable = true;
    }

    /**
     * End of releaseRaceResources: drops the race data that the race loader (runRaceLoadStep) allocates
     * and that the release above does not, so the menu loads into free memory.
     */
    private static void clearRaceState() {
        tileImages = null; scaleOffsets = null; roadStrips = null; frameImages = null; frameBuffer = null;
        cache = null; recordTable = null; speedLines = null; floatTimer = null; floatValue = null;
        bandX = null; bandY = null; bandZ = null; bandScale = null; bandIndex = null; bandCount = null;
        bandSprites = null; bucketCount = null; buttonSprites = null; clipBottom = null; clipLeft = null;
        clipWidth = null; bandScreenX = null; bandScreenY = null; bandScreenWidth = null; extraColors = null;
        bandStepX = null; bandStepY = null; bandStepZ = null; extraX = null; extraY = null;
        curvature = null; segmentSlopes = null; segmentLaneCuts = null; segmentFlags = null; cellStates = null;
        byteTableA = null; spriteOffsets = null; barrierWidths = null; barrierFlags = null; barrierColors = null;
        groupSizes = null; groupShapes = null; groupPoints = null; shapeEdgesA = null; shapeEdgesB = null;
        shapeOffsetX = null; shapeOffsetY = null; stripLaneWidths = null; cameraDistances = null; cameraHeights = null; cameraZs = null;
    }
}
