/*
 * Writes marker tags onto item stacks used by shop, auction and job screens. Each apply method
 * starts from createBaseTag, which copies the stack's existing tag or makes an empty one and
 * stamps KEY_TYPE with a type string. The method then adds its own fields and writes the whole tag
 * back onto the stack. Because existing keys are copied, a later call overwrites only the keys it
 * sets plus the type marker.
 */
package com.elrezo.economy.tooltip;

import net.minecraft.class_1799;
import net.minecraft.class_2487;

/**
 * Attaches small tooltip marker tags to ItemStacks.
 */
public final class TooltipData {

    public static final String KEY_TYPE = "MiguelEconomyTooltip";

    private TooltipData() {
    }

    public static void applyShopCategoryData(class_1799 stack, String categoryName) {
        class_2487 tag = createBaseTag(stack, "shop_category");
        tag.method_10582("CategoryName", categoryName);
        stack.method_7980(tag);
    }

    /**
     * A price is written only when its flag is true, so a reader should check CanBuy or CanSell
     * first. When CanBuy is false, no new BuyPrice is written, but one left from an earlier call
     * stays in the copied tag.
     */
    public static void applyShopItemData(class_1799 stack, boolean canBuy, long buyPrice, boolean canSell, long sellPrice) {
        class_2487 tag = createBaseTag(stack, "shop_item");
        tag.method_10556("CanBuy", canBuy);
        if (canBuy) {
            tag.method_10544("BuyPrice", buyPrice);
        }
        tag.method_10556("CanSell", canSell);
        if (canSell) {
            tag.method_10544("SellPrice", sellPrice);
        }
        stack.method_7980(tag);
    }

    public static void applyShopBackData(class_1799 stack) {
        class_2487 tag = createBaseTag(stack, "shop_back");
        stack.method_7980(tag);
    }

    public static void applyAuctionListingData(class_1799 stack, long price, int quantity, String sellerName, boolean available) {
        class_2487 tag = createBaseTag(stack, "auction_listing");
        tag.method_10544("Price", price);
        tag.method_10569("Quantity", quantity);
        // A null seller is stored as an empty string, so the string write never receives null.
        tag.method_10582("Seller", sellerName == null ? "" : sellerName);
        tag.method_10556("Available", available);
        stack.method_7980(tag);
    }

    public static void applyJobSummaryData(class_1799 stack, String jobName, long totalXp, int level) {
        class_2487 tag = createBaseTag(stack, "job_summary");
        tag.method_10582("JobName", jobName == null ? "" : jobName);
        // Values are clamped before storing: negative XP saves as 0 and any level below 1 saves as
        // 1, so level 0 with XP -5 stores Level 1 and TotalXp 0.
        tag.method_10544("TotalXp", Math.max(0L, totalXp));
        tag.method_10569("Level", Math.max(1, level));
        stack.method_7980(tag);
    }

    public static void applyJobProgressData(class_1799 stack, String status, int level, long rewardMoney, long currentXp, long requiredXp) {
        class_2487 tag = createBaseTag(stack, "job_progress");
        // A null status defaults to "locked". The numbers are clamped the same way as in the
        // summary, so a RequiredXp of -10 stores 0.
        tag.method_10582("Status", status == null ? "locked" : status);
        tag.method_10569("Level", Math.max(1, level));
        tag.method_10544("RewardMoney", Math.max(0L, rewardMoney));
        tag.method_10544("CurrentXp", Math.max(0L, currentXp));
        tag.method_10544("RequiredXp", Math.max(0L, requiredXp));
        stack.method_7980(tag);
    }

    public static void applyJobNavData(class_1799 stack, String navType) {
        class_2487 tag = createBaseTag(stack, "job_nav");
        tag.method_10582("NavType", navType == null ? "" : navType);
        stack.method_7980(tag);
    }

    private static class_2487 createBaseTag(class_1799 stack, String type) {
        class_2487 existing = stack.method_7969();
        // The existing tag is copied rather than edited in place, so the stack keeps its old tag
        // until the caller writes the new one back.
        class_2487 tag = existing != null ? existing.method_10553() : new class_2487();
        tag.method_10582(KEY_TYPE, type);
        return tag;
    }
}
