// Stand-in for Text Placeholder API's Placeholders: the registry of placeholder handlers by id, and the
// parser that replaces %namespace:path% (or %namespace:path argument%) in a text.
package eu.pb4.placeholders.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

public final class Placeholders {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([a-z0-9_.-]+:[a-z0-9_./-]+)(?: ([^%]*))?%");
    private static final Map<class_2960, PlaceholderHandler> HANDLERS = new LinkedHashMap<>();

    private Placeholders() {
    }

    /** Registering an id again replaces its handler. */
    public static synchronized void register(class_2960 identifier, PlaceholderHandler handler) {
        HANDLERS.put(identifier, handler);
    }

    public static synchronized void remove(class_2960 identifier) {
        HANDLERS.remove(identifier);
    }

    public static synchronized Map<class_2960, PlaceholderHandler> getPlaceholders() {
        return Map.copyOf(HANDLERS);
    }

    /** Replaces each registered placeholder with its result's text; unknown ones stay as written. */
    public static class_2561 parseText(class_2561 text, PlaceholderContext context) {
        Matcher matcher = PLACEHOLDER.matcher(text.getString());
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderHandler handler;
            synchronized (Placeholders.class) {
                handler = HANDLERS.get(class_2960.method_60654(matcher.group(1)));
            }
            String replacement = handler == null
                    ? matcher.group()
                    : handler.onPlaceholderRequest(context, matcher.group(2)).text().getString();
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return class_2561.method_43470(out.toString());
    }
}
