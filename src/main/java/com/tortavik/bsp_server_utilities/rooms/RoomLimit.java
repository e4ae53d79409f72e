package com.tortavik.bsp_server_utilities.rooms;

import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.compat.LuckPermsBridge;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps players inside their Compact Machines room quota. The count is of
 * rooms: entering a room a machine is already bound to is never refused, only
 * opening a new one.
 */
public final class RoomLimit {

    /** Right-click spam cannot turn into chat spam. */
    static final long REFUSED_EVERY_MS = 1000;
    /**
     * One minute between over-limit warnings, so entering one's own rooms repeatedly does not
     * repeat them.
     */
    static final long WARNED_EVERY_MS = 60_000;

    public enum Outcome {
        /** Not a room click, or Compact Machines is absent. */
        NONE,
        /** Entering the room the machine is already bound to. Not capped. */
        ENTER,
        /** Allowed, and opening a new room. */
        NEW_ALLOWED,
        /** Refused. The interaction is cancelled. */
        REFUSED
    }

    /**
     * Last time each player was told, in clock milliseconds. Entries are dropped on logout, so the
     * maps do not keep every player ever seen.
     */
    private static final Map<UUID, Long> REFUSED = new HashMap<>();
    private static final Map<UUID, Long> WARNED = new HashMap<>();
    private static LongSupplier clock = System::currentTimeMillis;

    private RoomLimit() {}

    public static void registerEvents() {
        // Logging out forgets the player's timestamps, so the next session's first message is
        // never held back.
        MinecraftForge.EVENT_BUS.addListener(RoomLimit::onRightClick);
        MinecraftForge.EVENT_BUS.addListener(
            (PlayerEvent.PlayerLoggedOutEvent e) -> forget(e.getEntity().m_20148_()));
    }

    static void onRightClick(PlayerInteractEvent.RightClickBlock e) {
        if (e.getLevel().m_5776_()) return;
        if (!(e.getEntity() instanceof ServerPlayer player)) return;
        if (click(player, e.getLevel(), e.getPos()) != Outcome.REFUSED) return;

        e.setCanceled(true);
        // The cancelled interaction reports a failure.
        e.setCancellationResult(InteractionResult.FAIL);
    }

    /** Pure of the event type, so the cap is testable without a firing one. */
    public static Outcome click(ServerPlayer player, Level level, BlockPos pos) {
        // Cheapest checks first: the room list is only consulted for a machine clicked with a
        // shrinking device.
        if (!CompactMachines.present()) return Outcome.NONE;
        if (!CompactMachines.isMachine(level.m_8055_(pos))) return Outcome.NONE;
        if (!CompactMachines.isShrinkingDevice(player.m_21205_())) return Outcome.NONE;

        MinecraftServer server = player.f_8924_;
        RoomSettings s = RoomSettings.current();

        Optional<ChunkPos> room = CompactMachines.connectedRoom(level.m_7702_(pos));
        // A machine still bound to a freed room is unbound, and the click is
        // treated as opening a new room.
        if (room.isPresent()
            && CompactMachines.room(server, room.get()).map(CompactMachines.Room::freed).orElse(false)) {
            // Unbinding here means the click goes on through the limit check like any new room.
            CompactMachines.disconnect(level.m_7702_(pos));
            room = Optional.empty();
        }

        if (room.isPresent()) {
            warnIfOver(player, server, room.get(), s);
            return Outcome.ENTER;
        }

        boolean exempt = exempt(
            player.m_20310_(2),
            LuckPermsBridge.groupsOf(player.m_20148_()),
            s.exemptGroup());

        // Counting is skipped when its answer cannot matter: limiting off, or
        // the player exempt.
        int count = s.limited() && !exempt
            ? RoomList.count(server, player.m_20148_())
            : 0;

        // The room may open, so the list is marked for an early refresh and the new room counts
        // soon after.
        if (refuses(s.limited(), exempt, count, s.limit())) {
            if (due(REFUSED, player.m_20148_(), clock.getAsLong(), REFUSED_EVERY_MS)) {
                // Action bar, not chat: holding the right mouse button repeats this.
                player.m_5661_(refusal(count, s.limit()), true);
            }
            return Outcome.REFUSED;
        }

        RoomList.changed();
        return Outcome.NEW_ALLOWED;
    }

    /**
     * A player can be over the limit, from rooms made before it or an
     * exemption that ran out. When they enter one of their own rooms they are
     * told by how much, at most once a minute.
     */
    private static void warnIfOver(ServerPlayer player, MinecraftServer server,
            ChunkPos room, RoomSettings s) {
        if (!s.limited()) return;
        if (exempt(
                player.m_20310_(2),
                LuckPermsBridge.groupsOf(player.m_20148_()),
                s.exemptGroup())) return;

        Optional<CompactMachines.Room> read = CompactMachines.room(server, room);
        if (read.isEmpty() || !player.m_20148_().equals(read.get().owner())) return;

        int count = RoomList.count(server, player.m_20148_());
        if (count <= s.limit()) return;
        if (!due(WARNED, player.m_20148_(), clock.getAsLong(), WARNED_EVERY_MS)) return;

        int over = count - s.limit();
        player.m_213846_(Component.m_237110_(
                "message.bsp_server_utilities.rooms.over",
                count, s.limit(), over).m_130940_(ChatFormatting.GOLD));
        player.m_213846_(Component.m_237110_(
                "message.bsp_server_utilities.rooms.over_hint",
                over).m_130940_(ChatFormatting.GOLD));
    }

    /** Operators, and members of the exempt group, are never capped. */
    public static boolean exempt(boolean operator, Set<String> groups, String exemptGroup) {
        // Groups are matched against the lower-cased exempt group, so they must be supplied in
        // lower case. An empty exempt group exempts nobody by group.
        return operator || (!exemptGroup.isEmpty() && groups.contains(exemptGroup.toLowerCase(Locale.ROOT)));
    }

    /** `>=`, not `>`: the limit is the number of rooms allowed. */
    public static boolean refuses(boolean limited, boolean exempt, int count, int limit) {
        // Limit 3, count 3: refused, because a new room would make four.
        return limited && !exempt && count >= limit;
    }

    /** How many rooms the player must give back before a new one is allowed. */
    public static int toGiveBack(int count, int limit) {
        // Count 5, limit 3: 3 to give back, leaving 2 so the next new room makes 3.
        return Math.max(0, count - limit + 1);
    }

    public static Component refusal(int count, int limit) {
        // At the limit exactly, the "full" message is used. Over it, the message also says how
        // many rooms to give back.
        if (count <= limit) {
            return Component.m_237110_(
                "message.bsp_server_utilities.rooms.refused_full",
                c(count), c(limit));
        }
        return Component.m_237110_(
            "message.bsp_server_utilities.rooms.refused_over",
            c(count), c(limit), toGiveBack(count, limit));
    }

    private static Component c(int value) {
        return Component.m_237113_(String.valueOf(value)).m_130940_(ChatFormatting.YELLOW);
    }

    /** True when enough time has passed to say it again. Records the time. */
    static boolean due(Map<UUID, Long> last, UUID player, long now, long every) {
        Long at = last.get(player);
        // The first call for a player is always due. With every = 1000 and a last message at 5000,
        // 5999 is not due and 6000 is.
        if (at != null && now - at < every) return false;
        // Only a message actually sent restarts the window.
        last.put(player, now);
        return true;
    }

    static void forget(UUID player) {
        REFUSED.remove(player);
        WARNED.remove(player);
    }

    public static void resetForTests(@Nullable LongSupplier testClock) {
        clock = testClock != null ? testClock : System::currentTimeMillis;
        REFUSED.clear();
        WARNED.clear();
    }

    public static Long refusedAt(UUID player) { return REFUSED.get(player); }

    public static Long warnedAt(UUID player) { return WARNED.get(player); }
}
