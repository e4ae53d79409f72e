package com.tortavik.bsp_server_utilities.players;

import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.network.PlayersViewPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.serverimages.ServerTag;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.setup.Switches;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The players counter: settings, the live number, the /players commands, welcome
 * messages, and the push to the screen corner.
 *
 * <p>Two numbers. The REAL count: every distinct player with a record. The
 * SHOWN count: the real count plus the settings' offset, clamped at 0. The
 * offset is moved by /players set, add, reset and back-to-real.
 *
 * <p>New-player welcomes fire on an actual insert of a new player. The server
 * the player joined welcomes them and publishes a notice; the other servers
 * welcome them too, tagged with the server they joined, and recount.
 */
public final class PlayerCounter {
    /**
     * Notice kind for a settings change; the payload is the encoded settings, read back in
     * registerNotices.
     */
    public static final String KIND_SETTINGS = "players_settings";
    /**
     * Notice kind for a new player; the payload is the shown number, SEP, then the encoded joiner.
     */
    public static final String KIND_NEW = "players_new";
    /**
     * Splits the number from the joiner. The receiver cuts at the first SEP, so the number part
     * (an int) never contains it.
     */
    private static final String SEP = "\u001E";

    /**
     * 1,200 ticks, one minute at 20 ticks a second.
     */
    private static final int MINUTE_TICKS = 20 * 60;
    /**
     * 600,000 ms, ten minutes between storage refreshes.
     */
    private static final long REFRESH_MS = 10 * 60 * 1000L;

    // Static state, reset on every server start.
    private static volatile PlayerCounts counts = PlayerCounts.NONE;
    /**
     * Set from the server thread and by callbacks handed back through server.execute; tick clears
     * it when it pushes.
     */
    private static volatile boolean dirty;
    /**
     * Ticks left before another push may go out; tick sets it to 20 after each push.
     */
    private static int wait;
    private static int ticks;
    /** The clock at the last refresh; servers with shared storage refresh
     * again once {@link #REFRESH_MS} has passed. */
    private static long lastRefresh;
    /** The last view sent to everyone: the minute tick sends again when
     * today's or this week's numbers moved. */
    @Nullable
    private static PlayersViewPacket lastSent;

    /** The clock the day/week numbers and timestamps come from — replaceable,
     * so the tests drive time by hand. */
    private static LongSupplier clock = System::currentTimeMillis;
    /** The chat announcer — replaceable for the tests. */
    private static BiConsumer<MinecraftServer, Component> broadcaster =
            (server, line) -> server.m_6846_().m_240416_(line, false);

    private PlayerCounter() {}

    // --- the levers ----------------------------------------------------

    public static PlayersSettings settings(MinecraftServer server) {
        return PlayersData.get(server).settings();
    }

    /** The counts last read. */
    public static PlayerCounts counts() {
        return counts;
    }

    /** The REAL count: every distinct person with a record. */
    public static int real() {
        return counts.real();
    }

    /** The SHOWN count: real + offset, clamped at 0 — what everyone sees. */
    public static int shown(MinecraftServer server) {
        return settings(server).shown(counts.real());
    }

    public static boolean off() {
        return Switches.off(Feature.PLAYERS);
    }

    /** A number as the operators type and read one: "94,000". */
    public static String format(int n) {
        return String.format(Locale.ROOT, "%,d", n);
    }

    /** The welcome, with its placeholders filled. */
    public static String welcomeText(String words, String name, int number) {
        return words.replace("{name}", name).replace("{number}", format(number));
    }

    // --- the view, and its push ------------------------------------------

    public static PlayersViewPacket view(MinecraftServer server) {
        if (off()) return PlayersViewPacket.NONE;
        // Read once, so today, week and the newest joiner's age all use the same instant.
        long now = clock.getAsLong();
        PlayerCounts c = counts;
        Joined n = c.newest();
        // The age of the newest joiner is clamped at 0, so a stamp from a server whose clock runs
        // ahead never shows a negative age. With no joiner yet, the name is empty and the age 0.
        return new PlayersViewPacket(
                false,
                settings(server).title(),
                settings(server).shown(c.real()),
                c.today(now), c.week(now),
                n == null ? "" : n.name(),
                n == null ? 0 : Math.max(0, now - n.atMs()));
    }

    public static void onLogin(ServerPlayer player) {
        // Sent before the off check, so a player joining while the counter is off still gets the
        // empty view.
        sendTo(player);
        if (off()) return;

        MinecraftServer server = player.f_8924_;
        Joined j = new Joined(player.m_20148_(), player.m_36316_().getName(),
                clock.getAsLong(), Storage.currentServerId());

        Storage s = Storage.active();
        if (s != null) {
            // Only an actual insert (a player the storage has never seen)
            // counts and welcomes; the recount runs off the server thread.
            s.submit(() -> {
                // False means the storage already knew this player: no recount, no welcome, no
                // notice.
                if (!s.backend().insertPlayer(j)) return;
                PlayerCounts c = s.backend().playerCounts(
                        PlayerCounts.recentSince(j.atMs()), 5000);
                // Back on the server thread, because counted touches the static state and
                // broadcasts to chat.
                server.execute(() -> counted(server, j, c, s));
            });
        } else if (PlayersData.get(server).add(j)) {
            // No shared storage: counted and welcomed on this server only.
            counted(server, j, PlayersData.get(server).counts(clock.getAsLong()), null);
        }
    }

    /** Take the new counts, welcome the joiner here and tell the other
     * servers, with the shown number. */
    private static void counted(MinecraftServer server, Joined j, PlayerCounts c,
                                @Nullable Storage s) {
        // The counts are replaced before shown() is read, so the welcome number already includes
        // the newcomer.
        counts = c;
        dirty = true;
        int number = shown(server);
        welcome(server, j, number, false);
        // The other servers split this payload at the first SEP; see registerNotices.
        if (s != null) s.publish(KIND_NEW, number + SEP + j.encode());
    }

    /** {@code remote}: another server's joiner — the line is tagged with the
     * server the newcomer arrived on. */
    private static void welcome(MinecraftServer server, Joined j, int number, boolean remote) {
        if (off()) return;
        MutableComponent line = Component.m_237119_();
        // The remote welcome is tagged with the server the newcomer joined, not this one.
        if (remote) line.m_7220_(ServerTag.of(j.server())).m_130946_(" ");
        line.m_7220_(Component.m_237113_(welcomeText(
                settings(server).welcome(), j.name(), number))
                .m_130940_(ChatFormatting.GOLD));
        broadcaster.accept(server, line);
    }

    /** Re-read the counts: from the shared storage off the server thread, or
     * from this world's data. */
    public static void refresh(MinecraftServer server) {
        // Stamped when the refresh is asked for, not when it finishes, so a slow backend is not
        // asked again by the minute check before ten minutes have passed.
        lastRefresh = clock.getAsLong();
        Storage s = Storage.active();
        if (s != null) {
            // Computed on the server thread, from the same clock the view uses.
            long since = PlayerCounts.recentSince(clock.getAsLong());
            s.submit(() -> {
                PlayerCounts c = s.backend().playerCounts(since, 5000);
                server.execute(() -> {
                    counts = c;
                    dirty = true;
                });
            });
        } else {
            counts = PlayersData.get(server).counts(clock.getAsLong());
            dirty = true;
        }
    }

    // --- settings & the few modification commands -------------------------

    /** Stamp a newer revision, sanitise, keep, save and publish to the shared
     * storage, and re-push the view to everybody's screen corner. */
    public static PlayersSettings setSettings(MinecraftServer server, PlayersSettings s) {
        SetupService.touched(server, Feature.PLAYERS);
        PlayersData data = PlayersData.get(server);
        // The revision must rise strictly even if the clock steps back or two changes land in the
        // same millisecond. Example: old revision 1,000 and a clock of 990 give 1,001.
        PlayersSettings next = s.withRevision(
                Math.max(clock.getAsLong(), data.settings().revision() + 1))
                .sanitised();
        data.setSettings(next);
        Storage st = Storage.active();
        if (st != null) {
            // The save runs off the server thread; the notice goes out at once.
            st.submit(() -> st.backend().savePlayersSettings(next));
            st.publish(KIND_SETTINGS, next.encode());
        }
        dirty = true; // the title/offset changed the shown count too
        return next;
    }

    /** Apply shared settings when their stamp is newer. */
    public static void apply(MinecraftServer server, PlayersSettings shared) {
        PlayersData data = PlayersData.get(server);
        // Only strictly newer settings are taken. An equal revision, such as this server's own
        // settings coming back, changes nothing.
        if (shared.revision() > data.settings().revision()) {
            data.setSettings(shared);
            dirty = true;
        }
    }

    // --- /players set | add | reset ----------------------------------------

    /** Set the shown number to whatever was typed (adjusting the hidden offset
     * behind it) and return the number that now stands. */
    public static int set(MinecraftServer server, @Nullable ServerPlayer by, String byName, int n) {
        // The typed number is clamped at 0. The offset is worked out in long: real 120 and typed
        // 94,000 give an offset of 93,880.
        int to = Math.max(0, n);
        setSettings(server, settings(server).withOffset(clampOffset((long) to - real())));
        log(server, by, byName, "set the player count to " + format(to)
                + " (real count " + format(real()) + ")");
        return shown(server);
    }

    /** Add to (a negative number takes away) the shown number; never below 0. */
    public static int add(MinecraftServer server, @Nullable ServerPlayer by, String byName, int n) {
        int was = shown(server);
        // The sum is done in long so that no int sum can wrap. Example: shown 100 and n = -250
        // give 0.
        long to = Math.max(0L, (long) was + n);
        setSettings(server, settings(server).withOffset(clampOffset(to - real())));
        log(server, by, byName, (n < 0 ? "took " + format(-n) + " from" : "added "
                + format(n) + " to") + " the player count (now " + format(shown(server)) + ")");
        return shown(server);
    }

    /** The offset, clamped into the int range. */
    private static int clampOffset(long o) {
        // Example: 3,000,000,000 becomes 2,147,483,647.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, o));
    }

    /** reset: the shown number becomes 0; the real count keeps counting
     * underneath. */
    public static int reset(MinecraftServer server, @Nullable ServerPlayer by, String byName) {
        // The offset cancels the current real count. With real 500 the offset is -500; after three
        // new players the shown count is 3.
        setSettings(server, settings(server).withOffset(-real()));
        log(server, by, byName, "reset the player count to 0 (real count "
                + format(real()) + ")");
        return shown(server);
    }

    /** The escape hatch: the shown count is the real count again. */
    public static int backToReal(MinecraftServer server, @Nullable ServerPlayer by, String byName) {
        setSettings(server, settings(server).withOffset(0));
        log(server, by, byName, "set the player count back to the real count ("
                + format(real()) + ")");
        return shown(server);
    }

    public static void setTitle(MinecraftServer server, @Nullable ServerPlayer by,
                                  String byName, String title) {
        PlayersSettings next = setSettings(server, settings(server)
                .withTitle(PlayersSettings.clean(title, 32, "Players of BSP")));
        // The title logged is the one kept after clean, not the text as typed.
        log(server, by, byName, "set the player counter's title to \"" + next.title() + "\"");
    }

    public static void setWelcome(MinecraftServer server, @Nullable ServerPlayer by,
                                    String byName, String words) {
        PlayersSettings next = setSettings(server, settings(server).withWelcome(
                PlayersSettings.clean(words, 160,
                        "Welcome {name}, player number {number} on BSP!")));
        // The welcome logged is the one kept after clean.
        log(server, by, byName, "set the welcome line to \"" + next.welcome() + "\"");
    }

    /** Record a command in the action log (category "cmd"): a player without
     * a tracked role is logged as Admin, no player as the given name. */
    private static void log(MinecraftServer server, @Nullable ServerPlayer by,
                              String byName, String text) {
        // A player without a tracked role is logged with a fixed Admin role.
        var entry = by != null
                ? ActionLog.entryFor(by,
                        ActionLog.tracked(by).orElse(new Staff.Role("", "Admin", 0xFFD23A)),
                        "cmd", text)
                : ActionLog.entryForServer(byName, "cmd", text);
        ActionLog.record(server, entry);
    }

    // --- the screen corner --------------------------------------------------

    public static void sendTo(ServerPlayer player) {
        ServerUtilsNetwork.sendTo(player, view(player.f_8924_));
    }

    public static void switched(MinecraftServer server) {
        // Only a counter that is on re-reads its counts; the push below goes out either way.
        if (!off()) refresh(server);
        dirty = true;               // switched off, the empty view goes out
    }

    /** Every minute: the storage refresh when due and the day/week check.
     * Pushes of a changed view are at least 20 ticks apart. */
    public static void tick(MinecraftServer server) {
        // ticks restarts at 0 on server start, so the first minute check comes one minute after
        // the start.
        if (++ticks % MINUTE_TICKS == 0) {
            if (Storage.active() != null
                    && clock.getAsLong() - lastRefresh >= REFRESH_MS) refresh(server);
            PlayersViewPacket v = view(server);
            PlayersViewPacket last = lastSent;
            // today's or this week's numbers moved since the last push
            if (last != null && (v.today() != last.today() || v.week() != last.week()))
                dirty = true;
        }
        // The minute check above still runs during the wait; a push it asks for goes out once the
        // wait ends.
        if (wait > 0) { wait--; return; }
        if (dirty) {
            dirty = false;
            wait = 20;
            PlayersViewPacket v = view(server);
            // Kept for the minute check's today/week comparison.
            lastSent = v;
            ServerUtilsNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), v);
        }
    }

    public static boolean dirty() { return dirty; }

    // --- wiring -------------------------------------------------------------

    /** Wire the two notice kinds the other servers publish. */
    public static void registerNotices() {
        Storage.on(KIND_SETTINGS, (srv, n) -> {
            PlayersSettings s = PlayersSettings.decode(n.payload());
            if (s != null) apply(srv, s);
        });
        Storage.on(KIND_NEW, (srv, n) -> {
            int at = n.payload().indexOf(SEP);
            // A missing SEP, or an empty number before it, drops the whole notice, recount
            // included.
            Joined j = at > 0 ? Joined.decode(n.payload().substring(at + 1)) : null;
            if (j == null) return;
            try {
                welcome(srv, j, Integer.parseInt(n.payload().substring(0, at)), true);
            } catch (NumberFormatException ignored) {
                // a garbled number: no welcome, the recount below still runs
            }
            // Runs even when the welcome was skipped, so this server's counts still catch up.
            refresh(srv);
        });
    }

    /** At the freshly started world: reset the state, load the shared
     * settings (or seed the storage with ours), and count. */
    public static void onServerStarted(MinecraftServer server) {
        // Cleared because the static state survives from any earlier server life in the same
        // process.
        counts = PlayerCounts.NONE;
        lastSent = null;
        ticks = 0;
        Storage s = Storage.active();
        if (s != null) {
            s.submit(() -> {
                var shared = s.backend().loadPlayersSettings();
                // An empty storage is seeded with this world's settings. Otherwise the shared ones
                // are applied on the server thread, and only if they are newer.
                if (shared == null) s.backend().savePlayersSettings(settings(server));
                else server.execute(() -> apply(server, shared));
            });
        }
        // This may run before the shared settings arrive; it reads only counts, not settings.
        refresh(server);
    }

    // --- substitutions, for the tests' hands only ----------------------------

    public static void useForTests(LongSupplier testClock,
                                   @Nullable BiConsumer<MinecraftServer, Component> lines) {
        clock = testClock;
        // A null announcer restores the chat broadcast.
        broadcaster = lines != null ? lines
                : (server, line) -> server.m_6846_().m_240416_(line, false);
    }

    /**
     * Puts back the system clock and the chat announcer.
     */
    public static void useReal() { useForTests(System::currentTimeMillis, null); }

    public static void setCountsForTests(PlayerCounts c) { counts = c; }
}
