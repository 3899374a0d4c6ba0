// Brigadier stand-in: a long argument with a minimum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record LongArgumentType(long min) implements ArgumentType<Long> {
    public static LongArgumentType longArg(long min) { return new LongArgumentType(min); }
    public static long getLong(CommandContext<?> c, String name) { return c.getArgument(name, Long.class); }

    @Override public Long parse(String s) throws CommandSyntaxException { return number(s, min, Long.MAX_VALUE); }

    static long number(String s, long min, long max) throws CommandSyntaxException {
        // Long.parseLong also takes a leading plus sign, which Brigadier's number reader rejects.
        try { long v = Long.parseLong(s); if (v >= min && v <= max) return v; } catch (NumberFormatException ignored) {}
        throw new CommandSyntaxException("Entero no v\u00e1lido o fuera de rango: " + s);
    }
}
