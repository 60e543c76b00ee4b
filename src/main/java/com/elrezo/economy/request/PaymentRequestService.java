/*
 * Keeps pending pay-me requests in memory, keyed by a random id, and settles them through the
 * economy service. create validates and stores a request, then sends the target a clickable prompt
 * whose buttons run the accept and deny commands with that id. accept and deny both go through
 * claim, which atomically removes the entry before anything else happens. Expiry is judged against
 * the configured timeout at read time. purgeExpired, reached from create and from the periodic
 * sweep, removes stale entries and notifies whichever of the two players are online.
 */
package com.elrezo.economy.request;

import com.elrezo.economy.command.DurationText;
import com.elrezo.economy.compat.ChatCompat;
import com.elrezo.economy.compat.ServerCompat;
import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.MoneyText;

import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * Holds pending "pay me" requests between players.
 *
 * <p>Money only ever moves through {@link EconomyService#pay}, so a request is
 * subject to the same checks as a direct payment.
 */
public class PaymentRequestService {

    /**
     * A requester may have at most 5 outstanding requests across all targets, and a target may
     * receive at most 10 from everyone combined. Reasons are cut to 64 kept characters.
     */
    private static final int MAX_PENDING_PER_REQUESTER = 5;
    private static final int MAX_PENDING_PER_TARGET = 10;
    private static final int MAX_REASON_LENGTH = 64;

    /**
     * Outcome of a request operation: a chat {@code message} plus whether the
     * operation succeeded.
     */
    public record Result(boolean success, class_2561 message) {

        /**
         * Wraps a plain string as literal chat text; ok takes already-built text so amounts can
         * carry MoneyText styling.
         */
        static Result fail(String message) {
            return new Result(false, class_2561.method_43470(message));
        }

        static Result ok(class_2561 message) {
            return new Result(true, message);
        }
    }

    private final EconomyService economyService;

    /**
     * Keyed by the request's id, the same string embedded in the Accept and Deny commands, so a
     * click looks the entry up directly.
     */
    private final Map<String, PaymentRequest> pending = new ConcurrentHashMap<>();

    public PaymentRequestService(EconomyService economyService) {
        this.economyService = economyService;
    }

    /**
     * Records a request from {@code requester} asking {@code target} for
     * {@code amount}, optionally explaining it. Nothing is transferred until the
     * target accepts.
     */
    public Result create(class_3222 requester, class_3222 target, long amount, String rawReason) {
        EconomyConfig config = economyService.getConfig();
        if (!config.isRequestCommandEnabled()) {
            return Result.fail("Payment requests are disabled on this server.");
        }
        if (requester.method_5667().equals(target.method_5667())) {
            return Result.fail("You cannot request money from yourself.");
        }

        if (amount < 1L) {
            return Result.fail("Amount must be at least 1.");
        }

        // Expired entries are purged first so they neither block a new request to the same target
        // nor count toward the limits, and their owners get expiry notices.
        purgeExpired(config, ServerCompat.server(requester));

        int outgoing = 0;
        int incoming = 0;
        // One pass does three checks. An existing request to the same target fails at once.
        // Otherwise the requester's requests to anyone count as outgoing, and every request to
        // this target from any requester counts as incoming. For example, a requester with five
        // live requests to other players reaches outgoing 5 and is refused.
        for (PaymentRequest request : pending.values()) {
            if (request.requesterId().equals(requester.method_5667())) {
                if (request.targetId().equals(target.method_5667())) {
                    return Result.fail("You already have a pending request to " + target.method_5477().getString() + ".");
                }
                outgoing++;
            }
            if (request.targetId().equals(target.method_5667())) {
                incoming++;
            }
        }
        if (outgoing >= MAX_PENDING_PER_REQUESTER) {
            return Result.fail("You have too many pending requests. Wait for one to be answered or expire.");
        }
        if (incoming >= MAX_PENDING_PER_TARGET) {
            return Result.fail(target.method_5477().getString() + " has too many pending requests right now. Try again later.");
        }

        // The reason is sanitized once at creation, and the prompt shows the stored value.
        PaymentRequest request = new PaymentRequest(
                UUID.randomUUID().toString(),
                requester.method_5667(),
                requester.method_5477().getString(),
                target.method_5667(),
                target.method_5477().getString(),
                amount,
                sanitizeReason(rawReason),
                Instant.now()
        );
        pending.put(request.id(), request);

        // The timeout shown to both players is read now, but expiry rereads the config on each
        // check, so a later config change moves the real deadline.
        int timeoutSeconds = config.getRequestTimeoutSeconds();
        sendRequestPrompt(target, request, timeoutSeconds);
        return Result.ok(class_2561.method_43470("Requested ")
                .method_10852(MoneyText.of(economyService, amount))
                .method_10852(class_2561.method_43470(" from " + request.targetName()
                        + ". It expires in " + DurationText.of(timeoutSeconds) + ".")));
    }

    /**
     * Accepts a request: transfers the amount from the target to the original
     * requester. A request is removed before the payment runs, so concurrent
     * clicks cannot both settle it.
     */
    public Result accept(class_3222 target, String requestId) {
        EconomyConfig config = economyService.getConfig();
        if (!config.isRequestCommandEnabled()) {
            return Result.fail("Payment requests are disabled on this server.");
        }

        // claim both removes and validates the request. Once it returns non-null the entry is
        // gone, so if the payment below fails the request is not restored and must be created
        // again.
        PaymentRequest request = claim(target, requestId, config);
        if (request == null) {
            return Result.fail("That payment request is no longer available.");
        }

        EconomyService.EconomyResult payment = economyService.pay(
                request.targetId(),
                target.method_5477().getString(),
                request.requesterId(),
                request.requesterName(),
                request.amount()
        );
        // Failure text from the economy service is passed through unchanged, and the requester is
        // not told.
        if (!payment.isSuccess()) {
            return Result.fail(payment.getMessage());
        }

        // The notice reaches the requester only if sendTo finds them; the payment itself has
        // already gone through either way.
        sendTo(ServerCompat.server(target), request.requesterId(), class_2561.method_43470(target.method_5477().getString() + " accepted your payment request and paid ")
                .method_10852(MoneyText.of(economyService, request.amount()))
                .method_10852(class_2561.method_43470(".")));
        return Result.ok(class_2561.method_43470("Paid ")
                .method_10852(MoneyText.of(economyService, request.amount()))
                .method_10852(class_2561.method_43470(" to " + request.requesterName() + ".")));
    }

    /** Declines a request addressed to {@code target} and notifies the requester. */
    public Result deny(class_3222 target, String requestId) {
        // Unlike accept, no enabled check is made here, so pending requests can still be declined
        // after the command is switched off.
        PaymentRequest request = claim(target, requestId, economyService.getConfig());
        if (request == null) {
            return Result.fail("That payment request is no longer available.");
        }

        sendTo(ServerCompat.server(target), request.requesterId(), class_2561.method_43470(target.method_5477().getString() + " denied your payment request for ")
                .method_10852(MoneyText.of(economyService, request.amount()))
                .method_10852(class_2561.method_43470(".")));
        return Result.ok(class_2561.method_43470("Denied " + request.requesterName() + "'s request for ")
                .method_10852(MoneyText.of(economyService, request.amount()))
                .method_10852(class_2561.method_43470(".")));
    }

    /** Drops all pending requests. */
    public void clear() {
        pending.clear();
    }

    /**
     * Drops expired requests and tells both sides. If {@code server} is null,
     * the entries are dropped silently.
     */
    public void sweep(MinecraftServer server) {
        // Returns early on an empty map so the config is not fetched on every sweep when nothing
        // is pending.
        if (pending.isEmpty()) {
            return;
        }

        purgeExpired(economyService.getConfig(), server);
    }

    /**
     * Removes the request addressed to {@code target} and returns it, or null if
     * it does not exist, belongs to someone else, or has expired. Used by both
     * accept and deny so a target can only ever settle their own requests.
     */
    private PaymentRequest claim(class_3222 target, String requestId, EconomyConfig config) {
        if (requestId == null || requestId.isBlank()) {
            return null;
        }

        // Lookup and ownership check happen before removal, so a player holding someone else's id
        // cannot remove that entry.
        PaymentRequest request = pending.get(requestId);
        if (request == null || !request.targetId().equals(target.method_5667())) {
            return null;
        }
        // remove(key, value) succeeds for only one caller, so two concurrent accepts, or an accept
        // racing a deny, cannot both get the same request.
        if (!pending.remove(requestId, request)) {
            return null;
        }
        // Expiry is checked after removal, so an expired entry reached here is discarded without
        // the expiry notices purgeExpired would send.
        if (isExpired(request, config)) {
            return null;
        }
        return request;
    }

    private void purgeExpired(EconomyConfig config, MinecraftServer server) {
        // Iterator removal on the concurrent map's entry set deletes the live entry while
        // iteration continues.
        Iterator<Map.Entry<String, PaymentRequest>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            PaymentRequest request = iterator.next().getValue();
            if (!isExpired(request, config)) {
                continue;
            }

            iterator.remove();
            // With no server the entry is still removed; only the notices are skipped.
            if (server == null) {
                continue;
            }
            sendTo(server, request.requesterId(), class_2561.method_43470("Your payment request to " + request.targetName() + " for ")
                    .method_10852(MoneyText.of(economyService, request.amount()))
                    .method_10852(class_2561.method_43470(" expired.")));
            sendTo(server, request.targetId(), class_2561.method_43470(request.requesterName() + "'s payment request for ")
                    .method_10852(MoneyText.of(economyService, request.amount()))
                    .method_10852(class_2561.method_43470(" expired.")));
        }
    }

    private static boolean isExpired(PaymentRequest request, EconomyConfig config) {
        // A request is expired only once now is strictly past createdAt plus the timeout. With a
        // 60-second timeout, a request made at time t is still valid at t+60s and expires just
        // after.
        return Instant.now().isAfter(request.createdAt().plusSeconds(config.getRequestTimeoutSeconds()));
    }

    private void sendRequestPrompt(class_3222 target, PaymentRequest request, int timeoutSeconds) {
        class_5250 requester = class_2561.method_43470(request.requesterName()).method_27692(class_124.field_1054);
        target.method_64398(class_2561.method_43473()
                .method_10852(requester)
                .method_10852(class_2561.method_43470(" is requesting ").method_27692(class_124.field_1068))
                .method_10852(MoneyText.of(economyService, request.amount()).method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470(" from you.").method_27692(class_124.field_1068)));

        if (request.hasReason()) {
            target.method_64398(class_2561.method_43470("Reason: ").method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(request.reason()).method_27692(class_124.field_1068)));
        }

        // Both buttons embed the request id in their commands. The hover on Accept shows the
        // amount and recipient, so the target sees what clicking pays.
        target.method_64398(class_2561.method_43473()
                .method_10852(button("Accept", class_124.field_1060, "/request accept " + request.id(),
                        class_2561.method_43470("Pay ")
                                .method_10852(MoneyText.of(economyService, request.amount()))
                                .method_10852(class_2561.method_43470(" to " + request.requesterName()))))
                .method_10852(class_2561.method_43470(" "))
                .method_10852(button("Deny", class_124.field_1061, "/request deny " + request.id(),
                        class_2561.method_43470("Decline this request")))
                .method_10852(class_2561.method_43470(" expires in " + DurationText.of(timeoutSeconds)).method_27692(class_124.field_1063)));
    }

    /**
     * Renders the label in brackets, applies the given color plus a second fixed formatting, and
     * attaches ChatCompat's run-command and show-text values built from command and hint.
     */
    private static class_5250 button(String label, class_124 color, String command, class_2561 hint) {
        return class_2561.method_43470("[" + label + "]")
                .method_27695(color, class_124.field_1067)
                .method_27694(style -> style
                        .method_10958(ChatCompat.runCommand(command))
                        .method_10949(ChatCompat.showText(hint)));
    }

    private static void sendTo(MinecraftServer server, UUID playerId, class_2561 message) {
        if (server == null) {
            return;
        }
        // Looks up the player by UUID; when the lookup returns null the message is silently
        // dropped.
        class_3222 player = server.method_3760().method_14602(playerId);
        if (player != null) {
            player.method_64398(message);
        }
    }

    /**
     * Strips formatting codes and control characters from a requester-supplied
     * reason so it can be echoed to another player's chat safely. Returns null
     * when nothing usable remains.
     */
    private static String sanitizeReason(String raw) {
        if (raw == null) {
            return null;
        }

        StringBuilder cleaned = new StringBuilder(Math.min(raw.length(), MAX_REASON_LENGTH));
        // The 64-character cap counts kept characters only, so stripped ones do not use up the
        // budget. Trimming happens afterwards, so leading spaces count toward the cap and the
        // result can be shorter than 64.
        for (int i = 0; i < raw.length() && cleaned.length() < MAX_REASON_LENGTH; i++) {
            char c = raw.charAt(i);
            if (isStripped(c)) {
                continue;
            }
            cleaned.append(c);
        }

        String reason = cleaned.toString().trim();
        // A reason made only of spaces and newlines trims to empty and becomes null, so hasReason
        // is false and no Reason line is shown.
        return reason.isEmpty() ? null : reason;
    }

    private static boolean isStripped(char c) {
        // c < 0x20 also removes tab and newline, so a multi-line reason collapses into one line
        // with no separator. The other tests remove DEL and the listed code point ranges.
        return c == '§'
                || c < 0x20
                || c == 0x7F
                || c == 0x200B
                || (c >= 0x200E && c <= 0x200F)
                || (c >= 0x202A && c <= 0x202E)
                || (c >= 0x2066 && c <= 0x2069);
    }
}
