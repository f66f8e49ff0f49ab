// Stand-in for Minecraft's NbtWriteView (intermediary class_11362).
package net.minecraft;

public final class class_11362 implements class_11372 {
    private final class_2487 nbt = new class_2487();

    /**
     * Ignores the reporter and registries, which Minecraft's NbtWriteView uses when writing
     * values.
     */
    public static class_11362 method_71459(class_8942 reporter, class_7225.class_7874 registries) {
        return new class_11362();
    }

    public class_2487 method_71475() {
        return nbt;
    }

    @Override
    public class_2487 compound() {
        return nbt;
    }
}
