// Stand-in for Text Placeholder API's PlaceholderContext: who a placeholder is resolved for.
package eu.pb4.placeholders.api;

import net.minecraft.class_3222;

public final class PlaceholderContext {
    private final class_3222 player;

    private PlaceholderContext(class_3222 player) {
        this.player = player;
    }

    /** A context for the player; null gives a context with no player. */
    public static PlaceholderContext of(class_3222 player) {
        return new PlaceholderContext(player);
    }

    public boolean hasPlayer() {
        return player != null;
    }

    public class_3222 player() {
        return player;
    }
}
