// Stand-in for Minecraft's ActionResult (intermediary class_1269).
package net.minecraft;

public final class class_1269 {
    public static final class_1269 field_5811 = new class_1269();
    public static final class_1269 field_5814 = new class_1269();

    private class_1269() {
    }
}
