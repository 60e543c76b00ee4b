/*
 * Adapts a screen base class whose input methods take event objects to subclasses that work with
 * raw coordinates, key codes and characters. The three final overrides store the incoming event
 * (and the double-click flag), unpack its fields and call the matching handle method. A subclass
 * overrides those handlers and calls either the base versions or the widget helpers, which rebuild
 * an event from the numbers and reuse the stored one where it matches. Because the stored events
 * are shared fields, a rebuilt event only matches the real input during the dispatch that set
 * them. The other helpers wrap drawing, tooltip and key-state calls.
 */
package com.elrezo.economy.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_7532;

public abstract class CompatScreen extends class_437 {
    /**
     * Holds the last event seen by each final override, so that rebuilt events can carry details
     * the raw numbers lose. These fields start null and are never cleared, so each one describes
     * the most recent event of its kind.
     */
    private class_11909 currentMouseEvent;
    private boolean currentDoubleClick;
    private class_11908 currentKeyEvent;
    private class_11905 currentCharEvent;

    protected CompatScreen(class_2561 title) {
        super(title);
    }

    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // Passes the double-click flag recorded by the last method_25402 call, together with an
        // event rebuilt from the given numbers.
        return super.method_25402(mouseEvent(mouseX, mouseY, button), currentDoubleClick);
    }

    protected boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        return super.method_25404(keyEvent(keyCode, scanCode, modifiers));
    }

    protected boolean handleCharTyped(char codePoint, int modifiers) {
        return super.method_25400(charEvent(codePoint, modifiers));
    }

    @Override
    public final boolean method_25402(class_11909 event, boolean doubleClick) {
        currentMouseEvent = event;
        currentDoubleClick = doubleClick;
        // Subclasses see only the unpacked numbers, and the stored event lets mouseEvent restore
        // the extra component when the button is the same.
        return handleMouseClicked(event.comp_4798(), event.comp_4799(), event.method_74245());
    }

    @Override
    public final boolean method_25404(class_11908 event) {
        currentKeyEvent = event;
        return handleKeyPressed(event.comp_4795(), event.comp_4796(), event.comp_4797());
    }

    @Override
    public final boolean method_25400(class_11905 event) {
        currentCharEvent = event;
        return handleCharTyped((char) event.comp_4793(), event.comp_4794());
    }

    protected boolean clickWidget(class_342 box, double mouseX, double mouseY, int button) {
        // Uses the double-click flag of the last screen-level click, not a flag tied to this
        // widget call.
        return box.method_25402(mouseEvent(mouseX, mouseY, button), currentDoubleClick);
    }

    protected boolean widgetKeyPressed(class_342 box, int keyCode, int scanCode, int modifiers) {
        return box.method_25404(keyEvent(keyCode, scanCode, modifiers));
    }

    protected boolean widgetCharTyped(class_342 box, char codePoint, int modifiers) {
        return box.method_25400(charEvent(codePoint, modifiers));
    }

    protected void outline(class_332 graphics, int x, int y, int width, int height, int color) {
        graphics.method_73198(x, y, width, height, color);
    }

    protected boolean isShiftDown() {
        // Returns true if either of two fixed key codes is held in the window, and false when
        // field_22787 is null.
        return field_22787 != null
                && (class_3675.method_15987(field_22787.method_22683(), 340)
                    || class_3675.method_15987(field_22787.method_22683(), 344));
    }

    protected boolean isInventoryKey(int keyCode, int scanCode) {
        return field_22787 != null
                && field_22787.field_1690.field_1822.method_1417(keyEvent(keyCode, scanCode, 0));
    }

    protected void tooltip(class_332 graphics, class_2561 text, int x, int y) {
        graphics.method_51438(field_22793, text, x, y);
    }

    protected void componentTooltip(class_332 graphics, List<class_2561> lines, int x, int y) {
        graphics.method_51434(field_22793, lines, x, y);
    }

    protected void itemTooltip(class_332 graphics, class_1799 stack, List<class_2561> extraLines, int x, int y) {
        List<class_2561> lines = new ArrayList<>();
        try {
            // If building the item's own lines throws, a single line from stack.method_7964() is
            // used instead, and extraLines are appended after it in either case.
            lines.addAll(class_437.method_25408(field_22787, stack));
        } catch (Exception e) {
            lines.add(stack.method_7964());
        }
        lines.addAll(extraLines);
        graphics.method_51434(field_22793, lines, x, y);
    }

    /**
     * Draws nothing by default, and subclasses override it to draw their own background.
     */
    protected void renderCompatBackground(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    protected String playerName(class_1657 player) {
        return player.method_7334().name();
    }

    protected void drawLocalPlayerFace(class_332 graphics, int x, int y, int size) {
        // Draws nothing unless field_22787 and its field_1724 are both non-null.
        if (field_22787 != null && field_22787.field_1724 != null) {
            class_7532.method_52722(graphics, field_22787.field_1724.method_52814(), x, y, size);
        }
    }

    private class_11909 mouseEvent(double mouseX, double mouseY, int button) {
        // Only a matching button reuses the stored event's third component, and any other button
        // gets class_11910(button, 0). For example, if the stored event is for button 0 and this
        // call is for button 1, the result uses class_11910(1, 0).
        if (currentMouseEvent != null && currentMouseEvent.method_74245() == button) {
            return new class_11909(mouseX, mouseY, currentMouseEvent.comp_4800());
        }
        return new class_11909(mouseX, mouseY, new class_11910(button, 0));
    }

    private class_11908 keyEvent(int keyCode, int scanCode, int modifiers) {
        // When key code, scan code and modifiers all match, the stored instance itself is returned
        // rather than a new one, so a handler receives the same object the screen got.
        if (currentKeyEvent != null
                && currentKeyEvent.comp_4795() == keyCode
                && currentKeyEvent.comp_4796() == scanCode
                && currentKeyEvent.comp_4797() == modifiers) {
            return currentKeyEvent;
        }
        return new class_11908(keyCode, scanCode, modifiers);
    }

    private class_11905 charEvent(char codePoint, int modifiers) {
        // The stored code point is compared after the same char cast that method_25400 applies, so
        // the match is made on that cast value.
        if (currentCharEvent != null
                && (char) currentCharEvent.comp_4793() == codePoint
                && currentCharEvent.comp_4794() == modifiers) {
            return currentCharEvent;
        }
        return new class_11905(codePoint, modifiers);
    }
}
