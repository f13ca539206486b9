/**
 * Collects integer constants built from the literals 176 and 220, from GameCanvas.fullCircle and
 * unitScale, from GameCanvas.toFixed and fromFixed and from the length of GameScreen.levelTable,
 * followed by five int arrays. Fields whose initializers call a GameCanvas method are computed
 * once when the interface is initialized; ScreenLayout reads halfScreenWidthAlt from here.
 */
interface UiLayout {

    int halfScreenWidth = GameCanvas.toFixed(3300) / 1000;
    /**
     * Divides before converting, so 176000 / 240 truncates to 733, and the next line's 220000 /
     * 320 to 687, before toFixed and the final division by 1000.
     */
    int halfScreenWidthAlt = GameCanvas.toFixed(176 * 1000 / 240) / 1000;
    int halfScreenHeight = GameCanvas.toFixed(220 * 1000 / 320) / 1000;
    /**
     * Plain literal expressions like this are compile-time constants inlined into the classes that
     * read them, so those need recompiling after a change.
     */
    int halfWidth = 176 / 2;
    int halfHeight = 220 / 2;
    int quarterWidth = 176 / 4;
    int sumOffset = halfHeight + quarterWidth;

    int quarterHeight = 220 / 4;
    int sumHeight = halfHeight + quarterHeight;
    int fullWidth = 176;
    int fullHeight = 220 - 0;

    int heightRemainder = 0 + fullHeight;
    int widthRemainder = 0 + fullWidth;
    int halfWidthRemainder = 0 + fullWidth / 2;
    int halfHeightRemainder = 0 + fullHeight / 2;

    int screenArea = 176 * (220 >> 1);

    int textDelay = GameCanvas.toFixed(200) / 1000;
    /**
     * Integer division gives 66 for all three tick fields, dropping the remaining two thirds.
     */
    int tickRate = 1000 / 15;
    int tickRateHalf = 1000 / 15;
    int tickRateQuarter = 1000 / 15;

    /**
     * Multiplies by 10 before dividing by 36 so the ratio is not lost to integer division;
     * speedScaled and durationG to durationI follow the same pattern.
     */
    int speedLow = GameCanvas.toFixed(40) * 10 / 36;
    int speedMid = GameCanvas.toFixed(100) * 10 / 36;
    int speedHigh = GameCanvas.toFixed(30) * 10 / 36;

    /**
     * Shifting 15000 left 12 places before dividing gives 15000 × 4096 / 1000 = 61440; scaleA to
     * scaleD work out to 16384, 4096, 4096 and 8192.
     */
    int gridX = (15000 << 12) / 1000;
    int gridY = 176 / 2;
    int gridCenter = 220 / 2 + 10;

    int fogStart = GameCanvas.unitScale;
    int fogQuarter = GameCanvas.unitScale / 4;
    int fogHalf = GameCanvas.unitScale / 4;

    /**
     * Multiplies before dividing by 360, so a hypothetical fullCircle of 1024 gives 30720 / 360 =
     * 85, where 1024 / 360 × 30 would give 60.
     */
    int angleStep = 30 * GameCanvas.fullCircle / 360;
    int angleSmall = 3 * GameCanvas.fullCircle / 360;
    int angleTiny = 2 * GameCanvas.fullCircle / 360;
    int angleMin = 1 * GameCanvas.fullCircle / 360;

    int listStart = 56 + GameScreen.levelTable.length * 1;
    int listEnd = listStart + 118;

    int timeShort = GameCanvas.toFixed(1500) / 1000;
    int timeMedium = GameCanvas.toFixed(2000) / 1000;
    int timeSmall = GameCanvas.toFixed(500) / 1000;
    int timeTiny = GameCanvas.toFixed(500) / 1000;

    /**
     * heightRemainder equals 220, so this is 0.
     */
    int labelOffset = 220 - heightRemainder;
    int timeLong = GameCanvas.toFixed(2500) / 1000;
    int timeLonger = GameCanvas.toFixed(2000) / 1000;
    int offsetScaled = GameCanvas.fromFixed(200 * halfScreenHeight);

    int delayShort = GameCanvas.toFixed(200) / 1000;
    int delayMedium = GameCanvas.toFixed(400) / 1000;
    int delayTiny = GameCanvas.toFixed(200) / 1000;
    int delayLong = GameCanvas.toFixed(5000) / 1000;
    int delayLonger = GameCanvas.toFixed(800) / 1000;

    int boardLeft = 176 - 172;
    int boardTop = 220 - 150;
    int boardRight = 176;
    int boardBottom = 0 + 4 * 176 / 176;
    int boardCenter = 0 + 5 * 176 / 176;

    int speedScaled = GameCanvas.toFixed(50) * 10 / 36;
    int durationA = GameCanvas.toFixed(2000) / 1000;
    int durationB = GameCanvas.toFixed(2000) / 1000;
    int durationC = GameCanvas.toFixed(4000) / 1000;
    int durationD = GameCanvas.toFixed(4000) / 1000;

    int titleHeight = 176;
    int durationE = GameCanvas.toFixed(500) / 1000;
    int sizeFromList = durationA;
    int durationF = GameCanvas.toFixed(3000) / 1000;

    int speedSlow = GameCanvas.toFixed(2) * 10 / 36;
    int durationG = GameCanvas.toFixed(60) * 10 / 36;
    int durationH = GameCanvas.toFixed(120) * 10 / 36;
    int durationI = GameCanvas.toFixed(200) * 10 / 36;
    int durationJ = GameCanvas.toFixed(500) / 1000;
    int durationK = GameCanvas.toFixed(300) / 1000;

    int scaleA = (4000 << 12) / 1000;
    int scaleB = (1000 << 12) / 1000;
    int scaleC = (1000 << 12) / 1000;
    int scaleD = (2000 << 12) / 1000;

    int scaleE = 176 - 3;
    int scaleF = 176 >> 1;
    int scaleG = 176 >> 1;
    int scaleH = 176 - 10;

    int scaleI = 176 >> 1;
    int scaleJ = (220 >> 1) - 12;
    int scaleK = 176 >> 1;
    int scaleL = (220 >> 1) + 12;

    int scaleM = 176 - 30;
    int scaleN = 176 >> 1;
    int scaleO = 220 - 113;
    int scaleP = 220 - 10;
    int scaleQ = 220 - 10;

    int[] palette = {0xFFF8F8F8, 0xFF00F800, 0xFFF80000, 0xFF000000, 0xFF0000F8};
    int[] paletteIndices = {28, 29, 30};
    int[] tileIndices = {29, 30, 31, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97};
    int[] ringIndices = {17, 18, 19, 51};
    int[] markIndices = {38, 77, 79};
}
