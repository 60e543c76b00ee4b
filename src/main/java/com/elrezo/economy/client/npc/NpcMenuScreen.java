/*
 * Pops up a centered panel titled with the villager's colorized name, with one always-enabled
 * button per menu entry. method_25426 sizes the panel from the entry count, and render and click
 * use the same row geometry. A click on a button sends the snapshot's spawnId together with that
 * entry's index, then calls method_25419.
 */
package com.elrezo.economy.client.npc;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.npc.NpcPackets;
import com.elrezo.economy.npc.NpcTextUtil;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;

/** Menu for a menu-type villager: a popup with the villager's name and its option buttons. */
public class NpcMenuScreen extends EconomyScreen {

    private static final int PANEL_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 22;
    private static final int BUTTON_GAP = 6;
    private static final int TOP_PADDING = 40;
    private static final int BOTTOM_PADDING = 16;

    private final NpcPackets.NpcMenuSnapshotPayload payload;
    private final Consumer<NpcPackets.NpcMenuSelectPayload> selectSender;

    private int leftPos;
    private int topPos;
    private int panelH;

    public NpcMenuScreen(NpcPackets.NpcMenuSnapshotPayload payload,
                         Consumer<NpcPackets.NpcMenuSelectPayload> selectSender) {
        // The title is the colorized npcName; render draws the same string again as the panel
        // heading.
        super(class_2561.method_43470(NpcTextUtil.colorize(payload.npcName())));
        this.payload = payload;
        this.selectSender = selectSender;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Each entry adds 28 pixels: 2 entries give 40 + 2 * 28 + 16 = 112, and with none the
        // panel is 56 tall with no buttons.
        this.panelH = TOP_PADDING + payload.entries().size() * (BUTTON_HEIGHT + BUTTON_GAP) + BOTTOM_PADDING;
        this.leftPos = (this.field_22789 - PANEL_WIDTH) / 2;
        this.topPos = (this.field_22790 - panelH) / 2;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);
        renderPanel(graphics, leftPos, topPos, PANEL_WIDTH, panelH, topPos + 18, NpcTextUtil.colorize(payload.npcName()));

        List<NpcPackets.MenuEntry> entries = payload.entries();
        for (int i = 0; i < entries.size(); i++) {
            int y = topPos + TOP_PADDING + i * (BUTTON_HEIGHT + BUTTON_GAP);
            boolean hovered = isIn(mouseX, mouseY, leftPos + 14, y, PANEL_WIDTH - 28, BUTTON_HEIGHT);
            drawButton(graphics, leftPos + 14, y, PANEL_WIDTH - 28, BUTTON_HEIGHT, entries.get(i).label(),
                    true, hovered, 0xFF5C4226, 0xFF7A5831);
        }
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        List<NpcPackets.MenuEntry> entries = payload.entries();
        for (int i = 0; i < entries.size(); i++) {
            int y = topPos + TOP_PADDING + i * (BUTTON_HEIGHT + BUTTON_GAP);
            // Buttons span leftPos + 14 to leftPos + 186, and rows are 6 pixels apart, so at most
            // one can match.
            if (isIn(mouseX, mouseY, leftPos + 14, y, PANEL_WIDTH - 28, BUTTON_HEIGHT)) {
                // The entry's own index() is sent, not the loop position, so the value sent need
                // not match the button's row.
                selectSender.accept(new NpcPackets.NpcMenuSelectPayload(payload.spawnId(), entries.get(i).index()));
                method_25419();
                return true;
            }
        }
        return super.handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
