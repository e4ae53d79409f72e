package com.tortavik.bsp_server_utilities.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.steals.StealRecorder;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The steal board for the panel. Two faces of one feature: the board a
 * request asks for, read out of BSP-Core right now, and the node's own
 * steals pushed out as they start and as they end. The start is signed and
 * sent here; the end record's line is published as filed, and
 * {@link #signedEnd} gives its signed form.
 */
public final class WebTotems {
    /**
     * Serves both as the publish kind and as every record's "type".
     */
    public static final String KIND_STEAL = "steal";

    /** Record format version. */
    public static final int VERSION = 1;

    /** The longest board and steal list we will type out. */
    public static final int MAX_BOARD = 1000;

    public static final int MAX_STEALING = 200;

    static final String NO_SCORES = "This server cannot read BSP-Core's board (BSP-Core is not installed here).";

    private static @Nullable Consumer<String> sentForTests;

    private WebTotems() {
    }

    /** Advertise the capability: true if BSP-Core's scores are readable here. */
    public static void addTo(JsonObject snapshot) {
        // True only when BSP-Core's scores can be read on this node.
        snapshot.addProperty("totems", BspCore.scores() != null);
    }

    /**
     * The board, answered the way the web panel phrases it.
     *
     * <p>Empty is two different things, and only this server can tell them
     * apart, so only this server says: at boot the board is empty until the
     * first poll lands, and a web click in that window must not read as "this
     * server has no totems". Ready = there was at least one line, or the board
     * has had two refresh intervals to prove itself.</p>
     */
    public static WebActions.Answer board(MinecraftServer server, String id) {
        BspCore.Scores scores = BspCore.scores();
        if (scores == null)
            return new WebActions.Answer(id, false, NO_SCORES);
        try {
            // The time is taken before the board is read.
            long at = System.currentTimeMillis();
            // skip null entries and entries without a player or thief
            List<BspCore.BoardLine> shown = scores.board(server).stream()
                .filter(line -> line != null && line.player() != null).toList();
            List<BspCore.StealNow> stealing = scores.stealing(server).stream()
                .filter(steal -> steal != null && steal.thief() != null).toList();
            JsonObject data = new JsonObject();
            data.addProperty("v", VERSION);
            data.addProperty("server", Storage.currentServerId());
            data.addProperty("at", at);
            // "lines" and the message report full counts. The arrays are cut at MAX_BOARD and
            // MAX_STEALING.
            data.addProperty("lines", shown.size());
            data.addProperty("ready", ready(server, shown.isEmpty()));
            JsonArray board = new JsonArray();
            for (BspCore.BoardLine line : shown.subList(0, Math.min(MAX_BOARD, shown.size()))) {
                JsonObject one = new JsonObject();
                one.addProperty("id", line.player().toString());
                one.addProperty("name", line.name());
                one.addProperty("rank", line.rank());
                one.addProperty("points", line.points());
                one.addProperty("totems", line.totems());
                one.addProperty("tier", line.bestTier());
                board.add(one);
            }
            data.add("board", board);
            JsonArray live = new JsonArray();
            for (BspCore.StealNow steal : stealing.subList(0, Math.min(MAX_STEALING, stealing.size()))) {
                JsonObject one = new JsonObject();
                // Local steals report this node's own server id.
                one.addProperty("server", steal.local() ? Storage.currentServerId() : steal.serverId());
                one.addProperty("dim", steal.dimension());
                one.addProperty("x", steal.x());
                one.addProperty("y", steal.y());
                one.addProperty("z", steal.z());
                one.addProperty("thief", steal.thief().toString());
                one.addProperty("thiefName", steal.thiefName());
                one.addProperty("owner", steal.owner() == null ? "" : steal.owner().toString());
                one.addProperty("ownerName", StealRecorder.nameOf(server, steal.owner()));
                // clamped to 0..1 and rounded to three places
                one.addProperty("left", Math.round(Math.max(0f, Math.min(1f, steal.fractionLeft())) * 1000) / 1000.0);
                live.add(one);
            }
            data.add("stealing", live);
            return new WebActions.Answer(id, true,
                shown.size() + " on the board, " + stealing.size() + " stealing now", data, null);
        } catch (RuntimeException e) {
            // the page says what this server could not do; the cause goes to the log
            BSPServerUtilities.LOGGER.warn(
                "BSP-Server Utilities: the staff panel's board answer failed: {}", e.toString());
            return new WebActions.Answer(id, false, "The board could not be read on "
                + Storage.currentServerId() + " (BSP-Core answered with an error; its log says why).");
        }
    }

    /** Empty only counts as a fact once the board has had two chances to fill. */
    static boolean ready(MinecraftServer server, boolean empty) {
        if (!empty) return true;
        // The refresh is at least 5 seconds and defaults to 30. Readiness needs m_129921_ to reach
        // 2 × refresh × 20; with the default that is 1200.
        int refresh = Math.max(5, BspCore.setting("SCORE_REFRESH_SECONDS", Integer.class).orElse(30));
        return server.m_129921_() >= 2 * refresh * 20;
    }

    /** A steal began here: send a signed start event under a random uid. */
    public static void announceStart(MinecraftServer server, GlobalPos where, @Nullable UUID owner,
        UUID thief, String thiefName, int expectedSeconds, long startedMs) {
        // Every call gets a fresh random uid.
        JsonObject start = head("start", UUID.randomUUID().toString(), startedMs);
        place(start, where.m_122640_().m_135782_().toString(), where.m_122646_().m_123341_(),
            where.m_122646_().m_123342_(), where.m_122646_().m_123343_());
        start.addProperty("thief", thief.toString());
        // Names are clipped to 32 characters; a negative expected time is sent as 0.
        start.addProperty("thiefName", StealRecorder.clip(thiefName, 32));
        start.addProperty("owner", owner == null ? "" : owner.toString());
        start.addProperty("ownerName", StealRecorder.clip(StealRecorder.nameOf(server, owner), 32));
        start.addProperty("seconds", Math.max(0, expectedSeconds));
        // what is being stolen
        BspCore.TotemInfo info = BspCore.totemInfo(server, where);
        start.addProperty("source", info.source());
        start.addProperty("tier", info.tier());
        // Nothing is sent without the web agent, a key and active storage.
        send(start);
    }

    /** The steal ended and was filed: publish its stored line. */
    public static void announceEnd(StorageBackend.Steal steal) {
        // The stored line is published as filed, not re-signed here. The test sink sees it, and it
        // is still published.
        if (steal.line().isEmpty() || !WebAgent.enabled()) return;
        Storage storage = Storage.active();
        if (storage == null) return;
        if (sentForTests != null) sentForTests.accept(steal.line());
        storage.publishWeb(KIND_STEAL, steal.line(), false);
    }

    /**
     * The signed form of a filed steal, signed with the current key.
     * {@code ""} when this node has no key.
     */
    public static String signedEnd(StorageBackend.Steal steal) {
        byte[] key = WebActions.currentKey();
        // With no key, the result is "" rather than unsigned text.
        if (key == null) return "";
        JsonObject end = head("end", steal.uid(), steal.endedMs());
        // Replaces the head's current server id with the server the steal was filed on.
        end.addProperty("server", steal.server());
        place(end, steal.dimension(), steal.x(), steal.y(), steal.z());
        end.addProperty("thief", steal.thief().toString());
        end.addProperty("thiefName", steal.thiefName());
        end.addProperty("owner", steal.owner() == null ? "" : steal.owner().toString());
        end.addProperty("ownerName", steal.ownerName());
        end.addProperty("seconds", steal.expectedSeconds());
        end.addProperty("source", steal.source());
        end.addProperty("tier", steal.tier());
        end.addProperty("points", steal.points());
        end.addProperty("started", steal.startedMs());
        end.addProperty("ended", steal.endedMs());
        end.addProperty("success", steal.success());
        end.addProperty("reason", steal.reason());
        end.addProperty("ticks", steal.ticks());
        // Signed with whichever key is current now, not the key in use when the steal was filed.
        return WebActions.signText(key, end.toString());
    }

    private static JsonObject head(String event, String uid, long atMs) {
        JsonObject json = new JsonObject();
        json.addProperty("type", KIND_STEAL);
        json.addProperty("v", VERSION);
        json.addProperty("event", event);
        json.addProperty("uid", uid);
        json.addProperty("at", atMs);
        json.addProperty("server", Storage.currentServerId());
        return json;
    }

    private static void place(JsonObject json, String dim, int x, int y, int z) {
        json.addProperty("dim", dim);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
    }

    private static void send(JsonObject json) {
        if (!WebAgent.enabled()) return;
        byte[] key = WebActions.currentKey();
        Storage storage = Storage.active();
        if (key == null || storage == null) return;
        // The test sink receives the signed line, and publishing still follows.
        String line = WebActions.signText(key, json.toString());
        if (sentForTests != null) sentForTests.accept(line);
        storage.publishWeb(KIND_STEAL, line, false);
    }

    /** Capture tap for tests. */
    public static void sentForTests(@Nullable Consumer<String> sink) {
        sentForTests = sink;
    }
}
