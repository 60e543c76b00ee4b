/*
 * Maps placeholder keys to a player's balance text, accepting a long and a short key for each of
 * the raw and formatted forms, with or without enclosing percent signs. resolve and isSupported
 * both pass input through normalize, so they recognize the same spellings.
 */
package com.elrezo.economy.placeholder;

import com.elrezo.economy.economy.EconomyService;

import java.util.UUID;

public final class EconomyPlaceholders {
    public static final String BALANCE = "migueleconomymax_balance";
    public static final String BALANCE_FORMATTED = "migueleconomymax_balance_formatted";
    public static final String SHORT_BALANCE = "meco_balance";
    public static final String SHORT_BALANCE_FORMATTED = "meco_balance_formatted";

    private EconomyPlaceholders() {
    }

    public static String resolve(EconomyService economyService, UUID playerId, String placeholder) {
        if (economyService == null || playerId == null || placeholder == null) {
            return null;
        }

        String normalized = normalize(placeholder);
        return switch (normalized) {
            // Long and short keys share one branch; the boolean picks the unformatted (false) or
            // formatted (true) display.
            case BALANCE, SHORT_BALANCE -> economyService.formatDisplayBalance(playerId, false);
            case BALANCE_FORMATTED, SHORT_BALANCE_FORMATTED -> economyService.formatDisplayBalance(playerId, true);
            default -> null;
        };
    }

    public static boolean isSupported(String placeholder) {
        if (placeholder == null) {
            return false;
        }

        String normalized = normalize(placeholder);
        return BALANCE.equals(normalized)
                || BALANCE_FORMATTED.equals(normalized)
                || SHORT_BALANCE.equals(normalized)
                || SHORT_BALANCE_FORMATTED.equals(normalized);
    }

    private static String normalize(String placeholder) {
        String normalized = placeholder.trim();
        // Strips one pair of enclosing percent signs after trimming, so " %meco_balance% " becomes
        // "meco_balance". A lone "%" fails the length check and is returned as is.
        if (normalized.length() >= 2 && normalized.startsWith("%") && normalized.endsWith("%")) {
            return normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }
}
