/*
 * Game tests for private staff-to-player conversations, run once against a shared in-memory
 * backend behind a Storage named "alpha" and once against a lone server's own world save. Each
 * test goes through with(), which installs a controllable clock, a staff set and a fixed action
 * key into TalkService and WebActions, swaps the active Storage, and puts everything back
 * afterwards. Calls to TalkService return futures, so done() drains the storage before reading
 * them. Results are checked against the returned rows, the backend's talk table, the Action Log
 * and the signed copy on each line.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.talk.TalkBook;
import com.tortavik.bsp_server_utilities.talk.TalkData;
import com.tortavik.bsp_server_utilities.talk.TalkService;
import com.tortavik.bsp_server_utilities.talk.TalkStore;
import com.tortavik.bsp_server_utilities.talk.TalkTable;
import com.tortavik.bsp_server_utilities.web.WebActions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Private conversations between staff and players: on shared storage, in a
 * lone server's save, and the signed copies each line carries for the panel.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class TalkGameTests {

    private static final String EMPTY = "empty";
    /**
     * One day in milliseconds (86,400,000), used to move the test clock 80 and 91 days ahead.
     */
    private static final long DAY = 24L * 3_600_000L;

    /** A fixed action key, so a signed line can be read back. */
    private static final byte[] KEY = new byte[32];

    static {
        // Fills the key with fixed bytes so that open() can recompute the same signature that
        // WebActions produced with this key.
        for (int i = 0; i < KEY.length; i++) KEY[i] = (byte) (i * 11 + 3);
    }

    /**
     * Body of one test, run inside with(); db and storage are null when the test runs without
     * shared storage, and staff is the live set the installed staff checks read.
     */
    private interface Body {
        void run(MinecraftServer server, @Nullable MemoryBackend db,
                 @Nullable Storage storage, AtomicLong now, Set<UUID> staff) throws Exception;
    }

    /** One world on the chosen store, with the clock and the staff checks the tests need. */
    private static void with(GameTestHelper h, boolean shared, Body body) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // Only a shared run gets a backend and a Storage; a lone run passes nulls to the body, and
        // done(null, ...) then does no draining.
        MemoryBackend db = shared ? new MemoryBackend() : null;
        Storage s = shared ? Storage.startWith(server, db, "alpha") : null;
        // Drains once so work queued while the storage started is finished before the test writes.
        if (s != null) s.drain();

        // The test clock starts at real time and moves only when a test changes it, so rate
        // windows and ages are exact.
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        Set<UUID> staff = new HashSet<>();
        // Both staff checks read the same set, so ids added to it inside the body still count,
        // whether the check gets a player or a bare UUID.
        TalkService.useForTests(now::get,
                p -> staff.contains(p.m_20148_()),
                (srv, id) -> staff.contains(id));
        WebActions.useForTests(KEY, null, null);

        // Saves the active Storage so the finally block can restore it after the test swaps in its
        // own (null for a lone run).
        Storage before = Storage.active();
        Storage.useForTests(s);
        // Any exception from the body, checked or not, is rethrown wrapped in
        // IllegalStateException, and h.m_177412_() after the block is then skipped.
        try {
            body.run(server, db, s, now, staff);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            // Restores the previous Storage before closing this one, then puts the real
            // TalkService and WebActions back so later tests get neither the test clock nor the
            // test key.
            Storage.useForTests(before);
            if (s != null) s.close();
            TalkService.useReal();
            WebActions.useReal();
        }
        h.m_177412_();
    }

    /** The answer of a call, once its storage has finished it. */
    private static <T> T done(@Nullable Storage s, CompletableFuture<T> f) {
        // Draining first lets the storage finish queued work; a lone run passes null and its
        // future must already be complete.
        if (s != null) s.drain();
        // A future still pending after the drain fails the test here rather than blocking in
        // join().
        if (!f.isDone()) throw new IllegalStateException("not answered");
        return f.join();
    }

    /**
     * "p" followed by the first 8 characters of a random UUID, so each run uses a player name no
     * earlier row has.
     */
    private static String name() { return "p" + UUID.randomUUID().toString().substring(0, 8); }

    @Nullable
    private static JsonObject open(String signed) {
        // The first 65 characters are treated as the part signText puts before the text; anything
        // with no text after them is rejected.
        if (signed.length() < 65 + 1) return null;
        String text = signed.substring(65);
        // Accepts the copy only when signing the remaining text with KEY reproduces the whole
        // string exactly, then parses that text as a JSON object.
        return WebActions.signText(KEY, text).equals(signed)
                ? JsonParser.parseString(text).getAsJsonObject() : null;
    }

    private static long logged(MemoryBackend db, String text) throws Exception {
        // Counts the entries returned by loadLog(0, 1000) whose text equals the given text
        // exactly, so a start logged twice counts 2.
        return db.loadLog(0, 1000).stream().map(LogEntry::text).filter(t -> t.equals(text)).count();
    }

    // ---- staff side ----------------------------------------------------

    /**
     * The staff side: lines from different staff members to one
     * player go into one conversation, not one per writer.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_staff_line_opens_one_conversation_that_all_staff_share(GameTestHelper h) {
        with(h, true, (server, db, s, now, staff) -> {
        ServerPlayer ava = TestPlayers.mockServerPlayer(h);
        ServerPlayer greg = TestPlayers.mockServerPlayer(h);
        staff.add(ava.m_20148_()); staff.add(greg.m_20148_());
        UUID wren = UUID.randomUUID();
        String n = name();

        // Ava's line comes first, so it is the one that opens the conversation for the player id
        // wren.
        TalkService.Result a = done(s, TalkService.staffSend(server,
                TalkService.By.of(ava), wren, n, "Hi, did someone take your things?"));
        // Moves the clock one second so Greg's line is strictly newer and is the newest line.
        now.addAndGet(1000);
        TalkService.Result b = done(s, TalkService.staffSend(server,
                TalkService.By.of(greg), wren, n, "We are checking the logs."));

        h.m_246336_(a.ok() && b.ok(), "both sent: " + a + " " + b);
        // opened() is true only for the call that created the conversation; Greg's call joins the
        // existing one.
        h.m_246336_(a.written().opened() && !b.written().opened(),
                "the first opened it, the second joined it");
        h.m_246336_(a.written().talk().id() == b.written().talk().id(),
                "one conversation for the player (D631)");

        // history() reads every conversation of the player with its lines; here it gives one
        // conversation with two lines in writing order.
        TalkBook.History hist = done(s, TalkService.history(server, wren));
        h.m_246336_(hist.talks().size() == 1 && hist.lines().size() == 2,
                "one conversation, two lines: " + hist);
        h.m_246336_(hist.lines().get(0).staff().equals(ava.m_36316_().getName())
                && hist.lines().get(1).staff().equals(greg.m_36316_().getName()),
                "each staff line names its writer");
        TalkStore.Talk t = hist.open();
        h.m_246336_(t != null && t.openedBy().equals(ava.m_36316_().getName())
                && t.name().equals(n), "opened by the first writer, for the player: " + t);
        // The newest line is a staff line, so the conversation waits on the player and not on
        // staff.
        h.m_246336_(t.waitingOnPlayer() && !t.waitingOnStaff(),
                "the newest line is from staff: the key flashes (D634)");

        // One start in the Action Log, none per line.
        h.m_246336_(logged(db, "started a private conversation with " + n) == 1,
                "one Action Log entry for the start, none per line (D644)");
        });
    }

    // ---- the player ---------------------------------------------------

    /**
     * The player answers inside an open conversation, and never starts one:
     * staff write first.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_player_answers_only_into_an_open_conversation(GameTestHelper h) {
        with(h, true, (server, db, s, now, staff) -> {
        ServerPlayer wren = TestPlayers.mockServerPlayer(h);

        // The player sends before any conversation exists, so the answer is NO_TALK with no
        // written row.
        TalkService.Result first = done(s, TalkService.playerSend(wren, "hello?"));
        h.m_246336_(first.outcome() == TalkService.Outcome.NO_TALK && first.written() == null,
                "staff write first (D633): " + first);
        // Reads the backend directly to show the refused send created no conversation.
        h.m_246336_(db.talkTable().talksOf(wren.m_20148_()).isEmpty(),
                "and nothing was opened by it");

        // The console writes although the staff set is empty, so this opens the conversation the
        // player then answers.
        done(s, TalkService.staffSend(server, TalkService.By.console("Console"),
                wren.m_20148_(), wren.m_36316_().getName(), "Are you there?"));
        now.addAndGet(5000);

        // Five seconds later the player's line goes into the open conversation as kind "player"
        // with an empty staff name.
        TalkService.Result r = done(s, TalkService.playerSend(wren, "yes, here"));
        h.m_246336_(r.ok() && r.written().line().kind().equals("player")
                && r.written().line().staff().isEmpty(), "their answer: " + r);
        h.m_246336_(r.written().talk().waitingOnStaff() && !r.written().talk().waitingOnPlayer(),
                "answered: the flash stops, staff are waiting (D634, D639)");
        });
    }

    // ---- ending ---------------------------------------------------------

    /**
     * Any staff member may end it, not only the one who opened it; the line
     * after an end starts a new conversation.
     */
    @GameTest(m_177046_ = EMPTY)
    public void any_staff_member_ends_it_once_and_the_next_line_opens_a_new_one(GameTestHelper h) {
        with(h, true, (server, db, s, now, staff) -> {
        ServerPlayer ava = TestPlayers.mockServerPlayer(h);
        ServerPlayer greg = TestPlayers.mockServerPlayer(h);
        ServerPlayer wren = TestPlayers.mockServerPlayer(h);
        staff.add(ava.m_20148_()); staff.add(greg.m_20148_());
        String n = wren.m_36316_().getName();

        // Keeps the first conversation's id to compare with the one opened after the end.
        long firstId = done(s, TalkService.staffSend(server, TalkService.By.of(ava),
                wren.m_20148_(), n, "Your claim is back.")).written().talk().id();
        done(s, TalkService.playerSend(wren, "thanks!"));
        now.addAndGet(1000);

        // Greg ends it although Ava opened it and the player wrote last.
        TalkService.Result end = done(s, TalkService.end(server, TalkService.By.of(greg),
                wren.m_20148_(), n));
        h.m_246336_(end.outcome() == TalkService.Outcome.ENDED,
                "a staff member who did not write last ends it (D632): " + end);
        TalkStore.Talk t = end.written().talk();
        h.m_246336_(!t.open() && t.endedBy().equals(greg.m_36316_().getName())
                && end.written().line().kind().equals("end"),
                "ended, by them, with an end line");

        // A second end finds no open conversation and answers NO_TALK, so no second end line is
        // written.
        TalkService.Result again = done(s, TalkService.end(server, TalkService.By.of(ava),
                wren.m_20148_(), n));
        h.m_246336_(again.outcome() == TalkService.Outcome.NO_TALK,
                "only once: " + again);

        // After the end the player has no open conversation, so their line is refused like one
        // sent before any start.
        TalkService.Result late = done(s, TalkService.playerSend(wren, "one more thing"));
        h.m_246336_(late.outcome() == TalkService.Outcome.NO_TALK,
                "the player cannot reopen it (D633): " + late);

        now.addAndGet(1000);
        // A staff line after the end opens a new conversation with a new id instead of reopening
        // the ended one.
        TalkService.Result next = done(s, TalkService.staffSend(server, TalkService.By.of(ava),
                wren.m_20148_(), n, "One more question."));
        h.m_246336_(next.written().opened() && next.written().talk().id() != firstId,
                "the next staff line starts a new conversation");
        TalkBook.History hist = done(s, TalkService.history(server, wren.m_20148_()));
        // history() lists the newest conversation first: the open one at index 0, the ended one
        // after it.
        h.m_246336_(hist.talks().size() == 2 && hist.talks().get(0).open()
                        && !hist.talks().get(1).open(),
                "the new one first, the ended one kept: " + hist.talks());
        // playerView() shows only the open conversation, and its one line is "One more question.".
        TalkBook.History mine = done(s, TalkService.playerView(server, wren.m_20148_()));
        h.m_246336_(mine.talks().size() == 1 && mine.lines().size() == 1,
                "the player sees only the open conversation: " + mine.lines());

        // Two starts (the first and the reopened one) and one end: the refused second end adds no
        // entry.
        h.m_246336_(logged(db, "ended the private conversation with " + n) == 1
                && logged(db, "started a private conversation with " + n) == 2,
                "the Action Log: each start and the end");
        });
    }

    /** Only staff write, and never to staff, whatever the client said. */
    @GameTest(m_177046_ = EMPTY)
    public void only_staff_write_and_never_to_staff(GameTestHelper h) {
        with(h, true, (server, db, s, now, staff) -> {
        ServerPlayer ava = TestPlayers.mockServerPlayer(h);
        ServerPlayer bob = TestPlayers.mockServerPlayer(h);
        staff.add(ava.m_20148_());
        UUID wren = UUID.randomUUID();
        UUID mod = UUID.randomUUID();
        staff.add(mod);

        // Bob is not in the staff set, so both his send and his end are refused as NOT_STAFF.
        TalkService.Result r = done(s, TalkService.staffSend(server, TalkService.By.of(bob),
                wren, name(), "hi"));
        h.m_246336_(r.outcome() == TalkService.Outcome.NOT_STAFF, "a player who is not staff: " + r);

        r = done(s, TalkService.end(server, TalkService.By.of(bob), wren, "Wren"));
        h.m_246336_(r.outcome() == TalkService.Outcome.NOT_STAFF, "nor ends one: " + r);

        // The target id is in the staff set, so the (server, id) check marks it as staff and the
        // send is TO_STAFF.
        r = done(s, TalkService.staffSend(server, TalkService.By.of(ava), mod, "Moddy", "hi"));
        h.m_246336_(r.outcome() == TalkService.Outcome.TO_STAFF
                && r.message().contains("staff room"), "never to another staff member (D641): " + r);

        // The panel proved the rank itself; the written target is not a player.
        r = done(s, TalkService.staffSend(server, TalkService.By.panel("Ava"), mod, "Moddy", "hi"));
        h.m_246336_(r.outcome() == TalkService.Outcome.TO_STAFF, "not from the panel either: " + r);
        r = done(s, TalkService.staffSend(server, TalkService.By.panel("Ava"), wren, name(), "From the panel"));
        h.m_246336_(r.ok(), "the panel (it checked the rank, D630): " + r);

        // Neither TO_STAFF refusal stored a conversation for the staff target.
        h.m_246336_(db.talkTable().talksOf(mod).isEmpty(),
                "nothing stored for the refused ones");
        });
    }

    // ---- bounds ----------------------------------------------------------

    /**
     * Lines are plain and bounded: colour codes and invisible characters are
     * taken out, long lines and fast ones are refused with a reason.
     */
    @GameTest(m_177046_ = EMPTY)
    public void lines_are_plain_and_limited_in_length_and_rate(GameTestHelper h) {
        with(h, true, (server, db, s, now, staff) -> {
        ServerPlayer ava = TestPlayers.mockServerPlayer(h);
        ServerPlayer wren = TestPlayers.mockServerPlayer(h);
        staff.add(ava.m_20148_());
        UUID id = wren.m_20148_();
        String n = wren.m_36316_().getName();
        TalkService.By by = TalkService.By.of(ava);

        // A line of only spaces counts as EMPTY.
        h.m_246336_(done(s, TalkService.staffSend(server, by, id, n, "   ")).outcome()
                == TalkService.Outcome.EMPTY, "nothing to send");
        // 257 characters is refused as TOO_LONG.
        h.m_246336_(done(s, TalkService.staffSend(server, by, id, n, "x".repeat(257))).outcome()
                == TalkService.Outcome.TOO_LONG, "257 characters refused");

        // 11 characters of prefix plus 240 makes 251, under the refused 257, so the line is
        // accepted and only stripped.
        TalkService.Result ok = done(s, TalkService.staffSend(server, by, id, n,
                "\u00A7cRed\u202E and " + "y".repeat(240)));
        h.m_246336_(ok.ok() && !ok.written().line().text().contains("\u00A7")
                        && !ok.written().line().text().contains("\u202E"),
                "colour codes and invisible characters taken out (D642): " + ok.written().line().text());

        // Staff may send 30 lines a minute, the player 10.
        // Ava already sent one line above, so 29 more fit and the 31st does not.
        for (int i = 1; i < 30; i++)
            h.m_246336_(done(s, TalkService.staffSend(server, by, id, n, "line " + i)).ok(),
                    "line " + i + " of 30");
        // The clock has not moved, so every send above falls in the same minute; the test counts
        // on the EMPTY and TOO_LONG refusals not using up Ava's allowance of 30.
        h.m_246336_(done(s, TalkService.staffSend(server, by, id, n, "too many"))
                        .outcome() == TalkService.Outcome.TOO_FAST, "the 31st in a minute");
        // The player has sent nothing yet, so all 10 answers fit and the 11th is refused.
        for (int i = 0; i < 10; i++)
            h.m_246336_(done(s, TalkService.playerSend(wren, "answer " + i)).ok(),
                    "answer " + i + " of 10");
        h.m_246336_(done(s, TalkService.playerSend(wren, "eleven")).outcome()
                == TalkService.Outcome.TOO_FAST, "the player's 11th in a minute");

        // 60,001 ms is one millisecond past a minute, so both the staff and the player allowances
        // are free again.
        now.addAndGet(60_001);
        h.m_246336_(done(s, TalkService.staffSend(server, by, id, n, "a minute later")).ok()
                && done(s, TalkService.playerSend(wren, "me too")).ok(),
                "a minute later both write again");
        });
    }

    /**
     * Lines go after 90 days; an open conversation left with no line is
     * ended, and an ended one left with no line is dropped.
     */
    @GameTest(m_177046_ = EMPTY)
    public void lines_go_after_90_days_and_a_conversation_left_empty_ends_itself(GameTestHelper h) {
        with(h, true, (server, db, s, now, staff) -> {
        TalkTable t = db.talkTable();
        UUID quiet = UUID.randomUUID();   // one line, then silence
        UUID busy = UUID.randomUUID();    // an old line and a new one
        UUID closed = UUID.randomUUID();  // already ended, left empty
        long start = now.get();

        // All three first lines are written at start; quiet's and busy's stay open, closed's is
        // ended two seconds later.
        done(s, TalkService.staffSend(server, TalkService.By.console("Console"), quiet, "Quiet", "Hello?"));
        done(s, TalkService.staffSend(server, TalkService.By.console("Console"), busy, "Busy", "Hello?"));
        done(s, TalkService.staffSend(server, TalkService.By.console("Console"), closed, "Closed", "Hello?"));
        now.addAndGet(2000);
        done(s, TalkService.end(server, TalkService.By.console("Console"), closed, "Closed"));

        // Busy's second line is written at day 80, so it is only 11 days old at the prune below.
        now.set(start + 80 * DAY);
        done(s, TalkService.staffSend(server, TalkService.By.console("Console"), busy, "Busy", "Still there?"));

        // At day 91 the lines from start and start plus 2 s are past 90 days: quiet 1, busy 1,
        // closed 2, which makes the four counted below.
        now.set(start + 91 * DAY);
        // A conversation created 5 seconds before the prune with no line yet, to show the prune
        // leaves a fresh empty one open.
        TalkStore.Talk opening = t.openOrCreateTalk(UUID.randomUUID(), "Opening", now.get() - 5000, "Ava");

        List<TalkBook.Written> heard = new ArrayList<>();
        BiConsumer<MinecraftServer, TalkBook.Written> ear = (srv, w) -> heard.add(w);
        // The listener is removed in the finally block so it does not stay registered for other
        // tests.
        TalkService.onChange(ear);
        try {
            TalkBook.Pruned p = done(s, TalkService.prune(server));
            // Only the busy line from day 80 remains of the five lines written.
            h.m_246336_(p.lines() == 4, "the four lines older than 90 days went: " + p);
            h.m_246336_(p.ended().size() == 1 && p.ended().get(0).talk().player().equals(quiet),
                    "the conversation left with no line ended itself (D643): " + p.ended());
            TalkStore.Talk q = t.talksOf(quiet).get(0);
            h.m_246336_(!q.open() && q.endedBy().isEmpty()
                    && t.talkLines(List.of(q.id())).size() == 1,
                    "ended by nobody, with its end line: " + q);
            // Only quiet's ending is reported to listeners, so the list holds one written row.
            h.m_246336_(heard.size() == 1,
                    "the listeners heard it (the key goes): " + heard.size());
            h.m_246336_(t.talksOf(closed).isEmpty(),
                    "an ended conversation with no line left is dropped");
            h.m_246336_(t.openTalk(busy) != null && t.talkLines(List.<Long>of(t.openTalk(busy).id())).size() == 1,
                    "a newer line keeps its conversation open");
            // The conversation opened 5 seconds ago has no lines but is not ended.
            h.m_246336_(t.talk(opening.id()) != null && t.talk(opening.id()).open(),
                    "one being opened this minute is left alone");
        } finally {
            TalkService.removeListenerForTests(ear);
        }
        });
    }

    // ---- two servers -------------------------------------------------------

    /**
     * Two servers work the same conversation: the conversation is the player's,
     * not the world's.
     */
    @GameTest(m_177046_ = EMPTY)
    public void two_servers_on_the_same_tables_keep_one_conversation(GameTestHelper h) {
        with(h, true, (server, db, s, now, staff) -> {
        // A second Storage named "beta" on the same backend, closed in the finally block even when
        // a check fails.
        Storage beta = Storage.startWith(server, db, "beta");
        try {
            beta.drain();
            UUID wren = UUID.randomUUID();

            // Both servers open it at once: both get the same row.
            TalkStore.Talk a = db.openOrCreateTalk(wren, "Wren", now.get(), "Ava");
            // The second open for the same player returns the first row, keeping "Ava" as opener
            // instead of "Orin".
            TalkStore.Talk b = db.openOrCreateTalk(wren, "Wren", now.get(), "Orin");
            h.m_246336_(a.id() == b.id() && b.openedBy().equals("Ava"),
                    "one open conversation per player: " + a + " " + b);

            // Writes straight through TalkBook on the backend as beta; the last argument returns
            // an empty string for any input.
            TalkBook.Written w = TalkBook.staffWrites(db, wren, "Wren", "Orin", "From beta",
                    now.get() + 1, "beta", x -> "");
            h.m_246336_(w.talk().id() == a.id() && !w.opened()
                    && w.line().server().equals("beta"),
                    "beta's line joins alpha's conversation: " + w);

            // Ending twice, from both: one end line.
            TalkBook.Written e1 = TalkBook.end(db, wren, "Ava", now.get() + 2, "alpha", x -> "");
            // Both ends use the same timestamp; the first closes the conversation and the second
            // finds none open and returns null.
            TalkBook.Written e2 = TalkBook.end(db, wren, "Orin", now.get() + 2, "beta", x -> "");
            h.m_246336_(e1 != null && e2 == null, "ended once: the first end wins");
        } finally {
            beta.close();
        }
        });
    }

    // ---- a lone server and parity -------------------------------------------

    /**
     * A server with no shared storage keeps everything in the world's save:
     * its own conversations, read back the same after a restart.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_lone_server_keeps_conversations_in_its_save(GameTestHelper h) {
        with(h, false, (server, db, s, now, staff) -> {
        UUID wren = UUID.randomUUID();

        // With no storage there is nothing to drain, so the future must already be complete when
        // done() checks it.
        TalkService.Result r = done(null, TalkService.staffSend(server,
                TalkService.By.console("Console"), wren, "Wren", "Kept in the world"));
        h.m_246336_(r.ok(), "answered at once without shared storage (D645): " + r);

        // The lone server's conversations sit in the table held by TalkData for this server.
        TalkTable saved = TalkData.get(server).table();
        TalkStore.Talk t = saved.openTalk(wren);
        h.m_246336_(t != null && saved.talkLines(List.of(t.id())).size() == 1,
                "in this world's save");

        // A restart: the save read back reads the same.
        TalkTable copy = TalkTable.load(saved.save());
        // Reloading from save() stands in for a restart: the reloaded table must give back an
        // equal conversation and equal lines.
        TalkStore.Talk c = copy.openTalk(wren);
        h.m_246336_(c != null && c.equals(t)
                        && copy.talkLines(List.of(c.id())).equals(saved.talkLines(List.of(t.id()))),
                "and read back the same after a restart");
        // A conversation created after reloading gets an id above the saved one, so the next id
        // survives the round trip.
        h.m_246336_(copy.openOrCreateTalk(UUID.randomUUID(), "N", now.get(), "X").id() > t.id(),
                "new conversations never reuse an id");

        // Ends Wren's conversation so the world's table holds no open conversation for Wren after
        // the test.
        done(null, TalkService.end(server, TalkService.By.console("Console"), wren, "Wren"));
        });
    }

    /**
     * Every line in a reply carries a copy signed with the action key for the
     * panel; a server with no key keeps its lines and signs nothing.
     */
    @GameTest(m_177046_ = EMPTY)
    public void every_line_carries_a_signed_copy_for_the_panel(GameTestHelper h) {
        with(h, true, (server, db, s, now, staff) -> {
        ServerPlayer wren = TestPlayers.mockServerPlayer(h);

        // Sent from the panel, which the staff set does not check, so it opens the conversation
        // with an empty staff set.
        TalkService.Result r = done(s, TalkService.staffSend(server, TalkService.By.panel("Ava"),
                wren.m_20148_(), wren.m_36316_().getName(), "Signed"));
        // The player's answer and the end line below are checked the same way as the staff line.
        TalkService.Result a = done(s, TalkService.playerSend(wren, "and answered"));
        TalkService.Result e = done(s, TalkService.end(server, TalkService.By.panel("Ava"),
                wren.m_20148_(), "Wren"));

        for (TalkService.Result x : List.of(r, a, e)) {
            TalkStore.Line l = x.written().line();
            // open() returns null unless the signed copy matches KEY, so o is null only for an
            // unsigned or altered copy.
            JsonObject o = open(l.line());
            h.m_246336_(o != null, "signed with the action key: " + l.line());
            // Each field of the signed JSON must match the stored row, and the server name is
            // "alpha", the name given to the shared Storage.
            h.m_246336_(o.get("type").getAsString().equals("talk") && o.get("v").getAsInt() == 1
                    && o.get("uid").getAsString().equals(l.uid())
                    && o.get("talk").getAsLong() == l.talk()
                    && o.get("player").getAsString().equals(wren.m_20148_().toString())
                    && o.get("at").getAsLong() == l.at() && o.get("kind").getAsString().equals(l.kind())
                    && o.get("staff").getAsString().equals(l.staff())
                    && o.get("text").getAsString().equals(l.text())
                    && o.get("server").getAsString().equals("alpha"),
                    "the copy says what the row says: " + o);
        }
        h.m_246336_(r.written().line().staff().equals("Ava")
                && e.written().line().kind().equals("end"), "the panel's name on its lines");

        // No key on this server: the line is still kept, and it signs nothing.
        WebActions.useForTests(null, null, null);
        // Installs no key for the rest of the test; with() puts the real WebActions back
        // afterwards.
        TalkService.Result unsigned = done(s, TalkService.staffSend(server,
                TalkService.By.panel("Ava"), wren.m_20148_(), "Wren", "No key here"));
        // The send still succeeds and stores the line, but its signed copy is an empty string.
        h.m_246336_(unsigned.ok() && unsigned.written().line().line().isEmpty(),
                "without a key the line is kept and its copy is empty (the panel will not show it)");
        });
    }
}
