/**
 * Money paid at the end of a race.
 */
final class RaceData {
    /**
     * Reward for winning a race against the time limit (mode 5), paid twice. It is indexed by
     * race selection byte 3, which is always 0, so one entry is enough.
     */
    static final int[] rewards = {15000};
}
