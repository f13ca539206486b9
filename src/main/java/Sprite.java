import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite and bitmap font: modules (palette-indexed bitmaps), frames (modules placed at offsets),
 * groups (lists of frames) and palettes (ARGB). Module images are built per palette, either in
 * advance with loadFrame or on first draw while the raw data is still held.
 *
 * Data (little-endian): u8 paletteCount, u8 colourCount, paletteCount x colourCount s32 ARGB;
 * u8 moduleCount, each { s16 w, s16 h, u8 kind, pixels }, where kind 0 is one bit per pixel in
 * rows padded to whole bytes (bit 1 = colour 1, bit 0 = colour 0) and kind 1 is runs of
 * { s16 count, u8 colour } covering w*h pixels; u8 frameCount, each { u8 parts, parts x
 * { u8 module, s16 dx, s16 dy } }; u8 groupCount, each { u8 n, n x u8 frame }.
 * A font is a sprite whose frame g draws glyph g (see charMap).
 */
public class Sprite {

    /** Shared decode buffer, allocated by the canvas (int[15000]). */
    static int[] buffer;
    /** drawRegion transform for each flag value: 0 none, 1 mirror x, 2 flip y, 3 both. */
    static int[] transforms = {0, 2, 1, 3};   // TRANS_NONE, TRANS_MIRROR, TRANS_MIRROR_ROT180, TRANS_ROT180
    /** Width in pixels of the text last measured or drawn. */
    static int lastWidth;
    /** When not -1, drawString draws only the characters [rangeStart, rangeEnd). */
    static int rangeStart = -1;
    static int rangeEnd = -1;

    /** Raw sprite data; null once released. */
    byte[] data;
    /** Module images, [palette][module]; a null entry is built on demand while data is held. */
    Image[][] frames;
    /** Number of palettes. */
    int frameCount;
    /** Palette colours, ARGB; a zero alpha is transparent. */
    int[][] palettes;
    /** Current palette. */
    int palette;
    /** Font only: character code to glyph (frame) index, low 8 bits. */
    short[] charMap;
    /** Font only: [0] letter spacing, [1] line gap, [2] glyph height, [3] space width. */
    short[] metrics;

    private int moduleCount;
    private short[] moduleWidth, moduleHeight;
    private int[] modulePixels;
    private short[] frameStart, partX, partY;
    private byte[] partModule;
    private short[] groupStart;
    private byte[] groupFrame;
    private int pos;
    private static int[] bounds = new int[4];

    /** Parses the sprite at d[off]; unusedA and unusedB are not used. */
    void load(byte[] d, int off, int unusedA, int unusedB) {
        data = d;
        pos = off;
        frameCount = u8();
        int colours = u8();
        palettes = new int[frameCount][colours];
        for (int p = 0; p < frameCount; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = u16() | u16() << 16;
            }
        }
        moduleCount = u8();
        moduleWidth = new short[moduleCount];
        moduleHeight = new short[moduleCount];
        modulePixels = new int[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            int w = moduleWidth[m] = (short) u16();
            int h = moduleHeight[m] = (short) u16();
            modulePixels[m] = pos;
            if (u8() == 0) {
                pos += h * ((w + 7) >> 3);
            } else {
                for (int n = 0; n < w * h; pos++) {
                    n += u16();
                }
            }
        }
        int count = u8();
        frameStart = new short[count + 1];
        int start = pos;
        int parts = 0;
        for (int f = 0; f < count; f++) {
            int n = u8();
            parts += n;
            pos += n * 5;
        }
        partModule = new byte[parts];
        partX = new short[parts];
        partY = new short[parts];
        pos = start;
        parts = 0;
        for (int f = 0; f < count; f++) {
            frameStart[f] = (short) parts;
            for (int n = u8(); n > 0; n--, parts++) {
                partModule[parts] = (byte) u8();
                partX[parts] = (short) u16();
                partY[parts] = (short) u16();
            }
        }
        frameStart[count] = (short) parts;
        count = u8();
        groupStart = new short[count + 1];
        groupFrame = new byte[d.length - pos];
        int items = 0;
        for (int a = 0; a < count; a++) {
            groupStart[a] = (short) items;
            for (int n = u8(); n > 0; n--) {
                groupFrame[items++] = (byte) u8();
            }
        }
        groupStart[count] = (short) items;
        frames = new Image[frameCount][];
    }

    private int u8() {
        return data[pos++] & 0xff;
    }

    private int u16() {
        return u8() | u8() << 8;
    }

    /** Builds the images of modules first..last (-1 = to the end) in palette pal; needs data. */
    void loadFrame(int pal, int first, int last, int unused) {
        if (last < 0) {
            last = moduleCount - 1;
        }
        for (int m = first; m <= last; m++) {
            moduleImage(pal, m);
        }
    }

    /** Drops the raw data; images built so far stay. */
    void releaseData() {
        data = null;
    }

    void setPalette(int p) {
        palette = p;
    }

    private Image moduleImage(int pal, int m) {
        if (frames[pal] == null) {
            frames[pal] = new Image[moduleCount];
        }
        if (frames[pal][m] == null && data != null) {
            int w = moduleWidth[m];
            int h = moduleHeight[m];
            int n = w * h;
            int[] px = n > buffer.length ? new int[n] : buffer;
            int[] colours = palettes[pal];
            pos = modulePixels[m];
            if (u8() == 0) {
                int stride = (w + 7) >> 3;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        px[y * w + x] = colours[(data[pos + y * stride + (x >> 3)] >> (7 - (x & 7))) & 1];
                    }
                }
            } else {
                for (int i = 0; i < n; ) {
                    int run = u16();
                    int c = colours[u8()];
                    while (run-- > 0) {
                        px[i++] = c;
                    }
                }
            }
            frames[pal][m] = Image.createRGBImage(px, w, h, true);
        }
        return frames[pal][m];
    }

    /** Draws frame f with its origin at (x, y); flags 1 mirrors in x, 2 flips in y. */
    void drawFrame(Graphics g, int f, int x, int y, int flags) {
        for (int i = frameStart[f]; i < frameStart[f + 1]; i++) {
            int m = partModule[i] & 0xff;
            Image img = moduleImage(palette, m);
            if (img != null) {
                g.drawRegion(img, 0, 0, moduleWidth[m], moduleHeight[m], transforms[flags],
                        partLeft(i, x, flags), partTop(i, y, flags), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private int partLeft(int i, int x, int flags) {
        return (flags & 1) != 0 ? x - partX[i] - moduleWidth[partModule[i] & 0xff] : x + partX[i];
    }

    private int partTop(int i, int y, int flags) {
        return (flags & 2) != 0 ? y - partY[i] - moduleHeight[partModule[i] & 0xff] : y + partY[i];
    }

    /** Fills box with {x1, y1, x2, y2} of frame f drawn at (x, y) with flags. */
    void getBounds(int[] box, int f, int x, int y, int flags) {
        box[0] = box[1] = Integer.MAX_VALUE;
        box[2] = box[3] = Integer.MIN_VALUE;
        for (int i = frameStart[f]; i < frameStart[f + 1]; i++) {
            int m = partModule[i] & 0xff;
            int left = partLeft(i, x, flags);
            int top = partTop(i, y, flags);
            box[0] = Math.min(box[0], left);
            box[1] = Math.min(box[1], top);
            box[2] = Math.max(box[2], left + moduleWidth[m]);
            box[3] = Math.max(box[3], top + moduleHeight[m]);
        }
        if (box[0] > box[2]) {
            box[0] = box[1] = box[2] = box[3] = 0;
        }
    }

    int getFrameWidth(int f) {
        getBounds(bounds, f, 0, 0, 0);
        return bounds[2] - bounds[0];
    }

    int getFrameHeight(int f) {
        getBounds(bounds, f, 0, 0, 0);
        return bounds[3] - bounds[1];
    }

    /** Draws frame f shifted left by offset and wrapped around, inside its own box at (x, y). */
    void paintScrolled(Graphics g, int f, int offset, int x, int y, int flags) {
        int[] box = new int[4];
        getBounds(box, f, x, y, flags);
        int w = box[2] - box[0];
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(box[0], box[1], w, box[3] - box[1]);
        drawFrame(g, f, x - offset, y, flags);
        drawFrame(g, f, x - offset + w, y, flags);
        g.setClip(cx, cy, cw, ch);
    }

    int getGroupCount(int group) {
        return groupStart[group + 1] - groupStart[group];
    }

    /** Frame index of item i of a group. */
    int getGroupItem(int group, int i) {
        return groupFrame[groupStart[group] + i] & 0xff;
    }

    int getPartCount(int f) {
        return frameStart[f + 1] - frameStart[f];
    }

    /** Module index of part j of frame f. */
    int getPart(int f, int j) {
        return partModule[frameStart[f] + j] & 0xff;
    }

    private int glyph(char c) {
        return c < charMap.length ? charMap[c] & 0xff : 0;
    }

    /** Sets lastWidth to the width of s[start, end); '\n' has no width. */
    void measureText(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                w += metrics[3];
            } else if (c != '\n') {
                w += getFrameWidth(glyph(c)) + metrics[0];
            }
        }
        lastWidth = w;
    }

    /**
     * Draws s (only [rangeStart, rangeEnd) while set) at an lcdui anchor, one line per '\n',
     * each line aligned by itself; sets lastWidth to the width of the last line.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor, boolean unused) {
        drawLines(g, s, rangeStart < 0 ? 0 : rangeStart, rangeEnd < 0 ? s.length() : rangeEnd, x, y, anchor);
    }

    private void drawLines(Graphics g, String s, int start, int end, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= metrics[2] >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= metrics[2];
        }
        for (; ; y += metrics[1] + metrics[2]) {
            int lineEnd = s.indexOf('\n', start);
            if (lineEnd < 0 || lineEnd > end) {
                lineEnd = end;
            }
            measureText(s, start, lineEnd);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= lastWidth >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= lastWidth;
            }
            for (int i = start; i < lineEnd; i++) {
                char c = s.charAt(i);
                if (c == ' ') {
                    left += metrics[3];
                } else {
                    int f = glyph(c);
                    drawFrame(g, f, left, y, 0);
                    left += getFrameWidth(f) + metrics[0];
                }
            }
            if (lineEnd >= end) {
                return;
            }
            start = lineEnd + 1;
        }
    }

    /** Draws s line by line at its '\n' breaks, the whole block placed by anchor; returns its height. */
    int drawTextBlock(Graphics g, String s, int x, int y, int anchor) {
        int lineHeight = metrics[1] + metrics[2];
        int height = lineHeight;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            height += lineHeight;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        drawLines(g, s, 0, s.length(), x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
        return height;
    }
}
