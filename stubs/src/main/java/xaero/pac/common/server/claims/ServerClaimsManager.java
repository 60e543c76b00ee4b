// Stand-in for Open Parties and Claims' server claims manager (xaero.pac.common.server.claims.api
// .IServerClaimsManagerAPI): every player's claims per dimension; claim, unclaim and read one chunk, each change told
// to the tracker's listeners.
package xaero.pac.common.server.claims;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.class_1923;
import net.minecraft.class_2960;
import xaero.pac.common.claims.player.PlayerChunkClaim;
import xaero.pac.common.claims.tracker.ClaimsManagerTracker;
import xaero.pac.common.server.claims.player.ServerPlayerClaimInfo;

public final class ServerClaimsManager {
    private final Map<UUID, ServerPlayerClaimInfo> players = new LinkedHashMap<>();
    private final ClaimsManagerTracker tracker = new ClaimsManagerTracker();

    public Stream<ServerPlayerClaimInfo> getPlayerInfoStream() {
        return List.copyOf(players.values()).stream();
    }

    /** The claim on a chunk, or null when unclaimed. */
    public PlayerChunkClaim get(class_2960 dimension, int x, int z) {
        for (ServerPlayerClaimInfo info : players.values()) {
            PlayerChunkClaim claim = info.get(dimension, new class_1923(x, z));
            if (claim != null) {
                return claim;
            }
        }
        return null;
    }

    /** Claims the chunk for the player (replacing any claim on it) with the given sub-config and force-load flag. */
    public PlayerChunkClaim claim(class_2960 dimension, UUID playerId, int subConfigIndex, int x, int z, boolean forceload) {
        class_1923 pos = new class_1923(x, z);
        players.values().forEach(info -> info.remove(dimension, pos));
        PlayerChunkClaim claim = new PlayerChunkClaim(playerId, subConfigIndex, forceload);
        players.computeIfAbsent(playerId, ServerPlayerClaimInfo::new).put(dimension, pos, claim);
        tracker.onChunkChange(dimension, x, z, claim);
        return claim;
    }

    public void unclaim(class_2960 dimension, int x, int z) {
        class_1923 pos = new class_1923(x, z);
        boolean removed = false;
        for (ServerPlayerClaimInfo info : players.values()) {
            removed |= info.remove(dimension, pos);
        }
        if (removed) {
            tracker.onChunkChange(dimension, x, z, null);
        }
    }

    public ClaimsManagerTracker getTracker() {
        return tracker;
    }
}
