/*
 * Drives two MIDP media players through a command queue per slot. queueAdd appends to a ring of
 * seven five-int entries and turns older matching entries into no-ops. processQueue pops each
 * entry and runs it against that slot's player: 1 prepare, 2 release, 3 play, 4 stop, 5 pause, 6
 * resume. The worker's run repeats processQueue; tick queues a stop on each slot and drains the
 * queue itself only while paused. All of this state is static and shared across threads with no
 * locks.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Per-slot command queue for up to maxPlayers players. processQueue drains it on the worker
 * thread, or directly from tick while GameCanvas.paused. playState per slot: 0 released, 1
 * prepared or stopped, 2 started, 3 paused.
 */
class SoundQueue implements Runnable {

	int posX;
	int posY;
	int state;

	private int lastCommand;
	private int pending;
	public int focus;
	private int delay;
	Sprite menu;
	private boolean active;
	private int lastIndex;

	private int repeatCount;
	private static int frameInterval;
	/**
	 * Set to 2 in the static block; every slot loop stops here, and the flat queue needs 2 x 35 =
	 * 70 ints.
	 */
	private static final int maxPlayers;
	static int volume;
	private static boolean enabled;
	private static byte[][] soundData;
	private static int[] soundTypes;
	private static int[] durations;
	private static String[] soundNames;
	private static boolean creating;
	private static Player[] players;
	private static Player[] preloaded;
	private static long[] startTimes;
	private static int[] currentSound;
	private static int[] loopsLeft;
	private static int[] playState;
	private static int[] soundVolume;
	private static int[] loopLength;
	private static Thread thread;
	/**
	 * queueHead gives each slot's oldest entry, and queueCount gives how many entries follow from
	 * there.
	 */
	private static int[] queue;
	private static int[] queueHead;
	private static int[] queueCount;
	private static boolean running;
	private static int fadeSteps;
	private static int fadeFrom;
	private static int fadeTo;
	private static int fadeCount;

	static {
		frameInterval = 40;
		maxPlayers = 2;
		creating = false;
		running = false;
		fadeSteps = 4;
		fadeFrom = -1;
		fadeTo = -1;
		fadeCount = 0;
	}

	SoundQueue() {
		reset();
	}

	void reset() {
		posX = 0;
		posY = 0;
		lastCommand = -1;
		pending = 0;
		menu = null;
		state = 0;
		focus = 0;
		delay = 1;
		active = true;
		if (false)
			repeatCount = -1;
		if (false)
			lastIndex = -1;
	}

	/**
	 * Folds an index into 0..6 in steps of 7: 9 gives 2 and -1 gives 6, which queueAdd relies on
	 * when it walks back from the tail.
	 */
	private static int wrapIndex(int index) {
		while (index >= 7)
			index -= 7;
		while (index < 0)
			index += 7;
		return index;
	}

	// Each slot holds a ring of 7 entries of 5 ints: command, sound, loop count, volume, loop length.
	private static final int queueOffset(int slot, int position) {
		return slot * 7 * 5 + position * 5;
	}

	/**
	 * Reads from the head entry, so the handlers see the entry being run until queuePop moves past
	 * it.
	 */
	private static final int queueGet(int slot, int field) {
		return queue[queueOffset(slot, queueHead[slot]) + field];
	}

	private static void queueAdd(int slot, int command, int soundId, int loopCount, int volLevel, int loopLen) {
		if (!enabled)
			return;
		int start = queueHead[slot];
		int count = queueCount[slot];
		// The first free position after the queued entries: head 5 with 3 queued gives 1.
		int tail = wrapIndex(start + count);
		for (int k = 0; k < count; k++) {
			int idx = wrapIndex(tail - k - 1);
			int ofs = queueOffset(slot, idx);
			// An older entry with the same command becomes 0, a no-op. For prepare and play, only
			// entries asking at least as many loops are cancelled: a queued play of 2 loops
			// survives a new one of 3, but not one of 1.
			if (queue[ofs + 0] == command && (command != 3 && command != 1 || queue[ofs + 2] >= loopCount))
				queue[ofs + 0] = 0;
		}
		int ofs = queueOffset(slot, tail);
		queue[ofs + 0] = command;
		queue[ofs + 1] = soundId;
		queue[ofs + 2] = loopCount;
		queue[ofs + 3] = volLevel;
		queue[ofs + 4] = loopLen;
		queueCount[slot]++;
	}

	private static final void queueAddSimple(int slot, int command) {
		queueAdd(slot, command, -1, -1, -1, -1);
	}

	private static void queuePop(int slot) {
		queueHead[slot] = wrapIndex(queueHead[slot] + 1);
		queueCount[slot]--;
	}

	static final void requestStop(int slot) {
		if (!true)
			return;
		// Command 4 stops the player on the slot.
		queueAddSimple(slot, 4);
	}

	/**
	 * Leaves a started slot alone when its remaining loop count is below the one requested, and
	 * leaves a slot alone when it already holds this sound. Otherwise it releases the slot and
	 * takes the preloaded player, or builds one from the stored bytes. A sound with neither leaves
	 * the slot in state 0.
	 */
	private static void prepareSound(int slot) throws IOException, MediaException {
		if (!true)
			return;
		int soundId = queueGet(slot, 1);
		int loopCount = queueGet(slot, 2);
		if (playState[slot] == 2 && loopsLeft[slot] < loopCount)
			return;
		if (currentSound[slot] == soundId && playState[slot] != 0)
			return;
		releaseSound(slot);
		if (true)
			players[slot] = preloaded[soundId];
		if (false && players[slot] == null && soundNames[soundId] != null) {
			creating = true;
			players[slot] = Manager.createPlayer(soundNames[soundId]);
			creating = false;
		}
		if (players[slot] == null) {
			if (soundData[soundId] == null)
				return;
			players[slot] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]),
					GameUtil.mimeTypeOf(soundTypes[soundId]));
		}
		if (players[slot] == null)
			return;
		if (true)
			players[slot].realize();
		if (true)
			players[slot].prefetch();
		playState[slot] = 1;
		currentSound[slot] = soundId;
	}

	/**
	 * paused is read again after prepareSound, which can block while loading, so a pause arriving
	 * then stops the start. Only state 1 goes on.
	 */
	private static void playSound(int slot) throws IOException, MediaException {
		if (!true || GameCanvas.paused)
			return;
		prepareSound(slot);
		if (GameCanvas.paused)
			return;
		if (playState[slot] != 1 || players[slot] == null)
			return;
		int soundId = queueGet(slot, 1);
		int loopCount = queueGet(slot, 2);
		int volLevel = queueGet(slot, 3);
		int loopLen = queueGet(slot, 4);
		// A loop length of 0 becomes -1, which the Player plays without end.
		if (loopLen == 0)
			players[slot].setLoopCount(-1);
		else
			players[slot].setLoopCount(loopLen);
		if (false)
			((VolumeControl) players[slot].getControl("VolumeControl"))
					.setLevel(volLevel * volume * 100 / 10000);
		if (true)
			players[slot].setMediaTime(0L);
		players[slot].start();
		playState[slot] = 2;
		soundVolume[slot] = volLevel;
		loopLength[slot] = loopLen;
		loopsLeft[slot] = loopCount;
		currentSound[slot] = soundId;
		if (false)
			startTimes[slot] = System.currentTimeMillis();
	}

	/**
	 * Keeps the player prefetched in state 1, so replaying the same sound skips rebuilding it.
	 */
	private static void stopSound(int slot) throws MediaException {
		if (players[slot] == null)
			return;
		players[slot].stop();
		playState[slot] = 1;
		if (false)
			releaseSound(slot);
		if (false)
			startTimes[slot] = 0L;
	}

	private static void pauseSound(int slot) throws MediaException {
		if (playState[slot] != 2)
			return;
		if (players[slot] == null)
			return;
		players[slot].stop();
		playState[slot] = 3;
	}

	private static void resumeSound(int slot) throws MediaException {
		if (playState[slot] != 3)
			return;
		if (players[slot] == null)
			return;
		players[slot].start();
		playState[slot] = 2;
	}

	/**
	 * Thread.start throws on a thread that has already finished, so this starts the worker only
	 * once.
	 */
	static void kick() {
		if (true) {
			if (thread != null && !thread.isAlive())
				thread.start();
		} else
			processQueue();
	}

	private static void processQueue() {
		if (!true)
			return;
		if (!enabled)
			return;
		for (int i = 0; i < maxPlayers; i++) {

			// A slot still marked started whose player has ended drops back to 1; otherwise
			// playSound would refuse it.
			if (queueCount[i] > 0 && playState[i] == 2) {
				boolean playing;
				try {
					playing = isPlaying(i);
				} catch (Exception ignored) {
					playing = false;
				}
				if (!playing)
					playState[i] = 1;
			}

			while (queueCount[i] > 0) {
				try {
					int action = queueGet(i, 0);
					switch (action) {
					case 0:
						break;
					case 1:
						prepareSound(i);
						break;
					case 2:
						releaseSound(i);
						break;
					case 3:
						playSound(i);
						break;
					case 4:
						stopSound(i);
						break;
					case 5:
						pauseSound(i);
						break;
					case 6:
						resumeSound(i);
						break;
					}
				} catch (Exception ignored) {
				}
				// Popped even when the command threw, so one failure cannot stall the slot.
				queuePop(i);
			}
		}
	}



	/**
	 * Runs until thread is set to null, sleeping 1000 / 15 = 66 ms between passes.
	 */
	public void run() {
		while (thread != null) {
			processQueue();
			try {
				Thread.sleep(1000 / 15);
			} catch (Exception ignored) {
			}
		}
	}

	protected static boolean isPlaying(int slot) {
		if (!true)
			return false;
		if (!enabled)
			return false;
		if (slot >= maxPlayers || players[slot] == null)
			return false;
		if (false) {
			int soundId = getCurrentSound(slot);
			if (soundId < 0)
				return false;
			if (loopLength[slot] != 0 && System.currentTimeMillis() - startTimes[slot] > durations[soundId]
					* loopLength[slot])
				return false;
		} else {
			if (players[slot].getState() != Player.STARTED)
				return false;
		}
		return true;
	}

	private static void releaseSound(int slot) throws MediaException {
		if (!true)
			return;
		if (!enabled)
			return;
		if (players[slot] != null) {
			players[slot].stop();
			if (!false)
				players[slot].deallocate();
			if (!true)
				players[slot].close();
			else {
				// Decides by the head entry's sound id: the player is closed when that id is
				// negative or has no preloaded player, and otherwise only deallocated so it can be
				// reused.
				int soundId = queueGet(slot, 1);
				if (soundId < 0 || preloaded[soundId] == null)
					players[slot].close();
			}
			players[slot] = null;
			GameUtil.playerReleased();
		}
		playState[slot] = 0;
	}

	/**
	 * Each call cancels the previous pending stop on every slot; outside pause, the worker thread
	 * runs them.
	 */
	static void tick() {
		for (int i = 0; i < maxPlayers; i++)
			requestStop(i);
		if (!true) {
			kick();
		} else if (GameCanvas.paused) {
			processQueue();
		}
	}

	/**
	 * Returns the sound ID for a given player slot, or -1 if disabled.
	 */
	static int getCurrentSound(int slot) {
		if (!enabled)
			return -1;
		if (currentSound != null)
			return currentSound[slot];
		return -1;
	}

	/**
	 * Safe wrapper around tick(). Catches exceptions to prevent crashes.
	 */
	static void safeTick() {
		// While paused, the queue is drained inside tick and again here on the calling thread, and
		// any exception is dropped.
		if (true && (!creating || !false)) {
			try {
				tick();
				if (true && GameCanvas.paused)
					processQueue();
			} catch (Exception ignored) {
			}
		}
	}
}
