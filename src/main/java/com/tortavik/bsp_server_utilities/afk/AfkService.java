package com.tortavik.bsp_server_utilities.afk;

import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.chunks.ChunkService;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime AFK state, the presence checker, and the Staff-panel feed.
 */
public final class AfkService {
    public static final String KIND_SETTINGS = "afk_settings";
    public static final String KIND_PRESENCE = "afk_presence";
    public static final String CHECKER = "AFK check";

    /** How often we refresh local presence for the other servers (every 30 seconds). */
    public static final int HEARTBEAT_TICKS = 600;

    private static final class Track {
        long lastActive;
        long afkSince;
        long clearedUntil;

        /** Last time the player did something counted as a real action. */
        long lastInput;
        boolean warned;
        boolean checkedOut;

        /** Whether the macro verdict is currently shown. */
        boolean macro;

        /** Set when the player repeated one of the detected macro's keys. */
        boolean blocked;
        float yaw;
        float pitch;
        MacroWatch watch;

        /** The macro detected over the recent window, or null. */
        @Nullable
        MacroWatch.Pattern pattern;
        @Nullable
        Check check;
    }

    private static final class Check {
        final int id;
        final long deadline;
        final boolean kick;
        int round;
        int word;
        final int[] keys = new int[KEYS];

        Check(int id, long deadline, boolean kick) {
            this.id = id;
            this.deadline = deadline;
            this.kick = kick;
        }
    }

    /** One active random word check as the player sees it. */
    public record CheckView(int id, int round, int word, java.util.List<Integer> keys, long msLeft,
            boolean kick) {}

    /**
     * One AFK player on a server (used for both local and relayed rows).
     *
     * @param checkLeftMs 0 while no check is running
     * @param seen what the detected macro looks like; empty otherwise
     */
    public record Afk(UUID id, String name, long afkForMs, boolean exempt, boolean macro,
            long checkLeftMs, String seen) {}

    /** One row of live AFK state, local or relayed from another server. */
    public record Row(UUID id, String name, String server, long afkForMs, boolean exempt,
            boolean macro, long checkLeftMs, String seen) {}

    /** Another server's AFK list and when it arrived. */
    private record Remote(long atMs, java.util.List<Afk> afk) {}

    /** Another server's presence older than this is no longer shown. */
    public static final long STALE_MS = 90_000;

    /** Warn this long before a check starts. */
    public static final long WARN_MS = 60_000;

    /** How long a check may run before it counts as unanswered. */
    public static final long CHECK_MS = 120_000;

    /** A successful check buys this long before the next macro verdict. */
    public static final long CLEAR_MS = 60L * 60_000;

    public static final int CHECK_TICKS = 20;

    /** Number of words a check can ask for. */
    public static final int WORDS = 8;

    /** Number of keys offered per round. */
    public static final int KEYS = 3;

    /** Camera movement past this many degrees counts as input. */
    private static final float TURN = 0.5f;

    private static final Map<UUID, Track> TRACKS = new HashMap<>();
    private static final Map<String, Remote> REMOTE = new HashMap<>();
    /**
     * A copy-on-write list lets listeners be added while changed() is running through them.
     */
    private static final java.util.List<Runnable> LISTENERS = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final Random RANDOM = new Random();
    private static long ticks;
    private static int checks;

    /** Clock, reported players and the kick action - all swapped out by the tests. */
    private static LongSupplier clock = System::currentTimeMillis;

    @Nullable
    private static Supplier<Collection<ServerPlayer>> playersOverride;
    private static java.util.function.BiConsumer<ServerPlayer, Component> kicker = com.tortavik.bsp_server_utilities.web.ProxyKick::kick;
    private static java.util.function.BiConsumer<ServerPlayer, com.tortavik.bsp_server_utilities.network.AfkCheckPacket>
            sender = com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork::sendTo;
    private static java.util.function.Predicate<ServerPlayer> staff =
            com.tortavik.bsp_server_utilities.access.Staff::isStaff;
    private static java.util.function.Predicate<UUID> held =
            com.tortavik.bsp_server_utilities.rules.RulesService::isHeld;

    private AfkService() {}

    /** Register a listener run whenever AFK state or settings change. */
    public static void onChange(Runnable r) {
        LISTENERS.add(r);
    }

    private static void changed() {
        LISTENERS.forEach(Runnable::run);
    }

    // -------------------------------------------------------------------------- settings

    public static AfkSettings settings(MinecraftServer server) {
        return AfkData.get(server).settings();
    }

    /** Apply edited settings, stamp a newer revision, then save and publish them. */
    public static AfkSettings setSettings(MinecraftServer server, AfkSettings s) {
        SetupService.touched(server, Feature.AFK);
        AfkData data = AfkData.get(server);
        // The revision always moves forward, even if the clock stepped back or two edits land in
        // the same millisecond. Other servers adopt only a strictly greater revision. For example,
        // a stored revision of 1000 with the clock at 999 gives 1001.
        AfkSettings next = s.withRevision(Math.max(System.currentTimeMillis(), data.settings().revision() + 1))
                .sanitised();
        data.setSettings(next);
        Storage st = Storage.active();
        if (st != null) {
            st.submit(() -> st.backend().saveAfkSettings(next));
            st.publish(KIND_SETTINGS, next.encode());
        }
        changed();
        return next;
    }

    /** Adopt shared settings (newest revision wins), locally only. */
    public static void apply(MinecraftServer server, AfkSettings shared) {
        AfkData data = AfkData.get(server);
        // An equal or older revision is ignored. Adopting a revision only updates local state and
        // does not republish it.
        if (shared.revision() > data.settings().revision()) {
            data.setSettings(shared);
            changed();
        }
    }

    // ----------------------------------------------------------------- presence tracking

    private static Collection<ServerPlayer> localPlayers(MinecraftServer server) {
        return playersOverride != null ? playersOverride.get() : server.m_6846_().m_11314_();
    }

    private static Track track(ServerPlayer p) {
        return TRACKS.computeIfAbsent(p.m_20148_(), id -> {
            Track t = new Track();
            t.lastActive = clock.getAsLong();
            t.lastInput = t.lastActive;
            t.yaw = p.m_146908_();
            t.pitch = p.m_146909_();
            t.watch = new MacroWatch(t.lastActive);
            return t;
        });
    }

    public static boolean isAfk(UUID player) {
        Track t = TRACKS.get(player);
        return t != null && t.afkSince > 0;
    }

    public static long afkForMs(UUID player) {
        Track t = TRACKS.get(player);
        // Clamped at 0 so a clock behind afkSince never gives a negative duration.
        return t == null || t.afkSince == 0 ? 0 : Math.max(0, clock.getAsLong() - t.afkSince);
    }

    /** Shown as a macro only when a pattern was detected and the player kept repeating its keys. */
    private static boolean shownMacro(Track t) {
        return t.pattern != null && t.blocked;
    }

    /** A macro was detected, whether or not it is currently shown. */
    public static boolean suspected(UUID player) {
        Track t = TRACKS.get(player);
        return t != null && t.pattern != null;
    }

    /** Record one input from the player. {@code kind} is a fixed word; {@code target} is its object.
     * Around a detected macro, only the keys behind it are its own - anything else frees the player. */
    public static void input(ServerPlayer p, String kind, String target) {
        // Fake players are never tracked.
        if (!p.f_8924_.m_18695_() || p instanceof net.minecraftforge.common.util.FakePlayer) return;
        Track t = track(p);
        // The key is the kind alone when the target is empty, for example "steer" or "open".
        // Otherwise it is "kind:target".
        String key = target.isEmpty() ? kind : kind + ":" + target;
        t.watch.add(new MacroWatch.Input(key, clock.getAsLong(), p.m_146908_(), p.m_146909_(),
                p.m_20185_(), p.m_20186_(), p.m_20189_()));
        // While a macro is detected, repeating one of its keys only marks the player as blocked.
        // It does not reset the AFK clock. Any other key counts as real activity.
        if (t.pattern != null && t.pattern.keys().contains(key)) {
            t.blocked = true;
        } else {
            active(p);
        }
    }

    /** Any real input resets the AFK clock and ends a running check. */
    public static void active(ServerPlayer p) {
        if (!p.f_8924_.m_18695_() || p instanceof net.minecraftforge.common.util.FakePlayer) return;
        back(p, track(p), "message.bsp_server_utilities.afk.back");
    }

    /**
     * Any running check is hidden. The message, chunk update and roster publish happen only when
     * the player was actually AFK.
     */
    private static void back(ServerPlayer p, Track t, String messageKey) {
        t.lastActive = clock.getAsLong();
        t.lastInput = t.lastActive;
        if (t.check != null) {
            t.check = null;
            sender.accept(p, com.tortavik.bsp_server_utilities.network.AfkCheckPacket.HIDE);
        }
        if (t.afkSince > 0) {
            t.afkSince = 0;
            t.warned = false;
            t.checkedOut = false;
            p.m_213846_(Component.m_237115_(messageKey).m_130940_(ChatFormatting.GREEN));
            ChunkService.onActive(p);
            afkChanged(p.f_8924_);
        }
    }

    /** Switch the player over to AFK right now. A player already away is left as they are. */
    public static void markAfk(ServerPlayer p) {
        Track t = track(p);
        // Calling this again on an away player changes nothing. The stored angles restart from
        // now, so the camera position before going AFK does not count as a turn.
        if (t.afkSince > 0) return;
        t.afkSince = clock.getAsLong();
        t.warned = false;
        t.yaw = p.m_146908_();
        t.pitch = p.m_146909_();
        p.m_213846_(Component.m_237115_("message.bsp_server_utilities.afk.now")
                .m_130940_(ChatFormatting.GOLD));
        afkChanged(p.f_8924_);
    }

    // --------------------------------------------------------------------- the checker

    /** Staff and players who can edit are shown as exempt. */
    public static boolean exempt(ServerPlayer p) {
        // Staff are shown as exempt but are still checked; their checks just never kick. Only
        // players who can edit skip checks entirely.
        return staff.test(p) || Perms.canEdit(p);
    }

    /** Players who can edit are never checked. */
    public static boolean neverChecked(ServerPlayer p) {
        return Perms.canEdit(p);
    }

    /** Run one pass of the checker over every local player. Called from tick(). */
    public static void check(MinecraftServer server) {
        long now = clock.getAsLong();
        AfkSettings s = settings(server);
        // The pass works on a snapshot, so the live collection can change during the pass (for
        // example, through a kick) without affecting the loop.
        for (ServerPlayer p : java.util.List.copyOf(localPlayers(server))) {
            Track t = track(p);
            if (held.test(p.m_20148_())) {
                // A held player's idle time keeps restarting, so they never become AFK while held.
                // Any running check ends.
                t.lastActive = now; // a held player is not counted as idle
                endCheck(server, p, t);
                continue;
            }

            // Camera movement counts as input
            float yaw = p.m_146908_();
            float pitch = p.m_146909_();
            // Both angles are compared with the values stored on the previous pass, not with a
            // fixed origin. Drift below TURN (0.5 degrees) per pass therefore never counts as
            // input.
            boolean turned = Math.abs(net.minecraft.util.Mth.m_14177_(yaw - t.yaw)) > TURN
                    || Math.abs(pitch - t.pitch) > TURN;
            t.yaw = yaw;
            t.pitch = pitch;
            if (turned) input(p, "turn", MacroWatch.angles(yaw, pitch));

            // Steering a ridden entity reaches the server as input, not as position moves.
            if (p.m_20159_() && (p.f_20900_ != 0 || p.f_20902_ != 0)) input(p, "steer", "");

            // The macro verdict only exists while protection is on.
            if (s.enabled() && s.macros() && now >= t.clearedUntil) {
                // Answering a check sets clearedUntil, which pauses detection for CLEAR_MS even
                // while protection is on.
                t.pattern = t.watch.find(now);
            } else {
                // Outside detection the watch is told the player is idle and any verdict is
                // dropped.
                t.watch.idle(now);
                t.pattern = null;
            }
            // blocked only has meaning next to a pattern. Clearing it means a newly detected
            // pattern stays unshown until the player repeats one of its keys.
            if (t.pattern == null) t.blocked = false;
            if (t.macro != shownMacro(t)) {
                t.macro = shownMacro(t);
                // The roster lists only AFK players, so a verdict change for an active player
                // publishes nothing.
                if (t.afkSince > 0) afkChanged(server);
            }

            // With protection off, any running check ends
            if (!s.enabled()) {
                endCheck(server, p, t);
                continue;
            }

            if (t.afkSince == 0 && now - t.lastActive >= s.afkMs()) markAfk(p);

            // A running check ends once kicking is off or the player may never be checked
            if (t.check != null) {
                // Kicking turned off, or a player who can edit, ends a running check rather than
                // letting it expire.
                if (s.kick() && !neverChecked(p)) {
                    // Past the deadline the check counts as unanswered
                    if (now >= t.check.deadline) unanswered(server, p, t, s, now);
                } else {
                    endCheck(server, p, t);
                }
                // A running check blocks the warning and a new check for this pass.
                continue;
            }

            // checkedOut stops repeat checks on staff who were left AFK. Only back() clears it.
            if (!s.kick() || t.afkSince == 0 || t.checkedOut || neverChecked(p)) continue;

            long afkFor = now - t.afkSince;
            // With kickMs at 30 minutes, the warning comes at 29 minutes, the check at 30 minutes,
            // and an unanswered check is handled at 32 minutes. All times are to the granularity
            // of one pass every CHECK_TICKS ticks.
            if (afkFor >= s.kickMs()) {
                startCheck(server, p, t, now);
            } else if (afkFor >= s.kickMs() - WARN_MS && !t.warned) {
                t.warned = true;
                p.m_213846_(Component.m_237115_("message.bsp_server_utilities.afk.warn")
                        .m_130940_(ChatFormatting.RED));
            }
        }
    }

    /** Whether the player has been warned that a check is coming. */
    public static boolean warned(UUID player) {
        Track t = TRACKS.get(player);
        return t != null && t.warned;
    }

    private static void startCheck(MinecraftServer server, ServerPlayer p, Track t, long now) {
        // Check ids come from one counter shared by all players. Whether the check kicks is fixed
        // when it starts, from the staff test.
        Check c = new Check(++checks, now + CHECK_MS, !staff.test(p));
        newWord(c);
        t.check = c;
        sender.accept(p, new com.tortavik.bsp_server_utilities.network.AfkCheckPacket(c.id, c.round,
                java.util.List.of(c.keys[0], c.keys[1], c.keys[2]), c.word,
                Math.max(0, c.deadline - now), c.kick, false));
        p.m_213846_(Component.m_237115_(
                c.kick ? "message.bsp_server_utilities.afk.check"
                       : "message.bsp_server_utilities.afk.check_staff").m_130940_(ChatFormatting.RED));
        afkChanged(server);
    }

    /** Draw the next word: three distinct keys, the answer among them, never the same one twice running */
    private static void newWord(Check c) {
        // The first round has no previous word to avoid. With WORDS at 8, the answer plus two of
        // the other seven are offered in shuffled order, so the answer's position is random.
        int last = c.round == 0 ? -1 : c.word;
        c.round++;
        // The loop always ends because WORDS is greater than 1.
        do { c.word = RANDOM.nextInt(WORDS); } while (c.word == last);
        java.util.List<Integer> pool = new java.util.ArrayList<>();
        for (int i = 0; i < WORDS; i++) if (i != c.word) pool.add(i);
        Collections.shuffle(pool, RANDOM);
        java.util.List<Integer> keys = new java.util.ArrayList<>(java.util.List.of(c.word, pool.get(0), pool.get(1)));
        Collections.shuffle(keys, RANDOM);
        for (int i = 0; i < KEYS; i++) c.keys[i] = keys.get(i);
    }

    private static void send(ServerPlayer p, Check c, long now, boolean wrong) {
        sender.accept(p, new com.tortavik.bsp_server_utilities.network.AfkCheckPacket(c.id, c.round,
                java.util.List.of(c.keys[0], c.keys[1], c.keys[2]), c.word,
                Math.max(0, c.deadline - now), c.kick, wrong));
    }

    private static void endCheck(MinecraftServer server, ServerPlayer p, Track t) {
        if (t.check != null) {
            t.check = null;
            sender.accept(p, com.tortavik.bsp_server_utilities.network.AfkCheckPacket.HIDE);
            afkChanged(server);
        }
    }

    /**
     * Answer a check. A stale id or round is ignored. A wrong word draws a new word; the
     * deadline stays where it was.
     */
    public static boolean answer(ServerPlayer p, int id, int round, int word) {
        Track t = TRACKS.get(p.m_20148_());
        Check c = t == null ? null : t.check;
        long now = clock.getAsLong();
        // Each wrong answer increments the round, so a reply to an earlier word fails here along
        // with replies to old checks and late replies.
        if (c == null || c.id != id || c.round != round || now >= c.deadline) return false;
        if (word != c.word) {
            // A wrong answer draws a fresh word and resends it with the wrong flag set. The
            // deadline is not extended.
            newWord(c);
            send(p, c, now, true);
            return false;
        }
        // A right answer clears the macro verdict for CLEAR_MS
        t.clearedUntil = now + CLEAR_MS;
        t.pattern = null;
        t.blocked = false;
        back(p, t, "message.bsp_server_utilities.afk.thanks");
        return true;
    }

    /** The check ran out unanswered: log it and kick the player, unless they are staff. */
    private static void unanswered(MinecraftServer server, ServerPlayer p, Track t,
            AfkSettings s, long now) {
        // Idle minutes are rounded and never shown as less than 1. For example, 150000 ms is 2.5
        // minutes, which rounds to "3 min", and 20000 ms shows "1 min".
        String seen = shownMacro(t) ? t.pattern.seen(now)
                : "no input for " + Math.max(1, Math.round((now - t.lastInput) / 60_000.0)) + " min";
        // Staff are not kicked
        boolean kick = !staff.test(p);
        com.tortavik.bsp_server_utilities.log.ActionLog.record(server,
                com.tortavik.bsp_server_utilities.log.ActionLog.entryForServer(CHECKER, "afk",
                        p.m_36316_().getName() + " did not answer the presence check: " + seen
                                + (kick ? "" : ". Left AFK: staff are never kicked")));
        if (kick) {
            // The track is dropped before the kick. If the player still appears in the local list,
            // localAfk finds no track and leaves them out of the published roster.
            TRACKS.remove(p.m_20148_());
            kicker.accept(p, net.minecraft.network.chat.Component.m_237113_(s.message()));
            afkChanged(server);
        } else {
            t.checkedOut = true; // no further checks until the player is back
            endCheck(server, p, t);
        }
    }

    // ---------------------------------------------------------- what the client shows, and when

    /** The open check as the player sees it, or null. */
    @Nullable
    public static CheckView checkFor(UUID player) {
        Track t = TRACKS.get(player);
        Check c = t == null ? null : t.check;
        return c == null ? null : new CheckView(c.id, c.round, c.word,
                java.util.List.of(c.keys[0], c.keys[1], c.keys[2]), Math.max(0, c.deadline - clock.getAsLong()), c.kick);
    }

    // ------------------------------------------------------------- network-wide presence

    /** Someone's away-state changed: update the staff directory, publish, and notify listeners. */
    private static void afkChanged(MinecraftServer server) {
        com.tortavik.bsp_server_utilities.access.StaffDirectory.awayChanged(server);
        publish(server, null);
        changed();
    }

    /** Everyone on THIS server who is AFK, so other servers can see them. */
    public static java.util.List<Afk> localAfk(MinecraftServer server) {
        return localAfk(server, null);
    }

    /** {@code leaving} leaves out a player who is logging out. */
    private static java.util.List<Afk> localAfk(MinecraftServer server, @Nullable UUID leaving) {
        long now = clock.getAsLong();
        java.util.List<Afk> out = new java.util.ArrayList<>();
        for (ServerPlayer p : localPlayers(server)) {
            Track t = TRACKS.get(p.m_20148_());
            if (t == null || t.afkSince <= 0 || p.m_20148_().equals(leaving)) continue;
            // While a check runs, the time left is at least 1, so 0 keeps meaning that no check is
            // running. A deadline already passed but not yet processed shows 1 rather than 0 or a
            // negative number.
            long left = t.check == null ? 0 : Math.max(1, t.check.deadline - now);
            out.add(new Afk(p.m_20148_(), p.m_36316_().getName(), Math.max(0, now - t.afkSince),
                    exempt(p), shownMacro(t), left, shownMacro(t) ? t.pattern.seen(now) : ""));
        }
        return out;
    }

    /** Publish this server's AFK list to the other servers through storage. */
    private static void publish(MinecraftServer server, @Nullable UUID leaving) {
        Storage s = Storage.active();
        if (s != null) s.publish(KIND_PRESENCE, encode(s.serverId(), localAfk(server, leaving)));
    }

    /** Separators in the free-text field are replaced so a row stays one line with fixed fields. */
    public static String encode(String serverId, java.util.List<Afk> afk) {
        StringBuilder b = new StringBuilder(serverId);
        for (Afk a : afk) {
            b.append('\n').append(a.id()).append('|').append(a.name()).append('|').append(a.afkForMs())
                    .append('|').append(a.exempt() ? '1' : '0').append('|').append(a.macro() ? '1' : '0')
                    .append('|').append(a.checkLeftMs()).append('|')
                    .append(a.seen().replace('|', '/').replace('\n', ' '));
        }
        return b.toString();
    }

    /** serverId + its players; null when the payload has no server id. Malformed rows are skipped. */
    @Nullable
    public static Map.Entry<String, java.util.List<Afk>> decode(String payload) {
        String[] lines = payload.split("\n");
        // The first line is the server id. If it is blank, the whole payload is rejected.
        if (lines.length == 0 || lines[0].isBlank()) return null;
        java.util.List<Afk> out = new java.util.ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            // The -1 limit keeps trailing empty fields, so a full row whose seen text is empty
            // still splits into seven fields.
            String[] f = lines[i].split("\\|", -1);
            // Rows have seven fields; the four-field form gets defaults for the rest
            if (f.length != 4 && f.length != 7) continue;
            try {
                boolean full = f.length == 7;
                out.add(new Afk(UUID.fromString(f[0]), f[1], Long.parseLong(f[2]),
                        f[3].equals("1"), full && f[4].equals("1"),
                        full ? Long.parseLong(f[5]) : 0,
                        full ? f[6] : ""));
            } catch (IllegalArgumentException e) {
                // A bad row costs that row, not the other servers' presence.
            }
        }
        return Map.entry(lines[0], out);
    }

    /** A presence heartbeat arrived from another server. */
    public static void applyPresence(String payload) {
        Map.Entry<String, java.util.List<Afk>> e = decode(payload);
        // This server's own heartbeat is ignored so its rows are not listed twice.
        if (e == null || e.getKey().equals(Storage.currentServerId())) return;
        REMOTE.put(e.getKey(), new Remote(clock.getAsLong(), java.util.List.copyOf(e.getValue())));
        changed();
    }

    /** Every AFK player known to the network, longest AFK first. Remote rows are aged by the time
     * since their heartbeat arrived. */
    public static java.util.List<Row> afkNow(MinecraftServer server) {
        String here = Storage.currentServerId();
        long now = clock.getAsLong();
        java.util.List<Row> out = new java.util.ArrayList<>();
        for (Afk a : localAfk(server)) {
            out.add(new Row(a.id(), a.name(), here, a.afkForMs(), a.exempt(), a.macro(),
                    a.checkLeftMs(), a.seen()));
        }
        REMOTE.forEach((srv, r) -> {
            // Anything older than STALE_MS, three heartbeat intervals, is skipped. The entry
            // itself stays in the map.
            if (now - r.atMs() > STALE_MS) return;
            long age = now - r.atMs();
            for (Afk a : r.afk()) {
                out.add(new Row(a.id(), a.name(), srv, a.afkForMs() + age, a.exempt(), a.macro(),
                        a.checkLeftMs() == 0 ? 0 : Math.max(1, a.checkLeftMs() - age), a.seen()));
            }
        });
        // Longest AFK first, with local and remote rows mixed.
        out.sort(java.util.Comparator.comparingLong(Row::afkForMs).reversed());
        return out;
    }

    // ------------------------------------------------------------------------- lifecycle

    public static void onLogin(ServerPlayer p) {
        // Any earlier track is dropped, so the idle timer restarts from login.
        TRACKS.remove(p.m_20148_());
        track(p);
        // No check survives a relog: a fresh timer starts, with nothing half-open to answer
        sender.accept(p, com.tortavik.bsp_server_utilities.network.AfkCheckPacket.HIDE);
    }

    public static void onLogout(ServerPlayer p) {
        // The AFK state is read before the track is removed. The publish then leaves the player
        // out explicitly, because they may still be in the player list.
        boolean was = isAfk(p.m_20148_());
        TRACKS.remove(p.m_20148_());
        // The live roster drops the leaving player right away
        if (was) {
            publish(p.f_8924_, p.m_20148_());
            changed();
        }
    }

    public static void registerNotices() {
        Storage.on(KIND_SETTINGS, (srv, n) -> {
            AfkSettings s = AfkSettings.decode(n.payload());
            if (s != null) apply(srv, s);
        });
        Storage.on(KIND_PRESENCE, (srv, n) -> applyPresence(n.payload()));
    }

    /** Activity sources: player actions reported by events; camera turns are polled in check(). */
    public static void registerEvents() {
        MinecraftForge.EVENT_BUS.addListener((ServerChatEvent e) -> input(e.getPlayer(), "chat", MacroWatch.same(e.getRawText())));
        // The /afk command itself does not count as input
        MinecraftForge.EVENT_BUS.addListener((CommandEvent e) -> {
            ServerPlayer p = e.getParseResults().getContext().getSource().m_230896_();
            String root = com.tortavik.bsp_server_utilities.log.LogText.root(
                    e.getParseResults().getReader().getString());
            // Commands are keyed by their root plus the MacroWatch.same form of the full text, so
            // repeats of the same command share one key.
            if (p != null && !root.equals("afk")) {
                input(p, "cmd", root + "#" + MacroWatch.same(e.getParseResults().getReader().getString()));
            }
        });
        MinecraftForge.EVENT_BUS.addListener((BlockEvent.BreakEvent e) -> { if (e.getPlayer() instanceof ServerPlayer p) input(p, "break", block(e.getState())); });
        MinecraftForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) input(p, "place", block(e.getPlacedBlock())); });
        MinecraftForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> interacted(e, "block", block(e.getLevel().m_8055_(e.getPos()))));
        MinecraftForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem e) -> interacted(e, "item", item(e.getItemStack())));
        MinecraftForge.EVENT_BUS.addListener((PlayerInteractEvent.LeftClickBlock e) -> interacted(e, "hit", block(e.getLevel().m_8055_(e.getPos()))));
        MinecraftForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract e) -> interacted(e, "entity", entity(e.getTarget())));
        MinecraftForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteractSpecific e) -> interacted(e, "entity", entity(e.getTarget())));
        MinecraftForge.EVENT_BUS.addListener((AttackEntityEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) input(p, "attack", entity(e.getTarget())); });
        MinecraftForge.EVENT_BUS.addListener((ItemTossEvent e) -> { if (e.getPlayer() instanceof ServerPlayer p) input(p, "toss", item(e.getEntity().m_32055_())); });
        MinecraftForge.EVENT_BUS.addListener((PlayerContainerEvent.Open e) -> { if (e.getEntity() instanceof ServerPlayer p) input(p, "open", ""); });
    }

    private static void interacted(PlayerInteractEvent e, String kind, String target) {
        if (e.getEntity() instanceof ServerPlayer p) input(p, kind, target);
    }

    private static String block(BlockState state) {
        return net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
    }

    private static String item(ItemStack stack) {
        return net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
    }

    private static String entity(@Nullable net.minecraft.world.entity.Entity e) {
        return e == null ? "" : net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString();
    }

    public static void onServerStarted(MinecraftServer server) {
        // These maps are static and outlive a single server run, so each start begins empty.
        TRACKS.clear();
        REMOTE.clear();
        com.tortavik.bsp_server_utilities.access.StaffDirectory.setAutoAway(AfkService::isAfk);
        // Adopt the shared settings, or seed the store with ours when none are saved yet
        Storage s = Storage.active();
        if (s != null) {
            AfkSettings ours = settings(server);
            // The stored settings are loaded off the server thread, and apply() is handed back to
            // the server thread. If nothing is stored yet, this server's settings become the
            // shared copy.
            s.submit(() -> {
                AfkSettings shared = s.backend().loadAfkSettings();
                if (shared == null) s.backend().saveAfkSettings(ours);
                else server.execute(() -> apply(server, shared));
            });
        }
    }

    public static void tick(MinecraftServer server) {
        // One counter drives both jobs: a check pass every 20 ticks and a heartbeat every 600
        // ticks. Every heartbeat tick is also a check tick, and the check runs first.
        if (++ticks % CHECK_TICKS == 0) check(server);
        if (ticks % HEARTBEAT_TICKS == 0) publish(server, null);
    }

    // ------------------------------------------------------------------------------- tests

    public static void useForTests(LongSupplier testClock, @Nullable Supplier<Collection<ServerPlayer>> players,
            @Nullable java.util.function.BiConsumer<ServerPlayer, Component> kick) {
        clock = testClock;
        playersOverride = players;
        // A null kick keeps the current kicker. useReal() restores every swapped dependency.
        if (kick != null) kicker = kick;
    }

    /** Fire a real kick through whatever the tests installed, without a whole check cycle. */
    public static void kickForTests(ServerPlayer p, Component why) {
        kicker.accept(p, why);
    }

    public static void sendChecksForTests(java.util.function.BiConsumer<ServerPlayer, com.tortavik.bsp_server_utilities.network.AfkCheckPacket> to) {
        sender = to;
    }

    public static void staffForTests(java.util.function.Predicate<ServerPlayer> isStaff) {
        staff = isStaff;
    }

    public static void heldForTests(java.util.function.Predicate<UUID> isHeld) {
        held = isHeld;
    }

    public static void useReal() {
        staff = com.tortavik.bsp_server_utilities.access.Staff::isStaff;
        held = com.tortavik.bsp_server_utilities.rules.RulesService::isHeld;
        clock = System::currentTimeMillis;
        playersOverride = null;
        kicker = com.tortavik.bsp_server_utilities.web.ProxyKick::kick;
        sender = com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork::sendTo;
    }

    public static void forget(UUID player) {
        TRACKS.remove(player);
    }
}
