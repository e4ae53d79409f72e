package com.tortavik.bsp_server_utilities.rooms;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.compat.LuckPermsBridge;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.network.AdminRoomsEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminRoomsPacket;
import com.tortavik.bsp_server_utilities.network.RoomsViewPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Staff actions on the room table behind the staff Rooms panel: building the panel's view, freeing
 * a room, and forgetting another server's rooms.
 */
public final class RoomsAdmin {

    /** What a FREE did. */
    public enum Free {
        /** The room was empty of machines and the loss was recorded: in grace. */
        FREED,
        /** No such room, already freed, or owned by someone else. */
        GONE,
        /** Already in grace. */
        GRACE,
        /** Machines in it, or the loss was not recorded: nothing freed. */
        PLACED
    }

    private RoomsAdmin() {
    }

    /**
     * Applies one staff room action, then replies with a fresh panel. Without edit permission
     * nothing is done or sent.
     */
    public static boolean apply(ServerPlayer player, AdminRoomsEditPacket p) {
        // Without edit permission nothing is done and no panel is sent.
        if (!Perms.canEdit(player)) return false;
        MinecraftServer server = player.f_8924_;
        String note = "";
        switch (p.action()) {
            case OPEN -> RoomList.reload(server);
            // The note is the lower-case result name, such as "freed" or "placed". OPEN leaves it
            // empty.
            case FREE -> note = free(player, p.owner(), new ChunkPos(p.x(), p.z())).name().toLowerCase(Locale.ROOT);
        }
        ServerUtilsNetwork.sendTo(player, packet(server, p.owner(), note));
        return true;
    }

    public static AdminRoomsPacket packet(MinecraftServer server, UUID picked, String note) {
        RoomSettings s = RoomSettings.current();
        String self = Storage.currentServerId();
        long now = RoomLosses.now();
        List<RoomRow> rows = rows(server, self, s.network());
        List<AdminRoomsPacket.Owner> owners =
                keepPicked(owners(rows, s.limit(), id -> exempt(server, id, s.exemptGroup())), picked);
        int inGrace = (int) rows.stream().filter(row -> RoomRow.GRACE.equals(row.state())).count();

        List<AdminRoomsPacket.Stale> stale = new ArrayList<>();
        if (s.network()) {
            var heard = RoomList.table().heard();
            for (String name : RoomList.stale(RoomList.table(), self, now))
                stale.add(new AdminRoomsPacket.Stale(name, now - heard.getOrDefault(name, now)));
        }

        // The picked owner's rooms, in the rooms page order.
        List<RoomsViewPacket.Room> rooms = new ArrayList<>();
        String pickedName = "";
        if (!AdminRoomsPacket.NONE.equals(picked)) {
            for (RoomRow r : rows) if (picked.equals(r.owner())) {
                rooms.add(room(r, self, now));
                // The panel uses the first non-empty owner name among the picked owner's rows.
                if (pickedName.isEmpty()) pickedName = r.ownerName();
            }
            rooms.sort(RoomsPage.order(self));
        }
        // Unread is reported only on a network with active storage whose table has not been read
        // yet.
        boolean unread = s.network() && Storage.active() != null && !RoomList.read();
        return new AdminRoomsPacket(s.limit(), s.network(), unread, self, s.graceDays(), inGrace,
                List.copyOf(stale), owners, picked, pickedName, List.copyOf(rooms), note);
    }

    /**
     * This server's live rooms when Compact Machines is present, plus, on a network, other servers'
     * owned rows from the shared table.
     */
    static List<RoomRow> rows(MinecraftServer server, String self, boolean network) {
        // Copied into a mutable list because table rows are appended below.
        List<RoomRow> out = new ArrayList<RoomRow>(
                CompactMachines.present() ? RoomList.snapshot(server, self) : List.of());
        if (network) for (RoomRow r : RoomList.table().rows())
            if (!r.server().equalsIgnoreCase(self) && !CompactMachines.NO_OWNER.equals(r.owner()))
                out.add(r);
        return out;
    }

    /** Folds the rows to one line per owner with their counted and total rooms and server count. */
    public static List<AdminRoomsPacket.Owner> owners(List<RoomRow> rows, int limit, Predicate<UUID> exempt) {
        Map<UUID, int[]> counts = new LinkedHashMap<>();
        Map<UUID, String> names = new LinkedHashMap<>();
        Map<UUID, Set<String>> servers = new LinkedHashMap<>();
        for (RoomRow r : rows) {
            // Rows with no owner or the NO_OWNER placeholder form no roster line.
            if (r.owner() == null || CompactMachines.NO_OWNER.equals(r.owner())) continue;
            // c[0] holds the counted rooms (active and owned), and c[1] holds all rooms.
            int[] c = counts.computeIfAbsent(r.owner(), k -> new int[2]);
            if (r.counts()) c[0]++;
            c[1]++;
            if (!r.ownerName().isEmpty()) names.putIfAbsent(r.owner(), r.ownerName());
            servers.computeIfAbsent(r.owner(), k -> new HashSet<>())
                    .add(r.server().toLowerCase(Locale.ROOT));
        }
        List<AdminRoomsPacket.Owner> out = new ArrayList<>();
        // Owners with no named row get an empty name; that name sorts last because the key '~'
        // plus id follows lower-case letters and digits.
        counts.forEach((id, c) -> out.add(new AdminRoomsPacket.Owner(id,
                names.getOrDefault(id, ""), c[0], c[1], servers.get(id).size(), exempt.test(id))));
        // Most over the limit first, then most rooms, then by name; nameless owners last.
        out.sort(Comparator.comparingInt((AdminRoomsPacket.Owner o) -> -o.over(limit))
                .thenComparingInt(o -> -o.count())
                .thenComparing(o -> o.name().isEmpty() ? "~" + o.id() : o.name().toLowerCase(Locale.ROOT)));
        return out;
    }

    /**
     * For a roster longer than 1000 owners, moves the picked owner, if beyond the first 1000, to
     * position 999 so they are kept within the first 1000.
     */
    public static List<AdminRoomsPacket.Owner> keepPicked(List<AdminRoomsPacket.Owner> owners, UUID picked) {
        // Example: with 1500 owners and the picked one at index 1200, it moves to index 999, and
        // those at 999 to 1199 shift down one.
        if (owners.size() <= 1000) return owners;
        for (int i = 1000; i < owners.size(); i++) {
            if (owners.get(i).id().equals(picked)) {
                List<AdminRoomsPacket.Owner> out = new ArrayList<>(owners);
                out.add(999, out.remove(i));
                return out;
            }
        }
        return owners;
    }

    /**
     * True when {@code id} is exempt from the room limit: for an online player by their operator
     * level and groups, otherwise by being on the operator list.
     */
    public static boolean exempt(MinecraftServer server, UUID id, String group) {
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null)
            return RoomLimit.exempt(online.m_20310_(2), LuckPermsBridge.groupsOf(id), group);
        // An offline player is looked up on the operator list by id alone, with a null name.
        return server.m_6846_().m_11303_(new GameProfile(id, null));
    }

    public static RoomsViewPacket.Room room(RoomRow r, String self, long now) {
        boolean grace = RoomRow.GRACE.equals(r.state());
        // Precedence: grace gives 4, another server's room 2, a room here with machines 1, an
        // empty room here 0.
        int give = grace ? 4
                : !r.server().equalsIgnoreCase(self) ? 2
                : r.machines() > 0 ? 1 : 0;
        return new RoomsViewPacket.Room(r.server(), r.x(), r.z(), r.size(), r.name(),
                r.machine(), r.machines(), grace, grace ? r.graceUntil() - now : 0L, r.reason(), give);
    }

    /** Whether a FORGET of a server's rooms is allowed, and if not, why. */
    public enum Forget {
        OK, SELF, HEARD, UNKNOWN
    }

    /**
     * Whether {@code target}'s rooms may be forgotten: never this server's own, not a server the
     * table knows nothing of, and not one heard from within the last five minutes.
     */
    public static Forget mayForget(String target, String self, RoomTable t, long now) {
        if (target.equalsIgnoreCase(self)) return Forget.SELF;
        // When several heard keys differ only in case, the value from the last one iterated wins.
        Long heard = null; // the last match wins
        for (Map.Entry<String, Long> e : t.heard().entrySet())
            if (e.getKey().equalsIgnoreCase(target)) heard = e.getValue();
        boolean rows = t.rows().stream().anyMatch(r -> r.server().equalsIgnoreCase(target));
        // UNKNOWN only when the server is neither heard from nor named by any row.
        if (heard == null && !rows) return Forget.UNKNOWN;
        // Heard within 300_000 ms, five minutes, blocks it; heard 4 minutes ago gives HEARD.
        return heard != null && now - heard < 300_000L
                ? Forget.HEARD : Forget.OK;
    }

    /**
     * Forgets another server's rooms in the shared table. The check and the deletion run on the
     * storage executor; the replies, reload and action log run back on the server thread.
     */
    public static int forget(CommandSourceStack src, String target) {
        MinecraftServer server = src.m_81377_();
        Storage s = Storage.active();
        if (s == null) {
            src.m_81352_(Component.m_237115_("message.bsp_server_utilities.rooms.forget_storage"));
            return 0;
        }
        String self = Storage.currentServerId();
        // Checked here too so the self case fails without a trip to storage. mayForget checks
        // again against the freshly loaded table.
        if (target.equalsIgnoreCase(self)) {
            src.m_81352_(Component.m_237110_("message.bsp_server_utilities.rooms.forget_self", target));
            return 0;
        }
        ServerPlayer by = src.m_230896_();
        // Taken on the calling thread, so the five-minute check measures from when the command
        // ran.
        long now = RoomLosses.now();
        s.submit(() -> {
            Forget why = mayForget(target, self, s.backend().loadRooms(), now);
            if (why != Forget.OK) {
                String key = "message.bsp_server_utilities.rooms." + "forget_" + why.name().toLowerCase(Locale.ROOT);
                // The reply goes back to the server thread, keyed by the refusal, such as
                // forget_heard.
                server.execute(() -> src.m_81352_(Component.m_237110_(key, target)));
                return;
            }
            int n = s.backend().forgetRooms(target);
            // Published only after the deletion returns, with this server's id as payload.
            s.publish("cm_rooms", self);
            server.execute(() -> {
                RoomList.reload(server);
                String text = "forgot the Compact Machine rooms of server " + target + " (" + n
                        + " rooms): it no longer counts";
                ActionLog.record(server, by != null
                        ? ActionLog.entryFor(by, ActionLog.tracked(by)
                                .orElse(new Staff.Role("", "Admin", 0xFFD23A)), "room", text)
                        : ActionLog.entryForServer("Console", "room", text));
                src.m_288197_(() -> Component.m_237110_(
                        "message.bsp_server_utilities.rooms.forgot", target, n), true);
            });
        });
        // Returns 1 once the work is submitted; refusals and the count are reported later.
        return 1;
    }

    /**
     * Frees the owner's room on this server into grace, if it exists, is theirs, is not already in
     * grace and holds no machines. A successful free is action-logged.
     */
    public static Free free(ServerPlayer staff, UUID owner, ChunkPos room) {
        MinecraftServer server = staff.f_8924_;
        Optional<CompactMachines.Room> read = CompactMachines.room(server, room);
        // A missing room, an already freed one, and another owner's room all give GONE.
        if (read.isEmpty() || read.get().freed() || !owner.equals(read.get().owner())) return Free.GONE;
        if (RoomGrace.get(server).contains(room)) return Free.GRACE;
        if (!CompactMachines.machinesFor(server, room).isEmpty()) return Free.PLACED;

        // A loss that RoomLosses does not record is reported as PLACED, and nothing is logged.
        if (!RoomLosses.lose(server, room, "freed")) return Free.PLACED;
        String name = RoomList.ownerName(server, owner);
        var role = ActionLog.tracked(staff).orElse(new Staff.Role("", "Admin", 0xFFD23A));
        ActionLog.record(server, ActionLog.entryFor(staff, role, "room", "freed "
                + (name.isEmpty() ? owner.toString() : name) + "'s Compact Machine room at "
                + room.f_45578_ + ", " + room.f_45579_ + " on " + Storage.currentServerId()
                + " (" + read.get().size() + " blocks inside); cleared in "
                + RoomSettings.current().graceDays() + " days"));
        return Free.FREED;
    }
}
