package com.elrezo.economy.claim.integration;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared reflection helpers for the claim-provider adapters.
 *
 * <p>Each provider talks to its mod's claims API through reflection. This
 * class provides:
 * <ul>
 *   <li>{@link #call}/{@link #callStatic} resolve a method by name + arity on
 *       the class's public surface ({@link Class#getMethods()}), cache the
 *       {@link Method}, and invoke it. A private {@link #ABSENT} sentinel
 *       records misses so they don't re-scan.</li>
 *   <li>Resolution failures are NOT logged here; they throw
 *       {@link NoSuchMethodException} and the caller reports them with its
 *       own context.</li>
 *   <li>{@link #objectMethodResult} / {@link #defaultReturn} are small
 *       {@code InvocationHandler} building blocks for the listener proxies.</li>
 * </ul>
 *
 * <p>Callers pass a plain method NAME + args; methods are matched by arity, the
 * first matching public method wins, cached per name/arity.
 *
 * <p>Thread-safe: the cache is a {@link ConcurrentHashMap} and {@link Method}
 * objects are safe to share; {@code setAccessible(true)} is best-effort.
 */
final class ClaimReflection {

    private ClaimReflection() {}

    /** Resolved methods keyed by class, name, arity and case mode; misses map to {@link #ABSENT}. */
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * Sentinel used to mark a confirmed miss in {@link #METHOD_CACHE}, since the map cannot hold null values.
     */
    private static final Method ABSENT;

    static {
        try {
            // getDeclaredMethod needs a real Method to serve as the sentinel; the lookup can only
            // fail if absentMarker is renamed or removed, and then the class cannot load at all.
            ABSENT = ClaimReflection.class.getDeclaredMethod("absentMarker");
        } catch (NoSuchMethodException e) {
            // Wrapping the checked exception is required because a static initializer cannot throw
            // it directly.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Marker target for {@link #ABSENT}; never invoked. */
    private static void absentMarker() {}

    /**
     * Invoke a {@code public static} method (e.g. {@code FTBChunksAPI.api()},
     * {@code OpenPACServerAPI.get(server)}) by class, name, and args. The
     * method object is cached; a resolution miss throws
     * {@link NoSuchMethodException} (not logged here).
     */
    static Object callStatic(Class<?> cls, String name, Object... args) throws Exception {
        // Only arity is checked here, so a wrong argument type surfaces later as an
        // IllegalArgumentException from invoke, not as a miss.
        Method method = lookup(cls, name, args.length, false);
        if (method == null) {
            throw new NoSuchMethodException(cls.getName() + "#" + name + "/" + args.length);
        }
        // A null receiver is only valid for a static method; an instance method matched by name
        // and arity would throw here.
        return method.invoke(null, args);
    }

    /**
     * Invoke an instance method on {@code target} by name and args, reflecting
     * the underlying method via its class's public surface (cached). A
     * resolution miss throws {@link NoSuchMethodException} (not logged here).
     * Overloads on the same name + arity are not disambiguated (first match wins).
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        return invokeByName(target, name, false, args);
    }

    /**
     * Like {@link #call} but matches the method NAME case-INSENSITIVELY (the
     * caller passes an all-lowercase {@code name}), so differing capitalisation
     * of a method name is tolerated. The resolved method is cached separately,
     * keyed by the lowercased name.
     */
    static Object callIgnoreCase(Object target, String lowerCaseName, Object... args) throws Exception {
        return invokeByName(target, lowerCaseName, true, args);
    }

    /**
     * Shared body of {@link #call} / {@link #callIgnoreCase}: resolve, cache,
     * and invoke a method on {@code target} by {@code name} and args.
     */
    private static Object invokeByName(Object target, String name, boolean ignoreCase, Object... args) throws Exception {
        // Resolution uses the runtime class of target, so the same name can resolve to a different
        // Method for each implementing class.
        Method method = lookup(target.getClass(), name, args.length, ignoreCase);
        if (method == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "#" + name + "/" + args.length);
        }
        return method.invoke(target, args);
    }

    /**
     * Resolve (and cache) a {@code public} method by NAME + arity on
     * {@code cls}. The scan runs at most once per (class, name, arity,
     * ignoreCase); a miss is cached too via the {@link #ABSENT} sentinel.
     * Matches the method NAME (case-sensitive normally; case-insensitive when
     * {@code ignoreCase} — see {@link #callIgnoreCase}) and PARAMETER COUNT —
     * not the exact parameter types — so callers may pass boxed values for
     * primitive parameters (e.g. {@code Boolean} for {@code boolean}) and
     * subclass instances for super-typed parameters. Overloads on the same
     * NAME + arity are not disambiguated (first match wins). A failing
     * {@code setAccessible(true)} is ignored; a resulting access problem
     * surfaces when the method is invoked.
     */
    private static Method lookup(Class<?> cls, String name, int parameterCount, boolean ignoreCase) {
        // The "/i" suffix keeps case-insensitive and case-sensitive lookups apart; for example,
        // "Foo#get/2" and "Foo#get/2/i" can cache different methods.
        String key = cls.getName() + "#" + name + "/" + parameterCount + (ignoreCase ? "/i" : "");
        // computeIfAbsent runs the scan at most once per key, and a miss is stored as ABSENT so it
        // is never rescanned.
        Method found = METHOD_CACHE.computeIfAbsent(key, ignored -> {
            for (Method method : cls.getMethods()) {
                // Locale.ROOT keeps lowercasing independent of the server locale; the caller's
                // name must already be all lowercase or nothing will match.
                String candidateName = ignoreCase ? method.getName().toLowerCase(Locale.ROOT)
                                                  : method.getName();
                // The order of getMethods() is unspecified, so among overloads of the same arity
                // the chosen one is not predictable.
                if (candidateName.equals(name) && method.getParameterCount() == parameterCount) {
                    try {
                        method.setAccessible(true); // best-effort
                    } catch (Exception accessFailure) {
                        // Leave as-is; the invoke will surface a real error.
                    }
                    return method;
                }
            }
            return ABSENT; // cache the miss so we don't rescan
        });
        // ABSENT never escapes this class; callers only ever see null for a miss.
        return found == ABSENT ? null : found;
    }

    /**
     * Result for the {@link Object} methods a {@link java.lang.reflect.Proxy}
     * must answer itself: {@code hashCode} → identity hash, {@code equals} →
     * reference equality with the first arg, anything else (e.g.
     * {@code toString}) → {@code label}.
     */
    static Object objectMethodResult(Object proxy, Method method, Object[] args, String label) {
        return switch (method.getName()) {
            case "hashCode" -> System.identityHashCode(proxy);
            // args[0] is safe here because equals always receives exactly one argument.
            case "equals" -> proxy == args[0];
            // Any other Object method, including toString, returns the label string.
            default -> label;
        };
    }

    /**
     * Default return value for a proxied callback method: {@code void} → null,
     * {@code boolean} → false, other primitives → 0, and
     * {@code dev.architectury.event.EventResult} or {@code CompoundEventResult} → its {@code pass()}
     * (null if that cannot be called). Any other reference type → null.
     *
     * <p>{@link Object} methods are handled by {@link #objectMethodResult}.
     */
    static Object defaultReturn(Class<?> returnType) {
        // Reference return types default to null, apart from the EventResult special case below.
        if (!returnType.isPrimitive()) {
            // EventResult and CompoundEventResult are not primitives; call their static pass() so the
            // callback is a no-op.
            if (returnType.getName().equals("dev.architectury.event.EventResult")
                    || returnType.getName().equals("dev.architectury.event.CompoundEventResult")) {
                try {
                    // Returning pass() means the proxy never cancels or alters the event it
                    // observes.
                    return returnType.getMethod("pass").invoke(null);
                } catch (Exception ignored) {
                    return null;
                }
            }
            return null;
        }
        if (returnType == boolean.class) return false;
        if (returnType == void.class) return null;
        if (returnType == float.class) return 0f;
        if (returnType == double.class) return 0d;
        if (returnType == long.class) return 0L;
        // The remaining primitives (int, short, byte, char) fall through to a boxed Integer 0; for
        // short, byte or char this would not match the declared return type.
        return 0;
    }
}
