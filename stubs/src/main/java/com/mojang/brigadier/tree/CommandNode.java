// Brigadier stand-in: a tree node (root, literal, or argument when it has a type).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final String name;
    private final ArgumentType<?> type;
    private final SuggestionProvider<S> provider;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final CommandNode<S> redirect;

    public CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> provider, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        this.name = name; this.type = type; this.provider = provider; this.command = command; this.requirement = requirement; this.redirect = redirect;
    }

    public Command<S> getCommand() { return command; }
    public CommandNode<S> getRedirect() { return redirect; }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    /**
     * A second child with the same name replaces the first here; Brigadier merges the two and
     * keeps both sets of children.
     */
    public void addChild(CommandNode<S> node) { children.put(node.name, node); }

    /** The children visible to the source, literals first. */
    public List<CommandNode<S>> getChildren(S source) {
        return children.values().stream().filter(n -> n.requirement.test(source)).sorted(Comparator.comparing(n -> n.type != null)).toList();
    }

    /** Matches the token at start, keeping an argument's value; returns its end, or -1. */
    public int parse(String input, int start, Map<String, Object> arguments) throws CommandSyntaxException {
        int end = input.indexOf(' ', start);
        if (end < 0 || type != null && type.greedy()) end = input.length();
        String token = input.substring(start, end);
        if (type == null) return token.equals(name) ? end : -1;
        if (token.isEmpty()) throw new CommandSyntaxException("Falta " + name);
        arguments.put(name, type.parse(token));
        return end;
    }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> c, SuggestionsBuilder b) throws CommandSyntaxException {
        String typed = b.getRemaining();
        if (type == null && name.regionMatches(true, 0, typed, 0, typed.length())) b.suggest(name);
        // An argument with no provider suggests nothing here; Brigadier falls back to its type, so
        // bool() would offer true and false.
        return provider == null ? b.buildFuture() : provider.getSuggestions(c, b);
    }
}
