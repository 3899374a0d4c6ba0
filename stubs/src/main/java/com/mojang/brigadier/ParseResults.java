// Brigadier stand-in: how far a line parsed.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;

public class ParseResults<S> {
    final CommandContext<S> context;
    CommandNode<S> node, from; // last matched node; node whose children the last token is tried on
    int start; // where the last token starts
    CommandSyntaxException error;

    ParseResults(String input, S source) { context = new CommandContext<>(source, input, new HashMap<>()); }
}
