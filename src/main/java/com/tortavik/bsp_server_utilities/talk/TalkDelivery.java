package com.tortavik.bsp_server_utilities.talk;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.TalkPopupPacket;
import com.tortavik.bsp_server_utilities.network.TalkStatePacket;
import com.tortavik.bsp_server_utilities.rules.RulesService;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Delivers staff conversation lines: to the player the talk is with, and to the staff online.
 *
 * <p>The game hooks (clock, player list, staff check, packets, chat) are held in fields so that
 * tests can swap them for fakes.
 */
public final class TalkDelivery {

    private TalkDelivery() {
    }

    /** The wire {@link Storage} topic for talk lines. */
    public static final String KIND = "talk";

    /** How long a player gets after logging in before we treat them as away (6 s). */
    public static final long LOGIN_DELAY_MS = 6_000L;

    /** Staff lines get a little colour, so they stand apart from normal play. */
    public static final int STAFF_COLOUR = 0xB58CFF;

    /** The text part of a staff-message line, kept on one short line. */
    public static final int REPLY_CUT = 80;

    /** Each online player's open talk, as last read or delivered. */
    private static final Map<UUID, TalkStore.Talk> OPEN = new ConcurrentHashMap<>();

    /** Players whose read is in flight: their arrivals wait here, in order. */
    private static final Map<UUID, List<Event>> LOADING = new ConcurrentHashMap<>();

    /** Scheduled away popups, per player. */
    private static final Map<UUID, Due> DUE = new ConcurrentHashMap<>();

    // production wiring (tests will re-point these at fakes)
    private static LongSupplier clock = System::currentTimeMillis;
    /**
     * List.copyOf takes a copy, so callers iterate a fixed snapshot.
     */
    private static Function<MinecraftServer, Collection<ServerPlayer>> players =
            s -> List.copyOf(s.m_6846_().m_11314_());
    private static Predicate<ServerPlayer> staffHere = Staff::isStaff;
    private static Predicate<UUID> atTheRules = RulesService::busy;
    private static BiConsumer<ServerPlayer, Object> packets = ServerUtilsNetwork::sendTo;
    private static BiConsumer<ServerPlayer, Component> chat = ServerPlayer::m_213846_;

    /** A scheduled action: the player and when it is due. */
    private record Due(ServerPlayer player, long[] dueMs) {}

    /**
     * Talks known to have ended, remembered so their late-landing lines are not taken for an open talk.
     * Bounded to the latest 5000 entries.
     **/
    private static final Map<Long, Boolean> ENDED =
            Collections.synchronizedMap(new LinkedHashMap<Long, Boolean>(64, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, Boolean> e) {
                    return size() > 5000;
                }
            });

    /** A read that failed, due to be tried again. */
    private static final Map<UUID, Due> RETRY = new ConcurrentHashMap<>();

    /** How long to wait before trying a failed read again. */
    static final long RETRY_MS = 30_000L;

    // --------------------------- the event that comes down the wire ---------------------------

    /**
     * One thing that happened on a conversation, carrying what is needed to deliver it,
     * along with the talk's timestamps.
     */
    public record Event(long talk, UUID player, String name, String kind, String staff, String text,
                        long at, long lastStaffAt, long lastPlayerAt, long endedAt,
                        // the kind of the talk's latest line
                        String lastKind) {

        /** Builds the event from a written line. */
        static Event of(final TalkBook.Written w) {
            TalkStore.Talk t = w.talk();
            final TalkStore.Line l = w.line();
            return new Event(t.id(), t.player(), t.name(), l.kind(), l.staff(), l.text(), l.at(),
                    t.lastStaffAt(), t.lastPlayerAt(), t.endedAt(), t.lastKind());
        }

        /** The wire form, as JSON. */
        String encode() {
            final JsonObject o = new JsonObject();
            o.addProperty("talk", talk);
            o.addProperty("player", player.toString());
            o.addProperty("name", name);
            o.addProperty("kind", kind);
            o.addProperty("staff", staff);
            o.addProperty("text", text);
            o.addProperty("at", at);
            o.addProperty("lastStaffAt", lastStaffAt);
            o.addProperty("lastPlayerAt", lastPlayerAt);
            o.addProperty("endedAt", endedAt);
            o.addProperty("lastKind", lastKind);
            return o.toString();
        }

        /** Reads the wire form; malformed input gives null rather than an exception. */
        @Nullable
        static Event decode(final String payload) {
            try {
                final JsonObject o = JsonParser.parseString(payload).getAsJsonObject();
                return new Event(o.get("talk").getAsLong(), UUID.fromString(o.get("player").getAsString()),
                        o.get("name").getAsString(), o.get("kind").getAsString(), o.get("staff").getAsString(),
                        o.get("text").getAsString(), o.get("at").getAsLong(), o.get("lastStaffAt").getAsLong(),
                        o.get("lastPlayerAt").getAsLong(), o.get("endedAt").getAsLong(),
                        o.has("lastKind") ? o.get("lastKind").getAsString() : "");
            } catch (final RuntimeException e) {
                return null;
            }
        }

        /** The talk state this event carries. */
        TalkStore.Talk talkAfter() {
            // opening and told details are not carried on the wire
            return new TalkStore.Talk(talk, player, name, 0, "", endedAt,
                    kind.equals("end") ? staff : "", lastStaffAt, lastPlayerAt, 0, lastKind.isEmpty() ? kind : lastKind);
        }
    }

    // --------------------------- the surface ---------------------------

    /** Publishes each local change to storage and delivers it; delivers changes arriving from storage. */
    public static void register() {
        TalkService.onChange((server, w) -> {
            final Event e = Event.of(w);

            Storage s = Storage.active();
            if (s != null) {
                // The line is published before it is delivered locally. Local delivery happens
                // whether or not storage is active.
                s.publish(KIND, e.encode());
            }

            deliver(server, e);
        });

        Storage.on(KIND, (server, n) -> {
            final Event e = Event.decode(n.payload());
            if (e != null) {
                deliver(server, e);
            }
        });
    }

    /** When a player arrives, reads their talk before any line is delivered (the load race). */
    public static void onLogin(ServerPlayer player) {
        final UUID id = player.m_20148_();
        // State left from an earlier session is dropped before the new read, so nothing stale is
        // delivered or popped.
        OPEN.remove(id);
        DUE.remove(id);
        RETRY.remove(id);
        // The login time is the arrival, so the popup is due LOGIN_DELAY_MS after it.
        read(player, clock.getAsLong()); // starts the away clock
    }

    /** One read, kept or dropped as a unit: wait out the DB, then tell or pop, arrivals in order. */
    private static void read(ServerPlayer player, long arrived) {
        final UUID id = player.m_20148_();
        final List<Event> mine = new ArrayList<>();
        LOADING.put(id, mine);
        TalkService.playerView(player.f_8924_, id).whenComplete((h, err) -> {
            // The two-argument remove succeeds only while the buffer is still this read's own
            // list. A newer read for the same player replaces it, and logout removes it, so a
            // stale completion drops its result and never delivers its buffered events twice.
            if (!LOADING.remove(id, mine) || player.m_9232_()) {
                return; // superseded by a newer read, or logged out mid-read
            }
            if (err != null) {
                // a failed read said nothing, which must not be read as no talk
                BSPServerUtilities.LOGGER.warn(
                        "BSP-Server Utilities staff messages: reading {}'s conversation: {}; trying again in 30 s",
                        player.m_36316_().getName(), err.toString());
                // The retry is picked up by tick. Until then OPEN holds nothing for this player.
                RETRY.put(id, new Due(player, new long[]{clock.getAsLong() + RETRY_MS}));
            } else {
                final TalkStore.Talk t = h.open();
                if (t != null) {
                    OPEN.put(id, t);
                    // only a talk with staff lines not yet told gets an away popup
                    if (t.untold()) {
                        DUE.put(id, new Due(player, new long[]{arrived + LOGIN_DELAY_MS}));
                    }
                }
                sendState(player);
            }
            // Buffered arrivals are played in arrival order, after OPEN and the state packet are
            // set from the read. This also runs after a failed read, so lines that came in
            // meanwhile are not lost.
            mine.forEach(e -> toPlayer(player.f_8924_, player, e));
        });
    }

    /** On player logout, the buffer is dropped, the entry goes, any due popup goes with it. */
    public static void onLogout(ServerPlayer player) {
        final UUID id = player.m_20148_();

        OPEN.remove(id);
        // Removing the buffer makes any in-flight read fail its remove(id, mine) check, so its
        // result is thrown away.
        LOADING.remove(id);
        DUE.remove(id);
        RETRY.remove(id); // a reread would only find someone gone
    }

    /** Retries failed reads and shows the away popups that are due. */
    public static void tick(MinecraftServer server) {
        final long now = clock.getAsLong();
        // Retries run first. A new read only fills DUE when it completes, not during this tick.
        Iterator<Map.Entry<UUID, Due>> it = RETRY.entrySet().iterator();
        while (it.hasNext()) {
            final Due d = it.next().getValue();
            if (d.player().m_9232_()) {
                it.remove();
                continue;
            }

            if (now >= d.dueMs()[0]) {
                it.remove();
                // Passing now minus the login delay makes the popup due at once. For example, now
                // 100000 gives arrived 94000, and 94000 + 6000 puts it due at 100000, so the next
                // pass of the DUE loop can show it.
                read(d.player(), now - LOGIN_DELAY_MS); // the login pause is long over, so a popup is due at once
            }
        }

        Iterator<Map.Entry<UUID, Due>> it1 = DUE.entrySet().iterator();
        while (it1.hasNext()) {
            final Map.Entry<UUID, Due> e = it1.next();
            final Due d = e.getValue();

            if (d.player().m_9232_()) {
                // someone gone cant get mail
                it1.remove();
                continue;
            }
            if (atTheRules.test(e.getKey())) {
                // wait until they are done with the rules
                d.dueMs()[0] = Math.max(d.dueMs()[0], now + LOGIN_DELAY_MS);
                continue;
            }

            if (now >= d.dueMs()[0]) {
                it1.remove();
                awayPopup(server, d.player());
            }
        }
    }

    /** The away popup: tells the player about staff lines newer than toldAt, naming the writer if there is one. */
    private static void awayPopup(final MinecraftServer server, final ServerPlayer player) {
        final UUID id = player.m_20148_();
        // The view is read again because the talk may have been told, ended or replaced during the
        // delay. OPEN must still hold the same talk id.
        TalkService.playerView(server, id).whenComplete((h, err) -> {
            if (err != null) {
                BSPServerUtilities.LOGGER.warn(
                        "BSP-Server Utilities staff messages: reading {}'s conversation for the away popup: {}; trying again in 30 s",
                        player.m_36316_().getName(), err.toString());
                DUE.putIfAbsent(id, new Due(player, new long[]{clock.getAsLong() + RETRY_MS}));
                return;
            }

            final TalkStore.Talk t = h.open();
            if (t == null
                    || !t.untold()
                    || player.m_9232_()
                    || OPEN.get(id) == null || OPEN.get(id).id() != t.id()
            ) {
                return; // closed, gone, or done: nothing left owed
            }
            final List<TalkStore.Line> untold = h.lines().stream()
                    .filter(l -> l.kind().equals("staff") && l.at() > t.toldAt())
                    .toList();
            if (untold.isEmpty()) {
                return;
            }
            // The writer is named only when exactly one staff member wrote the untold lines.
            // Otherwise the name is "", and the count is the number of untold lines.
            final long writers = untold.stream().map(TalkStore.Line::staff).distinct().count();
            packets.accept(player, new TalkPopupPacket(writers == 1 ? untold.get(0).staff() : "",
                    untold.size(), true));
            chat.accept(player, playerLine("message.bsp_server_utilities.talk.away",
                    "While you were away, staff sent you a private message."));
            // The popup covers everything up to the latest staff line, so toldAt moves to
            // lastStaffAt.
            told(server, id, t, t.lastStaffAt());
        });
    }

    /**
     * Delivery: append to the player's buffer while their read runs, else straight through. Lines
     * written by the player are also shown in staff's chat.
     */
    public static void deliver(MinecraftServer server, Event e) {
        if (e.kind().equals("end") || e.endedAt() > 0) {
            // even without the player here, remember this talk as ended
            ENDED.put(e.talk(), Boolean.TRUE);
        }
        final Collection<ServerPlayer> here = players.apply(server);
        final ServerPlayer player = here.stream()
                .filter(p -> p.m_20148_().equals(e.player())).findFirst()
                .orElse(null);
        if (player != null) {
            final List<Event> loading = LOADING.get(e.player());
            if (loading != null) {
                // While the read is in flight, events wait in the buffer so they are applied after
                // the stored state and not overwritten by it.
                loading.add(e);
            } else {
                toPlayer(server, player, e);
            }
        }
        if (e.kind().equals("player")) {
            final Component line = replyLine(e);
            here.stream()
                    .filter(p -> !p.m_20148_().equals(e.player()) && staffHere.test(p))
                    .forEach(p -> chat.accept(p, line));
        } else if (e.kind().equals("end") && !e.staff().isEmpty()) {
            final Component line = endedLine(e);
            here.stream()
                    // the closer already knows: they did it
                    .filter(p -> !p.m_36316_().getName().equalsIgnoreCase(e.staff()) && staffHere.test(p))
                    .forEach(p -> chat.accept(p, line));
        }
        // ...and any open window picks it up
        TalkWindows.lineFor(here, e);
    }

    /** Applies one event to the player's talk and tells them about it. */
    private static void toPlayer(final MinecraftServer server, final ServerPlayer player, final Event e) {

        final UUID id = e.player();
        final TalkStore.Talk was = OPEN.get(id);
        if (e.kind().equals("end")) {
            // acted on only if it is the talk we think is open
            if (was == null || was.id() == e.talk()) {
                OPEN.remove(id);
                DUE.remove(id);
                sendState(player);
                chat.accept(player, playerLine("message.bsp_server_utilities.talk.ended",
                        "Staff ended your conversation. Thank you!"));
            }
            return;
        }
        // A line for an ended talk must not reopen it in OPEN. The ENDED check catches events
        // whose endedAt is still 0.
        if (e.endedAt() > 0 || ENDED.containsKey(e.talk())) {
            return; // a late line of an ended talk
        }
        TalkStore.Talk after = e.talkAfter();
        if (was != null && was.id() == e.talk()) {
            // cursors: max, never from this one event, else an old line would be new again
            final boolean newer = e.at() >= Math.max(was.lastStaffAt(), was.lastPlayerAt());
            //noinspection DataFlowIssue
            after = new TalkStore.Talk(was.id(), was.player(), e.name(), was.openedAt(),
                    was.openedBy(), 0, "", Math.max(was.lastStaffAt(), e.lastStaffAt()),
                    Math.max(was.lastPlayerAt(), e.lastPlayerAt()), was.toldAt(),
                    newer ? after.lastKind() : was.lastKind());
        }
        OPEN.put(id, after);
        sendState(player);
        if (e.kind().equals("staff")) {
            // A live notice replaces the away popup, so any scheduled popup is dropped.
            DUE.remove(id);
            packets.accept(player, new TalkPopupPacket(e.staff(), 1, false));
            chat.accept(player, playerLine("message.bsp_server_utilities.talk.new",
                    "You have a private message from staff."));
            told(server, id, after, e.at());
        }
    }

    /**
     * Records that the player has been told up to {@code at}, locally and in the store.
     **/
    private static void told(MinecraftServer server, UUID id, TalkStore.Talk t, long at) {
        // OPEN is only updated when it holds the same talk. Max keeps toldAt from moving back. The
        // store is told either way.
        OPEN.computeIfPresent(id, (k, v) -> v.id() != t.id() ? v
                : new TalkStore.Talk(v.id(), v.player(), v.name(), v.openedAt(),
                v.openedBy(), v.endedAt(), v.endedBy(), v.lastStaffAt(), v.lastPlayerAt(),
                Math.max(v.toldAt(), at), v.lastKind()));
        TalkService.told(server, t.id(), at);
    }

    /** Tells the client whether a talk is open and whether it is waiting on the player. */
    public static void sendState(ServerPlayer player) {
        final TalkStore.Talk t = OPEN.get(player.m_20148_());
        // With no open talk, NONE is sent so the client clears its state.
        packets.accept(player, t == null ? TalkStatePacket.NONE
                : new TalkStatePacket(true, t.waitingOnPlayer()));
    }

    // --------------------------- one implementation of the line wire ---------------------------

    /** The coloured line prefix. */
    private static MutableComponent tag(final String key, final String fallback) {
        return Component.m_264568_(key, fallback)
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(STAFF_COLOUR)));
    }

    /** A clickable [OPEN] button that runs the given command. */
    private static Component open(final String command) {
        return Component.m_264568_("message.bsp_server_utilities.talk.open", "[OPEN]")
                .m_130938_(style -> style.m_131140_(ChatFormatting.AQUA).m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_264568_(
                                        "message.bsp_server_utilities.talk.open_hover",
                                        "Open the conversation"))));
    }

    /** A staff to player line: the tagged sentence, with an open button unless the talk has ended. */
    static Component playerLine(String key, String fallback) {

        MutableComponent out = Component.m_237119_().m_7220_(tag("message.bsp_server_utilities.talk.tag", "[Staff]"))
                .m_130946_(" ").m_7220_(Component.m_264568_(key, fallback)
                        .m_130940_(ChatFormatting.WHITE));
        // Lines whose key ends in ".ended" get no button.
        if (!key.endsWith(".ended")) { // nothing to open once the talk has ended
            out = out.m_130946_(" ").m_7220_(open("/su talk"));
        }
        return out;
    }

    /** A player to staff line - staff's view of the player's message and a button to open the talk. */
    static Component replyLine(Event e) {

        // Longer text keeps 79 characters plus the ellipsis, for 80 in all. For example, 100
        // characters become 79 plus the ellipsis.
        final String text = e.text().length() <= REPLY_CUT ? e.text()
                : e.text().substring(0, REPLY_CUT - 1) + "\u2026"; // ends with an ellipsis
        return Component.m_237119_().m_7220_(tag("message.bsp_server_utilities.talk.staff_tag", "[Staff msg]"))
                        .m_130946_(" ").m_7220_(Component.m_264642_(
                                "message.bsp_server_utilities.talk.replied", "%s replied:", e.name())
                                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(STAFF_COLOUR))))
                        .m_7220_(Component.m_237113_(" " + text + " ").m_130940_(ChatFormatting.WHITE))
                        .m_7220_(open("/su talk " + e.name()));
    }

    /** "X ended the conversation with Y." - observation for staff. */
    static Component endedLine(Event e) {
        return Component.m_237119_().m_7220_(tag("message.bsp_server_utilities.talk.staff_tag", "[Staff msg]"))
                .m_130946_(" ").m_7220_(Component.m_264642_(
                        "message.bsp_server_utilities.talk.staff_ended",
                        "%s ended the conversation with %s.",
                        e.staff(), e.name()).m_130940_(ChatFormatting.GRAY));
    }

    // --------------------------- test seams ---------------------------

    /** Who is on the server. */
    public static Collection<ServerPlayer> here(final MinecraftServer server) {
        return players.apply(server);
    }

    /** Sends a packet to one player. */
    public static void send(final ServerPlayer p, Object packet) {
        packets.accept(p, packet);
    }

    /** Test visibility into [OPEN]. */
    @Nullable
    public static TalkStore.Talk openOf(final UUID player) {
        return OPEN.get(player);
    }

    /** Test visibility into a pending read retry for a given player. */
    public static boolean retryDue(final UUID player) {
        return RETRY.containsKey(player);
    }

    /** Test visibility into an away popup to a given player. */
    public static boolean popupDue(final UUID player) {
        return DUE.containsKey(player);
    }

    /**
     * Swaps in fakes for tests; a null argument keeps the real hook. Clears all state.
     */
    public static void useForTests(
            @Nullable LongSupplier testClock,
            @Nullable Function<MinecraftServer, Collection<ServerPlayer>> who,
            @Nullable Predicate<ServerPlayer> staff,
            @Nullable Predicate<UUID> rules,
            @Nullable BiConsumer<ServerPlayer, Object> sent,
            @Nullable BiConsumer<ServerPlayer, Component> lines) {
        clock = testClock != null ? testClock : System::currentTimeMillis;
        players = who != null ? who : s -> List.copyOf(s.m_6846_().m_11314_());
        staffHere = staff != null ? staff : Staff::isStaff;
        atTheRules = rules != null ? rules : RulesService::busy;
        packets = sent != null ? sent : ServerUtilsNetwork::sendTo;
        chat = lines != null ? lines : ServerPlayer::m_213846_;
        // All state is cleared so each test starts empty. A null argument restores the production
        // hook.
        OPEN.clear();
        LOADING.clear();
        DUE.clear();
        RETRY.clear();
        ENDED.clear();
    }

    /** Unsets the test-seams. */
    public static void useReal() {
        // This also clears all state, as useForTests does.
        useForTests(null, null, null, null, null, null);
    }
}
