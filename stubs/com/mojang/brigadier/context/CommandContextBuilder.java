// Stand-in for Brigadier's CommandContextBuilder: only the members this project calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The context while a line is parsed: source, nodes passed, arguments read, command reached. */
public class CommandContextBuilder<S> {
    /** One node passed while parsing, with the part of the line it read. */
    public record ParsedNode<S>(CommandNode<S> node, int start, int end) {}

    private final CommandDispatcher<S> dispatcher;
    private final S source;
    private final CommandNode<S> rootNode;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<ParsedNode<S>> nodes = new ArrayList<>();
    private final int rangeStart;
    private int rangeEnd;
    private Command<S> command;
    private CommandContextBuilder<S> child;

    public CommandContextBuilder(CommandDispatcher<S> dispatcher, S source, CommandNode<S> rootNode, int start) {
        this.dispatcher = dispatcher;
        this.source = source;
        this.rootNode = rootNode;
        this.rangeStart = start;
        this.rangeEnd = start;
    }

    public S getSource() { return source; }
    public CommandNode<S> getRootNode() { return rootNode; }
    public CommandDispatcher<S> getDispatcher() { return dispatcher; }
    public Map<String, Object> getArguments() { return arguments; }
    public List<ParsedNode<S>> getNodes() { return nodes; }
    public Command<S> getCommand() { return command; }
    public CommandContextBuilder<S> getChild() { return child; }
    public int getRangeStart() { return rangeStart; }
    public int getRangeEnd() { return rangeEnd; }

    public CommandContextBuilder<S> getLastChild() {
        CommandContextBuilder<S> result = this;
        while (result.child != null) result = result.child;
        return result;
    }

    public CommandContextBuilder<S> withArgument(String name, Object value) {
        arguments.put(name, value);
        return this;
    }

    public CommandContextBuilder<S> withNode(CommandNode<S> node, int start, int end) {
        nodes.add(new ParsedNode<>(node, start, end));
        // Only the end can grow here. Brigadier widens both ends with StringRange.encompassing and
        // also takes the node's redirect modifier and fork flag, which this stub lacks.
        rangeEnd = Math.max(rangeEnd, end);
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) {
        this.child = child;
        return this;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(dispatcher, source, rootNode, rangeStart);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.rangeEnd = rangeEnd;
        copy.command = command;
        copy.child = child;
        return copy;
    }

    public CommandContext<S> build(String input) {
        // Arguments and nodes are snapshotted, so later changes to this builder do not show in the
        // context. Brigadier hands over its own collections.
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, rootNode,
                List.copyOf(nodes), child == null ? null : child.build(input));
    }
}
