// Stand-in for Minecraft's Slot (intermediary class_1735): one slot of an inventory.
package net.minecraft;

public final class class_1735 {
    public final class_1263 field_7871;
    public final int index;

    public class_1735(class_1263 inventory, int index) {
        this.field_7871 = inventory;
        this.index = index;
    }

    public class_1799 getStack() {
        return field_7871.method_5438(index);
    }

    public void setStack(class_1799 stack) {
        field_7871.method_5447(index, stack);
    }
}
