/*
 * Cancels the breaking of any display panel by a server player whom Perms.canEdit refuses.
 */
package com.tortavik.bsp_server_utilities.panel;

import com.tortavik.bsp_server_utilities.access.Perms;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Players who may not edit panels may not break them either. */
@Mod.EventBusSubscriber(modid = "bsp_server_utilities")
public final class PanelGuard {

    private PanelGuard() {
    }

    /**
     * HIGH priority lets the cancel happen before default-priority listeners see the break.
     * Breakers that are not a ServerPlayer are not checked here.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getState().m_60734_() instanceof DisplayPanelBlock
                && event.getPlayer() instanceof ServerPlayer sp
                && !Perms.canEdit(sp)) {
            event.setCanceled(true);
        }
    }
}
