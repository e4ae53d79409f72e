package com.tortavik.bsp_server_utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavik.bsp_core.api.event.TotemEvent;
import com.tortavik.bsp_server_utilities.network.NotesCountPacket;
import com.tortavik.bsp_server_utilities.storage.Resp;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubhost.StandInHost;

/**
 * The web panel's side of the jobs over the real MariaDB and Redis, in a surefire run of its
 * own (pom.xml): the host is server "web", beside the BSP-Core, BSP-InventorySync and BSP-Teleport
 * stand-ins. The test is the panel: its Ed25519 key pair and the action key are in the network
 * config; it publishes signed web_action and web_notes notices and writes bans rows, and reads
 * what the server sends on the :web channel and keeps in the web_* tables. Its tables and channel
 * are this run's own (dropped at its end). Services not reachable fail under CI=true, skip elsewhere.
 */
class WebPanelTest {
    /**
     * The process id keeps the channel and table prefix apart from any other run sharing the same
     * MariaDB and Redis.
     */
    static final String SERVER = "web", CHANNEL = "web_panel" + ProcessHandle.current().pid(),
            PREFIX = "bsp_wp_" + ProcessHandle.current().pid() + "_";
    /**
     * Fixed 32-byte HMAC action key, filled in start and written base64-encoded into the network
     * config. signed checks server lines against it.
     */
    static final byte[] KEY = new byte[32];
    /**
     * Each entry is {kind, payload} for one line the server sent. The reader thread appends and
     * tests read, so every access locks the list itself.
     */
    static final List<String[]> WEB = new ArrayList<>();
    /**
     * panel's public key goes into the config. stranger signs with a key the server was never
     * given, so its notices must be ignored.
     */
    static KeyPair panel, stranger;
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        // Opening and closing both connections only probes that the services answer. Nothing is
        // kept.
        try (Connection c = SharedStorageTest.db(); Socket redis = new Socket(SharedStorageTest.REDIS_HOST,
                SharedStorageTest.REDIS_PORT)) {
            // both answer
        } catch (Exception e) {
            String why = "MariaDB or Redis not reachable (" + e + ")";
            // Under CI the missing services fail the class; elsewhere abort marks it skipped.
            if ("true".equals(System.getenv("CI"))) fail(why + ": .ci/run starts them");
            Assumptions.abort("Web panel tests skipped: " + why + "; start them as .ci/run does");
        }
        panel = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        stranger = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Arrays.fill(KEY, (byte) 7);
        byte[] spki = panel.getPublic().getEncoded();
        // A first start: a fresh game folder (no bans kept on disk from an earlier run).
        Path dir = Path.of(System.getProperty("stubhost.dir"));
        if (Files.exists(dir)) try (var old = Files.walk(dir)) {
            // Reverse order deletes files before the folders that hold them. This lets
            // Files.delete empty the tree from the bottom up.
            for (Path f : old.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
        Files.createDirectories(dir.resolve("config"));
        // pollSeconds = 1 and the Redis channel let notices arrive either way. The server's id
        // "web" is what the reader thread filters on.
        Files.writeString(dir.resolve("config/bsp_server_utilities-server.toml"), String.join("\n",
                "[storage]", "mode = \"mysql\"", "serverId = \"" + SERVER + "\"", "pollSeconds = 1",
                "useBspCoreDatabase = false", "[storage.redis]", "enabled = true", "useBspCoreRedis = false",
                "channel = \"" + CHANNEL + "\"", ""));
        Files.writeString(dir.resolve("config/bsp_server_utilities-network.toml"), String.join("\n",
                "[database]", "host = \"" + SharedStorageTest.DB_HOST + "\"", "port = " + SharedStorageTest.DB_PORT,
                "database = \"" + SharedStorageTest.DB_NAME + "\"", "user = \"" + SharedStorageTest.DB_USER + "\"",
                "password = \"" + SharedStorageTest.DB_PASSWORD + "\"", "tablePrefix = \"" + PREFIX + "\"",
                "[redis]", "host = \"" + SharedStorageTest.REDIS_HOST + "\"", "port = " + SharedStorageTest.REDIS_PORT,
                "[webPanel]", "enabled = true", "snapshotSeconds = 2",
                "actionKey = \"" + Base64.getEncoder().encodeToString(KEY) + "\"",
                "panelKey = \"" + Base64.getEncoder().encodeToString(Arrays.copyOfRange(spki, spki.length - 32, spki.length)) + "\"",
                "banAppeal = \"Appeal on the forum\"", ""));
        host = StandInHost.boot();
        // Waiting until storage is ready and subscribed means no notice published later can be
        // missed.
        until(() -> Storage.active().isReady() && Storage.active().redis().subscribed());
        Socket sub = new Socket(SharedStorageTest.REDIS_HOST, SharedStorageTest.REDIS_PORT);
        // Reading the SUBSCRIBE reply before the thread starts ensures every later read is a
        // pushed message.
        Resp.command(sub.getOutputStream(), "SUBSCRIBE", "bsp_su:" + CHANNEL + ":web");
        Resp.read(sub.getInputStream());
        Thread reader = new Thread(() -> {
            try (sub) {
                while (true) {
                    // A pushed message is ["message", channel, text], so get(2) is the text. It
                    // splits into uid, time, sender, kind and payload. The limit of 5 keeps any
                    // newlines inside the payload in one piece.
                    String[] n = ((String) ((List<?>) Resp.read(sub.getInputStream())).get(2)).split("\n", 5);
                    // Only lines whose sender field is this server are kept, stored as {kind,
                    // payload}.
                    if (n[2].equals(SERVER)) synchronized (WEB) { WEB.add(new String[] {n[3], n[4]}); }
                }
            } catch (Exception end) {
                // the JVM is ending
            }
        }, "panel");
        // Daemon, so the blocked read never keeps the JVM alive. The loop only ends when the
        // socket fails.
        reader.setDaemon(true);
        reader.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // host is still null when start aborted before booting, so there is nothing to stop or
        // drop.
        if (host == null) return;
        host.stop();
        try (Connection c = SharedStorageTest.db(); Statement st = c.createStatement()) {
            // In LIKE, "_" matches any single character. Escaping it restricts the match to this
            // run's literal prefix.
            for (String t : rows("SHOW TABLES LIKE '" + PREFIX.replace("_", "\\_") + "%'")) {
                st.executeUpdate("DROP TABLE " + t);
            }
        }
    }

    @Test
    void the_snapshot_chat_talk_and_steal_lines_reach_the_panel_signed() throws Exception {
        ServerPlayer wes = host.join("Wes"), wil = host.join("Wil");
        host.run("op Wes");
        // Waits for a snapshot that already lists the second player, since snapshots come every 2
        // seconds per the config.
        JsonObject snap = web("snapshot", o -> o.get("players").toString().contains("\"name\":\"Wil\""));
        assertTrue(snap.get("players").toString().contains("\"name\":\"Wes\",\"dim\":\"minecraft:overworld\""));
        assertTrue(snap.get("answers").getAsBoolean() && snap.get("graves").getAsBoolean() && snap.get("tp").getAsBoolean());
        // The web_servers row for "web" also holds a signed snapshot. signed asserts its HMAC
        // before the JSON is inspected.
        until(() -> rows("SELECT snapshot FROM " + PREFIX + "web_servers WHERE server = 'web'").stream()
                .anyMatch(s -> signed(s).toString().contains("\"name\":\"Wil\"")));

        host.run("chat Wil Hello panel <b>", "chat Wes \u00a7\u00a7 \u00a7", "chat Wes Second line");
        web("chat", o -> o.get("text").getAsString().equals("Second line"));
        // rows flattens columns, so 4 entries means 2 rows of (name: text, line). The line made
        // only of section signs left no row.
        until(() -> rows("SELECT CONCAT(name, ': ', text), line FROM " + PREFIX + "web_chat ORDER BY id").size() == 4);
        List<String> chat = rows("SELECT CONCAT(name, ': ', text), line FROM " + PREFIX + "web_chat ORDER BY id");
        // Entries 0 and 2 are the name: text column of rows one and two. Entry 3 is the second
        // row's signed line.
        assertEquals(List.of("Wil: Hello panel <b>", "Wes: Second line"), List.of(chat.get(0), chat.get(2)));
        assertEquals("Second line", signed(chat.get(3)).get("text").getAsString());

        host.run("as Wes su msg Wil Meet me at spawn");
        assertEquals("Wes", web("talk", o -> o.get("text").getAsString().equals("Meet me at spawn")).get("staff").getAsString());

        // BSP-Core tells of a steal of Wes's totem by Wil, 40 ticks long.
        GlobalPos at = GlobalPos.m_122643_(Level.f_46428_, new BlockPos(5, 64, 5));
        // The steal runs for the 40 ticks below. The end line must report ticks 40, which is the
        // elapsed tick count, not the 30 passed here.
        MinecraftForge.EVENT_BUS.post(new TotemEvent.StealStarted(host.server, at, wes.m_20148_(), wil.m_20148_(), "Wil", 30));
        host.tick(40);
        MinecraftForge.EVENT_BUS.post(new TotemEvent.StealEnded(host.server, at, wes.m_20148_(), wil.m_20148_(), "Wil", true, null));
        assertEquals("Wes", web("steal", o -> o.get("event").getAsString().equals("start")).get("ownerName").getAsString());
        JsonObject end = web("steal", o -> o.get("event").getAsString().equals("end"));
        assertEquals("Wil 40 true", end.get("thiefName").getAsString() + " " + end.get("ticks") + " " + end.get("success"));
        // Size 2 is one steals row of (uid, line). get(1) is its signed line, which must equal the
        // end line sent on the channel.
        until(() -> rows("SELECT uid, line FROM " + PREFIX + "steals").size() == 2);
        assertEquals(end, signed(rows("SELECT uid, line FROM " + PREFIX + "steals").get(1)));
        host.run("leave Wes", "leave Wil");
    }

    @Test
    void signed_actions_are_answered_on_the_web_channel_and_refused_ones_change_nothing() throws Exception {
        ServerPlayer abe = host.join("Abe");
        host.join("Ana");
        // Neither of these must ever be answered: one is signed by a key the server lacks, the
        // other is aimed at server "other".
        String forged = act(stranger, 0, SERVER, "{action:'say',voice:'staff',text:'Forged',by:'Web',rank:'ADMIN'}");
        String elsewhere = act(panel, 0, "other", "{action:'say',voice:'staff',text:'Not here',by:'Web',rank:'ADMIN'}");
        // Stamped 60 s in the past, this action is answered, but with the too-late refusal.
        assertEquals("Refused: the request took too long to arrive (or the clocks differ). Try again.",
                said(act(panel, 60_000, SERVER, "{action:'say',voice:'staff',text:'Too late',by:'Web',rank:'ADMIN'}")));
        assertEquals("Refused: only Admins and Owners may do that.",
                said(act("{action:'broadcast',colour:'gold',message:'Mods may not',by:'Web',rank:'MOD'}")));
        // action rather than act, so the same signed text can be published twice. The second copy
        // must be refused as already used.
        String twice = action(panel, 0, SERVER, "{action:'say',voice:'staff',text:'Once',by:'Web',rank:'MOD'}");
        publish("web_action", twice);
        // The expected message embeds the count the server reports right now, so it matches
        // however many players are joined.
        String shown = " to " + host.server.m_6846_().m_11314_().size() + " players on web.";
        assertEquals("Shown" + shown, said(id(twice)));
        publish("web_action", twice);
        until(() -> answers(id(twice)).size() == 2);
        assertEquals("Refused: this request was already used.", answers(id(twice)).get(1).get("message").getAsString());
        // Both unanswered actions must also leave no trace in the host's output, together with the
        // one refused as too late.
        assertTrue(answers(forged).isEmpty() && answers(elsewhere).isEmpty());
        assertTrue(host.out.stream().noneMatch(l -> l.contains("Forged") || l.contains("Not here") || l.contains("Too late")));

        // An answer that comes when BSP-InventorySync is done, and the undo it carries sent back as it is.
        String b = abe.m_20148_().toString();
        JsonObject gave = answer(act("{action:'inv_add',player:'" + b + "',name:'Abe',area:'inventory',"
                + "item:'minecraft:stone',count:70,by:'Web',rank:'ADMIN'}"));
        assertEquals("Gave Abe 70 minecraft:stone into inventory. They are told in game.", gave.get("message").getAsString());
        // The undo object comes from the answer's data. The test only adds by and rank before
        // sending it back unchanged.
        JsonObject undo = gave.getAsJsonObject("data").getAsJsonObject("undo");
        undo.addProperty("by", "Web");
        undo.addProperty("rank", "ADMIN");
        assertEquals("Took back all 70 minecraft:stone from Abe's inventory. They are told in game.", said(act(undo.toString())));
        assertEquals("Abe was kicked from the network.",
                said(act("{action:'kick',player:'" + b + "',reason:'Be nice',by:'Web',rank:'MOD'}")));
        // 60 ticks let the kick go through before the disconnect reason is read.
        host.tick(60);
        assertEquals("You were kicked by staff: Be nice", abe.f_8906_.connection.getDisconnectedReason().getString());
        host.run("leave Ana");
    }

    @Test
    void note_counts_reach_editors_only_and_a_stale_picture_is_refused() throws Exception {
        ServerPlayer nia = host.join("Nia"), nat = host.join("Nat");
        host.run("op Nia");
        String n = nat.m_20148_().toString();
        publish("web_notes", notes(panel, System.currentTimeMillis(), "{'" + n + "':{n:3,name:'Nat',by:'Web'},'"
                + nia.m_20148_() + "':{n:12000,name:'Nia'},'nobody':{n:2}}"));
        until(() -> !counts(nia).isEmpty());
        assertEquals("[Nat 3 Web, Nia 9999 ]", counts(nia).get(0).counts().stream()
                .map(c -> c.name() + " " + c.n() + " " + c.by()).sorted().toList().toString());
        // A picture stamped ten minutes ago, and one signed by another key, change nothing.
        publish("web_notes", notes(panel, System.currentTimeMillis() - 600_000, "{'" + n + "':{n:7}}"));
        publish("web_notes", notes(stranger, System.currentTimeMillis(), "{'" + n + "':{n:8}}"));
        // Ticks for 2.5 seconds, longer than the 1 s poll, so both rejected notices would have
        // been handled had they been accepted.
        long wait = System.currentTimeMillis() + 2_500;
        until(() -> System.currentTimeMillis() > wait);
        // Still the one packet from the first notice. Nat, not an op, got none at all.
        assertEquals(1, counts(nia).size());
        assertTrue(counts(nat).isEmpty());
        host.run("leave Nia", "leave Nat");
    }

    @Test
    void banned_players_are_refused_at_login_and_sent_off_through_the_proxy() throws Exception {
        ServerPlayer ben = host.join("Ben");
        long now = System.currentTimeMillis();
        // until 0 means permanent. The Ben row ends in two hours. The Bix row ended an hour ago
        // and must not block Bix later.
        ban("Bea", "Panel ban for good", now, 0);
        ban("Ben", "Panel ban", now, now + 7_200_000);
        ban("Bix", "Over", now - 7_200_000, now - 3_600_000);
        // bans_changed makes the server reread the bans table. Ben is online and is sent off
        // through the proxy channel.
        publish("bans_changed", "0");
        until(() -> proxy(ben) != null);
        // The proxy reads the kick: version, kind, player, reason.
        FriendlyByteBuf kick = proxy(ben).getData();
        // The first fields of the payload are a version byte of 1, the kind "kick" and Ben's UUID.
        // The reason follows.
        assertEquals("1 kick " + ben.m_20148_(), kick.readByte() + " " + kick.m_130277_() + " " + kick.m_130259_());
        assertTrue(kick.m_130277_().contains("Panel ban"));
        host.tick(60);
        assertTrue(ben.f_8906_.connection.getDisconnectedReason().getString().contains("Panel ban\n\nEnds "));
        assertTrue(host.run("join Bea").contains("Bea was refused: You are banned from the Build Secure Protect network."
                + "\n\nPanel ban for good\n\nThis ban is permanent.\n\nAppeal on the forum"));

        ServerPlayer bix = host.join("Bix");
        String x = "player:'" + bix.m_20148_() + "',name:'Bix',by:'Web',reason:'Griefing'";
        assertEquals("Bans are for Admins and Owners.", said(act("{action:'ban',lengthMs:3600000,rank:'MOD'," + x + "}")));
        // The same fields are refused with rank MOD and accepted with ADMIN. The answer's data
        // carries the new ban's id, used for the edit and unban below.
        JsonObject banned = answer(act("{action:'ban',lengthMs:3600000,rank:'ADMIN'," + x + "}"));
        assertEquals("Bix is banned from the network (1 hour) and has left it.", banned.get("message").getAsString());
        long id = banned.getAsJsonObject("data").get("ban").getAsLong();
        assertEquals("Bix's ban was changed (permanent).",
                said(act("{action:'ban_edit',ban:" + id + ",lengthMs:0,rank:'ADMIN'," + x + "}")));
        // lengthMs 0 turned into until_ms 0 on the still-active row, which has lifted_at 0.
        assertEquals(List.of("Bix 0"),
                rows("SELECT CONCAT(name, ' ', until_ms) FROM " + PREFIX + "bans WHERE id = " + id + " AND lifted_at = 0"));
        host.tick(60);
        // Waits until Bix is no longer found among the server's online players before trying to
        // join again.
        until(() -> host.server.m_6846_().m_11259_(bix.m_20148_()) == null);
        assertTrue(host.run("join Bix").stream().anyMatch(l -> l.startsWith("Bix was refused: You are banned")));
        assertEquals("Bix may join again.", said(act("{action:'unban',ban:" + id + ",rank:'ADMIN'," + x + "}")));
        assertEquals(List.of("Bix joined the game"), host.run("join Bix").stream().filter(l -> l.startsWith("Bix ")).toList());
        host.run("leave Bix");
    }

    // ---- the panel ---------------------------------------------------------------------------

    /** A bans row as the panel writes it. */
    static void ban(String name, String reason, long at, long until) throws Exception {
        // Only the bans table is written. The server learns of the row from a bans_changed notice.
        try (Connection c = SharedStorageTest.db(); PreparedStatement ps = c.prepareStatement("INSERT INTO " + PREFIX
                + "bans (uuid, name, reason, note, by_name, at_ms, until_ms) VALUES (?, ?, ?, '', 'Web', ?, ?)")) {
            ps.setString(1, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString());
            ps.setString(2, name);
            ps.setString(3, reason);
            ps.setLong(4, at);
            ps.setLong(5, until);
            ps.executeUpdate();
        }
    }

    /** A notice from the panel, into the notices table and onto the notice channel. */
    static void publish(String kind, String payload) throws Exception {
        // A fresh uid per notice, so the server never mistakes two publishes for one, even of the
        // same payload.
        String uid = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        try (Connection c = SharedStorageTest.db(); PreparedStatement ps = c.prepareStatement("INSERT INTO " + PREFIX
                + "notices (uid, created_at, source, kind, payload) VALUES (?, ?, 'panel', ?, ?)")) {
            ps.setString(1, uid);
            ps.setLong(2, now);
            ps.setString(3, kind);
            ps.setString(4, payload);
            ps.executeUpdate();
        }
        // The same notice also goes onto Redis as uid, time, "panel", kind and payload, one per
        // line. Reading the PUBLISH reply makes sure it was sent before the socket closes.
        try (Socket s = new Socket(SharedStorageTest.REDIS_HOST, SharedStorageTest.REDIS_PORT)) {
            Resp.command(s.getOutputStream(), "PUBLISH", "bsp_su:" + CHANNEL,
                    String.join("\n", uid, "" + now, "panel", kind, payload));
            Resp.read(s.getInputStream());
        }
    }

    /** The fields (lenient JSON) signed with the key, stamped ageMs ago, aimed at the server. */
    static String action(KeyPair by, long ageMs, String server, String fields) throws Exception {
        // JsonParser is lenient, so the tests' single-quoted, unquoted-key JSON parses. toString
        // writes it back as strict JSON.
        JsonObject a = JsonParser.parseString(fields).getAsJsonObject();
        a.addProperty("server", server);
        a.addProperty("id", UUID.randomUUID().toString());
        // at is the send time minus ageMs. The server compares it with its own clock to refuse
        // late requests.
        a.addProperty("at", System.currentTimeMillis() - ageMs);
        return sign(by, a.toString());
    }

    /**
     * Signs and publishes an action, returning its id so the answer can be looked up.
     */
    static String act(KeyPair by, long ageMs, String server, String fields) throws Exception {
        String signed = action(by, ageMs, server, fields);
        publish("web_action", signed);
        return id(signed);
    }

    /**
     * The usual case: a fresh action signed by the panel key and aimed at this server.
     */
    static String act(String fields) throws Exception {
        return act(panel, 0, SERVER, fields);
    }

    static String notes(KeyPair by, long at, String counts) throws Exception {
        // The counts text is parsed, so the lenient form is embedded as strict JSON.
        return sign(by, "{\"type\":\"web_notes\",\"v\":1,\"at\":" + at + ",\"counts\":"
                + JsonParser.parseString(counts) + "}");
    }

    /**
     * The result is base64url(JSON) "." base64url(signature), both without padding. The Ed25519
     * signature covers the ASCII of the encoded body, not the raw JSON.
     */
    static String sign(KeyPair by, String json) throws Exception {
        String body = Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(by.getPrivate());
        s.update(body.getBytes(StandardCharsets.US_ASCII));
        return body + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign());
    }

    static String id(String signed) {
        // Decodes the body before the dot and reads its id. The signature is not checked here.
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(signed.substring(0, signed.indexOf('.'))),
                StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsString();
    }

    /** A line the server sent, checked against the action key: the JSON it carries. */
    static JsonObject signed(String line) {
        // The server's format is lowercase hex HMAC-SHA256 of the JSON, then ".", then the JSON
        // itself.
        int dot = line.indexOf('.');
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            // A mismatch fails the calling test with this message rather than returning anything.
            assertEquals(HexFormat.of().formatHex(mac.doFinal(line.substring(dot + 1).getBytes(StandardCharsets.UTF_8))),
                    line.substring(0, dot), "signed with the action key");
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return JsonParser.parseString(line.substring(dot + 1)).getAsJsonObject();
    }

    static List<JsonObject> answers(String id) {
        synchronized (WEB) {
            // Every answer line is checked against the action key as it is read. Results keep
            // arrival order, so get(1) is the second answer.
            return WEB.stream().filter(m -> m[0].equals("answer")).map(m -> signed(m[1]))
                    .filter(o -> o.get("id").getAsString().equals(id)).toList();
        }
    }

    static JsonObject answer(String id) throws Exception {
        // Throws through until's assertion after 20 s with no answer for the id.
        until(() -> !answers(id).isEmpty());
        return answers(id).get(0);
    }

    static String said(String id) throws Exception {
        return answer(id).get("message").getAsString();
    }

    /** The newest line of the kind sent on the :web channel that matches. */
    static JsonObject web(String kind, Predicate<JsonObject> match) throws Exception {
        JsonObject[] found = {null};
        until(() -> {
            synchronized (WEB) {
                // forEach overwrites found, so the last match in arrival order, the newest, is
                // returned.
                WEB.stream().filter(m -> m[0].equals(kind)).map(m -> signed(m[1])).filter(match).forEach(o -> found[0] = o);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The kick request sent towards the proxy on the player's connection. */
    static ClientboundCustomPayloadPacket proxy(ServerPlayer p) {
        return p.f_8906_.connection.getSentPackets().stream().filter(k -> k instanceof ClientboundCustomPayloadPacket c
                && c.getIdentifier().toString().equals("bsp_server_utilities:proxy"))
                .map(k -> (ClientboundCustomPayloadPacket) k).findFirst().orElse(null);
    }

    static List<NotesCountPacket> counts(ServerPlayer p) {
        // Collects every NotesCountPacket recorded as sent to that player.
        return p.f_8906_.sentMessages.stream().filter(m -> m instanceof NotesCountPacket).map(m -> (NotesCountPacket) m).toList();
    }

    /** The rows of a query, each column a list entry. */
    static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        // Rows and columns are flattened: two columns over three rows give six entries in row
        // order.
        try (Connection c = SharedStorageTest.db(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) out.add(rs.getString(i));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Ticks the server until the condition holds (notices are handled on its thread). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds. Each round ticks the server once, so notices handled on its
        // thread are processed while waiting.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            host.tick();
            Thread.sleep(20);
        }
    }
}
