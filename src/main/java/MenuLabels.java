/**
 * Row labels of the career summary (screen 24).
 */
final class MenuLabels {
    /**
     * Rows 0 to 2 count medals 0 to 2 and use the medal names (273 + medal) of the track select.
     * Row 3 counts owned cars and row 4 is never counted; they use the titles of the cars unlock
     * page (268) and of the last unlock page (270).
     */
    static final int[] summaryLabels = {273, 274, 275, 268, 270};
}
