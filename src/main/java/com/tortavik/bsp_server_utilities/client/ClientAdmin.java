package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.AdminAfkPacket;
import com.tortavik.bsp_server_utilities.network.AdminChunksPacket;
import com.tortavik.bsp_server_utilities.network.AdminClientsPacket;
import com.tortavik.bsp_server_utilities.network.AdminDropsPacket;
import com.tortavik.bsp_server_utilities.network.AdminLogPacket;
import com.tortavik.bsp_server_utilities.network.AdminMobsPacket;
import com.tortavik.bsp_server_utilities.network.AdminRoomsPacket;
import com.tortavik.bsp_server_utilities.network.AdminServersPacket;
import com.tortavik.bsp_server_utilities.network.AdminStaffPacket;
import com.tortavik.bsp_server_utilities.network.AdminSupportPacket;
import com.tortavik.bsp_server_utilities.network.AdminViewPacket;
import com.tortavik.bsp_server_utilities.network.SetupViewPacket;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/** Client receivers for the admin panel — see {@link AdminViewPacket}. */
public final class ClientAdmin {

    /** A guide view that can arrive before the panel that shows it — see {@link #setup}. */
    @Nullable private static SetupViewPacket earlyGuide;
    /**
     * Time the held guide arrived, in epoch milliseconds; view() measures its age from this.
     */
    private static long earlyGuideAt;

    private ClientAdmin() {}

    /**
     * Open — or refresh — the admin panel. An open panel is updated rather than replaced; a
     * packet asking to open does that while no panel is on screen.
     *
     * <p>A guide that arrived shortly before the panel opened is handed to it; one older than ten
     * seconds is dropped.
     */
    public static void view(AdminViewPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // An open panel takes every packet whatever its open flag, so a refresh never replaces it.
        if (minecraft.f_91080_ instanceof AdminScreen open) {
            open.accept(packet);
        } else if (packet.open()) {
            AdminScreen panel = new AdminScreen(packet);
            minecraft.m_91152_(panel);
            // Example: a guide held at 1000 ms with the panel opening at 9000 ms is 8000 ms old
            // and handed over; at 12000 ms it is 11000 ms old and dropped. The panel is put on
            // screen before the guide reaches it.
            if (earlyGuide != null && System.currentTimeMillis() - earlyGuideAt < 10_000L) {
                panel.acceptSetup(earlyGuide);
            }
            // Cleared whether it was used or stale, so a guide is never handed to a later panel.
            earlyGuide = null;
        }
    }

    /**
     * The setup guide for the panel on screen.
     *
     * <p>Held briefly when no panel is open yet, so a guide that arrives before its panel is still
     * shown once the panel opens.
     */
    public static void setup(SetupViewPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen open) {
            open.acceptSetup(packet);
        } else if (packet.open()) {
            earlyGuide = packet;
            // Only the newest guide is held; a second one replaces the first and restarts the ten
            // seconds.
            earlyGuideAt = System.currentTimeMillis();
        }
    }

    /**
     * Accept a clients refresh.
     */
    public static void clients(AdminClientsPacket packet) {
        // Unlike guides, these refreshes are not held: with no panel open they are dropped.
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen open) open.acceptClients(packet);
    }

    /**
     * Accept a drops refresh.
     */
    public static void drops(AdminDropsPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen open) open.acceptDrops(packet);
    }

    /**
     * Accept a loaded chunk map.
     */
    public static void chunks(AdminChunksPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen open) open.acceptChunks(packet);
    }

    /**
     * Accept an updated support inbox.
     */
    public static void support(AdminSupportPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen open) open.acceptSupport(packet);
    }

    /**
     * Accept an updated AFK roster.
     */
    public static void afk(AdminAfkPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen open) open.acceptAfk(packet);
    }

    /**
     * Accept an updated log tab.
     */
    public static void log(AdminLogPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen open) open.acceptLog(packet);
    }

    /**
     * Accept an updated mob breakdown.
     */
    public static void mobs(AdminMobsPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen open) open.acceptMobs(packet);
    }

    /**
     * Accept an updated room list.
     */
    public static void rooms(AdminRoomsPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen open) open.acceptRooms(packet);
    }

    /**
     * Accept an updated server list.
     */
    public static void servers(AdminServersPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen open) open.acceptServers(packet);
    }

    /**
     * Accept an updated staff roster.
     */
    public static void staff(AdminStaffPacket packet) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen open) open.acceptStaff(packet);
    }
}
