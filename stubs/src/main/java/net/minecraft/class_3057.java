// Stand-in for Minecraft's FillCommand (intermediary class_3057):
// fill x1 y1 z1 x2 y2 z2 <block>. As in the game, a box over 32768 blocks or a fill that changes
// no block fails with the game's message.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

public final class class_3057 {
    private static final String[] COORDINATES = {"x1", "y1", "z1", "x2", "y2", "z2"};

    private class_3057() {
    }

    static void register(CommandDispatcher<class_2168> dispatcher) {
        // The block state is the whole word, as the game's block state argument reads it.
        ArgumentBuilder<class_2168, ?> node = class_2170.method_9244("block", (ArgumentType<String>) word -> word).executes(context -> method_13354(
                context.getSource(),
                new class_3341(get(context, 0), get(context, 1), get(context, 2), get(context, 3), get(context, 4), get(context, 5)),
                new class_2247(class_2259.parse(StringArgumentType.getString(context, "block"))),
                class_3058.REPLACE,
                null,
                false));
        for (int i = COORDINATES.length - 1; i >= 0; i--) {
            node = class_2170.method_9244(COORDINATES[i], IntegerArgumentType.integer()).then(node);
        }
        dispatcher.register(class_2170.method_9247("fill").requires(class_2170.method_71774(2)).then(node));
    }

    private static int get(CommandContext<class_2168> context, int index) {
        return IntegerArgumentType.getInteger(context, COORDINATES[index]);
    }

    /**
     * The mode, filter and strict arguments are ignored, and every position in the box is set,
     * whereas in the game the mode and filter decide which positions change.
     */
    private static int method_13354(class_2168 source, class_3341 range, class_2247 block, class_3058 mode, Predicate<class_2694> filter, boolean strict) throws CommandSyntaxException {
        int volume = range.method_35414() * range.method_14660() * range.method_14663();
        if (volume > 32768) {
            throw new CommandSyntaxException("Too many blocks in the specified area (maximum 32768, specified " + volume + ")");
        }
        int changed = 0;
        for (int x = range.method_35415(); x <= range.method_35418(); x++) {
            for (int y = range.method_35416(); y <= range.method_35419(); y++) {
                for (int z = range.method_35417(); z <= range.method_35420(); z++) {
                    if (source.method_9225().method_8652(new class_2338(x, y, z), block.state(), 2)) {
                        changed++;
                    }
                }
            }
        }
        if (changed == 0) {
            throw new CommandSyntaxException("No blocks were filled");
        }
        int count = changed;
        source.method_9226(() -> class_2561.method_43470("Successfully filled " + count + " block(s)"), true);
        return count;
    }

    public enum class_3058 {
        REPLACE
    }
}
