// Stand-in for Minecraft's Registries (intermediary class_7923).
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_3611> field_41173 = new class_2378<>(fluid -> fluid.id);
    public static final class_2378<class_2248> field_41175 = new class_2378<>(block -> block.id);
    public static final class_2378<class_1299<?>> field_41177 = new class_2378<>(type -> type.id);
    public static final class_2378<class_1792> field_41178 = new class_2378<>(item -> item.id);

    private class_7923() {
    }
}
