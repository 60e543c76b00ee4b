// Stand-in for Text Placeholder API's PlaceholderHandler: gives a placeholder's value for a context.
package eu.pb4.placeholders.api;

@FunctionalInterface
public interface PlaceholderHandler {
    PlaceholderResult onPlaceholderRequest(PlaceholderContext context, String argument);
}
