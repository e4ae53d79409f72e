/*
 * Shows each rooms view packet on screen, one RoomsScreen at a time.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.RoomsViewPacket;

import net.minecraft.client.Minecraft;

/** Client receiver for the rooms view; see {@link RoomsViewPacket}. */
public final class ClientRooms {

    private ClientRooms() {}

    public static void accept(RoomsViewPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // An open rooms screen is updated in place; any other screen, or none, is replaced by a
        // new one built from the packet.
        if (minecraft.f_91080_ instanceof RoomsScreen open) open.update(packet);
        else minecraft.m_91152_(new RoomsScreen(packet));
    }
}
