// Stand-in for Fabric Loader's FabricLoader: the loaded mods, their entrypoints and the config folder, filled in by the host.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static FabricLoader instance = new FabricLoader(Path.of("config"));

    private final Path configDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<String>> entrypoints = new HashMap<>();
    private final Map<String, Object> instances = new HashMap<>();

    private FabricLoader(Path configDir) {
        this.configDir = configDir;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    /** Host side: a fresh loader (no mods yet) for a new start. */
    public static FabricLoader reset(Path configDir) {
        instance = new FabricLoader(configDir);
        return instance;
    }

    /** Host side: adds a loaded mod. */
    public void addMod(ModContainer mod) {
        mods.put(mod.getMetadata().getId(), mod);
    }

    /** Host side: an entrypoint class declared under the key in a fabric.mod.json. */
    public void addEntrypoint(String key, String className) {
        entrypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(className);
    }

    /** The entrypoints declared under the key, in mod order; each class is created once and shared between keys. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String className : entrypoints.getOrDefault(key, List.of())) {
            Object instance = instances.computeIfAbsent(className, name -> {
                try {
                    return Class.forName(name, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Could not create entrypoint " + name + " for " + key, e);
                }
            });
            result.add(type.cast(instance));
        }
        return result;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
