// Stand-in for Minecraft's ServerWorld (intermediary class_3218): block states by position (unset
// is air), chest and barrel block entities, and entities by UUID. Each tick sand and gravel over
// air fall one block, torches over air pop off, and entities tick.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

public final class class_3218 extends class_1937 {
    final Map<UUID, class_1297> entities = new LinkedHashMap<>();
    private final MinecraftServer server;
    private final class_5321<class_1937> key;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();

    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        this.server = server;
        this.key = key;
    }

    @Override
    public class_5321<class_1937> method_27983() {
        return key;
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2680.AIR);
    }

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    /** Sets the state; a chest or barrel gets a new block entity, any other block loses its own. */
    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2680 old = method_8320(pos);
        if (old.equals(state)) {
            return false;
        }
        if (state.method_26215()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        if (!state.method_26204().hasInventory()) {
            blockEntities.remove(pos);
        } else if (old.method_26204() != state.method_26204()) {
            blockEntities.put(pos, new standin.ContainerBlockEntity(this, pos, 27));
        }
        return true;
    }

    public class_1297 method_66347(UUID uuid) {
        return entities.get(uuid);
    }

    public Iterable<class_1297> method_27909() {
        return new ArrayList<>(entities.values());
    }

    /** Refuses an entity whose UUID is already in this world. */
    public boolean method_30736(class_1297 entity) {
        if (entities.containsKey(entity.uuid)) {
            return false;
        }
        entity.world = this;
        entity.removed = false;
        entities.put(entity.uuid, entity);
        return true;
    }

    public boolean method_8649(class_1297 entity) {
        return method_30736(entity);
    }

    public void removeEntity(class_1297 entity) {
        entity.removed = true;
        if (entities.remove(entity.uuid) != null) {
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        }
    }

    /**
     * In the game, sand and gravel do not just move down: a falling-block entity is spawned. A
     * torch that loses its support also drops as an item, which does not happen here.
     */
    public void tick() {
        List<class_2338> falling = new ArrayList<>();
        List<class_2338> popping = new ArrayList<>();
        blocks.forEach((pos, state) -> {
            String path = state.method_26204().id.getPath();
            if (method_8320(pos.method_10069(0, -1, 0)).method_26215()) {
                if (path.endsWith("sand") || path.endsWith("gravel")) {
                    falling.add(pos);
                } else if (path.endsWith("torch")) {
                    popping.add(pos);
                }
            }
        });
        for (class_2338 pos : falling) {
            method_8652(pos.method_10069(0, -1, 0), method_8320(pos), 3);
            method_8652(pos, class_2680.AIR, 3);
        }
        popping.forEach(pos -> method_8652(pos, class_2680.AIR, 3));
        for (class_1297 entity : method_27909()) {
            entity.tick();
        }
    }
}
