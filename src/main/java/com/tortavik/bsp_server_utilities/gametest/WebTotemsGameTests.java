package com.tortavik.bsp_server_utilities.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavik.bsp_core.api.event.TotemEvent;
import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.steals.StealRecorder;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;
import com.tortavik.bsp_server_utilities.web.WebSnapshot;
import com.tortavik.bsp_server_utilities.web.WebTotems;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The totem board on the panel: what the server answers to the staff's
 * {@code totem_board} action, and the steals told to the web as they start
 * and end.
 *
 * A test key and clock stand in for the config file, a recording "send"
 * stands in for the socket, and the real handler is called for real. The
 * board is read through {@link BspCore}'s test seam; one test also runs the
 * real adapter against the BSP-Core this gametest server carries.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class WebTotemsGameTests {

    private static final String EMPTY = "empty";

    private static final byte[] KEY = new byte[32];
    static {
        // The key is fixed, so the actions signed here and the lines checked in opened() share it.
        for (int i = 0; i < 32; i++) KEY[i] = (byte) (i * 5 + 3);
    }

    /**
     * The JSON is built by concatenation with nothing escaped, so id, rank and action must hold no
     * quote or backslash. The server field always carries Storage.currentServerId().
     */
    private static String action(String id, long at, String rank, String action) {
        return com.tortavik.bsp_server_utilities.web.WebActions.sign(KEY,
                "{\"v\":1,\"id\":\"" + id + "\",\"at\":" + at
                        + ",\"by\":\"Ana_Mod\",\"rank\":\"" + rank
                        + "\",\"server\":\"" + Storage.currentServerId()
                        + "\",\"action\":\"" + action + "\"}");
    }

    /** A board and the steals running, the shape {@link BspCore.Scores}
     *  returns; flipping {@link #broken} stands for BSP-Core failing. */
    static final class FakeScores implements BspCore.Scores {
        final List<BspCore.BoardLine> board = new ArrayList<>();
        final List<BspCore.StealNow> stealing = new ArrayList<>();
        boolean broken;
        @Override
        public List<BspCore.BoardLine> board(MinecraftServer server) {
            if (broken) throw new IllegalStateException("broken (test)");
            return board;
        }
        @Override
        public List<BspCore.StealNow> stealing(MinecraftServer server) { return stealing; }
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_board_and_the_steals_running_are_answered_to_every_staff_rank(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        long now = System.currentTimeMillis();
        // A random tag plus a per-call prefix keeps every action id in this test distinct, both
        // within the run and from earlier runs.
        String m = "t" + Integer.toHexString(new Random().nextInt());
        // The clock is pinned to now, the same value each action carries in "at".
        com.tortavik.bsp_server_utilities.web.WebActions.useForTests(KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        try {
            // BSP-Core is optional: a server without it says so.
            BspCore.useScoresForTests(null);
            WebActions.Answer none = com.tortavik.bsp_server_utilities.web.WebActions.handle(server, action("n-" + m, now, "MODERATOR", "totem_board"));
            h.m_246336_(none != null && !none.ok() && none.message().contains("BSP-Core is not installed"),
                    "without BSP-Core: said plainly: " + (none == null ? null : none.message()));
            h.m_246336_(!WebSnapshot.build(server, "alpha", java.util.List.of(), now).get("totems").getAsBoolean(),
                    "the snapshot: no board here");

            // The board and the steals running, as BSP-Core keeps them.
            FakeScores sc = new FakeScores();
            BspCore.useScoresForTests(sc);
            h.m_246336_(WebSnapshot.build(server, "alpha", java.util.List.of(), now).get("totems").getAsBoolean(),
                    "the snapshot says the board can be read here");
            UUID vexa = UUID.randomUUID();
            UUID wren = UUID.randomUUID();
            sc.board.add(new BspCore.BoardLine(vexa, "Vexa", 1, 31, 5, 4));
            sc.board.add(new BspCore.BoardLine(wren, "Wren_88", 2, 7, 1, 5));
            // One steal on another server and one on this server, whose
            // server name the answer must replace with this mod's own.
            sc.stealing.add(new BspCore.StealNow("frostwarf", false, "minecraft:the_nether", 120, 64, -880, wren, vexa, "Vexa", 0.33333f));
            // Apart from its name, only the true flag sets this steal apart from the first, and
            // this is the one answered under Storage.currentServerId(). Its null owner makes it an
            // unclaimed totem.
            sc.stealing.add(new BspCore.StealNow("core-name", true, "minecraft:overworld", 5, 70, 5, null, wren, "Wren_88", 1.0f));
            // And two the adapter must leave out: a board line with no player
            // id, and a steal with no thief.
            sc.board.add(new BspCore.BoardLine(null, "Broken", 3, 1, 1, 1));
            // Both owner and thief are null here.
            sc.stealing.add(new BspCore.StealNow("frostwarf", false, "minecraft:overworld", 0, 0, 0, null, null, "", 0.5f));

            // Every staff rank reads the board.
            for (String rank : List.of("MODERATOR", "ADMIN", "OWNER")) {
                com.tortavik.bsp_server_utilities.web.WebActions.Answer a = com.tortavik.bsp_server_utilities.web.WebActions.handle(server, action(rank + "-" + m, now, rank, "totem_board"));
                // Three board lines and three steals go in, and dropping the two bad entries
                // leaves the counts at 2 and 2.
                h.m_246336_(a != null && a.ok() && a.message().equals("2 on the board, 2 stealing now"),
                        rank + " reads the board (D614), the bad entries left out: "
                                + (a == null ? null : a.message()));
            }

            // data() is read without a null check, so this call relies on the same action having
            // answered ok above.
            JsonObject d = com.tortavik.bsp_server_utilities.web.WebActions.handle(server, action("d-" + m, now, "MODERATOR", "totem_board"))
                    .data().getAsJsonObject();
            JsonArray board = d.getAsJsonArray("board");
            JsonObject first = board.get(0).getAsJsonObject();
            h.m_246336_(board.size() == 2
                            && first.get("id").getAsString().equals(vexa.toString())
                            && first.get("name").getAsString().equals("Vexa")
                            && first.get("rank").getAsInt() == 1
                            && first.get("points").getAsInt() == 31
                            && first.get("totems").getAsInt() == 5
                            && first.get("tier").getAsInt() == 4,
                    "a board line: " + first);
            h.m_246336_(d.get("lines").getAsInt() == 2 && d.get("v").getAsInt() == 1
                            && d.get("server").getAsString().equals(Storage.currentServerId()),
                    "the answer's head: " + d);

            JsonObject s0 = d.getAsJsonArray("stealing").get(0).getAsJsonObject();
            JsonObject s1 = d.getAsJsonArray("stealing").get(1).getAsJsonObject();
            h.m_246336_(s0.get("server").getAsString().equals("frostwarf")
                            && s0.get("dim").getAsString().equals("minecraft:the_nether")
                            && s0.get("x").getAsInt() == 120 && s0.get("z").getAsInt() == -880
                            && s0.get("thief").getAsString().equals(vexa.toString())
                            && s0.get("owner").getAsString().equals(wren.toString())
                            && s0.get("left").getAsDouble() == 0.333,
                    "a steal running on another server: " + s0);
            // A totem with no owner is answered with empty owner fields.
            h.m_246336_(s1.get("owner").getAsString().isEmpty() && s1.get("ownerName").getAsString().isEmpty()
                            && s1.get("left").getAsDouble() == 1.0,
                    "an unclaimed totem: " + s1);
            h.m_246336_(s1.get("server").getAsString().equals(Storage.currentServerId()),
                    "this server's own steal under this mod's server name, as its rows are: " + s1);
            h.m_246336_(d.get("ready").getAsBoolean(), "a board with players on it is ready");

            // Only the board is cleared and the two steals stay, so readiness here depends on the
            // tick count alone.
            sc.board.clear();
            JsonObject empty = com.tortavik.bsp_server_utilities.web.WebActions.handle(server, action("e-" + m, now, "MODERATOR", "totem_board"))
                    .data().getAsJsonObject();
            // An empty board counts as ready only once the server has run
            // 1200 ticks: twice BSP-Core's 30 s refresh.
            h.m_246336_(empty.get("ready").getAsBoolean() == (server.m_129921_() >= 1200),
                    "an empty board is ready only after twice BSP-Core's 30 s refresh since the start (ticks "
                            + server.m_129921_() + ")");

            // A reader that throws is said as such, never as an empty board.
            sc.broken = true;
            com.tortavik.bsp_server_utilities.web.WebActions.Answer broken = com.tortavik.bsp_server_utilities.web.WebActions.handle(server, action("b-" + m, now, "OWNER", "totem_board"));
            h.m_246336_(!broken.ok() && broken.message().contains("BSP-Core answered with an error"),
                    "BSP-Core failing is said as such: " + broken.message());
        } finally {
            // The real hooks are put back even when a check fails, so no later test reads the fake
            // board, the test key or the pinned clock.
            BspCore.useRealScores();
            WebActions.useReal();
            WebAgent.useReal();
        }
        // Success is reported only after the hooks are restored.
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_steal_start_and_end_are_told_to_the_panel_signed(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        // This is an in-memory backend under server id "alpha", which the end message must carry.
        // Draining first leaves nothing queued from before the test.
        Storage s = Storage.startWith(server, db, "alpha");
        s.drain();

        List<String> sent = new ArrayList<>();
        com.tortavik.bsp_server_utilities.web.WebActions.useForTests(KEY, System::currentTimeMillis, null);
        WebAgent.useForTests(true, null, null);
        // Every outgoing line lands in sent instead of going to the socket.
        WebTotems.sentForTests(sent::add);
        // The recorder starts this test with no steal left from another.
        StealRecorder.resetForTests();
        // BSP-Core's reading of the totem at the site, which gives the steal
        // its tier and points.
        BspCore.useTotemInfoForTests((srv, at) -> new BspCore.TotemInfo("totem", 2, 2));
        Storage before = Storage.active();
        // The previous storage is kept and put back before s is closed in the finally block, so
        // the active storage is never left on a closed one.
        Storage.useForTests(s);
        try {
            BlockPos site = h.m_177449_(new BlockPos(1, 2, 1));
            GlobalPos where = GlobalPos.m_122643_(h.m_177100_().m_46472_(), site);
            UUID owner = UUID.randomUUID();
            UUID thief = UUID.randomUUID();

            // Through the event bus, as a steal posts its start and end.
            MinecraftForge.EVENT_BUS.post(new TotemEvent.StealStarted(server, where, owner, thief, "Quickhand", 40));
            MinecraftForge.EVENT_BUS.post(new TotemEvent.StealEnded(
                    server, where, owner, thief, "Quickhand", true, ""));
            // Drain so the work behind both events has run before the messages are counted.
            s.drain();

            h.m_246336_(sent.size() == 2, "two messages: " + sent.size());
            JsonObject start = opened(sent.get(0));
            JsonObject end = opened(sent.get(1));
            h.m_246336_(start != null && end != null, "both signed with the action key");

            h.m_246336_(start.get("type").getAsString().equals("steal")
                            && start.get("event").getAsString().equals("start")
                            && start.get("seconds").getAsInt() == 40
                            && start.get("tier").getAsInt() == 2
                            && start.get("source").getAsString().equals("totem")
                            && start.get("thief").getAsString().equals(thief.toString())
                            && start.get("owner").getAsString().equals(owner.toString())
                            && start.get("x").getAsInt() == site.m_123341_()
                            && start.get("dim").getAsString().equals("minecraft:overworld"),
                    "the start: " + start);

            // The end is the stored row verbatim: same uid, same signed line.
            StorageBackend.Steal row = db.loadSteals(0, 5).get(0);
            h.m_246336_(end.get("event").getAsString().equals("end")
                            && end.get("uid").getAsString().equals(row.uid())
                            && end.get("success").getAsBoolean()
                            && end.get("tier").getAsInt() == 2
                            && end.get("points").getAsInt() == 2
                            && end.get("started").getAsLong() == row.startedMs()
                            && end.get("ended").getAsLong() == row.endedMs()
                            && end.get("seconds").getAsInt() == 40
                            && end.get("server").getAsString().equals("alpha"),
                    "the end, the same as its row: " + end);
            // The end is compared as a whole string, signature included.
            h.m_246336_(sent.get(1).equals(row.line()),
                    "the end sent is the row's own signed copy, word for word");

            // With the panel off nothing is told, and the steal is still
            // written locally.
            WebAgent.useForTests(false, null, null);
            sent.clear();
            // This is called directly, with no start before it. With success false the row is
            // still written, making stealCount() 2.
            StealRecorder.ended(server, where, owner, thief, "Quickhand", false,
                    "message.bsp_core.steal.failed_left");
            s.drain();
            h.m_246336_(sent.isEmpty() && db.stealCount() == 2,
                    "with the panel off here nothing is told, and the row is still written");
        } finally {
            Storage.useForTests(before);
            s.close();
            WebTotems.sentForTests(null);
            BspCore.useTotemInfoForTests(null);
            StealRecorder.resetForTests();
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

    /** The BSP-Core in the test server carries the board, so this run talks
     *  to the real thing, not the fake: the adapter over the real lines,
     *  answered over the real handler. */
    @GameTest(m_177046_ = EMPTY)
    public void the_real_bsp_core_board_answers_through_the_adapter(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        long now = System.currentTimeMillis();
        com.tortavik.bsp_server_utilities.web.WebActions.useForTests(KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        try {
            // This test needs the BSP-Core board in the test server; without it scores() is null
            // and the test fails.
            BspCore.useRealScores();
            h.m_246336_(BspCore.scores() != null, "BSP-Core 1.19 in the test server has the board");
            com.tortavik.bsp_server_utilities.web.WebActions.Answer a = com.tortavik.bsp_server_utilities.web.WebActions.handle(
                    server, action("r-" + Integer.toHexString(new Random().nextInt()), now, "MODERATOR", "totem_board"));
            // Whatever is on the board of this test server, the shape is the
            // contract: arrays of the two lines, counts that match them.
            JsonObject d = a.data() == null ? null : a.data().getAsJsonObject();
            // The content varies with the server, so only the shape and the count of board lines
            // are held to.
            h.m_246336_(a.ok() && d != null && d.get("board").isJsonArray()
                            && d.get("stealing").isJsonArray()
                            && d.get("lines").getAsInt() == d.getAsJsonArray("board").size(),
                    "the real board and steals answer: " + a.message());
        } finally {
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

    /**
     * A signed line is "<hex HMAC-SHA256 of the JSON>.<JSON>", with the hash taken over the UTF-8
     * bytes after the first dot. The method returns null when the hash does not match. A line with
     * no dot throws, because substring(0, -1) is out of range.
     */
    private static JsonObject opened(String signed) throws Exception {
        int dot = signed.indexOf('.');
        String json = signed.substring(dot + 1);
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(KEY, "HmacSHA256"));
        String want = HexFormat.of().formatHex(
                m.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        // HexFormat.of() writes lowercase hex and the compare is case-sensitive, so the sender
        // must also sign in lowercase hex for a line to open.
        return want.equals(signed.substring(0, dot))
                ? JsonParser.parseString(json).getAsJsonObject() : null;
    }
}
