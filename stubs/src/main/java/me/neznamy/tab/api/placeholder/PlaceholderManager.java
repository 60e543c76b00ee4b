// Stand-in for TAB's PlaceholderManager: keeps the registered player placeholders and replaces them
// in a text for a player.
package me.neznamy.tab.api.placeholder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import me.neznamy.tab.api.TabPlayer;

public final class PlaceholderManager {
    private final Map<String, Placeholder> placeholders = new LinkedHashMap<>();

    /** The identifier is written with its percent signs; the refresh is -1 or a multiple of 50 ms. Registering it again replaces it. */
    public synchronized Placeholder registerPlayerPlaceholder(String identifier, int refresh, Function<TabPlayer, Object> function) {
        if (!identifier.startsWith("%") || !identifier.endsWith("%") || identifier.length() < 3) {
            throw new IllegalArgumentException("Identifier must start and end with %, was " + identifier);
        }
        if (refresh != -1 && (refresh <= 0 || refresh % 50 != 0)) {
            throw new IllegalArgumentException("Refresh interval must be -1 or divisible by 50, was " + refresh);
        }
        Placeholder placeholder = new Placeholder(identifier, function);
        placeholders.put(identifier, placeholder);
        return placeholder;
    }

    /** Removes the placeholder if it is still the one registered under its identifier. */
    public synchronized void unregisterPlaceholder(Placeholder placeholder) {
        placeholders.remove(placeholder.getIdentifier(), placeholder);
    }

    /** Replaces every registered %identifier% in the text with its value for the player. */
    public String replace(String text, TabPlayer player) {
        Map<String, Placeholder> current;
        synchronized (this) {
            current = Map.copyOf(placeholders);
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf('%', i);
            int end = start < 0 ? -1 : text.indexOf('%', start + 1);
            if (end < 0) {
                break;
            }
            Placeholder placeholder = current.get(text.substring(start, end + 1));
            if (placeholder == null) {
                out.append(text, i, end);
                i = end;
                continue;
            }
            out.append(text, i, start).append(placeholder.request(player));
            i = end + 1;
        }
        return out.append(text.substring(i)).toString();
    }
}
