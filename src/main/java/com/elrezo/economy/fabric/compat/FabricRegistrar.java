/*
 * Registers this mod's items, blocks, block items and block entity types in the game's built-in
 * registries under the migueleconomy namespace, and adds three items to creative tabs through
 * Fabric's item group event. Every registration derives its identifier from a path through the
 * shared id helper. Item and block settings are given a registry key built from that identifier
 * before the factory constructs the object. A block must already exist before the block item and
 * block entity type that take it as an argument can be registered.
 */
package com.elrezo.economy.fabric.compat;

import java.util.function.Function;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class FabricRegistrar {
    private FabricRegistrar() {
    }

    public static class_1792 registerItem(String path, Function<class_1792.class_1793, class_1792> factory) {
        // The same identifier serves as both the key stored on the settings and the registry entry
        // name, so within this method the two match.
        class_2960 id = id(path);
        class_1792.class_1793 settings = new class_1792.class_1793()
                .method_63686(class_5321.method_29179(class_7924.field_41197, id));
        return class_2378.method_10230(class_7923.field_41178, id, factory.apply(settings));
    }

    public static class_2248 registerBlock(
            String path,
            Function<class_4970.class_2251, class_2248> factory,
            class_4970.class_2251 settings
    ) {
        class_2960 id = id(path);
        // The return value is ignored, so this relies on the call changing the caller's settings
        // object in place before the factory receives it.
        settings.method_63500(class_5321.method_29179(class_7924.field_41254, id));
        return class_2378.method_10230(class_7923.field_41175, id, factory.apply(settings));
    }

    public static class_1792 registerBlockItem(String path, class_2248 block) {
        class_2960 id = id(path);
        class_1792.class_1793 settings = new class_1792.class_1793()
                .method_63686(class_5321.method_29179(class_7924.field_41197, id))
                .method_63685();
        return class_2378.method_10230(class_7923.field_41178, id, new class_1747(block, settings));
    }

    /**
     * The shop block items go into one creative tab and the money item into another; the lambdas
     * capture the items and add them whenever Fabric builds those tabs' entries.
     */
    public static void registerCreativeEntries(class_1792 moneyItem, class_1792 tier1ShopBlockItem, class_1792 tier2ShopBlockItem) {
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197).register(entries -> {
            entries.method_45421(tier1ShopBlockItem);
            entries.method_45421(tier2ShopBlockItem);
        });
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41062).register(entries -> {
            entries.method_45421(moneyItem);
        });
    }

    public static <T extends class_2586> class_2591<T> registerBlockEntity(
            String path,
            FabricBlockEntityTypeBuilder.Factory<T> factory,
            class_2248 block
    ) {
        // The built type is tied to the single block passed in, which must be registered first.
        return class_2378.method_10230(
                class_7923.field_41181,
                id(path),
                FabricBlockEntityTypeBuilder.create(factory, block).build()
        );
    }

    /**
     * Every identifier this class creates uses the migueleconomy namespace, e.g. path "money"
     * gives migueleconomy:money.
     */
    private static class_2960 id(String path) {
        return class_2960.method_60655("migueleconomy", path);
    }
}
