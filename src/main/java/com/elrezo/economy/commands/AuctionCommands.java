/*
 * Registers the /ah command tree and runs its four actions: opening the auction view, listing the
 * held item for a price, and locking or unlocking the house. open and sell both read the shared
 * lock flag from AuctionHouse, which only lock and unlock change, and sources passing m_6761_(2)
 * skip that check. sell runs its checks in a fixed order (lock, player, empty hand, blacklist,
 * listing cap). It takes the item from the hand and calls AuctionHouse.addListing only after every
 * check passes. Each handler returns 1 on success and 0 on refusal, as Brigadier expects.
 */
package com.elrezo.economy.commands;

import com.elrezo.economy.Config;
import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.auction.AuctionHouse;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class AuctionCommands {
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Brigadier's requires hides the lock and unlock nodes from sources that fail m_6761_(2),
        // and longArg(1) rejects a price below 1 before sell runs.
        d.register(Commands.m_82127_("ah")
            .executes(ctx -> open(ctx.getSource()))
            .then(Commands.m_82127_("sell")
                .then(Commands.m_82129_("price", LongArgumentType.longArg(1))
                    .executes(ctx -> sell(ctx.getSource(), LongArgumentType.getLong(ctx, "price")))))
            .then(Commands.m_82127_("lock").requires(src -> src.m_6761_(2))
                .executes(ctx -> lock(ctx.getSource())))
            .then(Commands.m_82127_("unlock").requires(src -> src.m_6761_(2))
                .executes(ctx -> unlock(ctx.getSource())))
        );
    }

    private static int open(CommandSourceStack src) {
        try {
            // The lock is checked before the player is resolved, so a locked house refuses every
            // source without the bypass with the same message.
            if (AuctionHouse.isLocked() && !src.m_6761_(2)) {
                src.m_81352_(Component.m_237113_("The auction house is currently locked by an administrator.").m_130940_(ChatFormatting.RED));
                return 0;
            }

            ServerPlayer p;
            // If m_81375_ throws CommandSyntaxException, the command ends with 0 and sends no
            // message.
            try { p = src.m_81375_(); } catch (CommandSyntaxException e) { return 0; }
            MiguelEconomy.openAuction(p);
            return 1;
        } catch (Exception e) {
            MiguelEconomy.LOGGER.error("Error executing /ah command", e);
            src.m_81352_(Component.m_237113_("An internal error occurred. Please contact an administrator.").m_130940_(ChatFormatting.RED));
            return 0;
        }
    }

    private static int sell(CommandSourceStack src, long price) {
        try {
            if (AuctionHouse.isLocked() && !src.m_6761_(2)) {
                src.m_81352_(Component.m_237113_("The auction house is currently locked by an administrator.").m_130940_(ChatFormatting.RED));
                return 0;
            }

            ServerPlayer p;
            try { p = src.m_81375_(); } catch (CommandSyntaxException e) { return 0; }
            ItemStack held = p.m_21205_();
            if (held.m_41619_()) {
                src.m_81352_(Component.m_237113_("Hold an item to sell.").m_130940_(ChatFormatting.RED));
                return 0;
            }

            // Checking for blacklisted items
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(held.m_41720_());
            // The registry key is turned into its full string form and matched with contains, so a
            // blacklist entry must equal that string exactly to block the item.
            String itemId = id.toString();
            if (Config.AUCTION_BLACKLISTED_ITEMS.get().contains(itemId)) {
                src.m_81352_(Component.m_237113_("This item cannot be sold on the auction house.").m_130940_(ChatFormatting.RED));
                return 0;
            }

            // Checking for max listings per player
            int maxListings = Config.AUCTION_MAX_LISTINGS_PER_PLAYER.get();
            // A configured value of 0 or less turns the cap off; with a cap of 5, a player who
            // already has 5 listings is refused and one with 4 may add a fifth.
            if (maxListings > 0) {
                int currentListings = AuctionHouse.getListingCountForPlayer(p.m_20148_());
                if (currentListings >= maxListings) {
                    src.m_81352_(Component.m_237113_("You have reached the maximum of " + maxListings + " listings.").m_130940_(ChatFormatting.RED));
                    return 0;
                }
            }

            // toList and its count are read from held before held.m_41774_ is called with that
            // count, so both reflect the hand as it was when the checks ran.
            ItemStack toList = held.m_41777_();
            int count = toList.m_41613_();
            held.m_41774_(count);
            // When held's count ends at 0 or below, the main-hand slot is set to
            // ItemStack.f_41583_ instead of keeping the drained stack.
            if (held.m_41613_() <= 0) p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // The listing is added last, so a refusal by any check above leaves no listing behind.
            AuctionHouse.addListing(p, toList, price);
            return 1;
        } catch (Exception e) {
            MiguelEconomy.LOGGER.error("Error executing /ah sell command", e);
            src.m_81352_(Component.m_237113_("An internal error occurred. Please contact an administrator.").m_130940_(ChatFormatting.RED));
            return 0;
        }
    }

    private static int lock(CommandSourceStack src) {
        // Only changes the flag that open and sell consult; it needs no player and works for any
        // source that passes the requires check.
        AuctionHouse.setLocked(true);
        src.m_288197_(() -> Component.m_237113_("Auction house has been locked.").m_130940_(ChatFormatting.YELLOW), true);
        return 1;
    }

    private static int unlock(CommandSourceStack src) {
        AuctionHouse.setLocked(false);
        src.m_288197_(() -> Component.m_237113_("Auction house has been unlocked.").m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }
}
