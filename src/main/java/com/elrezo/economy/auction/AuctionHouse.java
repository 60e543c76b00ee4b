/*
 * Keeps the server-wide list of auction listings in memory and persists it, with a global locked
 * flag, to a JSON file under the world folder. A read-write lock guards the list, the flag and the
 * id counter. Readers take copies or counts, while adding, removing, purchasing and toggling take
 * the write lock and save the whole file each time. setStorageFolder must run before load or save
 * touch disk, and setServer must run before broadcasts reach online players. purchase takes money
 * from the buyer, pays the seller, gives the buyer a copy of the item and drops the listing.
 */
package com.elrezo.economy.auction;

import com.google.gson.annotations.SerializedName;
import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.chat.ChatPrefix;
import com.elrezo.economy.economy.EconomyProvider;
import com.elrezo.economy.economy.IEconomy;
import com.elrezo.economy.scoreboard.ScoreboardHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AuctionHouse {
    /**
     * Listings kept in insertion order; getByIndex and the menu slots index into this order. Every
     * method shown that changes it holds the write lock.
     */
    private static final List<AuctionListing> LISTINGS = new ArrayList<>();
    /**
     * Next id for a new listing; load resets it to one past the highest loaded id so new ids do
     * not collide with loaded ones, e.g. saved ids 3 and 7 give 8.
     */
    private static final java.util.concurrent.atomic.AtomicLong NEXT_ID = new java.util.concurrent.atomic.AtomicLong(1);
    private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
    // Synchronization for thread-safe access
    private static final java.util.concurrent.locks.ReentrantReadWriteLock LOCK = new java.util.concurrent.locks.ReentrantReadWriteLock();
    /**
     * Null until setStorageFolder runs; load and save return early without touching disk while it
     * is null.
     */
    private static Path storagePath;
    // Global lock state
    private static boolean locked = false;

    public static void init() {
    }

    /**
     * Set through setServer and used only for broadcasting; while it is null the broadcast steps
     * in addListing and purchase are skipped.
     */
    private static MinecraftServer server;

    public static void setServer(MinecraftServer s) {
        server = s;
    }

    /**
     * Compares each listing's seller UUID to the given one, so listings with a null seller never
     * match; playerUuid must be non-null because equals is called on it.
     */
    public static int getListingCountForPlayer(UUID playerUuid) {
        LOCK.readLock().lock();
        try {
            int count = 0;
            for (AuctionListing listing : LISTINGS) {
                if (playerUuid.equals(listing.seller)) {
                    count++;
                }
            }
            return count;
        } finally {
            LOCK.readLock().unlock();
        }
    }

    public static boolean isLocked() {
        LOCK.readLock().lock();
        try {
            return locked;
        } finally {
            LOCK.readLock().unlock();
        }
    }

    /**
     * Saves while still holding the write lock, so the file carries the new flag before any other
     * thread can read or change state.
     */
    public static void setLocked(boolean newLocked) {
        LOCK.writeLock().lock();
        try {
            locked = newLocked;
            save();
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    /**
     * Only computes the path; save creates the directory later. For a world folder W the file is
     * W/migueleconomy/auctions.json.
     */
    public static void setStorageFolder(Path worldFolder) {
        Path modDataDir = worldFolder.resolve("migueleconomy");
        storagePath = modDataDir.resolve("auctions.json");
    }

    /**
     * Replaces the listings, locked flag and id counter from the file. It first parses the object
     * form holding listings and locked; if that throws or yields null, it parses the same text as
     * a bare array of listings and resets locked to false. Errors reaching the outer catch are
     * logged and never rethrown.
     */
    public static void load() {
        LOCK.writeLock().lock();
        try {
            if (storagePath == null) return;
            if (!Files.exists(storagePath)) return;
            String json = Files.readString(storagePath);

        // try to read new format with metadata
        try {
            // A bare JSON array cannot bind to SavedData, so Gson throws and control passes to the
            // array parse below; any other exception in this block, such as a malformed owner
            // UUID, falls through the same way.
            SavedData savedData = GSON.fromJson(json, SavedData.class);
            if (savedData != null) {
                // The list is cleared only after parsing succeeds, so a file that fails here is
                // left for the fallback parse to handle.
                LISTINGS.clear();
                locked = savedData.locked;

                long maxId = 0;
                if (savedData.listings != null) {
                    for (SavedListing s : savedData.listings) {
                        // deserialize ItemStack from NBT data
                        ItemStack stack = deserializeItemStack(s);
                        // Entries whose rebuilt stack satisfies m_41619_ are dropped and do not
                        // count toward maxId.
                        if (stack.m_41619_()) continue;

                        // A timestamp of zero or less, which is what Gson leaves when the key is
                        // absent, is replaced with the load time.
                        AuctionListing l = new AuctionListing(
                                s.id,
                                s.ownerUuid == null ? null : UUID.fromString(s.ownerUuid),
                                s.ownerName,
                                stack,
                                s.price,
                                s.timestamp > 0 ? s.timestamp : System.currentTimeMillis()
                        );
                        LISTINGS.add(l);
                        if (s.id > maxId) maxId = s.id;
                    }
                }

                // Math.max covers the empty case: with no listings maxId stays 0 and the counter
                // restarts at 1.
                NEXT_ID.set(Math.max(1, maxId + 1));
                return;
            }
        } catch (Exception ignored) { }

        // Fallback: old format where the file stored a plain list
        Type type = new com.google.gson.reflect.TypeToken<List<SavedListing>>(){}.getType();
        // Array layout: the file is a bare list of listings with no locked flag.
        List<SavedListing> saved = GSON.fromJson(json, type);
        LISTINGS.clear();
        locked = false; // Default to unlocked
        long maxId = 0;
        if (saved != null) {
                for (SavedListing s : saved) {
                        ItemStack stack = deserializeItemStack(s);
                        if (stack.m_41619_()) continue;
                        AuctionListing l = new AuctionListing(
                                s.id,
                                s.ownerUuid == null ? null : UUID.fromString(s.ownerUuid),
                                s.ownerName,
                                stack,
                                s.price,
                                s.timestamp > 0 ? s.timestamp : System.currentTimeMillis()
                        );
                        LISTINGS.add(l);
                        if (s.id > maxId) maxId = s.id;
                }
        }

        NEXT_ID.set(Math.max(1, maxId + 1));
        } catch (Exception e) {
            // Load failures are only logged; load never throws to its caller.
            MiguelEconomy.LOGGER.error("Failed to load auction house data", e);
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    /**
     * Rebuilds a stack in tiers. It uses the base64 NBT blob when present and decodable; otherwise
     * the registry item named by itemId with count applied; otherwise ItemStack.f_41583_. The
     * item-id tier keeps only item type and count.
     */
    private static ItemStack deserializeItemStack(SavedListing s) {
        // try NBT first (best fidelity)
        if (s.nbtData != null && !s.nbtData.isEmpty()) {
            try {
                byte[] data = Base64.getDecoder().decode(s.nbtData);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                CompoundTag tag = NbtIo.m_128939_(bais);
                return ItemStack.m_41712_(tag);
            } catch (Exception e) {
                // Fall through to fallback
            }
        }

        // fallback: try to create from item ID
        if (s.itemId != null) {
            // A missing registry entry gives an empty Optional and falls through to the final
            // return.
            Optional<net.minecraft.world.item.Item> itemOpt =
                BuiltInRegistries.f_257033_.m_6612_(new ResourceLocation(s.itemId));
            if (itemOpt.isPresent()) {
                ItemStack stack = new ItemStack(itemOpt.get());
                // Counts of 1 or less leave the stack at the constructor's single item.
                if (s.count > 1) {
                    stack.m_41764_(s.count);
                }
                return stack;
            }
        }

        return ItemStack.f_41583_;
    }

    /**
     * Writes every listing plus the locked flag as one pretty-printed object, overwriting the
     * file. It takes no lock itself; callers in this class invoke it while holding the write lock.
     * Each entry stores item id and count beside the NBT blob, so load has a second tier to
     * rebuild from.
     */
    public static void save() {
        if (storagePath == null) return;
        try {
            List<SavedListing> listings = new ArrayList<>();
            for (AuctionListing l : LISTINGS) {
                SavedListing saved = new SavedListing();
                saved.id = l.id;
                saved.itemId = BuiltInRegistries.f_257033_.m_7981_(l.stack.m_41720_()).toString();
                saved.count = l.stack.m_41613_();
                saved.price = l.price;
                saved.ownerUuid = l.seller == null ? null : l.seller.toString();
                saved.ownerName = l.sellerName;
                saved.timestamp = l.timestamp;

                // serialize full ItemStack NBT (includes enchants, attributes, etc)
                try {
                    CompoundTag tag = l.stack.m_41739_(new CompoundTag());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    NbtIo.m_128947_(tag, baos);
                    saved.nbtData = Base64.getEncoder().encodeToString(baos.toByteArray());
                } catch (Exception e) {
                    saved.nbtData = null; // nbt serialization failed, will use item ID fallback
                }

                listings.add(saved);
            }

            SavedData data = new SavedData();
            data.listings = listings;
            data.locked = locked;

            // Creates the migueleconomy folder on first save; only IOException is caught here.
            Files.createDirectories(storagePath.getParent());
            Files.writeString(storagePath, GSON.toJson(data));
        } catch (IOException e) {
            MiguelEconomy.LOGGER.error("Failed to save auction house data", e);
        }
    }

    /**
     * Returns a snapshot list so callers can iterate without the lock; the listing objects inside
     * are the same ones held here.
     */
    public static List<AuctionListing> getListings() {
        LOCK.readLock().lock();
        try {
            return new ArrayList<>(LISTINGS);
        } finally {
            LOCK.readLock().unlock();
        }
    }

    /**
     * A null or blank query returns every listing. Otherwise each stack's m_41786_ text is tested
     * case-insensitively for the query as a substring, e.g. "dia" matches "Diamond Sword". The
     * query is not trimmed, so surrounding spaces must match too.
     */
    public static List<AuctionListing> searchListings(String query) {
        LOCK.readLock().lock();
        try {
            if (query == null || query.trim().isEmpty()) {
                return new ArrayList<>(LISTINGS);
            }

            String lowerQuery = query.toLowerCase();
            List<AuctionListing> results = new ArrayList<>();

            for (AuctionListing l : LISTINGS) {
                String itemName = l.stack.m_41786_().getString().toLowerCase();
                if (itemName.contains(lowerQuery)) {
                    results.add(l);
                }
            }

            return results;
        } finally {
            LOCK.readLock().unlock();
        }
    }

    /**
     * Assigns the next id, appends and saves before announcing, so the listing is already
     * persisted if broadcasting or the webhook call throws. The write lock is held through the
     * broadcast and webhook call too.
     */
    public static AuctionListing addListing(ServerPlayer seller, ItemStack stack, long price) {
        LOCK.writeLock().lock();
        try {
            long id = NEXT_ID.getAndIncrement();
            AuctionListing listing = new AuctionListing(id, seller.m_20148_(), seller.m_36316_().getName(), stack, price);
            LISTINGS.add(listing);
            save();
            if (com.elrezo.economy.Config.ENABLE_AUCTION_BROADCASTS.get() && server != null) {
                net.minecraft.network.chat.Component message = net.minecraft.network.chat.Component.m_237113_("")
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(seller.m_36316_().getName()).m_130940_(net.minecraft.ChatFormatting.AQUA))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" listed ").m_130940_(net.minecraft.ChatFormatting.GRAY))
                        .m_7220_(stack.m_41786_().m_6881_().m_130940_(net.minecraft.ChatFormatting.WHITE))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" x" + stack.m_41613_()).m_130940_(net.minecraft.ChatFormatting.GRAY))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" for ").m_130940_(net.minecraft.ChatFormatting.GRAY))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("$" + price).m_130940_(net.minecraft.ChatFormatting.GOLD))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" in the Auction House!").m_130940_(net.minecraft.ChatFormatting.GRAY));
                // Every online player gets the broadcast, the seller included, each with the
                // auction chat prefix.
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                    player.m_213846_(auctionMessage(message));
                }
            }
            // send Discord webhook for auction listing
            com.elrezo.economy.discord.DiscordWebhook.sendAuctionListing(seller, stack, price);
            return listing;
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    /**
     * The index is a position in the current list order, which shifts when earlier listings are
     * removed; out-of-range indices, negatives included, give an empty Optional.
     */
    public static java.util.Optional<AuctionListing> getByIndex(int idx) {
        LOCK.readLock().lock();
        try {
            if (idx < 0 || idx >= LISTINGS.size()) return java.util.Optional.empty();
            return java.util.Optional.of(LISTINGS.get(idx));
        } finally {
            LOCK.readLock().unlock();
        }
    }

    /**
     * Saves only when something was removed; returns false for an unknown id, such as one already
     * bought or cancelled.
     */
    public static boolean removeListing(long id) {
        LOCK.writeLock().lock();
        try {
            boolean res = LISTINGS.removeIf(l -> l.id == id);
            if (res) save();
            return res;
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    /**
     * The whole sale runs under the write lock, so two buyers cannot both pass the contains check
     * for one listing. The steps run in order: confirm the listing is present, refuse the seller's
     * own listing, withdraw, pay the seller, deliver the item, then remove and save. It returns
     * false with nothing changed if the listing is gone, the buyer is the seller, the buyer has no
     * economy capability, or withdraw refuses.
     */
    public static boolean purchase(ServerPlayer buyer, AuctionListing listing) {
        LOCK.writeLock().lock();
        try {
            if (!LISTINGS.contains(listing)) return false;
            if (listing.seller != null && listing.seller.equals(buyer.m_20148_())) {
                buyer.m_213846_(auctionMessage(net.minecraft.network.chat.Component.m_237113_("You cannot buy your own item!").m_130940_(net.minecraft.ChatFormatting.RED)));
                return false;
            }

            var buyerCapOpt = buyer.getCapability(EconomyProvider.ECON_CAP);
            if (!buyerCapOpt.isPresent()) return false;
            IEconomy buyerCap = buyerCapOpt.orElse(null);
            if (buyerCap == null) return false;

            // A false return from withdraw is reported as insufficient balance; nothing has
            // changed yet at this point.
            if (!buyerCap.withdraw(listing.price)) {
                buyer.m_213846_(auctionMessage(net.minecraft.network.chat.Component.m_237113_("Not enough balance.").m_130940_(net.minecraft.ChatFormatting.RED)));
                return false;
            }
            ScoreboardHandler.updatePlayerScore(buyer, buyerCap.getBalance());

            // The seller is looked up by UUID among online players. An offline seller is credited
            // through addMoneyOffline instead, and a listing with no seller UUID pays no one.
            ServerPlayer seller = listing.seller == null ? null : buyer.f_8924_.m_6846_().m_11259_(listing.seller);
            if (seller != null) {
                seller.getCapability(EconomyProvider.ECON_CAP).ifPresent(cap -> {
                    cap.deposit(listing.price);
                    ScoreboardHandler.updatePlayerScore(seller, cap.getBalance());
                });
                com.elrezo.economy.jobs.JobsService.handleTraderItemAction(seller, com.elrezo.economy.jobs.JobActionType.AH_SELL, listing.stack);
                seller.m_213846_(auctionMessage(net.minecraft.network.chat.Component.m_237113_("Your ")
                        .m_7220_(listing.stack.m_41786_().m_6881_().m_130940_(net.minecraft.ChatFormatting.AQUA))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" sold for ").m_130940_(net.minecraft.ChatFormatting.GRAY))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("$" + listing.price).m_130940_(net.minecraft.ChatFormatting.GOLD))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("!").m_130940_(net.minecraft.ChatFormatting.GRAY))));
            } else if (listing.seller != null) {
                com.elrezo.economy.items.MoneyUtils.addMoneyOffline(buyer.f_8924_, listing.seller, listing.price);
            }

            // The buyer gets a copy of the listed stack; if m_36356_ returns false, the copy goes
            // to m_36176_ instead.
            ItemStack copy = listing.stack.m_41777_();
            if (!buyer.m_36356_(copy)) {
                buyer.m_36176_(copy, false);
            }
            com.elrezo.economy.jobs.JobsService.handleTraderItemAction(buyer, com.elrezo.economy.jobs.JobActionType.AH_BUY, listing.stack);

            LISTINGS.remove(listing);
            save();

            buyer.m_213846_(auctionMessage(net.minecraft.network.chat.Component.m_237113_("Purchased ")
                    .m_7220_(listing.stack.m_41786_().m_6881_().m_130940_(net.minecraft.ChatFormatting.AQUA))
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_(" for ").m_130940_(net.minecraft.ChatFormatting.GRAY))
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_("$" + listing.price).m_130940_(net.minecraft.ChatFormatting.GOLD))));
            if (com.elrezo.economy.Config.ENABLE_AUCTION_BROADCASTS.get() && server != null) {
                net.minecraft.network.chat.Component message = net.minecraft.network.chat.Component.m_237113_("")
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(buyer.m_36316_().getName()).m_130940_(net.minecraft.ChatFormatting.AQUA))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" purchased ").m_130940_(net.minecraft.ChatFormatting.GRAY))
                        .m_7220_(listing.stack.m_41786_().m_6881_().m_130940_(net.minecraft.ChatFormatting.WHITE))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" for ").m_130940_(net.minecraft.ChatFormatting.GRAY))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("$" + listing.price).m_130940_(net.minecraft.ChatFormatting.GOLD))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("!").m_130940_(net.minecraft.ChatFormatting.GRAY));
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                    // Buyer and seller already got personal messages, so both are skipped; when
                    // the seller is offline, seller is null and only the buyer is skipped.
                    if (player != buyer && player != seller) {
                        player.m_213846_(auctionMessage(message));
                    }
                }
            }
            // send Discord webhook for auction purchase
            com.elrezo.economy.discord.DiscordWebhook.sendAuctionPurchase(buyer, listing);
            return true;
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    /**
     * create a menu provider for the gui (6 rows)
     */
    public static net.minecraft.world.MenuProvider createMenuProvider(Player viewer) {
        // Each open builds a fresh AuctionMenu, which fills its slots from the listings at
        // construction time.
        return new net.minecraft.world.MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237113_("Auction House");
            }

            @Override
            public net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
                return new AuctionMenu(id, inv);
            }
        };
    }

    /**
     * JSON shape of one listing. Annotated fields use their given keys in the file, while id,
     * count and timestamp use their Java names, so renaming those three changes the file format.
     */
    private static class SavedListing {
        long id;

        @SerializedName("item_ID")
        String itemId;

        int count;

        @SerializedName("item_price")
        long price;

        @SerializedName("owner_uuid")
        String ownerUuid;

        @SerializedName("item_owner")
        String ownerName;

        long timestamp;

        @SerializedName("nbt_data")
        String nbtData; // base64 encoded NBT for full item fidelity
    }

    /**
     * Top-level object written by save. Gson starts from these defaults, so a file without a
     * locked key loads unlocked.
     */
    private static class SavedData {
        List<SavedListing> listings = new ArrayList<>();
        boolean locked = false; // default to unlocked
    }

    /**
     * Prepends the auction chat prefix; every player-facing message in this class passes through
     * here.
     */
    private static Component auctionMessage(Component content) {
        return ChatPrefix.auction().m_7220_(content);
    }
}
