/*
 * Attaches a Forge item-handler capability to the two shop block entity types, exposing their
 * inventories through a WorldlyContainer view of the shop. attach runs for each block entity
 * capability event and adds a provider that answers only the item-handler capability. The provider
 * gives a plain wrapper for queries without a side and a side-aware wrapper for each direction. It
 * creates each handler lazily on first request and then reuses it from its fields.
 */
package com.elrezo.economy.forge;

import com.elrezo.economy.block.Tier1ShopBlockEntity;
import com.elrezo.economy.block.Tier2ShopBlockEntity;

import java.util.EnumMap;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.items.wrapper.SidedInvWrapper;

public final class ForgeCapabilitiesCompat {
    private ForgeCapabilitiesCompat() {}

    public static void attach(AttachCapabilitiesEvent<BlockEntity> event) {
        BlockEntity be = event.getObject();
        // Both shop types are cast to WorldlyContainer, so a shop type that did not implement it
        // would throw ClassCastException here.
        if (be instanceof Tier1ShopBlockEntity || be instanceof Tier2ShopBlockEntity) {
            event.addCapability(new ResourceLocation("migueleconomy", "item_handler"),
                    new ShopItemHandlerProvider((WorldlyContainer) be));
        }
    }

    private static final class ShopItemHandlerProvider implements ICapabilityProvider {
        private final WorldlyContainer container;
        /**
         * One cached handler per face, filled the first time that face is queried.
         */
        private final EnumMap<Direction, LazyOptional<IItemHandler>> sided = new EnumMap<>(Direction.class);
        /**
         * Unsided handler; it stays null until the first query with a null side.
         */
        private LazyOptional<IItemHandler> general;

        private ShopItemHandlerProvider(WorldlyContainer container) {
            this.container = container;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            if (cap != ForgeCapabilities.ITEM_HANDLER) return LazyOptional.empty();
            if (side == null) {
                if (general == null) general = LazyOptional.of(() -> new InvWrapper(container));
                return general.cast();
            }
            // SidedInvWrapper limits the visible slots and insert/extract to what the container
            // allows for direction d.
            return sided.computeIfAbsent(side, d -> LazyOptional.of(() -> new SidedInvWrapper(container, d))).cast();
        }
    }
}
