// Stand-in for Minecraft's TntEntity (intermediary class_1541): lit TNT and who lit it.
package net.minecraft;

public final class class_1541 extends class_1297 {
    private final class_1309 owner;

    public class_1541(class_1937 world, class_1309 owner) {
        super(class_1299.byId("tnt"), world);
        this.owner = owner;
    }

    public class_1309 method_6970() {
        return owner;
    }
}
