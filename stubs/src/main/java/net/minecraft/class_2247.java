// Stand-in for Minecraft's BlockStateArgument (intermediary class_2247): the block a fill places.
package net.minecraft;

public record class_2247(class_2680 state) {
}
