package com.tortavik.bsp_server_utilities.rooms;

import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Delivers the room notices a player missed, shortly after they log in. Two sources: this server's
 * own grace store, and other servers' grace rows in the shared room table.
 *
 * <p>Rooms told about on another server's behalf are remembered in-process so they are not told
 * twice, and the home server is asked through a {@link #KIND_TOLD} publish to mark them told.
 */
public final class RoomNotices {

    /** Publish kind carrying which room a player has been told about. Payload: server, x, z, per line. */
    public static final String KIND_TOLD = "cm_told";

    /** Ticks after login before the notices are delivered. */
    static final int LOGIN_DELAY_TICKS = 60;

    /** player -> ticks until delivery. */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();

    /** "server|x|z" of foreign rooms already told about during this process's lifetime. */
    private static final Set<String> TOLD_ELSEWHERE = new HashSet<>();

    private RoomNotices() {
    }

    public static void registerEvents() {
        // Only server-side players are queued. A second login before delivery restarts the
        // countdown at the full delay.
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p)
                PENDING.put(p.m_20148_(), LOGIN_DELAY_TICKS);
        });
        // Logging out before the countdown ends drops the delivery; the next login queues it
        // afresh.
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                PENDING.remove(e.getEntity().m_20148_()));
    }

    /**
     * Handles the publish saying one of this server's rooms has been told about elsewhere: the
     * payload's first line must name this server, the next two are the room's chunk position.
     */
    public static void registerNotices() {
        Storage.on(KIND_TOLD, (server, n) -> {
            String[] p = n.payload().split("\n");
            // Every server receives this publish, and all but the room's home server drop it here;
            // the id comparison ignores case. Fewer than three lines is ignored.
            if (p.length < 3 || !p[0].equalsIgnoreCase(Storage.currentServerId())) return;
            try {
                // The room list is flagged changed only when markTold returns true.
                if (RoomGrace.get(server).markTold(new ChunkPos(
                        Integer.parseInt(p[1]), Integer.parseInt(p[2]))))
                    RoomList.changed();
            } catch (NumberFormatException ignored) {
                // Malformed payload: ignored.
            }
        });
    }

    /** Called every server tick; usually a single empty-map check. */
    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        Iterator<Map.Entry<UUID, Integer>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            // Counts down one per tick, and an entry at 1 is delivered. A value of 60 is delivered
            // on the 60th tick after login.
            if (e.getValue() > 1) {
                e.setValue(e.getValue() - 1);
                continue;
            }
            // Removed before the lookup, so a player no longer online is dropped without a notice.
            it.remove();
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            if (p != null) deliver(server, p);
        }
    }

    /** Tells the player about every room in grace that is theirs and not yet told; returns how many. */
    public static int deliver(MinecraftServer server, ServerPlayer player) {
        String self = Storage.currentServerId();
        long now = RoomLosses.now();
        int told = 0;

        RoomGrace grace = RoomGrace.get(server);
        for (RoomGrace.Entry e : grace.all()) {
            // Entries already told, or owned by someone else, are skipped. Marking each one told
            // keeps a later login from repeating it.
            if (!e.owner().equals(player.m_20148_()) || e.told()) continue;
            tell(player, self, e.size(), e.reason(), e.until(), now);
            grace.markTold(e.room());
            RoomList.changed();
            told++;
        }

        for (RoomRow r : RoomList.table().rows()) {
            // Built from the row's server id as stored. It must match the keys added below.
            String key = r.server() + "|" + r.x() + "|" + r.z();
            // This server's own rows are skipped because the grace store above already covers
            // them.
            if (r.server().equalsIgnoreCase(self) || !r.owner().equals(player.m_20148_())) continue;
            // TOLD_ELSEWHERE covers the time until the home server's told flag reaches the table.
            // It is emptied only by a restart or resetForTests.
            if (!RoomRow.GRACE.equals(r.state()) || r.told() || TOLD_ELSEWHERE.contains(key)) continue;
            tell(player, r.server(), r.size(), r.reason(), r.graceUntil(), now);
            TOLD_ELSEWHERE.add(key);
            // The first payload line is the home server's id, which that server's KIND_TOLD
            // handler checks against its own.
            RoomOutbox.send(KIND_TOLD, r.server(), r.x(), r.z(), r.server() + "\n" + r.x() + "\n" + r.z(), now);
            told++;
        }
        return told;
    }

    /** Sends the notice: the lead line in gold, then the days left in gray. */
    public static void tell(ServerPlayer player, String server, int size, String reason, long until, long now) {
        player.m_213846_(lead(server, size, reason).m_6881_().m_130940_(ChatFormatting.GOLD));
        player.m_213846_(Component.m_237110_(
                "message.bsp_server_utilities.rooms.lost_hint", daysLeft(until, now))
                .m_130940_(ChatFormatting.GRAY));
    }

    /** The opening line of a notice, worded by why the room was lost. */
    public static Component lead(String server, int size, String reason) {
        return switch (reason) {
            case "freed" -> Component.m_237110_(
                    "message.bsp_server_utilities.rooms.freed", server, sizeName(size));
            case "given_back" -> Component.m_237110_(
                    "message.bsp_server_utilities.rooms.given_back", server, sizeName(size));
            default -> Component.m_237110_(
                    "message.bsp_server_utilities.rooms.lost", server, sizeName(size),
                    Component.m_237115_("message.bsp_server_utilities.rooms.reason." + RoomLosses.known(reason)));
        };
    }

    /** Whole days until the room is cleared, rounded up and never less than one. */
    public static long daysLeft(long until, long now) {
        // Rounds up to whole days. 1 ms left gives 1; 86_400_001 ms gives 2; a deadline already
        // passed still gives 1.
        return Math.max(1L, (until - now + 86_400_000L - 1) / 86_400_000L);
    }

    /** The room size as a translated name for the standard sizes, otherwise the plain number. */
    static Component sizeName(int size) {
        return switch (size) {
            // Only these sizes have translation keys; any other size is shown as its number.
            case 3, 5, 7, 9, 11, 13 ->
                    Component.m_237115_("message.bsp_server_utilities.rooms.size." + size);
            default -> Component.m_237113_(String.valueOf(size));
        };
    }

    public static void resetForTests() {
        PENDING.clear();
        TOLD_ELSEWHERE.clear();
    }

    public static void loggedInForTests(UUID player) {
        PENDING.put(player, LOGIN_DELAY_TICKS);
    }

    public static boolean pending(UUID player) {
        return PENDING.containsKey(player);
    }
}
