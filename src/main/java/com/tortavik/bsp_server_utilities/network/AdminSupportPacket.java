/*
 * Carries support settings plus two short strings from server to client: encode writes the
 * settings in their encoded string form, then note and problem, decode reads them back in that
 * order, and handle passes the packet to ClientAdmin.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientAdmin;
import com.tortavik.bsp_server_utilities.support.SupportSettings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: support settings plus a note and a problem for the admin client. */
public record AdminSupportPacket(SupportSettings settings, String note, String problem) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(settings.encode(), 2048);
        buf.m_130072_(note, 32);
        buf.m_130072_(problem, 32);
    }

    public static AdminSupportPacket decode(FriendlyByteBuf buf) {
        // A null result from SupportSettings.decode becomes SupportSettings.NONE, so a decoded
        // packet never holds null settings.
        SupportSettings s = SupportSettings.decode(buf.m_130136_(2048));
        return new AdminSupportPacket(
                s == null ? SupportSettings.NONE : s, buf.m_130136_(32), buf.m_130136_(32));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The inner supplier runs only on the client distribution, so ClientAdmin is touched only
        // there; the packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdmin.support(this));
        ctx.get().setPacketHandled(true);
    }
}
