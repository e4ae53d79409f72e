package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.panel.PanelEditing;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: load the picture of the panel at origin again, without saving anything. */
public record PanelRefreshPacket(BlockPos origin) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(origin);
    }

    public static PanelRefreshPacket decode(FriendlyByteBuf buf) {
        return new PanelRefreshPacket(buf.m_130135_());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // PanelEditing checks the player, the reach and the block, as for a save.
        if (player != null) PanelEditing.refresh(player, origin);
        ctx.get().setPacketHandled(true);
    }
}
