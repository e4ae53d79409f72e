/*
 * Integration tests that run the mod's shared storage against real MariaDB and Redis services with
 * several servers at once. Setup checks that both services are reachable, drops any tables under
 * this run's prefix, writes alpha's config, boots alpha in this JVM and ticks it until storage is
 * ready and Redis is both subscribed and publishing, then starts beta as a child JVM. Tests drive
 * alpha directly and other servers by typing lines into their standard input, reading the lines
 * they print from a list that a reader thread fills. Every wait polls against a deadline of 10 or
 * 20 seconds, and alpha only makes progress when it is ticked, so waits on alpha tick it. Teardown
 * closes beta, stops alpha and drops the prefixed tables.
 */
package com.tortavik.bsp_server_utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.access.StaffData;
import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.access.StaffGroups;
import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.storage.RedisLink;
import com.tortavik.bsp_server_utilities.storage.Resp;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubhost.StandInHost;

/**
 * Shared storage on a real MariaDB and Redis, in a surefire run of its own (pom.xml): this JVM's host
 * is server "alpha" of the network; other servers are stand-in host processes with game folders and
 * server ids of their own. Each host's config/ files point it at the services named by the system
 * properties shared.db.host, .port, .name, .user, .password and shared.redis.host, .port (defaults:
 * what .ci/run makes), with tables and a Redis channel of this run's own (dropped at its end). Services
 * not reachable fail the tests under CI=true and skip them elsewhere.
 */
class SharedStorageTest {
    /**
     * Each setting is read once at class load, and the default applies when the property is
     * absent.
     */
    static final String DB_HOST = System.getProperty("shared.db.host", "127.0.0.1");
    static final String DB_PORT = System.getProperty("shared.db.port", "3306");
    static final String DB_NAME = System.getProperty("shared.db.name", "bsp_test");
    static final String DB_USER = System.getProperty("shared.db.user", "bsp_test");
    static final String DB_PASSWORD = System.getProperty("shared.db.password", "bsp_test");
    static final String REDIS_HOST = System.getProperty("shared.redis.host", "127.0.0.1");
    /**
     * Integer.getInteger also falls back to 6379 when the property is set but is not a parseable
     * integer.
     */
    static final int REDIS_PORT = Integer.getInteger("shared.redis.port", 6379);
    /** This run's tables and channel, apart from any other run on the same services. */
    static final String PREFIX = "bsp_su_" + ProcessHandle.current().pid() + "_";
    /**
     * The process id keeps the channel apart per JVM, and the config writes it bare. The mod's
     * channel then shows up as "bsp_su:" + CHANNEL, both on Redis and in su status.
     */
    static final String CHANNEL = "network" + ProcessHandle.current().pid();

    /**
     * Alpha and beta are shared by every test; each test leaves rules, players and settings as it
     * found them.
     */
    static StandInHost alpha;
    static Host beta;

    @BeforeAll
    static void start() throws Exception {
        // The Redis socket only proves that the port accepts a connection and is closed at once.
        // Dropping the tables that match the prefix makes this a first start even if an earlier
        // run with the same pid left tables behind.
        try (Connection c = db(); Statement st = c.createStatement();
                Socket redis = new Socket(REDIS_HOST, REDIS_PORT)) {
            // A first start: none of the mod's tables yet.
            for (String t : tables(c)) st.executeUpdate("DROP TABLE " + t);
        } catch (Exception e) {
            String why = "MariaDB at " + DB_HOST + ":" + DB_PORT + "/" + DB_NAME + " or Redis at " + REDIS_HOST + ":"
                    + REDIS_PORT + " not reachable (" + e + ")";
            // Under CI an unreachable service is a failure. Elsewhere Assumptions.abort throws, so
            // the rest of start never runs and the tests are reported as skipped.
            if ("true".equals(System.getenv("CI"))) fail(why + ": .ci/run starts them");
            System.err.println("SharedStorageTest skipped: " + why + "; start them as .ci/run does");
            Assumptions.abort(why);
        }
        // Alpha's config files go into the folder named by stubhost.dir before alpha is booted.
        config(Path.of(System.getProperty("stubhost.dir")), "alpha");
        alpha = StandInHost.boot();
        // Alpha does nothing between ticks, so this loop ticks it until storage is ready and both
        // directions of the Redis link are up.
        alphaUntil(() -> Storage.active().isReady() && redisUp(Storage.active()));
        // The Host constructor returns only after beta has printed both of its connection lines.
        beta = new Host("beta");
    }

    @AfterAll
    static void stop() throws Exception {
        // Either field can still be null if start stopped before creating it.
        if (beta != null) beta.close();
        if (alpha != null) alpha.stop();
        try (Connection c = db(); Statement st = c.createStatement()) {
            for (String t : tables(c)) st.executeUpdate("DROP TABLE " + t);
        }
    }

    @Test
    void tables_are_made_on_first_start_and_records_outlive_a_restart() throws Exception {
        try (Connection c = db()) {
            // The count covers every table under this run's prefix, which start had emptied, so
            // all of them were made by the first start.
            assertEquals(32, tables(c).size(), "the mod's tables after its first start");
        }
        // Gamma is a fresh process with its own folder and server id; closing it sends stop and
        // waits for it to exit.
        try (Host gamma = new Host("gamma")) {
            gamma.run("su rules add \"Kept\" Over a restart");
        }
        // The same server started again reads its rules back from the database.
        try (Host gamma = new Host("gamma")) {
            // Gamma's rules must come from the database, since the first gamma process has exited.
            // Removing the rule afterwards leaves no rules behind for the other tests.
            gamma.until("su rules list", "1. Kept: Over a restart");
            gamma.run("su rules remove 1");
        }
        // Beta printing no rules shows that gamma's removal reached the shared records too.
        beta.until("su rules list", "There are no rules yet.");
        try (Connection c = db()) {
            // An unchanged count shows that the restart created no further tables.
            assertEquals(32, tables(c).size());
        }
    }

    @Test
    void a_notice_published_here_is_stored_and_sent_on_redis() throws Exception {
        // The nanoTime suffix keeps earlier notices with similar text from matching.
        String text = "Stored and sent " + System.nanoTime();
        try (Socket s = new Socket(REDIS_HOST, REDIS_PORT)) {
            // A 10-second read timeout makes a notice that never comes fail with a timeout instead
            // of hanging the test.
            s.setSoTimeout(10_000);
            InputStream in = s.getInputStream();
            Resp.command(s.getOutputStream(), "SUBSCRIBE", "bsp_su:" + CHANNEL);
            // The first reply is the subscribe confirmation; reading it here leaves only published
            // messages for the loop.
            Resp.read(in);
            alpha.run("broadcast chat gold all network " + text);
            String[] notice;
            do {
                // A Redis pub/sub message is an array of "message", channel and payload. The
                // payload is split into at most five fields: uid, an unchecked field, source
                // server, kind and the rest, which keeps any newlines inside the last field.
                List<?> frame = (List<?>) Resp.read(in);
                notice = ((String) frame.get(2)).split("\n", 5);
            } while (!notice[3].equals("broadcast") || !notice[4].contains(text));
            assertEquals("alpha", notice[2]);
            String uid = notice[0];
            // The stored row is polled for up to 10 seconds, because it need not exist yet when
            // the message arrives.
            try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
                    "SELECT source, kind, payload FROM " + PREFIX + "notices WHERE uid = ?")) {
                ps.setString(1, uid);
                long until = System.currentTimeMillis() + 10_000;
                while (true) {
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            assertEquals("alpha", rs.getString(1));
                            assertEquals("broadcast", rs.getString(2));
                            // The stored payload must equal the fifth field of the published
                            // notice exactly.
                            assertEquals(notice[4], rs.getString(3));
                            break;
                        }
                    }
                    assertTrue(System.currentTimeMillis() < until, "notice " + uid + " stored");
                    Thread.sleep(50);
                }
            }
        }
    }

    @Test
    void what_another_server_publishes_reaches_this_one() throws Exception {
        alpha.run("join Ann");
        // Bea is made an operator so she can run su away, which makes her appear on alpha's staff
        // roster as away on beta.
        beta.run("join Bea", "op Bea", "as Bea su away");
        // Staff presence: Bea, away, on beta.
        alphaUntil(() -> StaffDirectory.roster(alpha.server).stream().anyMatch(m -> m.name().equals("Bea")
                && m.state() == StaffDirectory.State.AWAY && m.server().equals("beta")));
        // Marking alpha's output size first means only lines printed after beta's broadcast count
        // as a match.
        int mark = alpha.out.size();
        beta.run("broadcast chat aqua all network Hello from beta");
        alphaAwait(mark, "[to Ann] [Announcement] Hello from beta");

        // The client check's roster: Bea's report and where she is.
        alphaAwait(alpha.out.size(), "Bea on beta:", "su client Bea");
        // The same beta mark serves both awaits below; their texts differ, so the earlier lines
        // cannot satisfy the later one.
        int b = beta.out.size();
        alpha.run("broadcast chat red Bea network Psst Bea");
        beta.await(b, "[to Bea] [Announcement] Psst Bea");

        mark = alpha.out.size();
        alpha.run("su clearitems beta");
        // The clear requested on alpha runs on beta, which warns Bea first.
        beta.await(b, "[to Bea] Items on the ground will be cleared in 60 seconds!");
        // The 1200 ticks carry beta past the delay announced in the warning, so the clear runs
        // now.
        assertTrue(beta.run("tick 1200").contains("Cleared 0 items from the ground."));
        // Beta's result comes back to alpha, prefixed with the name of the server that did the
        // clearing.
        alphaAwait(mark, "beta: cleared 0 items and 0 experience orbs.");

        // The name-based UUID of "OfflinePlayer:Bea" must equal the id beta gave Bea for the kick
        // from alpha to find her.
        UUID bea = UUID.nameUUIDFromBytes("OfflinePlayer:Bea".getBytes(StandardCharsets.UTF_8));
        assertTrue(ClientCheckService.kickByStaff(alpha.server, null, bea, "Test over"));
        beta.until("as Bea su away", "No player named Bea");
        alpha.run("leave Ann");
    }

    @Test
    void edits_reach_the_other_server_once_their_records_are_saved() throws Exception {
        beta.run("su rules add \"Beta rule\" Made on beta");
        alphaAwait(alpha.out.size(), "1. Beta rule: Made on beta", "su rules list");
        // Made here while this server's storage worker is still busy with earlier work.
        Storage.active().submit(() -> Thread.sleep(1_500));
        alpha.run("su rules add \"Alpha rule\" Made on alpha");
        beta.until("su rules list", "2. Alpha rule: Made on alpha");
        // Removing rule 2 before rule 1 keeps the numbering stable; removing 1 first would
        // renumber the alpha rule to 1.
        alpha.run("su rules remove 2", "su rules remove 1");
        beta.until("su rules list", "There are no rules yet.");

        StaffGroups before = StaffData.get(alpha.server).groups();
        Storage.active().submit(() -> Thread.sleep(1_500));
        // The true flag is what beta reports as "Operators count as staff: yes".
        StaffDirectory.setGroups(alpha.server, List.of(new Staff.Role("mod", "Moderator", 0x19D3B0)), true);
        beta.until("su status", "Staff groups: mod (Moderator). Operators count as staff: yes");
        // Restores alpha's earlier groups, and the test expects that earlier state to print on
        // beta as "-.".
        StaffDirectory.setGroups(alpha.server, before.roles(), before.operators());
        beta.until("su status", "Staff groups: -.");
    }

    @Test
    void while_redis_is_down_the_table_poll_still_delivers() throws Exception {
        Storage storage = Storage.active();
        RedisLink.Settings real = StorageSettings.current().redis();
        int closed;
        // Port 0 picks a free port, and closing the socket leaves nothing in this JVM listening on
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        // Keeps the real channel but points Redis at the dead port, so only the one-second table
        // poll can deliver notices.
        storage.connectRedis(new RedisLink.Settings("127.0.0.1", closed, "", "", real.channel()));
        try {
            alpha.run("join Ada");
            int mark = alpha.out.size();
            beta.run("broadcast chat aqua all network Through the table");
            alphaAwait(mark, "[to Ada] [Announcement] Through the table");
            // The link must still be down, which proves that the broadcast came through the table.
            assertFalse(storage.redis().subscribed());
            assertTrue(alpha.run("su status").stream()
                    .anyMatch(l -> l.contains(":" + closed + ", channel bsp_su:" + CHANNEL + ": down")));
        } finally {
            // The finally block restores Redis and removes Ada even when an assertion fails.
            storage.connectRedis(real);
            alpha.run("leave Ada");
        }
        // Waits until alpha has reconnected, so later tests start with Redis up.
        alphaUntil(() -> redisUp(storage));
    }

    // ---- the network around the tests ------------------------------------------------------------

    static Connection db() throws Exception {
        // Opens a new connection on every call; callers close it.
        return DriverManager.getConnection("jdbc:mysql://" + DB_HOST + ":" + DB_PORT + "/" + DB_NAME,
                DB_USER, DB_PASSWORD);
    }

    static List<String> tables(Connection c) throws Exception {
        List<String> out = new ArrayList<>();
        // In LIKE an underscore matches any character, so each one is escaped: "bsp_su_42_"
        // becomes "bsp\_su\_42\_%" and matches only this run's tables.
        String like = PREFIX.replace("_", "\\_") + "%";
        try (ResultSet rs = c.createStatement().executeQuery("SHOW TABLES LIKE '" + like + "'")) {
            while (rs.next()) out.add(rs.getString(1));
        }
        return out;
    }

    /** The server config and the network config file of one server of the network. */
    static void config(Path dir, String serverId) throws IOException {
        // Writes two files: the server file picks mysql mode, the server id, a one-second poll and
        // Redis on this run's channel. The network file holds the connection details and the table
        // prefix, which are the same for every server.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/bsp_server_utilities-server.toml"), String.join("\n",
                "[storage]", "mode = \"mysql\"", "serverId = \"" + serverId + "\"", "pollSeconds = 1",
                "useBspCoreDatabase = false", "[storage.redis]", "enabled = true", "useBspCoreRedis = false",
                "safetyPollSeconds = 5", "channel = \"" + CHANNEL + "\"", ""));
        Files.writeString(dir.resolve("config/bsp_server_utilities-network.toml"), String.join("\n",
                "[database]", "host = \"" + DB_HOST + "\"", "port = " + DB_PORT, "database = \"" + DB_NAME + "\"",
                "user = \"" + DB_USER + "\"", "password = \"" + DB_PASSWORD + "\"", "tablePrefix = \"" + PREFIX + "\"",
                "[redis]", "host = \"" + REDIS_HOST + "\"", "port = " + REDIS_PORT, ""));
    }

    static boolean redisUp(Storage storage) {
        // Redis counts as up only when both subscribing and publishing work.
        return storage.redis().subscribed() && storage.redis().publishing();
    }

    /** Ticks this server until the condition holds (notices are handled on its server thread). */
    static void alphaUntil(BooleanSupplier done) throws InterruptedException {
        // Ticks alpha about every 20 ms and fails after 20 seconds.
        long until = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < until, "timed out waiting on alpha");
            alpha.tick();
            Thread.sleep(20);
        }
    }

    /** Runs the lines (again each half second) until alpha printed a line with the text after mark. */
    static void alphaAwait(int mark, String text, String... lines) throws InterruptedException {
        // The counter sits in an array so the lambda can change it; the lines run on the first
        // pass and then on every 25th.
        int[] ticks = {0};
        alphaUntil(() -> {
            if (ticks[0]++ % 25 == 0) alpha.run(lines);
            synchronized (alpha.out) {
                return alpha.out.subList(mark, alpha.out.size()).stream().anyMatch(l -> l.contains(text));
            }
        });
    }

    /** Another server of the network: the stand-in host in a process of its own. */
    static final class Host implements AutoCloseable {
        final Process process;
        final Writer in;
        /**
         * The reader thread appends to this list while the test thread reads it, so it is a
         * synchronized list and every read that spans several calls locks it.
         */
        final List<String> out = Collections.synchronizedList(new ArrayList<>());

        Host(String serverId) throws Exception {
            // The folder is a sibling of alpha's folder named after the server id, so a second
            // gamma reuses the first one's folder.
            Path dir = Path.of(System.getProperty("stubhost.dir")).resolveSibling("shared-" + serverId);
            config(dir, serverId);
            // Uses the same java executable and classpath and passes stubhost.mods through;
            // merging stderr into stdout puts error output into out as well.
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "-Dstubhost.dir=" + dir,
                    "-Dstubhost.mods=" + System.getProperty("stubhost.mods", ""), "stubhost.StandInHost")
                    .redirectErrorStream(true).start();
            in = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            // Draining the output continuously keeps the child from blocking on a full pipe, and
            // the daemon flag keeps this thread from holding the JVM open.
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String l; (l = r.readLine()) != null; ) out.add(l);
                } catch (IOException ignored) {
                    // the process ended
                }
            }, "host " + serverId);
            reader.setDaemon(true);
            reader.start();
            // Both searches start at 0, so the order in which the two lines appear does not
            // matter.
            await(0, "Redis connected");
            await(0, "BSP-Server Utilities storage connected");
        }

        /** Types console lines and returns what the host printed meanwhile. */
        List<String> run(String... lines) throws Exception {
            int mark = out.size();
            // The host echoes nothing: an "as" for nobody after the lines marks the end of their output.
            String end = "End" + System.nanoTime();
            in.write(String.join("\n", lines) + "\nas " + end + " x\n");
            in.flush();
            // The returned lines stop just before the marker's error line.
            int last = await(mark, "No player named " + end);
            synchronized (out) {
                // Returns a copy, so later appends to out do not change the result.
                return List.copyOf(out.subList(mark, last));
            }
        }

        /** Runs the line again each half second until it prints a line holding the text. */
        void until(String line, String text) throws Exception {
            long until = System.currentTimeMillis() + 20_000;
            // Each try types the line again and waits 500 ms between tries, up to 20 seconds.
            while (run(line).stream().noneMatch(l -> l.contains(text))) {
                assertTrue(System.currentTimeMillis() < until, "never printed " + text);
                Thread.sleep(500);
            }
        }

        /** The index of the first line after mark that holds the text. */
        int await(int mark, String text) throws InterruptedException {
            long until = System.currentTimeMillis() + 20_000;
            while (true) {
                synchronized (out) {
                    // Returns the first matching index at or after mark. It fails, listing the
                    // lines since mark, if the process has died or 20 seconds have passed.
                    for (int i = mark; i < out.size(); i++) if (out.get(i).contains(text)) return i;
                    if (!process.isAlive() || System.currentTimeMillis() > until) {
                        fail("never printed " + text + ": " + out.subList(mark, out.size()));
                    }
                }
                Thread.sleep(20);
            }
        }

        @Override
        public void close() throws Exception {
            // Sends stop and waits up to 20 seconds, killing the process only if it has not exited
            // by then.
            if (process.isAlive()) {
                in.write("stop\n");
                in.flush();
                if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) process.destroy();
            }
        }
    }
}
