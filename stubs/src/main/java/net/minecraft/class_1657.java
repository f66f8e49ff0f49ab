// Stand-in for Minecraft's PlayerEntity (intermediary class_1657): a name and a 36-slot inventory
// whose slot 0 is the main hand.
package net.minecraft;

import java.util.UUID;

public class class_1657 extends class_1309 {
    public final standin.ContainerBlockEntity inventory;
    private final String name;

    public class_1657(class_3218 world, String name) {
        super(class_1299.byId("player"), world);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.inventory = new standin.ContainerBlockEntity(null, null, 36);
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    @Override
    public class_1799 method_6047() {
        return inventory.method_5438(0);
    }

    public void method_7353(class_2561 message, boolean overlay) {
        standin.Console.print("[" + name + "] " + standin.ConsoleText.render(message));
    }

    /** A player who dies respawns at once with full health. */
    @Override
    void die() {
        health = method_6063();
    }
}
