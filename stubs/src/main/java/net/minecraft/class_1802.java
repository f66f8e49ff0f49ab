// Stand-in for Minecraft's Items (intermediary class_1802): the buckets.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8550 = class_1792.byId("bucket");
    public static final class_1792 field_8705 = class_1792.byId("water_bucket");
    public static final class_1792 field_8187 = class_1792.byId("lava_bucket");
    public static final class_1792 field_27876 = class_1792.byId("powder_snow_bucket");

    private class_1802() {
    }
}
