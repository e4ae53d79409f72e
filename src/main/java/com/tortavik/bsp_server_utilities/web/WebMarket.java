package com.tortavik.bsp_server_utilities.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.storage.Storage;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * What the staff panel can see and do on the market and the lottery.
 *
 * <p>The lots, the buy orders and the lottery belong to BSP-Core; this
 * class only reads them and turns them into answers for the panel, and
 * starts a lottery draw on behalf of a staff member. Without BSP-Core's
 * economy every door answers with {@link #NO_ECONOMY}.
 */
public final class WebMarket {

    /** Shown when BSP-Core's economy is missing, the same in every door. */
    static final String NO_ECONOMY = "The market and the lottery need BSP-Core 1.16.0 or newer on this server.";

    /** The clock the watch reads (overridable by tests). */
    private static java.util.function.LongSupplier clock = System::currentTimeMillis;
    /** The lottery phase the watch last saw. */
    private static String phase = "IDLE";
    /** When that phase began, in epoch millis. */
    private static long phaseSince;

    private WebMarket() {}

    // ----------------------------------------------------------------------
    // The lottery watch
    // ----------------------------------------------------------------------

    /**
     * Records when the lottery changes phase. Returns whether the phase
     * changed, so the caller can push the change at once.
     */
    public static boolean watch() {
        // The watch stamps its own clock when it sees a change, so phaseSince is only as precise
        // as the cadence at which watch() is called.
        BspCore.Economy eco = BspCore.economy();
        // A missing economy counts as IDLE, so losing BSP-Core reads as a change to IDLE and is
        // pushed like any other.
        String now = eco == null ? "IDLE" : eco.phase();
        if (now.equals(phase)) {
            return false;
        }
        phase = now;
        phaseSince = clock.getAsLong();
        return true;
    }

    /** The lottery phase the watch last recorded. */
    public static String phase() {
        return phase;
    }

    /** When that phase began, epoch millis (0 at start-up). */
    public static long phaseSince() {
        return phaseSince;
    }

    /**
     * Whether this server has the market, the bank and the bounties, with
     * the lottery's phase when the market is there.
     */
    public static void addTo(JsonObject server) {
        BspCore.Economy eco = BspCore.economy();
        server.addProperty("market", eco != null);
        server.addProperty("bank", BspCore.bank() != null);
        server.addProperty("bounties", BspCore.bounties() != null);
        if (eco != null) {
            server.addProperty("lottery", eco.phase());
            // The start time is sent only when the live phase matches the one the watch recorded;
            // if the watch has not yet seen a new phase, 0 is sent rather than the old phase's
            // start.
            server.addProperty("lotterySince", eco.phase().equals(phase) ? phaseSince : 0);
            // Whether this server's own database is connected.
            server.addProperty("lotteryUp", eco.connected());
        }
    }

    // ----------------------------------------------------------------------
    // Reads
    // ----------------------------------------------------------------------

    /**
     * The lots and the buy orders, read through BSP-Core's cache. A
     * refresh, or a cache that has never been read while connected, asks
     * BSP-Core to refresh first and the answer returns when it lands.
     */
    public static WebActions.Answer read(MinecraftServer server, JsonObject request, String id) {
        BspCore.Economy eco = BspCore.economy();
        if (eco == null) {
            return new WebActions.Answer(id, false, NO_ECONOMY);
        }
        // Without a refresh the cached market is answered inline.
        if (!bool(request, "refresh")) {
            BspCore.Market held = safelyRead(server, eco);
            // Only a held cache with both read stamps at or below zero on a connected database
            // forces a refresh. A disconnected or failed read is answered at once, as down or
            // broken.
            boolean neverRead = held != null
                    && held.lotsReadMs() <= 0 && held.ordersReadMs() <= 0 && eco.connected();
            if (!neverRead) {
                return safely(id, "The market", () -> answer(id, held, eco.connected()));
            }
        }
        // The refresh runs in BSP-Core; the answer comes back when it lands.
        java.util.concurrent.CompletableFuture<WebActions.Answer> later = new java.util.concurrent.CompletableFuture<>();
        eco.refresh(server, () -> later.complete(
                safely(id, "The market", () -> answer(id, eco.market(server), eco.connected()))));
        // The immediate answer carries no message; the real one completes the future when
        // BSP-Core's refresh calls back.
        return new WebActions.Answer(id, true, "", null, later);
    }

    /**
     * Builds an answer, turning anything thrown into a failed answer that
     * says what could not be read.
     */
    private static WebActions.Answer safely(String id, String what, java.util.function.Supplier<WebActions.Answer> build) {
        try {
            return build.get();
        } catch (RuntimeException e) {
            com.tortavik.bsp_server_utilities.BSPServerUtilities.LOGGER.warn(
                    "BSP-Server Utilities: the staff panel's answer failed: {}", e.toString());
            return new WebActions.Answer(id, false, what + " could not be read: " + e.getMessage());
        }
    }

    /** The cached market, or null when reading it threw. */
    private static @Nullable BspCore.Market safelyRead(MinecraftServer server, BspCore.Economy eco) {
        try {
            return eco.market(server);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static WebActions.Answer answer(String id, BspCore.Market m, boolean connected) {
        if (m == null) {
            // A broken read is reported as such, not as an empty market.
            return new WebActions.Answer(id, false,
                    "The market could not be read on " + Storage.currentServerId()
                            + " (BSP-Core answered with an error; its log says why).");
        }
        // Down when the database is not connected, or when nothing has
        // ever been read and nothing is held.
        boolean down = !connected || (m.lotsReadMs() <= 0 && m.ordersReadMs() <= 0
                && m.lots().isEmpty() && m.orders().isEmpty());
        JsonObject data = new JsonObject();
        data.addProperty("lotsReadMs", m.lotsReadMs());
        data.addProperty("ordersReadMs", m.ordersReadMs());
        data.addProperty("down", down);
        // The orders have a smaller budget than the whole answer, so many
        // open orders cannot push the lots out.
        boolean cut = false;
        // One running total serves both lists. Orders stop at ORDER_CHARS, and lots stop at
        // MAX_CHARS with the orders' characters included, so at least 1,200,000 characters remain
        // for lots.
        int used = 0;
        int stacks = 0;
        JsonArray orders = new JsonArray();
        for (BspCore.Order r : m.orders()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id());
            o.addProperty("buyer", r.buyer().toString());
            o.addProperty("buyerName", r.buyerName());
            o.add("item", WebItems.stack(r.item(), false, false));
            o.addProperty("wanted", r.wanted());
            o.addProperty("filled", r.filled());
            o.addProperty("each", r.each());
            o.addProperty("placed", r.placedMs());
            o.addProperty("ends", r.endsMs());
            o.addProperty("server", r.serverId());
            // Each entry's own JSON length is counted. The separators and the wrapper are not, so
            // the final text runs slightly over the budget.
            int size = o.toString().length();
            if (used + size > ORDER_CHARS) {
                cut = true;
                // Stops rather than skips, so the sent orders are always a prefix of BSP-Core's
                // list and no later, smaller order slips in.
                break;
            }
            used += size;
            orders.add(o);
        }
        JsonArray lots = new JsonArray();
        for (BspCore.Lot l : m.lots()) {
            // The stack limit is checked before a lot is added, so the last lot may carry the
            // count past MAX_STACKS; the limit only keeps later lots out.
            if (stacks >= MAX_STACKS) {
                cut = true;
                break;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", l.id());
            o.addProperty("seller", l.seller().toString());
            o.addProperty("sellerName", l.sellerName());
            o.addProperty("price", l.price());
            o.addProperty("listed", l.listedMs());
            o.addProperty("ends", l.endsMs());
            o.addProperty("server", l.serverId());
            JsonArray items = new JsonArray();
            for (net.minecraft.world.item.ItemStack st : l.items()) {
                if (st.m_41619_()) continue;
                JsonObject it = WebItems.stack(st, true, false);
                // A stack with an "in" array counts itself plus each entry: an "in" of 27 counts
                // 28.
                stacks += 1 + (it.has("in") ? it.getAsJsonArray("in").size() : 0);
                items.add(it);
            }
            o.add("items", items);
            int size = o.toString().length();
            // An oversized lot ends the list even if smaller lots follow.
            if (used + size > MAX_CHARS) {
                cut = true;
                break;
            }
            used += size;
            lots.add(o);
        }
        data.add("lots", lots);
        data.add("orders", orders);
        data.addProperty("cut", cut);
        // A down market is still a refusal, even with data attached.
        String msg = down
                ? "The market cannot be read: BSP-Core's database is not connected on "
                + Storage.currentServerId() + "."
                : lots.size() + " lots, " + orders.size() + " orders";
        // A down market is sent as a failure but still carries whatever data was held.
        return new WebActions.Answer(id, !down, msg, data, null);
    }

    // ----------------------------------------------------------------------
    // The lottery
    // ----------------------------------------------------------------------

    /**
     * The lottery for the panel: the pot, the entrant count, the phase,
     * the past wins and the entrants' names. Both reads are asked of
     * BSP-Core and the answer returns when both have landed.
     */
    public static WebActions.Answer lottery(MinecraftServer server, String id) {
        BspCore.Economy eco = BspCore.economy();
        if (eco == null) {
            return new WebActions.Answer(id, false, NO_ECONOMY);
        }
        // A disconnected database is refused at once, without asking BSP-Core.
        if (!eco.connected()) {
            return new WebActions.Answer(id, false,
                    "The lottery cannot be reached: BSP-Core's database is not connected on "
                            + Storage.currentServerId() + ".");
        }
        java.util.concurrent.CompletableFuture<WebActions.Answer> later = new java.util.concurrent.CompletableFuture<>();
        // A lottery that cannot be read is reported as broken, not as empty.
        final String broken = "The lottery could not be read on " + Storage.currentServerId()
                + " (BSP-Core answered with an error; its log says why).";
        // The entrants are asked only after the state has arrived non-null, so a broken state
        // never triggers the second read.
        eco.lottery(server, state -> {
            if (state == null) {
                later.complete(new WebActions.Answer(id, false, broken));
                return;
            }
            eco.entrants(server, names -> later.complete(safely(id, "The lottery", () -> {
                    if (names == null) {
                        return new WebActions.Answer(id, false, broken);
                    }
                    JsonObject data = new JsonObject();
                    data.addProperty("pot", state.pot());
                    data.addProperty("entrants", state.entrants());
                    data.addProperty("phase", state.phase());
                    JsonArray wins = new JsonArray();
                    for (BspCore.Win w : state.wins()) {
                        JsonObject o = new JsonObject();
                        o.addProperty("name", w.name());
                        o.addProperty("pieces", w.pieces());
                        o.addProperty("at", w.atMs());
                        wins.add(o);
                    }
                    data.add("wins", wins);
                    JsonArray in = new JsonArray();
                    // The names list is bounded.
                    names.stream().limit(5000L).forEach(in::add);
                    data.add("names", in);
                    return new WebActions.Answer(id, true,
                            state.entrants() + " in", data, null);
                })));
        });
        return new WebActions.Answer(id, true, "", null, later);
    }

    /**
     * Starts a lottery draw on behalf of a staff member on the panel.
     * Only Admins and Owners may draw, and the staff name must look like
     * a player name. The answer returns now and the outcome lands when
     * BSP-Core reports it.
     */
    public static WebActions.Answer draw(MinecraftServer server, JsonObject request, String id, String by) {
        String rank = str(request, "rank");
        // The rank comes from the request and must match exactly, in upper case.
        if (!rank.equals("ADMIN") && !rank.equals("OWNER")) {
            return new WebActions.Answer(id, false,
                    "Only Admins and Owners draw the lottery.");
        }
        // One to sixteen letters, digits or underscores. This is checked before the economy, so a
        // bad name is refused even without BSP-Core.
        if (!by.matches("[A-Za-z0-9_]{1,16}")) {
            return new WebActions.Answer(id, false, "Refused: that is not a staff name.");
        }
        BspCore.Economy eco = BspCore.economy();
        if (eco == null) {
            return new WebActions.Answer(id, false, NO_ECONOMY);
        }
        // The server id is taken when the draw is asked, and the same id names the server in the
        // answer.
        String here = Storage.currentServerId();
        java.util.concurrent.CompletableFuture<WebActions.Answer> later = new java.util.concurrent.CompletableFuture<>();
        eco.draw(server, by + " (panel)", key -> {
            // A missing key still has to reach the panel as a failure.
            String result = key == null ? "failed" : key;
            // Only "ok" succeeds; every other key, including "failed", is sent as a failure.
            boolean ok = "ok".equals(result);
            if (ok) {
                // The draw has begun; failing to log it must stop nothing.
                try {
                    ActionLog.record(server, ActionLog.entryForServer(
                            by + " (panel)", "cmd", "lottery draw"));
                } catch (RuntimeException e) {
                    com.tortavik.bsp_server_utilities.BSPServerUtilities.LOGGER.warn(
                            "BSP-Server Utilities: the lottery draw by {} began but could not be logged: {}",
                            by, e.toString());
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("result", result);
            data.addProperty("server", here);
            later.complete(new WebActions.Answer(id, ok, drawMessage(result, here), data, null));
        });
        return new WebActions.Answer(id, true, "", null, later);
    }

    /** What a draw's result key means, in plain English, naming the server. */
    static String drawMessage(String key, String server) {
        return switch (key) {
            case "ok" -> "Drawn on " + server + ": the countdown has begun on every server.";
            case "busy" -> "A draw is already running on the network.";
            case "unreachable" -> "The network could not be reached; nothing was drawn.";
            case "nobody" -> "Nobody is in the lottery; nothing was drawn.";
            case "empty" -> "The pot is empty; nothing was drawn.";
            // Unknown keys, including "failed", show the raw key.
            default -> "The draw could not start (" + key + ").";
        };
    }

    /** Reads the boolean field {@code key} of {@code json} (false when absent or non-boolean). */
    private static boolean bool(JsonObject json, String key) {
        // Only a JSON boolean counts: the string "true" reads as false.
        return json.has(key) && json.get(key).isJsonPrimitive() && json.get(key).getAsJsonPrimitive().isBoolean()
                && json.get(key).getAsBoolean();
    }

    /** Reads the string field {@code key} of {@code json} (empty when absent or not a primitive). */
    private static String str(JsonObject json, String key) {
        // A number reads as its text. JSON null is not a primitive and reads as empty.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : "";
    }

    // ----------------------------------------------------------------------
    // Limits and test seams
    // ----------------------------------------------------------------------

    public static final int MAX_STACKS = 6000;
    /**
     * The orders' share of MAX_CHARS; the rest is left for the lots.
     */
    public static final int ORDER_CHARS = 300_000;
    /** The character budget of the whole market answer. */
    public static final int MAX_CHARS = 1_500_000;

    public static void useForTests(java.util.function.LongSupplier testClock) {
        // A null clock restores the real one, and the watch forgets its phase so tests start from
        // IDLE at 0.
        clock = testClock == null ? System::currentTimeMillis : testClock;
        phase = "IDLE";
        phaseSince = 0L;
    }
}
