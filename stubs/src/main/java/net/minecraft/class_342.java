// Stand-in for Minecraft's TextFieldWidget (intermediary net.minecraft.class_342): a real one-line text editor;
// rendering records a "field" op.
package net.minecraft;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private boolean drawsBackground = true;
    private int editableColor = 0xFFE0E0E0;
    private int uneditableColor = 0xFF707070;
    private Consumer<String> changedListener;
    private Predicate<String> textPredicate = Objects::nonNull;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    public void method_1852(String text) {
        if (!textPredicate.test(text)) {
            return;
        }
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = this.text.length();
        onChanged(this.text);
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, text.length());
            onChanged(text);
        }
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    public void method_1890(Predicate<String> textPredicate) {
        this.textPredicate = textPredicate;
    }

    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    public void method_1868(int color) {
        this.editableColor = color;
    }

    public void method_1860(int color) {
        this.uneditableColor = color;
    }

    private void onChanged(String newText) {
        if (changedListener != null) {
            changedListener.accept(newText);
        }
    }

    /** Inserts at the cursor, cut to the max length; the predicate may refuse the result. */
    private void write(String insert) {
        String allowed = insert.substring(0, Math.min(insert.length(), Math.max(0, maxLength - text.length())));
        String newText = text.substring(0, cursor) + allowed + text.substring(cursor);
        if (textPredicate.test(newText)) {
            text = newText;
            cursor += allowed.length();
            onChanged(text);
        }
    }

    private void erase(int from, int to) {
        if (from < 0 || to > text.length() || from >= to) {
            return;
        }
        String newText = text.substring(0, from) + text.substring(to);
        if (textPredicate.test(newText)) {
            text = newText;
            cursor = from;
            onChanged(text);
        }
    }

    private boolean isActive() {
        return visible && method_25370();
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!isActive()) {
            return false;
        }
        int codepoint = input.comp_4793();
        // The section sign passes this check; Minecraft also refuses it, and refuses typing when
        // the field is not editable, a flag this stub lacks.
        if (codepoint < 32 || codepoint == 127) {
            return false;
        }
        write(Character.toString(codepoint));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!isActive()) {
            return false;
        }
        // Only these six keys, with modifiers ignored; Minecraft also selects with shift, moves
        // and deletes by word with control, and handles select-all, copy, cut and paste.
        switch (input.comp_4795()) {
            case 259 -> erase(cursor - 1, cursor);           // backspace
            case 261 -> erase(cursor, cursor + 1);           // delete
            case 263 -> cursor = Math.max(0, cursor - 1);    // left
            case 262 -> cursor = Math.min(text.length(), cursor + 1); // right
            case 268 -> cursor = 0;                          // home
            case 269 -> cursor = text.length();              // end
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // Measured from the text's start, whereas Minecraft measures from the first visible
        // character of a scrolled field.
        int offset = (int) click.comp_4798() - x - (drawsBackground ? 4 : 0);
        cursor = textRenderer.method_27523(text, Math.max(0, offset)).length();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        if (visible) {
            context.record("field", x, y, width, height,
                    method_25369().getString() + "=" + text + (method_25370() ? " [focused]" : ""),
                    active ? editableColor : uneditableColor);
        }
    }
}
