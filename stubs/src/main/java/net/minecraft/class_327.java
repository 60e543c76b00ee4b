// Stand-in for Minecraft's TextRenderer (intermediary net.minecraft.class_327): a fixed-width font, nothing is drawn.
package net.minecraft;

public class class_327 {
    /** Width of every character in this stand-in font. */
    private static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public String method_27523(String text, int width) {
        int chars = Math.max(0, width / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }
}
