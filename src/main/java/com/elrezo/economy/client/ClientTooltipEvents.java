/*
 * Appends tooltip lines through Fabric's ItemTooltipCallback, based on a type string stored under
 * MiguelEconomyTooltip in the stack's tag. The type selects one of seven shop, auction or job
 * cases. Each case reads its own keys from the same tag and adds coloured lines. Shop and auction
 * lines pass keys such as migueleconomy.tooltip.shop.buy to method_43469 or method_43471, while
 * job lines are English strings given to method_43470. Stacks without the tag, or with a type not
 * listed, get nothing added.
 */
package com.elrezo.economy.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;

@Environment(EnvType.CLIENT)
public final class ClientTooltipEvents {
    /**
     * The class has only static members and cannot be instantiated from outside.
     */
    private ClientTooltipEvents() {
    }

    /**
     * Each call adds another listener to the event, so calling register twice would append every
     * line twice.
     */
    public static void register() {
        // Register tooltip appending event
        ItemTooltipCallback.EVENT.register((stack, context, tooltip) -> {
            appendTooltip(stack, tooltip);
        });
    }

    private static void appendTooltip(class_1799 stack, List<class_2561> tooltip) {
        // A null stack or one failing method_7985 exits before the tag is read. The null check
        // below covers a tag that is still missing.
        if (stack == null || !stack.method_7985()) {
            return;
        }

        class_2487 tag = stack.method_7969();
        if (tag == null || !tag.method_10545("MiguelEconomyTooltip")) {
            return;
        }

        String type = tag.method_10558("MiguelEconomyTooltip");

        // Type strings not matched by any case fall through the switch and add no lines.
        switch (type) {
            case "shop_category" -> {
                String categoryName = tag.method_10558("CategoryName");
                tooltip.add(class_2561.method_43469("migueleconomy.tooltip.shop.open", categoryName)
                    .method_27692(class_124.field_1054));
            }
            case "shop_item" -> {
                // CanBuy and CanSell are independent, so an item may show a buy line, a sell line,
                // both or neither. Each price is read only when its flag is set.
                if (tag.method_10577("CanBuy")) {
                    long buyPrice = tag.method_10537("BuyPrice");
                    tooltip.add(class_2561.method_43469("migueleconomy.tooltip.shop.buy", buyPrice)
                        .method_27692(class_124.field_1065));
                }
                if (tag.method_10577("CanSell")) {
                    long sellPrice = tag.method_10537("SellPrice");
                    tooltip.add(class_2561.method_43469("migueleconomy.tooltip.shop.sell", sellPrice)
                        .method_27692(class_124.field_1077));
                }
            }
            case "shop_back" -> {
                tooltip.add(class_2561.method_43471("migueleconomy.tooltip.shop.back")
                    .method_27692(class_124.field_1080));
            }
            case "auction_listing" -> {
                long price = tag.method_10537("Price");
                int quantity = tag.method_10550("Quantity");
                String seller = tag.method_10558("Seller");
                
                tooltip.add(class_2561.method_43469("migueleconomy.tooltip.auction.price", price)
                    .method_27692(class_124.field_1065));
                tooltip.add(class_2561.method_43469("migueleconomy.tooltip.auction.quantity", quantity)
                    .method_27692(class_124.field_1080));
                
                // An empty Seller string drops only the seller line. Price and quantity are still
                // shown.
                if (!seller.isEmpty()) {
                    tooltip.add(class_2561.method_43469("migueleconomy.tooltip.auction.seller", seller)
                        .method_27692(class_124.field_1075));
                }

                // Available chooses between a buy line that repeats the price and an unavailable
                // line. The cancel line after it is added in both cases.
                if (tag.method_10577("Available")) {
                    tooltip.add(class_2561.method_43469("migueleconomy.tooltip.auction.buy", price)
                        .method_27692(class_124.field_1065));
                } else {
                    tooltip.add(class_2561.method_43471("migueleconomy.tooltip.auction.unavailable")
                        .method_27692(class_124.field_1061));
                }
                tooltip.add(class_2561.method_43471("migueleconomy.tooltip.auction.cancel")
                    .method_27692(class_124.field_1061));
            }
            case "job_summary" -> {
                long totalXp = tag.method_10537("TotalXp");
                int level = tag.method_10550("Level");
                tooltip.add(class_2561.method_43470("Total XP: " + totalXp).method_27692(class_124.field_1065));
                tooltip.add(class_2561.method_43470("Level: " + level).method_27692(class_124.field_1054));
            }
            case "job_progress" -> {
                long rewardMoney = tag.method_10537("RewardMoney");
                // The reward is printed with a literal dollar sign as a whole number, for example
                // Reward: $250.
                tooltip.add(class_2561.method_43470("Reward: $" + rewardMoney).method_27692(class_124.field_1065));

                String status = tag.method_10558("Status");
                // XP progress appears only for the status in_progress; any other or missing status
                // shows only the reward. With CurrentXp 40 and RequiredXp 100 the line reads XP:
                // 40/100.
                if ("in_progress".equals(status)) {
                    long current = tag.method_10537("CurrentXp");
                    long required = tag.method_10537("RequiredXp");
                    tooltip.add(class_2561.method_43470("XP: " + current + "/" + required).method_27692(class_124.field_1054));
                }
            }
            case "job_nav" -> {
                String navType = tag.method_10558("NavType");
                // NavType values other than previous, next and back add no line.
                if ("previous".equals(navType)) {
                    tooltip.add(class_2561.method_43470("Go to previous page").method_27692(class_124.field_1080));
                } else if ("next".equals(navType)) {
                    tooltip.add(class_2561.method_43470("Go to next page").method_27692(class_124.field_1080));
                } else if ("back".equals(navType)) {
                    tooltip.add(class_2561.method_43470("Back to job list").method_27692(class_124.field_1080));
                }
            }
        }
    }
}
