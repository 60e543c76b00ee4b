/*
 * Names the three states a listing can be in, each with a lowercase name used in payloads and a
 * capitalised display name. CANCELLED and EXPIRED both count as returned, while ACTIVE does not.
 */
package com.elrezo.economy.market;

public enum MarketListingStatus {
    ACTIVE("active", "Active"),
    CANCELLED("cancelled", "Cancelled"),
    EXPIRED("expired", "Expired");

    private final String serializedName;
    private final String displayName;

    MarketListingStatus(String serializedName, String displayName) {
        this.serializedName = serializedName;
        this.displayName = displayName;
    }

    public String getSerializedName() {
        return serializedName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isActive() {
        return this == ACTIVE;
    }

    public boolean isReturned() {
        return this == CANCELLED || this == EXPIRED;
    }

    /**
     * Matches while ignoring case, so "EXPIRED" gives EXPIRED. Null, or an unknown name such as
     * "sold", gives ACTIVE instead of failing.
     */
    public static MarketListingStatus fromSerializedName(String value) {
        if (value != null) {
            for (MarketListingStatus status : values()) {
                if (status.serializedName.equalsIgnoreCase(value)) {
                    return status;
                }
            }
        }
        return ACTIVE;
    }
}
