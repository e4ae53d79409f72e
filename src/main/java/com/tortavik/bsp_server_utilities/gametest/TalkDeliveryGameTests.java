/*
 * Game tests for talk delivery that run the real TalkService and TalkDelivery against fakes. Each
 * test goes through with(), which builds a World on an in-memory store, points both services'
 * hooks at the World's clock, staff set, online list and rules set, and records every packet or
 * chat line they send. The body then sends, answers, ends or prunes a conversation, drains the
 * store so queued work finishes, and checks what each mock player received and what the shared
 * talk table holds. After the body, with() puts the previous storage and the real hooks back,
 * whether or not the body failed.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.network.TalkPopupPacket;
import com.tortavik.bsp_server_utilities.network.TalkStatePacket;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.talk.TalkDelivery;
import com.tortavik.bsp_server_utilities.talk.TalkService;
import com.tortavik.bsp_server_utilities.talk.TalkStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers every test below under the mod's namespace; the second annotation stops the template
 * name being prefixed with the class name.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class TalkDeliveryGameTests {

    /**
     * The structure template each test names; it is looked up exactly as written because of the
     * annotation above.
     */
    private static final String EMPTY = "empty";

    /**
     * Translation keys the tests look for in sent chat lines; collect() finds them at any depth,
     * so a key nested inside a larger line still counts.
     */
    private static final String NEW = "message.bsp_server_utilities.talk.new";
    private static final String AWAY = "message.bsp_server_utilities.talk.away";
    private static final String ENDED = "message.bsp_server_utilities.talk.ended";
    private static final String REPLIED = "message.bsp_server_utilities.talk.replied";
    private static final String STAFF_ENDED = "message.bsp_server_utilities.talk.staff_ended";

    /**
     * One captured write: the player it was addressed to and what was sent, either a packet object
     * or a chat Component.
     */
    private record Sent(ServerPlayer to, Object what) {}

    /** One server's worth of the living world: the row store, the clock, the staff, who is on. */
    private static final class World {
        final MinecraftServer server;

        /**
         * Holds every row in memory; the beta test starts a second Storage on this same backend to
         * share one talk table between two servers.
         */
        final MemoryBackend db = new MemoryBackend();
        final Storage s;
        /**
         * Starts at the real time but moves only when a test adds to it, because the hooks read it
         * through now::get instead of the system clock.
         */
        final AtomicLong now = new AtomicLong(System.currentTimeMillis());
        /**
         * Staff membership by UUID; both the player check and the by-id check installed in with()
         * read this one set.
         */
        final Set<UUID> staff = new HashSet<>();
        /**
         * Who counts as online; with() hands the delivery hook a fresh copy on each call, so later
         * additions are seen by the next call.
         */
        final java.util.List<ServerPlayer> here = new CopyOnWriteArrayList<>();
        /**
         * Players the rules still hold; while an id is in here the away popup stays back.
         */
        final Set<UUID> atRules = new HashSet<>();
        /**
         * Every write in order, from both the packet hook and the chat hook, read back by to() and
         * cleared by clear().
         */
        final java.util.List<Sent> sent = new CopyOnWriteArrayList<>();

        World(GameTestHelper h) {
            this.server = h.m_177100_().m_7654_();
            // Starts the store as server "alpha" and drains it once so its start-up work is done
            // before any test body runs.
            this.s = Storage.startWith(server, db, "alpha");
            s.drain();
        }

        /** Drains the store, then returns the answer, or fails if there is none yet. */
        <T> T done(CompletableFuture<T> f) {
            s.drain();
            // The future must complete during the drain; one left pending throws here, and with()
            // then fails the test.
            if (!f.isDone()) throw new IllegalStateException("not answered");
            return f.join();
        }

        /** Everything written to one player, in order. */
        java.util.List<Object> to(ServerPlayer p) {
            // Matches by object identity, so only writes addressed to this exact mock player
            // object are returned.
            return sent.stream().filter(x -> x.to() == p).map(Sent::what).toList();
        }

        /**
         * Keeps only the state packets, in send order, so a test can compare the full sequence
         * with a list.
         */
        java.util.List<TalkStatePacket> states(ServerPlayer p) {
            return to(p).stream().filter(o -> o instanceof TalkStatePacket).map(o -> (TalkStatePacket) o).toList();
        }

        java.util.List<TalkPopupPacket> popups(ServerPlayer p) {
            return to(p).stream().filter(o -> o instanceof TalkPopupPacket).map(o -> (TalkPopupPacket) o).toList();
        }

        /** Every translation key, at any depth. */
        java.util.List<String> keys(ServerPlayer p) {
            // Walks each sent Component depth first, a parent's key before its children's, so the
            // list follows the text order.
            java.util.List<String> out = new ArrayList<>();
            to(p).stream()
                .filter(o -> o instanceof Component)
                .forEach(o -> collect((Component) o, out));
            return out;
        }

        /**
         * Joins the plain text of every chat line sent to the player, one per line, so checks can
         * look for names or words anywhere in it.
         */
        String text(ServerPlayer p) {
            StringBuilder b = new StringBuilder();
            to(p).stream().filter(o -> o instanceof Component).forEach(o -> b.append(((Component) o).getString()).append('\n'));
            return b.toString();
        }

        /**
         * Forgets earlier writes so a test can check only what one later step sent.
         */
        void clear() {
            sent.clear();
        }
    }

    /**
     * Lets a test body throw checked exceptions; with() wraps any of them in an
     * IllegalStateException.
     */
    private interface Body {
        void run(World world) throws Exception;
    }

    private static void collect(Component c, java.util.List<String> out) {
        // Only translatable parts carry a key; plain-text parts add nothing but their children are
        // still walked on the next line.
        if (c.m_214077_() instanceof TranslatableContents t) out.add(t.m_237508_());
        c.m_7360_().forEach(x -> collect(x, out));
    }

    private static java.util.List<String> commands(Component c) {
        java.util.List<String> out = new ArrayList<>();
        // Visits each styled piece of the text; a command spread over several pieces with the same
        // click event is added once, because of the contains check.
        c.m_7451_((style, text) -> {
            ClickEvent e = style.m_131182_();
            if (e != null && e.m_130622_() == ClickEvent.Action.RUN_COMMAND && !out.contains(e.m_130623_())) {
                out.add(e.m_130623_());
            }
            // Returning empty keeps the visit going to the end instead of stopping at the first
            // piece.
            return java.util.Optional.empty();
        }, Style.f_131099_);
        return out;
    }

    /** Runs the body with the test hooks in place, and puts the real ones back afterwards. */
    private static void with(GameTestHelper h, Body body) {
        // A fresh World per test, so no clock, staff set or sent list carries over between tests.
        World w = new World(h);
        // Service hooks: the shared clock and two staff checks, one by player and one by id on a
        // given server, both backed by w.staff.
        TalkService.useForTests(w.now::get, p -> w.staff.contains(p.m_20148_()), (srv, id) -> w.staff.contains(id));
        // Delivery hooks in this order: clock, online list, staff check, rules check, then the
        // packet and chat senders, which both append to w.sent.
        TalkDelivery.useForTests(w.now::get,
            srv -> java.util.List.copyOf(w.here),
            p -> w.staff.contains(p.m_20148_()),
            w.atRules::contains,
            (p, o) -> w.sent.add(new Sent(p, o)),
            (p, c) -> w.sent.add(new Sent(p, c)));
        // Remembers the storage in use before the swap so the finally block can restore exactly
        // it.
        Storage before = Storage.active();
        Storage.useForTests(w.s);
        try {
            body.run(w);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            // Restores the previous storage before closing this test's store, then the real hooks,
            // so nothing later still sees the fakes.
            Storage.useForTests(before);
            w.s.close();
            TalkService.useReal();
            TalkDelivery.useReal();
        }
        // Reached only when the body threw nothing; a failed check throws out of with() before
        // this line.
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_staff_line_gives_the_player_here_the_flash_the_popup_and_the_line(GameTestHelper h) {
        with(h, w -> {
            ServerPlayer ava = TestPlayers.mockServerPlayer(h);
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            w.staff.add(ava.m_20148_());
            // Ava is also staff and online, which checks that the line reaches Wren and Ava hears
            // nothing.
            w.here.add(ava); // first on the list, not alone
            w.here.add(wren);

            TalkService.Result r = w.done(TalkService.staffSend(w.server, TalkService.By.of(ava),
                wren.m_20148_(), wren.m_36316_().getName(), "Did someone take your things?"));
            h.m_246336_(r.ok(), "sent: " + r);

            // Exactly one state packet is expected, so a duplicate or a later change would fail
            // this check.
            h.m_246336_(w.states(wren).equals(java.util.List.of(new TalkStatePacket(true, true))),
                "the key shows and flashes (D634): " + w.states(wren));
            java.util.List<TalkPopupPacket> pop = w.popups(wren);
            h.m_246336_(pop.size() == 1 && pop.get(0).writer().equals(ava.m_36316_().getName())
                && pop.get(0).count() == 1 && !pop.get(0).away(), "one popup naming the writer: " + pop);
            h.m_246336_(w.keys(wren).contains(NEW) && !w.text(wren).contains("Did someone"),
                "the [OPEN] line, never the words (D649): " + w.text(wren));
            // The first chat line sent to Wren is taken as the notice whose click command is
            // checked.
            Component line = (Component) w.to(wren).stream().filter(o -> o instanceof Component).findFirst().orElseThrow();
            h.m_246336_(commands(line).equals(java.util.List.of("/su talk")),
                "[OPEN] runs /su talk (D637): " + commands(line));
            h.m_246336_(w.to(ava).isEmpty(), "staff are not told of staff lines");

            TalkStore.Talk t = w.db.talkTable().openTalk(wren.m_20148_());
            // The clock never moved, so the told time must equal the time of the staff line
            // itself.
            h.m_246336_(t != null && t.toldAt() == t.lastStaffAt() && !t.untold(),
                "recorded as told, for every server (D636): " + t);
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_answer_stops_the_flash_and_reaches_every_staff_member_here(GameTestHelper h) {
        with(h, w -> {
            ServerPlayer ava = TestPlayers.mockServerPlayer(h);
            ServerPlayer greg = TestPlayers.mockServerPlayer(h);
            ServerPlayer bob = TestPlayers.mockServerPlayer(h);
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            w.staff.add(ava.m_20148_());
            w.staff.add(greg.m_20148_());
            w.here.addAll(java.util.List.of(ava, greg, bob, wren));

            w.done(TalkService.staffSend(w.server, TalkService.By.of(ava),
                wren.m_20148_(), wren.m_36316_().getName(), "Hello"));
            // Drops the writes from the staff line so the checks below see only what the answer
            // caused.
            w.clear();

            // Wren answers locally.
            w.done(TalkService.playerSend(wren, "yes, my diamonds were gone this morning and also my iron and a whole lot of other things I had kept"));

            h.m_246336_(w.states(wren).equals(java.util.List.of(new TalkStatePacket(true, false))),
                "answered: the key stays, the flash stops: " + w.states(wren));
            for (ServerPlayer s : java.util.List.of(ava, greg)) {
                h.m_246336_(w.keys(s).contains(REPLIED),
                    "every staff member here hears the answer (D639): " + w.text(s));
                // The answer is longer than one line, so the staff copy must show the ellipsis and
                // lack the answer's tail.
                h.m_246336_(w.text(s).contains("…") && !w.text(s).contains("whole lot of other things I had kept"),
                    "cut to one line: " + w.text(s));
                // Assumes the first write to each staff member is the replied line, since clear()
                // emptied the list before the answer.
                Component line = (Component) w.to(s).get(0);
                h.m_246336_(commands(line).equals(java.util.List.of("/su talk " + wren.m_36316_().getName())),
                    "[OPEN] opens their conversation: " + commands(line));
            }
            h.m_246336_(w.to(bob).isEmpty(), "a player who is not staff hears nothing");
            h.m_246336_(w.popups(wren).isEmpty() && !w.keys(wren).contains(REPLIED),
                "the player gets no popup for their own line");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_end_takes_the_key_away_and_tells_the_other_staff(GameTestHelper h) {
        with(h, w -> {
            ServerPlayer ava = TestPlayers.mockServerPlayer(h);
            ServerPlayer greg = TestPlayers.mockServerPlayer(h);
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            w.staff.add(ava.m_20148_());
            w.staff.add(greg.m_20148_());
            w.here.addAll(java.util.List.of(ava, greg, wren));
            String n = wren.m_36316_().getName();

            w.done(TalkService.staffSend(w.server, TalkService.By.of(ava), wren.m_20148_(), n, "Sorted."));
            w.clear();

            // Greg ends the talk Ava began, so Ava is the other staff member who must be told and
            // Greg is not.
            w.done(TalkService.end(w.server, TalkService.By.of(greg), wren.m_20148_(), n));

            h.m_246336_(w.states(wren).equals(java.util.List.of(TalkStatePacket.NONE)),
                "the key goes (D633): " + w.states(wren));
            h.m_246336_(w.keys(wren).contains(ENDED) && w.popups(wren).isEmpty(),
                "the thank-you line, no popup: " + w.text(wren));
            h.m_246336_(w.keys(ava).contains(STAFF_ENDED) && w.text(ava).contains(greg.m_36316_().getName())
                && w.text(ava).contains(n), "the other staff are told who ended it with whom: " + w.text(ava));
            h.m_246336_(w.to(greg).isEmpty(), "not the one who ended it");

            // After the end, delivery keeps no open conversation for Wren on this server.
            h.m_246336_(TalkDelivery.openOf(wren.m_20148_()) == null, "nothing open here any more");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_line_written_on_another_server_reaches_the_player_here(GameTestHelper h) {
        with(h, w -> {
            // A second server, beta, beside alpha on the same store.
            Storage beta = Storage.startWith(w.server, w.db, "beta");
            try {
                beta.drain();
                ServerPlayer wren = TestPlayers.mockServerPlayer(h);

                w.done(TalkService.staffSend(w.server, TalkService.By.console("Console"),
                    wren.m_20148_(), wren.m_36316_().getName(), "From alpha"));
                // Wren was not yet in the online list when alpha sent, so nothing went out and the
                // row stays untold.
                h.m_246336_(w.to(wren).isEmpty(), "nothing for them on alpha");
                h.m_246336_(w.db.talkTable().openTalk(wren.m_20148_()).untold(), "not told yet");

                w.here.add(wren);
                // Wren now counts as online; beta picks up the stored line through its notice poll
                // and delivers it.
                beta.pollNotices();
                beta.drain();

                h.m_246336_(w.states(wren).equals(java.util.List.of(new TalkStatePacket(true, true))),
                    "beta gives them the flashing key: " + w.states(wren));
                h.m_246336_(w.popups(wren).size() == 1 && w.popups(wren).get(0).writer().equals("Console")
                    && w.keys(wren).contains(NEW), "and the popup and line");
                // Drains both stores so the told mark is written back before the shared table is
                // read.
                w.s.drain();
                beta.drain();
                h.m_246336_(!w.db.talkTable().openTalk(wren.m_20148_()).untold(), "told, in the shared table");
            } finally {
                beta.close();
            }
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void lines_sent_while_away_bring_one_popup_after_login_and_never_again(GameTestHelper h) {
        with(h, w -> {
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            UUID id = wren.m_20148_();
            String n = wren.m_36316_().getName();

            w.done(TalkService.staffSend(w.server, TalkService.By.panel("Ava"), id, n, "First"));
            // The second line comes 1000 ms after the first, giving two untold lines by one
            // writer.
            w.now.addAndGet(1000);
            w.done(TalkService.staffSend(w.server, TalkService.By.panel("Ava"), id, n, "Second"));

            // Login: the player is here and the rules hold them.
            w.here.add(wren);
            w.atRules.add(id);
            TalkDelivery.onLogin(wren);
            w.s.drain();

            h.m_246336_(w.states(wren).equals(java.util.List.of(new TalkStatePacket(true, true))),
                "the key's state at login: " + w.states(wren));
            h.m_246336_(TalkDelivery.popupDue(id) && w.popups(wren).isEmpty(), "the popup waits");

            // While the rules hold them, no popup comes.
            w.now.addAndGet(6001);
            TalkDelivery.tick(w.server);
            h.m_246336_(w.popups(wren).isEmpty(), "not while the rules hold them (D636)");

            w.atRules.remove(id);
            // Released, then 5990 ms later, which is still under the 6000 ms the check names.
            w.now.addAndGet(5990);
            TalkDelivery.tick(w.server);
            h.m_246336_(w.popups(wren).isEmpty(), "and only 6000 ms after they were let through");

            // 5990 + 20 = 6010 ms after release, past the delay, so this tick sends the popup.
            w.now.addAndGet(20);
            TalkDelivery.tick(w.server);
            w.s.drain();
            java.util.List<TalkPopupPacket> pop = w.popups(wren);
            // Two lines by the one writer "Ava", with the away wording.
            h.m_246336_(pop.equals(java.util.List.of(new TalkPopupPacket("Ava", 2, true))),
                "one popup for both lines, by their one writer, the away wording: " + pop);
            h.m_246336_(w.keys(wren).contains(AWAY) && !w.keys(wren).contains(NEW), "the away line: " + w.keys(wren));
            h.m_246336_(!w.db.talkTable().openTalk(id).untold(), "told, for every server");

            // Logging in again brings no second popup for the same lines.
            TalkDelivery.onLogout(wren);
            w.clear();
            TalkDelivery.onLogin(wren);
            w.s.drain();
            h.m_246336_(!TalkDelivery.popupDue(id) && w.states(wren).equals(java.util.List.of(new TalkStatePacket(true, true))),
                "the key still flashes, no second popup");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void lines_from_two_staff_while_away_name_nobody(GameTestHelper h) {
        with(h, w -> {
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            UUID id = wren.m_20148_();

            w.done(TalkService.staffSend(w.server, TalkService.By.panel("Ava"), id, "Wren", "One"));
            w.now.addAndGet(1000);
            w.done(TalkService.staffSend(w.server, TalkService.By.console("Console"), id, "Wren", "Two"));
            w.now.addAndGet(1000);
            // Lines from Ava, Console, then Ava again: three lines with two distinct writers.
            w.done(TalkService.staffSend(w.server, TalkService.By.panel("Ava"), id, "Wren", "Three"));

            w.here.add(wren);
            TalkDelivery.onLogin(wren);
            w.s.drain();
            w.now.addAndGet(6001);
            TalkDelivery.tick(w.server);
            w.s.drain();

            // With more than one writer the popup names nobody, so the writer is empty and the
            // count is 3.
            h.m_246336_(w.popups(wren).equals(java.util.List.of(new TalkPopupPacket("", 3, true))),
                "three lines, two writers: nobody named (R3b): " + w.popups(wren));
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_line_arriving_during_the_login_read_is_handled_after_it(GameTestHelper h) {
        with(h, w -> {
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            UUID id = wren.m_20148_();
            w.here.add(wren);

            // Starts the login read but does not drain it, so the event below lands while the read
            // is pending.
            TalkDelivery.onLogin(wren);
            // The notice lands before the login read has been drained.
            TalkDelivery.deliver(w.server, new TalkDelivery.Event(77, id, "Wren", "staff", "Ava",
                "hi", w.now.get(), w.now.get(), 0, 0, "staff"));
            h.m_246336_(w.to(wren).isEmpty(), "held until the login read is done");

            w.s.drain();
            h.m_246336_(w.popups(wren).size() == 1, "then handled: " + w.to(wren));
            // The event's state follows the login read's state.
            java.util.List<TalkStatePacket> st = w.states(wren);
            h.m_246336_(st.size() == 2 && st.get(0).equals(TalkStatePacket.NONE)
                && st.get(1).equals(new TalkStatePacket(true, true)), "after the read's state, never under it: " + st);
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_conversation_that_ends_itself_takes_the_key_away_and_tells_no_staff(GameTestHelper h) {
        with(h, w -> {
            ServerPlayer ava = TestPlayers.mockServerPlayer(h);
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            w.staff.add(ava.m_20148_());
            w.here.addAll(java.util.List.of(ava, wren));

            w.done(TalkService.staffSend(w.server, TalkService.By.of(ava),
                wren.m_20148_(), wren.m_36316_().getName(), "Hello?"));
            w.clear();

            // 91 × 86,400,000 = 7,862,400,000 ms, one day past the 90 days with no line that the
            // check names.
            w.now.addAndGet(91L * 86_400_000L);
            w.done(TalkService.prune(w.server));

            h.m_246336_(w.states(wren).equals(java.util.List.of(TalkStatePacket.NONE))
                && w.keys(wren).contains(ENDED), "the key goes after 90 days with no line (D643)");
            // A pruned talk has no staff member who ended it, so staff receive nothing.
            h.m_246336_(w.to(ava).isEmpty(), "nobody ended it: no staff line");
        });
    }
}
