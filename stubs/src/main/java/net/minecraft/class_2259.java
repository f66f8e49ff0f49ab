// Stand-in for Minecraft's BlockArgumentParser (intermediary class_2259): writes and parses
// "namespace:path[key=value,...]".
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class class_2259 {
    private static final Pattern STATE = Pattern.compile("([a-z0-9_.:/-]+)(?:\\[([a-z0-9_]+=[a-z0-9_]+(?:,[a-z0-9_]+=[a-z0-9_]+)*)?])?");

    private class_2259() {
    }

    public static String method_9685(class_2680 state) {
        return state.toString();
    }

    /**
     * Ignores registry and allowSnbt and accepts unknown ids and properties; Minecraft checks them
     * against the registry and throws CommandSyntaxException.
     */
    public static class_7211 method_41957(class_7225<class_2248> registry, String text, boolean allowSnbt) {
        Matcher matcher = STATE.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Malformed block state: " + text);
        }
        Map<String, String> properties = new HashMap<>();
        if (matcher.group(2) != null) {
            for (String pair : matcher.group(2).split(",")) {
                String[] parts = pair.split("=");
                properties.put(parts[0], parts[1]);
            }
        }
        return new class_7211(new class_2680(class_2248.byId(class_2960.method_60654(matcher.group(1))), properties));
    }

    public static class_2680 parse(String text) {
        return method_41957(class_7923.field_41175, text, false).comp_622();
    }

    public record class_7211(class_2680 comp_622) {
    }
}
