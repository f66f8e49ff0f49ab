// Stand-in for Minecraft's KillCommand (intermediary class_3075): kill <target>, where a target is
// a UUID, an entity's custom name, a player's name, or @e for all.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public final class class_3075 {
    private class_3075() {
    }

    static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("kill").requires(class_2170.method_71774(2))
                // The target is the whole word, as the game's entity argument reads @e, names and UUIDs.
                .then(class_2170.method_9244("target", (ArgumentType<String>) word -> word).executes(context -> {
                    List<class_1297> targets = find(context.getSource().method_9211(), StringArgumentType.getString(context, "target"));
                    // Here the error is sent and 0 is returned, while in the game the entity
                    // argument itself throws a "No entity was found" command exception.
                    if (targets.isEmpty()) {
                        context.getSource().method_9213(class_2561.method_43470("No entity was found"));
                        return 0;
                    }
                    return method_13430(context.getSource(), targets);
                })));
    }

    public static List<class_1297> find(MinecraftServer server, String target) {
        List<class_1297> found = new ArrayList<>();
        for (class_3218 world : server.method_3738()) {
            for (class_1297 entity : world.method_27909()) {
                if (target.equals("@e") || entity.method_5845().equals(target) || entity.method_5477().getString().equals(target)) {
                    found.add(entity);
                }
            }
        }
        return found;
    }

    private static int method_13430(class_2168 source, Collection<? extends class_1297> targets) {
        for (class_1297 target : targets) {
            if (target instanceof class_1309 living) {
                living.damage(new class_1282("genericKill", null, null), Float.MAX_VALUE);
            } else {
                target.world.removeEntity(target);
            }
        }
        // This always reports a count, while the game names the single target when only one entity
        // is killed.
        source.method_9226(() -> class_2561.method_43470("Killed " + targets.size() + " entities"), true);
        return targets.size();
    }
}
