// Stand-in for Minecraft's Window (intermediary net.minecraft.class_1041): scaled GUI size and held keys.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_1041 {
    private final int scaledWidth;
    private final int scaledHeight;
    /** GLFW key codes currently held down; the host adds and removes them. */
    public final Set<Integer> pressedKeys = ConcurrentHashMap.newKeySet();

    public class_1041(int scaledWidth, int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    public int method_4486() {
        return scaledWidth;
    }

    public int method_4502() {
        return scaledHeight;
    }
}
