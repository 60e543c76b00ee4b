/*
 * Runs a server-driven chest-style shop that shows either a grid of categories or the items of one
 * category in a 54-slot container. Each constructor fills the container with display stacks whose
 * lore carries prices, then binds the shop slots and the player inventory slots. Clicks on the top
 * 54 slots are handled on the server. In category mode a left click opens a new menu for that
 * category, writing a flag and the name into the buffer that the factory reads back. In item mode
 * slot 53 goes back, a left click buys and a right click sells. Slot index equals list index, so
 * filling and click handling must read the same list order.
 */
package com.elrezo.economy.shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.chat.ChatPrefix;
import com.elrezo.economy.discord.DiscordWebhook;
import com.elrezo.economy.economy.EconomyProvider;
import com.elrezo.economy.economy.IEconomy;
import com.elrezo.economy.jobs.JobActionType;
import com.elrezo.economy.jobs.JobsService;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.IContainerFactory;
import net.minecraftforge.network.NetworkHooks;

public class ShopMenu extends AbstractContainerMenu {
    public enum Mode {CATEGORIES, ITEMS}
    /**
     * Fixed at construction; click handling branches on it.
     */
    private final Mode mode;
    /**
     * Null in category mode; in item mode the category is looked up again by this name on every
     * click.
     */
    private final String categoryName;
    /**
     * Holds only display stacks built here, never player items.
     */
    private final Container container;

    // Open for categories
    public ShopMenu(int id, Inventory inv) {
        super(MiguelEconomy.SHOP_MENU.get(), id);
        this.mode = Mode.CATEGORIES;
        this.categoryName = null;
        // The container's own check returns true for any player.
        this.container = new SimpleContainer(54) { @Override public boolean m_6542_(Player player) { return true; } };
        // Fills the container first, then layout wraps its 54 slots.
        populateCategories(inv.f_35978_);
        layout(inv);
    }

    // Open for items in category
    public ShopMenu(int id, Inventory inv, String categoryName) {
        super(MiguelEconomy.SHOP_MENU.get(), id);
        this.mode = Mode.ITEMS;
        this.categoryName = categoryName;
        this.container = new SimpleContainer(54) { @Override public boolean m_6542_(Player player) { return true; } };
        populateItems(inv.f_35978_, categoryName);
        layout(inv);
    }

    /**
     * Builds the menu on the receiving side from the buffer that the click handler writes, so the
     * read order here must match that write order: a boolean, then for item mode a name of at most
     * 64 characters.
     */
    public static IContainerFactory<ShopMenu> factory() {
        return (id, inv, buf) -> {
            // With no buffer the category view is opened.
            if (buf == null) return new ShopMenu(id, inv);
            boolean isItems = buf.readBoolean();
            if (isItems) {
                String cat = buf.m_130136_(64);
                return new ShopMenu(id, inv, cat);
            } else {
                return new ShopMenu(id, inv);
            }
        };
    }

    private void populateCategories(Player viewer) {
        List<ShopManager.Category> cats = ShopManager.getCategories();
        // At most 54 categories are shown, one per slot in list order; later ones get no slot and
        // cannot be clicked.
        for (int i = 0; i < Math.min(54, cats.size()); i++) {
            ShopManager.Category c = cats.get(i);

            ItemStack icon = c.icon().m_41777_(); 
            icon.m_41714_(Component.m_237113_(c.name()).m_130940_(ChatFormatting.AQUA));
            ListTag lore = new ListTag();
            // Lore lines are stored as serialised JSON text strings.
            lore.add(net.minecraft.nbt.StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("Click to open").m_130940_(ChatFormatting.GREEN))));

            // Show dynamic pricing mode in category description
            if (c.getDynamicPricing() != null) {
                // The mode is shown with a capital first letter and the rest lower case, for
                // example "SUPPLY" becomes "Supply".
                String mode = c.getDynamicPricing().mode.substring(0, 1).toUpperCase() +
                        c.getDynamicPricing().mode.substring(1).toLowerCase();
                lore.add(net.minecraft.nbt.StringTag.m_129297_(Component.Serializer.m_130703_(
                        Component.m_237113_("\u26A1 Dynamic Pricing: " + mode).m_130940_(ChatFormatting.LIGHT_PURPLE))));
            }

            // Gets or creates the display tag and replaces its Lore list with the lines built
            // here.
            CompoundTag d = icon.m_41698_("display");
            d.m_128365_("Lore", lore);
            container.m_6836_(i, icon);
        }
    }

    private void populateItems(Player viewer, String category) {
        ShopManager.Category cat = ShopManager.getCategory(category);
        // An unknown category leaves all 54 slots empty, with no back button either.
        if (cat == null) {
            return;
        }
        List<ShopManager.ShopItem> items = cat.items();
        boolean isDynamic = cat.getDynamicPricing() != null;
        // Limited to 53 because slot 53 is kept for the back button; the click handler uses the
        // same bound.
        int maxItems = Math.min(53, items.size());

        for (int i = 0; i < maxItems; i++) {
            ShopManager.ShopItem it = items.get(i);
            ItemStack icon = createItemStackFromEntry(it);

            // Color item names based on dynamic price state
            if (isDynamic && it.baseBuyPrice() > 0) {
                ChatFormatting nameColor = getNameColor(it.buyPrice(), it.baseBuyPrice());
                // Recolours the current name, so a custom name from the entry keeps its text but
                // takes the price colour.
                icon.m_41714_(icon.m_41786_().m_6881_().m_130940_(nameColor));
            } else if (!icon.m_41788_()) {
                // Default color for items without custom name
                icon.m_41714_(icon.m_41786_().m_6881_().m_130940_(ChatFormatting.AQUA));
            }
            // Always show buy/sell pricing on hover

            ListTag lore = new ListTag();
            if (it.canBuy()) {
                MutableComponent buyComp = Component.m_237113_("BUY " + it.quantity() + "x for $" + it.buyPrice())
                        .m_130940_(ChatFormatting.GREEN);
                // The trend arrow is added only when the current price differs from the base
                // price.
                if (isDynamic && it.baseBuyPrice() > 0 && it.buyPrice() != it.baseBuyPrice()) {
                    buyComp.m_7220_(buildArrow(it.buyPrice(), it.baseBuyPrice(), true));
                }
                lore.add(net.minecraft.nbt.StringTag.m_129297_(Component.Serializer.m_130703_(buyComp)));
            } else {
                lore.add(net.minecraft.nbt.StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("Cannot be bought").m_130940_(ChatFormatting.RED))));
            }
            if (it.canSell()) {
                MutableComponent sellComp = Component.m_237113_("SELL " + it.quantity() + "x for $" + it.sellPrice())
                        .m_130940_(ChatFormatting.GOLD);
                if (isDynamic && it.baseSellPrice() > 0 && it.sellPrice() != it.baseSellPrice()) {
                    sellComp.m_7220_(buildArrow(it.sellPrice(), it.baseSellPrice(), false));
                }
                lore.add(net.minecraft.nbt.StringTag.m_129297_(Component.Serializer.m_130703_(sellComp)));
            } else {
                lore.add(net.minecraft.nbt.StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("Cannot be sold").m_130940_(ChatFormatting.RED))));
            }
            CompoundTag d = icon.m_41698_("display");
            d.m_128365_("Lore", lore);
            container.m_6836_(i, icon);
        }

        // Slot 53: back button
        ItemStack back = new ItemStack(Items.f_42153_);
        back.m_41714_(Component.m_237113_("Back to Categories").m_130940_(ChatFormatting.RED));
        ListTag bl = new ListTag();
        bl.add(net.minecraft.nbt.StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("Click to go back").m_130940_(ChatFormatting.GRAY))));
        back.m_41698_("display").m_128365_("Lore", bl);
        container.m_6836_(53, back);
    }

    /**
     * Builds a trend arrow component showing percentage change from base price.
     * isBuySide: true = buy price (increase is bad, shown red); false = sell price (increase is good, shown green)
     */
    private static Component buildArrow(long currentPrice, long basePrice, boolean isBuySide) {
        // An empty component is returned when there is no positive base or no change, which also
        // keeps the division from using a zero base.
        if (basePrice <= 0 || currentPrice == basePrice) return Component.m_237119_();
        // Example: current 120 and base 100 give (20 / 100) * 100 = 20.0.
        double pct = ((double) (currentPrice - basePrice) / basePrice * 100.0);
        boolean isUp = currentPrice > basePrice;
        String arrow = isUp ? " \u25B2" : " \u25BC";
        // The sign is always printed and no decimals are kept, so 20.0 becomes " +20%" after the
        // arrow.
        String pctText = String.format(" %+.0f%%", pct);
        ChatFormatting color;
        // The same rise is coloured differently per side: 120 over 100 is red for buying and green
        // for selling, while 80 against 100 shows " ▼ -20%" in green for buying and red for
        // selling.
        if (isBuySide) {
            color = isUp ? ChatFormatting.RED : ChatFormatting.GREEN;
        } else {
            color = isUp ? ChatFormatting.GREEN : ChatFormatting.RED;
        }
        return Component.m_237113_(arrow + pctText).m_130940_(color);
    }

    /**
     * Returns the item name display color based on how far the current buy price
     * is from the base price.
     *   Dark green: current < 90% of base
     *   Green:      current < 99% of base
     *   Aqua:       near base (or no valid base price)
     *   Gold:       current > 101% of base
     *   Red:        current > 110% of base
     */
    private static ChatFormatting getNameColor(long currentPrice, long basePrice) {
        if (basePrice <= 0) return ChatFormatting.AQUA;
        // Example: 105 against 100 gives 1.05, which fails the first test, passes the second and
        // returns gold; 100 gives 1.0 and falls through to aqua.
        double ratio = (double) currentPrice / basePrice;
        // Tested before the 1.01 bound so that a large rise returns red and not gold.
        if (ratio > 1.10) return ChatFormatting.RED;      // 110%+ = high
        if (ratio > 1.01) return ChatFormatting.GOLD;      // 1%+ above base = rising
        // Tested before the 0.99 bound for the same reason, so 0.85 gives dark green and 0.95
        // gives green.
        if (ratio < 0.90) return ChatFormatting.DARK_GREEN;
        if (ratio < 0.99) return ChatFormatting.GREEN;     // just below base = healthy
        return ChatFormatting.AQUA;                        // at or near base = stable
    }

    private void layout(Inventory playerInv) {
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                // Menu slot index equals container index; for example slot 53 is column 8, row 5,
                // at x 152 and y 108.
                int slot = col + row * 9;
                int x = 8 + col * 18;
                int y = 18 + row * 18;
                this.m_38897_(new Slot(container, slot, x, y) {
                    // Both checks answer false, so the shop grid changes only through the click
                    // override below.
                    @Override public boolean m_5857_(ItemStack stack) { return false; }
                    @Override public boolean m_8010_(Player player) { return false; }
                });
            }
        }
        // Player main inventory indices 9 to 35 become menu slots 54 to 80, drawn below the shop
        // grid starting at y 140.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
            }
        }
        // Hotbar indices 0 to 8 become menu slots 81 to 89, on the bottom row at y 198.
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInv, col, 8 + col * 18, 198));
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /**
     * The stack count is the entry's trade quantity, so icons and purchased stacks show the traded
     * amount.
     */
    private static ItemStack createItemStackFromEntry(ShopManager.ShopItem entry) {
        ItemStack stack = new ItemStack(entry.item(), entry.quantity());
        // The legacy NBT sets the whole tag, so it is applied first and the component values are
        // written over it afterward.
        applyLegacyNbt(stack, entry.nbt());
        applyComponentsJson(stack, entry.components());
        return stack;
    }

    private static void applyLegacyNbt(ItemStack stack, String nbtText) {
        // Null or whitespace-only text leaves the stack unchanged.
        if (nbtText == null || nbtText.isBlank()) {
            return;
        }
        try {
            CompoundTag parsed = TagParser.m_129359_(nbtText);
            stack.m_41751_(parsed);
        } catch (CommandSyntaxException e) {
            MiguelEconomy.LOGGER.warn("Invalid shop NBT for item {}: {}", stack.m_41720_(), e.getMessage());
        }
    }

    private static void applyComponentsJson(ItemStack stack, Map<String, JsonElement> components) {
        if (components == null || components.isEmpty()) {
            return;
        }

        // A missing or unparsable custom name leaves the default name.
        JsonElement customName = components.get("minecraft:custom_name");
        Component parsedName = parseComponentElement(customName);
        if (parsedName != null) {
            stack.m_41714_(parsedName);
        }

        JsonElement loreElement = components.get("minecraft:lore");
        // Lore is used only when it is a JSON array; lines that fail to parse are skipped, and an
        // all-failed list writes no Lore at all.
        if (loreElement instanceof JsonArray loreArray) {
            ListTag loreTag = new ListTag();
            for (JsonElement line : loreArray) {
                Component lineComponent = parseComponentElement(line);
                if (lineComponent == null) {
                    continue;
                }
                loreTag.add(StringTag.m_129297_(Component.Serializer.m_130703_(lineComponent)));
            }
            if (!loreTag.isEmpty()) {
                stack.m_41698_("display").m_128365_("Lore", loreTag);
            }
        }

        JsonElement customDataElement = components.get("minecraft:custom_data");
        // Custom data must be a JSON object; each key is merged straight into the root tag, with
        // no wrapper key, and values that convert to null are skipped.
        if (customDataElement instanceof JsonObject customDataObject) {
            CompoundTag root = stack.m_41784_();
            for (Map.Entry<String, JsonElement> entry : customDataObject.entrySet()) {
                Tag value = jsonToTag(entry.getValue());
                if (value != null) {
                    root.m_128365_(entry.getKey(), value);
                }
            }
        }
    }

    private static Component parseComponentElement(JsonElement element) {
        // Null tells callers to skip the element, both for missing input and for any parse
        // failure.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        try {
            // A string is first parsed as JSON text. If that fails or yields null, the raw string
            // is used as literal text. Other JSON is re-serialised and parsed.
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                String value = element.getAsString();
                Component parsed;
                try {
                    parsed = Component.Serializer.m_130701_(value);
                } catch (Exception e) {
                    parsed = null;
                }
                return parsed != null ? parsed : Component.m_237113_(value);
            }
            // Objects and arrays, such as {"text":"Hi"}, are turned back into a JSON string and
            // parsed as text components.
            return Component.Serializer.m_130701_(element.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Converts JSON to NBT recursively; JSON null and unsupported values become null and are
     * dropped by the parent.
     */
    private static Tag jsonToTag(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // Object keys map to compound keys one for one, skipping children that convert to null.
        if (element instanceof JsonObject obj) {
            CompoundTag tag = new CompoundTag();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                Tag child = jsonToTag(entry.getValue());
                if (child != null) {
                    tag.m_128365_(entry.getKey(), child);
                }
            }
            return tag;
        }
        if (element instanceof JsonArray arr) {
            ListTag tag = new ListTag();
            for (JsonElement childElement : arr) {
                Tag child = jsonToTag(childElement);
                if (child != null) {
                    tag.add(child);
                }
            }
            return tag;
        }
        if (element instanceof JsonPrimitive primitive) {
            if (primitive.isBoolean()) {
                // Booleans become byte tags.
                return ByteTag.m_128273_(primitive.getAsBoolean());
            }
            if (primitive.isNumber()) {
                String raw = primitive.getAsString();
                // Any decimal point or exponent makes a double, so 1.5 and 1e3 are both stored as
                // doubles.
                if (raw.contains(".") || raw.contains("e") || raw.contains("E")) {
                    return DoubleTag.m_128500_(primitive.getAsDouble());
                }
                try {
                    long longValue = Long.parseLong(raw);
                    // Whole numbers that fit in an int become int tags, for example 3; larger ones
                    // such as 3000000000 become long tags.
                    if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                        return IntTag.m_128679_((int) longValue);
                    }
                    return LongTag.m_128882_(longValue);
                } catch (NumberFormatException ignored) {
                    // Whole numbers too large for a long cannot be parsed and fall back to a
                    // double.
                    return DoubleTag.m_128500_(primitive.getAsDouble());
                }
            }
            if (primitive.isString()) {
                return StringTag.m_129297_(primitive.getAsString());
            }
        }
        return null;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Only server players are intercepted; any other player gets the default click handling.
        if (!(player instanceof ServerPlayer sp)) {
            super.m_150399_(slotId, button, clickType, player);
            return;
        }
        // Clicks outside the shop grid, such as in the player inventory, and click types other
        // than pickup keep their default behaviour.
        if (slotId < 0 || slotId >= 54 || clickType != ClickType.PICKUP) {
            super.m_150399_(slotId, button, clickType, player);
            return;
        }
        // In category mode every shop-grid click is consumed; only a left click on a filled slot
        // does anything.
        if (mode == Mode.CATEGORIES) {
            if (button == 0) {
                List<ShopManager.Category> cats = ShopManager.getCategories();
                // The slot index selects the category by list order, matching how
                // populateCategories placed the icons.
                if (slotId < cats.size()) {
                    ShopManager.Category c = cats.get(slotId);
                    NetworkHooks.openScreen(sp, new MenuProvider() {
                        @Override public Component m_5446_() { return Component.m_237113_(c.name()); }
                        @Override public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                            return new ShopMenu(id, inv, c.name());
                        }
                    }, buf -> { buf.writeBoolean(true); buf.m_130072_(c.name(), 64); });
                }
            }
            return;
        }
        // ITEMS mode
        if (slotId == 53 && button == 0) {
            NetworkHooks.openScreen(sp, new MenuProvider() {
                @Override public Component m_5446_() { return Component.m_237113_("Shop"); }
                @Override public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                    return new ShopMenu(id, inv);
                }
            }, buf -> buf.writeBoolean(false));
            return;
        }
        // The category is fetched again at click time, so trades use the current prices, which may
        // differ from the lore built when the menu opened; a removed category makes clicks do
        // nothing.
        ShopManager.Category cat = ShopManager.getCategory(categoryName);
        if (cat == null) {
            return;
        }
        List<ShopManager.ShopItem> items = cat.items();
        // Same bound as populateItems, so empty slots and slot 53 never index the item list.
        if (slotId < Math.min(53, items.size())) {
            ShopManager.ShopItem it = items.get(slotId);
            if (button == 0) { // BUY
                if (it.canBuy()) {
                    long price = it.buyPrice();
                    // Without the economy capability the block does not run, and the player gets
                    // no message.
                    sp.getCapability(EconomyProvider.ECON_CAP).ifPresent(given -> {
                        IEconomy cap = (IEconomy)given;
                        // The withdrawal result decides the purchase; nothing is given and no
                        // price is recorded unless it succeeds.
                        if (cap.withdraw(price)) {
                            ItemStack give = createItemStackFromEntry(it);
                            // A separate stack goes into the inventory so that give keeps its
                            // count and name for the job hook, log, message and webhook after
                            // insertion.
                            ItemStack toAdd = give.m_41777_();
                            // When the stack does not fit in the inventory, it is dropped instead.
                            if (!sp.m_36356_(toAdd)) sp.m_36176_(toAdd, false);
                            JobsService.handleTraderItemAction(sp, JobActionType.SHOP_BUY, give);
                            // The trade is recorded only after a successful payment, so dynamic
                            // prices move only on completed buys.
                            DynamicPriceEngine.recordBuy(cat, it);
                            MiguelEconomy.LOGGER.info("[SHOP] BUY: {} purchased {}x{} for ${} (Category: {})",
                                sp.m_36316_().getName(), it.quantity(), give.m_41786_().getString(), price,
                                categoryName != null ? categoryName : "Unknown");
                            sp.m_213846_(shopMessage(Component.m_237113_("Purchased " + it.quantity() + "x ")
                                .m_7220_(give.m_41786_().m_6881_().m_130940_(ChatFormatting.AQUA))
                                .m_7220_(Component.m_237113_(" for $").m_130940_(ChatFormatting.GRAY))
                                .m_7220_(Component.m_237113_(String.valueOf(price)).m_130940_(ChatFormatting.GOLD))));
                            DiscordWebhook.sendShopBuy(sp, give, price, it.quantity(), categoryName);
                        } else {
                            sp.m_213846_(shopMessage(Component.m_237113_("Not enough balance.").m_130940_(ChatFormatting.RED)));
                        }
                    });
                } else {
                    sp.m_213846_(shopMessage(Component.m_237113_("This item cannot be bought.").m_130940_(ChatFormatting.RED)));
                }
            } else if (button == 1) { // SELL (right click)
                if (it.canSell()) {
                    // Counts every stack of the same item type, whatever its tag, so stacks with
                    // custom data also count toward selling.
                    int count = countItem(sp, it.item());
                    if (count >= it.quantity()) {
                        long price = it.sellPrice();
                        // Items are removed before the deposit, and only after the count shows
                        // there are enough.
                        removeItems(sp, it.item(), it.quantity());
                        sp.getCapability(EconomyProvider.ECON_CAP).ifPresent(given -> {
                            IEconomy cap = (IEconomy)given;
                            cap.deposit(price);
                        });
                        // The job hook and the log get a plain stack of the item type and
                        // quantity, not the configured display stack.
                        JobsService.handleTraderItemAction(sp, JobActionType.SHOP_SELL, new ItemStack(it.item(), it.quantity()));
                        DynamicPriceEngine.recordSell(cat, it);
                        MiguelEconomy.LOGGER.info("[SHOP] SELL: {} sold {}x{} for ${} (Category: {})",
                            sp.m_36316_().getName(), it.quantity(), new ItemStack(it.item()).m_41786_().getString(), price,
                            categoryName != null ? categoryName : "Unknown");
                        sp.m_213846_(shopMessage(Component.m_237113_("Sold " + it.quantity() + "x ")
                            .m_7220_(new ItemStack(it.item()).m_41786_().m_6881_().m_130940_(ChatFormatting.AQUA))
                            .m_7220_(Component.m_237113_(" for $").m_130940_(ChatFormatting.GRAY))
                            .m_7220_(Component.m_237113_(String.valueOf(price)).m_130940_(ChatFormatting.GOLD))));
                        DiscordWebhook.sendShopSell(sp, it.item(), price, it.quantity(), categoryName);
                    } else {
                        sp.m_213846_(shopMessage(Component.m_237113_("You need " + it.quantity() + " items to sell (you have " + count + ")").m_130940_(ChatFormatting.RED)));
                    }
                } else {
                    sp.m_213846_(shopMessage(Component.m_237113_("This item cannot be sold.").m_130940_(ChatFormatting.RED)));
                }
            }
        }
    }

    /**
     * Sums stack sizes over the main inventory list that match the item type; for example stacks
     * of 64 and 10 give 74.
     */
    private int countItem(ServerPlayer sp, Item target) {
        int total = 0;
        for (int i = 0; i < sp.m_150109_().f_35974_.size(); i++) {
            ItemStack s = sp.m_150109_().f_35974_.get(i);
            if (!s.m_41619_() && s.m_41720_() == target) {
                total += s.m_41613_();
            }
        }
        return total;
    }

    /**
     * Shrinks matching stacks from the lowest index upward until the amount is gone; for example
     * 16 taken from stacks of 10 and 64 takes 10 then 6. If fewer are present, it removes what it
     * finds.
     */
    private void removeItems(ServerPlayer sp, Item target, int amount) {
        int remaining = amount;
        for (int i = 0; i < sp.m_150109_().f_35974_.size() && remaining > 0; i++) {
            ItemStack s = sp.m_150109_().f_35974_.get(i);
            if (!s.m_41619_() && s.m_41720_() == target) {
                int take = Math.min(s.m_41613_(), remaining);
                s.m_41774_(take);
                remaining -= take;
            }
        }
    }

    /**
     * Returns the index of the first non-empty stack of the item type, or -1 when there is none.
     */
    private int findItem(ServerPlayer sp, Item target) {
        for (int i = 0; i < sp.m_150109_().f_35974_.size(); i++) {
            ItemStack s = sp.m_150109_().f_35974_.get(i);
            if (!s.m_41619_() && s.m_41720_() == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends the content to the shop chat prefix so that every shop message starts the same way.
     */
    private static Component shopMessage(Component content) {
        return ChatPrefix.shop().m_7220_(content);
    }
}
