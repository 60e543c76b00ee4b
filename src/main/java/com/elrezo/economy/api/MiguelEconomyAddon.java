package com.elrezo.economy.api;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

/**
 * An addon mod, handed in by the loader through the "migueleconomy" entrypoint. Its settings live
 * in config/migueleconomymax/addons/&lt;id&gt;.toml.
 */
public interface MiguelEconomyAddon {

    String id();

    String name();

    String version();

    /** Gets the addon's config file, read at start and again on /eco reload; empty when there is no file. */
    default void loadConfig(UnmodifiableConfig config) {
    }
}
