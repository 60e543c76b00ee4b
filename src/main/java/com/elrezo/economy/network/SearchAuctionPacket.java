/*
 * Sends a player's auction search text from client to server. The server stores it per player in
 * ClientSearchData and, if that player's open menu is an AuctionMenu, asks it to refresh its
 * listings. The 256 limit appears in both the decoding constructor and encode, so the two must
 * change together.
 */
package com.elrezo.economy.network;

import com.elrezo.economy.auction.AuctionMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet sent from client to server to update auction search query
 */
public class SearchAuctionPacket {
    private final String query;

    public SearchAuctionPacket(String query) {
        // Null becomes an empty string, so encode never writes null.
        this.query = query == null ? "" : query;
    }

    public SearchAuctionPacket(FriendlyByteBuf buffer) {
        this.query = buffer.m_130136_(256); // Max 256 characters
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(query, 256);
    }

    /**
     * The query is stored before refreshListings, so the refresh runs with the new query already
     * in place. A missing sender drops the packet without effect.
     */
    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // Server-side handling
            ServerPlayer player = context.get().getSender();
            if (player != null) {
                ClientSearchData.setServerSearchQuery(player.m_20148_(), query);

                // Only an open AuctionMenu is refreshed; under any other menu the query is still
                // stored for later.
                AbstractContainerMenu containerMenu = player.f_36096_;
                if (containerMenu instanceof AuctionMenu menu) {
                    menu.refreshListings();
                }
            }
        });
        context.get().setPacketHandled(true);
    }

    public String getQuery() {
        return query;
    }
}
