/*
 * Tells the client whether to show the bottom-left setup card, the first flag, and which features
 * are still left. encode writes both booleans, a count and each feature, and decode reads them in
 * that same order. handle hands the result to ClientSetupGuide.card on the client dist only.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientSetupGuide;
import com.tortavik.bsp_server_utilities.setup.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the bottom-left setup card. {@code show} false hides it;
 *  {@code left} lists the features still left in the guide. */
public record SetupCardPacket(boolean show, boolean first, List<Feature> left) {

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(show);
        buf.writeBoolean(first);
        buf.m_130130_(left.size());
        left.forEach(buf::m_130068_);
    }

    public static SetupCardPacket decode(FriendlyByteBuf buf) {
        boolean show = buf.readBoolean();
        boolean first = buf.readBoolean();
        // The count is clamped to the number of Feature constants, so the list is sized and filled
        // at most that many times whatever count arrives.
        int n = Math.min(buf.m_130242_(), Feature.values().length);
        List<Feature> left = new ArrayList<>(n);
        for (int i = 0; i < n; i++) left.add(buf.m_130066_(Feature.class));
        return new SetupCardPacket(show, first, left);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSetupGuide.card(this));
        ctx.get().setPacketHandled(true);
    }
}
