package com.elrezo.economy.dashboard;

import java.util.List;

/**
 * Reads assets from loaded mods; ItemIconExtractor turns any exception from it into a null result.
 */
public interface ModAssetResolver {
    // Descriptors of the loaded mods.
    List<String> loadedModDescriptors();

    // The mod id that owns a resource namespace.
    String modIdForNamespace(String namespace);

    // The raw bytes of one file inside the given mod, addressed by its
    // resource name (e.g. "assets/<namespace>/<path>").
    byte[] readAsset(String modId, String resourceName);

    // Frees whatever the resolver holds; does nothing by default.
    default void release() {
    }
}
