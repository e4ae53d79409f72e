/*
 * Serves two panel actions against the BSP-Teleport API: places lists its warps and the spawns of
 * the requested servers as JSON, and move checks a destination and asks the API to teleport one
 * online player. Both fail with NO_TP when the API is absent. move finds players through the
 * swappable lookup field, checks every value against the live server, can replace y with a
 * standing height from ground, and records successful moves in ActionLog. ground and free probe
 * blocks directly in a ServerLevel.
 */
package com.tortavik.bsp_server_utilities.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.announce.Broadcast;
import com.tortavik.bsp_server_utilities.compat.BspTeleport;
import com.tortavik.bsp_server_utilities.compat.InventorySync;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * Teleports from the panel: BSP-Teleport's warp places and spawns, served
 * from its API 2 provider. Every move goes through
 * {@link BspTeleport.Api#teleport} with {@link #MESSAGE}.
 */
public final class WebTeleports {
    /** What the player reads when staff moves them. */
    public static final String MESSAGE = "You were moved by staff.";

    /**
     * Returned by both actions whenever BspTeleport.api() gives null.
     */
    static final String NO_TP = "Teleports need BSP-Teleport (its API 2) on this server.";

    /** Resolve players by UUID; tests swap in a fake. */
    private static BiFunction<MinecraftServer, UUID, ServerPlayer> lookup =
        (server, id) -> server.m_6846_().m_11259_(id);

    private WebTeleports() {
    }

    /** The reachable places: warps, plus spawns for the requested servers. */
    public static WebActions.Answer places(JsonObject args, String id) {
        BspTeleport.Api api = BspTeleport.api();
        if (api == null) return new WebActions.Answer(id, false, NO_TP);
        JsonObject data = new JsonObject();
        // The API's own server name; move treats it and the Storage server id alike as meaning
        // this server.
        data.addProperty("tpName", api.serverName());
        JsonArray warps = new JsonArray();
        for (BspTeleport.Warp warp : api.warps()) {
            JsonObject one = new JsonObject();
            one.addProperty("name", warp.name());
            one.addProperty("server", warp.server());
            one.addProperty("world", warp.world());
            one.addProperty("x", warp.x());
            one.addProperty("y", warp.y());
            one.addProperty("z", warp.z());
            one.addProperty("restricted", warp.restricted());
            one.addProperty("portal", warp.portal());
            warps.add(one);
        }
        data.add("warps", warps);
        JsonArray spawns = new JsonArray();
        JsonElement asks = args.get("servers");
        // Counts requested servers; incrementing before the test stops the loop at the 33rd entry,
        // so at most 32 spawns are asked for.
        int asked = 0;
        if (asks != null && asks.isJsonArray()) {
            for (JsonElement element : asks.getAsJsonArray()) {
                // A non-primitive entry ends the loop rather than being skipped, so later entries
                // are not read.
                if (++asked > 32 || !element.isJsonPrimitive()) break;
                String network = element.getAsString();
                // Servers with no spawn add nothing, so spawns can be shorter than the request.
                api.spawn(network).ifPresent(spawn -> {
                    JsonObject one = new JsonObject();
                    one.addProperty("server", network);
                    one.addProperty("world", spawn.world());
                    one.addProperty("x", spawn.x());
                    one.addProperty("y", spawn.y());
                    one.addProperty("z", spawn.z());
                    spawns.add(one);
                });
            }
        }
        data.add("spawns", spawns);
        return new WebActions.Answer(id, true, "", data, null);
    }

    /** Move one player to a place. The snapshot is stale: everything is checked now. */
    public static WebActions.Answer move(MinecraftServer server, JsonObject args, String id, String by) {
        BspTeleport.Api api = BspTeleport.api();
        if (api == null) return new WebActions.Answer(id, false, NO_TP);
        // A missing or malformed player id gives null, and the answer then says the player has
        // left this server.
        UUID playerId = uuid(str(args, "player"));
        ServerPlayer player = playerId == null ? null : lookup.apply(server, playerId);
        String here = Storage.currentServerId();
        if (player == null) return new WebActions.Answer(id, false, "They are not on " + here + " any more.");
        String name = player.m_36316_().getName();
        // Moves are refused while InventorySync still reports the player as arriving.
        if (InventorySync.isSyncing(playerId))
            return new WebActions.Answer(id, false, name + " is still arriving on " + here + ": try again in a moment.");
        // A missing or non-object "to" becomes empty, so world is "" and the coordinates NaN,
        // which the place check rejects.
        JsonObject dest = args.has("to") && args.get("to").isJsonObject() ? args.getAsJsonObject("to") : new JsonObject();
        String server2 = str(dest, "server");
        String world = str(dest, "world");
        String label = str(dest, "what");
        // No server named means this one; the server's own name means this one too.
        boolean mine = server2.isEmpty() || server2.equalsIgnoreCase(api.serverName())
            || server2.equalsIgnoreCase(here);
        // number turns a missing or non-numeric value into NaN, which fails the isFinite tests.
        double x = number(dest, "x");
        double y = number(dest, "y");
        double z = number(dest, "z");
        // Following a target player on this server: go to where they are now.
        UUID targetId = uuid(str(args, "target"));
        ServerPlayer target = targetId == null ? null : lookup.apply(server, targetId);
        if (target != null) {
            mine = true;
            world = target.m_9236_().m_46472_().m_135782_().toString();
            x = target.m_20185_();
            y = target.m_20186_();
            z = target.m_20189_();
        }
        // The world must be a lowercase namespace:path id, |x| and |z| at most 3e7, and y within
        // -2048..4096; e.g. y = 5000 fails here, while y = 400 passes and may still fail the
        // build-height check.
        if (!world.matches("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,128}")
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.abs(x) > 3.0E7 || Math.abs(z) > 3.0E7 || y < -2048 || y > 4096)
            return new WebActions.Answer(id, false, "Not a place: a world id and x, y, z within the world.");
        // Ground moves replace y and target moves take a live position, so only a given y is
        // range-checked.
        if (!bool(dest, "ground") && target == null) {
            // A given y must lie within the world's build height; a world on
            // another server is judged by the usual -64..320.
            ResourceLocation id0 = mine ? ResourceLocation.m_135820_(world) : null;
            ServerLevel there = id0 == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id0));
            int low = there != null ? there.m_141937_() : -64;
            int high = there != null ? there.m_151558_() : 320;
            if (y < low || y > high)
                return new WebActions.Answer(id, false,
                    "y must be between " + low + " and " + high + " in " + world + ".");
        }
        // Ground moves need this server and a loaded world; x and z are floored, so x = -3.5
        // probes column -4.
        if (bool(dest, "ground")) {
            if (!mine) return new WebActions.Answer(id, false,
                "\"On the ground\" works only on " + name + "'s own server (" + here + ").");
            ResourceLocation dimId = ResourceLocation.m_135820_(world);
            ServerLevel level = dimId == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimId));
            if (level == null) return new WebActions.Answer(id, false, "No world " + world + " on " + here + ".");
            int surface = ground(level, Mth.m_14107_(x), Mth.m_14107_(z));
            if (surface == Integer.MIN_VALUE)
                return new WebActions.Answer(id, false,
                    "No ground at " + Mth.m_14107_(x) + ", " + Mth.m_14107_(z) + " in " + world + ": choose a y.");
            y = surface;
        }
        // An empty server in the Place means this server; otherwise the requested name is passed
        // as given.
        BspTeleport.Place place = new BspTeleport.Place(mine ? "" : server2, world, x, y, z);
        // A refused move is reported and nothing is logged.
        if (!api.teleport(player, place, MESSAGE))
            return new WebActions.Answer(id, false, "BSP-Teleport could not start the move.");
        // The label is cleaned, stripped and cut to 80 characters; when empty, rounded coordinates
        // stand in, e.g. 10.6, 64, -3.2 becomes "11, 64, -3".
        String said = Broadcast.clean(label).strip();
        String where = (said.isEmpty() ? Math.round(x) + ", " + Math.round(y) + ", " + Math.round(z)
            : (said.length() > 80 ? said.substring(0, 80) : said))
            + (mine ? "" : " (" + Broadcast.clean(server2) + ")");
        // Only successful moves are recorded, with the panel user marked as "(panel)".
        ActionLog.record(server, ActionLog.entryForServer(by + " (panel)", "cmd",
            "tp " + name + " to " + where));
        return new WebActions.Answer(id, true, "Moved " + name + " to " + where + ". /back takes them back.");
    }

    /** The y of the highest place a player can stand at (x, z), or MIN_VALUE. */
    public static int ground(ServerLevel level, int x, int z) {
        // floor is the lowest y; a result never equals it, because both branches require a y above
        // it.
        int floor = level.m_141937_();
        if (!level.m_6042_().f_63856_()) {
            // Without a ceiling the heightmap answers directly; a surface not above floor means
            // there is no ground.
            int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            return surface > floor ? surface : Integer.MIN_VALUE;
        }
        // Under a ceiling, search downward from a little below the dimension's logical height.
        int cap = Math.min(level.m_151558_(), floor + level.m_6042_().f_63865_()) - 6;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = cap; y > floor; y--) {
            // A y is chosen when it and the block above pass free and the block below passes the
            // state test, so the highest such spot under the cap wins.
            if (free(level, pos.m_122178_(x, y, z)) && free(level, pos.m_122178_(x, y + 1, z))
                    && level.m_8055_(pos.m_122178_(x, y - 1, z)).m_280555_()) return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * A position counts as free only when both the shape check and the fluid check on its block
     * state pass.
     */
    private static boolean free(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60812_(level, pos).m_83281_() && state.m_60819_().m_76178_();
    }

    private static @Nullable UUID uuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String str(JsonObject args, String key) {
        // Missing keys and non-primitive values read as "", the same as in WebTalk.
        JsonElement element = args.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static boolean bool(JsonObject args, String key) {
        JsonElement element = args.get(key);
        // Only a real JSON boolean true counts; the string "true" or a number reads as false.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
            && element.getAsBoolean();
    }

    private static double number(JsonObject args, String key) {
        try {
            // A missing key makes get return null, and that exception is also caught, so absence
            // gives NaN like any unreadable value.
            return args.get(key).getAsDouble();
        } catch (RuntimeException ignored) {
            return Double.NaN;
        }
    }

    /** Tests: swap how a panel move finds its players (null restores the real lookup). */
    public static void useForTests(@Nullable BiFunction<MinecraftServer, UUID, ServerPlayer> find) {
        // Null installs a fresh lambda equal to the initial lookup, so the real lookup by UUID is
        // restored.
        lookup = find != null ? find : (server, id) -> server.m_6846_().m_11259_(id);
    }
}
