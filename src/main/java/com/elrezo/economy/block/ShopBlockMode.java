package com.elrezo.economy.block;

/**
 * What a Tier 2 Shop Block trades. The id is the lowercase string the config screen sends and
 * reads; the display name is capitalised, and messages add "ing" to its lowercase form.
 */
public enum ShopBlockMode {
    BUY("buy", "Buy"),
    SELL("sell", "Sell");

    private final String id;
    private final String displayName;

    ShopBlockMode(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Only "buy" (any case) means buying; anything else, null included, falls back to selling, as
     * the config screen reads the mode.
     */
    public static ShopBlockMode fromId(String id) {
        return BUY.id.equalsIgnoreCase(id) ? BUY : SELL;
    }
}
