// Stand-in for Minecraft's Style (intermediary net.minecraft.class_2583): colour, bold and click/hover events of a text.
package net.minecraft;

import java.util.Objects;

public final class class_2583 {
    static final class_2583 EMPTY = new class_2583(null, false, null, null);

    final String color;
    final boolean bold;
    final class_2558 clickEvent;
    final class_2568 hoverEvent;

    class_2583(String color, boolean bold, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /**
     * Every modifier formatting sets bold here, while the game sets the matching flag, such as
     * italic or underlined, and lets RESET clear the style.
     */
    class_2583 withFormatting(class_124 formatting) {
        return formatting.modifier ? new class_2583(color, true, clickEvent, hoverEvent)
                : new class_2583(formatting.name, bold, clickEvent, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, clickEvent, hoverEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, clickEvent, hoverEvent);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && bold == s.bold && Objects.equals(color, s.color)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold);
    }
}
