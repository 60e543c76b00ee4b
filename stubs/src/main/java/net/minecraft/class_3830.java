// Stand-in for Minecraft's SweetBerryBushBlock (intermediary net.minecraft.class_3830): only its age property is used.
package net.minecraft;

public class class_3830 extends class_2248 {
    /** AGE */
    public static final class_2758 field_17000 = class_2758.method_11867("age", 0, 3);

    public class_3830(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_17000, 0));
    }
}
