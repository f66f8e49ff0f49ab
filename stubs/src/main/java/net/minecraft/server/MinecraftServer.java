// Stand-in for Minecraft's MinecraftServer: the three worlds, the registries, the player manager
// and the command manager.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_7924;

public class MinecraftServer {
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324();
    private final class_5455 registryManager = new class_5455();
    private class_2170 commandManager;

    public MinecraftServer() {
        for (String name : new String[] {"overworld", "the_nether", "the_end"}) {
            class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, class_2960.method_60655("minecraft", name));
            worlds.put(key, new class_3218(this, key));
        }
    }

    /** Builds the dispatcher: the game's commands, then those registered through Fabric API. */
    public void createCommandManager() {
        commandManager = new class_2170();
    }

    public class_2170 getCommandManager() {
        return commandManager;
    }

    public Iterable<class_3218> method_3738() {
        return worlds.values();
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public class_3218 method_30002() {
        return worlds.values().iterator().next();
    }

    public class_5455 method_30611() {
        return registryManager;
    }

    public void tick() {
        // Only the worlds tick here, while the game's tick also handles players, connections and
        // autosaves.
        worlds.values().forEach(class_3218::tick);
    }
}
