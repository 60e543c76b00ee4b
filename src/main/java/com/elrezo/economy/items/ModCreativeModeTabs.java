/*
 * Registers, under the "migueleconomy" namespace, one creative-mode tab called "economy_tab". Its
 * builder gets a Component from the key "creativetab.migueleconomy.economy", an icon stack of the
 * registered money item, and a callback that adds money stacks worth 10, 50, 100, 500 and 1000.
 * register must be given an event bus for the tab to be created.
 */
package com.elrezo.economy.items;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModCreativeModeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = 
        DeferredRegister.create(Registries.f_279569_, "migueleconomy");

    /**
     * The icon lambda is a supplier, so ModItems.MONEY_ITEM.get() runs only when that supplier is
     * invoked, not when this field initialises.
     */
    public static final RegistryObject<CreativeModeTab> ECONOMY_TAB = CREATIVE_MODE_TABS.register("economy_tab",
        () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("creativetab.migueleconomy.economy"))
            .m_257737_(() -> new ItemStack(ModItems.MONEY_ITEM.get()))
            .m_257501_((parameters, output) -> {
                // Add various money packets to creative tab
                output.m_246342_(MoneyItem.createMoneyItem(10L));
                output.m_246342_(MoneyItem.createMoneyItem(50L));
                output.m_246342_(MoneyItem.createMoneyItem(100L));
                output.m_246342_(MoneyItem.createMoneyItem(500L));
                output.m_246342_(MoneyItem.createMoneyItem(1000L));
            })
            .m_257652_());

    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
