// Stand-in for FTB Chunks' FTBChunksAPI (dev.ftb.mods.ftbchunks.api.FTBChunksAPI): the entry point to the claims of the
// running server. Claims are kept in memory per world folder, so a restart of the same world keeps them.
package dev.ftb.mods.ftbchunks.api;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class FTBChunksAPI {
    private static final Map<Path, FTBChunksAPI> BY_WORLD = new HashMap<>();
    private static FTBChunksAPI current;

    private final ClaimedChunkManager manager = new ClaimedChunkManager();

    public static FTBChunksAPI api() {
        return current;
    }

    public ClaimedChunkManager getManager() {
        return manager;
    }

    /** Host side: a server starts with FTB Chunks installed. */
    public static void serverStarting(MinecraftServer server) {
        current = BY_WORLD.computeIfAbsent(server.method_27050(class_5218.field_24188), world -> new FTBChunksAPI());
    }
}
