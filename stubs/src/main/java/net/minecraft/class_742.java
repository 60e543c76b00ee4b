// Stand-in for Minecraft's AbstractClientPlayerEntity (intermediary net.minecraft.class_742).
package net.minecraft;

import com.mojang.authlib.GameProfile;

/**
 * Skin textures here hold only the profile's name, not a real skin.
 */
public abstract class class_742 extends class_1657 {
    protected class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    public class_8685 method_52814() {
        return new class_8685(method_7334().name());
    }
}
