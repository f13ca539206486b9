/**
 * Changeable screen size 176 by 220, matching the layout literals, plus key codes and a touch
 * flag.
 */
class Settings {
	public static int width = 176;
	public static int height = 220;
	public static int keyLeft = -6;
	public static int keyRight = -7;
	public static int keyUp = -5;
	public static int keyDown = -1;
	public static int keyFire = -2;
	public static int keySoft1 = -3;
	public static int keySoft2 = -4;
	public static boolean touchEnabled = true;
}
