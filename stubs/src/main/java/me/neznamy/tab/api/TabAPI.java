// Stand-in for TAB's TabAPI: the entry point giving TAB's placeholder manager.
package me.neznamy.tab.api;

import me.neznamy.tab.api.placeholder.PlaceholderManager;

public final class TabAPI {
    private static final TabAPI INSTANCE = new TabAPI();

    private final PlaceholderManager placeholderManager = new PlaceholderManager();

    private TabAPI() {
    }

    public static TabAPI getInstance() {
        return INSTANCE;
    }

    public PlaceholderManager getPlaceholderManager() {
        return placeholderManager;
    }
}
