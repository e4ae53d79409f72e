// Stand-in for BSP-InventorySync's InventoryRestoredEvent: only the members this project calls.
package com.tortavik.bsp_inventorysync.api.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Posted once a joining player's inventory has been restored. */
public class InventoryRestoredEvent extends PlayerEvent {
    public InventoryRestoredEvent(Player player) {
        super(player);
    }
}
