/**
 * Holds integer layout constants computed from the literals 176 and 220, from
 * GameCanvas.fullCircle, and, for halfWidth and halfHeight, from GameCanvas.fromFixed and
 * UiLayout.halfScreenWidthAlt; those two are computed when the interface is initialized.
 */
interface ScreenLayout {
    /**
     * Evaluates to 131, so leftPadding is 157 and iconOffsetX 138; likewise bottomBarY is 205,
     * giving rightInset 181, footerInset 161 and bottomInset 185.
     */
    int titleY = 176 - 43 - 2;
    int bottomBarY = 220 - 15;
    int leftPadding = titleY + 21 + 5;
    int rightInset = bottomBarY - 24;
    int iconOffsetX = titleY + 7;
    int footerInset = bottomBarY - 44;
    int softKeyY = 176 - 41;
    int bottomInset = bottomBarY - 20;

    /**
     * Half of fullCircle divided by 4, so centerGap is about three eighths of fullCircle and
     * gapSum about nine eighths, each rounded down.
     */
    int halfGap = (GameCanvas.fullCircle >> 1) / 4;
    int centerGap = (GameCanvas.fullCircle >> 1) / 2 + halfGap;
    int doubleGap = (GameCanvas.fullCircle >> 1) * 2;
    int gapSum = doubleGap + halfGap;

    int centerX = 176 >> 1;
    int centerYOffset = (220 >> 1) - 30;
    int halfHeightY = 176 >> 1;

    /**
     * Each shift truncates on its own; with a hypothetical fullCircle of 1024 this is 512 + 64 +
     * 32 + 2 = 610, and menuInset is 1024 - 64 - 8 = 952.
     */
    int menuSpan = (GameCanvas.fullCircle >> 1)
            + (GameCanvas.fullCircle >> 4)
            + (GameCanvas.fullCircle >> 5)
            + (GameCanvas.fullCircle >> 9);
    int menuInset = GameCanvas.fullCircle - (GameCanvas.fullCircle >> 4) - (GameCanvas.fullCircle >> 7);
    int listTopY = (176 >> 1) - 10;
    int listBottomY = 220 - 50;
    int listEndY = 176 >= 176 ? 220 - 2 : 220;
    int menuItemY = 176 - 15;
    int screenHeight = 176;

    int halfWidth = GameCanvas.fromFixed(69 * UiLayout.halfScreenWidthAlt);
    int halfHeight = GameCanvas.fromFixed(69 * UiLayout.halfScreenWidthAlt);
    int halfWidthCenter = halfWidth >> 1;
    int halfHeightCenter = halfHeight >> 1;

    int itemGap = 176 - 6;
    int fadeSeconds = GameCanvas.toFixed(200) / 1000;
    int centerRow = 176 >> 1;
    /**
     * Copies centerRow; selectorY, panelEndY, panelHeightEnd, labelWidth, barHeight and rowBottom
     * likewise copy earlier fields and change with them.
     */
    int centerRowOffset = centerRow;
    int cursorY = 176 - 30;
    int scrollY = 176 - 3;
    int selectorY = cursorY;

    int panelY = 176 - 3;
    int panelBottomY = panelY - 3;
    int panelEndY = panelY;
    int panelHeightEnd = panelBottomY;

    int labelX = 176 >> 1;
    int labelWidth = labelX;

    int barY = 176 - 3;
    int barHeight = barY;

    int highlightY = 176 >> 1;
    int textMarginY = (220 >> 1) - 20;

    int iconCenterHalfX = 176 >> 1;
    int iconCenterX = (halfWidth >> 1) + 5;
    int iconBottomY = 4 + halfHeight + 2;

    int frameX = 176 >> 1;
    int frameY = 176;

    int boardY = 176 - 3 - 3;

    int boardX = 176 >> 1;
    int boardBottom = boardY - 10;

    int dialogX = 176 >> 1;
    int dialogY = 176 >> 1;
    int dialogWidth = (176 >> 1) + 4;

    int buttonY = 220 - 2;
    int buttonWidth = 176;
    int buttonHeight = 176 >> 1;
    int buttonX = 176 >> 1;
    int bannerHeight = buttonWidth - 25;

    int footerY = 176 >> 1;
    int bannerOffset = buttonWidth - 30;

    int rowHeight = 176 - 3 - 1;
    int rowGap = 176 >> 1;
    int rowSpacing = 176 >> 1;
    int rowCenter = 176 >> 1;
    int rowBottom = rowHeight;

    int fadeInDuration = 220 - 55;
    int fadeOutDuration = 220 - 25 - 30;

    int slideDistance = 176 - 20;
    int slideSpeed = 176 >> 1;
    int slideTime = 176 >> 1;
    int slideEnd = 176 - 30;

}
