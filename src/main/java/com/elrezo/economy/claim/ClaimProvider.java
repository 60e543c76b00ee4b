package com.elrezo.economy.claim;

import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * A source of claimed chunks that can also unclaim them or remove their force-load.
 */
public interface ClaimProvider {
    /** Identifier of this provider. */
    String id();

    /** All chunks currently claimed through this provider. */
    List<ClaimedChunkInfo> getAllClaims(MinecraftServer server);

    /** Unclaims the chunk. */
    boolean unclaim(MinecraftServer server, ClaimedChunkInfo chunk);

    /** Removes force-load from the chunk. */
    boolean unforceload(MinecraftServer server, ClaimedChunkInfo chunk);

    /**
     * Lets the provider report claim changes through the callback; does nothing by default.
     */
    default void attach(MinecraftServer server, ClaimChangeCallback callback) {
    }

    /** Notified when a provider's claims have changed. */
    @FunctionalInterface
    interface ClaimChangeCallback {
        /**
         * Takes no arguments, so a listener has to re-read the provider's claims to find out what
         * changed.
         */
        void onClaimsChanged();
    }
}
