/*
 * Holds one item, "money", built by the MoneyItem constructor, in a deferred item register for the
 * "migueleconomy" namespace. register attaches it to an event bus so MONEY_ITEM can resolve.
 */
package com.elrezo.economy.items;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "migueleconomy");

    public static final RegistryObject<Item> MONEY_ITEM = ITEMS.register("money",
        () -> new MoneyItem());

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
