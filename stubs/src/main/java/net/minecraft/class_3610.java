// Stand-in for Minecraft's FluidState (intermediary class_3610); a null fluid is the empty state.
package net.minecraft;

public final class class_3610 {
    private final class_3609 fluid;

    public class_3610(class_3609 fluid) {
        this.fluid = fluid;
    }

    public class_2680 method_15759() {
        return fluid == null ? class_2680.AIR : class_2259.parse(fluid.id.toString());
    }

    public boolean method_15769() {
        return fluid == null;
    }

    public class_3611 method_15772() {
        return fluid == null ? new class_3611(class_2960.method_60654("empty")) : fluid;
    }
}
