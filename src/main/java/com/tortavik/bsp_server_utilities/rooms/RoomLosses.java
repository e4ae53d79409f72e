package com.tortavik.bsp_server_utilities.rooms;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.compat.InventorySync;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * A room loses its machine when a Compact Machine item bound to it is gone.
 * The room then enters grace: it no longer counts against its owner and is
 * cleared after the grace days, unless a machine bound to it is placed again.
 *
 * <p>A machine that BSP-InventorySync marked with another home server is
 * forwarded to that server instead of being handled here.
 */
public final class RoomLosses {

    public static final String KIND_LOST = "cm_lost";

    /** BSP-InventorySync's mod id and its machine-home tag. */
    public static final String INVENTORY_SYNC = "bsp_inventorysync";
    public static final String HOME_TAG = "bsp_inventorysync:home";

    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    static final long DAY_MS = 86_400_000L;

    /** Every reason a loss may carry. */
    public static final Set<String> REASONS = Set.of(
        "burnt", "exploded", "cactus", "crushed", "destroyed",
        "despawned", "cleared", "void", "inside", "given_back", "freed");

    private static LongSupplier clock = System::currentTimeMillis;
    private static boolean warnedNoSync;

    /** Where a lost machine's consequences may be acted on. */
    public enum Route {
        /** Handle the loss on this server. */
        HERE,
        /** The machine's home is another server: forward it there. */
        FORWARD,
        /** No home mark while BSP-InventorySync is installed: left alone. */
        IGNORE
    }

    private RoomLosses() {}

    public static void registerEvents() {
        // Lowest priority, so listeners that keep the item alive decide first.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST,
            (ItemExpireEvent e) -> itemGone(e.getEntity(), "despawned"));
        // An item leaving its level below the level's floor fell into the void.
        MinecraftForge.EVENT_BUS.addListener((EntityLeaveLevelEvent e) -> {
            if (e.getEntity().m_20186_() < e.getLevel().m_141937_()) itemGone(e.getEntity(), "void");
        });

        MinecraftForge.EVENT_BUS.addListener(
            (BlockEvent.EntityPlaceEvent e) -> {
                if (e.getLevel().m_5776_() || !CompactMachines.isMachine(e.getPlacedBlock())) {
                    return;
                }
                LevelAccessor accessor = e.getLevel();
                if (!(accessor instanceof ServerLevel level)) return;

                // Cancelling the event refuses the placement.
                if (refusesRevive(level, e.getPos(), e.getEntity())) {
                    // The machine is not placed.
                    e.setCanceled(true);
                    return;
                }
                // A placed machine may bring a room back, so the list is stale.
                RoomList.changed();
            });
    }

    public static void registerNotices() {
        Storage.on(KIND_LOST, (server, n) -> {
            // Payload lines: target server, room x, room z, reason. It is the format built for
            // FORWARD in itemGone.
            String[] p = n.payload().split("\n");
            // Short payloads, and losses meant for another server, are dropped.
            if (p.length < 4 || !p[0].equalsIgnoreCase(Storage.currentServerId())) return;
            try {
                // The reason is checked against REASONS inside lose.
                lose(server, new ChunkPos(Integer.parseInt(p[1]), Integer.parseInt(p[2])), p[3]);
            } catch (NumberFormatException ignored) {
            }
        });
    }

    /** Home says us → act; home says another server → forward; nobody flagged it → act only without InventorySync. */
    public static Route route(@Nullable String home, boolean inventorySyncHere,
            String self) {
        // A blank home counts as no home.
        if (home == null || home.isBlank()) return inventorySyncHere ? Route.IGNORE : Route.HERE;
        return home.equalsIgnoreCase(self) ? Route.HERE : Route.FORWARD;
    }

    /** The loss reason for a damage source. */
    public static String reason(DamageSource source) {
        // The first match wins, so fire is checked before explosion and both before cactus or
        // crushing.
        if (source.m_269533_(DamageTypeTags.f_268745_)) return "burnt";
        if (source.m_269533_(DamageTypeTags.f_268415_)) return "exploded";
        if (source.m_276093_(DamageTypes.f_268585_)) return "cactus";
        if (source.m_276093_(DamageTypes.f_268526_)) return "crushed";
        return "destroyed";
    }

    /**
     * Placing a machine bound to a room in grace brings the room back, and it
     * counts against its owner again. When the owner is at the limit, the
     * machine is unbound and the placement refused.
     *
     * @return true when the placement must be refused
     */
    public static boolean refusesRevive(ServerLevel level, BlockPos pos,
            @Nullable Entity placer) {
        if (!CompactMachines.present()) return false;

        MinecraftServer server = level.m_7654_();
        Optional<ChunkPos> room = CompactMachines.connectedRoom(level.m_7702_(pos));
        // Only a room in grace can be revived; any other placement is let through.
        Optional<RoomGrace.Entry> g = room.flatMap(r -> RoomGrace.get(server).get(r));
        if (g.isEmpty()) return false;

        RoomSettings s = RoomSettings.current();
        UUID owner = g.get().owner();
        // The grace room is not in this count, so count equal to the limit means reviving would go
        // over it.
        int count = RoomList.count(server, owner);
        if (!reviveRefused(s.limited(), RoomsAdmin.exempt(server, owner, s.exemptGroup()),
                count, s.limit())) {
            return false;
        }

        // Unbound before refusing, so the machine no longer points at the room in grace.
        CompactMachines.disconnect(level.m_7702_(pos));

        // Only a player placer is told.
        if (placer instanceof ServerPlayer p) {
            p.m_5661_(Component.m_237110_(p.m_20148_().equals(owner)
                    ? "message.bsp_server_utilities.rooms.revive_refused_own"
                    : "message.bsp_server_utilities.rooms.revive_refused",
                count, s.limit()), true);
        }
        return true;
    }

    public static boolean reviveRefused(boolean limited, boolean exempt, int count, int limit) {
        // Same rule as RoomLimit.refuses. Limit 3, count 3: refused.
        return limited && !exempt && count >= limit;
    }

    @Nullable
    static String home(@Nullable CompoundTag tag) {
        // 8 is the string tag type.
        return tag != null && tag.m_128425_(HOME_TAG, 8)
            ? tag.m_128461_(HOME_TAG) : null;
    }

    public static void itemGone(Entity entity, String reason) {
        if (!(entity instanceof ItemEntity item)) return;
        if (!(item.m_9236_() instanceof ServerLevel level)) return;
        if (!CompactMachines.present()) return;

        // Resolved before the home lookup: most items are not machines bound
        // to a room.
        Optional<ChunkPos> room = CompactMachines.itemRoom(item.m_32055_());
        if (room.isEmpty()) return;

        MinecraftServer server = level.m_7654_();
        String home = home(item.m_32055_().m_41783_());
        // ModList is null-checked before use.
        boolean installed = ModList.get() != null && ModList.get().isLoaded(INVENTORY_SYNC);

        // With BSP-InventorySync installed but not syncing here, machines carry
        // no home mark and are ignored. Say so once.
        if (installed && home == null && !warnedNoSync && !InventorySync.syncsHere()) {
            warnedNoSync = true;
            BSPServerUtilities.LOGGER.warn(
                "A Compact Machine bound to a room was lost here, but BSP-InventorySync is not"
                + " syncing on this server, so it is not marked with its home server: no room is"
                + " put into grace for it. Start BSP-InventorySync's sync (its database) for lost"
                + " machines to free their rooms.");
        }

        switch (route(home, installed, Storage.currentServerId())) {
            case HERE -> lose(server, room.get(), reason);
            // The payload matches what registerNotices parses on the receiving server.
            case FORWARD -> RoomOutbox.send(KIND_LOST, home, room.get().f_45578_,
                room.get().f_45579_,
                home + "\n" + room.get().f_45578_ + "\n" + room.get().f_45579_ + "\n" + reason,
                clock.getAsLong());
            case IGNORE -> {}
        }
    }

    /**
     * Enter grace: the room no longer counts and is cleared after the grace
     * period, unless a machine bound to it is placed back in time.
     */
    public static boolean lose(MinecraftServer server, ChunkPos room, String reason) {
        // Unknown reasons become "destroyed" before anything is stored or shown.
        reason = known(reason);
        Optional<CompactMachines.Room> read = CompactMachines.room(server, room);
        if (read.isEmpty() || read.get().freed()) return false;
        RoomGrace grace = RoomGrace.get(server);
        // A room already in grace keeps its first deadline; a second loss report does not extend
        // it.
        if (grace.contains(room)) return false;

        // A placed machine is still bound to the room: it is not lost.
        if (!CompactMachines.machinesFor(server, room).isEmpty()) return false;

        CompactMachines.Room r = read.get();
        long now = clock.getAsLong();
        int days = RoomSettings.current().graceDays();
        ServerPlayer owner = server.m_6846_().m_11259_(r.owner());

        RoomGrace.Entry e = new RoomGrace.Entry(room, r.owner(), r.size(), now,
            now + days * DAY_MS, reason, owner != null);
        grace.put(e);

        // An online owner is told now.
        if (owner != null) {
            RoomNotices.tell(owner, Storage.currentServerId(), e.size(), e.reason(), e.until(), now);
        }

        RoomList.changed();
        BSPServerUtilities.LOGGER.info(
            "Compact Machines room {} ({}) of {} lost its machine ({}): it no longer counts and"
                + " is cleared in {} days unless a machine bound to it is placed",
            room, r.size(), r.owner(), reason, days);
        return true;
    }

    /** Only known words may land in chat and on disk, from any server. */
    public static String known(@Nullable String reason) {
        // Null and any word outside REASONS become "destroyed".
        return reason != null && REASONS.contains(reason) ? reason : "destroyed";
    }

    public static void useClockForTests(@Nullable LongSupplier testClock) {
        clock = testClock != null ? testClock : System::currentTimeMillis;
    }

    static long now() {
        return clock.getAsLong();
    }
}
