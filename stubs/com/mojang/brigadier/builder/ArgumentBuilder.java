// Stand-in for Brigadier's ArgumentBuilder: only the members this project calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Builds a node: its children, requirement, command and redirect. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    /**
     * A plain list, so two then() calls with one name leave two entries in getArguments. Brigadier
     * merges them at once; here they merge only when build() adds them.
     */
    private final List<CommandNode<S>> arguments = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;
    private CommandNode<S> target;

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    public T then(ArgumentBuilder<S, ?> argument) {
        return then(argument.build());
    }

    public T then(CommandNode<S> argument) {
        if (target != null) throw new IllegalStateException("A redirected node cannot have children");
        arguments.add(argument);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T redirect(CommandNode<S> target) {
        if (!arguments.isEmpty()) throw new IllegalStateException("A node with children cannot be redirected");
        this.target = target;
        return getThis();
    }

    public List<CommandNode<S>> getArguments() { return arguments; }
    public Command<S> getCommand() { return command; }
    public Predicate<S> getRequirement() { return requirement; }
    public CommandNode<S> getRedirect() { return target; }

    /** Gives a built node its children. */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        for (CommandNode<S> child : arguments) node.addChild(child);
        return node;
    }
}
