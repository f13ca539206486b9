import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[][] spriteTable;
    static Graphics graphics;
    static byte[] keyStates;
    private static int currentScreen;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static Graphics savedGraphics;
    private static Sprite menuSprite;
    private static int[] menuCursor;
    private static boolean menuActive;
    private static boolean menuSelectable;
    private static boolean[] menuCursorMoved;
    private static int[] menuStack;
    private static int menuDepth;
    private static int currentMenu;
    static byte[] playerChoices;
    static int gameMode;
    private static boolean raceEnded;
    static boolean goalReached;
    static int[] stats;
    private static int[] handlingTable;
    private static byte[][] characterFrames;
    private static int[][] animationTable;
    private static short[][] characterStats;
    private static boolean vibrationEnabled;
    private static boolean soundEnabled;
    static int startDelay;
    static int timeBonus;
    static int speedScale;
    static int gripRatio;
    private static int checkpointCount;
    private static int checkpointIndex;
    private static long raceTime;
    static int score;
    private static int speedScaleTarget;
    private static int speedScaleCurrent;
    private static int speedScaleDisplay;
    private static int zoomOffset;
    private static int zoomScale;
    private static int savedOpponents;
    private static int fieldOfView;
    private static int bonusCount;
    static boolean paused;
    static Sprite[] sprites;
    private static int[] lapTimes;
    private static int bestLap;
    private static int lapTick;
    private static int lapFlash;
    static int spriteCount;
    static Sprite hudSprite;
    private static int shakeTimer;
    private static int messageTimer;
    private static boolean messageVisible;
    static int turnRate;
    private static int cameraDistance;
    static int cameraOffset;
    private static int curveAccumulator;
    private static int pitchAccumulator;
    private static int cameraSegment;
    private static int cameraSegmentOffset;
    private static int cameraLane;
    private static int cameraTilt;
    private static int frameCount;
    static int scrollX;
    static int scrollY;
    static int shakeOffset;
    static int horizonY;
    private static Image backgroundImage;
    private static Sprite hillSprite;
    private static int backgroundScroll;
    private static int backgroundBaseY;
    private static int backgroundY;
    private static int hillScroll;
    private static int hillBaseY;
    private static int hillY;
    private static int bankAngle;
    private static int skyColor;
    private static int hazeColor;
    private static int groundColor;
    private static int fogColor;
    private static int fogStart;
    static int finishPosition;
    private static int bottomColor;
    static byte difficulty;
    static int lapCount;
    static int currentLap;
    static int bestLapTime;
    static int lastLapTime;
    static int segmentCount;
    static int[] lapRecords;
    static int opponentCount;
    static boolean assistDefault;
    static int difficultyLevel;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    static short[][] trackCurves;
    static short[][] trackHills;
    static int[] scenerySpriteHeights;
    static byte[] scenerySpriteIds;
    static short[] sceneryOffsets;
    static short[] segmentScenery;
    private static int[] sliceSegment;
    static int[] sliceX;
    static int[] sliceDepth;
    static int[] sliceY;
    static int[] sliceWidth;
    private static int[] sliceScale;
    private static int[] sliceClipBottom;
    private static int[] sliceClipX;
    private static int[] sliceClipWidth;
    private static short[] sliceActorCount;
    private static Actor[][] sliceActors;
    private static short[] sliceSolidCount;
    private static Actor[][] sliceSolidActors;
    private static int horizonLimit;
    static Actor player;
    static Actor rival;
    static boolean assistEnabled;
    static int boostPower;
    static Actor marker;
    static Actor ghost;
    static Actor obstacle;
    static Actor[] extraActors;
    static int activeOpponents;
    static int overtakeCount;
    private static int trickScore;
    private static int trickCombo;
    private static String trickName;
    private static int trickTimer;
    static int targetCount;
    static long elapsedTime;
    private static int driftTime;
    private static int driftScore;
    private static int driftCombo;
    static boolean drifting;
    private static int timeRemaining;
    private static boolean resultShown;
    private static int sliceSpacing;
    static int crashCount;
    static boolean crashed;
    private static boolean firstLaunch;
    private static boolean introSkipped;
    private static int introTimer;
    private static boolean showIntro;
    private static boolean introActive;
    private static int shakeX;
    private static int shakeY;
    private static byte[][] menuItemFlags;
    private static int[][] replayData;

    // Draws the background, the hills and the roadside scenery and actors of every slice, far to near.
    private static void drawScenery() {
        projectSlices();
        resetClip();
        drawRoad();
        resetClip();
        int hillHeight = hillSprite.getFrameHeight(0);
        int hillBottom;
        // The hills are cut off at horizonLimit. hillBottom is used below to size the haze and
        // ground fills.
        if ((hillBottom = hillY + hillHeight) > horizonLimit) {
            hillHeight = horizonLimit - hillY;
            hillBottom = horizonLimit;
        }
        // Slice 8 bounds the sky, background and hills. When its visible width is zero, none of
        // them is drawn.
        if (sliceClipWidth[8] > 0) {
            resetClip();
            // A vertical shake uncovers a strip outside the 36 to 285 view. Shaking down exposes
            // sky above it, and shaking up exposes the bottom colour below it.
            if (shakeY > 0) {
                graphics.setColor(skyColor);
                graphics.fillRect(0 - shakeX, 36 - shakeY, 240, shakeY);
            } else if (shakeY < 0) {
                graphics.setColor(bottomColor);
                graphics.fillRect(0 - shakeX, 285, 240, -shakeY);
            }
            graphics.clipRect(sliceClipX[8], 36, sliceClipWidth[8], 249);
            int height = backgroundImage.getHeight();
            int width = backgroundImage.getWidth();
            int backgroundBottom;
            if ((backgroundBottom = backgroundY + height) > horizonLimit) {
                height = horizonLimit - backgroundY;
                backgroundBottom = horizonLimit;
            }
            if (backgroundY > 36) {
                graphics.setColor(skyColor);
                graphics.fillRect(0 - shakeX, 36, 240, Math.min(backgroundY, horizonLimit) - 36);
            }
            // If the background ends above the hills' bottom, the gap is filled with haze.
            // Otherwise the background is trimmed so it stops where the hills stop.
            if (backgroundBottom < hillBottom) {
                graphics.setColor(hazeColor);
                fillRectangle(0 - shakeX, backgroundBottom, 240, hillBottom - backgroundBottom);
            } else {
                height = hillBottom - backgroundY;
            }
            if (height > 0) {
                // The background wraps around horizontally, so it is drawn in two pieces.
                graphics.drawRegion(backgroundImage, 0, 0, 240 - backgroundScroll, height, 0, backgroundScroll - shakeX, backgroundY, 0);
                graphics.drawRegion(backgroundImage, width - backgroundScroll, 0, backgroundScroll, height, 0, -shakeX, backgroundY, 0);
            }
            if (hillHeight > 0) {
                int clipX;
                int clipWidth;
                // The hills are drawn twice, at hillScroll and one 240-wide screen to its left.
                // Each copy is clipped to its own side of hillScroll so the two copies never
                // overlap.
                if (shakeX + 240 < sliceClipX[8]) {
                    clipX = sliceClipX[8];
                    clipWidth = 0;
                } else {
                    clipX = Math.max(sliceClipX[8], hillScroll - shakeX);
                    int min;
                    clipWidth = (min = Math.min(sliceClipX[8] + sliceClipWidth[8], shakeX + 240)) - clipX;
                }
                graphics.setClip(clipX, hillY, clipWidth, hillHeight);
                if (clipWidth > 0) {
                    hillSprite.draw(graphics, 0, hillScroll - shakeX + 120, hillY, 0);
                }
                int wrapX;
                int wrapWidth;
                if (hillScroll - shakeX < sliceClipX[8]) {
                    wrapX = sliceClipX[8];
                    wrapWidth = 0;
                } else {
                    wrapX = Math.max(sliceClipX[8], -shakeX);
                    int min;
                    wrapWidth = (min = Math.min(sliceClipX[8] + sliceClipWidth[8], hillScroll - shakeX)) - wrapX;
                }
                graphics.setClip(wrapX, hillY, wrapWidth, hillHeight);
                if (wrapWidth > 0) {
                    hillSprite.draw(graphics, 0, -240 + hillScroll - shakeX + 120, hillY, 0);
                }
                // The view of slice 8 is restored so the ground fill below is clipped to it.
                graphics.setClip(sliceClipX[8], 36, sliceClipWidth[8], 249);
            }
            if (hillBottom < horizonLimit) {
                graphics.setColor(groundColor);
                graphics.fillRect(0 - shakeX, hillBottom, 240, horizonLimit - hillBottom);
            }
        }
        // This is a tenth of the sideways offset between slices 0 and 3.
        sliceSpacing = (sliceX[3] - sliceX[0]) / 10;
        // Slices are drawn far to near (a higher index lies farther down the road), so nearer
        // scenery and actors paint over farther ones.
        for (int slice = 7; slice >= 0; slice--) {
            resetClip();
            // Each slice is clipped to its own rectangle and bottom edge, so scenery hidden behind
            // nearer terrain is cut off.
            graphics.clipRect(sliceClipX[slice], 36, sliceClipWidth[slice], sliceClipBottom[slice] - 36);
            int segment = sliceSegment[slice];
            int baseX = sliceX[slice];
            int depth = sliceDepth[slice];
            int baseY = sliceY[slice];
            int scale = sliceScale[slice];
            int fogAmount;
            if (depth > fogStart) {
                // The shift binds after the subtraction, so this is ((depth - fogStart) << 8) /
                // (8192 - fogStart), a fog weight from 0 to 256. For example, fogStart 4096 and
                // depth 6144 give 524288 / 4096 = 128, a half blend.
                fogAmount = (depth - fogStart << 8) / (8192 - fogStart);
            } else {
                fogAmount = 0;
            }
            int drawnCount = 0;
            short sceneryCode;
            // Segments with no scenery code are skipped. So is any scenery within depth 500 of the
            // camera.
            if ((sceneryCode = segmentScenery[segment]) != 0 && depth > 500) {
                // Vector shapes: colour, rectangle, triangle and line parts.
                if ((sceneryCode & 0xf000) == 12288 && slice != 0 && slice < 15) {
                    int mirrored = (sceneryCode & 0x800) != 0 ? 1 : 0;
                    int shapeId = sceneryCode & 0x7ff;
                    int color = 0;
                    for (int part = 0; part < shapePartCounts[shapeId]; part++) {
                        short[] partData;
                        if ((partData = shapeParts[shapeId][part])[0] == 0) {
                            // A colour part holds red, green and blue in entries 1 to 3, packed
                            // here as 0xRRGGBB. Every later part of the shape uses this colour,
                            // fogged by this slice's weight.
                            color = partData[3] + (partData[2] << 8) + (partData[1] << 16);
                            if (fogAmount != 0) {
                                color = blendColor(fogColor, color, fogAmount);
                            }
                        } else if (partData[0] == 1) {
                            int right;
                            int left;
                            if (mirrored != 0) {
                                left = (right = -partData[1] + baseX) - partData[3];
                            } else {
                                right = (left = partData[1] + baseX) + partData[3];
                            }
                            int bottom;
                            int top = (bottom = partData[2] + baseY) + partData[4];
                            // Scale is fixed point with 4096 meaning 1.0, and 120 is the centre of
                            // the 240-wide view. For example, x 500 at scale 2048 lands at 120 +
                            // 250 = 370.
                            int screenLeft = 120 + (left * scale >> 12);
                            int screenRight = 120 + (right * scale >> 12);
                            // World heights grow upward, so they are subtracted from the horizon
                            // line.
                            int screenTop = horizonY - (top * scale >> 12);
                            int screenBottom = horizonY - (bottom * scale >> 12);
                            graphics.setColor(color);
                            fillRectangle(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                        } else if (partData[0] == 2) {
                            // For each triangle vertex, the bits from 14 up give how many slices
                            // beyond this one it lies, and the low 13 bits give its height above
                            // that slice. A shape can therefore span several slices.
                            int sliceA = slice + (partData[2] >> 14);
                            int sliceB = slice + (partData[4] >> 14);
                            int sliceC = slice + (partData[6] >> 14);
                            // Triangles need all three vertices among the slices 0 to 7. Lines
                            // below may also reach slice 8.
                            if (sliceA < 8 && sliceB < 8 && sliceC < 8) {
                                int scaleA = sliceScale[sliceA];
                                int scaleB = sliceScale[sliceB];
                                int scaleC = sliceScale[sliceC];
                                // A zero scale on any vertex's slice skips the whole part, because
                                // it cannot be projected.
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int worldYA = (partData[2] & 0x1fff) + sliceY[sliceA];
                                    int worldYB = (partData[4] & 0x1fff) + sliceY[sliceB];
                                    int worldYC = (partData[6] & 0x1fff) + sliceY[sliceC];
                                    int worldXA;
                                    int worldXB;
                                    int worldXC;
                                    if (mirrored != 0) {
                                        worldXA = -partData[1] + sliceX[sliceA];
                                        worldXB = -partData[3] + sliceX[sliceB];
                                        worldXC = -partData[5] + sliceX[sliceC];
                                    } else {
                                        worldXA = partData[1] + sliceX[sliceA];
                                        worldXB = partData[3] + sliceX[sliceB];
                                        worldXC = partData[5] + sliceX[sliceC];
                                    }
                                    int pointXA = 120 + (worldXA * scaleA >> 12);
                                    int pointXB = 120 + (worldXB * scaleB >> 12);
                                    int pointXC = 120 + (worldXC * scaleC >> 12);
                                    int pointYA = horizonY - (worldYA * scaleA >> 12);
                                    int pointYB = horizonY - (worldYB * scaleB >> 12);
                                    int pointYC = horizonY - (worldYC * scaleC >> 12);
                                    graphics.setColor(color);
                                    fillTriangle(pointXA, pointYA, pointXB, pointYB, pointXC, pointYC);
                                }
                            }
                        } else if (partData[0] == 3) {
                            int sliceA = slice + (partData[2] >> 14);
                            int sliceB = slice + (partData[4] >> 14);
                            if (sliceA <= 8 && sliceB <= 8) {
                                int scaleA = sliceScale[sliceA];
                                int scaleB = sliceScale[sliceB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int worldYA = (partData[2] & 0x1fff) + sliceY[sliceA];
                                    int worldYB = (partData[4] & 0x1fff) + sliceY[sliceB];
                                    int worldXA;
                                    int worldXB;
                                    if (mirrored != 0) {
                                        worldXA = -partData[1] + sliceX[sliceA];
                                        worldXB = -partData[3] + sliceX[sliceB];
                                    } else {
                                        worldXA = partData[1] + sliceX[sliceA];
                                        worldXB = partData[3] + sliceX[sliceB];
                                    }
                                    int pointXA = 120 + (worldXA * scaleA >> 12);
                                    int pointXB = 120 + (worldXB * scaleB >> 12);
                                    int pointYA = horizonY - (worldYA * scaleA >> 12);
                                    int pointYB = horizonY - (worldYB * scaleB >> 12);
                                    graphics.setColor(color);
                                    graphics.drawLine(pointXA, pointYA, pointXB, pointYB);
                                }
                            }
                        }
                    }
                }
                // Scaled sprite scenery.
                if ((sceneryCode & 0xf000) == 4096) {
                    int mirrored = (sceneryCode & 0x800) != 0 ? 1 : 0;
                    int index = sceneryCode & 0x7ff;
                    short offsetX = sceneryOffsets[index];
                    int spriteId = scenerySpriteIds[index] & 0xff;
                    int worldX = offsetX + baseX;
                    int worldY = scenerySpriteHeights[spriteId] + baseY;
                    // The sprite reaches full size (4096) at depth 780 + cameraOffset and shrinks
                    // with distance. With cameraOffset 0 and depth 1560, the scale is 2048. The
                    // table entry is offset by 10 in the sprite ids.
                    drawScaledSprite(spriteId + 10, Math.min(4096, (780 + cameraOffset << 12) / depth), 120 + (worldX * scale >> 12), horizonY - (worldY * scale >> 12),
                            mirrored != 0 ? 1 : 0);
                }
            }
            if (slice <= 12) {
                Actor[] actors = sliceActors[slice];
                short count = sliceActorCount[slice];
                for (int index = 0; index < count; index++) {
                    actors[index].draw();
                }
            }
        }
        resetClip();
    }

    // Inserts an active actor into the draw list of its slice, sorted by offset.
    private static void addToRenderList(Actor actor) {
        if (!actor.active) {
            return;
        }
        int slice;
        // Slice indexes wrap around the looping track. With 200 segments, a first slice at segment
        // 198 and an actor on segment 2, this gives -196 + 200 = 4.
        if ((slice = actor.segment - sliceSegment[0]) < 0) {
            slice += segmentCount;
        }
        // In the farthest listed slice, only actors whose offset is below the camera's segment
        // offset are kept.
        if ((slice < 7 || slice == 7 && actor.offset < cameraSegmentOffset) && actor.isVisibleIn(slice)) {
            short count = sliceActorCount[slice];
            Actor[] actors = sliceActors[slice];
            int insertAt = 0;
            // When a slice's list is full, the actor is left out of the draw list. It may still be
            // added to the solid list below.
            if (count < actors.length) {
                // Lists are kept in descending offset. Larger offsets come first and are drawn
                // first.
                for (; insertAt < count && actors[insertAt].offset >= actor.offset; insertAt++) {}
                for (int index = count; index > insertAt; index--) {
                    actors[index] = actors[index - 1];
                }
                actors[insertAt] = actor;
                sliceActorCount[slice]++;
            }
            // Types 0 and 4 are also recorded as solid for their slice.
            if (actor.type == 0 || actor.type == 4) {
                sliceSolidActors[slice][sliceSolidCount[slice]] = actor;
                sliceSolidCount[slice]++;
            }
        }
    }

    private static void resetRace() {
        turnRate = 128;
        cameraDistance = 1450;
        bankAngle = 0;
        raceEnded = false;
        goalReached = false;
        for (int index = 0; index < 2; index++) {
            extraActors[index].active = false;
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 6 && gameMode != 8 && gameMode != 5) {
            rival.active = false;
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7 && gameMode != 6) {
            ghost.active = false;
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 6) {
            marker.active = false;
        }
        if (gameMode == 7 || gameMode == 5) {
            obstacle.active = false;
        }
        player.place(0, segmentCount - 1, 1023, 0);
        player.screenX = 0;
        player.screenY = 0;
        player.active = true;
        Actor.collisionCount = 0;
        Actor.lastHitIndex = -1;
        curveAccumulator = 0;
        pitchAccumulator = 0;
        cameraSegment = player.segment;
        // The camera starts 780 units behind the player. Segments are 1024 long, so a negative
        // offset borrows one from the previous segment, wrapping below zero.
        cameraSegmentOffset = player.offset - 780;
        cameraLane = player.lane;
        cameraTilt = 0;
        scrollX = 0;
        scrollY = 0;
        if (cameraSegmentOffset < 0) {
            cameraSegmentOffset += 1024;
            if (--cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        backgroundScroll = 0;
        hillScroll = 0;
        horizonY = 160;
        startDelay = 0;
        Actor.scaleX = 4096;
        Actor.scaleY = 4096;
        short baseGrip;
        // gripRatio works out to 4096 * 4096 / (4096 + handlingTable[4]). For example,
        // handlingTable[4] of 4096 gives 2048. The character's grip stat must be nonzero.
        int totalGrip = (baseGrip = characterStats[playerChoices[0]][3]) + (baseGrip * handlingTable[4] >> 12);
        gripRatio = (baseGrip << 12) / totalGrip;
        speedScale = 1024;
        timeBonus = 0;
        driftTime = 0;
        driftScore = 0;
        driftCombo = 0;
        drifting = false;
        cameraLane = player.lane;
        shakeTimer = 0;
        checkpointIndex = -1;
        checkpointCount = 0;
        assistEnabled = assistDefault;
        boostPower = 16384;
        int track;
        if ((track = trackIndex(playerChoices[1], playerChoices[2])) == 27) {
            opponentCount = 2;
        } else if (gameMode == 4) {
            opponentCount = 5;
        } else {
            opponentCount = 7;
        }
        for (int index = 0; index < 7; index++) {
            if (index < 3) {
                // AI speed scales with difficultyLevel / 128. At level 128, the first three
                // opponents get 30 and the rest 20.
                Actor.aiSpeeds[index][1] = 30 * difficultyLevel >> 7;
            } else {
                Actor.aiSpeeds[index][1] = 20 * difficultyLevel >> 7;
            }
            Actor.aiSpeeds[index][0] = Actor.aiSpeeds[index][1];
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7 && gameMode != 6) {
            Actor.initAll();
        }
        if (gameMode == 5) {
            activeOpponents = 1;
        } else if (gameMode == 3) {
            activeOpponents = 0;
        } else if (gameMode == 6) {
            activeOpponents = 0;
        } else if (gameMode == 2) {
            activeOpponents = 3;
        } else {
            activeOpponents = opponentCount;
        }
        // This must follow the activeOpponents choice above.
        initOpponents();
        raceTime = 0L;
        for (int index = 0; index < stats.length; index++) {
            stats[index] = 0;
        }
        player.lap = 0;
        Actor.aiMode = 1;
        if (gameMode == 5) {
            timeRemaining = 20;
        }
        if (gameMode == 8) {
            startDelay = 250;
            activeOpponents = 0;
            ghost.active = true;
            ghost.follow(player, 2048);
            ghost.state = 2;
            ghost.speed = player.speed;
            assistEnabled = false;
            // -7168 places the player seven full 1024-unit segments back.
            player.place(0, segmentCount - 1, -7168, 0);
            // This start speed is twice the 68266 used by the other modes.
            player.speed = 136533;
            player.lap = -1;
        } else if (gameMode == 4) {
            timeBonus = 30000;
            stats[13] += 30000;
            speedScale = 4096;
        } else if (gameMode == 3) {
            player.place(0, segmentCount - 1, -7168, 0);
            player.speed = 68266;
            elapsedTime = 0L;
            player.lap = -1;
        } else if (gameMode == 6) {
            targetCount = 0;
            player.place(0, segmentCount - 1, -7168, 0);
            player.speed = 68266;
            player.lap = -1;
        } else if (gameMode == 2) {
            player.place(0, segmentCount - 1, -7168, 0);
            player.speed = 68266;
            trickScore = 0;
            trickCombo = 0;
            trickName = "";
            trickTimer = 0;
            player.lap = -1;
        } else if (gameMode == 7) {
            startDelay = 250;
            activeOpponents = 0;
            player.place(0, segmentCount - 1, -7168, 0);
            player.speed = 136533;
            player.lap = -1;
        }
        overtakeCount = 0;
        paused = false;
        bonusCount = 0;
        for (int index = 0; index < 1; index++) {
            lapTimes[index] = 0;
        }
        bestLap = 0;
        lapTick = 0;
        lapFlash = 0;
        backgroundY = backgroundBaseY;
        hillY = hillBaseY;
        backgroundScroll = 0;
        hillScroll = 0;
        Actor.resetAll();
        messageTimer = 0;
        messageVisible = false;
        score = 0;
        speedScaleTarget = speedScale;
        speedScaleDisplay = speedScale;
        speedScaleCurrent = speedScale;
        zoomOffset = 0;
        zoomScale = 4096;
        // This is captured after the mode-specific overrides, which may have zeroed
        // activeOpponents.
        savedOpponents = activeOpponents;
        fieldOfView = 1024;
        cameraOffset = 0;
        resetHud();
        crashCount = 0;
        shakeOffset = 0;
        frameCount = 0;
        Actor.hitCount = 0;
        Actor.boostCount = 0;
        resultShown = false;
        crashed = false;
        // Rows are dropped before the table itself, so no previous replay carries into the new
        // race.
        if (replayData != null) {
            for (int index = 0; index < replayData.length; index++) {
                replayData[index] = null;
            }
            replayData = null;
        }
    }

    /**
     * Cursors for all 10 levels are cleared. Opening a menu always starts at depth 0.
     */
    private static void openMenu(int menu) {
        for (int index = 0; index < 10; index++) {
            menuCursor[index] = 0;
            menuCursorMoved[index] = false;
        }
        menuDepth = 0;
        currentMenu = menu;
        menuActive = true;
    }

    private static void enterMenuItem(int item) {
        int nextMenu;
        // Column 0 of a menu node is its screen, and column item + 3 is the child node. -1 acts as
        // back.
        if ((nextMenu = menuNodes[currentMenu][item + 3]) == -1) {
            menuBack();
            return;
        }
        int screen = menuNodes[nextMenu][0];
        // The current menu is pushed before the depth rises. menuBack pops it in reverse.
        menuStack[menuDepth] = currentMenu;
        // On first launch this entry shows the intro screen instead.
        if (screen == 23 && firstLaunch) {
            showIntro = true;
            introTimer = 0;
            introActive = true;
            introSkipped = false;
            screen = 22;
            firstLaunch = false;
            // A failed save is ignored so the menu still moves on.
            try {
                saveSettings();
            } catch (Exception e) {}
        }
        setScreen(screen);
        currentMenu = nextMenu;
        menuDepth++;
    }

    private static void menuBack() {
        if (menuDepth > 0) {
            menuDepth--;
            currentMenu = menuStack[menuDepth];
            menuActive = true;
            setScreen(menuNodes[currentMenu][0]);
        }
    }

    // Moves the cursor of the given menu level; returns true when the selection key was pressed.
    private static boolean handleMenuInput(int level, int itemCount, int prevKey, int nextKey, boolean wrap) {
        // A negative key state means pressed. Keys 15, 18 and 6 select.
        if (menuActive && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            if (menuSelectable) {
                try {
                    // Selection is reported while sound channel 0 still plays, without starting
                    // the confirm sound.
                    if (SoundPlayer.isPlaying(0)) {
                        return true;
                    }
                    // On screens 26, 27, 28 and 31, the confirm sound plays only for items whose
                    // first flag is set. The result is true either way.
                    if (currentScreen != 26 && currentScreen != 28 && currentScreen != 31 && currentScreen != 27 || menuItemFlags[menuCursor[menuDepth]][0] != 0) {
                        SoundPlayer.play(8, 0, 1);
                        return true;
                    }
                    return true;
                } catch (Exception e) {
                    return true;
                }
            }
            return true;
        }
        // prevKey chooses which key pair (11/3 or 13/5) steps backward. Stepping back from the
        // first item wraps only if wrap is set.
        if ((prevKey == 11 || prevKey == 3) && (keyStates[11] < 0 || keyStates[3] < 0)) {
            if (menuCursor[level] == 0) {
                if (wrap) {
                    menuCursor[level] = itemCount - 1;
                }
            } else {
                menuCursor[level] = menuCursor[level] - 1;
            }
            menuCursorMoved[level] = true;
            // On screen 18 during first launch, item 2 is stepped over in this direction and in
            // the 12/9 one.
            if (currentScreen == 18 && firstLaunch && menuCursor[level] == 2) {
                menuCursor[level]--;
            }
        }
        if ((prevKey == 13 || prevKey == 5) && (keyStates[13] < 0 || keyStates[5] < 0)) {
            if (menuCursor[level] == 0) {
                if (wrap) {
                    menuCursor[level] = itemCount - 1;
                }
            } else {
                menuCursor[level] = menuCursor[level] - 1;
            }
            menuCursorMoved[level] = true;
        }
        // nextKey chooses the forward pair, 12/9 or 14/7.
        if ((nextKey == 12 || nextKey == 9) && (keyStates[12] < 0 || keyStates[9] < 0)) {
            if (menuCursor[level] == itemCount - 1) {
                if (wrap) {
                    menuCursor[level] = 0;
                }
            } else {
                menuCursor[level] = menuCursor[level] + 1;
            }
            if (currentScreen == 18 && firstLaunch && menuCursor[level] == 2) {
                menuCursor[level]++;
            }
            menuCursorMoved[level] = true;
        }
        if ((nextKey == 14 || nextKey == 7) && (keyStates[14] < 0 || keyStates[7] < 0)) {
            if (menuCursor[level] == itemCount - 1) {
                if (wrap) {
                    menuCursor[level] = 0;
                }
            } else {
                menuCursor[level] = menuCursor[level] + 1;
            }
            menuCursorMoved[level] = true;
        }
        return false;
    }

    private static void drawMenuBackground(boolean showOverlay, boolean showCharacter) {
        graphics.setColor(0);
        fillRectangle(0, 0, 240, 320);
        menuSprite.draw(graphics, 0, 120, 120, 0);
        if (showOverlay) {
            menuSprite.draw(graphics, 1, 0, 0, 0);
        }
        if (showCharacter) {
            byte character = playerChoices[0];
            int spriteIndex = spriteTable[character][2];
            byte frame = characterFrames[character][0];
            // If the character's sprite is not loaded, nothing is drawn for it.
            if (sprites[spriteIndex] == null) {
                return;
            }
            sprites[spriteIndex].setAnimation(frame);
            sprites[spriteIndex].draw(graphics, 0, 120, 290, 0);
        }
    }

    private static boolean toggleSetting(int option) {
        boolean changed = false;
        if (option == 0) {
            // The sound toggle goes through applySoundSetting. The vibration toggle saves settings
            // directly.
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                soundEnabled = !soundEnabled;
                applySoundSetting();
                changed = true;
            }
        } else if (option == 1 && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            vibrationEnabled = !vibrationEnabled;
            changed = true;
            saveSettings();
        }
        return changed;
    }

    private static void beginBufferDraw() {
        // Each call must be paired with endBufferDraw. A second call first would save the buffer
        // as the screen context.
        savedGraphics = graphics;
        graphics = bufferGraphics;
    }

    private static void endBufferDraw() {
        graphics = savedGraphics;
        savedGraphics = null;
    }

    private static void drawBuffer() {
        graphics.drawImage(bufferImage, 0, 0, 0);
    }

    private static boolean ensureFrameLoaded(int character, int animation) {
        boolean loaded = false;
        Sprite sprite;
        // Only frame 0 of the animation is loaded. The result is true when a load was requested.
        if ((sprite = sprites[spriteTable[character][2]]).frames == null || sprite.frames[animation] == null || sprite.frames[animation][0] == null) {
            sprite.loadFrame(animation, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    private static void releaseFrames(int character) {
        Sprite sprite;
        if ((sprite = sprites[spriteTable[character][2]]).frames == null) {
            return;
        }
        for (int animation = 0; animation <= animationTable[character].length; animation++) {
            if (sprite.frames[animation] != null) {
                sprite.frames[animation][0] = null;
            }
        }
    }
}
