// Brigadier stand-in: a one-word or rest-of-line string argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public record StringArgumentType(boolean greedy) implements ArgumentType<String> {
    public static StringArgumentType word() { return new StringArgumentType(false); }
    public static StringArgumentType greedyString() { return new StringArgumentType(true); }
    public static String getString(CommandContext<?> c, String name) { return c.getArgument(name, String.class); }

    /**
     * Any characters pass, unlike Brigadier's word(): letters, digits, _-.+
     */
    @Override public String parse(String s) { return s; }
}
