package com.tortavik.bsp_server_utilities.chunks;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraftforge.common.world.ForgeChunkManager;

import org.jetbrains.annotations.Nullable;

/**
 * Discovery of Forge chunk tickets: every chunk force-loaded in a level
 * by block or entity owners. The owner and mod id are read through
 * reflection from {@link ForgeChunkManager.TicketOwner}, as they are
 * not exposed.
 *
 * <p>Unloading and restoring go through the public
 * {@code forceChunk} API, with the ticket toggled off or on.</p>
 */
public final class ChunkTickets {

    /** Mod id whose tickets are never unloaded. */
    public static final String BSP_CORE = "bsp_core";

    /** One force-loaded chunk, in a form that round-trips back to Forge. */
    public record Ticket(String dimension, String modId, boolean entity, String owner,
                         long chunk, boolean ticking) {

        public String key() {
            // The key is the full encoding, so any key decodes back to the same ticket.
            return encode();
        }

        public String encode() {
            return String.join(SEP, dimension, modId, entity ? "e" : "b", owner, Long.toString(chunk),
                    ticking ? "t" : "n");
        }

        /** Parse {@link #encode()}, or null when it cannot be read. */
        @Nullable
        public static Ticket decode(String s) {
            String[] f = s.split(SEP, -1);
            // Limit -1 keeps an empty trailing field, so the count stays 6.
            if (f.length != 6) return null;
            try {
                return new Ticket(f[0], f[1], f[2].equals("e"), f[3], Long.parseLong(f[4]), f[5].equals("t"));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** The owning block position, or null for entity tickets. */
        @Nullable
        public BlockPos blockOwner() {
            if (entity) return null;
            // A block owner is stored as "x,y,z"; anything else gives null.
            String[] p = owner.split(",");
            try {
                return p.length == 3
                        ? new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]))
                        : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** The owning entity's id, or null for block tickets. */
        @Nullable
        public UUID entityOwner() {
            try {
                return entity ? UUID.fromString(owner) : null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        public ChunkPos chunkPos() {
            return new ChunkPos(chunk);
        }

        @Nullable
        public ServerLevel level(MinecraftServer server) {
            ResourceLocation id = ResourceLocation.m_135820_(dimension);
            return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        }

        public static Ticket ofBlock(ServerLevel level, String modId, BlockPos pos, long chunk, boolean ticking) {
            return new Ticket(level.m_46472_().m_135782_().toString(), modId, false,
                    pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_(), chunk, ticking);
        }
    }

    /** Field separator in an encoded ticket. */
    private static final String SEP = "\u001e";

    @Nullable
    private static Field modIdField;
    @Nullable
    private static Field ownerField;
    private static boolean warned;

    private ChunkTickets() {
    }

    private static boolean reflect() {
        // Only success is cached. A failure is retried on every call, but the warning is logged
        // once.
        if (modIdField != null) return true;
        try {
            Field m = ForgeChunkManager.TicketOwner.class.getDeclaredField("modId");
            Field o = ForgeChunkManager.TicketOwner.class.getDeclaredField("owner");
            m.setAccessible(true);
            o.setAccessible(true);
            modIdField = m;
            ownerField = o;
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!warned) {
                warned = true;
                BSPServerUtilities.LOGGER.warn("Chunk unloading is off: Forge's chunk tickets could not be read ({})", e.toString());
            }
            return false;
        }
    }

    /**
     * Every live ticket the server holds in one level. Empty when the
     * forced-chunk data is missing or the tickets cannot be read.
     */
    public static List<Ticket> live(ServerLevel level) {
        List<Ticket> out = new ArrayList<>();
        ForcedChunksSavedData data = level.m_8895_().m_164858_(ForcedChunksSavedData::m_151483_, "chunks");
        // If the fields cannot be read, the list is empty and nothing is ever suspended.
        if (data == null || !reflect()) return out;
        String dim = level.m_46472_().m_135782_().toString();
        // Four sources: block or entity owners, each plain or ticking. A chunk forced both ways
        // gives two tickets that differ only in the ticking flag.
        collect(out, dim, data.getBlockForcedChunks().getChunks(), false, false);
        collect(out, dim, data.getBlockForcedChunks().getTickingChunks(), false, true);
        collect(out, dim, data.getEntityForcedChunks().getChunks(), true, false);
        collect(out, dim, data.getEntityForcedChunks().getTickingChunks(), true, true);
        return out;
    }

    private static <T extends Comparable<? super T>> void collect(
            List<Ticket> out, String dim, Map<ForgeChunkManager.TicketOwner<T>, LongSet> map,
            boolean entity, boolean ticking) {
        // Iterates a copy so changes to Forge's map cannot break the loop.
        for (var e : Map.copyOf(map).entrySet()) {
            try {
                String modId = (String) modIdField.get(e.getKey());
                Object owner = ownerField.get(e.getKey());
                String o = owner instanceof BlockPos p
                        ? p.m_123341_() + "," + p.m_123342_() + "," + p.m_123343_()
                        : String.valueOf(owner);
                // One ticket per chunk; the owner and mod id are shared across them.
                for (long chunk : e.getValue().toLongArray()) {
                    out.add(new Ticket(dim, modId, entity, o, chunk, ticking));
                }
            } catch (IllegalAccessException | ClassCastException ignored) {
                // Skip tickets whose fields cannot be read.
            }
        }
    }

    /**
     * Stop forcing a ticket's chunk through Forge's API. Returns whether
     * Forge accepted the request.
     */
    public static boolean remove(ServerLevel level, Ticket t) {
        return force(level, t, false);
    }

    /** Re-force a ticket: the exact reversal of {@link #remove}. */
    public static boolean add(ServerLevel level, Ticket t) {
        return force(level, t, true);
    }

    /**
     * Remove and add pass identical arguments apart from the flag, so a restore reverses exactly
     * what a suspend did.
     */
    private static boolean force(ServerLevel level, Ticket t, boolean add) {
        ChunkPos c = t.chunkPos();
        BlockPos pos = t.blockOwner();
        UUID id = t.entityOwner();
        if (pos != null) {
            return ForgeChunkManager.forceChunk(level, t.modId(), pos, c.f_45578_, c.f_45579_, add, t.ticking());
        }
        // An entity ticket whose owner is not a UUID is never forced either way and returns false.
        return id != null && ForgeChunkManager.forceChunk(level, t.modId(), id, c.f_45578_, c.f_45579_, add, t.ticking());
    }
}
