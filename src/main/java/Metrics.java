/**
 * More fixed positions for the 176 by 220 screen, mostly a right-hand panel and stacked rows built
 * by adding offsets to earlier fields. barY reads a non-constant Layout field, and two fields call
 * GameCanvas.scale. Loading this interface therefore initializes Layout and GameCanvas first.
 */
interface Metrics {
	int barY = Layout.screenHeightMinus20;
	int halfWidthB = initHalfWidthB();
	int halfWidthPlus10 = initHalfWidthPlus10();
	int halfWidthD = initHalfWidthD();
	int halfWidthPlus6 = halfWidthD + 6;
	int widthMinus4F = initWidthMinus4F();
	int halfWidthG = initHalfWidthG();
	/**
	 * 176 - 66 - 2 = 108; it halves to 54 below and leaves a gap of 176 - 108 - 6 = 62 on the
	 * right.
	 */
	int panelX = initPanelX();
	int panelXI = panelX;
	int halfPanelJ = panelXI >> 1;
	int halfPanelK = panelXI >> 1;
	int panelRightGap = 176 - panelXI - 6;
	/**
	 * Subtraction binds before the shift: (88 - 70) >> 1 = 9.
	 */
	int panelOffsetM = halfWidthD - 70 >> 1;
	int halfWidthN = initHalfWidthN();
	int panelXMinus2 = panelXI - 2;

	/**
	 * Nine steps, symmetric around the zeros in the middle, so reading forward or backward gives
	 * the same ramp; fadeLevelsPlus4 is 13.
	 */
	int[] fadeLevels = { 102, 68, 34, 0, 0, 0, 34, 68, 102 };
	int fadeLevelsPlus4 = fadeLevels.length + 4;
	int halfWidthQ = initHalfWidthQ();
	int widthMinus4R = initWidthMinus4R();
	int heightMinus104 = initHeightMinus104();
	int heightMinus103 = heightMinus104 + 1;
	int heightMinus43 = heightMinus103 + 60;
	int heightMinus42 = heightMinus43 + 1;
	/**
	 * The chain above runs 116, 117, 177, 178, which leaves 220 - 179 = 41.
	 */
	int bottomSpace = 220 - (heightMinus42 + 1);
	int scaled250 = GameCanvas.scale(250);
	int scaled105 = GameCanvas.scale(105);
	int negHalfWidth = initNegHalfWidth();
	int halfWidthA = initHalfWidthA();
	int heightMinus40B = initHeightMinus40B();
	/**
	 * 180 - 22 = 158; the following pairs give 200, 166, 148 and 166.
	 */
	int heightMinus62 = heightMinus40B - 20 - 2;
	int heightMinus40D = initHeightMinus40D();
	int heightMinus20E = heightMinus40D + 20;
	int widthMinus35 = initWidthMinus35();
	int heightMinus50 = initHeightMinus50();
	int widthMinus10H = widthMinus35 + 20 + 5;
	int heightMinus72 = heightMinus50 - 20 - 2;
	int widthMinus30 = initWidthMinus30();
	int widthMinus10K = widthMinus30 + 20;
	int heightMinus104L = initHeightMinus104L();
	int heightMinus103M = heightMinus104L + 1;
	int heightMinus32 = initHeightMinus32();
	/**
	 * 188 + 1 = 189.
	 */
	int heightMinus31 = heightMinus32 + 1;
	int halfWidthP = initHalfWidthP();
	int halfHeight = initHalfHeight();

	static int initHalfWidthB() {
		return 176 >> 1;
	}

	static int initHalfWidthPlus10() {
		return (176 >> 1) + 10;
	}

	static int initHalfWidthD() {
		return 176 >> 1;
	}

	static int initWidthMinus4F() {
		return 176 - 4;
	}

	static int initHalfWidthG() {
		return 176 >> 1;
	}

	static int initPanelX() {
		return 176 - 66 - 2;
	}

	static int initHalfWidthN() {
		return 176 >> 1;
	}

	static int initHalfWidthQ() {
		return 176 / 2;
	}

	static int initWidthMinus4R() {
		return 176 - 4;
	}

	static int initHeightMinus104() {
		return 220 - 104;
	}

	static int initNegHalfWidth() {
		return -(176 >> 1);
	}

	static int initHalfWidthA() {
		return 176 >> 1;
	}

	static int initHeightMinus40B() {
		return 220 - 40;
	}

	static int initHeightMinus40D() {
		return 220 - 40;
	}

	static int initWidthMinus35() {
		return 176 - 35;
	}

	static int initHeightMinus50() {
		return 220 - 50;
	}

	static int initWidthMinus30() {
		return 176 - 30;
	}

	static int initHeightMinus104L() {
		return 220 - 104;
	}

	static int initHeightMinus32() {
		return 220 - 32;
	}

	static int initHalfWidthP() {
		return 176 >> 1;
	}

	static int initHalfHeight() {
		return 220 >> 1;
	}
}
