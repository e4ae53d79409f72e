// Stand-in for BSP-Core's mod entry: registers what the project reads of it.
package com.tortavik.bsp_core;

import com.tortavik.bsp_core.api.BspTotems;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.storage.NetworkConfig;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** Loaded only when the host loads "bsp_core" (1.19.0). */
@Mod("bsp_core")
public final class BspCoreMod {
    public BspCoreMod(FMLJavaModLoadingContext context) {
        context.registerConfig(ModConfig.Type.COMMON, BSPConfig.SPEC);
        context.registerConfig(ModConfig.Type.COMMON, NetworkConfig.SPEC, "bsp_core-network.toml");
        ModBlocks.BLOCKS.register(context.getModEventBus());
        ModBlocks.BLOCK_ENTITIES.register(context.getModEventBus());
        // Steals in progress are followed from the steal events.
        MinecraftForge.EVENT_BUS.addListener(BspTotems::started);
        MinecraftForge.EVENT_BUS.addListener(BspTotems::ended);
    }
}
