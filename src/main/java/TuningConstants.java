/**
 * Holds tuning values; every field is implicitly public static final and is set once, in
 * declaration order, when the interface is initialised. Many delays, ranges and margins pass a
 * figure in thousandths through GameCanvas.toFixed and then divide by 1000. Speeds scale a toFixed
 * result by 10/36, and capacity figures derive from GameCanvas.fullSpan, so all of them follow
 * whatever scale GameCanvas defines. Two int tables carry further configuration data.
 */
interface TuningConstants {
   int delayA = GameCanvas.toFixed(1500) / 1000;
   int delayB = GameCanvas.toFixed(600) / 1000;
   int delayC = GameCanvas.toFixed(600) / 1000;
   int delayD = GameCanvas.toFixed(500) / 1000;
   int delayE = GameCanvas.toFixed(1000) / 1000;
   int delayF = GameCanvas.toFixed(500) / 1000;
   int delayG = GameCanvas.toFixed(200) / 1000;
   int delayH = GameCanvas.toFixed(1000) / 1000;
   int delayI = GameCanvas.toFixed(1000) / 1000;
   int delayJ = GameCanvas.toFixed(1300) / 1000;
   /**
    * Aliases delayG's value, so changing delayG also changes delayK.
    */
   int delayK = delayG;
   int countL = GameCanvas.scaledValue(15);
   /**
    * Multiplying by 10 before dividing by 36 keeps more of the fixed-point fraction than dividing
    * first would. The same pattern is used for every speed below.
    */
   int speedM = GameCanvas.toFixed(90) * 10 / 36;
   int rangeN = GameCanvas.toFixed(4000) / 1000;
   int rangeO = GameCanvas.toFixed(5000) / 1000;
   int rangeP = GameCanvas.toFixed(6000) / 1000;
   int rangeQ = GameCanvas.toFixed(2000) / 1000;
   int rangeR = GameCanvas.toFixed(3000) / 1000;
   int lengthS = GameCanvas.toFixed(25);
   int lengthT = GameCanvas.toFixed(30);
   int lengthU = GameCanvas.toFixed(45);
   int gainV = GameCanvas.toFixed(1000) / 1000;
   int gainW = GameCanvas.toFixed(1000) / 1000;
   int marginX = GameCanvas.toFixed(200) / 1000;
   int marginY = GameCanvas.toFixed(100) / 1000;
   int marginZ = GameCanvas.toFixed(200) / 1000;
   /**
    * Sums the three margins declared just above. A field initialiser may only refer by simple name
    * to fields declared before it.
    */
   int totalMarginA = marginX + marginY + marginZ;
   int marginB = GameCanvas.toFixed(200) / 1000;
   int speedC = GameCanvas.toFixed(120) * 10 / 36;
   int speedD = GameCanvas.toFixed(65) * 10 / 36;
   int speedE = GameCanvas.toFixed(45) * 10 / 36;
   int radiusF = GameCanvas.toFixed(3000) / 1000;
   /**
    * The radii are truncating fractions of radiusF. radiusK is radiusF*5/6/2 and truncates after
    * each division.
    */
   int radiusG = radiusF * 7 / 8;
   int radiusH = radiusF / 2;
   int offsetI = GameCanvas.toFixed(500) / 1000;
   int radiusJ = radiusF * 5 / 6;
   int radiusK = radiusJ / 2;
   int offsetL = GameCanvas.toFixed(400) / 1000;
   /**
    * Negated so that this speed points the opposite way from the positive speeds.
    */
   int reverseSpeedM = -(GameCanvas.toFixed(70) * 10 / 36);
   int speedN = GameCanvas.toFixed(10) * 10 / 36;
   /**
    * The right shift halves fullSpan, rounding down when fullSpan is odd.
    */
   int halfCapacityO = GameCanvas.fullSpan >> 1;
   int capacityP = GameCanvas.fullSpan;
   int speedQ = GameCanvas.toFixed(120) * 10 / 36;
   int speedR = GameCanvas.toFixed(50) * 10 / 36;
   int speedS = GameCanvas.toFixed(70) * 10 / 36;
   /**
    * There are 36 entries, read as 18 pairs whose second element is 0 or 1. Several pairs hold -1
    * as their first element.
    */
   int[] channelPairs = new int[] {24, 0, 12, 0, 25, 0, 26, 0, 11, 0, 10, 0, 11, 1, 26, 1, 25, 1, 12, 1, 24, 1, -1, 0, -1, 0, 15, 0, -1, 0, -1, 0, 27, 0, 27, 1};
   /**
    * There are 20 rows. Rows 11 to 15 are null, so a lookup there yields null rather than an
    * array. Rows 4 to 6 have two extra entries, giving 11 instead of 9.
    */
   int[][] bandConfigs = new int[][]{{13, 13, 12, 8, 2, 2, 32, 32, 16}, {13, 13, 12, 8, 2, 2, 32, 32, 16}, {5, 5, 4, 0, 2, 2, 32, 32, 16}, {5, 5, 4, 0, 2, 2, 32, 32, 16}, {5, 5, 4, 0, 2, 2, 32, 32, 16, 128, 192}, {77, 13, 0, 0, 2, 2, 32, 32, 16, 128, 192}, {69, 69, 0, 4, 2, 2, 32, 32, 16, 128, 192}, {69, 69, 0, 4, 2, 2, 32, 32, 16}, {69, 69, 0, 4, 2, 2, 32, 32, 16}, {77, 77, 8, 12, 2, 2, 32, 32, 16}, {77, 77, 8, 12, 2, 2, 32, 32, 16}, null, null, null, null, null, {13, 0, 12, 0, 2, 2, 32, 32, 16}, {13, 0, 12, 0, 2, 2, 32, 32, 16}, {0, 77, 0, 12, 2, 2, 32, 32, 16}, {0, 77, 0, 12, 2, 2, 32, 32, 16}};
   int speedT = GameCanvas.toFixed(250) * 10 / 36;
   int speedU = GameCanvas.toFixed(20) * 10 / 36;
   int speedV = GameCanvas.toFixed(70) * 10 / 36;
   int limitW = GameCanvas.toFixed(800) / 1000;
   int limitX = GameCanvas.toFixed(8000) / 1000;
   int limitY = GameCanvas.toFixed(3000) / 1000;
   int limitZ = GameCanvas.toFixed(2400) / 1000;
   int limitAa = GameCanvas.toFixed(1700) / 1000;
   int limitAb = GameCanvas.toFixed(1000) / 1000;
   int offsetAc = GameCanvas.toFixed(300) / 1000;
   int offsetAd = GameCanvas.toFixed(300) / 1000;
   int offsetAe = GameCanvas.toFixed(200) / 1000;
   int offsetAf = GameCanvas.toFixed(100) / 1000;
   int offsetAg = GameCanvas.toFixed(400) / 1000;
   int speedAh = GameCanvas.toFixed(30) * 10 / 36;
   int speedAi = GameCanvas.toFixed(250) * 10 / 36;
   int limitAj = GameCanvas.toFixed(800) / 1000;
   int offsetAk = GameCanvas.toFixed(300) / 1000;
   int offsetAl = GameCanvas.toFixed(100) / 1000;
   int limitAm = GameCanvas.toFixed(750) / 1000;
   int offsetAn = GameCanvas.toFixed(150) / 1000;
   int offsetAo = GameCanvas.toFixed(400) / 1000;
   int limitAp = GameCanvas.toFixed(1200) / 1000;
   // 50 with 12 fractional bits
   int scaleAq = 50 << 12;
   /**
    * Dividing before multiplying truncates first. For example, a fullSpan of 4096 gives 40*70 =
    * 2800, not 2867.
    */
   int percentAr = GameCanvas.fullSpan / 100 * 70;
   int percentAs = GameCanvas.fullSpan / 100 * 95;
   int halfAt = GameCanvas.fullSpan >> 1;
   int doubleAu = GameCanvas.fullSpan * 2 >> 1;
   int speedAv = GameCanvas.toFixed(150) * 10 / 36;
   int speedAw = GameCanvas.toFixed(70) * 10 / 36;
   int speedAx = GameCanvas.toFixed(30) * 10 / 36;
   int speedAy = GameCanvas.toFixed(3) * 10 / 36;
}
