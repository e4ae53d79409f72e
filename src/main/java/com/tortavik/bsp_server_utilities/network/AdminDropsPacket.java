/*
 * Sends the drop control panel state to the client: DespawnSettings, the here string, up to 64
 * server names, the item and orb counts and the counting flag. decode reads them back in write
 * order, and handle passes the result to ClientAdmin.drops on the client.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientAdmin;
import com.tortavik.bsp_server_utilities.despawn.DespawnSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S to C. The drop control panel: settings, servers, counts and where you are. */
public record AdminDropsPacket(DespawnSettings settings, String here, List<String> servers,
							   long items, long orbs, boolean counting) {

	public void encode(FriendlyByteBuf buf) {
		buf.m_130072_(settings.encode(), 32_767);
		buf.m_130072_(here, 64);
		// A single n bounds both the count and the subList. For example, 70 servers send a count
		// of 64 and 64 names, and decode applies the same 64 cap.
		int n = Math.min(servers.size(), 64);
		buf.m_130130_(n);
		servers.subList(0, n).forEach(s -> buf.m_130072_(s, 64));
		buf.m_130103_(items);
		buf.m_130103_(orbs);
		buf.writeBoolean(counting);
	}

	public static AdminDropsPacket decode(FriendlyByteBuf buf) {
		DespawnSettings s = DespawnSettings.decode(buf.m_130136_(32_767));
		String here = buf.m_130136_(64);
		int n = Math.min(buf.m_130242_(), 64);
		List<String> servers = new ArrayList<>(n);
		for (int i = 0; i < n; i++) servers.add(buf.m_130136_(64));
		// items, orbs and counting are read inside this call, after the server names, in the order
		// they were written. Settings that fail to decode become DEFAULTS.
		return new AdminDropsPacket(s == null ? DespawnSettings.DEFAULTS : s, here, servers,
				buf.m_130258_(), buf.m_130258_(), buf.readBoolean());
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		// The nested supplier runs only on the client side, so ClientAdmin is not reached from a
		// server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdmin.drops(this));
		ctx.get().setPacketHandled(true);
	}
}
