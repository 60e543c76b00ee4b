// Stand-in for Minecraft's CommandSource (intermediary net.minecraft.class_2172): suggestion helpers.
package net.minecraft;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface class_2172 {
    /** suggestMatching: suggests the candidates that start with what was typed so far (ignoring case). */
    static CompletableFuture<Suggestions> method_9264(Stream<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        candidates.filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(remaining)).forEach(builder::suggest);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> method_9265(Iterable<String> candidates, SuggestionsBuilder builder) {
        return method_9264(StreamSupport.stream(candidates.spliterator(), false), builder);
    }
}
