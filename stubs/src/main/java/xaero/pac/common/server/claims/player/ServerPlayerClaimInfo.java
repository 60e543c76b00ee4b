// Stand-in for Open Parties and Claims' server player claim info (xaero.pac.common.server.claims.player.api
// .IServerPlayerClaimInfoAPI): one player's claims, per dimension.
package xaero.pac.common.server.claims.player;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.class_1923;
import net.minecraft.class_2960;
import xaero.pac.common.claims.player.PlayerChunkClaim;
import xaero.pac.common.claims.player.PlayerDimensionClaims;

public final class ServerPlayerClaimInfo {
    private final UUID playerId;
    private final Map<class_2960, PlayerDimensionClaims> dimensions = new LinkedHashMap<>();

    public ServerPlayerClaimInfo(UUID playerId) {
        this.playerId = playerId;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public Stream<Map.Entry<class_2960, PlayerDimensionClaims>> getStream() {
        return Map.copyOf(dimensions).entrySet().stream();
    }

    public PlayerChunkClaim get(class_2960 dimension, class_1923 pos) {
        PlayerDimensionClaims claims = dimensions.get(dimension);
        return claims == null ? null : claims.claims.get(pos);
    }

    public void put(class_2960 dimension, class_1923 pos, PlayerChunkClaim claim) {
        dimensions.computeIfAbsent(dimension, key -> new PlayerDimensionClaims()).claims.put(pos, claim);
    }

    public boolean remove(class_2960 dimension, class_1923 pos) {
        PlayerDimensionClaims claims = dimensions.get(dimension);
        return claims != null && claims.claims.remove(pos) != null;
    }
}
