/*
 * Checks each bridge to another mod in two phases: first with the mod absent, where the fallback
 * reply or display is checked, then after with() adds the mod's id or the host's loader loads it.
 * Bridges cache what they found, so forget() resets their static fields by reflection whenever a
 * test changes which mods are loaded. After each test, back() restores the host's base mod list
 * and puts WebActions and WebAgent back to real. Web panel actions go through act(), which signs a
 * JSON action with KEY and waits for any deferred answer.
 */
package com.tortavik.bsp_server_utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.api.BspPlayers;
import com.tortavik.bsp_core.api.event.KitEvent;
import com.tortavik.bsp_inventorysync.api.InventorySyncApi;
import com.tortavik.bsp_region_guard.api.ClaimService;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.compat.BspTeleport;
import com.tortavik.bsp_server_utilities.compat.BuiltinServers;
import com.tortavik.bsp_server_utilities.compat.LuckPermsBridge;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;
import com.tortavik.bsp_teleport.api.BspTeleportApi;
import com.tortavik.bsp_teleport.api.Destination;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.types.InheritanceNode;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.StandInLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import stubhost.StandInHost;

/**
 * The bridges to the other mods on the booted host, each with its mod absent
 * and present (named to ModList for the test, or loaded by the host's loader). The GameTests drive
 * Compact Machines and BSP-Core's settings, totems and steals.
 */
class BridgesTest {
    static final StandInHost host = StandInHost.boot();
    static final MinecraftServer server = host.server;
    static final Minecraft mc = Minecraft.m_91087_();
    /**
     * The comma-separated mod list the host started with; it is empty when the property is not
     * set.
     */
    static final String MODS = System.getProperty("stubhost.mods", "");
    /**
     * The same key is given to WebActions and used to sign actions, so the signatures act() builds
     * are accepted.
     */
    static final byte[] KEY = new byte[32];
    /**
     * Part of each action id, together with the time, so two actions sent in the same millisecond
     * still get different ids.
     */
    static int ids;

    /** The host runs with this mod too, until the test ends. */
    static void with(String mod) {
        ModList.setLoaded(MODS + "," + mod);
    }

    @AfterEach
    void back() {
        ModList.setLoaded(MODS);
        WebActions.useReal();
        WebAgent.useReal();
    }

    /** A bridge keeps what it found for the rest of the run: forgotten when its mod goes again. */
    static void forget(Class<?> bridge, String... fields) throws Exception {
        for (String name : fields) {
            Field f = bridge.getDeclaredField(name);
            f.setAccessible(true);
            // The fields are static, so the object argument is null. A boolean field goes back to
            // false and any other field to null.
            f.set(null, f.getType() == boolean.class ? false : null);
        }
    }

    /** A staff web panel action signed for this server, and its final answer. */
    static WebActions.Answer act(String rank, String action, String extra) throws Exception {
        WebActions.useForTests(KEY, null, null);
        // Web handling is switched on for the test, so the action is not refused before it runs.
        WebAgent.useForTests(true, null, null);
        long now = System.currentTimeMillis();
        // The JSON carries the version, a unique id, the time, the sender and rank, this server's
        // id and the action. extra must begin with a comma to add more fields.
        WebActions.Answer a = WebActions.handle(server, WebActions.sign(KEY, "{\"v\":1,\"id\":\"bridge" + ids++ + "-" + now
                + "\",\"at\":" + now + ",\"by\":\"Ana_Mod\",\"rank\":\"" + rank + "\",\"server\":\""
                + Storage.currentServerId() + "\",\"action\":\"" + action + "\"" + extra + "}"));
        // An answer that finishes later carries a future; the test blocks on it to get the final
        // answer.
        return a.later() != null ? a.later().get() : a;
    }

    static boolean said(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void a_bsp_core_admin_is_an_editor_and_a_kit_the_panel_gave_is_logged() {
        Assumptions.assumeTrue(BspCore.isLoaded(), "the host runs beside BSP-Core");
        ServerPlayer p = host.join("CoreAdm");
        BspPlayers.setAdmin(p.m_20148_(), true);
        try {
            // Opening the panel shows up in host output as an AdminViewPacket sent to the player.
            assertTrue(said(host.run("as CoreAdm su"), "[packet to CoreAdm] AdminViewPacket"), "BSP-Core's admin opens the panel");
            MinecraftForge.EVENT_BUS.post(new KitEvent(server, p.m_20148_(), "starter", KitEvent.How.ADMIN));
            assertTrue(ActionLog.recent(server, 5, false, List.of()).stream()
                    .anyMatch(e -> e.text().equals("gave the kit starter to CoreAdm")), "the kit is logged");
            // With the mod list emptied BSP-Core counts as absent, so the same admin is refused.
            ModList.setLoaded("");
            assertTrue(said(host.run("as CoreAdm su"), "for admins only"), "without BSP-Core, nobody's admin");
        } finally {
            BspPlayers.setAdmin(p.m_20148_(), false);
            host.run("leave CoreAdm");
        }
    }

    @Test
    void luckperms_groups_make_staff_once_luckperms_is_loaded() throws Exception {
        // The test needs LuckPerms to start out absent, or its first phase means nothing.
        Assumptions.assumeFalse(LuckPermsBridge.isPresent(), "the host runs without LuckPerms");
        UUID helper = host.join("LpHelper").m_20148_();
        host.join("LpPlain");
        // The staff setting maps the lp_helpers group to the Helper label with a colour.
        Staff.useForTests(List.of("lp_helpers:Helper:#55FF55"), false);
        try {
            assertTrue(said(host.run("su status"), "LuckPerms: NONE"));
            assertTrue(said(host.run("as LpHelper su away"), "Incorrect argument"), "no LuckPerms, no group");
            with("luckperms");
            StandInLoader.load(luckperms.LuckPermsMod.class);
            // The bridge is reset so it checks again for LuckPerms now that it is loaded.
            LuckPermsBridge.reset();
            var lp = LuckPermsProvider.get();
            // LuckPerms keeps group names in lower case, so this group matches lp_helpers.
            lp.getGroupManager().createAndLoadGroup("LP_Helpers").join();
            lp.getUserManager().modifyUser(helper, u -> u.data().add(InheritanceNode.builder("lp_helpers").build())).join();
            assertTrue(said(host.run("su status"), "LuckPerms: FORGE"));
            assertTrue(said(host.run("as LpHelper su away"), "[to LpHelper] You are now marked as away."), "in the group: staff");
            // Runs away a second time, so the helper ends the test no longer marked as away.
            host.run("as LpHelper su away");
            assertTrue(said(host.run("as LpPlain su away"), "Incorrect argument"), "not in the group");
        } finally {
            // The private unregister method is called by reflection so that later tests find
            // LuckPerms absent again.
            var unregister = LuckPermsProvider.class.getDeclaredMethod("unregister");
            unregister.setAccessible(true);
            unregister.invoke(null);
            LuckPermsBridge.reset();
            Staff.useConfig();
            host.run("leave LpHelper", "leave LpPlain");
        }
    }

    @Test
    void inventory_sync_reads_and_edits_items_and_returns_graves_for_the_panel() throws Exception {
        ServerPlayer p = host.join("SyncVexa");
        // Slot 0 gets a stack of 10, which the later diamond add raises to 15.
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 10));
        String who = ",\"player\":\"" + p.m_20148_() + "\"";
        try {
            // Without the mod loaded, the reply names the mod and its version.
            assertTrue(act("ADMIN", "inv_read", who).message().contains("BSP-InventorySync 0.7.0"));
            with("bsp_inventorysync");
            WebActions.Answer read = act("ADMIN", "inv_read", who);
            assertTrue(read.ok() && read.message().equals("live") && read.data().toString().contains("\"n\":10"), read.toString());
            assertTrue(act("ADMIN", "inv_add", who + ",\"area\":\"inventory\",\"item\":\"minecraft:diamond\",\"count\":5").ok());
            assertEquals(15, p.m_150109_().m_18947_(Items.f_42415_));
            assertEquals("Nothing can be added to armor.",
                    act("ADMIN", "inv_add", who + ",\"area\":\"armor\",\"item\":\"minecraft:diamond\",\"count\":1").message());
            // bury returns the grave's id; the action below sends only its first 8 characters and
            // still finds the grave.
            String grave = InventorySyncApi.bury(p.m_20148_(), List.of(new ItemStack(Items.f_42616_, 3)), 7);
            assertTrue(act("ADMIN", "grave_return", who + ",\"grave\":\"" + grave.substring(0, 8) + "\"").ok());
            assertEquals(3, p.m_150109_().m_18947_(Items.f_42616_));
        } finally {
            host.run("leave SyncVexa");
        }
    }

    @Test
    void bsp_teleport_lists_warps_and_moves_a_player_for_the_panel() throws Exception {
        ServerPlayer p = host.join("TpVexa");
        String to = ",\"player\":\"" + p.m_20148_() + "\",\"to\":{\"world\":";
        try {
            assertTrue(act("MODERATOR", "tp_places", "").message().contains("BSP-Teleport"));
            with("bsp_teleport");
            BspTeleportApi.get().setWarp(new BspTeleportApi.Warp("tp_market",
                    new Destination("", "minecraft:overworld", 100.5, 70, -20.5, ""), false, true));
            assertTrue(act("MODERATOR", "tp_places", "").data().toString().contains("\"name\":\"tp_market\""));
            assertTrue(act("MODERATOR", "tp", to + "\"minecraft:overworld\",\"x\":100.5,\"y\":70,\"z\":-20.5}").ok());
            assertEquals(List.of(100.5, 70.0, -20.5), List.of(p.m_20185_(), p.m_20186_(), p.m_20189_()));
            // An unknown dimension makes the move fail with this message.
            assertEquals("BSP-Teleport could not start the move.",
                    act("MODERATOR", "tp", to + "\"minecraft:moon\",\"x\":1,\"y\":64,\"z\":1}").message());
        } finally {
            host.run("leave TpVexa");
            // Clears the cached lookup so later tests see BSP-Teleport absent again.
            forget(BspTeleport.class, "looked", "real");
        }
    }

    @Test
    void a_builtin_server_leads_the_server_grid_with_its_badge() throws Exception {
        ServerList list = new ServerList();
        ServerData copy = new ServerData("Copy", "mc.featured-server.example", false);
        list.add(copy);
        // A built-in server entry that is added outside the list and is removed again in finally.
        ServerData hub = io.github.lucaargolo.builtinservers.BuiltinServers.addServer("Pack hub", "hub.featured-server.example");
        String badge = BuiltinServers.badge().getString().toUpperCase(Locale.ROOT);
        try {
            // Clears every cached field before the first screen, so the bridge looks again with
            // the mod absent.
            forget(BuiltinServers.class, "looked", "mixed", "isBuiltin", "badgeVisible", "config");
            mc.m_91152_(new JoinMultiplayerScreen(null));
            List<String> shown = host.show();
            assertTrue(shown.contains("Copy") && !shown.contains("Pack hub"), "the first featured server leads: " + shown);
            with("builtinservers");
            // Only looked is reset here, which is enough for the bridge to look again now that the
            // mod is listed.
            forget(BuiltinServers.class, "looked");
            mc.m_91152_(new JoinMultiplayerScreen(null));
            shown = host.show();
            // With the mod loaded, the built-in server and its badge lead the grid, and the
            // featured copy is no longer shown.
            assertTrue(shown.contains("Pack hub") && shown.contains(badge) && !shown.contains("Copy"), "the built-in one: " + shown);
        } finally {
            mc.m_91152_(null);
            list.remove(copy);
            list.remove(hub);
            forget(BuiltinServers.class, "looked", "mixed", "isBuiltin", "badgeVisible", "config");
        }
    }

    @Test
    void a_region_guard_claim_names_the_owner_of_a_machines_chunks() {
        // Joining and leaving puts RgOwner in the profile cache, so the owner is known while
        // offline.
        host.run("join RgOwner", "leave RgOwner");
        UUID owner = server.m_129927_().m_10996_("RgOwner").orElseThrow().getId();
        ServerLevel level = server.m_129783_();
        BlockPos machine = new BlockPos(-900, 64, -900);
        // Block x and z of -900 lie in chunk -57, since -900 divided by 16 is -56.25 and floors to
        // -57.
        ForgeChunkManager.forceChunk(level, "rg", machine, -57, -57, true, false);
        ClaimService claims = RegionGuardApi.get().claims();
        // The claim's box covers the forced block, and RgOwner owns the claim.
        claims.claim(new ClaimService.Claim("rg_test", level.m_46472_(), new Cuboid(-910, -64, -910, -890, 320, -890), owner));
        host.run("join RgAdmin", "op RgAdmin", "client RgAdmin");
        host.tick(45);
        try {
            host.run("as RgAdmin su");
            assertTrue(mc.clickText("Chunks"));
            host.tick(2);
            List<String> shown = host.show();
            // Without the region guard mod, the ticket is shown by its id and position and no
            // owner is named.
            assertTrue(shown.contains("rg · overworld -900 64 -900") && !shown.contains("RgOwner"), "no owner: " + shown);
            with("bsp_region_guard");
            assertTrue(mc.clickText("Refresh"));
            host.tick(2);
            shown = host.show();
            assertTrue(shown.contains("RgOwner") && !shown.contains("rg · overworld -900 64 -900"), "the claim's owner: " + shown);
        } finally {
            mc.m_91152_(null);
            host.run("leave RgAdmin");
            claims.unclaim("rg_test");
            // Unforces the same chunk under the same id so the ticket does not outlive the test.
            ForgeChunkManager.forceChunk(level, "rg", machine, -57, -57, false, false);
        }
    }
}
