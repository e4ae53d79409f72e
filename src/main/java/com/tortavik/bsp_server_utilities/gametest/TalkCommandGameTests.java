package com.tortavik.bsp_server_utilities.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_server_utilities.network.TalkActionPacket;
import com.tortavik.bsp_server_utilities.network.TalkAnswerPacket;
import com.tortavik.bsp_server_utilities.network.TalkLinePacket;
import com.tortavik.bsp_server_utilities.network.TalkViewPacket;
import com.tortavik.bsp_server_utilities.players.Joined;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.talk.TalkCommands;
import com.tortavik.bsp_server_utilities.talk.TalkDelivery;
import com.tortavik.bsp_server_utilities.talk.TalkService;
import com.tortavik.bsp_server_utilities.talk.TalkWindows;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The talk commands: {@code /su msg} finds the player anywhere on the network, online or
 * offline; {@code /su talks} lists the open conversations and {@code /su talk} opens the
 * player's or the staff window, with live updates while it is open.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class TalkCommandGameTests {

    private static final String EMPTY = "empty";

    private record Sent(ServerPlayer to, Object what) { }

    private static final class World {
        final MinecraftServer server;
        final MemoryBackend db = new MemoryBackend();
        final Storage s;
        /**
         * The clock starts at the real time but moves only through addAndGet, and every service
         * under test reads it through now::get. The tests can therefore set waits to the exact
         * minute.
         */
        final AtomicLong now = new AtomicLong(System.currentTimeMillis());
        final Set<UUID> staff = new HashSet<>();
        final List<ServerPlayer> here = new CopyOnWriteArrayList<>();
        final List<Sent> sent = new CopyOnWriteArrayList<>();

        World(GameTestHelper h) {
            server = h.m_177100_().m_7654_();
            // The name "alpha" given here is the one the messages report as where a player is
            // online.
            s = Storage.startWith(server, db, "alpha");
            s.drain();
        }

        void run(ServerPlayer p, Ear ear, String command) throws CommandSyntaxException {
            // The ear passed in is what the test reads replies from. A command the source may not
            // run throws CommandSyntaxException, which the permission test counts as a refusal.
            CommandSourceStack src = p.m_20203_().m_165484_(ear).m_81325_(0);
            server.m_129892_().m_82094_().execute(command, src);
            // Drained after every command, so the assertions that follow see the storage as the
            // command left it.
            s.drain();
        }

        <T> List<T> sentTo(ServerPlayer p, Class<T> kind) {
            // Matches the recipient by reference, so each mock player only sees packets and
            // messages addressed to that exact object.
            return sent.stream().filter(x -> x.to() == p && kind.isInstance(x.what()))
                    .map(x -> kind.cast(x.what())).toList();
        }
    }

    private interface Body { void run(World w) throws Exception; }

    /**
     * Swaps the services, the storage and the window state for test versions, runs the body, then
     * puts everything back in the finally block. A failing test does not leave its fakes in place
     * for the next one.
     */
    private static void with(GameTestHelper h, Body body) {
        World w = new World(h);
        TalkService.useForTests(w.now::get, p -> w.staff.contains(p.m_20148_()),
                (srv, id) -> w.staff.contains(id));
        // List.copyOf hands delivery a fixed copy of who is here for that call. Both sender
        // callbacks record into sent, so packets and chat lines can be asserted alike.
        TalkDelivery.useForTests(w.now::get, srv -> List.copyOf(w.here),
                p -> w.staff.contains(p.m_20148_()), id -> false,
                (p, o) -> w.sent.add(new Sent(p, o)), (p, c) -> w.sent.add(new Sent(p, c)));
        TalkCommands.useClockForTests(w.now::get);
        // Reset both before and after the body, so windows watched in one test never receive lines
        // in another.
        TalkWindows.resetForTests();
        // The active storage is captured before the swap, so it can be restored even if the body
        // throws.
        Storage before = Storage.active();
        Storage.useForTests(w.s);
        try {
            body.run(w);
        } catch (Exception e) {
            // Body may throw checked exceptions and the test method cannot, so they are wrapped.
            // The test then fails instead of succeeding.
            throw new IllegalStateException(e);
        } finally {
            Storage.useForTests(before);
            w.s.close();
            TalkService.useReal();
            TalkDelivery.useReal();
            TalkCommands.useClockForTests(null);
            TalkWindows.resetForTests();
        }
        // Reached only when the body finished without throwing.
        h.m_177412_();
    }

    private static String name(ServerPlayer p) {
        return p.m_36316_().getName();
    }

    /**
     * {@code /su msg} finds the player by name across the network and writes the conversation —
     * online sends it right away, offline writes it for when they log on. Unknown names and
     * staff members are refused.
     */
    @GameTest(m_177046_ = EMPTY)
    public void su_msg_finds_the_player_online_offline_or_not_at_all(GameTestHelper h) {
        with(h, w -> {
            ServerPlayer ava = TestPlayers.mockServerPlayer(h);
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            w.staff.add(ava.m_20148_());
            w.here.addAll(List.of(ava, wren));
            Ear ear = new Ear();

            w.run(ava, ear, "su msg " + name(wren) + " Did someone take your things?");
            // The message text is matched in its flattened form, with the key and its arguments
            // separated by "|".
            h.m_246336_(ear.flat().contains(
                            "<message.bsp_server_utilities.talk.cmd.sent_online|" + name(wren) + "|alpha>"),
                    "sent, online here: " + ear.flat());
            h.m_246336_(w.db.talkTable().openTalk(wren.m_20148_()) != null, "the conversation is open");

            // Across the network: a name another peer put in the list is findable, any case
            UUID pebble = UUID.randomUUID();
            // Inserted directly with "beta" as the peer, and then looked up by the lowercase
            // "pebbleaway", so the search must ignore case.
            w.db.insertPlayer(new Joined(pebble, "PebbleAway", w.now.get(), "beta"));
            ear.heard.clear();
            w.run(ava, ear, "su msg pebbleaway Your claim is back.");
            h.m_246336_(ear.flat().contains(
                            "<message.bsp_server_utilities.talk.cmd.sent_offline|PebbleAway>"),
                    "found in the network's list, any case: " + ear.flat());
            h.m_246336_(w.db.talkTable().openTalk(pebble) != null,
                    "written for when they log on");

            // Nothing by that name
            ear.heard.clear();
            w.run(ava, ear, "su msg Nobody_Here_123 hello");
            h.m_246336_(ear.flat().contains(
                            "<message.bsp_server_utilities.talk.cmd.unknown|Nobody_Here_123>"),
                    "nobody of that name: " + ear.flat());

            // And never to a staff member
            ear.heard.clear();
            UUID mod = UUID.randomUUID();
            w.staff.add(mod);
            w.db.insertPlayer(new Joined(mod, "ModMolly", w.now.get(), "beta"));
            w.run(ava, ear, "su msg ModMolly hello");
            h.m_246336_(ear.flat().contains("talk.cmd.refused.to_staff|ModMolly"),
                    "never to staff (D641): " + ear.flat());
        });
    }

    /**
     * Writing to a player, listing conversations and opening another player's window are for
     * staff. Players other than staff only have {@code /su talk}.
     */
    @GameTest(m_177046_ = EMPTY)
    public void players_who_are_not_staff_have_only_su_talk(GameTestHelper h) {
        with(h, w -> {
            ServerPlayer bob = TestPlayers.mockServerPlayer(h);
            w.here.add(bob);
            Ear ear = new Ear();

            // All three commands are staff-only. Each one must throw, and a single run that gets
            // through fails the loop.
            for (String cmd : List.of("su msg someone hello", "su talks", "su talk someone")) {
                boolean refused = false;
                try {
                    w.run(bob, ear, cmd);
                } catch (CommandSyntaxException expected) {
                    refused = true;
                }
                h.m_246336_(refused, "a player who is not staff cannot run " + cmd);
            }

            // /su talk is theirs — nothing open shows the words for it
            w.run(bob, ear, "su talk");
            h.m_246336_(ear.flat().contains("talk.cmd.none_open"),
                    "/su talk works for them, and says when nothing is open: " + ear.flat());
            h.m_246336_(w.sentTo(bob, TalkViewPacket.class).isEmpty(), "no window without a conversation");
        });
    }

    /**
     * {@code /su talk} shows the player only the conversation that is open, nothing before it,
     * and watches it so its lines arrive live.
     */
    @GameTest(m_177046_ = EMPTY)
    public void su_talk_opens_the_players_window_with_the_open_conversation_only(GameTestHelper h) {
        with(h, w -> {
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            w.here.add(wren);
            UUID id = wren.m_20148_();

            // An older, ended conversation must not appear — only the open one does
            w.s.drain();
            done(w, TalkService.staffSend(w.server, TalkService.By.panel("Ava"), id, name(wren), "Old one"));
            done(w, TalkService.end(w.server, TalkService.By.panel("Ava"), id, name(wren)));
            // The clock is moved forward so the new conversation starts strictly after the ended
            // one.
            w.now.addAndGet(1000);
            done(w, TalkService.staffSend(w.server, TalkService.By.panel("Rowan"), id, name(wren), "New one"));

            w.run(wren, new Ear(), "su talk");

            List<TalkViewPacket> v = w.sentTo(wren, TalkViewPacket.class);
            h.m_246336_(v.size() == 1 && !v.get(0).staff() && v.get(0).player().equals(id),
                    "the player's window: " + v);
            List<TalkViewPacket.Entry> lines = v.get(0).lines();
            // The view holds exactly one line, the staff line (kind 0). The ended conversation's
            // line and its end must not appear.
            h.m_246336_(lines.size() == 1 && lines.get(0).text().equals("New one")
                            && lines.get(0).staff().equals("Rowan")
                            && lines.get(0).kind() == 0,
                    "only the open conversation, never the ended one (D633): " + lines);
            h.m_246336_(id.equals(TalkWindows.watching(id)), "its lines will arrive live");
        });
    }

    private static <T> T done(World w, CompletableFuture<T> f) {
        w.s.drain();
        return f.join();
    }

    /**
     * The staff view: the player's earlier conversations and the open one, oldest first; where
     * they are right now; who opened the conversation and since when; whether they saw it.
     * Refused for staff members.
     */
    @GameTest(m_177046_ = EMPTY)
    public void su_talk_player_opens_the_staff_window_with_90_days_and_where_they_are(GameTestHelper h) {
        with(h, w -> {
            ServerPlayer ava = TestPlayers.mockServerPlayer(h);
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            w.staff.add(ava.m_20148_());
            w.here.addAll(List.of(ava, wren));
            UUID id = wren.m_20148_();

            // An earlier, ended conversation and an open one — one view shows both
            done(w, TalkService.staffSend(w.server, TalkService.By.panel("Halden"), id, name(wren),
                    "Your claim is too close to spawn."));
            done(w, TalkService.end(w.server, TalkService.By.panel("Halden"), id, name(wren)));
            // A minute passes between the ended conversation and the new one, so oldest-first
            // ordering is measurable.
            w.now.addAndGet(60_000);
            done(w, TalkService.staffSend(w.server, TalkService.By.panel("Ava_Builds"), id, name(wren),
                    "We put your claim back."));

            w.run(ava, new Ear(), "su talk " + name(wren));

            List<TalkViewPacket> v = w.sentTo(ava, TalkViewPacket.class);
            h.m_246336_(v.size() == 1 && v.get(0).staff() && v.get(0).name().equals(name(wren)),
                    "the staff window: " + v);
            TalkViewPacket p = v.get(0);
            h.m_246336_(p.where().equals("alpha") && p.openedBy().equals("Ava_Builds")
                            && p.openSince() > 0,
                    "where they are and who started it (R2): " + p);
            h.m_246336_(p.seen(), "they were told (online here)");
            List<Byte> kinds = p.lines().stream().map(TalkViewPacket.Entry::kind).toList();
            // Expected order: the earlier line (0), that conversation's end (2), then the open
            // conversation's line (0).
            h.m_246336_(kinds.equals(List.of((byte) 0, (byte) 2, (byte) 0)),
                    "the earlier conversation with its end, then the open one: " + kinds);

            // For staff: refused, like /su msg
            UUID mod = UUID.randomUUID();
            w.staff.add(mod);
            w.db.insertPlayer(new Joined(mod, "ModMolly", w.now.get(), "beta"));
            Ear ear = new Ear();
            w.run(ava, ear, "su talk ModMolly");
            // A size of 1 means that no second view was sent beyond the one from the earlier
            // command.
            h.m_246336_(ear.flat().contains("talk.cmd.refused.to_staff")
                            && w.sentTo(ava, TalkViewPacket.class).size() == 1,
                    "refused for staff (D641): " + ear.flat());
        });
    }

    /**
     * While a window is open, new lines arrive in it live; nothing arrives for staff who did not
     * open one. The player's window sends but cannot end; the staff window's key ends the
     * conversation, and a closed window gets nothing more. This drives the windows server-side.
     */
    @GameTest(m_177046_ = EMPTY)
    public void lines_arrive_live_and_the_windows_keys_work(GameTestHelper h) {
        with(h, w -> {
            ServerPlayer ava = TestPlayers.mockServerPlayer(h);
            ServerPlayer greg = TestPlayers.mockServerPlayer(h);
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            w.staff.add(ava.m_20148_());
            w.staff.add(greg.m_20148_());
            w.here.addAll(List.of(ava, greg, wren));
            UUID id = wren.m_20148_();

            // Staff wrote, then the player opens her window, then Ava opens hers
            w.run(ava, new Ear(), "su msg " + name(wren) + " Hello");
            w.run(wren, new Ear(), "su talk");
            w.run(ava, new Ear(), "su talk " + name(wren));
            // Cleared so that each following assertion counts only what the next action produced.
            w.sent.clear();

            // Her window key reaches the staff window, live
            TalkWindows.onAction(wren, new TalkActionPacket((byte) 0, id, "hi, yes"));
            w.s.drain();
            for (ServerPlayer p : List.of(ava, wren)) {
                List<TalkLinePacket> l = w.sentTo(p, TalkLinePacket.class);
                // Kind 1 is the player's own line, as opposed to kind 0 for the staff lines above.
                h.m_246336_(l.size() == 1 && l.get(0).line().kind() == 1
                                && l.get(0).line().text().equals("hi, yes"),
                        "the answer arrives live in both windows: " + l);
            }
            // A staff member without the window open gets nothing
            h.m_246336_(w.sentTo(greg, TalkLinePacket.class).isEmpty(),
                    "not to staff without the window open");

            // A refusal comes back to the one who sent it, with its reason
            w.sent.clear();
            // Text made only of spaces is refused with "EMPTY", and the answer goes only to the
            // sender.
            TalkWindows.onAction(ava, new TalkActionPacket((byte) 0, id, "   "));
            w.s.drain();
            h.m_246336_(w.sentTo(ava, TalkAnswerPacket.class).equals(
                            List.of(new TalkAnswerPacket("EMPTY"))),
                    "a refusal comes back with its reason: " + w.sentTo(ava, TalkAnswerPacket.class));

            // The player's end key does nothing: the conversation stays open
            TalkWindows.onAction(wren, new TalkActionPacket((byte) 1, id, ""));
            w.s.drain();
            h.m_246336_(w.db.talkTable().openTalk(id) != null, "the player's window has no END");

            // A key for a window that is not open does nothing
            TalkWindows.onAction(ava, new TalkActionPacket((byte) 0, UUID.randomUUID(), "to someone else"));
            w.s.drain();
            h.m_246336_(w.sentTo(ava, TalkLinePacket.class).isEmpty(),
                    "a staff key for a window that is not open does nothing");

            // The staff window's key ends it, and the end arrives in both windows
            TalkWindows.onAction(ava, new TalkActionPacket((byte) 1, id, ""));
            w.s.drain();
            for (ServerPlayer p : List.of(ava, wren)) {
                // The end is kind 2, and it must reach the player's window as well as the staff
                // window.
                h.m_246336_(w.sentTo(p, TalkLinePacket.class).stream()
                                .anyMatch(l -> l.line().kind() == 2),
                        "the end arrives in both windows");
            }
            h.m_246336_(w.db.talkTable().openTalk(id) == null, "ended");

            // The player closes her window; a new conversation reaches only the staff window
            TalkWindows.onAction(wren, new TalkActionPacket((byte) 2, id, ""));
            w.sent.clear();
            w.run(ava, new Ear(), "su msg " + name(wren) + " One more thing");
            h.m_246336_(w.sentTo(wren, TalkLinePacket.class).isEmpty()
                            && w.sentTo(ava, TalkLinePacket.class).size() == 1,
                    "a closed window gets nothing; the staff window still open gets the new conversation's line");
        });
    }

    /**
     * {@code /su talks} lists every open conversation, replies waiting first (longest wait on
     * top, silent last), each shown with how long it has been waiting, and each name a button
     * that opens that player's window.
     */
    @GameTest(m_177046_ = EMPTY)
    public void su_talks_lists_waiting_replies_first(GameTestHelper h) {
        with(h, w -> {
            ServerPlayer ava = TestPlayers.mockServerPlayer(h);
            ServerPlayer early = TestPlayers.mockServerPlayer(h);
            ServerPlayer late = TestPlayers.mockServerPlayer(h);
            w.staff.add(ava.m_20148_());
            w.here.addAll(List.of(ava, early, late));

            // Three open conversations: one never answered, two answered at different times
            UUID quiet = UUID.randomUUID();
            done(w, TalkService.staffSend(w.server, TalkService.By.panel("Ava"), quiet, "QuietOne", "Hello?"));
            done(w, TalkService.staffSend(w.server, TalkService.By.panel("Ava"), early.m_20148_(), name(early), "Hello?"));
            done(w, TalkService.staffSend(w.server, TalkService.By.panel("Ava"), late.m_20148_(), name(late), "Hello?"));
            // Early answers one minute after the sends and late answers six minutes after them.
            // Quiet never answers.
            w.now.addAndGet(60_000);
            done(w, TalkService.playerSend(early, "answered first"));
            w.now.addAndGet(300_000);
            done(w, TalkService.playerSend(late, "answered later"));
            w.now.addAndGet(240_000); // now: early waiting 9 min, late 4, quiet 10

            Ear ear = new Ear();
            w.run(ava, ear, "su talks");
            String f = ear.flat();
            // The names are located by their first index, so a < b < c checks the order early,
            // late, quiet.
            int a = f.indexOf(name(early));
            int b = f.indexOf(name(late));
            int c = f.indexOf("QuietOne");
            h.m_246336_(f.contains("talk.cmd.open_header|3") && a >= 0 && a < b && b < c,
                    "waiting longest first, then the rest: " + f);
            // Waits are counted from the player's last answer. Early answered at 60 s and the
            // clock now reads 600 s, so 540 s gives 9 min. Late answered at 360 s, so 240 s gives
            // 4 min.
            h.m_246336_(f.contains(name(early) + " <message.bsp_server_utilities.talk.cmd.waiting|9 min>")
                            && f.contains(name(late) + " <message.bsp_server_utilities.talk.cmd.waiting|4 min>"),
                    "how long each waited: " + f);
            // Quiet never answered, so it shows the time since sending instead: 600 s, or 10 min.
            h.m_246336_(f.contains("QuietOne <message.bsp_server_utilities.talk.cmd.sent|10 min>")
                            && f.contains("talk.cmd.offline_unseen"),
                    "sent, offline, not seen yet: " + f);
            // Each name is a button to their window
            List<String> clicks = new ArrayList<>();
            // Walks every styled piece of every heard line and collects the click command of each
            // piece that has one. Returning empty keeps the walk going to the end.
            ear.heard.forEach(line -> line.m_7451_((style, text) -> {
                if (style.m_131182_() != null) clicks.add(style.m_131182_().m_130623_());
                return Optional.empty();
            }, Style.f_131099_));
            // Checks one player who answered and the one who never did, so both kinds of row carry
            // the button.
            h.m_246336_(clicks.contains("/su talk " + name(early))
                            && clicks.contains("/su talk QuietOne"),
                    "each name opens the staff window: " + clicks);
        });
    }

    /** A {@link CommandSource} that keeps what it was told. */
    private static final class Ear implements CommandSource {
        final List<Component> heard = new CopyOnWriteArrayList<>();

        @Override
        public void m_213846_(Component message) {
            heard.add(message);
        }

        @Override
        public boolean m_6999_() {
            return true;
        }

        @Override
        public boolean m_7028_() {
            return true;
        }

        @Override
        public boolean m_6102_() {
            return false;
        }

        /** Every heard line, walked by {@link #flatten}, one per line. */
        String flat() {
            StringBuilder b = new StringBuilder();
            heard.forEach(c -> {
                flatten(c, b);
                b.append('\n');
            });
            return b.toString();
        }
    }

    /** Walks a component tree (siblings and translatable arguments included) into one string,
     * translation keys kept readable so assertions can name the shape of the message. */
    private static void flatten(Component c, StringBuilder b) {
        // A translatable node becomes "<key|arg|arg>", with Component arguments flattened in
        // place. For example, unknown with "Nobody_Here_123" becomes
        // "<message.bsp_server_utilities.talk.cmd.unknown|Nobody_Here_123>".
        if (c.m_214077_() instanceof TranslatableContents t) {
            b.append('<').append(t.m_237508_());
            for (Object a : t.m_237523_()) {
                b.append('|');
                if (a instanceof Component ac) flatten(ac, b);
                else b.append(a);
            }
            b.append('>');
        } else if (c.m_214077_() instanceof LiteralContents l) {
            b.append(l.f_237368_());
        }
        c.m_7360_().forEach(x -> flatten(x, b));
    }
}
