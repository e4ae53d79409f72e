// Stand-in for BSP-InventorySync's mod entry: restores a joining player's inventory and says so.
package com.tortavik.bsp_inventorysync;

import com.tortavik.bsp_inventorysync.api.InventorySyncApi;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.Mod;

/** Loaded only when the host loads "bsp_inventorysync". */
@Mod("bsp_inventorysync")
public final class BspInventorySyncMod {
    public BspInventorySyncMod() {
        // A joining player is mid-import until the next server tick, then InventoryRestoredEvent.
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> InventorySyncApi.arriving(e.getEntity()));
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            if (e.phase == TickEvent.Phase.END) InventorySyncApi.restoreArrived();
        });
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> InventorySyncApi.save(e.getEntity()));
    }
}
