/*
 * Carries a Logs page snapshot from server to admin client: the switch list, the known server
 * names, the chosen server and kind, and its recent rows. Encode writes each list as a count
 * followed by its items, and decode reads them back in the same order, capping each count before
 * allocating. Rows reuse LogViewPacket's row layout with this packet's own text cap. On the client
 * the packet goes to ClientAdmin.log.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientAdmin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The server's log for the admin chrome's Logs page: the log switches, the known servers, and the
 * recent rows of the selected server and kind.
 */
public record AdminLogPacket(List<Switch> switches, List<String> servers, String server, String kind,
                             List<LogViewPacket.Row> entries) {

    /**
     * Decode-side limits: the most rows and switches read back, and the text cap passed to both
     * writeRow and readRow.
     */
    public static final int MAX_ENTRIES = 300;
    public static final int MAX_SWITCHES = 1000;
    public static final int MAX_TEXT = 512;

    public record Switch(String root, boolean on, boolean privateMessage) { }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(switches.size());
        for (Switch s : switches) {
            buf.m_130072_(s.root(), 64);
            buf.writeBoolean(s.on());
            buf.writeBoolean(s.privateMessage());
        }
        buf.m_130130_(servers.size());
        servers.forEach(name -> buf.m_130072_(name, 64));
        buf.m_130072_(server, 64);
        buf.m_130072_(kind, 16);
        buf.m_130130_(entries.size());
        // A wider text cap than LogViewPacket's MAX_TEXT.
        entries.forEach(r -> LogViewPacket.writeRow(buf, r, MAX_TEXT));
    }

    public static AdminLogPacket decode(FriendlyByteBuf buf) {
        // Each count is cut to its cap before the ArrayList is sized, so a huge count cannot force
        // a huge allocation; the server names use a fixed cap of 64.
        int n = Math.min(buf.m_130242_(), MAX_SWITCHES);
        List<Switch> switches = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            switches.add(new Switch(buf.m_130136_(64), buf.readBoolean(), buf.readBoolean()));
        }
        int m = Math.min(buf.m_130242_(), 64);
        List<String> servers = new ArrayList<>(m);
        for (int i = 0; i < m; i++) servers.add(buf.m_130136_(64));
        String server = buf.m_130136_(64);
        String kind = buf.m_130136_(16);
        int e = Math.min(buf.m_130242_(), MAX_ENTRIES);
        List<LogViewPacket.Row> entries = new ArrayList<>(e);
        for (int i = 0; i < e; i++) entries.add(LogViewPacket.readRow(buf, MAX_TEXT));
        return new AdminLogPacket(switches, servers, server, kind, entries);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdmin.log(this));
        ctx.get().setPacketHandled(true);
    }
}
