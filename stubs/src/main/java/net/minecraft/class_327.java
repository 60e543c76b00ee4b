// Stand-in for Minecraft's TextRenderer (intermediary net.minecraft.class_327): the default font's advance widths, nothing is drawn.
package net.minecraft;

public class class_327 {
    public final int field_2000 = 9;

    /** Advance width of a character: the default font's narrow ones, 6 for every other. */
    private static int width(int c) {
        return switch (c) {
            case 'i', '.', ',', ':', ';', '!', '|', '\'' -> 2;
            case 'l' -> 3;
            case ' ', 't', 'I', '[', ']' -> 4;
            case 'f', 'k', '<', '>' -> 5;
            default -> 6;
        };
    }

    public int method_1727(String text) {
        return text == null ? 0 : text.chars().map(class_327::width).sum();
    }

    public String method_27523(String text, int width) {
        int end = 0;
        for (int used = 0; end < text.length() && used + width(text.charAt(end)) <= width; end++) {
            used += width(text.charAt(end));
        }
        return text.substring(0, end);
    }
}
