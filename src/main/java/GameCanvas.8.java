import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static Graphics screenGraphics;
    static boolean needsRedraw2;
    static int gameMode;
    private static int[] thresholds;
    static boolean paused2;
    static int[] scores;
    static int coinCount;
    static int frameCounter2;
    static int dirtyFlags;
    private static int gearIndex;

    static boolean animating;
    static int raceStep;
    static Sprite carSprite;
    private static boolean braking;
    static int baseSpeed;
    static int horizonOffset;

    private static int drawIdxA;

    private static int angle;
    private static int playerIndex;
    private static int cameraOffsetY;
    private static int cameraOffsetX;
    private static int phase;
    private static int heightOffset;
    static int camX2;
    static int camY2;
    static int cursorX3;
    static int horizonY;
    private static Image backImage;

    private static Sprite backSprite;

    private static int offsetX;
    private static int startY;

    private static int camY, camX;

    private static int startYOffset;
    private static int trackTop;
    private static int scrollSpeed;
    private static int mapBorder;
    private static int cameraZ, bgColorTop, bgColorBottom, fillPalette, paletteBase;
    private static int fogStart;
    static int bestTime;
    private static int highlightColor, fillColor, footerColor;

    static byte flag;
    static int segmentCount;
    static int[] curvature;
    static int[] animIndex;

    static boolean autoGear;

    private static byte[] groupSizes;
    private static short[][][] groupShapes;

    static int[] trackHeights;
    static byte[] byteTableA;
    static short[] spriteOffsets, cellStates;
    private static int[] bandIndex;
    static int[] bandX, bandY, bandZ;
    private static int[] bandScale;
    private static int[] clipBottom;
    private static int[] clipLeft, clipWidth;

    private static short[] bandCount;
    private static Actor[][] bandSprites;
    private static int fillLimitY;

    private static int[] counterA, counterB, counterC;
    static Actor player, rival;

    static boolean crashed;
    static Actor guard, cursor;
    static Actor marker;
    static Actor[] actors;

    static int ammo, elapsedTicks;

    static long lapTime;
    static boolean ended;

    private static int baseTime;
    static int totalItems;
    private static int[][] cooldowns;

    private static int hudSpacing;
    static int animTick;
    static boolean nearCorner;

    private static int cameraX2;

    private static int cameraY;

    private static int stallTimer;

    private static int pendingX;
    private static int pendingDelay;

    private static int pendingY, pendingW;

    private static int pendingFlag, pendingPriority;

    private static int scrollPixels, scrollY;
    private static int[] decalPoints;
    private static int[][] decalTable;

    private static void updateGame(int dt) {
        // Set when the curvature keeps its sign over the next 8 segments.
        nearCorner = false;
        // A zero-curvature segment ahead also counts as a break, because the product is then 0.
        // The look-ahead index wraps with segmentCount.
        if (curvature[player.segment] != 0) {
            boolean cornerPending = false;
            for (int i = 1; i <= 8; i++) {
                int upcomingSeg = curvature[(player.segment + i) % segmentCount];
                if (curvature[player.segment] * upcomingSeg <= 0) {
                    cornerPending = true;
                    break;
                }
            }
            if (!cornerPending)
                nearCorner = true;
        }
        player.updatePlayer(dt);
        player.move(dt);
        // These mode sets are repeated in renderFrame. Keep both in step so the actors updated
        // here are the ones inserted for drawing.
        if (!(gameMode == 2 || gameMode == 3 || gameMode == 6 || gameMode == 8 || gameMode == 5)) {
            rival.updateRival(dt);
            rival.move(dt);
        }
        if (!(gameMode == 2 || gameMode == 3 || gameMode == 7 || gameMode == 6)) {
            cursor.updateCursor(dt);
            cursor.move(dt);
        }
        if (!(gameMode == 2 || gameMode == 3 || gameMode == 6)) {
            // guard is dereferenced here without a null check, so it must exist in every mode
            // outside 2, 3 and 6.
            guard.updateGuard(dt);
            guard.move(dt);
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i].update(dt);
        }
        player.checkCollision();
        // All collision responses are skipped while the player is invulnerable.
        if (!player.invulnerable) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].active) {
                    actors[i].applyCollision();
                }
            }
            if (!(gameMode == 2 || gameMode == 3 || gameMode == 7 || gameMode == 6) && cursor.active) {
                cursor.checkCollision();
                cursor.applyCollision();
            }
            if (!(gameMode == 2 || gameMode == 3 || gameMode == 6 || gameMode == 8 || gameMode == 5) && rival.active) {
                rival.applyCollision();
            }
        }
        if (gameMode == 7 || gameMode == 5) {
            marker.updateMarker(dt);
        }
        if (!(gameMode == 2 || gameMode == 3 || gameMode == 6 || player.invulnerable || guard == null) && guard.active) {
            guard.checkCollision();
            guard.applyCollision();
        }
        // The HUD counters keep their values while paused2 is set.
        if (!paused2) {
            if (gameMode == 5) {
                if (cursor.active) {
                    ammo = 0;
                    if (cursor.distanceTo(player) > -100) {
                        ammo++;
                    }
                } else if (cursor.getCountdown() > 0) {
                    ammo = 1;
                } else {
                    ammo = 0;
                }
            } else if (gameMode == 8) {
                // Latches at 1; nothing in this branch clears it.
                if (elapsedTicks > thresholds[0]) {
                    ammo = 1;
                }
            } else if (gameMode == 2) {
                if (ammo > 0) {
                    // ammo counts down 3, 2, 1, 0 as elapsedTicks passes thresholds[0], [1] and
                    // [2]; ammo 3 reads thresholds[0]. ammo must be at most 3 on entry or the
                    // index goes negative.
                    if (elapsedTicks >= thresholds[3 - ammo]) {
                        ammo--;
                        // gearIndex still holds the previous value here; it is brought up to date
                        // only further down.
                        if (gearIndex != ammo) {
                            needsRedraw2 = true;
                        }
                        if (ammo < 0) {
                            ammo = 0;
                        }
                    }
                }
            } else if (gameMode == 3) {
                // lapTime is widened to long before the sum. ammo becomes the first i whose
                // threshold the total has not passed, or 3 past thresholds[2], which assumes
                // ascending thresholds. For example, thresholds 30000, 45000, 60000 and a total of
                // 40000 give 1.
                if (elapsedTicks + lapTime * 1000L < thresholds[2]) {
                    for (int i = 0; i < 3; i++) {
                        if (elapsedTicks + lapTime * 1000L <= thresholds[0 + i]) {
                            ammo = i;
                            break;
                        }
                    }
                } else {
                    ammo = 3;
                }
                if (gearIndex != ammo) {
                    needsRedraw2 = true;
                }
            } else if (!(gameMode == 7 || gameMode == 6)) {
                // ammo is the cursor's rank, plus one while the active cursor's distance to the
                // player exceeds -100.
                ammo = cursor.rank;
                if (cursor.active && cursor.distanceTo(player) > -100) {
                    ammo++;
                }
            }
        }
        // Bit 0x10 is raised once per change and only outside modes 1, 2, 3, 6 and 7. Storing ammo
        // in gearIndex stops it repeating.
        if (gearIndex != ammo) {
            if (!(gameMode == 1 || gameMode == 3 || gameMode == 2 || gameMode == 6 || gameMode == 7)) {
                dirtyFlags |= 0x10;
            }
            gearIndex = ammo;
        }
        horizonY = 160 + (cameraZ >> 1);
        phase = 0;
        // Exponential smoothing closes clamp(dt * 5, 0, 4096) / 4096 of the remaining gap per
        // update. dt 100 closes 500/4096 (about 12%), dt 820 or more snaps straight to
        // player.height, and a negative dt changes nothing.
        heightOffset += Math.min(Math.max(dt * 5, 0), 4096) * (player.height - heightOffset) >> 12;
        playerIndex = player.segment;
        // The camera trails the player by 780 + horizonOffset units within 1024-unit segments. For
        // example, segmentPos 500 with horizonOffset 0 gives -280, which becomes 744 in the
        // previous segment.
        cameraOffsetY = player.segmentPos - (780 + horizonOffset);
        if (cameraOffsetY < 0) {
            // The camera sits in the previous segment.
            cameraOffsetY += 1024;
            playerIndex--;
            // Wraps from segment 0 to the last segment.
            if (playerIndex < 0) {
                playerIndex += segmentCount;
            }
            // sineTable indices are masked with 2047, so a full turn is 2048 steps and 512 - a
            // reads the cosine. Products are shifted by 12 as 12-bit fixed point.
            drawIdxA = -(curvature[player.segment] * player.segmentPos) >> 10;
            cameraOffsetX = player.lateral;
            // The whole 1024-unit length of the previous segment counts here, hence the << 10.
            cameraOffsetX -= GameUtil.sineTable[(512 - drawIdxA) & 2047] << 10 >> 12;
            cameraOffsetX -= GameUtil.sineTable[(512 - (drawIdxA + curvature[player.segment])) & 2047] * player.segmentPos >> 12;
        } else {
            drawIdxA = curvature[player.segment] * (1024 - player.segmentPos) >> 10;
            cameraOffsetX = player.lateral;
            cameraOffsetX -= GameUtil.sineTable[(512 - drawIdxA) & 2047] * player.segmentPos >> 12;
        }
        if (!animating) {
            cameraOffsetX = cameraOffsetX;
        }
        // Same smoothing at dt * 3, aimed at the camera's segment (playerIndex) rather than the
        // player's.
        angle += Math.min(Math.max(dt * 3, 0), 4096) * (animIndex[playerIndex] - angle) >> 12;
        int waveVal = camX2 + (curvature[player.segment] * player.segmentPos >> 10);
        // Background scroll in pixels: the projected heading wraps every 2048 and maps onto 240
        // pixels, so 1024 gives 120. scrollSpeed and mapBorder are divisors and must be non-zero.
        offsetX = 240 * ((waveVal << 7) / scrollSpeed & 2047) >> 11;
        camX = 240 * ((waveVal << 7) / mapBorder & 2047) >> 11;
        int depthY = camY2 + (animIndex[player.segment] * player.segmentPos >> 10);
        int depthA = ((GameUtil.sineTable[(512 - angle) & 2047] << 13) / scrollSpeed >> 12) + cameraZ;
        int depthB = ((GameUtil.sineTable[(512 - angle) & 2047] << 13) / mapBorder >> 12) + cameraZ;
        // camY is the top of backImage and trackTop the top of backSprite in renderFrame.
        camY = startY + (depthY << 2) / scrollSpeed + depthA;
        trackTop = startYOffset + (depthY << 2) / mapBorder + depthB;
        // Screen shake that fades out while pendingDelay runs down.
        int stepDt = dt;
        // While braking or ended, the shake neither advances nor resets, so the last offset stays
        // in place.
        if (!(braking || ended)) {
            if (pendingDelay > 0) {
                // Amplitude is pendingDelay / pendingX times pendingPriority in 12-bit fixed
                // point, so it shrinks linearly to zero. For example, pendingDelay equal to
                // pendingX with pendingPriority 1 gives waveStep 4096 and the full pendingY,
                // pendingW offset. pendingX must be non-zero while a shake runs.
                int waveStep = (pendingDelay * pendingPriority << 12) / pendingX;
                waveVal = (pendingY * waveStep >> 12) * pendingFlag;
                depthB = (pendingW * waveStep >> 12) * pendingFlag;
                setView(waveVal, depthB);
                // Flipping the sign every update puts the offset on alternate sides of the rest
                // position.
                pendingFlag = -pendingFlag;
                pendingDelay -= stepDt;
                if (pendingDelay <= 0) {
                    // Resets the view once the shake runs out so no offset is left behind.
                    setView(0, 0);
                }
            }
        }
        if (gameMode == 5 || gameMode == 8) {
            // cameraY serves as a timer here. It advances only while the guard is inactive and
            // wraps every 20480 of dt, emitting an event only when coinCount is exactly 250.
            if (!guard.active && (cameraY += dt) >= 20480) {
                if (coinCount == 250) {
                    Actor.emitPeriodicEvent();
                }
                cameraY = 0;
            }
            if (player.lap >= 2 && !cursor.active) {
                crashed = autoGear;
            }
        } else if (gameMode == 0 || gameMode == 1 || gameMode == 7) {
            if (cameraX2 > coinCount) {
                cameraX2 = coinCount;
            }
            if (coinCount == 250) {
                Actor.emitPeriodicEvent();
            }
            if (coinCount < 210) {
                if (coinCount == 250 && !(gameMode == 2 || gameMode == 3 || gameMode == 6)) {
                    if (guard == null || !guard.active) {
                        if (cameraY >= 40960) {
                            Actor.emitPeriodicEvent();
                            cameraY = 0;
                        } else {
                            cameraY += dt;
                        }
                    } else {
                        cameraY = 0;
                    }
                }
            } else if (gameMode == 7 || gameMode == 5) {
                // Fires every 20480 of dt, except once player.lap reaches totalItems within the
                // last 19 segments. When suppressed, the timer is kept, so it fires as soon as
                // that condition clears.
                if (stallTimer >= 20480) {
                    if (player.lap < totalItems || player.segment <= segmentCount - 20) {
                        Actor.emitStallEvent();
                        stallTimer = 0;
                    }
                } else {
                    stallTimer += dt;
                }
            }
            cameraX2 = coinCount;
        }
        // Runs only on the update where the lap first turns 2, placing the cursor at the player's
        // position with the player's speed. For example, baseTime 3 passes 3072.
        if (gameMode == 5 && player.lap == 2 && player.lap != player.prevLap) {
            cursor.active = true;
            cursor.place(player.lap, player.segment, player.segmentPos, 2);
            cursor.follow(player, baseTime << 10);
            cursor.state = 2;
            cursor.speed = player.speed;
            crashed = false;
        }
        // Fires on every update spent in a segment that is a multiple of 50, not once per segment.
        if (gameMode == 5 && !cursor.active && cursor.getCountdown() > 0 && player.segment % 50 == 0) {
            triggerEvent(15);
        }
    }

    /**
     * Painter's order: road first, then sky and background layers, then bands from far to near
     * with their scenery and actors, then overlay effects on top.
     */
    private static void renderFrame() {

        computeTrackSamples();

        resetClip();
        drawRoadSegments();
        resetClip();
        // The backSprite band is cut short so it never reaches past fillLimitY.
        int bandHeight6 = backSprite.getFrameHeight(0);
        int bandBottomB;
        if ((bandBottomB = trackTop + bandHeight6) > fillLimitY) {
            bandBottomB = fillLimitY;
            bandHeight6 = bandBottomB - trackTop;
        }
        // Slot 8 holds the background clip, beyond the eight road bands 0 to 7.
        if (clipWidth[8] > 0) {
            resetClip();
            // The view is 240 wide from y 36 to 285. scrollY shifts it, so the strip it uncovers
            // above or below is filled first.
            if (scrollY > 0) {
                screenGraphics.setColor(bgColorTop);
                screenGraphics.fillRect(0 - scrollPixels, 36 - scrollY, 240, scrollY);
            } else if (scrollY < 0) {
                screenGraphics.setColor(footerColor);
                screenGraphics.fillRect(0 - scrollPixels, 285, 240, -scrollY);
            }
            screenGraphics.clipRect(clipLeft[8], 36, clipWidth[8], 249);
            int bandHeight3 = backImage.getHeight();
            int bandHeightA = backImage.getWidth();
            int bandBottomA;
            if ((bandBottomA = camY + bandHeight3) > fillLimitY) {
                bandBottomA = fillLimitY;
                bandHeight3 = bandBottomA - camY;
            }
            if (camY > 36) {
                screenGraphics.setColor(bgColorTop);
                screenGraphics.fillRect(0 - scrollPixels, 36,
                        240, Math.min(camY, fillLimitY) - 36);
            }
            // bgColorBottom fills any gap below the image and above the band; otherwise the image
            // is cropped to end where the band ends.
            if (bandBottomA < bandBottomB) {
                screenGraphics.setColor(bgColorBottom);
                fillClipped(0 - scrollPixels, bandBottomA, 240,
                        bandBottomB - bandBottomA);
            } else {
                bandHeight3 = bandBottomB - camY;
            }
            // Background image, wrapped horizontally.
            if (bandHeight3 > 0) {
                // Two regions wrap the image: columns 0 to 240 - offsetX go at x offsetX, and the
                // last offsetX columns go at x 0. With offsetX 100, 140 columns go right and 100
                // columns fill the left.
                screenGraphics.drawRegion(backImage, 0, 0,
                        240 - offsetX, bandHeight3, 0,
                        offsetX - scrollPixels, camY, 0);
                screenGraphics.drawRegion(backImage, bandHeightA - offsetX,
                        0, offsetX, bandHeight3, 0, -scrollPixels,
                        camY, 0);
            }
            if (bandHeight6 > 0) {
                int bandLeft0;
                int bandRight0;
                // backSprite is drawn twice, 240 apart, each clipped to its own side of camX so
                // the copies tile without overlap. A non-positive clip width skips the draw.
                if ((0 + scrollPixels) + 240 < clipLeft[8]) {
                    bandLeft0 = clipLeft[8];
                    bandRight0 = 0;
                } else {
                    bandLeft0 = Math.max(clipLeft[8],
                            camX - scrollPixels);
                    bandRight0 = (bandRight0 = Math.min(clipLeft[8] +
                            clipWidth[8], 0 + scrollPixels + 240)) - bandLeft0;
                }
                screenGraphics.setClip(bandLeft0, trackTop, bandRight0, bandHeight6);
                if (bandRight0 > 0) {
                    backSprite.draw(screenGraphics, 0, camX -
                            scrollPixels + 120, trackTop, 0);
                }
                int bandLeft1;
                int bandRight1;
                if ((0 + camX) - scrollPixels < clipLeft[8]) {
                    bandLeft1 = clipLeft[8];
                    bandRight1 = 0;
                } else {
                    bandLeft1 = Math.max(clipLeft[8],
                            0 - scrollPixels);
                    bandRight1 = (bandRight1 = Math.min(clipLeft[8] +
                            clipWidth[8], (0 + camX) - scrollPixels)) -
                            bandLeft1;
                }
                screenGraphics.setClip(bandLeft1, trackTop, bandRight1, bandHeight6);
                if (bandRight1 > 0) {
                    backSprite.draw(screenGraphics, 0, -240 + camX -
                            scrollPixels + 120, trackTop, 0);
                }
                // Restores the background clip for the fill below.
                screenGraphics.setClip(clipLeft[8], 36, clipWidth[8], 249);
            }
            if (bandBottomB < fillLimitY) {
                screenGraphics.setColor(fillPalette);
                screenGraphics.fillRect(0 - scrollPixels, bandBottomB, 240,
                        fillLimitY - bandBottomB);
            }
        }
        if (!ended) {
            for (int i2 = 0; i2 < actors.length; i2++) {
                insertSprite(actors[i2]);
            }
        }
        if (gameMode == 7 || gameMode == 5) {
            insertSprite(marker);
        }
        // Same mode sets as in updateGame.
        if (!(gameMode == 2 || gameMode == 3 || gameMode == 6 || gameMode == 8 || gameMode == 5)) {
            insertSprite(rival);
        }
        if (!(gameMode == 2 || gameMode == 3 || gameMode == 7 || gameMode == 6)) {
            insertSprite(cursor);
        }
        if (!(gameMode == 2 || gameMode == 3 || gameMode == 6)) {
            insertSprite(guard);
        }
        insertSprite(player);
        // One tenth of the spread between bands 3 and 0; a spread of 200 gives 20. It is the
        // sideways shift of the speed lines' outer ends.
        hudSpacing = (bandX[3] - bandX[0]) / 10;
        // Bands are drawn from far to near.
        for (int bandIdx = 7; bandIdx >= 0; bandIdx--) {
            resetClip();
            screenGraphics.clipRect(clipLeft[bandIdx], 36, clipWidth[bandIdx], clipBottom[bandIdx] - 36);
            int bandType = bandIndex[bandIdx];
            int baseX = bandX[bandIdx];
            int baseY = bandY[bandIdx];
            int baseZ = bandZ[bandIdx];
            int scale = bandScale[bandIdx];
            // Fog weight rises from 0 at fogStart to 256 at 8192; fogStart 4096 and baseY 6144
            // give 128.
            int dim = baseY > fogStart ? (baseY - fogStart << 8) / (8192 - fogStart) : 0;
            // Black and white checkered banner across the road.
            if (bandType == 0 && baseY > 500) {
                // The banner spans heights 500 to 800 above the band in 8 columns by 2 rows. shade
                // starts from the row number, so the rows alternate. The +1 on each cell covers
                // rounding gaps.
                int topZ = baseZ + 800;
                int bottomZ = baseZ + 500;
                int leftXA = counterA[bandIdx];
                int rightXA = leftXA + counterC[bandIdx];
                int transY1 = horizonY - (topZ * scale >> 12);
                int transY2 = horizonY - (bottomZ * scale >> 12);
                for (int row = 0; row < 2; row++) {
                    int shade = row & 1;
                    for (int col = 0; col < 8; col++) {
                        if (shade == 0) {
                            screenGraphics.setColor(0);
                        } else {
                            screenGraphics.setColor(0xffffff);
                        }
                        fillClipped(((rightXA - leftXA) * col >> 3) + leftXA,
                                ((transY2 - transY1) * row >> 1) + transY1,
                                (rightXA - leftXA >> 3) + 1, (transY2 - transY1 >> 1) + 1);
                        shade = shade + 1 & 1;
                    }
                }
                screenGraphics.setColor(0);
                screenGraphics.drawLine(leftXA, transY1, leftXA, counterB[bandIdx]);
                screenGraphics.drawLine(rightXA, transY1, rightXA, counterB[bandIdx]);
            }
            short cellIndex1;
            // The top nibble selects the kind (0x3000 shape group, 0x1000 sprite), bit 0x800
            // mirrors x, and the low 11 bits index the group. Bands with baseY of 500 or less get
            // no scenery.
            if ((cellIndex1 = cellStates[bandType]) != 0 && baseY > 500) {
                // Shape group: colour (0), rectangle (1), triangle (2) and line (3) entries.
                if ((cellIndex1 & 0xf000) == 0x3000 && bandIdx != 0 && bandIdx < 15) {
                    boolean mirror1 = (cellIndex1 & 0x800) != 0;
                    int cellGroup1 = cellIndex1 & 0x7ff;
                    int shapeColor = 0;
                    for (int shapeIdx1 = 0; shapeIdx1 < groupSizes[cellGroup1]; shapeIdx1++) {
                        short[] dataA;
                        if ((dataA = groupShapes[cellGroup1][shapeIdx1])[0] == 0) {
                            // Colour entries pack three values as red, green and blue; 255, 128, 0
                            // gives 0xFF8000. The colour applies to the following entries of the
                            // group and starts as black.
                            shapeColor = dataA[1 + 2] + (dataA[1 + 1] << 8) +
                                    (dataA[1] << 16);
                            if (dim != 0) {
                                shapeColor = blendColor(paletteBase, shapeColor, dim);
                            }
                        } else if (dataA[0] == 1) {
                            int bannerX2;
                            int bannerX1;
                            if (mirror1) {
                                // Mirroring negates the x offset and grows the rectangle
                                // leftwards. dataA[3] is the width and dataA[4] the height above
                                // dataA[2].
                                bannerX1 = (bannerX2 = -dataA[1] + baseX) -
                                        dataA[1 + 2];
                            } else {
                                bannerX2 = (bannerX1 = dataA[1] + baseX) + dataA[1 + 2];
                            }
                            int bannerZ2;
                            int bannerZ1 = (bannerZ2 = dataA[2] + baseZ) +
                                    dataA[4];
                            // Projection maps x to 120 + x * scale / 4096 and height to horizonY -
                            // z * scale / 4096; x 100 at scale 2048 lands at 170.
                            int leftX = 120 + (bannerX1 * scale >> 12);
                            int rightX = 120 + (bannerX2 * scale >> 12);
                            int topY = horizonY - (bannerZ1 * scale >> 12);
                            int botY = horizonY - (bannerZ2 * scale >> 12);
                            screenGraphics.setColor(shapeColor);
                            fillClipped(leftX, topY, rightX - leftX, botY - topY);
                        } else if (dataA[0] == 2) {
                            // Each vertex height packs a band offset relative to bandIdx in bits
                            // 14 and up, and the height in the low 13 bits.
                            int bi1 = bandIdx + (dataA[2] >> 14);
                            int bi2 = bandIdx + (dataA[3 + 1] >> 14);
                            int bi3 = bandIdx + (dataA[3 + 3] >> 14);
                            if (bi1 < 8 && bi2 < 8 && bi3 < 8) {
                                int ds1 = bandScale[bi1];
                                int ds2 = bandScale[bi2];
                                int ds3 = bandScale[bi3];
                                // A vertex in a band with scale 0 has no projection, so the shape
                                // is dropped.
                                if (!(ds1 == 0 || ds2 == 0 || ds3 == 0)) {
                                    int dw1 = (dataA[2] & 0x1fff) + bandZ[bi1];
                                    int dw2 = (dataA[3 + 1] & 0x1fff) + bandZ[bi2];
                                    int dw3 = (dataA[3 + 3] & 0x1fff) + bandZ[bi3];
                                    int dx1;
                                    int dx2;
                                    int dx3;
                                    if (mirror1) {
                                        dx1 = -dataA[1] + bandX[bi1];
                                        dx2 = -dataA[3] + bandX[bi2];
                                        dx3 = -dataA[5] + bandX[bi3];
                                    } else {
                                        dx1 = dataA[1] + bandX[bi1];
                                        dx2 = dataA[3] + bandX[bi2];
                                        dx3 = dataA[3 + 2] + bandX[bi3];
                                    }
                                    int tx1 = 120 + (dx1 * ds1 >> 12);
                                    int tx2 = 120 + (dx2 * ds2 >> 12);
                                    int tx3 = 120 + (dx3 * ds3 >> 12);
                                    int ty1 = horizonY - (dw1 * ds1 >> 12);
                                    int ty2 = horizonY - (dw2 * ds2 >> 12);
                                    int ty3 = horizonY - (dw3 * ds3 >> 12);
                                    screenGraphics.setColor(shapeColor);
                                    fillTriangle(tx1, ty1, tx2, ty2, tx3, ty3);
                                }
                            }
                        } else if (dataA[0] == 3) {
                            int bi1 = bandIdx + (dataA[2] >> 14);
                            int bi2 = bandIdx + (dataA[3 + 1] >> 14);
                            // Out-of-range or unprojected vertices skip only this entry; later
                            // entries still draw.
                            if (bi1 > 8 || bi2 > 8) {
                                continue;
                            }
                            int ds1 = bandScale[bi1];
                            int ds2 = bandScale[bi2];
                            if (ds1 == 0 || ds2 == 0) {
                                continue;
                            }
                            int dw1 = (dataA[2] & 0x1fff) + bandZ[bi1];
                            int dx1;
                            int dx2;
                            if (mirror1) {
                                dx1 = -dataA[1] + bandX[bi1];
                                dx2 = -dataA[3] + bandX[bi2];
                            } else {
                                dx1 = dataA[1] + bandX[bi1];
                                dx2 = dataA[3] + bandX[bi2];
                            }
                            int tx1 = 120 + (dx1 * ds1 >> 12);
                            int tx2 = 120 + (dx2 * ds2 >> 12);
                            int ty1 = horizonY - (dw1 * ds1 >> 12);
                            int ty2 = horizonY - (((dataA[2 + 2] & 0x1fff) +
                                    bandZ[bi2]) * ds2 >> 12);
                            screenGraphics.setColor(shapeColor);
                            screenGraphics.drawLine(tx1, ty1, tx2, ty2);
                        }
                    }
                }
                // Single scaled scenery sprite.
                if ((cellIndex1 & 0xf000) == 0x1000) {
                    boolean mirror2 = (cellIndex1 & 0x800) != 0;
                    int spriteGroup = cellIndex1 & 0x7ff;
                    short spriteOffset = spriteOffsets[spriteGroup];
                    int spriteIndex = byteTableA[spriteGroup] & 0xff;
                    int spriteX = spriteOffset + baseX;
                    int spriteZ = trackHeights[spriteIndex] + baseZ;
                    // Drawn full size at the camera distance 780 + horizonOffset and smaller
                    // beyond it; horizonOffset 0 and baseY 1560 give 2048, half size. baseY is
                    // above 500 here, so the divisor is never zero.
                    drawFrame(spriteIndex + 10, Math.min(4096, (780 + horizonOffset << 12) / baseY),
                            120 + (spriteX * scale >> 12), horizonY - (spriteZ * scale >> 12),
                            mirror2 ? 1 : 0);
                }
            }
            if (bandIdx <= 12) {
                // The band's actors draw after its scenery so they appear in front of it.
                Actor[] actorPool = bandSprites[bandIdx];
                short spriteCount = bandCount[bandIdx];
                for (int i = 0; i < spriteCount; i++) {
                    actorPool[i].draw();
                }
            }
        }
        resetClip();
        // effectLevel above 1 adds speed lines; above 2 it also adds the decal lines.
        if (!ended && player.effectLevel > 1) {
            resetClip();
            int frameHeight = 247;
            int frameWidth = 238;
            int frameTop = 37;
            int frameLeft = 1;
            screenGraphics.clipRect(1 -
                    scrollPixels, 37 - scrollY, 238, 247);
            for (int line = 0; line < 5; line++) {
                // Each of the 5 lines runs at angle cooldowns[line][0], from radius 20 out to
                // segLen, around (120, 170 + cameraZ). Angles 624 to 1416 take highlightColor.
                // With cameraZ 0 and cooldowns[line][1] 140, segLen is 20, the same radius as the
                // inner end.
                int cosA1 = GameUtil.sineTable[(512 -
                        cooldowns[line][0]) & 0x7ff] << 4;
                int sinA1 = GameUtil.sineTable[cooldowns[line][0] & 0x7ff] << 4;
                int segLen = (60 - cameraZ + cooldowns[line][1]) /
                        10;
                if (cooldowns[line][0] >= 624 &&
                        cooldowns[line][0] <= 1416) {
                    screenGraphics.setColor(highlightColor);
                } else {
                    screenGraphics.setColor(fillColor);
                }
                screenGraphics.drawLine(120 +
                        (cosA1 * 20 >> 12), 170 + cameraZ +
                        (sinA1 * 20 >> 12), 120 + hudSpacing +
                        (cosA1 * segLen >> 12), 170 +
                        cameraZ + (sinA1 * segLen >> 12));
            }
            if (player.effectLevel > 2) {
                // Advances one of 8 decal frames every two animTicks; decalPoints holds x, y, z
                // triples.
                int frame = animTick >> 1 & 7;
                int[] pointsA2 = decalTable[frame];
                for (int p = 0;
                        p < pointsA2.length; p++) {
                    int iPoint2 = pointsA2[p] *
                            3;
                    int sx1 = decalPoints[iPoint2] +
                            player.x - (player.steer *
                            15);
                    int sy1 = decalPoints[iPoint2 + 1] + player.y;
                    int sz1 = 285 - decalPoints[iPoint2 + 2];
                    // Project the line end towards the vanishing point (120, 125).
                    int sx0;
                    // At the vanishing row the divisor would be zero, so the line is drawn
                    // vertical instead. For example, (60, 200) with sz1 250 projects to sx0 21.
                    if (sy1 == 125) {
                        sx0 = sx1;
                    } else {
                        sx0 = 120 -
                                ((120 - sx1 <<
                                        12) / (125 - sy1) * (125 - sz1) >> 12);
                    }
                    screenGraphics.setColor(14600869);
                    screenGraphics.drawLine(sx1,
                            sy1, sx0, sz1);
                }
            }
        }
    }
}
