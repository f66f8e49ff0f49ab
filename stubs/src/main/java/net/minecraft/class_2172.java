// Stand-in for Minecraft's CommandSource (intermediary class_2172): suggestion helper.
package net.minecraft;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;

public interface class_2172 {
    static CompletableFuture<Suggestions> method_9265(Iterable<String> candidates, SuggestionsBuilder builder) {
        // Suggests every candidate; Minecraft keeps only those matching the typed input.
        candidates.forEach(builder::suggest);
        return builder.buildFuture();
    }
}
