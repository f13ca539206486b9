/**
 * Text id tables of the career screens.
 */
final class GameData {
    /**
     * Rows of the career hub (screen 23), in the order of its menu node's children: car dealer,
     * tuning and world select, each named by the title its screen draws (157, 154, 156).
     */
    static final int[] menuEntries = {157, 154, 156};

    /**
     * Cells of screen 34. Only its touch zones exist and no state draws it, so it has none.
     */
    static final int[] cards = {};

    /**
     * Names of the four car stat bars on the tuning and car dealer screens, in the order of the
     * shown stats in /6: top speed, power, 0-100 time, grip. Both draw 204 or 205 (by the units
     * setting) in place of entry 2.
     */
    static final int[] statLabels = {201, 202, 204, 203};
}
