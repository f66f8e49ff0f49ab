// Stand-in for Minecraft's CachedBlockPosition (intermediary class_2694): a position in a world.
package net.minecraft;

public record class_2694(class_3218 world, class_2338 pos) {
}
