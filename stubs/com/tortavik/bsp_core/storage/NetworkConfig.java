// Stand-in for BSP-Core's NetworkConfig: only the members this project calls.
package com.tortavik.bsp_core.storage;

import net.minecraftforge.common.ForgeConfigSpec;

/** config/bsp_core-network.toml: the shared database and Redis. */
public final class NetworkConfig {
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.ConfigValue<String> DB_MODE;
    public static final ForgeConfigSpec.ConfigValue<String> DB_HOST;
    public static final ForgeConfigSpec.IntValue DB_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> DB_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> DB_USER;
    public static final ForgeConfigSpec.ConfigValue<String> DB_PASSWORD;
    public static final ForgeConfigSpec.BooleanValue DB_SSL;
    public static final ForgeConfigSpec.ConfigValue<String> SERVER_ID;
    public static final ForgeConfigSpec.BooleanValue REDIS_ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_HOST;
    public static final ForgeConfigSpec.IntValue REDIS_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_PASSWORD;
    public static final ForgeConfigSpec.BooleanValue REDIS_SSL;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Storage shared by the servers of the network.").push("storage");
        DB_MODE = b.comment("local or mysql.").define("mode", "local");
        DB_HOST = b.define("host", "localhost");
        DB_PORT = b.defineInRange("port", 3306, 1, 65535);
        DB_DATABASE = b.define("database", "bsp");
        DB_USER = b.define("user", "bsp");
        DB_PASSWORD = b.define("password", "");
        DB_SSL = b.define("useSsl", false);
        SERVER_ID = b.comment("This server's id on the network.").define("serverId", "");
        b.pop();
        b.push("redis");
        REDIS_ENABLED = b.define("enabled", false);
        REDIS_HOST = b.define("host", "localhost");
        REDIS_PORT = b.defineInRange("port", 6379, 1, 65535);
        REDIS_PASSWORD = b.define("password", "");
        REDIS_SSL = b.define("useSsl", false);
        b.pop();
        SPEC = b.build();
    }

    private NetworkConfig() {}
}
