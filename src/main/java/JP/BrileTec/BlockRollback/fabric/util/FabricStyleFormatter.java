package JP.BrileTec.BlockRollback.fabric.util;

import JP.BrileTec.BlockRollback.fabric.BlockRollbackFabricMod;
import JP.BrileTec.BlockRollback.fabric.storage.ActionRecord;
import JP.BrileTec.BlockRollback.fabric.storage.ActionType;

import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Builds the chat lines of inspect and lookup results. Words come from the language file; ids and
 * numbers are shown as they are.
 */
public final class FabricStyleFormatter {
    /**
     * The trailing space separates the header from the text that follows it.
     */
    private static final String HEADER = "----- BlockRollback ----- ";
    /**
     * Inspect takes one line per record and lookup two, so 1 + 2 × 7 lines fit the 19 before the
     * footer.
     */
    private static final int PAGE_SIZE = 7;

    private FabricStyleFormatter() {
    }

    public static int inspectPageSize() {
        return PAGE_SIZE;
    }

    public static int lookupPageSize() {
        return PAGE_SIZE;
    }

    public static class_2561 formatLocationHeader(String worldId, int x, int y, int z) {
        return header(worldId + " " + x + " " + y + " " + z);
    }

    public static class_2561 formatLookupHeader(BlockRollbackFabricMod mod) {
        return header(mod.tr("format.lookup_header"));
    }

    /**
     * For example "3m ago - Steve broke minecraft:stone".
     */
    public static class_2561 formatEntry(BlockRollbackFabricMod mod, ActionRecord record) {
        // The key is built from the enum name, so BLOCK_BREAK reads action.block_break.
        // Locale.ROOT keeps the key the same whatever the server's default locale is.
        String action = mod.tr("action." + record.getActionType().name().toLowerCase(Locale.ROOT));
        String target = target(record);
        return class_2561.method_43473()
                .method_10852(class_2561.method_43470(mod.tr("format.ago", age(record.getTimestamp())) + " - ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(record.getPlayerName()).method_27692(class_124.field_1062))
                .method_10852(class_2561.method_43470(" " + action).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(target.isEmpty() ? "" : " " + target).method_27692(class_124.field_1062));
    }

    /**
     * Clicking the line teleports to the record's block; the world id is quoted, as the command's
     * string argument needs for a full id.
     */
    public static class_2561 formatCoordinates(BlockRollbackFabricMod mod, ActionRecord record) {
        String text = mod.tr("format.coordinates", record.getX(), record.getY(), record.getZ(), record.getWorld());
        return link(text, "/blockrollback tp \"" + record.getWorld() + "\" " + record.getX() + " " + record.getY() + " " + record.getZ())
                .method_27692(class_124.field_1080);
    }

    /**
     * An arrow is only shown where there is a page to go to; clicking it runs that page's command.
     */
    public static class_2561 formatPageFooter(BlockRollbackFabricMod mod, int page, boolean hasPreviousPage, boolean hasNextPage, String previousCommand, String nextCommand) {
        class_5250 footer = class_2561.method_43473();
        // An arrow needs both the flag and a command. A null command hides the arrow even when the
        // page exists.
        if (hasPreviousPage && previousCommand != null) {
            footer.method_10852(link("<<", previousCommand).method_27692(class_124.field_1062)).method_27693(" ");
        }
        footer.method_10852(class_2561.method_43470(mod.tr("format.page", page)).method_27692(class_124.field_1080));
        if (hasNextPage && nextCommand != null) {
            footer.method_27693(" ").method_10852(link(">>", nextCommand).method_27692(class_124.field_1062));
        }
        return footer;
    }

    public static class_2561 formatNoLocationDataMessage(BlockRollbackFabricMod mod) {
        return class_2561.method_43470(mod.tr("format.no_location_data")).method_27692(class_124.field_1080);
    }

    public static class_2561 formatNoResultsMessage(BlockRollbackFabricMod mod) {
        return class_2561.method_43470(mod.tr("format.no_results")).method_27692(class_124.field_1080);
    }

    public static class_2561 blankLine() {
        return class_2561.method_43473();
    }

    private static class_5250 header(String rest) {
        return class_2561.method_43470(HEADER).method_27692(class_124.field_1062)
                .method_10852(class_2561.method_43470(rest).method_27692(class_124.field_1080));
    }

    private static class_5250 link(String text, String command) {
        return class_2561.method_43470(text).method_27694(style -> style.method_10958(new class_2558.class_10609(command)));
    }

    /**
     * Whole units, the largest that fits: 59 seconds give "59s", 7200 give "2h".
     */
    private static String age(long timestamp) {
        // Clamped at 0, so a timestamp ahead of the clock shows "0s" rather than a negative age.
        long seconds = Math.max(0L, System.currentTimeMillis() / 1000L - timestamp);
        // Integer division truncates. For example, 119 seconds show "1m", 3599 show "59m" and
        // 86_400 show "1d".
        if (seconds < 60L) {
            return seconds + "s";
        }
        if (seconds < 3600L) {
            return seconds / 60L + "m";
        }
        if (seconds < 86_400L) {
            return seconds / 3600L + "h";
        }
        return seconds / 86_400L + "d";
    }

    /**
     * Container actions show the item and its net change, entity actions the entity or item id,
     * and block actions the block: the new one, or the old one when air or fire took its place.
     * Interactions store no block and show nothing.
     */
    private static String target(ActionRecord record) {
        ActionType type = record.getActionType();
        if (type == ActionType.CONTAINER_ITEM_PUT || type == ActionType.CONTAINER_ITEM_TAKE) {
            return containerChange(record.getBeforeBlock(), record.getAfterBlock());
        }
        if (type.isEntityRollbackable()) {
            return blockId(record.getBeforeBlock());
        }
        String after = blockId(record.getAfterBlock());
        // Suffix matching also catches ids such as minecraft:cave_air. An empty after side, which
        // means no block was stored, also counts as removed.
        boolean removed = after.isEmpty() || after.endsWith(":air") || after.endsWith("_air") || after.endsWith(":fire") || after.endsWith(":soul_fire");
        // If the before side is null too, the result is empty and formatEntry omits the target.
        return removed ? blockId(record.getBeforeBlock()) : after;
    }

    /**
     * Drops the properties of a block state, so "minecraft:oak_log[axis=y]" shows as
     * "minecraft:oak_log".
     */
    private static String blockId(String state) {
        if (state == null) {
            return "";
        }
        int bracket = state.indexOf('[');
        return bracket < 0 ? state : state.substring(0, bracket);
    }

    /**
     * "minecraft:coal x10" before and "minecraft:coal x4" after give "minecraft:coal (-6)". Text
     * of any other shape is shown as its after side.
     */
    private static String containerChange(String before, String after) {
        try {
            // lastIndexOf is used so that an item id containing " x" still splits at the count.
            int cut = after.lastIndexOf(" x");
            // A null side, a missing " x" or a non-numeric count throws here and falls through to
            // the catch.
            int delta = Integer.parseInt(after.substring(cut + 2)) - Integer.parseInt(before.substring(before.lastIndexOf(" x") + 2));
            // Only a positive delta gets a "+". An unchanged count shows "(0)" and a loss shows
            // "(-6)".
            return after.substring(0, cut) + " (" + (delta > 0 ? "+" : "") + delta + ")";
        } catch (RuntimeException exception) {
            return after == null ? "" : after;
        }
    }
}
