/*
 * Supplies a Java Sound mixer whose lines accept audio and throw it away, while each write waits
 * as long as the data would take to play. getMixer hands out a dynamic proxy for the mixer, and
 * that proxy's getLine hands out a second proxy for a SourceDataLine. Each proxy keeps its own
 * handler state: format, buffer size, open flag and frame count. open sets this state and write
 * advances the count. Any method the handler does not match by name gets false, zero or null.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test fixture: an audio output that plays in real time into nothing, for machines without a
 * sound card. Java Sound finds it as a MixerProvider (META-INF/services) but it offers its mixer
 * only while the system property "nullAudio" is "true", so MicroEmulator's MIDI Player can open
 * and start in the test classes that ask for it.
 */
public class NullAudio extends MixerProvider {

    /**
     * The empty braces make an anonymous subclass, because the Mixer.Info constructor is
     * protected; getMixer accepts only this one instance.
     */
    private static final Mixer.Info INFO = new Mixer.Info("null", "test", "plays into nothing", "1") { };
    private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, (AudioFormat) null);

    public Mixer.Info[] getMixerInfo() {
        return Boolean.getBoolean("nullAudio") ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
    }

    public Mixer getMixer(Mixer.Info info) {
        // Compares by identity, so an equal-looking Info built elsewhere is rejected.
        if (info != INFO) {
            throw new IllegalArgumentException();
        }
        return (Mixer) proxy(Mixer.class);
    }

    private static Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(NullAudio.class.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            // These fields are shared by every call on one proxy; a line's format stays null until
            // open.
            AudioFormat format;
            int size = 8192;
            boolean open;
            long frames;

            public Object invoke(Object self, Method m, Object[] a) throws Exception {
                String n = m.getName();
                Class<?> r = m.getReturnType();
                if (n.equals("getMixerInfo")) {
                    return INFO;
                } else if (n.equals("getSourceLineInfo") || n.equals("getLineInfo")) {
                    // The same names serve array-returning and single-value methods; the declared
                    // return type picks which one is returned.
                    return r.isArray() ? new Line.Info[] {LINE} : LINE;
                } else if (n.equals("isLineSupported")) {
                    return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
                } else if (n.equals("getLine")) {
                    return proxy(SourceDataLine.class);
                } else if (n.equals("getMaxLines")) {
                    // -1 is Java Sound's NOT_SPECIFIED, read as no limit on lines.
                    return -1;
                } else if (n.equals("open")) {
                    // With no arguments the line opens at 44100 Hz, 16-bit stereo, signed
                    // little-endian, which is 4 bytes per frame.
                    format = a != null && a.length > 0 ? (AudioFormat) a[0] : new AudioFormat(44100, 16, 2, true, false);
                    // open(format) without a size keeps the previous buffer size, 8192 at first.
                    size = a != null && a.length > 1 ? (Integer) a[1] : size;
                    open = true;
                    return null;
                } else if (n.equals("close")) {
                    open = false;
                    return null;
                } else if (n.equals("isOpen")) {
                    return open;
                } else if (n.equals("getFormat")) {
                    return format;
                } else if (n.equals("getBufferSize") || n.equals("available")) {
                    return size;
                } else if (n.equals("write")) {
                    // Takes as long as the sound would play.
                    int len = (Integer) a[2];
                    frames += len / format.getFrameSize();
                    // In the default format, a write of 8192 bytes is 2048 frames, and 2048 * 1000
                    // / 44100 gives a sleep of 46 ms.
                    Thread.sleep((long) (len / format.getFrameSize() * 1000 / format.getFrameRate()));
                    return len;
                } else if (n.equals("getFramePosition")) {
                    return (int) frames;
                } else if (n.equals("getLongFramePosition")) {
                    return frames;
                } else if (n.equals("getMicrosecondPosition")) {
                    // Before open there is no format, so the position is 0; after that, 44100
                    // frames give 1000000 µs.
                    return format == null ? 0L : (long) (frames * 1000000L / format.getFrameRate());
                } else if (n.equals("getControls") || n.equals("getSourceLines") || n.equals("getTargetLines")
                        || n.equals("getTargetLineInfo")) {
                    // Returns an empty array of the method's own component type, so callers get an
                    // array of the right type.
                    return java.lang.reflect.Array.newInstance(r.getComponentType(), 0);
                } else if (n.equals("getControl")) {
                    throw new IllegalArgumentException("no controls");
                } else if (n.equals("equals")) {
                    return self == a[0];
                } else if (n.equals("hashCode")) {
                    return System.identityHashCode(self);
                } else if (n.equals("toString")) {
                    return "null audio";
                }
                // Primitive return types need a boxed default, because returning null for them
                // would throw when unboxed.
                return r == boolean.class ? Boolean.FALSE : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
                        : r == float.class ? (Object) 0f : null;
            }
        });
    }
}
