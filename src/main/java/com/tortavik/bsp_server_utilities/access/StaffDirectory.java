package com.tortavik.bsp_server_utilities.access;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_server_utilities.compat.LuckPermsBridge;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.setup.Switches;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Network-wide staff listing: the shared role model, presence beats from other servers, and
 * last-seen records. All state is static and meant for the server thread.
 */
public final class StaffDirectory {

    public static final String KIND_GROUPS = "staff_groups";
    public static final String KIND_PRESENCE = "staff_presence";
    public static final String KIND_SEEN = "staff_seen";

    /** Ticks between announcements of this server's presence. */
    public static final int HEARTBEAT_TICKS = 600;

    /** How long another server's last presence announcement stays believed. */
    public static final long STALE_MS = 90_000L;

    /** How often LuckPerms group membership is re-read (for offline staff). */
    public static final long MEMBERS_REFRESH_MS = 5 * 60_000L;

    /** Where a member stands. */
    public enum State { ONLINE, AWAY, OFFLINE }

    /** One member, as the panel lists them. One row per player, wherever online. */
    public record Member(UUID id, String name, Staff.Role role,
                         State state, String server, long lastSeenMs) {}

    /** A player announced as online on a server, from its presence beat. */
    public record Online(UUID id, String name, String group, boolean away) {}

    /**
     * atMs is this server's clock at receipt, not the sender's, so clock skew between servers
     * cannot make a beat look stale.
     */
    private record Presence(long atMs, List<Online> online) {}

    /** Other servers' presence as last heard: srvId -> beat. */
    private static final Map<String, Presence> REMOTE = new HashMap<>();

    /** Players AFK on this server, by id. Service state, not persisted. */
    private static final Set<UUID> AWAY = new HashSet<>();

    /** Optional hook asking whether a player is idle right now. */
    private static Predicate<UUID> autoAway = id -> false;

    /** Staff known to LuckPerms, by group, filled in asynchronously. */
    private static volatile Map<String, Map<UUID, String>> members = Map.of();
    /**
     * Set when a refresh starts, not when it completes, so a failing lookup is retried only after
     * MEMBERS_REFRESH_MS.
     */
    private static long membersAt;

    /**
     * Never reset. At the usual 20 ticks a second, a 600-tick beat is 30 s, and STALE_MS covers
     * three missed beats.
     */
    private static long ticks;

    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private static LongSupplier clock = System::currentTimeMillis;
    @Nullable private static Supplier<Collection<ServerPlayer>> playersOverride;

    private StaffDirectory() {}

    /** Registers a listener run whenever the directory changes. */
    public static void onChange(Runnable r) {
        // Listeners are never removed and run on whatever thread calls changed().
        LISTENERS.add(r);
    }

    /** Tell the open panels to re-read (e.g. after the local view changed). */
    public static void touch() {
        changed();
    }

    private static void changed() {
        // The copy-on-write list lets a listener register during this loop without a
        // ConcurrentModificationException.
        LISTENERS.forEach(Runnable::run);
    }

    // ---------------------------------------------------------- the groups model

    /**
     * Copy the install defaults into the server's saved staff data, once.
     * Later edits (made on the panel) live in the saved data, so a config edit
     * no longer reaches an already-seeded server.
     */
    public static void seed(MinecraftServer server) {
        StaffData data = StaffData.get(server);
        if (!data.seeded()) {
            StaffGroups fromConfig = Staff.fromConfig();
            // Keeps the saved revision, so seeding never looks newer than a network edit.
            // sanitised applies the label and count caps to config values too.
            data.setGroups(new StaffGroups(fromConfig.roles(), fromConfig.operators(),
                    data.groups().revision()).sanitised());
            data.markSeeded();
        }
    }

    /**
     * An edit made on this server. It is saved to shared storage and announced,
     * so other servers adopt it.
     */
    public static StaffGroups setGroups(
            MinecraftServer server, List<Staff.Role> roles, boolean operators) {
        SetupService.touched(server, Feature.STAFF);
        StaffData data = StaffData.get(server);
        // Strictly beyond anything seen, so the two cannot be a tie, which is the
        // whole case a receiver has to be able to break.
        StaffGroups next = new StaffGroups(roles, operators,
                Math.max(System.currentTimeMillis(), data.groups().revision() + 1))
                .sanitised();
        // Marking seeded stops a later seed from overwriting the panel edit with config defaults.
        data.setGroups(next);
        data.markSeeded();
        Storage s = Storage.active();
        if (s != null) {
            // Only the revision travels. Receivers reload the full groups from the backend (see
            // registerNotices), so it goes out once they are saved.
            s.submit(() -> {
                s.backend().saveStaffGroups(next);
                s.publish(KIND_GROUPS, Long.toString(next.revision()));
            });
        }
        refreshMembers(server);
        publishPresence(server);
        changed();
        return next;
    }

    /** A network edit arriving from another server. Newer than ours, or ignored. */
    public static void apply(MinecraftServer server, StaffGroups shared) {
        StaffData data = StaffData.get(server);
        // Strictly greater: an equal revision is ignored, which is why setGroups always moves past
        // the current one.
        if (shared.revision() > data.groups().revision()) {
            data.setGroups(shared);
            data.markSeeded();
            refreshMembers(server);
            changed();
        }
    }

    // ------------------------------------------------------------- presence

    private static Collection<ServerPlayer> localPlayers(MinecraftServer server) {
        return playersOverride != null ? playersOverride.get()
                : server.m_6846_().m_11314_();
    }

    /** This server's staff, for the beat. */
    public static List<Online> localOnline(MinecraftServer server) {
        return localOnline(server, null);
    }

    /**
     * This server's staff, leaving out the player who is logging out, so the
     * announcement made as they leave does not still list them.
     */
    private static List<Online> localOnline(MinecraftServer server, @Nullable UUID leaving) {
        List<Online> out = new ArrayList<>();
        for (ServerPlayer p : localPlayers(server)) {
            // equals(null) is false, so with no leaving player everyone is kept.
            if (p.m_20148_().equals(leaving)) {
                continue;
            }
            Optional<Staff.Role> role = Staff.roleOf(p);
            role.ifPresent(r -> out.add(new Online(p.m_20148_(), p.m_36316_().getName(),
                    r.group(), AWAY.contains(p.m_20148_()) || autoAway.test(p.m_20148_()))));
        }
        return out;
    }

    public static boolean isAway(UUID player) {
        return AWAY.contains(player);
    }

    /** Sets the check for players idle long enough to count as away. */
    public static void setAutoAway(Predicate<UUID> p) {
        autoAway = p;
    }

    /** An auto-AWAY flip from the server thread: re-announce, repaint any open panel. */
    public static void awayChanged(MinecraftServer server) {
        publishPresence(server);
        changed();
    }

    /** Toggle the caller's AWAY flag. */
    public static boolean toggleAway(ServerPlayer player) {
        // remove returns true when the flag was set, so a player who was away becomes present and
        // vice versa.
        boolean away = !AWAY.remove(player.m_20148_());
        if (away) {
            AWAY.add(player.m_20148_());
        }
        publishPresence(player.f_8924_);
        changed();
        return away;
    }

    /** Announce this server's staff to the network. */
    public static void publishPresence(MinecraftServer server) {
        publishPresence(server, null);
    }

    /** {@link #localOnline(MinecraftServer, UUID)} put on the wire (see there). */
    private static void publishPresence(MinecraftServer server, @Nullable UUID leaving) {
        Storage s = Storage.active();
        // Nothing is announced without storage or while the staff feature is switched off.
        if (s != null && !Switches.off(Feature.STAFF)) {
            s.publish(KIND_PRESENCE, encode(s.serverId(), localOnline(server, leaving)));
        }
    }

    /**
     * First line is the server id, then one "id|name|group|1/0" line per player. An operator's
     * empty group gives "id|name||0".
     */
    public static String encode(String serverId, List<Online> online) {
        StringBuilder b = new StringBuilder(serverId);
        for (Online o : online) {
            b.append('\n').append(o.id()).append('|').append(o.name())
                    .append('|').append(o.group()).append('|').append(o.away() ? '1' : '0');
        }
        return b.toString();
    }

    /** Null when malformed: a junk channel message must not crash a server. */
    @Nullable
    public static Map.Entry<String, List<Online>> decode(String payload) {
        // An empty payload splits to one blank line and is rejected below.
        String[] lines = payload.split("\n");
        if (lines.length == 0 || lines[0].isBlank()) {
            return null;
        }
        List<Online> out = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            // Limit -1 keeps empty fields, so an operator's empty group still makes four.
            String[] f = lines[i].split("\\|", -1);
            if (f.length != 4) {
                continue;
            }
            try {
                out.add(new Online(UUID.fromString(f[0]), f[1], f[2], f[3].equals("1")));
            } catch (IllegalArgumentException ignored) {
                // Not a UUID: skip this player, keep the rest of the server.
            }
        }
        return Map.entry(lines[0], out);
    }

    /** Record another server's presence announcement, as last heard. */
    public static void applyPresence(String payload) {
        Map.Entry<String, List<Online>> e = decode(payload);
        if (e != null) {
            // Replaces this server's previous beat wholesale. A player who left simply drops out
            // of the list.
            REMOTE.put(e.getKey(), new Presence(clock.getAsLong(), List.copyOf(e.getValue())));
            changed();
        }
    }

    /** Other servers heard from recently, for the panel's server buttons. */
    public static List<String> knownServers() {
        long now = clock.getAsLong();
        List<String> out = new ArrayList<>();
        REMOTE.forEach((srv, p) -> {
            // Inclusive: a beat exactly STALE_MS old still counts. This server's own id is never
            // offered.
            if (now - p.atMs() <= STALE_MS && !srv.equals(Storage.currentServerId())) {
                out.add(srv);
            }
        });
        Collections.sort(out);
        return out;
    }

    /** Every other server ever heard from, stale ones included. */
    public static Set<String> heardServers() {
        Set<String> out = new TreeSet<>(REMOTE.keySet());
        out.remove(Storage.currentServerId());
        return out;
    }

    /**
     * A player left this server. If they are staff they become the most recent
     * seen record, here and on other servers; either way they stop being listed
     * as online and the network is told at once, rather than at the next beat.
     */
    public static void onLogout(ServerPlayer player) {
        // The hand-set AWAY flag does not survive a logout.
        AWAY.remove(player.m_20148_());
        if (Staff.roleOf(player).isPresent()) {
            String serverId = Storage.currentServerId();
            StaffData.Seen seen = new StaffData.Seen(
                    player.m_36316_().getName(), clock.getAsLong(), serverId);
            // Recorded locally first, then saved to the backend and broadcast. Receivers keep the
            // newer record via putSeen.
            StaffData.get(player.f_8924_).putSeen(player.m_20148_(), seen);
            Storage s = Storage.active();
            if (s != null) {
                s.submit(() -> s.backend().saveSeen(player.m_20148_(), seen));
                s.publish(KIND_SEEN, player.m_20148_() + "|" + seen.name()
                        + "|" + seen.atMs() + "|" + seen.server());
            }
        }
        // Their own server's beat no longer counts them: listing somebody who has
        // just left would be wrong until the next beat.
        publishPresence(player.f_8924_, player.m_20148_());
        changed();
    }

    /** A departure noted on another server: keep the newer of the two. */
    public static void applySeen(MinecraftServer server, String payload) {
        // Limit -1 keeps empty fields. A name containing '|' gives more than four fields and the
        // message is dropped.
        String[] f = payload.split("\\|", -1);
        if (f.length != 4) {
            return;
        }
        try {
            StaffData.get(server).putSeen(UUID.fromString(f[0]),
                    new StaffData.Seen(f[1], Long.parseLong(f[2]), f[3]));
            changed();
        } catch (IllegalArgumentException ignored) {
            // Malformed id or time: ignore the message.
        }
    }

    // --------------------------------------------------------------- members

    /**
     * Re-read, asynchronously, who LuckPerms says each staff group holds
     * (offline ones included); the results are gathered on the server thread.
     */
    public static void refreshMembers(MinecraftServer server) {
        membersAt = System.currentTimeMillis();
        if (!LuckPermsBridge.isPresent()) {
            members = Map.of();
            return;
        }
        Map<String, Map<UUID, String>> found = new LinkedHashMap<>();
        List<Staff.Role> roles = Staff.roles(server);
        if (roles.isEmpty()) {
            members = Map.of();
            return;
        }
        // A one-element array so the lambdas can count down. Results arrive on the server thread
        // only, so no lock is needed. If any lookup never completes, members keeps its old value.
        int[] left = {roles.size()};
        for (Staff.Role r : roles) {
            LuckPermsBridge.membersOf(r.group()).thenAccept(m -> server.execute(() -> {
                found.put(r.group(), m);
                if (--left[0] == 0) {
                    // Published all at once, so roster never sees a half-filled map.
                    members = Map.copyOf(found);
                    changed();
                }
            }));
        }
    }

    // --------------------------------------------------------------- the list

    /**
     * Every member once, senior roles first: online everywhere by the beats,
     * offline out of LuckPerms. When operators count, the ops list is walked so
     * offline operators show too.
     */
    public static List<Member> roster(MinecraftServer server) {
        List<Staff.Role> roles = Staff.roles(server);
        Map<String, Staff.Role> byGroup = new HashMap<>();
        roles.forEach(r -> byGroup.put(r.group(), r));

        Map<UUID, Member> out = new LinkedHashMap<>();
        StaffData data = StaffData.get(server);
        String here = Storage.currentServerId();
        long now = clock.getAsLong();

        // Online members win over LuckPerms' word about them: they are here.
        Map<String, List<Online>> online = new LinkedHashMap<>();
        // Local players are added first, so putIfAbsent keeps this server's entry over a remote
        // beat naming the same player.
        online.put(here, localOnline(server));
        REMOTE.forEach((srv, p) -> {
            if (!srv.equals(here) && now - p.atMs() <= STALE_MS) {
                online.put(srv, p.online());
            }
        });
        online.forEach((srv, entries) -> {
            for (Online o : entries) {
                Staff.Role role = o.group().isEmpty()
                        ? Staff.OPERATOR
                        : byGroup.getOrDefault(o.group(),
                        new Staff.Role(o.group(), o.group(), Staff.DEFAULT_COLOUR));
                // Online members are "last seen" now.
                out.putIfAbsent(o.id(), new Member(o.id(), o.name(), role,
                        o.away() ? State.AWAY : State.ONLINE, srv, now));
            }
        });

        // Offline members, from LuckPerms: who holds the group, names from the
        // seen records where LuckPerms only has the id.
        Map<String, Map<UUID, String>> current = members;
        for (Staff.Role r : roles) {
            for (Map.Entry<UUID, String> e : current.getOrDefault(r.group(), Map.of()).entrySet()) {
                addOffline(out, data, e.getKey(), e.getValue(), r);
            }
        }
        if (Staff.operatorsCount(server)) {
            // Offline operators come from the ops list by name. Without a profile cache they
            // cannot be resolved and are left out.
            for (String name : server.m_6846_().m_11307_().m_5875_()) {
                Optional<GameProfile> profile =
                        server.m_129927_() == null ? Optional.empty()
                                : server.m_129927_().m_10996_(name);
                profile.ifPresent(p -> addOffline(out, data, p.getId(), p.getName(), Staff.OPERATOR));
            }
        }

        List<Member> list = new ArrayList<>(out.values());
        list.sort(Comparator
                .comparingInt((Member m) -> m.role().operator() ? roles.size()
                        : Math.max(0, roles.indexOf(m.role())))
                .thenComparing(m -> m.state() == State.OFFLINE)
                .thenComparing(m -> m.name().toLowerCase(Locale.ROOT)));
        return list;
    }

    private static void addOffline(Map<UUID, Member> out, StaffData data,
                                    UUID id, String name, Staff.Role role) {
        // Online entries and earlier roles win. Roles are walked senior first, so a member of
        // several groups is listed under the most senior one.
        if (!out.containsKey(id)) {
            StaffData.Seen seen = data.seen().get(id);
            out.put(id, new Member(id,
                    seen != null && name.equals(id.toString()) ? seen.name() : name,
                    role, State.OFFLINE, "", seen == null ? 0L : seen.atMs()));
        }
    }

    // ----------------------------------------------------------- runtime hooks

    public static void registerNotices() {
        Storage.on(KIND_PRESENCE, (srv, n) -> applyPresence(n.payload()));
        Storage.on(KIND_SEEN, (srv, n) -> applySeen(srv, n.payload()));
        Storage.on(KIND_GROUPS, (srv, n) -> {
            Storage s = Storage.active();
            if (s != null) {
                // The notice carries only a revision. The groups are read off-thread and applied
                // on the server thread.
                s.submit(() -> {
                    StaffGroups g = s.backend().loadStaffGroups();
                    if (g != null) {
                        srv.execute(() -> apply(srv, g));
                    }
                });
            }
        });
    }

    /** Lifecycle entry point. Runs on the server thread. */
    public static void onServerStarted(MinecraftServer server) {
        // Static state would otherwise carry over from a previous server in the same process.
        REMOTE.clear();
        AWAY.clear();
        seed(server);
        Storage s = Storage.active();
        if (s != null) {
            s.submit(() -> {
                StaffGroups shared = s.backend().loadStaffGroups();
                Map<UUID, StaffData.Seen> seen = s.backend().loadSeen();
                if (shared == null) {
                    // With no shared groups yet, this server's groups become the network's
                    // starting point.
                    s.backend().saveStaffGroups(StaffData.get(server).groups());
                }
                server.execute(() -> {
                    if (shared != null) {
                        apply(server, shared);
                    }
                    // Merged record by record through putSeen, so newer local records are kept.
                    seen.forEach((id, v) -> StaffData.get(server).putSeen(id, v));
                });
            });
        }
        refreshMembers(server);
    }

    /** Runs on the server thread. Drives the presence interval. */
    public static void tick(MinecraftServer server) {
        // changed() fires every beat so open panels drop servers that have gone stale.
        if (++ticks % HEARTBEAT_TICKS == 0) {
            publishPresence(server);
            // Uses the real clock, not the test clock, like membersAt.
            if (System.currentTimeMillis() - membersAt > MEMBERS_REFRESH_MS) {
                refreshMembers(server);
            }
            changed();
        }
    }

    // ------------------------------------------------------------ test hooks

    /** Run the in-game panel off the server, on a clock you can move. */
    public static void useForTests(LongSupplier testClock,
                                   @Nullable Supplier<Collection<ServerPlayer>> players) {
        clock = testClock;
        playersOverride = players;
    }

    /** Back to the live server and clock (see {@code useForTests}). */
    public static void useReal() {
        clock = System::currentTimeMillis;
        playersOverride = null;
    }

    /** Forget other servers' presence (the class is shared state). */
    public static void forgetRemote() {
        REMOTE.clear();
    }
}
