// Stand-in for Minecraft's MobEntity (intermediary net.minecraft.class_1308): a living entity with AI and
// persistence flags (the stand-in mobs have no AI to run and never despawn, so both flags are ignored).
package net.minecraft;

public class class_1308 extends class_1309 {
    public class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
    }

    public void method_5977(boolean aiDisabled) {
    }

    public void method_5971() {
    }
}
