import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
// GameCanvas - main game canvas with the pseudo-3D road renderer
//
public final class GameCanvas extends Canvas implements Runnable
{
    // =========================================================
    // SCREEN
    // =========================================================
    static Graphics screenGraphics;
    static boolean statusFlag;

    // =========================================================
    // PROGRESS BAR
    // =========================================================
    private static int leftBound;
    private static int progressMax;
    private static int cameraPos;
    private static int accelA;
    private static int gripScale;
    static Sprite carSprite;

    // =========================================================
    // CAMERA
    // =========================================================
    static int baseSpeed;
    private static int cameraTargetX;
    static int statusValue;
    private static int drawIdxA;
    private static int angle;
    private static int playerIndex;
    private static int cameraOffsetY;
    private static int cameraOffsetX;
    private static int heightOffset;
    static int primaryValue;
    static int secondaryValue;
    static int horizonY;

    // =========================================================
    // FOG AND COLOURS
    // =========================================================
    private static int groundFogColor;
    private static int fogColor;
    private static int fogStart;

    // Road texture rows, [segment parity][width class]
    private static Image[][] animFrames;
    private static int groundColorEven;
    private static int groundColorOdd;

    // =========================================================
    // TRACK DATA
    // =========================================================
    // Half of the road width in world units
    static int bestTime;
    static byte laneCount;
    private static short[] tileWidths;
    static int maxSegmentCount;
    static int[] curvature;
    static int[] animIndex;
    static byte[] hw;
    private static int[] barrierWidths;
    private static int[][] barrierColors;
    private static byte[] barrierFlags;
    static byte[] byteTableB;

    // =========================================================
    // PROJECTED SAMPLES (one per band, plus one end sample)
    // =========================================================
    private static int[] mapIndices;
    static int[] mapVx;
    static int[] mapVy;
    static int[] mapVz;
    static int[] tunnelWidths;
    static int[] surfaceHeights;
    static int[] tunnelDepths;
    private static int[] sf;
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] tunnelOffX;
    private static short[] tunnelDrift;
    private static int fillY;
    private static int[] частота;
    private static int[] горка;
    private static int[] уклон;
    private static int edgeColorEven;
    private static int edgeColorOdd;
    static Player player;
    static boolean ended;
    private static int playerX;

    // =========================================================
    // HORIZON BANDS
    // =========================================================
    private static void drawHorizonBands()
    {
        // Redraws only when the bar values changed since the last draw. They are stored again at
        // the end of the method.
        if (gripScale == cameraPos && accelA == progressMax)
            return;

        int leftPanelW = 53;
        int rightPanelW = 39;
        int bandH = 14;

        // Bar values are 12-bit fixed point over 36 px starting at x 20. For example, 2048 maps to
        // 38 and 4096 maps to 56, the right end of the bar.
        int rightPx = 20 + (leftBound * 36 >> 12);
        int currentPx = 20 + (progressMax * 36 >> 12);
        int leftPx = 20 + (cameraPos * 36 >> 12);

        // 1. Static Left Panel
        int leftPanelX = (accelA < progressMax ? accelA : progressMax) * 36 >> 12;
        setClipRect(20 + leftPanelX - 1, 299, leftPanelW, 17);
        carSprite.draw(screenGraphics, 1, 20, 316, 0);

        // 2. Bands clipped to the right panel
        setClipRect(20 + leftPanelX, 299, rightPanelW, 17);

        // Colour row advances every second line
        int j = -1;
        // j advances on every even line, so the 14 lines use colour rows 0..6 of each ColorTable
        // row.
        for (int i = 0; i < bandH; i++)
        {
            if (i % 2 == 0) {
                j++;
            }

            // 1. Right fill segment (rightPx to X=56)
            screenGraphics.setColor(ColorTable.colors[0][j]);
            screenGraphics.drawLine(rightPx, 300 + i, 56, 300 + i);

            // 2. Middle fill segment (leftPx to rightPx)
            if (leftBound != cameraPos)
            {
                screenGraphics.setColor(ColorTable.colors[1][j]);
                screenGraphics.drawLine(leftPx, 300 + i, rightPx, 300 + i);
            }

            // 3. Left fill segment (currentPx to rightPx)
            if (leftBound != progressMax)
            {
                screenGraphics.setColor(ColorTable.colors[2][j]);
                screenGraphics.drawLine(currentPx, 300 + i, rightPx, 300 + i);
            }
        }

        // Remember the drawn state
        gripScale = cameraPos;
        accelA = progressMax;
    }

    // =========================================================
    // DIALOG
    // =========================================================
    private static int drawDialog(int cancelIcon, int okIcon, int cancelText, int okText)
    {
        // Height grows by 25 per icon step and the dialog is centred on the 320 px screen. For
        // example, cancelIcon 1 gives h 66 and dy 127.
        int h = 25 * (cancelIcon + 1) + 16;
        int dw = 240;
        int dh = h;
        int dx = 0;
        int dy = (320 - h) / 2;

        // Background
        screenGraphics.setColor(0x000000);
        fillClipped(dx, dy, dw, dh);

        // Bottom bar
        if (ended)
        {
            fillClipped(0, 285, 240, 35);
        }
        else
        {
            fillClipped(0, 306, 240, 14);
        }

        // Button text
        try
        {
            if (okText >= 0)
            {
                GameUtil.loadString(okText);
            }
            if (cancelText >= 0)
            {
                GameUtil.loadString(cancelText);
            }
        }
        catch (Exception e)
        {
        }

        return dy;
    }

    // =========================================================
    // TRACK PROJECTION
    // =========================================================
    // Walks 8 segments ahead of the player, stores the world
    // position and direction of each sample and projects the
    // visible ones to screen x, y, width and scale.
    private static void computeTrackSamples()
    {
        int endX = 0;
        int endY = 0;
        int endZ = 0;

        int seg = playerIndex;
        int heading = drawIdxA;
        int direction = animIndex[seg] - angle;

        int camX = -cameraOffsetX;
        int camY = -cameraOffsetY;
        int camZ = -cameraTargetX;

        // Forward offset of the player inside its segment, taken along the segment's direction.
        // When the player's segment differs from playerIndex, one full segment step is added. 1 <<
        // 10 of a 4096-unit vector is the same quarter step the loop applies with >> 2.
        int delta = player.segmentOffset * GameUtil.sinTable[(512 - (animIndex[player.segment] - angle)) & 0x7ff] >> 12;
        if (player.segment != playerIndex)
        {
            delta += GameUtil.sinTable[(512 - (animIndex[playerIndex] - angle)) & 0x7ff] << 10 >> 12;
        }

        camZ -= delta + heightOffset;

        int roadWidth = bestTime << 1;
        int climb = 0;

        int x;
        // Exactly 8 band samples are produced. x is 8 after the loop, so every per-sample array
        // needs at least 9 entries for the end sample.
        for (x = 0; x < 8; x++)
        {
            tunnelOffX[x] = 0;
            tunnelDrift[x] = 0;

            // Angles are masked to a 2048-step circle, and 512 is a quarter turn, so sinTable[(512
            // - a) & 0x7ff] acts as the cosine. The >> 12 shifts treat 4096 as 1.0.
            int stepX = -GameUtil.sinTable[(512 - heading) & 0x7ff];
            climb = GameUtil.sinTable[heading & 0x7ff] * GameUtil.sinTable[direction & 0x7ff] >> 12;
            short stepZ = GameUtil.sinTable[(512 - direction) & 0x7ff];

            mapIndices[x] = seg;
            mapVx[x] = camX;
            mapVy[x] = camY;
            mapVz[x] = camZ;
            tunnelWidths[x] = stepX;
            surfaceHeights[x] = climb;
            tunnelDepths[x] = stepZ;

            // bestTime is half the road width, so the projected x is the road's left edge and
            // roadWidth is the full width.
            int startX = camX - bestTime;
            int startY = camY;
            int startZ = camZ;

            camX += stepX >> 2;
            camY += climb >> 2;
            camZ += stepZ >> 2;

            endX = camX - bestTime;
            endY = camY;
            endZ = camZ;

            уклон[x] = 0;
            sf[x] = 0;

            // 500 is the near plane on the depth axis. A band whose far end is nearer stays at
            // width 0 in уклон, and the renderer skips any band with a zero width at either end.
            if (endY >= 500)
            {
                // Clip the start of the segment to the near plane
                if (startY < 500)
                {
                    // endY >= 500 > startY here, so endY - startY is positive and the division is
                    // valid.
                    startX = (endX - startX) * (500 - startY) / (endY - startY) + startX;
                    startZ = (endZ - startZ) * (500 - startY) / (endY - startY) + startZ;
                    startY = 500;
                }

                // Perspective factor in 12-bit fixed point. For example, baseSpeed 256 at depth
                // 1024 gives 1024, a quarter size. 120 is the centre column of the 240 px screen.
                int scale = (baseSpeed << 12) / startY;
                int screenY = horizonY - (startZ * scale >> 12);
                int screenX = 120 + (startX * scale >> 12);
                int width = roadWidth * scale >> 12;
                // Rounds up to an even row, because road rows are drawn two lines at a time. '+'
                // binds tighter than '&', so 7 becomes 8 and 8 stays 8.
                int evenY = screenY + 1 & ~1;

                // Keeps a minimum width of 22 centred on the road. For example, width 16 moves
                // screenX left by 3. The texture frame index (rowW - 22) >> 3 relies on widths
                // never being below 22.
                if (width < 22)
                {
                    screenX += width - 22 >> 1;
                    width = 22;
                }
                else if (width > 518)
                {
                    int excess = width - 518;
                    // Only 518 px of a very near band are kept. The kept window is centred on the
                    // road, then moved by the same share of the excess as cameraOffsetX is of the
                    // full road width. bestTime must be nonzero here.
                    screenX += (excess >> 1) + excess * cameraOffsetX / (bestTime << 1);
                    width = 518;
                }

                частота[x] = screenX;
                горка[x] = evenY;
                уклон[x] = width;
                sf[x] = scale;
            }

            seg++;
            if (seg >= maxSegmentCount)
            {
                seg = 0;
            }
            heading += curvature[seg];
            direction = animIndex[seg] - angle;
        }

        // End sample of the last segment
        уклон[x] = 0;
        sf[x] = 0;

        // The end sample is projected only when the last step still moved forward and lies past
        // the near plane. Otherwise уклон[8] stays 0 and band 7 is not drawn.
        if (endY >= 500 && climb > 0)
        {
            int scale = (baseSpeed << 12) / endY;
            int screenY = horizonY - (endZ * scale >> 12);
            int screenX = 120 + (endX * scale >> 12);
            int width = roadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;

            mapVx[x] = camX;
            mapVy[x] = camY;
            mapVz[x] = camZ;

            if (width < 22)
            {
                screenX += width - 22 >> 1;
                width = 22;
            }

            частота[x] = screenX;
            горка[x] = evenY;
            уклон[x] = width;
            sf[x] = scale;
        }
    }

    // =========================================================
    // ROAD RENDERER
    // =========================================================
    // Draws the projected bands from near to far: side walls,
    // barriers, ground fill and the textured road rows.
    private static void drawRoadSegments()
    {
        int prevCutLeft = 0;
        int prevCutRight = 0;
        int leftBarrierX = 0;
        int rightBarrierX = 0;
        boolean inRun = false;
        boolean leftSide = false;
        boolean rightSide = false;
        int seg = playerIndex;

        fillY = 285;
        int yLow = 285;

        // Current horizontal clip window (left, width, right)
        int lxl = 0 - playerX;
        int rxl = 240;
        int lxr = lxl + 240;

        screenGraphics.setColor(0xFF0000);
        resetClip();

        for (int scanY = 0; scanY < 8; scanY++)
        {
            boolean leftDone = false;
            boolean rightDone = false;

            if (уклон[scanY] != 0 && уклон[scanY + 1] != 0)
            {
                // The band's clip state is stored before its walls narrow it. The road rows of
                // this band are then cut to this window.
                clipBottom[scanY] = yLow;
                clipLeft[scanY] = lxl;
                clipWidth[scanY] = rxl;

                int x1 = частота[scanY];
                int y1 = горка[scanY];
                int w1 = уклон[scanY];
                int x2 = частота[scanY + 1];
                int y2 = горка[scanY + 1];
                int w2 = уклон[scanY + 1];

                // Bits 2-3 and 4-5 give how many lanes, 0..3, are cut from the left and the right
                // of this segment.
                int cutLeft = hw[seg] >> 2 & 3;
                int cutRight = hw[seg] >> 4 & 3;

                int left1;
                int left2;
                int width1;
                int width2;
                if (cutLeft <= 0 && cutRight <= 0)
                {
                    left1 = x1;
                    left2 = x2;
                    width1 = w1;
                    width2 = w2;
                }
                else if (cutLeft + cutRight >= laneCount)
                {
                    left1 = x1 + (w1 >> 1);
                    left2 = x2 + (w2 >> 1);
                    width1 = 0;
                    width2 = 0;
                }
                else
                {
                    // Only reached when 1 <= cutLeft + cutRight < laneCount, so laneCount is at
                    // least 2. For example, w1 120 with 3 lanes and cutLeft 1 gives lane1 40,
                    // left1 = x1 + 40 and width1 80.
                    int lane1 = w1 / laneCount;
                    int lane2 = w2 / laneCount;
                    int skip1 = lane1 * cutLeft;
                    int skip2 = lane2 * cutLeft;
                    left1 = x1 + skip1;
                    width1 = w1 - (skip1 + lane1 * cutRight);
                    left2 = x2 + skip2;
                    width2 = w2 - (skip2 + lane2 * cutRight);
                }

                // A change in lane cuts ends the current wall or barrier run, so the side bits are
                // read again from this segment.
                if (cutLeft != prevCutLeft || cutRight != prevCutRight)
                {
                    inRun = false;
                }
                prevCutLeft = cutLeft;
                prevCutRight = cutRight;

                byte flags = byteTableB[seg];
                if (y1 >= 36 && y2 <= 285)
                {
                    int depth = mapVy[scanY];
                    int fogLevel;
                    if (depth > fogStart)
                    {
                        // Fog grows linearly from 0 at fogStart to 256 at depth 8192. For example,
                        // fogStart 4096 at depth 6144 gives (2048 << 8) / 4096 = 128.
                        fogLevel = (depth - fogStart << 8) / (8192 - fogStart);
                    }
                    else
                    {
                        fogLevel = 0;
                    }

                    // Side walls reaching up to the sky line
                    if ((flags & 0xC0) == 0x80)
                    {
                        // Sides are latched at the start of a run and kept for the following
                        // segments until the run ends.
                        if (!inRun)
                        {
                            leftSide = (flags & 0x01) != 0;
                            rightSide = (flags & 0x02) != 0;
                        }

                        // Alternating segment parity gives the striped look of walls, ground and
                        // road.
                        int edgeColor = (seg & 1) == 0 ? edgeColorEven : edgeColorOdd;
                        int wallColor = blendColor(fogColor, edgeColor, fogLevel);
                        screenGraphics.setColor(wallColor);
                        int fillTop = fillY;

                        if (leftSide)
                        {
                            int minX;
                            int maxX;
                            if (left1 < left2)
                            {
                                minX = left1;
                                maxX = left2;
                            }
                            else
                            {
                                minX = left2;
                                maxX = left1;
                                if (left1 > lxl)
                                {
                                    clipWidth[scanY] += clipLeft[scanY] - maxX;
                                    clipLeft[scanY] = maxX;
                                }
                            }

                            if (maxX > lxr)
                            {
                                maxX = lxr;
                            }

                            if (maxX > lxl)
                            {
                                // The first wall band of a run, or the nearest band, reaches to
                                // the screen's left edge so nothing shows beside it.
                                if (!inRun || scanY == 0)
                                {
                                    minX = 0 - playerX;
                                }
                                if (minX < lxl)
                                {
                                    minX = lxl;
                                }

                                screenGraphics.fillRect(minX, 36, maxX - minX, fillTop - 36);
                                // The clip window's left edge moves to the wall's inner edge,
                                // keeping its right edge, so farther bands are hidden behind the
                                // wall.
                                rxl += lxl - maxX;
                                lxl = maxX;
                            }

                            leftDone = true;
                        }

                        if (rightSide)
                        {
                            int maxX = left1 + width1;
                            int minX = left2 + width2;
                            if (minX > maxX)
                            {
                                int swap = maxX;
                                maxX = minX;
                                minX = swap;
                                if (swap < lxr)
                                {
                                    clipWidth[scanY] = minX - clipLeft[scanY];
                                }
                            }

                            if (minX < lxl)
                            {
                                minX = lxl;
                            }

                            if (minX < lxr)
                            {
                                if (!inRun || scanY == 0)
                                {
                                    maxX = 240 - playerX;
                                }
                                if (maxX > lxr)
                                {
                                    maxX = lxr;
                                }

                                screenGraphics.fillRect(minX, 36, maxX - minX, fillTop - 36);
                                rxl = minX - lxl;
                            }

                            rightDone = true;
                        }

                        inRun = true;
                    }

                    // Recomputes the right edge after walls may have moved the left edge or the
                    // width.
                    lxr = lxl + rxl;

                    // A far end projecting below the near end means the band faces away from the
                    // camera. Nothing is drawn for it; only the clip bottom is pulled up to just
                    // under its near row.
                    if (y1 < y2)
                    {
                        if (y1 < yLow)
                        {
                            yLow = y1 + 1;
                        }
                        clipBottom[scanY] = yLow;
                    }
                    else if (y1 >= y2)
                    {
                        // Rows start at the near edge but never below the top of the rows already
                        // drawn by a nearer band (fillY - 2). They also never start below 283, the
                        // last 2-line pair above the 285 bottom line.
                        int row = y1;
                        if (y1 >= fillY)
                        {
                            row = fillY - 2;
                        }
                        else if (row >= 285)
                        {
                            row = 283;
                        }

                        // The far edge is clamped to the sky line at y 36.
                        if (y2 < 36)
                        {
                            y2 = 36;
                        }

                        // A band whose clip window has been narrowed to nothing by walls draws no
                        // ground, barrier or road.
                        if (row >= y2 && clipWidth[scanY] > 0)
                        {
                            int groundBase = (seg & 1) == 0 ? groundColorEven : groundColorOdd;
                            int groundColor = blendColor(groundFogColor, groundBase, fogLevel);

                            // Barriers beside the road
                            if ((flags & 0xC0) == 0x40)
                            {
                                int type = flags & 0x0F;
                                int barrierBase = barrierColors[type][seg & 1];
                                int barrierColor = blendColor(fogColor, barrierBase, fogLevel);
                                int barrierWidth = barrierWidths[type];
                                int nextScale = sf[scanY + 1];

                                if (!inRun)
                                {
                                    leftSide = false;
                                    rightSide = false;
                                    byte sides = barrierFlags[type];
                                    // At the start of a barrier run, the near edge uses this
                                    // band's scale. Each band then computes its far edge with the
                                    // next sample's scale and carries it forward, so neighbouring
                                    // bands meet.
                                    int offset = barrierWidth * sf[scanY] >> 12;
                                    if ((sides & 1) != 0)
                                    {
                                        leftBarrierX = left1 - offset;
                                        leftSide = true;
                                    }
                                    if ((sides & 2) != 0)
                                    {
                                        rightBarrierX = left1 + width1 + offset;
                                        rightSide = true;
                                    }
                                    inRun = true;
                                }

                                int offset = barrierWidth * nextScale >> 12;
                                int leftLimit = 0;

                                if (leftSide)
                                {
                                    int bottomX = leftBarrierX;
                                    leftBarrierX = left2 - offset;
                                    int topX = leftBarrierX;
                                    int bottomY = y1;
                                    int innerX;
                                    int innerY;
                                    int outerX;
                                    // When the barrier edge moves outward toward the horizon, the
                                    // triangle is cut where it crosses the clip edge. bottomY is
                                    // interpolated along the edge, and bottomX - topX is nonzero
                                    // in this branch.
                                    if (topX > bottomX)
                                    {
                                        // Cut the triangle at the clip edge
                                        if (bottomX < lxl)
                                        {
                                            bottomY = y2 + (y1 - y2) * (lxl - topX) / (bottomX - topX) + 1;
                                            bottomX = lxl;
                                        }
                                        innerX = bottomX;
                                        innerY = y2;
                                        outerX = topX;
                                    }
                                    else
                                    {
                                        if (topX < lxl)
                                        {
                                            topX = lxl;
                                        }
                                        innerX = topX;
                                        innerY = y1;
                                        outerX = bottomX;
                                    }

                                    // The ground strip reaches 4 px into the road so no gap is
                                    // left beside the texture, which is drawn afterwards over it.
                                    int max = Math.max(left1 + 4, left2 + 4);
                                    if (max > lxl)
                                    {
                                        if (max > outerX)
                                        {
                                            screenGraphics.setColor(groundColor);
                                            screenGraphics.fillRect(innerX, y2, max - innerX, y1 - y2);
                                        }

                                        screenGraphics.setColor(barrierColor);
                                        if (outerX > lxl)
                                        {
                                            screenGraphics.fillTriangle(bottomX, bottomY, topX, y2, innerX, innerY);
                                        }
                                        if (innerX > lxl)
                                        {
                                            screenGraphics.fillRect(lxl, y2, innerX - lxl, y1 - y2);
                                        }
                                    }

                                    leftDone = true;
                                    // Ground fill for the right barrier never starts left of the
                                    // left barrier's strip.
                                    leftLimit = Math.max(left1, left2);
                                }

                                if (rightSide)
                                {
                                    int bottomX = rightBarrierX;
                                    rightBarrierX = left2 + width2 + offset;
                                    int topX = rightBarrierX;
                                    int bottomY = y1;
                                    int innerX;
                                    int outerX;
                                    int innerY;
                                    if (topX < bottomX)
                                    {
                                        // Cut the triangle at the clip edge
                                        if (bottomX > lxr)
                                        {
                                            bottomY = y2 + (y1 - y2) * (lxr - topX) / (bottomX - topX) + 1;
                                            bottomX = lxr;
                                        }
                                        innerX = bottomX;
                                        outerX = topX;
                                        innerY = y2;
                                    }
                                    else
                                    {
                                        if (topX > lxr)
                                        {
                                            topX = lxr;
                                        }
                                        innerX = topX;
                                        outerX = bottomX;
                                        innerY = y1;
                                    }

                                    int min = Math.min(left1 + width1 - 4, left2 + width2 - 4);
                                    if (min < lxr)
                                    {
                                        if (min < outerX)
                                        {
                                            screenGraphics.setColor(groundColor);
                                            if (min < leftLimit)
                                            {
                                                min = leftLimit;
                                            }
                                            screenGraphics.fillRect(min, y2, innerX - min, y1 - y2);
                                        }

                                        screenGraphics.setColor(barrierColor);
                                        if (outerX < lxr)
                                        {
                                            screenGraphics.fillTriangle(bottomX, bottomY, topX, y2, innerX, innerY);
                                        }
                                        if (innerX < lxr)
                                        {
                                            screenGraphics.fillRect(innerX, y2, lxr - innerX, y1 - y2);
                                        }
                                    }

                                    rightDone = true;
                                }
                            }

                            // Plain ground on either side of the road
                            if (!leftDone)
                            {
                                int min = Math.min(Math.max(left1, left2) + 4, lxr);
                                if (lxl < min)
                                {
                                    screenGraphics.setColor(groundColor);
                                    screenGraphics.fillRect(lxl, y2, min - lxl, y1 - y2);
                                }
                            }
                            if (!rightDone)
                            {
                                int max = Math.max(Math.min(left1 + width1, left2 + width2) - 4, lxl);
                                if (lxr > max)
                                {
                                    screenGraphics.setColor(groundColor);
                                    screenGraphics.fillRect(max, y2, lxr - max, y1 - y2);
                                }
                            }

                            // Textured road rows, two lines at a time
                            int dx = (x2 - x1 << 16) / (y2 - y1 - 1);
                            int dw = (w2 - w1 << 16) / (y2 - y1 - 1);
                            int ax = (x1 << 16) + (row - y1) * dx;
                            int aw = (w1 << 16) + (row - y1) * dw;
                            int dx2 = dx << 1;
                            int dw2 = dw << 1;

                            if (cutLeft + cutRight < laneCount)
                            {
                                Image[] pair = animFrames[seg & 1];
                                while (row >= y2)
                                {
                                    int rowW = ax == ax ? aw >> 16 : 0;
                                    // Road images come in width classes 8 px apart, starting at 22
                                    // px. For example, rowW 100 gives (100 - 22) >> 3 = 9. Band
                                    // widths are held between 22 and 518, so in-band rows use
                                    // frames 0..62; animFrames[parity] and tileWidths need that
                                    // many entries.
                                    int frame = rowW - 22 >> 3;
                                    int lw = pair[frame].getWidth();
                                    // The chosen image can be wider than the interpolated row. It
                                    // is centred on the row, and ax >> 16 is the row's left edge.
                                    int tmpxl = (ax >> 16) - (lw - rowW >> 1);
                                    // tileWidths[frame] is one lane's width in that image, so srcX
                                    // skips the cut-off left lanes and tmpw drops the right ones.
                                    int srcX = tileWidths[frame] * cutLeft;
                                    int dstX = tmpxl + srcX;
                                    int tmpw = lw - (srcX + tileWidths[frame] * cutRight);

                                    // fit clipping region of the band
                                    int adjust = dstX - clipLeft[scanY];
                                    if (adjust < 0)
                                    {
                                        tmpw += adjust;
                                        srcX -= adjust;
                                        dstX = clipLeft[scanY];
                                    }
                                    adjust = clipLeft[scanY] + clipWidth[scanY] - (dstX + tmpw);
                                    if (adjust < 0)
                                    {
                                        tmpw += adjust;
                                    }

                                    if (tmpw > 0)
                                    {
                                        // Anchor 20 is Graphics.TOP | Graphics.LEFT and transform
                                        // 0 is no transform. Each call copies a 2-line strip,
                                        // which matches the even rows and the step of 2.
                                        screenGraphics.drawRegion(pair[frame], srcX, 0, tmpw, 2, 0, dstX, row, 20);
                                    }

                                    row -= 2;
                                    ax -= dx2;
                                    aw -= dw2;
                                }

                                // remember for next band
                                fillY = row + 2;
                            }
                            else
                            {
                                fillY = y2;
                            }
                        }
                    }
                }

                seg++;
                if (seg >= maxSegmentCount)
                {
                    seg = 0;
                }
                // Flag bit 0x20 ends the current run after this segment.
                if ((flags & 0x20) != 0)
                {
                    inRun = false;
                }
            }
            else
            {
                seg++;
                if (seg >= maxSegmentCount)
                {
                    seg = 0;
                }
            }
        }

        // Index 8 holds the clip window left after the farthest band.
        clipLeft[8] = lxl;
        clipWidth[8] = rxl;
    }
}
