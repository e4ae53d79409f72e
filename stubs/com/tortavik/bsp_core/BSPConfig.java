// Stand-in for BSP-Core's BSPConfig: only the fields this project reads by name.
package com.tortavik.bsp_core;

import com.tortavik.bsp_core.storage.NetworkConfig;

import net.minecraftforge.common.ForgeConfigSpec;

/** BSP-Core's main config; the storage settings moved to the network file and are still read here. */
public final class BSPConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.IntValue SCORE_REFRESH_SECONDS;

    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_MODE = NetworkConfig.DB_MODE;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_HOST = NetworkConfig.DB_HOST;
    public static final ForgeConfigSpec.IntValue STORAGE_PORT = NetworkConfig.DB_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_DATABASE = NetworkConfig.DB_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_USER = NetworkConfig.DB_USER;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_PASSWORD = NetworkConfig.DB_PASSWORD;
    public static final ForgeConfigSpec.BooleanValue STORAGE_SSL = NetworkConfig.DB_SSL;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_SERVER_ID = NetworkConfig.SERVER_ID;
    public static final ForgeConfigSpec.BooleanValue REDIS_ENABLED = NetworkConfig.REDIS_ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_HOST = NetworkConfig.REDIS_HOST;
    public static final ForgeConfigSpec.IntValue REDIS_PORT = NetworkConfig.REDIS_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_PASSWORD = NetworkConfig.REDIS_PASSWORD;
    public static final ForgeConfigSpec.BooleanValue REDIS_SSL = NetworkConfig.REDIS_SSL;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("scores");
        SCORE_REFRESH_SECONDS = b.comment("Seconds between score board refreshes.")
                .defineInRange("refreshSeconds", 30, 5, 3600);
        b.pop();
        SPEC = b.build();
    }

    private BSPConfig() {}
}
