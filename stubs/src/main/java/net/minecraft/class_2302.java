// Stand-in for Minecraft's CropBlock (intermediary net.minecraft.class_2302): a crop growing from age 0 to 7.
package net.minecraft;

public class class_2302 extends class_2248 {
    /** AGE */
    public static final class_2758 field_10835 = class_2758.method_11867("age", 0, 7);

    public class_2302(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_10835, 0));
    }

    /** isMature */
    public boolean method_9825(class_2680 state) {
        return state.method_11654(field_10835) >= 7;
    }
}
