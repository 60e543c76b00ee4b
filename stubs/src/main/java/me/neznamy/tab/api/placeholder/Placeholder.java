// Stand-in for TAB's Placeholder: a registered "%name%" with its per-player value.
package me.neznamy.tab.api.placeholder;

import java.util.function.Function;

import me.neznamy.tab.api.TabPlayer;

public final class Placeholder {
    private final String identifier;
    private final Function<TabPlayer, Object> function;

    Placeholder(String identifier, Function<TabPlayer, Object> function) {
        this.identifier = identifier;
        this.function = function;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** The value for the player, as TAB shows it: a null value shows as the identifier itself. */
    public String request(TabPlayer player) {
        Object value = function.apply(player);
        return value == null ? identifier : String.valueOf(value);
    }
}
