package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.network.SupportOpenPacket;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.support.CornerPlace;
import com.tortavik.bsp_server_utilities.support.SupportService;
import com.tortavik.bsp_server_utilities.support.SupportSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** /support opens the support page for any player, and the support key only sits where there is room for it. */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class SupportPopupGameTests {

    private static final String EMPTY = "empty";
    private static final String SHOP = "https://store.example.net/bsp";

    // --- opening ---

    /** /support opens the support page at the support link for any player, and answers in chat without opening anything when no link is set. */
    @GameTest(m_177046_ = EMPTY)
    public void support_opens_the_popup_or_says_there_is_no_page(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // Kept so the finally block can restore the settings in force before the test.
        SupportSettings was = SupportService.settings(server);
        List<SupportOpenPacket> opened = new ArrayList<>();
        try {
            Storage.useForTests(null);
            SupportService.useOpenerForTests((p, packet) -> opened.add(packet));
            // No link: nothing opens
            SupportService.restoreForTests(server, SupportSettings.NONE);
            ServerPlayer kat = TestPlayers.mockServerPlayer(h);
            // The command succeeds either way. Only the opener records whether anything opened.
            int ran = server.m_129892_().m_230957_(kat.m_20203_(), "support");
            h.m_246336_(ran == 1 && opened.isEmpty() && !SupportService.open(kat),
                    "with no link /support opens nothing and answers in chat instead (D595)");
            // With one: it opens
            SupportService.restoreForTests(server,
                    new SupportSettings(SHOP, "", "", "Console", 1, 1));
            ran = server.m_129892_().m_230957_(kat.m_20203_(), "support");
            h.m_246336_(ran == 1 && opened.size() == 1
                            && opened.get(0).link().equals(SHOP),
                    "any player's /support opens the popup at the support link (D593): " + opened);
        } finally {
            SupportService.useReal();
            SupportService.restoreForTests(server, was);
        }
        h.m_177412_();
    }

    // --- placement: the key needs room ---

    /** The support key takes the first free place in the corner: right of what is there, past buttons in the way, down a row when the row is full, and not drawn at all when nothing is free. */
    @GameTest(m_177046_ = EMPTY)
    public void the_support_key_finds_a_free_place_in_the_corner(GameTestHelper h) {
        // Right of KITS on a 480 x 270 window
        int[] team = {2, 2, 40, 14};
        // Rectangles are x, y, width, height. TEAM and KITS are 14 high at y 2.
        int[] kits = {44, 2, 40, 14};
        // A centred panel lower down (152 + 176 + 152 = 480) that the key never reaches.
        int[] panel = {152, 20, 176, 230};
        // The spot right after KITS: 44 + 40 ends at 84, and a 2 px gap gives 86.
        int[] after = {86, 2};
        int[] at = CornerPlace.place(List.of(team, kits, panel), after, 480, 270);
        h.m_246336_(Arrays.equals(at, new int[]{86, 2}),
                "two pixels right of KITS on a 480 x 270 window (D610): " + Arrays.toString(at));
        // Nothing in the way: the window's corner
        at = CornerPlace.place(List.of(), null, 480, 270);
        h.m_246336_(Arrays.equals(at, new int[]{2, 2}), "the window's corner without BSP-Core: " + Arrays.toString(at));
        // Another button in the way: step past it
        int[] other = {86, 2, 20, 20};
        at = CornerPlace.place(List.of(team, kits, other, panel), after, 480, 270);
        h.m_246336_(Arrays.equals(at, new int[]{108, 2}),
                "another mod's button in the way is stepped past: " + Arrays.toString(at));
        // A narrow window that leaves no room to the right: down a row
        at = CornerPlace.place(List.of(team, kits), after, 294, 200);
        h.m_246336_(Arrays.equals(at, new int[]{2, 18}),
                "past the left half of a narrow window: down a row: " + Arrays.toString(at));
        // A key that just fits stays on the row
        at = CornerPlace.place(List.of(team, kits), after, 296, 200);
        h.m_246336_(Arrays.equals(at, new int[]{86, 2}), "a key that just fits stays on the row: " + Arrays.toString(at));
        // Nothing free at all: not drawn
        int[] book = {0, 0, 300, 180}; // a recipe book covering the whole left half of a short window
        at = CornerPlace.place(List.of(team, kits, book), after, 480, 190);
        h.m_246336_(at == null, "nothing free (a recipe book over the whole left half of a short window): not drawn rather than drawn over something");
        // Under something tall: step down until free
        at = CornerPlace.place(List.of(team, kits, new int[]{0, 0, 300, 100}), after, 480, 270);
        // The key clears the 100-high block and stays within the 240 px left half.
        h.m_246336_(at != null && at[1] >= 100 && at[0] + 62 <= 240,
                "under something tall it steps down until it is free: " + Arrays.toString(at));
        h.m_177412_();
    }
}
