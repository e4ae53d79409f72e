// Stand-in for BSP-Core's ModBlocks: only the members this project calls.
package com.tortavik.bsp_core.registry;

import com.tortavik.bsp_core.machine.TotemForgeBlockEntity;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "bsp_core");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "bsp_core");

    public static final RegistryObject<Block> SHATTER_TOTEM =
            BLOCKS.register("shatter_totem", () -> entityBlock(ShatterTotemBlockEntity::new));
    public static final RegistryObject<Block> TOTEM_FORGE =
            BLOCKS.register("totem_forge", () -> entityBlock(TotemForgeBlockEntity::new));
    public static final RegistryObject<BlockEntityType<ShatterTotemBlockEntity>> SHATTER_TOTEM_ENTITY =
            BLOCK_ENTITIES.register("shatter_totem",
                    () -> BlockEntityType.Builder.m_155273_(ShatterTotemBlockEntity::new, SHATTER_TOTEM.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TotemForgeBlockEntity>> TOTEM_FORGE_ENTITY =
            BLOCK_ENTITIES.register("totem_forge",
                    () -> BlockEntityType.Builder.m_155273_(TotemForgeBlockEntity::new, TOTEM_FORGE.get()).m_58966_(null));

    private ModBlocks() {}

    private static Block entityBlock(BiFunction<BlockPos, BlockState, BlockEntity> make) {
        return new BaseEntityBlock(BlockBehaviour.Properties.m_284310_()) {
            @Override
            public BlockEntity m_142194_(BlockPos pos, BlockState state) {
                return make.apply(pos, state);
            }
        };
    }
}
