// Stand-in for Brigadier's CommandSyntaxException.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;

    public CommandSyntaxException(Message message) {
        super(message.getString());
        this.message = message;
    }

    /**
     * Brigadier has no String constructor; its exceptions also carry an exception type, the input
     * and a cursor.
     */
    public CommandSyntaxException(String message) {
        this(() -> message);
    }

    public Message getRawMessage() {
        return message;
    }
}
