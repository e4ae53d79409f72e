/*
 * Carries a LogViewPacket from server to client, with encoding and decoding delegated to the
 * view's own codec, and opens the action log screen when handled.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ActionLogScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: opens the action log screen (/actionlog) on the rows of {@code view}. */
public record LogOpenPacket(LogViewPacket view) {

    public void encode(FriendlyByteBuf buf) {
        view.encode(buf);
    }

    public static LogOpenPacket decode(FriendlyByteBuf buf) {
        return new LogOpenPacket(LogViewPacket.decode(buf));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested lambda is only run on the client dist, so a dedicated server never touches
        // ActionLogScreen.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ActionLogScreen.open(view));
        // Marked handled on either side, even where nothing opens.
        ctx.get().setPacketHandled(true);
    }
}
