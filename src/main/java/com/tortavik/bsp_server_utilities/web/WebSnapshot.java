/*
 * Builds the JSON report the website reads for one server: build writes the server-wide fields,
 * adds the market, totem and talk flags through their own classes, then appends one entry per
 * given player from player. Player entries mix live player state with lookups in AfkService,
 * InventorySync, Staff and BSP-Core's teams, and skinUrl narrows the profile's texture to one
 * accepted URL form. Keys that have no value are written as JSON null rather than left out, so
 * readers can count on them.
 */
package com.tortavik.bsp_server_utilities.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.afk.AfkService;
import com.tortavik.bsp_server_utilities.compat.BspTeleport;
import com.tortavik.bsp_server_utilities.compat.InventorySync;

import java.util.Collection;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

import org.jetbrains.annotations.Nullable;

/**
 * The server's report for the website, as one JSON document: the
 * server's state, the companion services it runs, and every player.
 */
public final class WebSnapshot {

    /**
     * Written as "v" at the top of every report so readers can tell the format apart.
     */
    public static final int VERSION = 1;

    private WebSnapshot() {}

    /**
     * One report: the server's state plus every given player.
     */
    public static JsonObject build(MinecraftServer server, String serverId,
                                   Collection<ServerPlayer> players, long nowMs) {
        JsonObject o = new JsonObject();
        o.addProperty("v", VERSION);
        o.addProperty("server", serverId);
        o.addProperty("at", nowMs);
        // The "mspt" value is rounded to one decimal by round1, so 12.345 becomes 12.3.
        o.addProperty("mspt", round1(server.m_129903_()));
        o.addProperty("max", server.m_7418_());
        // Which of the companion services this server runs.
        o.addProperty("graves", InventorySync.graves() != null);
        o.addProperty("items", InventorySync.items() != null);
        // Whether BSP-Teleport is present, and what it calls this server.
        BspTeleport.Api tp = BspTeleport.api();
        o.addProperty("tp", tp != null);
        if (tp != null) {
            o.addProperty("tpName", tp.serverName());
        }
        // With BSP-Core's economy this also adds the lottery phase, and lotterySince is the time
        // WebMarket's watch recorded only when that phase matches what the watch last saw,
        // otherwise 0.
        WebMarket.addTo(o);
        WebTotems.addTo(o);
        WebTalk.addTo(o);

        JsonArray list = new JsonArray();
        // Entries follow the collection's iteration order, and an empty collection still yields an
        // empty "players" array.
        for (ServerPlayer p : players) {
            list.add(player(server, p));
        }
        o.add("players", list);
        return o;
    }

    /** One player's entry. */
    public static JsonObject player(MinecraftServer server, ServerPlayer p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.m_20148_().toString());
        o.addProperty("name", p.m_36316_().getName());
        o.addProperty("dim", p.m_9236_().m_46472_().m_135782_().toString());
        o.addProperty("x", round1(p.m_20185_()));
        o.addProperty("y", round1(p.m_20186_()));
        o.addProperty("z", round1(p.m_20189_()));
        // Yaw is rounded to a whole number, while the coordinates keep one decimal.
        o.addProperty("yaw", Math.round(p.m_146908_()));
        o.addProperty("mode", p.f_8941_.m_9290_().m_46405_());
        o.addProperty("hp", round1(p.m_21223_()));
        o.addProperty("maxHp", round1(p.m_21233_()));
        o.addProperty("armor", p.m_21230_());
        o.addProperty("food", p.m_36324_().m_38702_());
        o.addProperty("sat", round1(p.m_36324_().m_38722_()));
        o.addProperty("level", p.f_36078_);
        // Rounded to two decimals: 0.4567 times 100 is 45.67, which rounds to 46, giving 0.46.
        o.addProperty("xp", Math.round(p.f_36080_ * 100) / 100.0);
        // Clamped at zero so a negative reading reaches the panel as 0.
        o.addProperty("air", Math.max(0, p.m_20146_()));
        o.addProperty("maxAir", p.m_6062_());

        JsonArray effects = new JsonArray();
        for (MobEffectInstance e : p.m_21220_()) {
            JsonObject fx = new JsonObject();
            ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(e.m_19544_());
            // A missing registry id is written as "unknown" so the entry keeps its shape.
            fx.addProperty("id", id == null ? "unknown" : id.toString());
            fx.addProperty("amp", e.m_19564_());
            // Any other value is divided by 20 with integer division, so 59 gives 2.
            fx.addProperty("sec", e.m_267577_() ? -1 : e.m_19557_() / 20);
            effects.add(fx);
        }
        o.add("effects", effects);

        o.addProperty("skin", skinUrl(p.m_36316_()));
        o.addProperty("afkMs", AfkService.afkForMs(p.m_20148_()));
        o.addProperty("ping", p.f_8943_);
        // Arriving: the player's inventory is still being synced.
        if (InventorySync.isSyncing(p.m_20148_())) {
            o.addProperty("arriving", true);
        }
        // The role key is present either way, holding the label or JSON null.
        Staff.roleOf(p).ifPresentOrElse(
                r -> o.addProperty("role", r.label()),
                () -> o.add("role", null));
        // The player's BSP-Core team, or null when there is none.
        com.tortavik.bsp_server_utilities.compat.BspCore.team(server, p.m_20148_())
                .ifPresentOrElse(
                        t -> {
                            JsonObject team = new JsonObject();
                            team.addProperty("id", t.id().toString());
                            team.addProperty("name", t.name());
                            // Only the low 24 bits are kept and written as six uppercase hex
                            // digits: 0x12ABCDEF gives "#ABCDEF" and 255 gives "#0000FF".
                            team.addProperty("colour",
                                    String.format("#%06X", t.colour() & 0xFFFFFF));
                            o.add("team", team);
                        },
                        () -> o.add("team", null));
        return o;
    }

    /**
     * The skin URL from the profile's textures property, or null when
     * there is none or it is not a plain Minecraft texture URL.
     */
    public static @Nullable String skinUrl(com.mojang.authlib.GameProfile profile) {
        // Bad Base64, bad JSON or a missing url field all throw here and end in null, so a broken
        // profile never fails the whole report.
        try {
            // Properties are tried in turn; the first one with an accepted URL wins, and none at
            // all gives null.
            for (com.mojang.authlib.properties.Property prop : profile.getProperties().get("textures")) {
                String json = new String(java.util.Base64.getDecoder().decode(prop.getValue()),
                        java.nio.charset.StandardCharsets.UTF_8);
                JsonObject t = com.google.gson.JsonParser.parseString(json)
                        .getAsJsonObject().getAsJsonObject("textures");
                if (t != null && t.has("SKIN")) {
                    String url = t.getAsJsonObject("SKIN").get("url").getAsString();
                    // The URL reaches the panel's page, so only the
                    // textures host with a plain texture path passes.
                    java.net.URI u = java.net.URI.create(url);
                    if (("http".equals(u.getScheme()) || "https".equals(u.getScheme()))
                            && "textures.minecraft.net".equals(u.getHost())
                            && u.getRawPath() != null && u.getRawPath().matches("/texture/[0-9a-fA-F]{20,80}")
                            && u.getRawQuery() == null) {
                        // Rebuilt from a fixed scheme and host plus the checked path, so an http
                        // URL comes back as https and any port, user part or fragment is dropped.
                        return "https://textures.minecraft.net" + u.getRawPath();
                    }
                }
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Rounds half up at one decimal, so -0.25 becomes -0.2 because Math.round(-2.5) is -2.
     */
    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }
}
