/*
 * Tests how the server handles staff actions signed by a web panel: signing and checking them,
 * refusing stale, reused, foreign or unsigned ones, and carrying out kicks, grave listings, grave
 * returns and announcements. Each test swaps static collaborators of ProxyKick, WebActions,
 * WebAgent, InventorySync, Broadcast or RulesService for recording lambdas or stubs through their
 * useForTests methods. Each test restores those collaborators in a finally block so later tests
 * see the real ones again. Actions are built as JSON strings, signed with the fixed KEY and fed to
 * WebActions.handle or dispatch, and the returned Answer, captured bytes and Action Log entries
 * are then checked.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavik.bsp_server_utilities.afk.AfkService;
import com.tortavik.bsp_server_utilities.announce.Broadcast;
import com.tortavik.bsp_server_utilities.compat.InventorySync;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.network.RulesAnswerPacket;
import com.tortavik.bsp_server_utilities.rules.RuleSet;
import com.tortavik.bsp_server_utilities.rules.RulesService;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.web.ProxyKick;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Forge registers these tests under the mod's namespace, and because of the false prefix flag the
 * template name is used as given rather than prefixed with the class name.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class WebActionGameTests {

    private static final String EMPTY = "empty";
    /**
     * A fixed 32-byte signing key, so signatures are reproducible between runs and match the
     * pinned VECTOR_SIGNED value.
     */
    private static final byte[] KEY = new byte[32];

    static {
        // Fills KEY with the bytes 0 to 31. Changing this breaks the vector test, because
        // VECTOR_SIGNED was produced with exactly these bytes.
        for (int i = 0; i < 32; i++) KEY[i] = (byte) i;
    }

    /**
     * Signs with MODERATOR rank, so actions built here that need ADMIN are expected to be refused.
     */
    private static String action(String id, long at, String action, String extra) {
        return actionAs("MODERATOR", id, at, action, extra);
    }

    /**
     * Builds the action JSON by plain concatenation, with no escaping. The extra argument must
     * therefore be empty or begin with a comma and hold valid JSON fields. The server field is set
     * to Storage.currentServerId() so handle treats the action as meant for this server. For
     * example, actionAs("ADMIN", "x", 5, "kick", "") yields
     * {"v":1,"id":"x","at":5,...,"rank":"ADMIN",...,"action":"kick"} signed with KEY. WebActions
     * must be configured with the same KEY for verification to pass.
     */
    private static String actionAs(String rank, String id, long at, String action, String extra) {
        return WebActions.sign(KEY, "{\"v\":1,\"id\":\"" + id + "\",\"at\":" + at
                + ",\"by\":\"Ana_Mod\",\"rank\":\"" + rank
                + "\",\"server\":\"" + Storage.currentServerId() + "\",\"action\":\"" + action + "\"" + extra + "}");
    }


    @GameTest(m_177046_ = EMPTY)
    public void the_network_kick_goes_to_the_proxy_and_the_server_kicks_three_seconds_later(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        // The mock player is tied to the test helper.
        ServerPlayer p = TestPlayers.mockServerPlayer(helper);
        List<byte[]> sent = new ArrayList<>();
        AtomicReference<Component> kicked = new AtomicReference<>();
        AtomicReference<ServerPlayer> here = new AtomicReference<>(p);
        // The three lambdas record the bytes sent to the proxy, record the cause of a local kick,
        // and look a player up by UUID. The lookup finds the player only while `here` still holds
        // them, which lets the test simulate the player leaving.
        ProxyKick.useForTests((target, bytes) -> sent.add(bytes), (target, cause) -> kicked.set(cause),
                (s, id) -> id.equals(p.m_20148_()) ? here.get() : null);
        try {
            // A kick first only sends a message to the proxy. The local kick waits for later
            // ticks.
            ProxyKick.kick(p, Component.m_237113_("Bye now"));
            helper.m_246336_(sent.size() == 1 && kicked.get() == null, "the message to the proxy, no kick yet");

            // Reads the payload in the order it was written: a version byte, a kind string of at
            // most 32 characters, the player UUID, then the reason as Component JSON of at most
            // 262144 characters.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(sent.get(0)));
            helper.m_246336_(buf.readByte() == 1 && buf.m_130136_(32).equals("kick") && buf.m_130259_().equals(p.m_20148_()),
                    "version 1, kind kick, the player (Velocity Additions' contract)");
            Component reason = Component.Serializer.m_130701_(buf.m_130136_(262144));
            // readableBytes() == 0 pins the payload length, so any extra trailing field would fail
            // this check.
            helper.m_246336_(reason != null && reason.getString().equals("Bye now") && buf.readableBytes() == 0,
                    "and the reason as Component JSON, nothing after");

            // After 59 ticks the kick is still pending. At the standard 20 ticks per second, the
            // 60th tick marks the 3 seconds the proxy is given.
            for (int i = 0; i < 59; i++) ProxyKick.tick(server);
            helper.m_246336_(kicked.get() == null, "the proxy has 3 seconds");
            // On the 60th tick the player is still found by the lookup, so this server kicks them
            // itself with the same reason and clears the pending entry.
            ProxyKick.tick(server);
            helper.m_246336_(kicked.get() != null && kicked.get().getString().equals("Bye now")
                    && !ProxyKick.pending(p.m_20148_()), "still here after 3 s: kicked by this server");

            // A second round checks that the deadline consults the lookup. Once the player is
            // gone, 60 ticks pass without a local kick.
            kicked.set(null);
            ProxyKick.kick(p, Component.m_237113_("Again"));
            here.set(null); // left on the proxy
            for (int i = 0; i < 60; i++) ProxyKick.tick(server);
            helper.m_246336_(kicked.get() == null, "gone already: no second kick");
        } finally {
            // Restores the real sender, kicker and lookup even when a check failed, since
            // ProxyKick state is static and shared with other tests.
            ProxyKick.useReal();
        }
        helper.m_177412_();
    }

    // LEAVE SERVER and the AFK kick leave the network too.
    @GameTest(m_177046_ = EMPTY)
    public void leave_server_and_the_afk_kick_leave_the_network(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        // The local kicker does nothing and the lookup is null, so only the messages to the proxy
        // are observed here.
        ServerPlayer p = TestPlayers.mockServerPlayer(helper);
        List<byte[]> sent = new ArrayList<>();
        ProxyKick.useForTests((target, bytes) -> sent.add(bytes), (target, cause) -> {}, null);
        // Saves the current rules so the finally block can put them back after this test replaces
        // them.
        RuleSet before = RulesService.rules(server);
        try {
            // Uses the real disconnector so that LEAVE goes through ProxyKick and lands in `sent`.
            RulesService.useRealDisconnector();
            // One rule is enough for check() to hold the player until they answer.
            RulesService.edit(server, s -> s.withRules(List.of(new RuleSet.Rule("Be kind", "To everyone."))));
            RulesService.check(p);
            RuleSet set = RulesService.rules(server);
            // The answer carries the current version and revision from the edited rule set, so it
            // is matched against the rules the player was actually shown.
            RulesService.answer(p, new RulesAnswerPacket(RulesAnswerPacket.Action.LEAVE, set.version(), set.revision(), List.of()));
            helper.m_246336_(sent.size() == 1, "LEAVE SERVER asks the proxy (D272)");
            helper.m_246336_(RulesService.isHeld(p.m_20148_()), "and they stay held (frozen) until they are gone (audit)");
            // The repeated LEAVE returns NOT_HELD and `sent` stays at one message, so the answer
            // is acted on only once.
            helper.m_246336_(RulesService.answer(p, new RulesAnswerPacket(RulesAnswerPacket.Action.LEAVE, set.version(), set.revision(), List.of()))
                    == RulesService.Outcome.NOT_HELD && sent.size() == 1,
                    "a second LEAVE (or AGREE) counts for nothing (audit)");

            AfkService.useReal();
            // The AFK kick also goes through ProxyKick, which raises the count of proxy messages
            // to two.
            AfkService.kickForTests(p, Component.m_237113_("Idle"));
            helper.m_246336_(sent.size() == 2, "and so does the AFK kick (D254)");
        } finally {
            ProxyKick.useReal();
            // Drops the held state for the mock player and restores the saved rules. Otherwise the
            // edited rule would leak into later tests.
            RulesService.forget(p.m_20148_());
            RulesService.edit(server, s -> s.withRules(before.rules()));
        }
        helper.m_177412_();
    }

    // The contract with the panel, pinned on a fixed key: the panel signs it the same way.
    private static final String VECTOR_JSON =
            "{\"v\":1,\"id\":\"vector-1\",\"at\":1800000000000,\"by\":\"Ana_Mod\",\"rank\":\"MODERATOR\","
                    + "\"server\":\"BSP-Spawn\",\"action\":\"kick\","
                    + "\"player\":\"00000000-0000-0000-0000-000000000001\",\"reason\":\"Testing\"}";
    /**
     * Signed form of VECTOR_JSON under KEY: an encoded payload, a dot, then 64 hex characters of
     * signature.
     */
    private static final String VECTOR_SIGNED =
            "eyJ2IjoxLCJpZCI6InZlY3Rvci0xIiwiYXQiOjE4MDAwMDAwMDAwMDAsImJ5IjoiQW5hX01vZCIsInJhbmsiOiJN"
                    + "T0RFUkFUT1IiLCJzZXJ2ZXIiOiJCU1AtU3Bhd24iLCJhY3Rpb24iOiJraWNrIiwicGxheWVyIjoiMDAwMDAwMDAtMDAwM"
                    + "C0wMDAwLTAwMDAtMDAwMDAwMDAwMDAxIiwicmVhc29uIjoiVGVzdGluZyJ9"
                    + ".1d0ae001505e5b2b3e1bc51d0538c2e2c08bdcba370daf0be97b60cd57007223";

    // Only an action signed with the key is taken, it is fresh, it names this server,
    // and it is taken once.
    @GameTest(m_177046_ = EMPTY)
    public void only_a_signed_fresh_unused_action_for_this_server_is_taken(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        // sign must be deterministic. Any change to the encoding, the field text or KEY makes this
        // comparison fail.
        helper.m_246336_(WebActions.sign(KEY, VECTOR_JSON).equals(VECTOR_SIGNED), "the same signature as the panel's");
        JsonObject v = WebActions.verify(KEY, VECTOR_SIGNED);
        helper.m_246336_(v != null && v.get("reason").getAsString().equals("Testing"), "and it reads back");

        // The other key differs from KEY only in its first byte (0 becomes 9), and that single
        // byte is enough for verify to return null.
        byte[] other = KEY.clone();
        other[0] = 9;
        helper.m_246336_(WebActions.verify(other, VECTOR_SIGNED) == null, "another key: refused");
        // Changing the first characters of the payload part leaves the signature unmatched, so
        // verify rejects it.
        String tampered = VECTOR_SIGNED.replace("eyJ2", "eyJ3");
        helper.m_246336_(WebActions.verify(KEY, tampered) == null
                && WebActions.verify(KEY, "no-dot") == null
                && WebActions.verify(null, VECTOR_SIGNED) == null, "changed, malformed, no key");

        // A fixed clock, and a lookup that returns null for every UUID, so any kick finds nobody.
        AtomicLong now = new AtomicLong(1_900_000_000_000L);
        WebActions.useForTests(KEY, now::get, (s, id) -> null); // empty server: kick has nobody
        // With the panel off on this server nothing is taken.
        WebAgent.useForTests(false, null, null);
        helper.m_246336_(WebActions.handle(server, action("a0", now.get(), "kick", "")) == null,
                "the panel off on this server: nothing is taken (audit)");
        WebAgent.useForTests(true, null, null);
        try {
            // A valid action for a random UUID is answered with a "not on" message because the
            // lookup finds nobody.
            helper.m_246336_(WebActions.handle(server, action("a1", now.get(), "kick",
                            ",\"player\":\"" + UUID.randomUUID() + "\"")).message().contains("not on"),
                    "a player not here");
            // The same id a1 is sent again with a different player. It is refused as already used,
            // so an id is consumed even when its first action failed.
            WebActions.Answer again = WebActions.handle(server, action("a1", now.get(), "kick",
                    ",\"player\":\"" + UUID.randomUUID() + "\""));
            helper.m_246336_(again != null && !again.ok() && again.message().contains("already used"),
                    "an id works once");
            // The action is timestamped 31,000 ms before the clock, which is one second past the
            // 30-second window.
            WebActions.Answer old = WebActions.handle(server, action("a2", now.get() - 31_000, "kick", ""));
            helper.m_246336_(old != null && !old.ok() && old.message().contains("too long"), "older than 30 s: refused");
            // Signed correctly but naming another server, this action gets a null answer rather
            // than a refusal.
            String elsewhere = WebActions.sign(KEY, "{\"v\":1,\"id\":\"a3\",\"at\":" + now.get()
                    + ",\"by\":\"x\",\"server\":\"another-server\",\"action\":\"kick\"}");
            helper.m_246336_(WebActions.handle(server, elsewhere) == null, "for another server: left to it, no answer");
            // A payload signed with the wrong key gets no answer at all, not even a refusal.
            helper.m_246336_(WebActions.handle(server, WebActions.sign(other, "{\"id\":\"a4\"}")) == null,
                    "a wrong signature: nothing");
            // An unknown action name still gets a non-null answer, with ok false.
            WebActions.Answer odd = WebActions.handle(server, action("a5", now.get(), "explode", ""));
            helper.m_246336_(odd != null && !odd.ok(), "an unknown action is refused");
            // A malformed time gets a refusal, not an exception.
            WebActions.Answer badAt = WebActions.handle(server, WebActions.sign(KEY,
                    "{\"v\":1,\"id\":\"a7\",\"at\":\"soon\",\"server\":\"" + Storage.currentServerId()
                            + "\",\"action\":\"kick\"}"));
            helper.m_246336_(badAt != null && !badAt.ok(),
                    "a time that is not a number: refused, not an error (audit)");
            // Signing answers and snapshots has the same shape.
            String signedText = WebActions.signText(KEY, "{\"ok\":true}");
            helper.m_246336_(signedText.endsWith(".{\"ok\":true}") && signedText.indexOf('.') == 64,
                    "answers and snapshots: 64 hex, a dot, the text");

            // With a null key, handle returns null for every input and ready() reports false.
            WebActions.useForTests(null, now::get, null);
            helper.m_246336_(WebActions.handle(server, action("a6", now.get(), "kick", "")) == null
                    && !WebActions.ready(), "without webPanel.actionKey nothing is taken");
        } finally {
            // Both WebActions and WebAgent are restored, because each useForTests call changed
            // static state.
            WebActions.useReal();
            WebAgent.useReal();
        }
        helper.m_177412_();
    }


    // Grave return through BSP-InventorySync: what the panel gets back, the rank it
    // needs, and the Action Log entry when a grave is returned.
    @GameTest(m_177046_ = EMPTY)
    public void graves_are_read_and_returned_through_inventory_sync(GameTestHelper helper) throws Exception {
        MinecraftServer server = helper.m_177100_().m_7654_();
        long now = System.currentTimeMillis();
        UUID vexa = UUID.randomUUID();
        List<String> returned = new ArrayList<>();
        // The clock is fixed at the test's start, so every action built below is fresh.
        WebActions.useForTests(KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        try {
            // With no graves provider installed, the graves action is refused with a message that
            // names the version required.
            InventorySync.useForTests(null);
            // Randomised ids: a rerun would otherwise find the action already used.
            String marker = "g" + Integer.toHexString(new java.util.Random().nextInt());
            WebActions.Answer none = WebActions.handle(server, action("c0-" + marker, now, "graves",
                    ",\"player\":\"" + vexa + "\""));
            helper.m_246336_(none != null && !none.ok() && none.message().contains("BSP-InventorySync 0.7.0"),
                    "without BSP-InventorySync's graves: said plainly");

            // A stub provider whose futures are already completed. graves returns one grave, and
            // returnGrave records "player id by" and reports QUEUED.
            InventorySync.useForTests(new InventorySync.Graves() {
                @Override public java.util.concurrent.CompletableFuture<com.google.gson.JsonArray> graves(UUID player) {
                    com.google.gson.JsonArray array = new com.google.gson.JsonArray();
                    com.google.gson.JsonObject grave = new com.google.gson.JsonObject();
                    grave.addProperty("shortId", "3f9a2c1b");
                    grave.addProperty("stacks", 14);
                    grave.addProperty("returnable", true);
                    array.add(grave);
                    return java.util.concurrent.CompletableFuture.completedFuture(array);
                }
                @Override public java.util.concurrent.CompletableFuture<com.google.gson.JsonObject> returnGrave(
                        UUID player, String id, String by) {
                    returned.add(player + " " + id + " " + by);
                    com.google.gson.JsonObject result = new com.google.gson.JsonObject();
                    result.addProperty("outcome", "QUEUED");
                    result.addProperty("ok", true);
                    result.addProperty("message", "Vexa gets it at their next login.");
                    return java.util.concurrent.CompletableFuture.completedFuture(result);
                }
            });

            // Reading works with a Moderator's rank.
            WebActions.Answer list = WebActions.handle(server, action("c1-" + marker, now, "graves",
                    ",\"player\":\"" + vexa + "\""));
            // handle returns at once, and later() holds the final answer. get() does not block
            // here because the stub's future is already complete.
            WebActions.Answer done = list.later().get();
            helper.m_246336_(done.ok() && done.data().getAsJsonArray().size() == 1
                            && done.data().getAsJsonArray().get(0).getAsJsonObject().get("shortId").getAsString()
                            .equals("3f9a2c1b"),
                    "the graves come back as the answer's data: " + done);

            // A Moderator's grave return is refused here, not only in the panel.
            WebActions.Answer modRet = WebActions.handle(server, action("c2m-" + marker, now, "grave_return",
                    ",\"player\":\"" + vexa + "\",\"grave\":\"3f9a2c1b\",\"name\":\"Vexa_" + marker + "\""));
            helper.m_246336_(modRet != null && !modRet.ok() && modRet.later() == null,
                    "a Moderator's grave return refused here too (D296): " + modRet);

            // It does, as ADMIN.
            WebActions.Answer ret = WebActions.handle(server, actionAs("ADMIN", "c2-" + marker, now, "grave_return",
                    ",\"player\":\"" + vexa + "\",\"grave\":\"3f9a2c1b\",\"name\":\"Vexa_" + marker + "\""));
            // With ADMIN rank the return reaches the provider. The "by" passed along is the
            // action's by field, not its rank.
            WebActions.Answer result = ret.later().get();
            helper.m_246336_(result.ok() && result.message().contains("next login")
                            && returned.get(0).equals(vexa + " 3f9a2c1b Ana_Mod"),
                    "returned through BSP-InventorySync, by the staff member: " + returned);
            // And it is in the Action Log.
            boolean logged = ActionLog.recent(server, 20, false, List.of()).stream().anyMatch(
                    e -> e.actor().equals("Ana_Mod (panel)") && e.text().contains("grave return Vexa_" + marker));
            helper.m_246336_(logged, "and in the Action Log");

            // A short id is hex, not a path.
            WebActions.Answer bad = WebActions.handle(server, actionAs("ADMIN", "c3-" + marker, now, "grave_return",
                    ",\"player\":\"" + vexa + "\",\"grave\":\"../x\""));
            helper.m_246336_(bad != null && !bad.ok() && bad.later() == null && returned.size() == 1,
                    "not a grave id: refused before BSP-InventorySync");
        } finally {
            InventorySync.useForTests(null);
            WebActions.useReal();
            WebAgent.useReal();
        }
        helper.m_177412_();
    }


    // A stand-in for BSP-InventorySync's return record.
    public record FakeReturn(Outcome outcome, String message, int returned, int left, int xp, String serverId) {
        public boolean ok() {
            return true;
        }

        public enum Outcome {OK, QUEUED}
    }

    // InventorySync answers later; the answer is sent, signed, once it comes.
    @GameTest(m_177046_ = EMPTY)
    public void a_late_answer_with_data_is_sent_signed_and_records_become_json(GameTestHelper helper) throws Exception {
        MinecraftServer server = helper.m_177100_().m_7654_();
        // A record's components as JSON fields.
        JsonObject fields = InventorySync.fields(new FakeReturn(FakeReturn.Outcome.QUEUED, "at next login", 14, 0, 23, "Moongrove"));
        helper.m_246336_(fields.get("outcome").getAsString().equals("QUEUED")
                        && fields.get("returned").getAsInt() == 14
                        && fields.get("serverId").getAsString().equals("Moongrove"),
                "a record's components as JSON, an enum as its name: " + fields);

        long now = System.currentTimeMillis();
        List<String> sent = new ArrayList<>();
        // Left incomplete so that the graves answer stays pending until the test completes it.
        java.util.concurrent.CompletableFuture<com.google.gson.JsonArray> pending =
                new java.util.concurrent.CompletableFuture<>();
        WebActions.useForTests(KEY, () -> now, null);
        // Captures each signed answer as it would be sent, so the late answer can be inspected.
        WebActions.answersForTests(sent::add);
        WebAgent.useForTests(true, null, null);
        InventorySync.useForTests(new InventorySync.Graves() {
            @Override public java.util.concurrent.CompletableFuture<com.google.gson.JsonArray> graves(UUID player) {
                return pending;
            }
            @Override public java.util.concurrent.CompletableFuture<com.google.gson.JsonObject> returnGrave(
                    UUID player, String id, String by) {
                return java.util.concurrent.CompletableFuture.failedFuture(new IllegalStateException("no"));
            }
        });
        try {
            // Randomised, as above.
            String id = "d1-" + Integer.toHexString(new java.util.Random().nextInt());
            // Through the notification path.
            WebActions.dispatch(server, new StorageBackend.Notice(0L, id, now, "panel", "web_action",
                    action(id, now, "graves", ",\"player\":\"" + UUID.randomUUID() + "\"")));
            // dispatch returns without waiting on the provider, so nothing has been sent at this
            // point.
            helper.m_246336_(sent.isEmpty(), "nothing sent while BSP-InventorySync has not answered (never waited for here)");

            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            list.add(fields);
            // Completing the future on this thread runs the sending step, and the very next check
            // expects exactly one answer.
            pending.complete(list); // InventorySync answers
            helper.m_246336_(sent.size() == 1, "sent once it answers");
            // Skips the 64 hex characters and the dot to reach the answer JSON.
            String text = sent.get(0).substring(65); // "64 hex" + "."
            // Re-signing the extracted text must reproduce the whole sent string, which confirms
            // it was signed with KEY.
            helper.m_246336_(WebActions.signText(KEY, text).equals(sent.get(0)), "signed with the key");
            // The answer carries the action's id, ok true, and the provider's array as data.
            JsonObject ans = JsonParser.parseString(text).getAsJsonObject();
            helper.m_246336_(ans.get("id").getAsString().equals(id) && ans.get("ok").getAsBoolean()
                            && ans.getAsJsonArray("data").size() == 1,
                    "with the graves as data: " + ans);
        } finally {
            InventorySync.useForTests(null);
            WebActions.useReal();
            WebAgent.useReal();
        }
        helper.m_177412_();
    }


    // The panel's kick and announce go through the paths /kick and /broadcast take.
    @GameTest(m_177046_ = EMPTY)
    public void a_kick_and_an_announcement_from_the_panel_are_carried_out_and_logged(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerPlayer p = TestPlayers.mockServerPlayer(helper);
        List<byte[]> sent = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        long now = System.currentTimeMillis();
        // The lookup returns the mock player for their UUID only, so the kick has a target.
        WebActions.useForTests(KEY, () -> now, (s, id) -> id.equals(p.m_20148_()) ? p : null);
        WebAgent.useForTests(true, null, null);
        // Proxy messages are captured so the reason can be read back, and the local kicker does
        // nothing.
        ProxyKick.useForTests((target, bytes) -> sent.add(bytes), (target, cause) -> {}, null);
        // The broadcast reaches only the mock player, and each chat line shown is recorded as a
        // string.
        Broadcast.useForTests(() -> List.of(p), (target, message) -> shown.add(message.chat().getString()));
        try {
            String marker = "k" + Integer.toHexString(new java.util.Random().nextInt());
            // A kick needs only MODERATOR rank, so action() is enough here.
            WebActions.Answer k = WebActions.handle(server, action("b1-" + marker, now, "kick",
                    ",\"player\":\"" + p.m_20148_() + "\",\"reason\":\"spam " + marker + "\""));
            helper.m_246336_(k != null && k.ok() && k.message().contains("kicked"), "kicked: " + k);

            // The proxy gets the kick, with the reason the player reads.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(sent.get(0)));
            // Skips the version byte, the kind and the UUID to reach the reason, which the kick
            // prefixes with "You were kicked by staff: ".
            buf.readByte();
            buf.m_130136_(32);
            buf.m_130259_();
            helper.m_246336_(Component.Serializer.m_130701_(buf.m_130136_(262144)).getString()
                    .equals("You were kicked by staff: spam " + marker), "the player reads why");
            // OK is not the whole story: the kick is in the Action Log, by Ana_Mod (panel).
            boolean logged = ActionLog.recent(server, 20, false, List.of()).stream().anyMatch(
                    e -> e.actor().equals("Ana_Mod (panel)") && e.text().contains("kick") && e.text().contains(marker));
            helper.m_246336_(logged, "the kick is in the Action Log by Ana_Mod (panel)");

            // Announcements reach players with the wording of /broadcast, but only for ADMIN
            // and up, whatever the panel sends.
            WebActions.Answer modBc = WebActions.handle(server, action("b2m-" + marker, now, "broadcast",
                    ",\"title\":false,\"colour\":\"gold\",\"target\":\"all\",\"network\":false,\"message\":\"Hello " + marker + "\""));
            helper.m_246336_(modBc != null && !modBc.ok() && shown.isEmpty(),
                    "a Moderator's announcement refused here too (D250): " + modBc);
            // With ADMIN rank the message is shown once. The check uses endsWith because the shown
            // line starts with the /broadcast prefix.
            WebActions.Answer bc = WebActions.handle(server, actionAs("ADMIN", "b2-" + marker, now, "broadcast",
                    ",\"title\":false,\"colour\":\"gold\",\"target\":\"all\",\"network\":false,\"message\":\"Hello " + marker + "\""));
            helper.m_246336_(bc != null && bc.ok() && shown.size() == 1
                            && shown.get(0).endsWith("Hello " + marker),
                    "the announcement shown as /broadcast shows it: " + bc + " " + shown);

            // A colour off the palette is refused.
            WebActions.Answer bad = WebActions.handle(server, actionAs("ADMIN", "b3-" + marker, now, "broadcast",
                    ",\"title\":false,\"colour\":\"plaid\",\"target\":\"all\",\"network\":false,\"message\":\"x\""));
            helper.m_246336_(bad != null && !bad.ok() && shown.size() == 1, "an unknown colour: refused, nothing shown");
        } finally {
            // Restores all four collaborators replaced at the start of this test.
            WebActions.useReal();
            WebAgent.useReal();
            ProxyKick.useReal();
            Broadcast.useReal();
        }
        helper.m_177412_();
    }

}
