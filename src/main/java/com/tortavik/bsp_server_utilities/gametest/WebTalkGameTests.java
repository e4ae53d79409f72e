/*
 * Runs panel conversations end to end on an in-memory store. The with helper starts Storage on a
 * MemoryBackend, installs test hooks on WebActions, WebAgent, TalkService, TalkDelivery and
 * WebTalk, runs a Body, and restores every hook in finally. Actions are built as JSON, signed with
 * the test key and passed to WebActions.handle through ask, which drains storage so deferred
 * answers finish. Signed lines that come back, in an answer or in the live list that WebTalk's
 * sent hook fills, are checked by opened, which signs the body again and compares. Whether a
 * player counts as staff is decided by a set that each body can change.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.talk.TalkDelivery;
import com.tortavik.bsp_server_utilities.talk.TalkService;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;
import com.tortavik.bsp_server_utilities.web.WebTalk;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Gametests for panel conversations: the action in, the signed copy and the
 * panel's copy out.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class WebTalkGameTests {

    /**
     * Structure template name shared by all tests here.
     */
    private static final String EMPTY = "empty";

    /** A known test key. */
    private static final byte[] KEY = new byte[32];

    static {
        // Runs once at class load, so every test signs with the same key.
        for (int i = 0; i < KEY.length; i++) KEY[i] = (byte) (i * 9 + 1);
    }

    /**
     * Static and only ever incremented, so action ids keep changing across tests.
     */
    private static int counter;

    /** A signed talk action by the staff member, naming the player. */
    private static String action(long at, String rank, String action, UUID player,
            String name, @Nullable String text) {
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        // Joins the counter with a random UUID, so two otherwise equal actions still carry
        // different ids.
        o.addProperty("id", "talk-" + (++counter) + "-" + UUID.randomUUID());
        o.addProperty("at", at);
        o.addProperty("by", "Ana_Mod");
        o.addProperty("rank", rank);
        // The server id comes from the running Storage, so action must be called inside with,
        // after Storage.startWith.
        o.addProperty("server", Storage.currentServerId());
        o.addProperty("action", action);
        o.addProperty("player", player.toString());
        o.addProperty("name", name);
        if (text != null) o.addProperty("text", text);
        return WebActions.sign(KEY, o.toString());
    }

    /** The signed line's inside, verified against the key -- the panel's own step. */
    @Nullable
    private static JsonObject opened(String signed) {
        // Everything after the first dot is taken as the body and signed again; the line passes
        // only if that gives back the exact same string. A line with no dot, or with any changed
        // character, gives null.
        int dot = signed.indexOf('.');
        if (dot < 0) return null;
        String json = signed.substring(dot + 1);
        return WebActions.signText(KEY, json).equals(signed)
                ? com.google.gson.JsonParser.parseString(json).getAsJsonObject() : null;
    }

    private static void with(GameTestHelper h, Body body) {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        // Starts storage named alpha on the in-memory backend and drains it once before the body
        // runs.
        Storage s = Storage.startWith(server, db, "alpha");
        s.drain();
        // One fixed now feeds every clock hook, so actions signed at now are fresh and all times
        // agree.
        long now = System.currentTimeMillis();
        Set<UUID> staff = new HashSet<>();
        List<String> live = new CopyOnWriteArrayList<>();
        WebActions.useForTests(KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        // Both staff checks read the same set, so adding an id to staff inside a body makes that
        // player count as staff.
        TalkService.useForTests(() -> now, p -> staff.contains(p.m_20148_()), (srv, id) -> staff.contains(id));
        // Live delivery reaches no one in a test: the assertions read what we tell.
        TalkDelivery.useForTests(() -> now, srv -> java.util.List.of(), p -> false, id -> false, (p, o) -> { }, (p, c) -> { });
        // The sent hook appends each line WebTalk tells the panel to live, which the checks then
        // read.
        WebTalk.sentForTests(live::add);
        // The active Storage is saved here and put back in finally, so the in-memory one doesn't
        // stay active after the test.
        Storage before = Storage.active();
        Storage.useForTests(s);
        try {
            body.run(server, db, s, now, staff, live);
        } catch (Exception e) {
            // Checked exceptions from the body are wrapped as unchecked, so with itself declares
            // none.
            throw new IllegalStateException(e);
        } finally {
            // Restored before closing the test storage, so the active Storage never points at a
            // closed one.
            Storage.useForTests(before);
            s.close();
            WebActions.useReal();
            WebAgent.useReal();
            TalkService.useReal();
            TalkDelivery.useReal();
            WebTalk.sentForTests(null);
        }
        h.m_177412_();
    }

    private interface Body { void run(MinecraftServer server, MemoryBackend db, Storage s,
            long now, Set<UUID> staff, List<String> live) throws Exception; }

    /**
     * Returns the answer at once when there is no later part. Otherwise it drains storage so the
     * deferred work runs, and fails if the future is still unfinished rather than blocking on
     * join.
     */
    private static WebActions.Answer ask(MinecraftServer server, Storage s, String payload) {
        WebActions.Answer a = WebActions.handle(server, payload);
        // A null answer means no handler took the payload, as happens while the agent is off.
        if (a == null) throw new IllegalStateException("not handled");
        if (a.later() == null) return a;
        s.drain();
        if (!a.later().isDone()) throw new IllegalStateException("no answer");
        return a.later().join();
    }

    /** A line opens the talk, the answer carries the signed copy, the panel is told the same. */
    @GameTest(m_177046_ = EMPTY)
    public void a_line_from_the_panel_is_written_and_answered_with_its_signed_copy(GameTestHelper h) {
        with(h, (server, db, s, now, staff, live) -> {
            // A random id that no player has, so the player is offline.
            UUID wren = UUID.randomUUID(); // offline
            WebActions.Answer a = ask(server, s,
                    action(now, "MODERATOR", "talk_send", wren, "Wren_88", "Did someone take your things?"));
            h.m_246336_(a.ok(), "every rank sends (D630): " + a);
            JsonObject data = a.data().getAsJsonObject();
            // opened gives null on a bad signature; the checks test for null before reading
            // fields.
            JsonObject line = opened(data.get("line").getAsString());
            h.m_246336_(line != null && line.get("type").getAsString().equals("talk")
                    && line.get("kind").getAsString().equals("staff")
                    && line.get("staff").getAsString().equals("Ana_Mod")
                    && line.get("text").getAsString().equals("Did someone take your things?")
                    && line.get("player").getAsString().equals(wren.toString())
                    && line.get("name").getAsString().equals("Wren_88"),
                    "the answer holds the line's signed copy, by the staff member's name: " + line);
            // For an offline player, where is empty and the outcome is still SENT.
            h.m_246336_(data.get("where").getAsString().isEmpty()
                    && data.get("outcome").getAsString().equals("SENT"), "offline: where is empty: " + data);
            // The live copy must be the very same signed string as the one in the answer.
            h.m_246336_(live.size() == 1 && live.get(0).equals(data.get("line").getAsString()),
                    "told to the panel live, the same copy: " + live);
            h.m_246336_(db.talkTable().openTalk(wren) != null
                    && db.talkTable().openTalk(wren).openedBy().equals("Ana_Mod"),
                    "the conversation, opened by them");
            // The Action Log names the panel.
            h.m_246336_(db.loadLog(0, 100).stream().anyMatch(e ->
                    e.actor().equals("Ana_Mod (panel)") && e.text().equals("started a private conversation with Wren_88")),
                    "the Action Log's start, by \"Ana_Mod (panel)\" (D644)");
            // addTo writes a talk flag into the given object; true means this server takes panel
            // conversations.
            JsonObject snap = new JsonObject();
            WebTalk.addTo(snap);
            h.m_246336_(snap.get("talk").getAsBoolean(), "the snapshot says this server takes them");
        });
    }

    /** The panel ends a conversation; staff targets and nonsense are refused. */
    @GameTest(m_177046_ = EMPTY)
    public void the_panel_ends_a_conversation_and_is_refused_as_in_game(GameTestHelper h) {
        with(h, (server, db, s, now, staff, live) -> {
            UUID wren = UUID.randomUUID();
            UUID mod = UUID.randomUUID();
            // Adding mod to staff makes the TalkService hooks treat it as staff for the refusal
            // below.
            staff.add(mod);

            // Opens a conversation so talk_end has one to close; clearing live leaves only the end
            // line to count.
            ask(server, s, action(now, "ADMIN", "talk_send", wren, "Wren_88", "Hello"));
            live.clear();
            // Sent with a different rank than the opening line; the staff field still carries the
            // by name, Ana_Mod.
            WebActions.Answer end = ask(server, s, action(now, "OWNER", "talk_end", wren, "Wren_88", null));
            JsonObject line = opened(end.data().getAsJsonObject().get("line").getAsString());
            h.m_246336_(end.ok() && line != null && line.get("kind").getAsString().equals("end")
                    && line.get("staff").getAsString().equals("Ana_Mod"), "ended, by them: " + line);
            h.m_246336_(db.talkTable().openTalk(wren) == null && live.size() == 1, "closed, and told live");

            // Again: nothing to end.
            WebActions.Answer again = ask(server, s, action(now, "OWNER", "talk_end", wren, "Wren_88", null));
            h.m_246336_(!again.ok()
                    && again.data().getAsJsonObject().get("outcome").getAsString().equals("NO_TALK"),
                    "nothing open: " + again.message());

            // A staff target: refused.
            WebActions.Answer toStaff = ask(server, s, action(now, "OWNER", "talk_send", mod, "Moddy", "hi"));
            h.m_246336_(!toStaff.ok() && toStaff.message().contains("staff room"),
                    "never to staff (D641): " + toStaff.message());
            // Empty text: nothing to send.
            WebActions.Answer empty = ask(server, s, action(now, "OWNER", "talk_send", wren, "Wren_88", "   "));
            // Text of three spaces counts as empty, giving the outcome EMPTY.
            h.m_246336_(!empty.ok()
                    && empty.data().getAsJsonObject().get("outcome").getAsString().equals("EMPTY"),
                    "nothing to send: " + empty.message());
            // A name that is no name: refused.
            WebActions.Answer bad = ask(server, s, action(now, "OWNER", "talk_send", wren, "not a name!", "hi"));
            // The name has spaces and a '!', so it is refused with this exact message even though
            // the UUID is valid.
            h.m_246336_(!bad.ok() && bad.message().equals("That is not a player."),
                    "a name that is not a name: " + bad.message());
        });
    }

    /** A line from the game is told to the panel; with the agent off nothing is told. */
    @GameTest(m_177046_ = EMPTY)
    public void lines_written_in_game_are_told_to_the_panel_and_nothing_while_it_is_off(GameTestHelper h) {
        with(h, (server, db, s, now, staff, live) -> {
            // A mock ServerPlayer is used here so the player side can send its own answer.
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            s.drain();
            // The staff side, by the console.
            TalkService.staffSend(server, TalkService.By.console("Console"),
                    wren.m_20148_(), wren.m_36316_().getName(), "From the game");
            s.drain();
            // The player's answer.
            TalkService.playerSend(wren, "my answer");
            s.drain();

            // The console line comes first and the player's answer second, so index 1 is the
            // answer.
            h.m_246336_(live.size() == 2, "both lines told live: " + live);
            JsonObject answer = opened(live.get(1));
            h.m_246336_(answer != null && answer.get("kind").getAsString().equals("player")
                    && answer.get("text").getAsString().equals("my answer"), "the answer, signed: " + answer);

            // The agent off here: the line is still written, nothing is told.
            live.clear();
            // With the agent off, lines are still stored but not told, and handle returns null for
            // actions, the case ask treats as not handled.
            WebAgent.useForTests(false, null, null);
            TalkService.staffSend(server, TalkService.By.console("Console"),
                    wren.m_20148_(), wren.m_36316_().getName(), "While the panel is off");
            s.drain();
            h.m_246336_(live.isEmpty(), "nothing told while the panel is off here");
            // Three lines in the open talk: the two earlier ones and the one sent while the agent
            // was off.
            h.m_246336_(db.talkTable().talkLines(List.of(
                    db.talkTable().openTalk(wren.m_20148_()).id())).size() == 3, "the line is still written");
            // And the agent off means the actions are off too.
            h.m_246336_(WebActions.handle(server,
                    action(now, "OWNER", "talk_send", wren.m_20148_(), "Wren", "x")) == null,
                    "and no action is taken");
        });
    }
}
