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
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The staff panel's Bank tab. BSP-Core owns the bank (account, balances, the
 * log) and the market (lots, requests); this class reads them through
 * {@link BspCore} and answers the panel:<ul>
 * <li>{@link #read} &mdash; the account, its log, and the lots and requests
 *     the player holds, with the server's coin names.</li>
 * <li>{@link #refund} &mdash; pieces, coins or both of one log row,
 *     optionally on the other player of a payment too.</li>
 * <li>{@link #cancelLot} / {@link #cancelOrder} &mdash; takes a lot or a
 *     request off the market.</li>
 * </ul>
 * Refunds and cancels need Admin, Owner or the {@code bank} power, a staff
 * name and a reason; each done act goes into the Action Log.
 */
public final class WebBank {

    /** Shown when BSP-Core has no bank. */
    static final String NO_BANK =
            "A player's bank and market need BSP-Core 1.18.0 or newer on this server.";

    /** The permission line of a refund or cancel. */
    static final String NOT_ALLOWED =
            "Refunds and cancels are for Admins, Owners and Moderators given the bank power.";

    /** Characters of rendered lots and requests per reply; past it the rest
     *  is left out and the reply is marked {@code cut}. */
    public static final int MAX_MARKET_CHARS = 300000;

    /** A log row's detail is capped to this many characters for the tab. */
    public static final int MAX_DETAIL = 200;

    /** A cancel's "what" is capped to this many characters. */
    public static final int MAX_WHAT = 120;

    private WebBank() {}

    /** Admin, Owner, or a moderator given the bank power. */
    static boolean allowed(JsonObject args) {
        String rank = str(args, "rank");
        // Ranks are compared exactly and case-sensitively. A missing rank is "", which matches
        // neither.
        return rank.equals("ADMIN") || rank.equals("OWNER") || bool(args, "bank");
    }

    public static WebActions.Answer read(MinecraftServer server, JsonObject args, String id) {
        BspCore.Bank bank = BspCore.bank();
        if (bank == null) {
            return new WebActions.Answer(id, false, NO_BANK);
        }
        String on = Storage.currentServerId();
        String problem = "The bank could not be read on " + on
                + " (BSP-Core answered with an error; its log says why).";
        CompletableFuture<WebActions.Answer> later = new CompletableFuture<>();
        // Fires when BSP-Core answers a read with an error.
        Runnable draw = () -> later.complete(new WebActions.Answer(id, false, problem));
        UUID who = uuid(str(args, "player"));
        String name = str(args, "name");
        if (who != null) {
            readAccount(server, bank, who, bool(args, "refresh"), id, later, draw);
        } else if (name.matches("[.A-Za-z0-9_]{1,17}")) {
            bank.findPlayer(server, name, found -> {
                if (found == null) {
                    later.complete(new WebActions.Answer(id, false,
                            "Nobody called " + name + " is known to the bank or this server."));
                    return;
                }
                readAccount(server, bank, found.id(), bool(args, "refresh"), id, later, draw);
            }, draw);
        } else {
            // Neither a player id nor a name worth searching.
            return new WebActions.Answer(id, false, "No such player.");
        }
        // Success is reported at once with empty text. The real answer arrives through later. Only
        // the synchronous refusals above return a finished answer directly.
        return new WebActions.Answer(id, true, "", null, later);
    }

    /** The account, then its log, then (optionally after a market refresh)
     *  the answer. */
    private static void readAccount(MinecraftServer server, BspCore.Bank bank, UUID who, boolean refresh,
                                     String id, CompletableFuture<WebActions.Answer> later,
                                     Runnable draw) {
        String here = Storage.currentServerId();
        bank.account(server, who, acc -> {
            // A null account sets the down flag, so the tab can tell an unconnected database apart
            // from other failures.
            if (acc == null) {
                // No account could be read: the answer carries the down flag.
                JsonObject down = new JsonObject();
                down.addProperty("down", true);
                later.complete(new WebActions.Answer(id, false,
                        "The bank cannot be read: BSP-Core's database is not connected on " + here + ".",
                        down, null));
                return;
            }
            // Rows may be null when the log cannot be read. The account is still answered, with
            // logDown set.
            bank.log(server, who, rows -> {
                Runnable finish = () -> later.complete(
                        WebBank.safely(id, () -> answer(server, bank, acc, rows, id)));
                // The economy is looked up only when a refresh was asked for. With no refresh, or
                // no economy, the answer finishes at once.
                BspCore.Economy economy = refresh ? BspCore.economy() : null;
                if (economy == null) {
                    finish.run();
                } else {
                    try {
                        // The refresh calls finish when it is done, so the market lists are read
                        // after it.
                        economy.refresh(server, finish);
                    } catch (RuntimeException unaccounted) {
                        // A refresh that throws still finishes the answer.
                        finish.run();
                    }
                }
            }, draw);
        }, draw);
    }

    private static WebActions.Answer answer(MinecraftServer server, BspCore.Bank bank, BspCore.Account acc,
                                            @Nullable List<BspCore.Row> rows, String id) {
        JsonObject data = new JsonObject();
        JsonObject player = new JsonObject();
        player.addProperty("id", acc.player().toString());
        player.addProperty("name", acc.name());
        player.addProperty("known", acc.known());
        data.add("player", player);
        data.addProperty("pieces", acc.pieces());
        JsonArray coins = new JsonArray();
        // A null coin count is sent as 0, keeping the array aligned with the tiers.
        for (Integer count : acc.coins()) coins.add(count == null ? 0 : count);
        data.add("coins", coins);
        // The server's coin names, in tier order.
        JsonArray tiers = new JsonArray();
        bank.tiers().forEach(tiers::add);
        data.add("tiers", tiers);
        data.addProperty("server", Storage.currentServerId());
        data.addProperty("logDown", rows == null);
        JsonArray log = new JsonArray();
        if (rows != null) {
            for (BspCore.Row row : rows) log.add(row(row));
        }
        data.add("log", log);

        // Requests, then lots, under one character budget: past it the rest
        // is left out and the reply is marked cut.
        boolean cut = false;
        int spent = 0;
        JsonArray orders = new JsonArray();
        for (BspCore.Order order : bank.ordersOf(server, acc.player())) {
            JsonObject one = new JsonObject();
            one.addProperty("id", order.id());
            one.add("item", WebItems.stack(order.item(), false, false));
            one.addProperty("wanted", order.wanted());
            one.addProperty("filled", order.filled());
            one.addProperty("each", order.each());
            one.addProperty("placed", order.placedMs());
            one.addProperty("ends", order.endsMs());
            one.addProperty("server", order.serverId());
            // The budget counts each entry's serialized JSON length, not its item count.
            spent += one.toString().length();
            // The entry that crosses the budget is left out, and later entries are not counted.
            // Since spent carries over into lots, a cut while reading requests skips every lot.
            if (spent > MAX_MARKET_CHARS) { cut = true; break; }
            orders.add(one);
        }
        JsonArray lots = new JsonArray();
        if (!cut) {
            for (BspCore.Lot lot : bank.lotsOf(server, acc.player())) {
                JsonObject one = new JsonObject();
                one.addProperty("id", lot.id());
                one.addProperty("price", lot.price());
                one.addProperty("listed", lot.listedMs());
                one.addProperty("ends", lot.endsMs());
                one.addProperty("server", lot.serverId());
                JsonArray stacks = new JsonArray();
                for (ItemStack st : lot.items()) {
                    // Stacks for which m_41619_ is true are not sent.
                    if (st.m_41619_()) continue;
                    stacks.add(WebItems.stack(st, false, false));
                }
                one.add("items", stacks);
                spent += one.toString().length();
                if (spent > MAX_MARKET_CHARS) { cut = true; break; }
                lots.add(one);
            }
        }
        data.add("lots", lots);
        data.add("orders", orders);
        data.addProperty("cut", cut);
        // Zero here means no market read time is known.
        data.addProperty("marketReadMs", marketReadMs(server, BspCore.economy()));

        String result = acc.name() + ": " + log.size() + " log rows, " + lots.size() + " lots, "
                + orders.size() + " requests";
        if (rows == null) result += " (the log cannot be read)";
        return new WebActions.Answer(id, true, result, data, null);
    }

    /** The older of the market's two read times; zero when there is no
     *  market or reading it fails. */
    private static long marketReadMs(MinecraftServer server, BspCore.Economy economy) {
        if (economy == null) return 0L;
        try {
            BspCore.Market market = economy.market(server);
            return market == null ? 0L
                    : Math.min(market.lotsReadMs(), market.ordersReadMs());
        } catch (RuntimeException gone) {
            return 0L;
        }
    }

    /** One log row as the tab sees it: the detail capped, the coins as a
     *  tier index plus count. */
    static JsonObject row(BspCore.Row row) {
        JsonObject out = new JsonObject();
        out.addProperty("id", row.id());
        out.addProperty("ms", row.ms());
        out.addProperty("type", row.type());
        out.addProperty("with", row.with());
        String detail = row.detail() == null ? "" : row.detail();
        // Long details keep MAX_DETAIL - 1 characters plus an ellipsis, so a 250-character detail
        // becomes 199 characters and the ellipsis, 200 in total.
        out.addProperty("detail", detail.length() > MAX_DETAIL ? detail.substring(0, MAX_DETAIL - 1) + "\u2026" : detail);
        out.addProperty("pieces", row.pieces());
        out.addProperty("tier", row.coinTier());
        out.addProperty("coins", row.coinCount());
        out.addProperty("server", row.serverId());
        out.addProperty("refundedPieces", row.refundedPieces());
        out.addProperty("refundedCoins", row.refundedCoins());
        out.addProperty("refundOf", row.refundOf());
        out.addProperty("piecesLeft", row.piecesLeft());
        out.addProperty("coinsLeft", row.coinsLeft());
        out.addProperty("payment", row.payment());
        return out;
    }

    public static WebActions.Answer refund(MinecraftServer server, JsonObject args, String id, String by) {
        String why = common(args, by);
        if (why != null) return new WebActions.Answer(id, false, why);
        BspCore.Bank bank = BspCore.bank();
        if (bank == null) return new WebActions.Answer(id, false, NO_BANK);
        UUID who = uuid(str(args, "player"));
        long row = num(args, "row");
        long pieces = num(args, "pieces");
        long coins = num(args, "coins");
        if (who == null) return new WebActions.Answer(id, false, "No such player.");
        if (row <= 0) return new WebActions.Answer(id, false, "No such row.");
        // Capping coins at Integer.MAX_VALUE makes the int cast below lossless. A missing pieces
        // or coins value reads as -1 and is refused here, so both must always be sent.
        if (pieces < 0 || coins < 0 || coins > Integer.MAX_VALUE) {
            return new WebActions.Answer(id, false, refundMessage("amount"));
        }
        if (pieces == 0 && coins == 0) return new WebActions.Answer(id, false, refundMessage("nothing"));
        // A missing tier reads as -1, which coinName turns into an empty name rather than an
        // error.
        int tier = (int) num(args, "tier");
        int coinCount = (int) coins;
        boolean also = bool(args, "other");
        // With no usable name, the log line names the player by their UUID.
        String name = nameOr(str(args, "name"), who.toString());
        // nameOr confines <with> to a player name, else a neutral phrase.
        String other = nameOr(str(args, "with"), "the other player");
        // Only an upper-case type word goes into the log line.
        String rowType = str(args, "type").matches("[A-Z_]{1,16}") ? str(args, "type") : "row";
        String coinName = coinName(bank, tier, coinCount);
        String reason = reason(args);
        // The staff name plus " (panel)" is both the actor BSP-Core records and the Action Log
        // entry's author.
        String result = by + " (panel)";
        CompletableFuture<WebActions.Answer> later = new CompletableFuture<>();
        bank.refund(server, who, row, pieces, coinCount, also, result, key -> {
            // Only the key ok counts as a refund having happened.
            boolean moved = "ok".equals(key);
            String counts = amounts(pieces, coinCount, coinName);
            // A failed refund is still logged, because BSP-Core may have applied it before
            // erroring. Every other non-ok key means nothing changed, so nothing is logged.
            if ("failed".equals(key)) {
                // BSP-Core answered with an error: the refund may have
                // happened, so it is logged as such.
                log(server, result, "refund " + name + " row " + row + " (" + rowType + "): "
                        + counts + ": BSP-Core error, it may have happened: " + reason);
            }
            // The other player's name goes into the row part only when a with value was actually
            // sent.
            if (moved) log(server, result, "refund " + name + " row " + row + " (" + rowType
                    + (str(args, "with").isEmpty() ? "" : " " + other) + "): "
                    + counts + (also ? ", also on " + other : "") + ": " + reason);
            // This is set only when the other player was asked for. It tells the tab that the same
            // refund could still go ahead without them, which is what both messages suggest.
            boolean withdrawn = also && ("other_short".equals(key) || "other_row".equals(key));
            String lineLog = moved ? "Refunded " + counts + " of " + name + "'s row " + row
                    + (also ? ", also on " + other : "") + ". They are told in game." : refundMessage(key);
            JsonObject data = new JsonObject();
            data.addProperty("result", key);
            data.addProperty("withoutOther", withdrawn);
            later.complete(new WebActions.Answer(id, moved, lineLog, data, null));
        });
        return new WebActions.Answer(id, true, "", null, later);
    }

    /** One sentence per refund result, as the tab shows it. */
    static String refundMessage(String result) {
        return switch (result) {
            case "ok" -> "Done.";
            case "amount" -> "That amount cannot be refunded. Nothing changed.";
            case "nothing" -> "Nothing to refund: pick an amount.";
            case "unreachable" -> "The bank cannot be reached right now. Nothing changed.";
            case "no_row" -> "That row is not in the log any more. Nothing changed.";
            case "too_much" -> "That is more than is left of the row. Look again. Nothing changed.";
            case "no_coins" -> "That row moved no coins. Nothing changed.";
            case "not_payment" -> "Only a payment has another player. Nothing changed.";
            case "other_unknown" -> "The other player cannot be found. Nothing changed.";
            case "other_row" -> "The other player's own row of that payment is gone or already refunded. "
                    + "Nothing changed: refund it without them, or reverse it on them by hand.";
            case "own_coins" -> "A deposit or withdrawal only moved the player's own coins between their "
                    + "pocket and the bank: nothing to refund.";
            case "already" -> "Someone refunded that row meanwhile. Look again. Nothing changed.";
            case "short" -> "The player no longer has that much. Nothing changed.";
            case "other_short" -> "The other player no longer has that much. Nothing changed: refund it "
                    + "without them if you mean to.";
            case "failed" -> "BSP-Core answered with an error (the server's log says why). It may "
                    + "still have happened: read the player's bank again before trying again.";
            default -> "Not refunded (" + result + "). Nothing changed.";
        };
    }

    /** "3 pieces and 2 <tier> coins", leaving out a half that is zero. */
    static String amounts(long pieces, int coins, String coinName) {
        String p = pieces > 0 ? pieces + (pieces == 1 ? " piece" : " pieces") : "";
        // An empty coin name drops the tier word. amounts(3, 2, "gold") gives "3 pieces and 2 gold
        // coins", amounts(0, 1, "") gives "1 coin", and two zeros give "".
        String c = coins > 0 ? coins + (coinName.isEmpty() ? "" : " " + coinName)
                + (coins == 1 ? " coin" : " coins") : "";
        return p.isEmpty() ? c : c.isEmpty() ? p : p + " and " + c;
    }

    private static String coinName(BspCore.Bank bank, int tier, int count) {
        // A refund with no coins needs no tier name.
        if (count <= 0) return "";
        List<String> tiers = bank.tiers();
        return tier >= 0 && tier < tiers.size() ? tiers.get(tier) : "";
    }

    public static WebActions.Answer cancelLot(MinecraftServer server, JsonObject args, String id, String by) {
        return cancel(server, args, id, by, true);
    }

    public static WebActions.Answer cancelOrder(MinecraftServer server, JsonObject args, String id, String by) {
        return cancel(server, args, id, by, false);
    }

    private static WebActions.Answer cancel(MinecraftServer server, JsonObject args, String id,
                                            String by, boolean lot) {
        String why = common(args, by);
        if (why != null) return new WebActions.Answer(id, false, why);
        BspCore.Bank bank = BspCore.bank();
        if (bank == null) return new WebActions.Answer(id, false, NO_BANK);
        String key = str(args, lot ? "lot" : "order");
        // Keys outside this shape are refused here and never reach BSP-Core.
        if (!key.matches("[A-Za-z0-9_.:-]{1,64}")) {
            return new WebActions.Answer(id, false, lot ? "No such lot." : "No such request.");
        }
        String who = nameOr(str(args, "name"), lot ? "the seller" : "the buyer");
        String what = Broadcast.clean(str(args, "what"));
        if (what.length() > 120) what = what.substring(0, 120);
        String reason = reason(args);
        String result = by + " (panel)";
        String says = (lot ? "cancel lot " : "cancel request ") + key + " of " + who + (what.isBlank() ? "" : " (" + what + ")") + ": " + reason;
        CompletableFuture<WebActions.Answer> later = new CompletableFuture<>();
        // Logs the outcome and completes the answer.
        Consumer<BspCore.Cancelled> settle = cancelled -> {
            // A null result from BSP-Core is handled as failed, with no pieces back.
            String outcome = cancelled == null ? "failed" : cancelled.key();
            long back = cancelled == null ? 0 : cancelled.piecesBack();
            boolean done = "ok".equals(outcome);
            // Only a cancelled request returns pieces. A cancelled lot's items go to the seller's
            // Collect box instead.
            if (done) log(server, result, says + (lot ? "" : " (" + back + " pieces back)"));
            else if ("failed".equals(outcome)) {
                // BSP-Core answered with an error: it may still have happened.
                log(server, result, says + " (BSP-Core error, it may have happened)");
            }
            JsonObject data = new JsonObject();
            data.addProperty("result", outcome);
            data.addProperty("piecesBack", back);
            later.complete(new WebActions.Answer(id, done, cancelMessage(outcome, lot, who, back), data, null));
        };
        if (lot) bank.cancelLot(server, key, result, settle);
        else bank.cancelOrder(server, key, result, settle);
        return new WebActions.Answer(id, true, "", null, later);
    }

    /** One sentence per cancel result, as the tab shows it. */
    static String cancelMessage(String result, boolean lot, String who, long pieces) {
        return switch (result) {
            case "ok" -> lot ? "Cancelled: the items go to " + who + "'s Collect box (any Trade Post). "
                    + "They are told in game."
                    : "Cancelled: " + pieces + (pieces == 1 ? " piece" : " pieces") + " went back to "
                    + who + "'s bank. They are told in game.";
            case "gone" -> "That is off the market already (sold, cancelled or run out). Nothing changed.";
            case "unreachable" -> "The market cannot be reached right now. Nothing changed.";
            case "failed" -> "BSP-Core answered with an error (the server's log says why). It may still "
                    + "have happened: read again before trying again.";
            default -> "Not cancelled (" + result + "). Nothing changed.";
        };
    }

    /** The shared gate of refunds and cancels: permission, staff name,
     *  reason. Null when the act may go. */
    @Nullable
    private static String common(JsonObject args, String by) {
        if (!allowed(args)) return NOT_ALLOWED;
        // Staff names are 1 to 16 letters, digits or underscores.
        if (!by.matches("[A-Za-z0-9_]{1,16}")) return "Refused: that is not a staff name.";
        // The reason is tested after cleaning and trimming, so a reason of only spaces is refused.
        if (reason(args).isBlank()) return "Say why (it goes in the Action Log).";
        return null;
    }

    /** The reason, cleaned, trimmed and capped to 160 characters. */
    private static String reason(JsonObject args) {
        String reason = Broadcast.clean(str(args, "reason")).trim();
        // The reason is capped after trimming, so the 160 characters are all content.
        return reason.length() > 160 ? reason.substring(0, 160) : reason;
    }

    private static void log(MinecraftServer server, String result, String text) {
        // A failed Action Log write is only warned about: the act is done.
        try {
            // A failed write is only warned about, because the bank act has already happened.
            ActionLog.record(server, ActionLog.entryForServer(result, "bank", text));
        } catch (RuntimeException unwritten) {
            BSPServerUtilities.LOGGER.warn(
                    "BSP-Server Utilities: {} was done but could not be logged: {}", text, unwritten.toString());
        }
    }

    /** Builds an answer, turning a runtime error into a failed one. */
    private static WebActions.Answer safely(String id, Supplier<WebActions.Answer> build) {
        try {
            return build.get();
        } catch (RuntimeException broken) {
            BSPServerUtilities.LOGGER.warn("BSP-Server Utilities: the staff panel's bank answer failed: {}",
                    broken.toString());
            return new WebActions.Answer(id, false, "The bank could not be read: " + broken.getMessage());
        }
    }

    /** The value when it looks like a player name, else the fallback. */
    private static String nameOr(String value, String fallback) {
        return value.matches("[.A-Za-z0-9_]{1,17}") ? value : fallback;
    }

    @Nullable
    private static UUID uuid(String value) {
        try {
            // An empty value skips parsing, and a malformed one gives null instead of throwing.
            return value.isEmpty() ? null : UUID.fromString(value);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /** A whole number below 9e15 in magnitude, else -1. */
    private static long num(JsonObject args, String key) {
        JsonElement element = args.get(key);
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            double value = element.getAsDouble();
            // The rint test accepts only whole numbers, and the 9e15 bound keeps the value inside
            // the range where a double holds every integer exactly, so the cast is exact. For
            // example 12.0 gives 12, while 3.5, a string or a missing key all give -1.
            return value == Math.rint(value) && Math.abs(value) < 9E15 ? (long) value : -1L;
        }
        return -1L;
    }

    private static boolean bool(JsonObject args, String key) {
        // Only a JSON boolean true counts. The string "true", a number or a missing key all read
        // as false, including for the bank power.
        return args.has(key) && args.get(key).isJsonPrimitive() && args.get(key).getAsJsonPrimitive().isBoolean()
                && args.get(key).getAsBoolean();
    }

    private static String str(JsonObject args, String key) {
        // Number and boolean primitives come back as their text. A missing key, a JSON null, an
        // object or an array all give "".
        return args.has(key) && args.get(key).isJsonPrimitive() ? args.get(key).getAsString() : "";
    }
}
