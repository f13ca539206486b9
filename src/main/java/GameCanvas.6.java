import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static Graphics screenGraphics;
    private static int frameCounter;
    private static int screenState;
    static boolean needsRedraw2;
    private static Graphics offscreenGraphics;
    private static Image offscreenImage;
    private static int extTextOffset;
    static byte[] controlState;
    static int gameMode;
    private static int[] finishCounters;
    static boolean paused;
    static int[] bestTimes;
    private static byte[][] saveMatrix;
    private static boolean metricUnits;
    static int coinCount;
    static int activePowerups;
    static int trackNumber;
    private static int hudTimer;
    private static int checkpoint;
    private static int soundFlag;
    static int dirtyFlags;
    private static int hintCounter;
    private static int hintLimit;
    private static int gripOffset;
    private static int gripScale;
    private static int cameraAngle;
    private static int cameraAnglePrev;
    private static Image progressBar;
    static Sprite[] sprites;
    private static byte[][] uiTiles;
    private static Image[][] uiTileImages;
    private static int[] uiTileOffsets;
    private static int[] uiTileLengths;
    private static int soundIndex;
    static int roundNumber;
    private static Sprite[] fonts;
    static Sprite hudSprite;
    private static Sprite controlSprite;
    private static int modeIcon;
    private static boolean braking;
    private static int loadStep;
    static int elapsedTicks;
    static int startTicks;
    static int pauseTicks;
    static int lastTicks;
    private static int[] gates;
    private static Image backdropImage;
    private static Sprite fencePart;
    private static int bgColorTop;
    private static Image[][] obstacleTrack;
    private static int footerColor;
    private static short[] rivalSteering;
    static int[] checkpointPositions;
    static int[] checkpointTimes;
    static byte[] checkpointFlags;
    static int levelData;
    private static byte[] obstacleTiming;
    private static short[][][] configData;
    static short[][] levelScalingTable;
    private static int[] tunnelDepths;
    private static int[][] tunnelDistance;
    private static byte[] tunnelX;
    static short[][] rivalPaths;
    static short[][] rivalPathTimes;
    static int[] rivalPositions;
    static int[] rivalSpeeds;
    static byte[] rivalKinds;
    static short[] ghostPositions;
    static short[] ghostSpeeds;
    static byte[] ghostFlags;
    private static int[] trackPointX;
    static int[] trackPointY;
    static int[] trackPointZ;
    static int[] trackCurves;
    static int[] trackHeights;
    static int[] trackWidths;
    static int[] trackFlags;
    private static int[] sceneryLeft;
    private static int[] sceneryRight;
    private static int[] sceneryOffsets;
    private static int[] sceneryKinds;
    private static short[] propKinds;
    private static Actor[][] propActors;
    private static short[] trafficKinds;
    private static Actor[][] trafficActors;
    private static int[] trafficPositions;
    private static int[] trafficLanes;
    private static int[] trafficSpeeds;
    private static int[] pickupPositions;
    private static short[] pickupKinds;
    private static short[] pickupLanes;
    private static int[] skylineX;
    private static int[] skylineY;
    private static int[] skylineColors;
    static Actor player;
    static Actor cursor;
    static Actor rival;
    static Actor pacer;
    static Actor marker;
    static Actor[] layerOrder;
    static int collectedItems;
    static int raceTime;
    private static String message;
    private static int eventDuration;
    static int noitroCount;
    static long eventTimer;
    private static int material;
    private static int attempts;
    static boolean hasTimer;
    private static int introTimer;
    static int itemCount;
    static int tickCounter;
    private static boolean showTargetTime;
    private static int savedSlot;
    private static int savedSlotValue;
    private static byte[] numberText;
    private static int numberTextStart;
    private static int numberTextEnd;
    private static int shakeDuration;
    private static int shakeTimer;
    private static int shakeMagnitude;
    private static int shakeFrequency;
    private static int shakeStep;
    private static int shakePriority;
    private static int viewX;
    private static int viewY;
    private static int touchX;
    private static int touchY;
    private static boolean dirty;

    private static void releaseResources2() {
        {
            int cellId;
            // The saved slot is restored before anything is released, while controlState and
            // saveMatrix are still intact.
            if ((cellId = getCellId(controlState[1], controlState[2])) == 21) {
                controlState[0] = (byte) savedSlot;
                saveMatrix[controlState[0]][0] = (byte) savedSlotValue;
            }
        }
        gates = null;
        progressBar = null;
        GameUtil.releaseMusic(0);
        GameUtil.releaseSounds(0);
        // The pack released depends on controlState[5], so that byte must still hold the value the
        // level was loaded with.
        GameUtil.releasePack(2 + controlState[5]);
        GameUtil.releasePack(6);
        GameUtil.releasePack(7);
        GameUtil.releasePack(8);
        trackPointX = null;
        trackPointY = null;
        trackPointZ = null;
        trackCurves = null;
        trackHeights = null;
        trackWidths = null;
        trackFlags = null;
        sceneryLeft = null;
        sceneryRight = null;
        sceneryOffsets = null;
        sceneryKinds = null;
        propKinds = null;
        trafficKinds = null;
        if (propActors != null) {
            // Rows are cleared as well as the outer reference, so any other holder of the outer
            // array no longer keeps the rows reachable.
            for (int index = 0; index < propActors.length; index++) {
                propActors[index] = null;
            }
            propActors = null;
        }
        if (trafficActors != null) {
            for (int index = 0; index < trafficActors.length; index++) {
                trafficActors[index] = null;
            }
            trafficActors = null;
        }
        trafficPositions = null;
        trafficLanes = null;
        trafficSpeeds = null;
        backdropImage = null;
        fencePart = null;
        checkpointPositions = null;
        checkpointTimes = null;
        checkpointFlags = null;
        pickupPositions = null;
        pickupKinds = null;
        pickupLanes = null;
        rivalPositions = null;
        rivalSpeeds = null;
        rivalSteering = null;
        if (rivalPaths != null) {
            for (int index = 0; index < rivalPaths.length; index++) {
                rivalPaths[index] = null;
            }
            rivalPaths = null;
        }
        if (rivalPathTimes != null) {
            for (int index = 0; index < rivalPathTimes.length; index++) {
                rivalPathTimes[index] = null;
            }
            rivalPathTimes = null;
        }
        rivalKinds = null;
        ghostPositions = null;
        ghostSpeeds = null;
        ghostFlags = null;
        if (obstacleTrack != null) {
            for (int index = 0; index < obstacleTrack.length; index++) {
                if (obstacleTrack[index] != null) {
                    for (int inner = 0; inner < obstacleTrack[index].length; inner++) {
                        obstacleTrack[index][inner] = null;
                    }
                }
                obstacleTrack[index] = null;
            }
            obstacleTrack = null;
        }
        obstacleTiming = null;
        levelScalingTable = null;
        if (configData != null) {
            for (int index = 0; index < configData.length; index++) {
                if (configData[index] != null) {
                    for (int inner = 0; inner < configData[index].length; inner++) {
                        configData[index][inner] = null;
                    }
                    configData[index] = null;
                }
            }
            configData = null;
        }
        skylineX = null;
        skylineY = null;
        skylineColors = null;
        Actor.vertexBuffer = null;
        Actor.normalBuffer = null;
        Actor.colorBuffer = null;
        Actor.depthBuffer = null;
        Actor.indexBuffer = null;
        hudSprite = null;
        controlSprite = null;
        if (player != null) {
            // Each actor is released before its reference is dropped.
            player.release();
            player = null;
        }
        if (marker != null) {
            marker.release();
            marker = null;
        }
        if (rival != null) {
            rival.release();
            rival = null;
        }
        if (cursor != null) {
            cursor.release();
            cursor = null;
        }
        if (pacer != null) {
            pacer.release();
            pacer = null;
        }
        if (layerOrder != null) {
            for (int index = 0; index < layerOrder.length; index++) {
                if (layerOrder[index] != null) {
                    layerOrder[index].release();
                    layerOrder[index] = null;
                }
            }
            layerOrder = null;
        }
        if (Actor.modelCache != null) {
            for (int index = 0; index < Actor.modelCache.length; index++) {
                Actor.modelCache[index] = null;
            }
            Actor.modelCache = null;
        }
        uiTileOffsets = null;
        uiTileLengths = null;
        if (uiTiles != null) {
            for (int index = 0; index < uiTiles.length; index++) {
                uiTiles[index] = null;
            }
            uiTiles = null;
        }
        if (uiTileImages != null) {
            for (int index = 0; index < uiTileImages.length; index++) {
                uiTileImages[index] = null;
            }
            uiTileImages = null;
        }
        Actor.textureCache = null;
        Actor.paletteCache = null;
        GameUtil.clearCache();
        // Assumes sprites has at least 41 entries.
        for (int index = 0; index < 41; index++) {
            sprites[index] = null;
        }
        tunnelDepths = null;
        tunnelX = null;
        tunnelDistance = null;
        Actor.collisionTable = null;
        clearRaceState();
        // The collection runs last, after every reference above has been dropped.
        System.gc();
    }

    private static boolean updateState() {
        // One loading step per call, with a collection before each, so the load is spread across
        // frames. Only step 17 returns true. Steps with no case just advance.
        System.gc();
        switch (loadStep) {
            case 1: {
                GameUtil.openResource("/3");
                GameUtil.loadTexts(0, extTextOffset);
                GameUtil.closeResource();
                break;
            }
            case 3:
                initScreen();
                if (offscreenImage == null) {
                    // The offscreen buffer is created on the first load only and kept afterwards.
                    offscreenGraphics = (offscreenImage = Image.createImage(240, 320)).getGraphics();
                }
                break;
            case 5:
                GameUtil.openResource("/4");
                break;
            case 9:
                GameUtil.openResource("/5");
                break;
            case 10:
                // The slot is cleared before reloading so the old font can be collected first.
                fonts[0] = null;
                loadFont(0, 0);
                break;
            case 12:
                fonts[1] = null;
                loadFont(1, 1);
                break;
            case 14:
                setLayer(29, true);
                break;
            case 15:
                setLayer(38, true);
                break;
            case 16:
                // Steps 10 to 15 read from the resource opened earlier, so it is closed only after
                // them.
                GameUtil.closeResource();
                break;
            case 17:
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    // a request replaces the running one only when none runs or its priority is not lower
    static void startShake(int duration, int magnitude, int frequency, int priority) {
        if (shakeTimer <= 0 || shakePriority <= priority) {
            shakeDuration = duration;
            shakeMagnitude = magnitude;
            shakeFrequency = frequency;
            shakePriority = priority;
            // Equal priority also replaces a running shake. A request whose duration is 0 or less
            // leaves the timer non-positive, so the next request always wins.
            shakeStep = 1;
            shakeTimer = duration;
        }
    }

    private static void resetView() {
        // Clearing the timer first stops a running shake from moving the origin again.
        shakeTimer = 0;
        setView(0, 0);
    }

    private static void setView(int x, int y) {
        // Graphics.translate is cumulative, so only the difference from the tracked view offset is
        // applied.
        screenGraphics.translate(x - viewX, y - viewY);
        viewX = x;
        viewY = y;
    }

    private static void resetClip() {
        // The play area between the 36-pixel top strip and the footer that starts at y 285 (36 +
        // 249).
        setClipRect(0, 36, 240, 249);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        // The view offset is subtracted so callers pass screen coordinates whatever translation is
        // active.
        screenGraphics.setClip(x - viewX, y - viewY, w, h);
    }

    private static void paintScreen() {
        try {
            // The origin is reset first so the HUD is drawn without shake offset and clip
            // rectangles are in screen coordinates.
            setView(0, 0);
            if (material < 3276 && controlState[4] == 0) {
                if (hintCounter < hintLimit) {
                    fonts[2].setColorIndex(0);
                    drawTextBlock(wrapText(GameUtil.getText(136), 2, 160), 2, 120, 70, 17);
                }
                int tempVal = 0;
            }
            if (attempts > 0) {
                hudSprite.drawFrame(screenGraphics, 15, 120, 160, 0);
            }
            if (hasTimer) {
                int barLeft = 0;
                int barTop = 0;
                int remaining = 14336 - introTimer;
                setClipRect(0, 0, 240, 320);
                int topHeight;
                int bottomHeight;
                // the bars grow during the last 2048 units of the timer
                if (remaining < 2048) {
                    // Heights scale linearly with remaining: at 1024 the top bar is 20 and the
                    // bottom bar is 17 (1024 * 35 / 2048 = 17.5, truncated).
                    topHeight = remaining * 40 / 2048;
                    bottomHeight = remaining * 35 / 2048;
                } else {
                    topHeight = 40;
                    bottomHeight = 35;
                }
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, topHeight);
                screenGraphics.fillRect(0, 320 - bottomHeight, 240, 320);
                screenGraphics.setColor(7704471);
                screenGraphics.fillRect(0, 320 - bottomHeight - 2, 240, 2);
                if (screenState != 44) {
                    fonts[2].setColorIndex(0);
                    // The caption moves down by as much as the bottom bar has shrunk, so it rides
                    // on the bar.
                    drawStringById(114, 2, 120, 303 + (35 - bottomHeight), 3);
                }
            } else if (braking) {
                setClipRect(0, 0, 240, 320);
                byte[] bannerText = GameUtil.getTextBytes(checkpoint);
                int anchor = 17;
                int textY = 289;
                byte[] shownText = bannerText;
                screenGraphics.setColor(0);
                fillClipped(0, 0, 240, 36);
                fillClipped(0, 285, 240, 35);
                if (shownText != null && screenState != 44) {
                    drawString(wrapText(shownText, 2, 230), 2, 120, 289, 17);
                }
                gripScale = 4096;
                gripOffset = 0;
            } else {
                // one group of HUD parts is refreshed per frame, all of them on a full redraw
                int phase = 1 << (frameCounter % 6);
                setClipRect(0, 0, 240, 320);
                if (needsRedraw2) {
                    gripScale = 4096;
                    gripOffset = 0;
                    phase |= 0x40;
                    screenGraphics.setColor(bgColorTop);
                    fillClipped(0, 0, 240, 36);
                    screenGraphics.setColor(footerColor);
                    fillClipped(0, 285, 240, 35);
                    if (gameMode == 0 || gameMode == 1 || gameMode == 7 || gameMode == 5) {
                        fonts[2].palette = 0;
                        fonts[2].drawFrame(screenGraphics, 146, 150, 10, 0);
                    }
                    if (gameMode != 3 && gameMode != 2 && gameMode != 6 && gameMode != 8) {
                        // 0x100f8 marks the gauge, 0x80, 0x40, 0x20, 0x10 and the lap (0x08).
                        // 0x138c8 swaps the 0x10 and 0x20 sections for the 0x800, 0x1000 and
                        // 0x2000 sections.
                        dirtyFlags |= 0x100f8;
                    } else {
                        dirtyFlags |= 0x138c8;
                    }
                    if (gameMode != 4 && gameMode != 3 && gameMode != 2 && gameMode != 6 && gameMode != 8) {
                        dirtyFlags |= 4;
                    }
                    if (hudTimer > 0 && gameMode != 3 && gameMode != 2 && gameMode != 6 && gameMode != 7 && gameMode != 8) {
                        dirtyFlags |= 1;
                    }
                    if ((dirtyFlags & 0x10) != 0 && gameMode != 7 && gameMode != 6 && gameMode != 8) {
                        fonts[2].palette = 0;
                        drawString("/", 2, 35, 1, 17);
                    }
                    fonts[2].palette = 0;
                    int labelX;
                    int countX;
                    // Modes 2, 3, 6, 7 and 8 drop the left-hand icon, so the label and count move
                    // to x 3 and 9. lapX below must stay in step with countX.
                    if (gameMode != 2 && gameMode != 3 && gameMode != 6 && gameMode != 8 && gameMode != 7) {
                        labelX = 80;
                        countX = 86;
                    } else {
                        labelX = 3;
                        countX = 9;
                    }
                    drawStringById(65, 2, labelX, 1, 20);
                    drawString(new StringBuffer().append("/").append(itemCount).toString(), 2, countX, 11, 20);
                }
                if (dirtyFlags != 0) {
                    screenGraphics.setColor(bgColorTop);
                    if ((phase & 0x42) != 0) {
                        if ((dirtyFlags & 2) != 0) {
                            fonts[2].palette = 0;
                            fonts[2].drawFrame(screenGraphics, 146, 150, 10, 0);
                            dirtyFlags &= ~2;
                        }
                        if ((dirtyFlags & 4) != 0) {
                            int fillWidth;
                            // Fill width out of 68 pixels, proportional to coinCount out of 250.
                            // At 125 coins it is 34. While the width is 0 the coloured copy is not
                            // drawn.
                            if ((fillWidth = coinCount * 68 / 250) > 0) {
                                // Clipping to the fill width draws only the left part of the same
                                // frame in palette 1 over the base frame.
                                setClipRect(150, 0, fillWidth, 36);
                                fonts[2].palette = 1;
                                fonts[2].drawFrame(screenGraphics, 146, 150, 10, 0);
                                setClipRect(0, 0, 240, 320);
                                fonts[2].palette = 0;
                            }
                            dirtyFlags &= ~4;
                        }
                    }
                    if ((dirtyFlags & 8) != 0 && (phase & 0x44) != 0) {
                        // The lap shown is clamped to 1..itemCount.
                        int lap = Math.min(Math.max(player.lap, 1), itemCount);
                        fonts[2].palette = 0;
                        int lapX = 86;
                        if (gameMode == 3 || gameMode == 2 || gameMode == 6 || gameMode == 7 || gameMode == 8) {
                            lapX = 9;
                        }
                        fillClipped(lapX - 7, 11, 7, 9);
                        // Anchor 24 is TOP|RIGHT. The lap number ends at the x where the
                        // left-anchored "/count" begins, so together they read lap/count. Only one
                        // digit's width (7 px) is cleared first.
                        drawString(new StringBuffer().append("").append(lap).toString(), 2, lapX, 11, 24);
                        dirtyFlags &= ~8;
                    }
                    if (gameMode != 3 && gameMode != 2 && gameMode != 6 && gameMode != 7 && gameMode != 8 && (dirtyFlags & 0x10) != 0 && (phase & 0x48) != 0) {
                        fillClipped(5, 0, 25, 23);
                        int iconIndex;
                        if (gameMode == 1) {
                            iconIndex = modeIcon;
                            fonts[2].palette = 0;
                        } else {
                            iconIndex = collectedItems + 1;
                            fonts[2].palette = 0;
                        }
                        fonts[2].drawFrame(screenGraphics, iconIndex + 147, 5, 0, 0);
                        dirtyFlags &= ~0x10;
                    }
                    if (gameMode != 3 && gameMode != 2 && gameMode != 6 && gameMode != 7 && gameMode != 8 && (dirtyFlags & 0x20) != 0 && (phase & 0x48) != 0) {
                        int unusedValue = 0;
                        int levelIndex;
                        if (gameMode == 1) {
                            levelIndex = finishCounters[0] - 1;
                        } else {
                            levelIndex = levelData;
                        }
                        fillClipped(37, 1, 12, 9);
                        fonts[2].palette = 0;
                        drawString(new StringBuffer().append("").append(levelIndex + 1).toString(), 2, 37, 1, 20);
                        dirtyFlags &= ~0x20;
                    }
                    if ((dirtyFlags & 0x40) != 0 && (phase & 0x50) != 0) {
                        fillClipped(178, 0, 52, 9);
                        fonts[2].palette = 1;
                        drawNumber(activePowerups, 150, 0, 2, 230, 0, 24);
                        dirtyFlags &= ~0x40;
                        fonts[2].palette = 0;
                    }
                    if ((dirtyFlags & 0x200) != 0) {
                        dirtyFlags &= ~0x200;
                    }
                    if ((dirtyFlags & 0x400) != 0) {
                        fillClipped(0, 22, 30, 14);
                        dirtyFlags &= ~0x400;
                    }
                    if ((phase & 0x41) != 0) {
                        if ((dirtyFlags & 0x80) != 0 || gameMode == 8) {
                            if (gameMode != 4 && gameMode != 5 && gameMode != 8) {
                                fillClipped(30, 22, 210, 14);
                            } else {
                                fillClipped(0, 22, 240, 14);
                            }
                            dirtyFlags &= ~0x80;
                        }
                        if ((dirtyFlags & 1) != 0 && gameMode != 8) {
                            if (checkpoint != -1) {
                                String text = GameUtil.getText(checkpoint);
                                fonts[2].measureText(text, 0, text.length());
                                int textWidth = Sprite.textWidth;
                                // The text is centred on x 120. Outside modes 4 and 5 it is kept
                                // right of x 30, the column that 0x400 clears separately.
                                int textX = 120 - (textWidth >> 1);
                                if (gameMode != 4 && gameMode != 5 && textX < 30) {
                                    textX = 30;
                                }
                                if (checkpoint == 130) {
                                    int value = soundFlag;
                                    if (!metricUnits) {
                                        // When metricUnits is false the value is scaled by
                                        // 1000/914, for example 457 becomes 500.
                                        value = value * 1000 / 914;
                                    }
                                    formatNumber(value, metricUnits ? 148 : 149, 0);
                                    fonts[2].measureText(new String(numberText, "UTF-8"), numberTextStart, numberTextEnd);
                                    // Shifting left by half the number's width centres the label
                                    // and number as one unit. The highlight range is reset to -1
                                    // afterwards so later strings are drawn unhighlighted.
                                    textX -= Sprite.textWidth >> 1;
                                    Sprite.highlightStart = numberTextStart;
                                    Sprite.highlightEnd = numberTextEnd;
                                    drawString(numberText, 2, textX + textWidth, 26, 20);
                                    Sprite.highlightStart = -1;
                                    Sprite.highlightEnd = -1;
                                }
                                drawStringById(checkpoint, 2, textX, 26, 20);
                                if (checkpoint != 130) {
                                    Math.min(soundIndex, 3);
                                }
                            }
                            dirtyFlags &= ~1;
                        }
                    }
                    if (player.state != -1) {
                        if ((dirtyFlags & 0x800) != 0) {
                            if (showTargetTime) {
                                fonts[2].setColorIndex(2);
                                drawString(GameUtil.getText(336), 2, 100, 3, 17);
                                drawString(formatTime((long) finishCounters[0], 11), 2, 100, 13, 17);
                            } else if (gameMode == 3) {
                                int place;
                                // Clamped to 2 because only three place rows exist, text ids
                                // 108..110.
                                if ((place = collectedItems) > 2) {
                                    place = 2;
                                }
                                fonts[2].setColorIndex(2);
                                drawStringById(place + 108, 2, 100, 3, 17);
                                drawString(formatTime((long) finishCounters[place + 0], 11), 2, 100, 13, 17);
                            } else if (gameMode == 6) {
                                int unusedValue = 0;
                                int place;
                                // finishCounters[1] and [2] act as descending count thresholds for
                                // places 0 and 1.
                                if (noitroCount >= finishCounters[1]) {
                                    place = 0;
                                } else if (noitroCount >= finishCounters[2]) {
                                    place = 1;
                                } else {
                                    place = 2;
                                }
                                screenGraphics.setColor(bgColorTop);
                                fillClipped(76, 0, 48, 22);
                                fonts[2].setColorIndex(2);
                                drawStringById(place + 108, 2, 100, 3, 17);
                                drawString(new StringBuffer().append("").append(finishCounters[place + 0]).toString(), 2, 100, 13, 17);
                            } else if (gameMode == 2) {
                                int place;
                                // Mode 2 counts places from one, and its thresholds are stored in
                                // reverse, hence 2 - place.
                                if ((place = collectedItems > 0 ? collectedItems - 1 : collectedItems) > 2) {
                                    place = 2;
                                }
                                fonts[2].setColorIndex(2);
                                drawStringById(place + 108, 2, 100, 3, 17);
                                drawString(formatTime((long) finishCounters[2 - place], 11), 2, 100, 13, 17);
                            }
                            dirtyFlags &= ~0x800;
                        }
                        if ((dirtyFlags & 0x1000) != 0) {
                            if (gameMode == 8) {
                                // The remaining time switches to colour 2 once it drops below a
                                // third of the limit. With a limit of 9000 and raceTime 7000, the
                                // remaining 2000 is below 3000.
                                if (finishCounters[0] - raceTime < finishCounters[0] / 3) {
                                    fonts[2].setColorIndex(2);
                                } else {
                                    fonts[2].setColorIndex(3);
                                }
                                drawStringById(89, 2, 120, 13, 17);
                                screenGraphics.setColor(bgColorTop);
                                screenGraphics.fillRect(0, 24, 240, 12);
                                drawString(formatTime((long) (finishCounters[0] - raceTime), 11), 2, 120, 26, 17);
                            } else {
                                fonts[2].setColorIndex(3);
                                if (gameMode == 3) {
                                    drawStringById(89, 2, 101, 26, 17);
                                    fonts[2].setColorIndex(2);
                                    drawStringById(111, 2, 235, 26, 24);
                                } else if (gameMode == 2) {
                                    drawStringById(90, 2, 101, 26, 17);
                                } else if (gameMode == 6) {
                                    screenGraphics.setColor(bgColorTop);
                                    fillClipped(0, 23, 240, 14);
                                    drawString(new StringBuffer().append(GameUtil.getText(331)).append(": ").append(noitroCount).toString(), 2, 101,
                                            26, 17);
                                }
                                fonts[2].setColorIndex(3);
                                if (gameMode != 6) {
                                    drawString(formatTime((long) raceTime, 11), 2, 101, 38, 17);
                                }
                            }
                        }
                        if ((dirtyFlags & 0x2000) != 0) {
                            if (gameMode == 3) {
                                if (eventTimer > 0L) {
                                    drawString(new StringBuffer().append("+").append(eventTimer).append(".0 S").toString(), 2, 235, 38,
                                            24);
                                } else {
                                    drawString("0.0 S", 2, 235, 38, 24);
                                }
                            } else if (gameMode == 2 && message != null && eventDuration > 0) {
                                // The message is shown for eventDuration more repaints that reach
                                // this branch, one fewer each time.
                                fonts[2].setColorIndex(1);
                                drawString(message, 2, 120, 120, 17);
                                eventDuration--;
                            }
                        }
                    }
                    screenGraphics.setColor(footerColor);
                    screenGraphics.drawLine(0, 284, 240, 284);
                    screenGraphics.drawLine(0, 285, 240, 285);
                    screenGraphics.drawLine(0, 286, 240, 286);
                    // Outside a full redraw, the clip is narrowed to the gauge area 110..240 x
                    // 288..320, so the rest of the footer is not repainted.
                    if ((dirtyFlags & 0x10000) != 0 && (phase & 0x60) != 0) {
                        if (!needsRedraw2) {
                            setClipRect(110, 288, 130, 32);
                        }
                        hudSprite.drawFrame(screenGraphics, 2, 215, 320, 0);
                        if (gameMode == 4) {
                            hudSprite.drawFrame(screenGraphics, 3, 215, 320, 0);
                        }
                        fonts[0].palette = 0;
                        drawStringById(metricUnits ? 67 : 68, 0, 188, 310, 17);
                        fonts[2].setColorIndex(0);
                        drawString(new StringBuffer().append("").append(Actor.currentGear).toString(), 2, 157, 307, 24);
                        drawNumber(scaleValue(player.speed), -1, 0, 0, 188, 299, 17);
                        // The angle recorded here is the one updateCamera blends from, so the
                        // needle eases from what was last shown rather than from the last computed
                        // value.
                        cameraAnglePrev = cameraAngle;
                        setClipRect(0, 0, 240, 320);
                        dirtyFlags &= ~0x10000;
                    }
                }
                final int width = 30;
                final int height = 30;
                final int y = 58;
                final int x = 5;
                // Inclusive hit box of 5..35 by 58..88. The pressed frame is never shown while
                // dirty is set.
                final boolean touched = (((x <= touchX && touchX <= x + width) && (y <= touchY && touchY <= y + height)) & (!dirty));
                if (touched) {
                    controlSprite.drawFrame(screenGraphics, 4, 18, 70, 0);
                } else {
                    controlSprite.drawFrame(screenGraphics, 3, 18, 70, 0);
                }
                drawControls();
                setClipRect(0, 0, 240, 320);
                // Once the bar is full, it blinks between the two palettes every 8 ticks during
                // states 50, 51, 52 and 54.
                if ((gameMode == 0 || gameMode == 1 || gameMode == 7 || gameMode == 5) && coinCount == 250) {
                    if (screenState == 50 || screenState == 51 || screenState == 52 || screenState == 54) {
                        if ((tickCounter >> 3 & 1) == 0) {
                            fonts[2].palette = 0;
                        } else {
                            fonts[2].palette = 1;
                        }
                    }
                    fonts[2].drawFrame(screenGraphics, 146, 150, 10, 0);
                }
                fonts[2].palette = 0;
            }
            // The results screen appears once the player's state is -1. Modes 4 and 8 and the
            // target-time view return before the three-row table.
            if (player.state == -1 && gameMode != 7) {
                fonts[2].setColorIndex(0);
                drawStringById(91, 2, 120, 2, 17);
                int rowY = 17;
                String string = "";
                if (gameMode == 4) {
                    fonts[2].setColorIndex(1);
                    return;
                }
                if (gameMode == 8) {
                    fonts[2].setColorIndex(1);
                    drawString(formatTime((long) finishCounters[0], 11), 2, 120, 13, 17);
                    return;
                }
                if (showTargetTime) {
                    fonts[2].setColorIndex(1);
                    drawString(GameUtil.getText(336), 2, 110, 17, 24);
                    drawString(formatTime((long) finishCounters[0], 11), 2, 130, 17, 20);
                    return;
                }
                for (int place = 0; place < 3; place++) {
                    fonts[2].setColorIndex(1);
                    drawStringById(place + 108, 2, 110, rowY, 24);
                    if (gameMode == 1) {
                        // Modes 1 and 2 store their three values in reverse place order, while
                        // modes 3 and 6 store them in forward order.
                        string = new StringBuffer().append("").append(finishCounters[2 - place]).append(" ").toString();
                    } else if (gameMode == 2) {
                        string = formatTime((long) finishCounters[2 - place], 11);
                    } else if (gameMode == 3) {
                        string = formatTime((long) finishCounters[place + 0], 11);
                    } else if (gameMode == 6) {
                        string = new StringBuffer().append("").append(finishCounters[place + 0]).toString();
                    }
                    drawString(string, 2, 130, rowY, 20);
                    rowY += 12;
                }
            }
        } catch (Throwable t) {
            // Every Throwable is handed to rethrow, including the checked exception that new
            // String(..., "UTF-8") declares.
            throw rethrow(t);
        }
    }

    private static void updateCamera(int dt) {
        cameraAngle = 1024;
        {
            // currentGear must be at least 1 and below gearSpeeds.length, since both the gear and
            // the one below it are read.
            int lowSpeed = player.gearSpeeds[Actor.currentGear - 1];
            int highSpeed = player.gearSpeeds[Actor.currentGear];
            int offset;
            // Position inside the current gear's speed band, scaled so that the band's bottom maps
            // to 0 and its top to 512, then clamped to 0..768. With gear speeds 100 and 200 at
            // speed 150, (50 << 9) / 100 = 256, giving an angle of 1280. The two gear speeds must
            // differ, or the integer division throws ArithmeticException.
            if ((offset = ((player.speed - lowSpeed) << 9) / (highSpeed - lowSpeed)) > 768)
                offset = 768;
            else if (offset < 0)
                offset = 0;
            cameraAngle += offset;
        }
        if (player.speed != player.lastSpeed) {
            int previous = cameraAnglePrev;
            int blend = Math.min(Math.max((dt * 5), 0), 4096);
            // The blend is 12-bit fixed point, with 4096 as the whole step: dt 400 gives 2000, so
            // the angle moves about half way from the angle last drawn toward the new target. Only
            // the low 11 bits of the target are used, and dt is clamped so that a large frame step
            // never overshoots.
            cameraAngle = previous + ((blend * ((cameraAngle & 2047) - previous)) >> 12);
            // Adds 0 or 16, switching every 16 ticks, so the needle jitters while the speed is
            // changing.
            cameraAngle += (tickCounter & 16);
        }
    }
}
