/*
 * Server-to-client login query whose body is the constant 1; on the client it asks ClientCheck for
 * a report and replies with a CheckAnswerPacket through the same context.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientCheck;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client query sent during login; the client answers with a {@link CheckAnswerPacket}.
 */
public final class CheckQueryPacket implements IntSupplier {
    private int loginIndex;

    public void setLoginIndex(int index) {
        this.loginIndex = index;
    }

    @Override
    public int getAsInt() {
        return loginIndex;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(1);
    }

    public static CheckQueryPacket decode(FriendlyByteBuf buf) {
        // The value is read and discarded so the buffer is consumed as encode filled it.
        buf.m_130242_();
        return new CheckQueryPacket();
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The context is captured here so the reply callback answers through this query's context.
        NetworkEvent.Context c = ctx.get();
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ClientCheck.answer(report ->
                        ServerUtilsNetwork.CHANNEL.reply(new CheckAnswerPacket(report), c)));
        c.setPacketHandled(true);
    }
}
