package com.tortavik.bsp_server_utilities.talk;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebChat;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Static service for private staff-to-player conversations. It checks who may send, enforces
 * per-minute allowances, runs store work through the active storage or the local table, and prunes
 * old lines on a timer.
 */
public final class TalkService {

    /** Staff messages per minute, counted per staff name. */
    public static final int STAFF_PER_MINUTE = 30;
    /** A player's own messages per minute. */
    public static final int PLAYER_PER_MINUTE = 10;

    /** How far apart the 90-day prune runs. */
    static final long PRUNE_EVERY_MS = 6L * 60 * 60 * 1_000;

    /**
     * The clock and the two staff tests are swappable through useForTests; every timestamp and
     * check in this class goes through them.
     */
    private static LongSupplier clock = System::currentTimeMillis;
    private static Predicate<ServerPlayer> staffInGame = Staff::isStaff;
    private static BiPredicate<MinecraftServer, UUID> staffTarget = TalkService::isStaffMember;

    /**
     * One deque of send times per key. Keys are prefixed "staff:" or "player:", so a staff name
     * and a player id never share a count.
     */
    private static final Map<String, ArrayDeque<Long>> RECENT =
            new ConcurrentHashMap<>();
    private static final List<BiConsumer<MinecraftServer, TalkBook.Written>>
            LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Starts at zero, so the first tick after loading prunes at once.
     */
    private static long lastPrune;

    private TalkService() {}

    /** Registers a listener told of every written line; a listener that
     *  throws is logged and skipped. */
    public static void onChange(BiConsumer<MinecraftServer, TalkBook.Written> l) {
        LISTENERS.add(l);
    }

    /**
     * Listeners run in registration order. A RuntimeException is logged and the next listener
     * still runs; other throwables propagate.
     */
    private static void changed(MinecraftServer server, TalkBook.Written w) {
        for (var l : LISTENERS) {
            try {
                l.accept(server, w);
            } catch (RuntimeException e) {
                BSPServerUtilities.LOGGER.warn("BSP-Server Utilities staff messages: {}", e.toString());
            }
        }
    }

    private static boolean isStaffMember(MinecraftServer server, UUID id) {
        // An online player is judged by Staff.isStaff alone, so the roster and operator checks
        // below apply only to accounts not online.
        ServerPlayer p = server.m_6846_().m_11259_(id);
        if (p != null) return Staff.isStaff(p);
        if (StaffDirectory.roster(server).stream().anyMatch(m -> m.id().equals(id)))
            return true;
        var op = server.m_6846_().m_11307_()
                .m_11388_(new com.mojang.authlib.GameProfile(id, ""));
        // An operator entry counts only at level 2 or above, and only while
        // Staff.operatorsCount(server) holds.
        return op != null && op.m_11363_() >= 2 && Staff.operatorsCount(server);
    }

    /**
     * The admitted message text, or "" when there is nothing to send.
     */
    public static String clean(String raw) {
        return WebChat.clean(raw);
    }

    /** True, and counted, while {@code key} has spare allowance this minute. */
    private static boolean allowed(String key, int max) {
        // Sliding 60-second window. With max 10 and sends at 0s through 9s, an eleventh at 30s is
        // refused. At 60s the 0s entry expires, because the bound is inclusive, and a send is
        // allowed.
        long now = clock.getAsLong();
        var mine = RECENT.computeIfAbsent(key, k -> new ArrayDeque<>());
        // computeIfAbsent gives every caller the same deque for a key, so locking it makes the
        // prune, check and add one step.
        synchronized (mine) {
            while (!mine.isEmpty() && mine.peekFirst() <= now - 60_000) mine.pollFirst();
            // A refused attempt is not recorded, so hammering does not extend the wait.
            if (mine.size() >= max) return false;
            mine.addLast(now);
            return true;
        }
    }

    /** Signs with the current web key; without one, every signature is
     *  empty. */
    private static UnaryOperator<String> signer() {
        // The key is read once, when the request is made, so the step signs with that key even if
        // it runs later on the worker.
        byte[] key = WebActions.currentKey();
        return key == null
                ? json -> ""
                : json -> WebActions.signText(key, json);
    }

    /**
     * Already completed; the store is never touched.
     */
    private static java.util.concurrent.CompletableFuture<Result> refused(
            Outcome o, String message) {
        return java.util.concurrent.CompletableFuture.completedFuture(
                new Result(o, null, message));
    }

    private interface StoreStep<T> {
        T run(TalkStore store) throws Exception;
    }

    /**
     * Runs {@code step} on the storage worker when a storage is active,
     * completing on the server thread; otherwise runs it at once against
     * the {@link TalkData} table.
     */
    private static <T> CompletableFuture<T> run(
            MinecraftServer server, StoreStep<T> step) {
        var s = Storage.active();
        var out = new CompletableFuture<T>();
        // With no active storage, the step runs synchronously on the caller's thread against
        // TalkData, and the future is complete on return.
        if (s == null) {
            try {
                out.complete(step.run(TalkData.get(server).table()));
            } catch (Exception e) {
                out.completeExceptionally(e);
            }
            return out;
        }
        s.submit(() -> {
            T v = step.run(s.backend());
            // Completion is moved to the server thread, so thenApply work such as logging and
            // listeners runs there.
            server.execute(() -> out.complete(v));
        }, e -> server.execute(() -> out.completeExceptionally(e)));
        return out;
    }

    /**
     * Turns any failure into a FAILED result, so callers get a Result rather than an exceptional
     * future. A wrapped exception is reported by its cause.
     */
    private static CompletableFuture<Result> failed(CompletableFuture<Result> f) {
        return f.exceptionally(e -> new Result(Outcome.FAILED, null,
                "The messages could not be saved: "
                        + (e.getCause() != null ? e.getCause() : e)));
    }

    /** How a request ended, for the caller's reply. */
    public enum Outcome {
        /** Sent. */
        SENT,
        /** The conversation was ended. */
        ENDED,
        /** The sender is not staff. */
        NOT_STAFF,
        /** The recipient is staff. */
        TO_STAFF,
        /**
         * The cleaned text is empty.
         */
        EMPTY,
        /**
         * Longer than 256 characters after stripping.
         */
        TOO_LONG,
        /**
         * The sender's per-minute allowance is used up.
         */
        TOO_FAST,
        /** The player has no open conversation. */
        NO_TALK,
        /** The store failed. */
        FAILED
    }

    /**
     * The outcome, the written line when there is one, and a reply for
     * the caller.
     */
    public record Result(Outcome outcome, @Nullable TalkBook.Written written,
                         String message) {

        /**
         * Only SENT and ENDED count as success.
         */
        public boolean ok() {
            return outcome == Outcome.SENT || outcome == Outcome.ENDED;
        }

        @Nullable public TalkBook.Written written() {
            return written;
        }
    }

    /** Who performed an action, for the log and for conversation openings. */
    public record By(@Nullable ServerPlayer player, String name, boolean panel) {

        public static By of(ServerPlayer p) {
            return new By(p, p.m_36316_().getName(), false);
        }

        /** A panel operator: no player handle, logged with a panel mark. */
        public static By panel(String name) {
            return new By(null, name, true);
        }

        /** The console, by name. */
        public static By console(String name) {
            return new By(null, name, false);
        }

        /** The player's handle, or null when the action came from outside
         *  the game. */
        @Nullable public ServerPlayer player() {
            return player;
        }
    }

    /**
     * A staff member writes privately to a player's conversation,
     * opening one if the player has none.
     */
    public static CompletableFuture<Result> staffSend(
            MinecraftServer server, By by, UUID player, String playerName, String raw) {
        // A panel or console caller has no player handle and skips the staff check.
        if (by.player() != null && !staffInGame.test(by.player()))
            return refused(Outcome.NOT_STAFF, "Only staff send private messages to players.");
        // Staff are written to in the staff room instead.
        if (staffTarget.test(server, player))
            return refused(Outcome.TO_STAFF, playerName
                    + " is staff: use the staff room.");
        // Measured on the stripped raw input, before cleaning, so 257 typed characters are refused
        // even if cleaning would shorten them.
        if (raw.strip().length() > 256)
            return refused(Outcome.TOO_LONG, "At most 256 characters.");
        String text = clean(raw);
        if (text.isEmpty()) return refused(Outcome.EMPTY, "There is nothing to send.");
        // Checked last, so refusals above never spend allowance. The lowercased name gives one
        // shared allowance whether the staff member writes in game, from the panel or from the
        // console.
        if (!allowed("staff:" + by.name().toLowerCase(Locale.ROOT), STAFF_PER_MINUTE))
            return refused(Outcome.TOO_FAST, "That is " + STAFF_PER_MINUTE
                    + " messages in a minute: wait a moment.");

        // Time, server id and signer are fixed here, so the line carries the request's moment and
        // not the worker's.
        long at = clock.getAsLong();
        String here = Storage.currentServerId();
        var sign = signer();
        return failed(run(server, st -> TalkBook.staffWrites(
                st, player, playerName, by.name(), text, at, here, sign)).thenApply(w -> {
                    // Logged only when this write opened a new conversation.
                    if (w.opened()) log(server, by, "started a private conversation with "
                            + w.talk().name());
                    changed(server, w);
                    return new Result(Outcome.SENT, w,
                            "Sent to " + w.talk().name() + ".");
                }));
    }

    public static CompletableFuture<Result> end(
            MinecraftServer server, By by, UUID player, String playerName) {
        if (by.player() != null && !staffInGame.test(by.player()))
            return refused(Outcome.NOT_STAFF, "Only staff end conversations.");
        long at = clock.getAsLong();
        String here = Storage.currentServerId();
        var sign = signer();
        return failed(run(server, st -> TalkBook.end(st, player, by.name(), at, here, sign))
                .thenApply(w -> {
                    // TalkBook.end returned null: no open conversation to end.
                    if (w == null) return new Result(Outcome.NO_TALK, null,
                            playerName + " has no open conversation with staff.");
                    log(server, by, "ended the private conversation with "
                            + w.talk().name());
                    changed(server, w);
                    return new Result(Outcome.ENDED, w,
                            "Ended the conversation with " + w.talk().name() + ".");
                }));
    }

    public static CompletableFuture<TalkBook.History> history(
            MinecraftServer server, UUID player) {
        return run(server, st -> TalkBook.history(st, player));
    }

    /**
     * A conversation's history and, when it was read, where the player
     * was last seen.
     */
    public record StaffWindow(TalkBook.History history,
                              @Nullable StorageBackend.Seen seen,
                              boolean seenRead) {

        @Nullable public StorageBackend.Seen seen() {
            return seen;
        }
    }

    /** Reads both in one step. {@code seenRead} is false when the last
     *  sighting was not asked for or could not be read. */
    public static CompletableFuture<StaffWindow> staffWindow(
            MinecraftServer server, UUID player, boolean readSeen) {
        return run(server, st -> {
            var h = TalkBook.history(st, player);
            // The last sighting exists only on a StorageBackend. With the local table, seenRead is
            // always false.
            if (readSeen && st instanceof StorageBackend b) {
                try {
                    return new StaffWindow(h, b.loadSeen(player), true);
                } catch (Exception e) {
                    // A failed sighting read is logged at debug level only; the history is still
                    // returned.
                    BSPServerUtilities.LOGGER.debug(
                            "BSP-Server Utilities: where {} was last seen could not be read: {}",
                            player, e.toString());
                    return new StaffWindow(h, null, false);
                }
            }
            return new StaffWindow(h, null, false);
        });
    }


    /** The current instant on the service's clock. */
    public static long now() {
        return clock.getAsLong();
    }

    /** Every open conversation. */
    public static CompletableFuture<List<TalkStore.Talk>> openTalks(MinecraftServer server) {
        return run(server, TalkStore::openTalks);
    }

    /** Whether this player is staff right now. */
    public static boolean isStaff(ServerPlayer p) {
        return staffInGame.test(p);
    }

    /** Whether this account counts as staff, and so belongs in the staff
     *  room. */
    public static boolean isStaffTarget(MinecraftServer server, UUID id) {
        return staffTarget.test(server, id);
    }

    /** The account a lookup by name resolved to. */
    public record Found(UUID id, String name) {}

    /**
     * Resolves a name to an account: players online first, then the
     * client check's register, then the host's username cache, then the
     * active storage.
     */
    public static CompletableFuture<Optional<Found>> find(
            MinecraftServer server, String name) {
        // Name matches ignore case, and the first match in each source wins.
        for (ServerPlayer p : TalkDelivery.here(server)) {
            if (p.m_36316_().getName().equalsIgnoreCase(name))
                return CompletableFuture.completedFuture(Optional.of(
                        new Found(p.m_20148_(), p.m_36316_().getName())));
        }
        ClientCheckService.Row known = ClientCheckService.findByName(name);
        if (known != null)
            return CompletableFuture.completedFuture(Optional.of(
                    new Found(known.held().id(), known.held().name())));
        for (var e : net.minecraftforge.common.UsernameCache.getMap().entrySet()) {
            if (e.getValue().equalsIgnoreCase(name))
                return CompletableFuture.completedFuture(
                        Optional.of(new Found(e.getKey(), e.getValue())));
        }
        var s = Storage.active();
        // With no active storage, a name not found above resolves to empty.
        if (s == null) return CompletableFuture.completedFuture(Optional.empty());
        // Last, the active storage's record of players.
        CompletableFuture<Optional<Found>> out = new CompletableFuture<>();
        s.submit(() -> {
            var j = s.backend().playerByName(name);
            server.execute(() -> out.complete(j == null
                    ? Optional.empty()
                    : Optional.of(new Found(j.id(), j.name()))));
        }, e -> server.execute(() -> out.completeExceptionally(e)));
        return out;
    }

    /**
     * A player writes to their open conversation; NO_TALK when there is
     * none.
     */
    public static CompletableFuture<Result> playerSend(ServerPlayer p, String raw) {
        if (raw.strip().length() > 256)
            return refused(Outcome.TOO_LONG, "At most 256 characters.");
        String text = clean(raw);
        if (text.isEmpty()) return refused(Outcome.EMPTY, "There is nothing to send.");
        // Counted before the store is asked, so a message refused as NO_TALK still spends
        // allowance.
        if (!allowed("player:" + p.m_20148_(), PLAYER_PER_MINUTE))
            return refused(Outcome.TOO_FAST, "That is " + PLAYER_PER_MINUTE
                    + " messages in a minute: wait a moment.");

        long at = clock.getAsLong();
        String here = Storage.currentServerId();
        String name = p.m_36316_().getName();
        UUID id = p.m_20148_();
        var sign = signer();
        return failed(run(p.f_8924_, st -> TalkBook.playerWrites(
                st, id, name, text, at, here, sign)).thenApply(w -> {
                    // TalkBook.playerWrites returned null: the player has no open conversation,
                    // and nothing was stored.
                    if (w == null) return new Result(Outcome.NO_TALK, null,
                            "You have no open conversation with staff.");
                    changed(p.f_8924_, w);
                    return new Result(Outcome.SENT, w, "Sent.");
                }));
    }

    /** Records when the player was told of the conversation. */
    public static CompletableFuture<Void> told(MinecraftServer server, long talk, long at) {
        return run(server, st -> { st.talkTold(talk, at); return null; });
    }

    public static CompletableFuture<TalkBook.History> playerView(
            MinecraftServer server, UUID player) {
        return run(server, st -> TalkBook.playerView(st, player));
    }

    private static void log(MinecraftServer server, By by, String text) {
        com.tortavik.bsp_server_utilities.log.LogEntry e;
        // An in-game actor is logged as that player; anyone else is logged by name, with "(panel)"
        // added for panel operators.
        if (by.player() != null)
            e = com.tortavik.bsp_server_utilities.log.ActionLog.entryForPlayer(
                    by.player(), "cmd", text);
        else
            e = com.tortavik.bsp_server_utilities.log.ActionLog.entryForServer(
                    by.panel() ? by.name() + " (panel)" : by.name(), "cmd", text);
        com.tortavik.bsp_server_utilities.log.ActionLog.record(server, e);
    }

    // ---- The 90-day prune --------------------------------------------

    /**
     * Runs the prune at most once every {@link #PRUNE_EVERY_MS}.
     */
    public static void tick(MinecraftServer server) {
        long now = clock.getAsLong();
        // PRUNE_EVERY_MS is 6 × 60 × 60 × 1000 = 21,600,000 ms.
        if (now - lastPrune < PRUNE_EVERY_MS) return;
        // Set before the prune runs, so a failed prune waits a full interval before the next try.
        lastPrune = now;
        prune(server);
    }

    /**
     * The 90-day prune: drops old lines, ends the conversations it
     * reports, and logs what went.
     */
    public static CompletableFuture<TalkBook.Pruned> prune(MinecraftServer server) {
        long now = clock.getAsLong();
        String here = Storage.currentServerId();

        var sign = signer();
        var f = run(server, st -> TalkBook.prune(st, now, here, sign));
        // Runs only on success; a failure shows only in the returned future. Conversations ended
        // by the prune are logged as done by "Server".
        f.thenAccept(p -> {
            p.ended().forEach(w -> {
                com.tortavik.bsp_server_utilities.log.ActionLog.record(server,
                        com.tortavik.bsp_server_utilities.log.ActionLog.entryForServer("Server",
                                "cmd", "ended the private conversation with "
                                        + w.talk().name() + " (no line for 90 days)"));
                changed(server, w);
            });
            // Logs only when something was dropped or ended.
            if (p.lines() > 0 || !p.ended().isEmpty() || p.dropped() > 0)
                BSPServerUtilities.LOGGER.info("BSP-Server Utilities staff messages: {} lines over 90 days dropped, "
                                + "{} conversations ended with no line left, {} dropped",
                        p.lines(), p.ended().size(), p.dropped());
        });
        return f;
    }

    // ---- Test seams ---------------------------------------------------

    /** Test-only: pin the clock, name who is staff and who is not,
     *  and clear the allowances. Nulls restore the real ones. */
    public static void useForTests(
            @Nullable LongSupplier testClock,
            @Nullable Predicate<ServerPlayer> staff,
            @Nullable BiPredicate<MinecraftServer, UUID> target) {
        clock = testClock != null ? testClock : System::currentTimeMillis;
        staffInGame = staff != null ? staff : Staff::isStaff;
        staffTarget = target != null ? target : TalkService::isStaffMember;
        // Clears the allowances and the prune timer, so each test starts with full allowance and
        // an immediate prune.
        RECENT.clear();
        lastPrune = 0;
    }

    public static void useReal() {
        useForTests(null, null, null);
    }

    public static void removeListenerForTests(
            java.util.function.BiConsumer<net.minecraft.server.MinecraftServer,
                    TalkBook.Written> l) {
        LISTENERS.remove(l);
    }
}
