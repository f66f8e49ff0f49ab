/*
 * Converts a duration string made of digits and an optional unit letter (s, m, h, d, w, y) into
 * seconds, returning -1 for null, malformed or overflowing input. A bare number counts as minutes,
 * so "90" gives 5400 and "2h" gives 7200.
 */
package JP.BrileTec.BlockRollback.fabric.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationParser {
    private static final Pattern PATTERN = Pattern.compile("^(\\d+)([smhdwy]?)$");

    private DurationParser() {
    }

    public static long parseToSeconds(String input) {
        if (input == null) {
            return -1L;
        }
        // Lowercasing with Locale.ROOT lets "2H" match, and the anchored pattern rejects signs,
        // spaces and decimals.
        Matcher matcher = PATTERN.matcher(input.toLowerCase(Locale.ROOT));
        if (!matcher.matches()) {
            return -1L;
        }

        long value;
        try {
            // Digit runs longer than a long can hold, such as twenty nines, throw here and yield
            // -1.
            value = Long.parseLong(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return -1L;
        }
        String unit = matcher.group(2);
        return switch (unit) {
            case "", "m" -> multiplySeconds(value, 60L);
            case "s" -> value;
            case "h" -> multiplySeconds(value, 3600L);
            case "d" -> multiplySeconds(value, 86_400L);
            case "w" -> multiplySeconds(value, 7L * 86_400L);
            case "y" -> multiplySeconds(value, 365L * 86_400L);
            default -> -1L;
        };
    }

    /**
     * multiplyExact turns overflow, for example a huge year count, into -1 instead of a wrapped
     * negative number.
     */
    private static long multiplySeconds(long value, long multiplier) {
        try {
            return Math.multiplyExact(value, multiplier);
        } catch (ArithmeticException ex) {
            return -1L;
        }
    }
}
