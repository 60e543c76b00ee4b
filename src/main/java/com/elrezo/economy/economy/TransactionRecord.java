/*
 * Immutable record of a single balance change, normalized on construction and converted to and
 * from Gson JSON objects. The compact constructor fills a missing id with a random UUID and a
 * missing timestamp with the current instant. It rejects a null type or player UUID, turns blank
 * optional strings into null, clamps quantity at zero and filters metadata. toJsonObject omits
 * absent optional fields, and fromJsonObject reads them back with matching defaults before passing
 * everything through the same constructor.
 */
package com.elrezo.economy.economy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public record TransactionRecord(
        String id,
        Instant timestamp,
        TransactionType type,
        UUID playerUuid,
        String playerName,
        UUID counterpartyUuid,
        String counterpartyName,
        long amount,
        long balanceAfter,
        String itemId,
        String itemName,
        int quantity,
        String referenceId,
        Map<String, String> metadata
) {
    /**
     * These reassignments replace the component values, so every instance is normalized, including
     * those built by fromJsonObject and withId.
     */
    public TransactionRecord {
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        if (timestamp == null) {
            timestamp = Instant.now();
        }
        if (type == null) {
            throw new IllegalArgumentException("Transaction type is required.");
        }
        if (playerUuid == null) {
            throw new IllegalArgumentException("Transaction player UUID is required.");
        }
        if (playerName == null) {
            playerName = "";
        }
        // Blank optional strings become null so toJsonObject omits them instead of writing empty
        // fields.
        if (counterpartyName != null && counterpartyName.isBlank()) {
            counterpartyName = null;
        }
        if (itemId != null && itemId.isBlank()) {
            itemId = null;
        }
        if (itemName != null && itemName.isBlank()) {
            itemName = null;
        }
        if (referenceId != null && referenceId.isBlank()) {
            referenceId = null;
        }
        // Negative quantities clamp to 0, which toJsonObject treats as absent; for example, -3 is
        // stored as 0 and written with no quantity field.
        quantity = Math.max(0, quantity);
        // Metadata is copied in insertion order, dropping entries with a null or blank key or a
        // null value, and wrapped unmodifiable so later changes to the caller's map never reach
        // the record. For example, {"a":"1", " ":"x", "b":null} keeps only a=1. An empty result
        // becomes Map.of().
        if (metadata == null || metadata.isEmpty()) {
            metadata = Map.of();
        } else {
            Map<String, String> copy = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                if (entry.getKey() != null && !entry.getKey().isBlank() && entry.getValue() != null) {
                    copy.put(entry.getKey(), entry.getValue());
                }
            }
            metadata = copy.isEmpty() ? Map.of() : Collections.unmodifiableMap(copy);
        }
    }

    /**
     * Factory for a plain balance change with no counterparty, item, quantity, reference or
     * metadata; the null id is replaced by a random UUID in the constructor.
     */
    public static TransactionRecord create(TransactionType type, UUID playerUuid, String playerName,
                                           long amount, long balanceAfter) {
        return new TransactionRecord(null, Instant.now(), type, playerUuid, playerName,
                null, null, amount, balanceAfter, null, null, 0, null, Map.of());
    }

    /**
     * Copies every other component unchanged; passing a null or blank id yields a fresh random
     * UUID rather than keeping the old one.
     */
    public TransactionRecord withId(String id) {
        return new TransactionRecord(id, timestamp, type, playerUuid, playerName,
                counterpartyUuid, counterpartyName, amount, balanceAfter, itemId, itemName,
                quantity, referenceId, metadata);
    }

    /**
     * Keys are snake_case. The required fields are always written, optional ones only when
     * non-null, and quantity only when positive.
     */
    public JsonObject toJsonObject() {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", id);
        obj.addProperty("timestamp", timestamp.toString());
        obj.addProperty("type", type.name());
        obj.addProperty("player_uuid", playerUuid.toString());
        obj.addProperty("player_name", playerName);
        if (counterpartyUuid != null) obj.addProperty("counterparty_uuid", counterpartyUuid.toString());
        if (counterpartyName != null) obj.addProperty("counterparty_name", counterpartyName);
        obj.addProperty("amount", amount);
        obj.addProperty("balance_after", balanceAfter);
        if (itemId != null) obj.addProperty("item_id", itemId);
        if (itemName != null) obj.addProperty("item_name", itemName);
        if (quantity > 0) obj.addProperty("quantity", quantity);
        if (referenceId != null) obj.addProperty("reference_id", referenceId);
        if (!metadata.isEmpty()) {
            JsonObject md = new JsonObject();
            for (Map.Entry<String, String> e : metadata.entrySet()) {
                md.addProperty(e.getKey(), e.getValue());
            }
            obj.add("metadata", md);
        }
        return obj;
    }

    public static TransactionRecord fromJsonObject(JsonObject obj) {
        // A missing type string throws from requireString; an unrecognized one yields null and is
        // rejected here.
        TransactionType type = TransactionType.fromSerializedName(requireString(obj, "type"));
        if (type == null) {
            throw new IllegalArgumentException("Unknown transaction type.");
        }
        // id, timestamp, type and player_uuid are required, and malformed timestamp or UUID text
        // makes Instant.parse or UUID.fromString throw. Other fields fall back to defaults when
        // absent or JSON null.
        return new TransactionRecord(
                requireString(obj, "id"),
                Instant.parse(requireString(obj, "timestamp")),
                type,
                UUID.fromString(requireString(obj, "player_uuid")),
                getString(obj, "player_name", ""),
                getUuid(obj, "counterparty_uuid"),
                getNullableString(obj, "counterparty_name"),
                getLong(obj, "amount", 0L),
                getLong(obj, "balance_after", 0L),
                getNullableString(obj, "item_id"),
                getNullableString(obj, "item_name"),
                getInt(obj, "quantity", 0),
                getNullableString(obj, "reference_id"),
                readMetadata(obj)
        );
    }

    /**
     * A metadata field that is not an object is ignored, and JSON null values are skipped; the
     * constructor then also drops blank keys.
     */
    private static Map<String, String> readMetadata(JsonObject obj) {
        if (obj.has("metadata") && obj.get("metadata").isJsonObject()) {
            Map<String, String> values = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : obj.getAsJsonObject("metadata").entrySet()) {
                JsonElement value = entry.getValue();
                if (!value.isJsonNull()) {
                    values.put(entry.getKey(), value.getAsString());
                }
            }
            return values;
        }
        return Map.of();
    }

    /**
     * An absent key and an explicit JSON null are treated the same way: both throw.
     */
    private static String requireString(JsonObject obj, String key) {
        String value = getNullableString(obj, key);
        if (value == null) {
            throw new IllegalArgumentException("Missing required field: " + key);
        }
        return value;
    }

    private static String getString(JsonObject obj, String key, String fallback) {
        String value = getNullableString(obj, key);
        return value == null ? fallback : value;
    }

    private static String getNullableString(JsonObject obj, String key) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsString();
        }
        return null;
    }

    /**
     * A blank counterparty_uuid reads as no counterparty instead of reaching UUID.fromString.
     */
    private static UUID getUuid(JsonObject obj, String key) {
        String value = getNullableString(obj, key);
        return value == null || value.isBlank() ? null : UUID.fromString(value);
    }

    private static long getLong(JsonObject obj, String key, long fallback) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsNumber().longValue();
        }
        return fallback;
    }

    private static int getInt(JsonObject obj, String key, int fallback) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsInt();
        }
        return fallback;
    }
}
