package com.tortavik.bsp_server_utilities.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.ServerUtilsNetworkConfig;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * The network-wide bans, loaded from the shared storage and enforced on this
 * server: a banned account gets the ban screen instead of logging in, and
 * {@link WebBans#sendOff} kicks the ones that were already inside when the bans
 * were reloaded.
 *
 * <p>A copy of the bans is kept on disk, so they still hold while the database
 * cannot be reached.
 */
public final class WebBans {
    public static final String KIND = "bans_changed";
    public static final long RELOAD_MS = 60_000L;

    /**
     * UTC with English month names, matching the "UTC" written after it on the screen.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm", Locale.ENGLISH)
            .withZone(ZoneOffset.UTC);

    private static final Map<UUID, StorageBackend.Ban> ACTIVE = new ConcurrentHashMap<>();
    /** Bans put since the pending reload began its read, folded into that reload's result. */
    private static final Set<StorageBackend.Ban> RECENT = ConcurrentHashMap.newKeySet();

    private static LongSupplier clock = System::currentTimeMillis;
    private static Supplier<String> appeal = WebBans::configAppeal;
    private static long loadedAt;
    private static Function<MinecraftServer, Collection<ServerPlayer>> players = s -> s.m_6846_().m_11314_();

    /** The local copy of the shared bans, written after each reload and read
     *  back before the first query answers. */
    @Nullable
    private static Path cacheFile;
    private static boolean cacheRead;

    static {
        BSPServerUtilities.LOGGER.debug("Network bans ready");
    }

    private WebBans() {}

    private static String configAppeal() {
        try {
            // The config may not be loaded yet.
            return ServerUtilsNetworkConfig.WEB_BAN_APPEAL.get().trim();
        } catch (IllegalStateException e) {
            // An empty appeal leaves the appeal line off the screen.
            return "";
        }
    }

    /** Points the on-disk copy at a test's file (null lets the first tick name
     *  the file in the world's serverconfig directory). */
    public static void useCacheForTests(@Nullable Path file) {
        cacheFile = file;
        // A non-null file counts as already read, so tick won't redirect it to the world's path.
        cacheRead = file != null;
    }

    /** Loads the bans kept on disk so a login is screened while the database is
     *  unreachable. Only fills an empty set - a live reload that already answered
     *  is fresher. Returns how many were read. */
    public static int readCache() {
        Path f = cacheFile;
        if (f == null || !Files.isRegularFile(f)) {
            return 0;
        }
        try {
            JsonArray arr = JsonParser.parseString(Files.readString(f)).getAsJsonArray();
            List<StorageBackend.Ban> list = new ArrayList<>();
            for (JsonElement e : arr) {
                JsonObject o = e.getAsJsonObject();
                // Fields that writeCache does not store come back as "" and 0.
                list.add(new StorageBackend.Ban(o.get("id").getAsLong(), UUID.fromString(o.get("player").getAsString()),
                        o.get("name").getAsString(), o.get("reason").getAsString(), "",
                        o.get("by").getAsString(), o.get("at").getAsLong(), o.get("until").getAsLong(), 0L, "", 0L));
            }
            // A reload may already have answered before the first tick. The count is still
            // returned when nothing was put.
            if (ACTIVE.isEmpty()) {
                list.forEach(WebBans::put);
            }
            return list.size();
        } catch (Exception e) {
            BSPServerUtilities.LOGGER.warn("BSP-Server Utilities: the bans kept on disk could not be read ({}): {}", f, e.toString());
            return 0;
        }
    }

    private static void writeCache(List<StorageBackend.Ban> list) {
        Path f = cacheFile;
        if (f == null) {
            return;
        }
        JsonArray arr = new JsonArray();
        for (StorageBackend.Ban b : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", b.id());
            o.addProperty("player", b.player().toString());
            o.addProperty("name", b.name());
            o.addProperty("reason", b.reason());
            o.addProperty("by", b.by());
            o.addProperty("at", b.atMs());
            o.addProperty("until", b.untilMs());
            arr.add(o);
        }
        try {
            Files.createDirectories(f.getParent());
            // Written beside the real file and moved over it, so a crash mid-write leaves the
            // previous copy whole and readCache never sees half a file.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, arr.toString());
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            BSPServerUtilities.LOGGER.warn("BSP-Server Utilities: the bans could not be kept on disk ({}): {}", f, e.toString());
        }
    }

    /** Reloads the bans whenever a bans_changed notice arrives. */
    public static void registerNotices() {
        Storage.on(KIND, (server, n) -> reload(server));
    }

    /** Reloads the cache without sending anyone off. */
    public static void reload() {
        reload(null);
    }

    /** Reloads the cache off the main thread; with a non-null server, the banned
     *  players who are online are sent off once the bans are in. */
    public static void reload(@Nullable MinecraftServer server) {
        Storage s = Storage.active();
        if (s == null) {
            return;
        }
        s.submit(() -> {
            // Runs on the storage thread, so the database call doesn't hold up the game loop.
            RECENT.clear();
            List<StorageBackend.Ban> list = s.backend().loadActiveBans(clock.getAsLong());
            List<StorageBackend.Ban> all = new ArrayList<>(list);
            synchronized (WebBans.class) {
                all.addAll(RECENT);
                replace(all);
            }
            writeCache(all);
            if (server != null) {
                // Kicking touches players, so it is handed back to the server thread.
                server.execute(() -> sendOff(server));
            }
        });
    }

    /**
     * Kicks every online player who holds an active ban. Returns how many were
     * sent off.
     */
    public static int sendOff(MinecraftServer server) {
        int n = 0;
        // Copied because a kick can drop the player from the live list during the loop.
        for (ServerPlayer p : List.copyOf(players.apply(server))) {
            StorageBackend.Ban b = banOf(p.m_20148_());
            if (b != null) {
                ProxyKick.kick(p, screen(b));
                n++;
            }
        }
        return n;
    }

    /** Swaps the cache for a freshly loaded list. The longest entry per player
     *  is kept when the same account carries several. */
    public static void replace(List<StorageBackend.Ban> list) {
        Map<UUID, StorageBackend.Ban> next = new HashMap<>();
        for (StorageBackend.Ban b : list) {
            StorageBackend.Ban had = next.get(b.player());
            if (had == null || longer(b, had)) {
                next.put(b.player(), b);
            }
        }
        // Stale players are dropped before the new entries go in, so a player banned in both the
        // old and new list stays banned throughout. A concurrent banOf never sees an empty map
        // mid-swap.
        ACTIVE.keySet().retainAll(next.keySet());
        // Overwrites every kept player, so an entry added through put since the load was taken
        // gives way to the loaded one.
        ACTIVE.putAll(next);
        loadedAt = clock.getAsLong();
    }

    private static boolean longer(StorageBackend.Ban a, StorageBackend.Ban b) {
        // An untilMs of 0 is permanent and beats any timed ban, and a timed ban never beats a
        // permanent one. Between two permanent bans the first argument wins, so the later one
        // replaces the earlier.
        return a.untilMs() == 0 || (b.untilMs() != 0 && a.untilMs() > b.untilMs());
    }

    /** Adds one active ban without waiting for the next reload; the longer of
     *  two bans for the same player wins. */
    public static void put(StorageBackend.Ban b) {
        if (b.activeAt(clock.getAsLong())) {
            synchronized (WebBans.class) {
                RECENT.add(b);
                ACTIVE.merge(b.player(), b, (old, nu) -> longer(nu, old) ? nu : old);
            }
        }
    }

    /** Drops one ban from the cache right away. */
    public static void forget(UUID player, long banId) {
        // Only that ban id is dropped. A different ban the player holds in the cache stays.
        synchronized (WebBans.class) {
            RECENT.removeIf(b -> b.player().equals(player) && b.id() == banId);
            ACTIVE.computeIfPresent(player, (k, b) -> b.id() == banId ? null : b);
        }
    }

    /** Reads the on-disk copy on the first tick and reloads the bans every
     *  RELOAD_MS. */
    public static void tick(MinecraftServer server) {
        if (!cacheRead) {
            // Set first so a missing or broken copy is read once, not retried every tick.
            cacheRead = true;
            cacheFile = server.m_129843_(LevelResource.f_78182_).resolve("serverconfig")
                    .resolve("bsp_server_utilities_bans.json");
            int n = readCache();
            if (n > 0) {
                BSPServerUtilities.LOGGER.info("BSP-Server Utilities: {} network bans read from this server's copy until the database answers", n);
            }
        }
        // loadedAt starts at 0, so the first tick reloads at once.
        if (clock.getAsLong() - loadedAt >= RELOAD_MS) {
            // Set before the asynchronous reload so the following ticks don't submit it again
            // while it is pending. replace stamps it again once the load lands.
            loadedAt = clock.getAsLong();
            reload(server);
        }
    }

    /** The ban holding the player right now; null if not. Lapsed entries are
     *  dropped when they are asked about - the expiry needs no sweep. */
    @Nullable
    public static StorageBackend.Ban banOf(UUID player) {
        StorageBackend.Ban b = ACTIVE.get(player);
        if (b != null && !b.activeAt(clock.getAsLong())) {
            // The two-argument remove leaves in place a different ban put since the read.
            ACTIVE.remove(player, b);
            return null;
        }
        return b;
    }

    /** The reason this account cannot log in on this server, as a ban screen;
     *  null if it may. */
    @Nullable
    public static Component refusal(UUID player) {
        StorageBackend.Ban b = banOf(player);
        return b == null ? null : screen(b);
    }

    /** The ban screen: the reason, when it ends, and the configured appeal text. */
    public static Component screen(StorageBackend.Ban b) {
        MutableComponent c = Component.m_264568_("message.bsp_server_utilities.ban.title",
                        "You are banned from the Build Secure Protect network.")
                .m_130940_(ChatFormatting.RED);
        if (!b.reason().isBlank()) {
            c.m_130946_("\n\n").m_7220_(Component.m_237113_(b.reason()).m_130940_(ChatFormatting.WHITE));
        }
        c.m_130946_("\n\n");
        if (b.untilMs() == 0) {
            c.m_7220_(Component.m_264568_("message.bsp_server_utilities.ban.permanent", "This ban is permanent.").m_130940_(ChatFormatting.GRAY));
        } else {
            c.m_7220_(Component.m_264642_("message.bsp_server_utilities.ban.ends",
                    "Ends %s UTC (in %s)", WHEN.format(Instant.ofEpochMilli(b.untilMs())),
                    left(b.untilMs() - clock.getAsLong())).m_130940_(ChatFormatting.GRAY));
        }
        String a = appeal.get();
        if (!a.isEmpty()) {
            // Appeal text is capped at 200 characters.
            c.m_130946_("\n\n").m_7220_(Component.m_237113_(a.length() > 200 ? a.substring(0, 200) : a)
                    .m_130940_(ChatFormatting.AQUA));
        }
        return c;
    }

    /** How long is left, rounded up to the unit the screen can say. */
    public static String left(long ms) {
        // Rounds up to whole minutes, at least 1, so zero or negative time shows "1 minute".
        // 90_001 ms gives 150_000 / 60_000 = 2 minutes. 1620 minutes gives 27 h, shown as "1 day 3
        // hours", and minutes are dropped once days show.
        long m = Math.max(1, (ms + 59_999) / 60_000);
        long h = m / 60;
        long d = h / 24;
        if (d > 0) {
            return d + (d == 1 ? " day" : " days") + (h % 24 > 0 ? " " + (h % 24) + (h % 24 == 1 ? " hour" : " hours") : "");
        }
        if (h > 0) {
            return h + (h == 1 ? " hour" : " hours") + (m % 60 > 0 ? " " + (m % 60) + (m % 60 == 1 ? " minute" : " minutes") : "");
        }
        return m + (m == 1 ? " minute" : " minutes");
    }

    /** Swaps the clock/appeal for a test; null returns both to the real thing. */
    public static void useForTests(@Nullable LongSupplier testClock, @Nullable Supplier<String> testAppeal) {
        clock = testClock != null ? testClock : System::currentTimeMillis;
        appeal = testAppeal != null ? testAppeal : WebBans::configAppeal;
    }

    /** Swaps the players sendOff checks for a test. */
    public static void usePlayersForTests(Function<MinecraftServer, Collection<ServerPlayer>> testPlayers) {
        players = testPlayers;
    }

    public static void clearForTests() {
        ACTIVE.clear();
        // The clock and appeal are reset by useForTests, not here.
        players = s -> s.m_6846_().m_11314_();
    }
}
