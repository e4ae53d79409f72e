package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.rooms.RoomsPage;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: give a room back. Acts only when Compact Machines is present and the player may act,
 * then reopens the rooms page.
 */
public record RoomGiveBackPacket(int x, int z) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(x);
        buf.m_130130_(z);
    }

    public static RoomGiveBackPacket decode(FriendlyByteBuf buf) {
        // x and z are read in the order encode writes them and later form a ChunkPos.
        return new RoomGiveBackPacket(buf.m_130242_(), buf.m_130242_());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Conditions are checked in this order, so mayAct is asked only for a real player while
        // Compact Machines is present; otherwise nothing happens.
        if (player != null && CompactMachines.present() && RoomsPage.mayAct(player)) {
            RoomsPage.giveBack(player, new ChunkPos(x, z));
            // The page is opened again only after a give-back attempt.
            RoomsPage.open(player);
        }
        ctx.get().setPacketHandled(true);
    }
}
