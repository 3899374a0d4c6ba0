// Brigadier stand-in: registers command trees; parses, runs and completes lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import com.mojang.brigadier.tree.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null, s -> true, null);

    public CommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Matches one token per step against the children (the target's children after a redirect). */
    public ParseResults<S> parse(String input, S source) {
        ParseResults<S> r = new ParseResults<>(input, source);
        r.node = root;
        // After the root, each step skips the space that ends the previous token.
        for (int pos = 0; r.error == null && (r.node == root || pos++ < input.length()); ) {
            r.from = r.node.getRedirect() == null ? r.node : r.node.getRedirect();
            r.start = pos;
            r.error = new CommandSyntaxException(pos < input.length() ? "Comando desconocido: " + input.substring(pos) : "Comando incompleto");
            // Takes the first child that parses, unlike Brigadier, which tries every candidate and
            // keeps the parse that got furthest.
            if (pos < input.length()) for (CommandNode<S> child : r.from.getChildren(source)) try {
                int end = child.parse(input, pos, r.context.arguments());
                if (end >= 0) { r.node = child; r.error = null; pos = end; break; }
            } catch (CommandSyntaxException e) { r.error = e; }
        }
        return r;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        ParseResults<S> r = parse(input, source);
        if (r.error == null && r.node.getCommand() == null) r.error = new CommandSyntaxException("Comando incompleto");
        if (r.error != null) throw r.error;
        return r.node.getCommand().run(r.context);
    }

    /** Completes the last token; nothing when an earlier token failed. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> r) {
        List<Suggestion> all = new ArrayList<>();
        String input = r.context.getInput();
        if (r.error == null || input.indexOf(' ', r.start) < 0) for (CommandNode<S> child : r.from.getChildren(r.context.getSource())) try {
            all.addAll(child.listSuggestions(r.context, new SuggestionsBuilder(input, r.start)).join().getList());
        } catch (CommandSyntaxException ignored) {} // a provider that cannot answer suggests nothing
        return CompletableFuture.completedFuture(new Suggestions(all));
    }
}
