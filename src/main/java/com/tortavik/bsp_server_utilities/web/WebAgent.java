package com.tortavik.bsp_server_utilities.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.ServerUtilsNetworkConfig;
import com.tortavik.bsp_server_utilities.storage.RedisLink;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Publishes a signed live snapshot for the web panel every few seconds,
 * and at once when a watcher appears.
 *
 * Inert without storage, without the signing key, or with the panel
 * switched off.
 */
public final class WebAgent {

    public static final String KIND_SNAPSHOT = "snapshot";

    /**
     * Nulls are written rather than dropped, and <, > and & stay literal. This exact output is the
     * text that gets signed and returned.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    // From the network config; replaceable in tests.
    private static BooleanSupplier enabled = WebAgent::configEnabled;
    private static IntSupplier seconds = WebAgent::configSeconds;

    private static Function<MinecraftServer, Collection<ServerPlayer>> players =
            s -> List.copyOf(s.m_6846_().m_11314_());

    private static LongSupplier clock = System::currentTimeMillis;
    private static long nextAt;
    private static int watchTicks;

    public static final int MAX_SECONDS = 10;

    public static boolean enabled() {
        return enabled.getAsBoolean();
    }

    /** Snapshot interval in seconds, clamped to 2..MAX_SECONDS. */
    public static int seconds() {
        // With a configured 1 the interval is 2, and with 30 it is 10.
        return Math.max(2, Math.min(MAX_SECONDS, seconds.getAsInt()));
    }

    /** Called every server tick: sends when due, or at once when a watcher appears. */
    public static void tick(MinecraftServer server) {
        Storage s = Storage.active();
        if (!enabled() || s == null) {
            // The deadline is cleared while inert, so a later re-enable starts a fresh interval
            // instead of firing on an old deadline.
            nextAt = 0L;
            return;
        }
        long now = clock.getAsLong();
        // The watcher is polled only once every 20 ticks, and the counter advances even while no
        // send is due. A new watcher is seen within 20 ticks of appearing.
        if (++watchTicks >= 20) {
            watchTicks = 0;
            if (WebMarket.watch()) {
                // The regular deadline restarts from this send, so a scheduled snapshot does not
                // follow right after the watcher one.
                nextAt = now + seconds() * 1000L; // a watcher appeared: send now
                send(server, s);
                return;
            }
        }
        // A zero deadline means the agent has just started or been reset. The first regular send
        // waits one full interval: at 5 seconds, it goes out 5000 ms after this tick.
        if (nextAt == 0L) {
            nextAt = now + seconds() * 1000L;
            return;
        }
        if (now < nextAt) return;
        nextAt = now + seconds() * 1000L;
        send(server, s);
    }

    /**
     * Whether this server can answer panel requests: only with a
     * publishing Redis link, unless a test overrides it.
     */
    public static boolean canAnswer() {
        Storage s = Storage.active();
        RedisLink r = s == null ? null : s.redis();
        // A test override wins even when there is no storage or Redis link. Only useReal() clears
        // it.
        return answersForTests != null
                ? answersForTests
                : r != null && r.publishing();
    }

    /** The shutdown farewell: a last snapshot without players, marked
     *  `stopping`. Fire and forget. */
    public static void farewell(MinecraftServer server) {
        Storage s = Storage.active();
        byte[] key = WebActions.currentKey();
        if (!enabled() || s == null || key == null) return;
        JsonObject snap = WebSnapshot.build(server, s.serverId(),
                java.util.List.of(), System.currentTimeMillis());
        snap.addProperty("every", seconds());
        snap.addProperty("answers", false);
        snap.addProperty("stopping", true);
        s.publishWeb(KIND_SNAPSHOT, WebActions.signText(key,
                GSON.toJson(snap)), true);
    }

    /** Build, sign, and publish one snapshot. Returns the JSON that was
     *  signed, or "" without a key. */
    public static String send(MinecraftServer server, Storage s) {
        byte[] key = WebActions.currentKey();
        // Without a key nothing is built or published, and lastSentMs and lastCount keep their
        // earlier values.
        if (key == null) return ""; // unsigned never leaves the host
        Collection<ServerPlayer> online = players.apply(server);
        long now = System.currentTimeMillis();
        JsonObject snap = WebSnapshot.build(server, s.serverId(), online, now);
        snap.addProperty("every", seconds());
        snap.addProperty("answers", canAnswer());
        String json = GSON.toJson(snap);
        s.publishWeb(KIND_SNAPSHOT, WebActions.signText(key, json), true);
        lastSentMs = now;
        lastCount = online.size();
        return json;
    }

    /** The last publish's time (ms) and player count. */
    public static long lastSentMs() {
        return lastSentMs;
    }

    public static int lastCount() {
        return lastCount;
    }

    /**
     * These are volatile so a read from another thread sees the latest publish.
     */
    private static volatile long lastSentMs;
    private static volatile int lastCount;

    public static void useForTests(@Nullable Boolean on, @Nullable Integer every,
                                   @Nullable Function<MinecraftServer, Collection<ServerPlayer>> who) {
        useForTests(on, every, who, null, null);
    }

    /** Overrides canAnswer() in tests when set. */
    @Nullable private static Boolean answersForTests;

    /**
     * Each null argument leaves that setting as it was. The deadline reset makes the next tick
     * start a fresh interval.
     */
    public static void useForTests(@Nullable Boolean on, @Nullable Integer every,
                                   @Nullable Function<MinecraftServer, Collection<ServerPlayer>> who,
                                   @Nullable LongSupplier time, @Nullable Boolean answers) {
        if (time != null) clock = time;
        if (answers != null) answersForTests = answers;
        if (on != null) enabled = () -> on;
        if (every != null) seconds = () -> every;
        if (who != null) players = who;
        nextAt = 0L;
    }

    /** Back to the configured gates and the real clock (test reset). */
    public static void useReal() {
        enabled = WebAgent::configEnabled;
        seconds = WebAgent::configSeconds;
        players = s -> List.copyOf(s.m_6846_().m_11314_());
        clock = System::currentTimeMillis;
        answersForTests = null;
        nextAt = 0L;
        lastSentMs = 0L;
        lastCount = 0;
    }

    /** Config values, with fallbacks (off / 5 seconds) while the config is not loaded. */
    private static boolean configEnabled() {
        // An IllegalStateException is read as "config not loaded" and gives the fallback.
        try {
            return ServerUtilsNetworkConfig.WEB_ENABLED.get();
        } catch (IllegalStateException notLoaded) {
            return false; // config not loaded yet
        }
    }

    private static int configSeconds() {
        try {
            return ServerUtilsNetworkConfig.WEB_SNAPSHOT_SECONDS.get();
        } catch (IllegalStateException notLoaded) {
            return 5; // config not loaded yet
        }
    }

    private WebAgent() {}
}
