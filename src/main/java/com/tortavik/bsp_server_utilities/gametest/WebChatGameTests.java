package com.tortavik.bsp_server_utilities.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;
import com.tortavik.bsp_server_utilities.web.WebChat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Chat in the panel: lines sent out, stored, and staff lines shown in game. */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class WebChatGameTests {

    /** Template name every test runs in. */
    private static final String EMPTY = "empty";

    private static final byte[] KEY = new byte[32];
    static {
        for (int i = 0; i < KEY.length; i++) { KEY[i] = (byte) (i * 7); }
    }

    /** A marker for anything a test writes, and finds again. */
    private static String marker() { return "c" + UUID.randomUUID().toString().substring(0, 7); }

    /** Opens a signed chat line; null when it is not signed with the key. */
    private static JsonObject open(String signed) {
        String body = signed.substring(65);
        return WebActions.signText(KEY, body).equals(signed)
                ? JsonParser.parseString(body).getAsJsonObject() : null;
    }

    /** Every line that leaves the game reaches the panel, signed, with its sender and the time. */
    @GameTest(m_177046_ = EMPTY)
    public void a_public_line_goes_to_the_panel_signed_with_its_server_player_and_time(GameTestHelper h) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        List<String> sent = new ArrayList<>();
        String m = marker();
        WebActions.useForTests(KEY, null, null);
        WebAgent.useForTests(true, null, null);
        WebChat.useForTests(() -> 1_800_000_000_123L, null, null, sent::add);
        try {
            WebChat.onChat(new ServerChatEvent(p, "hello " + m, Component.m_237113_("hello " + m)));
            h.m_246336_(sent.size() == 1, "one line sent: " + sent);
            JsonObject o = open(sent.get(0));
            h.m_246336_(o != null, "signed with the action key, as the panel checks it");
            h.m_246336_(o.get("type").getAsString().equals("chat")
                    && o.get("v").getAsInt() == 1
                    && o.get("kind").getAsString().equals("player"), "a chat line, version 1, said by a player");
            h.m_246336_(o.get("text").getAsString().equals("hello " + m)
                    && o.get("name").getAsString().equals(p.m_36316_().getName())
                    && o.get("player").getAsString().equals(p.m_20148_().toString()),
                    "the words, the name and the player's id: " + o);
            h.m_246336_(o.get("server").getAsString().equals(Storage.currentServerId())
                            && o.get("at").getAsLong() == 1_800_000_000_123L
                            && o.get("uid").getAsString().length() == 36,
                    "this server, the time, a one-time id");
        } finally {
            WebChat.useReal();
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

    /** Nothing else escapes: cancelled and empty lines, a turned-off panel, or no key. */
    @GameTest(m_177046_ = EMPTY)
    public void cancelled_lines_an_empty_line_a_switched_off_panel_or_no_key_send_nothing(GameTestHelper h) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        List<String> sent = new ArrayList<>();
        WebActions.useForTests(KEY, null, null);
        WebAgent.useForTests(true, null, null);
        WebChat.useForTests(null, null, null, sent::add);
        try {
            ServerChatEvent team = new ServerChatEvent(p, "team only", Component.m_237113_("team only"));
            team.setCanceled(true);
            WebChat.onChat(team);
            h.m_246336_(sent.isEmpty(), "a line another mod cancelled never reached the others, so not the panel either");
            h.m_246336_(WebChat.capture(p, "   ") == null && sent.isEmpty(), "nothing to say: nothing sent");
            WebAgent.useForTests(false, null, null);
            h.m_246336_(WebChat.capture(p, "hello") == null && sent.isEmpty(), "the panel off on this server: nothing sent");
            WebAgent.useForTests(true, null, null);
            WebActions.useForTests(null, null, null);
            h.m_246336_(WebChat.capture(p, "hello") == null && sent.isEmpty(),
                    "no action key: nothing sent (it would be dropped unsigned)");
            WebActions.useForTests(KEY, null, null);
            // Right-to-left overrides and C1 controls are stripped as well.
            String bidi = JsonParser.parseString(WebChat.capture(p, "ab‮cd\u0085e"))
                    .getAsJsonObject().get("text").getAsString();
            h.m_246336_(bidi.equals("ab cd e"),
                    "right-to-left overrides and C1 controls out too (audit): " + bidi);
            String json = WebChat.capture(p, "a§cb\u0007 " + "x".repeat(400));
            String t = JsonParser.parseString(json).getAsJsonObject().get("text").getAsString();
            h.m_246336_(t.length() == 256 && t.startsWith("a cb  x") && !t.contains("§"),
                    "section signs and control characters out, 256 characters at most: " + t);
        } finally {
            WebChat.useReal();
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

    /** The best effort still reaches the table: one write per batch, not one per line. */
    @GameTest(m_177046_ = EMPTY)
    public void chat_lines_reach_the_shared_table_in_one_write(GameTestHelper h) throws Exception {
        var server = h.m_177100_().m_7654_();
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        MemoryBackend db = new MemoryBackend();
        Storage s = Storage.startWith(server, db, "Chat-Alpha");
        s.drain();
        Storage.useForTests(s);
        WebActions.useForTests(KEY, null, null);
        WebAgent.useForTests(true, null, null);
        WebChat.useForTests(null, null, null, null);
        String m = marker();
        try {
            WebChat.capture(p, "one " + m);
            WebChat.capture(p, "two " + m);
            WebChat.capture(p, "three " + m);
            h.m_246336_(db.webChat().isEmpty(), "written on the storage worker, not on the server thread");
            s.drain();
            List<StorageBackend.WebChat> rows = db.webChat();
            h.m_246336_(rows.size() == 3, "all three lines in the table: " + rows.size());
            StorageBackend.WebChat r = rows.get(1);
            JsonObject o = open(r.line());
            h.m_246336_(o != null && o.get("text").getAsString().equals("two " + m)
                            && r.text().equals("two " + m) && r.server().equals("Chat-Alpha")
                            && r.name().equals(p.m_36316_().getName())
                            && r.uid().equals(o.get("uid").getAsString()),
                    "each row: the signed line and its plain columns for searching");
            // The same line saved again is stored once.
            db.saveWebChat(List.of(rows.get(0)));
            h.m_246336_(db.webChat().size() == 3, "a line already stored is not stored twice");
            h.m_246336_(s.chatDropped() == 0, "nothing dropped");
            // The database comes back mid-stream: the line waiting is
            // kept and written with the next one — the best effort is delayed,
            // not thrown away.
            db.setFailing(true);
            WebChat.capture(p, "while down " + m);
            s.drain();
            db.setFailing(false);
            h.m_246336_(db.webChat().size() == 3, "the database away: not written");
            WebChat.capture(p, "back " + m);
            s.drain();
            h.m_246336_(db.webChat().size() == 5
                            && db.webChat().stream().anyMatch(x -> x.text().equals("while down " + m)),
                    "the line kept waiting is written with the next one (audit)");
        } finally {
            Storage.useForTests(null);
            WebChat.useReal();
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

    /** Builds a signed say order the way the panel sends it. */
    private static String say(long at, String id, String rank, String voice, String text) {
        JsonObject a = new JsonObject();
        a.addProperty("v", 1);
        a.addProperty("id", id);
        a.addProperty("at", at);
        a.addProperty("by", "Ana_Mod");
        a.addProperty("rank", rank);
        a.addProperty("server", Storage.currentServerId());
        a.addProperty("action", "say");
        a.addProperty("voice", voice);
        a.addProperty("text", text);
        return WebActions.sign(KEY, a.toString());
    }

    /** A panel say order shows the line to this server's players as staff, hover and all, and writes the Action Log. */
    @GameTest(m_177046_ = EMPTY)
    public void say_shows_the_staff_line_with_its_hover_and_writes_the_action_log(GameTestHelper h) {
        var server = h.m_177100_().m_7654_();
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        List<Component> shown = new ArrayList<>();
        long now = System.currentTimeMillis();
        String m = marker();
        WebActions.useForTests(KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        WebChat.useForTests(null, s -> List.of(p), (pl, c) -> shown.add(c), null);
        try {
            var a = WebActions.handle(server, say(now, "s1-" + m, "MODERATOR", "staff", "hello " + m));
            h.m_246336_(a != null && a.ok()
                            && a.message().equals("Shown to 1 player on " + Storage.currentServerId() + "."),
                    "said, and how many saw it: " + a);
            h.m_246336_(shown.size() == 1, "the player got the line");
            Component line = shown.get(0);
            h.m_246336_(line.m_7383_().m_131186_() != null, "a hover saying where it came from (D310)");
            Component tag = line.m_7360_().get(0);
            Component words = line.m_7360_().get(1);
            h.m_246336_(tag.m_214077_() instanceof TranslatableContents tc
                            && tc.m_237508_().equals("message.bsp_server_utilities.web.staff_line")
                            && tc.m_237523_().length == 1
                            && "Ana_Mod".equals(String.valueOf(tc.m_237523_()[0]))
                            && tc.m_264577_().equals("[Staff] %s:"),
                    "\"[Staff] Ana_Mod:\" (D305)");
            h.m_246336_(tag.m_7383_().m_131135_() != null
                            && tag.m_7383_().m_131135_().m_131265_() == 11898111,
                    "in violet");
            h.m_246336_(words.getString().equals(" hello " + m), "then the words: " + words.getString());
            boolean logged = ActionLog.recent(server, 20, false, List.of()).stream()
                    .anyMatch(e -> e.actor().equals("Ana_Mod (panel)")
                            && e.text().contains("chat on") && e.text().contains("hello " + m));
            h.m_246336_(logged, "in the Action Log (D306)");
        } finally {
            WebChat.useReal();
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

    /** The [Server] voice is an Administrator's and Owner's call; the rest are refused. */
    @GameTest(m_177046_ = EMPTY)
    public void server_lines_are_for_admins_and_owners_and_bad_lines_are_refused(GameTestHelper h) {
        var server = h.m_177100_().m_7654_();
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        List<Component> shown = new ArrayList<>();
        long now = System.currentTimeMillis();
        String m = marker();
        WebActions.useForTests(KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        WebChat.useForTests(null, s -> List.of(p), (pl, c) -> shown.add(c), null);
        try {
            var mod = WebActions.handle(server, say(now, "v1-" + m, "MODERATOR", "server", "Restart soon"));
            h.m_246336_(mod != null && !mod.ok() && shown.isEmpty(), "a Moderator cannot speak as [Server] (D307): " + mod);
            var admin = WebActions.handle(server, say(now, "v2-" + m, "ADMIN", "server", "Restart soon"));
            h.m_246336_(admin != null && admin.ok() && shown.size() == 1, "an Admin can: " + admin);
            Component tag = shown.get(0).m_7360_().get(0);
            h.m_246336_(tag.m_214077_() instanceof TranslatableContents tc
                            && tc.m_237508_().equals("message.bsp_server_utilities.web.server_line")
                            && tag.m_7383_().m_131135_() != null
                            && tag.m_7383_().m_131135_().m_131265_() == 16755200,
                    "\"[Server]\" in gold");
            var voice = WebActions.handle(server, say(now, "v3-" + m, "OWNER", "Vexa", "hi"));
            var blank = WebActions.handle(server, say(now, "v4-" + m, "OWNER", "staff", "  "));
            var longer = WebActions.handle(server, say(now, "v5-" + m, "OWNER", "staff", "x".repeat(257)));
            h.m_246336_((voice != null && !voice.ok()) && (blank != null && !blank.ok())
                            && (longer != null && !longer.ok()) && shown.size() == 1,
                    "never as a player's name (D262), not empty, not over 256 characters");
            String noName = WebActions.sign(KEY, "{\"v\":1,\"id\":\"v7-" + m + "\",\"at\":" + now
                    + ",\"by\":\"Ana Mod!\",\"rank\":\"OWNER\",\"server\":\""
                    + Storage.currentServerId() + "\",\"action\":\"say\",\"voice\":\"staff\",\"text\":\"hi\"}");
            var badName = WebActions.handle(server, noName);
            h.m_246336_(badName != null && !badName.ok() && shown.size() == 1,
                    "a staff name that is not a Minecraft name is refused");
            var codes = WebActions.handle(server, say(now, "v6-" + m, "OWNER", "staff", "§kmagic§r"));
            h.m_246336_(codes != null && codes.ok()
                            && shown.get(1).m_7360_().get(1).getString().equals(" kmagic r"),
                    "no formatting codes slip in (D313)");
        } finally {
            WebChat.useReal();
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

}
