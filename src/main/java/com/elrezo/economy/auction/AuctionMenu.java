/*
 * Builds a 54-slot chest-style grid of auction listings above the player's inventory and hotbar,
 * and turns clicks on listing slots into purchases or cancellations. At construction and on
 * refreshListings it fetches the listings, filtered by the player's stored search query when one
 * exists. It fills the slots with decorated copies whose lore shows price, seller and the click
 * action. The list last placed in the slots is kept so a clicked slot maps back to its listing.
 * Buying goes through AuctionHouse.purchase and cancelling through AuctionHouse.removeListing.
 */
package com.elrezo.economy.auction;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.economy.EconomyProvider;
import com.elrezo.economy.network.BalanceSyncPacket;
import com.elrezo.economy.network.PacketHandler;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * auction house chest menu (6 rows)
 */
public class AuctionMenu extends AbstractContainerMenu {
    private final Container container;
    private final Player player;
    /**
     * Listings in slot order from the last fill; clicks resolve against this snapshot, not the
     * live list, so slot i means the listing shown in slot i.
     */
    private List<AuctionListing> displayedListings = List.of();

    public AuctionMenu(int id, Inventory playerInv) {
        super(MiguelEconomy.AUCTION_MENU.get(), id);
        this.player = playerInv.f_35978_;
        // 54 slots back the 6x9 listing grid; m_6542_ answers true for any player.
        this.container = new SimpleContainer(54) {
            @Override
            public boolean m_6542_(Player p) { return true; }
        };

        // trigger balance sync for AH
        if (player instanceof ServerPlayer sp) {
            // On the server side only, the player's balance is sent to the client as the menu
            // opens.
            sp.getCapability(EconomyProvider.ECON_CAP).ifPresent(cap -> {
                PacketHandler.sendToPlayer(new BalanceSyncPacket(cap.getBalance()), sp);
            });
        }

        // filter listings based on search query
        List<AuctionListing> listings = getFilteredListings();
        populateListings(listings, playerInv);

        // 6 rows x 9 columns for listings
        for (int row = 0; row < 6; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Slot index and pixel position follow an 18-pixel grid, e.g. row 2, col 3 is slot
                // 21 at x 62, y 54.
                int slot = col + row * 9;
                int x = 8 + col * 18;
                int y = 18 + row * 18;
                this.m_38897_(new Slot(container, slot, x, y) {
                    @Override
                    public boolean m_5857_(net.minecraft.world.item.ItemStack stack) {
                        return false;
                    }
                });
            }
        }

        // player inventory (inventory slots 9-35)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // The inventory rows start at y 140, below the grid, e.g. row 1, col 0 maps to
                // inventory index 18 at y 158.
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
            }
        }

        // hotbar (inventory slots 0-8)
        for (int col = 0; col < 9; ++col) {
            // The hotbar row sits at y 198, 22 pixels below the last inventory row at y 176.
            this.m_38897_(new Slot(playerInv, col, 8 + col * 18, 198));
        }
    }

    /**
     * Only a server player has a stored query, keyed by UUID; on the client, or with a null or
     * empty query, every listing is returned in list order.
     */
    private List<AuctionListing> getFilteredListings() {
        if (player instanceof ServerPlayer sp) {
            String query = com.elrezo.economy.network.ClientSearchData.getServerSearchQuery(sp.m_20148_());
            if (query != null && !query.isEmpty()) {
                return AuctionHouse.searchListings(query);
            }
        }
        return AuctionHouse.getListings();
    }

    /**
     * All 54 listing slots are cleared before repopulating, so when the list shrinks, slots past
     * its new length end up empty.
     */
    public void refreshListings() {
        // clear listing slots (skip player inventory & hotbar)
        for (int i = 0; i < 54; i++) {
            container.m_6836_(i, net.minecraft.world.item.ItemStack.f_41583_);
        }
        // repopulate with filtered listings
        List<AuctionListing> listings = getFilteredListings();
        populateListings(listings, player.m_150109_());
    }

    private void populateListings(List<AuctionListing> listings, Inventory playerInv) {
        // The list is copied before filling, so displayedListings matches the slot contents;
        // entries past 54 are kept but get no slot and cannot be clicked.
        this.displayedListings = new java.util.ArrayList<>(listings);
        for (int i = 0; i < Math.min(54, listings.size()); i++) {
            AuctionListing listing = listings.get(i);
            net.minecraft.world.item.ItemStack display = listing.stack.m_41777_();

            // set display name (item name in aqua)
            display.m_41714_(display.m_41786_().m_6881_().m_130940_(ChatFormatting.AQUA));

            // build lore
            net.minecraft.nbt.ListTag lore = new net.minecraft.nbt.ListTag();

            // line 1: name: {item name}
            net.minecraft.network.chat.Component nameLine = net.minecraft.network.chat.Component.m_237113_("Name: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(display.m_41786_().m_6881_().m_130940_(ChatFormatting.AQUA));

            // line 2: price: ${price}
            net.minecraft.network.chat.Component priceLine = net.minecraft.network.chat.Component.m_237113_("Price: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(net.minecraft.network.chat.Component.m_237113_("$" + listing.price).m_130940_(ChatFormatting.GOLD));

            // line 3: seller: {seller name}
            net.minecraft.network.chat.Component sellerLine = net.minecraft.network.chat.Component.m_237113_("Seller: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(listing.sellerName).m_130940_(ChatFormatting.WHITE));

            // Ownership here is by UUID only, so a listing with no seller UUID never shows owner
            // lore, though the click handler can still match it by name.
            boolean isOwner = playerInv.f_35978_ != null && listing.seller != null && playerInv.f_35978_.m_20148_().equals(listing.seller);

            // Each lore line is serialized to JSON text and stored as a string tag.
            lore.add(net.minecraft.nbt.StringTag.m_129297_(net.minecraft.network.chat.Component.Serializer.m_130703_(nameLine)));
            lore.add(net.minecraft.nbt.StringTag.m_129297_(net.minecraft.network.chat.Component.Serializer.m_130703_(priceLine)));
            lore.add(net.minecraft.nbt.StringTag.m_129297_(net.minecraft.network.chat.Component.Serializer.m_130703_(sellerLine)));

            if (isOwner) {
                net.minecraft.network.chat.Component ownerLine = net.minecraft.network.chat.Component.m_237113_("(Your listing)").m_130940_(ChatFormatting.YELLOW);
                net.minecraft.network.chat.Component rightLine = net.minecraft.network.chat.Component.m_237113_("Right-click to cancel").m_130940_(ChatFormatting.RED);
                lore.add(net.minecraft.nbt.StringTag.m_129297_(net.minecraft.network.chat.Component.Serializer.m_130703_(ownerLine)));
                lore.add(net.minecraft.nbt.StringTag.m_129297_(net.minecraft.network.chat.Component.Serializer.m_130703_(rightLine)));
            } else {
                net.minecraft.network.chat.Component leftLine = net.minecraft.network.chat.Component.m_237113_("Left-click to buy").m_130940_(ChatFormatting.GREEN);
                lore.add(net.minecraft.nbt.StringTag.m_129297_(net.minecraft.network.chat.Component.Serializer.m_130703_(leftLine)));
            }

            net.minecraft.nbt.CompoundTag displayTag = display.m_41698_("display");
            displayTag.m_128365_("Lore", lore);

            container.m_6836_(i, display);
        }
    }

    @Override
    public net.minecraft.world.item.ItemStack m_7648_(Player player, int index) {
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /**
     * For a server player, clicks on the 54 listing slots are handled here and return without
     * reaching super. Other slots and client-side clicks get the default handling. A PICKUP click
     * with button 0 buys and with button 1 cancels for the owner; any other click on a listing
     * slot does nothing.
     */
    @Override
    public void m_150399_(int slotId, int button, net.minecraft.world.inventory.ClickType clickType, Player player) {
        if (slotId >= 0 && slotId < 54 && player instanceof ServerPlayer sp) {
            // slotId is resolved against the listings last placed in the slots.
            List<AuctionListing> listings = displayedListings;
            // A slot past the end of the displayed list holds nothing and is ignored. A stale
            // entry is harmless, because purchase and removeListing return false once the listing
            // is gone.
            if (slotId < listings.size()) {
                AuctionListing listing = listings.get(slotId);

                if (clickType == net.minecraft.world.inventory.ClickType.PICKUP) {
                    if (button == 0) {
                        // left click: buy
                        boolean ok = AuctionHouse.purchase(sp, listing);
                        if (ok) {
                            sp.getCapability(EconomyProvider.ECON_CAP).ifPresent(cap -> {
                                PacketHandler.sendToPlayer(new BalanceSyncPacket(cap.getBalance()), sp);
                            });
                            // refresh
                            sp.m_6915_();
                        }
                    } else if (button == 1) {
                        // right click: cancel
                        boolean isOwner = listing.seller != null ? listing.seller.equals(sp.m_20148_()) :
                                         (sp.m_36316_().getName().equals(listing.sellerName));
                        // Without a seller UUID, ownership falls back to matching the player's
                        // name against sellerName. removeListing must succeed before the item
                        // comes back, so a listing already bought or cancelled returns nothing.
                        if (isOwner && AuctionHouse.removeListing(listing.id)) {
                            // send Discord webhook for auction cancellation
                            com.elrezo.economy.discord.DiscordWebhook.sendAuctionCancelled(sp, listing);
                            // The copy goes to the inventory, or to m_36176_ when m_36356_ returns
                            // false, the same way purchase delivers items.
                            net.minecraft.world.item.ItemStack copy = listing.stack.m_41777_();
                            if (!sp.m_36356_(copy)) {
                                sp.m_36176_(copy, false);
                            }
                            sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("Listing cancelled.").m_130940_(ChatFormatting.RED));
                            // refresh
                            sp.m_6915_();
                        }
                    }
                }
            }
            return;
        }
        super.m_150399_(slotId, button, clickType, player);
    }
}
