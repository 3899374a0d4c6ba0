// Brigadier stand-in: an int argument within a range.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record IntegerArgumentType(int min, int max) implements ArgumentType<Integer> {
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }
    public static int getInteger(CommandContext<?> c, String name) { return c.getArgument(name, Integer.class); }

    /**
     * One error for every failure; Brigadier separates low and high.
     */
    @Override public Integer parse(String s) throws CommandSyntaxException { return (int) LongArgumentType.number(s, min, max); }
}
