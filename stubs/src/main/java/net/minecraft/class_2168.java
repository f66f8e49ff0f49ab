// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): who runs a command,
// where, with which permission level, and where its replies go.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public final class class_2168 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_1297 entity;
    private final String name;
    public final int permissionLevel;
    private final Consumer<class_2561> output;

    public class_2168(MinecraftServer server, class_3218 world, class_1297 entity, String name, int permissionLevel, Consumer<class_2561> output) {
        this.server = server;
        this.world = world;
        this.entity = entity;
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3218 method_9225() {
        return world;
    }

    public class_1297 method_9228() {
        return entity;
    }

    public String method_9214() {
        return name;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored; Minecraft also sends the feedback to other operators when it
        // is true.
        output.accept(feedback.get());
    }

    public void method_9213(class_2561 message) {
        output.accept(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
    }
}
