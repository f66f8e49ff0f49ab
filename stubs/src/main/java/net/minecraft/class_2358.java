// Stand-in for Minecraft's FireBlock (intermediary class_2358).
package net.minecraft;

public final class class_2358 extends class_2248 {
    class_2358(class_2960 id) {
        super(id);
    }

    /** Fire spreads into pos: the block there turns to fire. */
    private void method_10196(class_1937 world, class_2338 pos, int spreadFactor, class_5819 random, int currentAge) {
        ((class_1936) world).method_8652(pos, class_2259.parse("minecraft:fire"), 3);
    }

    public void spreadInto(class_1937 world, class_2338 pos) {
        method_10196(world, pos, 100, new class_5819(), 0);
    }
}
