package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.panel.PanelEditing;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: the panel editor's settings for the panel at origin. The server checks them. */
public record PanelSavePacket(BlockPos origin, CompoundTag settings) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(origin);
        buf.m_130079_(settings);
    }

    public static PanelSavePacket decode(FriendlyByteBuf buf) {
        BlockPos origin = buf.m_130135_();
        // A missing tag becomes an empty one, which loads as the defaults.
        CompoundTag tag = buf.m_130260_();
        return new PanelSavePacket(origin, tag == null ? new CompoundTag() : tag);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Who may save, from how far, and onto what is PanelEditing's to decide.
        if (player != null) PanelEditing.save(player, origin, settings);
        ctx.get().setPacketHandled(true);
    }
}
