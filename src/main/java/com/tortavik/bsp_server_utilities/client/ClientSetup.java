/*
 * Hooks the mod into the client on the mod event bus: it registers the display panel renderer, a
 * reload listener and a client resource pack source. At client setup it starts the client check,
 * registers the listener classes and adds three boards. The work queued with enqueueWork registers
 * the boards. Each board gets a supplier that rebuilds its lines from the current client-side data
 * every time it is called.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.network.LogViewPacket;
import com.tortavik.bsp_server_utilities.network.StaffViewPacket;
import com.tortavik.bsp_server_utilities.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only wiring: renderers, reload listener, pack finder, client listeners and boards. */
@Mod.EventBusSubscriber(modid = "bsp_server_utilities", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    /** The most log entries the action log board shows. */
    private static final int BOARD_LINES = 12;

    private ClientSetup() {}

    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference makes a new PanelRenderer for the display panel block entity
        // type.
        event.registerBlockEntityRenderer(ModBlocks.DISPLAY_PANEL_ENTITY.get(), PanelRenderer::new);
    }

    /**
     * Tells the client check whenever resources are reloaded.
     */
    @SubscribeEvent
    public static void onReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast turns the lambda into a ResourceManagerReloadListener, so ClientCheck.onReload
        // runs on every resource reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> ClientCheck.onReload());
    }

    @SubscribeEvent
    public static void onAddPacks(AddPackFindersEvent event) {
        // Only the client resources type gets the server image pack; data packs are left alone.
        if (event.getPackType() == PackType.CLIENT_RESOURCES) {
            event.addRepositorySource(add -> add.accept(ServerImagePack.pack()));
        }
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        ClientCheck.start();
        // The tick listener goes on the Forge event bus, not the mod bus this class subscribes to;
        // its event type comes from the onTick signature.
        MinecraftForge.EVENT_BUS.addListener(ClientCheck::onTick);
        ClientSetupGuide.register();
        ClientAfkCheck.register();
        ClientSupport.register();
        ClientTalk.register();

        // The staff roster board.
        event.enqueueWork(() -> BspCore.registerBoard("staff_online", "gui.bsp_server_utilities.staff.title", () -> {
            List<BspCore.Line> out = new ArrayList<>();
            for (StaffViewPacket.Row r : ClientStaff.rows()) {
                // An online row shows its server, an away row the translated away word, and an
                // offline row how long ago, or nothing when agoMs is zero or less.
                String value = switch (r.state()) {
                    case ONLINE -> r.server();
                    case AWAY -> Tr.t("staff.away");
                    case OFFLINE -> ClientStaff.agoMs(r) > 0 ? StaffFace.ago(ClientStaff.agoMs(r)) : "";
                };
                // Plain RGB colours with no alpha: green for online, amber for away, grey for
                // offline.
                int colour = switch (r.state()) {
                    case ONLINE -> 0x8FE04A;
                    case AWAY -> 0xF2B544;
                    case OFFLINE -> 0x9AA3B5;
                };
                out.add(new BspCore.Line(r.name() + " \u00B7 " + r.label(), value, colour));
            }
            return out;
        }));

        // The action log: the most recent entries.
        event.enqueueWork(() -> BspCore.registerBoard("action_log", "gui.bsp_server_utilities.log.title", () -> {
            List<BspCore.Line> out = new ArrayList<>();
            List<LogViewPacket.Row> rows = ClientLog.rows();
            // Caps the board at BOARD_LINES; with 30 rows only the first 12 show, 5 rows all show,
            // and no rows give an empty board.
            for (LogViewPacket.Row r : rows.subList(0, Math.min(BOARD_LINES, rows.size()))) {
                out.add(new BspCore.Line(
                        r.actor(), r.colour(), r.text(), StaffFace.ago(ClientLog.agoMs(r)), 0x9AA3B5));
            }
            return out;
        }));

        event.enqueueWork(ClientPlayers::registerDefaultBoard);
    }
}
