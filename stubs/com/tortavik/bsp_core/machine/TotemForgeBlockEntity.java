// Stand-in for BSP-Core's TotemForgeBlockEntity: only the members this project calls.
package com.tortavik.bsp_core.machine;

import com.tortavik.bsp_core.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A totem forge: remembers who poured it. */
public class TotemForgeBlockEntity extends BlockEntity {
    @Nullable private String pourer;

    public TotemForgeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.TOTEM_FORGE_ENTITY.get(), pos, state);
    }

    @Nullable
    public String pourerName() {
        return pourer;
    }

    public void setPourer(@Nullable String name) {
        pourer = name;
        m_6596_();
    }
}
