package com.elrezo.economy.fabric;

import com.elrezo.economy.dashboard.ModAssetResolver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Resolves mod assets through Fabric Loader. Namespaces are matched against
 * the mod with the same id first and then against every loaded container.
 */
public class FabricModAssetResolver implements ModAssetResolver {

    /**
     * Each entry is "id@version" using the friendly version string, one per loaded container in
     * loader order.
     */
    @Override
    public List<String> loadedModDescriptors() {
        List<String> descriptors = new ArrayList<>();
        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            descriptors.add(container.getMetadata().getId() + "@"
                    + container.getMetadata().getVersion().getFriendlyString());
        }
        return descriptors;
    }

    @Override
    public String modIdForNamespace(String namespace) {
        // The item id namespace normally equals the mod id; verify that a
        // container with that id actually carries assets for the namespace.
        Optional<ModContainer> direct = FabricLoader.getInstance().getModContainer(namespace);
        // Requiring the assets folder stops a mod whose id matches but ships no assets for the
        // namespace from being reported.
        if (direct.isPresent() && direct.get().findPath("assets/" + namespace).isPresent()) {
            return namespace;
        }
        // Fall back to scanning every container for assets of the namespace.
        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            // The first container in loader order that carries the assets folder wins; later ones
            // are not checked.
            if (container.findPath("assets/" + namespace).isPresent()) {
                return container.getMetadata().getId();
            }
        }
        // Null means no loaded container has assets for this namespace.
        return null;
    }

    @Override
    public byte[] readAsset(String modId, String assetPath) {
        // Any failure, including I/O errors, yields null, so callers see a missing asset and a
        // read error the same way.
        try {
            Optional<ModContainer> container = FabricLoader.getInstance().getModContainer(modId);
            if (container.isEmpty()) {
                return null;
            }
            Optional<Path> path = container.get().findPath(assetPath);
            // Directories and other non-regular paths count as missing rather than being read.
            if (path.isEmpty() || !Files.isRegularFile(path.get())) {
                return null;
            }
            return Files.readAllBytes(path.get());
        } catch (Exception exception) {
            return null;
        }
    }
}
