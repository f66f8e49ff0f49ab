// Stand-in for Minecraft's Direction (intermediary class_2350).
package net.minecraft;

import java.util.Locale;

public enum class_2350 {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    final int dx;
    final int dy;
    final int dz;

    class_2350(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public String method_15434() {
        return name().toLowerCase(Locale.ROOT);
    }
}
