/*
 * Carries a popup for ClientTalk.acceptPopup: a writer name, a count and an away flag. encode and
 * decode must keep the same field order, and handle passes the record on only on the client side.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientTalk;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TalkPopupPacket(String writer, int count, boolean away) {

	public void encode(FriendlyByteBuf buf) {
		// The writer is cut to 32 characters first, matching the limit decode reads with.
		buf.m_130072_(TalkViewPacket.cut(writer, 32), 32);
		buf.m_130130_(count);
		buf.writeBoolean(away);
	}

	public static TalkPopupPacket decode(FriendlyByteBuf buf) {
		return new TalkPopupPacket(buf.m_130136_(32), buf.m_130242_(), buf.readBoolean());
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientTalk.acceptPopup(this));
		ctx.get().setPacketHandled(true);
	}
}
