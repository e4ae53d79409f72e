/*
 * Carries the AFK settings and a list of per-player rows from the server to an admin client.
 * encode writes the settings string and then the nine fields of each row in a fixed order. decode
 * reads them back in that same order with the same string bounds, and handle gives the rebuilt
 * packet to ClientAdmin.afk on the client side only.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.afk.AfkSettings;
import com.tortavik.bsp_server_utilities.client.ClientAdmin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server &rarr; admin: the AFK settings plus a snapshot of inactive players.
 * Decode reads at most {@value #MAX_ROWS} rows.
 */
public record AdminAfkPacket(AfkSettings settings, List<Row> rows) {

    public static final int MAX_ROWS = 200;

    public record Row(
        String name, String server, long afkForMs, boolean exempt,
        int colour, boolean typedAway, boolean macro, long checkLeftMs,
        String seen) {}

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(settings.encode(), 1024);
        buf.m_130130_(rows.size());
        for (Row r : rows) {
            buf.m_130072_(r.name, 64);
            buf.m_130072_(RoomsViewPacket.cut(r.server, 64), 64);
            buf.m_130103_(r.afkForMs);
            buf.writeBoolean(r.exempt);
            buf.writeInt(r.colour);
            buf.writeBoolean(r.typedAway);
            buf.writeBoolean(r.macro);
            buf.m_130103_(r.checkLeftMs);
            buf.m_130072_(RoomsViewPacket.cut(r.seen, 512), 512);
        }
    }

    public static AdminAfkPacket decode(FriendlyByteBuf buf) {
        AfkSettings s = AfkSettings.decode(buf.m_130136_(1024));
        // The count taken from the wire is capped at MAX_ROWS, so a count of 250 builds no more
        // than 200 rows.
        int n = Math.min(buf.m_130242_(), MAX_ROWS);
        List<Row> rows = new ArrayList<>(n);
        // Java evaluates the Row arguments left to right, so the reads follow the field order of
        // encode: name, server, afkForMs, exempt, colour, typedAway, macro, checkLeftMs, seen.
        for (int i = 0; i < n; i++)
            rows.add(new Row(buf.m_130136_(64), buf.m_130136_(64), buf.m_130258_(),
                buf.readBoolean(), buf.readInt(), buf.readBoolean(),
                buf.readBoolean(), buf.m_130258_(), buf.m_130136_(512)));
        // A null result from AfkSettings.decode falls back to AfkSettings.DEFAULTS.
        return new AdminAfkPacket(s == null ? AfkSettings.DEFAULTS : s, rows);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier means ClientAdmin.afk is only reached when running on the client
        // dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ClientAdmin.afk(this));
        ctx.get().setPacketHandled(true);
    }
}
