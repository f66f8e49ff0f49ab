// Stand-in for Minecraft's Block (intermediary class_2248): one instance per block id.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2248 {
    private static final Map<class_2960, class_2248> BLOCKS = new ConcurrentHashMap<>();

    final class_2960 id;

    class_2248(class_2960 id) {
        this.id = id;
    }

    public static class_2248 byId(class_2960 id) {
        return BLOCKS.computeIfAbsent(id, key -> key.getPath().equals("fire") ? new class_2358(key) : new class_2248(key));
    }

    public boolean isAir() {
        String path = id.getPath();
        return path.equals("air") || path.equals("cave_air") || path.equals("void_air");
    }

    /** Chests and barrels carry a 27-slot block entity. */
    public boolean hasInventory() {
        return id.getPath().endsWith("chest") || id.getPath().endsWith("barrel");
    }
}
