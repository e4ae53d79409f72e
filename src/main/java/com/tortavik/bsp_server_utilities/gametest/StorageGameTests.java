package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.RedisLink;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.storage.StorageSettings;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The storage behind the network additions: settings that follow BSP-Core, and notices between
 *  servers through the table and Redis. */
@PrefixGameTestTemplate(false)
@GameTestHolder("bsp_server_utilities")
public class StorageGameTests {

    private static final String EMPTY = "empty";

    /**
     * Only the mode, switches, Redis toggle and server id vary; the other own values are fixed so
     * results show whether they came from here or from BSP-Core.
     */
    private static StorageSettings.Own own(String mode, boolean useCoreDb, boolean useCoreRedis,
                                           boolean redisEnabled, String serverId) {
        return new StorageSettings.Own(mode, useCoreDb, "own-host", 3307, "own_db", "own_user", "own_pw",
                false, "bsp_su_", serverId, 5, useCoreRedis, redisEnabled, "own-redis", 6380, "", "own_rpw",
                "network", 30);
    }

    /// Storage settings follow BSP-Core where the switches allow it and fall back to this mod's
    /// own settings otherwise.
    @GameTest(m_177046_ = EMPTY)
    public void storage_settings_follow_bsp_core_and_fall_back_to_this_mods_own(GameTestHelper h) {
        // Map.of takes at most ten pairs, so the rest are added with put; the HashMap copy also
        // lets the cases below change entries.
        Map<String, Object> core = new java.util.HashMap<>(Map.of(
                "STORAGE_MODE", "mysql", "STORAGE_SERVER_ID", "BSP-Wild",
                "STORAGE_HOST", "db.lan", "STORAGE_PORT", 3306, "STORAGE_DATABASE", "bsp",
                "STORAGE_USER", "core", "STORAGE_PASSWORD", "core_pw", "STORAGE_SSL", false,
                "REDIS_ENABLED", true, "REDIS_HOST", "redis.lan"));
        core.put("REDIS_PORT", 6379);
        core.put("REDIS_PASSWORD", "core_rpw");
        core.put("REDIS_SSL", false);
        // A missing key or a value of the wrong type reads as absent, so each field is looked up
        // with its expected type.
        java.util.function.BiFunction<String, Class<?>, java.util.Optional<?>> coreFn =
                (f, t) -> java.util.Optional.ofNullable(core.get(f)).filter(t::isInstance);
        // Stands for BSP-Core not being installed: every lookup is empty.
        java.util.function.BiFunction<String, Class<?>, java.util.Optional<?>> noCore = (f, t) -> java.util.Optional.empty();

        // auto + BSP-Core's mysql: database from BSP-Core (with our own prefix), Redis from BSP-Core
        // but on our own channel
        StorageSettings.Resolved r = StorageSettings.resolve(own("auto", true, true, false, ""), coreFn);
        h.m_246336_(r.shared() && r.database().host().equals("db.lan")
                        && r.database().user().equals("core") && r.database().tablePrefix().equals("bsp_su_"),
                "auto follows BSP-Core's mysql, its database, our own prefix: " + r);
        h.m_246336_(r.serverId().equals("BSP-Wild"), "the server id comes from BSP-Core: " + r.serverId());
        // Host and password come from BSP-Core, but the channel is this mod's own "network" under
        // the "bsp_su:" prefix.
        h.m_246336_(r.redis() != null && r.redis().host().equals("redis.lan")
                        && r.redis().password().equals("core_rpw")
                        && r.redis().fullChannel().equals("bsp_su:network"),
                "Redis from BSP-Core on our own channel: " + r.redis());

        // BSP-Core's Redis with TLS is left off and the notes say why
        core.put("REDIS_SSL", true);
        r = StorageSettings.resolve(own("auto", true, true, false, ""), coreFn);
        h.m_246336_(r.shared() && r.redis() == null
                        && r.notes().stream().anyMatch(n -> n.contains("TLS")),
                "a TLS Redis is left off, the table carries notices: " + r.notes());
        // Reset so the later cases start from a non-TLS Redis.
        core.put("REDIS_SSL", false);

        // both switches off: this mod's own settings are used untouched
        r = StorageSettings.resolve(own("auto", false, false, true, "Spawn"), coreFn);
        h.m_246336_(r.database().host().equals("own-host") && r.database().port() == 3307
                        && r.serverId().equals("Spawn")
                        && r.redis() != null && r.redis().host().equals("own-redis"),
                "with the switches off this mod's own settings win: " + r);

        // auto + BSP-Core local: neither the table nor Redis, whatever BSP-Core's Redis says
        core.put("STORAGE_MODE", "local");
        r = StorageSettings.resolve(own("auto", true, true, true, ""), coreFn);
        h.m_246336_(!r.shared() && r.redis() == null && r.serverId().equals("BSP-Wild"),
                "auto with BSP-Core local keeps to this server: " + r);

        // auto without BSP-Core: standalone, with the default server id
        r = StorageSettings.resolve(own("auto", true, true, false, ""), noCore);
        // With no own id and no BSP-Core, the id falls back to "server-1".
        h.m_246336_(!r.shared() && r.serverId().equals("server-1"),
                "auto without BSP-Core keeps to this server, server-1: " + r);

        // standalone but mysql chosen here: our own settings stand alone
        r = StorageSettings.resolve(own("mysql", true, true, true, ""), noCore);
        // Choosing mysql here makes storage shared even without BSP-Core.
        h.m_246336_(r.shared() && r.database().host().equals("own-host") && r.redis() != null
                        && r.redis().host().equals("own-redis"),
                "mysql without BSP-Core uses our own settings: " + r);

        // local mode is local whatever BSP-Core says
        r = StorageSettings.resolve(own("local", true, true, true, ""), coreFn);
        h.m_246336_(!r.shared(), "local is local whatever BSP-Core says");
        h.m_177412_();
    }

    /// Notices reach the other server once through the table: the sender ignores its own, a kind
    /// nobody handles is taken quietly, and the table prunes old notices.
    @GameTest(m_177046_ = EMPTY)
    public void notices_reach_the_other_server_once_through_the_table(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        List<String> handled = new CopyOnWriteArrayList<>();
        // Registered before either storage starts; each run records "source:payload" for the
        // checks below.
        Storage.on("su_test_table", (s, n) -> handled.add(n.source() + ":" + n.payload()));

        // Two storages on one backend act as two servers sharing a table.
        Storage alpha = Storage.startWith(server, db, "alpha");
        Storage beta = Storage.startWith(server, db, "beta");
        alpha.drain();
        beta.drain();
        try {
            alpha.publish("su_test_table", "hello");
            alpha.drain();
            h.m_246336_(db.noticeCount() == 1, "the notice is in the table");

            // the publisher reads its own notice back from the table without acting on it
            alpha.pollNotices();
            alpha.drain();
            // delivered() counts only notices acted on, so reading back our own notice leaves it
            // at 0.
            h.m_246336_(handled.isEmpty() && alpha.delivered() == 0,
                    "the sender never acts on its own notice: " + handled);

            beta.pollNotices();
            beta.drain();
            h.m_246336_(handled.equals(List.of("alpha:hello")),
                    "the other server's handler ran once with source and payload: " + handled);

            // a second read does not repeat it
            beta.pollNotices();
            beta.drain();
            // The second poll finds nothing new; delivered stays at 1.
            h.m_246336_(handled.size() == 1 && beta.delivered() == 1,
                    "reading the table again does not repeat it: " + handled);

            // a kind nobody handles is still taken, without running any handler
            beta.publish("su_test_unknown", "x");
            beta.drain();
            alpha.pollNotices();
            alpha.drain();
            // A kind with no handler still counts as delivered, but runs nothing.
            h.m_246336_(alpha.delivered() == 1 && handled.size() == 1, "a kind nobody handles is taken quietly");

            // pruning drops only notices older than the cut-off
            db.publish(new StorageBackend.Notice(0, java.util.UUID.randomUUID().toString(), 1000, "gamma", "su_test_table", "old"));
            h.m_246336_(db.pruneNotices(System.currentTimeMillis() - 86_400_000L) == 1
                            && db.noticeCount() == 2,
                    "pruning drops only notices older than the cut-off: " + db.noticeCount());

            // a failing database is counted, not thrown
            db.setFailing(true);
            // With the backend failing, the publish must be counted in status, not thrown into the
            // test.
            alpha.publish("su_test_table", "lost");
            alpha.drain();
            h.m_246336_(alpha.status().contains("1 errors"), "a database failure is counted, not thrown: " + alpha.status());
            // Reset so the closes in the finally block run against a working backend.
            db.setFailing(false);
        } finally {
            alpha.close();
            beta.close();
        }
        h.m_177412_();
    }

    /// A notice published on one server reaches the other through Redis, the table's copy is not
    /// delivered again, and while Redis is down the table carries notices instead.
    @GameTest(m_177046_ = EMPTY, m_177042_ = 300, m_177043_ = "storage-redis")
    public void notices_arrive_through_redis_and_through_the_table_when_redis_is_down(GameTestHelper h) throws IOException {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        // Started with the same password that the settings below pass.
        FakeRedis redis = FakeRedis.start("secret");
        List<StorageBackend.Notice> got = new CopyOnWriteArrayList<>();

        Storage alpha = Storage.startWith(server, db, "alpha");
        Storage beta = Storage.startWith(server, db, "beta");
        alpha.drain();
        beta.drain();
        RedisLink.Settings settings = new RedisLink.Settings("127.0.0.1", redis.port(), "", "secret", "su-test");
        alpha.connectRedis(settings);
        beta.connectRedis(settings);
        // Only beta's deliveries are collected, so a count of 1 means one delivery to the other
        // server.
        beta.onNotice(got::add);

        h.m_177425_()
                .m_177552_(() -> h.m_246336_(redis.subscribers(settings.fullChannel()) == 2
                                && alpha.redis().publishing() && beta.redis().subscribed(),
                        "both connect and subscribe"))
                .m_177562_(() -> alpha.publish("su_test_redis", "first"))
                // nothing has read the table yet, so the delivery came through Redis
                .m_177552_(() -> h.m_246336_(got.size() == 1,
                        "the other server gets it through Redis (no table read happened): " + got))
                .m_177562_(() -> {
                    h.m_246336_(got.get(0).source().equals("alpha") && got.get(0).payload().equals("first"),
                            "source and payload carried: " + got.get(0));

                    // the table's copy of a notice that already arrived through Redis is not delivered again
                    alpha.drain();
                    beta.pollNotices();
                    beta.drain();
                    // The copy read from the table has the same notice as the one from Redis and
                    // must be dropped.
                    h.m_246336_(got.size() == 1, "the table's copy of the same notice is dropped: " + got.size());

                    // With Redis gone, the next step waits until beta sees it is no longer
                    // subscribed.
                    redis.stop();
                })
                .m_177552_(() -> h.m_246336_(!beta.redis().subscribed(), "the receiver notices the outage"))
                .m_177562_(() -> {
                    // with Redis down, the table carries it
                    alpha.publish("su_test_redis", "second");
                    alpha.drain();
                    beta.pollNotices();
                    beta.drain();
                    // No Redis now, so the second notice can only have arrived through the table
                    // poll.
                    h.m_246336_(got.size() == 2 && got.get(1).payload().equals("second"), "the table carried it: " + got);
                })
                .m_177562_(() -> {
                    // Closing happens as a final step, since the test only ends after the sequence
                    // completes.
                    alpha.close();
                    beta.close();
                    redis.close();
                })
                .m_177543_();
    }

    /// A MySQL driver is loaded and registered with the DriverManager.
    @GameTest(m_177046_ = EMPTY)
    public void a_mysql_driver_is_found_in_bsp_core_s_full_jar(GameTestHelper h) {
        // Either a name from DRIVERS or null when no driver class could be loaded.
        String d = com.tortavik.bsp_server_utilities.storage.JdbcBackend.loadDriver();
        h.m_246336_(d != null && com.tortavik.bsp_server_utilities.storage.JdbcBackend.DRIVERS.contains(d),
                "a MySQL driver is loaded: " + d);
        // Loading alone is not enough; the driver must also appear in DriverManager's list,
        // matched by class name.
        boolean registered = java.util.Collections.list(java.sql.DriverManager.getDrivers()).stream()
                .anyMatch(x -> x.getClass().getName().equals(d));
        h.m_246336_(registered, "and registered for connections");
        h.m_177412_();
    }
}
