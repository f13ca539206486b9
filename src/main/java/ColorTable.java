/**
 * Colours of the race gauge at the bottom left of the screen (drawChargeGauge).
 */
final class ColorTable {
    /**
     * Row 0 fills the bar from its first mark to the right end; rows 1 and 2 fill the spans from
     * the other two marks up to the first, row 2 drawn last. They are light grey, red and green,
     * the colours of the stat bars on the menu screens. Each row holds 7 shades from top to
     * bottom, one per two of the bar's 14 lines.
     */
    static final int[][] colors = {
        {0xF0F0F0, 0xE0E0E0, 0xD0D0D0, 0xC0C0C0, 0xB0B0B0, 0xA0A0A0, 0x909090},
        {0xFF8080, 0xFF4040, 0xFF0000, 0xE00000, 0xC00000, 0xA00000, 0x800000},
        {0x80E480, 0x40D640, 0x00C800, 0x00B000, 0x009800, 0x008000, 0x006800}
    };
}
