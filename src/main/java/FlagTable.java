/**
 * Three shared four-slot arrays; the references are constant, but their elements stay writable.
 */
interface FlagTable {
    boolean[] enabledFlags = {false, false, false, false};
    int[] counters = {0, 0, 0, 0};
    boolean[] visibleFlags = {false, false, false, false};

}
