/*
 * Game tests that send signed market and lottery actions through WebActions.handle and check each
 * answer's ok flag, message and JSON data. The first test installs FakeEconomy, an in-memory
 * BspCore.Economy whose flags (connected, broken, holdRefresh, phase, drawAnswer) steer each
 * branch of the handler. It also swaps in a test key and a clock fixed at now for WebActions,
 * WebAgent and WebMarket, and restores the real ones in its finally block. Answers can arrive
 * later through a promise, which done() reads without waiting. The second test calls the real
 * economy directly and checks its callbacks after a delay.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;
import com.tortavik.bsp_server_utilities.web.WebMarket;
import com.tortavik.bsp_server_utilities.web.WebSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * <p>
 * The market and the lottery through {@code WebActions}, first with a fake
 * BSP-Core economy, then with the real BSP-Core through the adapter.
 */
@GameTestHolder ("bsp_server_utilities")
@PrefixGameTestTemplate (false)
public class WebMarketGameTests {

    /** The empty structure the tests run in. */
    private static final String EMPTY = "empty";

    // The same array is passed to WebActions.useForTests and used by action() to sign, so the
    // handler checks signatures against the bytes that made them.
    private static final byte[] KEY = new byte[32];

    static {
        // The bytes are filled by a fixed formula, so every run signs with identical bytes.
        for (int i = 0; i < 32; i++) {
            KEY[i] = (byte) (i * 7 + 3);
        }
    }

    // Builds the action JSON by string concatenation, inserting id, time, rank and action
    // verbatim. The extra text goes just before the closing brace, so it must be empty or start
    // with a comma, as in ",\"refresh\":true". The signer is always Ana_Admin and the server is
    // always the current server id, so the rank argument is the only variable that changes what
    // the action may do.
    private static String action(String id, long at, String rank, String action, String extra) {
        return WebActions.sign(KEY,
                "{\"v\":1,\"id\":\"" + id + "\",\"at\":" + at + ",\"by\":\"Ana_Admin\",\"rank\":\"" + rank
                        + "\",\"server\":\"" + Storage.currentServerId() + "\",\"action\":\"" + action + "\"" + extra
                        + "}");
    }

    /**
     * BSP-Core's economic interface, in memory. {@code readMs} advances with
     * every refresh.
     */
    static final class FakeEconomy implements BspCore.Economy {

        /**
         * market() returns copies of these lists, so a test can add or clear lots between reads
         * without changing an answer it already holds.
         */
        final List<BspCore.Lot> lots = new ArrayList<>();
        final List<BspCore.Order> orders = new ArrayList<>();
        /**
         * Every drawer name draw() accepted, in call order; the tests compare it to see whether a
         * draw reached the economy at all.
         */
        final List<String> drawsBy = new ArrayList<>();
        /**
         * Read time reported for both lots and orders; each refresh adds 1000 ms, so a read at
         * now-40000 becomes now-39000 after one refresh.
         */
        long readMs;
        boolean connected = true;
        boolean broken;
        /** When set, refresh keeps its callback in {@code held} instead of running it. */
        boolean holdRefresh;
        /**
         * The callback refresh parked while holdRefresh was set; the test runs it itself to
         * release the waiting answer.
         */
        java.lang.Runnable held;
        int refreshes;
        /**
         * Returned by phase() and placed in lottery summaries; the snapshot checks flip it between
         * IDLE and COUNTING.
         */
        String phase = "IDLE";
        /**
         * Answer draw() gives while connected; the refused-draw loop sets it to busy, nobody and
         * empty in turn.
         */
        String drawAnswer = "ok";
        /**
         * Last server seen by check(); connected() and phase() take no server, so they check
         * against this one.
         */
        MinecraftServer server;

        /**
         * Refuses a call made off the given server's thread, and remembers
         * the server for the calls that are given none.
         */
        private void check(MinecraftServer s) {
            // A null server skips the thread test. check() then stores whatever it was given,
            // including null.
            if (s != null && !s.m_18695_()) {
                throw new IllegalStateException("BSP-Core's market and lottery are server thread only");
            }
            server = s;
        }

        @Override
        public BspCore.Market market(MinecraftServer s) {
            check(s);
            // A null market is the unreadable case, which the handler must report as an error
            // rather than as the database being down.
            if (broken) {
                return null;
            }
            // When disconnected, the market is empty with zero read times instead of null, and
            // that difference is how the down case is told apart from broken.
            return connected ? new BspCore.Market(List.copyOf(lots), List.copyOf(orders), readMs, readMs)
                    : new BspCore.Market(List.of(), List.of(), 0L, 0L);
        }

        @Override
        public void refresh(MinecraftServer s, java.lang.Runnable then) {
            check(s);
            refreshes++;
            // The read time moves forward before the callback runs, so an answer built inside the
            // callback sees the newer time.
            readMs += 1000L;
            if (holdRefresh) {
                // Parking the callback leaves the caller's promise pending until the test runs
                // held.
                held = then;
            } else {
                then.run();
            }
        }

        @Override
        public boolean connected() {
            check(server);
            return connected;
        }

        @Override
        public String phase() {
            check(server);
            return phase;
        }

        @Override
        public void lottery(MinecraftServer s, java.util.function.Consumer<BspCore.Lottery> then) {
            check(s);
            if (broken) {
                // The callback still gets exactly one call, with null, rather than being skipped.
                then.accept(null);
                return;
            }
            // When connected, the summary is fixed: pot 12400, 3 entrants, the current phase and
            // one win. When disconnected, the summary has zeros and no wins but keeps the phase.
            then.accept(connected
                    ? new BspCore.Lottery(12400L, 3, phase,
                            List.of(new BspCore.Win("Mossy_Fen", 11800L, 1700000000000L)))
                    : new BspCore.Lottery(0L, 0, phase, List.of()));
        }

        @Override
        public void entrants(MinecraftServer s, java.util.function.Consumer<List<String>> then) {
            check(s);
            // Three fixed names, matching the 3 entrants reported by lottery().
            then.accept(connected ? List.of("Glimmer", "Kestrel_88", "Vexa") : List.of());
        }

        @Override
        public void draw(MinecraftServer s, String by, java.util.function.Consumer<String> then) {
            check(s);
            // Refuses a null name, a name over 64 characters or a multi-line name before anything
            // is recorded.
            if (by == null || by.length() > 64 || by.contains("\n")) {
                throw new IllegalArgumentException("by: one line, at most 64 characters");
            }
            // The name is recorded before the answer is chosen, so a refused or unreachable draw
            // still appears here once it has passed validation.
            drawsBy.add(by);
            // Disconnected answers the string unreachable instead of drawAnswer.
            then.accept(connected ? drawAnswer : "unreachable");
        }
    }

    /** A shulker box holding 24 diamonds in slot 4. */
    private static net.minecraft.world.item.ItemStack shulker() {
        var box = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42224_);
        var bet = new net.minecraft.nbt.CompoundTag();
        var items = new net.minecraft.nbt.ListTag();
        // The 24-item stack is written into a new CompoundTag and given Slot 4. It is then placed
        // in an Items list under BlockEntityTag, and the read test later expects it nested under
        // "in" with n equal to 24.
        var d = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42415_, 24)
                .m_41739_(new net.minecraft.nbt.CompoundTag());
        d.m_128344_("Slot", (byte) 4);
        items.add(d);
        bet.m_128365_("Items", items);
        box.m_41784_().m_128365_("BlockEntityTag", bet);
        return box;
    }

    /** The answer itself, or the one its promise has already given; otherwise a refusal saying it has not yet answered. */
    private static WebActions.Answer done(WebActions.Answer a) {
        // getNow never blocks, so a promise still pending yields the refusal at once instead of
        // stalling the game test.
        return a.later() == null ? a
                : a.later().getNow(new WebActions.Answer(a.id(), false, "not yet answered"));
    }

    @GameTest (m_177046_ = EMPTY)
    public void the_market_and_lottery_are_read_and_drawn_by_admins_only(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        long now = System.currentTimeMillis();
        // A random hex suffix makes this run's action ids differ from those of earlier runs.
        String m = "m" + Integer.toHexString(new java.util.Random().nextInt());
        var eco = new FakeEconomy();
        // Set ahead so connected() and phase() can check the thread even before any call has
        // passed a server.
        eco.server = server;

        // Every action is stamped with now and every clock returns now, so the signed times match
        // and WebMarket.phaseSince can be compared with now exactly.
        WebActions.useForTests(KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        WebMarket.useForTests(() -> now);
        try {
            // --- without BSP-Core ---
            BspCore.useEconomyForTests(null);
            // With no economy installed, the read must be refused with a message naming the
            // required BSP-Core.
            var none = WebActions.handle(server, action("a0-" + m, now, "MODERATOR", "market_read", ""));
            h.m_246336_(!none.ok() && none.message().contains("BSP-Core 1.16.0"),
                    "without BSP-Core 1.16: said plainly: " + none.message());
            JsonObject snap0 = WebSnapshot.build(server, "alpha", List.of(), now);
            h.m_246336_(!snap0.get("market").getAsBoolean() && !snap0.has("lottery"),
                    "the snapshot: no market here");

            // --- with an economy ---
            BspCore.useEconomyForTests(eco);

            var pick = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42390_);
            pick.m_41663_(net.minecraft.world.item.enchantment.Enchantments.f_44984_, 5);
            UUID kestrel = UUID.randomUUID();
            UUID tom = UUID.randomUUID();
            // Set 40 s in the past, so a plain read reports now-40000 and one refresh reports
            // now-39000.
            eco.readMs = now - 40000L;
            eco.lots.add(new BspCore.Lot("lot-1", kestrel, "Kestrel_88", 4800L, now - 7200000L, now + 600000000L,
                    "frostwarf", List.of(pick, new net.minecraft.world.item.ItemStack(
                            net.minecraft.world.item.Items.f_42000_, 64))));
            eco.lots.add(new BspCore.Lot("lot-2", tom, "BrickLayerTom", 12500L, now - 9000000L, now + 500000000L,
                    "moongrove", List.of(shulker(), net.minecraft.world.item.ItemStack.f_41583_)));
            eco.orders.add(new BspCore.Order("ord-1", tom, "BrickLayerTom",
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42418_), 4, 1, 2400L,
                    now - 1000L, now + 400000000L, "frostwarf"));

            // A plain read.
            var read = done(WebActions.handle(server, action("a1-" + m, now, "MODERATOR", "market_read", "")));
            JsonObject d = read.data().getAsJsonObject();
            JsonArray lots = d.getAsJsonArray("lots");
            h.m_246336_(read.ok() && lots.size() == 2 && !d.get("down").getAsBoolean()
                            && d.get("lotsReadMs").getAsLong() == now - 40000L,
                    "every rank reads the market: " + read.message());
            JsonObject l1 = lots.get(0).getAsJsonObject();
            h.m_246336_(l1.get("sellerName").getAsString().equals("Kestrel_88")
                            && l1.get("price").getAsLong() == 4800L
                            && l1.get("server").getAsString().equals("frostwarf")
                            && l1.get("seller").getAsString().equals(kestrel.toString()),
                    "a lot's seller, price and server: " + l1);
            JsonObject p = l1.getAsJsonArray("items").get(0).getAsJsonObject();
            h.m_246336_(p.get("id").getAsString().equals("minecraft:diamond_pickaxe")
                            && p.has("ench") && p.has("dmg"),
                    "an item with its enchantments and durability: " + p);
            JsonArray box = lots.get(1).getAsJsonObject().getAsJsonArray("items");
            h.m_246336_(box.size() == 1
                            && box.get(0).getAsJsonObject().getAsJsonArray("in")
                                    .get(0).getAsJsonObject().get("n").getAsInt() == 24,
                    "a shulker box with what it holds; an empty stack left out: " + box);
            JsonObject o1 = d.getAsJsonArray("orders").get(0).getAsJsonObject();
            h.m_246336_(o1.get("wanted").getAsInt() == 4 && o1.get("filled").getAsInt() == 1
                            && o1.get("each").getAsLong() == 2400L
                            && o1.getAsJsonObject("item").get("id").getAsString()
                                    .equals("minecraft:netherite_ingot"),
                    "an order: " + o1);

            // REFRESH asks BSP-Core to read again before answering.
            var fresh = done(WebActions.handle(server,
                    action("a2-" + m, now, "MODERATOR", "market_read", ",\"refresh\":true")));
            // Exactly one refresh, and a read time of now-39000, prove the answer was built after
            // the refresh rather than before it.
            h.m_246336_(fresh.ok() && eco.refreshes == 1
                            && fresh.data().getAsJsonObject().get("lotsReadMs").getAsLong() == now - 39000L,
                    "REFRESH reads again first (D401)");
            h.m_246336_(!read.data().getAsJsonObject().get("cut").getAsBoolean() && !p.has("h"),
                    "a normal read is whole, and view-only items carry no hash (audit)");

            // With the refresh held, the answer waits until it is released.
            eco.holdRefresh = true;
            // This answer is not passed through done(), so its still-pending promise can be
            // inspected.
            var waiting = WebActions.handle(server,
                    action("a2b-" + m, now, "MODERATOR", "market_read", ",\"refresh\":true"));
            h.m_246336_(waiting.later() != null && !waiting.later().isDone(),
                    "on a network the answer waits for BSP-Core's database");
            // Running the parked callback is what completes the promise.
            eco.held.run();
            h.m_246336_(waiting.later().isDone() && waiting.later().getNow(null).ok(),
                    "and is sent once it has answered");
            // Reset so later refresh reads answer immediately.
            eco.holdRefresh = false;

            // An unreadable market or lottery is said as an error, not as the database being down.
            eco.broken = true;
            // With broken set, market() returns null, and the message must say it could not be
            // read and must not say not connected.
            var broken = done(WebActions.handle(server,
                    action("a2c-" + m, now, "MODERATOR", "market_read", "")));
            h.m_246336_(!broken.ok() && broken.message().contains("could not be read")
                            && !broken.message().contains("not connected"),
                    "an error is said as an error, never as the database being down (audit): " + broken.message());
            var brokenLot = done(WebActions.handle(server,
                    action("a2d-" + m, now, "MODERATOR", "lottery_read", "")));
            h.m_246336_(!brokenLot.ok() && brokenLot.message().contains("could not be read"),
                    "an unreadable lottery is refused, never shown empty");
            eco.broken = false;

            // The database down is not an empty market.
            eco.connected = false;
            // Disconnected gives an empty market; the answer must still be refused with down true,
            // not shown as an empty list.
            var down = done(WebActions.handle(server, action("a3-" + m, now, "MODERATOR", "market_read", "")));
            h.m_246336_(!down.ok() && down.data().getAsJsonObject().get("down").getAsBoolean()
                            && down.message().contains("cannot be read"),
                    "the database down: said so, never an empty market (D414): " + down.message());
            // lottery_read in the disconnected state must also be refused, with a cannot be
            // reached message.
            var lotDown = done(WebActions.handle(server, action("a4-" + m, now, "MODERATOR", "lottery_read", "")));
            h.m_246336_(!lotDown.ok() && lotDown.message().contains("cannot be reached"),
                    "the lottery unreachable: said so");
            eco.connected = true;

            // A market too big to send is cut to size, and says so.
            var big = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42614_);
            var display = new net.minecraft.nbt.CompoundTag();
            var lore = new net.minecraft.nbt.ListTag();
            // Eight 120-character lore lines make each stack large, so 2500 lots of nine such
            // stacks force the read to cut its answer.
            for (int i = 0; i < 8; i++) {
                lore.add(net.minecraft.nbt.StringTag.m_129297_("{\"text\":\"" + "x".repeat(120) + "\"}"));
            }
            display.m_128365_("Lore", lore);
            big.m_41784_().m_128365_("display", display);
            for (int i = 0; i < 2500; i++) {
                eco.lots.add(new BspCore.Lot("big-" + i, kestrel, "Kestrel_88", 1L, now, now + 1000L, "frostwarf",
                        java.util.Collections.nCopies(9, big)));
            }
            var capped = done(WebActions.handle(server,
                    action("a5-" + m, now, "MODERATOR", "market_read", "")));
            JsonObject cd = capped.data().getAsJsonObject();
            int chars = cd.getAsJsonArray("lots").toString().length()
                    + cd.getAsJsonArray("orders").toString().length();
            // The serialized lots and orders together must stay within 1505010 characters, and cut
            // must be true.
            h.m_246336_(capped.ok() && cd.get("cut").getAsBoolean() && chars <= 1505010,
                    "a huge market is cut to size, and says so: " + chars);
            // Drops the 2500 filler lots, keeping lot-1 and lot-2 for the rest of the test.
            eco.lots.subList(2, eco.lots.size()).clear();

            // --- the lottery ---
            var lot = done(WebActions.handle(server, action("a6-" + m, now, "MODERATOR", "lottery_read", "")));
            JsonObject ld = lot.data().getAsJsonObject();
            h.m_246336_(lot.ok() && ld.get("pot").getAsLong() == 12400L
                            && ld.getAsJsonArray("names").size() == 3
                            && ld.get("phase").getAsString().equals("IDLE")
                            && ld.getAsJsonArray("wins").get(0).getAsJsonObject().get("name")
                                    .getAsString().equals("Mossy_Fen"),
                    "the lottery: pot, names, phase, wins: " + ld);

            // A Moderator cannot draw it, whatever the signed action says.
            var mod = done(WebActions.handle(server, action("a7-" + m, now, "MODERATOR", "lottery_draw", "")));
            h.m_246336_(!mod.ok() && eco.drawsBy.isEmpty() && mod.message().contains("Admins"),
                    "a Moderator cannot draw, even with a signed action (D409)");

            // An Admin draws it, by name, and the draw starts.
            var drawn = done(WebActions.handle(server, action("a8-" + m, now, "ADMIN", "lottery_draw", "")));
            // The drawer reaches the economy as the signer's name plus " (panel)", and the
            // answer's message starts with the current server id.
            h.m_246336_(drawn.ok() && eco.drawsBy.equals(List.of("Ana_Admin (panel)"))
                            && drawn.message().startsWith("Drawn on " + Storage.currentServerId())
                            && drawn.data().getAsJsonObject().get("result").getAsString().equals("ok"),
                    "an Admin draws, by name with (panel): " + drawn.message());

            // A draw that began is in the Action Log, under their name.
            h.m_246336_(ActionLog.recent(server, 30, false, List.of()).stream()
                            .anyMatch(e -> e.actor().equals("Ana_Admin (panel)")
                                    && e.text().equals("lottery draw")),
                    "a draw that began is in the Action Log");

            // Refused draws are said plainly, and are not recorded as drawn.
            long drawsLogged = ActionLog.recent(server, 200, false, List.of()).stream()
                    .filter(e -> e.text().equals("lottery draw")).count();
            // Each refusal key comes back as data.result, but the message must word it rather than
            // show it in parentheses.
            for (String key : List.of("busy", "nobody", "empty")) {
                eco.drawAnswer = key;
                var no = done(WebActions.handle(server,
                        action("a9" + key + "-" + m, now, "OWNER", "lottery_draw", "")));
                h.m_246336_(!no.ok() && no.data().getAsJsonObject().get("result").getAsString().equals(key)
                                && !no.message().contains("(" + key + ")"),
                        "a refused draw (" + key + ") worded: " + no.message());
            }
            h.m_246336_(ActionLog.recent(server, 200, false, List.of()).stream()
                            .filter(e -> e.text().equals("lottery draw")).count() == drawsLogged,
                    "a refused draw is not in the Action Log");

            // The drawer's name has to be a staff name.
            String badName = WebActions.sign(KEY, "{\"v\":1,\"id\":\"ab-" + m + "\",\"at\":" + now
                    + ",\"by\":\"not a name!\",\"rank\":\"ADMIN\",\"server\":\"" + Storage.currentServerId()
                    + "\",\"action\":\"lottery_draw\"}");
            // The count taken before this call shows whether the bad name got through to draw().
            int before = eco.drawsBy.size();
            var bad = done(WebActions.handle(server, badName));
            h.m_246336_(!bad.ok() && eco.drawsBy.size() == before,
                    "a drawer whose name is not a staff name is refused");

            // A draw the database could not answer is said so, not as drawn.
            eco.connected = false;
            // Disconnected makes draw() answer unreachable, which must be refused with a could not
            // be reached message.
            var unreach = done(WebActions.handle(server,
                    action("aa-" + m, now, "OWNER", "lottery_draw", "")));
            h.m_246336_(!unreach.ok() && unreach.message().contains("could not be reached"),
                    "unreachable worded");
            eco.connected = true;

            // --- the snapshot carries the market ---
            JsonObject snap = WebSnapshot.build(server, "alpha", List.of(), now);
            // The snapshot must show the market, the current phase and the lottery as up.
            h.m_246336_(snap.get("market").getAsBoolean()
                            && snap.get("lottery").getAsString().equals("IDLE")
                            && snap.get("lotteryUp").getAsBoolean(),
                    "the snapshot's market fields: " + snap);
            // watch() returns true only when the phase differs from the one it last saw, so IDLE
            // again gives false.
            h.m_246336_(!WebMarket.watch(), "IDLE as before: no change");
            eco.phase = "COUNTING";
            // The first call after switching to COUNTING sees the change and the second does not,
            // so each change is reported once, stamped with the test clock's now.
            h.m_246336_(WebMarket.watch() && !WebMarket.watch()
                            && WebMarket.phaseSince() == now,
                    "a draw beginning is seen once, with its time");

            // The snapshot says a draw is counting, and since when.
            JsonObject counting = WebSnapshot.build(server, "alpha", List.of(), now);
            h.m_246336_(counting.get("lottery").getAsString().equals("COUNTING")
                            && counting.get("lotterySince").getAsLong() == now,
                    "the snapshot says a draw is counting, since when (D411)");
            eco.phase = "IDLE";
            // Returning to IDLE is a change too, so watch() reports it.
            h.m_246336_(WebMarket.watch(), "and its end");
        } finally {
            // Restores every test hook even when a check throws, so later tests run against the
            // real economy, clocks and keys.
            BspCore.useRealEconomy();
            WebMarket.useForTests(null);
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

    /**
     * The real BSP-Core through the adapter: the market read, the lottery's
     * callbacks, and a failing callback kept off the server thread.
     */
    @GameTest (m_177046_ = EMPTY, m_177042_ = 100)
    public void the_real_bsp_core_market_and_lottery_answer_through_the_adapter(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // This test installs no fake, so this is whatever economy BspCore provides; it must not be
        // null.
        BspCore.Economy eco = BspCore.economy();
        h.m_246336_(eco != null, "BSP-Core 1.16.0+ is loaded in the test server, so the market and lottery are there");

        BspCore.Market market = eco.market(server);
        // Either the market carries a real read time or the economy reports it is disconnected.
        h.m_246336_(market.lotsReadMs() > 0 || !eco.connected(),
                "a single server reads its own market, always current: " + market.lotsReadMs());

        // The lottery's answers come through callbacks.
        List<Object> got = new ArrayList<>();
        // Both answers are appended to got, possibly later, so they are checked in the delayed
        // block rather than here.
        eco.lottery(server, got::add);
        eco.entrants(server, got::add);
        h.m_246336_(java.util.Set.of("IDLE", "COUNTING", "DRAWING").contains(eco.phase()),
                "a phase by name: " + eco.phase());

        // A caller whose callback throws must not take the server thread down
        // with it, and the callback is called at most once.
        int[] calls = {0};
        // A callback that throws must not escape to this caller; if it does, the test fails with
        // the escaped error.
        try {
            eco.lottery(server, s -> {
                calls[0]++;
                throw new IllegalStateException("our own callback failing (test)");
            });
        } catch (RuntimeException escaped) {
            h.m_177284_("an error in our own callback must not escape onto the server thread: " + escaped);
        }
        // Zero or one call passes; two would mean the adapter called again after the failure.
        h.m_246336_(calls[0] <= 1,
                "our callback is never called a second time with a made-up answer (audit): " + calls[0]);

        // The delayed check expects exactly two answers, with the lottery summary first, since
        // lottery() was called before entrants().
        h.m_177306_(40L, () -> {
            h.m_246336_(got.size() == 2 && got.get(0) instanceof BspCore.Lottery,
                    "the summary and the names arrived: " + got);
            h.m_177412_();
        });
    }
}
