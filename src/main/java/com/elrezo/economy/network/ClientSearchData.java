/*
 * Keeps two unrelated query stores in one class. One is a single static string for the client and
 * never holds null. The other is a map from player UUID to query, filled by SearchAuctionPacket on
 * the server.
 */
package com.elrezo.economy.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side storage for auction search query and server-side per-player query cache
 */
public class ClientSearchData {
    private static String clientSearchQuery = "";
    /**
     * Only non-empty queries are kept, so a missing entry and an empty query read the same through
     * getServerSearchQuery.
     */
    private static final Map<UUID, String> serverSearchQueries = new ConcurrentHashMap<>();

    // Client-side methods (for rendering)
    public static void setSearchQuery(String query) {
        clientSearchQuery = query == null ? "" : query;
    }

    public static String getSearchQuery() {
        return clientSearchQuery;
    }

    // Server-side methods (for filtering listings)
    public static void setServerSearchQuery(UUID playerId, String query) {
        // Null and empty both remove the entry; ConcurrentHashMap rejects null values, so a null
        // query is never stored.
        if (query == null || query.isEmpty()) {
            serverSearchQueries.remove(playerId);
        } else {
            serverSearchQueries.put(playerId, query);
        }
    }

    public static String getServerSearchQuery(UUID playerId) {
        return serverSearchQueries.getOrDefault(playerId, "");
    }

    public static void clearServerSearchQuery(UUID playerId) {
        serverSearchQueries.remove(playerId);
    }
}
