// Stand-in for Minecraft's InputUtil (intermediary net.minecraft.class_3675).
package net.minecraft;

public class class_3675 {
    public static boolean method_15987(class_1041 window, int code) {
        return window.pressedKeys.contains(code);
    }
}
