// Stand-in for Minecraft's DynamicRegistryManager (intermediary class_5455): the block registry.
package net.minecraft;

public final class class_5455 implements class_7225.class_7874 {
    @SuppressWarnings("unchecked")
    public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        // Only the block registry is known here, while the game's manager serves every registry.
        if (key.equals(class_7924.field_41254)) {
            return (class_2378<E>) class_7923.field_41175;
        }
        throw new IllegalStateException("Missing registry: " + key);
    }
}
