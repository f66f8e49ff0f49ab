// Stand-in for Minecraft's ReadView (intermediary class_11368): reads from a compound.
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.Optional;

public interface class_11368 {
    class_2487 compound();

    default <T> Optional<T> method_71426(String key, Codec<T> codec) {
        Object value = compound().entries.get(key);
        return value == null ? Optional.empty() : Optional.of(codec.decode(value));
    }
}
