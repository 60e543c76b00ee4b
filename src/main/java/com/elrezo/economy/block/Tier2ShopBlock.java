package com.elrezo.economy.block;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.CompatBaseEntityBlock;
import com.elrezo.economy.shop.ShopActionHandler;
import com.elrezo.economy.shop.ShopNetworkBridge;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

/**
 * Automated seller or buyer. It has no owner until someone first configures it through the shop
 * block config screen; from then on only its owner (or an operator) can.
 */
public class Tier2ShopBlock extends CompatBaseEntityBlock {
    public Tier2ShopBlock(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new Tier2ShopBlockEntity(pos, state);
    }

    /**
     * Only the server ticks the entity; trading happens there alone.
     */
    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
        return level.method_8608() ? null : method_31618(type, ShopBlockEntityTypes.tier2(), Tier2ShopBlockEntity::tick);
    }

    @Override
    protected void handleUse(class_1937 level, class_2338 pos, class_1657 player) {
        if (level.method_8608() || !(player instanceof class_3222 serverPlayer) || !(level.method_8321(pos) instanceof Tier2ShopBlockEntity blockEntity)) {
            return;
        }
        if (!ShopActionHandler.canConfigure(serverPlayer, blockEntity.getOwnerUuid())) {
            ShopActionHandler.sendNotOwner(serverPlayer, blockEntity.getOwnerName());
            return;
        }
        ShopNetworkBridge.openShopBlockConfig(serverPlayer, MiguelEconomy.getShopActionHandler().createShopBlockConfigSnapshot(pos, blockEntity));
    }
}
