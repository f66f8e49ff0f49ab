// Stand-in for Minecraft's FlowableFluid (intermediary class_3609): water and lava.
package net.minecraft;

public class class_3609 extends class_3611 {
    public static final class_3609 WATER = new class_3609(class_2960.method_60654("water"));
    public static final class_3609 LAVA = new class_3609(class_2960.method_60654("lava"));

    class_3609(class_2960 id) {
        super(id);
    }

    /** The fluid flows into pos: its block state is set there. */
    protected void method_15745(class_1936 world, class_2338 pos, class_2680 state, class_2350 direction, class_3610 fluidState) {
        world.method_8652(pos, fluidState.method_15759(), 3);
    }

    public void flowInto(class_1936 world, class_2338 pos, class_2350 direction) {
        method_15745(world, pos, world.method_8320(pos), direction, new class_3610(this));
    }
}
