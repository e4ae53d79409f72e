package com.tortavik.bsp_server_utilities.web;

import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.network.NotesCountPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The players' note counts, as published by the panel through storage
 * notices of kind {@link #KIND}. Each accepted notice replaces the whole
 * picture, and changes are pushed to the players who may edit.
 */
public final class WebNotes {

    /** The notice kind the panel publishes. */
    public static final String KIND = "web_notes";
    /** A notice whose stamp is further than this from now is refused. */
    public static final long MAX_AGE_MS = 120_000L;
    /** The most players carried at once. */
    public static final int MAX_PLAYERS = 1000;

    /** One player's notes, as the feed carries them. */
    public record Count(UUID id, String name, int n, String by, long at) {}

    /**
     * The current picture, swapped whole (copied unmodifiable from a
     * HashMap) and volatile so other threads read a whole one.
     */
    private static volatile Map<UUID, Count> counts = Map.of();
    /**
     * Stamp of the last accepted notice; a notice must be strictly newer.
     */
    private static volatile long lastAt;

    /** When the last notice was accepted. */
    private static volatile long takenAt;
    /** How long after the last accepted notice the picture is still trusted. */
    public static final long STALE_MS = 120_000L;

    /** Only push when the picture changed. */
    private static volatile boolean dirty;

    /** The broadcast cadence, in server ticks. */
    private static int ticks;

    /** The clock (overridable for tests). */
    private static java.util.function.LongSupplier clock = System::currentTimeMillis;
    /** Delivery seam (null = the real network; tests add a recorder). */
    @Nullable private static java.util.function.BiConsumer<ServerPlayer, NotesCountPacket> sender;

    private WebNotes() {}

    /** Subscribes to the panel's notices. */
    public static void registerNotices() {
        Storage.on(KIND, ((server, notice) -> accept(notice.payload())));
    }

    /** Applies a notice's {@code counts} payload (a malformed one sets nothing). */
    public static boolean accept(String payload) {
        // While the agent is off, notices are dropped without moving lastAt.
        if (!WebAgent.enabled()) {
            return false;
        }
        JsonObject o = WebActions.fromPanel(payload);
        long at;
        try {
            // A missing field throws here and is refused by the catch below.
            if (o == null || !KIND.equals(o.get("type").getAsString())
                    || o.get("v").getAsInt() != 1 || !o.get("counts").isJsonObject()) {
                return false;
            }
            at = o.get("at").getAsLong();
        } catch (RuntimeException bad) {
            return false;
        }
        // The stamp must lie within 120 s either side of now and be newer than the last. With now
        // at 1,000,000, a stamp of 870,000 is 130,000 away and is refused, as is a resend of the
        // same stamp.
        if (Math.abs(clock.getAsLong() - at) > MAX_AGE_MS || at <= lastAt) {
            return false;
        }
        Map<UUID, Count> next = new HashMap<>();
        for (var e : o.getAsJsonObject("counts").entrySet()) {
            // Rows past the first 1000 kept are skipped, so which players survive depends on the
            // payload's entry order. Rows that are not objects are never counted.
            if (next.size() >= MAX_PLAYERS || !e.getValue().isJsonObject()) continue;
            try {
                JsonObject c = e.getValue().getAsJsonObject();
                UUID id = UUID.fromString(e.getKey()); // Keys that are not ids are dropped
                int n = c.get("n").getAsInt();
                String by = c.has("by") ? c.get("by").getAsString() : "";
                String name = c.has("name") ? c.get("name").getAsString() : "";
                // Only positive counts are kept; anything longer than a
                // name is not a name.
                if (n > 0 && by.length() <= 32 && name.length() <= 32) {
                    // Counts are capped at 9999; a row without "at" gets 0.
                    next.put(id, new Count(id, name, Math.min(n, 9999), by,
                            c.has("at") ? c.get("at").getAsLong() : 0L));
                }
            } catch (RuntimeException bad) { // A row that cannot be read is not shown
            }
        }
        // Stamps advance even when every row was dropped, so an empty or fully invalid counts
        // object clears the picture.
        lastAt = at;
        takenAt = clock.getAsLong();
        // Records compare by value, so an identical resend does not mark the picture dirty.
        boolean changed = !next.equals(counts);
        counts = Map.copyOf(next);
        if (changed) dirty = true;
        return true;
    }

    /**
     * The picture that may be shown: the last one accepted, unless the
     * web agent is off or nothing has been accepted for too long.
     */
    private static Map<UUID, Count> current() {
        // Staleness runs from local acceptance time, not the notice's stamp. Before the first
        // accept, takenAt is 0 and nothing is shown.
        return WebAgent.enabled() && clock.getAsLong() - takenAt <= STALE_MS
                ? counts : Map.of();
    }

    /** The note count held for {@code player}, or null when there is none. */
    @Nullable public static Count of(UUID player) {
        return current().get(player);
    }

    /** The full picture as a packet. */
    public static NotesCountPacket packet() {
        return new NotesCountPacket(new ArrayList<>(current().values()));
    }

    /** Every 20 ticks: drops a stale picture, then sends any change. */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        if (++ticks < 20) return;
        ticks = 0;
        // A picture gone stale is cleared and the clearing is sent.
        if (!counts.isEmpty() && current().isEmpty()) {
            counts = Map.of();
            dirty = true;
        }
        if (!dirty) return;
        dirty = false;
        NotesCountPacket p = packet();
        // The loop runs over a copy, so changes to the player list during sending do not affect
        // it.
        for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) {
            sendTo(player, p);
        }
    }

    /** Sends the current picture to one player. */
    public static void sendTo(ServerPlayer player) {
        sendTo(player, packet());
    }

    /** Only players who may edit receive the counts. */
    private static void sendTo(ServerPlayer player, NotesCountPacket p) {
        // Players who may not edit receive nothing, not even a clearing.
        if (!Perms.canEdit(player)) return;
        if (sender != null) sender.accept(player, p);
        else ServerUtilsNetwork.sendTo(player, p);
    }

    // --- Test seams --------------------------------------------------------

    /** Routes the clock (when given) and the sender somewhere inspectable. */
    public static void useForTests(@org.jetbrains.annotations.Nullable java.util.function.LongSupplier testClock,
                                   @org.jetbrains.annotations.Nullable java.util.function.BiConsumer<ServerPlayer, NotesCountPacket> send) {
        // A null clock keeps the current one; a null sender means the real network.
        if (testClock != null) clock = testClock;
        sender = send;
    }

    /** Back to the real clock and the real network, with the picture forgotten. */
    public static void useReal() {
        clock = System::currentTimeMillis;
        sender = null;
        // The tick counter is not reset.
        counts = Map.of();
        lastAt = 0;
        takenAt = 0;
        dirty = false;
    }
}
