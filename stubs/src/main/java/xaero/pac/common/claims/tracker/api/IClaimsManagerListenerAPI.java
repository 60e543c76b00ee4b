// Stand-in for Open Parties and Claims' IClaimsManagerListenerAPI (xaero.pac.common.claims.tracker.api): told when a
// chunk's claim changes (claim null = unclaimed).
package xaero.pac.common.claims.tracker.api;

import net.minecraft.class_2960;
import xaero.pac.common.claims.player.PlayerChunkClaim;

public interface IClaimsManagerListenerAPI {
    void onChunkChange(class_2960 dimension, int chunkX, int chunkZ, PlayerChunkClaim claim);
}
