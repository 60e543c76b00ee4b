package com.elrezo.economy.block;

import java.util.function.Supplier;

import net.minecraft.class_2591;

/**
 * Holds the platform's registered shop block entity types. The platform entry point sets the
 * suppliers after registration; they are read when a shop block entity is created or ticked.
 */
public final class ShopBlockEntityTypes {
    private static Supplier<? extends class_2591<Tier1ShopBlockEntity>> tier1Supplier;
    private static Supplier<? extends class_2591<Tier2ShopBlockEntity>> tier2Supplier;

    private ShopBlockEntityTypes() {
    }

    public static void setTier1Supplier(Supplier<? extends class_2591<Tier1ShopBlockEntity>> supplier) {
        tier1Supplier = supplier;
    }

    public static void setTier2Supplier(Supplier<? extends class_2591<Tier2ShopBlockEntity>> supplier) {
        tier2Supplier = supplier;
    }

    static class_2591<Tier1ShopBlockEntity> tier1() {
        return tier1Supplier.get();
    }

    static class_2591<Tier2ShopBlockEntity> tier2() {
        return tier2Supplier.get();
    }
}
