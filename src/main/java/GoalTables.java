/**
 * Static goal data: goalTargets, goalRewards and goalTypes are parallel arrays of 40 entries each,
 * and the width fields derive from 176. Several targets read GameScreen tables, so the first use
 * of a non-constant field here initializes GameScreen.
 */
interface GoalTables {
	/**
	 * The last value, 40, equals the length of each goal array; the steps are five apart for the
	 * first five groups and three apart after that.
	 */
	int[] groupOffsets = { 0, 5, 10, 15, 20, 25, 28, 31, 34, 37, 40 };

	int[] goalTargets = { 50, 100, 150,
			60, 120, 250,
			290, 315, 10000,
			20000, 10, 20,
			300, 600, 900,
			6, 7, 8,
			100, 200, 50,
			100, 150, 50,
			100, 15, 12000, GameScreen.levelTable[GameScreen.levelTable.length - 1][1],
			1, 3, 5,
			4, 8, 12,
			GameScreen.levelThresholds[4],
			GameScreen.levelThresholds[12],
			GameScreen.levelThresholds[GameScreen.levelThresholds.length - 1],
			99999, 999999, 999999999
	};

	int[] goalRewards = { 3000, 4000, 5000, 4000, 5000, 4000, 5000, 6000, 5000, 6000, 5000, 6000, 7000, 6000, 7000, 6000, 7000,
			8000, 7000, 8000, 8000, 9000, 10000, 9000, 10000, 5555, 55555, 555555, 6666, 66666, 666666, 7777, 77777,
			777777, 8888, 88888, 888888, 9999, 99999, 999999 };

	int[] goalTypes = { 0, 0, 0, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 8, 8, 8, 9, 9, 11, 10, 10, 12, 12, 12, 13,
			13, 13, 10, 10, 10, 14, 14, 14 };

	int halfWidthA = initHalfWidthA();

	int halfWidthB = initHalfWidthB();

	int widthMinus5 = initWidthMinus5();

	int heightMinus35 = initHeightMinus35();

	int fullWidth = initFullWidth();

	int fullWidthMinus6 = fullWidth - 6;

	static int initHalfWidthA() {
		return 176 >> 1;
	}

	static int initHalfWidthB() {
		return 176 >> 1;
	}

	static int initWidthMinus5() {
		return 176 - 5;
	}

	static int initHeightMinus35() {
		return 220 - 35;
	}

	static int initFullWidth() {
		return 176;
	}
}
