/**
 * Fixed positions for a 176 by 220 screen, plus the byte layout of the save record. Most fields
 * come from small init methods or from earlier fields, so their values are set when the interface
 * initializes. The scaledUnit fields and lineCenterY read GameCanvas at that time. Several fields
 * named for height are computed from the width 176, so read the expression rather than the name.
 */
interface Layout {
	int screenHeightMinus20 = initScreenHeightMinus20();

	int halfWidthO = initHalfWidthO();

	int heightMinus1 = initHeightMinus1();

	int height = initHeight();

	/**
	 * Derived fields read earlier ones, so each must stay below the fields it uses; initializers
	 * run in textual order.
	 */
	int heightMinus29 = height - 29;

	/**
	 * Dividing by 1000 after scaling drops any fraction of a unit.
	 */
	int scaledUnitsF = GameCanvas.scale(3000) / 1000;

	int scaledUnitsG = GameCanvas.scale(3000) / 1000;

	int centerYMinus35 = initCenterYMinus35();

	int centerYPlus5 = initCenterYPlus5();

	int halfWidthMinus10 = initHalfWidthMinus10();

	int halfWidthMinus28 = initHalfWidthMinus28();

	int heightBar = initHeightBar();

	int heightSmall = initHeightSmall();

	int halfWidthN = initHalfWidthN();

	int heightSmall20 = initHeightSmall20();

	int halfWidthP = initHalfWidthP();

	int widthMinus40 = initWidthMinus40();
	/**
	 * The shift applies last: with the 4 menu items, (250 - 80) >> 1 = 85. Reads GameCanvas, so
	 * loading this interface initializes it.
	 */
	int menuTop = 220 + 30 - GameCanvas.menuIdsShort.length * 20 >> 1;

	int halfWidthS = initHalfWidthS();
	int halfWidthT = initHalfWidthT();
	/**
	 * The shift binds after the arithmetic: (220 + 80 - 34) >> 1 = 133.
	 */
	int widthPlus46 = initWidthPlus46();

	/**
	 * (220 - 102) >> 1 = 59, and subtracting 10 gives 49.
	 */
	int widthMinus51Minus10 = initWidthMinus51Minus10();

	int widthMinus18 = initWidthMinus18();
	/**
	 * (220 - 40) / 15 = 12, so itemRowSpan is 180, the span of 15 items.
	 */
	int itemWidth = initItemWidth();

	int itemWidthMinus1 = itemWidth - 1;
	int itemRowSpan = itemWidth * 15;

	int heightMinus40A = initHeightMinus40A();

	/**
	 * 219 - 15 - 180 = 24.
	 */
	int listGap = heightMinus1 - 15 - heightMinus40A;
	int heightMinus10 = initHeightMinus10();

	/**
	 * 110 minus half of GameCanvas.lineHeight.
	 */
	int lineCenterY = (220 >> 1) - GameCanvas.lineHeight / 2;

	int heightMinus15 = initHeightMinus15();

	int halfHeightF = initHalfHeightF();
	int halfWidthG = initHalfWidthG();

	int scaledUnitH = GameCanvas.scale(1000) / 1000;

	int scaledUnitI = GameCanvas.scale(1000) / 1000;

	int heightMinus70 = initHeightMinus70();

	int heightMinus15K = initHeightMinus15K();

	int heightMinus20 = initHeightMinus20();
	int halfHeightM = initHalfHeightM();

	int halfHeightPlus50 = halfHeightM + 50;

	int heightMinus30 = initHeightMinus30();

	/**
	 * Same value as heightMinus30: 146.
	 */
	int heightMinus30Q = heightMinus30;
	int widthMinus3 = initWidthMinus3();

	int halfWidthS2 = initHalfWidthS2();

	/**
	 * 173 - 10 = 163.
	 */
	int widthMinus13 = widthMinus3 - 10;
	int heightMinus4 = initHeightMinus4();

	/**
	 * 176 / 10 = 17, with the fraction dropped.
	 */
	int widthTenth = initWidthTenth();

	int heightMinus10W = initHeightMinus10W();

	int halfWidthX = initHalfWidthX();

	int width176 = initWidth176();

	int heightMinus10Z = initHeightMinus10Z();

	/**
	 * Save record "NSR2" (GameCanvas.saveGame and loadGame). Bytes 0-5 hold the header, 6 the
	 * 4 x 6 medal bytes, 30 the 4 x 6 record ints and 126 the 8 bytes of each of the 6 cars; the
	 * blocks below follow in that order. All are constants, so reading them does not load this
	 * interface. A new car row, cell or part slot changes the sizes and so the record size.
	 */
	int allowMoreOffset = 126 + 6 * 8;
	/**
	 * allowMoreOffset is 126 + 48 = 174, so this byte sits at 175 and the part slots start at 179.
	 */
	int eventCodeOffset = allowMoreOffset + 1;
	/** 8 part slots x 4 bytes. */
	int partStatesOffset = eventCodeOffset + 4;
	/** 4 worlds x 6 tracks. */
	int trackStatesOffset = partStatesOffset + 8 * 4;
	/**
	 * trackStatesOffset is 179 + 32 = 211, so the car bytes run from 235 to 240.
	 */
	int carStatesOffset = trackStatesOffset + 4 * 6;
	/** One byte per car. */
	int carStatesLength = 6;
	int bestScoreOffset = carStatesOffset + carStatesLength;
	int goldOffset = bestScoreOffset + 4;
	int goldSpentOffset = goldOffset + 4;
	/**
	 * The three ints before it sit at 241, 245 and 249; this one is at 253 and the race bytes at
	 * 257.
	 */
	int completionOffset = goldSpentOffset + 4;
	/** The 6 race selection bytes end the record: 263 bytes in all. */
	int buttonsOffset = completionOffset + 4;
	/**
	 * 257 + 6 = 263.
	 */
	int recordSize = buttonsOffset + 6;

	static int initScreenHeightMinus20() {
		return 220 - 20;
	}

	static int initHalfWidthO() {
		return 176 / 2;
	}

	static int initHeightMinus1() {
		return 220 - 1;
	}

	static int initHeight() {
		return 220;
	}

	static int initCenterYMinus35() {
		// 110 - 30 - 5 = 75.
		return 220 / 2 - 30 - 5;
	}

	static int initCenterYPlus5() {
		return 220 / 2 + 5;
	}

	static int initHalfWidthMinus10() {
		return 176 / 2 - 10;
	}

	/**
	 * 88 - 40 + 12 = 60.
	 */
	static int initHalfWidthMinus28() {
		return 176 / 2 - 40 + 12;
	}

	static int initHeightBar() {
		// Multiplying by 220 before dividing by 220 keeps the integer result at exactly 67.
		return 67 * 220 / 220;
	}

	static int initHeightSmall() {
		return 14 * 220 / 220;
	}

	static int initHalfWidthN() {
		return 176 / 2;
	}

	static int initHeightSmall20() {
		return 20 * 220 / 220;
	}

	static int initHalfWidthP() {
		return 176 >> 1;
	}

	static int initWidthMinus40() {
		return 176 - 40;
	}

	static int initHalfWidthS() {
		return 176 >> 1;
	}

	static int initHalfWidthT() {
		return 176 >> 1;
	}

	static int initWidthPlus46() {
		return 220 + 80 - 34 >> 1;
	}

	static int initWidthMinus51Minus10() {
		return (220 - 102 >> 1) - 10;
	}

	static int initWidthMinus18() {
		return 220 - 18;
	}

	static int initItemWidth() {
		return (220 - 40) / 15;
	}

	static int initHeightMinus40A() {
		return 220 - 40;
	}

	/**
	 * Subtracts from the width 176, giving 166; the later height-named init methods also start
	 * from 176.
	 */
	static int initHeightMinus10() {
		return 176 - 10;
	}

	static int initHeightMinus15() {
		return 176 - 15;
	}

	static int initHalfHeightF() {
		return 220 >> 1;
	}

	static int initHalfWidthG() {
		return 176 / 2;
	}

	static int initHeightMinus70() {
		return 176 - 70;
	}

	static int initHeightMinus15K() {
		return 176 - 15;
	}

	static int initHeightMinus20() {
		return 176 - 20;
	}

	static int initHalfHeightM() {
		return 220 >> 1;
	}

	static int initHeightMinus30() {
		return 176 - 30;
	}

	static int initWidthMinus3() {
		return 176 - 3;
	}

	static int initHalfWidthS2() {
		return 176 >> 1;
	}

	static int initHeightMinus4() {
		return 176 - 4;
	}

	static int initWidthTenth() {
		return 176 / 10;
	}

	static int initHeightMinus10W() {
		return 176 - 10;
	}

	static int initHalfWidthX() {
		return 176 >> 1;
	}

	static int initWidth176() {
		return 176;
	}

	static int initHeightMinus10Z() {
		return 176 - 10;
	}
}
