package JP.BrileTec.BlockRollback.fabric.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The details column: string keys and values stored as one JSON object. Binary data goes in as
 * Base64 text under keys ending in _b64.
 */
public final class ActionDetails {
    private static final Gson GSON = new Gson();
    private static final Type MAP_TYPE = new TypeToken<Map<String, String>>() { }.getType();

    private ActionDetails() {
    }

    public static String build(Map<String, String> details) {
        // Gson writes a null map as the text "null", which parse reads back as an empty map.
        return GSON.toJson(details, MAP_TYPE);
    }

    /**
     * Null, blank or unreadable text gives an empty map. The result is always a new mutable map.
     */
    public static Map<String, String> parse(String text) {
        Map<String, String> details = new LinkedHashMap<>();
        if (text == null || text.isBlank()) {
            return details;
        }
        try {
            // Gson returns null for the JSON literal null rather than throwing, hence the check
            // below.
            Map<String, String> parsed = GSON.fromJson(text, MAP_TYPE);
            if (parsed != null) {
                details.putAll(parsed);
            }
        } catch (RuntimeException ignored) {
            // Malformed JSON, or JSON that is not an object of strings, counts as no details.
        }
        return details;
    }

    /**
     * A null value is left out, so the key stays absent rather than mapping to null.
     */
    public static void put(Map<String, String> details, String key, String value) {
        if (value != null) {
            details.put(key, value);
        }
    }

    public static void putBase64(Map<String, String> details, String key, String value) {
        if (value != null) {
            // The text is encoded as UTF-8 before Base64, so any character survives the round
            // trip.
            putRawBase64(details, key, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void putRawBase64(Map<String, String> details, String key, byte[] value) {
        if (value != null) {
            // This uses the basic encoder, with padding and no line breaks, which is what the
            // basic decoder in getRawBase64Decoded accepts.
            details.put(key, Base64.getEncoder().encodeToString(value));
        }
    }

    /**
     * Returns null when the key is absent or its value is not valid Base64.
     */
    public static byte[] getRawBase64Decoded(Map<String, String> details, String key) {
        String value = details.get(key);
        if (value == null) {
            return null;
        }
        try {
            // URL-safe characters or line breaks also land in the catch and give null.
            return Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
