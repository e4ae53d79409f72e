/*
 * Game tests that drive WebSnapshot, WebAgent and WebActions using mock players, an in-memory
 * storage backend and a fake Redis server. They check what a snapshot contains, which skin
 * addresses pass the filter, when the agent sends (only with storage, switched on, a signing key
 * and a full interval on its clock), that the Redis copy reaches only the web channel, and what
 * fifty players cost. WebAgent, WebActions and Storage keep static overrides set through
 * useForTests. Each test sets them before it ticks or sends, and restores them at its end so that
 * later tests see the real ones again.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.storage.RedisLink;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The staff web panel's outgoing leg: one signed snapshot of the server's players per interval,
 * to the table the panel reads and to the web channel. Nothing goes out while it is off or
 * unsigned; the other game servers never see any of it.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class WebGameTests {
    private static final String EMPTY = "empty";
    /**
     * The same key is given to WebActions.useForTests and used by unsigned, so every check
     * verifies a snapshot with the key it was signed with.
     */
    private static final byte[] KEY = new byte[32];

    /** Checks the signature and returns the signed text. */
    private static String unsigned(GameTestHelper h, String signed) {
        // Everything after the first dot is the signed text. For example, "sig.{...}" gives
        // "{...}". The whole string is then signed again and compared, so the prefix and the text
        // must both match.
        String text = signed.substring(signed.indexOf('.') + 1);
        // The message shows no more than the first 40 characters, which keeps long payloads out of
        // the failure text.
        h.m_246336_(WebActions.signText(KEY, text).equals(signed),
                "signed with the key: " + signed.substring(0, Math.min(40, signed.length())));
        return text;
    }

    /**
     * Returns the first entry of players. The callers build snapshots that hold exactly one
     * player; on an empty array get(0) throws.
     */
    private static com.google.gson.JsonObject only(com.google.gson.JsonObject snapshot) {
        com.google.gson.JsonArray players = snapshot.getAsJsonArray("players");
        return players.get(0).getAsJsonObject();
    }

    /**
     * One player's overview for the panel: where he is, health, hunger, armour, air, the XP level,
     * the effects, game mode, ping, AFK time, staff role and team.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_snapshot_carries_each_player_s_place_stats_effects_and_team(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        p.m_6034_(1412.24, 71.0, -388.5);
        p.m_21153_(9f);
        p.m_36324_().m_38705_(6);
        p.m_20301_(100);
        p.m_9174_(12);
        p.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19596_, 2600, 1)); // Speed II, 130 s left

        // The server name and the time are passed in, so the check can expect "alpha" and 1234
        // back unchanged.
        JsonObject snap = WebSnapshot.build(server, "alpha", List.of(p), 1234L);
        h.m_246336_(snap.get("v").getAsInt() == 1 && snap.get("server").getAsString().equals("alpha")
                && snap.get("at").getAsLong() == 1234L, "the snapshot names its version, server and time: " + snap);
        // max must equal what the server itself reports, and mspt only has to be present, because
        // its value varies from run to run.
        h.m_246336_(snap.has("mspt") && snap.get("max").getAsInt() == server.m_7418_(),
                "and the server's tick time and slots");

        JsonObject o = only(snap);
        h.m_246336_(o.get("id").getAsString().equals(p.m_20148_().toString())
                && o.get("name").getAsString().equals(p.m_36316_().getName()), "who: " + o);
        // The x set above is 1412.24, and the snapshot must carry 1412.2, which is rounded to a
        // tenth of a block. The y of 71.0 and the z of -388.5 already fit that precision and come
        // back as they were.
        h.m_246336_(o.get("dim").getAsString().equals("minecraft:overworld")
                && o.get("x").getAsDouble() == 1412.2 && o.get("y").getAsDouble() == 71.0
                && o.get("z").getAsDouble() == -388.5, "where, to a tenth of a block (D251): " + o);
        // hp 9 and food 6 are the values set above; maxHp and armour are whatever the mock player
        // starts with.
        h.m_246336_(o.get("hp").getAsDouble() == 9.0 && o.get("maxHp").getAsDouble() == 20.0
                && o.get("food").getAsInt() == 6 && o.get("armor").getAsInt() == 0,
                "health, hunger and armour above the hotbar (D253): " + o);
        h.m_246336_(o.get("air").getAsInt() == 100 && o.get("maxAir").getAsInt() == p.m_6062_()
                && o.get("level").getAsInt() == 12, "air and the XP level");
        com.google.gson.JsonArray fx = o.getAsJsonArray("effects");
        // The effect was given for 2600 ticks. At 20 ticks per second that is 130 seconds left,
        // with amplifier 1 carried as amp.
        h.m_246336_(fx.size() == 1 && fx.get(0).getAsJsonObject().get("id").getAsString().equals("minecraft:speed")
                && fx.get(0).getAsJsonObject().get("amp").getAsInt() == 1
                && fx.get(0).getAsJsonObject().get("sec").getAsInt() == 130,
                "effects with level and seconds left: " + fx);
        h.m_246336_(o.get("mode").getAsString().equals("survival") && o.has("ping")
                && o.get("afkMs").getAsLong() == 0L, "game mode, ping, not AFK");
        // get returns null for a missing key, so isJsonNull only passes when role and team are
        // present and explicitly JSON null.
        h.m_246336_(o.get("role").isJsonNull() && o.get("team").isJsonNull(),
                "no staff role and no team for a plain player: " + o);
        // Fields beyond the overview, such as the inventory and the address, must be absent from
        // the object.
        h.m_246336_(!o.has("inventory") && !o.has("ip"),
                "nothing more than the panel's overview needs");
        h.m_177412_();
    }

    /**
     * The skin reference: the profile's SKIN url, and only Mojang's texture addresses may leave.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_skin_address_comes_from_the_profile_and_only_from_mojang(GameTestHelper h) {
        // Builds a profile whose textures property is the Base64 form of a SKIN JSON, so skinUrl
        // has to decode that property to find the address.
        java.util.function.Function<String, com.mojang.authlib.GameProfile> withSkin = url -> {
            com.mojang.authlib.GameProfile g = new com.mojang.authlib.GameProfile(UUID.randomUUID(), "Skinny");
            String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}";
            g.getProperties().put("textures", new com.mojang.authlib.properties.Property("textures",
                    java.util.Base64.getEncoder().encodeToString(json.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
            return g;
        };
        // An http address on the texture host comes back as https with the same path.
        h.m_246336_("https://textures.minecraft.net/texture/0123456789abcdef0123456789abcdef".equals(
                WebSnapshot.skinUrl(withSkin.apply("http://textures.minecraft.net/texture/0123456789abcdef0123456789abcdef"))),
                "Mojang's address, always as https, for the panel to draw the head");
        h.m_246336_(WebSnapshot.skinUrl(withSkin.apply("http://evil.example/texture/abc")) == null,
                "any other host is left out");
        h.m_246336_(WebSnapshot.skinUrl(withSkin.apply("https://textures.minecraft.net/other/abc")) == null,
                "and any other path");
        // Percent-encoded quote and equals signs after /texture/ are rejected; only hex may
        // follow.
        h.m_246336_(WebSnapshot.skinUrl(withSkin.apply(
                "https://textures.minecraft.net/texture/%22onerror%3D0123456789abcdef")) == null,
                "nothing but hex after /texture/ (audit)");
        // A profile with no textures property at all yields null instead of failing.
        h.m_246336_(WebSnapshot.skinUrl(new com.mojang.authlib.GameProfile(UUID.randomUUID(), "NoSkin")) == null,
                "no textures: no head (offline-mode profiles)");

        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        // The skin key must be present and null on a mock player's snapshot, not left out.
        h.m_246336_(WebSnapshot.player(h.m_177100_().m_7654_(), p).get("skin").isJsonNull(),
                "and the snapshot says null");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void nothing_is_sent_while_off_or_unshared_and_on_it_goes_every_few_seconds(GameTestHelper h)
            throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        com.tortavik.bsp_server_utilities.storage.MemoryBackend db =
                new com.tortavik.bsp_server_utilities.storage.MemoryBackend();
        // alpha is a real Storage over MemoryBackend, so the rows read back below come from db.
        // Each read of db is preceded by drain().
        Storage alpha = Storage.startWith(server, db, "alpha");
        alpha.drain();
        try {
            // A test action key so snapshots can be signed.
            com.tortavik.bsp_server_utilities.web.WebActions.useForTests(KEY, null, null);
            java.util.concurrent.atomic.AtomicLong t = new java.util.concurrent.atomic.AtomicLong(1_000_000L);
            // The agent reads time from t, not the wall clock, so the loops below control exactly
            // how much time passes.
            com.tortavik.bsp_server_utilities.web.WebAgent.useForTests(true, 5, s -> List.of(p), t::get, true);

            // On, but without shared storage: ticking ten seconds sends nothing.
            for (int i = 0; i < 200; i++) { t.addAndGet(50); com.tortavik.bsp_server_utilities.web.WebAgent.tick(server); }
            // The 200 ticks of 50 ms add up to 10,000 ms, twice the interval, yet lastSentMs stays
            // 0 because no shared Storage has been installed yet.
            h.m_246336_(com.tortavik.bsp_server_utilities.web.WebAgent.lastSentMs() == 0L,
                    "on, but without shared storage nothing is sent");

            // With storage, but off: still nothing.
            Storage.useForTests(alpha);
            // With storage now installed, switching the agent off must still keep db empty.
            com.tortavik.bsp_server_utilities.web.WebAgent.useForTests(false, 5, null);
            for (int i = 0; i < 200; i++) { t.addAndGet(50); com.tortavik.bsp_server_utilities.web.WebAgent.tick(server); }
            alpha.drain();
            h.m_246336_(db.loadWebServers().isEmpty() && com.tortavik.bsp_server_utilities.web.WebAgent.lastSentMs() == 0L,
                    "off: nothing is sent (the default)");

            // On with 5 s: nothing until 5 s have passed on the clock, however few ticks that took.
            com.tortavik.bsp_server_utilities.web.WebAgent.useForTests(true, 5, null);
            // This tick comes before any advance of the clock, so the timing below is counted from
            // here.
            com.tortavik.bsp_server_utilities.web.WebAgent.tick(server);
            // The 20 steps of 249 ms add up to 4,980 ms, just under the 5 s interval.
            for (int i = 0; i < 20; i++) { t.addAndGet(249); com.tortavik.bsp_server_utilities.web.WebAgent.tick(server); } // nearly 5 s
            alpha.drain();
            h.m_246336_(db.loadWebServers().isEmpty(), "not before 5 seconds of real time (20 ticks here)");
            // The extra 20 ms brings the total to exactly 5,000 ms, which is the first point at
            // which a row is expected.
            t.addAndGet(20); com.tortavik.bsp_server_utilities.web.WebAgent.tick(server);
            alpha.drain();
            var rows = db.loadWebServers();
            h.m_246336_(rows.size() == 1 && rows.get(0).server().equals("alpha")
                    && com.tortavik.bsp_server_utilities.web.WebAgent.lastCount() == 1,
                    "5 seconds on the clock send this server's row, however few ticks passed (a lagging server): " + rows);
            // The snapshot is parsed only after unsigned has verified its signature.
            com.google.gson.JsonObject snap = com.google.gson.JsonParser.parseString(
                    unsigned(h, rows.get(0).snapshot())).getAsJsonObject();
            h.m_246336_(only(snap).get("name").getAsString().equals(p.m_36316_().getName()),
                    "with the player in it, signed with the key");
            // every must echo the configured 5, and stopping must be absent rather than false
            // outside a farewell.
            h.m_246336_(snap.get("every").getAsInt() == 5 && snap.get("answers").getAsBoolean()
                    && !snap.has("stopping"), "the interval and that answers can reach the panel: " + snap);
            // Saved so the next row can be shown to be newer.
            long first = rows.get(0).atMs();

            // The next one replaces it: one current row per server.
            Thread.sleep(2);
            // Another 5,000 ms on the test clock is one more full interval, so exactly one more
            // send is due.
            t.addAndGet(5000); com.tortavik.bsp_server_utilities.web.WebAgent.tick(server);
            alpha.drain();
            rows = db.loadWebServers();
            // A size of 1 shows the new row replaced the old one instead of being added next to
            // it.
            h.m_246336_(rows.size() == 1 && rows.get(0).atMs() > first,
                    "the next one replaces it: one row per server");

            // Whatever the config says, at most 10 s between snapshots.
            com.tortavik.bsp_server_utilities.web.WebAgent.useForTests(true, 30, null);
            // A configured 30 s comes back as 10.
            h.m_246336_(com.tortavik.bsp_server_utilities.web.WebAgent.seconds() == 10,
                    "at most 10 s between snapshots, whatever the config says");

            // The farewell before a stop: nobody, stopping. A moment of real time keeps its row
            // apart from the tick before it.
            com.tortavik.bsp_server_utilities.web.WebAgent.useForTests(true, 5, null, null, false);
            Thread.sleep(2);
            // farewell is called directly, outside tick, so its row is written however much time
            // the clock shows.
            com.tortavik.bsp_server_utilities.web.WebAgent.farewell(server);
            alpha.drain();
            snap = com.google.gson.JsonParser.parseString(
                    unsigned(h, db.loadWebServers().get(0).snapshot())).getAsJsonObject();
            // stopping is true, the player list is empty and answers is false in the final
            // snapshot.
            h.m_246336_(snap.get("stopping").getAsBoolean() && snap.getAsJsonArray("players").isEmpty()
                    && !snap.get("answers").getAsBoolean(), "the last snapshot before a stop: nobody, stopping, no answers: " + snap);

            // Without webPanel.actionKey there is nothing to sign with: nothing is sent.
            com.tortavik.bsp_server_utilities.web.WebActions.useForTests(null, null, null);
            // The last send time is recorded so the check below can show that no later send
            // happened.
            long before = com.tortavik.bsp_server_utilities.web.WebAgent.lastSentMs();
            // The 100 steps of 100 ms add up to 10,000 ms, two full intervals, without a key.
            for (int i = 0; i < 100; i++) { t.addAndGet(100); com.tortavik.bsp_server_utilities.web.WebAgent.tick(server); }
            h.m_246336_(com.tortavik.bsp_server_utilities.web.WebAgent.lastSentMs() == before,
                    "without webPanel.actionKey nothing is sent (it would be unsigned)");
        } finally {
            // Restoring the static overrides here keeps the test key, clock and storage from
            // leaking into other tests, even after a failed check.
            com.tortavik.bsp_server_utilities.web.WebAgent.useReal();
            com.tortavik.bsp_server_utilities.web.WebActions.useReal();
            Storage.useForTests(null);
            alpha.close();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "web-redis", m_177042_ = 300)
    public void the_snapshot_goes_on_the_web_channel_and_never_to_the_other_servers(GameTestHelper h)
            throws java.io.IOException {
        MinecraftServer server = h.m_177100_().m_7654_();
        com.tortavik.bsp_server_utilities.storage.MemoryBackend db =
                new com.tortavik.bsp_server_utilities.storage.MemoryBackend();
        // The fake server requires the password "secret", which both game servers and the panel
        // pass in their settings.
        FakeRedis redis = FakeRedis.start("secret");
        Storage alpha = Storage.startWith(server, db, "alpha");
        // beta shares db with alpha, so the notice table checked later is the same one alpha
        // writes to.
        Storage beta = Storage.startWith(server, db, "beta");
        alpha.drain();
        beta.drain();
        com.tortavik.bsp_server_utilities.storage.RedisLink.Settings settings =
                new com.tortavik.bsp_server_utilities.storage.RedisLink.Settings(
                        "127.0.0.1", redis.port(), "", "secret", "su-web");
        // Both servers use the same settings, so they share fullChannel; the check below expects
        // two subscribers there.
        alpha.connectRedis(settings);
        beta.connectRedis(settings);
        List<com.tortavik.bsp_server_utilities.storage.StorageBackend.Notice> atBeta = new CopyOnWriteArrayList<>();
        beta.onNotice(atBeta::add);
        // A subscriber to the web channel stands in for the panel.
        List<String> atPanel = new CopyOnWriteArrayList<>();
        // The panel subscribes to the literal channel name "su-web:web", and the check counts it
        // under settings.webChannel(), so the two names must match.
        RedisLink panel = new RedisLink(new RedisLink.Settings("127.0.0.1", redis.port(), "", "secret", "su-web:web"),
                atPanel::add);
        // Sending waits until both servers are on the shared channel, the panel is on the web
        // channel and alpha can publish; otherwise the one message could be missed.
        h.m_177425_().m_177552_(() -> h.m_246336_(redis.subscribers(settings.fullChannel()) == 2
                && redis.subscribers(settings.webChannel()) == 1 && alpha.redis().publishing(),
                "the servers on their channel, the panel on the web channel"))
                .m_177562_(() -> {
                    // send is called directly with alpha, so no interval or clock is involved
                    // here, only the key.
                    com.tortavik.bsp_server_utilities.web.WebActions.useForTests(KEY, null, null);
                    com.tortavik.bsp_server_utilities.web.WebAgent.send(server, alpha);
                })
                .m_177552_(() -> h.m_246336_(atPanel.size() == 1, "the panel gets the snapshot through Redis"))
                .m_177544_(20).m_177562_(() -> {
                    // With a limit of 5, the fifth part keeps any newlines in the payload, so the
                    // split yields id, time, server, kind and payload.
                    String[] parts = atPanel.get(0).split("\n", 5);
                    h.m_246336_(parts.length == 5 && parts[2].equals("alpha") && parts[3].equals("snapshot"),
                            "id, time, server, kind, payload: " + parts.length);
                    com.google.gson.JsonObject snap = com.google.gson.JsonParser.parseString(unsigned(h, parts[4])).getAsJsonObject();
                    h.m_246336_(snap.get("server").getAsString().equals("alpha") && snap.has("players"),
                            "the payload is the snapshot");
                    // The other game servers: the Redis channel is another channel (asserted above),
                    // and the notice table never carries it either.
                    beta.pollNotices();
                    // beta polls and drains before the check, so any notice that reached the
                    // shared table would already be in atBeta.
                    beta.drain();
                    h.m_246336_(atBeta.isEmpty(), "the other game server receives nothing, by Redis or by the notice table: " + atBeta);
                })
                .m_177562_(() -> {
                    // Everything opened by this test is closed and the overrides are restored as
                    // the final step, because no finally block covers this sequence.
                    panel.close();
                    alpha.close();
                    beta.close();
                    redis.close();
                    com.tortavik.bsp_server_utilities.web.WebAgent.useReal();
                    com.tortavik.bsp_server_utilities.web.WebActions.useReal();
                })
                .m_177543_();
    }

    /**
     * Building and sending a snapshot of fifty players stays cheap on the server thread and small.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400)
    public void a_snapshot_of_fifty_players_costs_a_few_milliseconds_at_most(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        List<ServerPlayer> many = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            ServerPlayer p = TestPlayers.mockServerPlayer(h);
            // The positions carry fractions; for example, i = 49 gives x 514.5 and z -159.25, so
            // the rounding of coordinates is part of the measured cost.
            p.m_6034_(i * 10.5, 64, -i * 3.25);
            p.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19611_, 4000, 0));
            many.add(p);
        }
        com.tortavik.bsp_server_utilities.storage.MemoryBackend db =
                new com.tortavik.bsp_server_utilities.storage.MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha");
        alpha.drain();
        try {
            com.tortavik.bsp_server_utilities.web.WebActions.useForTests(KEY, null, null);
            com.tortavik.bsp_server_utilities.web.WebAgent.useForTests(true, 5, s -> many);
            // These twenty sends fall outside the timed loop, so the average covers only the
            // hundred sends that follow.
            for (int i = 0; i < 20; i++) com.tortavik.bsp_server_utilities.web.WebAgent.send(server, alpha); // warm up
            int runs = 100;
            long start = System.nanoTime();
            String json = "";
            // json keeps the result of the last send, whose length is checked below.
            for (int i = 0; i < runs; i++) json = com.tortavik.bsp_server_utilities.web.WebAgent.send(server, alpha);
            // The elapsed nanoseconds are turned into milliseconds per send. For example,
            // 250,000,000 ns over 100 runs gives 2.5 ms.
            double ms = (System.nanoTime() - start) / 1.0e6 / runs;
            com.tortavik.bsp_server_utilities.BSPServerUtilities.LOGGER.info(
                    "Staff web panel: a snapshot of 50 players takes {} ms on the server thread and is {} bytes",
                    String.format("%.3f", ms), json.length());
            h.m_246336_(ms < 5.0, "a snapshot of 50 players is cheap on the server thread: " + ms + " ms");
            // length() counts characters of the returned string.
            h.m_246336_(json.length() < 30_000, "and small: " + json.length() + " bytes");
        } finally {
            // Restored in finally, so a failed timing check still clears the key and the player
            // supplier.
            com.tortavik.bsp_server_utilities.web.WebAgent.useReal();
            com.tortavik.bsp_server_utilities.web.WebActions.useReal();
            alpha.close();
        }
        h.m_177412_();
    }
}
