// Stand-in for Minecraft's BlockState (intermediary class_2680): a block with sorted properties.
package net.minecraft;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class class_2680 {
    public static final class_2680 AIR = new class_2680(class_2248.byId(class_2960.method_60654("air")), new TreeMap<>());

    private final class_2248 block;
    private final TreeMap<String, String> properties;

    public class_2680(class_2248 block, Map<String, String> properties) {
        this.block = block;
        this.properties = new TreeMap<>(properties);
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_26215() {
        return block.isAir();
    }

    /** Water or lava for those blocks and for waterlogged ones; empty otherwise. */
    public class_3610 method_26227() {
        String path = block.id.getPath();
        if (path.equals("water") || "true".equals(properties.get("waterlogged"))) {
            return new class_3610(class_3609.WATER);
        }
        return new class_3610(path.equals("lava") ? class_3609.LAVA : null);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2680 state && state.block == block && state.properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(block.id, properties);
    }

    @Override
    public String toString() {
        if (properties.isEmpty()) {
            return block.id.toString();
        }
        // This prints the bare id with the properties sorted by name, while the game prints the
        // block as Block{id} and lists the properties in the block's own order.
        StringBuilder text = new StringBuilder(block.id.toString()).append('[');
        properties.forEach((key, value) -> text.append(key).append('=').append(value).append(','));
        return text.deleteCharAt(text.length() - 1).append(']').toString();
    }
}
