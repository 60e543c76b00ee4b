package com.elrezo.economy.block;

import net.minecraft.class_4970;

/**
 * Block settings for the two shop blocks. Each call returns a new settings object, because the
 * registrar writes the block's registry key into the one it is given.
 */
public final class ShopBlocks {
    private ShopBlocks() {
    }

    public static class_4970.class_2251 tier1Properties() {
        return class_4970.class_2251.method_9637();
    }

    public static class_4970.class_2251 tier2Properties() {
        return class_4970.class_2251.method_9637();
    }
}
