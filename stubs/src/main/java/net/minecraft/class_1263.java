// Stand-in for Minecraft's Inventory (intermediary class_1263), with Clearable's clear.
package net.minecraft;

public interface class_1263 {
    int method_5439();

    class_1799 method_5438(int slot);

    void method_5447(int slot, class_1799 stack);

    /**
     * Empty here; abstract in Minecraft.
     */
    default void method_5431() {
    }

    default void method_5448() {
        for (int slot = 0; slot < method_5439(); slot++) {
            method_5447(slot, class_1799.field_8037);
        }
    }
}
