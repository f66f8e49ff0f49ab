// Stand-in for Minecraft's WriteView (intermediary class_11372): writes into a compound.
package net.minecraft;

import com.mojang.serialization.Codec;

public interface class_11372 {
    class_2487 compound();

    default <T> void method_71468(String key, Codec<T> codec, T value) {
        compound().entries.put(key, codec.encode(value));
    }
}
