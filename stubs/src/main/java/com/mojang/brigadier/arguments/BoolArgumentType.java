// Brigadier stand-in: a true/false argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record BoolArgumentType() implements ArgumentType<Boolean> {
    public static BoolArgumentType bool() { return new BoolArgumentType(); }
    public static boolean getBool(CommandContext<?> c, String name) { return c.getArgument(name, Boolean.class); }

    @Override public Boolean parse(String s) throws CommandSyntaxException {
        if (!s.equals("true") && !s.equals("false")) throw new CommandSyntaxException("Se esperaba true o false: " + s);
        return s.equals("true");
    }
}
