package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.ServerUtilsClientConfig;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hooks the Multiplayer server list.
 *
 * <p>With the server grid option on, the {@link ServerSelectionList} is taken
 * over by a {@link ServerGridWidget} built on that same list; otherwise the
 * list is handed back as it was.
 */
@Mod.EventBusSubscriber(modid = "bsp_server_utilities", value = Dist.CLIENT)
public final class ServerGridHook {

    /** A layout failed once; from then on it is not tried again. */
    private static boolean failed;

    private ServerGridHook() {}

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof JoinMultiplayerScreen screen)) return;

        // When off or after a failure, the list is given back, so turning the option off takes
        // effect on the next init.
        if (failed || !ServerUtilsClientConfig.serverGrid()) {
            GriddedLists.release(screen, ServerSelectionList.class);
            return;
        }

        // This is checked before the takeover, so a screen with no list is not counted as a
        // failure.
        boolean hadList = screen.m_6702_().stream()
                .anyMatch(c -> c instanceof ServerSelectionList);

        boolean done = GriddedLists.takeOver(event, ServerSelectionList.class, list ->
                new ServerGridWidget(screen, list, 0, 32, screen.f_96543_,
                        Math.max(0, screen.f_96544_ - 64 - 32)), "Multiplayer grid");

        // Since a failed state returned early above, this can only turn failed on, never back off.
        failed = hadList && !done;
    }
}
