package com.elrezo.economy.daily;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persists each player's last daily-reward claim day (in the server's local zone) and their
 * current claim streak, kept in a {@link ConcurrentHashMap}.
 *
 * <p>State is small and periodically overwritten, so a single atomic JSON file is used. A corrupt
 * parse is intentionally non-fatal: the store is cleared and the error logged, so the worst case
 * is that a player can claim again on a day they already claimed.
 *
 * <p>On-disk shape:
 * <pre>
 * { "version": 1,
 *   "claims": { "&lt;uuid&gt;": { "last_claim_day": "&lt;yyyy-mm-dd&gt;", "streak": 5 } } }
 * </pre>
 */
public class DailyClaimStore {

    private static final int CURRENT_VERSION = 1;

    /** Days a claim record may sit untouched before it is pruned on load (~13 months). */
    private static final int STALE_AFTER_DAYS = 400;

    /** A player's claim state: the day they last collected and their current consecutive streak. */
    public record ClaimState(LocalDate lastClaimDay, int streak) {}

    private final ConcurrentHashMap<UUID, ClaimState> claims = new ConcurrentHashMap<>();

    private Path claimsFile;

    public void setClaimsFile(Path claimsFile) {
        this.claimsFile = claimsFile;
    }

    /** The player's last claim, or {@code null} if they have never claimed. */
    public ClaimState get(UUID playerId) {
        return claims.get(playerId);
    }

    /** Records a fresh claim ({@link #restore} undoes it if the payout fails). */
    public void put(UUID playerId, LocalDate lastClaimDay, int streak) {
        claims.put(playerId, new ClaimState(lastClaimDay, streak));
    }

    /** Reverts a player to their pre-claim state (or removes them if they had none) after a failed payout. */
    public void restore(UUID playerId, ClaimState previous) {
        if (previous == null) {
            claims.remove(playerId);
        } else {
            claims.put(playerId, previous);
        }
    }

    /** Oldest claim day worth keeping on load; anything older only bloats the file. */
    private static LocalDate staleCutoff() {
        return LocalDate.now().minusDays(STALE_AFTER_DAYS);
    }

    /**
     * Loads the claims file. A file whose contents fail to parse (corrupt JSON, wrong types, etc.)
     * is tolerated: the store is cleared and the error logged. See the class doc for why dailies
     * intentionally do not fail on corruption.
     */
    public void load() throws IOException {
        // Cleared first so a missing file, or a reload after a deleted file, leaves no claims from
        // an earlier load behind.
        claims.clear();
        if (claimsFile == null || !Files.exists(claimsFile)) {
            return;
        }
        try (JsonReader reader = new JsonReader(Files.newBufferedReader(claimsFile))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if ("claims".equals(key)) {
                    readClaims(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (RuntimeException | IOException e) {
            // A failure partway through may have put some rows already, so the map is cleared
            // again rather than keeping a partial load.
            claims.clear();
            System.err.println("[MiguelEconomy] Failed to parse daily claims; ignoring corrupt file: " + e.getMessage());
        }
    }

    /**
     * Reads the per-UUID claim map. Rows with an unparseable UUID, an unreadable day, or one
     * older than {@link #staleCutoff()} are dropped (so the file self-trims).
     */
    private void readClaims(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String uuidText = reader.nextName();
            UUID playerId;
            try {
                // A key that is not a UUID has its whole value skipped, so the reader stays
                // aligned on the next key.
                playerId = UUID.fromString(uuidText);
            } catch (IllegalArgumentException ignored) {
                reader.skipValue();
                continue;
            }

            LocalDate day = null;
            // A row without a "streak" field defaults to 1, the same as a first claim.
            int streak = 1;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "last_claim_day" -> {
                        try {
                            // A bad date only invalidates this row; the loop keeps reading the
                            // remaining fields so endObject still matches.
                            day = LocalDate.parse(reader.nextString());
                        } catch (DateTimeParseException ignored) {
                            day = null;
                        }
                    }
                    // Zero or negative streaks in the file are raised to 1, so a stored streak is
                    // always at least 1.
                    case "streak" -> streak = Math.max(1, reader.nextInt());
                    default -> reader.skipValue();
                }
            }
            reader.endObject();

            // Rows without a readable day are dropped, as are rows older than the cutoff; a day
            // exactly on the cutoff is kept.
            if (day != null && !day.isBefore(staleCutoff())) {
                claims.put(playerId, new ClaimState(day, streak));
            }
        }
        reader.endObject();
    }

    public void save() throws IOException {
        if (claimsFile == null) return;
        // The temp file sits beside the target so the move below stays within one directory and
        // can be atomic.
        Files.createDirectories(claimsFile.getParent());
        Path tempFile = claimsFile.resolveSibling(claimsFile.getFileName() + ".tmp");
        try (JsonWriter writer = new JsonWriter(Files.newBufferedWriter(tempFile))) {
            writer.setIndent("  ");
            writer.beginObject();
            writer.name("version").value(CURRENT_VERSION);
            writer.name("claims").beginObject();
            for (Map.Entry<UUID, ClaimState> entry : claims.entrySet()) {
                ClaimState state = entry.getValue();
                writer.name(entry.getKey().toString()).beginObject();
                writer.name("last_claim_day").value(state.lastClaimDay().toString());
                writer.name("streak").value(state.streak());
                writer.endObject();
            }
            writer.endObject();
            writer.endObject();
        }

        try {
            // Readers see either the old file or the complete new one, never a half-written file.
            Files.move(tempFile, claimsFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // The fallback still replaces the file, but without the atomic guarantee a crash
            // mid-move may leave it incomplete.
            Files.move(tempFile, claimsFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Saves, swallowing and logging any IO failure (for paths that must not throw). */
    public void saveQuietly() {
        try {
            save();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save daily claims: " + e.getMessage());
        }
    }
}
