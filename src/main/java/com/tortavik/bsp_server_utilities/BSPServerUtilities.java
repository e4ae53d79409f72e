/*
 * Connects the mod's feature classes to Forge. The constructor registers three config specs and
 * lets each feature class register its own notices and event hooks. It then attaches lambdas to
 * the Forge event bus that pass server start, stop, player login, logout and end-of-tick events to
 * those classes in a fixed order. The class keeps no state besides the mod id and logger. The only
 * ordering it sets is the order of calls inside each listener and the priority of the rules login
 * hook.
 */
package com.tortavik.bsp_server_utilities;

import com.mojang.logging.LogUtils;
import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.access.StaffSync;
import com.tortavik.bsp_server_utilities.afk.AfkService;
import com.tortavik.bsp_server_utilities.announce.Broadcast;
import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.chunks.ChunkService;
import com.tortavik.bsp_server_utilities.command.ServerUtilsCommands;
import com.tortavik.bsp_server_utilities.despawn.ClearService;
import com.tortavik.bsp_server_utilities.despawn.DespawnService;
import com.tortavik.bsp_server_utilities.image.ImageService;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.log.LogSync;
import com.tortavik.bsp_server_utilities.mobs.Crowding;
import com.tortavik.bsp_server_utilities.mobs.MobLimits;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.players.LastSeen;
import com.tortavik.bsp_server_utilities.players.PlayerCounter;
import com.tortavik.bsp_server_utilities.registry.ModBlocks;
import com.tortavik.bsp_server_utilities.rooms.RoomClearing;
import com.tortavik.bsp_server_utilities.rooms.RoomLimit;
import com.tortavik.bsp_server_utilities.rooms.RoomList;
import com.tortavik.bsp_server_utilities.rooms.RoomLosses;
import com.tortavik.bsp_server_utilities.rooms.RoomNotices;
import com.tortavik.bsp_server_utilities.rooms.RoomOutbox;
import com.tortavik.bsp_server_utilities.rules.RulesService;
import com.tortavik.bsp_server_utilities.serverimages.ServerImages;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.steals.StealRecorder;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.support.NetworkJoins;
import com.tortavik.bsp_server_utilities.support.SupportChat;
import com.tortavik.bsp_server_utilities.support.SupportService;
import com.tortavik.bsp_server_utilities.talk.TalkDelivery;
import com.tortavik.bsp_server_utilities.talk.TalkService;
import com.tortavik.bsp_server_utilities.talk.TalkWindows;
import com.tortavik.bsp_server_utilities.web.ProxyKick;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;
import com.tortavik.bsp_server_utilities.web.WebBans;
import com.tortavik.bsp_server_utilities.web.WebChat;
import com.tortavik.bsp_server_utilities.web.WebItemsUpload;
import com.tortavik.bsp_server_utilities.web.WebNotes;
import com.tortavik.bsp_server_utilities.web.WebTalk;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(BSPServerUtilities.MODID)
public class BSPServerUtilities {
    public static final String MODID = "bsp_server_utilities";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Forge calls this constructor once, at mod load, before any server exists. So it only
     * registers things, and all work that needs a MinecraftServer waits for the listeners below.
     */
    public BSPServerUtilities(FMLJavaModLoadingContext context) {
        // Each spec is registered under its own ModConfig type: the server and client specs use
        // Forge's default file names.
        context.registerConfig(ModConfig.Type.SERVER, ServerUtilsConfig.SPEC);
        // The network spec is COMMON and gets an explicit file name, which keeps its settings in a
        // file separate from the default common config.
        context.registerConfig(ModConfig.Type.COMMON, ServerUtilsNetworkConfig.SPEC, "bsp_server_utilities-network.toml");
        context.registerConfig(ModConfig.Type.CLIENT, ServerUtilsClientConfig.SPEC);
        // Network settings are read once the server is about to start.
        MinecraftForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> ServerUtilsNetworkConfig.onAboutToStart());

        // Only this call takes the mod event bus from the loading context rather than
        // MinecraftForge.EVENT_BUS; Forge fires its registry events on the mod bus.
        ModBlocks.register(context.getModEventBus());
        // Each call from here to the end of the block runs exactly once, during construction, in
        // the order listed.
        ServerUtilsNetwork.register();
        RulesService.registerNotices();
        StaffDirectory.registerNotices();
        ActionLog.registerNotices();
        StaffSync.init();
        LogSync.init();
        AfkService.registerNotices();
        AfkService.registerEvents();
        ChunkService.registerNotices();
        ChunkService.registerEvents();
        DespawnService.registerNotices();
        DespawnService.registerEvents();
        ClearService.registerNotices();
        ClientCheckService.registerNotices();
        SetupService.registerNotices();
        PlayerCounter.registerNotices();
        SupportService.registerNotices();
        NetworkJoins.registerNotices();
        TalkDelivery.register();
        WebTalk.register();
        ServerImages.registerNotices();
        Broadcast.registerNotices();
        WebActions.registerNotices();
        WebChat.registerEvents();
        WebNotes.registerNotices();
        WebBans.registerNotices();
        RoomList.registerNotices();
        RoomLimit.registerEvents();
        RoomLosses.registerEvents();
        RoomLosses.registerNotices();
        RoomNotices.registerEvents();
        RoomNotices.registerNotices();
        RoomClearing.registerEvents();
        MobLimits.registerNotices();
        MobLimits.registerEvents();
        Crowding.registerNotices();
        StealRecorder.register();
        ClientCheckService.registerEvents();

        // Storage.start gets the server before any feature's start hook runs. This mirrors the
        // stopping listener, where Storage.stop runs after all the others.
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            Storage.start(e.getServer());
            RulesService.onServerStarted(e.getServer());
            StaffDirectory.onServerStarted(e.getServer());
            ActionLog.onServerStarted(e.getServer());
            AfkService.onServerStarted(e.getServer());
            ChunkService.onServerStarted(e.getServer());
            DespawnService.onServerStarted(e.getServer());
            MobLimits.onServerStarted(e.getServer());
            // Crowding, ClearService, StealRecorder and LastSeen start without being handed the
            // server.
            Crowding.onServerStarted();
            ClearService.onServerStarted();
            ClientCheckService.onServerStarted(e.getServer());
            SetupService.onServerStarted(e.getServer());
            PlayerCounter.onServerStarted(e.getServer());
            SupportService.onServerStarted(e.getServer());
            ServerImages.onServerStarted(e.getServer());
            RoomList.onServerStarted(e.getServer());
            StealRecorder.onServerStarted();
            LastSeen.onServerStarted();
        });
        // ServerStoppingEvent fires before ServerStoppedEvent, so these hooks run while the server
        // object is still live. WebAgent.farewell is called first, before the player-related
        // hooks.
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            WebAgent.farewell(e.getServer());
            SupportChat.onServerStopping(e.getServer().m_6846_().m_11314_());
            StealRecorder.onServerStopping();
            LastSeen.onServerStopping(e.getServer().m_6846_().m_11314_());
            // Storage stops last, after the others have written their state.
            Storage.stop();
        });
        // DespawnService is the only class with a hook on the final stopped event, which comes
        // after every stopping hook above.
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> DespawnService.onServerStopped());
        // No event type is written here; Forge works out the event class from the parameter type
        // of the referenced method.
        MinecraftForge.EVENT_BUS.addListener(ServerUtilsCommands::onRegister);
        // Low priority: runs after the login listeners at normal priority.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, RulesService::onLogin);
        MinecraftForge.EVENT_BUS.addListener(RulesService::onLogout);
        // The pattern match skips any logged-in entity that is not a ServerPlayer. The calls then
        // run in sequence for that player, and the LOW-priority RulesService.onLogin runs only
        // after this whole block has finished.
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                StaffDirectory.publishPresence(p.f_8924_);
                StaffDirectory.touch();
                StaffSync.sendTo(p);
                LogSync.sendTo(p);
                AfkService.onLogin(p);
                ChunkService.onLogin(p);
                SetupService.onLogin(p);
                PlayerCounter.onLogin(p);
                SupportService.onLogin(p);
                SupportChat.onLogin(p);
                TalkDelivery.onLogin(p);
                ServerImages.onLogin(p);
                WebNotes.sendTo(p);
                LastSeen.onLogin(p);
            }
        });
        // This carries the same ServerPlayer guard as login, and only players that pass it reach
        // the logout handlers of these nine classes.
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // Stamped first, before the other logout handlers run.
                LastSeen.onLogout(p);
                AfkService.onLogout(p);
                ChunkService.onLogout(p);
                SetupService.onLogout(p);
                StaffDirectory.onLogout(p);
                ServerImages.onLogout(p);
                SupportChat.onLogout(p);
                TalkDelivery.onLogout(p);
                TalkWindows.onLogout(p);
            }
        });
        // These three listeners take the value of e.getEntity().m_20148_() with no ServerPlayer
        // check, so they run for any player entity that logs out. Each is a separate listener, so
        // a failure in one class's forget call stays out of the logout block above.
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                ImageService.forget(e.getEntity().m_20148_()));
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                ProxyKick.forget(e.getEntity().m_20148_()));
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                WebItemsUpload.forget(e.getEntity().m_20148_()));
        // ServerTickEvent fires in both the START and END phases. Checking for END makes every
        // service tick exactly once per server tick, after that tick's game update.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            if (e.phase == TickEvent.Phase.END) {
                // The services run in this fixed order each tick, so a later service sees anything
                // an earlier one changed in the same tick.
                RulesService.tick(e.getServer());
                ImageService.tick(e.getServer());
                StaffDirectory.tick(e.getServer());
                ActionLog.tick(e.getServer());
                StaffSync.tick(e.getServer());
                LogSync.tick(e.getServer());
                AfkService.tick(e.getServer());
                ChunkService.tick(e.getServer());
                DespawnService.tick(e.getServer());
                ClearService.tick(e.getServer());
                ClientCheckService.tick(e.getServer());
                SetupService.tick(e.getServer());
                PlayerCounter.tick(e.getServer());
                SupportChat.tick(e.getServer());
                // After RulesService.tick: same-tick acceptances are seen here.
                SupportService.tick(e.getServer());
                WebAgent.tick(e.getServer());
                ProxyKick.tick(e.getServer());
                WebNotes.tick(e.getServer());
                WebBans.tick(e.getServer());
                RoomList.tick(e.getServer());
                RoomNotices.tick(e.getServer());
                RoomClearing.tick(e.getServer());
                Crowding.tick(e.getServer());
                // Behind RoomList: entries queued this tick are sent the same tick.
                RoomOutbox.tick(e.getServer());
                StealRecorder.tick(e.getServer());
                TalkService.tick(e.getServer());
                TalkDelivery.tick(e.getServer());
                LastSeen.tick(e.getServer());
            }
        });

        // This runs only once all configs and listeners have been registered without an exception.
        LOGGER.info("BSP-Server Utilities loaded");
    }
}
