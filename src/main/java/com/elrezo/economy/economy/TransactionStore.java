/*
 * Reads the economy's transaction history from newline-delimited JSON log files in one directory
 * and serves it as per-player, type-filtered, paged results. Player queries run
 * loadMatchingTransactions, then listLogFilesNewestFirst, then parseLine. They walk at most 30
 * files in descending file-name order and read each file from its last line up, so results come
 * out in reverse log order. parseLine hands lines that carry "player_uuid" to
 * TransactionRecord.fromJsonObject and rebuilds older-format lines through the parseLegacy
 * methods. Until setTransactionsDir points at an existing directory, queries and listings find
 * nothing.
 */
package com.elrezo.economy.economy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

public class TransactionStore {

    public static final int DEFAULT_PAGE_SIZE = 8;
    private static final int MAX_LOG_FILES_TO_SCAN = 30;

    private Path transactionsDir;

    public void setTransactionsDir(Path transactionsDir) {
        this.transactionsDir = transactionsDir;
    }

    /**
     * One page of results; page is the clamped 1-based page actually served, and totalRecords
     * counts every match across all scanned files, not just this page.
     */
    public record TransactionPage(List<TransactionRecord> records, int page, int totalPages, int totalRecords) {
    }

    /**
     * Pages are 1-based and page and pageSize below 1 are clamped to 1. Example: 17 matches with
     * size 8 gives totalPages (17+7)/8 = 3, and page 3 spans indexes 16 to 17, so it holds one
     * record.
     */
    public TransactionPage getTransactionsForPlayer(UUID playerId, Set<TransactionType> filter, int page, int pageSize) throws IOException {
        int safePage = Math.max(1, page);
        int safePageSize = Math.max(1, pageSize);
        List<TransactionRecord> matches = loadMatchingTransactions(playerId, filter);

        int totalRecords = matches.size();
        // Ceiling division kept at least 1, so zero matches still report one (empty) page.
        int totalPages = Math.max(1, (totalRecords + safePageSize - 1) / safePageSize);
        // Computed as long so a huge page number cannot overflow int before the range check.
        long fromIndexLong = (long) (safePage - 1) * safePageSize;
        // A page past the end, such as page 4 of 17 records at size 8 (from index 24), returns no
        // records but still echoes the requested page and the real totals.
        if (fromIndexLong >= totalRecords) {
            return new TransactionPage(List.of(), safePage, totalPages, totalRecords);
        }
        int fromIndex = (int) fromIndexLong;
        int toIndex = Math.min(fromIndex + safePageSize, totalRecords);
        // Copied so the returned page does not keep a view into the full match list.
        List<TransactionRecord> pageRecords = List.copyOf(matches.subList(fromIndex, toIndex));
        return new TransactionPage(pageRecords, safePage, totalPages, totalRecords);
    }

    /**
     * Performs the same full scan and parse as a page query, so calling it alongside
     * getTransactionsForPlayer reads the logs twice.
     */
    public int getTotalPages(UUID playerId, Set<TransactionType> filter, int pageSize) throws IOException {
        int safePageSize = Math.max(1, pageSize);
        int total = loadMatchingTransactions(playerId, filter).size();
        return Math.max(1, (total + safePageSize - 1) / safePageSize);
    }

    /**
     * Unlike the player query path, this lists every .jsonl file, ascending by file name, with no
     * 30-file cap.
     */
    public List<Path> listLogFilesOldestFirst() throws IOException {
        if (transactionsDir == null || !Files.isDirectory(transactionsDir)) {
            return List.of();
        }

        try (Stream<Path> stream = Files.list(transactionsDir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".jsonl"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        }
    }

    /**
     * Returns a file's records in file order, with legacy pay lines expanded into two records
     * each.
     */
    public List<TransactionRecord> readAllTransactionsInFile(Path logFile) throws IOException {
        List<TransactionRecord> records = new ArrayList<>();

        try (BufferedReader reader = Files.newBufferedReader(logFile, StandardCharsets.UTF_8)) {
            String line;
            // Blank lines are counted too, matching the i + 1 numbering in
            // loadMatchingTransactions, so both paths give a legacy line the same id.
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.isBlank()) {
                    continue;
                }
                records.addAll(parseLine(logFile, lineNumber, line));
            }
        }

        return records;
    }

    /**
     * Matches are kept by player UUID and type filter. Newest-file-first order plus the reverse
     * line loop make the list run from the end of the newest file backward.
     */
    private List<TransactionRecord> loadMatchingTransactions(UUID playerId, Set<TransactionType> filter) throws IOException {
        if (transactionsDir == null || !Files.isDirectory(transactionsDir)) {
            return List.of();
        }

        List<TransactionRecord> matches = new ArrayList<>();

        // Files.readAllLines decodes UTF-8, the same charset readAllTransactionsInFile uses.
        for (Path logFile : listLogFilesNewestFirst()) {
            List<String> lines = Files.readAllLines(logFile);
            for (int i = lines.size() - 1; i >= 0; i--) {
                String line = lines.get(i);
                if (line == null || line.isBlank()) {
                    continue;
                }

                // i is 0-based, so i + 1 gives the 1-based line number used in legacy ids.
                List<TransactionRecord> records = parseLine(logFile, i + 1, line);
                for (TransactionRecord record : records) {
                    if (!playerId.equals(record.playerUuid())) {
                        continue;
                    }
                    if (!matchesFilter(record, filter)) {
                        continue;
                    }
                    matches.add(record);
                }
            }
        }

        return matches;
    }

    /**
     * Reverse name order followed by limit keeps only the 30 highest-sorting file names, so
     * records in older files are never returned by player queries.
     */
    private List<Path> listLogFilesNewestFirst() throws IOException {
        try (Stream<Path> stream = Files.list(transactionsDir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".jsonl"))
                    .sorted(Comparator.comparing((Path path) -> path.getFileName().toString()).reversed())
                    .limit(MAX_LOG_FILES_TO_SCAN)
                    .toList();
        }
    }

    /**
     * A null or empty filter accepts every type.
     */
    private static boolean matchesFilter(TransactionRecord r, Set<TransactionType> filter) {
        return filter == null || filter.isEmpty() || filter.contains(r.type());
    }

    /**
     * Returns zero, one or two records per line.
     */
    private static List<TransactionRecord> parseLine(Path file, int lineNumber, String line) {
        try {
            JsonObject obj = JsonParser.parseString(line).getAsJsonObject();
            if (obj.has("player_uuid")) {
                return List.of(TransactionRecord.fromJsonObject(obj));
            }

            // Lines without "player_uuid" use the older log format
            return parseLegacyLine(file, lineNumber, obj);
        } catch (Exception ignored) {
            // Any failure while parsing drops just this line, including malformed JSON, a
            // non-object line, or a bad UUID or timestamp thrown from the getters below.
            return List.of();
        }
    }

    /**
     * Legacy lines get an id built from the file and line number, because this path reads none
     * from the line itself. Types with no branch below, such as market events, produce nothing.
     */
    private static List<TransactionRecord> parseLegacyLine(Path file, int lineNumber, JsonObject obj) {
        TransactionType type = TransactionType.fromSerializedName(getString(obj, "type"));
        if (type == null) {
            return List.of();
        }

        String id = legacyId(file, lineNumber);
        Instant timestamp = getInstant(obj, "timestamp");

        return switch (type) {
            case PAY -> parseLegacyPay(obj, id, timestamp);
            case ADMIN_GIVE, ADMIN_TAKE, ADMIN_SET, ADMIN_RESET -> parseLegacyAdmin(obj, id, timestamp, type);
            // The logged penalty amount is negated here so it reads as a debit.
            case DEATH_PENALTY -> parseLegacyPlayer(obj, id, timestamp, type,
                    -getLong(obj, "amount", 0),
                    getLong(obj, "balance_after", 0),
                    null, null, 0, null, metadata("percent", getString(obj, "percent")));
            case SHOP_BUY, SHOP_SELL -> parseLegacyShop(obj, id, timestamp, type);
            // A redeem credits the player with the logged "value" as a positive amount.
            case MONEY_REDEEM -> parseLegacyPlayer(obj, id, timestamp, type,
                    getLong(obj, "value", 0),
                    getLong(obj, "balance_after", 0),
                    null, null, 0, null, Map.of());
            case ORDER_CREATION_TAX -> parseLegacyOrderCreationTax(obj, id, timestamp);
            default -> List.of();
        };
    }

    /**
     * One transfer line becomes two records, one per side, and both carry the base id as
     * reference. Example: amount 50 yields id-out with -50 and the sender's from_balance, and
     * id-in with +50 and the receiver's to_balance. Each side names the other as counterparty.
     */
    private static List<TransactionRecord> parseLegacyPay(JsonObject obj, String id, Instant timestamp) {
        UUID from = getUuid(obj, "from");
        UUID to = getUuid(obj, "to");
        if (from == null || to == null) {
            return List.of();
        }

        long amount = getLong(obj, "amount", 0);
        String fromName = getString(obj, "from_name");
        String toName = getString(obj, "to_name");

        return List.of(
                new TransactionRecord(id + "-out", timestamp, TransactionType.PAY,
                        from, fromName, to, toName,
                        -amount, getLong(obj, "from_balance", 0), null, null, 0, id, Map.of()),
                new TransactionRecord(id + "-in", timestamp, TransactionType.PAY,
                        to, toName, from, fromName,
                        amount, getLong(obj, "to_balance", 0), null, null, 0, id, Map.of())
        );
    }

    /**
     * Only the target is required; a missing admin leaves the counterparty null. Only take is
     * negated, so give, set and reset keep the logged amount as is.
     */
    private static List<TransactionRecord> parseLegacyAdmin(JsonObject obj, String id, Instant timestamp, TransactionType type) {
        UUID admin = getUuid(obj, "admin");
        UUID target = getUuid(obj, "target");
        if (target == null) {
            return List.of();
        }

        long amount = getLong(obj, "amount", 0);
        if (type == TransactionType.ADMIN_TAKE) {
            amount = -amount;
        }

        return List.of(new TransactionRecord(id, timestamp, type,
                target, getString(obj, "target_name"),
                admin, getString(obj, "admin_name"),
                amount, getLong(obj, "balance_after", 0), null, null, 0, null, Map.of()));
    }

    private static List<TransactionRecord> parseLegacyShop(JsonObject obj, String id, Instant timestamp, TransactionType type) {
        long price = getLong(obj, "price", 0);
        // A buy debits the price and a sell credits it, e.g. price 120 gives -120 for SHOP_BUY and
        // 120 for SHOP_SELL.
        long amount = type == TransactionType.SHOP_BUY ? -price : price;
        Map<String, String> metadata = metadata("category", getString(obj, "category"));

        return parseLegacyPlayer(obj, id, timestamp, type, amount,
                getLong(obj, "balance_after", 0),
                getString(obj, "item"),
                getString(obj, "item"),
                getInt(obj, "quantity", 0),
                null,
                metadata);
    }

    /**
     * The tax is negated as a debit, and the logged order_id becomes the reference id.
     */
    private static List<TransactionRecord> parseLegacyOrderCreationTax(JsonObject obj, String id, Instant timestamp) {
        return parseLegacyPlayer(obj, id, timestamp, TransactionType.ORDER_CREATION_TAX,
                -getLong(obj, "amount", 0),
                getLong(obj, "balance_after", 0),
                getString(obj, "item"),
                getString(obj, "item"),
                getInt(obj, "quantity", 0),
                getString(obj, "order_id"),
                metadata("price_per_item", getString(obj, "price_per_item"), "percent", getString(obj, "percent")));
    }

    /**
     * Builds a single-party record with no counterparty; a line with no usable "player" value
     * yields nothing. Blank item and reference strings are stored as null.
     */
    private static List<TransactionRecord> parseLegacyPlayer(JsonObject obj,
                                                             String id,
                                                             Instant timestamp,
                                                             TransactionType type,
                                                             long amount,
                                                             long balanceAfter,
                                                             String itemId,
                                                             String itemDisplay,
                                                             int itemQuantity,
                                                             String referenceId,
                                                             Map<String, String> metadata) {
        UUID player = getUuid(obj, "player");
        if (player == null) {
            return List.of();
        }

        return List.of(new TransactionRecord(id, timestamp, type,
                player, getString(obj, "player_name"),
                null, null,
                amount, balanceAfter,
                emptyToNull(itemId), emptyToNull(itemDisplay), itemQuantity,
                emptyToNull(referenceId), metadata));
    }

    private static String legacyId(Path file, int lineNumber) {
        String fileName = file.getFileName().toString().replace(".jsonl", "");
        return "legacy-" + fileName + "-" + lineNumber;
    }

    /**
     * A missing or blank timestamp falls back to the epoch; an unparseable one throws, and
     * parseLine drops the line.
     */
    private static Instant getInstant(JsonObject obj, String key) {
        String value = getString(obj, key);
        if (value.isBlank()) {
            return Instant.EPOCH;
        }
        return Instant.parse(value);
    }

    /**
     * Blank means absent (null); a malformed UUID throws and drops the line.
     */
    private static UUID getUuid(JsonObject obj, String key) {
        String value = getString(obj, key);
        if (value.isBlank()) {
            return null;
        }
        return UUID.fromString(value);
    }

    /**
     * Missing keys and JSON nulls both read as "", which the callers treat as absent.
     */
    private static String getString(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "";
    }

    /**
     * Missing or null values give the fallback, 0 at every call here.
     */
    private static long getLong(JsonObject obj, String key, long fallback) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsNumber().longValue() : fallback;
    }

    private static int getInt(JsonObject obj, String key, int fallback) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsInt() : fallback;
    }

    private static String emptyToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Takes alternating keys and values and keeps insertion order. A pair is skipped if either
     * side is null or blank, so metadata("percent", "") is empty, and a trailing unpaired argument
     * is ignored.
     */
    private static Map<String, String> metadata(String... values) {
        if (values.length == 0) {
            return Map.of();
        }

        Map<String, String> metadata = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            if (values[i] != null && !values[i].isBlank() && values[i + 1] != null && !values[i + 1].isBlank()) {
                metadata.put(values[i], values[i + 1]);
            }
        }
        return metadata;
    }
}
