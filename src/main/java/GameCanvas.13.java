import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that runs the game as a state machine over static fields. updateFrame
 * dispatches on state.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int[] optionLabels = {37, 45, 50, 147, 148};
    private static int[] dialogTitles = {25, 29, 33, 28, 26, 30, 31};
    private static int[] helpPages = {277, 278, 279, 280, 281, 282};
    private static int[][] eventIndex;
    private static int[][] eventTexts;
    static Graphics g;
    static byte[] keyStates;
    private static byte[] keyMap;
    private static int frameCounter;
    static int prevTime;
    private static long animTime;
    private static int state;
    private static int previousState;
    private static int targetState;
    private static int returnState;
    private static byte loadStep;
    static boolean firstFrame;
    private static boolean resumed;
    private static boolean enteredFresh;
    /**
     * Frame step in 4096 units per second, cut to a third during slow motion in a race.
     */
    private static int gameTime;
    private static Graphics bufferGraphics;
    private static Image buffer;
    private static int slot;
    private static int tick;
    private static Image splashImage;
    private static Sprite layer;
    private static Sprite layer2;
    private static byte[] textData;
    private static boolean textActive;
    private static int[] selection;
    private static boolean helpClosed;
    private static boolean showBack;
    private static boolean[] dirty;
    private static int[] resultValues;
    private static int menuIndex;
    private static int bestTime;
    static byte[] raceInfo;
    static int raceMode;
    private static int[] targets;
    private static boolean bonusMode;
    static boolean raceFinished;
    static int[] stats;
    private static String creditLine;
    private static String version;
    private static int lineStart;
    private static int creditId;
    private static int scrollPos;
    private static int scrollDelay;
    private static boolean menuLocked;
    private static int menuScroll;
    private static int[] itemWidths;
    private static byte itemCount;
    private static int[][][] eventParams;
    private static boolean metricUnits;
    private static boolean soundEnabled;
    private static int points;
    private static byte[][] bestMedals;
    private static int[][] records;
    private static int totalScore;
    static int hits;
    static int money;
    static int gauge;
    static int auxCounter;
    private static int bonusTimer;
    private static long resultTimer;
    static int eventFlags;
    private static int gaugeValue;
    private static int gaugeLag;
    private static int gaugeTrail;
    private static int engineRev;
    private static int popupTimer;
    static boolean snapshotRequested;
    private static int popupIndex;
    private static boolean snapshotReady;
    static Sprite[] sprites;
    private static int comboPoints;
    private static int comboDelay;
    private static int comboCount;
    static int respawnTimer;
    private static Sprite[] clayer;
    static Sprite hudSprite;
    private static int collected;
    private static int slowMotion;
    private static boolean slowActive;
    private static int progress;
    private static int loadTicks;
    static int cameraHeight;
    private static int cameraDistance;
    static int shakeAmount;
    private static int savedTopSpeed;
    static int cameraMode;
    static int cameraBlend;
    private static int cameraPitch;
    private static int topBarColor;
    static int originX;
    static int originY;
    private static int bottomBarColor;
    static byte modeFlag;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int viewDepth;
    static int[] trackX;
    static int[] trackY;
    static byte[] trackTypes;
    static int trackLength;
    static boolean trackLoaded;
    static int segmentCount;
    static int difficulty;
    static short[][] vertexX;
    static short[][] vertexY;
    static short[][] vertexZ;
    static int[] edgeLeft;
    static int[] edgeRight;
    static short[] segmentAngles;
    static short[] segmentFlags;
    static byte[] segmentTypes;
    static int[] propX;
    static int[] propY;
    static int[] propTypes;
    static int[] propFlags;
    private static int[] cameraDistances;
    private static int[] cameraHeights;
    private static int[] cameraPitches;
    static Actor player;
    static Actor rival;
    static int introTimer;
    static Actor ghost;
    static Actor partner;
    static int medal;
    static int raceTime;
    static int jumpScore;
    static long timeBonus;
    private static int introClock;
    private static int introStep;
    private static int gaugeFill;
    private static int countdown;
    static boolean crashActive;
    private static int crashTimer;
    private static int timeLimit;
    static int lapLimit;
    private static boolean targetHit;
    private static boolean debugKeys;
    static int frameTicks;
    private static boolean quickLoad;
    private static int scrollSpeed;
    private static boolean tutorialPending;
    /**
     * Holds a cell id in the high 16 bits and a flag in the low byte. Flag 1 marks an event dialog
     * still to be shown.
     */
    private static int pendingEvent;
    private static boolean tutorialShown;
    private static int dialogPage;
    private static int dialogLine;
    private static boolean dialogActive;
    private static boolean dialogIntro;
    private static boolean redraw;
    private static boolean hardMode;
    private static int[][] dialogs;
    static final int[] comboThresholds;
    private static boolean inputAvailable;
    private static int[] trophyEvents;
    private static byte[][] eventStates;
    private static byte[] trophies;
    private static int lastKey;
    private static int cursorY;

    // Runs one frame of the screen selected by state.
    private static void updateFrame() {
        int spareX = 0;
        int spareY = 0;
        int spareWidth = 0;
        int spareHeight = 0;
        int spareAnchor = 0;
        // A resumed frame uses a fixed step of 273, about 67 ms, instead of the measured time, so
        // the time spent suspended is not applied as one step.
        if (resumed) {
            gameTime = 273;
        } else {
            // gameTime is the frame step in 4096 units per second. For example, a prevTime of 50
            // ms gives (50 << 12) / 1000 = 204.
            gameTime = (prevTime << 12) / 1000;
        }
        // States from 50 up are in-race screens. A resume or key 18 opens pause screen 44, and
        // returnState keeps the state to come back to. Bonus mode is excluded. The early return
        // skips this frame's race update and the frameTicks count.
        if (state >= 50 && (resumed || keyStates[18] < 0) && !bonusMode) {
            GameUtil.clearSlot(0);
            GameUtil.playSfx(8, 0, 1);
            returnState = state;
            setScreen(44);
            clearKeys();
            return;
        }
        switch (state) {
        case 0:
            // The boot sequence spreads over frames: clear and prepare, then save, then wait for
            // slot 0 to go idle before leaving.
            if (loadStep == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (GameUtil.flags[0] < 8) {
                    GameUtil.prepare();
                }
                loadStep++;
                break;
            }
            if (loadStep == 1) {
                saveGame();
                loadStep++;
                break;
            }
            if (loadStep == 2) {
                if (!GameUtil.isBusy(0)) {
                    loadStep++;
                }
                break;
            }
            setScreen(-1);
            break;
        case 1:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // One task runs per frame, and loadStep advances after each. Step 3 hands over to the
            // splash.
            if (loadStep == 1) {
                loadData();
            } else if (loadStep == 2) {
                InputHandler.init(GloftNSR2.instance, GloftNSR2.display, 240, 320);
                inputAvailable = InputHandler.isLoaded();
                System.gc();
            } else if (loadStep == 3) {
                GameUtil.loadResource("/4");
                splashImage = GameUtil.loadImage(0);
                GameUtil.release();
                tick = 0;
                setScreen(2);
            }
            loadStep++;
            break;
        case 2:
            setClipRect(0, 0, 240, 320);
            g.setColor(16777215);
            fillClipped(0, 0, 240, 320);
            // The subtraction binds before the shift, so this centres the image at (240 - width) /
            // 2. Anchor 20 is TOP | LEFT.
            g.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 20);
            // One loading task runs per frame so the splash is redrawn between tasks. Steps 11 to
            // 15 only let time pass.
            switch (progress) {
                case 1:
                    loadBackground();
                    break;
                case 2:
                    GameUtil.loadResource("/1");
                    break;
                case 3:
                    GameUtil.showMenu(0, -1, -1);
                    break;
                case 4:
                    initTables();
                    GameUtil.release();
                    break;
                case 5:
                    GameUtil.loadResource("/3");
                    break;
                case 6:
                    GameUtil.setMode(1);
                    GameUtil.release();
                    break;
                case 7:
                    bufferGraphics = (buffer = Image.createImage(240, 320)).getGraphics();
                    break;
                case 8:
                    GameUtil.loadResource("/5");
                    break;
                case 9:
                    loadLayer(0, 0);
                    clayer[0].setAnchor(0, 0, -1, -1);
                    clayer[0].play();
                    break;
                case 10:
                    loadLayer(1, 1);
                    clayer[1].setAnchor(2, 0, -1, -1);
                    clayer[1].setAnchor(0, 0, -1, -1);
                    clayer[1].play();
                    break;
                default:
                    break;
            }
            tick += gameTime;
            if (progress <= 15) {
                progress++;
                break;
            }
            // Once progress passes 15, the splash stays until tick exceeds 12288, which is 3
            // seconds of game time.
            if (tick > 12288) {
                slot = 0;
                textData = GameUtil.readBytes(2 + slot);
                switchScreen(12, 14);
                splashImage = null;
            }
            break;
        case 4:
            if (InputHandler.isReady()) {
                textActive = false;
                saveGame();
                (keyMap = new byte[20])[0] = 0;
                keyMap[11] = 21;
                keyMap[12] = 32;
                keyMap[13] = 23;
                keyMap[14] = 24;
                keyMap[15] = 25;
                keyMap[3] = 21;
                keyMap[5] = 23;
                keyMap[6] = 25;
                keyMap[7] = 24;
                keyMap[9] = 32;
                keyMap[16] = 0;
                keyMap[18] = 25;
                keyMap[19] = 26;
                String text = GameUtil.getString(153);
                releaseResources();
                InputHandler.showText(text, 0);
                setScreen(6);
            }
            break;
        case 6:
        case 8: {
            byte key = 0;
            // There is no break, so when several keys are down the highest index wins.
            for (int index = 0; index != keyMap.length; index++) {
                if (keyStates[index] < 0) {
                    key = keyMap[index];
                }
            }
            InputHandler.draw(g);
            boolean done;
            if (done = InputHandler.handleKey(key)) {
                // keyMap is dropped once input is done; state 4 builds it again.
                keyMap = null;
                switchScreen(12, 16);
            }
            break;
        }
        case 7:
            InputHandler.refresh();
            setScreen(8);
            break;
        case 12:
            // On resume, loading starts over from step 0 with the layer released, so the layer is
            // rebuilt.
            if (resumed) {
                loadTicks = 0;
                GameUtil.release();
                releaseResources();
                layer = null;
                System.gc();
                loadStep = 0;
            }
            // Step 0 goes to step 1 to build a missing layer, or straight to step 2 when the layer
            // exists.
            if (loadStep == 0) {
                if (layer == null) {
                    loadStep = 1;
                    break;
                }
                drawTitle();
                loadStep = 2;
                break;
            }
            if (loadStep == 1) {
                if (layer == null) {
                    GameUtil.loadResource("/4");
                    (layer = createLayer(17, false, 0, -1)).setAnchor(0, 0, -1, -1);
                    layer.play();
                    prepareBuffer();
                    if (targetState == 14) {
                        layer2 = createLayer(18, false, 0, -1);
                    }
                    if (g != null) {
                        drawOverlay(false, false);
                    }
                    restoreGraphics();
                    GameUtil.release();
                    System.gc();
                }
                drawTitle();
                loadTicks = 0;
                loadStep++;
                break;
            }
            if (loadStep == 2) {
                if (firstFrame) {
                    System.gc();
                    progress = 0;
                    loadTicks = 0;
                    firstFrame = false;
                }
                if (quickLoad) {
                    drawProgress(120, 300, progress, 17);
                } else {
                    drawProgress(120, 300, progress, 39);
                }
                if (quickLoad) {
                    if (finishLoading()) {
                        clearKeys();
                        returnToScreen();
                    }
                    break;
                }
                if (runLoadStep()) {
                    // Before going to the career end screen, results are stored, achievements
                    // updated and the game saved while loading is still shown.
                    if (targetState == 36) {
                        storeResults();
                        updateAchievements();
                        saveGame();
                        GameUtil.playSfx(bonusMode ? 1 : 7, 0, 1);
                    } else if (targetState != 14 && targetState != 18) {
                        GameUtil.playSfx(0, 0, 1);
                    }
                    if (targetState != 14) {
                        showBack = true;
                    }
                    clearKeys();
                    returnToScreen();
                }
            }
            break;
        // The layer is dropped every frame. Once slot 0 is idle, resources are released and the
        // previous screen returns.
        case 13:
            layer = null;
            drawTitle();
            if (loadStep == 1) {
                releaseResources();
                returnToScreen();
                break;
            }
            if (!GameUtil.isBusy(0)) {
                loadStep++;
            }
            break;
        case 14: {
            if (enteredFresh || resumed) {
                selection[0] = 0;
            }
            if (redraw || resumed) {
                prepareBuffer();
                drawOverlay(false, false);
                for (int row = 0; row < 2; row++) {
                    sprites[38].draw(g, 9, 32, 167 + row * 25 - 6, 0);
                }
                restoreGraphics();
                redraw = false;
            }
            drawBackground();
            clayer[0].offsetY = 0;
            measureUtf8Text(wrapTextBytes(GameUtil.readBytes(34), 0, 240), 0, 120, 130, 3);
            for (int row = 0; row < 2; row++) {
                int rowY = 167 + row * 25;
                if (row == selection[0]) {
                    sprites[38].draw(g, 8, 32, rowY - 7, 0);
                    clayer[1].setPalette(2);
                } else {
                    clayer[1].setPalette(0);
                }
                drawStringById(row + 35, 1, 120, rowY, 3);
            }
            drawCursor(true, 7, 167 + selection[0] * 25 - 1, false);
            if (handleKeys(0, 2, 11, 12, true)) {
                // Row 1 turns sound on.
                soundEnabled = selection[0] == 1;
                applyVolume();
                showBack = true;
                switchScreen(12, 15);
                quickLoad = false;
                redraw = true;
            }
            break;
        }
        case 15:
            if (firstFrame) {
                firstFrame = false;
            }
            if (redraw || resumed) {
                prepareBuffer();
                setClipRect(0, 0, 240, 320);
                if (layer2 != null) {
                    layer2.draw(g, 0, 120, 120, 0);
                    layer2 = null;
                }
                restoreGraphics();
                redraw = false;
            }
            setClipRect(0, 0, 240, 320);
            drawBackground();
            // The prompt is visible during the first half of every 512-unit cycle of animTime.
            if ((animTime & 0x1ffL) <= 255L) {
                clayer[1].offsetY = 0;
                measureUtf8Text(wrapTextBytes(GameUtil.readBytes(26), 1, 230), 1, 120, 270, 33);
            }
            if (anyKeyHeld()) {
                setScreen(16);
            }
            break;
        case 16:
            updateMenu();
            break;
        case 17:
            if (handleOption(1)) {
                advanceState(selection[1]);
            }
            break;
        case 18: {
            int rowY = 94;
            if (enteredFresh) {
                selection[1] = 0;
                if (GameUtil.flags[0] == 0) {
                    GameUtil.clearSlot(0);
                    GameUtil.startSlot(0);
                }
                itemCount = (byte) optionLabels.length;
                prepareBuffer();
                setClipRect(0, 0, 240, 320);
                drawOverlay(false, false);
                for (int item = 0; item < itemCount; item++) {
                    // Item 2 gets no row while tutorialPending is set; the remaining rows stay 25
                    // pixels apart.
                    if (!tutorialPending || item != 2) {
                        sprites[38].draw(g, 9, 32, rowY - 6, 0);
                        rowY += 25;
                    }
                }
                g.setColor(0);
                clayer[1].offsetY = 0;
                drawStringById(146, 1, 120, 71, 3);
                GameUtil.getString(2);
                restoreGraphics();
                firstFrame = false;
                dirty[1] = true;
            }
            drawBackground();
            int labelY = 94;
            for (int item = 0; item < itemCount; item++) {
                if (!tutorialPending || item != 2) {
                    if (selection[1] == item) {
                        clayer[1].setPalette(2);
                        sprites[38].draw(g, 8, 32, labelY - 7, 0);
                    } else {
                        clayer[1].setPalette(0);
                    }
                    itemWidths[item] = Sprite.lastWidth + clayer[1].metrics[3];
                    if (item > 1) {
                        drawStringById(optionLabels[item], 1, 120, labelY, 3);
                    }
                    labelY += 25;
                }
            }
            int valueY = 94;
            for (int item = 0; item < itemCount; item++) {
                if (!tutorialPending || item != 2) {
                    if (selection[1] == item) {
                        clayer[1].setPalette(2);
                    } else {
                        clayer[1].setPalette(0);
                        clayer[0].setPalette(0);
                    }
                    int valueId = -1;
                    String label = "";
                    int unusedValue = 0;
                    if (item == 0) {
                        valueId = soundEnabled ? 38 : 39;
                        label = new StringBuffer().append(GameUtil.getString(optionLabels[item])).append(" ").append(GameUtil.getString(valueId)).toString();
                    } else if (item == 1) {
                        valueId = metricUnits ? 40 : 41;
                        label = new StringBuffer().append(GameUtil.getString(optionLabels[item])).append(" ").append(GameUtil.getString(valueId)).toString();
                    }
                    if (valueId != -1) {
                        drawString(label, 1, 120, valueY, 3);
                    }
                    valueY += 25;
                }
            }
            // With tutorialPending, items after 2 sit one row higher. For example, selection 3 is
            // drawn on row 2 at y 144.
            drawCursor(true, 7, 94 + (tutorialPending && selection[1] > 2 ? selection[1] - 1 : selection[1]) * 25, false);
            dirty[1] = isOptionEnabled(selection[1]);
            if (handleKeys(1, itemCount, 11, 12, true)) {
                if (selection[1] == 2) {
                    setScreen(35);
                } else if (selection[1] == 3) {
                    setScreen(19);
                } else if (selection[1] == 4) {
                    setScreen(20);
                }
            }
            if (keyStates[19] < 0) {
                popState();
            }
            break;
        }
        case 19: {
            if (firstFrame) {
                if (enteredFresh) {
                    selection[0] = 0;
                    if (GameUtil.flags[0] == 0) {
                        GameUtil.clearSlot(0);
                        GameUtil.startSlot(0);
                    }
                }
                dirty[0] = true;
                firstFrame = false;
                setClipRect(0, 0, 240, 320);
                helpClosed = false;
            }
            if (dirty[0]) {
                prepareBuffer();
                setClipRect(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawFrame(GameUtil.getString(147), -1, 0, GameUtil.getString(2), false, false);
                clayer[0].offsetY = 0;
                // selection[0] picks the help text, and the footer shows it as "n/6".
                measureUtf8Text(wrapTextBytes(GameUtil.readBytes(helpPages[selection[0]]), 0, 150), 0, 120, 160, 3);
                String pageText;
                drawString(pageText = new StringBuffer().append("").append(selection[0] + 1).append("/").append(helpPages.length).toString(),
                        0, 120, 280, 17);
                restoreGraphics();
                dirty[0] = false;
            }
            drawBackground();
            // The arrows are hidden on the first and last page.
            if (selection[0] != 0) {
                drawCursor(false, 30, 160, true);
            }
            if (selection[0] != helpPages.length - 1) {
                drawCursor(true, 210, 160, true);
            }
            handleKeys(0, helpPages.length, 13, 14, false);
            if (keyStates[19] < 0) {
                helpClosed = true;
                setScreen(18);
            }
            break;
        }
        case 20: {
            if (firstFrame) {
                setClipRect(0, 0, 240, 320);
                g.setColor(0);
                fillClipped(0, 0, 240, 320);
                drawFrame(GameUtil.getString(148), -1, 0, GameUtil.getString(2), false, false);
                firstFrame = false;
                if (enteredFresh) {
                    prepareBuffer();
                    setClipRect(0, 0, 240, 320);
                    g.setColor(0);
                    fillClipped(0, 0, 240, 320);
                    restoreGraphics();
                    scrollPos = -1;
                    creditId = 52;
                    lineStart = 0;
                    creditLine = GameUtil.getString(creditId);
                    scrollDelay = 0;
                    if (GameUtil.flags[0] == 0) {
                        GameUtil.clearSlot(0);
                        GameUtil.startSlot(0);
                    }
                    if ((version = ((MIDlet) GloftNSR2.instance).getAppProperty("MIDlet-Version")) == null
                            || version.length() == 0) {
                        version = "0.0.0";
                    }
                    scrollSpeed = 0;
                }
            }
            int newPos;
            // The credits use the 240x320 buffer as a ring of 300 rows, which is twelve lines of
            // 25 pixels. newPos advances by 1 plus scrollSpeed and wraps at 300. A new line is
            // rendered into the buffer only when newPos enters a different 25-row band.
            int lineIndex = (newPos = (scrollPos + 1 + scrollSpeed) % 300) / 25;
            if (scrollDelay > 0) {
                scrollDelay--;
            } else if (scrollPos / 25 != lineIndex) {
                // The next string is fetched only after the current one has been fully wrapped
                // out. Ids 52 to 142 carry text. From 143 to 154 each band change only bumps
                // creditId and clears a band, which gives twelve blank lines, one full ring,
                // before the roll restarts at 52.
                if (lineStart >= creditLine.length()) {
                    if (++creditId <= 142) {
                        creditLine = null;
                        String line = GameUtil.getString(creditId);
                        if (creditId == 53) {
                            line = new StringBuffer().append(line).append(version).toString();
                        }
                        creditLine = line;
                        lineStart = 0;
                    } else if (creditId > 154) {
                        scrollPos = -1;
                        creditId = 52;
                        lineStart = 0;
                        creditLine = GameUtil.getString(creditId);
                    }
                }
                prepareBuffer();
                int lineY = lineIndex * 25;
                fillClipped(0, lineY, 240, 25);
                if (creditLine.length() != 0 && creditId <= 142 && scrollDelay == 0) {
                    int start;
                    // Leading spaces are skipped so a wrapped line does not start with a blank.
                    // nextLineEnd then picks the break that fits within 230 pixels.
                    for (start = lineStart; start < creditLine.length() && creditLine.charAt(start) == ' '; start++) {}
                    lineStart = nextLineEnd(creditLine, 0, start, 230);
                    // drawString keeps to this range only while it is set. It is reset to -1
                    // straight after so later text draws whole strings, and lineStart++ steps past
                    // the break character.
                    Sprite.rangeStart = start;
                    Sprite.rangeEnd = lineStart;
                    clayer[0].setPalette(0);
                    drawString(creditLine, 0, 120, lineY + clayer[0].metrics[1], 17);
                    Sprite.rangeStart = -1;
                    Sprite.rangeEnd = -1;
                    lineStart++;
                }
                restoreGraphics();
            }
            setClipRect(0, 300, 240, 20);
            g.setColor(0);
            fillClipped(0, 0, 240, 320);
            drawSoftKeys(-1, 2);
            scrollPos = newPos;
            // The visible band runs from y 30 to 291, which is 261 rows. The ring is drawn in two
            // pieces that meet where buffer row 300 wraps to row 0. With newPos 100, this piece
            // shows buffer rows 139 to 300 at y 30 to 191, and the next piece shows rows 0 to 100
            // at y 191 to 291.
            if (newPos < 261) {
                setClipRect(0, 30, 240, 261 - newPos);
                g.drawImage(buffer, 0, 30 - newPos - 39, 0);
            }
            int visible = Math.min(newPos, 261);
            setClipRect(0, 291 - visible, 240, visible);
            g.drawImage(buffer, 0, 291 - newPos, 0);
            // Holding key 12 or 9 raises scrollSpeed by 3 a frame, up to 9. Otherwise key 11 or 3
            // lowers it by 3, down to 0. With none of these held the speed is kept.
            if (keyStates[12] >= 0 && keyStates[9] >= 0) {
                if ((keyStates[11] < 0 || keyStates[3] < 0) && (scrollSpeed -= 3) < 0) {
                    scrollSpeed = 0;
                }
            } else if ((scrollSpeed += 3) > 9) {
                scrollSpeed = 9;
            }
            if (keyStates[19] < 0) {
                version = null;
                setScreen(18);
                setClipRect(0, 0, 240, 320);
            }
            break;
        }
        case 21:
            // Coming from the main menu this advances to the next state; from elsewhere it goes
            // back.
            if (previousState == 16) {
                advanceState(0);
                break;
            }
            popState();
            break;
        case 22:
            setClipRect(0, 200, 240, 120);
            g.setColor(0);
            fillClipped(0, 200, 240, 120);
            if (tutorialShown) {
                showEndDialog(48);
            } else {
                showEndDialog(23);
            }
            // The prompt is shown for 10 frames out of every 15.
            if (frameCounter % 15 < 10) {
                if (previousState == 41) {
                    drawStringById(42, 0, 120, 238, 17);
                    break;
                }
                drawStringById(26, 0, 120, 238, 17);
            }
            break;
        case 23:
            updateEventSelect();
            break;
        case 24:
            updateEventInfo();
            break;
        case 26:
            updateTrackSelect();
            break;
        case 27:
            updateUpgrades();
            break;
        case 28:
            updateHighScores();
            break;
        case 30:
            updateTrophies();
            break;
        case 31:
            updateStatistics();
            break;
        case 35:
            if (handleOption(2)) {
                if (selection[2] == 1) {
                    resetGame();
                    resetProgress();
                    resetSave();
                    saveGame();
                    applyVolume();
                }
                setScreen(18);
            }
            break;
        case 36:
            updateCareerEnd();
            break;
        case 37:
            updateRewards();
            break;
        case 38:
            updateRanking();
            break;
        case 39:
            menuLocked = false;
            itemCount = 0;
            menuScroll = 0;
            // The cell id in the high 16 bits of pendingEvent is mapped to a chapter. Ids 1 to 5
            // and 22 give 0; 6 to 10 and 21 give 1; 11 to 15 and 23 give 2; 16 to 20 and 24 give
            // 3; any other id gives 0. For example, id 12 gives chapter 2.
            raceInfo[1] = (byte) (pendingEvent >> 16 > 5 && pendingEvent >> 16 != 22
                    ? pendingEvent >> 16 > 10 && pendingEvent >> 16 != 21
                    ? pendingEvent >> 16 > 15 && pendingEvent >> 16 != 23 ? pendingEvent >> 16 > 20 && pendingEvent >> 16 != 24 ? 0 : 3 : 2 : 1 : 0);
            raceInfo[2] = (byte) getStarCount(pendingEvent >> 16);
            eventStates[raceInfo[1]][raceInfo[2]] = 2;
            setScreen(40);
            break;
        case 40: {
            byte chapter = raceInfo[1];
            byte event = raceInfo[2];
            int cellId = getCellId(chapter, event);
            if (GameUtil.flags[0] == 0 || !GameUtil.isBusy(0)) {
                GameUtil.clearSlot(0);
                GameUtil.playSfx(8, 0, 1);
            }
            // raceInfo[5] selects the race music, played as sound 2 + raceInfo[5]. Cells 1, 13,
            // 17, 21 and 24 use 3. Otherwise chapter 1 uses 1, chapter 3 uses 2, and chapters 0
            // and 2 use 0.
            if (cellId != 1 && cellId != 13 && cellId != 17 && cellId != 21 && cellId != 24) {
                raceInfo[5] = (byte) (raceInfo[1] != 0 && raceInfo[1] != 2 ? raceInfo[1] == 1 ? 1 : raceInfo[1] == 3 ? 2 : 0 : 0);
            } else {
                raceInfo[5] = 3;
            }
            // Layout of the per-event parameters: [0] race mode, [5] difficulty, [6] to [8] the
            // three medal targets, [9] lap limit.
            raceMode = eventParams[chapter][event][0];
            targets[0] = eventParams[chapter][event][6];
            targets[1] = eventParams[chapter][event][7];
            targets[2] = eventParams[chapter][event][8];
            lapLimit = eventParams[chapter][event][9];
            difficulty = eventParams[chapter][event][5];
            loadEventSettings();
            drawTitle();
            loadTicks = 0;
            switchScreen(13, 41);
            break;
        }
        case 41:
            if (resumed) {
                drawTitle();
                loadStep = 0;
                loadTicks = 0;
                GameUtil.release();
                releaseRaceResources();
                System.gc();
            }
            if (loadStep == 0) {
                if (loadTicks == 0) {
                    drawTitle();
                    loadStep++;
                    loadTicks = 0;
                }
                break;
            }
            if (firstFrame) {
                System.gc();
                loadTicks = 0;
                progress = 0;
                firstFrame = false;
            }
            if (stepState()) {
                setClipRect(0, 278, 240, 42);
                g.setColor(0);
                fillClipped(0, 0, 240, 320);
                // The prompt is shown for 8 frames out of every 16.
                if (frameCounter % 16 < 8) {
                    clayer[0].setPalette(0);
                    measureText(GameUtil.getString(42), 0, 120, 290, 3);
                }
                if (anyKeyHeld()) {
                    int cellId = getCellId(raceInfo[1], raceInfo[2]);
                    redraw = true;
                    // The event dialog shows only when the pending cell id matches this cell and
                    // its flag is 1. With a tutorial pending, screen 22 comes first and the shown
                    // flag is saved. A failing save is ignored so the race still starts.
                    if (pendingEvent >> 16 == cellId && (pendingEvent & 0xff) == 1) {
                        dialogActive = true;
                        dialogIntro = true;
                        dialogLine = 0;
                        dialogPage = 0;
                        redraw = true;
                        if (tutorialPending) {
                            setScreen(22);
                            tutorialPending = false;
                            tutorialShown = true;
                            try {
                                saveGame();
                            } catch (Exception exception) {}
                        } else {
                            setScreen(48);
                        }
                    } else {
                        setScreen(49);
                    }
                    setClipRect(0, 0, 240, 320);
                }
                break;
            }
            drawProgress(120, 300, progress, 28);
            break;
        case 42:
            drawTitle();
            if (loadStep == 1) {
                releaseRaceResources();
                // An unfinished race goes back to the main menu and clears its menu state; a
                // finished one loads the career end screen.
                if (!raceFinished) {
                    switchScreen(12, 16);
                    menuIndex = 0;
                    bestTime = 0;
                    resultValues[0] = 0;
                    break;
                }
                switchScreen(12, 36);
                break;
            }
            if (!GameUtil.isBusy(0)) {
                loadStep++;
            }
            break;
        case 43: {
            if (resumed) {
                setScreen(44);
                clearKeys();
                break;
            }
            // A resultTimer between 0 and 20480 means the result jingle was playing when the game
            // paused, so the jingle is reloaded. Otherwise the race music is reloaded, unless the
            // race is over.
            if (resultTimer > 0L && resultTimer < 20480L) {
                GameUtil.loadSound(bonusMode ? 6 : 7, 0);
            } else if (!raceFinished) {
                GameUtil.loadSound(2 + raceInfo[5], 0);
            }
            // soundStarted stays true when slot 0 is busy, so the screen returns at once. It waits
            // only while playSfx reports no start.
            boolean soundStarted = true;
            if (!GameUtil.isBusy(0)) {
                if (resultTimer > 0L && resultTimer < 20480L) {
                    soundStarted = GameUtil.playSfx(bonusMode ? 6 : 7, 0, 1);
                } else if (!raceFinished) {
                    soundStarted = GameUtil.playSfx(2 + raceInfo[5], 0, 0);
                }
            }
            if (soundStarted) {
                setScreen(returnState);
                clearKeys();
            }
            break;
        }
        case 44:
            updatePauseMenu();
            break;
        case 45:
            if (firstFrame) {
                setClipRect(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                int unusedRow = 0;
                g.setColor(0);
                fillClipped(0, 0, 240, 320);
                selection[1] = 0;
                dirty[1] = true;
                firstFrame = false;
            }
            if (dirty[1]) {
                setClipRect(0, 0, 240, 320);
                int dialogY = drawDialog(4, 0, 2, 1);
                dialogY += 20;
                // selection[0] tells which action is being confirmed, and only 5, 6 and 1 have a
                // title. Row 0 returns to the pause screen; row 1 carries out the action.
                if (selection[0] == 5 || selection[0] == 6 || selection[0] == 1) {
                    clayer[2].setPalette(0);
                    drawStringById(dialogTitles[selection[0]], 2, 120, dialogY, 3);
                }
                dialogY += 37;
                clayer[1].setPalette(0);
                drawStringById(39, 1, 120, dialogY, 3);
                dialogY += 37;
                cursorY = dialogY - 6;
                for (int row = 0; row < 2; row++) {
                    if (row == selection[1]) {
                        sprites[38].draw(g, 0, 5, dialogY - 1 + row * 25, 0);
                        clayer[1].setPalette(2);
                        sprites[38].draw(g, 8, 32, dialogY + 25 * row - 7, 0);
                    } else {
                        clayer[1].setPalette(0);
                        g.setColor(0);
                        g.fillRect(0, dialogY - 1 + row * 25 - 7, 240, 16);
                        sprites[38].draw(g, 9, 32, dialogY + 25 * row - 6, 0);
                    }
                    drawStringById(row == 0 ? 40 : 41, 1, 120, dialogY + 25 * row, 3);
                }
                dirty[1] = false;
            }
            if (keyStates[19] < 0) {
                setScreen(44);
                break;
            }
            if (selection[0] == 1 && selection[1] != 0) {
                showBack = false;
            } else {
                showBack = true;
            }
            if (handleKeys(1, 2, 11, 12, true)) {
                showBack = true;
                if (selection[1] == 0) {
                    setScreen(44);
                    break;
                }
                bonusMode = false;
                raceFinished = false;
                // 5 leaves the race, 6 restarts from state 0, and 1 restarts the event.
                if (selection[0] == 5) {
                    setScreen(42);
                    break;
                }
                if (selection[0] == 6) {
                    setScreen(0);
                    break;
                }
                if (selection[0] == 1) {
                    restartRace();
                    setScreen(53);
                }
            }
            break;
        case 46:
            if (firstFrame) {
                GameUtil.clearSlot(0);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // The prompt starts on row 1, which retries; row 0 leaves the race.
                selection[1] = 1;
                dirty[1] = true;
                firstFrame = false;
            }
            if (dirty[1]) {
                setClipRect(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                int dialogY = drawDialog(3, 0, -1, 1);
                dialogY += 20;
                drawTextBytes(wrapTextBytes(GameUtil.readBytes(66), 2, 240), 2, 120, dialogY, 3);
                dialogY += 37;
                cursorY = dialogY - 6;
                for (int row = 0; row < 2; row++) {
                    if (row == selection[1]) {
                        sprites[38].draw(g, 0, 5, dialogY - 1 + row * 25, 0);
                        clayer[1].setPalette(2);
                        sprites[38].draw(g, 8, 32, dialogY + 25 * row - 7, 0);
                    } else {
                        clayer[1].setPalette(0);
                        g.setColor(0);
                        g.fillRect(0, dialogY + row * 25 - 7, 240, 16);
                        sprites[38].draw(g, 9, 32, dialogY + 25 * row - 6, 0);
                    }
                    drawStringById(row == 0 ? 40 : 41, 1, 120, dialogY + 25 * row, 3);
                }
                dirty[1] = false;
            }
            showBack = selection[1] == 0;
            if (handleKeys(1, 2, 11, 12, true)) {
                showBack = true;
                if (selection[1] == 0) {
                    setScreen(42);
                    break;
                }
                restartRace();
                setScreen(53);
            }
            break;
        case 47:
            firstFrame = true;
            if (true != false) {
                if (enteredFresh) {
                    selection[1] = 0;
                }
                renderWorld();
                renderObjects();
                dirty[1] = true;
                firstFrame = false;
            }
            if (dirty[1]) {
                byte[] rawText;
                byte[] text = wrapTextBytes(rawText = GameUtil.readBytes(eventTexts[eventIndex[raceInfo[1]][raceInfo[2]]][2]), 0, 220);
                int lines = 1;
                // The line count is the number of newlines plus one. The dialog gets one extra row
                // for the title.
                for (int pos = 0; pos < text.length; pos++) {
                    if (text[pos] == 10) {
                        lines++;
                    }
                }
                int unusedPos = 0;
                g.setColor(0);
                fillClipped(0, 0, 240, 320);
                firstFrame = false;
                setClipRect(0, 0, 240, 320);
                int dialogY = drawDialog(lines + 1, 0, 2, -1);
                dialogY += 20;
                clayer[2].setPalette(0);
                drawStringById(dialogTitles[selection[0]], 2, 120, dialogY, 3);
                int textY = dialogY + (lines * 25 / 2 + 25);
                clayer[0].setPalette(0);
                measureUtf8Text(text, 0, 120, textY, 3);
                dirty[1] = false;
            }
            if (keyStates[19] < 0) {
                closeInfo();
            }
            break;
        case 48: {
            int cellId = getCellId(raceInfo[1], raceInfo[2]);
            if (dialogs[cellId - 1][0] != -1) {
                showEventDialog(cellId - 1, dialogIntro);
            } else {
                setScreen(49);
                redraw = true;
            }
            if (frameCounter % 15 < 10) {
                if (previousState != 41 && previousState != 50) {
                    drawStringById(26, 0, 120, 238, 17);
                    break;
                }
                drawStringById(42, 0, 120, 238, 17);
            }
            break;
        }
        case 49: {
            setClipRect(0, 0, 240, 320);
            g.setColor(topBarColor);
            fillClipped(0, 0, 240, 36);
            g.setColor(bottomBarColor);
            fillClipped(0, 285, 240, 35);
            try {
                drawBackdrop();
            } catch (Exception exception) {}
            g.setColor(10526880);
            setClipRect(0, 0, 240, 320);
            g.setColor(8935743);
            g.fillRect(2, 100, 235, 120);
            g.setColor(0);
            g.drawRoundRect(2, 99, 234, 120, 3, 3);
            String description;
            String descriptionText = wrapText(description = GameUtil.getString(eventTexts[eventIndex[raceInfo[1]][raceInfo[2]]][2]), 0, 220);
            clayer[0].setPalette(0);
            measureText(descriptionText, 0, 120, 174, 3);
            String title;
            String titleText = wrapText(title = GameUtil.getString(eventTexts[eventIndex[raceInfo[1]][raceInfo[2]]][0]), 1, 220);
            clayer[1].setPalette(0);
            measureText(titleText, 1, 120, 114, 3);
            GameUtil.getString(0);
            redraw = false;
            // The card stays until key 15, 6 or 18 is pressed.
            if (keyStates[15] >= 0 && keyStates[6] >= 0 && keyStates[18] >= 0) {
                break;
            }
            setScreen(53);
            break;
        }
        case 50:
            // debug shortcuts that end the race at once
            if (debugKeys) {
                // Key 10 ends the race with medal 0, or a random medal 0 to 2 in modes 0, 2 and 3.
                // Key 8 ends it with the lowest results.
                if (keyStates[10] < 0) {
                    player.lap = lapLimit + 1;
                    if (raceMode != 0 && raceMode != 3 && raceMode != 2) {
                        if (raceMode != 5 && raceMode != 7 && raceMode != 8) {
                            if (raceMode == 1) {
                                medal = 0;
                                collected = targets[GameUtil.randomInt(0, 3)];
                            } else if (raceMode == 6) {
                                medal = 0;
                                jumpScore = targets[GameUtil.randomInt(0, 3)];
                            } else if (raceMode == 4) {
                                targetHit = true;
                                medal = 0;
                            }
                        } else {
                            medal = 0;
                        }
                    } else {
                        medal = (byte) GameUtil.randomInt(0, 3);
                    }
                }
                if (keyStates[8] < 0) {
                    player.lap = lapLimit + 1;
                    if (raceMode != 0 && raceMode != 3 && raceMode != 2) {
                        if (raceMode != 5 && raceMode != 7 && raceMode != 8) {
                            if (raceMode == 1) {
                                collected = 0;
                            } else if (raceMode == 6) {
                                jumpScore = 0;
                            } else if (raceMode == 4) {
                                Actor.checkpoints[0][0] = Actor.checkpoints[0][1];
                            }
                        } else {
                            medal = 1;
                        }
                    } else {
                        medal = 4;
                    }
                }
            }
            // raceFinished is recomputed every frame from the goal of the current mode. The race
            // clock runs only while the race is unfinished, the lane is valid, and the mode is 3,
            // 4, 5, 6 or 8. It adds prevTime in milliseconds rather than gameTime, so slow motion
            // does not slow it.
            if (!(raceFinished = player.lap > lapLimit || raceMode == 4 && slowMotion <= 0 && targetHit || raceMode == 1 && collected >= targets[0] || raceMode == 6 && jumpScore >= targets[0]
                    || raceMode == 7 && medal != 0 || raceMode == 8 && medal != 0) && player.lastLane != -1
                    && (raceMode == 3 || raceMode == 4 || raceMode == 5 || raceMode == 6 || raceMode == 8)) {
                raceTime += prevTime;
            }
            if (countdown >= 0) {
                countdown -= gameTime;
            }
            // While slow motion remains, gameTime is cut to a third for everything after this
            // point in the frame: combo delay, bonus timer, shake, physics, actors and gauges. The
            // countdown above has already used the full step. When slow motion runs out,
            // firstFrame is set again.
            if (slowMotion > 0) {
                if ((slowMotion -= gameTime) > 0 && !raceFinished) {
                    gameTime /= 3;
                    slowActive = true;
                } else {
                    slowMotion = 0;
                    firstFrame = true;
                    slowActive = false;
                }
            }
            // When the combo delay expires, the combo is paid out. level is the first threshold
            // not below comboPoints, or the last one, and money and stats[13] gain the difference.
            // With comboPoints 30 and 50 as the first threshold not below it, 20 is added. The
            // loop needs comboThresholds to have at least one entry.
            if (comboDelay > 0 && (comboDelay -= gameTime) <= 0) {
                int level;
                for (level = 0; comboPoints > comboThresholds[level] && level < comboThresholds.length - 1; level++) {}
                money += comboThresholds[level] - comboPoints;
                stats[13] += comboThresholds[level] - comboPoints;
                eventFlags |= 0x40;
                comboCount = 0;
                comboPoints = 0;
            }
            if (!slowActive && bonusTimer > 0 && (bonusTimer -= gameTime) <= 0) {
                eventFlags |= 0x80;
            }
            // Shake decays at 200 units per second, so a step of 204 removes 9.
            if (shakeAmount > 0 && (shakeAmount -= 200 * gameTime >> 12) < 0) {
                shakeAmount = 0;
            }
            updatePhysics(gameTime);
            if (snapshotReady) {
                drawSnapshot((Image) null, 4096);
                snapshotReady = false;
            }
            updateActors(gameTime);
            updateEffects();
            if (raceFinished) {
                gaugeValue = gauge;
                gaugeLag = gauge;
                gaugeTrail = gauge;
            } else if (!slowActive && Actor.slide <= 0) {
                // gaugeValue follows gauge. gaugeLag rises toward it during slow motion, and
                // gaugeTrail falls toward it from above over Actor.slide. After the finish, all
                // three snap to gauge.
                if (gaugeValue != gauge) {
                    gaugeValue = gauge;
                } else {
                    gaugeLag = gaugeValue;
                }
                gaugeTrail = gaugeValue;
            } else {
                gaugeValue = gauge;
                if (slowActive) {
                    int gap;
                    // The remaining gap is spread over the slow-motion time left. With a gap of
                    // 1000, slowMotion 2048 and a step of 68, gaugeLag rises by 33. slowActive is
                    // set this frame only while slowMotion is positive, so the divisor is
                    // non-zero. Any overshoot is clamped below.
                    if ((gap = gaugeValue - gaugeLag) > 0) {
                        gaugeLag += gameTime * gap / slowMotion;
                    }
                    if (gaugeLag > gaugeValue) {
                        gaugeLag = gaugeValue;
                    }
                } else {
                    gaugeLag = gaugeValue;
                }
                if (Actor.slide <= 0) {
                    gaugeTrail = gaugeValue;
                } else {
                    int gap;
                    if ((gap = gaugeTrail - gaugeValue) > 0) {
                        // rate is the gap per 4096 time units, so the trail closes the whole gap
                        // within Actor.slide. It is clamped so it never ends below gaugeValue.
                        int rate = (gap << 12) / Actor.slide;
                        gaugeTrail -= rate * gameTime >> 12;
                    }
                    if (gaugeTrail < gaugeValue) {
                        gaugeTrail = gaugeValue;
                    }
                }
            }
            renderWorld();
            renderObjects();
            drawCursor(false, 34, 160, true);
            drawCursor(true, 208, 160, true);
            if (popupTimer > 0) {
                popupTimer -= gameTime;
                resetClip();
                int slideX = 0;
                int slideY = 0;
                // popupTimer counts down. Above 12288 the popup slides in from the top by up to 66
                // pixels; below 4096 it slides out to the right by up to 142. For example,
                // popupTimer 2048 gives slideX 71.
                if (popupTimer < 4096) {
                    slideX = (4096 - popupTimer) * 142 / 4096;
                } else if (popupTimer > 12288) {
                    slideY = (popupTimer - 12288) * 66 / 4096;
                }
                g.setColor(16777215);
                fillClipped(slideX + 98, 38 - slideY, ((Image) null).getWidth() + 4, 64);
                g.drawImage(null, slideX + 100, 40 - slideY, 20);
                fillClipped(slideX + 98, 38 - slideY + 60 + 4, 74, 12);
                drawNumber(comboThresholds[popupIndex], 150, 0, 1, slideX + 135, 112 - slideY, 33);
            }
            // The camera eases back to the base values for the current lane over 6144 units, 1.5
            // seconds. cameraBlend / 6144 is the weight left on the old value, so at 3072 the
            // camera is halfway.
            if (cameraBlend > 0) {
                if ((cameraBlend -= gameTime) < 0) {
                    cameraBlend = 0;
                }
                int baseDistance;
                cameraDistance = (baseDistance = cameraDistances[player.lastLane]) + (cameraDistance - baseDistance) * cameraBlend / 6144;
                int baseHeight;
                cameraHeight = (baseHeight = cameraHeights[player.lastLane]) + (cameraHeight - baseHeight) * cameraBlend / 6144;
                int basePitch;
                cameraPitch = (basePitch = cameraPitches[player.lastLane]) + (cameraPitch - basePitch) * cameraBlend / 6144;
            }
            if (raceFinished) {
                byte chapter = raceInfo[1];
                byte event = raceInfo[2];
                int cellId = getCellId(chapter, event);
                // Here bonusMode means the event was passed. Each mode has its own test, and a
                // lower medal number is better.
                bonusMode = false;
                if (raceMode == 5) {
                    bonusMode = medal == 0;
                }
                if (raceMode == 8) {
                    bonusMode = medal == 0;
                } else if (raceMode == 1) {
                    bonusMode = collected >= targets[2];
                } else if (raceMode == 0) {
                    if (cellId != 27 && cellId != 24) {
                        bonusMode = medal <= 2;
                    } else {
                        bonusMode = medal == 0;
                    }
                } else if (raceMode == 7) {
                    bonusMode = medal == 0;
                } else {
                    boolean won;
                    if (raceMode == 4) {
                        won = targetHit;
                        bonusMode = won;
                    } else if (raceMode == 3) {
                        // The time bonus is in seconds. It is folded into raceTime once and then
                        // zeroed, so a later frame cannot add it again.
                        raceTime = (int) (raceTime + timeBonus * 1000L);
                        timeBonus = 0L;
                        if (hardMode) {
                            bonusMode = medal < 1;
                        } else {
                            bonusMode = medal < 3;
                        }
                    } else if (raceMode == 2) {
                        bonusMode = medal < 3;
                    } else if (raceMode == 6) {
                        bonusMode = jumpScore >= targets[2];
                    } else if (raceMode == 7) {
                        won = medal == 0;
                        bonusMode = won;
                    }
                }
                resetClip();
                g.setColor(0);
                for (int lineY = 153; lineY < 168; lineY += 2) {
                    g.drawLine(0, lineY, 240, lineY);
                }
                if (bonusMode) {
                    setClipRect(0, 0, 240, 320);
                    g.setColor(bottomBarColor);
                    fillClipped(0, 285, 16, 35);
                }
                int textOnly;
                // For these chapter and event pairs, only the pass or fail text is shown, never a
                // medal.
                if ((textOnly = chapter == 0 && (event == 4 || event == 5) || chapter == 1 && (event == 0 || event == 3)
                        || chapter == 2 && (event == 0 || event == 4 || event == 5) || chapter == 3 && (event == 2 || event == 4 || event == 5)
                        ? 1 : 0) == 0) {
                    if (bonusMode && raceMode != 4 && raceMode != 8 && raceMode != 7 && !hardMode) {
                        int shownMedal = medal;
                        if (raceMode == 1) {
                            if (collected >= targets[0]) {
                                shownMedal = 0;
                            } else if (collected >= targets[1]) {
                                shownMedal = 1;
                            } else if (collected >= targets[2]) {
                                shownMedal = 2;
                            }
                        }
                        if (raceMode == 6) {
                            if (jumpScore >= targets[0]) {
                                shownMedal = 0;
                            } else if (jumpScore >= targets[1]) {
                                shownMedal = 1;
                            } else if (jumpScore >= targets[2]) {
                                shownMedal = 2;
                            }
                        }
                        // Medal 0 shows frame 14 and medal 2 shows frame 12.
                        hudSprite.draw(g, 12 + (2 - shownMedal), 120, 163, 0);
                    }
                    if (raceMode == 4 || raceMode == 8 || raceMode == 7 || hardMode || !bonusMode) {
                        drawStringById(bonusMode ? 104 : 105, 2, 120, 160, 3);
                    }
                } else {
                    drawStringById(bonusMode ? 104 : 105, 2, 120, 160, 3);
                }
                // The result sequence starts only once the player has stopped. The jingle plays on
                // the first such frame, while resultTimer is still 0.
                if (player.speed == 0) {
                    if (raceMode != 1 && raceMode == 4 && bonusMode && frameTicks % 4 < 2) {
                        drawNumber(money, 150, 0, 2, 120, 80, 17);
                    }
                    if (resultTimer == 0L) {
                        GameUtil.playSfx(bonusMode ? 6 : 7, 0, 1);
                    }
                    // The screen moves on once the sound is idle after 5 seconds (20480), or after
                    // 10 seconds (40960) regardless.
                    if (!GameUtil.isBusy(0) && resultTimer > 20480L || resultTimer > 40960L) {
                        GameUtil.clearSlot(0);
                        if (bonusMode) {
                            // Records use -1 for none. Mode 2 keeps the highest raceTime and mode
                            // 1 the highest count. Mode 6 always stores the latest score. The
                            // other modes keep the lowest time.
                            if (raceMode != 0 && raceMode != 4 && raceMode != 3 && raceMode != 8 && raceMode != 5 && raceMode != 7) {
                                if (raceMode == 2) {
                                    if (records[chapter][event] == -1 || raceTime > records[chapter][event]) {
                                        records[chapter][event] = raceTime;
                                    }
                                } else if (raceMode == 1) {
                                    if (records[chapter][event] == -1 || collected > records[chapter][event]) {
                                        records[chapter][event] = collected;
                                    }
                                } else if (raceMode == 6) {
                                    records[chapter][event] = jumpScore;
                                }
                            } else if (records[chapter][event] == -1 || raceTime < records[chapter][event]) {
                                records[chapter][event] = raceTime;
                            }
                            if (raceMode == 5) {
                                // Mode 5 pays twice the reward listed for raceInfo[3].
                                money += RaceData.rewards[raceInfo[3]] << 1;
                            } else if (raceMode == 1) {
                                if (collected >= targets[0]) {
                                    medal = 0;
                                } else if (collected >= targets[1]) {
                                    medal = 1;
                                } else if (collected >= targets[2]) {
                                    medal = 2;
                                }
                            } else if (raceMode == 6) {
                                if (jumpScore >= targets[0]) {
                                    medal = 0;
                                } else if (jumpScore >= targets[1]) {
                                    medal = 1;
                                } else if (jumpScore >= targets[2]) {
                                    medal = 2;
                                }
                            }
                            stats[16] = money;
                            // -1 means the event was never passed. The first pass earns 2 points;
                            // later passes only store a better, lower medal.
                            if (bestMedals[chapter][event] == -1) {
                                points += 2;
                                bestMedals[chapter][event] = (byte) medal;
                            } else if (bestMedals[chapter][event] > (byte) medal) {
                                bestMedals[chapter][event] = (byte) medal;
                            }
                            if (totalScore > 99999999) {
                                totalScore = 99999999;
                            }
                            // trophyEvents holds cell id plus one. Each trophy is granted once,
                            // which starts its event and adds 2 points.
                            for (int trophy = 0; trophy < trophyEvents.length; trophy++) {
                                if (cellId == trophyEvents[trophy] - 1 && trophies[trophy] == 0 && bonusMode) {
                                    trophies[trophy] = 1;
                                    beginEvent(2, trophy);
                                    points += 2;
                                }
                            }
                            // A pending post-race dialog for this cell takes over. Clearing the
                            // low 16 bits keeps the cell id but drops the flag, so the dialog
                            // shows only once. The return skips the frameTicks count.
                            if (dialogs[cellId - 1][0] != -1 && dialogs[cellId - 1][2] > 0 && pendingEvent >> 16 == cellId && (pendingEvent & 0xff) == 1) {
                                dialogActive = true;
                                dialogIntro = false;
                                dialogLine = 0;
                                dialogPage = 1;
                                redraw = true;
                                pendingEvent &= ~0xffff;
                                setScreen(48);
                                return;
                            }
                            if (frameCounter % 16 < 8) {
                                clayer[2].setPalette(0);
                                measureText(wrapText(GameUtil.getString(145), 2, 220), 2, 120, 260, 17);
                            }
                            // The result stays up until key 15 or 6 is pressed, or the 140x40
                            // rectangle at 50,250 is hit.
                            if (keyStates[15] >= 0 && keyStates[6] >= 0 && !hitTestAndConsume(50, 250, 140, 40)) {
                                break;
                            }
                            setScreen(42);
                            break;
                        }
                        // A failed event goes to the retry dialog.
                        setScreen(46);
                        break;
                    }
                    // resultTimer runs only while the player is stopped and the result has not
                    // been left.
                    resultTimer += (long) gameTime;
                }
            }
            firstFrame = false;
            if ((frameCounter & 7) == 0) {}
            break;
        case 51:
            updateCrash();
            renderWorld();
            renderObjects();
            if ((crashTimer -= gameTime) <= 0) {
                keyStates[15] = 0;
                // Modes 7 and 8 set medal 3 on a crash; the other modes reset hits.
                if (raceMode != 7 && raceMode != 8) {
                    hits = 0;
                } else {
                    medal = 3;
                }
                Actor.resetAll();
                if (raceMode == 7 || raceMode == 5) {
                    partner.active = false;
                }
                crashActive = false;
                // 819 units gives about 0.2 seconds of black screen before the respawn.
                respawnTimer = 819;
                switchScreen(54, 50);
                int penalty;
                // The crash penalty is 1 when raceInfo[4] is 1; otherwise it is half the money,
                // rounded down, so money 7 loses 3. stats[14] tracks the loss and stats[15] the
                // crash count.
                if (raceInfo[4] == 1) {
                    penalty = 1;
                } else {
                    penalty = money / 2;
                }
                money -= penalty;
                stats[14] -= penalty;
                stats[15]++;
            }
            break;
        case 52: {
            Graphics saved = g;
            g.setColor(16777215);
            setClipRect(0, 0, 240, 320);
            fillClipped(0, 0, 240, 320);
            (g = ((Image) null).getGraphics())
                    .translate(-(120 - ((Image) null).getWidth() / 2), -(285 - ((Image) null).getHeight()));
            renderWorld();
            g.translate(120 - ((Image) null).getWidth() / 2, 285 - ((Image) null).getHeight());
            drawNumber(scaleValue(player.speed), metricUnits ? 67 : 68, 0, 1, 0, 0, 20);
            g = saved;
            snapshotReady = true;
            snapshotRequested = false;
            setScreen(50);
            break;
        }
        case 53: {
            // introClock runs only from step 3 onward.
            if (introStep >= 3) {
                introClock += gameTime;
            }
            Actor.idleAll(gameTime);
            int cue = -1;
            countdown = 0;
            player.topSpeed = 200;
            // Steps 5 to 7 show cues 12, 13 and 14 for 0.6 seconds each. A plain break out of the
            // switch runs the cue 13 code and then the cue 14 code. break lastCue runs only the
            // cue 14 code, and break introDone skips both. Step 5 breaks out on the frame it
            // advances, so that frame already shows cue 13.
            introDone: {
                lastCue: {
                    switch (introStep) {
                        case 0:
                            countdown = 0;
                            introStep++;
                            engineRev = 1024;
                            break introDone;
                        case 1: {
                            if (GameUtil.isBusy(0)) {
                                GameUtil.clearSlot(0);
                            }
                            GameUtil.playSfx(2 + raceInfo[5], 0, 0);
                            introStep++;
                            break introDone;
                        }
                        case 2:
                            introStep++;
                            introClock = 0;
                            break introDone;
                        case 3: {
                            cameraDistance = 650;
                            int ratio;
                            // The zoom-in lasts 6144 units, 1.5 seconds. ratio is the elapsed
                            // share in 4096 units, and the easing is (1 - ratio) squared. Distance
                            // starts at 650 + 800 = 1450 and settles at 650. At introClock 3072,
                            // ratio 2048 gives eased 1024 and a distance of 850.
                            if ((ratio = (introClock << 12) / 6144) > 4096) {
                                ratio = 4096;
                            }
                            int rest;
                            int eased = (rest = 4096 - ratio) * rest >> 12;
                            if ((cameraDistance += eased * 800 >> 12) < 650) {
                                cameraDistance = 650;
                            }
                            if (player.lastLane != -1) {
                                player.lastLane = 0;
                            }
                            if (introClock > 6144) {
                                introClock = 0;
                                introStep++;
                            }
                            break introDone;
                        }
                        case 4:
                            cameraDistance = 650;
                            // The gauge fills at half the step until gaugeFill reaches 3276, about
                            // 1.6 seconds. The intro then waits 2457 units, 0.6 seconds. Modes 2,
                            // 3, 6, 7 and 8 skip the cue steps and jump to step 8.
                            if (gaugeFill < 3276) {
                                if (gaugeValue < gaugeLag) {
                                    introClock = 0;
                                    if ((gaugeValue += gameTime >> 1) > gaugeLag) {
                                        gaugeValue = gaugeLag;
                                    }
                                    gaugeTrail = gaugeValue;
                                }
                                gaugeFill += gameTime >> 1;
                                break introDone;
                            }
                            if (introClock > 2457) {
                                introClock = 0;
                                if (raceMode != 2 && raceMode != 3 && raceMode != 7 && raceMode != 6 && raceMode != 8) {
                                    introStep++;
                                } else {
                                    introStep = 8;
                                }
                            }
                            break introDone;
                        case 5:
                            cameraDistance = 650;
                            cue = 12;
                            if (introClock > 2457) {
                                introClock = 0;
                                introStep++;
                                break;
                            }
                            break introDone;
                        case 6:
                            break;
                        case 7:
                            break lastCue;
                        // Step 8 ends the intro: it sets a 3000 countdown and switches to the race
                        // screen.
                        case 8: {
                            cue = -1;
                            if (raceMode == 1 || raceMode == 5 || raceMode == 0) {
                                player.speed = 0;
                            }
                            countdown = 3000;
                            int unusedStep = 0;
                            setScreen(50);
                            eventFlags |= 0x40000;
                            break introDone;
                        }
                        default:
                            break introDone;
                    }
                    cameraDistance = 650;
                    cue = 13;
                    if (introClock <= 2457) {
                        break introDone;
                    }
                    introClock = 0;
                    introStep++;
                }
                if (player.lastLane != -1) {
                    player.lastLane = 1;
                }
                cue = 14;
                if (introClock > 2457) {
                    introClock = 0;
                    introStep++;
                    cue = -1;
                }
            }
            // These modes run physics during the intro; the others stay still until the race
            // state.
            if (raceMode == 2 || raceMode == 3 || raceMode == 7 || raceMode == 6 || raceMode == 8) {
                updatePhysics(gameTime);
            }
            renderWorld();
            renderObjects();
            drawCursor(false, 34, 160, true);
            drawCursor(true, 208, 160, true);
            resetClip();
            if (cue != -1 && player.lastLane != -1) {
                hudSprite.draw(g, cue, 120, 160, 0);
            }
            if (raceMode == 1) {
                int rowY = 38;
                clayer[2].setPalette(0);
                drawStringById(91, 2, 120, 38, 17);
                rowY += 12;
                for (int goal = 0; goal < 3; goal++) {
                    clayer[2].setPalette(1);
                    drawString(GameUtil.getString(goal + 108), 2, 110, rowY, 24);
                    drawString(new StringBuffer().append("").append(targets[goal + 0]).append(" ").append(GameUtil.getString(140)).toString(),
                            2, 130, rowY, 20);
                    rowY += 12;
                }
            }
            // With no throttle key held, engineRev eases toward 1024; otherwise it eases toward
            // 1792. The factor is gameTime * 3, capped at 4096. A step of 204 closes 612/4096 of
            // the gap, about 15 percent.
            if (keyStates[15] <= 0 && keyStates[11] <= 0 && keyStates[6] <= 0 && keyStates[3] <= 0) {
                engineRev += Math.min(Math.max(gameTime * 3, 0), 4096) * (1024 - engineRev) >> 12;
                break;
            }
            // An entry of 1 plays the effect once per press, not on every held frame.
            if (keyStates[15] == 1 || keyStates[11] == 1 || keyStates[6] == 1 || keyStates[3] == 1) {
                Actor.playEffect(18, 4096, false, 10);
            }
            player.update(gameTime);
            engineRev += Math.min(Math.max(gameTime * 3, 0), 4096) * (1792 - engineRev) >> 12;
            break;
        }
        case 54:
            g.setColor(0);
            setClipRect(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
            if ((respawnTimer -= gameTime) < 0) {
                player.placeAt(player.lap, player.segment, player.position, 0);
                // The player moves forward until the segment's top four flag bits are no longer
                // 0x8.
                while ((segmentFlags[player.segment] & 0xf000) == 32768) {
                    player.advance(1024);
                }
                savedTopSpeed = player.topSpeed;
                player.sliding = false;
                player.spinning = false;
                player.spinTime = 0;
                Actor.slide = 0;
                Actor.followIndex = -1;
                Actor.placeAll();
                if (raceMode != 2 && raceMode != 3 && raceMode != 6 && raceMode != 7 && ghost.active) {
                    ghost.placeAt(player.lap, player.segment, player.position, 8192);
                    ghost.speed = 0;
                    ghost.topSpeed = 0;
                    ghost.steer = 0;
                    ghost.reset();
                }
                // In mode 5, a respawn before lap 2 adds 30 to timeLimit.
                if (raceMode == 5 && player.lap < 2) {
                    timeLimit += 30;
                    showHint(15);
                }
                if (raceMode != 2 && raceMode != 3 && raceMode != 6 && raceMode != 8 && raceMode != 5) {
                    rival.active = false;
                }
                // 16384 units is 4 seconds.
                introTimer = 16384;
                clearKeys();
                returnToScreen();
            }
            break;
        default:
            break;
        }
        // Counts only frames that reach the end. The pause and post-race dialog returns skip it.
        frameTicks++;
    }
}
