// Stand-in for Minecraft's EntityType (intermediary class_1299): one per id, with the kind of
// entity it makes (item, tnt, or a living entity for any other id).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class class_1299<T extends class_1297> {
    private static final Map<class_2960, class_1299<?>> TYPES = new ConcurrentHashMap<>();

    final class_2960 id;

    private class_1299(class_2960 id) {
        this.id = id;
    }

    public static class_1299<?> byId(String id) {
        return TYPES.computeIfAbsent(class_2960.method_60654(id), class_1299::new);
    }

    public class_1297 create(class_3218 world) {
        return switch (id.getPath()) {
            case "item" -> new class_1542(world, 0, 0, 0, class_1799.field_8037);
            case "tnt" -> new class_1541(world, null);
            default -> new class_1309(this, world);
        };
    }

    public static class_1297 method_71371(class_2487 nbt, class_1937 world, class_3730 reason, Function<class_1297, class_1297> afterLoad) {
        if (!(nbt.entries.get("id") instanceof String id)) {
            return null;
        }
        // An unknown id still gives a living entity here; Minecraft gives null.
        class_1297 entity = byId(id).create((class_3218) world);
        entity.readData(class_11352.method_71417(class_8942.field_60348, null, nbt));
        return afterLoad.apply(entity);
    }
}
