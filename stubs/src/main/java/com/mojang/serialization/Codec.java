// Stand-in for Mojang's serialization Codec: turns a value into an NBT value and back.
package com.mojang.serialization;

public interface Codec<A> {
    Object encode(A value);

    A decode(Object encoded);
}
