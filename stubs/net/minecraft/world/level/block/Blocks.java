// Stand-in for Minecraft's Blocks: only the blocks this project names, each registered as "minecraft:<name>".
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air", new Block(BlockBehaviour.Properties.m_284310_().air().noCollission()));
    /** STONE */
    public static final Block f_50069_ = plain("stone", 1.5F, 6.0F);
    /** GRANITE */
    public static final Block f_50122_ = plain("granite", 1.5F, 6.0F);
    /** DIORITE */
    public static final Block f_50228_ = plain("diorite", 1.5F, 6.0F);
    /** ANDESITE */
    public static final Block f_50334_ = plain("andesite", 1.5F, 6.0F);
    /** DIRT */
    public static final Block f_50493_ = plain("dirt", 0.5F, 0.5F);
    /** COBBLESTONE */
    public static final Block f_50652_ = plain("cobblestone", 2.0F, 6.0F);
    /** SAND */
    public static final Block f_49992_ = plain("sand", 0.5F, 0.5F);
    /** GRAVEL */
    public static final Block f_49994_ = plain("gravel", 0.6F, 0.6F);
    /** CHEST: its block entity is a ChestBlockEntity */
    public static final Block f_50087_ = register("chest", new BaseEntityBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.5F, 2.5F)) {
        // This chest is a bare BaseEntityBlock with no state properties, so unlike Minecraft's
        // chest it has no facing or type values, and using it passes.
        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return new ChestBlockEntity(pos, state);
        }
    });
    /** NETHERRACK */
    public static final Block f_50134_ = plain("netherrack", 0.4F, 0.4F);
    /** END_STONE */
    public static final Block f_50259_ = plain("end_stone", 3.0F, 9.0F);
    /** BLACKSTONE */
    public static final Block f_50730_ = plain("blackstone", 1.5F, 6.0F);
    /** TUFF */
    public static final Block f_152496_ = plain("tuff", 1.5F, 6.0F);
    /** CALCITE */
    public static final Block f_152497_ = plain("calcite", 0.75F, 0.75F);
    /** DEEPSLATE */
    public static final Block f_152550_ = plain("deepslate", 3.0F, 6.0F);

    private Blocks() {
    }

    /** Registers a block as minecraft:name. */
    public static Block register(String name, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", name), block);
    }

    private static Block plain(String name, float destroyTime, float resistance) {
        // Plain blocks get only hardness and resistance here, with no map colour, sound or tool
        // requirement, where Minecraft's blocks set these too.
        return register(name, new Block(BlockBehaviour.Properties.m_284310_().m_60913_(destroyTime, resistance)));
    }
}
