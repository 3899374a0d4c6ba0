// Brigadier stand-in: builds a node and its children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@SuppressWarnings("unchecked")
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> arguments = new ArrayList<>();
    Command<S> command;
    Predicate<S> requirement = s -> true;
    CommandNode<S> target;

    public T then(ArgumentBuilder<S, ?> argument) { arguments.add(argument.build()); return (T) this; }
    public T executes(Command<S> command) { this.command = command; return (T) this; }
    public T requires(Predicate<S> requirement) { this.requirement = requirement; return (T) this; }
    /**
     * There is no check here; Brigadier throws IllegalStateException when a node gets both
     * children and a redirect.
     */
    public T redirect(CommandNode<S> target) { this.target = target; return (T) this; }

    public abstract CommandNode<S> build();

    <N extends CommandNode<S>> N withChildren(N node) {
        arguments.forEach(node::addChild);
        return node;
    }
}
