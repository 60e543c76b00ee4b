// Stand-in for Minecraft's PlayerSkinDrawer (intermediary net.minecraft.class_7532): records a "face" op.
package net.minecraft;

public class class_7532 {
    public static void method_52722(class_332 context, class_8685 skin, int x, int y, int size) {
        context.record("face", x, y, size, size, skin.owner(), 0);
    }
}
