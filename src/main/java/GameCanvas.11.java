import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] statMax;
    private static int[][] trackItemIds;
    private static int[][] itemInfo;
    private static int[] itemTextIds;
    private static int[][] worldInfo;
    static final int[][] carInfo;
    private static boolean buyConfirm;
    private static int buyChoice;
    static Graphics screenGraphics;
    static byte[] keyStates;
    private static int frameCount;
    private static long animTime;
    private static int screen;
    private static int previousScreen;
    private static boolean screenEntered;
    private static Sprite garageSprite;
    private static Sprite[] worldSprites;
    private static byte[][] worldImageData;
    private static Image worldImage;
    private static int[] menuSelection;
    private static boolean showTrackPreview;
    private static boolean[] menuDirty;
    private static int menuLevel;
    static byte[] currentChoice;
    static boolean active;
    static int[] counters;
    private static byte[][] carColors;
    private static int[][] colorPalettes;
    private static short[][] carStats;
    private static byte[][][] trackShapes;
    private static int[][][] trackGoals;
    private static int worldDelay;
    private static boolean useAltStat;
    private static byte[][] trackMedals;
    private static int[][] trackRecords;
    private static int money;
    private static int moneySpent;
    static int state;
    static Sprite[] sprites;
    private static Sprite[] fonts;
    static int areaX;
    static int areaY;
    static int areaWidth;
    static int areaHeight;
    static int totalCount;
    static short[][] pointsX;
    static short[][] pointsY;
    static int scrollTicks;
    private static boolean garageDirty;
    private static int listFirst;
    private static int listEnd;
    private static int slideOffset;
    private static int[] carUnlockLevels;
    private static byte[][] trackStates;
    private static byte[] carStates;

    private static void drawTrackSelect() {
        if (screenEntered) {
            // Coming back from screen 34 reselects row 4 instead of the top row.
            if (previousScreen == 34) {
                menuSelection[menuLevel] = 4;
            } else {
                menuSelection[menuLevel] = 0;
            }
        }
        int track = menuSelection[menuLevel];
        byte world = currentChoice[1];
        int rowY = 68;
        // bonusTrack is 1 for tracks 0, 4, 5 in worlds 0 and 2. It is 1 for tracks 0, 3, 4, 5 in
        // world 1 and for tracks 2, 4, 5 in world 3. It is 0 everywhere else, including every
        // track of world 4.
        int bonusTrack = (world != 0 && world != 2 || track != 0 && track != 4 && track != 5)
                && (world != 1 || track != 0 && track != 3 && track != 4 && track != 5) && (world != 3 || track != 2 && track != 4 && track != 5)
                ? 0 : 1;
        if (screenEntered || menuDirty[menuLevel]) {
            beginBufferedDraw();
            String title = GameUtil.getString(158);
            String softKey = GameUtil.getString(2);
            if (trackStates[world][track] != 0) {
                GameUtil.getString(1);
            }
            drawHeader(title, 0, 84, softKey, true, true);
            sprites[29].paint(screenGraphics, 0, 120, 41, 0);
            clipScreen(0, 0, 240, 320);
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
                int item = trackItemIds[world][row];
                if (trackStates[world][row] == 0) {
                    sprites[29].paint(screenGraphics, 2, rowY, 41, 0);
                } else {
                    int frame = itemInfo[item][1];
                    if (track == row) {
                        sprites[31].setFrame(0);
                    } else {
                        sprites[31].setFrame(1);
                    }
                    sprites[31].paint(screenGraphics, frame, rowY, 41, 0);
                }
                if (track == row) {
                    sprites[29].paint(screenGraphics, 1, rowY, 41, 0);
                }
                rowY += 34;
            }
            int item = trackItemIds[world][track];
            int nameId = trackStates[world][track] == 0 ? 211 : itemInfo[item][0];
            fonts[1].setFrame(0);
            drawStringId(nameId, 1, 120, 87, 17);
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
                if (trackRecords[world][track] == -1) {
                    if (bonusTrack != 0 && (world != 1 && world != 3 || track != 4)) {
                        fonts[0].setFrame(2);
                        drawText(GameUtil.getString(346), 0, 178, 170, 17);
                    }
                    byte[] text;
                    byte[] lines = wrapBytes(text = GameUtil.getTextBytes(itemTextIds[trackItemIds[world][track]]), 0, 237);
                    fonts[0].setFrame(0);
                    drawTextBytes(lines, 0, 120, 235, 3);
                } else {
                    fonts[1].setFrame(0);
                    if (bonusTrack != 0) {
                        drawStringId(nameId, 1, 5, 203, 20);
                    } else {
                        drawStringId(nameId, 1, 5, 199, 20);
                    }
                }
            }
            // On screen 34 the goal count, record and rotating preview are left out.
            if (trackStates[world][track] != 0 && screen != 34) {
                fonts[0].setFrame(0);
                drawLabel(new StringBuffer().append(trackGoals[world][track][3]).append(" ").append(GameUtil.getString(208)).toString(), 0, 178, 150, 17,
                        false);
                if (trackRecords[world][track] != -1) {
                    if (bonusTrack == 0) {
                        drawTextAt(GameUtil.getString(209), 0, 178, 225, 17);
                    }
                    String record = null;
                    // Goal type 0 shows a medal name (273 + medal), 1 and 6 show a count with a
                    // unit, and 2 to 5 show a time. Any other type leaves record null and draws
                    // nothing unless bonusTrack replaces it.
                    if (trackGoals[world][track][0] == 0) {
                        record = GameUtil.getString(273 + trackMedals[world][track]);
                    } else if (trackGoals[world][track][0] != 4 && trackGoals[world][track][0] != 3 && trackGoals[world][track][0] != 2 && trackGoals[world][track][0] != 5) {
                        if (trackGoals[world][track][0] == 1) {
                            record = new StringBuffer().append("").append(trackRecords[world][track]).append(" ").append(GameUtil.getString(276))
                                    .toString();
                        } else if (trackGoals[world][track][0] == 6) {
                            record = new StringBuffer().append("").append(trackRecords[world][track]).append(" ").append(GameUtil.getString(344))
                                    .toString();
                        }
                    } else {
                        record = formatTime((long) trackRecords[world][track], 11);
                    }
                    int recordY = 245;
                    int recordX = 178;
                    if (bonusTrack != 0) {
                        record = GameUtil.getString(345);
                        recordY -= 5;
                        recordX -= 29;
                    }
                    if (record != null) {
                        drawLabel(record, 0, recordX, recordY, 17, false);
                    }
                }
            } else {
                // The shown level is getUnlockLevel minus one.
                String levelText = new StringBuffer().append(GameUtil.getString(264)).append(" ").append(getUnlockLevel(world, track) - 1).toString();
                fonts[0].setFrame(0);
                fonts[0].setFrame(0);
                drawText(wrapText(levelText, 0, 110), 0, 118, 150, 17);
            }
            fonts[1].setFrame(0);
            drawStringId(worldInfo[world][1], 1, 120, 110, 17);
            menuDirty[menuLevel] = false;
            endBufferedDraw();
        }
        if (screen == 34) {
            beginBufferedDraw();
        } else {
            drawBufferedScreen();
        }
        int markerY = 68;
        for (int row = listFirst; row < listEnd; row++) {
            // Rows in state 1 blink their marker 5 of every 10 frames.
            if (trackStates[world][row] == 1 && frameCount % 10 < 5) {
                sprites[29].paint(screenGraphics, 6, markerY - 9, 59, 0);
            }
            markerY += 34;
        }
        if (trackStates[world][track] != 0 && screen != 34 && showTrackPreview) {
            // rotating outline of the track, projected in perspective
            int prevX = 0;
            int prevY = 0;
            byte[] shape = trackShapes[currentChoice[1]][menuSelection[menuLevel]];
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
        if (trackMedals[world][track] != -1 && bonusTrack == 0) {
            int stripWidth = sprites[40].getScrollWidth(0);
            int offset;
            // The scroll cycles over stripWidth + 20 ticks. The last 20 are held at offset 0 as a
            // pause before it repeats.
            if ((offset = scrollTicks % (stripWidth + 20)) >= stripWidth) {
                offset = 0;
            }
            sprites[40].setFrame(trackMedals[world][track]);
            sprites[40].paintScrolled(screenGraphics, 0, offset, 80, 245, 0);
        }
        if (menuSelection[menuLevel] != 0) {
            drawArrow(false, 34, 57, true);
        }
        if (menuSelection[menuLevel] != trackGoals[currentChoice[1]].length - 1) {
            drawArrow(true, 208, 57, true);
        }
        // Only tracks with a nonzero state can be entered. Setting the state to 2 afterwards stops
        // its blink marker.
        if (handleMenuInput(menuLevel, trackGoals[currentChoice[1]].length, 13, 14, false) && trackStates[currentChoice[1]][menuSelection[menuLevel]] != 0) {
            currentChoice[2] = (byte) menuSelection[menuLevel];
            advanceScreen(0);
            trackStates[currentChoice[1]][currentChoice[2]] = 2;
        }
        if (keyStates[19] < 0) {
            goBack();
        }
    }

    private static void drawGarage() {
        int carCount = carInfo.length;
        int car = menuSelection[menuLevel];
        int counter = 0;
        if (screenEntered || menuDirty[menuLevel] || garageDirty) {
            if (garageDirty) {
                garageDirty = false;
            }
            if (screenEntered) {
                // On entry the equipped car and its saved colour are preselected.
                menuSelection[menuLevel] = currentChoice[0];
                menuSelection[menuLevel + 1] = carColors[menuSelection[menuLevel]][0];
                slideOffset = 0;
                car = menuSelection[menuLevel];
            }
            // A locked car uses the frame one past its last palette. Owned or buyable cars use the
            // chosen colour.
            int colorIndex = colorPalettes[car].length;
            if (carStates[menuSelection[menuLevel]] != 0) {
                colorIndex = menuSelection[menuLevel + 1];
            }
            loadCarModel(car, colorIndex);
            beginBufferedDraw();
            garageSprite.paint(screenGraphics, 0, 120, 120, 0);
            screenGraphics.setColor(7893088);
            String title = GameUtil.getString(157);
            String softKey = GameUtil.getString(2);
            if (carStates[car] != 0) {
                GameUtil.getString(1);
            }
            drawHeader(title, -1, 120, softKey, true, true);
            short[] stats = carStats[menuSelection[menuLevel]];
            fonts[0].setFrame(0);
            if (carStates[car] == 0) {
                String levelText;
                String wrapped;
                drawText(wrapped = wrapText(levelText = new StringBuffer().append(GameUtil.getString(264)).append(" ").append(carUnlockLevels[car] - 1).toString(), 0, 110), 0,
                        110, 38, 17);
            } else {
                int labelY = 50;
                for (int stat = 0; stat < 4; stat++) {
                    StringBuffer buffer;
                    int labelId;
                    if (stat != 2) {
                        buffer = new StringBuffer();
                        labelId = Stats.labelIds[stat];
                    } else {
                        buffer = new StringBuffer();
                        // The third stat label switches on useAltStat.
                        labelId = useAltStat ? 204 : 205;
                    }
                    drawLabel(buffer.append(GameUtil.getString(labelId)).append(":").toString(), 0, 100, labelY, 24, false);
                    sprites[29].paint(screenGraphics, 5, 110, labelY, 0);
                    drawStatBar(stats[stat], statMax[stat], 110, labelY);
                    labelY += 15;
                }
            }
            sprites[39].paint(screenGraphics, carInfo[menuSelection[menuLevel]][4], 50, 200, 0);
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
                if (dot == currentChoice[0]) {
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
            menuDirty[menuLevel] = false;
            endBufferedDraw();
        }
        // Cleared before input each frame, so only a colour change made this frame triggers the
        // reload below.
        menuDirty[menuLevel + 1] = false;
        drawBufferedScreen();
        if (carStates[car] != 0) {
            if (carStates[menuSelection[menuLevel]] == 1 && !buyConfirm) {
                GameUtil.getString(24);
            } else {
                GameUtil.getString(1);
            }
        }
        GameUtil.getString(2);
        drawArrow(false, 34, 125, !buyConfirm);
        drawArrow(true, 208, 125, !buyConfirm);
        int modelX = 120 + slideOffset;
        int shownCar = menuSelection[menuLevel];
        int modelSprite = carInfo[shownCar][2];
        int colorIndex = colorPalettes[shownCar].length;
        if (carStates[shownCar] != 0) {
            colorIndex = menuSelection[menuLevel + 1];
        }
        sprites[modelSprite].setFrame(colorIndex);
        sprites[modelSprite].paint(screenGraphics, 0, modelX, 270, 0);
        fonts[1].setFrame(0);
        String carName;
        // A name ending in 'i' gets a marker drawn, and its 'i' characters are blanked before the
        // text is drawn.
        if ((carName = GameUtil.getString(carInfo[menuSelection[menuLevel]][3])).charAt(carName.length() - 1) == 'i') {
            carName = carName.replace('i', ' ');
            fonts[1].paintMarker(screenGraphics, 80, 151, 140, 0);
        }
        drawText(carName, 1, 120, 140, 17);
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
            if (carStates[menuSelection[menuLevel]] == 0) {
                fonts[1].setFrame(0);
                drawTextAt(GameUtil.getString(211), 1, 120, 230, 17);
            } else if (carStates[menuSelection[menuLevel]] == 1) {
                // State 1 is buyable: the prompt blinks 10 of every 15 frames above the price.
                if (frameCount % 15 < 10) {
                    fonts[0].setFrame(0);
                    drawStringId(293, 0, 120, 218, 17);
                }
                fonts[1].setFrame(1);
                drawTextAt(new StringBuffer().append(carInfo[menuSelection[menuLevel]][7]).append(" $").toString(), 1, 120, 240, 17);
            } else {
                int swatchY = 175;
                for (int color = 0; color < colorPalettes[menuSelection[menuLevel]].length; color++) {
                    if (color == menuSelection[menuLevel + 1]) {
                        screenGraphics.setColor(5560319);
                        screenGraphics.fillRect(213, swatchY - 2, 12, 12);
                    }
                    screenGraphics.setColor(colorPalettes[menuSelection[menuLevel]][color]);
                    screenGraphics.fillRect(215, swatchY, 8, 8);
                    swatchY += 24;
                }
            }
        }
        if (buyConfirm) {
            int selectedCar = menuSelection[menuLevel];
            int price = carInfo[selectedCar][7];
            String prompt = GameUtil.getString(28);
            int dialogType = 0;
            // Without enough money the dialog shows the shortfall text as dialog type 1.
            if (money < price) {
                prompt = wrapText(GameUtil.getString(33), 0, 236);
                dialogType = 1;
            }
            int choice;
            if ((choice = showDialog(prompt, dialogType, 110, 236, 125)) == 1) {
                try {
                    // The car is marked owned and the price is charged before saving. Progress is
                    // saved with both changes together.
                    carStates[selectedCar] = 2;
                    money -= price;
                    moneySpent += price;
                    saveProgress();
                    garageDirty = true;
                } catch (Exception e) {}
            }
            if (money >= price) {
                fonts[0].setFrame(3);
                drawLabel(formatMoney(price), 0, 120, 132, 17, false);
                return;
            }
        } else {
            // Confirming a buyable car opens the purchase dialog. Confirming an owned one equips
            // it with the shown colour and saves.
            if (handleMenuInput(menuLevel, carInfo.length, 13, 14, true) && carStates[menuSelection[menuLevel]] != 0) {
                if (carStates[menuSelection[menuLevel]] == 1) {
                    buyConfirm = true;
                    buyChoice = 1;
                } else {
                    currentChoice[0] = (byte) menuSelection[menuLevel];
                    carColors[menuSelection[menuLevel]][0] = (byte) menuSelection[menuLevel + 1];
                    saveProgress();
                    advanceScreen(0);
                }
            } else if (slideOffset == 0 && carStates[menuSelection[menuLevel]] == 2 && handleMenuInput(menuLevel + 1, colorPalettes[menuSelection[menuLevel]].length, 11, 12, true)) {
                carColors[menuSelection[menuLevel]][0] = (byte) menuSelection[menuLevel + 1];
                saveProgress();
            }
            // A car change starts the slide from 116 px and restores that car's saved colour.
            if (menuDirty[menuLevel]) {
                slideOffset = 116;
                menuSelection[menuLevel + 1] = carColors[menuSelection[menuLevel]][0];
            }
            // The model is dropped on any change. After a car change, the redraw at the top of the
            // next call loads it again.
            if (menuDirty[menuLevel] || menuDirty[menuLevel + 1]) {
                unloadCarModel(car);
                if (menuDirty[menuLevel + 1]) {
                    loadCarModel(car, menuSelection[menuLevel + 1]);
                }
            }
            if (keyStates[19] < 0) {
                unloadCarModel(car);
                goBack();
            }
        }
    }

    private static void drawWorldSelect() {
        if (screenEntered || menuDirty[menuLevel + 1]) {
            if (screenEntered) {
                // Marking the level dirty on entry resets worldDelay, so keys are ignored for the
                // first two frames.
                menuDirty[menuLevel] = true;
                if (previousScreen == 27) {
                    menuSelection[menuLevel] = currentChoice[1];
                } else {
                    menuSelection[menuLevel] = 0;
                }
                // Images decoded from bytes are immutable in MIDP. A locked world's picture is
                // copied into a mutable image so darkenImage can alter it.
                if (trackStates[menuSelection[menuLevel]][0] == 0) {
                    Image image;
                    Graphics graphics;
                    (graphics = (worldImage = Image.createImage((image = Image.createImage(worldImageData[menuSelection[menuLevel]], 0, worldImageData[menuSelection[menuLevel]].length))
                            .getWidth(), image.getHeight())).getGraphics()).drawImage(image, 0, 0, 0);
                    darkenImage(worldImage, 4096);
                } else {
                    worldImage = Image.createImage(worldImageData[menuSelection[menuLevel]], 0, worldImageData[menuSelection[menuLevel]].length);
                }
            }
            beginBufferedDraw();
            String title = GameUtil.getString(156);
            String softKey = GameUtil.getString(2);
            if (trackStates[menuSelection[menuLevel]][0] != 0) {
                GameUtil.getString(1);
            }
            drawHeader(title, 0, 36, softKey, false, true);
            fonts[1].setFrame(0);
            drawStringId(worldInfo[menuSelection[menuLevel]][1], 1, 120, 37, 17);
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 86, 240, 154);
            if (menuSelection[menuLevel] == 0) {
                screenGraphics.setColor(4826879);
            } else if (menuSelection[menuLevel] == 1) {
                screenGraphics.setColor(12554847);
            } else if (menuSelection[menuLevel] == 2) {
                screenGraphics.setColor(330078);
            } else if (menuSelection[menuLevel] == 3) {
                screenGraphics.setColor(16372875);
            } else if (menuSelection[menuLevel] == 4) {
                screenGraphics.setColor(8805768);
            }
            // A locked world is shown on grey whatever its own colour.
            if (trackStates[menuSelection[menuLevel]][0] == 0) {
                screenGraphics.setColor(12632256);
            }
            screenGraphics.fillRect(0, 88, 240, 150);
            if (trackStates[menuSelection[menuLevel]][0] == 0) {
                worldSprites[menuSelection[menuLevel]].setFrame(1);
                screenGraphics.setColor(14277081);
            } else {
                worldSprites[menuSelection[menuLevel]].setFrame(0);
                screenGraphics.setColor(12117238);
            }
            screenGraphics.fillRect(0, 88, 240, 150);
            screenGraphics.drawImage(worldImage, 0, 88, 0);
            worldSprites[menuSelection[menuLevel]].paint(screenGraphics, 0, 120, 131, 0);
            if (trackStates[menuSelection[menuLevel]][0] == 0) {
                screenGraphics.setColor(0);
                // A black box padded around frame 3 of sprites[29] sits behind the lock icon.
                screenGraphics.fillRect(223, 224, sprites[29].getFrameWidth(3) + 6, sprites[29].getFrameHeight(3) + 2);
                sprites[29].paint(screenGraphics, 3, 226, 225, 0);
                fonts[0].setFrame(0);
                fonts[0].setFrame(0);
                drawTextAt(new StringBuffer().append(GameUtil.getString(264)).append(" ").append(getUnlockLevel(menuSelection[menuLevel], 0) - 1).toString(), 0, 120, 250, 17);
            } else {
                int medalCount = 0;
                // Medals are counted over a fixed 6 tracks per world.
                for (int track = 0; track < 6; track++) {
                    if (trackMedals[menuSelection[menuLevel]][track] != -1) {
                        medalCount++;
                    }
                }
                fonts[0].setFrame(0);
                drawTextAt(new StringBuffer().append(medalCount).append("/").append(6).append(" ").append(GameUtil.getString(348)).toString(), 0, 120,
                        250, 17);
            }
            endBufferedDraw();
            menuDirty[menuLevel + 1] = false;
        }
        if (menuDirty[menuLevel]) {
            worldDelay = 0;
        }
        menuDirty[menuLevel] = false;
        drawBufferedScreen();
        drawArrow(false, 34, 41, true);
        drawArrow(true, 208, 41, true);
        // The delay stops at 20, so it never grows past the two-frame threshold by much.
        if (worldDelay < 20) {
            worldDelay++;
        }
        if (worldDelay >= 2) {
            // A world can be entered only if its first track is not locked.
            if (handleMenuInput(menuLevel, worldInfo.length, 13, 14, true) && trackStates[menuSelection[menuLevel]][0] != 0) {
                currentChoice[1] = (byte) menuSelection[menuLevel];
                advanceScreen(0);
            }
            // This runs after handleMenuInput, so the image is rebuilt for the newly selected
            // world. The old image is dropped before decoding so its memory can be reclaimed.
            if (keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0) {
                menuDirty[menuLevel + 1] = true;
                worldImage = null;
                if (trackStates[menuSelection[menuLevel]][0] == 0) {
                    Image image;
                    Graphics graphics;
                    (graphics = (worldImage = Image.createImage((image = Image.createImage(worldImageData[menuSelection[menuLevel]], 0, worldImageData[menuSelection[menuLevel]].length))
                            .getWidth(), image.getHeight())).getGraphics()).drawImage(image, 0, 0, 0);
                    darkenImage(worldImage, 4096);
                } else {
                    worldImage = Image.createImage(worldImageData[menuSelection[menuLevel]], 0, worldImageData[menuSelection[menuLevel]].length);
                }
                System.gc();
            }
        }
        if (keyStates[19] < 0) {
            goBack();
        }
        // Unlocked worlds blink the prompt 10 of every 15 frames.
        if (trackStates[menuSelection[menuLevel]][0] != 0 && frameCount % 15 < 10) {
            drawStringId(295, 0, 120, 188, 17);
        }
    }
}
