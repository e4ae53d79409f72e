package com.tortavik.bsp_server_utilities.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.announce.Broadcast;
import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The staff panel's bounty actions. Every board operation belongs to BSP-Core,
 * which is looked up each time an action is used; without Bounties in BSP-Core
 * every action answers with a plain line instead of throwing. Every board
 * change is written into the Action Log with the staff name and the reason.
 */
public final class WebBounties {
    static final String NO_BOUNTIES = "Bounties need BSP-Core 1.19.0 or newer on this server.";
    static final String NOT_ALLOWED = "Adding, removing and extending bounties is for Admins, Owners and Moderators " +
            "given the bounty power.";
    public static final int MAX_PLAYERS = 200;
    public static final int CHECKED_PLAYERS = 40;
    public static final int MAX_NOTES = 512;
    public static final long HOUR = 3600000L;
    public static final long MAX_DURATION = 31622400000L;

    private WebBounties() {}

    /** Admins and Owners always; everyone else needs the explicit bounty power. */
    static boolean allowed(JsonObject actor) {
        String rank = str(actor, "rank");
        return rank.equals("ADMIN") || rank.equals("OWNER") || bool(actor, "bountyPower");
    }

    /** "list": the open bounties, the tier names and the server they live on. */
    public static WebActions.Answer list(MinecraftServer server, String id) {
        BspCore.Bounties b = BspCore.bounties();
        if (b == null) return new WebActions.Answer(id, false, NO_BOUNTIES);
        return safely(id, () -> {
            JsonObject d = new JsonObject();
            JsonArray open = new JsonArray();
            for (BspCore.Bounty x : b.open(server)) open.add(bounty(x));
            d.add("open", open);
            d.add("tiers", tiers(b));
            d.addProperty("server", Storage.currentServerId());
            return new WebActions.Answer(id, true, open.size() + " open", d, null);
        });
    }

    /** "history": the bounties that closed, with how they ended. */
    public static WebActions.Answer history(MinecraftServer server, String id) {
        BspCore.Bounties b = BspCore.bounties();
        if (b == null) return new WebActions.Answer(id, false, NO_BOUNTIES);
        return safely(id, () -> {
            JsonObject d = new JsonObject();
            JsonArray list = new JsonArray();
            for (BspCore.BountyClosed c : b.history(server)) {
                JsonObject o = new JsonObject();
                o.add("bounty", bounty(c.bounty()));
                o.addProperty("ending", c.ending());
                o.addProperty("closed", c.closedMs());
                o.addProperty("hunter", c.hunter() == null ? "" : c.hunter().toString());
                o.addProperty("hunterName", c.hunterName());
                o.addProperty("by", c.by());
                o.addProperty("bonusPaid", c.bonusPaid());
                list.add(o);
            }
            d.add("history", list);
            d.add("tiers", tiers(b));
            return new WebActions.Answer(id, true, list.size() + " closed", d, null);
        });
    }

    /**
     * "bounty_players": the searchable player pick for a new bounty, answered
     * later once BSP-Core has read the player list.
     */
    public static WebActions.Answer players(MinecraftServer server, JsonObject a, String id) {
        BspCore.Bounties b = BspCore.bounties();
        if (b == null) return new WebActions.Answer(id, false, NO_BOUNTIES);
        String search = str(a, "search").strip();
        if (!search.matches("[.A-Za-z0-9_]{0,17}"))
            return new WebActions.Answer(id, false, "Type part of a player's name.");
        CompletableFuture<WebActions.Answer> later = new CompletableFuture<>();
        b.players(server, search, list -> later.complete(safely(id, () -> {
            JsonArray out = new JsonArray();
            int i = 0;
            for (BspCore.BountyPlayer p : list) {
                if (i >= MAX_PLAYERS) break;
                JsonObject o = new JsonObject();
                o.addProperty("id", p.id().toString());
                o.addProperty("name", p.name());
                o.addProperty("online", p.online());
                // ask BSP-Core whether a bounty is refused only for a bounded set
                if (i < CHECKED_PLAYERS) {
                    String why = b.targetRefusal(server, p.id(), p.name());
                    o.addProperty("refusal", why == null ? "" : why);
                }
                out.add(o);
                i++;
            }
            JsonObject d = new JsonObject();
            d.add("players", out);
            return new WebActions.Answer(id, true, out.size() + " players", d, null);
        })), () -> later.complete(new WebActions.Answer(id, false,
                "The player list could not be read on " + Storage.currentServerId() +
                        " (BSP-Core answered with an error).")));
        return new WebActions.Answer(id, true, "", null, later);
    }

    /** "bounty_add": place a bounty paid by the server. */
    public static WebActions.Answer add(MinecraftServer server, JsonObject a, String id, String by) {
        String why = common(a, by);
        if (why != null) return new WebActions.Answer(id, false, why);
        BspCore.Bounties b = BspCore.bounties();
        if (b == null) return new WebActions.Answer(id, false, NO_BOUNTIES);
        // every value is bounded before it may reach BSP-Core
        UUID target = uuid(str(a, "target"));
        String name = str(a, "name");
        long tier = num(a, "tier");
        long amount = num(a, "amount");
        long bonus = a.has("bonus") ? num(a, "bonus") : 0;
        long within = a.has("bonusWithinMs") ? num(a, "bonusWithinMs") : 0;
        long duration = num(a, "durationMs");
        if (target == null || !name.matches("[.A-Za-z0-9_]{1,17}"))
            return new WebActions.Answer(id, false, "Pick a player from the list.");
        List<String> tiers = b.tiers();
        if (tier < -1 || (tier >= Math.max(0, tiers.size()) && tier != -1))
            return new WebActions.Answer(id, false, "Pieces, or coins of one tier.");
        if (amount < 1 || bonus < 0 || within < 0)
            return new WebActions.Answer(id, false, message("price", false));
        if (duration < 1 || duration > MAX_DURATION)
            return new WebActions.Answer(id, false, message("time", false));
        // ask whether the target may have a bounty before anything is placed
        String refusal;
        try {
            refusal = b.targetRefusal(server, target, name);
        } catch (RuntimeException e) {
            BSPServerUtilities.LOGGER.warn(
                    "BSP-Server Utilities: BSP-Core could not check a bounty target: {}", e.toString());
            return new WebActions.Answer(id, false, "BSP-Core could not check whether " + name +
                    " may have a bounty (the server's log says why). Nothing was placed.");
        }
        if (refusal != null) {
            JsonObject d = new JsonObject();
            d.addProperty("result", refusal);
            return new WebActions.Answer(id, false, message(refusal, false), d, null);
        }
        String notes = cleanNotes(str(a, "notes"));
        if (notes.length() > MAX_NOTES) notes = notes.substring(0, MAX_NOTES);
        String reason = reason(a);
        String staff = by + " (panel)";
        String what = price((int) tier, amount, tiers) + " for " + span(duration) +
                (bonus > 0 ? ", bonus " + price((int) tier, bonus, tiers) + " within " + span(within) : "");
        CompletableFuture<WebActions.Answer> later = new CompletableFuture<>();
        b.add(server, staff, target, name,
                (int) tier, amount, bonus, bonus > 0 ? within : 0,
                duration, notes,
                r -> later.complete(answer(server, id, r, staff,
                        "bounty add on " + name + ": " + what, reason,
                        "Placed on " + name + ": " + what + ", " +
                                "paid by the server. They are told in game.")));
        return new WebActions.Answer(id, true, "", null, later);
    }

    /** "bounty_remove": take a bounty off the board; refund = give the reward
     *  and bonus back to the placer (the fee stays paid). */
    public static WebActions.Answer remove(MinecraftServer server, JsonObject a, String id, String by) {
        return change(server, a, id, by, "remove");
    }

    /** "bounty_extend": push the deadline by {@code addMs}, up to the longest
     *  BSP-Core allows. */
    public static WebActions.Answer extend(MinecraftServer server, JsonObject a, String id, String by) {
        return change(server, a, id, by, "extend");
    }

    /** "blank_bounty_notes": blank the placer's notes on a bounty. */
    public static WebActions.Answer blankNotes(MinecraftServer server, JsonObject a, String id, String by) {
        return change(server, a, id, by, "blank");
    }

    private static WebActions.Answer change(MinecraftServer server, JsonObject a, String id,
                                            String by, String kind) {
        String why = common(a, by);
        if (why != null) return new WebActions.Answer(id, false, why);
        BspCore.Bounties b = BspCore.bounties();
        if (b == null) return new WebActions.Answer(id, false, NO_BOUNTIES);
        String bid = str(a, "bounty");
        if (!bid.matches("[A-Za-z0-9_.:-]{1,64}")) return new WebActions.Answer(id, false, "No such bounty.");
        // the client echoes the target's name; it is only used to phrase the log
        // line, so it is checked rather than concatenated raw
        String target = str(a, "targetName").matches("[.A-Za-z0-9_]{1,17}") ?
                str(a, "targetName") : "?";
        String reason = reason(a);
        String staff = by + " (panel)";
        CompletableFuture<WebActions.Answer> later = new CompletableFuture<>();
        switch (kind) {
            case "remove" -> {
                boolean refund = bool(a, "refund");
                b.remove(server, bid, refund, staff,
                        r -> {
                            boolean byServer = r != null && r.bounty() != null && r.bounty().byServer();
                            String placer = r != null && r.bounty() != null ?
                                    r.bounty().placerName() : "the placer";
                            later.complete(answer(server, id, r, staff,
                                    "bounty remove " + bid + " on " + target + (byServer ?
                                            " (placed by the server: nothing to give back)" :
                                            refund ? " (refunded)" : " (no refund)"),
                                    reason,
                                    "Taken off the board" + (byServer ?
                                            "; it was placed by the server, so nothing went back" :
                                            refund ?
                                            "; " + placer + " has the reward and bonus back " +
                                                    "(the fee stays paid)" :
                                            "; nothing was given back") + ". " + (byServer ?
                                            "The hunters and " + target : placer + ", the hunters and " +
                                                    target) + " are told in game."));
                        });
            }
            case "extend" -> {
                long add = num(a, "addMs");
                if (add < 1 || add > MAX_DURATION) return new WebActions.Answer(id, false, message("time", true));
                long before = endsOf(server, b, bid);
                b.extend(server, bid, add, staff, r -> {
                    // say how much was actually added: the core stops at the
                    // longest a bounty may run
                    long added = r != null && r.bounty() != null && before > 0 ?
                            r.bounty().endsMs() - before : add;
                    later.complete(answer(server, id, r, staff,
                            "bounty extend " + bid + " on " + target + " by " + span(added) +
                                    (added < add ? " (asked " + span(add) + ", stopped at the longest)" : ""), reason,
                            "Extended" + (r != null && r.bounty() != null ?
                                    ": it ends " + endsIn(r.bounty().endsMs()) : "") +
                                    (added < add ? " (it stops at the longest a bounty may run)" : "") +
                                    (r != null && r.bounty() != null && r.bounty().byServer() ?
                                            ". The hunters are told in game." : ". The placer and " +
                                            "the hunters are told in game.")));
                });
            }
            default -> b.blankNotes(server, bid, staff, r -> later.complete(answer(server, id,
                    r, staff, "bounty notes blanked " + bid + " on " + target, reason,
                    "The notes are blank.")));
        }
        return new WebActions.Answer(id, true, "", null, later);
    }

    /** The outcome of a completed bridge call; a success is logged, and a
     *  failed answer is logged as something that may have happened. */
    private static WebActions.Answer answer(MinecraftServer server, String id, BspCore.BountyResult r,
                                            String staff, String logText, String reason, String okMessage) {
        String key = r == null ? "failed" : r.key();
        boolean ok = "ok".equals(key);
        if (ok) log(server, staff, logText + ": " + reason);
        else if ("failed".equals(key))
            log(server, staff, logText + " (BSP-Core error, it may have happened): " + reason);
        JsonObject d = new JsonObject();
        d.addProperty("result", key);
        // the bounty's state goes back with the answer when BSP-Core sent one
        if (r != null && r.bounty() != null) d.add("bounty", bounty(r.bounty()));
        return new WebActions.Answer(id, ok, ok ? okMessage : message(key, true), d, null);
    }

    // ----- formatting helpers for the web page -----

    /** The wording for a bridge key; unknown keys are named in the default line. */
    static String message(String key, boolean change) {
        return switch (key) {
            case "unreachable" ->
                    "The bounty board cannot reach the network right now. Nothing changed.";
            case "time" -> change ? "Add a positive amount of time."
                    : "A bounty runs from 1 hour to the longest the server allows " +
                    "(30 days by default).";
            case "price" -> "That reward is too small or too large (at least 1,000 " +
                    "pieces or 1 coin).";
            case "bonus" -> "That bonus is too large.";
            case "bonus_time" -> "The bonus needs a time window shorter than the bounty itself.";
            case "staff", "self" -> "Staff cannot have bounties on them.";
            case "protected" -> "That player is still under new-player protection.";
            case "gone" -> "That bounty has ended. Nothing changed.";
            case "max" -> "That bounty already ends as late as it may.";
            case "failed" ->
                    "BSP-Core answered with an error (the server's log says why). It may " +
                            "still have happened: read the board again before trying again.";
            default -> "Not done (" + key + ").";
        };
    }

    /** What a bounty reads like in the panel: the reward, the bonus, where it stands. */
    static JsonObject bounty(BspCore.Bounty x) {
        JsonObject o = new JsonObject();
        o.addProperty("id", x.id());
        o.addProperty("target", x.target().toString());
        o.addProperty("targetName", x.targetName());
        o.addProperty("placer", x.placer() == null ? "" : x.placer().toString());
        o.addProperty("placerName", x.placerName());
        o.addProperty("byServer", x.byServer());
        o.addProperty("tier", x.coinTier());   // -1 for pieces, otherwise an index into tiers
        o.addProperty("amount", x.amount());
        o.addProperty("bonus", x.bonus());
        o.addProperty("bonusEnds", x.bonusEndsMs());
        o.addProperty("fee", x.fee());
        o.addProperty("placed", x.placedMs());
        o.addProperty("ends", x.endsMs());
        o.addProperty("notes", x.notes());
        o.addProperty("server", x.serverId());
        JsonArray hs = new JsonArray();
        for (BspCore.BountyHunter h : x.hunters()) {
            JsonObject j = new JsonObject();
            j.addProperty("id", h.id().toString());
            j.addProperty("name", h.name());
            j.addProperty("accepted", h.acceptedMs());
            hs.add(j);
        }
        o.add("hunters", hs);
        return o;
    }

    private static JsonArray tiers(BspCore.Bounties b) {
        JsonArray t = new JsonArray();
        b.tiers().forEach(t::add);
        return t;
    }

    /** A coin price in the tier's name, pieces with their thousands. */
    static String price(int tier, long n, List<String> tiers) {
        if (tier < 0) return String.format("%,d", n) + (n == 1 ? " piece" : " pieces");
        String name = tier < tiers.size() ? tiers.get(tier) + " " : "";
        return n + " " + name + (n == 1 ? "coin" : "coins");
    }

    /** A duration the way it reads on the board: days and hours, rounded down to whole hours. */
    static String span(long ms) {
        long h = ms / 3_600_000L;
        if (h >= 24 && h % 24 == 0) return (h / 24) + (h == 24 ? " day" : " days");
        return h >= 24 ? (h / 24) + " d " + (h % 24) + " h" :
                Math.max(1, h) + (h <= 1 ? " hour" : " hours");
    }

    /** The ends-time of the open bounty read from BSP-Core's board, or 0 when
     *  it is not there or cannot be read. */
    private static long endsOf(MinecraftServer server, BspCore.Bounties b, String bid) {
        try {
            return b.open(server).stream().filter(x -> x.id().equals(bid))
                    .mapToLong(BspCore.Bounty::endsMs).findFirst().orElse(0L);
        } catch (RuntimeException e) { return 0L; }
    }

    private static String endsIn(long endsMs) {
        long left = endsMs - System.currentTimeMillis();
        return left <= 0 ? "now" : "in " + span(left);
    }

    // ----- validation -----

    /** Why a bounty change is refused (power, staff name, reason), or null. */
    @Nullable
    private static String common(JsonObject a, String by) {
        if (!allowed(a)) return NOT_ALLOWED;
        if (!by.matches("[A-Za-z0-9_]{1,16}")) return "Refused: that is not a staff name.";
        if (reason(a).isBlank()) return "Say why (it goes in the Action Log).";
        return null;
    }

    /** Notes are free text from the form: control characters, DEL, the
     *  section sign and the line/paragraph separators and bidi embeddings
     *  become spaces, and the result is cut to {@link #MAX_NOTES}. */
    static String cleanNotes(String raw) {
        StringBuilder out = new StringBuilder(Math.min(raw.length(), MAX_NOTES));
        raw.codePoints().forEach(c -> out.appendCodePoint(
                        c >= 32 && c != 127 && c != 0x00A7
                                && !(c >= 0x2028 && c <= 0x202E) ? c : ' '));
        String s = out.toString().strip();
        return s.length() > MAX_NOTES ? s.substring(0, MAX_NOTES) : s;
    }

    /** The staff reason, cleaned and cut to 160 characters. */
    private static String reason(JsonObject a) {
        String r = Broadcast.clean(str(a, "reason")).trim();
        return r.length() > 160 ? r.substring(0, 160) : r;
    }

    private static void log(MinecraftServer server, String staff, String text) {
        // the board has already changed: a logging problem must never turn a
        // done action into a failed one
        try { ActionLog.record(server, ActionLog.entryForServer(staff, "bounty", text)); }
        catch (RuntimeException e) {
            BSPServerUtilities.LOGGER.warn(
                    "BSP-Server Utilities: {} was done but could not be logged: {}",
                    text, e.toString());
        }
    }

    private static WebActions.Answer safely(
            String id, Supplier<WebActions.Answer> build) {
        try { return build.get(); }
        catch (RuntimeException e) {
            BSPServerUtilities.LOGGER.warn(
                    "BSP-Server Utilities: the staff panel's bounty answer failed: {}",
                    e.toString());
            return new WebActions.Answer(id, false,
                    "The bounties could not be read on " + Storage.currentServerId() +
                            " (BSP-Core answered with an error; its log says why).");
        }
    }

    @Nullable
    private static UUID uuid(String s) {
        try { return s.isEmpty() ? null : UUID.fromString(s); }
        catch (IllegalArgumentException e) { return null; }
    }

    /** A whole JSON number or -2, so garbage never becomes a plausible value. */
    private static long num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return -2;
        double v = e.getAsDouble();
        return v == Math.rint(v) && Math.abs(v) < 9e15 ? (long) v : -2;
    }

    private static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isBoolean() && o.get(k).getAsBoolean();
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }
}
