// Stand-in for Minecraft's NbtReadView (intermediary class_11352).
package net.minecraft;

public final class class_11352 implements class_11368 {
    private final class_2487 nbt;

    private class_11352(class_2487 nbt) {
        this.nbt = nbt;
    }

    /**
     * Ignores the reporter and registries, which Minecraft's NbtReadView uses when reading values.
     */
    public static class_11368 method_71417(class_8942 reporter, class_7225.class_7874 registries, class_2487 nbt) {
        return new class_11352(nbt);
    }

    @Override
    public class_2487 compound() {
        return nbt;
    }
}
