// Stand-in for Forge's ModConfig (as re-exported by Forge Config API Port): only the config Type is used.
package net.minecraftforge.fml.config;

import java.util.Locale;

public class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        COMMON, CLIENT, SERVER;

        /** The part of the default file name after the mod id, e.g. "common". */
        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
