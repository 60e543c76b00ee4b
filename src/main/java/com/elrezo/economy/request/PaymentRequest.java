package com.elrezo.economy.request;

import java.time.Instant;
import java.util.UUID;

/**
 * One pending "pay me" request: {@code requesterName} is asking
 * {@code targetName} to send {@code amount}.
 *
 * @param reason optional requester-supplied reason, already sanitized; null if
 *        none was given
 */
public record PaymentRequest(
        String id,
        UUID requesterId,
        String requesterName,
        UUID targetId,
        String targetName,
        long amount,
        String reason,
        Instant createdAt
) {

    /** Whether a non-blank reason was given. */
    public boolean hasReason() {
        // Sanitisation already maps blank input to null; the blank check also covers records built
        // elsewhere.
        return reason != null && !reason.isBlank();
    }
}
