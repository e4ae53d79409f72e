package com.tortavik.bsp_server_utilities.setup;

import com.tortavik.bsp_server_utilities.ServerUtilsConfig;
import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.afk.AfkService;
import com.tortavik.bsp_server_utilities.afk.AfkSettings;
import com.tortavik.bsp_server_utilities.chunks.ChunkService;
import com.tortavik.bsp_server_utilities.chunks.ChunkSettings;
import com.tortavik.bsp_server_utilities.despawn.DespawnService;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.SetupCardPacket;
import com.tortavik.bsp_server_utilities.network.SetupFlagsPacket;
import com.tortavik.bsp_server_utilities.network.SetupViewPacket;
import com.tortavik.bsp_server_utilities.players.PlayerCounter;
import com.tortavik.bsp_server_utilities.rules.RulesService;
import com.tortavik.bsp_server_utilities.serverimages.ServerImages;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * The setup guide.
 *
 * <p>It keeps each feature's step status and the guide's own off switches in a shared
 * state, saved here and in shared storage when there is one, offers a card to admins
 * who join, and opens the guide in the admin panel.
 */
public final class SetupService {
    private SetupService() {}

    /** The notice kind that carries the shared setup state to other servers. */
    public static final String KIND_STATE = "setup_state";

    // ===== The state =====

    /** What the server last stored. */
    public static SetupState state(MinecraftServer server) {
        return SetupData.get(server).state();
    }

    /**
     * Whether this feature is switched off: AFK and chunk loading by their own settings,
     * the rest by the guide's stored switches.
     */
    public static boolean isOff(MinecraftServer server, Feature f) {
        return switch (f) {
            // Welcome is kept per server and is never off.
            case WELCOME -> false; // set per server, and never off
            case AFK -> !AfkService.settings(server).enabled();
            case CHUNKS -> !ChunkService.settings(server).enabled();
            // A switch the guide owns, held here.
            default -> state(server).off().contains(f);
        };
    }

    public static SetupState.Status status(MinecraftServer server, Feature f) {
        // Welcome's status is held per server, outside the shared state, and no switch touches it.
        if (f.perServer()) return SetupData.get(server).welcome();
        // A feature that is off reads as off. One stored as off but switched on again
        // reads as done.
        if (isOff(server, f)) return SetupState.Status.OFF;
        SetupState.Status s = state(server).of(f);
        return s == SetupState.Status.OFF ? SetupState.Status.DONE : s;
    }

    public static Map<Feature, SetupState.Status> statuses(MinecraftServer server) {
        Map<Feature, SetupState.Status> out = new EnumMap<>(Feature.class);
        for (Feature f : Feature.values()) out.put(f, status(server, f));
        return out;
    }

    /** Everything still to do, in order. */
    public static List<Feature> left(MinecraftServer server) {
        List<Feature> out = new ArrayList<>();
        for (Feature f : Feature.values()) {
            SetupState.Status s = status(server, f);
            // DONE and OFF count as finished.
            if (s == SetupState.Status.NOT_YET || s == SetupState.Status.LATER) out.add(f);
        }
        return out;
    }

    // ===== Saving =====

    /** Store it here and in the shared storage, and tell the other servers. */
    private static void save(MinecraftServer server, SetupState next) {
        SetupData d = SetupData.get(server);
        // A revision newer than both the clock and the stored one.
        SetupState s = next.withRevision(Math.max(clock.getAsLong(), d.state().revision() + 1));
        // Stored here first. The shared copy is handed to the storage's submit, and the other
        // servers are told.
        d.setState(s);
        Storage st = Storage.active();
        if (st != null) {
            st.submit(() -> st.backend().saveSetupState(s));
            st.publish(KIND_STATE, s.encode());
        }
        // This runs after the new state is set, so the switches read the new off set.
        switches(server);
    }

    /** A state from another server: take it when it is newer, and apply its switches. */
    public static void apply(MinecraftServer server, SetupState shared) {
        SetupData d = SetupData.get(server);
        // Only a strictly newer revision is taken. An equal or older one is ignored.
        if (shared.revision() > d.state().revision()) {
            d.setState(shared);
            switches(server);
        }
    }

    /**
     * Applies the stored off switches, tells each service whose switch flipped, and sends
     * the switches to every player.
     */
    static void switches(MinecraftServer server) {
        // The old values are read before Switches.set, so each flip can be found below.
        boolean rulesWere = Switches.off(Feature.RULES);
        boolean staffWas = Switches.off(Feature.STAFF);
        boolean despawnWas = Switches.off(Feature.DESPAWN);
        boolean playersWere = Switches.off(Feature.PLAYERS);
        boolean serversWere = Switches.off(Feature.SERVERS);
        // Nothing more to do when no switch changed. Rules turning off releases all holds.
        if (!Switches.set(state(server).off())) return;
        // This fires only when rules turn off, not when they turn back on.
        if (Switches.off(Feature.RULES) && !rulesWere) RulesService.releaseAll();
        if (Switches.off(Feature.STAFF) != staffWas) StaffDirectory.touch();
        if (Switches.off(Feature.DESPAWN) != despawnWas) DespawnService.switched(server);
        if (Switches.off(Feature.PLAYERS) != playersWere) PlayerCounter.switched(server);
        if (Switches.off(Feature.SERVERS) != serversWere) ServerImages.switched(server);
        // Every player is told only when a switch changed.
        ServerUtilsNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(),
                new SetupFlagsPacket(Switches.all()));
    }

    private static void set(MinecraftServer server, Feature f, SetupState.Status s) {
        // Welcome goes to per-server data only. It is never saved to shared storage or published,
        // and it gets no revision.
        if (f.perServer()) {
            SetupData.get(server).setWelcome(s);
        } else if (state(server).of(f) != s) {
            save(server, state(server).with(f, s));
        }
    }

    // ===== What the steps call =====

    /** Step finished: marks it done, unless the feature is off. */
    public static void next(MinecraftServer server, Feature f) {
        // While a feature is off its step stays OFF.
        if (!isOff(server, f)) {
            set(server, f, SetupState.Status.DONE);
        }
    }

    /** Asked again later: marks it for later, unless the feature is off. */
    public static void later(MinecraftServer server, Feature f) {
        if (!isOff(server, f)) set(server, f, SetupState.Status.LATER);
    }

    /** Turns a feature off and marks its step off. */
    public static void turnOff(MinecraftServer server, Feature f) {
        // Welcome returns here unchanged.
        if (!f.canTurnOff()) return;
        // AFK and chunk loading are turned off in their own settings.
        if (f == Feature.AFK) {
            AfkSettings a = AfkService.settings(server);
            AfkService.setSettings(server, a.withEnabled(false));
        } else if (f == Feature.CHUNKS) {
            ChunkSettings c = ChunkService.settings(server);
            // Rebuilt with enabled false. Every other field, the revision included, stays as it
            // was.
            ChunkService.setSettings(server, new ChunkSettings(false, c.minutes(), c.exemptMods(),
                    c.alwaysLoaded(), c.revision()));
        }
        // The other features also get the guide's own off switch.
        SetupState s = state(server).with(f, SetupState.Status.OFF);
        // AFK and chunk loading store the OFF status but no switch, and isOff reads them from
        // their own settings.
        save(server, f.ownSwitch() ? s.withOff(f, true) : s);
    }

    /** Turns a feature back on and marks its step done. */
    public static void turnOn(MinecraftServer server, Feature f) {
        if (f == Feature.AFK) {
            AfkSettings a = AfkService.settings(server);
            AfkService.setSettings(server, a.withEnabled(true));
        } else if (f == Feature.CHUNKS) {
            ChunkSettings c = ChunkService.settings(server);
            ChunkService.setSettings(server, new ChunkSettings(true, c.minutes(), c.exemptMods(),
                    c.alwaysLoaded(), c.revision()));
        }
        // The other features have the guide's own off switch cleared.
        SetupState s = state(server).with(f, SetupState.Status.DONE);
        save(server, f.ownSwitch() ? s.withOff(f, false) : s);
    }

    /**
     * Closed without answering. Every step from this one on that was not yet answered
     * becomes later. Steps earlier than this one are left alone.
     */
    public static void closedAt(MinecraftServer server, Feature at) {
        SetupState s = state(server);
        boolean changed = false;
        for (Feature f : Feature.values()) {
            // Earlier steps are skipped by declaration order.
            if (f.ordinal() < at.ordinal()) continue;
            // Going by status() skips steps that read DONE or OFF, switched-off features included.
            if (status(server, f) != SetupState.Status.NOT_YET) continue;
            if (f.perServer()) {
                SetupData.get(server).setWelcome(SetupState.Status.LATER);
            } else {
                s = s.with(f, SetupState.Status.LATER);
                changed = true;
            }
        }
        // All shared steps go in one save, so one revision is made. Welcome alone saves nothing
        // shared.
        if (changed) save(server, s);
    }

    /** The user went to a feature's tab on their own: an open step counts as done. */
    public static void touched(MinecraftServer server, Feature f) {
        SetupState.Status s = status(server, f);
        // DONE and OFF steps are left as they are.
        if (s == SetupState.Status.NOT_YET || s == SetupState.Status.LATER)
            set(server, f, SetupState.Status.DONE);
    }

    /** "Leave me out." Stops the card for this admin; the state is shared with other servers. */
    public static void ignore(MinecraftServer server, UUID admin) {
        // Asking again saves nothing, and no new revision is made.
        if (state(server).ignored().contains(admin)) return;
        save(server, state(server).withIgnored(admin));
    }

    // ===== The server's name =====

    /**
     * Sets this server's storage id in the config.
     *
     * @return true if it was saved; false when the name does not fit.
     */
    public static boolean setServerName(String name) {
        // Null counts as empty and is refused. Spaces at either end are stripped, so " lobby-1 "
        // saves "lobby-1". "my server" and names of 33 or more characters are refused.
        String n = name == null ? "" : name.strip();
        // Only letters, digits, '_', '.' and '-', 1 to 32 long.
        if (!n.matches("[A-Za-z0-9_.-]{1,32}")) return false;
        ServerUtilsConfig.STORAGE_SERVER_ID.set(n);
        // The value is written out only after it has passed the check.
        ServerUtilsConfig.SPEC.save();
        return true;
    }

    // ===== Offering it =====

    /** Ticks after an admin joins before the card is offered. */
    public static final int CARD_DELAY_TICKS = 100;

    /** Ticks left to wait before offering to each joined admin. */
    private static final Map<UUID, Integer> WAITING = new HashMap<>();

    /** Source of revision times. Replaceable for tests. */
    private static java.util.function.LongSupplier clock = System::currentTimeMillis;

    /** Sends the join card to an admin. Replaceable for tests. */
    private static java.util.function.BiConsumer<ServerPlayer, SetupCardPacket> cardSender
            = SetupService::sendCard;

    /** On log in: send the switches, and start the wait before offering the card to admins. */
    public static void onLogin(ServerPlayer player) {
        ServerUtilsNetwork.sendTo(player, new SetupFlagsPacket(Switches.all()));
        // Only editors wait. Others get the switches and nothing more.
        if (Perms.canEdit(player)) WAITING.put(player.m_20148_(), CARD_DELAY_TICKS);
    }

    public static void onLogout(ServerPlayer player) {
        WAITING.remove(player.m_20148_());
    }

    /** Every tick, and only when someone is waiting. */
    public static void tick(MinecraftServer server) {
        if (WAITING.isEmpty()) return;
        // This works on a copy because the loop removes entries.
        for (UUID id : List.copyOf(WAITING.keySet())) {
            // This counts down once per tick, so with 100 the card is offered on the hundredth
            // tick after joining.
            int t = WAITING.get(id) - 1;
            WAITING.put(id, t);
            // Offer once the wait is over and the player is not busy with the rules.
            if (t > 0 || RulesService.busy(id)) continue;
            WAITING.remove(id);
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // A player who has gone is dropped without an offer.
            if (p != null) offerCard(p);
        }
    }

    /**
     * Offer the card to an admin, unless they chose to be left out or nothing is left.
     */
    public static boolean offerCard(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        // Rights are checked again at offer time, since they may have changed during the wait.
        if (!Perms.canEdit(player)) return false;
        if (state(server).ignored().contains(player.m_20148_())) return false;
        List<Feature> left = left(server);
        if (left.isEmpty()) return false;
        // Nothing started yet.
        boolean first = left.size() == Feature.values().length
                && left.stream().allMatch(f -> status(server, f) == SetupState.Status.NOT_YET);

        cardSender.accept(player, new SetupCardPacket(true, first, left));
        return true;
    }

    /** Send the card, then a chat line with now, later and ignore links. */
    private static void sendCard(ServerPlayer player, SetupCardPacket card) {
        ServerUtilsNetwork.sendTo(player, card);
        MutableComponent line = Component.m_237110_(
                        card.first() ? "message.bsp_server_utilities.setup.card_first"
                                : "message.bsp_server_utilities.setup.card_left",
                        new Object[]{card.left().size()})
                .m_130940_(ChatFormatting.GOLD);
        // Each link follows a single space.
        line.m_130946_(" ").m_7220_(link("message.bsp_server_utilities.setup.now",
                "/su setup now", ChatFormatting.AQUA));
        line.m_130946_(" ").m_7220_(link("message.bsp_server_utilities.setup.later",
                "/su setup later", ChatFormatting.GRAY));
        line.m_130946_(" ").m_7220_(link("message.bsp_server_utilities.setup.ignore",
                "/su setup ignore", ChatFormatting.GRAY));
        player.m_213846_(line);
    }

    private static Component link(String key, String command, ChatFormatting colour) {
        return Component.m_237115_(key)
                .m_130948_(Style.f_131099_.m_131140_(colour).m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }

    // ===== Opening it =====

    /**
     * Open the guide: hide the card, open the admin panel, then send the view starting at
     * the first step left, or at Welcome when none is.
     */
    public static void openGuide(ServerPlayer player) {
        // A card with false hides any card shown.
        ServerUtilsNetwork.sendTo(player, new SetupCardPacket(false, false, List.of()));
        com.tortavik.bsp_server_utilities.admin.AdminPanel.open(player, () -> {
            java.util.List<Feature> left = left(player.f_8924_);
            // The view is built only once the panel is open, starting at the first step left.
            viewSender.accept(player, view(player.f_8924_, true,
                    left.isEmpty() ? Feature.WELCOME : left.get(0)));
        });
    }

    /** What the guide shows. */
    public static SetupViewPacket view(MinecraftServer server, boolean open, Feature startAt) {
        Storage st = Storage.active();
        // Empty when there is no shared storage.
        String storage = st == null ? "" : st.status();
        String named = ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_SERVER_ID, "");
        com.tortavik.bsp_server_utilities.players.PlayersSettings ps
                = com.tortavik.bsp_server_utilities.players.PlayerCounter.settings(server);
        SetupViewPacket.Players players = new SetupViewPacket.Players(
                com.tortavik.bsp_server_utilities.players.PlayerCounter.shown(server),
                com.tortavik.bsp_server_utilities.players.PlayerCounter.real(),
                ps.title(), ps.welcome());
        return new SetupViewPacket(open, startAt, statuses(server), Storage.currentServerId(),
                named, st != null, storage, com.tortavik.bsp_server_utilities.access.StaffDirectory
                .knownServers(), players);
    }

    /** Sends guide views. Replaceable for tests. */
    private static java.util.function.BiConsumer<ServerPlayer, SetupViewPacket> viewSender
            = com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork::sendTo;

    // ===== Reacting to another server =====

    /** Registers the reaction to a setup state shared by another server. */
    public static void registerNotices() {
        Storage.on(KIND_STATE, (srv, n) -> {
            SetupState s = SetupState.decode(n.payload());
            // A payload that does not decode is ignored.
            if (s != null) apply(srv, s);
        });
    }

    // ===== Starting =====

    /**
     * Applies the switches, then loads the shared state, storing this server's when
     * there is none yet.
     */
    public static void onServerStarted(MinecraftServer server) {
        // This clears waits left from an earlier run on the same process.
        WAITING.clear();
        switches(server);

        Storage s = Storage.active();
        // This runs through the storage's submit. When nothing is stored, this server's state is
        // saved as it is. Otherwise it is applied through server.execute, and apply() takes it
        // only when it is newer.
        if (s != null) s.submit(() -> {
            SetupState shared = s.backend().loadSetupState();
            if (shared == null) s.backend().saveSetupState(state(server));
            else server.execute(() -> apply(server, shared));
        });
    }

    // ===== Tests =====

    public static void useForTests(java.util.function.LongSupplier testClock,
                                   @org.jetbrains.annotations.Nullable
                                   java.util.function.BiConsumer<ServerPlayer, SetupCardPacket> cards) {
        clock = testClock;
        // A null card consumer puts sendCard back.
        cardSender = cards != null ? cards : SetupService::sendCard;
    }

    /** Real time and real sends, however {@link #useForTests} changed them. */
    public static void useReal() {
        clock = System::currentTimeMillis;
        cardSender = SetupService::sendCard;
        viewSender = com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork::sendTo;
    }

    /** Sends guide views to the given consumer instead. For tests. */
    public static void catchViewsForTests(
            java.util.function.BiConsumer<ServerPlayer, SetupViewPacket> views) {
        // useReal() puts the network back.
        viewSender = views;
    }

    /** Puts back a saved state and Welcome status, and reapplies the switches. For tests. */
    public static void restoreForTests(MinecraftServer server, SetupState s, SetupState.Status welcome) {
        SetupData.get(server).setState(s);
        SetupData.get(server).setWelcome(welcome);
        switches(server);
    }

    /** The wait left for an admin, or {@code -1} once they are not waiting. For tests. */
    public static int waiting(UUID player) {
        Integer t = WAITING.get(player);
        return t == null ? -1 : t;
    }
}
