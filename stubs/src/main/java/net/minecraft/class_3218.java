// Stand-in for Minecraft's ServerWorld (intermediary net.minecraft.class_3218): a server dimension holding its
// entities by UUID. Chunks within the view distance of the spawn or of a player in it count as loaded.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class class_3218 extends class_1937 {
    private static final int VIEW_DISTANCE = 10;

    private final MinecraftServer server;
    private final Map<UUID, class_1297> entities = new LinkedHashMap<>();

    public class_3218(MinecraftServer server, class_5321<class_1937> registryKey) {
        super(registryKey, false);
        this.server = server;
    }

    public MinecraftServer method_8503() {
        return server;
    }

    @Override
    public class_5455 method_30349() {
        return server.method_30611();
    }

    /** spawnEntity: adds the entity to this world; false when it is removed or its UUID is already here. */
    public boolean method_8649(class_1297 entity) {
        if (entity.method_31481() || entities.containsKey(entity.method_5667())) return false;
        entity.method_51502(this);
        entities.put(entity.method_5667(), entity);
        return true;
    }

    void removeEntity(class_1297 entity) {
        entities.remove(entity.method_5667(), entity);
    }

    public class_1297 method_14190(UUID uuid) {
        return entities.get(uuid);
    }

    public Iterable<class_1297> method_27909() {
        return List.copyOf(entities.values());
    }

    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : entities.values()) {
            if (entity instanceof class_3222 player) players.add(player);
        }
        return players;
    }

    /** getEntitiesByType: the entities the filter accepts whose position lies in the box and that pass the predicate. */
    public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : List.copyOf(entities.values())) {
            T match = filter.method_31796(entity);
            if (match != null && inBox(entity, box) && predicate.test(match)) found.add(match);
        }
        return found;
    }

    private static boolean inBox(class_1297 entity, class_238 box) {
        double x = entity.method_23317();
        double y = entity.method_23318();
        double z = entity.method_23321();
        return x >= box.field_1323 && x <= box.field_1320 && y >= box.field_1322 && y <= box.field_1325
                && z >= box.field_1321 && z <= box.field_1324;
    }

    /** isChunkLoaded(x, z). */
    public boolean method_8393(int chunkX, int chunkZ) {
        if (Math.max(Math.abs(chunkX), Math.abs(chunkZ)) <= VIEW_DISTANCE) return true;
        for (class_3222 player : method_18456()) {
            class_1923 at = player.method_31476();
            if (Math.max(Math.abs(at.field_9181 - chunkX), Math.abs(at.field_9180 - chunkZ)) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    /** isChunkLoaded(packed chunk pos): whether entities in that chunk are loaded. */
    public boolean method_37116(long chunkPos) {
        return method_8393((int) chunkPos, (int) (chunkPos >>> 32));
    }
}
