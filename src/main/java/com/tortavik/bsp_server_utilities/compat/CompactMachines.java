package com.tortavik.bsp_server_utilities.compat;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;

import dev.compactmods.machines.api.dimension.CompactDimension;
import dev.compactmods.machines.api.room.upgrade.RoomUpgrade;
import dev.compactmods.machines.machine.CompactMachineBlockEntity;
import dev.compactmods.machines.machine.graph.DimensionMachineGraph;
import dev.compactmods.machines.room.data.CompactRoomData;
import dev.compactmods.machines.tunnel.TunnelHelper;
import dev.compactmods.machines.tunnel.graph.TunnelConnectionGraph;
import dev.compactmods.machines.upgrade.MachineRoomUpgrades;
import dev.compactmods.machines.upgrade.RoomUpgradeManager;
import dev.compactmods.machines.util.PlayerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Everything we ask Compact Machines, and the only place that touches its classes.
 *
 * <p>Soft and optional. {@link #present()} is false when the mod is absent, is a different
 * version, or failed once. Everything returns its empty answer when it is not present.</p>
 */
public final class CompactMachines {

    public static final String MODID = "compactmachines";

    /** The only Compact Machines version whose classes are read here; any other is left alone. */
    public static final String VERSION = "6.0.3";

    /** The dimension the rooms live in. */
    public static final ResourceKey<Level> ROOMS_LEVEL = ResourceKey.m_135785_(
        Registries.f_256858_,
        new ResourceLocation(MODID, "compact_world"));

    public static final ResourceLocation SHRINKING_DEVICE =
        new ResourceLocation(MODID, "personal_shrinking_device");

    /** The owner of a room nobody owns. */
    public static final UUID NO_OWNER = new UUID(0L, 0L);

    /** The six machine block ids. */
    static final Set<String> MACHINES = Set.of(
        "machine_tiny", "machine_small", "machine_normal", "machine_large",
        "machine_giant", "machine_maximum");

    /** The tag on a machine item holding the room it is bound to, as an int array of x and z. */
    static final String ROOM_TAG = "room_pos";

    /**
     * Null means not yet decided. It is decided once and never recomputed, so a first call made
     * while the mod list is null counts as absent for the whole run.
     */
    @Nullable
    private static Boolean usable;
    /** Set once a read fails; from then on the mod is treated as not present. */
    private static boolean failed;

    /** A room reduced to the facts we key on. */
    public record Room(ChunkPos pos, UUID owner, int size, @Nullable String name) {
        /** Owned by nobody. */
        public boolean freed() { return NO_OWNER.equals(owner); }

        @Nullable
        public String name() { return name; }
    }

    private CompactMachines() {}

    /** Pure, so the version policy is tested rather than argued. */
    public static String verdict(Optional<String> installedVersion) {
        if (installedVersion.isEmpty()) return "absent";
        // Exact string match: only "6.0.3" gives "ok", while "6.0.4" gives "version 6.0.4".
        return VERSION.equals(installedVersion.get()) ? "ok" : "version " + installedVersion.get();
    }

    /** Whether our reads of the mod are trustworthy at all. */
    public static boolean present() {
        // failed is never cleared, so one failed read turns every query off until restart.
        if (failed) return false;
        if (usable == null) {
            ModList mods = ModList.get();
            Optional<String> installed = mods == null ? Optional.empty()
                : mods.getModContainerById(MODID).map(c -> c.getModInfo().getVersion().toString());
            String verdict = verdict(installed);
            usable = verdict.equals("ok");
            // "Not counted", not "not installed": the mod IS there, and the limit is not on it.
            if (verdict.startsWith("version")) {
                BSPServerUtilities.LOGGER.warn("Compact Machines {} is loaded, but the room limit reads only {}: rooms are not counted or limited",
                    installed.get(), VERSION);
            }
        }
        return usable;
    }

    /**
     * Every read of the mod goes through here, so a failure turns the integration off instead of
     * throwing into the caller.
     */
    private static <T> T call(Supplier<T> read, T none) {
        // The present check comes before the supplier runs, so Cm and the mod's classes are never
        // loaded when the mod is absent or mismatched.
        if (!present()) return none;
        try {
            return read.get();
        } catch (RuntimeException | LinkageError e) {
            failed = true;
            BSPServerUtilities.LOGGER.warn("Compact Machines could not be read; rooms are not counted or limited until the next start: {}", e.toString());
            return none;
        }
    }

    /** Every room in the pocket dimension. */
    public static List<Room> rooms(MinecraftServer server) {
        return call(() -> Cm.rooms(server), List.of());
    }

    /** The room at a position, if that position is one. */
    public static Optional<Room> room(MinecraftServer server, ChunkPos pos) {
        return call(() -> Cm.room(server, pos), Optional.empty());
    }

    /** Rooms held, by who holds them. Free rooms are nobody's, so they are counted for nobody. */
    public static Map<UUID, Integer> countsByOwner(MinecraftServer server) {
        return counts(rooms(server));
    }

    public static int countOwnedBy(MinecraftServer server, UUID player) {
        // 0 for a player with no rooms, and for everyone when the mod is not present.
        return countsByOwner(server).getOrDefault(player, 0);
    }

    /** Pure, so the counting is tested without a server. */
    public static Map<UUID, Integer> counts(Collection<Room> rooms) {
        Map<UUID, Integer> out = new HashMap<>();
        for (Room r : rooms) {
            // Null and NO_OWNER owners are skipped. Rooms owned by A, A, nobody and B give {A=2,
            // B=1}.
            if (r.owner() != null && !r.freed()) out.merge(r.owner(), 1, Integer::sum);
        }
        return out;
    }

    /** Whether a position is inside a room, and which one. */
    public static Optional<ChunkPos> roomAt(ServerLevel level, BlockPos pos) {
        // The dimension is checked before call(), so positions in other levels never touch the
        // mod's classes.
        if (!level.m_46472_().equals(ROOMS_LEVEL)) return Optional.empty();
        // A room is keyed by the chunk that holds the block.
        ChunkPos chunk = new ChunkPos(pos);
        return call(() -> Cm.isRoom(level, chunk) ? Optional.of(chunk) : Optional.empty(), Optional.empty());
    }

    /** A Compact Machines machine block, read by registry name. */
    public static boolean isMachine(BlockState state) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // Both the namespace and the path must match.
        return id != null && MODID.equals(id.m_135827_()) && MACHINES.contains(id.m_135815_());
    }

    /**
     * A machine as an item, bound or not, read by registry name rather than by instance so the
     * mod's classes are not loaded.
     */
    public static boolean isMachineItem(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && MODID.equals(id.m_135827_()) && MACHINES.contains(id.m_135815_());
    }

    /** The personal shrinking device, read by registry name. */
    public static boolean isShrinkingDevice(ItemStack stack) {
        return !stack.m_41619_()
            && SHRINKING_DEVICE.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    /** The room a block entity hangs off, if it has one: an unwired machine has none. */
    public static Optional<ChunkPos> connectedRoom(@Nullable BlockEntity machine) {
        if (machine == null) return Optional.empty();
        return call(() -> Cm.connectedRoom(machine), Optional.empty());
    }

    /** The room a machine item is bound to, if it still is. */
    public static Optional<ChunkPos> itemRoom(ItemStack stack) {
        if (!isMachineItem(stack)) return Optional.empty();
        return roomTag(stack.m_41783_());
    }

    /** The room in a tag, only when it holds an int array (tag type 11) of exactly two values. */
    public static Optional<ChunkPos> roomTag(@Nullable CompoundTag tag) {
        if (tag == null || !tag.m_128425_(ROOM_TAG, 11)) return Optional.empty();
        int[] xz = tag.m_128465_(ROOM_TAG);
        // Any other length gives empty; the array is not trimmed.
        return xz.length == 2 ? Optional.of(new ChunkPos(xz[0], xz[1])) : Optional.empty();
    }

    /** The machines connected to a room, across every dimension of the server. */
    public static List<GlobalPos> machinesFor(MinecraftServer server, ChunkPos room) {
        return call(() -> Cm.machinesFor(server, room), List.of());
    }

    public static final ResourceLocation TUNNEL_WALL = new ResourceLocation(MODID, "tunnel_wall");
    public static final ResourceLocation SOLID_WALL = new ResourceLocation(MODID, "solid_wall");

    /** The room's interior. */
    public static Optional<AABB> roomBounds(MinecraftServer server, ChunkPos room) {
        return call(() -> Cm.bounds(server, room), Optional.empty());
    }

    /** Cuts a machine off from its room. */
    public static void disconnect(@Nullable BlockEntity machine) {
        if (machine != null) {
            // The supplier returns null only so the void action gets call()'s failure handling.
            call(() -> {
                Cm.disconnect(machine);
                return null;
            }, null);
        }
    }

    /** Sends a player to their respawn point, or the overworld. */
    public static void sendOut(MinecraftServer server, ServerPlayer player) {
        call(() -> {
            Cm.sendOut(server, player);
            return null;
        }, null);
    }

    /** Clears a room and keeps it registered for nobody. */
    public static boolean forgetRoom(MinecraftServer server, ChunkPos room) {
        // False when the mod is not present, when a read failed, when the room is unknown, or when
        // re-registering fails.
        return call(() -> Cm.forget(server, room), false);
    }

    /**
     * Holds every reference to Compact Machines' classes, so they are only loaded when one of
     * these methods runs.
     */
    private static final class Cm {
        @Nullable private static CompactRoomData data(MinecraftServer server) {
            ServerLevel rooms = CompactDimension.forServer(server);
            return rooms == null ? null : CompactRoomData.get(rooms);
        }

        private static Room room(ChunkPos pos, CompactRoomData.RoomData r) {
            return new Room(pos, r.getOwner(), r.getSize().getInternalSize(), r.getName().orElse(null));
        }

        static List<Room> rooms(MinecraftServer server) {
            CompactRoomData data = data(server);
            if (data == null) return List.of();
            List<Room> out = new ArrayList<>();
            // A position whose data is gone by the time forRoom is asked is skipped.
            data.stream().forEach(pos -> data.forRoom(pos).ifPresent(r -> out.add(room(pos, r))));
            return out;
        }

        static Optional<Room> room(MinecraftServer server, ChunkPos pos) {
            CompactRoomData data = data(server);
            return data == null ? Optional.empty() : data.forRoom(pos).map(r -> room(pos, r));
        }

        static boolean isRoom(ServerLevel rooms, ChunkPos pos) {
            return CompactRoomData.get(rooms).isRegistered(pos);
        }

        static Optional<ChunkPos> connectedRoom(BlockEntity machine) {
            return machine instanceof CompactMachineBlockEntity m
                ? m.getConnectedRoom() : Optional.empty();
        }

        /** The room's interior, as the room data gives it. */
        static Optional<AABB> bounds(MinecraftServer server, ChunkPos room) {
            CompactRoomData data = data(server);
            return data == null ? Optional.empty() : data.forRoom(room).map(CompactRoomData.RoomData::getRoomBounds);
        }

        static void disconnect(BlockEntity machine) {
            // Other block entities, and machines not in a ServerLevel, are left untouched.
            if (!(machine instanceof CompactMachineBlockEntity m) || !(m.m_58904_() instanceof ServerLevel level)) return;
            Optional<ChunkPos> room = m.getConnectedRoom();
            ServerLevel compact = CompactDimension.forServer(level.m_7654_());
            if (room.isPresent() && compact != null) {
                // Tunnels are unregistered before disconnect(), while the connected room can still
                // be read.
                TunnelConnectionGraph.forRoom(compact, room.get()).unregister(m.m_58899_());
            }
            // disconnect() can throw a NullPointerException; then only mark the block entity changed.
            try { m.disconnect(); } catch (NullPointerException e) { m.m_6596_(); }
        }

        static void sendOut(MinecraftServer server, ServerPlayer player) {
            PlayerUtil.teleportPlayerToRespawnOrOverworld(server, player);
        }

        /**
         * Clears a room's tunnels, upgrades and machine links, then registers it again for no
         * owner so its place stays taken.
         */
        static boolean forget(MinecraftServer server, ChunkPos room) {
            ServerLevel rooms = CompactDimension.forServer(server);
            if (rooms == null) return false;
            CompactRoomData data = CompactRoomData.get(rooms);
            // Read before the room is removed, because its size is reused when it is registered
            // again.
            Optional<CompactRoomData.RoomData> old = data.forRoom(room);
            if (old.isEmpty()) return false;

            TunnelConnectionGraph tunnels = TunnelConnectionGraph.forRoom(rooms, room);
            tunnels.clear();
            tunnels.m_77762_();

            TunnelHelper.setChunkMode(rooms, room, false);

            RoomUpgradeManager upgrades = RoomUpgradeManager.get(rooms);
            for (RoomUpgrade u : MachineRoomUpgrades.REGISTRY.get().getValues()) {
                // Only upgrades the room has are removed, and each one's onRemoved runs after its
                // removal.
                if (upgrades.hasUpgrade(room, u)) {
                    upgrades.removeUpgrade(u, room);
                    u.onRemoved(rooms, room);
                }
            }

            // A room's machines may sit in any dimension, so every level's graph is checked. Only
            // graphs that hold the room are changed.
            for (ServerLevel level : server.m_129785_()) {
                DimensionMachineGraph graph = DimensionMachineGraph.forDimension(level);
                if (graph.getRoomNode(room).isPresent()) {
                    graph.removeRoom(room);
                    graph.m_77762_();
                }
            }
            // If registration below fails, the room stays removed. The clearing above is not
            // undone.
            data.remove(room);

            try {
                // Registered with NO_OWNER, so freed() is true and counts() gives it to nobody.
                data.createNew()
                    .owner(NO_OWNER)
                    .size(old.get().getSize())
                    .chunk(room)
                    .register();
                return true;
            } catch (Exception e) {
                BSPServerUtilities.LOGGER.error("Compact Machines room {} could not be kept for nobody after it was cleared; the next new room may be placed on an existing one: {}", room, e.toString());
                return false;
            }
        }

        static List<GlobalPos> machinesFor(MinecraftServer server, ChunkPos room) {
            List<GlobalPos> out = new ArrayList<>();
            for (ServerLevel level : server.m_129785_()) {
                for (var pos : DimensionMachineGraph.forDimension(level).getMachinesFor(room)) {
                    // Each position is paired with the dimension of the level it was found in.
                    out.add(GlobalPos.m_122643_(level.m_46472_(), pos));
                }
            }
            return out;
        }
    }
}
