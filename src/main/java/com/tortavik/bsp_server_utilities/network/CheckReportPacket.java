package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.check.ClientReport;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: a fresh client report sent while in game, judged again by the check. */
public record CheckReportPacket(ClientReport report) {

    public void encode(FriendlyByteBuf buf) {
        report.encode(buf);
    }

    public static CheckReportPacket decode(FriendlyByteBuf buf) {
        return new CheckReportPacket(ClientReport.decode(buf));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The sender is null only if the player left before the packet was handled.
        if (ctx.get().getSender() != null) ClientCheckService.onReport(ctx.get().getSender(), report);
        ctx.get().setPacketHandled(true);
    }
}
