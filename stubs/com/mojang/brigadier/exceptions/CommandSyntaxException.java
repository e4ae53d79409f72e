// Stand-in for Brigadier's CommandSyntaxException: only the members this project calls.
package com.mojang.brigadier.exceptions;

/** A typed line that cannot be parsed or run: a readable message and where in the line it went wrong. */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message alone, without the position. */
    public String getRawMessage() { return rawMessage; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }

    /** The last few characters before the error, marked, or null without an input. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        StringBuilder b = new StringBuilder();
        if (at > CONTEXT_AMOUNT) b.append("...");
        b.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
        b.append("<--[HERE]");
        return b.toString();
    }
}
