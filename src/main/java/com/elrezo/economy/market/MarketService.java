/*
 * Keeps market listings in an insertion-ordered map keyed by listing id, loaded lazily from a JSON
 * file and rewritten in full whenever a change marks the state dirty. initialize must run first to
 * set the file path; until then loads find an empty market and saves do nothing. Most public
 * operations call ensureLoaded, then expire overdue active listings (notifying the optional
 * listener) and save, before they read or mutate; mutations then set dirty and call saveIfDirty.
 * The map and both flags are touched from synchronized methods, so they are shared under the
 * instance lock.
 */
package com.elrezo.economy.market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.util.AtomicFiles;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_6903;
import net.minecraft.server.MinecraftServer;

public class MarketService {
    /**
     * Used by every overload that takes no expirationDays argument, and by the short
     * MarketSnapshot constructor.
     */
    public static final int DEFAULT_LISTING_EXPIRATION_DAYS = 7;
    /**
     * Written to the file as "version"; reload never reads it back.
     */
    private static final int VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * A put on an existing key replaces the value but keeps its position, so status and price
     * updates leave the saved file order unchanged.
     */
    private final Map<String, MarketListing> listings = new LinkedHashMap<>();
    private Path listingsFile;
    /**
     * Set by reload, and cleared again only when parsing fails; ensureLoaded skips reading while
     * this is true.
     */
    private boolean loaded;
    /**
     * True while the map holds changes not yet written; saveIfDirty clears it only after a
     * successful write.
     */
    private boolean dirty;
    /**
     * May be null; it is then not called.
     */
    private ListingExpirationListener expirationListener;

    public void initialize(Path modConfigDir) {
        // Resolves to <modConfigDir>/data/market_listings.json without touching the disk;
        // saveIfDirty creates the directories when it first writes.
        this.listingsFile = modConfigDir.resolve("data").resolve("market_listings.json");
    }

    public synchronized void setExpirationListener(ListingExpirationListener expirationListener) {
        this.expirationListener = expirationListener;
    }

    public synchronized void ensureLoaded(MinecraftServer server) throws IOException {
        if (!this.loaded) {
            this.reload(server);
        }
    }

    /**
     * State is cleared before the file is read; a parse failure leaves an empty market that is
     * not marked loaded, so ensureLoaded will retry.
     */
    public synchronized void reload(MinecraftServer server) throws IOException {
        // Clearing dirty drops any unsaved in-memory changes. Setting loaded before the read makes
        // a missing file count as a loaded, empty market.
        this.listings.clear();
        this.dirty = false;
        this.loaded = true;
        if (this.listingsFile == null || !Files.exists(this.listingsFile)) {
            return;
        }

        JsonObject root;
        try {
            // Any failure here, including a root that is not a JSON object, lands in the catch
            // below; only the message is kept, not the cause.
            root = JsonParser.parseString(Files.readString(this.listingsFile)).getAsJsonObject();
        }
        catch (Exception exception) {
            this.loaded = false;
            throw new IOException("Invalid market_listings.json: " + exception.getMessage());
        }
        // A root without a "listings" array stays loaded with no listings.
        if (!root.has("listings") || !root.get("listings").isJsonArray()) {
            return;
        }

        // The ops come from JsonOps and server.method_30611(), built the same way saveIfDirty
        // builds them, so decoding mirrors encoding.
        class_6903<JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, server.method_30611());
        JsonArray array = root.getAsJsonArray("listings");
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }
            try {
                MarketListing listing = MarketService.readListing(element.getAsJsonObject(), ops);
                // With duplicate ids the first entry in the file wins and later ones are skipped.
                if (listing == null || this.listings.containsKey(listing.getId())) {
                    continue;
                }
                this.listings.put(listing.getId(), listing);
            }
            catch (Exception exception) {
                System.err.println("[MiguelEconomy] Skipping invalid market listing: " + exception.getMessage());
            }
        }
    }

    /**
     * A missing "sellerUuid" or "createdAt" yields "", which makes UUID.fromString or
     * Instant.parse throw; a missing "price" makes obj.get return null and throw. All of these
     * surface in reload's per-entry catch. Blank id or seller name, a price of zero or less, a
     * missing "item", or an item that decodes to nothing or a stack for which method_7960 is true
     * return null and are skipped without a log line.
     */
    private static MarketListing readListing(JsonObject obj, class_6903<JsonElement> ops) {
        String id = MarketService.getString(obj, "id");
        UUID sellerUuid = UUID.fromString(MarketService.getString(obj, "sellerUuid"));
        String sellerName = MarketService.getString(obj, "sellerName");
        long price = obj.get("price").getAsLong();
        Instant createdAt = Instant.parse(MarketService.getString(obj, "createdAt"));
        MarketListingStatus status = MarketListingStatus.fromSerializedName(MarketService.getString(obj, "status"));

        if (id.isBlank() || sellerName.isBlank() || price <= 0L || !obj.has("item")) {
            return null;
        }
        Optional<class_1799> stack = class_1799.field_24671.parse(ops, obj.get("item"))
            .resultOrPartial(message -> System.err.println("[MiguelEconomy] Failed to decode market item: " + message));
        if (stack.isEmpty() || stack.get().method_7960()) {
            return null;
        }
        return new MarketListing(id, sellerUuid, sellerName, stack.get(), price, createdAt, status);
    }

    /**
     * An absent key or a JSON null gives ""; a non-primitive value makes getAsString throw.
     */
    private static String getString(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "";
    }

    /**
     * Reports every failure through the result instead of throwing, including an IOException from
     * the expiry save. Both caps compare against active listings after expiry. For example, with
     * maxTotalListings 100 and 100 active listings the add fails; a cap of 0 always fails.
     */
    public synchronized AddListingResult addListing(MinecraftServer server, MarketListing listing, int maxListingsPerPlayer, int maxTotalListings, int expirationDays) {
        try {
            this.ensureLoaded(server);
            this.expireOldListingsAndSave(server, expirationDays);
            if (this.countActiveListings() >= maxTotalListings) {
                return AddListingResult.fail("The market is full. Try again later.");
            }
            if (this.countActiveListingsForSeller(listing.getSellerUuid()) >= maxListingsPerPlayer) {
                return AddListingResult.fail("You have reached the market listing limit of " + maxListingsPerPlayer + ".");
            }

            this.listings.put(listing.getId(), listing);
            // wasDirty is kept so the rollback below can put the flag back.
            boolean wasDirty = this.dirty;
            this.dirty = true;
            try {
                this.saveIfDirty(server);
            }
            catch (IOException exception) {
                // The rollback keeps memory matching the file, which still lacks this listing.
                this.listings.remove(listing.getId());
                // Dirty is restored to its earlier value, so changes not yet saved are still
                // written by a later save.
                this.dirty = wasDirty;
                throw exception;
            }
            return AddListingResult.ok();
        }
        catch (IOException exception) {
            return AddListingResult.fail("Failed to save market listing: " + exception.getMessage());
        }
    }

    /**
     * Skips both caps and the expiry pass. If the save throws, the listing stays in the map and
     * dirty stays true, so the next successful save writes it.
     */
    public synchronized void addListingDirect(MinecraftServer server, MarketListing listing) throws IOException {
        this.ensureLoaded(server);
        this.listings.put(listing.getId(), listing);
        this.dirty = true;
        this.saveIfDirty(server);
    }

    public synchronized MarketListing getListing(MinecraftServer server, String listingId) throws IOException {
        return this.getListing(server, listingId, DEFAULT_LISTING_EXPIRATION_DAYS);
    }

    /**
     * Returns the listing in whatever status it has, including EXPIRED, or null for an unknown id.
     */
    public synchronized MarketListing getListing(MinecraftServer server, String listingId, int expirationDays) throws IOException {
        this.ensureLoaded(server);
        this.expireOldListingsAndSave(server, expirationDays);
        return this.listings.get(listingId);
    }

    /**
     * Deletes the entry outright and runs no expiry pass. A save happens only when something was
     * removed; if it throws, the removal stays in memory with dirty set.
     */
    public synchronized MarketListing removeListing(MinecraftServer server, String listingId) throws IOException {
        this.ensureLoaded(server);
        MarketListing removed = this.listings.remove(listingId);
        if (removed != null) {
            this.dirty = true;
            this.saveIfDirty(server);
        }
        return removed;
    }

    public synchronized List<MarketListing> getListingsNewestFirst(MinecraftServer server) throws IOException {
        return this.getListingsNewestFirst(server, DEFAULT_LISTING_EXPIRATION_DAYS);
    }

    /**
     * Only active listings are kept. List.sort is stable, so listings with equal createdAt keep
     * their map order.
     */
    public synchronized List<MarketListing> getListingsNewestFirst(MinecraftServer server, int expirationDays) throws IOException {
        this.ensureLoaded(server);
        this.expireOldListingsAndSave(server, expirationDays);
        List<MarketListing> result = new ArrayList<>(this.listings.values());
        result.removeIf(listing -> !listing.isActive());
        result.sort(Comparator.comparing(MarketListing::getCreatedAt).reversed());
        return result;
    }

    public synchronized List<MarketListing> getListingsForSnapshot(MinecraftServer server, UUID viewerUuid) throws IOException {
        return this.getListingsForSnapshot(server, viewerUuid, DEFAULT_LISTING_EXPIRATION_DAYS);
    }

    public synchronized List<MarketListing> getListingsForSnapshot(MinecraftServer server, UUID viewerUuid, int expirationDays) throws IOException {
        this.ensureLoaded(server);
        this.expireOldListingsAndSave(server, expirationDays);
        List<MarketListing> result = new ArrayList<>();
        for (MarketListing listing : this.listings.values()) {
            // Keeps active listings plus the viewer's own returned ones. A null viewerUuid never
            // equals a seller UUID, so it sees active listings only.
            if (!(listing.isActive() || listing.getSellerUuid().equals(viewerUuid) && listing.isReturned())) {
                continue;
            }
            result.add(listing);
        }
        result.sort(Comparator.comparing(MarketListing::getCreatedAt).reversed());
        return result;
    }

    public synchronized int countListings(MinecraftServer server) throws IOException {
        return this.countListings(server, DEFAULT_LISTING_EXPIRATION_DAYS);
    }

    public synchronized int countListings(MinecraftServer server, int expirationDays) throws IOException {
        this.ensureLoaded(server);
        this.expireOldListingsAndSave(server, expirationDays);
        return this.countActiveListings();
    }

    public synchronized int countActiveListingsForSeller(MinecraftServer server, UUID sellerUuid) throws IOException {
        return this.countActiveListingsForSeller(server, sellerUuid, DEFAULT_LISTING_EXPIRATION_DAYS);
    }

    public synchronized int countActiveListingsForSeller(MinecraftServer server, UUID sellerUuid, int expirationDays) throws IOException {
        this.ensureLoaded(server);
        this.expireOldListingsAndSave(server, expirationDays);
        return this.countActiveListingsForSeller(sellerUuid);
    }

    public synchronized int countActiveListings(MinecraftServer server) throws IOException {
        return this.countActiveListings(server, DEFAULT_LISTING_EXPIRATION_DAYS);
    }

    public synchronized int countActiveListings(MinecraftServer server, int expirationDays) throws IOException {
        this.ensureLoaded(server);
        this.expireOldListingsAndSave(server, expirationDays);
        return this.countActiveListings();
    }

    public synchronized MarketListing updateListingPrice(MinecraftServer server, String listingId, long price) throws IOException {
        return this.updateListingPrice(server, listingId, price, DEFAULT_LISTING_EXPIRATION_DAYS);
    }

    /**
     * The price is not checked here; a saved price of zero or less makes readListing skip the
     * listing on the next reload.
     */
    public synchronized MarketListing updateListingPrice(MinecraftServer server, String listingId, long price, int expirationDays) throws IOException {
        this.ensureLoaded(server);
        this.expireOldListingsAndSave(server, expirationDays);
        MarketListing existing = this.listings.get(listingId);
        if (existing == null) {
            return null;
        }
        MarketListing updated = existing.withPrice(price);
        this.listings.put(listingId, updated);
        this.dirty = true;
        this.saveIfDirty(server);
        return updated;
    }

    public synchronized MarketListing updateListingStatus(MinecraftServer server, String listingId, MarketListingStatus status) throws IOException {
        return this.updateListingStatus(server, listingId, status, DEFAULT_LISTING_EXPIRATION_DAYS);
    }

    /**
     * The expiry pass runs first, so an overdue active listing is marked EXPIRED and reported
     * before this status overwrites it; any existing listing can be updated, whatever its current
     * status.
     */
    public synchronized MarketListing updateListingStatus(MinecraftServer server, String listingId, MarketListingStatus status, int expirationDays) throws IOException {
        this.ensureLoaded(server);
        this.expireOldListingsAndSave(server, expirationDays);
        MarketListing existing = this.listings.get(listingId);
        if (existing == null) {
            return null;
        }
        MarketListing updated = existing.withStatus(status);
        this.listings.put(listingId, updated);
        this.dirty = true;
        this.saveIfDirty(server);
        return updated;
    }

    private int countActiveListingsForSeller(UUID sellerUuid) {
        int count = 0;
        for (MarketListing listing : this.listings.values()) {
            if (!listing.isActive() || !listing.getSellerUuid().equals(sellerUuid)) {
                continue;
            }
            count++;
        }
        return count;
    }

    private int countActiveListings() {
        int count = 0;
        for (MarketListing listing : this.listings.values()) {
            if (!listing.isActive()) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Saves only when this pass expired something; any dirty changes made earlier are written in
     * the same save.
     */
    private void expireOldListingsAndSave(MinecraftServer server, int expirationDays) throws IOException {
        if (this.expireOldListings(expirationDays)) {
            this.saveIfDirty(server);
        }
    }

    private boolean expireOldListings(int expirationDays) {
        // Values below 1 count as one day. With 7 days the cutoff is now minus 7 days; a listing
        // created 7 days and 1 second ago expires, while one created exactly at the cutoff does
        // not, since isBefore is strict.
        Instant cutoff = Instant.now().minus(Duration.ofDays(Math.max(1, expirationDays)));
        boolean expiredAny = false;
        // Iterates over a copy of the entries so the put inside the loop does not affect the
        // iteration.
        for (Map.Entry<String, MarketListing> entry : new ArrayList<>(this.listings.entrySet())) {
            MarketListing listing = entry.getValue();
            if (!listing.isActive() || !listing.getCreatedAt().isBefore(cutoff)) continue;
            MarketListing expired = listing.withStatus(MarketListingStatus.EXPIRED);
            this.listings.put(entry.getKey(), expired);
            // The listener hears about each expiry before the save. If that save fails, the
            // listing stays EXPIRED in memory and dirty stays true.
            this.notifyListingExpired(expired);
            expiredAny = true;
        }
        if (expiredAny) {
            this.dirty = true;
        }
        return expiredAny;
    }

    /**
     * Listener exceptions are logged and swallowed, so one failing call does not stop the
     * remaining listings from expiring.
     */
    private void notifyListingExpired(MarketListing listing) {
        if (this.expirationListener == null) {
            return;
        }
        try {
            this.expirationListener.onListingExpired(listing);
        }
        catch (Exception exception) {
            System.err.println("[MiguelEconomy] Failed to log expired market listing: " + exception.getMessage());
        }
    }

    /**
     * Writes every listing whatever its status. One item that fails to encode aborts the save
     * before anything is written, leaving dirty set.
     */
    public synchronized void saveIfDirty(MinecraftServer server) throws IOException {
        if (!this.dirty || this.listingsFile == null) {
            return;
        }
        Files.createDirectories(this.listingsFile.getParent());
        class_6903<JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, server.method_30611());
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        JsonArray array = new JsonArray();
        for (MarketListing listing : this.listings.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", listing.getId());
            obj.addProperty("sellerUuid", listing.getSellerUuid().toString());
            obj.addProperty("sellerName", listing.getSellerName());
            obj.addProperty("price", listing.getPrice());
            obj.addProperty("createdAt", listing.getCreatedAt().toString());
            obj.addProperty("status", listing.getStatus().getSerializedName());
            Optional<JsonElement> itemJson = class_1799.field_24671.encodeStart(ops, listing.getItemStack())
                .resultOrPartial(message -> System.err.println("[MiguelEconomy] Failed to encode market item: " + message));
            if (itemJson.isEmpty()) {
                throw new IOException("Failed to encode item for listing " + listing.getId());
            }
            obj.add("item", itemJson.get());
            array.add(obj);
        }
        root.add("listings", array);
        // dirty is cleared only after the write returns, so a failed write is retried by a later
        // save.
        AtomicFiles.writeString(this.listingsFile, GSON.toJson(root));
        this.dirty = false;
    }

    /**
     * Same as saveIfDirty, but logs failures instead of throwing; dirty stays set, so a later call
     * retries.
     */
    public synchronized void saveQuietly(MinecraftServer server) {
        try {
            this.saveIfDirty(server);
        }
        catch (IOException exception) {
            System.err.println("[MiguelEconomy] Failed to save market listings: " + exception.getMessage());
        }
    }

    public record AddListingResult(boolean successful, String message) {
        public static AddListingResult ok() {
            // Success carries an empty message; only fail results carry text.
            return new AddListingResult(true, "");
        }

        public static AddListingResult fail(String message) {
            return new AddListingResult(false, message);
        }
    }

    /**
     * Called while the service holds its lock, once per listing that expires, with the listing
     * already in EXPIRED status.
     */
    public interface ListingExpirationListener {
        void onListingExpired(MarketListing listing);
    }
}
