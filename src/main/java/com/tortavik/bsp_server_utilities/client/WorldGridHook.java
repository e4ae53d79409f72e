/*
 * Replaces the vanilla list on the singleplayer world-selection screen with a WorldGridWidget each
 * time that screen finishes initialising. When the config option is off, or an earlier takeover
 * failed, any grid is released so the vanilla list stays.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.ServerUtilsClientConfig;

import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Presents the singleplayer world list as a {@link WorldGridWidget}.
 */
@Mod.EventBusSubscriber(modid = "bsp_server_utilities", value = Dist.CLIENT)
public final class WorldGridHook {
    /** Latched once a takeover failed although the vanilla list was present;
        later inits then leave the vanilla list in place. */
    private static boolean failed;

    private WorldGridHook() {}

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof SelectWorldScreen screen)) {
            return;
        }
        if (failed || !ServerUtilsClientConfig.worldGrid()) {
            GriddedLists.release(screen, WorldSelectionList.class);
            return;
        }
        // Checked before the takeover so that a screen without the list is not counted as a
        // failure.
        boolean hadList = screen.m_6702_().stream().anyMatch(c -> (Object) c instanceof WorldSelectionList);
        boolean done = GriddedLists.takeOver(
                event, WorldSelectionList.class,
                list -> new WorldGridWidget(screen, list, 0, 48, screen.f_96543_,
                        Math.max(0, screen.f_96544_ - 64 - 48)),
                "Select World grid");
        // Once true, later calls return at the check above before reaching this line, so the latch
        // stays set from then on.
        failed = hadList && !done;
    }
}
