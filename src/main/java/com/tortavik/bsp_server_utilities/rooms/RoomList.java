package com.tortavik.bsp_server_utilities.rooms;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The local view of every server's rooms: this server's live rooms, plus the
 * last read of the shared table.
 */
public final class RoomList {

    public static final String KIND = "cm_rooms";

    /** The safety re-read every minute, whatever changed events missed. */
    static final int REFRESH_TICKS = 1_200;
    /** After a change, the refresh comes within this many ticks. */
    static final int CHANGED_TICKS = 100;
    /** Longest machine location kept in a row. */
    static final int MACHINE_MAX = 160;
    /** A server not heard from for this long is stale. */
    public static final long STALE_MS = 300_000;

    private static RoomTable table = RoomTable.EMPTY;
    private static List<RoomRow> mine = List.of();
    /** What was last sent, so an unchanged room is not rewritten. */
    @Nullable private static volatile List<RoomRow> written;
    private static volatile boolean read;
    private static int ticks;
    private static int sinceRefresh;
    private static boolean dirty;

    private static LongSupplier clock = System::currentTimeMillis;

    private RoomList() {}

    /** Re-read the table whenever a server announces changed rooms. */
    public static void registerNotices() {
        Storage.on(KIND, (server, n) -> reload(server));
    }

    public static void onServerStarted(MinecraftServer server) {
        table = RoomTable.EMPTY;
        mine = List.of();
        written = null;
        read = false;
        ticks = 0;
        sinceRefresh = 0;
        dirty = false;
        refresh(server);
    }

    public static void tick(MinecraftServer server) {
        sinceRefresh++;
        // `&&` binds before `||`: a full minute always refreshes, and a change refreshes once 100
        // ticks have passed since the last refresh. Either way the minute count restarts.
        if (++ticks >= REFRESH_TICKS || dirty && sinceRefresh >= CHANGED_TICKS) {
            ticks = 0;
            sinceRefresh = 0;
            dirty = false;
            refresh(server);
        }
    }

    /** Rooms changed here: the next refresh comes within CHANGED_TICKS. */
    public static void changed() {
        dirty = true;
    }

    /**
     * Write this server's half and rebuild this server's view. The database
     * calls happen on the worker; what the server does with them runs on the
     * server thread.
     */
    public static void refresh(MinecraftServer server) {
        if (!CompactMachines.present()) return;
        String self = Storage.currentServerId();

        // Rooms whose machine is back leave grace before the snapshot.
        revive(server);

        // Rows come out in a fixed order, so the equality check below finds unchanged rooms equal.
        List<RoomRow> rows = snapshot(server, self);
        mine = rows;
        Storage s = Storage.active();
        if (s == null) return;

        long now = clock.getAsLong();
        // Unchanged rows are not rewritten; only the heartbeat time is touched,
        // which keeps `stale` accurate.
        if (!rows.equals(written)) {
            // Set before the write so a refresh that runs before it finishes does not send the
            // same rows again.
            written = rows;
            s.submit(() -> {
                try {
                    s.backend().saveRooms(self, now, rows);
                } catch (Exception e) {
                    // A failed save clears the record, so the next refresh writes again instead of
                    // only touching the heartbeat.
                    written = null;
                    throw e;
                }
                // Others are told only after the save succeeded, so their re-read finds the new
                // rows.
                s.publish(KIND, self);
            });
        } else {
            s.submit(() -> s.backend().touchRooms(self, now));
        }
        reload(server);
    }

    /**
     * Read every server's rooms on the worker and swap the result in on the
     * server thread, as one table, so nothing reading the list can find it
     * half replaced.
     */
    public static void reload(MinecraftServer server) {
        Storage s = Storage.active();
        if (s == null) return;
        s.submit(() -> {
            RoomTable t = s.backend().loadRooms();
            // The table and the read flag change together, on the server thread.
            server.execute(() -> {
                table = t;
                read = true;
            });
        });
    }

    /**
     * Drops grace entries whose room is gone or freed, and those whose room
     * has a placed machine again.
     */
    static void revive(MinecraftServer server) {
        RoomGrace grace = RoomGrace.get(server);
        for (RoomGrace.Entry e : grace.all()) {
            Optional<CompactMachines.Room> r = CompactMachines.room(server, e.room());
            if (r.isEmpty() || r.get().freed()) {
                grace.remove(e.room());
                continue;
            }
            if (!CompactMachines.machinesFor(server, e.room()).isEmpty()) {
                grace.remove(e.room());
                BSPServerUtilities.LOGGER.info(
                    "Compact Machines room {} of {} has a placed machine again: it counts again and is not cleared",
                    e.room(), e.owner());
            }
        }
    }

    /** This server's live rooms, as rows for the shared table. */
    public static List<RoomRow> snapshot(MinecraftServer server, String self) {
        return snapshot(server, self, null);
    }

    /** The rooms of one owner, or all of them when the owner is null. */
    public static List<RoomRow> snapshot(MinecraftServer server, String self,
            @Nullable UUID player) {
        List<RoomRow> out = new ArrayList<>();
        RoomGrace grace = RoomGrace.get(server);
        for (CompactMachines.Room r : CompactMachines.rooms(server)) {
            if (r.freed()) continue;
            if (player != null && !player.equals(r.owner())) continue;
            List<GlobalPos> placed = new ArrayList<>(
                CompactMachines.machinesFor(server, r.pos()));
            // Sorted so the first location, the one kept in the row, is the same on every refresh.
            placed.sort(Comparator.comparing(RoomList::where));
            // A room in grace is still listed, marked as such.
            Optional<RoomGrace.Entry> held = grace.get(r.pos());
            out.add(new RoomRow(
                self, r.pos().f_45578_, r.pos().f_45579_,
                r.owner(), r.size(), clip(r.name()),
                placed.isEmpty() ? "" : clip(where(placed.get(0)), MACHINE_MAX),
                placed.size(),
                held.isPresent() ? "grace" : "active",
                held.map(RoomGrace.Entry::until).orElse(0L),
                held.map(RoomGrace.Entry::reason).orElse(""),
                held.map(RoomGrace.Entry::told).orElse(false),
                ownerName(server, r.owner())));
        }
        // Ordered by x, then z, so equal rooms give equal lists.
        out.sort(Comparator.comparingInt(RoomRow::x).thenComparingInt(RoomRow::z));
        return out;
    }

    /**
     * The owner's name, at most 16 characters: from the online player, else
     * the server's profile cache. Empty when unknown.
     */
    static String ownerName(MinecraftServer server, UUID owner) {
        ServerPlayer online = server.m_6846_().m_11259_(owner);
        String name = online != null ? online.m_36316_().getName()
            : server.m_129927_() == null ? ""
                : server.m_129927_().m_11002_(owner)
                    .map(GameProfile::getName).orElse("");
        if (name == null) return "";
        // Longer names are cut to their first 16 characters.
        return name.length() <= 16 ? name : name.substring(0, 16);
    }

    public static String where(GlobalPos pos) {
        return pos.m_122640_().m_135782_() + " "
            + pos.m_122646_().m_123341_() + " "
            + pos.m_122646_().m_123342_() + " "
            + pos.m_122646_().m_123343_();
    }

    static String clip(@Nullable String name) {
        // Room names are kept to at most 64 characters.
        return clip(name, 64);
    }

    static String clip(@Nullable String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * How many rooms count against a player: this server's, less those in
     * grace, plus, in network mode, the other servers' rows from the last read
     * that still count.
     */
    public static int count(MinecraftServer server, UUID player) {
        // Never below zero, even when more grace entries than owned rooms are recorded.
        int local = Math.max(0,
            CompactMachines.countOwnedBy(server, player)
                - RoomGrace.get(server).countFor(player));
        return count(local, player, RoomSettings.current().network(),
            table, Storage.currentServerId());
    }

    public static int count(int local, UUID player, boolean network,
            RoomTable t, String self) {
        if (!network) return local;
        int n = local;
        for (RoomRow r : t.rows()) {
            // This server's rows are skipped because `local` already counts them. Server ids
            // compare case-insensitively.
            if (r.server().equalsIgnoreCase(self)) continue;
            if (!r.owner().equals(player)) continue;
            // Only rows that still count.
            if (!r.counts()) continue;
            // Local 2 and two counting rows elsewhere give 4.
            n++;
        }
        return n;
    }

    /** Other servers whose data has gone quiet for longer than STALE_MS. */
    public static List<String> stale(RoomTable t, String self, long now) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : t.heard().entrySet()) {
            if (e.getKey().equalsIgnoreCase(self)) continue;
            if (now - e.getValue() >= STALE_MS) out.add(e.getKey());
        }
        // Sorted so the list comes out the same for the same table.
        out.sort(String::compareTo);
        return out;
    }

    /** False until the first read of the shared backend has finished. */
    public static boolean read() { return read; }

    /** This server's rooms as of the last refresh. */
    public static List<RoomRow> mine() { return mine; }

    public static RoomTable table() { return table; }

    /** Test hook. */
    public static void resetForTests(@Nullable LongSupplier testClock) {
        clock = testClock != null ? testClock : System::currentTimeMillis;
        table = RoomTable.EMPTY;
        mine = List.of();
        written = null;
        read = false;
        ticks = 0;
        sinceRefresh = 0;
        dirty = false;
    }

    public static boolean dirty() { return dirty; }
}
