import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screens share static state. Each screen draws its fixed parts between beginBuffer and endBuffer
 * on its first frame, then calls restoreBuffer every frame before drawing the parts that change.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] basicMenuItems = {144, 145, 146, 149};
    private static int[] fullMenuItems = {144, 145, 150, 152, 146, 149};
    private static int[] extendedMenuItems = {144, 145, 150, 146, 149};
    private static int[][] upgradeInfo;
    private static int[][] stageInfo;
    static final int[][] itemInfo;
    private static int[][] resultSources;
    private static int[] cheatSequence;
    static Graphics graphics;
    static byte[] keys;
    private static int frameCounter;
    private static byte transitionStep;
    static boolean cheatUsed;
    private static boolean firstFrame;
    private static int frameTime;
    private static Sprite[] stageSprites;
    private static byte[][] stageImageData;
    private static Image previewImage;
    private static boolean badgeVisible;
    private static int badgeX;
    private static int badgeY;
    private static int[] menuCursor;
    private static boolean[] redrawFlags;
    private static int redrawIndex;
    static byte[] options;
    static int gameMode;
    private static boolean levelWon;
    static boolean running;
    static int[] statValues;
    private static boolean selectionMade;
    private static int[] categoryTitles;
    private static int[] categoryFrames;
    private static int[][] categoryEntries;
    private static int scrollTop;
    private static int visibleRows;
    private static int cursorY;
    private static int money;
    private static boolean pointsCounted;
    private static boolean rankAvailable;
    private static long displayTimer;
    static int totalScore;
    static int selectedStage;
    static Sprite[] sprites;
    private static Sprite[] fonts;
    static int originX;
    static int originY;
    static int layerIndex;
    static short[][] shapes;
    static int[] shapeX;
    static int[] shapeY;
    static byte[] shapeTypes;
    static short[] shapeIds;
    static int[] valueTable;
    static int[] limitTable;
    static int[] stepTable;
    static int grade;
    private static int cheatProgress;
    private static boolean cheatMode;
    private static boolean practiceMode;
    private static boolean extraMenu;
    private static byte[][] unlockedItems;
    private static byte[] unlockedStages;
    private static byte[][] unlockedUpgrades;
    private static int[][] newUnlocks;
    private static int unlockPage;
    private static int unlockScroll;
    private static int totalPoints;
    private static int earnedPoints;
    private static boolean pointsIntro;
    private static int[][] resultRows;
    private static boolean resultsDone;
    private static int resultRedrawMask;

    private static void updateMainMenu() {
        // Entering the key sequence toggles cheat mode
        if (keys[cheatSequence[cheatProgress]] < 0) {
            // A negative keys entry counts as pressed. The expected key advances the sequence, and
            // any other key restarts it from the first step.
            cheatProgress++;
        } else if (anyKeyPressed()) {
            cheatProgress = 0;
        }
        // The reset must happen in the same frame the last key matches, because the next frame
        // indexes cheatSequence with cheatProgress and would run past its end.
        if (cheatProgress == cheatSequence.length) {
            cheatProgress = 0;
            cheatMode = !cheatMode;
        }
        // While cheat mode is on, key 4 sets money and unlocks everything. Only entries still at 0
        // become 1, so other values are kept. Stage 0 and upgrade 0 of each group are left
        // unchanged.
        if (cheatMode && keys[4] < 0) {
            money = 99999999;
            cheatUsed = true;
            for (int stage = 1; stage < unlockedStages.length; stage++) {
                if (unlockedStages[stage] == 0) {
                    unlockedStages[stage] = 1;
                }
            }
            for (int group = 0; group < unlockedItems.length; group++) {
                for (int item = 0; item < unlockedItems[group].length; item++) {
                    if (unlockedItems[group][item] == 0) {
                        unlockedItems[group][item] = 1;
                    }
                }
            }
            for (int group = 0; group < unlockedUpgrades.length; group++) {
                for (int item = 1; item < unlockedUpgrades[group].length; item++) {
                    if (unlockedUpgrades[group][item] == 0) {
                        unlockedUpgrades[group][item] = 1;
                    }
                }
            }
        }
        // The menu array picked here must match the setMenu id below: 25 goes with fullMenuItems,
        // 24 with extendedMenuItems and 0 with basicMenuItems.
        int[] menuItems;
        if (extraMenu && Extras.available()) {
            menuItems = fullMenuItems;
        } else if (Extras.available()) {
            menuItems = extendedMenuItems;
        } else {
            menuItems = basicMenuItems;
        }
        // Static rows are drawn into the buffer once. Every later frame restores the buffer and
        // draws only the highlighted row on top.
        if (firstFrame) {
            selectionMade = false;
            scrollTop = 0;
            // Every menu array here has at most 6 entries, so all rows fit within the 7-row cap.
            if (menuItems.length > 7) {
                visibleRows = 7;
            } else {
                visibleRows = menuItems.length;
            }
            if (extraMenu && Extras.available()) {
                setMenu(25);
            } else if (Extras.available()) {
                setMenu(24);
            } else {
                setMenu(0);
            }
            // Rows start at y 100 and are 25 pixels apart. For example, cursor 3 with scrollTop 1
            // gives y 150.
            int y = 100 + (menuCursor[0] - scrollTop) * 25;
            int x = 120;
            cursorY = y;
            transitionStep = 0;
            beginBuffer();
            setClip(0, 0, 240, 320);
            drawBackground(true, true);
            fonts[1].setColor(0);
            for (int row = scrollTop; row < scrollTop + visibleRows; row++) {
                int rowY = 100 + (row - scrollTop) * 25;
                if (menuItems[row] != 150 && menuItems[row] != 152) {
                    fonts[0].variant = 0;
                    fonts[1].variant = 0;
                } else {
                    fonts[0].variant = 4;
                    fonts[1].variant = 0;
                }
                sprites[38].drawFrame(graphics, 9, 32, rowY - 6, 0);
                if (menuItems[row] != 150 && menuItems[row] != 152) {
                    drawText(menuItems[row], 1, 120, rowY, 3, false);
                } else {
                    drawText(menuItems[row], 0, 120, rowY - 1, 3, false);
                }
                if (menuItems[row] == 150) {
                    // The label is drawn centred at x 120, so the badge sits 7 pixels past its
                    // right edge. This relies on Sprite.lastWidth from the drawText just above; a
                    // 60-pixel label puts the badge at 157.
                    badgeX = 120 + (Sprite.lastWidth >> 1) + 7;
                    badgeY = rowY - 4;
                }
            }
            redrawFlags[redrawIndex] = false;
            endBuffer();
        }
        setClip(0, 0, 240, 320);
        int y = 100 + (menuCursor[0] - scrollTop) * 25;
        int x = 120;
        cursorY = y;
        restoreBuffer();
        int row = (cursorY - 100) / 25;
        if (menuItems[row] != 150 && menuItems[row] != 152) {
            fonts[0].variant = 0;
            fonts[1].variant = 0;
        } else {
            fonts[0].variant = 2;
        }
        sprites[38].drawFrame(graphics, 8, 32, cursorY - 7, 0);
        if (menuItems[row] != 150 && menuItems[row] != 152) {
            drawText(menuItems[row], 1, 120, cursorY, 3, false);
        } else {
            drawText(menuItems[row], 0, 120, cursorY - 1, 3, false);
        }
        // Blinking badge next to menu item 150
        if (Extras.available() && frameCounter % 10 < 5 && badgeVisible) {
            sprites[29].drawFrame(graphics, 6, badgeX, badgeY, 0);
        }
        drawPointer(true, 8, cursorY - 2, false);
        if (handleListInput(0, menuItems.length, 11, 12, true)) {
            selectMenuItem(menuCursor[0]);
        }
        if (scrollTop > 0) {
            sprites[38].drawFrame(graphics, 6, 120, 45, 2);
        }
        if (scrollTop + visibleRows < menuItems.length) {
            sprites[38].drawFrame(graphics, 6, 120, 235, 0);
        }
        // When neither key 11 nor key 3 is held, key 12 or 9 moves the window down as the cursor
        // passes the last visible row. Otherwise the window moves up. Wrapping to the first or
        // last item snaps the window to that end.
        if (keys[11] >= 0 && keys[3] >= 0) {
            if (keys[12] < 0 || keys[9] < 0) {
                if (menuCursor[0] >= scrollTop + visibleRows && scrollTop + visibleRows < menuItems.length) {
                    scrollTop++;
                }
                if (menuCursor[0] == 0) {
                    scrollTop = 0;
                }
            }
        } else {
            if (menuCursor[0] < scrollTop && scrollTop > 0) {
                scrollTop--;
            }
            if (menuCursor[0] == menuItems.length - 1) {
                scrollTop = menuItems.length - visibleRows;
            }
        }
        if (cheatMode) {
            fonts[1].setColor(2);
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
        if (levelWon && (gameMode == 4 || gameMode == 5 || gameMode == 1 || gameMode == 7 || gameMode == 8 || practiceMode)) {
            yOffset = -10;
        }
        if (firstFrame) {
            // All bits are set, so every label and value is drawn once.
            resultRedrawMask = -1;
            resultsDone = false;
            displayTimer = 0L;
            resultRows[0][0] = 0;
            for (int row = 1; row <= 8; row++) {
                resultRows[row][0] = 0;
                // Rows 1 to 8 take their targets from statValues through column 2 of resultSources
                // and start counting from 0.
                resultRows[row][1] = statValues[resultSources[row][2]];
            }
            beginBuffer();
            String title = Resources.text(165);
            Resources.text(0);
            drawTitle(title, 0, 62, null, false, false);
            int headingId = 272;
            int headingY = 40;
            if (levelWon) {
                headingId = 271;
                if (gameMode != 4 && gameMode != 5 && gameMode != 1 && gameMode != 7 && gameMode != 8 && !practiceMode) {
                    int currentGrade = grade;
                    fonts[2].frameWidth(currentGrade + 148);
                    int color = 3;
                    if (currentGrade == 1 || currentGrade == 2) {
                        color = 0;
                    }
                    fonts[0].setColor(color);
                    drawTextLines(currentGrade + 297, 0, 120, 54, 17);
                    headingY = 35;
                }
            }
            fonts[1].setColor(2);
            drawString(Resources.text(headingId), 1, 120, headingY + yOffset, 17);
            endBuffer();
        }
        restoreBuffer();
        fonts[0].setColor(0);
        fonts[1].setColor(1);
        // Rows count up one after another; bits 0-9 mark labels, bits 16-25 mark values still to draw
        for (int row = 0; row < 10; row++) {
            // Row 9 is shown only when mode 5 was won. Reaching row 9 without a break is what
            // marks the count-up as finished.
            if (row != 9 || gameMode == 5 && levelWon) {
                if ((resultRedrawMask & 1 << row) != 0) {
                    beginBuffer();
                    // Row y is 70 + 16 * row + yOffset, so row 3 sits at y 118 when there is no
                    // offset.
                    drawText(row + 301, 0, 20, 70 + (row << 4) + yOffset, 20, false);
                    endBuffer();
                    resultRedrawMask &= ~(1 << row);
                }
                if ((resultRedrawMask & 1 << row + 16) != 0) {
                    drawString(formatMoney(resultRows[row + 0][0]), 1, 220, 70 + (row << 4) + yOffset, 24);
                }
                // The step is a twentieth of the row's target, e.g. a target of 500 gives a step
                // of 25. A false result stops the loop so the rows below wait. This makes the rows
                // count up one after another.
                if (!countToward(resultRows[row + 0], resultRows[row + 0][1] / 20)) {
                    break;
                }
                // A finished value is drawn into the buffer and its bit is cleared, so it stays on
                // screen without being redrawn each frame.
                beginBuffer();
                drawString(formatMoney(resultRows[row + 0][0]), 1, 220, 70 + (row << 4) + yOffset, 24);
                endBuffer();
                resultRedrawMask &= ~(1 << row + 16);
            }
            if (row == 9) {
                resultsDone = true;
            }
        }
        if (resultsDone) {
            fonts[1].setColor(2);
            drawString(Resources.text(215), 1, 20, 250, 20);
            drawString(formatMoney(totalScore), 1, 220, 250, 24);
        }
        if (keys[15] < 0 || keys[18] < 0 || keys[6] < 0) {
            if (resultsDone) {
                saveGame();
                // State 37 shows points only when some were earned. Otherwise the flow goes
                // straight to the unlock pages, starting at page 0.
                if (earnedPoints > 0) {
                    changeState(37);
                    return;
                }
                changeState(38);
                unlockPage = 0;
                unlockScroll = 0;
                return;
            }
            // Skip the count-up
            for (int row = 0; row < 10; row++) {
                countToward(resultRows[row + 0], 0);
            }
            resultsDone = true;
        }
    }

    private static void updatePointsScreen() {
        int shift = options[4] == 2 ? 35 : 0;
        if (firstFrame) {
            pointsCounted = false;
            beginBuffer();
            displayTimer = 0L;
            pointsIntro = true;
            String title = Resources.text(165);
            Resources.text(0);
            drawTitle(title, 0, 62, null, false, true);
            if (options[4] != 2) {
                int headingX = 0;
                int headingY = 40;
                if (gameMode != 4 && gameMode != 5 && gameMode != 5 && gameMode != 1 && gameMode != 7 && gameMode != 8 && !practiceMode) {
                    int currentGrade = grade;
                    fonts[2].frameWidth(currentGrade + 148);
                    int gradeX = 0;
                    int gradeY = 0;
                    int gradeWidth = 0;
                    int color = 3;
                    if (currentGrade == 1 || currentGrade == 2) {
                        color = 0;
                    }
                    fonts[0].setColor(color);
                    drawTextLines(currentGrade + 297, 0, 120, 54, 17);
                    headingY = 35;
                }
                fonts[0].setColor(0);
                drawString(Resources.text(271), 0, 120, headingY, 17);
            } else {
                fonts[0].setColor(0);
                drawLines(wrapText(Resources.rawText(285), 0, 240), 0, 120, 43, 17);
            }
            fonts[0].setColor(0);
            drawTextLines(283, 0, shift + 120, 80, 17);
            // Only three digits are laid out here. earnedPoints is split into hundreds, tens and
            // ones, drawn as font frames 147 plus the digit.
            int hundreds = earnedPoints / 100;
            int tens = earnedPoints % 100 / 10;
            int ones = earnedPoints % 10;
            int hundredsWidth = fonts[2].frameWidth(hundreds + 147);
            int tensWidth = fonts[2].frameWidth(tens + 147);
            int onesWidth = fonts[2].frameWidth(ones + 147);
            fonts[2].setColor(1);
            int startX;
            if (hundreds > 0) {
                startX = (240 - (hundredsWidth + tensWidth + onesWidth + 12) >> 1) + shift;
                fonts[2].drawFrame(graphics, hundreds + 147, startX, 95, 0);
            } else {
                startX = (240 - (tensWidth + onesWidth + 6) >> 1) + shift;
                hundredsWidth = -6;
            }
            int tensX;
            // With no hundreds digit, hundredsWidth is -6, so tensX equals startX. For 123 with
            // 20-pixel digits, startX = (240 - 72) >> 1 = 84, tensX = 110 and onesX = 136.
            int onesX = (tensX = startX + hundredsWidth + 6) + tensWidth + 6;
            fonts[2].drawFrame(graphics, tens + 147, tensX, 95, 0);
            fonts[2].drawFrame(graphics, ones + 147, onesX, 95, 0);
            drawString("+", 2, startX - 6, 100, 24);
            endBuffer();
        }
        restoreBuffer();
        fonts[0].setColor(0);
        drawString(new StringBuffer().append(Resources.text(283)).append(": ").append(totalPoints).toString(), 0, shift + 120, 260, 17);
        // The rank panel waits until a rank is available, then stays up for 12288 units of
        // frameTime.
        if (pointsIntro) {
            if (rankAvailable) {
                pointsIntro = false;
                displayTimer = 12288L;
            }
        } else if (displayTimer > 0L) {
            graphics.setColor(0);
            // This clears the band behind the rank panel before it is redrawn.
            graphics.fillRect(-40, 130, 320, 70);
            fonts[0].setColor(0);
            drawTextLines(284, 0, 120, 140, 17);
            int position;
            // Positions of 10 and above are drawn as two frames placed either side of x 120 with a
            // 4-pixel gap. For example, position 12 uses frames 148 and 149.
            if ((position = rankPosition() - 1) >= 10) {
                int tensFrame = 147 + position / 10;
                int tensFrameX = 120 - fonts[2].frameWidth(tensFrame) - 2;
                fonts[2].drawFrame(graphics, tensFrame, tensFrameX, 165, 0);
                int onesFrame = 147 + position % 10;
                fonts[2].drawFrame(graphics, onesFrame, 122, 165, 0);
            } else {
                int frame = position + 147;
                int frameX = 240 - fonts[2].frameWidth(frame) >> 1;
                fonts[2].drawFrame(graphics, frame, frameX, 165, 0);
            }
            // A timer that lands exactly on 0 would be neither positive nor negative, so the
            // screen would stall. Forcing it to -1 lets the exit check below fire. An overshoot
            // below 0 exits directly.
            if ((displayTimer -= (long) frameTime) == 0L) {
                displayTimer = -1L;
            }
        }
        if (keys[15] < 0 || keys[18] < 0 || keys[6] < 0) {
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
            changeState(38);
            unlockPage = 0;
            unlockScroll = 0;
        }
    }

    private static void returnToMainMenu() {
        // A further unlock is granted only while unlockLevel[0] is below 8.
        if (Resources.unlockLevel[0] < 8) {
            Resources.unlockNext();
        }
        changeState(16);
        if (extraMenu && Extras.available()) {
            setMenu(25);
        } else if (Extras.available()) {
            setMenu(24);
        } else {
            setMenu(0);
        }
        // The main menu reopens with item 1 selected.
        selectMenuItem(1);
    }

    private static void updateUnlocksScreen() {
        if (firstFrame) {
            beginBuffer();
            String title = Resources.text(255);
            Resources.text(176);
            drawTitle(title, 0, 62, null, false, true);
            fonts[1].setColor(0);
            endBuffer();
            // The save record is written once if it does not exist yet.
            if (!Resources.hasRecord(0)) {
                Resources.openRecord(1, 0);
                writeSaveData();
                Resources.closeRecord(1, 0, 1);
            }
        }
        if (newUnlocks == null) {
            returnToMainMenu();
            return;
        }
        // An empty page is skipped one page per frame. Page 4 is the last, after which the screen
        // returns to the main menu.
        if (newUnlocks[unlockPage] == null) {
            if (unlockPage == 4) {
                returnToMainMenu();
                return;
            }
            unlockPage++;
            unlockScroll = 0;
            return;
        }
        restoreBuffer();
        drawLines(wrapText(Resources.text(266 + unlockPage), 1, 240), 1, 120, 40, 17);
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
        for (int index = 0; index < newUnlocks[unlockPage].length && newUnlocks[unlockPage][index] != -1; index++) {
            if (index >= unlockScroll && index < unlockScroll + 4) {
                // Each entry packs a group in the high half and an id in the low half
                int group = newUnlocks[unlockPage][index] >> 16;
                // For example, 0x00020005 gives group 2 and id 5.
                int id = newUnlocks[unlockPage][index] & 0xffff;
                if (unlockPage == 0) {
                    label = Resources.text(stageInfo[id][1]);
                    spriteIndex = id;
                    frame = 0;
                    previewImage = Image.createImage(stageImageData[id], 0, stageImageData[id].length);
                    textX = 120;
                    textY = 80;
                    anchor = 17;
                    iconX = 120;
                    iconY = 143;
                } else if (unlockPage == 1) {
                    String groupName = Resources.text(stageInfo[group][1]);
                    label = new StringBuffer().append(groupName).append("\n").append(Resources.text(upgradeInfo[id][0])).toString();
                    textX = 80;
                    textY = 110 + row * 30;
                    anchor = 20;
                    spriteIndex = 31;
                    frame = upgradeInfo[id][1];
                    iconX = 50;
                    iconY = textY - 6;
                } else if (unlockPage == 2) {
                    label = Resources.text(itemInfo[id][3]);
                    textX = 120;
                    textY = 210;
                    anchor = 17;
                    spriteIndex = itemInfo[id][2];
                    frame = 0;
                    iconX = 120;
                    iconY = 180;
                } else if (unlockPage == 3) {
                    String groupName = Resources.text(categoryTitles[group]);
                    label = new StringBuffer().append(groupName).append("\n").append(Resources.text(categoryEntries[group][id])).toString();
                    textX = 80;
                    textY = 110 + row * 30;
                    anchor = 20;
                    spriteIndex = 31;
                    frame = categoryFrames[group];
                    iconX = 50;
                    iconY = textY - 3;
                }
                fonts[0].setColor(0);
                fonts[0].setColor(0);
                // A trailing 'i' marks labels that get an extra icon
                if (label.charAt(label.length() - 1) == 'i') {
                    label = label.replace('i', ' ');
                    fonts[0].drawIcon(graphics, 85, textX + 27, textY, 0);
                }
                drawString(label, 0, textX, textY, anchor);
                setClip(0, 0, 240, 320);
                if (unlockPage == 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 98, 240, 154);
                    if (spriteIndex == 0) {
                        graphics.setColor(4826879);
                    } else if (spriteIndex == 1) {
                        graphics.setColor(12554847);
                    } else if (spriteIndex == 2) {
                        graphics.setColor(330078);
                    } else if (spriteIndex == 3) {
                        graphics.setColor(16372875);
                    } else if (spriteIndex == 4) {
                        graphics.setColor(8805768);
                    }
                    graphics.fillRect(0, 100, 240, 150);
                    graphics.setColor(12117238);
                    graphics.fillRect(0, 100, 240, 150);
                    graphics.drawImage(previewImage, 0, 100, 0);
                    stageSprites[spriteIndex].drawFrame(graphics, frame, iconX, iconY, 0);
                } else {
                    // Icons on pages 1 to 4 are clipped to the top 279 rows.
                    setClip(0, 0, 240, 279);
                    sprites[spriteIndex].drawFrame(graphics, frame, iconX, iconY, 0);
                }
                setClip(0, 0, 240, 320);
                row++;
            }
            entryCount++;
        }
        if (unlockScroll > 0) {
            sprites[38].drawFrame(graphics, 6, 120, 90, 2);
        }
        if (unlockScroll + 4 < entryCount) {
            sprites[38].drawFrame(graphics, 6, 120, 245, 0);
        }
        if (keys[15] < 0 || keys[18] < 0 || keys[6] < 0) {
            if (unlockPage == 4) {
                returnToMainMenu();
            } else {
                unlockPage++;
                unlockScroll = 0;
            }
        }
        if (keys[11] >= 0 && keys[3] >= 0) {
            if ((keys[12] < 0 || keys[9] < 0) && unlockScroll + 4 < entryCount) {
                unlockScroll++;
            }
        } else if (unlockScroll > 0) {
            unlockScroll--;
            return;
        }
    }
}
