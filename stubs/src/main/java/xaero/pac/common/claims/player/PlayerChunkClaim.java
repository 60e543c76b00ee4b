// Stand-in for Open Parties and Claims' chunk claim state (xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI):
// who claimed a chunk, under which sub-config, and whether it is force-loaded.
package xaero.pac.common.claims.player;

import java.util.UUID;

public record PlayerChunkClaim(UUID playerId, int subConfigIndex, boolean forceloadable) {
    public int getSubConfigIndex() {
        return subConfigIndex;
    }

    public boolean isForceloadable() {
        return forceloadable;
    }
}
