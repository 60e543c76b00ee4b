package com.elrezo.economy.client.ui;

import com.elrezo.economy.compat.CompatScreen;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;

/**
 * Shared base class for every economy GUI. Provides the drawing primitives, the
 * centered panel frame (drop shadow + beveled double border + dark field) and
 * small input helpers, so individual screens stay focused on their layout and
 * logic. All drawing goes through the {@link CompatScreen} bridge.
 */
public abstract class EconomyScreen extends CompatScreen {
    protected EconomyScreen(class_2561 title) {
        super(title);
    }

    // -------------------------------------------------------------------------
    // Drawing primitives
    // -------------------------------------------------------------------------

    /** Filled box with a dark edge and an outline in the given border color. */
    protected void drawBox(class_332 graphics, int x, int y, int w, int h, int fill, int border) {
        // The dark fill covers the whole box and the fill is inset by one pixel, so a one-pixel
        // dark edge stays visible under the outline.
        graphics.method_25294(x, y, x + w, y + h, UiTheme.FRAME_DARK);
        graphics.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        outline(graphics, x, y, w, h, border);
    }

    protected void drawButton(class_332 g, int x, int y, int w, int h, String label, boolean enabled, boolean hovered, int fill, int hoverFill) {
        // A disabled button ignores hover and always uses the disabled colors, so callers can pass
        // hovered unconditionally.
        int bg = enabled ? (hovered ? hoverFill : fill) : UiTheme.DISABLED_BG;
        int txt = enabled ? UiTheme.TEXT : UiTheme.DISABLED_TEXT;
        int border = enabled ? UiTheme.FRAME_LIGHT : UiTheme.DISABLED_BORDER;
        drawBox(g, x, y, w, h, bg, border);
        // The label is centered horizontally on the button, and the y offset centers an
        // 8-pixel-tall line of text, nudged down one pixel. For example, with h = 20 the text
        // starts at y + 7.
        g.method_25300(this.field_22793, label, x + w / 2, y + (h - 8) / 2 + 1, txt);
    }

    /**
     * Renders the shared panel shell: a soft drop shadow, a beveled double
     * frame, and a translucent field.
     */
    protected void renderPanelFrame(class_332 graphics, int leftPos, int topPos, int panelWidth, int panelHeight) {
        // The shadow is offset 4 right and 5 down and drawn first, so the frame covers all of it
        // except that offset strip.
        graphics.method_25294(leftPos + 4, topPos + 5, leftPos + panelWidth + 4, topPos + panelHeight + 5, UiTheme.SHADOW);
        graphics.method_25294(leftPos, topPos, leftPos + panelWidth, topPos + panelHeight, UiTheme.FRAME_DARK);
        // Each layer is inset 2 pixels more than the last: dark at 0, mid at 2, panel fill at 4.
        // The outlines then sit at insets 1 and 6, between and inside these bands.
        graphics.method_25294(leftPos + 2, topPos + 2, leftPos + panelWidth - 2, topPos + panelHeight - 2, UiTheme.FRAME_MID);
        graphics.method_25294(leftPos + 4, topPos + 4, leftPos + panelWidth - 4, topPos + panelHeight - 4, UiTheme.PANEL_BG);
        outline(graphics, leftPos + 1, topPos + 1, panelWidth - 2, panelHeight - 2, UiTheme.FRAME_LIGHT);
        outline(graphics, leftPos + 6, topPos + 6, panelWidth - 12, panelHeight - 12, UiTheme.INNER_ACCENT);
    }

    protected void renderPanelTitle(class_332 graphics, int leftPos, int panelWidth, int titleY, String title) {
        graphics.method_27534(this.field_22793, class_2561.method_43470(title).method_27692(class_124.field_1067), leftPos + panelWidth / 2, titleY, UiTheme.GOLD);
    }

    protected void renderPanel(class_332 graphics, int leftPos, int topPos, int panelWidth, int panelHeight, int titleY, String title) {
        renderPanelFrame(graphics, leftPos, topPos, panelWidth, panelHeight);
        renderPanelTitle(graphics, leftPos, panelWidth, titleY, title);
    }

    // -------------------------------------------------------------------------
    // Input helpers
    // -------------------------------------------------------------------------

    protected boolean isIn(double mx, double my, int x, int y, int w, int h) {
        // Hit testing is half-open: the left and top edges count as inside, while x + w and y + h
        // do not.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    protected String truncate(String text, int maxWidth) {
        if (this.field_22793.method_1727(text) <= maxWidth) {
            return text;
        }
        // The space for "..." is reserved before trimming. The Math.max(0, ...) covers a maxWidth
        // narrower than the ellipsis, which then gives just "...".
        return this.field_22793.method_27523(text, Math.max(0, maxWidth - this.field_22793.method_1727("..."))) + "...";
    }
}
