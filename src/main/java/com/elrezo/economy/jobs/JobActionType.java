package com.elrezo.economy.jobs;

import java.util.Locale;

/**
 * What a player does to earn job XP. jobs.json names an action by its enum name.
 */
public enum JobActionType {
    BLOCK_BREAK,
    ENTITY_KILL,
    CROP_HARVEST,
    VILLAGER_TRADE,
    AH_BUY,
    AH_SELL,
    SHOP_BUY,
    SHOP_SELL;

    /**
     * @return the action with this name in any case, or null for null or an unknown name
     */
    public static JobActionType fromString(String value) {
        if (value == null) {
            return null;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
