import java.io.InputStream;

class SoundManager {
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
		return GameCanvas.readByte();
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
		data = (byte[][]) null;
		dataNames = null;
	}

	static String formatString(int id, int value) {
		return formatTemplate(id, new String[] { GameCanvas.getText(value) });
	}

	/**
	 * Replaces each '#' in order with the next argument and stops once all are used, leaving later
	 * '#' as they are. "# of #" with {"3", "5"} gives "3 of 5". An empty args array throws if the
	 * template holds '#'.
	 */
	static String formatTemplate(int id, String[] args) {
		String template = GameCanvas.getText(id);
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

	static void stopAll(int fadeMs) {
		SoundPlayer.allocateSounds(fadeMs);
	}

	static void playNamed(String name, int loopCount) {
		SoundPlayer.loadSound(name, loopCount);
	}

	static void setVolume(int vol) {
		SoundPlayer.releaseSound(vol);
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
		if (!GameScreen.garageToggleA && channel == 1) {
			GameCanvas.log("return 1................");
			return;
		}

		if (!GameScreen.musicOn && channel == 0) {
			return;
		}

		if (GameScreen.currentState != 48 && !GameScreen.garageToggleA && channel == 1) {
			GameCanvas.log("return 3................");
			return;
		}

		if (soundId < 0) {
			return;
		}

		try {
			// The same sound already playing on a channel other than 1 is not restarted. A failure
			// while checking lets the play go ahead.
			if (channel != 1 && soundState(channel) == soundId && isLoaded(channel)) {
				GameCanvas.log("return 4................");
				return;
			}
		} catch (Exception e) {
		}

		// On channel 0, the first five requests with volume 0 or less only count up hintTimer.
		if (channel == 0 && volume <= 0 && GameScreen.hintTimer < 5) {
			GameScreen.hintTimer++;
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

	static boolean isLoaded(int channel) {
		return SoundPlayer.isPlaying(channel);
	}

	static int soundState(int channel) {
		return SoundPlayer.getChannel(channel);
	}
}
