package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.compat.BspTeleport;
import com.tortavik.bsp_server_utilities.compat.InventorySync;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;
import com.tortavik.bsp_server_utilities.web.WebSnapshot;
import com.tortavik.bsp_server_utilities.web.WebTeleports;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class WebTeleportGameTests {

    private static final String EMPTY = "empty";
    private static final byte[] KEY = new byte[32];

    static {
        for (var i = 0; i < KEY.length; i++) KEY[i] = (byte) (i * 5);
    }

    private static String action(final String id, final long at, final String action, final String extra) {
        return WebActions.sign(KEY, "{\"v\":1,\"id\":\"" + id + "\",\"at\":" + at
                + ",\"by\":\"Ana_Mod\",\"rank\":\"MODERATOR\",\"server\":\""
                + Storage.currentServerId() + "\",\"action\":\"" + action + "\"" + extra + "}");
    }

    /** One move the fake BSP-Teleport did, as the tests look at it. */
    record Move(String player, BspTeleport.Place to, String message) {}

    /** A stand-in for the BSP-Teleport API, with two warps and one known spawn. */
    static final class FakeTp implements BspTeleport.Api {
        final List<Move> moves = new ArrayList<>();
        boolean works = true;

        @Override public String serverName() { return "Moongrove"; }

        @Override public List<BspTeleport.Warp> warps() {
            return List.of(
                    new BspTeleport.Warp("mine", "Frostwarf", "minecraft:overworld", 1500, 40, -600, false, false),
                    new BspTeleport.Warp("vault", "Frostwarf", "minecraft:overworld", 0, 5, 0, true, true));
        }

        @Override public Optional<BspTeleport.Place> spawn(final String server) {
            return server.equalsIgnoreCase("Frostwarf")
                    ? Optional.of(new BspTeleport.Place("Frostwarf", "minecraft:overworld", 0, 70, 0))
                    : Optional.empty();
        }

        @Override public boolean teleport(final ServerPlayer player,
                final BspTeleport.Place to, final String message) {
            moves.add(new Move(player.m_36316_().getName(), to, message));
            return works;
        }
    }

    /** A Destination-like record, read only through its accessors. */
    public record FakeDest(String server, String world, double x, double y, double z, float yaw, float pitch,
            String message, int protect) {}

    /** Two players on this server: "vexa" is moved, "kestrel" is a target to move to. */
    @GameTest(m_177046_ = EMPTY)
    public void players_are_moved_through_bsp_teleport_with_the_message_and_logged(final GameTestHelper h) throws Exception {
        final var server = h.m_177100_().m_7654_();
        final var vexa = TestPlayers.mockServerPlayer(h);
        final var kestrel = TestPlayers.mockServerPlayer(h);
        kestrel.m_6034_(100.5, 70, -200.5);
        final long now = System.currentTimeMillis();
        final var m = "t" + Integer.toHexString(new java.util.Random().nextInt());
        final var tp = new FakeTp();
        // Players listed here count as still arriving (inventories being synced).
        final List<UUID> arriving = new ArrayList<>();
        WebActions.useForTests(KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        WebTeleports.useForTests((s, id) -> id.equals(vexa.m_20148_()) ? vexa
                : id.equals(kestrel.m_20148_()) ? kestrel : null);
        InventorySync.useSyncingForTests(arriving::contains);
        final var who = ",\"player\":\"" + vexa.m_20148_() + "\"";
        try {
            // Without BSP-Teleport nothing is called, and the panel is told plainly.
            BspTeleport.useForTests(null);
            final var none = WebActions.handle(server, action("a0-" + m, now, "tp",
                    who + ",\"to\":{\"world\":\"minecraft:overworld\",\"x\":1,\"y\":64,\"z\":1}"));
            h.m_246336_(!none.ok() && none.message().contains("BSP-Teleport"),
                    "without BSP-Teleport: said plainly");

            BspTeleport.useForTests(tp);
            // The panel lists from here; the spawns it could never know otherwise.
            final var places = WebActions.handle(server, action("a1-" + m, now, "tp_places",
                    ",\"servers\":[\"Frostwarf\",\"Stormfall\"]"));
            final var d = places.data().getAsJsonObject();
            h.m_246336_(places.ok()
                    && d.get("tpName").getAsString().equals("Moongrove")
                    && d.getAsJsonArray("warps").size() == 2
                    && d.getAsJsonArray("warps").get(1).getAsJsonObject().get("portal").getAsBoolean(),
                    "the warps, portal ones marked: " + d);
            final var spawns = d.getAsJsonArray("spawns");
            h.m_246336_(spawns.size() == 1
                    && spawns.get(0).getAsJsonObject().get("server").getAsString().equals("Frostwarf"),
                    "the spawns known: " + spawns);

            // Offline / on another server the panel might have shown stale: refused.
            final var away = WebActions.handle(server, action("a2-" + m, now, "tp",
                    ",\"player\":\"" + java.util.UUID.randomUUID() + "\",\"to\":{\"world\":\"minecraft:overworld\",\"x\":1,\"y\":64,\"z\":1}"));
            h.m_246336_(!away.ok() && away.message().contains("not on") && tp.moves.isEmpty(),
                    "not on this server: refused");

            // Arriving (inventories still being settled): refused the same plain way.
            arriving.add(vexa.m_20148_());
            final var arr = WebActions.handle(server, action("a3-" + m, now, "tp",
                    who + ",\"to\":{\"world\":\"minecraft:overworld\",\"x\":1,\"y\":64,\"z\":1}"));
            h.m_246336_(!arr.ok() && arr.message().contains("still arriving") && tp.moves.isEmpty(),
                    "still arriving: refused (D366)");
            arriving.clear();

            // A place that cannot be a place is refused, and nobody is moved.
            final var bad = WebActions.handle(server, action("a4-" + m, now, "tp",
                    who + ",\"to\":{\"world\":\"not a world\",\"x\":1,\"y\":64,\"z\":1}"));
            h.m_246336_(!bad.ok() && tp.moves.isEmpty(), "not a place: refused");
            // Typing -640 where -64 was meant must not drop someone past the overworld's bottom.
            final var deep = WebActions.handle(server, action("a4b-" + m, now, "tp",
                    who + ",\"to\":{\"world\":\"minecraft:overworld\",\"x\":1,\"y\":-640,\"z\":1}"));
            h.m_246336_(!deep.ok() && deep.message().contains("between -64 and 320") && tp.moves.isEmpty(),
                    "y below the world (a typo for -64): refused, not into the void (audit): " + deep.message());

            // A cell, here: a move on this server, and the server's own name in any case. The move ends up
            // in the Action Log.
            final var here = WebActions.handle(server, action("a5-" + m, now, "tp",
                    who + ",\"name\":\"Vexa\",\"to\":{\"server\":\"moongrove\",\"world\":\"minecraft:overworld\",\"x\":10.5,\"y\":64,\"z\":-3.5,\"what\":\"10, 64, -3 (" + m + ")\"}"));
            final var mv = tp.moves.get(0);
            h.m_246336_(here.ok() && mv.to().server().isEmpty()
                    && mv.to().x() == 10.5 && mv.to().z() == -3.5
                    && mv.message().equals("You were moved by staff."),
                    "this server's own name in any case: a move here, with the message: " + mv);
            h.m_246336_(ActionLog.recent(server, 30, false, List.of()).stream()
                    .anyMatch(e -> e.actor().equals("Ana_Mod (panel)") && e.text().contains("(" + m + ")")),
                    "in the Action Log");

            // A warp, on the other server: from this end BSP-Teleport takes it by name.
            final var far = WebActions.handle(server, action("a6-" + m, now, "tp",
                    who + ",\"to\":{\"server\":\"Frostwarf\",\"world\":\"minecraft:overworld\",\"x\":1500,\"y\":40,\"z\":-600,\"what\":\"warp mine\"}"));
            h.m_246336_(far.ok() && tp.moves.get(1).to().server().equals("Frostwarf")
                    && far.message().contains("warp mine (Frostwarf)"), "another server: through BSP-Teleport by name: " + far.message());

            // On the ground on another server: the ground cannot be found from here, so refused.
            final var groundFar = WebActions.handle(server, action("a7-" + m, now, "tp",
                    who + ",\"to\":{\"server\":\"Frostwarf\",\"world\":\"minecraft:overworld\",\"x\":1,\"y\":0,\"z\":1,\"ground\":true}"));
            h.m_246336_(!groundFar.ok() && groundFar.message().contains("own server") && tp.moves.size() == 2,
                    "on the ground on another server: refused (D349)");
            // Here: step onto the top block, whatever y was sent.
            final int x = h.m_177449_(new net.minecraft.core.BlockPos(1, 0, 1)).m_123341_();
            final int z = h.m_177449_(new net.minecraft.core.BlockPos(1, 0, 1)).m_123343_();
            final var ground = WebActions.handle(server, action("a8-" + m, now, "tp",
                    who + ",\"to\":{\"world\":\"minecraft:overworld\",\"x\":" + x + ",\"y\":0,\"z\":" + z + ",\"ground\":true}"));
            final int top = server.m_129783_().m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            h.m_246336_(ground.ok() && tp.moves.get(2).to().y() == top, "on the ground here: the top block (" + top + "): " + tp.moves.get(2));

            // A player instead of a place: their live position on this server.
            final var toKestrel = WebActions.handle(server, action("a9-" + m, now, "tp",
                    who + ",\"target\":\"" + kestrel.m_20148_() + "\",\"to\":{\"server\":\"Frostwarf\",\"world\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":0}"));
            final var k = tp.moves.get(3);
            h.m_246336_(toKestrel.ok() && k.to().server().isEmpty()
                    && k.to().x() == 100.5 && k.to().z() == -200.5,
                    "a player on this server: where they stand now: " + k);

            // BSP-Teleport itself saying no.
            tp.works = false;
            final var refused = WebActions.handle(server, action("ab-" + m, now, "tp",
                    who + ",\"to\":{\"world\":\"minecraft:overworld\",\"x\":1,\"y\":64,\"z\":1}"));
            h.m_246336_(!refused.ok() && refused.message().contains("could not start"),
                    "BSP-Teleport saying no: said so");

            // The snapshot tells the panel teleports work here, and at which name.
            final var snap = WebSnapshot.build(server, "alpha", List.of(vexa), now);
            h.m_246336_(snap.get("tp").getAsBoolean() && snap.get("tpName").getAsString().equals("Moongrove"),
                    "the snapshot says teleports work here, and the name");
            h.m_246336_(!snap.getAsJsonArray("players").get(0).getAsJsonObject().has("arriving"),
                    "not arriving: no mark");
            // An arriving player: the row says so.
            arriving.add(vexa.m_20148_());
            h.m_246336_(WebSnapshot.player(server, vexa).get("arriving").getAsBoolean(),
                    "arriving: marked (D366)");

            // A Destination reads through its accessors, not through fields.
            final var p = BspTeleport.place(new FakeDest("Frostwarf", "minecraft:the_nether",
                    1, 2, 3, 0, 0, "hi", -1));
            h.m_246336_(p.server().equals("Frostwarf") && p.world().equals("minecraft:the_nether")
                    && p.y() == 2, "a Destination read through its accessors: " + p);
        } finally {
            BspTeleport.useForTests(null);
            InventorySync.useSyncingForTests(null);
            WebTeleports.useForTests(null);
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

    /** The Nether's ceiling, and the refusal where there is no ground. */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void on_the_ground_stays_under_the_nether_roof_and_refuses_the_void(final GameTestHelper h) {
        final var server = h.m_177100_().m_7654_();
        final var nether = server.m_129880_(net.minecraft.world.level.Level.f_46429_);
        final var end = server.m_129880_(net.minecraft.world.level.Level.f_46430_);
        h.m_246336_(nether != null && end != null, "the Nether and the End are loaded");
        // A random column far from the world's origin.
        final int x = 3000 + new java.util.Random().nextInt(2000);
        final int z = 3000 + new java.util.Random().nextInt(2000);
        // Netherrack under the nether ceiling, and empty air above it.
        for (int y = 40; y <= 121; y++) nether.m_7731_(new net.minecraft.core.BlockPos(x, y, z),
                net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2);
        nether.m_7731_(new net.minecraft.core.BlockPos(x, 39, z),
                net.minecraft.world.level.block.Blocks.f_50134_.m_49966_(), 2);
        final int g = com.tortavik.bsp_server_utilities.web.WebTeleports.ground(nether, x, z);
        h.m_246336_(g == 40, "on the netherrack under the roof: " + g);
        // The End between its islands has no surface at all: never the bottom of the world.
        h.m_246336_(com.tortavik.bsp_server_utilities.web.WebTeleports.ground(end, 600, 600) == Integer.MIN_VALUE,
                "the End's void between the islands: no ground (never the bottom of the world)");
        // The overworld: the heightmap answers there, or no ground in an empty column.
        final int top = com.tortavik.bsp_server_utilities.web.WebTeleports.ground(
                h.m_177100_(), x, z);
        final int map = h.m_177100_().m_6924_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        h.m_246336_(map > h.m_177100_().m_141937_() ? top == map : top == Integer.MIN_VALUE,
                "the overworld: the top block, as before, or no ground in an empty column: "
                        + top + " / " + map);
        h.m_177412_();
    }
}
