// Stand-in for Minecraft's NetherWartBlock (intermediary net.minecraft.class_2421): only its age property is used.
package net.minecraft;

public class class_2421 extends class_2248 {
    /** AGE */
    public static final class_2758 field_11306 = class_2758.method_11867("age", 0, 3);

    public class_2421(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_11306, 0));
    }
}
