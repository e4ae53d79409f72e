// Stand-in for BSP-Core's ShatterTotemBlockEntity: only the members this project calls.
package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.score.ScoreService;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A placed totem: its tier (counted from 0) and its owner; owned totems count on the score board. */
public class ShatterTotemBlockEntity extends BlockEntity {
    private int tier;
    @Nullable private TotemOwner owner;

    public ShatterTotemBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SHATTER_TOTEM_ENTITY.get(), pos, state);
    }

    public int getTier() {
        return tier;
    }

    public void setTier(int tier) {
        this.tier = Math.max(0, tier);
        m_6596_();
    }

    public Optional<TotemOwner> getOwner() {
        return Optional.ofNullable(owner);
    }

    public void setOwner(@Nullable TotemOwner owner) {
        this.owner = owner;
        if (owner != null) ScoreService.count(this);
        m_6596_();
    }
}
