/*
 * Two game tests drive bounty actions through WebActions.handle. Each action is a JSON object that
 * action() builds and signs with the fixed KEY, which WebActions.useForTests also installs along
 * with a clock frozen at the test's start, and done() turns each reply into a finished Answer. The
 * first test installs FakeBounties through BspCore.useBountiesForTests, and its calls list and its
 * answer, refusal and broken fields let each step see exactly what reached the board. The second
 * test leaves the real board in place. Both tests restore WebActions, WebAgent and, in the first
 * test, BspCore in a finally block, so a failing check does not leave the test hooks installed.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;
import com.tortavik.bsp_server_utilities.web.WebSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * <b>The bounty board through a real signed action</b>: the web panel reads
 * the board and changes it, checking the bounty power itself; staff targets
 * are refused, a reason is required, every change is recorded in the Action
 * Log with who did it, and an error is answered as an error and never as an
 * empty board. The second test runs the same actions against the real,
 * loaded BSP-Core.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class WebBountyGameTests {

    private static final String EMPTY = "empty";
    /**
     * Signing key shared by action() and WebActions.useForTests, so each action signed here is
     * checked against the same bytes; the static block fills every byte from its index before any
     * test runs.
     */
    private static final byte[] KEY = new byte[32];

    static {
        for (int i = 0; i < KEY.length; i++) {
            KEY[i] = (byte)(i * 3 + 17);
        }
    }

    /**
     * H is one hour in milliseconds: 60 × 60,000 = 3,600,000; D is 24 × H = 86,400,000.
     */
    private static final long H = 60 * 60_000L;
    private static final long D = 24 * H;

    /**
     * Builds the action JSON by plain concatenation, with no escaping, so id, rank, name and extra
     * must not contain quotes. The server field is Storage.currentServerId() and the signer is
     * always Ana_Admin. Rank decides what the handler allows. extra must start with a comma: for
     * example, ",\"search\":\"wr\"" ends the object with
     * ...\"action\":\"bounty_players\",\"search\":\"wr\"}.
     */
    private static String action(String id, long at, String rank, String name, String extra) {
        return WebActions.sign(
                KEY,
                "{\"v\":1,\"id\":\"" + id + "\",\"at\":" + at + ",\"by\":\"Ana_Admin\""
                        + ",\"rank\":\"" + rank + "\",\"server\":\"" + Storage.currentServerId() + "\""
                        + ",\"action\":\"" + name + "\"" + extra + "}");
    }

    /**
     * Returns an immediate answer as it is. For a deferred answer it reads later() with getNow,
     * whose fallback is a failed Answer with the same id and the message "not yet answered", so an
     * unfinished action shows up as a failure instead of blocking the test.
     */
    private static WebActions.Answer done(WebActions.Answer answer) {
        return answer.later() == null
                ? answer
                : answer.later().getNow(new WebActions.Answer(answer.id(), false, "not yet answered"));
    }

    /**
     * A board that answers and records every call into {@link #calls}, so
     * the test reads exactly what was sent to BSP-Core and in what order.
     */
    static final class FakeBounties implements BspCore.Bounties {
        /**
         * Bounties returned, as a copy, by open(); remove() looks up its result here by id, and
         * extend() always answers with the first entry, or with null when the list is empty.
         */
        final List<BspCore.Bounty> open = new ArrayList<>();
        /**
         * Ended bounties returned, as a copy, by history().
         */
        final List<BspCore.BountyClosed> closed = new ArrayList<>();
        /**
         * One string per change, in call order, made of the verb, the arguments and the by name;
         * the tests compare whole strings, so any change to these formats must be matched in the
         * expected values.
         */
        final List<String> calls = new ArrayList<>();
        /** The result key every change answers with. */
        String answer = "ok";
        /** What targetRefusal answers for any target but "Glimmer": null for none. */
        String refusal = null;
        /**
         * Only open() honours this flag; history, players and the changes ignore it.
         */
        boolean broken;

        /**
         * Checks the server and its thread before the broken flag, so a broken board still rejects
         * a null server or a call made off the server thread.
         */
        @Override
        public List<BspCore.Bounty> open(MinecraftServer server) {
            check(server, "");
            if (broken) {
                throw new IllegalStateException("broken (test)");
            }
            return List.copyOf(open);
        }

        /**
         * Same checks as open(), and never fails on the broken flag.
         */
        @Override
        public List<BspCore.BountyClosed> history(MinecraftServer server) {
            check(server, "");
            return List.copyOf(closed);
        }

        /**
         * The null check on search means the handler must pass a search string, even an empty one.
         * The fake ignores its content and answers through the callback at once, with fresh random
         * UUIDs on every call; failed is never run.
         */
        @Override
        public void players(
                MinecraftServer server, String search, Consumer<List<BspCore.BountyPlayer>> then,
                Runnable failed) {
            check(server, search);
            // Any search offers the same two players.
            then.accept(List.of(
                    new BspCore.BountyPlayer(UUID.randomUUID(), "Wren_88", true),
                    new BspCore.BountyPlayer(UUID.randomUUID(), "Glimmer", false)));
        }

        /**
         * Both the UUID and the stored name must be non-null. The name alone decides: "Glimmer"
         * gets "staff", and every other name gets the refusal field, whose default of null the
         * listing shows as an empty string.
         */
        @Override
        public String targetRefusal(MinecraftServer server, UUID uuid, String storedName) {
            check(server, uuid);
            check(server, storedName);
            // "Glimmer" stands for a staff member, who may not hold a bounty.
            return storedName.equals("Glimmer") ? "staff" : refusal;
        }

        /**
         * Five tier names, the count the listing test expects; unlike the other methods, this one
         * takes no server and checks nothing.
         */
        @Override
        public List<String> tiers() {
            return List.of("copper", "gold", "diamond", "netherite", "illyrium");
        }

        /**
         * Notes are checked for null, so an empty notes string passes but a missing one throws.
         * The by name is validated before anything is recorded, so a rejected by name leaves calls
         * untouched. Every add answers with the answer key and no bounty.
         */
        @Override
        public void add(
                MinecraftServer server, String by, UUID target, String targetName, int coinTier,
                long amount, long bonus, long bonusWithinMs, long durationMs, String notes,
                Consumer<BspCore.BountyResult> then) {
            check(server, target);
            check(server, notes);
            by(by);
            calls.add("add " + targetName + " " + coinTier + " " + amount + " " + bonus
                    + " " + bonusWithinMs + " " + durationMs + " [" + notes + "] " + by);
            then.accept(new BspCore.BountyResult(answer, null));
        }

        /**
         * The reply carries the open bounty whose id matches, or null; the removal tests rely on
         * that bounty's placer and on its flag for being placed by the server to word their
         * messages.
         */
        @Override
        public void remove(
                MinecraftServer server, String bountyId, boolean refund, String by,
                Consumer<BspCore.BountyResult> then) {
            check(server, bountyId);
            by(by);
            calls.add("remove " + bountyId + " " + refund + " " + by);
            then.accept(new BspCore.BountyResult(answer, open.stream()
                    .filter(b -> b.id().equals(bountyId)).findFirst().orElse(null)));
        }

        /**
         * The returned bounty is always the first open one, whatever bountyId says, so the extend
         * test only checks that a bounty is present in the answer.
         */
        @Override
        public void extend(
                MinecraftServer server, String bountyId, long addMs, String by,
                Consumer<BspCore.BountyResult> then) {
            check(server, bountyId);
            by(by);
            calls.add("extend " + bountyId + " " + addMs + " " + by);
            then.accept(new BspCore.BountyResult(answer, open.isEmpty() ? null : open.get(0)));
        }

        /**
         * Records the blanking and answers with no bounty.
         */
        @Override
        public void blankNotes(
                MinecraftServer server, String bountyId, String by,
                Consumer<BspCore.BountyResult> then) {
            check(server, bountyId);
            by(by);
            calls.add("blank " + bountyId + " " + by);
            then.accept(new BspCore.BountyResult(answer, null));
        }

        /**
         * Rejects null, anything over 64 characters, and any line break. The panel's actor,
         * "Ana_Admin (panel)", is 17 characters on one line, so it passes.
         */
        private static void by(String by) {
            if (by == null || by.length() > 64 || by.contains("\n")) {
                throw new IllegalArgumentException("by: one line, at most 64 characters");
            }
        }

        /**
         * A null server or argument throws NullPointerException; when server.m_18695_() is false,
         * it throws IllegalStateException instead. A handler that calls the board in either way
         * therefore fails the action.
         */
        private static void check(MinecraftServer server, Object argument) {
            if (server == null || argument == null) {
                throw new NullPointerException("no argument may be null");
            }
            if (!server.m_18695_()) {
                throw new IllegalStateException("BSP-Core's bounties are server thread only");
            }
        }
    }

    /**
     * The tests read index 0 as the most recent change: after the refunded removal and then the
     * forfeited one, get(0) is expected to be the "no refund" entry.
     */
    private static List<LogEntry> bountyLog(MinecraftServer server) {
        return ActionLog.recent(server, 5_000, false, List.of("bounty"));
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_board_is_read_by_everyone_and_changed_by_those_who_may(
            GameTestHelper helper) {
        var server = helper.m_177100_().m_7654_();
        long now = System.currentTimeMillis();
        // Random suffix that keeps this run's action ids distinct from those of earlier runs on
        // the same server.
        String m = "y" + Integer.toHexString(new Random().nextInt());
        FakeBounties board = new FakeBounties();
        UUID target = UUID.randomUUID();
        UUID hunter = UUID.randomUUID();
        // The clock is fixed at now, so every action's "at" field equals the handler's current
        // time.
        WebActions.useForTests(KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        // The finally block restores every replaced collaborator, even when a check or a handler
        // throws midway.
        try {
            // A server without BSP-Core 1.19: every bounty action says so
            // plainly, and nothing reads an absent board as an empty one.
            BspCore.useBountiesForTests(null);
            // This reply is not passed through done(): with no board installed, the refusal is
            // expected to come back at once.
            var without = WebActions.handle(server, action("n-" + m, now, "MODERATOR", "bounty_list", ""));
            helper.m_246336_(!without.ok() && without.message().contains("BSP-Core 1.19.0"),
                    "without BSP-Core 1.19: said plainly: " + without.message());
            // The snapshot's "bounties" flag follows whether a board is installed: false here, and
            // true once the fake is set on the next lines.
            helper.m_246336_(!WebSnapshot.build(server, "alpha", List.of(), now)
                            .get("bounties").getAsBoolean(),
                    "the snapshot: no bounties here");
            BspCore.useBountiesForTests(board);
            helper.m_246336_(WebSnapshot.build(server, "alpha", List.of(), now)
                            .get("bounties").getAsBoolean(),
                    "the snapshot says bounties are here");
            // b-1 is not placed by the server, with tier -1, amount 25,000, bonus 5,000, fee
            // 1,250, and one hunter; these values come back in the listing's JSON as amount, tier,
            // bonus, fee and hunters.
            board.open.add(new BspCore.Bounty("b-1", target, "Wren_88", hunter, "Kestrel_88",
                    false, -1, 25_000L, 5_000L, now + D, 1_250L, now - H, now + 3 * D,
                    "camps the nether hub", "frostwarf",
                    List.of(new BspCore.BountyHunter(UUID.randomUUID(), "Mossy_Fen", now - 60_000L))));
            // b-2 is placed by the server ("byServer" true in the listing), with tier 2, an amount
            // of 3, no bonus and no hunters.
            board.open.add(new BspCore.Bounty("b-2", hunter, "Kestrel_88", UUID.randomUUID(), "Server",
                    true, 2, 3L, 0L, 0L, 0L, now - 2 * H, now + D, "", "moongrove", List.of()));
            // A claimed ending with a hunter and its final flag set, which the history shows as
            // bonusPaid true.
            board.closed.add(new BspCore.BountyClosed(
                    board.open.get(0), "CLAIMED", now - 5_000L, hunter, "Kestrel_88", "", true));
            // An ending name the handler does not know and a null hunter: the history must pass
            // the name on unchanged and show the hunter as an empty string.
            board.closed.add(new BspCore.BountyClosed(
                    board.open.get(1), "SOMETHING_NEW", now - 9_000L, null, "", "Ana_Admin (panel)", false));

            // Reading: any panel account, no bounty power needed.
            var listed = done(WebActions.handle(server, action("l-" + m, now, "MODERATOR", "bounty_list", "")));
            helper.m_246336_(listed.ok(), "a Moderator reads the board: " + listed.message());
            // The test reads the "open" array from the answer's data object, in board order.
            var open = listed.data().getAsJsonObject().getAsJsonArray("open");
            var first = open.get(0).getAsJsonObject();
            helper.m_246336_(open.size() == 2
                            && first.get("notes").getAsString().equals("camps the nether hub")
                            && first.get("amount").getAsLong() == 25_000L
                            && first.get("tier").getAsInt() == -1
                            && first.get("bonus").getAsLong() == 5_000L
                            && first.get("fee").getAsLong() == 1_250L
                            && first.getAsJsonArray("hunters").get(0).getAsJsonObject()
                            .get("name").getAsString().equals("Mossy_Fen")
                            && first.get("placerName").getAsString().equals("Kestrel_88")
                            && !first.get("byServer").getAsBoolean(),
                    "a bounty with its notes, hunters, fee and bonus: " + first);
            // The tiers array has 5 entries, matching the fake's tiers().
            helper.m_246336_(open.get(1).getAsJsonObject().get("byServer").getAsBoolean()
                            && listed.data().getAsJsonObject().getAsJsonArray("tiers").size() == 5,
                    "a staff bounty, and the tiers");
            var history = done(WebActions.handle(server, action("h-" + m, now, "MODERATOR", "bounty_history", "")));
            var couples = history.data().getAsJsonObject().getAsJsonArray("history");
            // The history keeps the closed list's order, so index 0 is the claimed bounty.
            helper.m_246336_(history.ok() && couples.size() == 2
                            && couples.get(0).getAsJsonObject().get("ending").getAsString().equals("CLAIMED")
                            && couples.get(0).getAsJsonObject().get("bonusPaid").getAsBoolean()
                            && couples.get(1).getAsJsonObject().get("ending").getAsString().equals("SOMETHING_NEW")
                            && couples.get(1).getAsJsonObject().get("hunter").getAsString().isEmpty(),
                    "the history, an unknown ending passed on as it is, no hunter as empty: " + couples);
            // The fake ignores the search value, so both players come back; refusal is "" for
            // Wren_88 and "staff" for Glimmer.
            var players = done(WebActions.handle(server, action(
                    "p-" + m, now, "MODERATOR", "bounty_players", ",\"search\":\"wr\"")));
            var names = players.data().getAsJsonObject().getAsJsonArray("players");
            helper.m_246336_(players.ok() && names.size() == 2
                            && names.get(0).getAsJsonObject().get("refusal").getAsString().isEmpty()
                            && names.get(1).getAsJsonObject().get("refusal").getAsString().equals("staff"),
                    "the add form's search, with who may not be a target: " + names);
            // "no spaces!" holds a space and a punctuation mark, and the handler refuses it before
            // it reaches the board.
            helper.m_246336_(!done(WebActions.handle(server, action(
                            "p2-" + m, now, "MODERATOR", "bounty_players", ",\"search\":\"no spaces!\""))).ok(),
                    "a search that cannot be a name is refused");
            // An error is answered as one, and never as an empty board.
            board.broken = true;
            // With broken set, open() throws, and the answer must fail with "could not be read"
            // rather than return an empty open list.
            var failed = done(WebActions.handle(server, action("l2-" + m, now, "MODERATOR", "bounty_list", "")));
            helper.m_246336_(!failed.ok() && failed.message().contains("could not be read"),
                    "an error is said as one, never an empty board: " + failed.message());
            // Cleared again so that later listings and changes reach the board normally.
            board.broken = false;

            // Adding: bounty power, a reason, and staff targets refused
            // here, before BSP-Core is asked.
            String add = ",\"target\":\"" + target + "\",\"name\":\"Wren_88\",\"tier\":-1,"
                    + "\"amount\":25000,\"bonus\":5000,\"bonusWithinMs\":" + D
                    + ",\"durationMs\":" + (3 * D) + ",\"notes\":\"Seen near spawn\",\"reason\":\"Event bounty\"";
            // Log size before the add checks, so only the one successful add changes the count.
            int actions = bountyLog(server).size();

            // A MODERATOR rank without a bountyPower flag is refused, and the empty calls list
            // shows that add was never reached.
            var withoutPower = done(WebActions.handle(server, action("a1-" + m, now, "MODERATOR", "bounty_add", add)));
            helper.m_246336_(!withoutPower.ok() && board.calls.isEmpty()
                            && withoutPower.message().contains("bounty power"),
                    "a Moderator cannot add, even with a signed action: " + withoutPower.message());
            // The reason is replaced with a single space, so a blank reason counts as none.
            var noReason = done(WebActions.handle(server,
                    action("a2-" + m, now, "ADMIN", "bounty_add", add.replace("Event bounty", " "))));
            helper.m_246336_(!noReason.ok() && board.calls.isEmpty() && noReason.message().contains("Say why"),
                    "no reason, no bounty (D531)");
            // The name becomes "Glimmer", whom targetRefusal marks as staff; calls stays empty
            // because the refusal comes before add.
            var staffTarget = done(WebActions.handle(server,
                    action("a3-" + m, now, "ADMIN", "bounty_add", add.replace("Wren_88", "Glimmer"))));
            helper.m_246336_(!staffTarget.ok() && board.calls.isEmpty()
                            && staffTarget.message().contains("Staff cannot"),
                    "a staff target stopped before BSP-Core (D529): " + staffTarget.message());

            // Adding "bountyPower":true lets a MODERATOR add. The expected call carries the raw
            // milliseconds: bonus window D = 86,400,000 and duration 3 × D = 259,200,000, with the
            // by name as "Ana_Admin (panel)".
            var added = done(WebActions.handle(server,
                    action("a4-" + m, now, "MODERATOR", "bounty_add", add + ",\"bountyPower\":true")));
            helper.m_246336_(added.ok() && board.calls.equals(List.of(
                            "add Wren_88 -1 25000 5000 " + D + " " + (3 * D) + " [Seen near spawn] Ana_Admin (panel)")),
                    "a Moderator with the bounty power adds; BSP-Core gets exactly the target, price, "
                            + "bonus, window, time, notes and who: " + board.calls);
            // The answer words the same numbers: 259,200,000 ms becomes "3 days", 86,400,000 ms
            // becomes "1 day", and amounts get thousands separators.
            helper.m_246336_(added.message().startsWith("Placed on Wren_88: 25,000 pieces for 3 days, "
                            + "bonus 5,000 pieces within 1 day"),
                    "the answer says what was placed: " + added.message());
            // Exactly one new log entry, worded like the answer, followed by the reason and with
            // the panel actor.
            helper.m_246336_(bountyLog(server).size() == actions + 1
                            && bountyLog(server).get(0).text().equals("bounty add on Wren_88: 25,000 pieces "
                            + "for 3 days, bonus 5,000 pieces within 1 day: Event bounty")
                            && bountyLog(server).get(0).actor().equals("Ana_Admin (panel)"),
                    "in the Action Log with who and why: " + bountyLog(server).get(0).text());

            // Coins of one tier and no bonus: no bonus means no window.
            board.calls.clear();
            // Tier 2, amount 3 and bonus 0, while the JSON still carries a bonus window of D; the
            // expected call "add Wren_88 2 3 0 0 " shows that the window is sent as 0.
            done(WebActions.handle(server, action("a5-" + m, now, "OWNER", "bounty_add",
                    add.replace("\"tier\":-1", "\"tier\":2").replace("\"amount\":25000", "\"amount\":3")
                            .replace("\"bonus\":5000", "\"bonus\":0"))));
            helper.m_246336_(board.calls.get(0).startsWith("add Wren_88 2 3 0 0 "),
                    "coins of one tier, no bonus means no window: " + board.calls);

            // Nothing bad reaches BSP-Core: a tier the server does not have,
            // a zero or fractional amount, a malformed target, a negative time.
            board.calls.clear();
            // Five inputs, each refused before the board: tier 9, which is outside the five tiers;
            // amount 0; amount 1.5; the target "nope"; and a duration of -1. Each action id
            // includes the input's hashCode, so the ids differ.
            for (String bad : List.of(
                    add.replace("\"tier\":-1", "\"tier\":9"),
                    add.replace("\"amount\":25000", "\"amount\":0"),
                    add.replace("\"amount\":25000", "\"amount\":1.5"),
                    add.replace(target.toString(), "nope"),
                    add.replace("\"durationMs\":" + (3 * D), "\"durationMs\":-1"))) {
                helper.m_246336_(!done(WebActions.handle(server,
                                action("a6" + bad.hashCode() + "-" + m, now, "OWNER", "bounty_add", bad))).ok(),
                        "refused: " + bad);
            }
            helper.m_246336_(board.calls.isEmpty(), "nothing bad reached BSP-Core: " + board.calls);

            // Each refusal from BSP-Core is worded, and a refused add is not
            // in the Action Log.
            actions = bountyLog(server).size();
            // Each result key makes the fake's add answer with that key. The data must carry the
            // key under "result", and the message must not contain the bare key in parentheses.
            for (String answer : List.of("unreachable", "time", "price", "bonus", "bonus_time", "staff", "protected")) {
                board.answer = answer;
                var refused = done(WebActions.handle(server,
                        action("a7" + answer + "-" + m, now, "OWNER", "bounty_add", add)));
                helper.m_246336_(!refused.ok()
                                && refused.data().getAsJsonObject().get("result").getAsString().equals(answer)
                                && !refused.message().contains("(" + answer + ")"),
                        "a refused add worded (" + answer + "): " + refused.message());
            }
            // None of the seven refused adds may add a log entry.
            helper.m_246336_(bountyLog(server).size() == actions, "a refused add is not in the Action Log");
            // Set back to "ok" so that the removal and extend steps that follow succeed.
            board.answer = "ok";

            // Extend, notes, removal: by bounty power, the right id, a
            // written reason, logged.
            board.calls.clear();
            // Shared fields for changes to b-1: the bounty id, the target name for wording, and
            // the reason.
            String by = ",\"bounty\":\"b-1\",\"targetName\":\"Wren_88\",\"reason\":\"Abuse of the board\"";
            // Without bountyPower, a MODERATOR's removal is refused and nothing reaches the board.
            helper.m_246336_(!done(WebActions.handle(server,
                            action("r1-" + m, now, "MODERATOR", "bounty_remove", by + ",\"refund\":true"))).ok()
                    && board.calls.isEmpty(), "a Moderator cannot remove");
            var removed = done(WebActions.handle(server,
                    action("r2-" + m, now, "ADMIN", "bounty_remove", by + ",\"refund\":true")));
            // "refund" is left out, and the call records it as false.
            var forfeited = done(WebActions.handle(server,
                    action("r3-" + m, now, "ADMIN", "bounty_remove", by)));
            // b-1's placer is Kestrel_88, so the refunded removal names them; the forfeited one
            // says that nothing was given back.
            helper.m_246336_(removed.ok() && forfeited.ok()
                            && board.calls.equals(List.of(
                            "remove b-1 true Ana_Admin (panel)", "remove b-1 false Ana_Admin (panel)"))
                            && removed.message().contains("Kestrel_88 has the reward and bonus back")
                            && forfeited.message().contains("nothing was given back"),
                    "with and without a refund, said so: " + removed.message());
            // The newest entry, at index 0, is the forfeited removal, made after the refunded one.
            helper.m_246336_(bountyLog(server).get(0).text().equals(
                            "bounty remove b-1 on Wren_88 (no refund): Abuse of the board")
                            && bountyLog(server).get(1).text().equals(
                            "bounty remove b-1 on Wren_88 (refunded): Abuse of the board"),
                    "both in the Action Log");

            // A bounty placed by the server has no payer, so a removal "with
            // a refund" says, and logs, that nothing went back.
            var onServer = done(WebActions.handle(server, action(
                    "r4-" + m, now, "ADMIN", "bounty_remove",
                    by.replace("b-1", "b-2").replace("Wren_88", "Kestrel_88") + ",\"refund\":true")));
            // The fake returns b-2, which the server placed, so even with refund true the message
            // and the newest log entry say that nothing went back.
            helper.m_246336_(onServer.ok()
                            && onServer.message().contains("placed by the server, so nothing went back")
                            && !onServer.message().contains("has the reward")
                            && bountyLog(server).get(0).text().contains("(placed by the server: nothing to give back)"),
                    "a staff bounty removed \"with a refund\" says nothing went back (audit): "
                            + onServer.message());

            // Notes longer than BSP-Core's own limit reach it whole; BSP-Core
            // cuts them itself.
            String longNotes = "n".repeat(400);
            board.calls.clear();
            // 400 "n" characters must reach the board unchanged inside the brackets of the
            // recorded call.
            done(WebActions.handle(server,
                    action("a8-" + m, now, "OWNER", "bounty_add", add.replace("Seen near spawn", longNotes))));
            helper.m_246336_(board.calls.get(0).contains("[" + longNotes + "]"),
                    "notes over 256 reach BSP-Core whole (it cuts to its own limit; audit)");

            board.calls.clear();
            // addMs is D, or 86,400,000; the fake's reply carries open.get(0), so the data has a
            // "bounty" field.
            var ok = done(WebActions.handle(server,
                    action("e1-" + m, now, "OWNER", "bounty_extend", by + ",\"addMs\":" + D)));
            helper.m_246336_(ok.ok() && board.calls.equals(List.of("extend b-1 " + D + " Ana_Admin (panel)"))
                            && ok.data().getAsJsonObject().has("bounty"),
                    "extended by a day: " + ok.message());
            // An addMs of 0 is refused before the board, so calls still holds only the one extend.
            helper.m_246336_(!done(WebActions.handle(server,
                            action("e2-" + m, now, "OWNER", "bounty_extend", by + ",\"addMs\":0"))).ok()
                            && board.calls.size() == 1,
                    "no time to add: refused here");
            // The bountyPower flag grants permission, while the bounty id still comes from the
            // "bounty" field; this call extends by H, or 3,600,000.
            var power = done(WebActions.handle(server, action("e3-" + m, now, "MODERATOR", "bounty_extend",
                    by + ",\"addMs\":" + H + ",\"bountyPower\":true")));
            helper.m_246336_(power.ok()
                            && board.calls.get(1).equals("extend b-1 " + H + " Ana_Admin (panel)"),
                    "a Moderator with the power extends the bounty by its id (the power is not the id): "
                            + board.calls);
            // Removes the power extend so that calls is back to one entry and the blanking lands
            // at index 1.
            board.calls.remove(1);

            var blanked = done(WebActions.handle(server, action("k1-" + m, now, "OWNER", "bounty_blank_notes", by)));
            helper.m_246336_(blanked.ok()
                            && board.calls.get(1).equals("blank b-1 Ana_Admin (panel)")
                            && bountyLog(server).get(0).text().equals(
                            "bounty notes blanked b-1 on Wren_88: Abuse of the board"),
                    "notes blanked, logged");
            // "b 1; x" has a space and a semicolon, and the handler refuses it as a bounty id.
            helper.m_246336_(!done(WebActions.handle(server, action(
                            "k2-" + m, now, "OWNER", "bounty_blank_notes",
                            by.replace("b-1", "b 1; x")))).ok(),
                    "a bounty id that cannot be one is refused");

            // What BSP-Core says instead of a change, worded per answer,
            // nothing logged.
            actions = bountyLog(server).size();
            // Extends answered "unreachable", "gone" or "max" must fail with a worded message, and
            // none may be logged.
            for (String answer : List.of("unreachable", "gone", "max")) {
                board.answer = answer;
                var refused = done(WebActions.handle(server,
                        action("x" + answer + "-" + m, now, "OWNER", "bounty_extend", by + ",\"addMs\":" + D)));
                helper.m_246336_(!refused.ok() && !refused.message().contains("(" + answer + ")"),
                        "a refused change worded (" + answer + "): " + refused.message());
            }
            helper.m_246336_(bountyLog(server).size() == actions, "a refused change is not logged");
            // The fake does not throw here; it answers the key "failed", and the handler must
            // report an uncertain outcome and log it, unlike the refusals above.
            board.answer = "failed";
            var threw = done(WebActions.handle(server,
                    action("xf-" + m, now, "OWNER", "bounty_remove", by + ",\"refund\":true")));
            helper.m_246336_(!threw.ok() && threw.message().contains("may still have happened")
                            && bountyLog(server).get(0).text().contains("BSP-Core error, it may have happened"),
                    "BSP-Core throwing: unsure, and logged so: " + threw.message());
        } finally {
            // All three are restored on every exit path; the second test never replaces the board,
            // so it restores only the other two.
            BspCore.useRealBounties();
            WebActions.useReal();
            WebAgent.useReal();
        }
        helper.m_177412_();
    }

    /**
     * The adapter against the <b>real</b>, loaded BSP-Core: a staff bounty
     * placed through the adapter comes back on the board with its notes, is
     * extended, has its notes blanked, is removed, and shows up in the
     * history as removed by the staff member.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void the_real_bsp_core_bounties_answer_through_the_adapter(GameTestHelper helper) {
        var server = helper.m_177100_().m_7654_();
        // The condition requires the real board to be present before any action is sent.
        helper.m_246336_(BspCore.bounties() != null, "BSP-Core 1.19.0+ is loaded in the test server");
        long now = System.currentTimeMillis();
        // The suffix is "z" plus up to 8 hex digits, so "Tg" + m is at most 11 characters, and the
        // cut to 16 always keeps it whole.
        String m = "z" + Integer.toHexString(new Random().nextInt());
        String victim = ("Tg" + m).substring(0, Math.min(16, 2 + m.length()));
        UUID target = UUID.randomUUID();
        // No board is replaced here, so actions go to the real BSP-Core.
        WebActions.useForTests(KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        try {
            // tier -1, amount 2000 and no bonus, so no bonusWithinMs is sent; the duration is 2 ×
            // D, or 172,800,000 ms.
            String add = ",\"target\":\"" + target + "\",\"name\":\"" + victim
                    + "\",\"tier\":-1,\"amount\":2000,\"bonus\":0,\"durationMs\":" + (2 * D)
                    + ",\"notes\":\"test notes\",\"reason\":\"test\"";
            var added = done(WebActions.handle(server, action("q1-" + m, now, "ADMIN", "bounty_add", add)));
            // BSP-Core may protect a new name; then the refusal must be
            // worded, and the test ends there.
            String answer = added.data() == null ? "?" : added.data().getAsJsonObject().get("result").getAsString();
            if (answer.equals("protected")) {
                helper.m_246336_(added.message().contains("new-player protection"),
                        "protected, worded: " + added.message());
                helper.m_177412_();
                return;
            }
            // Reached only for an answer other than "protected"; answer is "?" when the reply has
            // no data.
            helper.m_246336_(added.ok(), "a staff bounty placed through the real BSP-Core: "
                    + answer + " " + added.message());

            // It comes back on the board, by the server, with its notes.
            var listed = done(WebActions.handle(server, action("q2-" + m, now, "MODERATOR", "bounty_list", "")));
            // The bounty is found by target UUID; if several entries match, the last one wins.
            JsonObject mine = null;
            for (var e : listed.data().getAsJsonObject().getAsJsonArray("open")) {
                if (e.getAsJsonObject().get("target").getAsString().equals(target.toString())) {
                    mine = e.getAsJsonObject();
                }
            }
            helper.m_246336_(mine != null && mine.get("amount").getAsLong() == 2000L
                            && mine.get("byServer").getAsBoolean()
                            && mine.get("notes").getAsString().equals("test notes"),
                    "on the board, by the server, with its notes: " + mine);
            // The real board's id for this bounty is used for every later change.
            String by = ",\"bounty\":\"" + mine.get("id").getAsString() + "\",\"targetName\":\"" + victim
                    + "\",\"reason\":\"test\"";

            // Ends before the extension; the extended value may be up to 1,000 ms short of ends +
            // H, for example ends + 3,599,000 still passes.
            long ends = mine.get("ends").getAsLong();
            var extended = done(WebActions.handle(server,
                    action("q3-" + m, now, "ADMIN", "bounty_extend", by + ",\"addMs\":" + H)));
            helper.m_246336_(extended.ok()
                            && extended.data().getAsJsonObject().getAsJsonObject("bounty")
                            .get("ends").getAsLong() >= ends + H - 1_000L,
                    "an hour more: " + extended.message());

            var blanked = done(WebActions.handle(server,
                    action("q4-" + m, now, "ADMIN", "bounty_blank_notes", by)));
            helper.m_246336_(blanked.ok(), "notes blanked: " + blanked.message());

            // This bounty was placed as a staff bounty, so the wording says nothing went back
            // despite refund true.
            var removed = done(WebActions.handle(server,
                    action("q5-" + m, now, "ADMIN", "bounty_remove", by + ",\"refund\":true")));
            // This bounty was placed by the server, so even "with a refund"
            // nothing goes back.
            helper.m_246336_(removed.ok()
                            && removed.message().contains("placed by the server, so nothing went back"),
                    "a staff bounty removed with a refund: the real BSP-Core's bounty says it gives "
                            + "nothing back: " + removed.message());
            // A second removal of the same id must fail with the result key "gone".
            var again = done(WebActions.handle(server,
                    action("q6-" + m, now, "ADMIN", "bounty_remove", by + ",\"refund\":true")));
            helper.m_246336_(!again.ok()
                            && again.data().getAsJsonObject().get("result").getAsString().equals("gone"),
                    "twice: gone: " + again.message());

            // And in the history as removed by the staff member.
            var history = done(WebActions.handle(server, action("q7-" + m, now, "MODERATOR", "bounty_history", "")));
            // Only the last history entry for this target decides the result; the local named done
            // does not clash with the done method, because Java keeps variable and method names
            // apart.
            boolean found = false;
            for (var e : history.data().getAsJsonObject().getAsJsonArray("history")) {
                var done = e.getAsJsonObject();
                if (done.getAsJsonObject("bounty").get("target").getAsString().equals(target.toString())) {
                    found = done.get("ending").getAsString().equals("REMOVED")
                            && done.get("by").getAsString().contains("Ana_Admin");
                }
            }
            helper.m_246336_(found, "in the history as REMOVED, by the staff member");
        } finally {
            // The board was never replaced in this test, so only WebActions and WebAgent are
            // restored.
            WebActions.useReal();
            WebAgent.useReal();
        }
        helper.m_177412_();
    }
}
