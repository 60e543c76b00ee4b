// Stand-in for Minecraft's GameOptions (intermediary net.minecraft.class_315): only the key bindings the mod reads.
package net.minecraft;

public class class_315 {
    /** Inventory key, bound to E (GLFW_KEY_E = 69) as in the default options. */
    public final class_304 field_1822 = new class_304(69);
}
