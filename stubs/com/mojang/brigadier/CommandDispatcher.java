// Stand-in for Brigadier's CommandDispatcher: only the members this project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** The command tree: register nodes, parse a typed line against it, run the command reached. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getNodes().isEmpty()) {
                throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
            }
            throw new CommandSyntaxException("Incorrect argument for command", reader.getString(), reader.getCursor());
        }
        // Brigadier applies redirect modifiers, forks to several sources and reports to result
        // consumers along the context chain. This stub does none of that: it runs only the deepest
        // child context's command, once, with the original source.
        CommandContext<S> context = parse.getContext().build(reader.getString());
        while (context.getChild() != null) context = context.getChild();
        if (context.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseNodes(root, command, context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();

        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected a space after this argument, but more text follows");
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> childContext = new CommandContextBuilder<>(this, source, child.getRedirect(), reader.getCursor());
                    ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
                    context.withChild(parse.getContext());
                    potentials.add(new ParseResults<>(context, parse.getReader(), parse.getExceptions()));
                } else {
                    ParseResults<S> parse = parseNodes(child, reader, context);
                    potentials.add(parse);
                }
            } else {
                potentials.add(new ParseResults<>(context, reader, Collections.emptyMap()));
            }
        }

        if (!potentials.isEmpty()) {
            ParseResults<S> best = null;
            for (ParseResults<S> p : potentials) {
                if (best == null || rank(p) < rank(best)) best = p;
            }
            return best;
        }
        StringReader stopped = new StringReader(original);
        stopped.setCursor(cursor);
        return new ParseResults<>(contextSoFar, stopped, errors);
    }

    /** Lower is better: a fully read line first, then one without errors. */
    private static int rank(ParseResults<?> p) {
        return (p.getReader().canRead() ? 2 : 0) + (p.getExceptions().isEmpty() ? 0 : 1);
    }

    /** What could be typed next at the end of the parsed line. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        // Brigadier finds the node under a given cursor and asks each child for suggestions
        // through an offset builder, literals included. This stub takes the end of the line,
        // matches literals itself by lowercase prefix, and collects only the suggestion strings.
        String input = parse.getReader().getString();
        CommandContextBuilder<S> last = parse.getContext().getLastChild();
        CommandNode<S> parent = last.getRootNode();
        int start = last.getRangeStart();
        List<CommandContextBuilder.ParsedNode<S>> nodes = last.getNodes();
        if (!nodes.isEmpty()) {
            CommandContextBuilder.ParsedNode<S> lastNode = nodes.get(nodes.size() - 1);
            if (lastNode.end() < input.length()) {
                parent = lastNode.node().getRedirect() != null ? lastNode.node().getRedirect() : lastNode.node();
                start = lastNode.end() + 1;
            } else {
                parent = nodes.size() > 1 ? nodes.get(nodes.size() - 2).node() : last.getRootNode();
                start = lastNode.start();
            }
        }
        if (start > input.length()) return Suggestions.empty();
        String remaining = input.substring(start).toLowerCase(Locale.ROOT);
        CommandContext<S> context = last.build(input);
        List<String> found = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(last.getSource())) continue;
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(remaining)) found.add(literal.getLiteral());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                try {
                    // Brigadier lets each provider complete asynchronously and turns only a
                    // CommandSyntaxException into no suggestions. This stub blocks on join and
                    // also swallows any RuntimeException.
                    found.addAll(argument.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
                } catch (CommandSyntaxException | RuntimeException ignored) {
                    // a failing provider offers nothing
                }
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(found));
    }
}
