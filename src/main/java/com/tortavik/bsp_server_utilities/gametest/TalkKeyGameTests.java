package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.support.CornerPlace;

import java.util.Arrays;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The message-staff key in the support buttons.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class TalkKeyGameTests {

    private static final String EMPTY = "empty";
    /**
     * The width of the message-staff key in pixels.
     */
    private static final int W = 66;

    /**
     * The key stands after SUPPORT BSP when there is room, steps past whatever
     * already stands there, and joins the row below before it would hang off
     * the panel.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_message_staff_key_stands_after_support_bsp(GameTestHelper h) {
        // Where the team, kit and support keys and the player panel stand.
        int[] team = {2, 2, 40, 14};
        // Rectangles are x, y, width, height, laid out with 2 px gaps: kits at 2 + 40 + 2 = 44 and
        // support at 44 + 40 + 2 = 86.
        int[] kits = {44, 2, 40, 14};
        int[] support = {86, 2, 62, 14};
        // The panel starts at y = 20, below the top row, so it does not block a 14 px tall key at
        // y = 2.
        int[] panel = {152, 20, 176, 230};

        // Room enough beside SUPPORT BSP: the key stands on the same line.
        int[] at = CornerPlace.place(List.of(team, kits, support, panel),
                new int[] {150, 2}, 480, 270, W);
        // 150 + 66 = 216 stays within 240, half of 480.
        h.m_246336_(Arrays.equals(at, new int[] {150, 2}),
                "two pixels right of SUPPORT BSP on a 480 x 270 window: "
                        + Arrays.toString(at));

        // SUPPORT BSP is hidden: the key takes its place.
        at = CornerPlace.place(List.of(team, kits, panel), new int[] {86, 2}, 480, 270, W);
        h.m_246336_(Arrays.equals(at, new int[] {86, 2}),
                "where SUPPORT BSP would be when it is hidden: " + Arrays.toString(at));

        // On a 400 px window the key would reach past the left half, so it
        // does not fit beside and wraps to the row below.
        at = CornerPlace.place(List.of(team, kits, support), new int[] {150, 2}, 400, 270, W);
        // 150 + 66 = 216 is past 200, half of 400. The next row starts at 2 + 14 + 2 = 18.
        h.m_246336_(Arrays.equals(at, new int[] {2, 18}),
                "66 px past the left half of a 400 px window: down a row: "
                        + Arrays.toString(at));

        // Exactly enough: a key that just fits stays on the line.
        at = CornerPlace.place(List.of(team, kits, support), new int[] {150, 2}, 432, 270, W);
        // Half of 432 is 216, and 150 + 66 = 216 exactly, so the bound includes its edge.
        h.m_246336_(Arrays.equals(at, new int[] {150, 2}),
                "a key that just fits stays on the row: " + Arrays.toString(at));

        // Another mod's button standing where the key wants to go: stepped past
        // it, and the gap stays.
        int[] other = {160, 2, 20, 20};
        at = CornerPlace.place(List.of(team, kits, support, other),
                new int[] {150, 2}, 600, 270, W);
        // The other button ends at 160 + 20 = 180. With the 2 px gap the key moves to 182, and 182
        // + 66 = 248 is within 300.
        h.m_246336_(Arrays.equals(at, new int[] {182, 2}),
                "another mod's button in the way is stepped past: " + Arrays.toString(at));

        // SUPPORT BSP's own use of the placer is unchanged.
        at = CornerPlace.place(List.of(team, kits, support), new int[] {150, 2}, 480, 270);
        h.m_246336_(Arrays.equals(at, new int[] {150, 2}),
                "SUPPORT BSP's own 62 px placing is unchanged");

        // Reached only after every check passed.
        h.m_177412_();
    }
}
