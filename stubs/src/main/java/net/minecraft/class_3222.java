// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222), with its permission level.
package net.minecraft;

public final class class_3222 extends class_1657 {
    public final int permissionLevel;

    public class_3222(class_3218 world, String name, int permissionLevel) {
        super(world, name);
        this.permissionLevel = permissionLevel;
    }

    public class_3218 method_51469() {
        return world;
    }
}
