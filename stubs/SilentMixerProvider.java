/*
 * Stand-in for the sound output device, for machines with no sound card: a Java Sound mixer,
 * registered as a MixerProvider service, whose source data lines take the audio and discard it at
 * the pace of its format. The mixer and its lines answer only what the MIDI synthesizer calls.
 * Kept out of the game's jar.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs",
            "Discards the audio at the pace of its format", "1.0") { };
    private static final Mixer MIXER = (Mixer) create(Mixer.class, new SilentMixer());

    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { INFO }; }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) throw new IllegalArgumentException("not this provider's mixer");
        return MIXER;
    }

    private static Object create(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class[] { type }, handler);
    }

    /** Any number of source data lines. */
    private static final class SilentMixer implements InvocationHandler {
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            if (name.equals("isLineSupported"))
                return Boolean.valueOf(((Line.Info) args[0]).getLineClass().isAssignableFrom(SourceDataLine.class));
            if (name.equals("getMaxLines")) return Integer.valueOf(AudioSystem.NOT_SPECIFIED);
            if (name.equals("getLine")) return create(SourceDataLine.class, new SilentLine());
            // Every other Mixer method, such as open or getSourceLineInfo, throws
            // UnsupportedOperationException here, where a real Java Sound mixer answers.
            throw new UnsupportedOperationException(name);
        }
    }

    /** Takes the audio written to it and returns once its playing time has passed since start. */
    private static final class SilentLine implements InvocationHandler {
        private boolean open;
        private boolean active;
        private AudioFormat format;
        private int bufferSize;
        private long startNanos;
        private long frames;

        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            if (name.equals("open")) {
                format = (AudioFormat) args[0];
                bufferSize = ((Integer) args[1]).intValue();
                open = true;
            } else if (name.equals("isOpen")) return Boolean.valueOf(open);
            else if (name.equals("isActive")) return Boolean.valueOf(active);
            else if (name.equals("getBufferSize")) return Integer.valueOf(bufferSize);
            else if (name.equals("start")) {
                active = true;
                startNanos = System.nanoTime();
                frames = 0;
            } else if (name.equals("close")) open = active = false;
            else if (name.equals("write")) {
                int length = ((Integer) args[2]).intValue();
                frames += length / format.getFrameSize();
                long wait = startNanos + (long) (frames * 1e9 / format.getFrameRate()) - System.nanoTime();
                // write sleeps until the frames written since start have had their playing time,
                // so it blocks on every call. A real SourceDataLine.write blocks only while its
                // buffer lacks room.
                if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                return Integer.valueOf(length);
            } else throw new UnsupportedOperationException(name);
            return null;
        }
    }
}
