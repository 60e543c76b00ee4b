package com.elrezo.economy.dashboard;

// Shared, swappable access point for the mod-jar asset reader.
public final class ModAssets {
    /**
     * Null until setResolver is called; getResolver can return null.
     */
    private static ModAssetResolver resolver;

    private ModAssets() {
    }

    /**
     * Replaces the resolver with no lock or release of the previous one.
     */
    public static void setResolver(ModAssetResolver newResolver) {
        resolver = newResolver;
    }

    public static ModAssetResolver getResolver() {
        return resolver;
    }
}
