package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.Switches;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the setup features the server has switched OFF, handed to
 *  {@link Switches#set} on the client. */
public record SetupFlagsPacket(Set<Feature> off) {

    public void encode(FriendlyByteBuf buf) {
        // The count goes first so decode knows how many features to read.
        buf.m_130130_(off.size());
        off.forEach(buf::m_130068_);
    }

    public static SetupFlagsPacket decode(FriendlyByteBuf buf) {
        int n = Math.min(buf.m_130242_(), Feature.values().length);
        // An EnumSet drops repeated features, so the set can end up smaller than the count read.
        Set<Feature> off = EnumSet.noneOf(Feature.class);
        for (int i = 0; i < n; i++) off.add(buf.m_130066_(Feature.class));
        return new SetupFlagsPacket(off);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Only applied when received on the client side
        if (ctx.get().getDirection().getReceptionSide().isClient()) {
            Switches.set(off);
        }
        ctx.get().setPacketHandled(true);
    }
}
