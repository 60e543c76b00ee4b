// Part of the stand-in host: loads the mods on the classpath the way Fabric Loader does (every fabric.mod.json and
// its entrypoints, then each "main" entrypoint runs, then each "client" one).
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

final class ModLoader {
    private ModLoader() {
    }

    /** Fills a fresh FabricLoader with the classpath's mods and the ids the host reports as present, then runs the entrypoints. */
    static void load(Path configDir, Collection<String> presentModIds) throws Exception {
        FabricLoader loader = FabricLoader.reset(configDir);
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> files = classLoader.getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            URL url = files.nextElement();
            JsonObject json;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String id = json.get("id").getAsString();
            String version = json.has("version") ? json.get("version").getAsString() : "0";
            loader.addMod(new ModContainer(new ModMetadata(id, new Version(version)), root(url)));
            JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
            for (String key : entrypoints.keySet()) {
                // An entrypoint is a class name, or an object whose "value" is one.
                for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                    loader.addEntrypoint(key, entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                }
            }
        }
        for (String id : presentModIds) {
            loader.addMod(new ModContainer(new ModMetadata(id, new Version("host")), null));
        }
        List<String> names = new ArrayList<>();
        loader.getAllMods().forEach(mod -> names.add(mod.getMetadata().getId() + "@" + mod.getMetadata().getVersion().getFriendlyString()));
        System.out.println("[Loader] Loading " + names.size() + " mods: " + String.join(", ", names));
        for (ModInitializer main : loader.getEntrypoints("main", ModInitializer.class)) {
            System.out.println("[Loader] main entrypoint " + main.getClass().getName());
            main.onInitialize();
        }
        for (ClientModInitializer client : loader.getEntrypoints("client", ClientModInitializer.class)) {
            System.out.println("[Loader] client entrypoint " + client.getClass().getName());
            client.onInitializeClient();
        }
    }

    /** The folder or jar root that holds the fabric.mod.json, which the mod's files are read from. */
    private static Path root(URL url) throws IOException, URISyntaxException {
        if (url.getProtocol().equals("jar")) {
            Path jar = Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
            return FileSystems.newFileSystem(jar).getPath("/");
        }
        return Path.of(url.toURI()).getParent();
    }
}
