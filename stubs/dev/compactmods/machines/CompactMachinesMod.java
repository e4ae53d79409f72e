// Stand-in for Compact Machines' mod entry: registers the blocks, items and block entity the project looks up by id.
package dev.compactmods.machines;

import dev.compactmods.machines.api.dimension.CompactDimension;
import dev.compactmods.machines.api.room.RoomSize;
import dev.compactmods.machines.machine.CompactMachineBlockEntity;
import dev.compactmods.machines.machine.CompactMachineItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Loaded only when the host loads "compactmachines" (6.0.3). */
@Mod(CompactMachinesMod.MODID)
public final class CompactMachinesMod {
    public static final String MODID = "compactmachines";

    static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MODID);

    /** machine_tiny ... machine_maximum, in RoomSize order. */
    static final List<RegistryObject<Block>> MACHINES = new ArrayList<>();

    static {
        for (RoomSize size : RoomSize.values()) {
            String id = "machine_" + size.name().toLowerCase(Locale.ROOT);
            RegistryObject<Block> block = BLOCKS.register(id, () -> new BaseEntityBlock(BlockBehaviour.Properties.m_284310_()) {
                @Override
                public BlockEntity m_142194_(BlockPos pos, BlockState state) {
                    return new CompactMachineBlockEntity(pos, state);
                }
            });
            ITEMS.register(id, () -> new CompactMachineItem(block.get(), new Item.Properties()));
            MACHINES.add(block);
        }
    }

    public static final RegistryObject<Block> SOLID_WALL =
            BLOCKS.register("solid_wall", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> TUNNEL_WALL =
            BLOCKS.register("tunnel_wall", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Item> SHRINKING_DEVICE =
            ITEMS.register("personal_shrinking_device", () -> new Item(new Item.Properties()));
    public static final RegistryObject<BlockEntityType<CompactMachineBlockEntity>> MACHINE_ENTITY =
            BLOCK_ENTITIES.register("compact_machine", () -> BlockEntityType.Builder.m_155273_(
                    CompactMachineBlockEntity::new,
                    MACHINES.stream().map(RegistryObject::get).toArray(Block[]::new)).m_58966_(null));

    public CompactMachinesMod(FMLJavaModLoadingContext context) {
        BLOCKS.register(context.getModEventBus());
        ITEMS.register(context.getModEventBus());
        BLOCK_ENTITIES.register(context.getModEventBus());
        // The rooms live in their own dimension.
        MinecraftForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) ->
                e.getServer().addLevel(CompactDimension.LEVEL_KEY));
    }
}
