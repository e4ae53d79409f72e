package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.ServerUtilsConfig;
import com.tortavik.bsp_server_utilities.ServerUtilsNetworkConfig;
import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.storage.StorageSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The database and Redis settings moved from the server config to
 * {@code bsp_server_utilities-network.toml}.
 *
 * These check that the settings landed where the storage backends read them,
 * that the log line does not print the password, and that a value already set
 * in the network file survives the move.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class NetworkConfigGameTests {
    private static final String EMPTY = "empty";

    /** A value and what was in it before this suite started. Values are
     * captured by field, never by path: they sit across two spec files. */
    private record Was<T>(ForgeConfigSpec.ConfigValue<T> value, T held) {
        /**
         * Captures the value at construction, so the snapshot must be taken before anything is
         * reset or set.
         */
        static <T> Was<T> of(ForgeConfigSpec.ConfigValue<T> v) {
            return new Was<>(v, v.get());
        }

        void put() {
            value.set(held);
        }
    }

    /**
     * Reset and restore walk this list, so a field left out of it is neither reset to its default
     * nor put back after the test.
     */
    private static List<Was<?>> snapshot() {
        var out = new ArrayList<Was<?>>();
        for (var v : List.<ForgeConfigSpec.ConfigValue<?>>of(
                ServerUtilsConfig.OLD_STORAGE_HOST, ServerUtilsConfig.OLD_STORAGE_PORT,
                ServerUtilsConfig.OLD_STORAGE_DATABASE, ServerUtilsConfig.OLD_STORAGE_USER,
                ServerUtilsConfig.OLD_STORAGE_PASSWORD, ServerUtilsConfig.OLD_STORAGE_SSL,
                ServerUtilsConfig.OLD_STORAGE_TABLE_PREFIX,
                ServerUtilsConfig.OLD_REDIS_HOST, ServerUtilsConfig.OLD_REDIS_PORT,
                ServerUtilsConfig.OLD_REDIS_USERNAME, ServerUtilsConfig.OLD_REDIS_PASSWORD,
                ServerUtilsNetworkConfig.DB_HOST, ServerUtilsNetworkConfig.DB_PORT,
                ServerUtilsNetworkConfig.DB_DATABASE, ServerUtilsNetworkConfig.DB_USER,
                ServerUtilsNetworkConfig.DB_PASSWORD, ServerUtilsNetworkConfig.DB_SSL,
                ServerUtilsNetworkConfig.DB_TABLE_PREFIX,
                ServerUtilsNetworkConfig.REDIS_HOST, ServerUtilsNetworkConfig.REDIS_PORT,
                ServerUtilsNetworkConfig.REDIS_USERNAME, ServerUtilsNetworkConfig.REDIS_PASSWORD)) {
            out.add(Was.of(v));
        }
        return out;
    }

    /**
     * Generic so the wildcard from Was<?> is captured; calling set(getDefault()) on a
     * ConfigValue<?> directly would not compile.
     */
    private static <T> void reset(ForgeConfigSpec.ConfigValue<T> v) {
        v.set(v.getDefault());
    }

    /**
     * The move takes the old settings to where the storage backends read them,
     * leaves the server's file without them, and the line it logs names no
     * value. A second start moves nothing, so the log reads once.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_move_takes_old_settings_to_the_network_file_and_never_logs_a_password(GameTestHelper h) {
        List<Was<?>> before = snapshot();
        // Every secret below carries this random marker, so the single contains(marker) check on
        // the log line catches a leak of any of the three values.
        String marker = "t" + java.util.UUID.randomUUID().toString().substring(0, 8);
        String pw = "pw-" + marker;
        String rpw = "rpw-" + marker;
        String kept = "kept-" + marker;
        try {
            // Known states in both places: start every value from its default.
            before.forEach(w -> reset(w.value()));

            // An older pack: the old settings hold everything, including
            // both passwords.
            ServerUtilsConfig.OLD_STORAGE_HOST.set("db." + marker + ".example");
            ServerUtilsConfig.OLD_STORAGE_PASSWORD.set(pw);
            // 3307 differs from the default 3306, so the port counts as a changed value and is
            // expected among the moved keys.
            ServerUtilsConfig.OLD_STORAGE_PORT.set(3307);
            ServerUtilsConfig.OLD_REDIS_PASSWORD.set(rpw);
            // One the admin set deliberately: the move must not overwrite it.
            ServerUtilsNetworkConfig.REDIS_PASSWORD.set(kept);

            // Keep this first result; the second call further down is expected to report nothing.
            var r = ServerUtilsNetworkConfig.moveFromServerConfig();

            h.m_246336_(ServerUtilsNetworkConfig.DB_HOST.get().equals("db." + marker + ".example")
                    && ServerUtilsNetworkConfig.DB_PASSWORD.get().equals(pw)
                    && ServerUtilsNetworkConfig.DB_PORT.get() == 3307,
                    "the database settings moved to the network file");
            h.m_246336_(ServerUtilsNetworkConfig.REDIS_PASSWORD.get().equals(kept),
                    "a value already set in the network file wins");
            // And the old file no longer holds them.
            h.m_246336_(ServerUtilsConfig.OLD_STORAGE_HOST.get().equals("localhost")
                    && ServerUtilsConfig.OLD_STORAGE_PASSWORD.get().isEmpty()
                    && ServerUtilsConfig.OLD_STORAGE_PORT.get() == 3306
                    && ServerUtilsConfig.OLD_REDIS_PASSWORD.get().isEmpty(),
                    "and the server config is cleared, including the one not copied");

            // List equality is order-sensitive: the expected order is host, port, password, which
            // is not the order they were set above.
            h.m_246336_(r.moved().equals(List.of(
                    "storage.host", "storage.port", "storage.password"))
                    && r.kept().equals(List.of("storage.redis.password")),
                    "the move names what moved and what was kept: "
                            + r.moved() + " / " + r.kept());

            String line = r.logLine();
            // The marker is masked in the failure message too, so a failing run does not print the
            // secrets it caught.
            h.m_246336_(!line.contains(marker)
                    && line.contains("storage.password")
                    && line.contains("config/bsp_server_utilities-network.toml")
                    && line.contains("Change the database and Redis passwords"), "the log line names keys and files, never a value: " + line.replace(marker, "<marker>"));

            // Nothing left to move: a second start is silent.
            h.m_246336_(!ServerUtilsNetworkConfig.moveFromServerConfig().any(), "a second start moves nothing");

            // And the old names still read the network file.
            h.m_246336_(
                    ServerUtilsConfig.STORAGE_PASSWORD == ServerUtilsNetworkConfig.DB_PASSWORD
                    && ServerUtilsConfig.REDIS_PASSWORD == ServerUtilsNetworkConfig.REDIS_PASSWORD
                    && StorageSettings.ownFromConfig().password().equals(pw),
                    "the old names read the network file");
        } finally {
            // Restore every captured value before saving, or the saves below would write this
            // test's values into both files.
            before.forEach(Was::put);
            ServerUtilsNetworkConfig.SPEC.save();
            ServerUtilsConfig.SPEC.save();
        }
        // Reached only when no check above has thrown; the finally block has already restored and
        // saved both files.
        h.m_177412_();
    }

    /**
     * BSP-Core's settings still answer after its file moved, and the notes
     * this mod writes name the file it actually read.
     */
    @GameTest(m_177046_ = EMPTY)
    public void bsp_core_s_moved_settings_still_answer_and_the_notes_name_both_files(GameTestHelper h) throws Exception {
        // Looked up reflectively, so this runs whether or not BSP-Core has the class.
        Class<?> network = null;
        try {
            // With BSP-Core absent, or the class missing, network stays null and the checks
            // against BSP-Core's file are skipped.
            network = BspCore.isLoaded()
                    ? Class.forName("com.tortavik.bsp_core.storage.NetworkConfig") : null;
        } catch (ClassNotFoundException ignored) {
        }

        if (network != null) {
            // A static field, so it is read with a null receiver; the value is compared with what
            // BspCore.setting returns.
            var host = ((ForgeConfigSpec.ConfigValue<?>) network.getField("DB_HOST").get(null)).get();
            Optional<String> read = BspCore.setting("STORAGE_HOST", String.class);
            h.m_246336_(read.isPresent() && read.get().equals(host),
                    "BSP-Core's STORAGE_HOST answers from its config/bsp_core-network.toml");

            // Each of the other fields this mod reads still needs to answer.
            h.m_246336_(
                    BspCore.setting("STORAGE_PASSWORD", String.class).isPresent()
                    && BspCore.setting("REDIS_PASSWORD", String.class).isPresent()
                    && BspCore.setting("REDIS_ENABLED", Boolean.class).isPresent()
                    && BspCore.setting("STORAGE_MODE", String.class).isPresent(),
                    "and the other fields this mod reads still answer");
        }

        // And the notes name the file read, per half: the database and Redis
        // settings may each come from BSP-Core or from this mod's own file.
        StorageSettings.Own own = new StorageSettings.Own("mysql", true, "h", 3306,
                "d", "u", "p", false, "bsp_su_", "alpha", 5,
                true, false, "rh", 6379, "", "rp", "network", 30);
        // The lookup filters by type, so a field asked for with the wrong class reads as absent:
        // REDIS_ENABLED holds a Boolean, and asking for it as String gives empty.
        Map<String, Object> core = Map.of("STORAGE_MODE", "mysql",
                "STORAGE_HOST", "core-db", "REDIS_ENABLED", true, "REDIS_HOST", "core-redis");
        StorageSettings.Resolved fromCore = StorageSettings.resolve(own,
                (f, t) -> java.util.Optional.ofNullable(core.get(f)).filter(t::isInstance));
        h.m_246336_(
                fromCore.notes().contains("database settings from BSP-Core's config/bsp_core-network.toml")
                && fromCore.notes().contains("Redis settings from BSP-Core's config/bsp_core-network.toml"),
                "the notes name BSP-Core's network file: " + fromCore.notes());

        // Same as own except the second, twelfth and thirteenth flags.
        StorageSettings.Own mine = new StorageSettings.Own("mysql", false, "h", 3306,
                "d", "u", "p", false, "bsp_su_", "alpha", 5,
                false, true, "rh", 6379, "", "rp", "network", 30);
        // A lookup that never answers, so both halves must come from this mod's own file.
        StorageSettings.Resolved fromOwn = StorageSettings.resolve(mine, (f, t) -> java.util.Optional.empty());
        h.m_246336_(
                fromOwn.notes().contains("database settings from config/bsp_server_utilities-network.toml")
                && fromOwn.notes().contains("Redis settings from config/bsp_server_utilities-network.toml"),
                "and this mod's own: " + fromOwn.notes());

        h.m_177412_();
    }
}
