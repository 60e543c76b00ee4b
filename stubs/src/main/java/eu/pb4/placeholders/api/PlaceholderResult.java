// Stand-in for Text Placeholder API's PlaceholderResult: a placeholder's text, or why it has none.
package eu.pb4.placeholders.api;

import net.minecraft.class_2561;

public final class PlaceholderResult {
    private final class_2561 text;

    private PlaceholderResult(class_2561 text) {
        this.text = text;
    }

    public static PlaceholderResult value(class_2561 text) {
        return new PlaceholderResult(text);
    }

    /** Shown as the reason in brackets. */
    public static PlaceholderResult invalid(String reason) {
        return new PlaceholderResult(class_2561.method_43470("[" + reason + "]"));
    }

    public class_2561 text() {
        return text;
    }
}
