// Stand-in for Brigadier's CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Parses input split on single spaces, one word per node. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the literal under the root (merging with one of the same name) and returns the registered node. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // When the name repeats, this returns the merged node already under the root; Brigadier
        // returns the freshly built node instead.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    /** Runs the command at the node reached by input (without leading slash) and returns its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        for (String word : input.split(" ", -1)) {
            node = step(node, word, source, arguments);
        }
        if (node.getCommand() == null) {
            throw unknown();
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Completes the text after the last space at the node reached by the words before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String partialInput, S source) {
        int space = partialInput.lastIndexOf(' ');
        String partial = partialInput.substring(space + 1);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        try {
            if (space >= 0) {
                for (String word : partialInput.substring(0, space).split(" ", -1)) {
                    node = step(node, word, source, arguments);
                }
            }
        } catch (CommandSyntaxException e) {
            return CompletableFuture.completedFuture(new Suggestions(List.of()));
        }
        CommandContext<S> context = new CommandContext<>(source, arguments);
        SuggestionsBuilder literals = new SuggestionsBuilder(partial);
        List<Suggestion> provided = new ArrayList<>();
        for (CommandNode<S> child : childrenOf(node)) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode) {
                literals.suggest(child.getName());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                try {
                    SuggestionProvider<S> provider = argument.getCustomSuggestions();
                    provided.addAll(provider.getSuggestions(context, new SuggestionsBuilder(partial)).join().getList());
                } catch (CommandSyntaxException e) {
                    // A failing provider adds nothing.
                }
            }
        }
        // Literal matches come first in child order, then provider results, unsorted and with
        // duplicates kept; Brigadier merges all suggestions into one sorted list without
        // duplicates.
        List<Suggestion> result = new ArrayList<>(literals.build().getList());
        result.addAll(provided);
        return CompletableFuture.completedFuture(new Suggestions(result));
    }

    /** Matches one word among the children of node (or of its redirect target); literals win over arguments. */
    private CommandNode<S> step(CommandNode<S> node, String word, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (word.isEmpty()) {
            throw unknown();
        }
        for (CommandNode<S> child : childrenOf(node)) {
            // A matching literal the source cannot use lets the arguments be tried here; Brigadier
            // tries no arguments once a literal matches the word.
            if (child instanceof LiteralCommandNode && child.getName().equals(word) && child.canUse(source)) {
                return child;
            }
        }
        CommandSyntaxException error = null;
        for (CommandNode<S> child : childrenOf(node)) {
            if (child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
                try {
                    arguments.put(child.getName(), argument.getType().parse(word));
                    return child;
                } catch (CommandSyntaxException e) {
                    if (error == null) {
                        error = e;
                    }
                }
            }
        }
        throw error != null ? error : unknown();
    }

    private Iterable<CommandNode<S>> childrenOf(CommandNode<S> node) {
        return (node.getRedirect() != null ? node.getRedirect() : node).getChildren();
    }

    private static CommandSyntaxException unknown() {
        return new CommandSyntaxException("Unknown or incomplete command");
    }
}
