/*
 * Unwraps a sound given either as a SoundEvent or as a Holder whose value is a SoundEvent;
 * anything else, including null, raises IllegalArgumentException.
 */
package in2bubble.allinone.veinminer.treefelle.compat;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public final class SoundCompat {

    private SoundCompat() {
    }

    public static SoundEvent value(Object sound) {
        if (sound instanceof SoundEvent event) {
            return event;
        }
        if (sound instanceof Holder<?> holder && holder.value() instanceof SoundEvent event) {
            return event;
        }
        throw new IllegalArgumentException("Unsupported sound value: " + sound);
    }
}
