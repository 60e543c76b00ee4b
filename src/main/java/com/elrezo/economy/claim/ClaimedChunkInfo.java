package com.elrezo.economy.claim;

import java.util.UUID;

/**
 * A claimed chunk seen through a {@link ClaimProvider}, in a form that is
 * common across every supported claims mod.
 *
 * @param providerId  id of the adapter that reported this chunk
 * @param ownerId     owning player, or {@code null} when there is none
 * @param serverOwned claimed by the server itself - never charged and never
 *                    tracked in the ledger
 */
public record ClaimedChunkInfo(String providerId, UUID ownerId, String dimension,
                               int chunkX, int chunkZ, boolean forceLoaded,
                               boolean serverOwned) {

    /** Stable identity of this chunk claim: provider, dimension and chunk coordinates. */
    public String key() {
        // The provider is part of the key, so the same chunk claimed through two different claims
        // mods is tracked, charged and refunded as two separate claims.
        return providerId + "|" + dimension + "|" + chunkX + "|" + chunkZ;
    }
}
