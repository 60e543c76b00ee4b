/*
 * Produces the text for claim events. Severity picks a color, and styled turns a string into a
 * component with a bold "[Claims] " prefix. The other helpers return plain strings built from the
 * chunk's coordinates and dimension plus an amount formatted by the economy service. Refund
 * amounts and percentages are passed in by the caller; none are computed here.
 */
package com.elrezo.economy.claim;

import com.elrezo.economy.economy.EconomyService;

import net.minecraft.class_124;
import net.minecraft.class_2561;

/**
 * Builds the chat messages shown for claim events; helpers keep the wording in one place.
 */
public final class ClaimMessages {
    public enum Severity {
        /** Receipts for an actual transaction. */
        RECEIPT(class_124.field_1060),
        /** Non-transactional notices. */
        NOTICE(class_124.field_1061);

        /**
         * One color is applied to both the prefix and the message body in styled.
         */
        private final class_124 color;

        Severity(class_124 color) {
            this.color = color;
        }
    }

    private ClaimMessages() {
    }

    /** A {@code [Claims] text} component, colored by severity. */
    public static class_2561 styled(Severity severity, String text) {
        // The prefix gets the severity color plus bold, while the body gets the color only.
        return class_2561.method_43473()
            .method_10852(class_2561.method_43470("[Claims] ").method_27695(new class_124[]{severity.color, class_124.field_1067}))
            .method_10852(class_2561.method_43470(text).method_27692(severity.color));
    }

    public static String claimPurchased(EconomyService economy, ClaimedChunkInfo chunk, long cost) {
        return "Claimed chunk (" + chunk.chunkX() + ", " + chunk.chunkZ() + ") in " + chunk.dimension()
            + " for " + economy.formatCurrencyBalance(cost) + ".";
    }

    /**
     * Tells the player the chunk was unclaimed because the cost could not be paid.
     */
    public static String claimDenied(EconomyService economy, ClaimedChunkInfo chunk, long cost) {
        return "You can't afford the claim cost (" + economy.formatCurrencyBalance(cost) + ") - chunk ("
            + chunk.chunkX() + ", " + chunk.chunkZ() + ") in " + chunk.dimension() + " was unclaimed.";
    }

    /**
     * Refund and percent are shown exactly as given; for example, 75 and 75 read "refunded
     * <formatted 75> (75%)".
     */
    public static String claimRefunded(EconomyService economy, ClaimedChunkInfo chunk, long refund, int percent) {
        return "Unclaimed chunk (" + chunk.chunkX() + ", " + chunk.chunkZ() + ") in " + chunk.dimension()
            + " - refunded " + economy.formatCurrencyBalance(refund) + " (" + percent + "%).";
    }

    public static String forceloadPurchased(EconomyService economy, ClaimedChunkInfo chunk, long cost) {
        return "Force-loaded chunk (" + chunk.chunkX() + ", " + chunk.chunkZ() + ") in " + chunk.dimension()
            + " for " + economy.formatCurrencyBalance(cost) + ".";
    }

    public static String forceloadDenied(EconomyService economy, ClaimedChunkInfo chunk, long cost) {
        // Tells the player the force-load was removed because its cost could not be paid.
        return "You can't afford the force-load cost (" + economy.formatCurrencyBalance(cost) + ") - chunk ("
            + chunk.chunkX() + ", " + chunk.chunkZ() + ") in " + chunk.dimension() + " is no longer force-loaded.";
    }

    public static String forceloadRefunded(EconomyService economy, ClaimedChunkInfo chunk, long refund, int percent) {
        return "Removed force-load on chunk (" + chunk.chunkX() + ", " + chunk.chunkZ() + ") in " + chunk.dimension()
            + " - refunded " + economy.formatCurrencyBalance(refund) + " (" + percent + "%).";
    }
}
