package com.tortavik.bsp_server_utilities.rules;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.ServerUtilsConfig;
import com.tortavik.bsp_server_utilities.network.RulesAnswerPacket;
import com.tortavik.bsp_server_utilities.network.RulesOpenPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.setup.Switches;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.web.ProxyKick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * The rules, end to end: the popup that holds a player until they agree, the
 * agreement it records, and the staff tools to change the rules, ask everyone
 * again, or reset one player.
 *
 * <p>The popup is shown once the player's inventory has settled: after
 * BSP-InventorySync's restore event when that mod is loaded, otherwise a
 * configured number of ticks after login. It also waits for the player's
 * stored agreement to load from shared storage.
 *
 * <p>A player who declines is disconnected with the configured leave message.
 */
public final class RulesService {
    /** Storage notice: the rules were edited. */
    public static final String KIND_RULES = "rules";
    /** Storage notice: everyone is asked to agree again. */
    public static final String KIND_ASK = "rules_ask";
    /** Storage notice: one player's agreement was reset. */
    public static final String KIND_RESET = "rules_reset";

    /** How an answer from the popup was handled. */
    public enum Outcome {
        /** Accepted; the popup is gone. */
        AGREED,
        /** Nothing to agree to: not holding a popup, or already leaving. */
        NOT_HELD,
        /** The rules changed while the popup was up; the popup has been sent again. */
        CHANGED,
        /** Not every rule ticked. The popup has been re-sent; nothing was recorded. */
        NOT_ALL_TICKED,
        /** Declined. The configured message has been sent and the player disconnected. */
        LEFT
    }

    /** A player between login and the decision whether to show the popup. */
    private static final class Gate {
        /**
         * Held until decide removes the gate; check runs on this same object.
         */
        final ServerPlayer player;
        /** Ticks until inventory counts as settled without the restore event. */
        int ticksLeft;
        /** Ticks watched since inventory settled, waiting on the stored agreement. */
        int waited;
        /** Inventory has settled; only the agreement load may remain. */
        boolean settled;
        /** The stored agreement is loaded, or there was none to load. */
        boolean known;
        Gate(ServerPlayer player, int ticks) { this.player = player; this.ticksLeft = ticks; }
    }

    /** A held player, and the spot the screen is nailed to. */
    private static final class Hold {
        final ServerPlayer player;
        Vec3 anchor;
        ResourceKey<Level> dimension;
        Hold(ServerPlayer player) {
            this.player = player;
            // The anchor is taken when the hold starts; holdStill moves it only on a teleport or
            // dimension change.
            anchor = player.m_20182_();
            dimension = player.m_9236_().m_46472_();
        }
    }

    private static final Map<UUID, Gate> GATES = new HashMap<>();
    private static final Map<UUID, Hold> HELD = new HashMap<>();

    private static boolean restoreHooked;
    /** How a decline is carried out. Indirected so tests never kill a connection. */
    private static BiConsumer<ServerPlayer, Component> disconnector = ProxyKick::kick;

    private RulesService() {}

    /** The rules are enabled in config, and the operator has not switched them off. */
    public static boolean enabled() {
        return ServerUtilsConfig.getOr(ServerUtilsConfig.RULES_ENABLED, true)
                && !Switches.off(Feature.RULES);
    }

    /** Whether {@code player} is between joining and agreeing. */
    public static boolean busy(UUID player) {
        return GATES.containsKey(player) || HELD.containsKey(player);
    }

    /** Clear everything in flight. */
    public static void releaseAll() {
        GATES.clear();
        HELD.clear();
    }

    public static RuleSet rules(MinecraftServer server) { return RulesData.get(server).rules(); }

    @Nullable
    public static Agreement agreement(MinecraftServer server, UUID player) {
        return RulesData.get(server).agreement(player);
    }

    /** Current rules exist, the rules are enabled, and {@code player} has not agreed to this version. */
    public static boolean needsAgreement(MinecraftServer server, UUID player) {
        RuleSet rules = rules(server);
        // Disabled or empty rules hold nobody.
        if (!enabled() || rules.isEmpty()) return false;
        Agreement a = agreement(server, player);
        // An agreement counts only at the current version or above; a missing one always needs
        // agreeing.
        return a == null || a.version() < rules.version();
    }

    public static boolean isHeld(UUID player) { return HELD.containsKey(player); }

    /**
     * Replace the rules, persist them, and announce it to the network.
     *
     * <p>The version does not move, so nobody is asked to agree again;
     * that is {@link #askEveryoneAgain}.
     */
    public static RuleSet edit(MinecraftServer server, UnaryOperator<RuleSet> change) {
        SetupService.touched(server, Feature.RULES);
        RulesData data = RulesData.get(server);
        RuleSet old = data.rules();
        // The version is forced back to the old one after the change, so an edit never lapses
        // agreements. The revision is always new, so other servers see something to load.
        RuleSet next = change.apply(old).withVersion(old.version()).sanitised()
                .withRevision(nextRevision(old));
        data.setRules(next);
        writeThrough(next, KIND_RULES);
        afterRulesChanged(server, next);
        return next;
    }

    /**
     * Re-ask every player, without changing the rules.
     *
     * <p>This increments the version, so every earlier agreement lapses.
     */
    public static RuleSet askEveryoneAgain(MinecraftServer server) {
        RulesData data = RulesData.get(server);
        RuleSet old = data.rules();
        /* The version makes every agreement lapse; the revision tells the
         * network there is something new to load. */
        RuleSet next = old.withVersion(old.version() + 1).withRevision(nextRevision(old));
        data.setRules(next);
        writeThrough(next, KIND_ASK);
        BSPServerUtilities.LOGGER.info("Rules version {}: every player is asked to agree again",
                next.version());
        /* Players on this server are re-checked right away, without waiting for the notice. */
        recheckOnline(server);
        return next;
    }

    /**
     * Clear one agreement, so the player is asked again.
     */
    public static void reset(MinecraftServer server, UUID player) {
        // Cleared locally first; without shared storage that is the only record.
        RulesData.get(server).putAgreement(player, null);
        Storage storage = Storage.active();
        if (storage != null) {
            storage.submit(() -> storage.backend().saveAgreement(player, null));
            storage.publish(KIND_RESET, player.toString());
        }
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null) check(online);
    }

    /**
     * How many have agreed to the current rules.
     *
     * <p>Counted by shared storage off the server thread when there is one,
     * otherwise from {@link RulesData}.
     */
    public static void countAgreed(MinecraftServer server, IntConsumer then) {
        int version = rules(server).version();
        Storage storage = Storage.active();
        if (storage == null) {
            // Without storage the count is taken at once, on the caller's thread.
            then.accept(RulesData.get(server).countAgreed(version));
            return;
        }
        storage.submit(() -> {
            int count = storage.backend().countAgreed(version);
            // The count is made off the server thread and handed back on it.
            server.execute(() -> then.accept(count));
        });
    }

    /**
     * A revision a compare-and-set can trust.
     *
     * <p>Two edits within a millisecond would stamp the same value, so it has
     * to grow whatever the wall clock does.
     */
    private static long nextRevision(RuleSet old) {
        // Old revision 1000 with clock 1000 gives 1001; clock 2000 gives 2000. A clock running
        // backwards still yields old + 1.
        return Math.max(System.currentTimeMillis(), old.revision() + 1);
    }

    /* Save the rules, then announce the new revision to the network. */
    private static void writeThrough(RuleSet rules, String kind) {
        Storage storage = Storage.active();
        if (storage == null) return;
        // The notice carries the revision; receivers reload and apply only a strictly newer one, so
        // it goes out once the rules are saved.
        storage.submit(() -> {
            storage.backend().saveRules(rules);
            storage.publish(kind, Long.toString(rules.revision()));
        });
    }

    /* Held players see the new rules, or are let go if there is nothing left to agree to. */
    private static void afterRulesChanged(MinecraftServer server, RuleSet rules) {
        // Copied because release removes from HELD during the loop.
        for (Hold h : new ArrayList<>(HELD.values())) {
            if (rules.isEmpty() || !enabled()) release(h.player.m_20148_());
            else showPopup(h.player);
        }
    }

    /** Re-decide for everyone online, so the change takes effect without them re-logging. */
    private static void recheckOnline(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Players still in a gate are skipped; decide checks them when the gate closes.
            if (!GATES.containsKey(player.m_20148_())) check(player);
        }
    }

    /* Decide whether to hold this player behind the popup. Called once their
     * inventory has settled and their agreement is known. */
    public static void check(ServerPlayer player) {
        if (!needsAgreement(player.f_8924_, player.m_20148_())) return;
        // An existing hold is kept so its anchor is not reset by a re-check.
        if (!isHeld(player.m_20148_())) HELD.put(player.m_20148_(), new Hold(player));
        showPopup(player);
    }

    private static void release(UUID player) { HELD.remove(player); }

    private static void showPopup(ServerPlayer player) {
        // Sent as one to agree to, with no agreed-at time.
        ServerUtilsNetwork.sendTo(player, RulesOpenPacket.of(rules(player.f_8924_), true, 0L));
    }

    /**
     * Show a player the rules without asking them to agree, along with when
     * they last agreed. A held player gets the popup instead.
     */
    public static void showReadOnly(ServerPlayer player) {
        if (isHeld(player.m_20148_())) {
            showPopup(player);
            return;
        }
        Agreement a = agreement(player.f_8924_, player.m_20148_());
        ServerUtilsNetwork.sendTo(player, RulesOpenPacket.of(rules(player.f_8924_), false,
                a == null ? 0L : a.agreedAtMs()));
    }

    /**
     * A packet from a held player's screen.
     *
     * <p>Leaving disconnects with the leave message. Agreeing needs the screen
     * to show the current rules and every rule to be ticked; only then is the
     * agreement recorded and the player released.
     */
    public static Outcome answer(ServerPlayer player, RulesAnswerPacket packet) {
        UUID id = player.m_20148_();
        // LEFT stops a second answer from sending a second disconnect.
        if (!isHeld(id) || LEFT.contains(id)) return Outcome.NOT_HELD;
        RuleSet rules = rules(player.f_8924_);

        if (packet.action() == RulesAnswerPacket.Action.LEAVE) {
            // An empty configured message falls back to this text.
            String message = rules.leaveMessage().isEmpty()
                    ? "You need to agree to the rules to play. Come back any time."
                    : rules.leaveMessage();
            LEFT.add(id);
            disconnector.accept(player, Component.m_237113_(message));
            return Outcome.LEFT;
        }

        // Both must match: an edit moves only the revision, a re-ask moves both.
        if (packet.version() != rules.version() || packet.revision() != rules.revision()) {
            /* The screen showed other rules than the current ones. Say so,
             * and do not record anything. */
            player.m_213846_(Component.m_237115_("message.bsp_server_utilities.rules.changed"));
            showPopup(player);
            return Outcome.CHANGED;
        }

        // Every index from 0 to size-1 must be present; extra indices are ignored, and no rules
        // means nothing to tick.
        Set<Integer> ticked = new HashSet<>(packet.ticked());
        for (int i = 0; i < rules.rules().size(); i++) {
            if (!ticked.contains(i)) {
                showPopup(player);
                return Outcome.NOT_ALL_TICKED;
            }
        }

        Agreement agreement = new Agreement(rules.version(),
                System.currentTimeMillis(), Storage.currentServerId(),
                player.m_36316_().getName());
        // Recorded locally at once; the shared save runs later off the thread.
        RulesData.get(player.f_8924_).putAgreement(id, agreement);
        Storage storage = Storage.active();
        if (storage != null) storage.submit(() -> storage.backend().saveAgreement(id, agreement));
        release(id);
        player.m_213846_(Component.m_237115_("message.bsp_server_utilities.rules.agreed"));
        return Outcome.AGREED;
    }

    /* ---- Login ---- */

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) login(player);
    }

    /**
     * Start a {@link Gate} for a joining player. The popup decision waits until
     * their inventory has settled - the restore event, or a configured delay -
     * and their stored agreement has loaded, whichever comes last. The load
     * runs off the server thread.
     */
    public static void login(ServerPlayer player) {
        if (!enabled()) return;
        MinecraftServer server = player.f_8924_;
        UUID id = player.m_20148_();

        // With the restore hook, this is only a timeout for the event (default 400 ticks, 20 s).
        // Without it, it is the delay itself (default 40 ticks, 2 s).
        Gate gate = new Gate(player, waitsForRestore()
                ? ServerUtilsConfig.getOr(ServerUtilsConfig.RULES_RESTORE_TIMEOUT_TICKS, 400)
                : ServerUtilsConfig.getOr(ServerUtilsConfig.RULES_DELAY_TICKS, 40));
        GATES.put(id, gate);

        Storage storage = Storage.active();
        // No storage means the local record is all there is, so the agreement is already known.
        if (storage == null) {
            gate.known = true;
            return;
        }

        storage.submit(() -> {
            Agreement stored = storage.backend().loadAgreement(id);
            server.execute(() -> {
                // The loaded value replaces the local one, even when it is null.
                RulesData.get(server).putAgreement(id, stored);
                // Looked up again: the player may have logged out, or the gate may have closed on
                // its timeout meanwhile.
                Gate g = GATES.get(id);
                if (g != null) {
                    g.known = true;
                    decide(g);
                }
            });
        });
    }

    /** Inventory has settled, as far as this server can tell. The entry point the hook calls. */
    public static void settled(ServerPlayer player) {
        Gate g = GATES.get(player.m_20148_());
        if (g != null) {
            g.settled = true;
            decide(g);
        }
    }

    /* Nothing shows until both have finished: the inventory has settled and
     * the agreement is known. */
    private static void decide(Gate g) {
        if (!g.settled || !g.known) return;
        // Removed before check, so a gate decides only once.
        GATES.remove(g.player.m_20148_());
        check(g.player);
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity().m_20148_());
    }

    /** Drop every trace of someone who left. */
    public static void forget(UUID player) {
        GATES.remove(player);
        HELD.remove(player);
        LEFT.remove(player);
    }

    /** Players who chose to leave; the disconnect is already in flight and must not be sent twice. */
    private static final Set<UUID> LEFT = ConcurrentHashMap.newKeySet();

    /* ---- Holding ---- */

    /** Called from a server tick. Counts gates down, and returns held players to where they stood. */
    public static void tick(MinecraftServer server) {
        if (!GATES.isEmpty()) {
            for (Gate g : new ArrayList<>(GATES.values())) {
                // The countdown settles a gate even if the restore event never arrives.
                if (!g.settled && --g.ticksLeft <= 0) g.settled = true;
                // Only after settling, at most KNOWN_TIMEOUT_TICKS (200 ticks, 10 s) more. Then
                // the decision uses whatever agreement is held locally.
                if (g.settled && !g.known && ++g.waited > KNOWN_TIMEOUT_TICKS) g.known = true;
                decide(g);
            }
        }
        // holdStill never changes HELD, so this loop needs no copy.
        for (Hold h : HELD.values()) holdStill(h);
    }

    /* The spot follows a teleport or a dimension change; otherwise the player
     * is put back on it and stopped. */
    private static void holdStill(Hold h) {
        ServerPlayer player = h.player;
        Vec3 pos = player.m_20182_();
        // 16 is a squared distance: a jump of 4 blocks or more, or a new dimension, is taken as a
        // teleport and becomes the new anchor.
        if (player.m_9236_().m_46472_() != h.dimension || pos.m_82557_(h.anchor) >= TELEPORT_DISTANCE_SQ) {
            h.anchor = pos;
            h.dimension = player.m_9236_().m_46472_();
        } else {
            // Drift under 0.01 blocks (squared 1.0E-4) is not teleported back, but motion is still
            // zeroed.
            if (pos.m_82557_(h.anchor) > 1.0E-4) {
                player.m_6021_(h.anchor.f_82479_, h.anchor.f_82480_, h.anchor.f_82481_);
            }
            player.m_20256_(Vec3.f_82478_);
        }
    }

    /** Ticks to wait for the stored agreement after inventory settles; past this, the decision goes ahead. */
    private static final int KNOWN_TIMEOUT_TICKS = 200;

    private static final double TELEPORT_DISTANCE_SQ = 16.0;

    private static final String SYNC_MOD = "bsp_inventorysync";
    /** Lives in that mod's jar, so it is looked up by name. */
    private static final String RESTORE_EVENT =
            "com.tortavik.bsp_inventorysync.api.event.InventoryRestoredEvent";

    private static boolean waitsForRestore() {
        // Needs the listener actually registered, not just the mod present.
        return restoreHooked && ModList.get().isLoaded(SYNC_MOD);
    }

    /**
     * Listen for the inventory restore by name, so nothing here links against
     * BSP-InventorySync. Without it, the popup falls back to the login delay.
     */
    @SuppressWarnings("unchecked")
    public static void hookRestore() {
        // Runs at most once; with the mod absent there is nothing to hook.
        if (restoreHooked || !ModList.get().isLoaded(SYNC_MOD)) return;
        try {
            Class<Event> type = (Class<Event>) Class.forName(RESTORE_EVENT);
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, event -> {
                if (event instanceof PlayerEvent pe && pe.getEntity() instanceof ServerPlayer player) {
                    settled(player);
                }
            });
            restoreHooked = true;
            BSPServerUtilities.LOGGER.info("The rules popup waits for BSP-InventorySync's restore event");
        } catch (ClassNotFoundException | LinkageError e) {
            BSPServerUtilities.LOGGER.warn("BSP-InventorySync is loaded but its restore event was not found; "
                    + "the rules popup shows {} ticks after login", ServerUtilsConfig.getOr(ServerUtilsConfig.RULES_DELAY_TICKS, 40));
        }
    }

    /* ---- Storage glue ---- */

    /** Listen for rules notices from the other servers. */
    public static void registerNotices() {
        Storage.on(KIND_RULES, (server, notice) -> reloadShared(server, false));
        Storage.on(KIND_ASK, (server, notice) -> reloadShared(server, true));
        Storage.on(KIND_RESET, (server, notice) -> {
            try {
                UUID id = UUID.fromString(notice.payload());
                RulesData.get(server).putAgreement(id, null);
                ServerPlayer online = server.m_6846_().m_11259_(id);
                if (online != null) check(online);
            } catch (IllegalArgumentException malformed) {
                /* A payload that is not a UUID is ignored. */
            }
        });
    }

    /** On server start: prefer the network's rules, seed them if it has none, and arm the hook. */
    public static void onServerStarted(MinecraftServer server) {
        hookRestore();
        Storage storage = Storage.active();
        if (storage == null) return;
        storage.submit(() -> {
            RuleSet shared = storage.backend().loadRules();
            // The network's copy wins when present; a local copy is only pushed up when the
            // network has none.
            if (shared == null) {
                /* The network has no rules yet: seed it with this server's. */
                RuleSet local = RulesData.get(server).rules();
                storage.backend().saveRules(local);
            } else {
                server.execute(() -> apply(server, shared, false));
            }
        });
    }

    /** Pull the current rules and apply them. {@code recheck} re-decides who is holding. */
    public static void reloadShared(MinecraftServer server, boolean recheck) {
        Storage storage = Storage.active();
        if (storage == null) return;
        storage.submit(() -> {
            RuleSet shared = storage.backend().loadRules();
            if (shared != null) server.execute(() -> apply(server, shared, recheck));
        });
    }

    public static void apply(MinecraftServer server, RuleSet shared, boolean recheck) {
        RulesData data = RulesData.get(server);
        // Strictly newer only, so a server's own notice about its own edit changes nothing.
        if (shared.revision() > data.rules().revision()) {
            data.setRules(shared);
            afterRulesChanged(server, shared);
        }
        // The re-check runs even when the revision was not newer.
        if (recheck) recheckOnline(server);
    }

    /** Replace the disconnect, for tests. */
    public static void useDisconnectorForTests(BiConsumer<ServerPlayer, Component> replacement) {
        disconnector = replacement;
    }

    public static void useRealDisconnector() { disconnector = ProxyKick::kick; }

    /** For the tests - exposes who is currently nailed to their spot. */
    public static List<UUID> heldPlayers() { return List.copyOf(HELD.keySet()); }
}
