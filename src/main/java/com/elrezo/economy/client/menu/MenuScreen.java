/*
 * Shows a server-supplied menu snapshot as a centered panel: a header with the local player's face
 * and name beside a balance chip, then one full-width button per section in list order.
 * method_25426 sizes the panel from the section count, and rendering, tooltips and clicks each
 * recompute a button's rectangle from the same constants and index, so those three loops must stay
 * in step. Clicking an enabled button sends that section's id through selectSender and then calls
 * method_25419.
 */
package com.elrezo.economy.client.menu;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.economy.MoneyFormat;
import com.elrezo.economy.menu.MenuPackets;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;

/**
 * Server-defined menu: a centered panel listing buttons in server order. What a section does on
 * click is decided server-side.
 */
public class MenuScreen extends EconomyScreen {

    /**
     * Pixel offsets relative to the panel's top-left corner; buttons start at BUTTONS_TOP and each
     * row takes BUTTON_HEIGHT + BUTTON_GAP = 28.
     */
    private static final int PANEL_WIDTH = 220;
    private static final int PANEL_PADDING = 14;
    private static final int HEAD_SIZE = 16;
    private static final int HEADER_TOP = 9;
    private static final int DIVIDER_Y = 30;
    private static final int BUTTONS_TOP = 38;
    private static final int BUTTON_HEIGHT = 22;
    private static final int BUTTON_GAP = 6;
    private static final int BOTTOM_PADDING = 14;
    private static final int BALANCE_CHIP_HEIGHT = 18;

    private final MenuPackets.MenuSnapshotPayload payload;
    private final Consumer<MenuPackets.MenuSelectPayload> selectSender;

    /**
     * Panel origin and height are set by method_25426 and read by every render and click method,
     * so they stay zero until it runs.
     */
    private int leftPos;
    private int topPos;
    private int panelH;

    public MenuScreen(MenuPackets.MenuSnapshotPayload payload, Consumer<MenuPackets.MenuSelectPayload> selectSender) {
        super(class_2561.method_43471("screen.migueleconomy.menu"));
        this.payload = payload;
        this.selectSender = selectSender;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // For 3 sections this gives 38 + 3 * 28 + 14 = 136, leaving 20 pixels below the last
        // button's bottom edge at 38 + 2 * 28 + 22 = 116; with no sections the panel is 52 tall
        // and holds only the header.
        this.panelH = BUTTONS_TOP + payload.sections().size() * (BUTTON_HEIGHT + BUTTON_GAP) + BOTTOM_PADDING;
        this.leftPos = (this.field_22789 - PANEL_WIDTH) / 2;
        this.topPos = (this.field_22790 - panelH) / 2;
    }

    // The background is drawn by method_25394 through renderCompatBackground.
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);
        renderPanelFrame(graphics, leftPos, topPos, PANEL_WIDTH, panelH);
        renderHeader(graphics);
        renderButtons(graphics, mouseX, mouseY);
        renderTooltip(graphics, mouseX, mouseY);
    }

    private void renderHeader(class_332 graphics) {
        int headX = leftPos + PANEL_PADDING;
        int headY = topPos + HEADER_TOP;
        // The balance text is truncated to 90 before it is measured, so the chip is sized to what
        // is actually drawn.
        String balanceText = truncate(payload.currencySymbol()
                + MoneyFormat.display(payload.balance(), payload.moneyStyle()), 90);
        int chipTextWidth = field_22793.method_1727(balanceText);
        // The chip is at least 50 wide and is right-aligned inside the padding: a 30-pixel text
        // gives width 50 and chipX = leftPos + 220 - 14 - 50 = leftPos + 156.
        int chipWidth = Math.max(50, chipTextWidth + 12);
        int chipX = leftPos + PANEL_WIDTH - PANEL_PADDING - chipWidth;
        int chipY = topPos + HEADER_TOP - 1;

        drawBox(graphics, chipX, chipY, chipWidth, BALANCE_CHIP_HEIGHT, 0xFF4D351A, 0xFFD9B45C);
        graphics.method_51433(field_22793, balanceText, chipX + 6, chipY + 5 + 1, 0xFFFFCC42, true);

        // The face and name need both field_22787 and its field_1724; when either is null, only
        // the chip and the divider are drawn.
        if (field_22787 != null && field_22787.field_1724 != null) {
            drawLocalPlayerFace(graphics, headX, headY, HEAD_SIZE);
            String name = playerName(field_22787.field_1724);
            int nameX = headX + HEAD_SIZE + 6;
            // The name space ends 6 pixels before the chip: with nameX = leftPos + 36 and chipX =
            // leftPos + 156 that is 114 pixels, and it never drops below 10, even when a wide chip
            // reaches past the name.
            int maxWidth = Math.max(10, chipX - 6 - nameX);
            graphics.method_51433(field_22793, truncate(name, maxWidth), nameX, headY + 4, 0xFFFFCC42, true);
        }

        graphics.method_25294(leftPos + 6, topPos + DIVIDER_Y, leftPos + PANEL_WIDTH - 6, topPos + DIVIDER_Y + 1, 0x806B4522);
    }

    private void renderButtons(class_332 graphics, int mouseX, int mouseY) {
        List<MenuPackets.MenuSection> sections = payload.sections();
        int buttonX = leftPos + PANEL_PADDING;
        int buttonWidth = PANEL_WIDTH - PANEL_PADDING * 2;
        for (int i = 0; i < sections.size(); i++) {
            MenuPackets.MenuSection section = sections.get(i);
            int y = topPos + BUTTONS_TOP + i * (BUTTON_HEIGHT + BUTTON_GAP);
            boolean hovered = isIn(mouseX, mouseY, buttonX, y, buttonWidth, BUTTON_HEIGHT);
            drawButton(graphics, buttonX, y, buttonWidth, BUTTON_HEIGHT, section.label(), section.enabled(), hovered, 0xFF5C4226, 0xFF7A5831);
        }
    }

    private void renderTooltip(class_332 graphics, int mouseX, int mouseY) {
        List<MenuPackets.MenuSection> sections = payload.sections();
        int buttonX = leftPos + PANEL_PADDING;
        int buttonWidth = PANEL_WIDTH - PANEL_PADDING * 2;
        for (int i = 0; i < sections.size(); i++) {
            MenuPackets.MenuSection section = sections.get(i);
            // Only disabled sections with a non-empty note get a tooltip; enabled buttons never
            // show one.
            if (section.enabled() || section.note().isEmpty()) {
                continue;
            }
            int y = topPos + BUTTONS_TOP + i * (BUTTON_HEIGHT + BUTTON_GAP);
            if (isIn(mouseX, mouseY, buttonX, y, buttonWidth, BUTTON_HEIGHT)) {
                tooltip(graphics, class_2561.method_43470(section.note()), mouseX, mouseY);
                // Rows are 6 pixels apart and never overlap, so at most one can hold the cursor
                // and the loop stops at the first hit.
                return;
            }
        }
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        List<MenuPackets.MenuSection> sections = payload.sections();
        int buttonX = leftPos + PANEL_PADDING;
        int buttonWidth = PANEL_WIDTH - PANEL_PADDING * 2;
        for (int i = 0; i < sections.size(); i++) {
            MenuPackets.MenuSection section = sections.get(i);
            int y = topPos + BUTTONS_TOP + i * (BUTTON_HEIGHT + BUTTON_GAP);
            // A click on a disabled section is not consumed and falls through to the base handler,
            // just like a click outside every button.
            if (isIn(mouseX, mouseY, buttonX, y, buttonWidth, BUTTON_HEIGHT) && section.enabled()) {
                selectSender.accept(new MenuPackets.MenuSelectPayload(section.id()));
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
