// Stand-in for Minecraft's Item (intermediary class_1792): one instance per item id.
package net.minecraft;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_1792 {
    private static final Map<class_2960, class_1792> ITEMS = new ConcurrentHashMap<>();
    private static final Set<String> PLAIN = Set.of("diamond", "coal", "stick", "iron_ingot", "gold_ingot", "emerald",
            "apple", "bread", "arrow", "string", "feather", "flint", "bone", "paper", "redstone");

    final class_2960 id;

    class_1792(class_2960 id) {
        this.id = id;
    }

    /** A bucket or a plain item such as diamond is a plain item; any other id is a block item. */
    public static class_1792 byId(String id) {
        class_2960 key = class_2960.method_60654(id);
        return ITEMS.computeIfAbsent(key, k -> PLAIN.contains(k.getPath()) || k.getPath().endsWith("bucket")
                ? new class_1792(k) : new class_1747(k));
    }
}
