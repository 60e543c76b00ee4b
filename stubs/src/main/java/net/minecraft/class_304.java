// Stand-in for Minecraft's KeyBinding (intermediary net.minecraft.class_304).
package net.minecraft;

public class class_304 {
    private final int code;

    public class_304(int code) {
        this.code = code;
    }

    public boolean method_1417(class_11908 input) {
        return input.comp_4795() == code;
    }
}
