package com.elrezo.economy.api;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The addons found at start. Each one's config is addons/&lt;id&gt;.toml in the mod's config dir.
 */
public final class AddonRegistry {
    private final Path addonsDir;
    private final List<MiguelEconomyAddon> addons;

    public AddonRegistry(Path addonsDir, List<MiguelEconomyAddon> addons) {
        this.addonsDir = addonsDir;
        this.addons = List.copyOf(addons);
        reloadConfigs();
    }

    public List<MiguelEconomyAddon> getAddons() {
        return addons;
    }

    /** Reads every addon's file again; a broken file is reported and the other addons still load. */
    public void reloadConfigs() {
        for (MiguelEconomyAddon addon : addons) {
            Path file = addonsDir.resolve(addon.id() + ".toml");
            try {
                UnmodifiableConfig config;
                if (Files.exists(file)) {
                    try (Reader reader = Files.newBufferedReader(file)) {
                        config = new TomlParser().parse(reader);
                    }
                } else {
                    config = TomlFormat.newConfig();
                }
                addon.loadConfig(config);
            } catch (IOException | RuntimeException e) {
                System.err.println("[MiguelEconomy] Failed to load the config of addon " + addon.id() + ": " + e.getMessage());
            }
        }
    }
}
