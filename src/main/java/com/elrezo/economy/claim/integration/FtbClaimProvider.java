/*
 * Adapts FTB Chunks to ClaimProvider purely through ClaimReflection, so the mod's types never
 * appear at compile time. Every operation starts from a fresh
 * api().getManager().getAllClaimedChunks() read. getAllClaims turns each claimed chunk into a
 * ClaimedChunkInfo. unclaim and unforceload find the live chunk again by dimension and x/z, then
 * call methods on its team data. attach registers proxy listeners on the static Architectury Event
 * fields of the claim event class. The only state held is the API class resolved at construction.
 */
package com.elrezo.economy.claim.integration;

import com.elrezo.economy.claim.ClaimProvider;
import com.elrezo.economy.claim.ClaimedChunkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * FTB Chunks adapter. Talks to {@code dev.ftb.mods.ftbchunks.api.FTBChunksAPI}
 * and {@code dev.ftb.mods.ftbteams.api.FTBTeamsAPI} strictly via reflection;
 * construction fails if either class is absent.
 *
 * <p>All Java reflection for FTB Chunks is concentrated here; the rest of the
 * mod receives {@link ClaimedChunkInfo} records and only sees the
 * structured cleanup operations on {@link ClaimProvider}.
 */
public final class FtbClaimProvider implements ClaimProvider {

    /**
     * Used as the owner when none can be read; an owner equal to it also marks the chunk
     * server-owned.
     */
    private static final UUID ZERO_UUID = new UUID(0L, 0L);

    private final Class<?> chunksApiClass;

    /**
     * A ClassNotFoundException from the constructor propagates, so the caller learns that FTB
     * Chunks or FTB Teams is not loaded.
     */
    public static ClaimProvider create() throws Exception {
        return new FtbClaimProvider();
    }

    private FtbClaimProvider() throws Exception {
        // Kept for callStatic("api") in allClaimedChunks.
        this.chunksApiClass = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI");
        // Probe the Teams API so construction fails if it is missing.
        Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI");
    }

    @Override
    public String id() {
        // Stamped as the provider id on every ClaimedChunkInfo built by getAllClaims.
        return "ftbchunks";
    }

    @Override
    public List<ClaimedChunkInfo> getAllClaims(MinecraftServer server) {
        // Failures propagate as IllegalStateException instead of yielding an empty list.
        try {
            List<ClaimedChunkInfo> result = new ArrayList<>();
            for (Object chunk : allClaimedChunks()) {
                Object pos = ClaimReflection.call(chunk, "getPos");
                String dimension = dimensionToString(ClaimReflection.call(pos, "dimension"));
                // Cast to Number rather than Integer, so any boxed numeric return works; a
                // non-number throws ClassCastException, which the generic catch wraps.
                int chunkX = ((Number) ClaimReflection.call(pos, "x")).intValue();
                int chunkZ = ((Number) ClaimReflection.call(pos, "z")).intValue();
                // A null or non-Boolean result counts as not force-loaded.
                boolean forceLoaded = Boolean.TRUE.equals(ClaimReflection.call(chunk, "isForceLoaded"));

                // teamOf and ownerOf turn failures into null, so one unreadable team marks that
                // chunk server-owned instead of aborting the whole enumeration.
                Object team = teamOf(chunk);
                UUID owner = ownerOf(team);
                // A missing team or owner, or the zero UUID, counts as server-owned; the
                // isServerTeam() probe is only consulted when none of those apply.
                boolean serverOwned = team == null || owner == null || ZERO_UUID.equals(owner)
                        || isServerTeam(team);

                // Example: getOwner returns a non-UUID, so owner is null, serverOwned is true and
                // the record carries ZERO_UUID.
                result.add(new ClaimedChunkInfo(id(),
                        owner == null ? ZERO_UUID : owner,
                        dimension, chunkX, chunkZ, forceLoaded, serverOwned));
            }
            return result;
        } catch (NoSuchMethodException noSuchMethodException) {
            // This catch must stay before the general Exception catch, because
            // NoSuchMethodException is a subclass of Exception and would otherwise never reach
            // this branch.
            System.err.println("[MiguelEconomy] FTB Chunks API mismatch during claim enumeration: "
                    + noSuchMethodException.getMessage()
                    + ". This version of FTB Chunks may be incompatible.");
            throw new IllegalStateException("FTB Chunks claim enumeration failed", noSuchMethodException);
        } catch (Exception exception) {
            throw new IllegalStateException("FTB Chunks claim enumeration failed", exception);
        }
    }

    @Override
    public boolean unclaim(MinecraftServer server, ClaimedChunkInfo chunk) {
        try {
            // Full scan of the live claims; null means no claim currently exists at that dimension
            // and x/z.
            Object target = findClaimedChunk(chunk);
            if (target == null) {
                // Chunk no longer tracked — treat as success.
                return true;
            }
            Object teamData = ClaimReflection.call(target, "getTeamData");
            Object chunkPos = ClaimReflection.call(target, "getPos");
            // The position object passed is the live chunk's own, not one rebuilt from the record.
            // "unclaim" is resolved by name and three arguments, and the first public match wins.
            Object result = ClaimReflection.call(teamData, "unclaim", server.method_3739(), chunkPos, false);
            // Success depends only on the returned result's isSuccess().
            return isClaimResultSuccess(result);
        } catch (NoSuchMethodException noSuchMethodException) {
            System.err.println("[MiguelEconomy] FTB Chunks API mismatch: 'unclaim' method not found "
                    + "(this version of FTB Chunks may be incompatible). Skipping unclaim for "
                    + chunk.key());
            return false;
        } catch (Exception exception) {
            System.err.println("[MiguelEconomy] FTB Chunks unclaim failed for " + chunk.key() + ": " + exception);
            return false;
        }
    }

    @Override
    public boolean unforceload(MinecraftServer server, ClaimedChunkInfo chunk) {
        try {
            Object target = findClaimedChunk(chunk);
            if (target == null) {
                return true;
            }
            // A chunk that is already not force-loaded counts as done, so no call is made.
            if (!Boolean.TRUE.equals(ClaimReflection.call(target, "isForceLoaded"))) {
                return true;
            }
            Object teamData = ClaimReflection.call(target, "getTeamData");
            Object chunkPos = ClaimReflection.call(target, "getPos");
            // Matched case-insensitively to tolerate either capitalisation of the method name.
            Object result = ClaimReflection.callIgnoreCase(teamData, "unforceload", server.method_3739(), chunkPos, false);
            // Judged the same way as unclaim: a null result or a failed isSuccess() gives false.
            return isClaimResultSuccess(result);
        } catch (NoSuchMethodException noSuchMethodException) {
            System.err.println("[MiguelEconomy] FTB Chunks API mismatch: 'unforceload' method not found "
                    + "(this version of FTB Chunks may be incompatible). Skipping unforceload for "
                    + chunk.key());
            return false;
        } catch (Exception exception) {
            System.err.println("[MiguelEconomy] FTB Chunks un-forceload failed for " + chunk.key() + ": " + exception);
            return false;
        }
    }

    @Override
    public void attach(MinecraftServer server, ClaimChangeCallback callback) {
        // Counts registered events; a zero count after the loop triggers the polling warning.
        int hooked = 0;
        try {
            Class<?> eventClass = Class.forName("dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent");
            // FTB Chunks exposes the events as public static Architectury `Event<...>`
            // fields. Rather than register with each field's exact callback type,
            // register a dynamic-proxy callback for the field's handler interface:
            // every event here just means "claims changed".
            for (Field eventField : eventClass.getFields()) {
                // Only static fields whose declared type is exactly dev.architectury.event.Event
                // are used.
                if (!Modifier.isStatic(eventField.getModifiers())
                        || !eventField.getType().getName().equals("dev.architectury.event.Event")) {
                    continue;
                }
                // Takes the single type argument of Event<T> when it is a plain class, else the
                // event class itself. Example: Event<Consumer<X>> has a parameterized argument, so
                // the fallback is returned, and it is used only if it is an interface.
                Class<?> callbackInterface = eventHandlerType(eventField, eventClass);
                if (callbackInterface == null || !callbackInterface.isInterface()) {
                    continue;
                }
                // Static field, so it is read with a null instance.
                final Object event = eventField.get(null);
                Object handler = Proxy.newProxyInstance(
                        callbackInterface.getClassLoader(),
                        new Class<?>[]{callbackInterface},
                        (proxy, method, args) -> {
                            // hashCode, equals and toString are answered locally and never fire
                            // the callback.
                            if (method.getDeclaringClass() == Object.class) {
                                return ClaimReflection.objectMethodResult(proxy, method, args, "MiguelEconomyFtbClaimListener");
                            }
                            // Any other method, whatever its arguments, means claims changed. It
                            // returns a neutral value, e.g. pass() for an EventResult return type.
                            callback.onClaimsChanged();
                            return ClaimReflection.defaultReturn(method.getReturnType());
                        });
                // register is resolved by name and one argument.
                ClaimReflection.call(event, "register", handler);
                hooked++;
            }
        } catch (ClassNotFoundException notFound) {
            // FTB Chunks present but its claim event class is gone: fall back to polling and say so.
            System.err.println("[MiguelEconomy] FTB Chunks event class not found (" + notFound.getMessage()
                    + "); relying on polling. This may indicate an incompatible FTB Chunks version.");
            return;
        } catch (Throwable reflectionFailure) {
            // Don't fail if reflection breaks; fall back to polling, but log it.
            System.err.println("[MiguelEconomy] Could not register FTB Chunks claim events (relying on polling): " + reflectionFailure);
            // Returning skips the hooked == 0 message. Handlers registered before the failure stay
            // registered.
            return;
        }
        if (hooked == 0) {
            System.err.println("[MiguelEconomy] No FTB Chunks claim events found; relying on polling.");
        }
    }

    // --- reflection helpers ---------------------------------------------

    private Collection<?> allClaimedChunks() throws Exception {
        // Any missing step in the api() → getManager() → getAllClaimedChunks() chain throws
        // NoSuchMethodException to the caller.
        Object api = ClaimReflection.callStatic(chunksApiClass, "api");
        Object manager = ClaimReflection.call(api, "getManager");
        return (Collection<?>) ClaimReflection.call(manager, "getAllClaimedChunks");
    }

    private Object findClaimedChunk(ClaimedChunkInfo target) throws Exception {
        Collection<?> all = allClaimedChunks();
        // Linear scan where the first match on x, z and dimension wins; the owner is not compared.
        for (Object candidate : all) {
            Object pos = ClaimReflection.call(candidate, "getPos");
            if (((Number) ClaimReflection.call(pos, "x")).intValue() == target.chunkX()
                    && ((Number) ClaimReflection.call(pos, "z")).intValue() == target.chunkZ()
                    && dimensionToString(ClaimReflection.call(pos, "dimension")).equals(target.dimension())) {
                return candidate;
            }
        }
        return null;
    }

    private Object teamOf(Object chunk) {
        try {
            Object teamData = ClaimReflection.call(chunk, "getTeamData");
            // A null team data gives a null team without calling getTeam.
            return teamData == null ? null : ClaimReflection.call(teamData, "getTeam");
        } catch (Exception ignored) {
            return null;
        }
    }

    private UUID ownerOf(Object team) {
        if (team == null) {
            return null;
        }
        try {
            Object owner = ClaimReflection.call(team, "getOwner");
            // A non-UUID or null owner yields null.
            return owner instanceof UUID uuid ? uuid : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private boolean isServerTeam(Object team) {
        try {
            // Any failure, including a missing method, counts as not a server team.
            return Boolean.TRUE.equals(ClaimReflection.call(team, "isServerTeam"));
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isClaimResultSuccess(Object claimResult) {
        // A null result counts as failure before isSuccess is attempted.
        if (claimResult == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(ClaimReflection.call(claimResult, "isSuccess"));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Class<?> eventHandlerType(Field eventField, Class<?> fallback) {
        Type genericType = eventField.getGenericType();
        if (genericType instanceof ParameterizedType parameterizedType
                && parameterizedType.getActualTypeArguments().length == 1
                && parameterizedType.getActualTypeArguments()[0] instanceof Class<?> callback) {
            return callback;
        }
        return fallback;
    }

    private static String dimensionToString(Object dimension) {
        // A class_5321 is rendered through method_29177().toString() and a class_2960 through its
        // toString. Anything else goes through String.valueOf, so null becomes "null".
        if (dimension instanceof class_5321<?> key) {
            return key.method_29177().toString();
        }
        if (dimension instanceof class_2960 location) {
            return location.toString();
        }
        return String.valueOf(dimension);
    }

}
