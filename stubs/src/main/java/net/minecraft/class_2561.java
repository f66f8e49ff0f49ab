// Stand-in for Minecraft's Text (intermediary class_2561).
package net.minecraft;

public interface class_2561 extends com.mojang.brigadier.Message {
    /** literal */
    static class_5250 method_43470(String content) {
        return new class_5250(content);
    }

    /** empty */
    static class_5250 method_43473() {
        return new class_5250("");
    }
}
