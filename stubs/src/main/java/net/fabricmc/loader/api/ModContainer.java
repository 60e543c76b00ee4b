// Stand-in for Fabric Loader's ModContainer: a loaded mod, its metadata and the root its files are read from.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;
    private final Path root;

    /** root is null for a mod that is only reported as present (host options) and ships no files. */
    public ModContainer(ModMetadata metadata, Path root) {
        this.metadata = metadata;
        this.root = root;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public Optional<Path> findPath(String file) {
        if (root == null) {
            return Optional.empty();
        }
        Path path = root.resolve(file.replace('\\', '/'));
        return Files.exists(path) ? Optional.of(path) : Optional.empty();
    }
}
