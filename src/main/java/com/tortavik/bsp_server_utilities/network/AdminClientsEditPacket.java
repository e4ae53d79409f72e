package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.check.ClientsAdmin;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C to S. One edit of something the client page shows, with a target player
 * and two free text arguments for whatever the action needs.
 */
public record AdminClientsEditPacket(Action action, UUID target, String arg, String arg2) {

	public enum Action {REFRESH, SELECT, KICK, BLOCK_MOD, BLOCK_PACK, RULES, USE_OWN, TRUST, EXPORT}

	/**
	 * The nil UUID, used as the target when an action has no player.
	 */
	public static final UUID NOBODY = new UUID(0, 0);

	/** An action with no target and empty arguments. */
	public static AdminClientsEditPacket of(Action action) {
		return new AdminClientsEditPacket(action, NOBODY, "", "");
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130068_(action);
		buf.m_130077_(target);
		// arg goes through writeLong and so can carry long text; arg2 is bounded by 256.
		AdminClientsPacket.writeLong(buf, arg);
		buf.m_130072_(arg2, 256);
	}

	public static AdminClientsEditPacket decode(FriendlyByteBuf buf) {
		// Reads in encode order: action, target, arg, then arg2.
		return new AdminClientsEditPacket(buf.m_130066_(Action.class), buf.m_130259_(),
				AdminClientsPacket.readLong(buf), buf.m_130136_(256));
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		ServerPlayer player = ctx.get().getSender();
		// With no sender nothing is applied, but the packet is still marked handled.
		if (player != null) ClientsAdmin.apply(player, this);
		ctx.get().setPacketHandled(true);
	}
}
