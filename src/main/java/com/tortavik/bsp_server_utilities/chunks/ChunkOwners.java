package com.tortavik.bsp_server_utilities.chunks;

import com.tortavik.bsp_server_utilities.compat.RegionGuard;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Finds who a ticket belongs to.
 *
 *  For a block ticket, in order: an owner saved in the block entity's NBT,
 *  the recorded placer of the block, then the land claim owner. For an
 *  entity ticket: the entity itself if it is a player, otherwise an owner
 *  saved in the entity's NBT.
 *  The NBT scan is depth-bounded; an owner nested deeper is not found. */
public final class ChunkOwners {
    private ChunkOwners() {}

    /** how deep the owner scan descends into nested compound tags */
    private static final int MAX_DEPTH = 4;

    /** Which resolution path produced the owner. */
    public enum How { MACHINE, PLACER, CLAIM, PLAYER, ENTITY }

    /** A resolved owner and the path that found them. */
    public record Found(UUID player, How how) {}

    public static String posKey(ServerLevel level, BlockPos pos) {
        // For example, "minecraft:overworld|10,64,-3". The same format must be used by whoever
        // records placers.
        return level.m_46472_().m_135782_() + "|" + pos.m_123341_() + "," + pos.m_123342_()
                + "," + pos.m_123343_();
    }

    public static @Nullable Found find(ServerLevel level, ChunkTickets.Ticket t, ChunkData data) {
        BlockPos pos = t.blockOwner();
        if (pos != null) {
            // an owner stored in the loaded block entity's data
            if (level.m_46749_(pos)) {
                BlockEntity be = level.m_7702_(pos);
                if (be != null) {
                    UUID saved = savedOwner(be.m_187482_());
                    if (saved != null) return new Found(saved, How.MACHINE);
                }
            }
            // otherwise the player recorded as placing the block
            UUID placer = data.placer(posKey(level, pos));
            if (placer != null) return new Found(placer, How.PLACER);
            // otherwise whoever owns the claim on the chunk
            UUID claim = RegionGuard.claimOwner(level, t.chunkPos());
            // No claim on the chunk means no owner is found.
            return claim == null ? null : new Found(claim, How.CLAIM);
        }
        // entity ticket: the entity may itself be a player
        UUID id = t.entityOwner();
        if (id == null) return null;
        // A UUID the profile cache knows counts as a player even while offline. That check comes
        // before the entity lookup.
        if (isPlayer(level.m_7654_(), id)) return new Found(id, How.PLAYER);
        Entity e = level.m_8791_(id);
        if (e != null) {
            // an owner stored in the entity's data, other than the entity itself
            UUID saved = savedOwner(e.m_20240_(new CompoundTag()));
            // An entity that names itself in its data does not count as its own owner.
            if (saved != null && !saved.equals(id)) return new Found(saved, How.ENTITY);
        }
        return null;
    }

    private static boolean isPlayer(MinecraftServer server, UUID id) {
        return server.m_6846_().m_11259_(id) != null
                || (server.m_129927_() != null && server.m_129927_().m_11002_(id).isPresent());
    }

    /** First UUID under any key that reads as an owner ("owner", "player" or
     *  "placer"), scanned depth-first. Accepts int-array UUIDs, UUID strings
     *  and Most/Least long pairs. */
    public static @Nullable UUID savedOwner(CompoundTag tag) {
        return savedOwner(tag, 0, false);
    }

    /** the recursive form: a value under an owner-ish key counts at any
     *  depth below it, but a Most/Least pair is only matched within the
     *  same tag. */
    static @Nullable UUID savedOwner(CompoundTag tag, int depth, boolean underOwnerKey) {
        for (String key : tag.m_128431_()) {
            String k = key.toLowerCase(Locale.ROOT);
            // Ownership is inherited. In {Owner:{Id:"..."}}, the Id string counts because it sits
            // under an owner key.
            boolean ownerKey = underOwnerKey || k.contains("owner") || k.contains("player")
                    || k.contains("placer");
            Tag t = tag.m_128423_(key);
            // A four-int array is the standard NBT form of a UUID.
            if (ownerKey && t instanceof IntArrayTag a && a.size() == 4) {
                return NbtUtils.m_129233_(a);
            }
            if (ownerKey && t instanceof StringTag s) {
                // A string that isn't a UUID is ignored, and the scan goes on.
                try { return UUID.fromString(s.m_7916_()); } catch (IllegalArgumentException ignored) {}
            }
            // The pair must share a prefix, as in "OwnerMost" and "OwnerLeast". The Least key is
            // looked up case-sensitively with a capital L.
            if (ownerKey && k.endsWith("most") && tag.m_128441_(key.substring(0, key.length() - 4) + "Least")) {
                return new UUID(tag.m_128454_(key), tag.m_128454_(key.substring(0, key.length() - 4) + "Least"));
            }
            // The root is depth 0, so tags down to depth 4 are scanned, but none below that.
            if (t instanceof CompoundTag c && depth < MAX_DEPTH) {
                UUID inner = savedOwner(c, depth + 1, ownerKey);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
