// Stand-in for Brigadier's CommandContext: only the members this project calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

/** A parsed line ready to run: the source, the typed input and the arguments by name. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    /**
     * Holds bare values, where Brigadier keeps ParsedArgument objects with each value's text
     * range.
     */
    private final Map<String, Object> arguments;
    private final Command<S> command;
    private final CommandNode<S> rootNode;
    private final List<CommandContextBuilder.ParsedNode<S>> nodes;
    private final CommandContext<S> child;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command,
                          CommandNode<S> rootNode, List<CommandContextBuilder.ParsedNode<S>> nodes,
                          CommandContext<S> child) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.rootNode = rootNode;
        this.nodes = nodes;
        this.child = child;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getRootNode() { return rootNode; }
    public List<CommandContextBuilder.ParsedNode<S>> getNodes() { return nodes; }
    public CommandContext<S> getChild() { return child; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("No argument named '" + name + "' on this command");
        }
        Object value = arguments.get(name);
        Class<?> wanted = wrap(clazz);
        // A stored null passes this check and is returned. Brigadier's getArgument reads the
        // value's class first, so it would throw instead.
        if (value != null && !wanted.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is a " + value.getClass().getSimpleName()
                    + ", not a " + clazz.getSimpleName());
        }
        return (V) value;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        return c;
    }
}
