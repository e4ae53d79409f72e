/*
 * Carries the numbers and labels for the guide's player-summary card from server to client. encode
 * writes the seven fields in declaration order and decode reads them back in that same order with
 * the same 64 string bounds. handle passes the rebuilt record to ClientPlayers.accept on the
 * client dist only, then marks the packet handled.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientPlayers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the player-summary card for the guide's Players step.
 *  {@code off} false → draw, true → drop the card. */
public record PlayersViewPacket(boolean off, String title, int shown, int today, int week,
                                String newest, long newestAgoMs) {

    /**
     * Ready-made "drop the card" value: off is true and every other field is empty or zero, so a
     * receiver has nothing to draw.
     */
    public static final PlayersViewPacket NONE =
            new PlayersViewPacket(true, "", 0, 0, 0, "", 0L);

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(off);
        buf.m_130072_(title, 64);
        buf.m_130130_(shown);
        buf.m_130130_(today);
        buf.m_130130_(week);
        buf.m_130072_(newest, 64);
        buf.m_130103_(newestAgoMs);
    }

    public static PlayersViewPacket decode(FriendlyByteBuf buf) {
        return new PlayersViewPacket(
                buf.readBoolean(), buf.m_130136_(64),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130136_(64), buf.m_130258_());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPlayers.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
