/*
 * Shows a preview of a container item's stored stacks on a 176 by 166 shulker box texture centred
 * on screen. The constructor calls loadItems once, which reads the Items list under the stack's
 * BlockEntityTag compound into items, each stack placed by its Slot byte. Each render pass draws
 * the background, the title and up to 27 of those stacks in a nine-column grid, with a tooltip for
 * the stack under the mouse. method_25419 passes parent to field_22787.method_1507.
 */
package com.elrezo.economy.client.gui.screens;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

@net.fabricmc.api.Environment(net.fabricmc.api.EnvType.CLIENT)
public class ShulkerPreviewScreen extends class_437 {

    private static final class_2960 SHULKER_BOX_GUI = new class_2960("minecraft",
            "textures/gui/container/shulker_box.png");

    private final class_437 parent;
    private final class_1799 containerStack;
    /**
     * Indexed by slot, so it can hold gaps: a stack saved in slot 5 lands at index 5 even when
     * slots 0 to 4 have no entries, which are padded with field_8037.
     */
    private final java.util.List<class_1799> items = new java.util.ArrayList<>();

    private final int imageWidth = 176;
    private final int imageHeight = 166; // Height for 3 rows + header/footer

    public ShulkerPreviewScreen(class_437 parent, class_1799 containerStack) {
        super(containerStack.method_7964()); // Use item name as title
        this.parent = parent;
        this.containerStack = containerStack;
        loadItems();
    }

    private void loadItems() {
        if (!containerStack.method_7985())
            return;

        net.minecraft.class_2487 tag = containerStack.method_7969();
        // If any tag level is missing, items stays empty and the screen shows only the background
        // and title.
        if (tag == null || !tag.method_10573("BlockEntityTag", 10))
            return;

        net.minecraft.class_2487 blockEntityTag = tag.method_10562("BlockEntityTag");
        if (!blockEntityTag.method_10573("Items", 9)) // 9 is the List tag type
            return;

        net.minecraft.class_2499 list = blockEntityTag.method_10554("Items", 10); // 10 is Compound tag type for
                                                                                  // elements
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.class_2487 itemTag = list.method_10602(i);
            net.minecraft.class_1799 stack = net.minecraft.class_1799.method_7915(itemTag);
            // The mask reads the byte as unsigned (0 to 255), so a stored -1 becomes 255 and never
            // a negative index; slots above 26 are stored but never drawn.
            int slot = itemTag.method_10571("Slot") & 255;
            // Each stack is placed at its saved slot index; gaps are filled with empty stacks.
            if (!stack.method_7960()) {
                while (items.size() <= slot) {
                    items.add(net.minecraft.class_1799.field_8037);
                }
                items.set(slot, stack);
            }
        }
    }

    @Override
    public boolean method_25421() { // shouldPause
        // The game is not paused; Escape closes this screen through method_25419, which returns to parent.
        return false;
    }

    @Override
    public void method_25419() { // onClose
        this.field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(@org.jetbrains.annotations.NotNull class_332 gfx, int mouseX, int mouseY,
            float partialTick) {
        this.method_25420(gfx); // renderBackground
        super.method_25394(gfx, mouseX, mouseY, partialTick);

        // On a 480 by 270 screen, x is (480 - 176) / 2 = 152 and y is (270 - 166) / 2 = 52.
        int x = (this.field_22789 - this.imageWidth) / 2;
        int y = (this.field_22790 - this.imageHeight) / 2;

        // Render GUI Background
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        gfx.method_25302(SHULKER_BOX_GUI, x, y, 0, 0, this.imageWidth, this.imageHeight);

        // Render Title
        gfx.method_51439(this.field_22793, this.field_22785, x + 8, y + 6, 4210752, false);

        // Render Items (at most 27 slots)
        for (int i = 0; i < items.size() && i < 27; i++) {
            net.minecraft.class_1799 stack = items.get(i);
            // 9 slots per row
            int col = i % 9;
            int row = i / 9;

            // Index 10 gives column 1 and row 1, so it is drawn at x + 26, y + 36.
            int slotX = x + 8 + (col * 18);
            int slotY = y + 18 + (row * 18);

            gfx.method_51427(stack, slotX, slotY);
            gfx.method_51431(this.field_22793, stack, slotX, slotY);

            // The hit box is the 16 by 16 item area, so pointing at the 2-pixel gaps between slots
            // shows no tooltip.
            if (!stack.method_7960() && mouseX >= slotX && mouseX < slotX + 16 && mouseY >= slotY
                    && mouseY < slotY + 16) {
                gfx.method_51446(this.field_22793, stack, mouseX, mouseY);
            }
        }
    }
}
