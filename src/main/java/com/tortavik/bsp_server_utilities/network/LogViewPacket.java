package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientLog;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.log.LogText;
import com.tortavik.bsp_server_utilities.panel.PanelSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Newest-first log rows for a panel's log view. The client crops them to each view's settings with
 * {@link #visible}.
 */
public record LogViewPacket(String here, int keepDays, List<Row> rows) {

    public record Row(long agoMs, String actor, int colour, String kind, String text, String server) { }

    public static final int SENT = 200;
    public static final int MAX_TEXT = 200;

    /** The newest rows the panel sends, trimmed to its bounds. */
    public static LogViewPacket of(List<LogEntry> newestFirst, String here, int keepDays, long now) {
        List<Row> rows = new ArrayList<>();
        for (LogEntry e : newestFirst) {
            // The input is newest first, so stopping at SENT sends only the newest 200 entries.
            if (rows.size() >= SENT) break;
            rows.add(row(e, LogText.masked(e.text()), MAX_TEXT, now));
        }
        return new LogViewPacket(cut(here, 64), keepDays, rows);
    }

    /** One entry as a wire row, every label cut to the given caps. */
    public static Row row(LogEntry e, String text, int maxText, long now) {
        // Age clamps at 0 for entries stamped after now. The colour keeps its low 24 bits, so
        // 0xFF123456 becomes 0x123456.
        return new Row(Math.max(0, now - e.atMs()), cut(e.actor(), 64), e.colour() & 0xFFFFFF,
                cut(e.kind(), 16), cut(text, maxText), cut(e.server(), 64));
    }

    /** Cuts a label to at most {@code max} characters. */
    static String cut(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** The client-side crop a view's settings ask of the rows it received: its line cap, its
     *  source, and its kind selection (empty all). */
    public static List<Row> visible(List<Row> rows, String here, PanelSettings.LogView view) {
        List<Row> out = new ArrayList<>();
        for (Row r : rows) {
            // The line cap counts only kept rows, so skipped rows do not use it up. A cap of 0 or
            // less gives an empty list.
            if (out.size() >= view.lines()) break;
            if (!view.allServers() && !r.server().equals(here)) continue;
            if (!view.kinds().isEmpty() && !view.kinds().contains(r.kind())) continue;
            out.add(r);
        }
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(here, 64);
        buf.m_130130_(keepDays);
        buf.m_130130_(rows.size());
        rows.forEach(r -> writeRow(buf, r, SENT));
    }

    /** One row in wire order, with the caller's text cap. */
    static void writeRow(FriendlyByteBuf buf, Row r, int maxText) {
        buf.m_130103_(r.agoMs());
        buf.m_130072_(r.actor(), 64);
        buf.writeInt(r.colour());
        buf.m_130072_(r.kind(), 16);
        // The text cap is doubled on the wire, so a maxText of 200 allows 400. writeRow and
        // readRow must get the same maxText.
        buf.m_130072_(r.text(), maxText * 2);
        buf.m_130072_(r.server(), 64);
    }

    static Row readRow(FriendlyByteBuf buf, int maxText) {
        return new Row(buf.m_130258_(), buf.m_130136_(64), buf.readInt(),
                buf.m_130136_(16), buf.m_130136_(maxText * 2), buf.m_130136_(64));
    }

    public static LogViewPacket decode(FriendlyByteBuf buf) {
        String here = buf.m_130136_(64);
        int keepDays = buf.m_130242_();
        // Counts above SENT are clamped to bound the allocation. A sender must stay within SENT
        // rows, or later bytes stay unread.
        int n = Math.min(buf.m_130242_(), SENT);
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) rows.add(readRow(buf, SENT));
        return new LogViewPacket(here, keepDays, rows);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientLog.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
