/*
 * Wraps block-entity-type creation so callers pass a plain BiFunction factory and one valid block,
 * and get back a built BlockEntityType for that block.
 */
package com.elrezo.economy.forge;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Forge-side factory wrappers.
 */
public final class ForgeCompat {
    private ForgeCompat() {
    }

    public static <T extends BlockEntity> BlockEntityType<T> createBlockEntityType(BiFunction<BlockPos, BlockState, T> factory, Block block) {
        // factory::apply adapts the BiFunction to the functional interface the builder method
        // takes.
        return BlockEntityType.Builder.m_155273_(factory::apply, block).m_58966_(null);
    }
}
