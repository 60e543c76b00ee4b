/*
 * Implements the "claim" command, which reports claim totals either for the caller (no argument)
 * or for one named player. Both branches end in showSummary, which reads a summary from the claim
 * service and sends it to the source as a series of lines. Only the no-argument branch passes the
 * player as self, which switches the wording to second person and adds a line about the chunk the
 * player stands in. All money amounts go through the economy service's formatter. The command
 * result is the owner's claimed chunk count, or 0 when claiming is inactive.
 */
package com.elrezo.economy.claim;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.PlayerRef;
import com.elrezo.economy.compat.ServerCompat;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2191;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class ClaimCommands {
    /**
     * Thrown by getSingleGameProfile when the argument resolves to no profile, or to a profile
     * without an id.
     */
    private static final SimpleCommandExceptionType ERROR_PLAYER_NOT_FOUND = new SimpleCommandExceptionType(
        net.minecraft.class_2561.method_43470("Player not found."));
    /**
     * Thrown by getSingleGameProfile when the argument resolves to more than one profile.
     */
    private static final SimpleCommandExceptionType ERROR_MULTIPLE_PLAYERS_FOUND = new SimpleCommandExceptionType(
        net.minecraft.class_2561.method_43470("Multiple players found. Use an exact player name or UUID."));

    public static LiteralArgumentBuilder<class_2168> buildNode() {
        return class_2170.method_9247("claim")
            .executes(context -> {
                class_3222 player = ((class_2168) context.getSource()).method_9207();
                // The caller's own UUID and name identify the owner, and the same player is passed
                // as self.
                return showSummary((class_2168) context.getSource(), player.method_5667(), player.method_5477().getString(), player);
            })
            .then(class_2170.method_9244("player", class_2191.method_9329())
                .executes(context -> {
                    PlayerRef target = getSingleGameProfile(context, "player");
                    // Passes null as self even when the target is the caller, so this branch never
                    // shows "You" wording or the standing-claim line.
                    return showSummary((class_2168) context.getSource(), target.id(), target.nameOrEmpty(), null);
                }));
    }

    /**
     * A non-null self selects second-person wording and triggers appendStandingClaim. The return
     * value becomes the command result; for example, an owner with 3 chunks yields 3. An inactive
     * service sends an error and returns 0 without reading a summary.
     */
    private static int showSummary(class_2168 source, UUID owner, String ownerName, class_3222 self) {
        ClaimService service = MiguelEconomy.getClaimService();
        if (!service.isActive()) {
            source.method_9213(net.minecraft.class_2561.method_43470("Chunk claiming is not active on this server."));
            return 0;
        }
        ClaimService.ClaimSummary summary = service.getSummary(owner);
        boolean isSelf = self != null;
        // Only the zero-chunks line uses subject; the header builds its own text from ownerName.
        String subject = isSelf ? "You" : ownerName;

        source.method_9226(() -> net.minecraft.class_2561.method_43473()
            .method_10852(net.minecraft.class_2561.method_43470("Claims").method_27695(new class_124[]{class_124.field_1065, class_124.field_1067}))
            .method_10852(net.minecraft.class_2561.method_43470(isSelf ? " summary" : " summary for " + ownerName).method_27692(class_124.field_1080)), false);

        // With no chunks the paid and resell lines are skipped, but the balance line below is
        // still sent.
        if (summary.chunks() == 0) {
            source.method_9226(() -> net.minecraft.class_2561.method_43470(subject + (isSelf ? " don't" : " doesn't") + " own any claimed chunks.").method_27692(class_124.field_1080), false);
        } else {
            // The force-load count is appended only when positive, for example "Claimed chunks: 4
            // (1 force-loaded)".
            source.method_9226(() -> net.minecraft.class_2561.method_43470("Claimed chunks: " + summary.chunks()
                + (summary.forceloaded() > 0 ? " (" + summary.forceloaded() + " force-loaded)" : "")).method_27692(class_124.field_1068), false);
            source.method_9226(() -> net.minecraft.class_2561.method_43470("Total paid: " + format(summary.totalPaid())).method_27692(class_124.field_1068), false);
            source.method_9226(() -> net.minecraft.class_2561.method_43470("Resell value: " + format(summary.resellValue()) + " (" + summary.resellPercent() + "% back on unclaim)").method_27692(class_124.field_1068), false);
        }
        String balanceText = format(summary.balance());
        source.method_9226(() -> net.minecraft.class_2561.method_43470("Balance: " + balanceText).method_27692(class_124.field_1068), false);
        if (isSelf) {
            appendStandingClaim(source, self, summary.resellPercent());
        }
        return summary.chunks();
    }

    /**
     * Looks up the tracked claim at the player's current chunk, using the dimension id string plus
     * chunk coordinates. When no tracked claim is there, it sends a notice and stops.
     */
    private static void appendStandingClaim(class_2168 source, class_3222 player, int percent) {
        String dimension = player.method_37908().method_27983().method_29177().toString();
        ClaimLedgerStore.KnownClaim here = MiguelEconomy.getClaimService().claimAt(dimension, player.method_31476().field_9181, player.method_31476().field_9180);
        if (here == null) {
            source.method_9226(() -> net.minecraft.class_2561.method_43470("You're not standing in a tracked claim.").method_27692(class_124.field_1063), false);
            return;
        }
        // Paid covers both the claim price and the force-load price. Multiplying before dividing
        // keeps precision, and integer division truncates: 250 paid at 75% gives 18750 / 100 =
        // 187.
        long paid = here.getPricePaid() + here.getForceloadPricePaid();
        long resell = paid * percent / 100L;
        boolean mine = here.getOwner().equals(player.method_5667());
        // The owner note appears only when the chunk belongs to someone other than the caller.
        String ownerNote = mine ? "" : " (owned by " + ownerLabel(source, here.getOwner()) + ")";
        source.method_9226(() -> net.minecraft.class_2561.method_43470("This chunk: paid " + format(paid) + ", resell " + format(resell) + ownerNote + (here.isForceLoaded() ? " [force-loaded]" : ""))
            .method_27692(class_124.field_1075), false);
    }

    /**
     * Prefers the name of an online player, then the cached name, and falls back to the UUID
     * string when the cached name is null or blank.
     */
    private static String ownerLabel(class_2168 source, java.util.UUID owner) {
        class_3222 online = source.method_9211().method_3760().method_14602(owner);
        if (online != null) {
            return online.method_5477().getString();
        }
        String cached = com.elrezo.economy.compat.ServerCompat.cachedPlayerName(source.method_9211(), owner);
        return cached == null || cached.isBlank() ? owner.toString() : cached;
    }

    private static String format(long amount) {
        return MiguelEconomy.getEconomyService().formatCurrencyBalance(amount);
    }

    /**
     * The argument may resolve to several profiles, so this requires exactly one. A lone profile
     * with a null id is treated the same as no match.
     */
    private static PlayerRef getSingleGameProfile(CommandContext<class_2168> context, String argument) throws CommandSyntaxException {
        Collection<PlayerRef> profiles = ServerCompat.gameProfiles(context, argument);
        if (profiles.isEmpty()) {
            throw ERROR_PLAYER_NOT_FOUND.create();
        }
        if (profiles.size() > 1) {
            throw ERROR_MULTIPLE_PLAYERS_FOUND.create();
        }
        PlayerRef profile = profiles.iterator().next();
        if (profile.id() == null) {
            throw ERROR_PLAYER_NOT_FOUND.create();
        }
        return profile;
    }
}
