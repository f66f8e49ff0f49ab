/*
 * Tests the ActionDetails helpers that store a string map as text. build and parse must
 * round-trip, put and the Base64 helpers leave out null values, the Base64 helpers encode UTF-8
 * text and raw bytes, and parse returns an empty map for text it cannot read as an object.
 */
package JP.BrileTec.BlockRollback.fabric.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ActionDetailsTest {

    @Test
    void buildThenParseRoundTripsAndNullValuesAreLeftOut() {
        Map<String, String> details = new LinkedHashMap<>();
        ActionDetails.put(details, "item", "minecraft:stone");
        // Quotes, a backslash and a newline check that build escapes the text so that parse
        // restores it unchanged.
        ActionDetails.put(details, "quote", "a \"b\" \\ c\n");
        ActionDetails.put(details, "missing", null);
        assertFalse(details.containsKey("missing"));

        Map<String, String> parsed = ActionDetails.parse(ActionDetails.build(details));
        // Map equality compares entries, so the LinkedHashMap matches whatever map type parse
        // returns.
        assertEquals(details, parsed);
    }

    @Test
    void base64ValuesRoundTrip() {
        Map<String, String> details = new LinkedHashMap<>();
        String text = "Zédé 名前";
        ActionDetails.putBase64(details, "name_b64", text);
        // putBase64 stores the UTF-8 bytes of the text in standard Base64, checked here with the
        // JDK decoder.
        assertEquals(text, new String(Base64.getDecoder().decode(details.get("name_b64")), StandardCharsets.UTF_8));

        // 0, -1 and -128 test zero and sign handling in the encoding.
        byte[] bytes = {0, 1, -1, 127, -128, 42};
        ActionDetails.putRawBase64(details, "nbt_b64", bytes);
        ActionDetails.putRawBase64(details, "none_b64", null);
        ActionDetails.putBase64(details, "none2_b64", null);
        assertFalse(details.containsKey("none_b64"));
        assertFalse(details.containsKey("none2_b64"));

        Map<String, String> parsed = ActionDetails.parse(ActionDetails.build(details));
        assertArrayEquals(bytes, ActionDetails.getRawBase64Decoded(parsed, "nbt_b64"));
        // Decoding returns bytes, so a text value comes back as its UTF-8 bytes.
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), ActionDetails.getRawBase64Decoded(parsed, "name_b64"));
        assertNull(ActionDetails.getRawBase64Decoded(parsed, "absent"));
        parsed.put("bad_b64", "not base64!");
        // Invalid Base64 yields null, not an exception.
        assertNull(ActionDetails.getRawBase64Decoded(parsed, "bad_b64"));
    }

    @Test
    void unreadableTextParsesToEmptyMap() {
        assertTrue(ActionDetails.parse(null).isEmpty());
        assertTrue(ActionDetails.parse("   ").isEmpty());
        assertTrue(ActionDetails.parse("{not json").isEmpty());
        // An array and the literal null are valid JSON but not objects, so they also give an empty
        // map.
        assertTrue(ActionDetails.parse("[1, 2]").isEmpty());
        assertTrue(ActionDetails.parse("null").isEmpty());
    }
}
