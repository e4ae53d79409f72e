// Stand-in for Forge's ForgeChunkManager: only the members this project calls.
package net.minecraftforge.common.world;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;

/**
 * Mod chunk tickets: chunks kept loaded per level, mod and owner (a block position or an entity
 * UUID). The tickets live in the level's ForcedChunksSavedData ("chunks").
 */
public class ForgeChunkManager {
    private ForgeChunkManager() {
    }

    /** Forces (add) or releases a chunk for a block owner. Returns whether the tickets changed. */
    public static boolean forceChunk(ServerLevel level, String modId, BlockPos owner, int chunkX, int chunkZ,
                                     boolean add, boolean ticking) {
        return force(level, modId, owner, chunkX, chunkZ, add, ticking, ForcedChunksSavedData::getBlockForcedChunks);
    }

    /** Forces (add) or releases a chunk for an entity owner. Returns whether the tickets changed. */
    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ,
                                     boolean add, boolean ticking) {
        return force(level, modId, owner, chunkX, chunkZ, add, ticking, ForcedChunksSavedData::getEntityForcedChunks);
    }

    private static <T extends Comparable<? super T>> boolean force(ServerLevel level, String modId, T owner,
            int chunkX, int chunkZ, boolean add, boolean ticking,
            Function<ForcedChunksSavedData, TicketTracker<T>> tracker) {
        ForcedChunksSavedData data = level.m_8895_().m_164861_(ForcedChunksSavedData::m_151483_,
                ForcedChunksSavedData::new, "chunks");
        TicketOwner<T> key = new TicketOwner<>(modId, owner);
        long chunk = ChunkPos.m_45589_(chunkX, chunkZ);
        boolean changed = add ? tracker.apply(data).add(key, chunk, ticking) : tracker.apply(data).remove(key, chunk, ticking);
        if (changed) data.m_77762_();
        return changed;
    }

    /** Who holds a ticket: a mod id and an owner. */
    public static class TicketOwner<T extends Comparable<? super T>> implements Comparable<TicketOwner<T>> {
        private final String modId;
        private final T owner;

        TicketOwner(String modId, T owner) {
            this.modId = modId;
            this.owner = owner;
        }

        @Override
        public int compareTo(TicketOwner<T> other) {
            int c = modId.compareTo(other.modId);
            return c != 0 ? c : owner.compareTo(other.owner);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TicketOwner<?> t && modId.equals(t.modId) && Objects.equals(owner, t.owner);
        }

        @Override
        public int hashCode() {
            return Objects.hash(modId, owner);
        }

        @Override
        public String toString() {
            return "TicketOwner{" + modId + ", " + owner + "}";
        }
    }

    /** The forced chunks of one kind of owner, plain and ticking, per owner. */
    public static class TicketTracker<T extends Comparable<? super T>> {
        private final Map<TicketOwner<T>, LongSet> chunks = new HashMap<>();
        private final Map<TicketOwner<T>, LongSet> tickingChunks = new HashMap<>();

        public Map<TicketOwner<T>, LongSet> getChunks() {
            return chunks;
        }

        public Map<TicketOwner<T>, LongSet> getTickingChunks() {
            return tickingChunks;
        }

        public boolean isEmpty() {
            return chunks.isEmpty() && tickingChunks.isEmpty();
        }

        synchronized boolean add(TicketOwner<T> owner, long chunk, boolean ticking) {
            return (ticking ? tickingChunks : chunks).computeIfAbsent(owner, o -> new LongOpenHashSet()).add(chunk);
        }

        synchronized boolean remove(TicketOwner<T> owner, long chunk, boolean ticking) {
            Map<TicketOwner<T>, LongSet> map = ticking ? tickingChunks : chunks;
            LongSet set = map.get(owner);
            if (set == null || !set.remove(chunk)) return false;
            if (set.isEmpty()) map.remove(owner);
            return true;
        }

        /** Adds a ticket read back from saved data. */
        public void load(String modId, T owner, long chunk, boolean ticking) {
            add(new TicketOwner<>(modId, owner), chunk, ticking);
        }

        /** Every ticket, for saving: (modId, owner, chunk, ticking). */
        public synchronized void forEach(TicketVisitor<T> visitor) {
            chunks.forEach((o, set) -> set.forEach((long c) -> visitor.visit(o.modId, o.owner, c, false)));
            tickingChunks.forEach((o, set) -> set.forEach((long c) -> visitor.visit(o.modId, o.owner, c, true)));
        }
    }

    public interface TicketVisitor<T> {
        void visit(String modId, T owner, long chunk, boolean ticking);
    }
}
