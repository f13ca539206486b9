import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound at a time through one shared Player; the channel arguments are ignored
 * throughout.
 */
class SoundPlayer {

    static ByteArrayInputStream[] soundStreams = null;
    static Player currentPlayer = null;
    static String[] soundTypes = null;

    /**
     * -2 never matches a real index, so the next play always builds a new Player; getChannel
     * reports -1 instead when there is no player.
     */
    static int currentChannel = -0x2;
    static boolean stopped = false;

    static void allocateSounds(int count) {
        soundTypes = new String[count];
        soundStreams = new ByteArrayInputStream[count];
    }

    static boolean isPlaying(int channel) {
        return currentPlayer == null
                ? false
                : (currentPlayer.getState() != 400
                        ? false
                        : true);
    }

    static void loadSound(String packName, int index) {
        GameCanvas.log(new StringBuffer().append("SSSSS- Snd_LoadSound: ").append(index).toString());
        // Negative indices mean no sound and are ignored, here and in play and release.
        if (index < 0) {
            return;
        }
        GameCanvas.openPack(packName);
        byte[] data = GameCanvas.readPackEntry(index);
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
        GameCanvas.closePack();
    }

    static void releaseSound(int index) {
        if (index < 0) {
            return;
        }
        soundTypes[index] = null;
        soundStreams[index] = null;
    }

    static void play(int index, int mode, int loopCount) {
        playExec(index, mode, loopCount);
    }

    static void playExec(int index, int mode, int loopCount) {
        GameCanvas.log(new StringBuffer().append("SSSSS- Snd_PlayExec: ").append(index).toString());
        if (index < 0) {
            return;
        }
        try {
            if (soundStreams[index] == null) {
                return;
            }
            // While a sound is started, new play requests are dropped rather than queued.
            if (currentPlayer != null && currentPlayer.getState() == 400) {
                return;
            }
            // Mode 1 forces a fresh Player even when the same index is requested again.
            if (mode == 1) {
                currentChannel = -0x2;
            }
            // Replaying the current index reuses its Player; otherwise the old one is closed and
            // the shared stream is rewound before creating a new one.
            if (currentChannel != index) {
                currentChannel = index;
                if (currentPlayer != null) {
                    currentPlayer.close();
                }
                currentPlayer = null;
                soundStreams[index].reset();
                GameCanvas.log(new StringBuffer().append("SSSSS- Snd_PlayExec: createPlayer: ").append(index).toString());
                currentPlayer = Manager.createPlayer(soundStreams[index], soundTypes[index]);
            }
            // A loop count of 0 means: play once in mode 1, loop forever otherwise
            if (loopCount == 0) {
                loopCount = (mode != 1 ? -0x1 : 0x1);
            }
            currentPlayer.setLoopCount(loopCount);
            GameCanvas.log(new StringBuffer().append("SSSSS- Snd_PlayExec: start: ").append(index).toString());
            // Cleared so the next stop or stopAll call acts again.
            stopped = false;
            currentPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final void stop(int channel) {
        stopExec(channel);
    }

    static final void stopExec(int channel) {
        try {
            if (currentPlayer == null) {
                return;
            }
            // The test comes down to any state except 300, PREFETCHED; the stopped flag turns
            // repeat calls into no-ops until the next start.
            if (currentPlayer.getState() == 400 || currentPlayer.getState() != 300) {
                if (!stopped) {
                    GameCanvas.log(new StringBuffer().append("SSSSS- Snd_Stop ed channel: ").append(channel).toString());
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
            if (currentPlayer.getState() == 400 || currentPlayer.getState() != 300) {
                if (!stopped) {
                    GameCanvas.log("SSSSS- Snd_StopAllSoundsExec: ed");
                    stopped = true;
                    currentPlayer.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static int getChannel(int channel) {
        // Returns the last index played even after it has finished.
        return currentPlayer == null
                ? -0x1
                : currentChannel;
    }

    static void onSoundEnd(int channel) {
    }

    static void reset2() {
    }

}
