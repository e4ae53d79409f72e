package com.tortavik.bsp_server_utilities.support;

import com.tortavik.bsp_server_utilities.rules.RulesService;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Puts the page in a player's chat.
 *
 * The line is sent a short while after joining, once per cluster: a join that
 * is a move from another server only gets it while the page is still owed.
 */
public final class SupportChat {

    /**
     * How long after joining the line is sent, on top of the storage notice lag.
     */
    public static final long DELAY_MS = 5_000L;

    /** Joins waiting for their line, per player. */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    /**
     * All three are swapped by the test hooks.
     */
    private static BiConsumer<ServerPlayer, Component> sender = ServerPlayer::m_213846_;
    private static Predicate<UUID> busy = RulesService::busy;
    private static LongSupplier lag = () -> {
        Storage storage = Storage.active();
        return storage == null ? 0L : storage.noticeLagMs();
    };

    private SupportChat() {}

    private static final class Pending {
        final ServerPlayer player;
        final NetworkJoins.Arrival arrival;
        long dueMs;

        Pending(ServerPlayer player, NetworkJoins.Arrival arrival, long waitMs) {
            this.player = player;
            this.arrival = arrival;
            // Example: arriving at 10_000 with 2_000 ms of lag gives dueMs 17_000.
            this.dueMs = arrival.atMs() + waitMs;
        }

        /** Whether this join still earns the player a line when the time comes. */
        boolean wanted() {
            UUID id = player.m_20148_();
            // Checked when the line falls due or the player leaves, not at login. A departure
            // notice that arrives during the wait still counts, which is why the wait includes the
            // notice lag.
            return !NetworkJoins.isMove(id, arrival) || NetworkJoins.owed(id, arrival);
        }
    }

    public static void onLogin(ServerPlayer player) {
        // Replaces any earlier pending join for the same player. A negative lag counts as zero.
        PENDING.put(player.m_20148_(), new Pending(player, NetworkJoins.arrived(player),
                DELAY_MS + Math.max(0, lag.getAsLong())));
    }

    /**
     * Treats every player still online as leaving, so their departures reach the
     * rest of the cluster.
     */
    public static void onServerStopping(Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            Pending pending = PENDING.remove(player.m_20148_());
            // The page counts as owed only while a join is still pending and would have earned it.
            NetworkJoins.onLogout(player, pending != null && pending.wanted());
        }
    }

    public static void onLogout(ServerPlayer player) {
        Pending pending = PENDING.remove(player.m_20148_());
        // The page is still owed when it has not gone out yet and this join
        // would have earned it.
        NetworkJoins.onLogout(player, pending != null && pending.wanted());
    }

    /** Sends due lines and gives up on the absent. */
    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        long now = NetworkJoins.now();
        for (var it = PENDING.entrySet().iterator(); it.hasNext();) {
            var entry = it.next();
            Pending pending = entry.getValue();
            // Such entries are dropped with nothing sent and nothing marked as owed.
            if (pending.player.m_9232_()) {
                it.remove();
                continue;
            }
            // While the player is busy with the rules, the line waits.
            if (busy.test(entry.getKey())) {
                // Each busy tick pushes the line to at least DELAY_MS past now, and never earlier.
                // So it comes DELAY_MS after the player is done at the earliest.
                pending.dueMs = Math.max(pending.dueMs, now + DELAY_MS);
                continue;
            }
            if (now >= pending.dueMs) {
                // Removed before sending, so a line goes out at most once per join.
                it.remove();
                if (pending.wanted()) {
                    Component line = line(SupportService.settings(server));
                    if (line != null) {
                        sender.accept(pending.player, line);
                    }
                    // Marked as sent even when there is no chat line to show, so no other server
                    // sends one either.
                    NetworkJoins.sent(entry.getKey());
                }
            }
        }
    }

    /**
     * @return the line the player sees, or null when there is nothing to say
     */
    @Nullable
    public static Component line(SupportSettings s) {
        if (!s.hasChatLine()) {
            return null;
        }
        String address = s.chatAddress();
        String sentence = s.sentence();

        MutableComponent out = Component.m_237119_();
        // {link} is where the address goes - or at the end, when the admin left
        // it out, so stripping the placeholder never loses the page.
        if (!sentence.contains("{link}")) {
            out.m_7220_(Component.m_237113_(sentence + " ").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(link(address));
            return out;
        }
        int from = 0;
        // Every {link} gets the address. "Help: {link} or {link}" becomes "Help: ", link, " or ",
        // link.
        for (int at = sentence.indexOf("{link}"); at >= 0; at = sentence.indexOf("{link}", from)) {
            if (at > from) {
                out.m_7220_(Component.m_237113_(sentence.substring(from, at)).m_130940_(ChatFormatting.GOLD));
            }
            out.m_7220_(link(address));
            // The search resumes after the placeholder, so its own text is never matched again.
            from = at + "{link}".length();
        }
        if (from < sentence.length()) {
            out.m_7220_(Component.m_237113_(sentence.substring(from)).m_130940_(ChatFormatting.GOLD));
        }
        return out;
    }

    private static Component link(String address) {
        // The address opens on click; the player still sees what they open.
        return Component.m_237113_(address).m_130938_(style -> style
                .m_131140_(ChatFormatting.AQUA)
                .m_131162_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, address)));
    }

    /** Test hook: where lines go instead of to a real player, and who counts as busy. */
    public static void useForTests(@Nullable BiConsumer<ServerPlayer, Component> lines,
            @Nullable Predicate<UUID> atTheRules) {
        sender = lines != null ? lines : ServerPlayer::m_213846_;
        busy = atTheRules != null ? atTheRules : RulesService::busy;
        // Tests run without the storage lag.
        lag = () -> 0L;
    }

    /** Test hook: a simulated cluster delivery delay. */
    public static void useLagForTests(long ms) {
        lag = () -> ms;
    }

    /** Test hook: back to the real transport. */
    public static void useReal() {
        // This zeroes the lag, so the real lag is set only afterwards.
        useForTests(null, null);
        lag = () -> {
            Storage storage = Storage.active();
            return storage == null ? 0L : storage.noticeLagMs();
        };
    }

    /** Test hook: whether a player is still awaiting their line. */
    public static boolean waiting(UUID player) {
        return PENDING.containsKey(player);
    }
}
