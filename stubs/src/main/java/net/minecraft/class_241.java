// Stand-in for Minecraft's Vec2f (intermediary net.minecraft.class_241): a pitch (x) / yaw (y) pair.
package net.minecraft;

public class class_241 {
    public static final class_241 field_1340 = new class_241(0);

    public final float field_1342;

    public class_241(float y) {
        this.field_1342 = y;
    }
}
