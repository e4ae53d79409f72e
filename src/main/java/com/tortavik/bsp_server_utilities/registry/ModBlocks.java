/*
 * Registers the display panel block, its item and its block-entity type through three deferred
 * registers under one namespace, and lists the item in one creative tab. The item and block-entity
 * suppliers both call DISPLAY_PANEL.get() when they run, so they rely on the block being
 * registered first. register must be called with the mod event bus so that the three registers and
 * the tab listener are attached.
 */
package com.tortavik.bsp_server_utilities.registry;

import com.tortavik.bsp_server_utilities.panel.DisplayPanelBlock;
import com.tortavik.bsp_server_utilities.panel.DisplayPanelBlockEntity;
import com.tortavik.bsp_server_utilities.panel.DisplayPanelItem;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Block, item and block-entity registration. */
public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(
            ForgeRegistries.BLOCKS, "bsp_server_utilities");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(
            ForgeRegistries.ITEMS, "bsp_server_utilities");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            ForgeRegistries.BLOCK_ENTITY_TYPES, "bsp_server_utilities");

    public static final RegistryObject<DisplayPanelBlock> DISPLAY_PANEL =
            BLOCKS.register("display_panel", DisplayPanelBlock::new);
    /**
     * The supplier runs at registration time rather than when the class loads, so
     * DISPLAY_PANEL.get() returns the registered block instance.
     */
    public static final RegistryObject<Item> DISPLAY_PANEL_ITEM =
            ITEMS.register("display_panel", () -> new DisplayPanelItem(DISPLAY_PANEL.get(), new Item.Properties()));
    /**
     * The type is built for the display panel block alone, so only that block can carry a
     * DisplayPanelBlockEntity.
     */
    public static final RegistryObject<BlockEntityType<DisplayPanelBlockEntity>> DISPLAY_PANEL_ENTITY =
            BLOCK_ENTITIES.register("display_panel",
                    () -> BlockEntityType.Builder.m_155273_(DisplayPanelBlockEntity::new, DISPLAY_PANEL.get()).m_58966_(null));

    private ModBlocks() {
    }

    public static void register(final IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(ModBlocks::onCreativeTabs);
    }

    /**
     * Called once for every tab being filled. The identity comparison picks out exactly one tab
     * key and ignores all the others.
     */
    private static void onCreativeTabs(final BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.f_256791_) {
            event.accept(DISPLAY_PANEL_ITEM);
        }
    }
}
