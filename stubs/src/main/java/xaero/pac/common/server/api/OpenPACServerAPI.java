// Stand-in for Open Parties and Claims' OpenPACServerAPI (xaero.pac.common.server.api.OpenPACServerAPI): the entry
// point to a server's claims. Claims are kept in memory per world folder, so a restart of the same world keeps them.
package xaero.pac.common.server.api;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;
import xaero.pac.common.server.claims.ServerClaimsManager;

public final class OpenPACServerAPI {
    private static final Map<Path, OpenPACServerAPI> BY_WORLD = new HashMap<>();

    private final ServerClaimsManager claimsManager = new ServerClaimsManager();

    public static OpenPACServerAPI get(MinecraftServer server) {
        return BY_WORLD.computeIfAbsent(server.method_27050(class_5218.field_24188), world -> new OpenPACServerAPI());
    }

    public ServerClaimsManager getServerClaimsManager() {
        return claimsManager;
    }
}
