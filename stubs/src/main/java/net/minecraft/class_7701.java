// Stand-in for Minecraft's FeatureFlags (intermediary net.minecraft.class_7701).
package net.minecraft;

public final class class_7701 {
    /** VANILLA_FEATURES: the stand-in has no experimental features. */
    public static final class_7699 field_40182 = class_7699.method_45397();

    private class_7701() {
    }
}
