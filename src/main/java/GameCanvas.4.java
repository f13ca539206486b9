import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean[] flagsTable;
    static int frameCounter2;
    private static short[][] tileFrames;
    private static int slotCount;
    private static Image bannerImage;
    static int cursorY;
    static boolean animating;
    static int itemCount;
    private static short[] tileFlags2;
    private static int[][][] itemInfo2;
    static short[][] bonusTable;
    static short[][] edgeB;
    static int boxWidth;
    private static Sprite[] fonts;
    private static byte[][] tileFlags;
    private static byte[] tileCounts;
    private static int[] itemIds;
    private static byte[][] animTable;
    private static int prevKeyRight;
    private static int fadeStep;
    static boolean paused2;
    static int[] scores;
    private static String resourcePath;
    private static int[] spriteCounters;
    private static int[] scoreTotals;
    static Actor player;
    private static boolean bonusMode;
    private static int[] itemCounts;
    private static int buildingCount;
    private static int[] charCodes;
    private static byte[][][] levelGoals;
    private static Sprite backgroundSprite;
    private static byte[] scale;
    private static int animOffset;
    static int dirtyFlags;
    private static Sprite[] frameLayers;
    private static byte[][] frameData;
    static final int[][] charInfo;
    static Sprite[] sprites;
    static byte[] buttons;
    private static int[][] buildingTable;
    static int gameMode;
    private static int[][] itemTable;
    private static byte[] loadout;
    private static int[][] layerMasks;
    private static int[][] choices;
    private static byte[] layerVisible;
    private static short[][] layerPositions;
    private static Image bufferImage;
    static int[] itemIds4;
    static int[] itemIds3;
    private static byte[][][] sectionData;
    private static int stepIndex;
    private static int[] sectionTimers;
    private static int hintIndex;
    private static int[] commandBuffer;
    static Graphics screenGraphics;
    private static byte commandCount;
    private static Graphics bufferGraphics;

    static void handleActorEvent(Actor actor, int type) {
        // Outside mode 4, type 0 ignores kinds other than 1 and 3. In every mode, the other types
        // ignore kinds other than 1 to 3.
        if (type == 0) {
            if (gameMode == 4) {
                if (actor.kind == 3) {
                    triggerEvent(17);
                } else if (actor.variant == 0) {
                    triggerEvent(20);
                } else {
                    triggerEvent(19);
                }
            } else {
                if (gameMode == 1) {
                    // In mode 1, every type 0 event sets dirty bit 16, and kind 1 also counts a
                    // hint.
                    if (actor.kind == 1) {
                        hintIndex++;
                    }
                    dirtyFlags |= 16;
                }
                if (actor.kind == 3) {
                    triggerEvent(17);
                } else if (actor.kind == 1) {
                    triggerEvent(16);
                }
            }
        } else if (actor.kind == 2) {
            if (gameMode == 4) {
                triggerEvent(12);
            } else {
                triggerEvent(7);
            }
        } else if (actor.kind == 1) {
            if (gameMode == 4) {
                if (actor.variant == 0) {
                    triggerEvent(14);
                } else {
                    triggerEvent(13);
                }
            } else if (type == 3) {
                if (player.level > 1) {
                    triggerEvent(9);
                } else {
                    triggerEvent(8);
                }
            } else {
                triggerEvent(10);
            }
        } else if (actor.kind == 3) {
            triggerEvent(11);
        }
    }

    /**
     * Reads one record of resource /6 into lev and returns its first byte.
     */
    private static int loadLevelHeader(int levelIdx, Actor lev) {
        int index = -1;
        try {
            ResourceLoader.open("/6");
            ResourceLoader.seek(levelIdx);
            lev.reset(0, 0, 0, 0);
            index = ResourceLoader.readByte();
            lev.active = ResourceLoader.readByte() != 0;
            lev.size = ResourceLoader.readShort() << 12;
            lev.speed = ResourceLoader.toFixed(ResourceLoader.readShort(), 8);
            // Shorts become 12-bit fixed point scaled by 10/36; e.g. 36 gives (36 << 12) * 10 / 36
            // = 40960, which is 10.0.
            lev.limits[0] = ((ResourceLoader.readShort() << 12) * 10) / 36;
            lev.limits[1] = ((ResourceLoader.readShort() << 12) * 10) / 36;
            lev.limits[2] = ((ResourceLoader.readShort() << 12) * 10) / 36;
            lev.limits[3] = ((ResourceLoader.readShort() << 12) * 10) / 36;
            int count = ResourceLoader.readByte();
            lev.steps = new int[(count + 1)];
            lev.steps[0] = 0;
            for (int i = 0; i < count; i++) {
                lev.steps[i + 1] = ((ResourceLoader.readShort() << 12) * 10) / 36;
            }
            lev.stats = new short[12];
            // A byte b becomes b / 100 in 12-bit fixed point; e.g. 50 gives (500 << 12) / 1000 =
            // 2048, which is 0.5.
            lev.stats[0] = (short) (((ResourceLoader.readByte() * 10) << 12) / 1000);
            lev.stats[1] = (short) (((ResourceLoader.readByte() * 10) << 12) / 1000);
            lev.stats[2] = (short) (ResourceLoader.readByte() * 100);
            lev.energy = lev.stats[2];
            lev.stats[4] = (short) ResourceLoader.readByte();
            lev.stats[5] = (short) ResourceLoader.readByte();
            lev.stats[6] = (short) ResourceLoader.readByte();
            lev.stats[7] = (short) ResourceLoader.readByte();
            lev.stats[8] = (short) ResourceLoader.readByte();
            lev.stats[9] = (short) (ResourceLoader.readByte() * 10);
            lev.stats[10] = (short) ResourceLoader.readByte();
            lev.stats[11] = (short) ResourceLoader.readByte();
            // Only kind 0 replaces the shared tables, which all actors see; other kinds skip the
            // same bytes so style is still read from the right offset.
            if (lev.kind == 0) {
                Actor.sharedData = new byte[6][];
                for (int i2 = 0; i2 < 6; i2++) {
                    int len = ResourceLoader.readByte();
                    Actor.sharedData[i2] = new byte[(len * 3)];
                    if (len > 0) {
                        ResourceLoader.read(Actor.sharedData[i2], 0, len * 3);
                    }
                }
            } else {
                for (int i3 = 0; i3 < 6; i3++) {
                    ResourceLoader.skip(ResourceLoader.readByte() * 3);
                }
            }
            lev.style = (byte) ResourceLoader.readByte();
        } catch (Exception e) {
        }
        return index;
    }

    private static void initTables() {
        tileFlags2 = new short[560];
        tileFrames = new short[3][4];
        try {
            int n = charCodes.length;
            for (int i = 0; i < tileFlags2.length; i++) {
                tileFlags2[i] = 0;
            }
            for (int i2 = 0; i2 < n; i2++) {
                // Maps each character code to its position in charCodes, so every code must be
                // below 560. Positions pass through a byte cast, so those above 127 turn negative.
                tileFlags2[charCodes[i2]] = (byte) i2;
            }
            for (int i3 = 0; i3 < 3; i3++) {
                // No open happens here, so the reads come from whichever resource is currently
                // open, four shorts per font.
                ResourceLoader.seek(i3 + 1);
                for (int j = 0; j < 4; j++) {
                    tileFrames[i3][j] = (short) ResourceLoader.readShort();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void loadLayer(int fi, int spIdx) {
        fonts[spIdx] = new Sprite();
        fonts[spIdx].load(ResourceLoader.loadData(fi), 0, 0, -1);
        // All fonts share one charMap; spIdx must be 0 to 2 since tileFrames has three rows.
        fonts[spIdx].charMap = tileFlags2;
        fonts[spIdx].metrics = tileFrames[spIdx];
    }

    private static void releaseSecondaryLayer() {
        // Clears every frame entry so the images can be collected even while fonts[1] itself stays
        // referenced; the Sprite object is kept.
        Sprite sp = fonts[1];
        if (sp != null) {
            if (sp.frames != null) {
                for (int i = 0; i < sp.frameCount; i++) {
                    if (sp.frames[i] != null) {
                        for (int j = 0; j < sp.frames[i].length; j++) {
                            sp.frames[i][j] = null;
                        }
                        sp.frames[i] = null;
                    }
                }
            }
            sp.releaseData();
        }
    }

    private static void preloadSprites(boolean flag) {
        for (int i = 0; i < bonusTable.length; i++) {
            if (bonusTable[i] != null) {
                short index = bonusTable[i][0];
                short fi = bonusTable[i][1];
                // Without flag, only the needed sprite slots are marked in flagsTable and nothing
                // loads.
                if (flag) {
                    cacheSprite(i + 10, index, fi, -1, -1, index == 15 ? 1 : 4);
                } else {
                    flagsTable[index] = true;
                }
                short temp;
                if (edgeB[i] != null && (temp = edgeB[i][0]) >= 0 && !flag) {
                    flagsTable[temp] = true;
                }
            }
        }
        if (flag) {
            for (int i2 = 0; i2 < bonusTable.length; i2++) {
                if (bonusTable[i2] != null) {
                    short index2 = bonusTable[i2][0];
                    sprites[index2] = null;
                }
                if (edgeB[i2] != null) {
                    // In the caching pass, the sprite named by edgeB must already be loaded and
                    // edgeB must be at least as long as bonusTable. Its frame 0 is decoded once,
                    // then the raw data is dropped.
                    Sprite sprite = sprites[edgeB[i2][0]];
                    if (sprite.data != null) {
                        sprite.loadFrame(0, 0, -1, -1);
                        sprite.releaseData();
                    }
                }
            }
        }
        System.gc();
    }

    // Blends two RGB colours channel by channel; alpha runs from 0 (co2) to 256 (co1).
    private static int blendColor(int co1, int co2, int alpha) {
        int coo = 16711680;
        int res = -16777216;
        if (alpha <= 0) {
            return co2;
        }
        if (alpha >= 256) {
            return co1;
        }
        while (coo > 0) {
            // Products on the top channel can pass Integer.MAX_VALUE, but the wrap only touches
            // bits the mask drops. The result is always opaque, e.g. co1 0xFF0000, co2 0x0000FF,
            // alpha 128 gives 0xFF7F007F.
            res |= coo & ((((co1 & coo) * alpha) + ((co2 & coo) * (256 - alpha))) >> 8);
            coo >>= 8;
        }
        return res;
    }

    private static Sprite createLayer(int type, boolean flag, int index, int palette) {
        Sprite sp = new Sprite();
        sp.load(ResourceLoader.loadData(type), 0, index, -1);
        // With flag, every frame is decoded now and the raw data released; otherwise the data
        // stays for later loadFrame calls.
        if (flag) {
            for (int i = 0; i < sp.frameCount; i++) {
                sp.loadFrame(i, index, -1, -1);
            }
            sp.releaseData();
        }
        return sp;
    }

    private static void setLayer(int soNum, boolean flag) {
        sprites[soNum] = createLayer(soNum, flag, 0, -1);
    }

    // Runs one loading step per call; returns true once every step is done.
    private static boolean runLoadStep() {
        System.gc();
        // Steps not listed here only advance fadeStep. A case that decrements fadeStep cancels the
        // increment at the bottom, so the same step runs again on the next call; cases 4, 16, 17
        // and 21 walk stepIndex across the slots this way. Step 39 returns before the increment,
        // so every later call keeps returning true.
        switch (fadeStep) {
            case 1:
                ResourceLoader.open("/3");
                ResourceLoader.preload(0, animOffset);
                ResourceLoader.close();
                break;
            case 3:
                saveGame();
                if (bufferImage == null) {
                    // Created once and reused by later loads; releaseResources drops it so the
                    // next load recreates it.
                    bufferImage = Image.createImage(240, 320);
                    bufferGraphics = bufferImage.getGraphics();
                }
                layerMasks = new int[slotCount][8];
                choices = new int[slotCount][];
                layerVisible = new byte[slotCount];
                layerPositions = new short[slotCount][6];
                loadout = new byte[8];
                spriteCounters = new int[5];
                sectionTimers = new int[slotCount];
                ResourceLoader.open("/6");
                stepIndex = 0;
                break;
            case 4:
                if (stepIndex < slotCount) {
                    int i = stepIndex;
                    ResourceLoader.seek(charInfo[i][0]);
                    sectionTimers[i] = ResourceLoader.readByte();
                    ResourceLoader.skip(13);
                    // These skips follow the record layout loadLevelHeader reads: 13 bytes for the
                    // active flag and six shorts, then the step shorts plus its 11 stat bytes,
                    // then six groups of three-byte entries.
                    ResourceLoader.skip(ResourceLoader.readByte() * 2 + 11);
                    for (int j = 0; j < 6; j++) {
                        ResourceLoader.skip(ResourceLoader.readByte() * 3);
                    }
                    int nc = ResourceLoader.readByte();
                    choices[i] = new int[nc];
                    for (int k = 0; k < nc; k++) {
                        // Packs the three bytes into an opaque 0xFFRRGGBB colour.
                        choices[i][k] = -16777216 | (ResourceLoader.readByte() << 16) | ((ResourceLoader.readByte() & 255) << 8) | (ResourceLoader.readByte() & 255);
                    }
                    layerVisible[i] = (byte) ResourceLoader.readByte();
                    layerPositions[i][0] = (short) ResourceLoader.readShort();
                    layerPositions[i][1] = (short) ResourceLoader.readShort();
                    layerPositions[i][2] = (short) ResourceLoader.readByte();
                    layerPositions[i][3] = (short) ResourceLoader.readByte();
                    int ng = ResourceLoader.readByte();
                    for (int k2 = 0; k2 < ng; k2++) {
                        int na = ResourceLoader.readByte();
                        layerMasks[i][na] = ResourceLoader.readShort();
                    }
                    for (int k3 = 0; k3 < 8; k3++) {
                        int[] iArr = layerMasks[i];
                        iArr[k3] = iArr[k3] | 1;
                    }
                    // Overwrites slot 0 with one bit per colour read above, e.g. nc = 3 gives
                    // 0b111; the loop before only guarantees bit 0 in the other slots.
                    layerMasks[i][0] = (1 << nc) - 1;
                    fadeStep--;
                    stepIndex++;
                    break;
                } else {
                    ResourceLoader.close();
                    break;
                }
            case 5:
                ResourceLoader.open("/4");
                break;
            case 6:
                // Decoded once and kept across loads; releaseResources does not clear it.
                if (backgroundSprite == null) {
                    backgroundSprite = new Sprite();
                    backgroundSprite = createLayer(17, false, 0, -1);
                    backgroundSprite.loadFrame(0, 0, -1, -1);
                    backgroundSprite.releaseData();
                }
                swapToBuffer();
                backgroundSprite.draw(screenGraphics, 0, 120, 120, 0);
                restoreGraphics();
                System.gc();
                break;
            case 8:
                frameData = new byte[4][];
                for (int i2 = 0; i2 < 4; i2++) {
                    // Odd resources 1, 3, 5 and 7 are kept as raw data, while the even ones 2, 4,
                    // 6 and 8 become the layers below.
                    frameData[i2] = ResourceLoader.loadData((i2 << 1) + 1);
                }
                bannerImage = Image.createImage(frameData[0], 0, frameData[0].length);
                frameLayers = new Sprite[4];
                for (int k4 = 0; k4 < 4; k4++) {
                    frameLayers[k4] = createLayer((k4 << 1) + 2, false, 0, -1);
                }
                ResourceLoader.close();
                break;
            case 9:
                ResourceLoader.open("/5");
                break;
            case 10:
                fonts[0] = null;
                System.gc();
                loadLayer(0, 0);
                break;
            case 12:
                fonts[1] = null;
                System.gc();
                loadLayer(1, 1);
                fonts[1].loadFrame(0, 0, -1, -1);
                fonts[1].loadFrame(2, 0, -1, -1);
                fonts[1].loadFrame(1, 0, -1, -1);
                fonts[1].releaseData();
                break;
            case 13:
                loadLayer(2, 2);
                break;
            case 14:
                stepIndex = 0;
                sprites[7] = createLayer(7, false, -1, -1);
                break;
            case 16:
                if (stepIndex < slotCount) {
                    if (layerVisible[stepIndex] != -1) {
                        setLayer(layerVisible[stepIndex], false);
                    }
                    fadeStep--;
                    stepIndex++;
                    break;
                } else {
                    stepIndex = 0;
                    break;
                }
            case 17:
                // A negative stepIndex makes this step repeat, counting up to 0; from 0 or above
                // it resets to 0 and moves on.
                if (stepIndex >= 0) {
                    stepIndex = 0;
                    break;
                } else {
                    stepIndex++;
                    fadeStep--;
                    break;
                }
            case 19:
                setLayer(29, true);
                break;
            case 20:
                setLayer(30, true);
                setLayer(31, false);
                break;
            case 21:
                if (stepIndex < slotCount) {
                    setLayer(charInfo[stepIndex][2], false);
                    stepIndex++;
                    fadeStep--;
                    break;
                } else {
                    int but = buttons[0];
                    // Once the slots are done, the first button's image is loaded as well.
                    ensureImageLoaded(but, animTable[but][0]);
                    stepIndex = 0;
                    break;
                }
            case 23:
                setLayer(38, true);
                break;
            case 24:
                setLayer(39, false);
                break;
            case 25:
                setLayer(40, true);
                ResourceLoader.close();
                break;
            case 31:
                int index = 4;
                ResourceLoader.open("/1");
                ResourceLoader.seek(4);
                scale = new byte[5];
                // Entry 0 stays 0; only entries 1 to 4 come from the file.
                for (int iItr = 1; iItr < 5; iItr++) {
                    scale[iItr] = (byte) ResourceLoader.readByte();
                }
                itemIds = new int[8];
                itemCounts = new int[8];
                tileCounts = new byte[8];
                itemTable = new int[8][];
                tileFlags = new byte[8][];
                levelGoals = new byte[8][][];
                for (int i_2 = 0; i_2 < 8; i_2++) {
                    itemIds[i_2] = ResourceLoader.readShort();
                    itemCounts[i_2] = ResourceLoader.readByte();
                    tileCounts[i_2] = (byte) ResourceLoader.readByte();
                    itemTable[i_2] = new int[tileCounts[i_2]];
                    levelGoals[i_2] = new byte[tileCounts[i_2]][5];
                    tileFlags[i_2] = new byte[tileCounts[i_2]];
                    // Entry 0 reads only an id and keeps zero flags and goals; a tile count of 0
                    // makes this index throw.
                    itemTable[i_2][0] = ResourceLoader.readShort();
                    for (int j2 = 1; j2 < tileCounts[i_2]; j2++) {
                        int btt = ResourceLoader.readShort();
                        itemTable[i_2][j2] = btt & 4095;
                        tileFlags[i_2][j2] = (byte) ResourceLoader.readByte();
                        levelGoals[i_2][j2][0] = (byte) ResourceLoader.readByte();
                        // The top four bits of the first short are sign flags for the four goal
                        // nibbles, and the low 12 bits are the item id. E.g. btt 0x2ABC and btt2
                        // 0x0431 store id 0xABC and goals 1, -3, 4, 0.
                        int sgn = btt >> 12;
                        int btt2 = ResourceLoader.readShort();
                        for (int k = 1; k < 5; k++) {
                            levelGoals[i_2][j2][k] = (byte) ((btt2 >> ((k - 1) << 2)) & 15);
                            if (((sgn >> (k - 1)) & 1) != 0) {
                                levelGoals[i_2][j2][k] = (byte) (-levelGoals[i_2][j2][k]);
                            }
                        }
                    }
                }
                scoreTotals = new int[5];
                for (int k2 = 1; k2 < 5; k2++) {
                    for (int l = 0; l < 8; l++) {
                        // Row 0 is never read, so each maximum starts at 0 and negative goals
                        // never lower a total.
                        byte maxG = levelGoals[l][0][k2];
                        for (int m = 1; m < tileCounts[l]; m++) {
                            if (maxG < levelGoals[l][m][k2]) {
                                maxG = levelGoals[l][m][k2];
                            }
                        }
                        scoreTotals[k2] = scoreTotals[k2] + maxG;
                    }
                }
                byte maxN = 0;
                for (int ii = 0; ii < 8; ii++) {
                    if (maxN < tileCounts[ii]) {
                        maxN = tileCounts[ii];
                    }
                }
                int start = Math.max((int) maxN, slotCount);
                int start2 = Math.max(start, buildingCount);
                commandCount = 0;
                // Holds as many entries as the longest of the tile lists, the slots, the
                // buildings, and never fewer than 8.
                commandBuffer = new int[Math.max(start2, 8)];
                ResourceLoader.close();
                break;
            case 32:
                sectionData = new byte[buildingCount][][];
                itemInfo2 = new int[buildingCount][][];
                ResourceLoader.open("/2");
                for (int ii2 = 0; ii2 < buildingCount; ii2++) {
                    ResourceLoader.seek(buildingTable[ii2][0]);
                    int nb = ResourceLoader.readByte();
                    sectionData[ii2] = new byte[nb][32];
                    itemInfo2[ii2] = new int[nb][10];
                    for (int j3 = 0; j3 < nb; j3++) {
                        itemInfo2[ii2][j3][0] = ResourceLoader.readByte();
                        itemInfo2[ii2][j3][6] = ResourceLoader.readShort();
                        itemInfo2[ii2][j3][7] = ResourceLoader.readShort();
                        itemInfo2[ii2][j3][8] = ResourceLoader.readShort();
                        itemInfo2[ii2][j3][1] = ResourceLoader.readByte();
                        itemInfo2[ii2][j3][9] = ResourceLoader.readByte();
                        itemInfo2[ii2][j3][2] = ResourceLoader.readByte();
                        itemInfo2[ii2][j3][3] = ResourceLoader.readShort();
                        itemInfo2[ii2][j3][4] = ResourceLoader.readByte();
                        itemInfo2[ii2][j3][5] = ResourceLoader.readByte();
                        ResourceLoader.read(sectionData[ii2][j3], 0, 32);
                        // Skips two variable blocks: a byte count of five-byte entries, then a
                        // short count of two-byte entries.
                        ResourceLoader.skip(ResourceLoader.readByte() * 5);
                        ResourceLoader.skip(ResourceLoader.readShort() << 1);
                        // For types 3, 2 and 8, fields 6 to 8 are kept multiplied by 1000; other
                        // types keep the raw shorts.
                        if (itemInfo2[ii2][j3][0] == 3 || itemInfo2[ii2][j3][0] == 2 || itemInfo2[ii2][j3][0] == 8) {
                            int[] iArr2 = itemInfo2[ii2][j3];
                            iArr2[6] = iArr2[6] * 1000;
                            int[] iArr3 = itemInfo2[ii2][j3];
                            iArr3[7] = iArr3[7] * 1000;
                            int[] iArr4 = itemInfo2[ii2][j3];
                            iArr4[8] = iArr4[8] * 1000;
                        }
                    }
                }
                ResourceLoader.close();
                break;
            case 33:
                ResourceLoader.open("/7");
                ResourceLoader.loadSound(0);
                ResourceLoader.loadSound(1);
                ResourceLoader.loadSound(7);
                ResourceLoader.loadSound(8);
                ResourceLoader.close();
                break;
            case 34:
                if (prevKeyRight == 36) {
                    ResourceLoader.setTrack(bonusMode ? 1 : 7, 0);
                } else {
                    ResourceLoader.setTrack(0, 0);
                }
                applyVolume();
                break;
            case 37:
                updateLevel();
                break;
            case 39:
                return true;
        }
        fadeStep++;
        return false;
    }

    private static void releaseResources() {
        bufferImage = null;
        bufferGraphics = null;
        // Clears slots 0 to 40, so sprites needs at least 41 entries.
        for (int i = 0; i < 41; i++) {
            sprites[i] = null;
        }
        ResourceLoader.freeImages(0);
        ResourceLoader.freeBank(0);
        ResourceLoader.freeSound(0);
        ResourceLoader.freeSound(1);
        ResourceLoader.freeSound(8);
        scale = null;
        itemIds = null;
        itemCounts = null;
        tileCounts = null;
        itemTable = null;
        tileFlags = null;
        levelGoals = null;
        spriteCounters = null;
        layerMasks = null;
        loadout = null;
        sectionData = null;
        itemInfo2 = null;
        sectionTimers = null;
        // fonts[1] keeps its Sprite object but loses its frames, while fonts[0], fonts[2] and
        // backgroundSprite stay loaded.
        releaseSecondaryLayer();
        ResourceLoader.freeAll();
        // frameLayers and frameData are still null if loading never reached step 8.
        if (frameLayers != null) {
            for (int i2 = 0; i2 < frameLayers.length; i2++) {
                frameLayers[i2].releaseData();
                frameLayers[i2] = null;
            }
            frameLayers = null;
        }
        if (frameData != null) {
            for (int i3 = 0; i3 < frameData.length; i3++) {
                frameData[i3] = null;
            }
            frameData = null;
        }
        bannerImage = null;
        resourcePath = null;
    }
}
