// Stand-in for Minecraft's NameToIdCache / user cache (intermediary net.minecraft.class_11561): remembers the
// name and UUID of every player who joined, kept in usercache.json in the run directory.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class class_11561 {
    private final Path file;
    private final Map<UUID, class_11560> byId = new LinkedHashMap<>();
    private final Map<String, class_11560> byName = new LinkedHashMap<>();

    public class_11561(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                    JsonObject obj = element.getAsJsonObject();
                    put(new class_11560(UUID.fromString(obj.get("uuid").getAsString()), obj.get("name").getAsString()));
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("Failed to read " + file + ": " + e);
            }
        }
    }

    /** Adds or refreshes an entry and writes the cache file. */
    public void method_14508(class_11560 entry) {
        class_11560 old = byId.get(entry.comp_4422());
        if (old != null) byName.remove(old.comp_4423().toLowerCase(Locale.ROOT));
        put(entry);
        save();
    }

    public Optional<class_11560> method_14515(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    public Optional<class_11560> method_14512(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    private void put(class_11560 entry) {
        byId.put(entry.comp_4422(), entry);
        byName.put(entry.comp_4423().toLowerCase(Locale.ROOT), entry);
    }

    /**
     * Writes only each entry's name and uuid. Minecraft's usercache.json also stores an expiresOn
     * date for every entry, which this stub neither writes nor reads back.
     */
    private void save() {
        JsonArray array = new JsonArray();
        for (class_11560 entry : byId.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("name", entry.comp_4423());
            obj.addProperty("uuid", entry.comp_4422().toString());
            array.add(obj);
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, new Gson().toJson(array));
        } catch (IOException e) {
            System.err.println("Failed to write " + file + ": " + e);
        }
    }
}
