/**
 * The game's tracks: 4 worlds of 6.
 */
final class TrackList {
    /**
     * Cell id of each track, world by world, as getCellId numbers them: 1 to 20 for the first
     * five tracks of the worlds and 22, 21, 23, 24 for their last tracks.
     */
    static final int[] tracks = {1, 2, 3, 4, 5, 22, 6, 7, 8, 9, 10, 21, 11, 12, 13, 14, 15, 23, 16, 17, 18, 19, 20, 24};
}
