import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared by every screen method. Every key check here treats a negative
 * keyStates entry as a press.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] priceTable;
    static final int[][] charInfo;
    private static boolean attackPending;
    private static int confirmStep;
    static Graphics screenGraphics;
    static byte[] keyStates;
    private static int frameCounter;
    private static int screenId;
    private static int previousScreenId;
    static boolean needsRedraw2;
    private static boolean needsRedraw;
    private static Sprite backgroundSprite;
    private static byte[] dataBytes;
    private static int[] selectionIndex;
    private static boolean[] changed;
    private static int menuIndex;
    static byte[] buttons;
    static boolean sharedFlag;
    static int[] sharedTable;
    private static int[] itemIds;
    private static int[] slotIconFrames;
    private static byte[] tileCounts;
    private static int[][] itemTable;
    private static byte[][][] levelGoals;
    private static int[] paletteValues;
    private static int[] spriteCounters;
    private static byte[][] animTable;
    private static byte[] loadout;
    private static int[][] choices;
    private static short[][] layerPositions;
    private static boolean useAltLabel;
    private static int completionPercent;
    private static int[] pendingValues;
    private static byte[][] buildingSlots;
    private static int gold;
    private static int food;
    private static int levelIndex;
    static int sharedCount;
    static int sharedIndex;
    static int sharedLimit;
    static Sprite[] sprites;
    private static Sprite[] fonts;
    private static byte[] backgroundImage;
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
    private static int[] itemBadges;
    private static int chosenSlot;
    private static boolean pendingRefresh;
    private static int slideOffset;
    private static byte[] bonusTaken;
    private static byte[][] achievedFlags;

    private static boolean handleOption(int which) {
        if (changed[which] || needsRedraw2) {
            if (needsRedraw2) {
                selectionIndex[which] = 0;
            }
            needsRedraw2 = false;
            changed[which] = false;
            swapToBuffer();
            setClipRect(0, 0, 240, 320);
            drawOverlay(false, false);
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
            drawTextBlock(popup, 1, 120, 70, 3);
            int selected = 0;
            int response = -1;
            int optionCount = 2;
            try {
                GameUtil.getString(2);
            } catch (Exception e) {
            }
            restoreGraphics();
            setClipRect(0, 0, 240, 320);
            changed[which] = false;
        }
        drawBackground();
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
        if (keyStates[19] < 0) {
            selectionIndex[which] = 0;
            return true;
        } else if (!handleKeys(which, 2, 11, 12, true)) {
            return false;
        } else {
            return true;
        }
    }

    private static void drawTitle() {
        setClipRect(0, 0, 240, 320);
        screenGraphics.setColor(0);
        fillClipped(0, 0, 240, 320);
        fonts[0].drawMode = 0;
        if (backgroundImage != null) {
            drawByteTextBlock(backgroundImage, 0, 120, 125, 3);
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

    private static void loadBackground() {
        // Cleared first, so if loading throws, drawTitle skips the text block.
        backgroundImage = null;
        byte[] data = GameUtil.readText(GameUtil.loadResource(257, 264));
        backgroundImage = wrapTextBytes(data, 0, 170);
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
            drawString(formatNumber(gold), 1, 10, 280, 20);
        }
    }

    // Returns 0 while the dialog stays open, 2 when it is dismissed, otherwise the highlighted choice.
    private static int showDialog(String text, int mode, int top, int width, int height) {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect((240 - width) >> 1, top, width, height);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(((240 - width) >> 1) + 1, top + 1, width - 2, height - 2);
        fonts[0].setPalette(0);
        drawTextBlock(text, 0, 120, top + 10, 17);
        int y = top + (height - 30) + 5;
        int arrowY = y - 1;
        int hitY2 = 0;
        int hitY1 = 0;
        fonts[0].setPalette(0);
        if (mode == 0) {
            int y2 = y - 30;
            arrowY -= 30;
            hitY1 = y2 - 2;
            if (isPressInside(100, hitY1, 40, 30)) {
                sprites[38].drawFrame(screenGraphics, 4, 149, y2 + 14, 0);
            } else {
                sprites[38].drawFrame(screenGraphics, 4, 147, y2 + 15, 0);
            }
            drawStringById(36, 0, 120, y2, 17);
            int y3 = y2 + 30;
            hitY2 = y3 - 2;
            if (isPressInside(100, hitY2, 40, 30)) {
                sprites[38].drawFrame(screenGraphics, 4, 149, y3 + 14, 0);
            } else {
                sprites[38].drawFrame(screenGraphics, 4, 147, y3 + 15, 0);
            }
            drawStringById(35, 0, 120, y3, 17);
            // The arrow was moved up 30 onto the first row. confirmStep 1 leaves it there and
            // confirmStep 2 moves it down 30 onto the second row.
            arrowY += (confirmStep - 1) * 30;
        } else if (mode == 1) {
            int y4 = y - 10;
            arrowY -= 10;
            hitY2 = y4 - 2;
            hitY1 = hitY2;
            drawStringById(0, 0, 120, y4, 17);
        }
        sprites[38].drawFrame(screenGraphics, 7, 80, arrowY, 0);
        if (keyStates[19] < 0 || isReleaseInside(100, hitY2, 40, 30)) {
            attackPending = false;
            return 2;
        }
        // The dialog stays open (returns 0) only while none of keys 15, 18 and 6 is down and no
        // release lands on the first row's hit box. Any of those falls through to accept the
        // highlighted row.
        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0 && !isReleaseInside(100, hitY1, 40, 30)) {
            if (mode == 0 && (keyStates[11] < 0 || keyStates[3] < 0) || keyStates[12] < 0 || keyStates[9] < 0) {
                // && binds tighter than ||, so keys 11 and 3 flip the choice only in mode 0, while
                // keys 12 and 9 flip it in any mode. 3 - confirmStep swaps 1 and 2.
                confirmStep = 3 - confirmStep;
            }
            return 0;
        }
        attackPending = false;
        if (mode == 1) {
            return 2;
        }
        return confirmStep;
    }

    private static void drawCursor(boolean normal, int xx, int y, boolean arrows) {
        int frame = 0;
        if (normal) {
            frame = 0 + 0;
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
        sprites[38].drawFrame(screenGraphics, frame, xx, y, 0);
    }

    private static void runFirstMenu() {
        int manGo = 0 + buttons[0];
        if (needsRedraw) {
            selectionIndex[menuIndex] = 0;
        }
        if (needsRedraw || changed[menuIndex]) {
            swapToBuffer();
            if (needsRedraw) {
                // Badges start at -1 (none). Entry 0 is set to 0 when any bonusTaken entry from
                // index 1 on is 1. Entry 1 is set to 0 when any achievedFlags row has a state-1
                // item past index 0.
                for (int i = 0; i < itemBadges.length; i++) {
                    itemBadges[i] = -1;
                }
                int i2 = 1;
                while (true) {
                    if (i2 >= bonusTaken.length) {
                        break;
                    } else if (bonusTaken[i2] == 1) {
                        itemBadges[0] = 0;
                        break;
                    } else {
                        i2++;
                    }
                }
                int i3 = 0;
                while (true) {
                    if (i3 >= achievedFlags.length) {
                        break;
                    }
                    boolean found = false;
                    int j = 1;
                    while (true) {
                        if (j >= achievedFlags[i3].length) {
                            break;
                        } else if (achievedFlags[i3][j] == 1) {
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
                String m = GameUtil.getString(155) + "\n";
                String hint = GameUtil.getString(2);
                GameUtil.getString(1);
                drawPanel(m, 0, 75, hint, false, true);
                fonts[1].setPalette(2);
                int eIdx = charInfo[manGo][4];
                int animIdx = 0 + charInfo[manGo][2];
                sprites[animIdx].setPalette(animTable[manGo][0]);
                sprites[animIdx].drawFrame(screenGraphics, 0, 140, 270, 0);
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
            boolean[] changedFlags = changed;
            int index = menuIndex;
            changed[menuIndex] = false;
            changedFlags[index] = false;
            restoreGraphics();
        }
        drawBackground();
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
        if (handleKeys(menuIndex, GameData.menuEntries.length, 11, 12, true)) {
            advanceState(selectionIndex[menuIndex]);
        }
        if (keyStates[19] < 0) {
            popState();
        }
    }

    private static void showStats() {
        if (needsRedraw) {
            for (int i = 0; i < pendingValues.length; i++) {
                pendingValues[i] = 0;
            }
            // Building slot values 0, 1 and 2 are tallied into the first three counters, and
            // bonusTaken entries equal to 2 into the fourth. The fifth counter keeps its reset 0.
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
            for (int i3 = 0; i3 < bonusTaken.length; i3++) {
                if (bonusTaken[i3] == 2) {
                    pendingValues[3] = pendingValues[3] + 1;
                }
            }
            swapToBuffer();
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
            restoreGraphics();
        }
        drawBackground();
        if (keyStates[19] < 0) {
            popState();
        }
    }

    private static void runUnitShop() {
        int manGo = 0 + buttons[0];
        int y = 120;
        int length = tileCounts[chosenSlot];
        drawCarousel(chosenSlot);
        if (changed[menuIndex] || needsRedraw) {
            if (needsRedraw) {
                // The list opens on the item currently equipped in this slot.
                selectionIndex[menuIndex] = animTable[manGo][chosenSlot];
            }
            screenGraphics.setColor(16777215);
            int pad = 0;
            screenGraphics.fillRect(3, 110, 236, 97);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(4, 111, 234, 95);
            int y2 = y;
            if (chosenSlot == 0) {
                // Slot 0 lists colour swatches from choices[manGo] instead of named items. Rows
                // are 22 px apart in both lists.
                int slotCount = 0;
                for (int j = 0; j < choices[manGo].length; j++) {
                    if (j == selectionIndex[menuIndex]) {
                        screenGraphics.setColor(5560319);
                        screenGraphics.fillRect(36, y2 - 2, 184, 11);
                    }
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(38, y2, 180, 7);
                    screenGraphics.setColor(choices[manGo][j]);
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
                    if (achievedFlags[chosenSlot][j2] == 1) {
                        String info = null;
                        drawString(info = formatNumber(levelGoals[chosenSlot][j2][0] * 1000), 0, 203, y2, 24);
                    }
                    y2 += 22;
                }
            }
            restoreGraphics();
            changed[menuIndex] = false;
        }
        drawBackground();
        short[] barLengths = layerPositions[buttons[0]];
        computeStats(spriteCounters, loadout);
        computeStats(paletteValues, animTable[buttons[0]]);
        int barY = 50;
        for (int i3 = 0; i3 < 4; i3++) {
            fonts[0].setPalette(0);
            drawStatBar(scaleStat(barLengths[i3], i3 + 1, paletteValues), scaleStat(barLengths[i3], i3 + 1, spriteCounters), i3, 110, barY);
            barY += 15;
        }
        // While the purchase dialog is open, the method returns early, so the list cursor and key
        // handling below are skipped until the dialog closes.
        if (attackPending) {
            String text = "";
            int confirmMode = 1;
            int pieceIdx = selectionIndex[menuIndex];
            // Prices are stored in thousands: a stored 3 costs 3000 gold.
            int cost = levelGoals[chosenSlot][pieceIdx][0] * 1000;
            // Only a state-1 item can be bought. If gold is short, the dialog gets string 33 in
            // mode 1 (dismiss only), and mode 1 never returns 1.
            if (achievedFlags[chosenSlot][pieceIdx] == 1) {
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
                drawTextDefaultFont(formatNumber(cost), 0, 120, 119, 17, false);
            }
            if (result == 1) {
                try {
                    // State 2 marks the item as bought. pendingRefresh makes the carousel panel
                    // redraw with the new gold total.
                    achievedFlags[chosenSlot][pieceIdx] = 2;
                    gold -= cost;
                    food += cost;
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
                if (achievedFlags[chosenSlot][i4] == 0) {
                    sprites[29].drawFrame(screenGraphics, 3, 23, y3, 0);
                } else if (achievedFlags[chosenSlot][i4] == 1 && frameCounter % 10 < 5) {
                    sprites[29].drawFrame(screenGraphics, 6, 23, y3, 0);
                }
            }
        }
        // For a state-0 item, the bottom-left strip is repainted from the background image.
        if (achievedFlags[chosenSlot][selectionIndex[menuIndex]] == 0) {
            screenGraphics.setClip(0, 298, 120, 22);
            backgroundSprite.drawFrame(screenGraphics, 0, 120, 120, 0);
            screenGraphics.setClip(0, 0, 240, 320);
        }
        if (achievedFlags[chosenSlot][selectionIndex[menuIndex]] != 0) {
            if (achievedFlags[chosenSlot][selectionIndex[menuIndex]] == 1 && !attackPending) {
                GameUtil.getString(24);
            } else {
                GameUtil.getString(1);
            }
        }
        GameUtil.getString(2);
        if (handleKeys(menuIndex, chosenSlot == 0 ? choices[manGo].length : length, 11, 12, true)) {
            // Confirming a state-1 item outside slot 0 and row 0 opens the purchase dialog on its
            // first row. Otherwise any item not in state 0 is equipped and saved.
            if (chosenSlot == 0 || selectionIndex[menuIndex] <= 0 || achievedFlags[chosenSlot][selectionIndex[menuIndex]] != 1) {
                if (achievedFlags[chosenSlot][selectionIndex[menuIndex]] != 0) {
                    animTable[manGo][chosenSlot] = (byte) selectionIndex[menuIndex];
                    advanceState(0);
                    saveGame();
                }
            } else {
                attackPending = true;
                confirmStep = 1;
            }
        }
        // Moving the cursor previews the highlighted item in the loadout, which feeds the
        // comparison bars.
        if (keyStates[11] < 0 || keyStates[3] < 0 || keyStates[12] < 0 || keyStates[9] < 0) {
            loadout[chosenSlot] = (byte) selectionIndex[menuIndex];
        }
        if (keyStates[19] < 0) {
            // Back drops the preview selection and restores the equipped one.
            selectionIndex[menuIndex] = animTable[manGo][chosenSlot];
            popState();
        }
    }

    private static void runLoadoutScreen() {
        if (needsRedraw) {
            // Coming from screen 23 starts at slot 0. Otherwise the cursor returns to the last
            // chosen slot.
            if (previousScreenId == 23) {
                selectionIndex[menuIndex] = 0;
            } else {
                selectionIndex[menuIndex] = chosenSlot;
            }
            int character = 0 + buttons[0];
            // On entry, the preview loadout is reset from the saved choices for all 8 slots.
            for (int n = 0; n < 8; n++) {
                loadout[n] = animTable[character][n];
            }
        }
        int manGo = 0 + buttons[0];
        drawCarousel(selectionIndex[menuIndex]);
        drawCursor(false, 28, 140, true);
        drawCursor(true, 214, 140, true);
        if (handleKeys(menuIndex, slotIconFrames.length + 1, 13, 14, true)) {
            // The carousel has slotIconFrames.length + 1 entries. Picking the extra last one
            // resets chosenSlot to 0 and takes branch 1 instead of 0.
            if (selectionIndex[menuIndex] != slotIconFrames.length) {
                chosenSlot = selectionIndex[menuIndex];
                advanceState(0);
            } else {
                chosenSlot = 0;
                advanceState(1);
            }
        }
        if (keyStates[13] >= 0 && keyStates[5] >= 0) {
            if (keyStates[14] < 0 || keyStates[7] < 0) {
                // The slide starts one icon spacing (25) off and is eased by 10 per frame: 25, 15,
                // 5, 0.
                slideOffset = 25;
                if (selectionIndex[menuIndex] != slotIconFrames.length) {
                    int current = selectionIndex[menuIndex];
                    // Adding 8 before subtracting keeps the index non-negative. Both the slot
                    // being left and its neighbour get their saved choice back, which undoes
                    // unconfirmed previews.
                    int neighbour = (current + 8 - 1) % 8;
                    loadout[current] = animTable[manGo][current];
                    loadout[neighbour] = animTable[manGo][neighbour];
                }
            }
        } else {
            slideOffset = -25;
            if (selectionIndex[menuIndex] != slotIconFrames.length) {
                int current = selectionIndex[menuIndex];
                int neighbour = (current + 1) % 8;
                loadout[current] = animTable[manGo][current];
                loadout[neighbour] = animTable[manGo][neighbour];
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
        if (keyStates[19] < 0) {
            popState();
        }
    }

    private static void drawCarousel(int left) {
        int manGo = 0 + buttons[0];
        if (needsRedraw || pendingRefresh) {
            swapToBuffer();
            slideOffset = 0;
            String m = GameUtil.getString(154);
            String hint = GameUtil.getString(2);
            GameUtil.getString(1);
            drawPanel(m, 0, 110, hint, false, true);
            int eIdx = charInfo[manGo][4];
            sprites[39].drawFrame(screenGraphics, eIdx, 50, 230, 0);
            short[] barLengths = layerPositions[buttons[0]];
            computeStats(spriteCounters, loadout);
            computeStats(paletteValues, animTable[buttons[0]]);
            int barY = 50;
            for (int i = 0; i < 4; i++) {
                fonts[0].setPalette(0);
                drawTextDefaultFont(GameUtil.getString(i != 2 ? GameData.statLabels[i] : useAltLabel ? 204 : 205) + ":", 0, 100, barY, 24, false);
                sprites[29].drawFrame(screenGraphics, 4, 110, barY, 0);
                if (screenId == 30) {
                    drawStatBar(scaleStat(barLengths[i], i + 1, paletteValues), scaleStat(barLengths[i], i + 1, spriteCounters), i, 110, barY);
                }
                barY += 15;
            }
            restoreGraphics();
        }
        if ((changed[menuIndex] && screenId == 31) || needsRedraw) {
            swapToBuffer();
            int animIdx = 0 + charInfo[manGo][2];
            sprites[animIdx].setPalette(loadout[0]);
            sprites[animIdx].drawFrame(screenGraphics, 0, 130, 270, 0);
            restoreGraphics();
        }
        if (screenId == 31 && (changed[menuIndex] || needsRedraw)) {
            swapToBuffer();
        } else {
            drawBackground();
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
                    int ikon = slotIconFrames[idx];
                    // Only the icon at `left` is shown with palette 0, and only once the slide has
                    // settled at offset 0.
                    if (left != idx || slideOffset != 0) {
                        sprites[31].setPalette(1);
                    } else {
                        sprites[31].setPalette(0);
                    }
                    sprites[31].drawFrame(screenGraphics, ikon, x, 130, 0);
                    if (idx > 0) {
                        // Entry 0 is skipped. A flashing badge marks a slot holding any state-1
                        // item, but only on screen 30.
                        for (int j = 1; j < achievedFlags[idx].length; j++) {
                            if (achievedFlags[idx][j] == 1 && frameCounter % 10 < 5 && screenId == 30) {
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
                    drawTextDefaultFont(GameUtil.getString(itemTable[left][animTable[manGo][left]]), 0, 8, 160, 20, false);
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
     * Both amounts are scaled onto a 54 px track from x 110 to 164, so priceTable[statIndex] must
     * be non-zero. With max 100, amt1 50 and amt2 75, the span from 137 to 150 is coloured.
     * Amounts above the max run past 164.
     */
    private static void drawStatBar(int amt1, int amt2, int statIndex, int x, int y) {
        int x12;
        int x2;
        int maxLength = priceTable[statIndex];
        int color = 0;
        if (amt1 < amt2) {
            x12 = (54 * amt1) / maxLength;
            x2 = (54 * amt2) / maxLength;
            // A higher amt2 shows green (51200) and a lower one shows red (16711680). Stat index 2
            // swaps the two colours.
            color = statIndex == 2 ? 16711680 : 51200;
        } else {
            x12 = (54 * amt2) / maxLength;
            x2 = (54 * amt1) / maxLength;
            color = statIndex == 2 ? 51200 : 16711680;
        }
        int x1 = x12 + 110;
        int x22 = x2 + 110;
        for (int j = 1; j < 5; j++) {
            // Each row is shifted 4, 3, 2 and then 1 px right, which draws the bar as a slanted
            // strip over rows y+1 to y+4.
            int rem = 5 - j;
            // The light-grey remainder is drawn only while the larger amount ends short of the
            // track end.
            if (x22 < 164) {
                screenGraphics.setColor(15790320);
                screenGraphics.drawLine(x22 + rem, y + j, rem + 164, y + j);
            }
            if (x12 < x2) {
                screenGraphics.setColor(color);
                screenGraphics.drawLine(x1 + rem, y + j, x22 + rem, y + j);
            }
        }
    }

    /**
     * x2 is always 54, so the grey strip runs from the scaled amount to x 164. maxAmt must be
     * non-zero.
     */
    private static void drawFlatStatBar(int amt, int maxAmt, int statIndex, int y) {
        int x1 = (54 * amt) / maxAmt;
        int x2 = (54 * maxAmt) / maxAmt;
        int x12 = x1 + 110;
        int x22 = x2 + 110;
        for (int i = 1; i < 5; i++) {
            int rem = 5 - i;
            screenGraphics.setColor(15790320);
            screenGraphics.drawLine(x12 + rem, y + i, x22 + rem, y + i);
        }
    }
}
