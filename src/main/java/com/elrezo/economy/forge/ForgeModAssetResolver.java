/*
 * Lists loaded Forge mods as id@version strings, maps a resource namespace to a mod whose files
 * hold assets for it, and reads asset bytes from a mod's file. Each mod's root is opened once and
 * cached in a concurrent map. A directory is used as it is, a regular file is mounted as a file
 * system, and anything unreadable becomes the shared UNAVAILABLE entry. Lookups report problems as
 * null or false instead of throwing. release closes the mounted file systems and empties the
 * cache, so the next lookup opens sources again.
 */
package com.elrezo.economy.forge;

import com.elrezo.economy.dashboard.ModAssetResolver;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Forge loaded-mod and asset-file resolver.
 */
public class ForgeModAssetResolver implements ModAssetResolver {
    /**
     * Marker for mods with no readable root; it is cached like any other entry, so a failed open
     * is not retried until release.
     */
    private static final Source UNAVAILABLE = new Source(null, null);
    private final Map<String, Source> sources = new ConcurrentHashMap<>();

    @Override
    public List<String> loadedModDescriptors() {
        List<String> descriptors = new ArrayList<>();
        for (IModInfo mod : ModList.get().getMods()) {
            descriptors.add(mod.getModId() + "@" + mod.getVersion().toString());
        }
        return descriptors;
    }

    @Override
    public String modIdForNamespace(String namespace) {
        // A mod whose id equals the namespace and has assets for it wins first. Otherwise every
        // mod in every mod file is scanned, and the first match in ModList order is returned.
        if (hasAssets(namespace, namespace)) return namespace;
        for (IModFileInfo fileInfo : ModList.get().getModFiles()) {
            for (IModInfo mod : fileInfo.getMods()) {
                if (hasAssets(mod.getModId(), namespace)) return mod.getModId();
            }
        }
        return null;
    }

    @Override
    public byte[] readAsset(String modId, String assetPath) {
        Path root = source(modId).root();
        if (root == null) return null;
        try {
            // within returns null for paths such as ../x that normalize outside the root, which
            // then reads as a missing file.
            Path file = within(root, assetPath);
            return file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void release() {
        for (Source open : sources.values()) {
            // Only mounted archives carry a FileSystem; directory sources have nothing to close.
            if (open.fileSystem() != null) {
                try {
                    open.fileSystem().close();
                } catch (IOException ignored) {
                }
            }
        }
        sources.clear();
    }

    private boolean hasAssets(String modId, String namespace) {
        Path root = source(modId).root();
        if (root == null) return false;
        try {
            Path assets = within(root, "assets/" + namespace);
            if (assets != null && Files.isDirectory(assets)) return true;
            // As a fallback, the children of assets are listed and each name is compared with any
            // '/' removed.
            Path assetsRoot = root.resolve("assets");
            if (!Files.isDirectory(assetsRoot)) return false;
            try (Stream<Path> children = Files.list(assetsRoot)) {
                return children.anyMatch(child -> namespace.equals(child.getFileName().toString().replace("/", "")));
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    private Source source(String modId) {
        // ConcurrentHashMap.computeIfAbsent is atomic, so concurrent callers open a given mod's
        // source at most once per cache lifetime.
        return sources.computeIfAbsent(modId, ForgeModAssetResolver::openSource);
    }

    private static Path within(Path root, String relative) {
        // Example: root /mod with assets/x/../../../etc normalizes to /etc. That path does not
        // start with /mod, so the result is null.
        Path base = root.normalize();
        Path file = base.resolve(relative).normalize();
        return file.startsWith(base) ? file : null;
    }

    private static Source openSource(String modId) {
        try {
            IModFileInfo fileInfo = ModList.get().getModFileById(modId);
            if (fileInfo == null || fileInfo.getFile() == null) return UNAVAILABLE;
            Path filePath = fileInfo.getFile().getFilePath();
            if (filePath == null) return UNAVAILABLE;
            if (Files.isDirectory(filePath)) return new Source(filePath, null);
            if (!Files.isRegularFile(filePath)) return UNAVAILABLE;
            // The ClassLoader cast selects this overload, and null means only installed providers
            // are tried. "/" is the top level of the mounted file.
            FileSystem fileSystem = FileSystems.newFileSystem(filePath, (ClassLoader) null);
            return new Source(fileSystem.getPath("/"), fileSystem);
        } catch (Exception e) {
            return UNAVAILABLE;
        }
    }

    /**
     * fileSystem is non-null only for mounted files, and release closes it. root is null only in
     * UNAVAILABLE.
     */
    private record Source(Path root, FileSystem fileSystem) {
    }
}
