/*
 * Drives the web panel's bank and market actions end to end by feeding signed JSON actions to
 * WebActions.handle and checking the answers, the calls that reach the bank and the bank entries
 * in the Action Log. The first test swaps in FakeBank and a fake economy through BspCore's test
 * hooks, fixes the WebActions clock and key, and restores every hook in a finally block, so
 * nothing leaks into other tests. The second test credits a random player through the real
 * BSP-Core, then reads, refunds and cancels through the same handler. Every action goes through
 * action(), which signs with KEY, and done(), which reads an answer without waiting.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The bank and market over the web: a player's bank and market are read from
 * BSP-Core, and refunds and cancellations go to BSP-Core through signed actions.
 * {@code the_real_bsp_core_bank_refunds_through_the_adapter} does the same against
 * the real BSP-Core.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class WebBankGameTests {

    private static final String EMPTY = "empty";
    /**
     * Signing key shared by action() and the WebActions.useForTests calls; the handler accepts a
     * signed action only when both use the same bytes.
     */
    private static final byte[] KEY = new byte[32];
    static {
        // Filled in a static block so the key is fixed and identical on every run; its byte values
        // carry no meaning for the tests.
        for (int i = 0; i < KEY.length; i++) KEY[i] = (byte) (i * 5 + 11);
    }

    /**
     * Builds the action JSON by plain string concatenation and signs it with KEY. The extra text
     * must begin with a comma and hold whole JSON fields, because it is spliced in just before the
     * closing brace. The signer is fixed, so the " (panel)" name the fake bank records and the
     * Action Log actor both come from here. The server id is read from Storage at call time.
     */
    private static String action(String id, long at, String rank, String action, String extra) {
        return com.tortavik.bsp_server_utilities.web.WebActions.sign(KEY,
                "{\"v\":1,\"id\":\"" + id + "\",\"at\":" + at + ",\"by\":\"Ana_Admin\""
                        + ",\"rank\":\"" + rank + "\",\"server\":\"" + Storage.currentServerId()
                        + "\",\"action\":\"" + action + "\"" + extra + "}");
    }

    /** The answer as it is now, or "not yet answered" if it still waits for BSP-Core. */
    private static WebActions.Answer done(WebActions.Answer answer) {
        // getNow never blocks. A fake that answers synchronously has completed the future before
        // this runs; otherwise the placeholder "not yet answered" answer comes back and the test's
        // ok() check fails.
        return answer.later() == null ? answer
                : answer.later().getNow(new WebActions.Answer(answer.id(), false, "not yet answered"));
    }

    /**
     * A stand-in for BSP-Core's bank: server thread only, no null arguments, a
     * one-line "by" of at most 64 characters; it records each refund and cancel call
     * and gives the answers it was set to.
     */
    static final class FakeBank implements BspCore.Bank {
        /**
         * Bank log rows handed back by log(), in insertion order; the test adds them newest first.
         */
        final List<BspCore.Row> rows = new ArrayList<>();
        final List<BspCore.Lot> lots = new ArrayList<>();
        final List<BspCore.Order> orders = new ArrayList<>();
        /**
         * One formatted string per refund or cancel call. Tests compare it with List.of(...) to
         * prove that exactly one call, with exactly these values, reached the bank, or use
         * isEmpty() to prove that a refusal happened before the bank.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The only account the fake knows; any other UUID gets a placeholder account named "?"
         * with zero balance.
         */
        BspCore.Account account;
        /**
         * down makes account() hand back null, logDown makes log() hand back null, and broken
         * makes account() run the failure callback; each lets the test reach a different panel
         * message.
         */
        boolean down, logDown, broken;
        /**
         * Echoed to the refund callback unchanged, so the test can make the bank answer with any
         * result key, including "failed".
         */
        String refundAnswer = "ok";
        BspCore.Cancelled cancelAnswer = new BspCore.Cancelled("ok", 0);
        MinecraftServer server;

        @Override
        public void findPlayer(MinecraftServer server, String name,
                               Consumer<BspCore.Named> then, Runnable failed) {
            check(server, name);
            // Matches the name case-insensitively, so "wren_88" finds the account; a miss delivers
            // null rather than calling failed.
            then.accept(account != null && account.name().equalsIgnoreCase(name)
                    ? new BspCore.Named(account.player(), account.name()) : null);
        }

        @Override
        public void account(MinecraftServer server, UUID player,
                            Consumer<BspCore.Account> then, Runnable failed) {
            check(server, player);
            // Checked before down, so a broken bank reports failure even when down is also set.
            if (broken) { failed.run(); return; }
            // A null account means the bank could not be reached, which is different from an
            // existing player with a zero balance.
            then.accept(down ? null
                    : account != null && account.player().equals(player) ? account
                    : new BspCore.Account(player, "?", 0, List.of(0, 0, 0), false));
        }

        @Override
        public void log(MinecraftServer server, UUID player,
                        Consumer<List<BspCore.Row>> then, Runnable failed) {
            check(server, player);
            // Null, not an empty list, stands for a log that cannot be read; otherwise List.copyOf
            // hands out a snapshot that later edits to rows cannot change.
            then.accept(logDown ? null : List.copyOf(rows));
        }

        @Override
        public List<BspCore.Lot> lotsOf(MinecraftServer server, UUID seller) {
            check(server, seller);
            // Filtering by seller means lot-8, which belongs to the second player, is never
            // returned for the first one.
            return lots.stream().filter(l -> l.seller().equals(seller)).toList();
        }

        @Override
        public List<BspCore.Order> ordersOf(MinecraftServer server, UUID buyer) {
            check(server, buyer);
            return orders.stream().filter(o -> o.buyer().equals(buyer)).toList();
        }

        @Override
        public List<String> tiers() {
            return List.of("Copper", "Silver", "Gold");
        }

        @Override
        public void refund(MinecraftServer server, UUID player, long rowId, long pieces,
                           int coins, boolean alsoOther, String by, Consumer<String> then) {
            // Validation runs before the call is recorded, so a call that breaks the fake's rules
            // throws and leaves calls unchanged.
            check(server, player);
            by(by);
            // The recorded order is player, row, pieces, coins, the other-player flag and then by;
            // the expected strings in the test follow this order.
            calls.add("refund " + player + " " + rowId + " " + pieces + " " + coins
                    + " " + alsoOther + " " + by);
            then.accept(refundAnswer);
        }

        @Override
        public void cancelLot(MinecraftServer server, String lotId, String by,
                              Consumer<BspCore.Cancelled> then) {
            check(server, lotId);
            by(by);
            calls.add("lot " + lotId + " " + by);
            then.accept(cancelAnswer);
        }

        @Override
        public void cancelOrder(MinecraftServer server, String orderId, String by,
                                Consumer<BspCore.Cancelled> then) {
            check(server, orderId);
            by(by);
            calls.add("order " + orderId + " " + by);
            then.accept(cancelAnswer);
        }

        private static void by(String by) {
            // The by value the handler sends, the signer's name plus " (panel)", has to pass this:
            // no newline and at most 64 characters.
            if (by == null || by.length() > 64 || by.contains("\n"))
                throw new IllegalArgumentException("by: one line, at most 64 characters");
        }

        private void check(MinecraftServer server, Object arg) {
            // Each bank method calls this first, so a null server or a null key argument fails
            // loudly instead of being treated as "no match".
            if (server == null || arg == null)
                throw new NullPointerException("no argument may be null");
            // The fake refuses any call unless server.m_18695_() is true; the exception text calls
            // this the server thread rule, so a handler that calls the bank from another thread
            // fails the test.
            if (!server.m_18695_())
                throw new IllegalStateException("BSP-Core's bank is server thread only");
            // Remembers the last server seen; nothing in this file reads it back.
            this.server = server;
        }
    }

    /** A written book with fifty long pages: none of them may reach the panel. */
    private static ItemStack book() {
        // A large tag on purpose: 50 pages of about 1000 characters each, far above the
        // 600-character limit the lot check puts on the item list.
        ItemStack stack = new ItemStack(Items.f_42615_);
        CompoundTag tag = stack.m_41784_();
        ListTag pages = new ListTag();
        // Each page is a JSON text component holding the repeated "page text " phrase, the marker
        // the test later searches for in the panel output.
        for (int i = 0; i < 50; i++)
            pages.add(StringTag.m_129297_("{\"text\":\"" + "page text ".repeat(100) + "\"}"));
        tag.m_128365_("pages", pages);
        tag.m_128359_("title", "A long story");
        tag.m_128359_("author", "Kestrel_88");
        return stack;
    }

    /** A shulker box with one stack inside: the inside must not reach the panel. */
    private static ItemStack shulker() {
        ItemStack box = new ItemStack(Items.f_42224_);
        CompoundTag blockEntityTag = new CompoundTag();
        ListTag items = new ListTag();
        // A stack of 24 is saved into a compound tag and placed in slot 4 of the box's
        // BlockEntityTag Items list, so the box carries contents that the panel must leave out.
        CompoundTag slot = new ItemStack(Items.f_42415_, 24).m_41739_(new CompoundTag());
        slot.m_128344_("Slot", (byte) 4);
        items.add(slot);
        blockEntityTag.m_128365_("Items", items);
        box.m_41784_().m_128365_("BlockEntityTag", blockEntityTag);
        return box;
    }

    private static List<LogEntry> bankLog(MinecraftServer server) {
        // Only bank-category entries are read. The tests compare the list's size before and after
        // an action and read index 0 as the newest entry.
        return ActionLog.recent(server, 5000, false, List.of("bank"));
    }

    // ---------- reading ----------

    @GameTest(m_177046_ = EMPTY)
    public void a_players_bank_and_market_are_read_and_refunded_by_those_who_may(GameTestHelper helper) {
        // Random suffix m makes every action id in this run unique, so ids from earlier runs or
        // from the other test cannot collide.
        MinecraftServer server = helper.m_177100_().m_7654_();
        long now = System.currentTimeMillis();
        String m = "b" + Integer.toHexString(new Random().nextInt());
        FakeBank bank = new FakeBank();
        UUID wren = UUID.randomUUID();
        UUID steve = UUID.randomUUID();

        // The clock supplier returns the same now that action() stamps into "at", so every
        // action's timestamp matches the handler's clock exactly.
        com.tortavik.bsp_server_utilities.web.WebActions.useForTests(KEY, () -> now, null);
        com.tortavik.bsp_server_utilities.web.WebAgent.useForTests(true, null, null);
        // Everything from here on runs with test hooks installed; the finally block puts back the
        // real bank, economy, WebActions and WebAgent even when a check throws.
        try {
            // without BSP-Core 1.18 the panel says so, plainly
            BspCore.useBankForTests(null);
            WebActions.Answer none = com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("n0-" + m, now, "MODERATOR", "bank_read", ",\"player\":\"" + wren + "\""));
            // With no bank installed, the read has to fail and name the BSP-Core version it needs,
            // rather than showing an empty account.
            helper.m_246336_(!none.ok() && none.message().contains("BSP-Core 1.18.0"),
                    "without BSP-Core 1.18: said plainly (D511): " + none.message());
            BspCore.useBankForTests(bank);

            // Balance 12400 and coin counts 3, 0, 2 are the values the read checks expect back as
            // "pieces" and "coins".
            bank.account = new BspCore.Account(wren, "Wren_88", 12400,
                    List.of(3, 0, 2), true);
            // Row 1234 is a payment to another player of 320 pieces with nothing yet refunded, so
            // it should come back with payment true and 320 pieces left.
            bank.rows.add(new BspCore.Row(1234, now - 60000, "PAID", "Steve_42",
                    "for the diamonds", -320, -1, 0, "frostwarf", 0, 0, 0, 320, 0, true));
            // A 500-character detail is used so the check can show that the panel cuts it to at
            // most 200 characters.
            bank.rows.add(new BspCore.Row(1200, now - 120000, "CONVERT", "",
                    "x".repeat(500), 900, 2, -3, "frostwarf", 100, 1, 0, 800, 2, false));
            // An unknown type value tests that new BSP-Core row types pass through as plain
            // strings instead of being dropped or rejected.
            bank.rows.add(new BspCore.Row(1199, now - 130000, "SOMETHING_NEW", "", "",
                    5, -1, 0, "moongrove", 0, 0, 0, 5, 0, false));
            // lot-7 holds the big book, the filled shulker box and an empty stack; only the first
            // two should appear, as stripped display copies.
            bank.lots.add(new BspCore.Lot("lot-7", wren, "Wren_88", 4800,
                    now - 7200000, now + 600000000, "frostwarf",
                    List.of(book(), shulker(), ItemStack.f_41583_)));
            bank.lots.add(new BspCore.Lot("lot-8", steve, "Steve_42", 1,
                    now, now + 1000, "frostwarf", List.of(new ItemStack(Items.f_42329_))));
            // Wanted 4, filled 1, 2400 each: the order check reads these back, and later the
            // cancel refunds 3 × 2400 = 7200.
            bank.orders.add(new BspCore.Order("ord-3", wren, "Wren_88",
                    new ItemStack(Items.f_42418_), 4, 1, 2400, now - 1000, now + 400000000, "moongrove"));

            // signed: read, newest row first, and only their own
            WebActions.Answer read = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("r1-" + m, now, "MODERATOR", "bank_read", ",\"player\":\"" + wren + "\"")));
            helper.m_246336_(read.ok(), "a Moderator reads a player's bank: " + read.message());
            JsonObject d = read.data().getAsJsonObject();
            helper.m_246336_(d.getAsJsonObject("player").get("name").getAsString().equals("Wren_88")
                            && d.getAsJsonObject("player").get("known").getAsBoolean()
                            && d.get("pieces").getAsLong() == 12400
                            && d.getAsJsonArray("coins").toString().equals("[3,0,2]")
                            && d.getAsJsonArray("tiers").toString().equals("[\"Copper\",\"Silver\",\"Gold\"]")
                            && !d.get("logDown").getAsBoolean(),
                    "the account, coins and tiers: " + d);

            JsonArray log = d.getAsJsonArray("log");
            JsonObject r0 = log.get(0).getAsJsonObject(), r1 = log.get(1).getAsJsonObject();
            // Index 0 has to be row 1234 because it was added first and is the newest; the
            // three-row size shows that the unknown type was kept.
            helper.m_246336_(log.size() == 3 && r0.get("id").getAsLong() == 1234
                            && r0.get("pieces").getAsLong() == -320 && r0.get("payment").getAsBoolean()
                            && r0.get("piecesLeft").getAsLong() == 320
                            && r0.get("with").getAsString().equals("Steve_42"),
                    "a payment row, newest first, with what is left: " + r0);
            helper.m_246336_(r1.get("coins").getAsInt() == -3 && r1.get("tier").getAsInt() == 2
                            && r1.get("coinsLeft").getAsInt() == 2
                            && r1.get("refundedPieces").getAsLong() == 100
                            && r1.get("detail").getAsString().length() <= 200,
                    "a conversion's coins and pieces apart, a long detail cut: "
                            + r1.get("detail").getAsString().length());
            helper.m_246336_(log.get(2).getAsJsonObject().get("type").getAsString()
                            .equals("SOMETHING_NEW"),
                    "an unknown type passed as it is");

            // the market: their own lots, as display copies
            JsonArray lots = d.getAsJsonArray("lots");
            helper.m_246336_(lots.size() == 1
                            && lots.get(0).getAsJsonObject().get("id").getAsString().equals("lot-7"),
                    "only their own lots: " + lots.size());
            JsonArray items = lots.get(0).getAsJsonObject().getAsJsonArray("items");
            // A length under 600 rules out the roughly 50,000 characters of pages, the missing
            // "in" on the second entry rules out the box contents, and a size of 2 shows the empty
            // stack was dropped.
            helper.m_246336_(items.size() == 2
                            // display copies: no book pages, no box contents
                            && items.toString().length() < 600
                            && !items.toString().contains("page text")
                            && !items.get(1).getAsJsonObject().has("in"),
                    "lots as display copies: no book pages, no box contents, empty stacks left out: " + items);
            JsonObject o = d.getAsJsonArray("orders").get(0).getAsJsonObject();
            helper.m_246336_(o.get("wanted").getAsInt() == 4 && o.get("filled").getAsInt() == 1
                            && o.get("each").getAsLong() == 2400,
                    "their request: " + o);

            // REFRESH has BSP-Core read the market again before this answer is given
            com.tortavik.bsp_server_utilities.gametest.WebMarketGameTests.FakeEconomy eco
                    = new com.tortavik.bsp_server_utilities.gametest.WebMarketGameTests.FakeEconomy();
            // The fake economy gets the server directly; it is installed only for the refresh
            // checks and removed right after them with useRealEconomy.
            eco.server = server;
            BspCore.useEconomyForTests(eco);
            WebActions.Answer fresh = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("r1b-" + m, now, "MODERATOR", "bank_read",
                            ",\"player\":\"" + wren + "\",\"refresh\":true")));
            // The counter reaching 1 by the time the answer is read shows that the refresh ran
            // before the read completed.
            helper.m_246336_(fresh.ok() && eco.refreshes == 1,
                    "REFRESH has BSP-Core read the market again first: " + eco.refreshes);
            // and the answer waits for it
            eco.holdRefresh = true;
            WebActions.Answer waits = com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("r1c-" + m, now, "MODERATOR", "bank_read",
                            ",\"player\":\"" + wren + "\",\"refresh\":true"));
            // While the fake holds the refresh, the answer has to carry an unfinished future
            // instead of answering with stale market data.
            helper.m_246336_(waits.later() != null && !waits.later().isDone(),
                    "and the answer waits for it");
            // Running the held callback releases the refresh; the future must then be complete and
            // ok.
            eco.held.run();
            helper.m_246336_(waits.later().isDone() && waits.later().getNow(null).ok(),
                    "then comes");
            WebActions.Answer plain = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("r1d-" + m, now, "MODERATOR", "bank_read", ",\"player\":\"" + wren + "\"")));
            // The counter stays at 2 from the two refresh reads, so a read without "refresh" did
            // not ask the economy again.
            helper.m_246336_(plain.ok() && eco.refreshes == 2,
                    "a plain read does not read the market again");
            BspCore.useRealEconomy();

            // the player is found by name, in any case
            WebActions.Answer byName = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("r2-" + m, now, "MODERATOR", "bank_read", ",\"name\":\"wren_88\"")));
            helper.m_246336_(byName.ok() && byName.data().getAsJsonObject()
                            .getAsJsonObject("player").get("id").getAsString().equals(wren.toString()),
                    "found by name: " + byName.message());
            WebActions.Answer nobody = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("r3-" + m, now, "MODERATOR", "bank_read", ",\"name\":\"Nobody_Here\"")));
            helper.m_246336_(!nobody.ok() && nobody.message().contains("Nobody called Nobody_Here"),
                    "nobody by that name: " + nobody.message());
            // a name that cannot be one is refused without asking BSP-Core
            WebActions.Answer badName = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("r3b-" + m, now, "MODERATOR", "bank_read", ",\"name\":\"no spaces!\"")));
            // The exact message is required, so an invalid name gets the same wording as an
            // unknown player.
            helper.m_246336_(!badName.ok() && badName.message().equals("No such player."),
                    "a name that cannot be one is refused before BSP-Core");

            // an unreadable log is not an empty log
            bank.logDown = true;
            WebActions.Answer noLog = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("r4-" + m, now, "MODERATOR", "bank_read", ",\"player\":\"" + wren + "\"")));
            // ok stays true, because the balance was read; the flag and the message tell the panel
            // that the empty log array means unknown, not no history.
            helper.m_246336_(noLog.ok() && noLog.data().getAsJsonObject().get("logDown").getAsBoolean()
                            && noLog.data().getAsJsonObject().getAsJsonArray("log").isEmpty()
                            && noLog.message().contains("log cannot be read"),
                    "an unreadable log said so, never an empty log: " + noLog.message());
            // Each failure flag is cleared right after its check so the following scenarios see a
            // healthy bank.
            bank.logDown = false;

            // the database is down: a read that could not happen says so, and is
            // never an empty balance
            bank.down = true;
            WebActions.Answer down = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("r5-" + m, now, "MODERATOR", "bank_read", ",\"player\":\"" + wren + "\"")));
            // Here ok is false and data still carries down=true, so the panel can tell "not
            // connected" apart from a zero balance.
            helper.m_246336_(!down.ok() && down.data().getAsJsonObject().get("down").getAsBoolean()
                            && down.message().contains("not connected"),
                    "the database down: said so, never an empty bank: " + down.message());
            bank.down = false;

            // an error is said as an error, not as a database being down
            bank.broken = true;
            WebActions.Answer broken = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("r6-" + m, now, "MODERATOR", "bank_read", ",\"player\":\"" + wren + "\"")));
            // The broken path runs the failure callback, which has to produce "could not be read"
            // and must not claim the database is disconnected.
            helper.m_246336_(!broken.ok() && broken.message().contains("could not be read")
                            && !broken.message().contains("not connected"),
                    "an error is said as an error: " + broken.message());
            bank.broken = false;

            // ---------- refunding ----------
            String pay = ",\"player\":\"" + wren + "\",\"name\":\"Wren_88\",\"row\":1234"
                    + ",\"type\":\"PAID\",\"with\":\"Steve_42\",\"pieces\":320,\"coins\":0"
                    + ",\"other\":true,\"reason\":\"Paid by mistake\"";
            // Baseline log size; each audit check below measures growth from here.
            int logged = bankLog(server).size();

            // a Moderator without the BANK power is refused, and told why
            WebActions.Answer mod = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("f1-" + m, now, "MODERATOR", "bank_refund", pay)));
            // Signed and from a Moderator, but without "bank":true; the bank must see no call at
            // all.
            helper.m_246336_(!mod.ok() && bank.calls.isEmpty() && mod.message().contains("bank power"),
                    "a Moderator cannot refund, even with a signed action: " + mod.message());
            // no reason, no refund
            WebActions.Answer noWhy = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("f2-" + m, now, "ADMIN", "bank_refund",
                            pay.replace("Paid by mistake", "  "))));
            helper.m_246336_(!noWhy.ok() && bank.calls.isEmpty() && noWhy.message().contains("Say why"),
                    "no reason, no refund (D510)");

            // a Moderator with the BANK power: BSP-Core gets exactly the row, the
            // amounts, the flag and who, and the answer says what went out
            WebActions.Answer powered = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("f3-" + m, now, "MODERATOR", "bank_refund", pay + ",\"bank\":true")));
            // Adding "bank":true to the same Moderator request is what lets it through; the
            // recorded call proves the exact row, 320 pieces, 0 coins, true and the " (panel)"
            // suffix.
            helper.m_246336_(powered.ok()
                            && bank.calls.equals(List.of("refund " + wren + " 1234 320 0 true Ana_Admin (panel)")),
                    "a Moderator with the BANK power refunds; BSP-Core gets exactly the row, amounts, other and who: "
                            + bank.calls);
            helper.m_246336_(powered.message().equals("Refunded 320 pieces of Wren_88's row 1234,"
                            + " also on Steve_42. They are told in game."),
                    "the answer says what went out: " + powered.message());
            List<LogEntry> after = bankLog(server);
            // A successful refund adds exactly one entry, with the signer as actor and the row's
            // type, other player, amount and reason in the text.
            helper.m_246336_(after.size() == logged + 1
                            && after.get(0).actor().equals("Ana_Admin (panel)")
                            && after.get(0).text().equals("refund Wren_88 row 1234 (PAID Steve_42): 320 pieces,"
                                    + " also on Steve_42: Paid by mistake"),
                    "the refund is in the Action Log with the staff member and the reason: "
                            + after.get(0).text());

            // a conversion's coins: by tier name, pieces zero
            bank.calls.clear();
            // Pieces 0 with coins 2 is allowed because the coins amount is not zero; "other" is
            // absent, so the recorded flag is false.
            String conv = ",\"player\":\"" + wren + "\",\"name\":\"Wren_88\",\"row\":1200"
                    + ",\"type\":\"CONVERT\",\"tier\":2,\"pieces\":0,\"coins\":2"
                    + ",\"reason\":\"Wrong button\"";
            WebActions.Answer coins = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("f4-" + m, now, "OWNER", "bank_refund", conv)));
            // The message turns tier index 2 into "Gold" through the fake's tiers list Copper,
            // Silver, Gold.
            helper.m_246336_(coins.ok()
                            && bank.calls.equals(List.of("refund " + wren + " 1200 0 2 false Ana_Admin (panel)"))
                            && coins.message().startsWith("Refunded 2 Gold coins of"),
                    "a conversion's coins alone, by tier name: " + coins.message());

            // bad amounts, rows and players are refused before BSP-Core
            bank.calls.clear();
            // Negative, fractional and zero pieces (with zero coins too), row 0 and a non-UUID
            // player are each refused by the handler; the final check on calls shows none of them
            // reached the bank.
            for (String bad : List.of(
                    pay.replace("\"pieces\":320", "\"pieces\":-5"),
                    pay.replace("\"pieces\":320", "\"pieces\":1.5"),
                    pay.replace("\"pieces\":320", "\"pieces\":0"),
                    pay.replace("\"row\":1234", "\"row\":0"),
                    pay.replace(wren.toString(), "not-a-uuid"))) {
                WebActions.Answer no = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                        action("f5" + bad.hashCode() + "-" + m, now, "ADMIN", "bank_refund", bad)));
                helper.m_246336_(!no.ok(), "refused before BSP-Core: " + bad);
            }
            helper.m_246336_(bank.calls.isEmpty(), "nothing bad reached BSP-Core: " + bank.calls);

            // each refusal is worded and changed nothing; the refund without the
            // other player is offered only on other_short and other_row
            logged = bankLog(server).size();
            // Each result key is fed back as the bank's answer. The answer must carry the key in
            // data.result, must not show it raw as "(key)", and must contain "othing", which
            // matches both "Nothing" and "nothing".
            for (String key : new String[]{"unreachable", "no_row", "amount", "nothing",
                    "too_much", "no_coins", "not_payment", "other_unknown", "other_row",
                    "own_coins", "already", "short", "other_short"}) {
                bank.refundAnswer = key;
                WebActions.Answer no = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                        action("f6" + key + "-" + m, now, "ADMIN", "bank_refund", pay)));
                helper.m_246336_(!no.ok() && no.data().getAsJsonObject().get("result").getAsString().equals(key)
                                && !no.message().contains("(" + key + ")")
                                && no.message().contains("othing"),
                        "a refused refund (" + key + ") worded, nothing changed said: " + no.message());
                // withoutOther is the flag that offers the refund without the other player; only
                // the two other-player result keys may set it.
                boolean offer = no.data().getAsJsonObject().get("withoutOther").getAsBoolean();
                helper.m_246336_(offer == (key.equals("other_short") || key.equals("other_row")),
                        "the refund without the other player offered only when they are the trouble (D508): " + key);
            }
            // Thirteen refusals and the log size is unchanged: refused refunds leave no audit
            // entry.
            helper.m_246336_(bankLog(server).size() == logged, "a refused refund is not in the Action Log");

            // a BSP-Core that threw may still have moved the money: said and logged
            // as unsure
            bank.refundAnswer = "failed";
            // "failed" is handled apart from the refusals because the money may already have
            // moved; it is logged, so the log size is logged + 1 after the thirteen unlogged
            // refusals.
            WebActions.Answer threw = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("f7-" + m, now, "ADMIN", "bank_refund", pay)));
            helper.m_246336_(!threw.ok() && threw.message().contains("may still have happened")
                            && !threw.message().contains("Nothing changed")
                            && bankLog(server).size() == logged + 1
                            && bankLog(server).get(0).text()
                            .contains("BSP-Core error, it may have happened"),
                    "BSP-Core throwing is never called \"nothing changed\" (it may have thrown after "
                            + "the money moved), and is logged as unsure (audit): " + threw.message());
            // Floodgate's dot is a name worth keeping in the log, and a name the log
            // cannot show is the UUID
            String floodgate = pay.replace("\"name\":\"Wren_88\"", "\"name\":\".Wren_88\"");
            // Reset to "ok" so the next two refunds succeed and write log entries whose names can
            // be checked.
            bank.refundAnswer = "ok";
            // Only the log text matters here, so the answer is discarded.
            done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("f8-" + m, now, "ADMIN", "bank_refund", floodgate)));
            // A name with a leading dot is kept as it was sent in the log text.
            helper.m_246336_(bankLog(server).get(0).text().startsWith("refund .Wren_88 row 1234"),
                    "a Bedrock name behind Floodgate's dot is kept in the log (audit)");
            done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("f9-" + m, now, "ADMIN", "bank_refund",
                            pay.replace("\"name\":\"Wren_88\"", "\"name\":\"no spaces!\""))));
            // When the sent name is not a valid player name, the log falls back to the player's
            // UUID.
            helper.m_246336_(bankLog(server).get(0).text().startsWith("refund " + wren + " row 1234"),
                    "a name the log cannot show: the UUID (audit)");

            // ---------- cancelling lots and orders ----------
            bank.calls.clear();
            // The lot request carries the lot id, the owner's name, a description and a reason;
            // the description and reason appear word for word in the log entry.
            String lot = ",\"lot\":\"lot-7\",\"name\":\"Wren_88\""
                    + ",\"what\":\"Written Book, Purple Shulker Box for 4800\""
                    + ",\"reason\":\"Scam listing\"";
            WebActions.Answer modLot = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("c1-" + m, now, "MODERATOR", "market_cancel_lot", lot)));
            // The same power rule as refunds: a Moderator without "bank":true is refused before
            // the bank.
            helper.m_246336_(!modLot.ok() && bank.calls.isEmpty() && modLot.message().contains("bank power"),
                    "a Moderator cannot cancel, and is told why: " + modLot.message());

            // an Admin may cancel a lot
            WebActions.Answer cl = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("c2-" + m, now, "ADMIN", "market_cancel_lot", lot)));
            helper.m_246336_(cl.ok() && bank.calls.equals(List.of("lot lot-7 Ana_Admin (panel)"))
                            && cl.message().contains("Wren_88's Collect box"),
                    "an Admin cancels a lot: " + cl.message());
            // The log text combines the lot id, the owner's name, the description in parentheses
            // and the reason.
            helper.m_246336_(bankLog(server).get(0).text().equals("cancel lot lot-7 of Wren_88"
                            + " (Written Book, Purple Shulker Box for 4800): Scam listing"),
                    "in the Action Log");

            // a request gives the escrow back
            bank.cancelAnswer = new BspCore.Cancelled("ok", 7200);
            WebActions.Answer co = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("c3-" + m, now, "MODERATOR", "market_cancel_order",
                            ",\"order\":\"ord-3\",\"name\":\"Wren_88\""
                                    + ",\"what\":\"4 Netherite Ingot at 2400\",\"reason\":\"Asked to\""
                                    + ",\"bank\":true")));
            // The pieces returned appear in the message, in data.piecesBack and at the end of the
            // log text.
            helper.m_246336_(co.ok() && co.message()
                            .contains("7200 pieces went back to Wren_88's bank")
                            && co.data().getAsJsonObject().get("piecesBack").getAsLong() == 7200
                            && bankLog(server).get(0).text().endsWith("Asked to (7200 pieces back)"),
                    "a request cancelled, the pieces back said and logged: " + co.message());

            // already gone, the economy unreachable, and an error are each worded
            logged = bankLog(server).size();
            // Both cancel refusals have to say "Nothing changed" without the raw key, and neither
            // writes a log entry.
            for (String key : new String[]{"gone", "unreachable"}) {
                bank.cancelAnswer = new BspCore.Cancelled(key, 0);
                WebActions.Answer no = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                        action("c4" + key + "-" + m, now, "OWNER", "market_cancel_lot", lot)));
                helper.m_246336_(!no.ok() && !no.message().contains("(" + key + ")")
                                && no.message().contains("Nothing changed"),
                        "a refused cancel worded (" + key + "): " + no.message());
            }
            helper.m_246336_(bankLog(server).size() == logged, "a refused cancel is not in the Action Log");
            // Like a failed refund, a failed cancel is worded as possibly done and logged with the
            // unsure suffix.
            bank.cancelAnswer = new BspCore.Cancelled("failed", 0);
            WebActions.Answer threwC = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("c4f-" + m, now, "OWNER", "market_cancel_lot", lot)));
            helper.m_246336_(!threwC.ok() && threwC.message().contains("may still have happened")
                            && bankLog(server).get(0).text()
                            .endsWith("(BSP-Core error, it may have happened)"),
                    "a cancel BSP-Core threw on: unsure, and logged so (audit): " + threwC.message());

            // a lot id that cannot be one is refused plainly and not logged
            logged = bankLog(server).size();
            WebActions.Answer badId = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                    action("c5-" + m, now, "OWNER", "market_cancel_lot",
                            lot.replace("lot-7", "lot 7; drop"))));
            helper.m_246336_(!badId.ok() && badId.message().equals("No such lot."),
                    "a lot id that cannot be one is refused");
            helper.m_246336_(bankLog(server).size() == logged, "a refused cancel is not in the Action Log");
        } finally {
            BspCore.useRealBank();
            BspCore.useRealEconomy();
            com.tortavik.bsp_server_utilities.web.WebActions.useReal();
            com.tortavik.bsp_server_utilities.web.WebAgent.useReal();
        }
        // Reached only when no check above threw.
        helper.m_177412_();
    }

    /**
     * The real BSP-Core bank: 500 pieces are credited through BSP-Core, the panel
     * reads them, 200 are refunded, and refusals come back with BSP-Core's result.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void the_real_bsp_core_bank_refunds_through_the_adapter(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        // Taken from BspCore with no test hook installed, so this is the real bank; the null check
        // stops the test early if BSP-Core is missing.
        BspCore.Bank bank = BspCore.bank();
        helper.m_246336_(bank != null, "BSP-Core 1.18.0+ is loaded in the test server, so the bank calls are there");
        long now = System.currentTimeMillis();
        // The "q" prefix and random suffix keep these action ids and the credit note apart from
        // the other test's ids.
        String m = "q" + Integer.toHexString(new Random().nextInt());
        UUID who = UUID.randomUUID();
        List<Object> got = new ArrayList<>();
        // The callback appends its result to got; the delayed block below expects exactly one
        // true.
        BspBank.credit(server, who, 500, "Test_Buyer", "test sale " + m, got::add);
        // The checks run in the delayed callback so the credit has time to complete first; the
        // hooks are installed inside it and restored in its own finally block.
        helper.m_177306_(10, () -> {
            helper.m_246336_(got.equals(List.of(true)), "500 pieces credited: " + got);
            com.tortavik.bsp_server_utilities.web.WebActions.useForTests(KEY, () -> now, null);
            com.tortavik.bsp_server_utilities.web.WebAgent.useForTests(true, null, null);
            try {
                // read through the real BSP-Core
                WebActions.Answer read = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                        action("q1-" + m, now, "MODERATOR", "bank_read", ",\"player\":\"" + who + "\"")));
                helper.m_246336_(read.ok(), "read through the real BSP-Core: " + read.message());
                JsonObject d = read.data().getAsJsonObject();
                helper.m_246336_(d.get("pieces").getAsLong() == 500 && d.getAsJsonArray("tiers").size() > 0,
                        "500 pieces and the coin tiers: " + d.get("pieces"));
                JsonObject row = d.getAsJsonArray("log").get(0).getAsJsonObject();
                // The newest row is the 500-piece credit with nothing refunded yet, so 500 pieces
                // are left and it is not a payment.
                helper.m_246336_(row.get("pieces").getAsLong() == 500
                                && row.get("piecesLeft").getAsLong() == 500
                                && !row.get("payment").getAsBoolean(),
                        "the sale's row: " + row);

                // a refund taken back, and the balance BSP-Core reports next
                long rowId = row.get("id").getAsLong();
                // The row's own type is sent back, and coins are 0; each request below appends its
                // own pieces amount.
                String base = ",\"player\":\"" + who + "\",\"row\":" + rowId
                        + ",\"type\":\"" + row.get("type").getAsString() + "\",\"coins\":0"
                        + ",\"reason\":\"test\"";
                WebActions.Answer part = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                        action("q2-" + m, now, "ADMIN", "bank_refund", base + ",\"pieces\":200")));
                helper.m_246336_(part.ok() && part.data().getAsJsonObject().get("result")
                                .getAsString().equals("ok"),
                        "200 of it taken back: " + part.message());
                // After 200 of 500 were refunded, 300 are left, so 301 has to come back as
                // too_much.
                WebActions.Answer much = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                        action("q3-" + m, now, "ADMIN", "bank_refund", base + ",\"pieces\":301")));
                helper.m_246336_(!much.ok() && much.data().getAsJsonObject().get("result")
                                .getAsString().equals("too_much"),
                        "past what is left: " + much.message());
                // a sale has no other player
                WebActions.Answer notPay = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                        action("q4-" + m, now, "ADMIN", "bank_refund",
                                base + ",\"pieces\":10,\"other\":true")));
                helper.m_246336_(!notPay.ok() && notPay.data().getAsJsonObject().get("result")
                                .getAsString().equals("not_payment"),
                        "a sale has no other player: " + notPay.message());

                WebActions.Answer again = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                        action("q5-" + m, now, "MODERATOR", "bank_read", ",\"player\":\"" + who + "\"")));
                JsonObject d2 = again.data().getAsJsonObject();
                JsonObject refund = d2.getAsJsonArray("log").get(0).getAsJsonObject();
                // The balance drops from 500 to 300, and the newest row is a REFUND that points at
                // the credit's row id and names the signer.
                helper.m_246336_(d2.get("pieces").getAsLong() == 300
                                && refund.get("type").getAsString().equals("REFUND")
                                && refund.get("refundOf").getAsLong() == rowId
                                // the REFUND row names the staff member
                                && refund.get("with").getAsString().contains("Ana_Admin"),
                        "300 left, and a REFUND row naming the staff member: " + refund);

                // a lot that is not there is refused as gone
                WebActions.Answer gone = done(com.tortavik.bsp_server_utilities.web.WebActions.handle(server,
                        action("q6-" + m, now, "ADMIN", "market_cancel_lot",
                                ",\"lot\":\"no-such-lot-" + m + "\",\"reason\":\"test\"")));
                helper.m_246336_(!gone.ok() && gone.data().getAsJsonObject().get("result")
                                .getAsString().equals("gone"),
                        "a lot that is not there: gone: " + gone.message());
            } finally {
                com.tortavik.bsp_server_utilities.web.WebActions.useReal();
                com.tortavik.bsp_server_utilities.web.WebAgent.useReal();
            }
            // Marks the test passed only after the delayed checks ran and the hooks were restored.
            helper.m_177412_();
        });
    }
}
