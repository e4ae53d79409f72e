package com.tortavik.bsp_server_utilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The settings that must <b>not</b> be sent to players: database credentials and Redis passwords,
 * plus the staff web panel's settings. Unlike the server config, this file stays on the server.
 * The mod moves the old values here from the server config at startup and says so in the log;
 * without BSP-Core (or with useBspCoreDatabase / useBspCoreRedis off) these are the connection
 * the mod uses, otherwise BSP-Core's config/bsp_core-network.toml is used.
 * <p>
 * <b>Keep this file out of any client pack you build.</b>
 */
public final class ServerUtilsNetworkConfig {

    /**
     * Used in this class only in log lines, each prefixed with config/.
     */
    public static final String FILE = "bsp_server_utilities-network.toml";

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.ConfigValue<String> DB_HOST;
    public static final ForgeConfigSpec.IntValue DB_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> DB_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> DB_USER;
    public static final ForgeConfigSpec.ConfigValue<String> DB_PASSWORD;
    public static final ForgeConfigSpec.BooleanValue DB_SSL;
    public static final ForgeConfigSpec.ConfigValue<String> DB_TABLE_PREFIX;

    public static final ForgeConfigSpec.ConfigValue<String> REDIS_HOST;
    public static final ForgeConfigSpec.IntValue REDIS_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_USERNAME;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_PASSWORD;

    /**
     * The staff web panel. This server sends what the panel shows (its players, where they are,
     * their stats) to the panel over the shared Redis and database. Off by default. Requires the
     * shared storage.
     */
    public static final ForgeConfigSpec.BooleanValue WEB_ENABLED;
    /** Seconds between the snapshots sent to the panel. */
    public static final ForgeConfigSpec.IntValue WEB_SNAPSHOT_SECONDS;
    /**
     * The key this server signs what it sends to the panel with: the panel's
     * {@code actionKey} in its panel.properties. Without it nothing is sent.
     */
    public static final ForgeConfigSpec.ConfigValue<String> WEB_ACTION_KEY;
    /**
     * The panel's public key ({@code panelKey} in its panel.properties). Only actions signed by
     * the panel's own private key are carried out. Empty: no action is carried out.
     */
    public static final ForgeConfigSpec.ConfigValue<String> WEB_PANEL_KEY;
    /**
     * A line added to the screen a banned player sees, such as where to appeal.
     * Empty: nothing is added. Use the same on every server.
     */
    public static final ForgeConfigSpec.ConfigValue<String> WEB_BAN_APPEAL;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment(
                "BSP-Server Utilities' own network connection: the MySQL or MariaDB database and Redis the servers share.",
                "Used when shared storage is on (storage.mode in the server config) and useBspCoreDatabase / useBspCoreRedis are off,",
                "or BSP-Core is not installed; otherwise BSP-Core's config/bsp_core-network.toml is used.",
                "This file stays on the server: unlike the server config it is never sent to players. Keep it private,",
                "and leave it out of any client pack.")
            .push("database");
        DB_HOST = b.comment("Database host name or address.").define("host", "localhost");
        DB_PORT = b.comment("Database port.").defineInRange("port", 3306, 1, 65535);
        DB_DATABASE = b.comment("Name of the existing database (schema) to use.").define("database", "bsp");
        DB_USER = b.comment("Database user. It needs CREATE, SELECT, INSERT, UPDATE and DELETE on that database.").define("user", "bsp");
        DB_PASSWORD = b.comment("Database password.").define("password", "");
        DB_SSL = b.comment("Connect with SSL/TLS.").define("useSsl", false);
        DB_TABLE_PREFIX = b.comment("Prefix for this mod's table names (letters, digits and underscores), used with BSP-Core's database too.")
            .define("tablePrefix", "bsp_su_");
        b.pop();
        b.comment("Redis, optional (switched on with redis.enabled in the server config).").push("redis");
        REDIS_HOST = b.define("host", "localhost");
        REDIS_PORT = b.defineInRange("port", 6379, 1, 65535);
        REDIS_USERNAME = b.comment("Leave empty unless Redis uses ACL users; the password alone is the usual requirepass.").define("username", "");
        REDIS_PASSWORD = b.comment("Password, if Redis has one.").define("password", "");
        b.pop();
        b.comment(
                "The staff web panel: this server sends what the panel shows (its players, where they are, their stats)",
                "to the panel over the shared Redis and database. Nothing is sent while this is off. Needs shared storage.")
            .push("webPanel");
        WEB_ENABLED = b.comment("Send this server's players to the staff web panel.").define("enabled", false);
        // Range 2 to 10 seconds, default 5.
        WEB_SNAPSHOT_SECONDS = b.comment("How often, in seconds.").defineInRange("snapshotSeconds", 5, 2, 10);
        WEB_ACTION_KEY = b.comment(
                "The key this server signs what it sends to the panel with (actionKey in the panel's panel.properties).",
                "Without it nothing is sent. Keep it secret: with it someone could show the panel made-up players or answers.")
            .define("actionKey", "");
        WEB_PANEL_KEY = b.comment(
                "The panel's public key (panelKey in its panel.properties; its console's action-key prints it).",
                "Only actions signed by the panel's own private key are carried out; without this line none are. It is public: it can only check.")
            .define("panelKey", "");
        WEB_BAN_APPEAL = b.comment(
                "A line added to the screen a banned player sees, such as where to appeal (\"Appeal on our Discord: discord.gg/...\").",
                "Empty: no line. Use the same on every server.")
            .define("banAppeal", "");
        b.pop();
        SPEC = b.build();
    }

    private ServerUtilsNetworkConfig() {
    }

    /** One setting moved from the server config to this file. */
    private record Moved<T>(String name, ForgeConfigSpec.ConfigValue<T> old,
                            ForgeConfigSpec.ConfigValue<T> now) {
        /** @return 0 none carried, 1 moved over, 2 already set here, kept. A carried old value is cleared. */
        int move() {
            // A value equal to its default counts as never set. A port deliberately set to 3306 in
            // the old file is therefore not carried, which matches the new file's default of 3306.
            T was = old.get();
            if (was.equals(old.getDefault())) {
                return 0;
            }
            int result;
            // The value already in this file wins: it is overwritten only while it still holds its
            // default. Example: old host "db.lan" with new host still "localhost" gives 1, while a
            // new host already set to "db2" stays "db2" and gives 2.
            if (now.get().equals(now.getDefault())) {
                now.set(was);
                result = 1;
            } else {
                result = 2;
            }
            ((ForgeConfigSpec.ConfigValue) old).set(old.getDefault());
            return result;
        }
    }

    /**
     * moved and kept hold the old key names. logLine is empty when both lists are empty.
     */
    public record Result(List<String> moved, List<String> kept, String logLine) {
        public boolean any() {
            return !moved.isEmpty() || !kept.isEmpty();
        }
    }

    /**
     * The names serve as log text and as the keys for the password check in moveFromServerConfig.
     * Renaming "storage.password" or "storage.redis.password" would drop the password warning.
     */
    private static List<Moved<?>> pairs() {
        return List.of(
                new Moved<>("storage.host", ServerUtilsConfig.OLD_STORAGE_HOST, DB_HOST),
                new Moved<>("storage.port", ServerUtilsConfig.OLD_STORAGE_PORT, DB_PORT),
                new Moved<>("storage.database", ServerUtilsConfig.OLD_STORAGE_DATABASE, DB_DATABASE),
                new Moved<>("storage.user", ServerUtilsConfig.OLD_STORAGE_USER, DB_USER),
                new Moved<>("storage.password", ServerUtilsConfig.OLD_STORAGE_PASSWORD, DB_PASSWORD),
                new Moved<>("storage.useSsl", ServerUtilsConfig.OLD_STORAGE_SSL, DB_SSL),
                new Moved<>("storage.tablePrefix", ServerUtilsConfig.OLD_STORAGE_TABLE_PREFIX, DB_TABLE_PREFIX),
                new Moved<>("storage.redis.host", ServerUtilsConfig.OLD_REDIS_HOST, REDIS_HOST),
                new Moved<>("storage.redis.port", ServerUtilsConfig.OLD_REDIS_PORT, REDIS_PORT),
                new Moved<>("storage.redis.username", ServerUtilsConfig.OLD_REDIS_USERNAME, REDIS_USERNAME),
                new Moved<>("storage.redis.password", ServerUtilsConfig.OLD_REDIS_PASSWORD, REDIS_PASSWORD));
    }

    /**
     * Moves every connection setting still in the server config into this file, clears the old
     * values there, and saves both files. Returns what was moved, what was already set here and
     * was therefore kept, and a line for the log. Harmless when there is nothing to move; safe to
     * call on every start.
     */
    public static Result moveFromServerConfig() {
        List<String> moved = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        for (Moved<?> pair : pairs()) {
            switch (pair.move()) {
                case 1 -> moved.add(pair.name());
                case 2 -> kept.add(pair.name());
                default -> {
                }
            }
        }
        // Nothing was found, so neither file is written and a start with nothing left to move does
        // no file I/O.
        if (moved.isEmpty() && kept.isEmpty()) {
            return new Result(List.of(), List.of(), "");
        }
        // Save both files: the moved values here, the cleared ones in the server config.
        SPEC.save();
        ServerUtilsConfig.SPEC.save();
        // Moved names come first, then kept ones, and kept names appear again after "kept:".
        // Example: host moved and password kept gives "Moved storage.host, storage.password from
        // ...; already set there, kept: storage.password. Change the database and Redis passwords
        // ...".
        List<String> all = joined(moved, kept);
        StringBuilder line = new StringBuilder("Moved ")
                .append(String.join(", ", all))
                .append(" from serverconfig/bsp_server_utilities-server.toml (which Forge sends to every player who joins) to config/")
                .append(FILE).append(", which stays on the server");
        if (!kept.isEmpty()) {
            line.append("; already set there, kept: ").append(String.join(", ", kept));
        }
        // A password found in the server config was sent to players, whether it was moved or kept.
        boolean secrets = all.contains("storage.password") || all.contains("storage.redis.password");
        line.append(secrets
                ? ". Change the database and Redis passwords: the old ones were sent to every player who joined."
                : ".");
        // copyOf gives the caller unmodifiable lists.
        return new Result(List.copyOf(moved), List.copyOf(kept), line.toString());
    }

    private static List<String> joined(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /** Moves the settings when the server is about to start and warns in the log. */
    public static void onAboutToStart() {
        // Any RuntimeException, including the config not being readable yet, is only logged. The
        // old values then stay in the server config.
        try {
            Result result = moveFromServerConfig();
            // Only a start that found something logs, and at warn level, because the line may say
            // a password was sent to players.
            if (result.any()) {
                BSPServerUtilities.LOGGER.warn("BSP-Server Utilities: {}", result.logLine());
            }
        } catch (RuntimeException notYetReadable) {
            // A failed move is only logged; the server keeps starting.
            BSPServerUtilities.LOGGER.error("BSP-Server Utilities: could not move the network settings to config/{}: {}", FILE,
                    notYetReadable.toString());
        }
    }
}
