// Stand-in for Minecraft's Registry (intermediary class_2378): gives each value's identifier.
package net.minecraft;

import java.util.function.Function;

public final class class_2378<T> implements class_7225<T> {
    private final Function<T, class_2960> ids;

    class_2378(Function<T, class_2960> ids) {
        this.ids = ids;
    }

    public class_2960 method_10221(T value) {
        return ids.apply(value);
    }
}
