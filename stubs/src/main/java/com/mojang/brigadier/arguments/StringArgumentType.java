// Stand-in for Brigadier's StringArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** word() and string(); a quoted string() ends at its word, as the dispatcher splits input on spaces. */
public class StringArgumentType implements ArgumentType<String> {
    /**
     * Brigadier's greedyString(), which takes the rest of the input, has no counterpart here.
     */
    private final boolean quotable;

    private StringArgumentType(boolean quotable) {
        this.quotable = quotable;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String word) throws CommandSyntaxException {
        char quote = word.charAt(0);
        if (quotable && (quote == '"' || quote == '\'')) {
            StringBuilder text = new StringBuilder();
            for (int i = 1; i < word.length(); i++) {
                char c = word.charAt(i);
                if (c == '\\' && i + 1 < word.length()) {
                    char escaped = word.charAt(++i);
                    if (escaped != quote && escaped != '\\') {
                        throw new CommandSyntaxException("Invalid escape sequence '" + escaped + "' in quoted string");
                    }
                    text.append(escaped);
                } else if (c == quote) {
                    if (i + 1 < word.length()) {
                        throw trailingData();
                    }
                    return text.toString();
                } else {
                    text.append(c);
                }
            }
            throw new CommandSyntaxException("Unclosed quoted string");
        }
        for (char c : word.toCharArray()) {
            boolean allowed = c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                    || c == '_' || c == '-' || c == '.' || c == '+';
            if (!allowed) {
                throw trailingData();
            }
        }
        return word;
    }

    private static CommandSyntaxException trailingData() {
        return new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
    }
}
