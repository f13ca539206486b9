import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    private static int[][] buildingTable;
    static final int[][] charInfo;
    private static int animOffset;
    static byte[] buttons;
    static int gameMode;
    static boolean paused2;
    static int[] scores;
    private static int[] paletteValues;
    private static byte[][] animTable;
    static Sprite[] sprites;
    private static int[] dataBuffer;
    private static byte[][] scaleOffsets;
    private static Image[][] tileImages;
    private static int[] floatValue;
    private static int[] floatTimer;
    private static Sprite[] fonts;
    static Sprite carSprite;
    private static Sprite controlSprite;
    private static short[] tileFlags2;
    private static short[][] tileFrames;
    private static int fadeStep;
    private static int stepIndex;
    private static int[] cache;
    private static int[] frameBuffer;
    private static Image[] frameImages;
    private static Image backImage;
    private static Sprite backSprite;
    private static int startY;
    private static int startYOffset;
    private static int scrollSpeed;
    private static int mapBorder;
    private static int bgColorTop;
    private static int bgColorBottom;
    private static int accentColor;
    private static int fillPalette;
    private static int paletteBase;
    private static int fogStart;
    private static Image[][] animFrames;
    private static int panelColor;
    private static int borderColor;
    static int sceneHeight;
    static int sceneDepth;
    private static int highlightColor;
    private static int fillColor;
    private static int footerColor;
    private static int tintColor;
    static byte sectionCount;
    private static short[] tileWidths;
    static int sectionSize;
    static int sectionBase;
    static int activeSectionCount;
    static int sectionMask;
    static int itemTotal;
    static int[] itemAngleX;
    static int[] itemAngleY;
    static byte[] itemShade;
    private static int transparentIndex;
    static boolean useAltPalette;
    static int altPaletteIndex;
    private static int groupCount;
    private static byte[] groupSizes;
    private static short[][][] groupShapes;
    static short[][] groupPoints;
    private static int hitCount;
    private static int[] effectSpeeds;
    private static int[][] effectColors;
    private static byte[] bufferBytes;
    static short[][] shapeEdgesA;
    static short[][] shapeEdgesB;
    static int[] shapeOffsetX;
    static int[] shapeOffsetY;
    private static int markerCount;
    static byte[] lightCodes;
    static short[] lightAmounts;
    static short[] cellKinds;
    static byte[] cellLevels;
    private static int[] bandIndex;
    static int[] spawnX;
    static int[] spawnY;
    static int[] spawnZ;
    static int[] cellWidths;
    static int[] cellHeights;
    static int[] cellOffsets;
    private static int[] bandScale;
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] bandCount;
    private static Actor[][] bandSprites;
    private static short[] bucketCount;
    private static Actor[][] buttonSprites;
    private static int[] counterA;
    private static int[] counterB;
    private static int[] counterC;
    private static int extraCount;
    private static int[] counterD;
    private static short[] extraX;
    private static short[] extraY;
    private static int primaryTint;
    private static int secondaryTint;
    private static int[] cameraXs;
    private static int[] alphaLevels;
    private static int[] cameraZs;
    private static int playerLayerIndex;
    static Actor player;
    static Actor rival;
    static Actor guard;
    static Actor cursor;
    static Actor marker;
    static Actor[] actors;
    private static boolean bonusRound;
    private static int saveSlotA;
    private static int saveSlotB;
    private static boolean[] flagsTable;
    private static int[][] recordTable;

    // Runs one step of level loading; returns true once every step is done.
    private static boolean stepState()
    {
        // Collects garbage before every step so that each load starts with as much free heap as
        // possible.
        System.gc();
        switch(fadeStep) {
            case 1:
            {
                saveGame();
                int cellId;
                // Cell 21 swaps in character 5 with variant 2. The earlier values are kept in
                // saveSlotA and saveSlotB.
                if((cellId = getCellId(GameCanvas.buttons[1], GameCanvas.buttons[2])) == 21) {
                    saveSlotA = GameCanvas.buttons[0];
                    saveSlotB = GameCanvas.animTable[GameCanvas.buttons[0]][0];
                    GameCanvas.buttons[0] = 5;
                    GameCanvas.animTable[GameCanvas.buttons[0]][0] = 2;
                }
                bonusRound = GameCanvas.gameMode == 3 && (cellId == 9 || cellId == 19);
                GameCanvas.flagsTable = new boolean[41];
                GameUtil.openPack("/3");
                GameUtil.loadBlock(2, animOffset);
                GameCanvas.recordTable = new int[10][3];
                break;
            }

            case 2:
                GameUtil.openPack("/7");
                GameUtil.loadEntry(2 + GameCanvas.buttons[5]);
                GameUtil.loadEntry(6);
                GameUtil.loadEntry(7);
                GameUtil.loadEntry(8);
                GameUtil.selectEntry(2 + GameCanvas.buttons[5], 0);
                bandIndex = new int[8];
                GameCanvas.spawnX = new int[9];
                GameCanvas.spawnY = new int[9];
                GameCanvas.spawnZ = new int[9];
                GameCanvas.cellWidths = new int[8];
                GameCanvas.cellHeights = new int[8];
                GameCanvas.cellOffsets = new int[8];
                GameCanvas.bandScale = new int[9];
                GameCanvas.clipBottom = new int[8];
                GameCanvas.clipLeft = new int[9];
                GameCanvas.clipWidth = new int[9];
                GameCanvas.bandCount = new short[8];
                bandSprites = new Actor[8][10];
                GameCanvas.bucketCount = new short[8];
                GameCanvas.buttonSprites = new Actor[8][10];
                GameCanvas.counterA = new int[9];
                GameCanvas.counterB = new int[9];
                GameCanvas.counterC = new int[9];
                break;

            case 3:
            {
                int levelFile = buildingTable[GameCanvas.buttons[1]][0];
                byte track = GameCanvas.buttons[2];
                try {
                    GameUtil.openPack("/2");
                    GameUtil.openEntry(levelFile);
                    int trackCount = GameUtil.readByte();
                    int skipCount = 0;
                    // Walks every track record in file order, and only the selected track keeps
                    // its data. Each record is 7 bytes, a skip-count byte, 38 bytes, a byte n
                    // followed by n*5 bytes, and a short count followed by that many shorts.
                    // Skipped records must consume exactly the same number of bytes, or every
                    // later read is misaligned.
                    for(int t = 0; t < trackCount; t++) {
                        GameUtil.skip(7);
                        if(t == track) {
                            skipCount = GameUtil.readByte();
                        } else {
                            GameUtil.readByte();
                        }
                        GameUtil.skip(38);
                        GameUtil.skip(GameUtil.readByte() * 5);
                        int kindCount = GameUtil.readShort();
                        if(t == track) {
                            GameCanvas.cellKinds = new short[kindCount];
                            for(int k = 0; k < kindCount; k++) {
                                short kind = (short) GameUtil.readShort();
                                GameCanvas.cellKinds[k] = kind;
                            }
                        } else {
                            GameUtil.skip(kindCount << 1);
                        }
                    }

                    cache = new int[7];
                    cache[0] = GameUtil.readByte();
                    cache[1] = GameUtil.readByte();
                    startY = -30 + GameUtil.readByte();
                    startYOffset = 10 + GameUtil.readByte();
                    scrollSpeed = GameUtil.readByte();
                    mapBorder = GameUtil.readByte();
                    // Packs three stream bytes into an opaque ARGB colour, for example 0x12, 0x34,
                    // 0x56 giving 0xFF123456. The same packing is used for every colour read
                    // below.
                    bgColorTop = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    bgColorBottom = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    accentColor = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    fillPalette = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    paletteBase = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    fogStart = GameUtil.readShort();
                    cache[2] = GameUtil.readByte();
                    cache[3] = GameUtil.readByte();
                    cache[4] = GameUtil.readShort();
                    cache[5] = GameUtil.readShort();
                    cache[6] = GameUtil.readShort();
                    panelColor = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    borderColor = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    sceneHeight = GameUtil.readShort();
                    sceneDepth = GameUtil.readShort();
                    highlightColor = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    fillColor = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    // high nibble: section count, low nibble: mask of active sections
                    byte packed = (byte) GameUtil.readByte();
                    // Only bits 4 to 6 are taken, so the count is 0 to 7. For example, packed 0x35
                    // gives 3 sections with mask 0101, which is 2 active sections.
                    GameCanvas.sectionCount = (byte) ((packed & 0x70) >> 4);
                    GameCanvas.sectionMask = (byte) (packed & 0xf);
                    // Sections evenly split twice the scene height and are centred on zero. For
                    // example, sceneHeight 120 with 3 sections gives size 80 and base -80, so the
                    // centres are -80, 0 and 80. A count of 0 divides by zero and ends step 3 in
                    // the catch.
                    GameCanvas.sectionSize = (sceneHeight << 1) / GameCanvas.sectionCount;
                    GameCanvas.sectionBase = -(GameCanvas.sectionSize * GameCanvas.sectionCount) / 2 + GameCanvas.sectionSize / 2;
                    GameCanvas.activeSectionCount = 0;
                    for(int k = 0; k < GameCanvas.sectionCount; k++) {
                        if((GameCanvas.sectionMask >> k & 1) == 1) {
                            GameCanvas.activeSectionCount++;
                        }
                    }
                    footerColor = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    tintColor = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    // A stored 255 means no transparent index and becomes -1.
                    if((GameCanvas.transparentIndex = GameUtil.readByte()) == 255)
                    {
                        GameCanvas.transparentIndex = -1;
                    }
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readShort();
                    GameUtil.readShort();
                    GameUtil.readShort();
                    GameCanvas.primaryTint = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    GameCanvas.secondaryTint = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                    GameUtil.readShort();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    GameUtil.readByte();
                    // Each extra entry is one colour and two shorts. With no entries the arrays
                    // are set to null, so nothing from an earlier level is left in them.
                    if((GameCanvas.extraCount = GameUtil.readByte()) != 0) {
                        counterD = new int[GameCanvas.extraCount];
                        extraX = new short[GameCanvas.extraCount];
                        extraY = new short[GameCanvas.extraCount];
                        for(int k = 0; k < GameCanvas.extraCount; k++) {
                            counterD[k] = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                            extraX[k] = (short) GameUtil.readShort();
                            extraY[k] = (short) GameUtil.readShort();
                        }
                    } else
                    {
                        counterD = null;
                        extraX = null;
                        extraY = null;
                    }
                    int shapeCount;
                    if((shapeCount = GameUtil.readShort()) > 0) {
                        GameCanvas.shapeOffsetX = new int[shapeCount];
                        GameCanvas.shapeOffsetY = new int[shapeCount];
                        GameCanvas.shapeEdgesA = new short[shapeCount][];
                        GameCanvas.shapeEdgesB = new short[shapeCount][];
                        // Each shape is four edge-end bytes followed by two offset shorts. An edge
                        // array is only created when both of its ends are present; otherwise the
                        // slot stays null, and readers must check for that.
                        for(int k = 0; k < shapeCount; k++) {
                            // 255 marks an unused edge end
                            int startA = GameUtil.readByte();
                            if(startA == 255)
                            {
                                startA = -1;
                            }
                            int endA = GameUtil.readByte();
                            if(endA == 255)
                            {
                                endA = -1;
                            }
                            int startB = GameUtil.readByte();
                            if(startB == 255)
                            {
                                startB = -1;
                            }
                            int endB = GameUtil.readByte();
                            if(endB == 255)
                            {
                                endB = -1;
                            }
                            if(startA >= 0 && endA >= 0) {
                                GameCanvas.shapeEdgesA[k] = new short[2];
                                GameCanvas.shapeEdgesA[k][0] = (short) startA;
                                GameCanvas.shapeEdgesA[k][1] = (short) endA;
                            }
                            if(startB >= 0 && endB >= 0) {
                                GameCanvas.shapeEdgesB[k] = new short[3];
                                GameCanvas.shapeEdgesB[k][0] = (short) startB;
                                GameCanvas.shapeEdgesB[k][1] = (short) endB;
                                // The third slot of a B edge starts at 0 and is not read from the
                                // stream.
                                GameCanvas.shapeEdgesB[k][2] = 0;
                            }
                            GameCanvas.shapeOffsetX[k] = GameUtil.readShort();
                            GameCanvas.shapeOffsetY[k] = GameUtil.readShort();
                        }
                    }
                    if((GameCanvas.groupCount = GameUtil.readShort()) > 0) {
                        GameCanvas.groupSizes = new byte[GameCanvas.groupCount];
                        GameCanvas.groupShapes = new short[GameCanvas.groupCount][][];
                        GameCanvas.groupPoints = new short[GameCanvas.groupCount][];
                        for(int group = 0; group < GameCanvas.groupCount; group++) {
                            int pointCount;
                            if((pointCount = GameUtil.readByte()) > 0) {
                                // The stream holds pointCount x,y pairs, so this is 2*pointCount
                                // shorts. A count of 0 leaves this group's points null.
                                GameCanvas.groupPoints[group] = new short[pointCount << 1];
                                for(int i = 0; i < GameCanvas.groupPoints[group].length; i++) {
                                    GameCanvas.groupPoints[group][i] = (short) GameUtil.readShort();
                                }
                            }
                            GameCanvas.groupSizes[group] = (byte) GameUtil.readByte();
                            GameCanvas.groupShapes[group] = new short[GameCanvas.groupSizes[group]][];
                            for(int j = 0; j < GameCanvas.groupSizes[group]; j++) {
                                byte shapeType;
                                // Each shape record stores its type in slot 0. Type 0 is followed
                                // by 3 bytes, types 1 and 3 by 4 shorts, and type 2 by 6 shorts.
                                // Any other type reads nothing more and leaves the entry null.
                                if((shapeType = (byte) GameUtil.readByte()) == 0) {
                                    GameCanvas.groupShapes[group][j] = new short[4];
                                    GameCanvas.groupShapes[group][j][0] = (short) shapeType;
                                    GameCanvas.groupShapes[group][j][1] = (short) GameUtil.readByte();
                                    GameCanvas.groupShapes[group][j][2] = (short) GameUtil.readByte();
                                    GameCanvas.groupShapes[group][j][3] = (short) GameUtil.readByte();
                                } else
                                    if(shapeType == 1) {
                                        GameCanvas.groupShapes[group][j] = new short[5];
                                        GameCanvas.groupShapes[group][j][0] = (short) shapeType;
                                        GameCanvas.groupShapes[group][j][1] = (short) GameUtil.readShort();
                                        GameCanvas.groupShapes[group][j][2] = (short) GameUtil.readShort();
                                        GameCanvas.groupShapes[group][j][3] = (short) GameUtil.readShort();
                                        GameCanvas.groupShapes[group][j][4] = (short) GameUtil.readShort();
                                    } else
                                        if(shapeType == 2) {
                                            GameCanvas.groupShapes[group][j] = new short[7];
                                            GameCanvas.groupShapes[group][j][0] = (short) shapeType;
                                            GameCanvas.groupShapes[group][j][1] = (short) GameUtil.readShort();
                                            GameCanvas.groupShapes[group][j][2] = (short) GameUtil.readShort();
                                            GameCanvas.groupShapes[group][j][3] = (short) GameUtil.readShort();
                                            GameCanvas.groupShapes[group][j][4] = (short) GameUtil.readShort();
                                            GameCanvas.groupShapes[group][j][5] = (short) GameUtil.readShort();
                                            GameCanvas.groupShapes[group][j][6] = (short) GameUtil.readShort();
                                        } else
                   if(shapeType == 3) {
                       GameCanvas.groupShapes[group][j] = new short[5];
                       GameCanvas.groupShapes[group][j][0] = (short) shapeType;
                       GameCanvas.groupShapes[group][j][1] = (short) GameUtil.readShort();
                       GameCanvas.groupShapes[group][j][2] = (short) GameUtil.readShort();
                       GameCanvas.groupShapes[group][j][3] = (short) GameUtil.readShort();
                       GameCanvas.groupShapes[group][j][4] = (short) GameUtil.readShort();
                   }
                            }
                        }
                    }
                    if((GameCanvas.hitCount = GameUtil.readShort()) > 0) {
                        GameCanvas.effectSpeeds = new int[GameCanvas.hitCount];
                        GameCanvas.bufferBytes = new byte[GameCanvas.hitCount];
                        GameCanvas.effectColors = new int[GameCanvas.hitCount][2];
                        // Each hit record is a speed short, one byte and two colours.
                        for(int i = 0; i < GameCanvas.hitCount; i++) {
                            GameCanvas.effectSpeeds[i] = GameUtil.readShort();
                            GameCanvas.bufferBytes[i] = (byte) GameUtil.readByte();
                            for(int k = 0; k < 2; k++) {
                                GameCanvas.effectColors[i][k] = 0xff000000 | GameUtil.readByte() << 16 | (GameUtil.readByte() & 0xff) << 8 | GameUtil.readByte() & 0xff;
                            }
                        }
                    }
                    if((markerCount = GameUtil.readShort()) > 0) {
                        lightCodes = new byte[markerCount];
                        lightAmounts = new short[markerCount];
                        // Each marker record is a code byte followed by an amount short.
                        for(int i = 0; i < markerCount; i++) {
                            GameCanvas.lightCodes[i] = (byte) GameUtil.readByte();
                            GameCanvas.lightAmounts[i] = (short) GameUtil.readShort();
                        }
                    }
                    Actor.anchors = new int[8][];
                    for(int i = 0; i < 8; i++)
                    {
                        Actor.anchors[i] = new int[2];
                    }

                    GameUtil.readByte();
                    // skip the item blocks of the tracks before the selected one
                    for(int i = 0; i < skipCount; i++) {
                        GameUtil.skip((GameCanvas.itemTotal = GameUtil.readShort()) * 5);
                    }

                    GameCanvas.itemTotal = GameUtil.readShort();
                    GameCanvas.itemAngleX = new int[GameCanvas.itemTotal];
                    GameCanvas.itemAngleY = new int[GameCanvas.itemTotal];
                    GameCanvas.itemShade = new byte[GameCanvas.itemTotal];
                    for(int i = 0; i < GameCanvas.itemTotal; i++) {
                        // Bits 11 to 15 and bits 6 to 10 hold two signed 5-bit angles from -16 to
                        // 15, and bits 0 to 5 hold a shade from 0 to 63.
                        int packedItem = GameUtil.readShort();
                        int angleX = packedItem >> 11 & 0x1f;
                        if(angleX > 15)
                        {
                            angleX -= 32;
                        }
                        // Converts the angle to units of 2048 per 360. For example, 15 gives
                        // 30720/360 = 85, and -16 gives -91 because the division truncates toward
                        // zero.
                        GameCanvas.itemAngleX[i] = (angleX << 11) / 360;
                        int angleY = packedItem >> 6 & 0x1f;
                        if(angleY > 15)
                        {
                            angleY -= 32;
                        }
                        GameCanvas.itemAngleY[i] = (angleY << 11) / 360;
                        GameCanvas.itemShade[i] = (byte) (packedItem & 0x3f);
                    }

                    for(int i = 0; i < GameCanvas.itemTotal; i++) {
                        short kind = (short) GameUtil.readShort();
                        // A kind of 0 from the selected track means the kind is taken from the
                        // shared item block. cellKinds must therefore have at least itemTotal
                        // entries.
                        if(GameCanvas.cellKinds[i] == 0)
                        {
                            GameCanvas.cellKinds[i] = kind;
                        }
                        // Kinds whose top nibble is 4 (0x4000) use their low 11 bits to index
                        // lightCodes, and that code selects a shape's A edge. In modes 4 and 5
                        // such a cell is cleared unless that edge ends at 1.
                        if((GameCanvas.cellKinds[i] & 0xf000) == 16384) {
                            int lightIndex = lightCodes[GameCanvas.cellKinds[i] & 0x7ff] & 0xff;
                            short edgeEnd = shapeEdgesA[lightIndex][1];
                            if((gameMode == 5 || gameMode == 4) && edgeEnd != 1)
                            {
                                GameCanvas.cellKinds[i] = 0;
                            }
                        }
                    }

                    GameCanvas.cellLevels = new byte[GameCanvas.itemTotal];
                    for(int i = 0; i < GameCanvas.itemTotal; i++)
                    {
                        GameCanvas.cellLevels[i] = (byte) GameUtil.readByte();
                    }

                    // Ten slots are kept beyond the level's shape count.
                    tileImages = new Image[shapeCount + 10][];
                    scaleOffsets = new byte[shapeCount + 10][];
                    // The alternate palette is used in every mode except 2, 3, 5, 6 and 8.
                    if(gameMode != 5 && gameMode != 2 && gameMode != 3 && gameMode != 6 && gameMode != 8)
                    {
                        useAltPalette = true;
                    } else
                    {
                        useAltPalette = false;
                    }
                    GameCanvas.altPaletteIndex = 0;
                    GameCanvas.cameraXs = new int[4];
                    GameCanvas.cameraXs[0] = 650;
                    GameCanvas.cameraXs[1] = 650;
                    GameCanvas.cameraXs[2] = 630;
                    GameCanvas.cameraXs[3] = 620;
                    GameCanvas.alphaLevels = new int[4];
                    GameCanvas.alphaLevels[0] = 128;
                    GameCanvas.alphaLevels[1] = 128;
                    GameCanvas.alphaLevels[2] = 120;
                    GameCanvas.alphaLevels[3] = 115;
                    GameCanvas.cameraZs = new int[4];
                    GameCanvas.cameraZs[0] = 0;
                    GameCanvas.cameraZs[1] = 0;
                    GameCanvas.cameraZs[2] = 10;
                    GameCanvas.cameraZs[3] = 20;
                    GameUtil.closePack();
                    break;
                } catch(Exception ex) {
                    break;
                }
            }

            case 5:
            {
                GameUtil.openPack("/4");
                backImage = GameUtil.loadImage(cache[0]);
                int spriteId = cache[1];
                Sprite sprite = new Sprite();
                sprite.load(GameUtil.loadSpriteData(spriteId), 0, 0, -1);
                sprite.requestFrame(0, 0, -1, -1);
                sprite.loadFrames();
                backSprite = sprite;
                // 1024 ints hold one 64x16 frame image read in step 7. The 63 strip slots match
                // the widths 22 to 518 in steps of 8, since (518-22)/8+1 = 63.
                frameBuffer = new int[1024];
                frameImages = new Image[2];
                GameCanvas.animFrames = new Image[2][63];
                stepIndex = 0;
                break;
            }

            case 6:
                // Runs twice, loading frame images from cache[2] and then cache[3].
                frameImages[stepIndex] = GameUtil.loadImage(cache[2 + stepIndex]);
                if(++stepIndex < 2) {
                    fadeStep--;
                    break;
                }
                stepIndex = 0;
                break;

            case 7:
            {
                // builds scaled strips of the current frame image, one per width from 22 to 518
                int frame = stepIndex++;
                // dataBuffer must already hold at least 2*518 ints, because each strip is two rows
                // of up to 518 pixels.
                readPixels(frameImages[frame], frameBuffer, 0, 64, 0, 0, 64, 16);
                // The source image is released as soon as its pixels are copied, to lower peak
                // memory.
                frameImages[frame] = null;
                System.gc();
                Image[] strips = animFrames[frame];
                int farLimit = cache[6];
                int nearLimit = cache[5];
                int scale = cache[4];
                int stripIndex = 0;
                for(int width = 22; width <= 518; width += 8) {
                    int amount = 0;
                    int color = 0;
                    if(width >= farLimit) {
                        // Shift binds looser than minus, so this is (width-farLimit)*256 scaled
                        // over the remaining range. The blend rises from 0 at farLimit to 256 at
                        // width 518. For example, farLimit 390 and width 454 give 128, which is
                        // half.
                        amount = (width - farLimit << 8) / (518 - farLimit);
                        color = accentColor;
                    } else
                        if(width <= nearLimit) {
                            // Mirrors the far blend. It is 0 at nearLimit and rises to 256 at
                            // width 22.
                            amount = (width - nearLimit << 8) / (22 - nearLimit);
                            color = fillPalette;
                        }
                    // Picks the starting source row from width and scale. For example, width 22
                    // with scale 100 gives 11636*15/100 % 16 = 1.
                    int rowOffset = 256000 / width * 15 / scale % 16;
                    // 8.8 fixed-point step, so that half the strip width spans the 64-pixel source
                    // row. For example, width 22 gives step 1489, and 11 steps reach about pixel
                    // 63.
                    int step = 32768 / width;
                    for(int line = 0; line < 2; line++) {
                        int row;
                        // Adding the line index can reach 16, so the row wraps back into 0 to 15.
                        for(row = rowOffset + line; row >= 16; row -= 16) {}
                        int position = row * 64 << 8;
                        int base = line * width;
                        for(int x = 0; x < width >> 1; x++) {
                            int pixel = frameBuffer[position >> 8];
                            // Blends with the right-hand neighbour, except at the last pixel of a
                            // row, so that it never samples the next row.
                            if(((position >> 8) + 1) % 64 != 0)
                            {
                                pixel = blendColor(frameBuffer[(position >> 8) + 1], pixel, position & 0xff);
                            }
                            int blended = blendColor(color, pixel, amount);
                            // Each half is mirrored into the other. All widths are even, so every
                            // pixel of both rows gets written.
                            dataBuffer[base + x] = blended;
                            dataBuffer[base + (width - x - 1)] = blended;
                            position += step;
                        }
                    }

                    // Strips are opaque because alpha is not processed.
                    strips[stripIndex++] = Image.createRGBImage(dataBuffer, width, 2, false);
                }

                if(stepIndex < 2) {
                    fadeStep--;
                }
                break;
            }

            case 8:
                tileWidths = new short[63];
                for(int i = 0; i < 63; i++) {
                    if(GameCanvas.animFrames[0][i] != null)
                    {
                        // Each strip's width is split across the sections, and missing strips keep
                        // a width of 0.
                        tileWidths[i] = (short) (animFrames[0][i].getWidth() / GameCanvas.sectionCount);
                    }
                }

                // cache and frameBuffer are released here, so no later step may read the step-3
                // values kept in cache.
                cache = null;
                frameBuffer = null;
                System.gc();
                break;

            case 9:
                // Closes the pack opened in step 5.
                GameUtil.closePack();
                break;

            case 10:
                preloadSprites(false);
                break;

            case 11:
                // Each flag marks a sprite slot (0 to 40) that step 14 will load.
                GameCanvas.flagsTable[4] = true;
                GameCanvas.flagsTable[6] = true;
                GameCanvas.flagsTable[5] = true;
                break;

            case 12:
                GameCanvas.flagsTable[25] = true;
                GameCanvas.flagsTable[26] = true;
                GameCanvas.flagsTable[27] = true;
                GameCanvas.flagsTable[28] = true;
                GameCanvas.flagsTable[21] = true;
                GameCanvas.flagsTable[38] = true;
                GameCanvas.flagsTable[23] = true;
                break;

            case 13:
            {
                player = new Actor(0);
                // The slot returned for the player's sprite is kept, because steps 17, 18 and 20
                // index sprites by it.
                int layer = playerLayerIndex = loadLevelHeader(GameCanvas.charInfo[GameCanvas.buttons[0]][0], player);
                GameCanvas.flagsTable[layer] = true;
                if(!player.isSimple) {
                    GameCanvas.flagsTable[7] = true;
                }
                actors = new Actor[2];
                for(int i = 0; i < 2; i++) {
                    actors[i] = new Actor(4);
                }
                // Only modes other than 2, 3, 5, 6 and 8 create the rival.
                if(GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 6 && GameCanvas.gameMode != 8 && GameCanvas.gameMode != 5) {
                    GameCanvas.flagsTable[3] = true;
                    rival = new Actor(2);
                    rival.params = new short[12];
                    rival.params[6] = 120;
                    rival.params[9] = 200;
                }
                if(GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 7 && GameCanvas.gameMode != 6) {
                    cursor = new Actor(1);
                    cursor.copyFrom(player);
                    GameCanvas.cursor.params[9] /= 2;
                }
                if(GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 6) {
                    guard = new Actor(3);
                    loadLevelHeader(6, guard);
                    GameCanvas.guard.params[9] /= 2;
                    GameCanvas.flagsTable[8] = true;
                }
                if(GameCanvas.gameMode == 7 || GameCanvas.gameMode == 5) {
                    marker = new Actor(6);
                    marker.params = new short[12];
                    marker.params[6] = 200;
                    marker.params[9] = 200;
                    GameCanvas.flagsTable[16] = true;
                }
                System.gc();
                if(GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 6) {
                    GameCanvas.flagsTable[16] = true;
                }
                GameCanvas.flagsTable[2] = true;
                stepIndex = 0;
                // This pack stays open for all of step 14, which closes it only after the last
                // flagged sprite.
                GameUtil.openPack("/5");
                loadLayer(1, 1);
                break;
            }

            case 14:
                // loads the next flagged sprite, one per step
                while(stepIndex < 41 && !GameCanvas.flagsTable[stepIndex]) {
                    stepIndex++;
                }
                if(stepIndex < 41) {
                    loadSprite(stepIndex, false);
                    stepIndex++;
                    fadeStep--;
                    break;
                }
                stepIndex = 0;
                GameUtil.closePack();
                break;

            case 15:
                int index = 0;
                do {
                    // Every palette entry of sprite 5 with nonzero alpha is replaced by the tint
                    // colour. Transparent entries are left as they are. This happens before
                    // sprites[5].loadFrames() below.
                    if(index >= GameCanvas.sprites[5].palettes[0].length) {
                        break;
                    }
                    if((GameCanvas.sprites[5].palettes[0][index] & 0xff000000) != 0) {
                        GameCanvas.sprites[5].palettes[0][index] = GameCanvas.tintColor;
                    }
                    index++;
                } while(true);
                if(GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 6) {
                    GameCanvas.sprites[8].requestFrame(0, 0, -1, -1);
                    GameCanvas.sprites[8].loadFrames();
                }
                GameCanvas.sprites[4].requestFrame(0, 0, -1, -1);
                GameCanvas.sprites[4].loadFrames();
                GameCanvas.sprites[6].requestFrame(0, 0, -1, -1);
                GameCanvas.sprites[6].loadFrames();
                GameCanvas.sprites[5].requestFrame(0, 0, -1, -1);
                GameCanvas.sprites[5].loadFrames();
                break;

            case 16:
                if(GameCanvas.gameMode == 8) {
                    GameCanvas.sprites[21].requestFrame(0, 3, -1, -1);
                } else
                {
                    GameCanvas.sprites[21].requestFrame(0, 0, -1, -1);
                }
                GameCanvas.sprites[21].loadFrames();
                GameCanvas.sprites[38].requestFrame(0, 0, -1, -1);
                GameCanvas.sprites[38].loadFrames();
                GameCanvas.sprites[23].requestFrame(0, 0, -1, -1);
                GameCanvas.sprites[23].loadFrames();
                break;

            case 17:
                // Slot 2 is shared by fonts and sprites, so its index and frame tables are
                // replaced here.
                GameCanvas.fonts[2] = GameCanvas.sprites[2];
                GameCanvas.fonts[2].indexTable = GameCanvas.tileFlags2;
                GameCanvas.fonts[2].frameTable = GameCanvas.tileFrames[2];
                if(GameCanvas.gameMode == 2 || GameCanvas.gameMode == 3 || GameCanvas.gameMode == 6 || GameCanvas.gameMode == 8) {
                    GameCanvas.fonts[2].requestFrame(0, 11, -1, -1);
                    GameCanvas.fonts[2].requestFrame(1, 11, -1, -1);
                    GameCanvas.fonts[2].requestFrame(3, 11, -1, -1);
                    GameCanvas.fonts[2].requestFrame(2, 11, -1, -1);
                } else
                {
                    GameCanvas.fonts[2].requestFrame(0, 0, -1, -1);
                    if(GameCanvas.gameMode == 1) {
                        GameCanvas.fonts[2].requestFrame(1, 10, -1, -1);
                    } else
                    {
                        GameCanvas.fonts[2].requestFrame(1, 10, 24, -1);
                    }
                }
                GameCanvas.fonts[2].loadFrames();
                GameCanvas.carSprite = GameCanvas.sprites[21];
                GameCanvas.controlSprite = GameCanvas.sprites[23];
                Actor.bodySprite = GameCanvas.sprites[playerLayerIndex];
                Actor.guardSprite = GameCanvas.sprites[8];
                Actor.effectSprite = GameCanvas.sprites[4];
                Actor.extraSprite = GameCanvas.sprites[6];
                break;

            case 18:
                if(GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 7 && GameCanvas.gameMode != 6) {
                    // pick a random variant that differs from the selected one
                    int variant;
                    if((variant = GameUtil.random(0, player.variantCount)) == animTable[GameCanvas.buttons[0]][0])
                    {
                        variant = (variant + 1) % player.variantCount;
                    }
                    GameCanvas.sprites[playerLayerIndex].setVariant(variant);
                    Sprite firstSprite = GameCanvas.sprites[playerLayerIndex];
                    int firstFrame = firstSprite.getGroupItem(2, 0);
                    cacheSprite(0, playerLayerIndex, firstFrame, -1, -1, 4);
                    Sprite secondSprite = GameCanvas.sprites[playerLayerIndex];
                    int secondFrame = secondSprite.getGroupItem(1, 0);
                    cacheSprite(1, playerLayerIndex, secondFrame, -1, -1, 1);
                }
                // A simple player has no parts, so the extra increment skips step 19 and goes
                // straight to step 20.
                if(player.isSimple) {
                    fadeStep++;
                    break;
                }
                stepIndex = 0;
                break;

            case 19:
            {
                Sprite partSprite = GameCanvas.sprites[7];
                short group;
                // The first pass requests the parts of group params[10], and the second pass those
                // of params[11]. Frames load only after both passes have run.
                if(stepIndex == 0) {
                    group = player.params[10];
                } else {
                    group = player.params[11];
                }
                for(int i = 0; i < partSprite.getGroupCount(group); i++) {
                    int item = partSprite.getGroupItem(group, i);
                    for(int j = 0; j < partSprite.getPartCount(item); j++) {
                        int part = partSprite.getPart(item, j);
                        partSprite.requestFrame(0, part, part, -1);
                    }
                }

                if(++stepIndex < 2)
                {
                    fadeStep--;
                    break;
                }
                partSprite.loadFrames();
                partSprite.currentSet = 0;
                Actor.partSprite = partSprite;
                // The parts sprite now belongs to Actor, and its slot in sprites is cleared.
                GameCanvas.sprites[7] = null;
                break;
            }

            case 20:
            {
                Sprite bodySprite = GameCanvas.sprites[playerLayerIndex];
                byte variant = animTable[GameCanvas.buttons[0]][0];
                bodySprite.currentSet = variant;
                bodySprite.requestFrame(variant, 0, -1, -1);
                bodySprite.loadFrames();
                break;
            }

            case 22:
                if(GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 6 && GameCanvas.gameMode != 8 && GameCanvas.gameMode != 5) {
                    // Slot 3 is released once its frames are cached, and only in the modes that
                    // load it.
                    cacheSprite(3, 3, 2, -1, -1, 3);
                    cacheSprite(2, 3, 1, -1, -1, 3);
                    GameCanvas.sprites[3] = null;
                }
                System.gc();
                break;

            case 23:
                cacheSprite(5, 5, 1, -1, -1, 1);
                preloadSprites(true);
                break;

            case 24:
            {
                // Only modes 5 and 7 use the marker sprite.
                if(GameCanvas.gameMode != 7 && GameCanvas.gameMode != 5) {
                    break;
                }
                Sprite markerSprite = GameCanvas.sprites[16];
                markerSprite.requestFrame(0, 0, -1, -1);
                markerSprite.loadFrames();
                cacheSprite(4, 16, 0, -1, -1, 3);
                for(int i = 0; i < markerSprite.frameCount; i++) {
                    // After frame 0 is cached, only frames 3 and 4 of the current set are kept.
                    if(i < 3 || i > 4) {
                        markerSprite.images[markerSprite.currentSet][i] = null;
                    }
                }
                break;
            }

            case 25:
            {
                Actor actor = player;
                for(int i = 0; i < 4; i++) {
                    // Remaps the player's four colour indices and its main colour against
                    // paletteValues.
                    actor.colorIndices[i] = remapColor(actor.colorIndices[i], 1, paletteValues);
                }
                actor.mainColor = remapColor(actor.mainColor, 3, paletteValues);
                break;
            }

            case 26:
                GameCanvas.floatValue = new int[1];
                GameCanvas.floatTimer = new int[1];
                setupTables();
                break;

            case 27:
                // The flags are only needed during loading and are released before the final step.
                GameCanvas.flagsTable = null;
                break;

            case 28:
                return true;

            default:
                break;
        }
        // This single increment is what moves the loader forward. Cases that repeat subtract one
        // beforehand, and case 18 adds one more to jump over step 19.
        fadeStep++;
        return false;
    }
}
