import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's resource, text and number utility: packs "/1".."/7" (u16 LE entry count, count + 1
 * u32 LE offsets from the end of the table, then the entries), the text table, random numbers,
 * the sine table and the save-record helpers. Sound playback is in SoundPlayer.
 */
class GameUtil {
	private static boolean active = false;
	private static int[] levels = new int[16];
	private static long[] times = new long[16];
	private static long[] values = new long[16];
	private static long[] scales = new long[16];
	static String[] names = null;
	static int count = 0;
	static int index = 0;
	static int position = 0;
	static int length = 0;

	private static InputStream stream;
	private static String mimeType;

    /**
     * Index 0 is "unknown".
     */
    static final String[] mimeTypeNames = {
            "unknown",
            "audio/x-wav",
            "audio/midi",
            "audio/mpeg",
            "ott",
            "audio/amr",
            "application/x-smaf",
            "audio/basic",
            "audio/x-vorbis",
            "audio/3gpp",
            "audio/amr-wb",
            "audio/amr-wb+",
            "audio/x-gsm",
            "audio/x-gsmefr",
            "audio/qcelp",
            "audio/spmidi",
            "audio/x-realaudio",
            "audio/x-aiff",
            "audio/x-ms-wma"
    };

	static int bufferSize = 512;
	static int blockSize = 0x800;
	/**
	 * 2048 and 1024. mask is 2047 and only works as a modulo because blockSize is a power of two.
	 */
	static int halfBlock = blockSize >> 1;
	static int mask = blockSize - 1;
	static int handle;
	private static byte[][] data;
	private static String[] dataNames;

	/** The open pack, or null; entryBase is where the entry data starts. */
	private static byte[] pack;
	private static int entryBase;
	private static byte[][] texts;
	/** The /3 entry the text table was read from. */
	private static int textBlock;
	private static String[] strings;
	private static final Random rng = new Random();
	private static RecordStore record;
	private static boolean debug = false;

	/** Q12 cosine over 2048 steps per turn (512 = a quarter; sin(a) is sinTable[(512 - a) & 0x7ff]); filled from /1 entry 0 by loadSinTable. */
	static short[] sinTable;
	/** Unlock pages shown so far; the menu asks for the next one while [0] is below 8. */
	static int[] unlockLevel = new int[1];

	/**
	 * Opens pack name ("/1".."/7"), replacing any open one. The last pack read stays cached in
	 * data[0] until reset, so opening it again does not read the resource again.
	 */
	static void openPack(String name) {
		if (data == null || !name.equals(dataNames[0])) {
			data = new byte[][] { readResource(name) };
			dataNames = new String[] { name };
		}
		pack = data[0];
		count = pack[0] & 0xff | (pack[1] & 0xff) << 8;
		entryBase = 2 + 4 * (count + 1);
		position = entryBase;
	}

	private static byte[] readResource(String name) {
		try {
			InputStream in = GameUtil.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] block = new byte[blockSize];
			for (int n; (n = in.read(block, 0, blockSize)) > 0;) {
				out.write(block, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("pack " + name);
		}
	}

	private static int u32(byte[] b, int at) {
		return b[at] & 0xff | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	private static int offset(int entry) {
		return entryBase + u32(pack, 2 + 4 * entry);
	}

	/** Selects entry i of the open pack; reads then start at its first byte. */
	static void openEntry(int i) {
		index = i;
		position = offset(i);
		length = offset(i + 1) - position;
	}

	static void read(byte[] dest, int off, int len) {
		System.arraycopy(pack, position, dest, off, len);
		position += len;
	}

	static void skip(int n) {
		position += n;
	}

	static void closePack() {
		pack = null;
	}

	/** Entry i of the open pack as a new array. */
	static byte[] loadData(int i) {
		openEntry(i);
		byte[] b = new byte[length];
		read(b, 0, length);
		return b;
	}

	static Image loadImage(int i) {
		byte[] b = loadData(i);
		return Image.createImage(b, 0, b.length);
	}

	/**
	 * Keeps the text table of a block in memory: block b is entry b of /3 (0 the menus, 2 the
	 * race, each with its own ids); a block the pack does not hold (1, read at boot) reads as
	 * block 0. One language exists, so the language argument selects nothing. The table is read
	 * from the open pack when that is /3.
	 */
	static void loadTexts(int block, int language) {
		// Read from the open /3, or from the resource without touching the open pack.
		byte[] p = pack != null && dataNames != null && "/3".equals(dataNames[0]) ? pack : readResource("/3");
		int entries = p[0] & 0xff | (p[1] & 0xff) << 8;
		int entry = block < entries && u32(p, 6 + 4 * block) > u32(p, 2 + 4 * block) ? block : 0;
		if (texts != null && entry == textBlock) {
			return;
		}
		textBlock = entry;
		int at = 2 + 4 * (entries + 1) + u32(p, 2 + 4 * entry);
		// u16 count, count u16 offsets into the string area, u16 area length, then the strings.
		int n = p[at] & 0xff | (p[at + 1] & 0xff) << 8;
		int area = at + 4 + 2 * n;
		texts = new byte[n][];
		strings = new String[n];
		for (int i = 0, o = at + 2; i < n; i++, o += 2) {
			int from = p[o] & 0xff | (p[o + 1] & 0xff) << 8;
			int to = p[o + 2] & 0xff | (p[o + 3] & 0xff) << 8;
			texts[i] = new byte[to - from];
			System.arraycopy(p, area + from, texts[i], 0, to - from);
		}
	}

	/** Text id as a String; the table is loaded on first use. */
	static String getString(int id) {
		if (texts == null) {
			loadTexts(0, 0);
		}
		if (strings[id] == null) {
			try {
				strings[id] = new String(texts[id], "UTF-8");
			} catch (IOException e) {
				strings[id] = new String(texts[id]);
			}
		}
		return strings[id];
	}

	/** Text id as UTF-8 bytes, a copy the caller may change. */
	static byte[] getTextBytes(int id) {
		if (texts == null) {
			loadTexts(0, 0);
		}
		byte[] b = new byte[texts[id].length];
		System.arraycopy(texts[id], 0, b, 0, b.length);
		return b;
	}

	/** A random int from min up to but not including max; min when the range is empty. */
	static int random(int min, int max) {
		return max <= min ? min : min + rng.nextInt(max - min);
	}

	/**
	 * Reads sinTable from entry of the open pack (/1 at boot): 2048 s16 LE values. The boot call
	 * passes -1, -1 for first and last, meaning the whole table.
	 */
	static void loadSinTable(int entry, int first, int last) {
		openEntry(entry);
		sinTable = new short[2048];
		for (int i = 0; i < 2048; i++) {
			sinTable[i] = (short) readShort();
		}
	}

	static void log(String s) {
		if (debug) {
			System.out.println(s);
		}
	}

	/** MIME type of a sound type number (index into mimeTypeNames). */
	static String mimeTypeOf(int type) {
		return mimeTypeNames[type];
	}

	/** Called when a sound player is closed; lets the memory go at once. */
	static void playerReleased() {
		System.gc();
	}

	/** True when save record id exists in the game's record store "NSR2". */
	static boolean hasRecord(int id) {
		try {
			RecordStore store = RecordStore.openRecordStore("NSR2", false);
			boolean has = store.getNumRecords() > id;
			store.closeRecordStore();
			return has;
		} catch (Exception e) {
			return false;
		}
	}

	/** Keeps the record store open around a save (the writer opens it again, nested). */
	static void openRecord(int mode, int id) {
		try {
			record = RecordStore.openRecordStore("NSR2", true);
		} catch (Exception e) {
			record = null;
		}
	}

	static void closeRecord(int mode, int id, int count) {
		try {
			if (record != null) {
				record.closeRecordStore();
			}
		} catch (Exception e) {
		}
		record = null;
	}

	static void unlockNext() {
		unlockLevel[0]++;
	}

	public static boolean isMimeType(String s) {
		// Reference comparison: a string built at run time with the same text does not match.
		if (mimeType == s && stream != null) {
			return true;
		}

		return false;
	}

	public static String currentMimeType() {
		if (stream != null) {
			return mimeType;
		}

		return null;
	}

	static int readByte() {
		return pack[position++] & 0xff;
	}

	static int readLowByte() {
		return readByte() & 0xff;
	}

	static int readShort() {
		return readWord();
	}

	static int readWord() {
		// Little-endian. Bytes 0x34 then 0x12 give 0x1234; Java evaluates the left operand first,
		// so the read order is fixed.
		return readByte() & 0xff | (readByte() & 0xff) << 8;
	}

	/**
	 * Rescales a fixed-point value from nshift fraction bits to 12, e.g. shift(1, 8) = 16 and
	 * shift(4096, 16) = 256.
	 */
	static int shift(int value, int nshift) {
		if (12 > nshift) {
			value <<= 12 - nshift;
		} else if (12 < nshift) {
			value >>= nshift - 12;
		}

		return value;
	}

	/**
	 * For n = 256 the first branch adds 65536 / 1968 = 33. For n = 512 the second gives limit -
	 * 131072 / 6576 = limit - 19.
	 */
	private static int curve(int base, int limit, int n) {
		if (n <= 256) {
			base += n * 256 / (1536 + (n * n) * 432 / 65536);
		} else {
			base = limit - (n * 256) / (432 + (n * n * 6) / 256);
		}

		return base;
	}

	/**
	 * Maps center relative to width onto 0..256. Width 0 takes fixed values instead of dividing.
	 * Example: width 100, center 100 gives n = 256 and result 33.
	 */
	static int pan(int width, int center) {
		int result;
		if (width > 0) {
			if (center > 0) {
				result = curve(0, 64, center * 256 / width);
			} else if (center == 0) {
				result = 0;
			} else {
				result = 256 - curve(0, 64, -(center * 256) / width);
			}
		} else if (width == 0) {
			if (center > 0) {
				result = 64;
			} else if (center == 0) {
				result = 0;
			} else {
				result = 192;
			}
		} else if (center > 0) {
			result = 128 - curve(0, 64, -(center * 256) / width);
		} else if (center == 0) {
			result = 128;
		} else {
			result = curve(128, 192, center * 256 / width);
		}

		return result;
	}

	static void reset() {
		handle = 0;
		data = null;
		dataNames = null;
	}

	static String formatString(int id, int argId) {
		return formatTemplate(id, new String[] { getString(argId) });
	}

	/**
	 * Replaces each '#' in order with the next argument and stops once all are used, leaving later
	 * '#' as they are. "# of #" with {"3", "5"} gives "3 of 5". An empty args array throws if the
	 * template holds '#'.
	 */
	static String formatTemplate(int id, String[] args) {
		String template = getString(id);
		int argIdx = 0;
		int hashPos = template.indexOf("#");
		while (hashPos != -1) {
			template = template.substring(0, hashPos) + args[argIdx]
					+ (hashPos + 1 < template.length() ? template.substring(hashPos + 1) : "");
			hashPos = template.indexOf("#");
			argIdx++;
			if (argIdx >= args.length)
				break;
		}
		return template;
	}

	static void allocateSounds(int count) {
		SoundPlayer.allocateSounds(count);
	}

	static void loadSound(String packName, int index) {
		SoundPlayer.loadSound(packName, index);
	}

	static void releaseSound(int index) {
		SoundPlayer.releaseSound(index);
	}

	static void flush() {
		SoundPlayer.reset2();
	}

	static void clearSound(int slot) {
		SoundPlayer.stop(slot);
	}

	static void clearAll() {
		SoundPlayer.stopAll();
	}

	static void playSimple(int soundId, int category, int volume) {
		playWithFlags(soundId, category, volume, 1);
	}

	static void playWithFlags(int soundId, int channel, int volume, int priority) {
		if (!GameCanvas.soundFxOn && channel == 1) {
			log("return 1................");
			return;
		}

		if (!GameCanvas.soundEnabled && channel == 0) {
			return;
		}

		if (GameCanvas.screenId != 48 && !GameCanvas.soundFxOn && channel == 1) {
			log("return 3................");
			return;
		}

		if (soundId < 0) {
			return;
		}

		try {
			// The same sound already playing on a channel other than 1 is not restarted. A failure
			// while checking lets the play go ahead.
			if (channel != 1 && getCurrentSound(channel) == soundId && isPlaying(channel)) {
				log("return 4................");
				return;
			}
		} catch (Exception e) {
		}

		// On channel 0, the first five requests with volume 0 or less only count up hintTimer.
		if (channel == 0 && volume <= 0 && GameCanvas.hintTimer < 5) {
			GameCanvas.hintTimer++;
			return;
		}

		if (volume < 0) {
			volume = 0;
		}

		SoundPlayer.play(soundId, channel, volume);
	}

	static void releaseAll(int channel) {
		SoundPlayer.onSoundEnd(channel);
	}

	static boolean isPlaying(int channel) {
		return SoundPlayer.isPlaying(channel);
	}

	static int getCurrentSound(int channel) {
		return SoundPlayer.getCurrentIndex(channel);
	}
}
