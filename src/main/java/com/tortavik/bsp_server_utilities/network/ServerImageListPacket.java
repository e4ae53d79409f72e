/*
 * Sends the on flag and a list of server and id pairs from server to client, capped at MAX_ITEMS
 * by both encode and decode, and hands the decoded packet to ServerImageFont on the client;
 * ServerImagePacket uses the same 40 limit for its id.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ServerImageFont;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the list of server images, capped at MAX_ITEMS entries. */
public record ServerImageListPacket(boolean on, List<ServerImageListPacket.Item> items) {

    public static final int MAX_ITEMS = 64;

    public record Item(String server, String id) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(on);
        // The count written matches the number of items in the loop below, e.g. 70 items send 64
        // entries and drop the last 6.
        buf.m_130130_(Math.min(MAX_ITEMS, items.size()));
        for (Item i : items.subList(0, Math.min(MAX_ITEMS, items.size()))) {
            buf.m_130072_(i.server(), 64);
            buf.m_130072_(i.id(), 40);
        }
    }

    public static ServerImageListPacket decode(FriendlyByteBuf buf) {
        boolean on = buf.readBoolean();
        // Capping on read too keeps the list at 64 entries even if a larger count arrives.
        int n = Math.min(MAX_ITEMS, buf.m_130242_());
        List<Item> items = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            items.add(new Item(buf.m_130136_(64), buf.m_130136_(40)));
        }
        return new ServerImageListPacket(on, List.copyOf(items));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ServerImageFont.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
