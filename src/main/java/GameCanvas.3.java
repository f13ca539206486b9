import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All state and methods are static, so only one game's state exists at a time. saveGame, loadGame
 * and resetSave must agree with Layout and with the array sizes.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ── Rendering context ────────────────────────────────────────────
    static Graphics  screenGraphics;      // off-screen draw target
    private static int frameDelta;
    private static int animOffset;

    // ── Game-loop flags ──────────────────────────────────────────────
    private static boolean blinkVisible;
    /**
     * buttons is saved and loaded as 6 bytes, so it must hold at least 6 entries.
     */
    static byte[] buttons;
    static boolean animating;
    private static boolean useAltLabel;
    private static boolean flagB;
    static boolean paused2, ended;
    static int gameMode;
    private static int level;
    /**
     * triggerEvent writes indices up to 13, so at least 14 entries are needed.
     */
    static int[] scores;

    // ── Rank / level data ────────────────────────────────────────────
    static final int[][] charInfo;


    // ── Race parameters / world state ────────────────────────────────
    private static int slotCount;   // number of animation slots
    private static int[] floatValue;
    private static int[] floatTimer;
    private static byte[][] scaleOffsets, animTable, buildingSlots;
    /**
     * triggerEvent reads indices up to 10, since stageSlot reaches 4 + 6.
     */
    static final int[] budgetSteps;
    private static Image[][] tileImages;
    private static int[][] bestScores;
    private static byte[][] levelMaps;
    private static int chargeTime;
    private static int gold, food;
    private static int completionPercent;
    static int dirtyFlags;
    private static int eventCode;
    private static int cameraX;
    private static int baseTime;
    static int coinCount, bonus, frameCounter2, itemCount;
    private static int invincibleTime;
    private static int lastCheckpoint;
    private static int tierValue;
    private static int bonusFade;
    private static int bonusCount;
    private static boolean allowMore;
    private static int brakeTime;
    private static boolean braking;
    private static int cameraOffsetX;
    private static int fadeLevel;
    private static int stageSlot;
    static Sprite[] sprites;
    private static int phase;
    static int segmentCount;
    static Actor player;
    private static Sprite[] fonts;
    private static byte[] bonusTaken, numberBuffer;
    private static boolean bonusActive;
    private static int[] dataBuffer;
    private static byte[][] achievedFlags;
    private static int bestScore;

    // ── Sprite/tile animation cache (mutable at runtime) ─────────────
    private static void cacheSprite(int cacheIdx, int spriteIdx, int frame, int unused1, int unused2, int stepCount) {
        // ── Step 1: Measure bounding box of the source sprite frame ──
        int[] tileBox = new int[4];
        sprites[spriteIdx].getBounds(tileBox, frame, 0, 0, 0);   // fills tileBox[0..3]
        int boxX = tileBox[0];
        int boxY = tileBox[1];
        int boxW = tileBox[2] - boxX;
        // An empty frame, with width or height of 0 or less, makes Image.createImage throw
        // IllegalArgumentException.
        int boxH = tileBox[3] - boxY;

        // ── Step 2: Render sprite into an off-screen bitmap ───────────
        Image srcBitmap = Image.createImage(boxW, boxH);
        Graphics srcGfx = srcBitmap.getGraphics();

        // Read how the display maps the magenta key colour, to recognise it after rendering
        int transparentRgb = srcGfx.getDisplayColor(0xff00ff) & 0x00FFFFFF;

        // Fill the off-screen surface with the magenta transparency key
        srcGfx.setColor(0xff00ff);
        srcGfx.fillRect(0, 0, boxW, boxH);

        // Draw the source sprite frame onto the off-screen surface (translate by -boxX, -boxY)
        sprites[spriteIdx].paint(srcGfx, frame, -boxX, -boxY, 0);

        // ── Step 3: Copy rendered pixels into a bitmap array ──────────

        shiftPixelRows(srcBitmap, dataBuffer, 0, boxW, 0, 0, boxW, boxH);
        System.gc();

        // ── Step 4: Pre-compute scaled frames ─────────────────────────
        // For each of `stepCount` animation steps, scale the pixel data
        // by a different factor and store the resulting RGB image.

        int[] scaledBitmap = new int[boxW * boxH]; // worst-case size buffer
        byte[] offsets     = new byte[stepCount << 1];  // (offsetX, offsetY) per animation step

        // frames[i] will hold the pre-rendered Image for scale step i+1
        Image[] frames = new Image[stepCount];

        for (int animStep = 0; animStep < stepCount; animStep++) {

            // Fixed-point scale factor for this animation step (range 1/stepCount … full size)
            int t = (((animStep + 1) << 12) / stepCount);

            // Target dimensions at this scale (minimum 1 px so we never create an empty image)
            int dstW = boxW * t >> 12;
            int dstH = boxH * t >> 12;
            // Example with stepCount 4 and boxW 40: t runs 1024, 2048, 3072, 4096 and dstW runs
            // 10, 20, 30, 40, so the last step is always full size. A box narrower than stepCount
            // would give 0 at early steps, hence the floor of 1.
            if (dstW < 1) dstW = 1;
            if (dstH < 1) dstH = 1;

            // Store the top-left offset of this scaled frame for correct positioning on screen
            offsets[animStep << 1]       = (byte)(tileBox[0] * t >> 12);             // offsetX
            offsets[(animStep << 1) + 1] = (byte)(tileBox[1] * t >> 12);  // offsetY

            // Nearest-neighbour downsampling: for each destination pixel compute the
            // corresponding source pixel coordinate using fixed-point inverse scaling
            for (int dy = 0; dy < dstH; dy++) {
                for (int dx = 0; dx < dstW; dx++) {
                    // Map destination (dx, dy) back to source coordinates
                    int sx = (((dx - (dstW >> 1)) << 12) / t) + (boxW >> 1);
                    int sy = (((dy - (dstH >> 1)) << 12) / t) + (boxH >> 1);

                    // Clamp to valid bounds
                    if (sx < 0)    sx = 0;
                    if (sx >= boxW) sx = boxW - 1;
                    if (sy < 0)    sy = 0;
                    if (sy >= boxH) sy = boxH - 1;

                    // dataBuffer is read with row stride boxW and must hold at least boxW * boxH
                    // pixels.
                    int srcPixel = dataBuffer[sx + (sy * boxW)];
                    if ((srcPixel & 0xFFFFFF) == transparentRgb) {
                        // The replacement has a zero alpha byte, so createRGBImage with
                        // processAlpha set draws these pixels fully transparent. Every other pixel
                        // keeps whatever alpha it already carries.
                        srcPixel = 0xff00ff; // use magenta as the transparent key
                    }
                    scaledBitmap[dx + (dy * dstW)] = srcPixel;
                }
            }

            // Convert the scaled pixel array to an immutable Image and cache it
            frames[animStep] = Image.createRGBImage(scaledBitmap, dstW, dstH, true);
        }

        // ── Step 5: Persist the cache arrays (indexed by cacheIdx) ───
        scaleOffsets[cacheIdx] = offsets;
        tileImages[cacheIdx]   = frames;

        System.gc();
    }

    // ── Sprite/tile drawing (mutable at runtime) ─────────────────────
    static int drawFrame(int tileIdx, int animProgress, int posX, int posY, int transform) {
        // Retrieve pre-cached frames and pick the one closest to the requested progress
        Image[] cachedFrames    = tileImages[tileIdx];
        int     frameCount      = cachedFrames.length;

        // Clamp the progress to the maximum fixed-point value (4096)
        if (animProgress > 4096) {
            // Above 4096 the index formula below would run past the last frame.
            animProgress = 4096;
        }

        // Select the frame whose scale best matches the current animation progress
        int     selectedFrame   = (frameCount * animProgress - 1) >> 12;

        // Each frame has two bytes of position delta (offsetX, offsetY)
        int     offsetIdx       = selectedFrame << 1;
        byte[]  deltas          = scaleOffsets[tileIdx];

        // Apply the position correction for this scaled frame
        int     drawX           = posX + deltas[offsetIdx];
        int     drawY           = posY + deltas[offsetIdx + 1];

        // Draw the frame region onto the off-screen graphics buffer (full image at top-left 0,0)
        Image   frame           = cachedFrames[selectedFrame];
        // Anchor 0 is treated as TOP | LEFT, so drawX, drawY is the top-left corner of the frame
        // after the transform.
        screenGraphics.drawRegion(
            frame,
            0, 0,
            frame.getWidth(), frame.getHeight(),
            Sprite.transforms[transform],
            drawX, drawY,
            0
        );

        return selectedFrame;
    }

    // ── Clipped rectangle draw ────────────────────────────────────────
    // Fills a solid rectangle while respecting the current clip region.
    private static void fillClipped(int charComponent, int qty, int targetItemId, int levelNumber) {

        // ── Read the current clip bounds from the graphics context ────
        int clipRight = screenGraphics.getClipX() + screenGraphics.getClipWidth();
        int clipLeft  = screenGraphics.getClipX();
        int clipBot   = screenGraphics.getClipY() + screenGraphics.getClipHeight();
        int clipTop   = screenGraphics.getClipY();

        // Fast-reject rectangles that are entirely outside the clip region.
        // The four conditions correspond to:
        //   charComponent >= clipRight  → entirely to the right
        //   charComponent + targetItemId < clipLeft   → entirely to the left
        //   qty >= clipBot  → entirely below
        //   qty + levelNumber < clipTop → entirely above
        if ((charComponent >= clipRight)
                || (charComponent + targetItemId < clipLeft)
                || (qty    >= clipBot)
                || (qty    + levelNumber < clipTop)) {
            return; // nothing visible
        }

        // ── Clamp & draw ──────────────────────────────────────────────

        // Left edge: shift right if partially to the left of the clip region
        if (charComponent < clipLeft) {
            // Example: x -5, width 20 and clipLeft 0 give x 0 and width 15. A rectangle ending
            // exactly at clipLeft passes the reject test and ends with width 0, which fillRect
            // draws as nothing.
            int overflow = clipLeft - charComponent;
            charComponent += overflow;
            targetItemId  -= overflow;
        }
        // Right edge: trim if it extends past the clip right boundary
        if (charComponent + targetItemId >= clipRight) {
            // After this the right edge equals clipRight exactly, and clipRight is exclusive.
            targetItemId -= (charComponent + targetItemId) - clipRight;
        }
        // Top edge: shift down if partially above the clip region
        if (qty < clipTop) {
            int overflow = clipTop - qty;
            qty          += overflow;
            levelNumber  -= overflow;
        }
        // Bottom edge: trim if it extends below the clip bottom
        if (qty + levelNumber >= clipBot) {
            levelNumber -= (qty + levelNumber) - clipBot;
        }

        // Draw the (possibly trimmed) rectangle
        screenGraphics.fillRect(charComponent, qty, targetItemId, levelNumber);
    }


    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // ── Number formatting ──────────────────────────────────────────────
    // Writes an integer (with optional suffix, decimal point and digit grouping)
    // right-aligned into numberBuffer[] and records its start/end indices.
    private static int loadStep, loadProgress;

    /**
     * Example with a 16-byte buffer, no suffix and separatorInterval 2: 1234 becomes "12.34" in
     * bytes 11..15 and loadStep is 11. 34 becomes ".34", because the point follows the second
     * digit even when no digit is left. A separatorInterval of 0 never matches, since digitCount
     * starts at 1.
     */
    private static void formatNumber(int value, int suffixChar, int separatorInterval) {
        int writeIdx;
        int digitCount    = 0;
        boolean isNegative = false;

        // Handle sign — record negativity and work with the absolute value
        if (value < 0) {
            value      = -value;
            isNegative = true;
        }

        // Start writing right-to-left in the buffer
        writeIdx = numberBuffer.length - 1;

        // Optionally append a suffix string from the GameUtil string pool
        if (suffixChar >= 0) {
            byte[] suffix = GameUtil.textBytes(suffixChar);
            int    sLen   = suffix.length;
            System.arraycopy(suffix, 0, numberBuffer, writeIdx - sLen + 1, sLen);
            writeIdx -= sLen;
            numberBuffer[writeIdx--] = ' '; // separate suffix from digits with a space
        }

        // Write digits right-to-left using successive division
        do {
            digitCount++;
            numberBuffer[writeIdx--] = (byte)((value % 10) + '0');
            value /= 10;

            // Insert a decimal point once 'separatorInterval' digits have been written
            if (separatorInterval == digitCount) {
                numberBuffer[writeIdx--] = '.';
            }

            // Insert a space between groups of three digits for suffixes 311 and 150
            // Only apply when there are still more digits to come
            if (value > 0 && (suffixChar == 0x137 || suffixChar == 0x96)) {
                // With suffix 0x137, 1234567 becomes "1 234 567", then a space and the suffix. The
                // value > 0 test keeps a space off the front when the digit count is a multiple of
                // three.
                if (digitCount % 3 == 0) {
                    numberBuffer[writeIdx--] = ' ';
                }
            }

        } while (writeIdx >= 0 && value > 0);

        // If the number was negative, prepend the minus sign
        if (isNegative && writeIdx >= 0) {
            numberBuffer[writeIdx--] = '-';
        }

        // Record where in numberBuffer[] the formatted string begins and ends
        loadStep     = writeIdx + 1;
        loadProgress = numberBuffer.length;
    }

    // ── Number rendering ───────────────────────────────────────────────
    // Formats value, draws it with the given font, then clears the state.
    private static int drawNumber(int value, int suffixChar, int unused, int fontIdx, int screenX, int screenY, int anchor) {
        formatNumber(value, suffixChar, 0);
        // drawUtf8Text decodes the whole numberBuffer, so this window is what marks the current
        // number inside it.
        Sprite.rangeStart = loadStep;
        Sprite.rangeEnd = loadProgress;
        drawUtf8Text(numberBuffer, fontIdx, screenX, screenY, anchor);

        // Clear the sub-string window so future draws start from the beginning
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;

        return Sprite.lastWidth;
    }

    // ── Line-break finder for word-wrap ───────────────────────────────
    // Starting from startIdx, scans forward and returns the character index
    // at which to break the display text.
    // maxWidth: maximum pixel width allowed for the line.

    private static int findLineBreak(String text, int fontIdx, int startIdx, int maxWidth) {
        int cursor    = startIdx;
        int textLen   = text.length();
        int breakAt   = cursor;
        int wordStart = cursor;
        boolean atWord = true; // we're iterating over whole "word" tokens
        int lineWidth  = 0;

        // Accumulate width word-by-word until we hit the available width
        while (lineWidth < maxWidth) {
            if (cursor == textLen || text.charAt(cursor) == '\n') {
                // End of string or explicit line break

                if (atWord) {
                    fonts[fontIdx].measure(text, wordStart, cursor);
                    lineWidth += Sprite.lastWidth;
                }
                // At the end of the text or at a newline, the break stays at the end only when the
                // last word fits or when there was no earlier break. Otherwise the line breaks at
                // the last space and the final word moves to the next line.
                if (!(lineWidth >= maxWidth) || breakAt == startIdx) {
                    breakAt = cursor;
                }
                return breakAt;
            }

            if (atWord) {
                if (text.charAt(cursor) == ' ') {
                    // Measure this complete word and add to the running total
                    fonts[fontIdx].measure(text, wordStart, cursor);

                    lineWidth += Sprite.lastWidth;
                    if (lineWidth >= maxWidth) {
                        // If no break point was found yet, the break goes at the end of this first
                        // word even though it overflows. Every line therefore holds at least one
                        // word, and wrapText always advances.
                        if (breakAt == startIdx) {
                            breakAt = cursor;
                        }
                        return breakAt;
                    }

                    breakAt  = cursor;   // remember the last space as a potential break point
                    atWord   = false;
                    // The cursor stays on the space, so space mode counts it with metrics[3]
                    // before moving on.
                    continue;
                }
                cursor++;
                continue;
            }

            // We're in space mode — skip over spaces to find the next word start
            if (text.charAt(cursor) == ' ') {

                lineWidth += fonts[fontIdx].metrics[3]; // width of a single space character
                cursor++;
                continue;
            }

            // Non-space character after spaces → start a new word token
            wordStart = cursor;
            atWord    = true;
        }
        return breakAt;
    }
    // ── UTF-8 text word-wrap (byte-array version) ──────────────────────
    private static byte[] wrapTextBytes(byte[] utf8, int fontIdx, int maxWidth) {
        try {
            // Decode, wrap, re-encode to UTF-8
            String wrapped = wrapText(new String(utf8, "UTF-8"), fontIdx, maxWidth);
            return wrapped.getBytes("UTF-8");
        } catch (Exception e) {
            // This returns null on any failure, so callers must check the result before use.
            return null;
        }
    }

    // ── String word-wrap ────────────────────────────────────────────────
    // Splits a string at word boundaries so every line fits within
    // maxWidth pixels (using the specified font).
    private static String wrapText(String text, int fontIdx, int maxWidth) {
        int  length    = text.length();
        String result  = new String(text);

        for (int start = 0; start < length; ) {
            int end = findLineBreak(text, fontIdx, start, maxWidth);

            // If findLineBreak returned the same position without a newline,
            // treat the rest of the string as one line
            if (end == start && text.charAt(end) != '\n') {
                end = length;
            }

            // Replace the character at the break point with a newline (if not at end)
            if (end < length) {
                // This swaps exactly one character, the space or newline at end, for '\n'. The
                // result keeps the same length, so indices found in text stay valid for result.
                result = new StringBuffer()
                    .append(result.substring(0, end))
                    .append('\n')
                    .append(result.substring(end + 1))
                    .toString();
            }

            start = end + 1; // advance past the break
        }

        return result;
    }



    // ── Text drawing wrappers ──────────────────────────────────────────
    // These draw through one of the fonts; the trailing flag passed to the font is always false.

    // Draw a String by its GameUtil string-pool index
    private static void drawStringById(int idx, int fontIdx, int screenX, int screenY, int anchor) {
        // Retrieve the text from the string pool and render it
        fonts[fontIdx].drawString(screenGraphics, GameUtil.text(idx), screenX, screenY, anchor, false);
    }

    // Draw a String by index; the boolean argument is ignored
    private static void drawTextById(int idx, int fontIdx, int screenX, int screenY, int anchor, boolean ignored) {
        fonts[fontIdx].drawString(screenGraphics, GameUtil.text(idx), screenX, screenY, anchor, false);
    }

    // Draw a plain Java String
    private static void drawString(String text, int fontIdx, int screenX, int screenY, int anchor) {
        fonts[fontIdx].drawString(screenGraphics, text, screenX, screenY, anchor, false);
    }

    // Draw a plain Java String always using font 0; the font index and boolean arguments are ignored
    private static void drawTextDefaultFont(String text, int ignoredFont, int screenX, int screenY, int anchor, boolean ignored) {
        fonts[0].drawString(screenGraphics, text, screenX, screenY, anchor, false);
    }

    // Draw a UTF-8 encoded byte-array as text
    private static void drawUtf8Text(byte[] data, int fontIdx, int screenX, int screenY, int anchor) {
        try {
            fonts[fontIdx].drawString(screenGraphics, new String(data, "UTF-8"), screenX, screenY, anchor, false);
        } catch (Exception ignored) {
            // encoding errors are ignored
        }
    }

    // Draw a UTF-8 text block at x = 120 and return the font's result (0 on decoding errors)
    private static int measureUtf8Text(byte[] data, int fontIdx, int unused, int screenY, int anchor) {
        try {
            String s = new String(data, "UTF-8");
            return fonts[fontIdx].drawTextBlock(screenGraphics, s, 120, screenY, anchor);
        } catch (Exception e) {
            return 0;
        }
    }

    // Draw a plain String as a text block and return the font's result
    private static int measureText(String text, int fontIdx, int screenX, int screenY, int anchor) {
        return fonts[fontIdx].drawTextBlock(screenGraphics, text, screenX, screenY, anchor);
    }

    // ── Save-data serialisation ────────────────────────────────────────
    // Record layout (integers stored as big-endian 4-byte values):
    //
    //  Offset  Description
    //  ------  -----------
    //  0       Save format version (1)
    //  1       animOffset
    //  2       useAltLabel
    //  3       flagB
    //  4       level
    //  5       blinkVisible
    //  6       buildingSlots, 6 bytes per row
    //  30      bestScores as int32 values
    //  126     animTable: slotCount × 8 bytes
    //  The remaining blocks sit at the offsets given by Layout.
    //  Saves the whole game state to the record store.
    //  Returns true if this was an overwrite, false if a new record was created.
    private static boolean saveGame() throws RecordStoreException {
        Object storeObj = null;
        byte[]   storeData   = new byte[Layout.recordSize];

        RecordStore  store    = RecordStore.openRecordStore("NSR2", true);

        // ── Write header and scalar fields ───────────────────────────
        storeData[0] = 1;                          // format version
        storeData[1] = (byte) animOffset;
        storeData[2] = (byte)(useAltLabel ? 1 : 0);
        storeData[4] = (byte) level;
        storeData[3] = (byte)(flagB ? 1 : 0);
        storeData[5] = (byte)(blinkVisible ? 1 : 0);
        storeData[Layout.allowMoreOffset] = (byte)(allowMore ? 1 : 0);
        storeData[Layout.eventCodeOffset] = (byte)(eventCode >> 24);
        storeData[Layout.eventCodeOffset + 1] = (byte)(eventCode >>> 16);
        storeData[Layout.eventCodeOffset + 2] = (byte)(eventCode >>> 8);
        storeData[Layout.eventCodeOffset + 3] = (byte) eventCode;

        // ── buildingSlots → store bytes at offset 6 (6 bytes per row) ─
        for (int ch = 0; ch < buildingSlots.length; ch++) {
            // The fixed offsets 6, 30 and 126 leave room for exactly 4 rows of 6 bytes (6 + 24 =
            // 30) and then 24 ints (30 + 96 = 126). More rows here, or more entries in bestScores,
            // would overwrite the next block.
            System.arraycopy(buildingSlots[ch], 0, storeData, 6 + ch * 6, 6);
        }

        // ── bestScores → store as int32 at offset 30 ────────────
        for (int item = 0; item < bestScores.length; item++) {
            for (int ch = 0; ch < bestScores[item].length; ch++) {
                // Shift binds looser than plus, so the offset is 30 + (item * rowLength + ch) * 4.
                // For item 1 and ch 2 with rows of 6 that is 30 + 32 = 62. All rows must share one
                // length, or the blocks overlap.
                storeData[30 + (item * bestScores[item].length + ch << 2)]   = (byte)(bestScores[item][ch] >> 24);
                storeData[30 + (item * bestScores[item].length + ch << 2) + 1] = (byte)(bestScores[item][ch] >>> 16);
                storeData[30 + (item * bestScores[item].length + ch << 2) + 2] = (byte)(bestScores[item][ch] >>> 8);
                storeData[30 + (item * bestScores[item].length + ch << 2) + 3] = (byte) bestScores[item][ch];
            }
        }

        // ── animTable[slotCount][8] → store bytes at offset 126 ──────
        for (int slot = 0; slot < slotCount; slot++) {
            System.arraycopy(animTable[slot], 0, storeData, 126 + (slot << 3), 8);
        }

        // ── achievedFlags[8][4] → bytes at Layout.achievedFlagsOffset ────────────
        for (int ch = 0; ch < 8; ch++) {
            System.arraycopy(achievedFlags[ch], 0, storeData, Layout.achievedFlagsOffset + (ch << 2), 4);
        }

        // ── levelMaps → bytes at Layout.levelMapsOffset ─────────────
        for (int lvl = 0; lvl < levelMaps.length; lvl++) {
            System.arraycopy(levelMaps[lvl], 0, storeData,
                    Layout.levelMapsOffset + lvl * levelMaps[lvl].length,
                    levelMaps[lvl].length);
        }

        // ── bonusTaken → bytes at Layout.bonusTakenOffset ──────────────────
        System.arraycopy(bonusTaken, 0, storeData, Layout.bonusTakenOffset, Layout.bonusTakenLength);

        // ── bestScore (int32) ──────────────────
        storeData[Layout.bestScoreOffset]     = (byte)(bestScore >> 24);
        storeData[Layout.bestScoreOffset + 1] = (byte)(bestScore >>> 16);
        storeData[Layout.bestScoreOffset + 2] = (byte)(bestScore >>> 8);
        storeData[Layout.bestScoreOffset + 3] = (byte) bestScore;

        // ── gold (int32) ───────────────────────
        storeData[Layout.goldOffset]     = (byte)(gold >> 24);
        storeData[Layout.goldOffset + 1] = (byte)(gold >>> 16);
        storeData[Layout.goldOffset + 2] = (byte)(gold >>> 8);
        storeData[Layout.goldOffset + 3] = (byte) gold;

        // ── food (int32) ─────────────────
        storeData[Layout.foodOffset]     = (byte)(food >> 24);
        storeData[Layout.foodOffset + 1] = (byte)(food >>> 16);
        storeData[Layout.foodOffset + 2] = (byte)(food >>> 8);
        storeData[Layout.foodOffset + 3] = (byte) food;

        storeData[Layout.completionOffset]     = (byte)(completionPercent >> 24);
        storeData[Layout.completionOffset + 1] = (byte)(completionPercent >>> 16);
        storeData[Layout.completionOffset + 2] = (byte)(completionPercent >>> 8);
        storeData[Layout.completionOffset + 3] = (byte) completionPercent;

        // ── buttons[0..5] → bytes at Layout.buttonsOffset ─────────────────
        System.arraycopy(buttons, 0, storeData, Layout.buttonsOffset, 6);

        // ── Upsert the record ────────────────────────────────────────
        if (store.getNumRecords() > 0) {
            // Overwrite existing record 1
            store.setRecord(1, storeData, 0, storeData.length);
            store.closeRecordStore();
            return true;
        }

        // No existing record — reset the state and store the already serialised data as a new record
        resetSave();
        // In a newly created store the first added record gets ID 1, which is the ID that
        // getRecord and setRecord use.
        store.addRecord(storeData, 0, storeData.length);
        store.closeRecordStore();
        return false;
    }

    // ── Save-game deserialisation ───────────────────────────────────────
    // Restores a previously saved game from the record store.
    // Returns true if a record of the expected size was found (its fields are only read
    // for format version 1); otherwise resets the state, writes a fresh record and returns false.
    private static boolean loadGame() throws RecordStoreException {
        Object storeObj = null;
        RecordStore store   = RecordStore.openRecordStore("NSR2", true);
        byte[]      saveData = null;

        // Read record 1 if it exists
        if (store.getNumRecords() > 0) {
            saveData = store.getRecord(1);
        }

        // Any change to Layout.recordSize makes older records fail this test, so they are reset
        // and overwritten.
        if (saveData != null && saveData.length == Layout.recordSize) {
            if (saveData[0] == 1) {
                // ── Read scalar fields ───────────────────────────────────────
                animOffset    = saveData[1];
                useAltLabel   = (saveData[2] != 0);
                allowMore     = (saveData[Layout.allowMoreOffset] != 0);
                eventCode     = ((saveData[Layout.eventCodeOffset] & 0xFF) << 24)
                                | ((saveData[Layout.eventCodeOffset + 1] & 0xFF) << 16)
                                | ((saveData[Layout.eventCodeOffset + 2] & 0xFF) << 8)
                                | (saveData[Layout.eventCodeOffset + 3] & 0xFF);
                flagB         = (saveData[3] != 0);
                level         = saveData[4];
                blinkVisible  = (saveData[5] != 0);

                // ── buildingSlots ← bytes at offset 6 (6 bytes per row) ─
                for (int ch = 0; ch < buildingSlots.length; ch++) {
                    System.arraycopy(saveData, 6 + ch * 6, buildingSlots[ch], 0, 6);
                }

                // ── bestScores ← int32 values starting at offset 30 ─────
                for (int item = 0; item < bestScores.length; item++) {
                    for (int ch = 0; ch < bestScores[item].length; ch++) {
                        bestScores[item][ch] =
                            ((saveData[30 + (item * bestScores[item].length + ch << 2)] & 0xFF) << 24)
                            | ((saveData[30 + (item * bestScores[item].length + ch << 2) + 1] & 0xFF) << 16)
                            | ((saveData[30 + (item * bestScores[item].length + ch << 2) + 2] & 0xFF) << 8)
                            | (saveData[30 + (item * bestScores[item].length + ch << 2) + 3] & 0xFF);
                    }
                }

                // ── animTable[slotCount][8] ← bytes at offset 126 ────────────
                for (int slot = 0; slot < slotCount; slot++) {
                    System.arraycopy(saveData, 126 + (slot << 3), animTable[slot], 0, 8);
                }

                // ── achievedFlags[8][4] ← bytes at Layout.achievedFlagsOffset ────────────
                for (int ch = 0; ch < 8; ch++) {
                    System.arraycopy(saveData, Layout.achievedFlagsOffset + (ch << 2), achievedFlags[ch], 0, 4);
                }

                // ── levelMaps ← bytes at Layout.levelMapsOffset ─────────────
                for (int lvl = 0; lvl < levelMaps.length; lvl++) {
                    System.arraycopy(saveData,
                            Layout.levelMapsOffset + lvl * levelMaps[lvl].length,
                            levelMaps[lvl], 0,
                            levelMaps[lvl].length);
                }

                // ── bonusTaken ← bytes at Layout.bonusTakenOffset ──────────────────
                System.arraycopy(saveData, Layout.bonusTakenOffset, bonusTaken, 0, Layout.bonusTakenLength);

                // ── bestScore ← int32 ──────────────────
                bestScore = ((saveData[Layout.bestScoreOffset] & 0xFF) << 24)
                            | ((saveData[Layout.bestScoreOffset + 1] & 0xFF) << 16)
                            | ((saveData[Layout.bestScoreOffset + 2] & 0xFF) << 8)
                            | (saveData[Layout.bestScoreOffset + 3] & 0xFF);

                // ── gold ← int32 ──────────────────────
                gold = ((saveData[Layout.goldOffset] & 0xFF) << 24)
                       | ((saveData[Layout.goldOffset + 1] & 0xFF) << 16)
                       | ((saveData[Layout.goldOffset + 2] & 0xFF) << 8)
                       | (saveData[Layout.goldOffset + 3] & 0xFF);

                // ── food ← int32 ─────────────────
                food = ((saveData[Layout.foodOffset] & 0xFF) << 24)
                       | ((saveData[Layout.foodOffset + 1] & 0xFF) << 16)
                       | ((saveData[Layout.foodOffset + 2] & 0xFF) << 8)
                       | (saveData[Layout.foodOffset + 3] & 0xFF);

                completionPercent = ((saveData[Layout.completionOffset] & 0xFF) << 24)
                       | ((saveData[Layout.completionOffset + 1] & 0xFF) << 16)
                       | ((saveData[Layout.completionOffset + 2] & 0xFF) << 8)
                       | (saveData[Layout.completionOffset + 3] & 0xFF);

                // ── buttons[0..5] ← bytes at Layout.buttonsOffset ─────────────────
                System.arraycopy(saveData, Layout.buttonsOffset, buttons, 0, 6);
            }
            return true;
        }

        // No valid save — reset everything and create a fresh record
        resetSave();
        // If a record of the wrong size exists, saveGame overwrites record 1; if none exists, it
        // adds one. Either way the stored data is the state resetSave just set.
        saveGame();
        return false;
    }

    // ── Reset to factory defaults ──────────────────────────────────────
    // Puts all saved progress back to its default state.
    private static void resetSave() {
        int ch;

        for (ch = 0; ch < buildingSlots.length; ch++) {
            for (int type = 0; type < buildingSlots[ch].length; type++) {
                buildingSlots[ch][type] = -1;
                // bestScores is walked with buildingSlots' dimensions, so it needs at least as
                // many rows, each at least as long.
                bestScores[ch][type]    = -1;
            }
        }

        // Initialise bonusTaken from column 6 of charInfo
        for (ch = 0; ch < bonusTaken.length; ch++) {
            // charInfo needs at least bonusTaken.length rows, each with 7 or more columns. Each
            // value is cut to a byte.
            bonusTaken[ch] = (byte) charInfo[ch][6];
        }

        // Clear all level map entries
        for (ch = 0; ch < levelMaps.length; ch++) {
            for (int unlocked = 0; unlocked < levelMaps[ch].length; unlocked++) {
                levelMaps[ch][unlocked] = 0;
            }
        }

        // First row and first column get 2, everything else 0
        for (ch = 0; ch < achievedFlags.length; ch++) {
            for (int slotIdx = 0; slotIdx < achievedFlags[ch].length; slotIdx++) {
                if (ch != 0 && slotIdx != 0) {
                    achievedFlags[ch][slotIdx] = 0;
                } else {
                    achievedFlags[ch][slotIdx] = 2;
                }
            }
        }

        // This is set after the clearing loop above, which would otherwise zero it.
        levelMaps[0][0] = 1;
        allowMore       = true;
    }

    // ── Race/game start ────────────────────────────────────────────────
    static void startGame() {
        // Only start once
        if (!ended) {
            // While ended stays true, later calls do nothing.
            cameraOffsetX = player.offsetX;
            ended      = true;

            cameraX = 14336;

            Actor.resetAll();

            player.state = 1;

            setScreen(51);
        }
    }

    // ── Bonus / collectible reward ─────────────────────────────────────
    // stepIdx    = index into budgetSteps[] — value of this reward
    // c          = amount added to coinCount (capped later by the caller)
    // d          = charge added to frameCounter2, scaled by itemCount
    // threshold  = scores[] index that receives the value
    // incStat    = scores[] index to increment (-1 = none)
    // showBonusBar = in mode 4, subtract the value from the bonus instead of adding it
    // showFloat  = add the value to chargeTime and start the bonus display
    private static void applyBonus(boolean showBonusBar, int stepIdx, int c, int d, int threshold, int incStat, boolean showFloat) {
        int budgetCost = GameCanvas.budgetSteps[stepIdx]; // value of this reward

        // ── Coins ────────────────────────────────────────────────────
        coinCount += c;

        // ── Charge, scaled by the item count and clamped to 4096 ──────
        if ((frameCounter2 += d * itemCount >> 12) > 4096) {
            frameCounter2 = 4096;
        }
        dirtyFlags |= 0x80000;

        // Modes 4, 3, 2, 6 and 8 do not set flag 4
        if (gameMode != 4 && gameMode != 3 && gameMode != 2
                && gameMode != 6 && gameMode != 8) {
            dirtyFlags |= 4;
        }

        // ── Mode 4: the reward is taken from the bonus ────────
        if (gameMode == 4 && showBonusBar) {
            // Cap at current bonus so it doesn't go negative
            if (budgetCost > bonus) {
                budgetCost = bonus;
            }
            bonus       -= budgetCost;
            dirtyFlags  |= 0x40;

            scores[threshold] -= budgetCost;

            if (incStat >= 0) {
                scores[incStat]++;
                return;
            }
        } else {
            if (showFloat) {
                chargeTime += budgetCost;
                bonusCount++;
                bonusFade = 8192;
            } else {
                dirtyFlags |= 0x40;
            }

            // Outside mode 4 the reward is always added, whatever showBonusBar says.
            bonus += budgetCost;

            scores[threshold] += budgetCost;

            if (incStat >= 0) {
                scores[incStat]++;
            }
        }
    }

    // ── Floating "+N" text ─────────────────────────────────────
    // Draws the most recent reward value as text rising above (cx, cy) while its timer runs.
    static void drawFloatingBonus(int cx, int cy) {
        for (int fi = 0; fi < 1; fi++) {  // only slot 0 ever used
            if (floatTimer[fi] > 0) {
                // rise = 0 at start, 30 pixels when the timer runs out
                int rise = (4096 - floatTimer[fi]) * 30 / 4096;
                fonts[2].style = 0;
                drawString("+" + budgetSteps[floatValue[fi]],
                         2, cx, cy - rise, 17);
                floatTimer[fi] -= frameDelta;
            }
        }
    }

    // ── In-race event trigger by event kind ─────────────────────────────
    static void triggerEvent(int eventId) {
        switch (eventId) {

            case 0:
                applyBonus(false, 2, 2, 10, 5, 6, false);
                break;

            case 1:
                applyBonus(false, 3, 3, 20, 7, 8, false);
                break;

            case 2:
                applyBonus(true, 1, 2, 25, 13, -1, false);
                break;

            case 3:
                if (player.distance > 227555) {
                    applyBonus(false, 3, 3, 512, 11, 12, false);
                }
                break;

            case 4:
                applyBonus(false, 3, 1, 16, 9, 10, false);
                break;

            // The reward grows with the player's distance between 170666 and 341333
            case 5:
                if (gameMode != 4 && player.distance > 170666) {

                    int progress;
                    if (player.distance >= 341333) {
                        progress = 4096;
                    } else {
                        // Linear interpolation between 170666 (0) and 341333 (4096)
                        progress = ((player.distance - 170666) << 12) / 170667;
                    }

                    // Example: distance 256000 gives progress 2048. That makes stageSlot 4 + 3 =
                    // 7, coins 2 + 4 = 6 and charge 512 + 256 = 768. stageSlot ranges from 4 to
                    // 10.
                    stageSlot = 4 + (Math.min(Math.max(progress, 0), 4096) * 6 >> 12);
                    applyBonus(true, stageSlot, 2 + (Math.min(Math.max(progress, 0), 4096) << 3 >> 12), 512 + (Math.min(Math.max(progress, 0), 4096) << 9 >> 12), 13, -1, false);
                    animating = true;
                    phase  = 0;
                    fadeLevel  = 16384;
                    setScreen(52);
                }
                break;

            case 6:
                applyBonus(true, 4, 2, 85, 3, 4, false);
                break;

            case 7:
            case 12:
                applyBonus(true, 3, 5, 51, 3, 4, false);
                break;

            case 8:
            case 10:
            case 14:
                // Events 8 and 10 pass true and event 14 passes false. The flag only changes
                // anything in mode 4.
                applyBonus(eventId != 14, 5, 5, 256, 3, 4, true);
                break;

            case 11:
                applyBonus(true, 5, 5, 256, 3, 4, true);
                break;

            case 13:
                applyBonus(true, 5, 5, 256, 3, 4, true);
                break;

            case 15:
                // Returning here also skips the coin cap and the timer below.
                if (player.place >= 2) {
                    return;
                }

                // Example: a result of 5 becomes 5 * 1024 / 100 = 51.
                tierValue = segmentCount - player.elapsed + baseTime;
                tierValue <<= 10;
                tierValue /= 100;
                break;

            case 20:
                bonusActive = true;
            // Event 20 falls through to here, so it sets bonusActive and then gets event 16's
            // reward.
            case 16:
                applyBonus(false, 8, 15, 1536, 1, 2, true);
                break;

            case 17:
                applyBonus(true, 9, 20, 2048, 1, 2, true);
                break;

            case 18:
                applyBonus(false, 9, 20, 1536, 1, 2, true);
                break;

            case 19:
                applyBonus(true, 8, 15, 768, 1, 2, true);
                break;

            default:
                break;
        }

        // ── Post-reward cap enforcement ───────────────────────────────
        if (coinCount > 250) {
            // coinCount is capped only here, so it can exceed 250 between applyBonus and this
            // point.
            coinCount = 250;
        }
        if (frameCounter2 > 4096) {
            frameCounter2 = 4096;
        }

        // Start (or restart) the 16384-tick timer unless one with a higher
        // checkpoint value is still running; modes 3, 2 and 6 skip this
        if (invincibleTime <= 0
                || eventId + 115 >= lastCheckpoint) {
            if (gameMode == 3 || gameMode == 2 || gameMode == 6) {
                return;
            }
            // If the timer was already running, flag the change
            if (invincibleTime > 0) {
                dirtyFlags |= 0x80;
            }
            dirtyFlags  |= 1;
            // An equal id restarts the timer, since the test is >=. A lower id cannot restart it
            // while it runs.
            lastCheckpoint  = eventId + 115;
            invincibleTime  = 16384;
        }
    }

    // ── Brake timer start ────────────────────────────────────
    static void initCamera() {
        brakeTime  = 12288;
        braking = true;
    }

}
