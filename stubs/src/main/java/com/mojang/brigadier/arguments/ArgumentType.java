// Brigadier stand-in: reads a value from its token (one word, or the rest when greedy).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;
    default boolean greedy() { return false; }
}
