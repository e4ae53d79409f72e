/*
 * Sends a snapshot of the mob-cap state to an admin client: encoded settings, the server name, up
 * to 16 chunk rows with up to 16 mob type counts each, up to 128 dimension names, a removal note,
 * up to 16 item-drop rows and the clear totals. encode writes these sections in a fixed order, and
 * decode reads them in the same order with the same caps and string bounds, so any added field
 * must go into both at the same position. The compact constructors copy each list, and handle
 * passes the result to ClientAdmin.mobs on the client only.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientAdmin;
import com.tortavik.bsp_server_utilities.mobs.MobPlan;
import com.tortavik.bsp_server_utilities.mobs.MobSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server &rarr; admin: a snapshot of the mob caps, sent with the server the
 * screen was opened on as {@link #here}.
 *
 * <p>{@link #drops} rides alongside it: one row per chunk's item-drop report.
 * Every list is trimmed on encode and capped again on decode.
 */
public record AdminMobsPacket(
    MobSettings settings, String here,
    List<Row> rows, List<String> dims,
    int removed,
    List<DropRow> drops, long clears, long clearedItems, long clearedArrows,
    int cleared) {

    /**
     * Sentinel for removed; encode adds one so this value travels as zero, and decode subtracts
     * one to restore it.
     */
    public static final int NO_NOTE = -1;

    public static final int MAX_ROWS = 16;
    public static final int MAX_DIMS = 128;
    public static final int MAX_TYPES = 16;

    public record Row(String server, String dim, int x, int z, int count,
                      int limit, MobSettings.From from, String owner,
                      List<MobPlan.TypeCount> types, long ageMs) {
        /**
         * List.copyOf makes the row hold an unmodifiable list, and a null list or a null element
         * fails here rather than during encode.
         */
        public Row {
            types = List.copyOf(types);
        }
    }

    public record DropRow(String server, String dim, int x, int z, int items,
                          int arrows, int kept, long itemsOverMs,
                          long arrowsOverMs, String owner, long ageMs) {}

    public AdminMobsPacket {
        rows = List.copyOf(rows);
        dims = List.copyOf(dims);
        drops = List.copyOf(drops);
    }

    private static String cut(String s, int max) {
        return RoomsViewPacket.cut(s, max);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(settings.encode(), 262144);
        buf.m_130072_(cut(here, 64), 64);

        // Only the first MAX_ROWS rows are sent: with 20 rows the count written is 16, and rows 17
        // to 20 are dropped.
        List<Row> r = rows.size() > MAX_ROWS ? rows.subList(0, MAX_ROWS) : rows;
        buf.m_130130_(r.size());
        for (Row row : r) {
            buf.m_130072_(cut(row.server(), 64), 64);
            buf.m_130072_(cut(row.dim(), 128), 128);
            buf.m_130130_(row.x());
            buf.m_130130_(row.z());
            buf.m_130130_(row.count());
            buf.m_130130_(row.limit());
            buf.m_130068_(row.from());
            buf.m_130072_(cut(row.owner(), 32), 32);

            // Type counts are trimmed per row in the same way, to MAX_TYPES, before their count is
            // written.
            List<MobPlan.TypeCount> t = row.types().size() > MAX_TYPES
                ? row.types().subList(0, MAX_TYPES) : row.types();
            buf.m_130130_(t.size());
            for (MobPlan.TypeCount c : t) {
                buf.m_130072_(cut(c.type(), 128), 128);
                buf.m_130130_(c.count());
                buf.m_130130_(c.kept());
            }
            buf.m_130103_(row.ageMs());
        }

        List<String> d = dims.size() > MAX_DIMS ? dims.subList(0, MAX_DIMS) : dims;
        buf.m_130130_(d.size());
        for (String s : d) buf.m_130072_(cut(s, 128), 128);
        buf.m_130130_(removed + 1);      // +1: NO_NOTE goes out as zero

        List<DropRow> dr = drops.size() > MAX_ROWS
            ? drops.subList(0, MAX_ROWS) : drops;
        buf.m_130130_(dr.size());
        for (DropRow drop : dr) {
            buf.m_130072_(cut(drop.server(), 64), 64);
            buf.m_130072_(cut(drop.dim(), 128), 128);
            buf.m_130130_(drop.x());
            buf.m_130130_(drop.z());
            buf.m_130130_(drop.items());
            buf.m_130130_(drop.arrows());
            buf.m_130130_(drop.kept());
            buf.m_130103_(drop.itemsOverMs());
            buf.m_130103_(drop.arrowsOverMs());
            buf.m_130072_(cut(drop.owner(), 32), 32);
            buf.m_130103_(drop.ageMs());
        }
        buf.m_130103_(clears);
        buf.m_130103_(clearedItems);
        buf.m_130103_(clearedArrows);
        // Same offset as removed: a cleared value of -1 goes out as 0, and 7 goes out as 8.
        buf.m_130130_(cleared + 1);
    }

    public static AdminMobsPacket decode(FriendlyByteBuf buf) {
        MobSettings s = MobSettings.decode(buf.m_130136_(262144));
        String here = buf.m_130136_(64);
        // Each count read from the wire is capped again, so a larger count cannot build more than
        // MAX_ROWS rows.
        int n = Math.min(buf.m_130242_(), MAX_ROWS);
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String server = buf.m_130136_(64);
            String dim = buf.m_130136_(128);
            int x = buf.m_130242_();
            int z = buf.m_130242_();
            int count = buf.m_130242_();
            int limit = buf.m_130242_();
            MobSettings.From from = buf.m_130066_(MobSettings.From.class);
            String owner = buf.m_130136_(32);
            int tn = Math.min(buf.m_130242_(), MAX_TYPES);
            List<MobPlan.TypeCount> types = new ArrayList<>(tn);
            for (int j = 0; j < tn; j++)
                types.add(new MobPlan.TypeCount(buf.m_130136_(128),
                    buf.m_130242_(), buf.m_130242_()));
            rows.add(new Row(server, dim, x, z, count, limit, from, owner,
                types, buf.m_130258_()));
        }
        int dn = Math.min(buf.m_130242_(), MAX_DIMS);
        List<String> dims = new ArrayList<>(dn);
        for (int i = 0; i < dn; i++) dims.add(buf.m_130136_(128));
        // Reverses the +1 from encode: a wire value of 0 gives NO_NOTE, and 5 gives 4.
        int removed = buf.m_130242_() - 1;

        int drn = Math.min(buf.m_130242_(), MAX_ROWS);
        List<DropRow> drops = new ArrayList<>(drn);
        for (int i = 0; i < drn; i++)
            drops.add(new DropRow(buf.m_130136_(64), buf.m_130136_(128),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130258_(),
                buf.m_130258_(), buf.m_130136_(32), buf.m_130258_()));
        // The last four reads sit in the argument list and run left to right, matching the order
        // of encode: clears, clearedItems, clearedArrows, then cleared with its offset removed.
        return new AdminMobsPacket(s == null ? MobSettings.DEFAULTS : s, here,
            rows, dims, removed, drops,
            buf.m_130258_(), buf.m_130258_(), buf.m_130258_(),
            buf.m_130242_() - 1);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ClientAdmin.mobs(this));
        ctx.get().setPacketHandled(true);
    }
}
