/*
 * Draws a complete tooltip for a hovered slot from the same MiguelEconomyTooltip tag that
 * ClientTooltipEvents reads. The two public entry points differ only in the type strings they
 * accept. renderFromTag asks createSpec for a title and lines, and draws them at the mouse
 * position with method_51447 only when a spec comes back. The boolean result is true exactly when
 * something was drawn. Auction entries here get price, quantity and seller lines, but no buy,
 * unavailable or cancel lines.
 */
package com.elrezo.economy.client.gui.tooltip;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * Custom tooltip renderer for shop and auction house GUIs.
 */
@Environment(EnvType.CLIENT)
public final class MiguelTooltipRenderer {
    private MiguelTooltipRenderer() {
    }

    public static boolean renderShopTooltip(class_332 graphics, class_1735 hoveredSlot, class_327 font, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        return renderFromTag(graphics, hoveredSlot, font, mouseX, mouseY, screenWidth, screenHeight, "shop_item", "shop_category", "shop_back");
    }

    public static boolean renderAuctionTooltip(class_332 graphics, class_1735 hoveredSlot, class_327 font, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        return renderFromTag(graphics, hoveredSlot, font, mouseX, mouseY, screenWidth, screenHeight, "auction_listing");
    }

    private static boolean renderFromTag(class_332 graphics, class_1735 slot, class_327 font, int mouseX, int mouseY, int screenWidth, int screenHeight, String... acceptedTypes) {
        // A null slot, or one where method_7681 is false, draws nothing and returns false.
        if (slot == null || !slot.method_7681()) {
            return false;
        }

        var spec = createSpec(slot.method_7677(), acceptedTypes);
        if (spec.isEmpty()) {
            return false;
        }

        // Build tooltip lines
        List<class_2561> lines = new ArrayList<>();
        // The stack's own title comes first, followed by the type-specific lines.
        lines.add(spec.get().title);
        lines.addAll(spec.get().lines);

        // Convert to ordered text for rendering
        List<class_5481> rendered = lines.stream()
            .map(class_2561::method_30937)
            .toList();

        graphics.method_51447(font, rendered, mouseX, mouseY);
        return true;
    }

    private static Optional<TooltipSpec> createSpec(class_1799 stack, String... acceptedTypes) {
        // These are the same tag checks as in ClientTooltipEvents: without method_7985 or the
        // MiguelEconomyTooltip key, no spec is produced.
        if (!stack.method_7985()) {
            return Optional.empty();
        }

        class_2487 tag = stack.method_7969();
        if (tag == null || !tag.method_10545("MiguelEconomyTooltip")) {
            return Optional.empty();
        }

        String type = tag.method_10558("MiguelEconomyTooltip");
        
        // Check if type is accepted
        boolean accepted = false;
        // This is a linear scan over the varargs. If no types are passed, every stack is rejected.
        for (String acceptedType : acceptedTypes) {
            if (acceptedType.equals(type)) {
                accepted = true;
                break;
            }
        }
        if (!accepted) {
            return Optional.empty();
        }

        List<class_2561> lines = new ArrayList<>();
        // The title comes from the stack rather than the tag. A spec therefore has at least one
        // line even when the branch below adds none, such as a shop_item with CanBuy and CanSell
        // both false.
        class_2561 title = stack.method_7964();

        if ("shop_item".equals(type)) {
            if (tag.method_10577("CanBuy")) {
                long buyPrice = tag.method_10537("BuyPrice");
                lines.add(class_2561.method_43469("migueleconomy.tooltip.shop.buy", buyPrice)
                    .method_27692(class_124.field_1065));
            }
            if (tag.method_10577("CanSell")) {
                long sellPrice = tag.method_10537("SellPrice");
                lines.add(class_2561.method_43469("migueleconomy.tooltip.shop.sell", sellPrice)
                    .method_27692(class_124.field_1077));
            }
        } else if ("shop_category".equals(type)) {
            String categoryName = tag.method_10558("CategoryName");
            lines.add(class_2561.method_43469("migueleconomy.tooltip.shop.open", categoryName)
                .method_27692(class_124.field_1054));
        } else if ("shop_back".equals(type)) {
            lines.add(class_2561.method_43471("migueleconomy.tooltip.shop.back")
                .method_27692(class_124.field_1080));
        } else if ("auction_listing".equals(type)) {
            long price = tag.method_10537("Price");
            int quantity = tag.method_10550("Quantity");
            String seller = tag.method_10558("Seller");
            
            lines.add(class_2561.method_43469("migueleconomy.tooltip.auction.price", price)
                .method_27692(class_124.field_1065));
            lines.add(class_2561.method_43469("migueleconomy.tooltip.auction.quantity", quantity)
                .method_27692(class_124.field_1080));
            
            if (!seller.isEmpty()) {
                lines.add(class_2561.method_43469("migueleconomy.tooltip.auction.seller", seller)
                    .method_27692(class_124.field_1075));
            }
        }

        // An accepted type always produces a spec, even with an empty lines list.
        return Optional.of(new TooltipSpec(title, lines));
    }

    /**
     * Holds the title and extra lines for one hovered stack. The lines list is the one built
     * inside createSpec.
     */
    @Environment(EnvType.CLIENT)
    private record TooltipSpec(class_2561 title, List<class_2561> lines) {
    }
}
