package com.tortavik.bsp_server_utilities.gametest;

import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.web.ProxyKick;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;
import com.tortavik.bsp_server_utilities.web.WebBans;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the web paths: signed panel actions, the notices table, the bans kept on disk,
 * ban notes and market reads.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class WebAuditGameTests {

    /**
     * The template name every test in this class runs in.
     */
    private static final String EMPTY = "empty";

    // The shared test key (bytes 0 to 31) the golden values below were signed with.
    static final byte[] GOLDEN_KEY = java.util.Base64.getDecoder().decode(
            "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=");

    // The action behind GOLDEN_ACTION and GOLDEN_PANEL_ACTION.
    static final String GOLDEN_ACTION_JSON =
            "{\"v\":1,\"id\":\"golden-1\",\"at\":1700000000000,\"until\":1700000006000,"
            + "\"by\":\"Ana\",\"rank\":\"ADMIN\",\"server\":\"Frostwarf\","
            + "\"action\":\"kick\",\"player\":\"11111111-2222-3333-4444-555555555555\","
            + "\"reason\":\"\u00e9 ok\"}";
    // The action signed with the shared key.
    static final String GOLDEN_ACTION =
            "eyJ2IjoxLCJpZCI6ImdvbGRlbi0xIiwiYXQiOjE3MDAwMDAwMDAwMDAsInVudGlsIjoxNzAwMDAwMDA2MDAwLCJieSI6IkFuYSIsInJhbmsiOiJBRE1JTiIsInNlcnZlciI6IkZyb3N0d2FyZiIsImFjdGlvbiI6ImtpY2siLCJwbGF5ZXIiOiIxMTExMTExMS0yMjIyLTMzMzMtNDQ0NC01NTU1NTU1NTU1NTUiLCJyZWFzb24iOiLDqSBvayJ9.a1f6e8f125af2d8d2853d00decfb7924338a661c587753628284af132279a5e0";

    // An answer to that action, and the same answer sealed with the shared key.
    static final String GOLDEN_ANSWER_JSON =
            "{\"id\":\"golden-1\",\"ok\":true,\"message\":\"Vexa was kicked from the network.\",\"server\":\"Frostwarf\"}";
    /**
     * The text after the dot is GOLDEN_ANSWER_JSON as is, so it can be read without opening the
     * seal.
     */
    static final String GOLDEN_ANSWER =
            "403b073d2e98b5457f8025d3641f217095aa41415b8dc70800beb35cd93b9bdb.{\"id\":\"golden-1\",\"ok\":true,\"message\":\"Vexa was kicked from the network.\",\"server\":\"Frostwarf\"}";

    // The panel's Ed25519 public key, base64.
    static final String RFC_PUBLIC = "11qYAYKxCrfVS/7TyWQHOg7hcvPapiMlrwIaaPcHURo=";

    // The same action, signed with the panel's Ed25519 key instead of the shared key.
    static final String GOLDEN_PANEL_ACTION =
            "eyJ2IjoxLCJpZCI6ImdvbGRlbi0xIiwiYXQiOjE3MDAwMDAwMDAwMDAsInVudGlsIjoxNzAwMDAwMDA2MDAwLCJieSI6IkFuYSIsInJhbmsiOiJBRE1JTiIsInNlcnZlciI6IkZyb3N0d2FyZiIsImFjdGlvbiI6ImtpY2siLCJwbGF5ZXIiOiIxMTExMTExMS0yMjIyLTMzMzMtNDQ0NC01NTU1NTU1NTU1NTUiLCJyZWFzb24iOiLDqSBvayJ9.gL6Ij3f_AF4tOyws13_mLVjqM5RWgTetrAG464O0Fb1ykBTsnkc8aKtnyyFmbTSX-jv5VHVwaMk2F9WYlhMUDQ";

    /** A panel action checked with the panel's public key is read back exactly; nothing else
     *  is enough to act. */
    @GameTest(m_177046_ = EMPTY)
    public void only_the_panels_own_key_orders_an_action(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        // panelKey answers null for text that is not a usable key, as checked below.
        var panel = com.tortavik.bsp_server_utilities.web.WebActions.panelKey(RFC_PUBLIC);
        var signed = com.tortavik.bsp_server_utilities.web.WebActions.verifyPanel(panel, GOLDEN_PANEL_ACTION);
        helper.m_246336_(signed != null && signed.get("reason").getAsString().equals("\u00e9 ok"),
                "the panel's Ed25519 signature checked with its public key (D426): " + signed);

        // The last characters of the signature replaced: no longer a signature for those bytes.
        String tampered = GOLDEN_PANEL_ACTION.substring(0, GOLDEN_PANEL_ACTION.length() - 4) + "AAAA";
        // The last four characters replaced, so the signature no longer matches the signed text:
        // verifyPanel answers null rather than throwing.
        helper.m_246336_(com.tortavik.bsp_server_utilities.web.WebActions.verifyPanel(panel, tampered) == null,
                "a changed signature: refused");
        // The same text with the shared key's signature is refused by the panel check, so
        // verifyPanel never falls back to the shared key.
        helper.m_246336_(com.tortavik.bsp_server_utilities.web.WebActions.verifyPanel(panel, GOLDEN_ACTION) == null,
                "signed with the shared key (anyone with a game server's files has it): never an action");
        // An Ed25519 public key is 32 bytes, so 31 zero bytes are refused as well as text that is
        // not base64.
        helper.m_246336_(com.tortavik.bsp_server_utilities.web.WebActions.panelKey("not a key") == null
                && com.tortavik.bsp_server_utilities.web.WebActions.panelKey(
                        Base64.getEncoder().encodeToString(new byte[31])) == null,
                "a key that is not one: none");

        long now = System.currentTimeMillis();
        // The clock is fixed at now, so deadlines in the actions below are measured against one
        // moment.
        com.tortavik.bsp_server_utilities.web.WebActions.useForTests(GOLDEN_KEY, () -> now, null);
        com.tortavik.bsp_server_utilities.web.WebActions.usePanelKeyForTests(panel);
        try {
            // With the panel's key set, the shared key's signature is not enough.
            WebActions.Answer hmac = WebActions.handle(server, action(
                    "k1-" + now, now, 0L, "kick",
                    ",\"player\":\"" + UUID.randomUUID() + "\""));
            // A null answer means the action was neither carried out nor answered.
            helper.m_246336_(hmac == null, "the shared key's signature on an action: not carried out, with the panel's key set");
        } finally {
            // Restored in finally, so a failed check does not leave the test keys in place for
            // later tests.
            com.tortavik.bsp_server_utilities.web.WebActions.useReal();
        }
        helper.m_177412_();
    }

    /** An action for this server, signed with the shared test key. */
    private static String action(String id, long at, long until, String action, String extra) {
        // An until of 0 or less leaves the field out: until 0 gives no "until" key, until now +
        // 6000 adds one. The server id is this server's, so the action is addressed here.
        return WebActions.sign(GOLDEN_KEY,
                "{\"v\":1,\"id\":\"" + id + "\",\"at\":" + at
                        + (until > 0 ? ",\"until\":" + until : "") + ",\"by\":\"Ana_Mod\",\"rank\":\"ADMIN\","
                        + "\"server\":\"" + Storage.currentServerId() + "\",\"action\":\"" + action + "\"" + extra + "}");
    }

    /** The shared test vector: the exact signature, and the action read back. */
    @GameTest(m_177046_ = EMPTY)
    public void the_signatures_match_the_shared_test_vector(GameTestHelper helper) {
        // Signing must be byte-exact: any change to the JSON text, such as key order or how the
        // accented character is written, gives a different signature.
        helper.m_246336_(
                WebActions.sign(GOLDEN_KEY, GOLDEN_ACTION_JSON).equals(GOLDEN_ACTION),
                "an action signed as the panel signs it");
        JsonObject read = WebActions.verify(GOLDEN_KEY, GOLDEN_ACTION);
        helper.m_246336_(read != null && read.get("reason").getAsString().equals("\u00e9 ok")
                && read.get("until").getAsLong() == 1700000006000L,
                "and read back: " + read);
        // The sealed answer is a hex signature, a dot, then the answer text unchanged, as
        // GOLDEN_ANSWER shows.
        helper.m_246336_(WebActions.signText(GOLDEN_KEY, GOLDEN_ANSWER_JSON).equals(GOLDEN_ANSWER),
                "an answer sealed as the panel opens it");
        helper.m_177412_();
    }

    /**
     * A server that started before its database only becomes ready once the database answers,
     * and then treats the notices already in the table as history: only one published later is delivered.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_server_started_before_its_database_never_replays_the_notices_table(GameTestHelper helper)
            throws Exception {
        MinecraftServer server = helper.m_177100_().m_7654_();
        long now = System.currentTimeMillis();
        // A kind nothing else uses.
        String kind = "zz_audit_" + Integer.toHexString(new java.util.Random().nextInt());
        MemoryBackend db = new MemoryBackend();
        // One already in the table, an hour old.
        db.publish(new StorageBackend.Notice(0, "old-" + kind, now - 3_600_000L, "beta", kind, "an hour old"));
        // Failing before the start, so Storage begins with a database that does not answer.
        db.setFailing(true);
        Storage s = Storage.startWith(server, db, "alpha");
        try {
            // A thread-safe list, since the delivery adds to it while the delayed check reads it.
            List<String> got = new java.util.concurrent.CopyOnWriteArrayList<>();
            s.onNotice(n -> { if (n.kind().equals(kind)) got.add(n.payload()); });

            // Drain, poll, drain again: whatever the poll queues is run before readiness is checked.
            s.drain();
            s.pollNotices();
            s.drain();
            helper.m_246336_(!s.isReady(), "the database not answering: not ready, nothing read");

            db.setFailing(false); // the database comes back
            s.pollNotices();
            s.drain();
            helper.m_246336_(s.isReady(), "ready once it answers (the tables made then)");
            // One too old to be delivered.
            db.publish(new StorageBackend.Notice(0, "late-" + kind, now - 600_000L - 1, "beta", kind,
                    "twenty minutes old"));
            // One published since the server started.
            db.publish(new StorageBackend.Notice(0, "new-" + kind, now, "beta", kind, "fresh"));

            s.pollNotices();
            s.drain();

            // Checked a few ticks later, once the delivery to `got` has run.
            helper.m_177306_(3, () -> {
                // Closed before the check, so nothing more can be delivered into the list while it is
                // compared.
                s.close();
                // Only "fresh": the hour-old notice was in the table before readiness, and the late
                // one is past the age limit.
                helper.m_246336_(got.equals(List.of("fresh")),
                        "the notices already in the table are history, and one far too old is skipped: " + got);
                helper.m_177412_();
            });
        } catch (RuntimeException | Error e) {
            s.close();
            throw e;
        }
    }

    /** An action is carried out only when its answer can reach the panel, and only before its deadline. */
    @GameTest(m_177046_ = EMPTY)
    public void an_action_is_taken_only_when_its_answer_can_reach_the_panel_and_before_its_deadline(
            GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerPlayer p = TestPlayers.mockServerPlayer(helper);
        // One entry per kick sent to the proxy, so its size counts the actions carried out.
        var sent = new ArrayList<byte[]>();
        long now = System.currentTimeMillis();
        String m = "q" + Integer.toHexString(new java.util.Random().nextInt());
        // Only the mock player's own UUID resolves to a player; any other id finds no one.
        com.tortavik.bsp_server_utilities.web.WebActions.useForTests(GOLDEN_KEY, () -> now,
                (s, id) -> id.equals(p.m_20148_()) ? p : null);
        com.tortavik.bsp_server_utilities.web.ProxyKick.useForTests((pl, b) -> sent.add(b), (pl, why) -> {}, null);
        try {
            // This server's Redis down: a command is not carried out.
            WebAgent.useForTests(true, null, null, null, false);
            String kick = ",\"player\":\"" + p.m_20148_() + "\",\"reason\":\"" + m + "\"";
            WebActions.dispatch(server, new StorageBackend.Notice(0, "n1-" + m, now, "panel", "web_action",
                    action("d1-" + m, now, now + 6_000, "kick", kick)));
            helper.m_246336_(sent.isEmpty(), "this server's Redis down: nothing carried out (the panel would be told \"no answer\" for something done)");

            // Redis up: the same action is carried out.
            WebAgent.useForTests(true, null, null, null, true);
            WebActions.dispatch(server, new StorageBackend.Notice(0, "n2-" + m, now, "panel", "web_action",
                    action("d2-" + m, now, now + 6_000, "kick", kick)));
            helper.m_246336_(sent.size() == 1, "with Redis up: carried out");

            // Past the panel's deadline: refused.
            WebActions.Answer late = WebActions.handle(server,
                    action("d3-" + m, now - 8_000, now - 2_000, "kick", kick));
            // The size is still 1, so the late action was refused without a kick.
            helper.m_246336_(late != null && !late.ok() && late.message().contains("took too long") && sent.size() == 1,
                    "past the panel's deadline (it has told staff there was no answer): refused: " + late);
        } finally {
            com.tortavik.bsp_server_utilities.web.WebActions.useReal();
            WebAgent.useReal();
            ProxyKick.useReal();
        }
        helper.m_177412_();
    }

    /** The banlist is written to disk on every good read, without the staff note, and read back
     *  from disk on a fresh start before the database answers. */
    @GameTest(m_177046_ = EMPTY)
    public void bans_are_kept_on_disk_for_a_start_while_the_database_is_down(GameTestHelper helper) throws Exception {
        MinecraftServer server = helper.m_177100_().m_7654_();
        // A fresh temporary directory, so no real cache file is read or overwritten.
        Path file = java.nio.file.Files.createTempDirectory("bsp-su-bans").resolve("bans.json");
        MemoryBackend db = new MemoryBackend();
        UUID vexa = UUID.randomUUID();
        long now = System.currentTimeMillis();
        db.insertBan(new StorageBackend.Ban(0, vexa, "Vexa_a", "griefing spawn", "seen by two staff", "Ana_Admin",
                now, 0, 0, "", 0));

        Storage s = Storage.startWith(server, db, "alpha");
        // Set so that WebBans reads through this Storage and its in-memory database.
        Storage.useForTests(s);
        try {
            WebBans.clearForTests();
            WebBans.useCacheForTests(file);
            WebBans.reload(); // a good read: kept on disk for a later start
            // Drained before the file is read, so work queued by the reload has run.
            s.drain();
            // Checked as a file, not from memory.
            String kept = java.nio.file.Files.readString(file);
            helper.m_246336_(kept.contains("griefing spawn") && !kept.contains("seen by two staff"),
                    "each good read kept on disk, without the staff note: " + kept);
            WebBans.clearForTests(); // the server restarting: nothing held

            helper.m_246336_(WebBans.banOf(vexa) == null, "a fresh start: nothing held");
            // No read from the database yet: the file answers.
            helper.m_246336_(WebBans.readCache() == 1 && WebBans.banOf(vexa) != null && WebBans.refusal(vexa) != null,
                    "read back before the database answers: still refused at login");
        } finally {
            // Reset in finally, so a failed check does not leave this cache file or Storage in
            // use.
            WebBans.clearForTests();
            WebBans.useCacheForTests(null);
            Storage.useForTests(null);
            s.close();
        }
        helper.m_177412_();
    }

    /** A ban's note is kept whole, with its line breaks; hidden characters become spaces. */
    @GameTest(m_177046_ = EMPTY)
    public void a_bans_note_is_kept_whole_with_its_lines(GameTestHelper helper) {
        // 25 + 1 + 380 + 1 + 19 = 426 characters: over 256 and under 500, across three lines, with
        // U+202E among them.
        String note = "Line one about the grief.\n" + "x".repeat(380) + "\nLine three \u202e hidden";
        String clean = com.tortavik.bsp_server_utilities.web.WebBanActions.cleanNote(note);
        helper.m_246336_(clean.length() > 256 && clean.split("\n").length == 3 && !clean.contains("\u202e"),
                "up to 500 characters with its line breaks (not cut at 256 and joined); hidden characters as spaces");
        helper.m_177412_();
    }

    /** A market that has never been read is read now rather than reported as not connected;
     *  one that is not connected is still reported as such. */
    @GameTest(m_177046_ = EMPTY)
    public void a_market_never_read_yet_is_read_rather_than_called_not_connected(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        long now = System.currentTimeMillis();
        WebMarketGameTests.FakeEconomy eco = new WebMarketGameTests.FakeEconomy();
        eco.server = server;
        // A read time of 0 is how the fake marks a market that has never been read.
        eco.readMs = 0; // never read yet
        com.tortavik.bsp_server_utilities.web.WebActions.useForTests(GOLDEN_KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        com.tortavik.bsp_server_utilities.web.WebMarket.useForTests(() -> now);
        try {
            BspCore.useEconomyForTests(eco);
            String m = "r" + Integer.toHexString(new java.util.Random().nextInt()); // a fresh action id
            WebActions.Answer answer = WebActions.handle(server,
                    action("m1-" + m, now, 0L, "market_read", ""));
            // Exactly one refresh, and an answer that completes later rather than at once.
            helper.m_246336_(answer != null && answer.later() != null && eco.refreshes == 1,
                    "connected, never read: BSP-Core is asked to read now");
            // The refresh completes at once: the answer is the market state, not "not connected".
            WebActions.Answer done = answer.later().getNow(null);
            helper.m_246336_(done != null && done.ok()
                    && !done.data().getAsJsonObject().get("down").getAsBoolean(),
                    "and the answer is not \"not connected\": " + done);
            // A remote that is not connected is still reported as such.
            eco.connected = false;
            WebActions.Answer down = WebActions.handle(server,
                    action("m2-" + m, now, 0L, "market_read", ""));
            // No later answer: with the remote not connected, no refresh is asked for and "down"
            // is answered at once.
            helper.m_246336_(down != null && down.later() == null && down.data().getAsJsonObject().get("down").getAsBoolean(),
                    "not connected: said so (D414)");
        } finally {
            BspCore.useEconomyForTests(null);
            com.tortavik.bsp_server_utilities.web.WebActions.useReal();
            WebAgent.useReal();
            com.tortavik.bsp_server_utilities.web.WebMarket.useForTests(null);
        }
        helper.m_177412_();
    }
}
