package com.tortavik.bsp_server_utilities.rooms;

import com.tortavik.bsp_server_utilities.ServerUtilsConfig;

import org.jetbrains.annotations.Nullable;

/**
 * Room limit configuration, read from the live config on each call; a test may substitute it to
 * run without a ForgeConfigSpec.
 */
public record RoomSettings(int limit, boolean network, String exemptGroup, int graceDays) {

    /** The defaults used when no config value is available. */
    public static final RoomSettings DEFAULTS =
            new RoomSettings(0, true, "", 7);

    /** Test seam: when set, {@link #current()} returns it instead of reading the live config. */
    @Nullable
    private static RoomSettings override;

    public boolean limited() {
        // Zero or a negative limit means no limit, so the default of 0 is unlimited.
        return limit > 0;
    }

    public static void useForTests(@Nullable RoomSettings settings) {
        override = settings;
    }

    public static RoomSettings current() {
        // The override is read once into a local so the check and the return use the same value.
        RoomSettings o = override;
        if (o != null) return o;
        // Only the exact scope "server" turns network off; any other value, typo included, keeps
        // it on. The exempt group is trimmed of spaces.
        return new RoomSettings(
                ServerUtilsConfig.getOr(ServerUtilsConfig.ROOMS_LIMIT, DEFAULTS.limit()),
                !"server".equals(ServerUtilsConfig.getOr(ServerUtilsConfig.ROOMS_SCOPE, "network")),
                ServerUtilsConfig.getOr(ServerUtilsConfig.ROOMS_EXEMPT_GROUP, "").trim(),
                ServerUtilsConfig.getOr(ServerUtilsConfig.ROOMS_GRACE_DAYS,
                        DEFAULTS.graceDays()));
    }
}
