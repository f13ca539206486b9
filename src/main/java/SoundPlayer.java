import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound at a time through one shared Player; the channel arguments are ignored
 * throughout. Sounds are the entries of pack "/7"; volume 0 (the sound option off) silences them.
 */
class SoundPlayer {

    static ByteArrayInputStream[] soundStreams = null;
    static Player currentPlayer = null;
    static String[] soundTypes = null;

    /**
     * -2 never matches a real index, so the next play always builds a new Player; getCurrentIndex
     * reports -1 instead when there is no player.
     */
    static int currentIndex = -0x2;
    static boolean stopped = false;
    static boolean paused = false;
    static int volume = 100;
    /** A play request made while a sound was started; -1 when there is none. */
    static int pendingIndex = -1;
    static int pendingMode;
    static int pendingLoops;

    static void allocateSounds(int count) {
        soundTypes = new String[count];
        soundStreams = new ByteArrayInputStream[count];
    }

    static boolean isPlaying(int channel) {
        return currentPlayer == null
                ? false
                : (currentPlayer.getState() != Player.STARTED
                        ? false
                        : true);
    }

    static void loadSound(String packName, int index) {
        GameUtil.log(new StringBuffer().append("SSSSS- Snd_LoadSound: ").append(index).toString());
        // Negative indices mean no sound and are ignored, here and in play and release.
        if (index < 0) {
            return;
        }
        GameUtil.openPack(packName);
        byte[] data = GameUtil.loadData(index);
        // Detect the format from the file header
        if (data[0] == 82) {
            soundTypes[index] = "audio/x-wav";
        } else if (data[0] == 77) {
            soundTypes[index] = "audio/midi";
        } else if (data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82) {
            // A header matching none of these leaves the type entry unchanged.
            soundTypes[index] = "audio/amr";
        }
        try {
            soundStreams[index] = new ByteArrayInputStream(data);
        } catch (Exception e) {
        }
        GameUtil.closePack();
    }

    static void releaseSound(int index) {
        if (index < 0) {
            return;
        }
        soundTypes[index] = null;
        soundStreams[index] = null;
    }

    /** Returns false when another sound is started and the request is kept as the pending one. */
    static boolean play(int index, int mode, int loopCount) {
        return playExec(index, mode, loopCount);
    }

    static boolean playExec(int index, int mode, int loopCount) {
        GameUtil.log(new StringBuffer().append("SSSSS- Snd_PlayExec: ").append(index).toString());
        if (index < 0 || volume == 0) {
            return true;
        }
        try {
            if (soundStreams[index] == null) {
                return true;
            }
            // While a sound is started, a new play request waits as the pending one.
            if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                pendingIndex = index;
                pendingMode = mode;
                pendingLoops = loopCount;
                return false;
            }
            // Mode 1 forces a fresh Player even when the same index is requested again.
            if (mode == 1) {
                currentIndex = -0x2;
            }
            // Replaying the current index reuses its Player; otherwise the old one is closed and
            // the shared stream is rewound before creating a new one.
            // A Player that is closed (it ended, or it could not open its data) cannot start again.
            if (currentIndex != index || currentPlayer == null || currentPlayer.getState() == Player.CLOSED) {
                currentIndex = index;
                if (currentPlayer != null) {
                    currentPlayer.close();
                }
                currentPlayer = null;
                soundStreams[index].reset();
                GameUtil.log(new StringBuffer().append("SSSSS- Snd_PlayExec: createPlayer: ").append(index).toString());
                currentPlayer = Manager.createPlayer(soundStreams[index], soundTypes[index]);
                if (currentPlayer.getState() == Player.CLOSED) {
                    // It could not open its data (e.g. no audio device): the sound is skipped, so nobody
                    // waits for it to end.
                    currentPlayer = null;
                    currentIndex = -0x2;
                    return true;
                }
            }
            // A loop count of 0 means: play once in mode 1, loop forever otherwise
            if (loopCount == 0) {
                loopCount = (mode != 1 ? -0x1 : 0x1);
            }
            currentPlayer.setLoopCount(loopCount);
            GameUtil.log(new StringBuffer().append("SSSSS- Snd_PlayExec: start: ").append(index).toString());
            // Cleared so the next stop or stopAll call acts again.
            stopped = false;
            paused = false;
            currentPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    static final void stop(int channel) {
        stopExec(channel);
    }

    static final void stopExec(int channel) {
        pendingIndex = -1;
        paused = false;
        try {
            if (currentPlayer == null) {
                return;
            }
            // The test comes down to any state except PREFETCHED; the stopped flag turns
            // repeat calls into no-ops until the next start.
            if (currentPlayer.getState() == Player.STARTED || currentPlayer.getState() != Player.PREFETCHED) {
                if (!stopped) {
                    GameUtil.log(new StringBuffer().append("SSSSS- Snd_Stop ed channel: ").append(channel).toString());
                    stopped = true;
                    currentPlayer.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void stopAll() {
        stopAllExec();
    }

    static void stopAllExec() {
        try {
            if (currentPlayer == null) {
                return;
            }
            if (currentPlayer.getState() == Player.STARTED || currentPlayer.getState() != Player.PREFETCHED) {
                if (!stopped) {
                    GameUtil.log("SSSSS- Snd_StopAllSoundsExec: ed");
                    stopped = true;
                    currentPlayer.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the Player of sound index for the channel without starting it, so a later play of
     * the same index starts at once. A Player already built for index is kept.
     */
    static void setTrack(int index, int channel) {
        if (index < 0 || soundStreams[index] == null
                || currentIndex == index && currentPlayer != null && currentPlayer.getState() != Player.CLOSED) {
            return;
        }
        try {
            stop(channel);
            if (currentPlayer != null) {
                currentPlayer.close();
            }
            currentPlayer = null;
            currentIndex = -0x2;
            soundStreams[index].reset();
            currentPlayer = Manager.createPlayer(soundStreams[index], soundTypes[index]);
            if (currentPlayer.getState() == Player.CLOSED) {
                currentPlayer = null;
                return;
            }
            currentPlayer.prefetch();
            currentIndex = index;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Plays the channel's current sound once more from its start. */
    static void startSlot(int channel) {
        play(getCurrentIndex(channel), 1, 0);
    }

    /** Stops a started sound so that resume carries on where it stopped. */
    static void pause(int channel) {
        try {
            if (isPlaying(channel)) {
                currentPlayer.stop();
                paused = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void resume(int channel) {
        try {
            if (paused && currentPlayer != null && volume > 0) {
                paused = false;
                currentPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static boolean hasPending() {
        return pendingIndex >= 0;
    }

    /** Plays the pending request once nothing is started any more. */
    static void playPending() {
        if (!isPlaying(0)) {
            int index = pendingIndex;
            pendingIndex = -1;
            playExec(index, pendingMode, pendingLoops);
        }
    }

    /** Level 0 silences every sound (and stops the current one); any other level plays them. */
    static void setVolume(int channel, int level) {
        volume = level;
        if (level == 0) {
            stop(channel);
        }
    }

    /** Closes the shared Player; the sound data stays loaded. */
    static void releaseSounds(int channel) {
        stop(channel);
        try {
            if (currentPlayer != null) {
                currentPlayer.close();
                GameUtil.playerReleased();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentPlayer = null;
        currentIndex = -0x2;
    }

    static int getCurrentIndex(int channel) {
        // Returns the last index played even after it has finished.
        return currentPlayer == null
                ? -0x1
                : currentIndex;
    }

    static void onSoundEnd(int channel) {
    }

    static void reset2() {
    }

}
