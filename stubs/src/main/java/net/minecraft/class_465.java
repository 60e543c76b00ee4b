// Stand-in for Minecraft's HandledScreen (intermediary net.minecraft.class_465): the screen of a menu. It draws the
// background, each slot's item, the title and the hovered item's tooltip, and sends a click on a slot to the server's menu.
package net.minecraft;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public abstract class class_465<T extends class_1703> extends class_437 implements class_3936<T> {
    /** handler */
    protected final T field_2797;
    /** backgroundWidth */
    protected int field_2792 = 176;
    /** backgroundHeight */
    protected int field_2779 = 166;
    /** x */
    protected int field_2776;
    /** y */
    protected int field_2800;
    /** playerInventoryTitleY */
    protected int field_25270;

    protected class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
        this.field_25270 = field_2779 - 94;
    }

    public T method_17577() {
        return field_2797;
    }

    @Override
    protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    /** drawBackground */
    protected abstract void method_2389(class_332 context, float deltaTicks, int mouseX, int mouseY);

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        method_2389(context, deltaTicks, mouseX, mouseY);
        super.method_25394(context, mouseX, mouseY, deltaTicks);
        for (class_1735 slot : field_2797.field_7761) {
            context.method_51427(slot.method_7677(), field_2776 + slot.field_7873, field_2800 + slot.field_7872);
            context.method_51431(field_22793, slot.method_7677(), field_2776 + slot.field_7873, field_2800 + slot.field_7872);
        }
        context.method_51439(field_22793, field_22785, field_2776 + 8, field_2800 + 6, 0x404040, false);
        context.method_51439(field_22793, class_2561.method_43471("container.inventory"), field_2776 + 8, field_2800 + field_25270, 0x404040, false);
        // drawMouseoverTooltip: the hovered slot's item tooltip.
        class_1735 hovered = slotAt(mouseX, mouseY);
        if (hovered != null && hovered.method_7681()) {
            context.method_51434(field_22793, method_25408(field_22787, hovered.method_7677()), mouseX, mouseY);
        }
    }

    private class_1735 slotAt(double mouseX, double mouseY) {
        for (class_1735 slot : field_2797.field_7761) {
            int x = field_2776 + slot.field_7873;
            int y = field_2800 + slot.field_7872;
            if (mouseX >= x - 1 && mouseX < x + 17 && mouseY >= y - 1 && mouseY < y + 17) {
                return slot;
            }
        }
        return null;
    }

    /** mouseClicked: a click on a slot is sent to the server as a slot click. */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        class_1735 slot = slotAt(click.comp_4798(), click.comp_4799());
        if (slot != null) {
            ClientPlayNetworking.clickSlot(field_2797.field_7763, slot.field_7874, click.method_74245(), class_1713.field_7790);
            return true;
        }
        return super.method_25402(click, doubled);
    }
}
