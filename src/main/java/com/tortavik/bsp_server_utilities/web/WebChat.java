package com.tortavik.bsp_server_utilities.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.jetbrains.annotations.Nullable;

/**
 * Chat and the web panel, both ways. Every public chat line said here goes out signed on the web
 * channel and into the shared chat table; a panel "say" shows a [Staff] or [Server] line to the
 * players on this server.
 */
public final class WebChat {

    /** The publish kind, and the "type" of every chat line. */
    public static final String KIND = "chat";
    /** Line format version. */
    public static final int VERSION = 1;
    /** Characters kept of a line, as Minecraft's own chat box allows. */
    public static final int MAX_TEXT = 256;

    /** The [Staff] tag's violet. */
    public static final int STAFF_COLOUR = 0xB58CFF;

    /** The signed text is exactly this output, with <, > and & left literal. */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static LongSupplier clock = System::currentTimeMillis;
    private static Function<MinecraftServer, Collection<ServerPlayer>> players =
            s -> List.copyOf(s.m_6846_().m_11314_());
    private static BiConsumer<ServerPlayer, Component> show = ServerPlayer::m_213846_;
    @Nullable
    private static Consumer<String> sentForTests;

    private WebChat() {
    }

    /** Listens last, so a line another mod cancelled is seen as cancelled. */
    public static void registerEvents() {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, WebChat::onChat);
    }

    public static void onChat(ServerChatEvent e) {
        // A cancelled line reached nobody in game, so it does not reach the panel either.
        if (e.isCanceled()) return;
        capture(e.getPlayer(), e.getRawText());
    }

    /**
     * Sends one player's chat line to the panel. Returns the JSON that was signed, or null when
     * nothing was sent (nothing to say, the panel off here, no key, nowhere to send it).
     */
    @Nullable
    public static String capture(ServerPlayer player, String raw) {
        String text = clean(raw);
        if (text.isEmpty() || !WebAgent.enabled()) return null;
        byte[] key = WebActions.currentKey();
        // Without a key the line would leave unsigned, and the panel drops those.
        if (key == null) return null;
        Storage storage = Storage.active();
        if (storage == null && sentForTests == null) return null;
        String uid = UUID.randomUUID().toString();
        long at = clock.getAsLong();
        String server = Storage.currentServerId();
        String name = player.m_36316_().getName();
        JsonObject o = new JsonObject();
        o.addProperty("type", KIND);
        o.addProperty("v", VERSION);
        o.addProperty("kind", "player");
        o.addProperty("uid", uid);
        o.addProperty("at", at);
        o.addProperty("server", server);
        o.addProperty("player", player.m_20148_().toString());
        o.addProperty("name", name);
        o.addProperty("text", text);
        String json = GSON.toJson(o);
        String line = WebActions.signText(key, json);
        // A test sink takes the line instead of the storage.
        if (sentForTests != null) {
            sentForTests.accept(line);
        } else {
            storage.publishChat(KIND, line, new StorageBackend.WebChat(uid, at, server, name, text, line));
        }
        return json;
    }

    /**
     * The words as they may be shown: section signs, control characters (C0, DEL, C1) and the
     * invisible direction marks become spaces; trimmed, and at most {@link #MAX_TEXT} long.
     */
    public static String clean(@Nullable String raw) {
        if (raw == null) return "";
        StringBuilder b = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            b.append(blanked(c) ? ' ' : c);
        }
        String t = b.toString().strip();
        return t.length() <= MAX_TEXT ? t : t.substring(0, MAX_TEXT);
    }

    private static boolean blanked(char c) {
        return c == '\u00A7'
                || c < 0x20 || (c >= 0x7F && c <= 0x9F)
                // Bidi marks, embeddings, overrides and isolates turn text around unseen.
                || c == '\u061C' || c == '\u200E' || c == '\u200F'
                || (c >= '\u202A' && c <= '\u202E')
                || (c >= '\u2066' && c <= '\u2069');
    }

    /** A panel "say": one line to this server's players, as [Staff] or as [Server]. */
    public static WebActions.Answer say(MinecraftServer server, JsonObject a, String id, String by) {
        String voice = str(a, "voice");
        boolean asServer = voice.equals("server");
        // Only these two voices exist: the panel never speaks as a player.
        if (!asServer && !voice.equals("staff"))
            return new WebActions.Answer(id, false, "Speak as staff or as the server, never as a player.");
        if (!by.matches("[A-Za-z0-9_]{1,16}"))
            return new WebActions.Answer(id, false, "The staff member's Minecraft name is not a name.");
        if (asServer) {
            String rank = str(a, "rank");
            if (!rank.equals("ADMIN") && !rank.equals("OWNER"))
                return new WebActions.Answer(id, false, "Only Admins and Owners may speak as [Server].");
        }
        String raw = str(a, "text");
        // Measured before cleaning, as in-game messages are.
        if (raw.strip().length() > MAX_TEXT)
            return new WebActions.Answer(id, false, "At most " + MAX_TEXT + " characters.");
        String text = clean(raw);
        if (text.isEmpty()) return new WebActions.Answer(id, false, "There is nothing to say.");

        MutableComponent tag = asServer
                ? Component.m_264568_("message.bsp_server_utilities.web.server_line", "[Server]")
                        .m_130940_(ChatFormatting.GOLD)
                : Component.m_264642_("message.bsp_server_utilities.web.staff_line", "[Staff] %s:", by)
                        .m_130938_(s -> s.m_178520_(STAFF_COLOUR));
        Component hover = Component.m_264568_("message.bsp_server_utilities.web.from_panel",
                "Sent from the staff web panel");
        MutableComponent line = Component.m_237119_()
                .m_130938_(s -> s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hover)))
                .m_7220_(tag)
                .m_7220_(Component.m_237113_(" " + text));

        Collection<ServerPlayer> here = players.apply(server);
        for (ServerPlayer p : here) show.accept(p, line);
        String on = Storage.currentServerId();
        BSPServerUtilities.LOGGER.info("{} (staff web panel, {})", line.getString(), by);
        ActionLog.record(server, ActionLog.entryForServer(by + " (panel)", "cmd",
                "chat on " + on + " as " + (asServer ? "[Server]" : "[Staff]") + ": " + text));
        int n = here.size();
        return new WebActions.Answer(id, true,
                "Shown to " + n + (n == 1 ? " player" : " players") + " on " + on + ".");
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    // ------------------------------------------------------------------ test seams

    /**
     * Swap the clock, the players a say reaches, how a line is shown to one of them, and where
     * captured lines go (instead of the storage). A null clock, list or show leaves that part as
     * it was; a null sink sends lines to the storage again.
     */
    public static void useForTests(@Nullable LongSupplier time,
                                   @Nullable Function<MinecraftServer, Collection<ServerPlayer>> who,
                                   @Nullable BiConsumer<ServerPlayer, Component> shown,
                                   @Nullable Consumer<String> sent) {
        if (time != null) clock = time;
        if (who != null) players = who;
        if (shown != null) show = shown;
        sentForTests = sent;
    }

    public static void useReal() {
        clock = System::currentTimeMillis;
        players = s -> List.copyOf(s.m_6846_().m_11314_());
        show = ServerPlayer::m_213846_;
        sentForTests = null;
    }
}
