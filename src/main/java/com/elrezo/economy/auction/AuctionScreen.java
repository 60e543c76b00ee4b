/*
 * A client screen for an auction menu. It draws a chest-style panel in two texture pieces, plus
 * the title, the client-side balance and the inventory label. A search box stores each text change
 * in ClientSearchData and sends it to the server as a SearchAuctionPacket. Each frame, if the slot
 * under the mouse holds a shulker box item, the item list in its NBT is read and drawn as a 9×3
 * grid next to the cursor. While the box has focus, key presses and typed characters go to it
 * instead of the parent screen.
 */
package com.elrezo.economy.auction;

import com.elrezo.economy.network.ClientBalanceData;
import com.elrezo.economy.network.ClientSearchData;
import com.elrezo.economy.network.PacketHandler;
import com.elrezo.economy.network.SearchAuctionPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ShulkerBoxBlock;

public class AuctionScreen extends AbstractContainerScreen<AuctionMenu> {
    /**
     * The same texture is sampled twice by the background draw, once for the upper region and once
     * for the inventory region.
     */
    private static final ResourceLocation BG =
            new ResourceLocation("minecraft", "textures/gui/container/generic_54.png"); // Re-using chest texture

    /**
     * Created in the init override; both key handlers read it without a null check, so they rely
     * on init having run.
     */
    private EditBox searchBox;

    // Tracking for shulker preview tooltip
    private ItemStack hoveredShulker = ItemStack.f_41583_;
    /**
     * Mouse position captured when a shulker is found, used as the anchor for the preview in the
     * same frame.
     */
    private int hoveredSlotX;
    private int hoveredSlotY;

    public AuctionScreen(AuctionMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 222;
        // With a height of 222, this places the inventory label at 222 − 94 = 128.
        this.f_97731_ = this.f_97727_ - 94; // Align with player inventory
        this.f_97728_ = 1000; // Moves the default title label out of view
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Initialize Search Box
        int searchX = this.f_97735_ + 82;
        int searchY = this.f_97736_ + 4;
        // Built with an empty message; the grey placeholder set below shows while it holds no
        // text.
        this.searchBox = new EditBox(this.f_96547_, searchX, searchY, 86, 12, Component.m_237113_(""));
        this.searchBox.m_94199_(25); // Max length
        this.searchBox.m_94182_(true); // Border
        this.searchBox.m_257771_(Component.m_237113_("Search...").m_130938_(s -> s.m_178520_(0x888888)));
        // The responder fires on every edit, so each typed or deleted character sends one packet,
        // and clearing the box sends an empty query.
        this.searchBox.m_94151_(this::onSearchChanged);
        this.m_142416_(this.searchBox);
    }

    private void onSearchChanged(String text) {
        // Store the query locally and send it to the server
        ClientSearchData.setSearchQuery(text);
        PacketHandler.sendToServer(new SearchAuctionPacket(text));
    }

    @Override
    protected void m_7286_(GuiGraphics gfx, float partial, int mouseX, int mouseY) {
        // Centred offsets: for example, a value of 400 in f_96543_ gives (400 − 176) / 2 = 112.
        int x = (this.f_96543_ - this.f_97726_) / 2;
        int y = (this.f_96544_ - this.f_97727_) / 2;

        // Top part of the chest texture
        gfx.m_280218_(BG, x, y, 0, 0, this.f_97726_, 125);

        // Player Inventory Part (y=126 on texture)
        gfx.m_280218_(BG, x, y + 108 + 17, 0, 126, this.f_97726_, 96);
    }

    @Override
    protected void m_280003_(GuiGraphics gfx, int mouseX, int mouseY) {
        // Title
        gfx.m_280056_(this.f_96547_, "Auction House", 8, 5, 0x404040, false);

        // Balance display
        long balance = ClientBalanceData.getBalance();
        // The raw long is shown without separators, so 1500 reads "$1500".
        String balanceText = "$" + balance;
        int balanceTextWidth = this.f_96547_.m_92895_(balanceText);
        // Right-aligned with an 8-pixel margin: text 30 wide starts at 176 − 30 − 8 = 138.
        gfx.m_280056_(this.f_96547_, balanceText, this.f_97726_ - balanceTextWidth - 8, 5, 0xFFD700, false);

        gfx.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, 0x404040, false);
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(gfx);
        super.m_88315_(gfx, mouseX, mouseY, partialTicks);

        // Check for shulker box preview
        hoveredShulker = ItemStack.f_41583_;
        Slot slot = this.getSlotUnderMouse();
        if (slot != null && slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            if (isShulkerBox(stack)) {
                hoveredShulker = stack;
                hoveredSlotX = mouseX;
                hoveredSlotY = mouseY;
            }
        }

        // The preview is drawn after this call so it appears on top of whatever this call draws.
        this.m_280072_(gfx, mouseX, mouseY);

        // Render shulker box contents preview if hovering over one
        if (!hoveredShulker.m_41619_()) {
            renderShulkerPreview(gfx, hoveredShulker, hoveredSlotX, hoveredSlotY);
        }
    }

    /**
     * Check if the item stack is a shulker box
     */
    private boolean isShulkerBox(ItemStack stack) {
        // True only for block items whose block is a ShulkerBoxBlock; any other item returns
        // false.
        if (stack.m_41720_() instanceof BlockItem blockItem) {
            return blockItem.m_40614_() instanceof ShulkerBoxBlock;
        }
        return false;
    }

    /**
     * Render a preview of the shulker box contents
     */
    private void renderShulkerPreview(GuiGraphics gfx, ItemStack shulker, int mouseX, int mouseY) {
        List<ItemStack> contents = getShulkerContents(shulker);
        // A box with no stored items draws nothing at all, not even the frame.
        if (contents.isEmpty()) return;

        int rows = 3;
        int cols = 9;
        int slotSize = 18;
        int padding = 4;
        // Frame size is 9·18 + 2·4 = 170 wide and 3·18 + 8 = 62 tall.
        int width = cols * slotSize + padding * 2;
        int height = rows * slotSize + padding * 2;

        // Position the preview near the mouse
        int x = mouseX + 8;
        int y = mouseY + 20;

        // Ensure the preview stays on screen
        if (x + width > this.f_96543_) x = mouseX - width - 8;
        if (y + height > this.f_96544_) y = mouseY - height - 8;

        // Draw background
        gfx.m_280509_(x, y, x + width, y + height, 0xCC000000);
        gfx.m_280637_(x, y, width, height, 0xFF555555);

        // Draw items
        for (int i = 0; i < Math.min(contents.size(), 27); i++) {
            ItemStack item = contents.get(i);
            // Empty stacks are skipped, which leaves their cell blank.
            if (!item.m_41619_()) {
                int slotX = x + padding + (i % cols) * slotSize;
                int slotY = y + padding + (i / cols) * slotSize;

                gfx.m_280480_(item, slotX, slotY);
                gfx.m_280370_(this.f_96547_, item, slotX, slotY);
            }
        }
    }

    /**
     * Extract contents from a shulker box ItemStack
     */
    private List<ItemStack> getShulkerContents(ItemStack shulker) {
        List<ItemStack> items = new ArrayList<>();
        CompoundTag tag = shulker.m_41783_();
        // Items are read from BlockEntityTag.Items; a stack without that tag gives an empty list.
        if (tag != null && tag.m_128441_("BlockEntityTag")) {
            CompoundTag blockEntityTag = tag.m_128469_("BlockEntityTag");
            if (blockEntityTag.m_128441_("Items")) {
                ListTag itemsTag = blockEntityTag.m_128437_("Items", 10); // 10 = CompoundTag type
                for (int i = 0; i < itemsTag.size(); i++) {
                    CompoundTag itemTag = itemsTag.m_128728_(i);
                    // Each list entry is turned into its own ItemStack in the order it is stored.
                    ItemStack item = ItemStack.m_41712_(itemTag);
                    items.add(item);
                }
            }
        }
        return items;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Handle Search Box Input
        if (this.searchBox.m_93696_()) {
            // ESC only unfocuses the box and consumes the event, so the screen stays open; a
            // second ESC, with the box unfocused, reaches the parent handler.
            if (keyCode == 256) { // ESC
                this.searchBox.m_93692_(false);
                return true;
            }
            // While focused, every other key goes only to the box, so keys never reach the parent
            // handler in that state.
            return this.searchBox.m_7933_(keyCode, scanCode, modifiers);
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters follow the same rule and go only to the focused box.
        if (this.searchBox.m_93696_()) {
            return this.searchBox.m_5534_(codePoint, modifiers);
        }
        return super.m_5534_(codePoint, modifiers);
    }
}
