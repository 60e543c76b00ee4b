package com.elrezo.economy.claim.integration;

import com.elrezo.economy.claim.ClaimProvider;
import com.elrezo.economy.claim.ClaimedChunkInfo;
import com.elrezo.economy.compat.RegistryCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_1923;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

/**
 * Open Parties and Claims adapter (strict reflection; the optional mod need not
 * be on the compile classpath). Claims are enumerated per player info, and each
 * claim's owner is that player info's id.
 *
 * <p>Exemption: the zero UUID ({@link #SERVER_CLAIM_OWNER}) is always exempt,
 * plus any {@code SERVER_CLAIM_UUID}/{@code EXPIRED_CLAIM_UUID} constants OPAC
 * exposes, resolved reflectively.
 */
public final class OpacClaimProvider implements ClaimProvider {

    private final Class<?> serverApiClass;
    // Owners treated as the built-in server claimant are exempt.
    // See resolveExemptOwners() for the UUID sources.
    private final Set<UUID> exemptOwners;

    public static ClaimProvider create() throws Exception {
        return new OpacClaimProvider();
    }

    private OpacClaimProvider() throws Exception {
        this.serverApiClass = Class.forName("xaero.pac.common.server.api.OpenPACServerAPI");
        // Exempt owners are resolved once here; a later change to OPAC constants is not picked up
        // until the provider is rebuilt.
        this.exemptOwners = resolveExemptOwners();
    }

    @Override
    public String id() {
        return "opac";
    }

    @Override
    public List<ClaimedChunkInfo> getAllClaims(MinecraftServer server) {
        try {
            List<ClaimedChunkInfo> all = new ArrayList<>();
            Object claimsManager = claimsManager(server);
            List<?> playerInfos = streamToList(ClaimReflection.call(claimsManager, "getPlayerInfoStream"));
            for (Object playerInfo : playerInfos) {
                Object playerIdObj = ClaimReflection.call(playerInfo, "getPlayerId");
                // The cast throws ClassCastException if getPlayerId returns a non-UUID, which
                // aborts the whole enumeration.
                UUID ownerId =  (UUID) playerIdObj;
                // A missing owner or an exempt server claimant counts as server-owned.
                boolean serverOwned = ownerId == null || exemptOwners.contains(ownerId);
                List<?> playerDims = streamToList(ClaimReflection.call(playerInfo, "getStream"));
                for (Object entry : playerDims) {
                    // entry: dimension id -> per-dimension claims
                    Map.Entry<?, ?> dimEntry = (Map.Entry<?, ?>) entry;
                    // The dimension is compared by its string form; unclaim parses it back with
                    // RegistryCompat.parse.
                    String dimension = String.valueOf(dimEntry.getKey());
                    Object chunksState = dimEntry.getValue();
                    List<?> chunkRegions = streamToList(ClaimReflection.call(chunksState, "getStream"));
                    for (Object chunkRegion : chunkRegions) {
                        // The force-load flag lives on the region's claim state.
                        boolean forceLoaded = Boolean.TRUE.equals(
                                ClaimReflection.call(ClaimReflection.call(chunkRegion, "getClaimState"), "isForceloadable"));
                        List<?> chunkPosInts = streamToList(ClaimReflection.call(chunkRegion, "getStream"));
                        for (Object chunkPos : chunkPosInts) {
                            // field_9181 is used as x and field_9180 as z in the record below.
                            class_1923 pos = (class_1923) chunkPos;
                            all.add(new ClaimedChunkInfo(
                                    id(),
                                    ownerId == null ? new UUID(0L, 0L) : ownerId,
                                    dimension,
                                    pos.field_9181,
                                    pos.field_9180,
                                    forceLoaded,
                                    serverOwned));
                        }
                    }
                }
            }
            return all;
        } catch (Exception exception) {
            // Rethrown rather than returning an empty claim list.
            throw new IllegalStateException("Open Parties and Claims enumeration failed", exception);
        }
    }

    @Override
    public boolean unclaim(MinecraftServer server, ClaimedChunkInfo chunk) {
        // ServerClaimsManager.unclaim(dimension, chunkX, chunkZ) removes one chunk's claim.
        try {
            Object claimsManager = claimsManager(server);
            class_2960 dim = RegistryCompat.parse(chunk.dimension());
            ClaimReflection.call(claimsManager, "unclaim", dim, chunk.chunkX(), chunk.chunkZ());
            // The call's return value doesn't report success, so verify by reading the
            // claim back; if that read fails, the result is unknown and treated as a failure.
            try {
                // A null claim state after the call means the chunk is unclaimed, which is the
                // success condition.
                return claimStateAt(claimsManager, dim, chunk) == null;
            } catch (Exception verifyFailure) {
                System.err.println("[MiguelEconomy] OPAC unclaim could not be verified for "
                        + chunk.key() + "; treating it as failed: " + verifyFailure);
                return false;
            }
        } catch (Exception exception) {
            System.err.println("[MiguelEconomy] OPAC unclaim failed for " + chunk.key() + ": " + exception);
            return false;
        }
    }

    @Override
    public boolean unforceload(MinecraftServer server, ClaimedChunkInfo chunk) {
        // ServerClaimsManager.claim(dimension, playerId, subConfigIndex, chunkX, chunkZ, forceloadable)
        // re-claims a single chunk with the force-load flag turned off.
        try {
            Object claimsManager = claimsManager(server);
            class_2960 dim = RegistryCompat.parse(chunk.dimension());
            // Nothing to do if the chunk is no longer claimed or no longer force-loaded.
            Object currentState = claimStateAt(claimsManager, dim, chunk);
            // An absent or non-force-loadable claim needs no change, so it is reported as success.
            if (currentState == null || !Boolean.TRUE.equals(ClaimReflection.call(currentState, "isForceloadable"))) {
                return true;
            }
            int subConfig = 0;
            try {
                subConfig = ((Number) ClaimReflection.call(currentState, "getSubConfigIndex")).intValue();
            } catch (Exception ignored) {
                // Unreadable — fall back to the default sub-config 0.
            }
            // Keep the owner and the current sub-config, flipping only the force flag.
            ClaimReflection.call(claimsManager, "claim", dim, chunk.ownerId(), subConfig, chunk.chunkX(), chunk.chunkZ(), false);
            // Verify by reading the claim back. An already-gone claim counts as handled.
            Object after = claimStateAt(claimsManager, dim, chunk);
            // Success is defined by the state read afterwards, not by what claim() returns.
            return after == null || !Boolean.TRUE.equals(ClaimReflection.call(after, "isForceloadable"));
        } catch (Exception exception) {
            System.err.println("[MiguelEconomy] OPAC un-forceload failed for " + chunk.key() + ": " + exception);
            return false;
        }
    }

    @Override
    public void attach(MinecraftServer server, ClaimChangeCallback callback) {
        try {
            Object claimsManager = claimsManager(server);
            Object tracker = ClaimReflection.call(claimsManager, "getTracker");
            Class<?> listenerClass = Class.forName(
                    "xaero.pac.common.claims.tracker.api.IClaimsManagerListenerAPI");
            // This uses the listener interface's class loader so the proxy can be defined against
            // OPAC's own class.
            Object listener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class<?>[]{listenerClass},
                    (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            return ClaimReflection.objectMethodResult(proxy, method, args, "MiguelEconomyOpacClaimListener");
                        }
                        callback.onClaimsChanged();
                        return ClaimReflection.defaultReturn(method.getReturnType());
                    });
            ClaimReflection.call(tracker, "register", listener);
        } catch (Throwable reflectionFailure) {
            System.err.println("[MiguelEconomy] Could not register OPAC claim listener (relying on polling): " + reflectionFailure);
        }
    }

    // --- reflection helpers ----------------------------------------------

    private Object claimsManager(MinecraftServer server) throws Exception {
        // OpenPACServerAPI.get(MinecraftServer) — public static entry, reflectively
        // invoked so OPAC need not be a compile-time dependency.
        Object api = ClaimReflection.callStatic(serverApiClass, "get", server);
        return ClaimReflection.call(api, "getServerClaimsManager");
    }

    /**
     * Read a single chunk's current claim ({@code get(dim, x, z)} on the claims
     * manager); {@code null} = unclaimed. Used to verify unclaim/unforceload.
     */
    private Object claimStateAt(Object claimsManager, class_2960 dim, ClaimedChunkInfo chunk) throws Exception {
        return ClaimReflection.call(claimsManager, "get", dim, chunk.chunkX(), chunk.chunkZ());
    }

    private static List<?> streamToList(Object maybeStream) {
        if (maybeStream instanceof Stream<?> stream) {
            // toList consumes the stream, so each call result is read only once.
            return stream.toList();
        }
        // Any non-Stream result, including null, reads as empty, so unexpected return types
        // silently yield no claims.
        return List.of();
    }

    // The zero UUID, always treated as the server claimant.
    private static final UUID SERVER_CLAIM_OWNER = new UUID(0L, 0L);

    /**
     * The set of exempt owners: the zero UUID, plus any
     * {@code SERVER_CLAIM_UUID}/{@code EXPIRED_CLAIM_UUID} fields found on
     * {@code PlayerConfigAPI}/{@code PlayerConfig} in the running OPAC version
     * (read reflectively; missing fields are skipped). Resolved once per provider.
     */
    private static Set<UUID> resolveExemptOwners() {
        Set<UUID> resolved = new HashSet<>();
        // The zero UUID is always exempt, even if none of the OPAC constants resolve.
        resolved.add(SERVER_CLAIM_OWNER);

        for (String holderClassName : new String[]{
                "xaero.pac.common.server.player.config.api.PlayerConfigAPI",
                "xaero.pac.common.server.player.config.PlayerConfig" }) {
            for (String fieldName : new String[]{"SERVER_CLAIM_UUID", "EXPIRED_CLAIM_UUID"}) {
                try {
                    Field field = Class.forName(holderClassName).getField(fieldName);
                    Object value = field.get(null);
                    if (value instanceof UUID uuid) {
                        resolved.add(uuid);
                    }
                } catch (Throwable notPresent) {
                    // Silent on purpose: a field missing from one of the candidate
                    // holder classes is expected.
                }
            }
        }
        return resolved;
    }
}
