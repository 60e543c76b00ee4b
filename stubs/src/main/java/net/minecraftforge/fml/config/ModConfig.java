// Stand-in for Forge's ModConfig (as re-exported by Forge Config API Port): only the config Type is used.
package net.minecraftforge.fml.config;

public class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        COMMON
    }
}
