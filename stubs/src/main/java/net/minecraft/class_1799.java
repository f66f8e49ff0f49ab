// Stand-in for Minecraft's ItemStack (intermediary class_1799): an item and a count.
package net.minecraft;

import com.mojang.serialization.Codec;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);
    /** Encodes a stack as a compound with its item id and count. */
    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override
        public Object encode(class_1799 stack) {
            class_2487 nbt = new class_2487();
            nbt.entries.put("id", stack.method_7960() ? "minecraft:air" : stack.item.id.toString());
            nbt.entries.put("count", stack.count);
            return nbt;
        }

        @Override
        public class_1799 decode(Object encoded) {
            class_2487 nbt = (class_2487) encoded;
            return new class_1799(class_1792.byId((String) nbt.entries.get("id")), (Integer) nbt.entries.get("count"));
        }
    };

    private final class_1792 item;
    private int count;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() {
        return item;
    }

    public int method_7947() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean method_7960() {
        return item == null || count <= 0 || item.id.getPath().equals("air");
    }

    public class_1799 method_7972() {
        return method_7960() ? field_8037 : new class_1799(item, count);
    }

    public boolean method_31574(class_1792 other) {
        return !method_7960() && item == other;
    }

    public static boolean method_7973(class_1799 a, class_1799 b) {
        // Compares item and count only; Minecraft's check also requires equal components.
        return a.method_7960() ? b.method_7960() : !b.method_7960() && a.item == b.item && a.count == b.count;
    }

    @Override
    public String toString() {
        return method_7960() ? "empty" : item.id + " x" + count;
    }
}
