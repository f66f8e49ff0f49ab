// Stand-in for Minecraft's Fluid (intermediary class_3611).
package net.minecraft;

public class class_3611 {
    final class_2960 id;

    class_3611(class_2960 id) {
        this.id = id;
    }
}
