/*
 * Turns entities, item stacks and inventories into compressed NBT byte arrays and back, and spawns
 * restored entities or item entities into a world. Entities and single stacks are written through
 * a class_11362 view built from server.method_30611(), with the stack stored under the key "Item".
 * An inventory becomes a root compound holding Size plus one nested item-stack byte array per
 * non-empty slot under slot_<index>. Failures give null, except item-stack reading, which falls
 * back to class_1799.field_8037.
 */
package JP.BrileTec.BlockRollback.fabric.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11352;
import net.minecraft.class_11362;
import net.minecraft.class_11368;
import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_7225;
import net.minecraft.class_8942;
import net.minecraft.server.MinecraftServer;

public final class FabricNbtCodec {
    public static final String ENTITY_ENCODING = "minecraft-nbt-v1";
    public static final String ITEM_STACK_ENCODING = "minecraft-item-nbt-v1";
    public static final String INVENTORY_ENCODING = "minecraft-inventory-slotbytes-v1";

    private FabricNbtCodec() {
    }

    public static byte[] serializeEntity(MinecraftServer server, class_1297 entity) {
        if (server == null || entity == null) {
            return null;
        }
        class_7225.class_7874 registries = server.method_30611();
        class_11362 writeView = class_11362.method_71459(class_8942.field_60348, registries);
        // When method_5662 returns false nothing usable was written, so no bytes are produced.
        if (!entity.method_5662(writeView)) {
            return null;
        }
        return writeCompressed(writeView.method_71475());
    }

    public static class_1297 deserializeEntity(
        MinecraftServer server,
        byte[] bytes,
        class_3218 world,
        class_243 restorePosition
    ) {
        // Any missing argument or empty array returns null before the world is touched.
        if (server == null || bytes == null || bytes.length == 0 || world == null || restorePosition == null) {
            return null;
        }
        class_2487 nbt = readCompressed(bytes);
        if (nbt == null) {
            return null;
        }

        // Move the loaded entity to the restore position before spawning it into the world
        return class_1299.method_71371(nbt, world, class_3730.field_16462, loaded -> {
            // The last two arguments pass back the entity's own current values, so only the three
            // coordinates change.
            loaded.method_5808(
                restorePosition.field_1352,
                restorePosition.field_1351,
                restorePosition.field_1350,
                loaded.method_36454(),
                loaded.method_36455()
            );
            // The lambda hands back the entity only when world.method_30736 accepts it, otherwise
            // null.
            return world.method_30736(loaded) ? loaded : null;
        });
    }

    public static byte[] serializeItemStack(MinecraftServer server, class_1799 stack) {
        // Stacks for which method_7960 is true give null, which serializeInventory relies on to
        // leave that slot out.
        if (server == null || stack == null || stack.method_7960()) {
            return null;
        }
        class_7225.class_7874 registries = server.method_30611();
        class_11362 writeView = class_11362.method_71459(class_8942.field_60348, registries);
        // The "Item" key must match the one read in deserializeItemStack, or every stack loads as
        // the fallback.
        writeView.method_71468("Item", class_1799.field_24671, stack);
        return writeCompressed(writeView.method_71475());
    }

    public static class_1799 deserializeItemStack(MinecraftServer server, byte[] bytes) {
        if (server == null || bytes == null || bytes.length == 0) {
            return class_1799.field_8037;
        }
        class_2487 root = readCompressed(bytes);
        if (root == null) {
            return class_1799.field_8037;
        }
        class_11368 readView = class_11352.method_71417(
            class_8942.field_60348,
            server.method_30611(),
            root
        );
        // A missing or unreadable "Item" entry falls back to class_1799.field_8037, so this method
        // never returns null.
        return readView.method_71426("Item", class_1799.field_24671).orElse(class_1799.field_8037);
    }

    public static class_1542 createItemEntity(class_3218 world, class_243 position, class_1799 stack) {
        if (world == null || position == null || stack == null || stack.method_7960()) {
            return null;
        }
        // The entity is built from stack.method_7972() rather than the stack itself, and null is
        // returned if method_8649 rejects it.
        class_1542 itemEntity = new class_1542(world, position.field_1352, position.field_1351, position.field_1350, stack.method_7972());
        return world.method_8649(itemEntity) ? itemEntity : null;
    }

    public static byte[] serializeInventory(MinecraftServer server, class_1263 inventory) {
        if (server == null || inventory == null) {
            return null;
        }
        class_2487 root = new class_2487();
        // Size is stored so empty slots, which get no key, can be rebuilt on read; a 27-slot
        // container holding stacks in slots 0 and 5 stores Size 27, slot_0 and slot_5.
        root.method_10569("Size", inventory.method_5439());

        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (stack == null || stack.method_7960()) {
                continue;
            }
            byte[] slotBytes = serializeItemStack(server, stack);
            if (slotBytes != null && slotBytes.length > 0) {
                // Each slot value is itself a complete compressed blob, so reading decompresses
                // once for the root and once per slot.
                root.method_10570("slot_" + i, slotBytes);
            }
        }
        return writeCompressed(root);
    }

    /**
     * Only Size is written, so reading it back gives a list of that many fallback stacks; a
     * negative size returns null.
     */
    public static byte[] serializeEmptyInventory(int size) {
        if (size < 0) {
            return null;
        }
        class_2487 root = new class_2487();
        root.method_10569("Size", size);
        return writeCompressed(root);
    }

    public static InventorySnapshot deserializeInventory(MinecraftServer server, byte[] bytes) {
        if (server == null || bytes == null || bytes.length == 0) {
            return null;
        }

        class_2487 root = readCompressed(bytes);
        if (root == null) {
            return null;
        }

        // A missing Size reads as 0 and a negative one is clamped to 0, giving an empty snapshot.
        int size = Math.max(0, root.method_68083("Size", 0));
        List<class_1799> stacks = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // A slot with no stored bytes becomes class_1799.field_8037, keeping list index i
            // aligned with slot i.
            byte[] slotBytes = root.method_10547("slot_" + i).orElse(null);
            class_1799 stack = slotBytes == null
                ? class_1799.field_8037
                : deserializeItemStack(server, slotBytes);
            stacks.add(stack == null ? class_1799.field_8037 : stack);
        }
        return new InventorySnapshot(size, stacks);
    }

    /**
     * An IOException while writing returns null, which every serializer passes on to its caller.
     */
    private static byte[] writeCompressed(class_2487 nbt) {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            class_2507.method_10634(nbt, outputStream);
            return outputStream.toByteArray();
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Bytes that fail to decompress or parse give null, which callers treat as no data.
     */
    private static class_2487 readCompressed(byte[] bytes) {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
            return class_2507.method_10629(inputStream, class_2505.method_53898());
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * stacks always has exactly size entries, one per slot in order.
     */
    public record InventorySnapshot(int size, List<class_1799> stacks) {
    }
}
