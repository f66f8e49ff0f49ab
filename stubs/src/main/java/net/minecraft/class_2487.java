// Stand-in for Minecraft's NbtCompound (intermediary class_2487). Values are Integer, Float,
// Double, String, byte[], double[], List<String> or a nested compound.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class class_2487 {
    /**
     * Values are plain Java objects here, not the NBT element objects the game's compound holds.
     */
    public final Map<String, Object> entries = new LinkedHashMap<>();

    public void method_10569(String key, int value) {
        entries.put(key, value);
    }

    public void method_10570(String key, byte[] value) {
        entries.put(key, value);
    }

    public int method_68083(String key, int fallback) {
        return entries.get(key) instanceof Integer value ? value : fallback;
    }

    public Optional<byte[]> method_10547(String key) {
        return entries.get(key) instanceof byte[] value ? Optional.of(value) : Optional.empty();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T fallback) {
        Object value = entries.get(key);
        return value != null && fallback.getClass().isInstance(value) ? (T) value : fallback;
    }
}
