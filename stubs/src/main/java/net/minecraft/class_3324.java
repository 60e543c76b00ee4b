// Stand-in for Minecraft's PlayerManager (intermediary net.minecraft.class_3324): the online players and the
// operator list (ops.json in the run directory).
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.server.MinecraftServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final Path opsFile;
    private final Map<UUID, class_11560> ops = new LinkedHashMap<>();

    public class_3324(MinecraftServer server, Path opsFile) {
        this.server = server;
        this.opsFile = opsFile;
        if (Files.isRegularFile(opsFile)) {
            try {
                for (JsonElement element : JsonParser.parseString(Files.readString(opsFile)).getAsJsonArray()) {
                    JsonObject obj = element.getAsJsonObject();
                    class_11560 entry = new class_11560(UUID.fromString(obj.get("uuid").getAsString()), obj.get("name").getAsString());
                    ops.put(entry.comp_4422(), entry);
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("Failed to read " + opsFile + ": " + e);
            }
        }
    }

    /** onPlayerConnect: the player joins its world, the player list and the user cache. */
    public void method_14570(class_3222 player) {
        // Only these three steps run here; Minecraft also loads the player's saved data, sends the
        // joining packets and broadcasts a join message.
        players.add(player);
        server.method_73550().comp_4407().method_14508(new class_11560(player.method_7334()));
        player.method_51469().method_8649(player);
    }

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(uuid)) return player;
        }
        return null;
    }

    public class_3222 method_14566(String name) {
        for (class_3222 player : players) {
            if (player.method_7334().name().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public void method_14582(class_11560 player) {
        ops.put(player.comp_4422(), player);
        saveOps();
    }

    public boolean method_14569(class_11560 player) {
        return ops.containsKey(player.comp_4422());
    }

    private void saveOps() {
        JsonArray array = new JsonArray();
        for (class_11560 entry : ops.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("uuid", entry.comp_4422().toString());
            obj.addProperty("name", entry.comp_4423());
            // Every entry is saved with level 4 and no bypassesPlayerLimit field, whereas
            // Minecraft takes the level from the server's op permission level and writes that
            // field too.
            obj.addProperty("level", 4);
            array.add(obj);
        }
        try {
            Files.createDirectories(opsFile.toAbsolutePath().getParent());
            Files.writeString(opsFile, new Gson().toJson(array));
        } catch (IOException e) {
            System.err.println("Failed to write " + opsFile + ": " + e);
        }
    }
}
