/*
 * Sends the server-images view to an admin client: the current server name, a shared flag, a file
 * count, and per-server rows that pair the image in use with the image found in the folder. An
 * outcome and three name lists, for added, replaced and removed files, follow the rows. encode and
 * decode use the same order and string bounds, and the rows and each name list are capped at
 * MAX_ROWS on both sides. handle passes the result to ClientAdmin.servers on the client only.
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
 * Server &rarr; admin: the images folder, one row per server with how it is
 * marked, and the outcome of the last change.
 */
public record AdminServersPacket(
        String here, boolean shared, int files, List<Row> rows,
        AdminServersPacket.Outcome outcome,
        List<String> added, List<String> replaced, List<String> removed) {

    public enum Mark { NONE, HERE, OFF, UNKNOWN }

    public enum Outcome { NONE, PENDING, DONE, NOTHING }

    public record Row(
        String name, Mark mark, String id,
        String file, int width, int height, int bytes,
        String folderFile, int folderWidth, int folderHeight, int folderBytes,
        String folderId, String problem) {
        public boolean inUse() { return !id.isEmpty(); }

        // A file in the folder that came with a problem.
        public boolean refused() {
            return !folderFile.isEmpty() && !problem.isEmpty();
        }
    }

    // Cap on rows and on each name list, on both encode and decode.
    public static final int MAX_ROWS = 96;

    public void encode(FriendlyByteBuf buf) {
        // Strings in this packet go to the write call as they are, with bounds matching those in
        // decode: 64 for names, 40 for ids, 128 for files and problems.
        buf.m_130072_(here, 64);
        buf.writeBoolean(shared);
        buf.m_130130_(files);
        // The count written matches the subList taken next, so with 120 rows the count is 96 and
        // only the first 96 rows follow.
        buf.m_130130_(Math.min(MAX_ROWS, rows.size()));
        for (Row r : rows.subList(0, Math.min(MAX_ROWS, rows.size()))) {
            buf.m_130072_(r.name(), 64);
            buf.m_130068_(r.mark());
            buf.m_130072_(r.id(), 40);
            buf.m_130072_(r.file(), 128);
            buf.m_130130_(r.width());
            buf.m_130130_(r.height());
            buf.m_130130_(r.bytes());
            buf.m_130072_(r.folderFile(), 128);
            buf.m_130130_(r.folderWidth());
            buf.m_130130_(r.folderHeight());
            buf.m_130130_(r.folderBytes());
            buf.m_130072_(r.folderId(), 40);
            buf.m_130072_(r.problem(), 128);
        }
        buf.m_130068_(outcome);
        writeNames(buf, added);
        writeNames(buf, replaced);
        writeNames(buf, removed);
    }

    public static AdminServersPacket decode(FriendlyByteBuf buf) {
        String here = buf.m_130136_(64);
        boolean shared = buf.readBoolean();
        int files = buf.m_130242_();
        int n = Math.min(MAX_ROWS, buf.m_130242_());
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            rows.add(new Row(buf.m_130136_(64), buf.m_130066_(Mark.class),
                buf.m_130136_(40), buf.m_130136_(128),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130136_(128),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130136_(40), buf.m_130136_(128)));
        // The outcome is read after all rows, and the three readNames calls in the constructor run
        // left to right, giving added, replaced and removed in the order of encode.
        Outcome o = buf.m_130066_(Outcome.class);
        return new AdminServersPacket(here, shared, files, List.copyOf(rows), o,
            readNames(buf), readNames(buf), readNames(buf));
    }

    private static void writeNames(FriendlyByteBuf buf, List<String> names) {
        // The count is capped the same way the stream is limited, so it equals the number of names
        // that follow.
        buf.m_130130_(Math.min(MAX_ROWS, names.size()));
        names.stream().limit(MAX_ROWS).forEach(s -> buf.m_130072_(s, 64));
    }

    private static List<String> readNames(FriendlyByteBuf buf) {
        // Caps the count from the wire at MAX_ROWS and returns an unmodifiable copy.
        int n = Math.min(MAX_ROWS, buf.m_130242_());
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130136_(64));
        return List.copyOf(out);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ClientAdmin.servers(this));
        ctx.get().setPacketHandled(true);
    }
}
