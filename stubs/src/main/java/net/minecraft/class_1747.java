// Stand-in for Minecraft's BlockItem (intermediary class_1747): places the block of its own id.
package net.minecraft;

public final class class_1747 extends class_1792 {
    class_1747(class_2960 id) {
        super(id);
    }

    public class_2680 blockState() {
        return new class_2680(class_2248.byId(id), java.util.Map.of());
    }
}
