package com.tortavik.bsp_server_utilities.check;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.setup.Switches;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerNegotiationEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.ConnectionData;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * The server piece of the client check: players' clients are checked while they connect here, and
 * the {@linkplain Verdict verdicts} are remembered in a RAM-only {@link #REPORTS map}. The rules
 * and the {@linkplain TrustedSetup trusted setup} (global or Server-only) are shared through the
 * DataStore, and the trusted setup can also be written to and read from a file next to the server.
 */
public final class ClientCheckService {
    /** DataStore: the (global) client rules are being changed. */
    public static final String KIND_RULES = "check_rules";
    /** DataStore: the trusted setup is being changed. */
    public static final String KIND_SETUP = "check_setup";
    /** DataStore: a verdict for a player is being shared with all servers. */
    public static final String KIND_REPORT = "check_report";
    /** DataStore: the player has not been checked here any more (logout). */
    public static final String KIND_GONE = "check_gone";
    /** DataStore: who is checked here and answered. */
    public static final String KIND_PRESENT = "check_present";
    /** DataStore: someone was refused or removed by the check. */
    public static final String KIND_REFUSED = "check_refused";
    /** DataStore: the admin console removed someone - that server must kick them. */
    public static final String KIND_KICK = "check_kick";

    /** Seconds until a connection that stays silent is disconnected. */
    public static final int ANSWER_SECONDS = 20;
    /** The most refusals listed for today. */
    public static final int MAX_REFUSALS = 20;
    /** The longest staff-typed kick reason that is kept. */
    public static final int MAX_REASON = 160;
    /** Only run the check this often, no matter how eagerly the client sends. */
    static final long REPORT_GAP_MS = 1000L;
    /** Republish presence this often. */
    static final int HEARTBEAT_TICKS = 600;
    /** A server not heard from again in this time is no longer online; its players are not listed. */
    static final long STALE_MS = 90_000L;
    /** The Activity Log author used for everything this system does. */
    static final String CHECKER = "Client check";

    /** A connection that is waiting in negotiation; the profile is the claimed identity. */
    private record Pending(GameProfile profile, CompletableFuture<Void> done) {}

    /**
     * A remembered result: the verdict, together with the raw report it came from - what the admin
     * GUI needs, and what is shared with the other servers.
     */
    public record Held(UUID id, String name, ClientReport report, List<String> forgeMods, long atMs, Verdict verdict) {
        Held with(final Verdict v) {
            return new Held(id, name, report, forgeMods, atMs, v);
        }
    }

    /** A player together with the backend that currently checks them. */
    public record Row(String server, Held held) {}

    /** A logged refusal or removal by the check. */
    public record Refusal(long atMs, String server, String name, String reason) {}

    private record Remote(String server, Held held) {}

    /** What reading the trusted-setup file brought. */
    public enum FileResult { LOADED, OLDER, NONE, BAD }

    // --- this server's own memory ---------------------------------------------------------------
    private static final Map<Connection, Pending> PENDING =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<UUID, Held> REPORTS = new ConcurrentHashMap<>();

    // --- what the other servers check, learned from the DataStore -------------------------------
    private static final Map<UUID, Remote> REMOTE = new HashMap<>();
    /** Last time each server was heard from. */
    private static final Map<String, Long> SERVER_SEEN = new HashMap<>();
    private static final Deque<Refusal> REFUSALS = new ArrayDeque<>();
    /** Brightness notice already shown this login, so it is sent only once. */
    private static final Set<UUID> TOLD = ConcurrentHashMap.newKeySet();
    /** Listeners (the admin screen): every change fires them. */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Everything around the map can be replaced in the unit tests
     * ({@link #useForTests(LongSupplier, Supplier, BiConsumer, Path)}): the clock, the player
     * lookup, the kick and the file directory.
     */
    private static LongSupplier clock = System::currentTimeMillis;
    private static @Nullable Supplier<Collection<ServerPlayer>> playersOverride;
    private static BiConsumer<ServerPlayer, Component> kicker =
            (p, why) -> p.f_8906_.m_9942_(why);
    private static @Nullable Path dirOverride;
    private static long ticks;

    private ClientCheckService() {
    }

    /** Tell me when the lists change - how the admin GUI stays live. */
    public static void onChange(final Runnable r) {
        LISTENERS.add(r);
    }

    private static void changed() {
        LISTENERS.forEach(Runnable::run);
    }

    // --- the setup in force ---------------------------------------------------------------------

    /** Do the Server-only values apply, or the global ones? */
    public static boolean useOwn(final MinecraftServer server) {
        return CheckData.get(server).useOwn();
    }

    /** The rules in force here. */
    public static CheckRules rules(final MinecraftServer server) {
        final CheckData d = CheckData.get(server);
        return d.useOwn() ? d.ownRules() : d.networkRules();
    }

    /** The trusted setup in force here, recorded or imported. */
    public static @Nullable TrustedSetup setup(final MinecraftServer server) {
        final CheckData d = CheckData.get(server);
        return d.useOwn() ? d.ownSetup() : d.networkSetup();
    }

    /**
     * Change the rules (global ones also go to the DataStore for all servers) and re-inspect the
     * players checked here. The revision is bumped, so equal stamps do not tie.
     */
    public static CheckRules setRules(final MinecraftServer server, final CheckRules r) {
        SetupService.touched(server, Feature.CHECK);
        final CheckData d = CheckData.get(server);
        final CheckRules next = r.withRevision(Math.max(clock.getAsLong(),
                rules(server).revision() + 1L)).sanitised();
        if (d.useOwn()) {
            d.setOwnRules(next);
        } else {
            d.setNetworkRules(next);
            final Storage st = Storage.active();
            if (st != null) {
                st.submit(() -> st.backend().saveCheckRules(next));
                st.publish(KIND_RULES, next.encode());
            }
        }
        rejudge(server);
        return next;
    }

    /** A newer (global) rule set arrived from the DataStore; an older one loses. */
    public static void applyRules(final MinecraftServer server, final CheckRules shared) {
        final CheckData d = CheckData.get(server);
        if (shared.revision() > d.networkRules().revision()) {
            d.setNetworkRules(shared);
            if (!d.useOwn()) {
                rejudge(server);
            }
        }
    }

    /** Change the trusted setup (global or Server-only), like {@link #setRules}. */
    public static TrustedSetup setSetup(final MinecraftServer server, final TrustedSetup t) {
        SetupService.touched(server, Feature.CHECK);
        final CheckData d = CheckData.get(server);
        final TrustedSetup old = setup(server);
        final TrustedSetup next = t.withRevision(Math.max(clock.getAsLong(),
                old == null ? 0L : old.revision() + 1L));
        if (d.useOwn()) {
            d.setOwnSetup(next);
        } else {
            d.setNetworkSetup(next);
            final Storage st = Storage.active();
            if (st != null) {
                st.submit(() -> st.backend().saveTrustedSetup(next));
                st.publish(KIND_SETUP, next.toJson());
            }
        }
        rejudge(server);
        return next;
    }

    /** A newer (global) trusted setup arrived from the DataStore; an older one loses. */
    public static void applySetup(final MinecraftServer server, final TrustedSetup shared) {
        final CheckData d = CheckData.get(server);
        final TrustedSetup mine = d.networkSetup();
        if (mine == null || shared.revision() > mine.revision()) {
            d.setNetworkSetup(shared);
            if (!d.useOwn()) {
                rejudge(server);
            }
        }
    }

    /**
     * Switch between the global and the Server-only values. Switching to Server-only first copies
     * the global rules and setup in, so the admin does not start from an empty set.
     */
    public static void setUseOwn(final MinecraftServer server, final boolean own) {
        SetupService.touched(server, Feature.CHECK);
        final CheckData d = CheckData.get(server);
        if (d.useOwn() == own) {
            return;
        }
        if (own) {
            d.setOwnRules(d.networkRules());
            d.setOwnSetup(d.networkSetup());
        }
        d.setUseOwn(own);
        rejudge(server);
    }

    /**
     * "Trust this setup": take the admin's own reported client as the new baseline and write it to
     * the file.
     */
    public static boolean trust(final MinecraftServer server, final ServerPlayer admin) {
        final Held h = REPORTS.get(admin.m_20148_());
        if (h == null) {
            return false;
        }
        setSetup(server, TrustedSetup.of(h.report(),
                admin.m_36316_().getName(), clock.getAsLong()));
        exportFile(server);
        return true;
    }

    /** Add an entry to the block list by hand. */
    public static void block(final MinecraftServer server, final CheckRules.Entry e) {
        final CheckRules r = rules(server);
        final List<CheckRules.Entry> b = new ArrayList<>(r.block());
        b.add(e);
        setRules(server, r.withBlock(b));
    }

    // --- the setup file -------------------------------------------------------------------------

    /** {@code trusted_setup.json} in the mod's config directory. */
    public static Path file() {
        final Path dir = dirOverride != null ? dirOverride
                : FMLPaths.CONFIGDIR.get().resolve("bsp_server_utilities");
        return dir.resolve("trusted_setup.json");
    }

    /** Write the trusted setup in force to the file; {@code null} when there is none or it failed. */
    public static @Nullable Path exportFile(final MinecraftServer server) {
        final TrustedSetup t = setup(server);
        if (t == null) {
            return null;
        }
        final Path f = file();
        try {
            Files.createDirectories(f.getParent());
            Files.writeString(f, t.toFileJson(), StandardCharsets.UTF_8);
            return f;
        } catch (final Exception e) {
            BSPServerUtilities.LOGGER.warn("Client check: could not write {}", f, e);
            return null;
        }
    }

    /**
     * Read the file and adopt it - only when it was taken later than what is in use.
     */
    public static FileResult readFile(final MinecraftServer server) {
        final Path f = file();
        if (!Files.isRegularFile(f)) {
            return FileResult.NONE;
        }
        TrustedSetup t;
        try {
            t = TrustedSetup.fromJson(Files.readString(f, StandardCharsets.UTF_8));
        } catch (final Exception e) {
            t = null;
        }
        if (t == null) {
            BSPServerUtilities.LOGGER.warn("Client check: {} is not a trusted setup", f);
            return FileResult.BAD;
        }
        final TrustedSetup now = setup(server);
        if (now != null && t.takenAtMs() <= now.takenAtMs()) {
            BSPServerUtilities.LOGGER.info(
                    "Client check: {} (taken {}) is not newer than the trusted setup in use; ignored",
                    f, Instant.ofEpochMilli(t.takenAtMs()));
            return FileResult.OLDER;
        }
        setSetup(server, t);
        BSPServerUtilities.LOGGER.info(
                "Client check: trusted setup read from {} (taken {} by {})", f,
                Instant.ofEpochMilli(t.takenAtMs()), t.takenBy());
        return FileResult.LOADED;
    }

    // --- the gate -------------------------------------------------------------------------------

    /**
     * The event for a connection that is in negotiation. Local connections, connections without a
     * profile and every connection while the feature is off pass untouched; everything else has to
     * answer before the login goes on.
     */
    static void onNegotiation(final PlayerNegotiationEvent e) {
        final Connection connection = e.getConnection();
        if (connection.m_129531_() || e.getProfile() == null || Switches.off(Feature.CHECK)) {
            return;
        }
        final CompletableFuture<Void> done = new CompletableFuture<>();
        PENDING.put(connection, new Pending(e.getProfile(), done));
        // stall the login until the answer is there; without an answer the timeout disconnects
        // the connection and releases the login.
        e.enqueueWork(done);
        CompletableFuture.delayedExecutor(ANSWER_SECONDS, TimeUnit.SECONDS).execute(() -> {
            if (PENDING.remove(connection) != null) {
                connection.m_129507_(Component.m_237115_("message.bsp_server_utilities.check.no_answer"));
                done.complete(null);
            }
        });
    }

    /**
     * The modded client's answer: run it through the access check on the server thread and either
     * let the login continue or deliver the refusal as the disconnect message.
     */
    public static void onAnswer(final Connection connection, final ClientReport report) {
        final Pending p = PENDING.remove(connection);
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (p == null || server == null) {
            return;
        }
        final ConnectionData data = NetworkHooks.getConnectionData(connection);
        final List<String> forgeMods = data == null ? List.of() : List.copyOf(data.getModList());
        server.execute(() -> {
            try {
                final Component refusal = accept(server, p.profile(), report, forgeMods);
                if (refusal != null) {
                    connection.m_129507_(refusal);
                }
            } catch (final RuntimeException ex) {
                BSPServerUtilities.LOGGER.error("Client check failed for {}", p.profile().getName(), ex);
            } finally {
                p.done().complete(null);
            }
        });
    }

    /**
     * Apply the check to a reported client: refuse it with a message, or remember the verdict.
     */
    public static @Nullable Component accept(final MinecraftServer server, final GameProfile profile,
                                              final ClientReport report, final List<String> forgeMods) {
        final Verdict v = Verdict.judge(report, forgeMods, rules(server), setup(server), profile.getName());
        if (v.refused()) {
            REPORTS.remove(profile.getId());
            refused(server, profile.getName(), v.refuse(), "refused");
            return refusal(rules(server).message(), v.refuse());
        }
        REPORTS.put(profile.getId(),
                new Held(profile.getId(), profile.getName(), report, List.copyOf(forgeMods), clock.getAsLong(), v));
        return null;
    }

    // --- later reports --------------------------------------------------------------------------

    /** A checked player has logged in: show the brightness notice if due and republish. */
    public static void onLoggedIn(final ServerPlayer player) {
        final Held h = REPORTS.get(player.m_20148_());
        if (h != null) {
            tellBright(player, h.verdict());
            publish(h);
            changed();
        }
    }

    /**
     * A fresh report from a connected client: verdict, notice, DataStore. A client that raises a
     * new refusable item is kicked right away, with the same message as a refused join.
     */
    public static void onReport(final ServerPlayer player, final ClientReport report) {
        if (Switches.off(Feature.CHECK)) {
            return;
        }
        final Held old = REPORTS.get(player.m_20148_());
        final long now = clock.getAsLong();
        if (old != null && now - old.atMs() < REPORT_GAP_MS) {
            return;
        }
        final MinecraftServer server = player.f_8924_;
        final String name = player.m_36316_().getName();
        final List<String> forge = old != null ? old.forgeMods() : List.<String>of();
        final Verdict v = Verdict.judge(report, forge, rules(server), setup(server), name);
        final List<Verdict.Item> fresh = new ArrayList<>(v.refuse());
        if (old != null) {
            fresh.removeAll(old.verdict().refuse());
        }
        final Held h = new Held(player.m_20148_(), name, report, forge, now, v);
        REPORTS.put(player.m_20148_(), h);
        if (!v.exempt() && !fresh.isEmpty()) {
            refused(server, name, fresh, "removed");
            kicker.accept(player, refusal(rules(server).message(), fresh));
            return;
        }
        tellBright(player, v);
        publish(h);
        changed();
    }

    /** The one-time gold notice for a player whose verdict shows raised brightness. */
    private static void tellBright(final ServerPlayer player, final Verdict v) {
        if (v.brightness() && TOLD.add(player.m_20148_())) {
            player.m_213846_(Component.m_237115_("message.bsp_server_utilities.check.bright")
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    /**
     * Inspect every remembered client again according to the current rules (after a rule or setup
     * change) and republish the verdicts of players connected here.
     */
    public static void rejudge(final MinecraftServer server) {
        final CheckRules r = rules(server);
        final TrustedSetup t = setup(server);
        for (final Held h : List.copyOf(REPORTS.values())) {
            final Held next = h.with(Verdict.judge(h.report(), h.forgeMods(), r, t, h.name()));
            REPORTS.put(h.id(), next);
            if (localPlayer(server, h.id()) != null) {
                publish(next);
            }
        }
        changed();
    }

    // --- the kick message -----------------------------------------------------------------------

    /**
     * The kick message: the configured text, with the affected items listed that the player can go
     * change. {@code <list>} in the message marks where the list goes; otherwise it follows the text.
     */
    public static Component refusal(final String message, final List<Verdict.Item> items) {
        final MutableComponent list = Component.m_237119_();
        for (final Verdict.Item i : items) {
            list.m_7220_(Component.m_237113_("\n"));
            list.m_7220_(Component.m_237113_(i.name().isEmpty() ? "?" : i.name())
                    .m_130940_(ChatFormatting.GOLD));
            list.m_7220_(Component.m_237113_(" (").m_130940_(ChatFormatting.GRAY));
            list.m_7220_(Component.m_237115_(kindKey(i)).m_130940_(ChatFormatting.GRAY));
            list.m_7220_(Component.m_237113_(")").m_130940_(ChatFormatting.GRAY));
        }
        list.m_7220_(Component.m_237113_("\n"));
        final int at = message.indexOf("<list>");
        final String before = at < 0 ? message : message.substring(0, at);
        String after = at < 0 ? "" : message.substring(at + "<list>".length());
        if (after.startsWith(".")) {
            after = after.substring(1);
        }
        return Component.m_237119_()
                .m_7220_(Component.m_237113_(before.strip()).m_130940_(ChatFormatting.RED))
                .m_7220_(list)
                .m_7220_(Component.m_237113_(after.strip()).m_130940_(ChatFormatting.WHITE));
    }

    private static String kindKey(final Verdict.Item i) {
        if (i.what() == Verdict.What.MOD) {
            return "message.bsp_server_utilities.check.kind.mod";
        }
        if (i.what() == Verdict.What.PACK) {
            return "message.bsp_server_utilities.check.kind.pack";
        }
        if (i.what() == Verdict.What.SHADER) {
            return "message.bsp_server_utilities.check.kind.shader";
        }
        return i.name().isEmpty() ? "message.bsp_server_utilities.check.kind.stone_unknown"
                : "message.bsp_server_utilities.check.kind.stone";
    }

    /** The reason string for a refusal: what made the kick, in plain words. */
    public static String describe(final List<Verdict.Item> items) {
        final List<String> out = new ArrayList<>();
        for (final Verdict.Item i : items) {
            final String what = switch (i.what()) {
                case MOD -> "mod";
                case PACK -> "resource pack";
                case SHADER -> "shader pack";
                case STONE -> "see-through stone";
            };
            out.add((i.name().isEmpty() ? "resource packs" : i.name()) + " (" + what + ")");
        }
        return String.join(", ", out);
    }

    /** Logging a refusal: local feed, DataStore, Activity Log. */
    private static void refused(final MinecraftServer server, final String name,
                                 final List<Verdict.Item> items, final String verb) {
        final String reason = describe(items);
        final Refusal r = new Refusal(clock.getAsLong(),
                com.tortavik.bsp_server_utilities.storage.Storage.currentServerId(), name, reason);
        addRefusal(r);
        final Storage st = Storage.active();
        if (st != null) {
            st.publish(KIND_REFUSED, r.atMs() + "\n" + r.server() + "\n" + r.name() + "\n" + r.reason());
        }
        ActionLog.record(server, ActionLog.entryForServer(CHECKER, "check", verb + " " + name + ": " + reason));
        changed();
    }

    private static void addRefusal(final Refusal r) {
        synchronized (REFUSALS) {
            REFUSALS.addFirst(r);
            while (REFUSALS.size() > 200) {
                REFUSALS.removeLast();
            }
        }
    }

    /**
     * Refusals since local midnight, newest first, at most {@link #MAX_REFUSALS}.
     */
    public static List<Refusal> refusedToday() {
        final long now = clock.getAsLong();
        final ZoneId zone = ZoneId.systemDefault();
        final long midnight = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
                .atStartOfDay(zone).toInstant().toEpochMilli();
        synchronized (REFUSALS) {
            return REFUSALS.stream().filter(r -> r.atMs() >= midnight)
                    .sorted(java.util.Comparator.comparingLong(Refusal::atMs).reversed())
                    .limit(MAX_REFUSALS)
                    .toList();
        }
    }

    // --- kicking from the admin GUI -------------------------------------------------------------

    /** Strip formatting codes and control characters, cap the length: a staff-typed reason, no more. */
    public static String cleanReason(final @Nullable String s) {
        final String t = (s == null ? "" : s.replaceAll("\\u00a7.?", ""))
                .replaceAll("[\\u0000-\\u001f]", " ").strip();
        return t.length() <= MAX_REASON ? t : t.substring(0, MAX_REASON);
    }

    /** The kick a staff member typed: a notice with the reason below it. */
    private static Component staffKick(final String why) {
        return Component.m_237119_()
                .m_7220_(Component.m_237115_("message.bsp_server_utilities.check.removed_by_staff")
                        .m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_("\n" + why).m_130940_(ChatFormatting.WHITE));
    }

    /**
     * An admin kicked someone from the client-check GUI. Kicks the player right here if they are on
     * this server, otherwise asks through the DataStore so their own server does it. Logged in the
     * Activity Log.
     *
     * @return {@code false} only when the target is neither here nor in the DataStore cache
     */
    public static boolean kickByStaff(final MinecraftServer server, final @Nullable ServerPlayer admin,
                                      final UUID target, final String reason) {
        final String why = cleanReason(reason);
        final String by = admin == null ? "Console" : admin.m_36316_().getName();
        final ServerPlayer p = localPlayer(server, target);
        if (p != null) {
            logKick(server, admin, by, p.m_36316_().getName(), why);
            kicker.accept(p, staffKick(why));
            return true;
        }
        final Remote r = REMOTE.get(target);
        final Storage st = Storage.active();
        if (r == null || st == null) {
            return false;
        }
        // the player's own server kicks them when the message lands
        st.publish(KIND_KICK, target + "\n" + why);
        logKick(server, admin, by, r.held().name(), why);
        return true;
    }

    private static void logKick(final MinecraftServer server, final @Nullable ServerPlayer admin,
                                final String by, final String name, final String why) {
        final String text = "kicked " + name + (why.isEmpty() ? "" : ": " + why);
        final Optional<Staff.Role> role = admin == null ? Optional.empty()
                : ActionLog.tracked(admin);
        ActionLog.record(server, admin != null && role.isPresent()
                ? ActionLog.entryFor(admin, role.get(), "check", text)
                : ActionLog.entryForServer(by, "check", text));
    }

    // --- sharing (the DataStore) ----------------------------------------------------------------

    private static void publish(final Held h) {
        final Storage st = Storage.active();
        if (st != null) {
            st.publish(KIND_REPORT, String.join("\n", st.serverId(), h.id().toString(), h.name(),
                    Long.toString(h.atMs()), h.verdict().encode(), h.report().toText(),
                    String.join(",", h.forgeMods())));
        }
    }

    /** A verdict from another server arrived (our own echo is ignored). */
    static void applyReport(final String payload) {
        final String[] f = payload.split("\n", -1);
        if (f.length != 7 || f[0].equals(com.tortavik.bsp_server_utilities.storage.Storage.currentServerId())) {
            return;
        }
        try {
            final Verdict v = Verdict.decode(f[4]);
            final ClientReport r = ClientReport.fromText(f[5]);
            if (v == null || r == null) {
                return;
            }
            final UUID id = UUID.fromString(f[1]);
            final List<String> forge = f[6].isEmpty() ? List.<String>of() : List.of(f[6].split(","));
            REMOTE.put(id, new Remote(f[0], new Held(id, f[2], r, forge, Long.parseLong(f[3]), v)));
            SERVER_SEEN.put(f[0], clock.getAsLong());
            changed();
        } catch (final IllegalArgumentException ignore) {
            // a garbled entry is dropped, never crashes
        }
    }

    /** The player has left the other backend: it does not check them any more. */
    static void applyGone(final String payload) {
        final String[] f = payload.split("\n", -1);
        if (f.length != 2) {
            return;
        }
        try {
            final UUID id = UUID.fromString(f[1]);
            final Remote r = REMOTE.get(id);
            if (r != null && r.server().equals(f[0])) {
                REMOTE.remove(id);
                changed();
            }
        } catch (final IllegalArgumentException ignore) {
        }
    }

    /** Presence heartbeat: the listed players are still here, others of that server are not. */
    static void applyPresent(final String payload) {
        final String[] f = payload.split("\n", -1);
        if (f.length != 2 || f[0].equals(com.tortavik.bsp_server_utilities.storage.Storage.currentServerId())) {
            return;
        }
        final Set<String> there = f[1].isEmpty() ? Set.of() : Set.of(f[1].split(","));
        SERVER_SEEN.put(f[0], clock.getAsLong());
        if (REMOTE.entrySet().removeIf(e -> e.getValue().server().equals(f[0])
                && !there.contains(e.getKey().toString()))) {
            changed();
        }
    }

    /** A refusal on another server: added to the feed here. */
    static void applyRefused(final String payload) {
        final String[] f = payload.split("\n", 4);
        if (f.length != 4 || f[1].equals(com.tortavik.bsp_server_utilities.storage.Storage.currentServerId())) {
            return;
        }
        try {
            addRefusal(new Refusal(Long.parseLong(f[0]), f[1], f[2], f[3]));
            changed();
        } catch (final NumberFormatException ignore) {
        }
    }

    /** An admin elsewhere asked to kick a player; kick them if they are connected here. */
    static void applyKick(final MinecraftServer server, final String payload) {
        final String[] f = payload.split("\n", 2);
        if (f.length != 2) {
            return;
        }
        try {
            final ServerPlayer p = localPlayer(server, UUID.fromString(f[0]));
            if (p != null) {
                kicker.accept(p, staffKick(cleanReason(f[1])));
            }
        } catch (final IllegalArgumentException ignore) {
        }
    }

    // --- the admin GUI's client list ------------------------------------------------------------

    /**
     * Everyone with a check result (connected here, or on a server still heard from) for the admin
     * GUI: flagged players first, then the clean or exempt ones; by name within a group. Local
     * players come from the live connections.
     */
    public static List<Row> players(final MinecraftServer server) {
        final String here = com.tortavik.bsp_server_utilities.storage.Storage.currentServerId();
        final long now = clock.getAsLong();
        final List<Row> out = new ArrayList<>();
        final Set<UUID> seen = new HashSet<>();
        for (final ServerPlayer p : localPlayers(server)) {
            final Held h = REPORTS.get(p.m_20148_());
            if (h != null && seen.add(h.id())) {
                out.add(new Row(here, h));
            }
        }
        for (final Remote r : REMOTE.values()) {
            final Long at = SERVER_SEEN.get(r.server());
            if (at != null && now - at <= STALE_MS && seen.add(r.held().id())) {
                out.add(new Row(r.server(), r.held()));
            }
        }
        out.sort(java.util.Comparator
                .<Row>comparingInt(row -> row.held().verdict().flagCount() == 0
                        || row.held().verdict().exempt() ? 1 : 0)
                .thenComparing(row -> row.held().name().toLowerCase(Locale.ROOT)));
        return out;
    }

    /** The remembered check result for a player, wherever they are connected. */
    public static @Nullable Row find(final UUID player) {
        final Held h = REPORTS.get(player);
        if (h != null) {
            return new Row(com.tortavik.bsp_server_utilities.storage.Storage.currentServerId(), h);
        }
        final Remote r = REMOTE.get(player);
        return r == null ? null : new Row(r.server(), r.held());
    }

    /** Whether another server still heard from lists the player. */
    public static boolean listedElsewhere(final UUID player) {
        final Remote r = REMOTE.get(player);
        final Long at = r == null ? null : SERVER_SEEN.get(r.server());
        return at != null && clock.getAsLong() - at <= STALE_MS;
    }

    /** The remembered check result for a player known by name. */
    public static @Nullable Row findByName(final String name) {
        for (final Held h : REPORTS.values()) {
            if (h.name().equalsIgnoreCase(name)) {
                return new Row(com.tortavik.bsp_server_utilities.storage.Storage.currentServerId(), h);
            }
        }
        for (final Remote r : REMOTE.values()) {
            if (r.held().name().equalsIgnoreCase(name)) {
                return new Row(r.server(), r.held());
            }
        }
        return null;
    }

    /** The remembered report of a player checked on this server. */
    public static @Nullable Held report(final UUID player) {
        return REPORTS.get(player);
    }

    private static Collection<ServerPlayer> localPlayers(final MinecraftServer server) {
        return playersOverride != null ? playersOverride.get() : server.m_6846_().m_11314_();
    }

    private static @Nullable ServerPlayer localPlayer(final MinecraftServer server, final UUID id) {
        for (final ServerPlayer p : localPlayers(server)) {
            if (p.m_20148_().equals(id)) {
                return p;
            }
        }
        return null;
    }

    private static void publishPresent(final MinecraftServer server) {
        final Storage st = Storage.active();
        if (st != null) {
            final List<String> ids = new ArrayList<>();
            for (final ServerPlayer p : localPlayers(server)) {
                if (REPORTS.containsKey(p.m_20148_())) {
                    ids.add(p.m_20148_().toString());
                }
            }
            st.publish(KIND_PRESENT, st.serverId() + "\n" + String.join(",", ids));
        }
    }

    // --- lifecycle and events -------------------------------------------------------------------

    /** Register the Forge events. */
    public static void registerEvents() {
        MinecraftForge.EVENT_BUS.addListener(ClientCheckService::onNegotiation);
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                onLoggedIn(p);
            }
        });
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                onLogout(p);
            }
        });
    }

    /** A player logged out: their memory goes, and the other servers are told. */
    public static void onLogout(final ServerPlayer p) {
        ClientsAdmin.forget(p.m_20148_());
        TOLD.remove(p.m_20148_());
        if (REPORTS.remove(p.m_20148_()) != null) {
            final Storage st = Storage.active();
            if (st != null) {
                st.publish(KIND_GONE, st.serverId() + "\n" + p.m_20148_());
            }
            changed();
        }
    }

    /** Register the DataStore listeners. */
    public static void registerNotices() {
        Storage.on(KIND_RULES, (srv, n) -> {
            final CheckRules r = CheckRules.decode(n.payload());
            if (r != null) {
                applyRules(srv, r);
            }
        });
        Storage.on(KIND_SETUP, (srv, n) -> {
            final TrustedSetup t = TrustedSetup.fromJson(n.payload());
            if (t != null) {
                applySetup(srv, t);
            }
        });
        Storage.on(KIND_REPORT, (srv, n) -> applyReport(n.payload()));
        Storage.on(KIND_GONE, (srv, n) -> applyGone(n.payload()));
        Storage.on(KIND_PRESENT, (srv, n) -> applyPresent(n.payload()));
        Storage.on(KIND_REFUSED, (srv, n) -> applyRefused(n.payload()));
        Storage.on(KIND_KICK, (srv, n) -> applyKick(srv, n.payload()));
    }

    /**
     * Server start: reset the RAM state and load the DataStore values (or, standalone, only the
     * setup file). Missing DataStore rows are seeded from this server's values. Loading runs off the
     * server thread; the results are applied back on it.
     */
    public static void onServerStarted(final MinecraftServer server) {
        ticks = 0;
        REMOTE.clear();
        SERVER_SEEN.clear();
        final Storage s = Storage.active();
        if (s == null) {
            readFile(server);
            return;
        }
        s.submit(() -> {
            final CheckRules rules = s.backend().loadCheckRules();
            final TrustedSetup setup = s.backend().loadTrustedSetup();
            if (rules == null) {
                s.backend().saveCheckRules(CheckData.get(server).networkRules());
            }
            if (setup == null && CheckData.get(server).networkSetup() != null) {
                s.backend().saveTrustedSetup(CheckData.get(server).networkSetup());
            }
            server.execute(() -> {
                if (rules != null) {
                    applyRules(server, rules);
                }
                if (setup != null) {
                    applySetup(server, setup);
                }
                readFile(server);
            });
        });
    }

    /** The server tick: refresh presence every {@link #HEARTBEAT_TICKS} ticks. */
    public static void tick(final MinecraftServer server) {
        if (++ticks % HEARTBEAT_TICKS == 0) {
            publishPresent(server);
        }
    }

    /** Point the service at test doubles (JUnit only); a {@code null} kick keeps the current one. */
    public static void useForTests(final LongSupplier testClock,
                                   final @Nullable Supplier<Collection<ServerPlayer>> players,
                                   final @Nullable BiConsumer<ServerPlayer, Component> kick,
                                   final @Nullable Path dir) {
        clock = testClock;
        playersOverride = players;
        if (kick != null) {
            kicker = kick;
        }
        dirOverride = dir;
    }

    public static void useForTests(final LongSupplier testClock) {
        useForTests(testClock, null, null, null);
    }

    /** Back to the real world after the tests. */
    public static void useReal() {
        clock = System::currentTimeMillis;
        playersOverride = null;
        kicker = (p, why) -> p.f_8906_.m_9942_(why);
        dirOverride = null;
    }

    /** Forget one player's memory here. */
    public static void forget(final UUID player) {
        REPORTS.remove(player);
        REMOTE.remove(player);
        TOLD.remove(player);
    }

    /** Has the brightness notice been shown for the player this login? */
    public static boolean toldBright(final UUID player) {
        return TOLD.contains(player);
    }

    /** Tests only: empty the refusal feed. */
    public static void clearRefusalsForTests() {
        synchronized (REFUSALS) {
            REFUSALS.clear();
        }
    }
}
