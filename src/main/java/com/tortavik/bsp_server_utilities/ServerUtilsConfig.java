/*
 * Builds the server config spec once, in the static initializer, and exposes each setting as a
 * public static handle that other code reads with get(), or with getOr before the file is loaded.
 * The builder's push and pop calls nest the keys into storage (with redis inside it), staff,
 * rules, images, log and rooms, so each key's path follows that order. The legacy connection keys
 * are defined here only so ServerUtilsNetworkConfig.moveFromServerConfig can compare them with
 * their defaults, copy them into the network file and reset them. The STORAGE_ and REDIS_
 * connection handles are the network file's own objects.
 */
package com.tortavik.bsp_server_utilities;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Shared configuration. The storage block is the network's single storage path for the rules
 * and who agreed, the staff online and the action log. When BSP-Core is installed and
 * useBspCoreDatabase is on, its settings are the connection data; the tables stay this mod's
 * own. The <b>connection data of this mod's own</b> lives in {@link ServerUtilsNetworkConfig}:
 * this file is sent to every player, the password must not be. Old files keep those settings
 * until the next start moves them.
 */
public final class ServerUtilsConfig {

    /**
     * Built last in the static block; the network config's log line names this file
     * serverconfig/bsp_server_utilities-server.toml, the one sent to joining players.
     */
    public static final ForgeConfigSpec SPEC;

    // ===== Shared storage (the network's single storage path; tables shared across servers) =====
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_MODE;
    /**
     * Defaults to the empty string, so code reading it has to supply the fallback name itself.
     */
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_SERVER_ID;
    /**
     * Default 5 seconds; the spec keeps it between 1 and 300.
     */
    public static final ForgeConfigSpec.IntValue STORAGE_POLL_SECONDS;
    /**
     * Reuse BSP-Core's database (host, port, database, user, password, SSL). Tables stay this
     * mod's own (tablePrefix). Ignored without BSP-Core.
     */
    public static final ForgeConfigSpec.BooleanValue STORAGE_USE_BSP_CORE;
    /** Optional Redis for instant cross-server notices. Needs shared storage. */
    public static final ForgeConfigSpec.BooleanValue REDIS_ENABLED;
    /** Reuse BSP-Core's Redis settings, when BSP-Core is installed, instead of this mod's own. */
    public static final ForgeConfigSpec.BooleanValue REDIS_USE_BSP_CORE;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_CHANNEL;
    /**
     * Default 30 seconds, range 5 to 600, so this poll can be much slower than pollSeconds.
     */
    public static final ForgeConfigSpec.IntValue REDIS_SAFETY_POLL_SECONDS;

    // Connection settings moved to ServerUtilsNetworkConfig (not sent to players); these keys are
    // still read so an upgraded server's values can be moved over once, then they are cleared.
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_HOST;
    /**
     * Each OLD_ handle is read and reset only through the Moved records in
     * ServerUtilsNetworkConfig.pairs(); after a move it holds its default again.
     */
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_USER;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_PASSWORD;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_TABLE_PREFIX;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_REDIS_HOST;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_REDIS_USERNAME;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_REDIS_PASSWORD;
    public static final ForgeConfigSpec.IntValue OLD_STORAGE_PORT;
    public static final ForgeConfigSpec.IntValue OLD_REDIS_PORT;
    public static final ForgeConfigSpec.BooleanValue OLD_STORAGE_SSL;

    /**
     * The same values as in {@link ServerUtilsNetworkConfig}, which holds them now.
     */
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_HOST = ServerUtilsNetworkConfig.DB_HOST;
    /**
     * These reference the very same ConfigValue objects as the network config, so reading or
     * setting one here reads or writes config/bsp_server_utilities-network.toml. Naming
     * ServerUtilsNetworkConfig here initialises that class first; its static block never refers
     * back to this class, so its fields are already set when they are copied.
     */
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_DATABASE = ServerUtilsNetworkConfig.DB_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_USER = ServerUtilsNetworkConfig.DB_USER;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_PASSWORD = ServerUtilsNetworkConfig.DB_PASSWORD;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_TABLE_PREFIX =
            ServerUtilsNetworkConfig.DB_TABLE_PREFIX;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_HOST = ServerUtilsNetworkConfig.REDIS_HOST;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_USERNAME = ServerUtilsNetworkConfig.REDIS_USERNAME;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_PASSWORD = ServerUtilsNetworkConfig.REDIS_PASSWORD;
    public static final ForgeConfigSpec.IntValue STORAGE_PORT = ServerUtilsNetworkConfig.DB_PORT;
    public static final ForgeConfigSpec.IntValue REDIS_PORT = ServerUtilsNetworkConfig.REDIS_PORT;
    public static final ForgeConfigSpec.BooleanValue STORAGE_SSL = ServerUtilsNetworkConfig.DB_SSL;

    // ===== Staff =====
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> STAFF_GROUPS;
    /**
     * Default true, so operators count as staff unless this is switched off.
     */
    public static final ForgeConfigSpec.BooleanValue STAFF_OPERATORS;

    // ===== Rules =====
    public static final ForgeConfigSpec.BooleanValue RULES_ENABLED;
    /**
     * 40 ticks by default, which is 2 seconds at 20 ticks per second; 0 shows the popup at once.
     */
    public static final ForgeConfigSpec.IntValue RULES_DELAY_TICKS;
    /**
     * Default 400 ticks (20 seconds), kept between 20 and 6000 ticks (1 second to 5 minutes).
     */
    public static final ForgeConfigSpec.IntValue RULES_RESTORE_TIMEOUT_TICKS;

    // ===== Images =====
    public static final ForgeConfigSpec.IntValue IMAGES_MAX_DOWNLOAD_KB;
    public static final ForgeConfigSpec.IntValue IMAGES_TIMEOUT_SECONDS;
    public static final ForgeConfigSpec.IntValue IMAGES_PIXELS_PER_BLOCK;
    public static final ForgeConfigSpec.IntValue IMAGES_CACHE_MB;

    // ===== Action log =====
    public static final ForgeConfigSpec.IntValue LOG_KEEP_DAYS;

    // ===== Compact Machines rooms =====
    public static final ForgeConfigSpec.IntValue ROOMS_LIMIT;
    public static final ForgeConfigSpec.IntValue ROOMS_GRACE_DAYS;
    public static final ForgeConfigSpec.ConfigValue<String> ROOMS_SCOPE;
    public static final ForgeConfigSpec.ConfigValue<String> ROOMS_EXEMPT_GROUP;

    static {
        // One builder for the whole spec; every push below needs its matching pop before build(),
        // or the later keys land in the wrong section.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment(
                "Shared storage for the servers of the network: the rules and who agreed to them, the staff online and the action log.",
                "No MySQL driver is bundled: the server's own is used when it has one, else BSP-Core's full jar's (not its -slim jar).")
            .push("storage");
        // No validator is given, so any string is stored; only auto, mysql and local are
        // described.
        STORAGE_MODE = b.comment(
                "auto: shared when BSP-Core's storage.mode is mysql, otherwise this server only.",
                "mysql: always shared (with the settings below or BSP-Core's). local: this server only, kept in the world.")
            .define("mode", "auto");
        STORAGE_USE_BSP_CORE = b.comment(
                "Use BSP-Core's database settings (host, port, database, user, password, SSL, in BSP-Core's",
                "config/bsp_core-network.toml) when BSP-Core is installed. Otherwise this mod's own config/bsp_server_utilities-network.toml.",
                "The tables are this mod's own either way (tablePrefix in that file).")
            .define("useBspCoreDatabase", true);
        // These two strings become the comment lines of every legacy key, in the storage section
        // and in its redis section alike.
        String moved = "Moved to config/bsp_server_utilities-network.toml: this file is sent to every player who joins. Leave it empty;";
        String movedToo = "a value set here is moved there at the next start.";
        // The legacy defaults equal the network file's defaults (localhost, 3306, bsp, bsp, empty,
        // false, bsp_su_). Moved.move() treats a value equal to its default as nothing to carry,
        // so an untouched legacy key never overwrites the network file. Example: host set to
        // dbhost here while the network host is still localhost, so the network host becomes
        // dbhost and this key goes back to localhost.
        OLD_STORAGE_HOST = b.comment(moved, movedToo).define("host", "localhost");
        // Same range, 1 to 65535, as the network file's port, so a moved value always fits there.
        OLD_STORAGE_PORT = b.comment(moved, movedToo).defineInRange("port", 3306, 1, 65535);
        OLD_STORAGE_DATABASE = b.comment(moved, movedToo).define("database", "bsp");
        OLD_STORAGE_USER = b.comment(moved, movedToo).define("user", "bsp");
        OLD_STORAGE_PASSWORD = b.comment(moved, movedToo).define("password", "");
        OLD_STORAGE_SSL = b.comment(moved, movedToo).define("useSsl", false);
        OLD_STORAGE_TABLE_PREFIX = b.comment(moved, movedToo).define("tablePrefix", "bsp_su_");
        STORAGE_SERVER_ID = b.comment(
                "This server's name on the network, as the players see it on the staff panel and in the action log.",
                "Empty: BSP-Core's storage.serverId when BSP-Core is installed, else server-1. Keep it the same as BSP-Core's.")
            .define("serverId", "");
        // Default 5 seconds, range 1 to 300.
        STORAGE_POLL_SECONDS = b.comment("How often notices from other servers are read from the table when Redis is off.")
            .defineInRange("pollSeconds", 5, 1, 300);

        // Opened inside storage, so these keys sit at storage.redis, which is the path pairs()
        // names as storage.redis.host and so on.
        b.comment(
                "Redis carries notices between servers within milliseconds (needs shared storage). Every notice is also written",
                "to the MySQL table, so nothing is lost while Redis is down. This mod has its own small Redis client; nothing is bundled.",
                "It speaks plain TCP: keep Redis on the local network.")
            .push("redis");
        REDIS_USE_BSP_CORE = b.comment(
                "Use BSP-Core's Redis settings (enabled, and host, port, password from its config/bsp_core-network.toml) when BSP-Core is installed.",
                "If BSP-Core connects to Redis with TLS, this mod leaves Redis off and reads the table instead.")
            .define("useBspCoreRedis", true);
        // Default false, so Redis stays off unless this or BSP-Core's setting turns it on.
        REDIS_ENABLED = b.comment(
                "Used when useBspCoreRedis is false or BSP-Core is not installed; the address and password are in",
                "config/bsp_server_utilities-network.toml.")
            .define("enabled", false);
        // Same key names as the network file's redis section, with matching defaults, so the
        // default comparison in Moved.move() holds for them too.
        OLD_REDIS_HOST = b.comment(moved, movedToo).define("host", "localhost");
        OLD_REDIS_PORT = b.comment(moved, movedToo).defineInRange("port", 6379, 1, 65535);
        OLD_REDIS_USERNAME = b.comment(moved, movedToo).define("username", "");
        OLD_REDIS_PASSWORD = b.comment(moved, movedToo).define("password", "");
        REDIS_CHANNEL = b.comment("Servers that share notices use the same channel. The mod adds the prefix bsp_su: to it.")
            .define("channel", "network");
        REDIS_SAFETY_POLL_SECONDS = b.comment("How often the MySQL notice table is still read while Redis is connected.")
            .defineInRange("safetyPollSeconds", 30, 5, 600);
        // Closes redis; the next pop closes storage. Dropping either would nest staff and
        // everything after it under storage.
        b.pop();

        b.pop();

        b.comment("Staff: the players shown on the staff-online panel and whose actions go into the action log (owner decision D4).")
            .push("staff");
        // The default supplier gives an empty list, and the element check only requires a String,
        // so the group:Label:#RRGGBB form is not checked here.
        STAFF_GROUPS = b.comment(
                "LuckPerms groups that count as staff, highest first, each as group:Label:#RRGGBB,",
                "for example \"admin:Admin:#B58CFF\" or \"mod:Moderator:#19D3B0\". Label and colour may be left out.")
            .defineListAllowEmpty(List.of("groups"), List::of, o -> o instanceof String);
        STAFF_OPERATORS = b.comment("Server operators (permission level 2 or more) count as staff too, labelled Operator.")
            .define("operators", true);
        b.pop();

        b.comment(
                "The rules popup (owner decisions D7 to D13): players agree once for the network; the rules are written in game",
                "(the RULES tab of /su, or /su rules add). Nobody is asked while there are no rules.")
            .push("rules");
        // Default true.
        RULES_ENABLED = b.comment("Master switch. When false nobody is asked or held; the rules and agreements are kept.")
            .define("enabled", true);
        RULES_DELAY_TICKS = b.comment("Ticks after login before the popup shows, when BSP-InventorySync is not running (20 ticks = 1 second).")
            .defineInRange("delayTicks", 40, 0, 1200);
        RULES_RESTORE_TIMEOUT_TICKS = b.comment(
                "With BSP-InventorySync running, the popup shows when the player's inventory has arrived,",
                "or after this many ticks if that never comes.")
            .defineInRange("restoreTimeoutTicks", 400, 20, 6000);
        b.pop();

        b.comment(
                "Pictures on Display Panels (owner decisions D18 to D21): the server fetches a web address or reads a file from",
                "config/bsp_server_utilities/images/, makes it a PNG no bigger than the panel needs and sends it to players in pieces;",
                "players never contact the address themselves. PNG, JPEG and GIF (the first frame) are read.")
            .push("images");
        // Default 4096 KB, range 64 KB to 32768 KB (32 MB).
        IMAGES_MAX_DOWNLOAD_KB = b.comment("The largest file fetched or read, in KB (4096 = 4 MB).")
            .defineInRange("maxDownloadKB", 4096, 64, 32768);
        IMAGES_TIMEOUT_SECONDS = b.comment("How long a web address may take to answer.")
            .defineInRange("timeoutSeconds", 10, 2, 60);
        // The cap scales with panel size: at the maximum of 256, an 8 x 6 panel keeps up to 2048 x
        // 1536 pixels.
        IMAGES_PIXELS_PER_BLOCK = b.comment("At most this many pixels per block of the panel are kept (an 8 x 6 panel at 128 is 1024 x 768).")
            .defineInRange("pixelsPerBlock", 128, 16, 256);
        // Default 64 MB, range 8 to 1024 MB.
        IMAGES_CACHE_MB = b.comment("How much picture data the server keeps in memory to send to players, in MB.")
            .defineInRange("cacheMB", 64, 8, 1024);
        b.pop();

        b.comment(
                "The action log (owner decisions D25 to D27): every command staff, operators, the console and RCON run (private",
                "messages never; admins switch single commands off in the LOG tab), items they take from the creative menu, gives",
                "and game-mode changes, shared by the network. Nobody can edit or delete an entry in game.")
            .push("log");
        // Default 7 days, range 1 to 90.
        LOG_KEEP_DAYS = b.comment("Entries older than this are deleted (every hour, by every server).")
            .defineInRange("keepDays", 7, 1, 90);
        b.pop();

        b.comment(
                "Compact Machines rooms (owner decisions D437 to D453; Compact Machines 6.0.3 only): how many rooms each player owns,",
                "and a limit on making more. A room belongs to the player who first enters a new machine with the Personal",
                "Shrinking Device. Use the same values on every server.")
            .push("rooms");
        // Range 0 to 10000; 0 is the only value that turns the limit off.
        ROOMS_LIMIT = b.comment("The most rooms a player may own. 0: no limit; rooms are only counted.")
            .defineInRange("limit", 0, 0, 10_000);
        // Only the exact strings network and server pass the validator; any other value, including
        // a different case, fails it.
        ROOMS_SCOPE = b.comment(
                "network: a player's rooms on every server count together (needs shared storage; without it, this server's).",
                "server: each server counts only its own rooms.")
            .define("scope", "network", o -> o instanceof String existingStorageMode && (existingStorageMode.equals("network") || existingStorageMode.equals("server")));
        // Defaults to the empty string.
        ROOMS_EXEMPT_GROUP = b.comment("A LuckPerms group whose members are never limited (operators never are). Empty: none.")
            .define("exemptGroup", "");
        // Default 7 days, range 1 to 90, so a room always waits at least one day.
        ROOMS_GRACE_DAYS = b.comment(
                "Days a room whose machine was lost, given back or freed by staff waits before it is cleared; it stops",
                "counting at once, and placing a machine bound to it before then keeps it.")
            .defineInRange("graceDays", 7, 1, 90);
        b.pop();

        // Every static final above must be assigned before this line; the built spec then fixes
        // the key layout.
        SPEC = b.build();
    }

    /**
     * Only static handles and getOr live here, so no instance is ever needed.
     */
    private ServerUtilsConfig() {
    }

    /** Reads a config value tolerantly (the fallback if the config is not loaded yet). */
    public static <T> T getOr(ForgeConfigSpec.ConfigValue<T> value, T fallback) {
        // Lets code read a setting before Forge has loaded the file without failing; for example,
        // getOr(RULES_ENABLED, true) at that point returns true.
        try {
            return value.get();
        } catch (IllegalStateException | NullPointerException notLoadedYet) {
            // Only these two exceptions are turned into the fallback; any other exception from
            // get() still reaches the caller.
            return fallback;
        }
    }
}
