import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  private static int[] menuItemTextIds = { 25, 29, 33, 28, 26, 30, 31 };
  private static int[][] achievementIds;
  static Graphics screenGraphics;
  static byte[] keyStates;
  private static int currentScreen;
  static boolean needsRedraw;
  private static boolean justEntered;
  private static boolean resumed;
  private static boolean resetMenu;
  // [current, previous] menu selection
  private static int[] menuSelection;
  private static boolean menuFlag;
  private static boolean[] redrawFlags;
  static byte[] stageInfo;
  static int gameMode;
  private static boolean bonusMode;
  static boolean active;
  static int[] valueTable;
  private static byte[][][] goldGoals;
  private static boolean useAltLabel;
  private static boolean soundEnabled;
  private static int currentLevel;
  private static int completionPercent;
  private static byte[][] stageResults;
  private static int gold;
  private static int food;
  private static int currentLevelIndex;
  private static boolean levelChanged;
  static int bonus;
  static int counter;
  static int timer;
  static boolean visible;
  static Sprite[] sprites;
  private static int[] dataBuffer;
  private static Sprite[] fonts;
  static Sprite portraitSprite;
  private static int bgColorTop;
  static int tick;
  private static int footerColor;
  static byte[] dataBytes;
  static byte[] recordBytes;
  static int[] offsets;
  static int[] lengths;
  static int[] indices;
  static int[] counts;
  static int[] limits;
  static int[] values;
  static int ammo;
  private static boolean bonusActive;
  private static int[][] cooldowns;
  private static int levelUpNotice;
  private static int byCharSlot;
  private static int eventOthers;
  private static int byPage;
  private static int playSideArg;
  private static int numLinesPrinted;
  private static boolean fromLevelSelect;
  private static boolean introDone;
  private static boolean bonusFlag;
  private static int[][] dialogScripts;
  private static int[] levelThresholds;
  private static int[][] levelClearBonuses;
  private static int[][] levelClearGold;
  private static int[][] postings;
  private static int[][] bonusStageRewards;
  private static int[][] achievementScores;
  private static byte[][] achievementsUnlocked;
  private static byte[][] goldGoalsReached;
  private static int[][] events;
  private static int bestScore;
  private static int levelClearBonus;
  private static int[][] bandY;
  private static int heldKey;
  private static int pointerX;
  private static int pointerY;
  private static int releaseX;
  private static int releaseY;
  private static int dragX;
  private static int dragY;
  private static boolean touchReleased;
  private static int touchX;
  private static int touchY;

  private static void drawStartMenu() {
    // Setup state every tick for draw operations
    needsRedraw = true;
    if (needsRedraw) {
      if (justEntered || resumed || resetMenu) {
        menuSelection[1] = 0;
        menuSelection[0] = 0;
      }
      redrawFlags[0] = true;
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
      redrawFlags[0] = false;
    } else if (redrawFlags[0]) {
      // Render logic for when we are moving through the menu with up/down arrows
      screenGraphics.setColor(0);
      if (redrawFlags[1]) {
        screenGraphics.fillRect(120, 85 + menuSelection[0] * 25, 120, 25);
      }
      drawMenuItem(97 + menuSelection[0] * 25, menuSelection[0]);
      if (menuSelection[0] != menuSelection[1]) {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 97 + menuSelection[1] * 25 - 9, 240, 25);
        drawMenuItem(97 + menuSelection[1] * 25, menuSelection[1]);
      }
      redrawFlags[0] = false;
    }

    // Toggle items report whether their line needs a redraw
    if (menuSelection[0] == 2) {
      redrawFlags[0] = handleToggle(0);
    } else if (menuSelection[0] == 3) {
      redrawFlags[0] = handleToggle(1);
    }

    menuFlag = menuSelection[0] != 0;
    // Records the selection before handleKeys can move it, so the row just left can be repainted.
    menuSelection[1] = menuSelection[0];

    // Key handler
    if (handleKeys(0, menuItemTextIds.length, 11, 12, true)) {
      switch (menuSelection[0]) {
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
        redrawFlags[1] = true;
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

    if (keyStates[19] < 0) {
      setScreen(43);
    }
  }

  private static void drawMenuItem(int menuRenderOffset, int menuLoopIndex) {
    int k;
    if (menuSelection[0] == menuLoopIndex) {
      sprites[38].drawFrame(screenGraphics, 0, 5, menuRenderOffset - 1, 0);
      fonts[1].setPalette(2);
      sprites[38].drawFrame(screenGraphics, 8, 32, menuRenderOffset - 7, 0);
    } else {
      fonts[1].setPalette(0);
      sprites[38].drawFrame(screenGraphics, 9, 32, menuRenderOffset - 6, 0);
    }
    k = -1;
    if (menuLoopIndex == 2) {
      // Items 2 and 3 append a state word chosen by their flag; -1 means a plain label.
      k = soundEnabled ? 35 : 34;
    } else if (menuLoopIndex == 3) {
      k = useAltLabel ? 67 : 68;
    }
    if (k == -1) {
      drawStringById(menuItemTextIds[menuLoopIndex], 1, 120, menuRenderOffset, 3);
    } else {
      drawString(new StringBuffer().append(GameUtil.getString(menuItemTextIds[menuLoopIndex])).append(" ")
          .append(GameUtil.getString(k)).toString(), 1, 120, menuRenderOffset, 3);
    }
  }

  private static void applySoundSetting() {
    // Volume is all or nothing: 100 or 0.
    GameUtil.setVolume(
        0, soundEnabled ? 100 : 0);
  }

  // Reads a block of pixels and spreads its rows out to the wider total_width stride
  private static void shiftPixelRows(Image image, int scratchArray[], int offset, int total_width, int total_height,
      int shift, int step_width, int half_height) {
    // Reads half_height rows starting at row shift into scratchArray, packed at step_width pixels
    // per row. scratchArray must hold total_width * half_height ints.
    image.getRGB(scratchArray, 0, step_width, 0, shift, step_width, half_height);
    int imageWidth;
    int numRemainingBefore;
    // The gap is the extra width per row. When the widths match, as grayscaleImage passes them, it
    // is zero and the rows stay as read.
    if ((numRemainingBefore = (imageWidth = total_width - step_width) * half_height) == 0) {
      return;
    }
    // Rows move last to first, so each destination lies at or beyond source data not yet read. Row
    // r ends up at r * total_width; with step 4, total 6 and 3 rows, rows start at 0, 6 and 12.
    for (int scaledRow = half_height - 1; scaledRow >= 0; scaledRow--) {
      numRemainingBefore -= imageWidth;
      int rowStart = scaledRow * step_width;
      for (int count = 0; count < step_width; count++) {
        scratchArray[rowStart + numRemainingBefore + count] = scratchArray[rowStart + count];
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
      // A failure in drawBackground is ignored so the text box still draws.
      drawBackground();
    } catch (Exception ex) {
    }
    setClipRect(0, 0, 240, 320);
    // panelFlags carries the left slot's character flag in its low 16 bits and the right slot's in
    // its high 16 bits. A zero half leaves that slot empty.
    int bLower = panelFlags & 0xFFFF;
    int bUpper = panelFlags >> 16 & 0xFFFF;
    if (
    panelFlags != 0) {
      int slotWidth = 50;
      int slotHeight = 50;
      int slotX1 = 10;
      int slotY1 = 10;
      int slotX2 = 180;
      int slotY2 = 10;

      // Draw panel top left
      if (bLower != 0) {
        drawPanel(slotX1, slotY1, slotWidth, slotHeight);
        drawIcon(bLower, slotX1, slotY1, slotHeight, 0);
      }

      // Draw panel top right
      if (bUpper != 0) {
        drawPanel(slotX2, slotY2, slotWidth, slotHeight);
        drawIcon(bUpper, slotX2, slotY2, slotHeight, 1);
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
    double linesWidth = 200;
    fonts[0].setPalette(0);
    int[] lineBreaks = wrapLines(text, 0, (int) linesWidth);
    int lineHeight = fonts[0].metrics[2] + fonts[0].metrics[1];
    // At most 10 lines show per page; with 13 lines, the first call shows 10 and the next shows 3
    // and returns true.
    int linesToDisplay = (lineBreaks[0] - byPage < 10) ? lineBreaks[0] - byPage : 10;
    // Text is centred about y 150: 4 lines of height 12 start at 150 - 24 + 2 = 128.
    int textY = (int) (150 - linesToDisplay * lineHeight / 2) + 2;
    numLinesPrinted = linesToDisplay;
    // lineBreaks[0] is the line count, not an offset, so the first page starts at 0.
    int textToDisplayStart = (byPage == 0) ? 0 : lineBreaks[byPage];
    int textToDisplayEnd = lineBreaks[byPage + 1];
    String characterNameLeft = getCharacterName(bLower);
    String characterNameRight = getCharacterName(bUpper);

    if (
    characterNameLeft != "" && highlightChar == 1) {
      drawString(new StringBuffer().append(characterNameLeft).append(":").toString(), 0, 17, 87, 0x14);
    }
    int textY_8 = 87;
    if (characterNameRight != "" && highlightChar == 0) {
      drawString(new StringBuffer().append(characterNameRight).append(":").toString(), 0, 17, textY_8, 0x14);
    }

    // Draw the text for the whole panel, line by line
    int linesCount = linesToDisplay;
    for (int lineCount = 0; lineCount < linesCount; lineCount++) {
      drawString(text.substring(textToDisplayStart, textToDisplayEnd), 0, 120, textY, 0x11);
      textY += lineHeight;
      // The index reduces to byPage + lineCount + 1, so the next line starts where this one ended.
      textToDisplayStart = lineBreaks[byPage + (lineCount + linesCount - linesCount + 1)];
      textToDisplayEnd = lineBreaks[byPage + (lineCount + linesCount - linesCount + 2)];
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
  private static int[] wrapLines(String text, int unusedA, int letterSpace) {
    int lineCount = 1;
    String wrapped = wrapText(text, 0, letterSpace);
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

  private static void advanceDialog(int eventID, boolean eventEnd) {
    String videoTextString = "";
    int nextScreen = 42;
    if (eventEnd) {
      nextScreen = 49;
    }
    // drawTextBox advances byPage on every draw, so the previous call's advance is undone here and
    // the same page is redrawn each tick.
    byPage -= numLinesPrinted;
    bonusFlag = true;

    if (true) {
      int eventOffsetBegin = 0;
      if (!eventEnd) {
        // Script row layout: [0] is the base string id. [1] is the offset of the non-end lines and
        // the last slot for the end part. [2] is the last slot otherwise. Speaker flags start at
        // index 2 + offset.
        eventOffsetBegin = dialogScripts[eventID][1];
      }
      if (
      byCharSlot != 0 || !eventEnd) {
        if (
        fromLevelSelect) {
          if (
          dialogScripts[eventID][2 + eventOffsetBegin + byCharSlot] != 0) {
            // eventOthers packs two speaker flags: the high half is drawn in the right slot and
            // the low half in the left. playSideArg 0 highlights the right speaker and 1 the left.
            int toFrom = (eventOthers >> 16) & 0xFFFF;
            int toTo = eventOthers & 0xFFFF;
            if (dialogScripts[eventID][eventOffsetBegin + 2 + byCharSlot] != toTo &&
                dialogScripts[eventID][eventOffsetBegin + 2 + byCharSlot] != toFrom) {
              // A speaker not already shown goes into the high half while the low half is kept. If
              // the low half is empty, the shift empties the high half too, and the new speaker
              // takes the low half.
              if (toTo != 0) {
                eventOthers = (dialogScripts[eventID][eventOffsetBegin + 2 + byCharSlot] << 16) & 0xFFFF0000 | toTo;
                playSideArg = 0;
              } else {
                eventOthers = eventOthers << 16 & 0xFFFF0000 |
                    dialogScripts[eventID][eventOffsetBegin + 2 + byCharSlot] & 0xFFFF;
                playSideArg = 1;
              }
            } else if (
            toTo == dialogScripts[eventID][eventOffsetBegin + 2 + byCharSlot]) {
              playSideArg = 1;
            } else if (
            dialogScripts[eventID][eventOffsetBegin + 2 + byCharSlot] == toFrom) {
              playSideArg = 0;
            }
          } else {
            // A zero flag in the script means no speaker, so no portrait is drawn and both slots
            // clear.
            playSideArg = -1;
            eventOthers = 0;
          }
        }
      } else {
        playSideArg = -1;
        eventOthers = 0;
      }
      // Text id is the base plus offset plus slot; slot 3 with base 100 and offset 0 reads string
      // 103.
      videoTextString = GameUtil.getString(dialogScripts[eventID][0] + eventOffsetBegin + byCharSlot);
      fromLevelSelect = drawTextBox(eventOthers, playSideArg, 10, 80, 220, 140, videoTextString, true, false);
      GameUtil.getString(0x14f);
      bonusFlag = false;
    }

    if (
    keyStates[15] >= 0 && keyStates[6] >= 0 && keyStates[18] >= 0) {
      if (
      keyStates[19] < 0) {
        byPage = 0;
        numLinesPrinted = 0;
        bonusFlag = true;
        setScreen(nextScreen);
      }
      return;
    }
    // fromLevelSelect holds drawTextBox's "last page shown" result, so a key moves to the next
    // slot only once the text is finished.
    if (
    fromLevelSelect) {
      byCharSlot++;
      byPage = 0;
      numLinesPrinted = 0;
    }
    bonusFlag = true;
    int lastSlot = eventEnd ? dialogScripts[eventID][1] : dialogScripts[eventID][2];
    if (
    byCharSlot > lastSlot) {
      bonusFlag = true;
      setScreen(nextScreen);
    }
  }

  private static void showEndDialog(int nextScreen) {
    // Text is drawn only when the slot changes or the screen is entered, not every tick.
    if (bonusFlag || justEntered) {
      // Page clear for end dialogue
      setClipRect(0, 0, 240, 320);
      screenGraphics.setColor(0);
      fillClipped(0, 0, 240, 320);

      int textLineStart = 0;
      int textLineEnd = 0;
      String videoTextString = "";
      int runningTimer = byCharSlot;
      if (
      nextScreen == 48) {
        // End texts are consecutive strings from 320 for screen 48, otherwise from 312, one per
        // slot up to slot 10.
        runningTimer += 320;
      } else {
        runningTimer += 312;
      }
      videoTextString = GameUtil.getString(runningTimer);

      // Draw the text centred on the screen, with line breaks turned into spaces
      fonts[0].setPalette(0);
      int maxWidth = 232;
      int[] lineBreaks = wrapLines(videoTextString, 0, maxWidth);
      int h = fonts[0].metrics[2] + fonts[0].metrics[1];
      int lineTotal = lineBreaks[0];
      int textY = 145 - lineTotal * h / 2;
      textLineStart = 0;
      textLineEnd = lineBreaks[1];
      for (int i = 0; i < lineTotal; i++) {
        // Every line after the first starts at its break character, so breaks become spaces.
        drawString(videoTextString.substring(textLineStart, textLineEnd).replace('\n', ' '), 0, 120, textY, 17);
        textY += h;
        textLineStart = lineBreaks[i + 1];
        textLineEnd = lineBreaks[i + 2];
      }
      GameUtil.getString(nextScreen == 48 ? 335
          : 347);
      bonusFlag = false;
    }

    if (
    keyStates[15] >= 0 && keyStates[6] >= 0 && keyStates[18] >= 0) {
      if (
      keyStates[19] < 0) {
        setScreen(nextScreen);
        if (
        nextScreen == 48) {
          // Leaving for screen 48 resets speakers and slots, so the next dialog starts at slot 0
          // and picks its speaker at once.
          fromLevelSelect = true;
          introDone = true;
          eventOthers = 0;
          byCharSlot = 0;
          bonusFlag = true;
        }
      }
      return;
    }
    byCharSlot++;
    bonusFlag = true;
    if (
    byCharSlot > 10) {
      setScreen(nextScreen);
      if (
      nextScreen == 48) {
        fromLevelSelect = true;
        introDone = true;
        eventOthers = 0;
        byCharSlot = 0;
        bonusFlag = true;
      }
    }
  }

  private static void updateAchievements() {
    levelClearBonus = 0;
    int zone = getCellId(stageInfo[1], stageInfo[2]);
    // Rewards apply only when the cleared cell is the furthest level reached, and never to level
    // 24.
    if (bonusMode && zone == currentLevel && zone != 24) {
      if (
      gameMode == 5) {
        if (
        ammo == 0) {
          levelClearBonus = postings[stageInfo[1]][0];
        }
      } else if (
      gameMode == 4) {
        if (
        bonusActive) {
          levelClearBonus = bonusStageRewards[stageInfo[1]][0];
        }
      } else if (
      ammo < 3) {
        // Ordinary modes index their reward by ammo 0 to 2; 3 or more leaves the bonus at 0.
        levelClearBonus = levelClearBonuses[gameMode][ammo];
      }
      bestScore += levelClearBonus;
      if (currentLevel >= 23) {
        completionPercent++;
      }
      for (int x = 0; x < achievementsUnlocked.length; x++) {
        for (int z = 0; z < achievementsUnlocked[x].length; z++) {
          if (bestScore >= achievementScores[x][z] && achievementsUnlocked[x][z] == 0) {
            int cellValue = x * 6 + z + 1;
            int unlockState;
            // A cell unlocks only when the stage it depends on has a result
            if (cellValue % 6 == 0) {
              if (cellValue == 6 && stageResults[1][5] != -1 || cellValue == 0xc && stageResults[3][4] != -1
                  || cellValue == 0x12 && stageResults[0][5] != -1
                  || cellValue == 0x18 && stageResults[2][5] != -1) {
                unlockState = 1;
              } else {
                unlockState = -1;
              }
            } else {
              // Other cells need a result on the cell before them. Column 0 of a later row looks
              // back to column 4 of the row above, so cell (2,0) checks stageResults[1][4]. Cell
              // (0,0) checks itself.
              int row = (cellValue - 1) / 6;
              int column = (cellValue - 1) % 6;
              int prevRow = column == 0 && row > 0 ? row - 1 : row;
              int prevColumn = column > 0 ? column - 1 : row > 0 ? 4 : 0;
              if (stageResults[prevRow][prevColumn] != -1) {
                unlockState = 0;
              } else {
                unlockState = -1;
              }
            }
            if (unlockState > -1) {
              achievementsUnlocked[x][z] = 1;
              // The row goes in the high 16 bits and the achievement id in the low bits; the first
              // cell of a row also queues a row event.
              int id = (x << 16) + (achievementIds[x][z]);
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
      levelUpNotice = currentLevel << 16 | 1;
    }
    if (currentLevel == 24) {
      // Level 24 puts the index one past the last threshold. A level at or above every threshold
      // leaves the index unchanged.
      currentLevelIndex = levelThresholds.length;
      return;
    }
    for (int n = 0; n < levelThresholds.length; n++) {
      if (
      currentLevel < levelThresholds[n]) {
        currentLevelIndex = n;
        break;
      }
    }
  }

  /**
   * Level 7 gives 1 star, 10 gives 4, 1 gives 0, and above 20 gives 5.
   */
  private static int getStarCount(int currentLevel) {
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

  private static int getCellId(int cellX, int cellY) {
    // Cells form a 4-row, 6-column grid numbered from 1 in row order. The last column maps to the
    // special levels 22, 21, 23 and 24 for rows 0 to 3.
    int cellValue = cellX * 6 + cellY + 1;
    int bandX = -1;
    // The last cell of each row maps to one of the special levels 21-24
    if (
    cellValue % 6 == 0) {
      if (cellValue == 0x6) {
        bandX = 0x16;
      } else if (
      cellValue == 0xc) {
        bandX = 0x15;
      } else if (
      cellValue == 0x12) {
        bandX = 0x17;
      } else if (
      cellValue == 0x18) {
        bandX = 0x18;
      }
    }
    if (
    bandX != -1) {
      return bandX;
    }
    // The other cells number 1 to 20, five per row: (1,0) gives 7 - 1 = 6 and (3,4) gives 23 - 3 =
    // 20.
    return cellValue - cellX;
  }

  /**
   * Returns the highest special level unlocked if any. Otherwise it returns the ordinary level of
   * the last unlocked cell in row order, or 1 when none is unlocked.
   */
  private static int findCurrentLevel() {
    int cursor = 1;
    int sunEffect = 0;
    int bandX = -1;
    for (int i = 0; i < 4; i++) {
      for (int e = 0; e < 6; e++) {
        if (
        achievementsUnlocked[i][e] != 0) {
          cursor = i * 6 + e + 1 - i;
        }
        if (
        (i * 6 + e + 1) % 6 == 0 && achievementsUnlocked[i][e] != 0) {
          if (i * 6 + e + 1 == 6) {
            sunEffect = 0x16;
          } else if (
          i * 6 + e + 1 == 0xc) {
            sunEffect = 0x15;
          } else if (
          i * 6 + e + 1 == 0x12) {
            sunEffect = 0x17;
          } else if (
          i * 6 + e + 1 == 0x18) {
            sunEffect = 0x18;
          }
          if (
          sunEffect > 0 && sunEffect > bandX) {
            bandX = sunEffect;
          }
        }
      }
    }
    if (bandX != -1) {
      return bandX;
    }
    return cursor;
  }

  private static void updateProgress() {
    long averageLevelSharesGoldProgress = 0;
    if (bonusMode) {
      if (
      gameMode == 5) {
        if (
        ammo == 0) {
          bandY[0][1] = postings[stageInfo[1]][1];
        }
      } else if (
      gameMode == 4) {
        if (
        bonusActive) {
          bandY[0][1] = bonusStageRewards[stageInfo[1]][1];
        }
      } else if (
      ammo < 3) {
        bandY[0][1] = levelClearGold[gameMode][ammo];
      }

      bonus += bandY[0][1];
      averageLevelSharesGoldProgress = gold += bonus;
      // Progress is gold plus food, held in a long. Goals are stored in units of 10000 and row and
      // column 0 are skipped.
      averageLevelSharesGoldProgress += food;

      // Mark every gold goal that has now been reached for the first time
      for (int i = 1; i < goldGoalsReached.length; i++) {
        for (int p = 1; p < goldGoalsReached[i].length; p++) {
          if (averageLevelSharesGoldProgress >= goldGoals[i][p][0] * 10000 && goldGoalsReached[i][p] == 0) {
            goldGoalsReached[i][p] = 1;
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
    if (currentScreen == 42 || currentScreen == 12) {
      return;
    }
    // Clearing the release point stops an earlier tap from hitting a button during this press.
    releaseX = -1;
    releaseY = -1;
    pointerX = x;
    pointerY = y;
    dragX = x;
    dragY = y;
    touchReleased = false;
    TouchInput.onPress(x, y);
    touchX = x;
    touchY = y;
  }

  protected final void pointerReleased(int x, int y) {
    // Screens 42 and 12 ignore touch input
    if (currentScreen == 42 || currentScreen == 12) {
      return;
    }
    releaseX = x;
    releaseY = y;
    pointerX = -1;
    pointerY = -1;
    keyReleased(heldKey);
    // Sentinel for no key held.
    heldKey = -256;
    touchReleased = true;
    TouchInput.onRelease(x, y);
    // -1 puts the point outside any button, so isReleaseInside fails while nothing touches the
    // screen.
    touchX = -1;
    touchY = -1;
  }

  protected final void pointerDragged(int x, int y) {
    if (currentScreen == 42 || currentScreen == 12) {
      return;
    }
    if (currentScreen == 50) {
      pointerX = x;
      pointerY = y;
      dragX = x;
      dragY = y;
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
    boolean isInside = (buttonMinX <= pointerX && pointerX <= buttonMinX + buttonWidth && buttonMinY <= pointerY &&
        pointerY <= buttonMinY + buttonHeight);
    return isInside;
  }

  private static boolean isReleaseInside(int buttonMinX, int buttonMinY, int buttonWidth, int buttonHeight) {
    boolean isInside = (buttonMinX <= touchX && touchX <= buttonMinX + buttonWidth && buttonMinY <= touchY &&
        touchY <= buttonMinY + buttonHeight);
    return isInside;
  }

  private static void drawScoreLabels(int leftValue, int rightValue) {
    byte fontIndex = 1;
    int alignment = 0;
    fonts[fontIndex].alignment = alignment;

    // If either argument is negative => Skip both
    if (leftValue < 0 && rightValue < 0) {
      return;
    }

    // If only right
    else if (
    leftValue < 0) {
      if (isReleaseInside(180, 300, 60, 20)) {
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
      if (isReleaseInside(0, 300, 60, 20)) {
        sprites[38].drawFrame(screenGraphics, 5, 0 - 2, 320 + 2, 0);
      } else {
        sprites[38].drawFrame(screenGraphics, 5, 0, 320, 0);
      }
      drawString(GameUtil.getString(leftValue), 0, 25, 313, 3);
      return;
    }

    // Else Both
    else {
      if (isReleaseInside(180, 300, 60, 20)) {
        sprites[38].drawFrame(screenGraphics, 4, 240 + 2, 320 + 2, 0);
      } else {
        sprites[38].drawFrame(screenGraphics, 4, 240, 320, 0);
      }
      drawString(GameUtil.getString(rightValue), 0, 215, 313, 3);
      if (isReleaseInside(0, 300, 60, 20)) {
        sprites[38].drawFrame(screenGraphics, 5, 0 - 2, 320 + 2, 0);
      } else {
        sprites[38].drawFrame(screenGraphics, 5, 0, 320, 0);
      }
      drawString(GameUtil.getString(leftValue), 0, 25, 313, 3);
    }

  }

  private static void initRandomBonuses() {
    // 2 << 10 is 2048. cooldowns needs 5 rows of at least 2 entries.
    int m = 2 << 10;
    for (int i = 0; i < 5; i++) {

      cooldowns[i][0] = GameUtil.randomBetween(0, m);
      int m2 = 50;
      cooldowns[i][1] = GameUtil.randomBetween(0, m2);
    }
  }

  private static void grayscaleImage(Image image, int unusedParameter) {
    // Only a mutable image allows getGraphics.
    Graphics imageGraphics = image.getGraphics();
    // Works in bands of as many rows as dataBuffer holds. dataBuffer must fit one full row, or the
    // band height is 0 and the loop never advances.
    int iterates = dataBuffer.length / image.getWidth();
    int total_width = image.getWidth();
    int height = image.getHeight();
    int iteration = 0;
    for (int base = 0; base < height; base = iteration) {
      if ((iteration += iterates) > height) {
        iteration = height;
      }
      shiftPixelRows(image, dataBuffer, 0, total_width, 0, base, total_width, iteration - base);
      for (int j = 0; j < (iteration - base) * total_width; j += 1) {
        int componentSum = (dataBuffer[j] & 0xFF) + (dataBuffer[j] >> 8 & 0xFF) + (dataBuffer[j] >> 16 & 0xFF);
        int grayMean = componentSum / 3;
        grayMean = (grayMean << 12 >> 12);
        // Grey is the mean of red, green and blue: (30, 60, 90) gives 60, or 0x3C3C3C. The alpha
        // byte is dropped.
        int noAlphaGrayColor = (grayMean << 8) + (grayMean << 16) + (grayMean);
        dataBuffer[j] = noAlphaGrayColor;
      }
      imageGraphics.drawRGB(dataBuffer, 0, total_width, 0, base, total_width, iteration - base, false);
    }
  }

  /**
   * Input carries 12 fractional bits and is scaled by 3.6 or 2.237: 40960 gives 36 or 22. hour *
   * 2237 stays within int only up to 959984.
   */
  private static int scaleValue(int hour) {
    int h = 0;
    if (
    hour == 0) {
      h = 0;
    } else if (
    useAltLabel) {
      h = (hour * 36 / 10 >> 12);
    } else {
      h = (hour * 2237 / 1000 >> 12);
    }

    return h;
  }
}
