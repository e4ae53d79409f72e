/*
 * Carries two flags, open and waiting, to ClientTalk.acceptState on the client, with NONE as the
 * state where both are false. encode and decode handle the flags in the same order, so they must
 * change together.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientTalk;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TalkStatePacket(boolean open, boolean waiting) {

	public static final TalkStatePacket NONE = new TalkStatePacket(false, false);

	public void encode(FriendlyByteBuf buf) {
		buf.writeBoolean(open);
		buf.writeBoolean(waiting);
	}

	public static TalkStatePacket decode(FriendlyByteBuf buf) {
		return new TalkStatePacket(buf.readBoolean(), buf.readBoolean());
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientTalk.acceptState(this));
		// The packet is marked handled on either side, even where the client call does not run.
		ctx.get().setPacketHandled(true);
	}
}
