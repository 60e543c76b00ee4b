/*
 * Lists the kinds of balance events in the transaction log, turns their logged type strings back
 * into constants, and groups them into feature families for filtering. Older short names such as
 * "give" map to their ADMIN_ constants, and anything else is tried as a constant name in any
 * letter case.
 */
package com.elrezo.economy.economy;

import java.util.Locale;

public enum TransactionType {
    PAY,
    ADMIN_GIVE,
    ADMIN_TAKE,
    ADMIN_SET,
    ADMIN_RESET,
    DEATH_PENALTY,
    SHOP_BUY,
    SHOP_SELL,
    MONEY_REDEEM,
    ORDER_CREATION_TAX,
    MARKET_LISTING_CREATED,
    MARKET_LISTING_REPRICED,
    MARKET_LISTING_CANCELLED,
    MARKET_PURCHASE,
    MARKET_SALE,
    MARKET_LISTING_EXPIRED,
    ORDER_CREATED,
    ORDER_RESERVED,
    ORDER_PARTIALLY_FULFILLED,
    ORDER_COMPLETED,
    ORDER_CLAIMED,
    ORDER_CANCELLED,
    ORDER_REFUNDED,
    BANKER_DEPOSIT,
    BANKER_WITHDRAW,
    CLAIM_PURCHASE,
    CLAIM_REFUND,
    DAILY_REWARD;

    /**
     * Matching ignores case and surrounding spaces, e.g. " Take " gives ADMIN_TAKE and
     * "market_sale" gives MARKET_SALE. Blank, null or unknown input returns null, which makes
     * TransactionStore skip a legacy line.
     */
    public static TransactionType fromSerializedName(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "pay" -> PAY;
            case "give" -> ADMIN_GIVE;
            case "take" -> ADMIN_TAKE;
            case "set" -> ADMIN_SET;
            case "reset" -> ADMIN_RESET;
            case "death_penalty" -> DEATH_PENALTY;
            case "shop_buy" -> SHOP_BUY;
            case "shop_sell" -> SHOP_SELL;
            case "money_redeem" -> MONEY_REDEEM;
            case "order_creation_tax" -> ORDER_CREATION_TAX;
            default -> fromEnumName(value.trim());
        };
    }

    /**
     * valueOf throws for unknown names, and that is turned into null here.
     */
    private static TransactionType fromEnumName(String value) {
        try {
            return TransactionType.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public boolean isMarket() {
        return switch (this) {
            case MARKET_LISTING_CREATED, MARKET_LISTING_REPRICED, MARKET_LISTING_CANCELLED,
                    MARKET_PURCHASE, MARKET_SALE, MARKET_LISTING_EXPIRED -> true;
            default -> false;
        };
    }

    public boolean isShop() {
        return this == SHOP_BUY || this == SHOP_SELL;
    }

    /**
     * ORDER_CREATION_TAX counts as an order type here as well as having its own legacy parser.
     */
    public boolean isOrder() {
        return switch (this) {
            case ORDER_CREATION_TAX, ORDER_CREATED, ORDER_RESERVED, ORDER_PARTIALLY_FULFILLED,
                    ORDER_COMPLETED, ORDER_CLAIMED, ORDER_CANCELLED, ORDER_REFUNDED -> true;
            default -> false;
        };
    }

    public boolean isBanker() {
        return this == BANKER_DEPOSIT || this == BANKER_WITHDRAW;
    }

    public boolean isClaim() {
        return this == CLAIM_PURCHASE || this == CLAIM_REFUND;
    }

    public boolean isDaily() {
        return this == DAILY_REWARD;
    }
}
