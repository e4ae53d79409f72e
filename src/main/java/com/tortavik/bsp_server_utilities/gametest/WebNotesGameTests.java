/*
 * Feeds signed notices to WebNotes and checks what it keeps, shows and sends. Each notice is a
 * JSON body of type web_notes with a version, a counts object and a time, signed by
 * WebActions.sign. The results are read back through WebNotes.of, WebNotes.packet and the send
 * hook. Each test installs test hooks on WebActions, WebAgent and WebNotes, and a finally block
 * restores the real ones, so a failing check cannot leave the hooks in place for later tests. The
 * first test keeps its clock in a one-element array so the time WebNotes reads can be moved
 * without reinstalling hooks.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.network.NotesCountPacket;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;
import com.tortavik.bsp_server_utilities.web.WebNotes;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Gametests for the panel's note counts: the signed notice in, the counts out to staff.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class WebNotesGameTests {

    /**
     * Structure template name shared by all three tests here.
     */
    private static final String EMPTY = "empty";

    /** A known test key. */
    private static final byte[] KEY = new byte[32];

    /**
     * Fixed player ids, so the counts JSON and the later lookups name the same keys.
     */
    private static final UUID VEXA = UUID.fromString("5f0c1a2b-3c4d-4e5f-8a9b-0c1d2e3f4a5b");
    private static final UUID PIXL = UUID.fromString("6a1b2c3d-4e5f-4a6b-9c7d-8e9f0a1b2c3d");

    static {
        // Runs once when the class loads, before any test signs, so every signature in this class
        // is made with the same key.
        for (int i = 0; i < KEY.length; i++) KEY[i] = (byte) (i * 3 + 1);
    }

    /** The notice line the panel reports. */
    private static String notice(byte[] key, long at, String counts) {
        // Counts is pasted in as raw text, so it must already be a JSON object; at is the notice's
        // own time, which accept checks against the clock and against the last kept notice.
        return WebActions.sign(key, "{\"type\":\"web_notes\",\"v\":1,\"counts\":" + counts
                + ",\"at\":" + at + "}");
    }

    /** The tag is checked, the newest notice wins, validations hold. */
    @GameTest(m_177046_ = EMPTY)
    public void a_signed_notice_is_kept_and_odd_ones_are_refused(GameTestHelper h) {
        // The lambda reads clock[0] on each call, so assigning to clock[0] later moves the time
        // WebNotes sees.
        long now = 1_800_000_000_000L;
        long[] clock = { now };
        WebActions.useForTests(KEY, null, null);
        WebAgent.useForTests(true, null, null);
        WebNotes.useForTests(() -> clock[0], (p, packet) -> { });
        try {
            // Three entries: a full one for VEXA, one whose key is not a UUID, and one for PIXL
            // with n 0; only the first is expected to survive, so the packet holds 1 count.
            String counts = "{\"" + VEXA + "\":{\"n\":2,\"by\":\"Kip\",\"at\":" + (now - 3_600_000L)
                    + ",\"name\":\"Vexa\"},\"not-a-uuid\":{\"n\":1},\""
                    + PIXL + "\":{\"n\":0,\"by\":\"Ana\"}}";
            h.m_246336_(WebNotes.accept(notice(KEY, now, counts)),
                    "a notice signed with the action key is taken");
            // VEXA's at is now minus 3,600,000 ms, one hour before the notice.
            WebNotes.Count v = WebNotes.of(VEXA);
            h.m_246336_(v != null && v.n() == 2 && v.by().equals("Kip")
                    && v.at() == now - 3_600_000L && v.name().equals("Vexa"),
                    "Vexa: 2 notes, the newest by Kip an hour ago: " + v);
            h.m_246336_(WebNotes.of(PIXL) == null && WebNotes.packet().counts().size() == 1,
                    "an odd id and a count of 0 are left out");

            // Flipping the lowest bit of the first byte gives a different key; the notice is also
            // newer (now + 1), so its refusal can only come from the signature.
            byte[] other = KEY.clone();
            other[0] ^= 1;
            h.m_277053_(WebNotes.accept(notice(other, now + 1, "{}")), "another key: refused");
            // Same key and same at as the kept notice, so it is refused for not being newer.
            h.m_277053_(WebNotes.accept(notice(KEY, now, "{}")),
                    "the same notice again: refused (only newer ones)");
            h.m_246336_(WebNotes.of(VEXA) != null, "and the counts kept meanwhile");

            // An action signed with the same key is not a notes notice.
            h.m_277053_(WebNotes.accept(WebActions.sign(KEY,
                    "{\"v\":1,\"counts\":{},\"at\":" + (now + 1) + ",\"server\":\"x\",\"action\":\"kick\"}")),
                    "an action signed with the same key is not a notes notice");

            // The switch: the panel off here, whatever arrives is refused.
            WebAgent.useForTests(false, null, null);
            // The at of now + 2 is newer than anything kept, so this refusal comes from the agent
            // switch alone.
            h.m_277053_(WebNotes.accept(notice(KEY, now + 2, "{}")), "the panel off on this server: refused");
            WebAgent.useForTests(true, null, null);

            // A newer notice replaces the counts.
            clock[0] = now + 30_000L;
            // The clock is 30 s ahead, so a notice at that time is fresh; its empty counts replace
            // the kept map rather than merging with it, so VEXA is gone.
            h.m_246336_(WebNotes.accept(notice(KEY, now + 30_000L, "{}")) && WebNotes.of(VEXA) == null,
                    "a newer notice replaces the counts: her notes were deleted");
            // The fresh notice below carries the same at as the one just kept and is expected to
            // be taken, so this swap to the real hooks and back must stay before it.
            WebNotes.useReal();

            // The freshness window: a notice over two minutes old or over two minutes ahead is refused.
            WebNotes.useForTests(() -> clock[0], (p, packet) -> { });
            // The limit is 120,000 ms either way: with the clock at now + 30,000, an at of clock −
            // 120,001 is one millisecond past it.
            h.m_277053_(WebNotes.accept(notice(KEY, clock[0] - 120_000L - 1, "{}")),
                    "over two minutes old: refused");
            h.m_277053_(WebNotes.accept(notice(KEY, clock[0] + 120_000L + 1, "{}")),
                    "over two minutes ahead: refused");
            h.m_246336_(WebNotes.accept(notice(KEY, clock[0], "{\"" + VEXA + "\":{\"n\":1,\"by\":\"Kip\",\"at\":1}}"))
                            && WebNotes.of(VEXA) != null,
                    "a fresh one is taken");
            // With no notice for over two minutes the counts are no longer shown.
            clock[0] += 120_001L;
            // The clock moves 120,001 ms past the last notice, so of and packet drop the counts
            // with no new notice arriving; it is moved back afterwards so the agent-off check
            // tests the switch alone.
            h.m_246336_(WebNotes.of(VEXA) == null && WebNotes.packet().counts().isEmpty(),
                    "no notice for over two minutes: the counts are not shown any more");
            clock[0] -= 120_001L;

            // The panel off here: nothing is shown.
            WebAgent.useForTests(false, null, null);
            // The counts are stored and fresh here, so the null comes from the agent being off.
            h.m_246336_(WebNotes.of(VEXA) == null, "nor while the panel is off here");
        } finally {
            WebNotes.useReal();
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

    /** Counts go only to the staff who can open the admin panel. */
    @GameTest(m_177046_ = EMPTY)
    public void counts_go_only_to_staff_who_can_open_the_admin_panel(GameTestHelper h) {
        ServerPlayer staff = TestPlayers.mockServerPlayer(h);
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        PlayerList list = h.m_177100_().m_7654_().m_6846_();
        List<ServerPlayer> got = new ArrayList<>();
        // No clock hook is given below, so the notice is stamped with the system time.
        long now = System.currentTimeMillis();
        WebActions.useForTests(KEY, null, null);
        WebAgent.useForTests(true, null, null);
        // The send hook records the player each packet is addressed to instead of sending it.
        WebNotes.useForTests(null, (p, packet) -> got.add(p));
        try {
            WebNotes.accept(notice(KEY, now, "{\"" + VEXA + "\":{\"n\":1,\"by\":\"Kip\",\"at\":" + now
                    + ",\"name\":\"Vexa\"}}"));

            // Only the staff player gets an op entry, at level 4; the test expects sendTo to reach
            // only that player.
            list.m_11307_().m_11381_(new ServerOpListEntry(staff.m_36316_(), 4, false));
            WebNotes.sendTo(staff);
            WebNotes.sendTo(player);
            h.m_246336_(got.size() == 1 && got.get(0) == staff,
                    "the staff member gets the counts at login, the player does not");
        } finally {
            // Removes the op entry so later tests on the same server don't see an extra operator.
            list.m_11307_().m_11393_(staff.m_36316_());
            WebNotes.useReal();
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

    /** The packet carries the counts whole. */
    @GameTest(m_177046_ = EMPTY)
    public void the_packet_carries_the_counts_whole(GameTestHelper h) {
        // The second count has an empty name and a small at, so the round trip also covers empty
        // strings and low values.
        NotesCountPacket p = new NotesCountPacket(List.of(
                new WebNotes.Count(VEXA, "Vexa", 3, "Rook", 1_800_000_000_000L),
                new WebNotes.Count(PIXL, "", 1, "Ana_Mod", 5L)));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        p.encode(buf);
        NotesCountPacket back = NotesCountPacket.decode(buf);
        // A readable byte count of 0 shows decode read exactly what encode wrote, no more and no
        // less.
        h.m_246336_(back.counts().equals(p.counts()) && buf.readableBytes() == 0,
                "the same counts after the trip: " + back);
        h.m_177412_();
    }
}
