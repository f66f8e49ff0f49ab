/*
 * Checks DurationParser.parseToSeconds: unit suffixes scale a count to seconds, a bare number
 * counts as minutes, an upper-case unit also works, and null, unknown units or overflow past a
 * long give -1.
 */
package JP.BrileTec.BlockRollback.fabric.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DurationParserTest {

    @Test
    void unitsBareMinutesAndCase() {
        assertEquals(30L, DurationParser.parseToSeconds("30s"));
        // No suffix means minutes: 90 × 60 = 5400.
        assertEquals(5400L, DurationParser.parseToSeconds("90"));
        assertEquals(7200L, DurationParser.parseToSeconds("2h"));
        assertEquals(3600L, DurationParser.parseToSeconds("1H"));
        assertEquals(259_200L, DurationParser.parseToSeconds("3d"));
        assertEquals(1_209_600L, DurationParser.parseToSeconds("2w"));
        // A year is taken as 365 days: 365 × 86,400 = 31,536,000.
        assertEquals(31_536_000L, DurationParser.parseToSeconds("1y"));
    }

    @Test
    void invalidOrOverflowingInputGivesMinusOne() {
        assertEquals(-1L, DurationParser.parseToSeconds(null));
        assertEquals(-1L, DurationParser.parseToSeconds("1x"));
        // Too many digits for a long.
        assertEquals(-1L, DurationParser.parseToSeconds("99999999999999999999"));
        // Fits in a long, but the multiplication to seconds overflows.
        assertEquals(-1L, DurationParser.parseToSeconds(Long.MAX_VALUE / 60 + 1 + "m"));
    }
}
