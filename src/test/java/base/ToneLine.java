/*
 * Supplies one audio mixer to the tests through the javax.sound MixerProvider hook. getMixer
 * returns a dynamic proxy that is both the Mixer and the Clip it hands out, so getLine gives back
 * the proxy itself. Opening that clip with an AudioInputStream only increments the static counter
 * opened; nothing produces sound.
 */
package base;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** The phone's sound line in the tests: a mixer whose clips only count the sounds opened. */
public class ToneLine extends MixerProvider {
    static volatile int opened;
    /**
     * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
     */
    static final Mixer.Info INFO = new Mixer.Info("test line", "tests", "counts the sounds opened", "1") {
    };

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        // A new proxy is built on each call, and the requested info is not checked.
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Mixer.class, Clip.class }, (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            switch (method.getName()) {
            case "getLine": return proxy;
            case "isLineSupported": return true;
            case "getMixerInfo": return INFO;
            case "getLineInfo": return new Line.Info(Clip.class);
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return "test line";
            case "open":
                // Only open(AudioInputStream) is counted; open() and the byte-array overload are
                // not.
                if (args != null && args.length == 1 && args[0] instanceof AudioInputStream) opened++;
                return null;
            default:
                // Remaining methods get neutral results: an empty array, false, -1 for int, zero
                // for long and float, or null for objects and void.
                if (type.isArray()) return Array.newInstance(type.getComponentType(), 0);
                if (type == boolean.class) return false;
                if (type == int.class) return -1;
                if (type == long.class) return 0L;
                if (type == float.class) return 0f;
                return null;
            }
        });
    }
}
