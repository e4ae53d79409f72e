package com.tortavik.bsp_server_utilities.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.ServerUtilsNetworkConfig;
import com.tortavik.bsp_server_utilities.announce.Broadcast;
import com.tortavik.bsp_server_utilities.compat.InventorySync;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The gates on a staff action coming from the web panel.
 *
 * <p>The panel signs what a staff member chose; this checks the signature, the age and the id of
 * the request before carrying it out.</p>
 *
 * <p>Every action carries the id of the server it is aimed at. Every other server that receives
 * it has to ignore it, and without this check a kick pressed for one server would happen on all
 * of them.</p>
 */
public final class WebActions {

    public static final String KIND_ACTION = "web_action";
    public static final String KIND_ANSWER = "answer";

    /** An action signed this long ago gets no say. */
    public static final long MAX_AGE_MS = 30_000L;
    /** Ids kept to stop a sniffed request being played back; well past the window. */
    public static final long KEEP_IDS_MS = MAX_AGE_MS * 10;
    /** New actions stop this long before they would expire, to leave time to be carried out. */
    public static final long UNTIL_GRACE_MS = 1_000L;
    public static final int MAX_REASON = 160;

    /** What came of an action, to tell the panel that asked. */
    public record Answer(String id, boolean ok, String message,
            @Nullable JsonElement data, @Nullable CompletableFuture<Answer> later) {
        public Answer(String id, boolean ok, String message) {
            this(id, ok, message, null, null);
        }
    }

    /**
     * A LinkedHashMap keeps ids in arrival order, which the pruning in handle() depends on.
     */
    private static final Map<String, Long> SEEN = new LinkedHashMap<>();
    private static Supplier<byte[]> key = WebActions::configKey;
    /** Turns a signed panel action into the payload to check. A function so a test can swap it. */
    private static final Function<String, JsonObject> BY_CONFIG = WebActions::verifyWithConfigPanelKey;
    private static Function<String, JsonObject> fromPanel = BY_CONFIG;
    private static LongSupplier clock = System::currentTimeMillis;
    /**
     * This stays swappable so tests can supply players without a running server.
     */
    private static java.util.function.BiFunction<MinecraftServer, UUID, ServerPlayer> lookup = (s, id) -> s.m_6846_().m_11259_(id);

    private WebActions() {
    }

    @Nullable
    private static byte[] configKey() {
        try {
            final String k = ServerUtilsNetworkConfig.WEB_ACTION_KEY.get().trim();
            if (k.isEmpty()) {
                return null;
            }
            final byte[] b = Base64.getDecoder().decode(k);
            // A pasted key with a character lost is refused, not rounded up to one that matches.
            return b.length == 32 ? b : null;
        } catch (final IllegalArgumentException | IllegalStateException e) {
            return null;
        }
    }

    /**
     * A key was pasted but it is not a key. That is a mistake worth naming out loud, because the
     * server would otherwise refuse every action in silence under a config the staff think works.
     */
    public static boolean keyIsMalformed() {
        try {
            final String k = ServerUtilsNetworkConfig.WEB_ACTION_KEY.get().trim();
            // This is true only when something was written and configKey() still found nothing
            // usable. A blank setting is not malformed.
            return !k.isEmpty() && configKey() == null;
        } catch (final IllegalStateException e) {
            return false;
        }
    }

    /** Whether this server has the keys it needs to accept panel actions. */
    public static boolean ready() {
        // Once a test has replaced the panel check, the config panel key is no longer needed to be
        // ready.
        return key.get() != null
                && (fromPanel != BY_CONFIG || configPanelKey() != null);
    }

    /** The panel's public key from config, parsed once and cached. */
    private static String cachedPanelKeyText = "";
    @Nullable
    private static PublicKey cachedPanelKey;

    @Nullable
    public static PublicKey configPanelKey() {
        try {
            final String t = ServerUtilsNetworkConfig.WEB_PANEL_KEY.get().trim();
            // The key is parsed again only when the config text changes. Emptying the text clears
            // the cached key, so actions stop at once.
            if (!t.equals(cachedPanelKeyText)) {
                cachedPanelKeyText = t;
                cachedPanelKey = t.isEmpty() ? null : panelKey(t);
            }
            return cachedPanelKey;
        } catch (final IllegalStateException notLoaded) {
            return null;
        }
    }

    /** A panel key was written in the config but it is not a key. Name that, like the HMAC key. */
    public static boolean panelKeyIsMalformed() {
        try {
            return !ServerUtilsNetworkConfig.WEB_PANEL_KEY.get().trim().isEmpty()
                    && configPanelKey() == null;
        } catch (final IllegalStateException e) {
            return false;
        }
    }

    /** The SubjectPublicKeyInfo DER for an Ed25519 key is this prefix followed by the raw 32. */
    private static final byte[] ED25519_SPKI = HexFormat.of()
            .parseHex("302a300506032b6570032100");

    /**
     * The panel's public key from base64. Null when it is not 32 bytes of one, so a typo refuses
     * every action instead of quietly checking against a wrong key.
     */
    @Nullable
    public static PublicKey panelKey(final String base64) {
        try {
            final byte[] raw = Base64.getDecoder().decode(base64.trim());
            // Only a raw 32-byte key is accepted. It is placed after the fixed prefix to make the
            // encoded form that KeyFactory reads.
            if (raw.length != 32) {
                return null;
            }
            final byte[] spki = new byte[ED25519_SPKI.length + 32];
            System.arraycopy(ED25519_SPKI, 0, spki, 0, ED25519_SPKI.length);
            System.arraycopy(raw, 0, spki, ED25519_SPKI.length, 32);
            return java.security.KeyFactory.getInstance("Ed25519")
                    .generatePublic(new java.security.spec.X509EncodedKeySpec(spki));
        } catch (final IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }

    /** Checks an action against the panel key from config. */
    @Nullable
    private static JsonObject verifyWithConfigPanelKey(final String payload) {
        return verifyPanel(configPanelKey(), payload);
    }

    /**
     * An action checked against the panel's Ed25519 public key. Null when it is broken, signed by
     * anyone else, or when no key is set, so an unconfigured server refuses every action.
     */
    @Nullable
    public static JsonObject verifyPanel(@Nullable final PublicKey panel, final String payload) {
        if (panel == null || payload == null) {
            return null;
        }
        final int dot = payload.indexOf('.');
        // A payload with no dot, or with nothing before the dot, is refused before any key work is
        // done.
        if (dot <= 0) {
            return null;
        }
        final String body = payload.substring(0, dot);
        try {
            final byte[] sig = Base64.getUrlDecoder().decode(payload.substring(dot + 1));
            final java.security.Signature v = java.security.Signature.getInstance("Ed25519");
            v.initVerify(panel);
            // The signature covers the base64url text exactly as sent, so the JSON is parsed only
            // after the bytes are proven.
            v.update(body.getBytes(StandardCharsets.US_ASCII));
            // A valid Ed25519 signature is 64 bytes; any other length is refused even if the
            // verifier were to accept it.
            if (sig.length != 64 || !v.verify(sig)) {
                return null;
            }
            final JsonElement e = com.google.gson.JsonParser.parseString(new String(
                    Base64.getUrlDecoder().decode(body), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (final GeneralSecurityException | RuntimeException bad) {
            return null;
        }
    }

    /** The action in a payload if it came signed by the panel, otherwise null. */
    @Nullable
    public static JsonObject fromPanel(final String payload) {
        return fromPanel.apply(payload);
    }

    /** The HMAC key answers are signed with, or null when this server has none. */
    @Nullable
    public static byte[] currentKey() {
        return key.get();
    }

    /** The text with its hex HMAC-SHA256 in front, joined by a dot. */
    public static String signText(final byte[] key, final String text) {
        try {
            final javax.crypto.Mac m = javax.crypto.Mac.getInstance("HmacSHA256");
            m.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA256"));
            return HexFormat.of().formatHex(m.doFinal(text.getBytes(StandardCharsets.UTF_8)))
                    + "." + text;
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Some errors are about the server, not about one action, so the same line arrives every time
     * somebody clicks a button. Say it once a minute with a count of the ones in between.
     */
    private static long lastWarn;
    private static int quietWarnings;

    /**
     * The first warning always prints, because lastWarn starts at 0. Warnings at 0 s, 10 s, 20 s
     * and 70 s print twice: once at 0 s, and once at 70 s with "(2 more in the last minute)".
     */
    private static void warn(final String what) {
        final long now = System.currentTimeMillis();
        if (now - lastWarn < 60_000L) {
            quietWarnings++;
            return;
        }
        BSPServerUtilities.LOGGER.warn("BSP-Server Utilities: {}{}", what,
                quietWarnings > 0 ? " (" + quietWarnings + " more in the last minute)" : "");
        lastWarn = now;
        quietWarnings = 0;
    }

    /**
     * The layout is the base64url body, a dot, then the hex MAC over that body. This is the form
     * verify() takes apart.
     */
    public static String sign(final byte[] key, final String json) {
        final String body = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8));
        return body + "." + HexFormat.of().formatHex(hmac(key, body));
    }

    private static byte[] hmac(final byte[] key, final String text) {
        try {
            final javax.crypto.Mac m = javax.crypto.Mac.getInstance("HmacSHA256");
            m.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA256"));
            // The MAC is taken over the base64url text, which is plain ASCII, so the US-ASCII
            // encoding loses nothing.
            return m.doFinal(text.getBytes(StandardCharsets.US_ASCII));
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    public static JsonObject verify(@Nullable final byte[] key, final String payload) {
        if (key == null || payload == null) {
            return null;
        }
        final int dot = payload.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        final String body = payload.substring(0, dot);
        final byte[] sig;
        try {
            sig = HexFormat.of().parseHex(payload.substring(dot + 1));
        } catch (final IllegalArgumentException e) {
            return null;
        }
        // The comparison runs over the whole MAC instead of stopping at the first differing byte.
        // A signature of the wrong length simply fails it.
        if (!java.security.MessageDigest.isEqual(hmac(key, body), sig)) {
            return null;
        }
        try {
            final JsonElement e = com.google.gson.JsonParser.parseString(new String(
                    java.util.Base64.getUrlDecoder().decode(body), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (final RuntimeException bad) {
            return null;
        }
    }

    public static void registerNotices() {
        Storage.on(KIND_ACTION, WebActions::dispatch);
    }

    /**
     * The whole of a web action: from the notice it arrived on to an answer published.
     */
    public static void dispatch(final MinecraftServer server, final StorageBackend.Notice n) {
        // With no sink and no way to answer, nothing runs at all, not even the replay check. The
        // log warns only when the action is validly signed and names this server, so actions for
        // other servers stay quiet.
        if (answerSink == null && !WebAgent.canAnswer()) {
            // No way to answer: nothing is carried out, and an action meant for this server is
            // named in the log.
            final JsonObject mine = fromPanel(n.payload());
            if (mine != null && Storage.currentServerId()
                    .equalsIgnoreCase(str(mine, "server"))) {
                warn("an action from the staff web panel was not carried out: this server's Redis is not"
                        + " connected, so no answer could reach the panel");
            }
            return;
        }
        final Answer a = handle(server, n.payload());
        // An action that started work answers when the work does, never before.
        if (a != null && a.later() != null) {
            a.later().whenComplete((done, t) ->
                    answer(done != null ? done : new Answer(a.id(), false,
                            "It failed: " + (t == null ? "no answer" : t.getMessage()))));
        } else {
            answer(a);
        }
    }

    private static void answer(@Nullable final Answer a) {
        final Storage s = Storage.active();
        final byte[] k = key.get();
        // With a sink set, the answer goes there instead of over Redis.
        if (a != null && k != null && answerSink != null) {
            final JsonObject o = new JsonObject();
            o.addProperty("id", a.id());
            o.addProperty("ok", a.ok());
            o.addProperty("message", a.message());
            if (a.data() != null) {
                o.add("data", a.data());
            }
            answerSink.accept(signText(k, o.toString()));
            return;
        }
        // With no storage or no key, no answer is sent at all.
        if (a != null && s != null && k != null) {
            final JsonObject o = new JsonObject();
            o.addProperty("id", a.id());
            o.addProperty("ok", a.ok());
            o.addProperty("message", a.message());
            o.addProperty("server", s.serverId());
            if (a.data() != null) {
                o.add("data", a.data());
            }
            s.publishWeb(KIND_ANSWER, signText(k, o.toString()), false);
        }
    }

    @Nullable
    public static Answer handle(final MinecraftServer server, final String payload) {
        // Nothing is accepted unless web actions are switched on.
        if (!WebAgent.enabled()) {
            return null;
        }
        final byte[] k = key.get();
        if (k == null) {
            warn("an action from the staff web panel was refused: no webPanel.actionKey in"
                    + " config/bsp_server_utilities-network.toml");
            return null;
        }
        // The signature is checked before anything in the payload is read, so the server id, rank
        // and id below all come from signed text.
        final JsonObject a = fromPanel(payload);
        if (a == null) {
            // The missing-key message is given only under the config check. Under a test key,
            // every failure reads as a wrong signature.
            warn(configPanelKey() == null && fromPanel == BY_CONFIG
                    ? "an action from the staff web panel was refused: no webPanel.panelKey (the panel's"
                        + " public key) in config/bsp_server_utilities-network.toml"
                    : "an action with a wrong signature was refused (not signed by the panel's own key,"
                        + " or changed on the way)");
            return null;
        }
        // An action aimed at another server is dropped with no answer. Only the server it names
        // replies, and the id is not recorded here, so it stays usable on the server it was meant
        // for.
        if (!Storage.currentServerId().equalsIgnoreCase(str(a, "server"))) {
            return null;
        }
        final String id = str(a, "id");
        final long now = clock.getAsLong();
        long at;
        try {
            at = a.get("at").getAsLong();
        } catch (final RuntimeException bad) {
            at = 0L;
        }
        // until: old panels do not send it, in which case the window above is all there is.
        final long until = a.has("until") && a.get("until").isJsonPrimitive()
                ? a.get("until").getAsLong() : Long.MAX_VALUE;
        // The age check cuts both ways, so a request stamped 30,001 ms in the future is refused
        // like one 30,001 ms old. A missing or unreadable "at" becomes 0, which is refused under a
        // real clock. The until test refuses only past until plus the grace: with until 50,000, a
        // clock at 51,000 passes and 51,001 does not.
        if (Math.abs(now - at) > MAX_AGE_MS || now - UNTIL_GRACE_MS > until) {
            return new Answer(id, false, "Refused: the request took too long to arrive"
                    + " (or the clocks differ). Try again.");
        }
        synchronized (SEEN) {
            // Ids are pruned and recorded under a lock on SEEN, because actions may be handled on
            // more than one thread. The loop relies on insertion order: every id is stored with
            // the clock reading of its arrival, so the oldest sit at the front and the loop stops
            // at the first one young enough to keep. A clock that runs backwards can leave stale
            // ids behind that entry.
            final java.util.Iterator<Long> it = SEEN.values().iterator();
            while (it.hasNext() && it.next() < now - KEEP_IDS_MS) {
                it.remove();
            }
            // The id is recorded before the action runs, so a request that later fails still
            // counts as used and cannot be sent again. Ids live 300,000 ms against a 30,000 ms
            // window, so any replay that still passes the age check finds its id here. An empty id
            // is always refused.
            if (id.isEmpty() || SEEN.putIfAbsent(id, now) != null) {
                return new Answer(id, false, "Refused: this request was already used.");
            }
        }
        final String by = str(a, "by");
        // Each action goes to what carries it out; broadcasts and grave returns also need an
        // Admin or Owner rank here.
        return switch (str(a, "action")) {
            case "kick" -> kick(server, a, id, by);
            case "broadcast" -> admin(a) ? broadcast(server, a, id, by)
                    : new Answer(id, false, ADMINS_ONLY);
            case "graves" -> graves(a, id);
            case "grave_return" -> admin(a) ? graveReturn(server, a, id, by)
                    : new Answer(id, false, ADMINS_ONLY);
            case "grave_items" -> graveItems(a, id);
            case "tp_places" -> WebTeleports.places(a, id);
            case "tp" -> WebTeleports.move(server, a, id, by);
            case "ban" -> WebBanActions.ban(server, a, id, by);
            case "unban" -> WebBanActions.unban(server, a, id, by);
            case "ban_edit" -> WebBanActions.edit(server, a, id, by);
            case "say" -> WebChat.say(server, a, id, by);
            case "inv_read" -> itemsRead(a, id);
            case "inv_add" -> WebItemEdits.add(server, a, id, by);
            case "inv_remove" -> WebItemEdits.remove(server, a, id, by);
            case "inv_take" -> WebItemEdits.take(server, a, id, by);
            case "market_read" -> WebMarket.read(server, a, id);
            case "lottery_read" -> WebMarket.lottery(server, id);
            case "lottery_draw" -> WebMarket.draw(server, a, id, by);
            case "bank_read" -> WebBank.read(server, a, id);
            case "bank_refund" -> WebBank.refund(server, a, id, by);
            case "market_cancel_lot" -> WebBank.cancelLot(server, a, id, by);
            case "market_cancel_order" -> WebBank.cancelOrder(server, a, id, by);
            case "bounty_list" -> WebBounties.list(server, id);
            case "bounty_history" -> WebBounties.history(server, id);
            case "bounty_players" -> WebBounties.players(server, a, id);
            case "bounty_add" -> WebBounties.add(server, a, id, by);
            case "bounty_remove" -> WebBounties.remove(server, a, id, by);
            case "bounty_extend" -> WebBounties.extend(server, a, id, by);
            case "bounty_blank_notes" -> WebBounties.blankNotes(server, a, id, by);
            case "totem_board" -> WebTotems.board(server, id);
            case "talk_send" -> WebTalk.send(server, a, id, by);
            case "talk_end" -> WebTalk.end(server, a, id, by);
            // A server that does not know an action says so, rather than succeeding silently, so a
            // panel ahead of its fleet does not look like it worked when nothing reached the server.
            default -> new Answer(id, false, "This server does not know that action; "
                    + "is it on the same version as the panel?");
        };
    }

    /** The panel decides who reaches a button; this is what stops a request sent by hand. */
    private static boolean admin(final JsonObject a) {
        final String r = str(a, "rank");
        return r.equals("ADMIN") || r.equals("OWNER");
    }

    static final String ADMINS_ONLY =
            "Refused: only Admins and Owners may do that.";

    /** Kick through the proxy, off the whole network. */
    private static Answer kick(final MinecraftServer server, final JsonObject a,
                               final String id, final String by) {
        final UUID who;
        try {
            who = UUID.fromString(str(a, "player"));
        } catch (final IllegalArgumentException e) {
            return new Answer(id, false, "No such player.");
        }
        final ServerPlayer p = lookup.apply(server, who);
        if (p == null) {
            return new Answer(id, false, "They are not on " + Storage.currentServerId()
                    + " any more.");
        }
        // The reason is cleaned first and then cut to 160 characters, so the cut counts only what
        // the player will see.
        String reason = Broadcast.clean(str(a, "reason"));
        if (reason.length() > MAX_REASON) {
            reason = reason.substring(0, MAX_REASON);
        }
        final String name = p.m_36316_().getName();
        ProxyKick.kick(p, Component.m_237113_(reason.isBlank()
                ? "You were kicked by staff." : "You were kicked by staff: " + reason));
        ActionLog.record(server, ActionLog.entryForServer(by + " (panel)", "cmd",
                "kick " + name + (reason.isBlank() ? "" : ": " + reason)));
        return new Answer(id, true, name + " was kicked from the network.");
    }

    /** Reuse the server's own broadcast, collecting what it replies. */
    private static Answer broadcast(final MinecraftServer server, final JsonObject a,
                                    final String id, final String by) {
        final List<String> said = new ArrayList<>();
        // This is a one-element array because the anonymous source below can only change state it
        // reaches through a final reference.
        final boolean[] failed = {false};
        final CommandSource collect = new CommandSource() {
            @Override
            public void m_213846_(final Component c) {
                said.add(c.getString());
                if (c.m_7383_().m_131135_() != null
                        && c.m_7383_().m_131135_().equals(
                                net.minecraft.network.chat.TextColor.m_131270_(net.minecraft.ChatFormatting.RED))) {
                    failed[0] = true;
                }
            }

            @Override
            public boolean m_6999_() {
                return true;
            }

            @Override
            public boolean m_7028_() {
                return true;
            }

            @Override
            public boolean m_6102_() {
                return false;
            }
        };
        final String who = by + " (panel)";
        final CommandSourceStack src = new CommandSourceStack(collect, net.minecraft.world.phys.Vec3.f_82478_,
                net.minecraft.world.phys.Vec2.f_82462_, server.m_129783_(), 4, who,
                Component.m_237113_(who), server, null);
        // Sent as a level-4 source; a red reply means it was refused.
        final boolean title = bool(a, "title");
        final boolean network = bool(a, "network");
        final String target = str(a, "target").isBlank() ? "all" : str(a, "target");
        Broadcast.send(src, title, str(a, "colour"), target, network, str(a, "message"));
        // Success needs at least one reply and no red one, so a broadcast that answered nothing
        // counts as failed.
        final boolean ok = !failed[0] && !said.isEmpty();
        // Only a send that went out is news; a refusal never reached anyone to see it.
        if (ok) {
            ActionLog.record(server, ActionLog.entryForServer(who, "cmd",
                    "broadcast " + (title ? "title " : "chat ") + str(a, "colour") + " "
                            + target + " " + (network ? "network " : "server ")
                            + Broadcast.clean(str(a, "message"))));
        }
        return new Answer(id, ok, said.isEmpty() ? "Nothing was sent." : String.join(" ", said));
    }

    /** The graves list, if this server can answer for graves; otherwise why not. */
    private static Answer graves(final JsonObject a, final String id) {
        final InventorySync.Graves g = InventorySync.graves();
        final UUID who = uuid(str(a, "player"));
        if (g == null || who == null) {
            return new Answer(id, false, g == null ? NO_GRAVES : "No such player.");
        }
        // The first answer is only a carrier. The panel hears the result of the future, because
        // dispatch waits for "later".
        return new Answer(id, true, "", null,
                g.graves(who).handle((list, t) -> t != null
                        ? new Answer(id, false, "The graves could not be read: " + cause(t))
                        : new Answer(id, true,
                                list.size() + (list.size() == 1 ? " grave" : " graves"),
                                list, null)));
    }

    private static final String NO_GRAVES =
            "Graves need BSP-InventorySync 0.7.0 or newer on this server.";

    /** Give a grave's contents back to its player. */
    private static Answer graveReturn(final MinecraftServer server, final JsonObject a,
                                      final String id, final String by) {
        final InventorySync.Graves g = InventorySync.graves();
        final UUID who = uuid(str(a, "player"));
        final String grave = str(a, "grave");
        final String name = str(a, "name");
        // The grave id must be 8 to 36 hex digits or dashes. That minimum also keeps
        // grave.substring(0, 8) below from throwing.
        if (g == null || who == null || !grave.matches("[0-9a-fA-F-]{8,36}")) {
            return new Answer(id, false, g == null ? NO_GRAVES : "No such grave.");
        }
        return new Answer(id, true, "", null,
                g.returnGrave(who, grave, by).handle((r, t) -> {
                    if (t != null) {
                        return new Answer(id, false, "The grave could not be returned: " + cause(t));
                    }
                    // A result with no "ok" field counts as not returned.
                    final boolean ok = r.has("ok") && r.get("ok").getAsBoolean();
                    if (ok) {
                        // Logged only when the return went through.
                        ActionLog.record(server, ActionLog.entryForServer(by + " (panel)",
                                "cmd", "grave return "
                                        + (name.isEmpty() ? who : name) + " "
                                        + grave.substring(0, 8)));
                    }
                    return new Answer(id, ok, r.has("message") ? r.get("message").getAsString()
                            : ok ? "Returned." : "Not returned.", r, null);
                }));
    }

    /** What is in the inventory the staff are shown, live or as last saved. */
    private static Answer itemsRead(final JsonObject a, final String id) {
        final InventorySync.Items items = InventorySync.items();
        final UUID who = uuid(str(a, "player"));
        if (items == null || who == null) {
            return new Answer(id, false, items == null ? NO_ITEMS : "No such player.");
        }
        return new Answer(id, true, "", null,
                items.read(who).handle((r, t) -> {
                    if (t != null) {
                        return new Answer(id, false, "The items could not be read: " + cause(t));
                    }
                    // An empty result is a failed answer, distinct from a read that threw.
                    if (r.isEmpty()) {
                        return new Answer(id, false,
                                "Nothing has been saved for that player yet.");
                    }
                    final JsonObject data = WebItems.toJson(who, r.get());
                    return new Answer(id, true, r.get().live() ? "live" : "saved", data, null);
                }));
    }

    static final String NO_ITEMS = "Items need BSP-InventorySync 0.7.0 or newer on this server.";

    /** What a grave held. */
    private static Answer graveItems(final JsonObject a, final String id) {
        final InventorySync.Graves g = InventorySync.graves();
        final UUID who = uuid(str(a, "player"));
        final String grave = str(a, "grave");
        if (g == null || who == null || !grave.matches("[0-9a-fA-F-]{8,36}")) {
            return new Answer(id, false, g == null ? NO_GRAVES : "No such grave.");
        }
        return new Answer(id, true, "", null,
                g.graveItems(who, grave).handle((r, t) -> {
                    if (t != null) {
                        return new Answer(id, false,
                                "The grave's items could not be read: " + cause(t));
                    }
                    if (r.isEmpty()) {
                        return new Answer(id, false, "That grave is empty, or not theirs.");
                    }
                    final JsonObject data = new JsonObject();
                    data.addProperty("xp", r.get().xp());
                    final com.google.gson.JsonArray areas = new com.google.gson.JsonArray();
                    r.get().areas().forEach(ar -> areas.add(WebItems.area(ar)));
                    data.add("areas", areas);
                    return new Answer(id, true, "", data, null);
                }));
    }

    @Nullable
    private static UUID uuid(final String s) {
        try {
            return UUID.fromString(s);
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    /** A failed request underneath reads as the refusal it is, not as a mystery. */
    static String cause(final Throwable t) {
        // Only one CompletionException layer is removed. A missing message reads as "null".
        final Throwable c = t instanceof java.util.concurrent.CompletionException && t.getCause() != null
                ? t.getCause() : t;
        return String.valueOf(c.getMessage());
    }

    private static boolean bool(final JsonObject o, final String k) {
        final JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive()
                && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    /**
     * Primitives of any kind come back as text, so a numeric "server" or "player" is compared as
     * its digits.
     */
    private static String str(final JsonObject o, final String k) {
        final JsonElement e = o.get(k);
        // A missing field, or one that is an object, array or JSON null, reads as "", so later
        // checks see a blank value instead of a null.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    // ------------------------------------------------------------------ test seams

    /** Where answers go instead of Redis, when a test sets one. */
    @Nullable
    private static java.util.function.Consumer<String> answerSink;

    public static void answersForTests(@Nullable final java.util.function.Consumer<String> sink) {
        answerSink = sink;
    }

    /**
     * Let a test verify against a panel key it holds the private half of, the way production does.
     * Null goes back to the panel key from config.
     */
    public static void usePanelKeyForTests(@Nullable final PublicKey panel) {
        // Null restores the config check. A key given here is used as it is, without going through
        // panelKey().
        fromPanel = panel == null ? BY_CONFIG : payload -> verifyPanel(panel, payload);
    }

    /**
     * Swap in a key, a clock and a player lookup, so a test checks the real acceptance path
     * against the real payload format without a Redis or a server under it.
     */
    public static void useForTests(@Nullable final byte[] testKey,
                                   @Nullable final LongSupplier testClock,
                                   @Nullable final java.util.function.BiFunction<MinecraftServer, UUID, ServerPlayer> find) {
        key = () -> testKey;
        // Under a test key, panel actions are checked with HMAC instead of Ed25519, so test
        // payloads must be built with sign(). The clock and lookup stay as they were when passed
        // null.
        fromPanel = payload -> verify(testKey, payload);
        if (testClock != null) {
            clock = testClock;
        }
        if (find != null) {
            lookup = find;
        }
    }

    public static void useReal() {
        key = WebActions::configKey;
        fromPanel = BY_CONFIG;
        answerSink = null;
        clock = System::currentTimeMillis;
        lookup = (s, id) -> s.m_6846_().m_11259_(id);
        // Clearing the ids stops one test's requests from being refused as replays in the next.
        synchronized (SEEN) {
            SEEN.clear();
        }
    }
}
