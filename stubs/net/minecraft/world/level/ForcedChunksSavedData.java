// Stand-in for Minecraft's ForcedChunksSavedData: only the members this project calls.
package net.minecraft.world.level;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.world.ForgeChunkManager;

/** Forge's ticket trackers of a level ("chunks" in its data storage). */
public class ForcedChunksSavedData extends SavedData {
    /**
     * Only Forge's ticket trackers are kept here. The game's class also holds the vanilla
     * forced-chunk set, saved under Forced, which this stub neither loads nor writes.
     */
    private final ForgeChunkManager.TicketTracker<BlockPos> blockForcedChunks = new ForgeChunkManager.TicketTracker<>();
    private final ForgeChunkManager.TicketTracker<UUID> entityForcedChunks = new ForgeChunkManager.TicketTracker<>();

    public ForcedChunksSavedData() { }

    /** load */
    public static ForcedChunksSavedData m_151483_(CompoundTag tag) {
        ForcedChunksSavedData d = new ForcedChunksSavedData();
        for (Tag t : tag.m_128437_("BlockTickets", 10)) {
            CompoundTag c = (CompoundTag) t;
            d.blockForcedChunks.load(c.m_128461_("Mod"), new BlockPos(c.m_128451_("X"), c.m_128451_("Y"), c.m_128451_("Z")),
                    c.m_128454_("Chunk"), c.m_128471_("Ticking"));
        }
        for (Tag t : tag.m_128437_("EntityTickets", 10)) {
            CompoundTag c = (CompoundTag) t;
            d.entityForcedChunks.load(c.m_128461_("Mod"), c.m_128342_("Owner"), c.m_128454_("Chunk"), c.m_128471_("Ticking"));
        }
        return d;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag blocks = new ListTag();
        blockForcedChunks.forEach((mod, owner, chunk, ticking) -> {
            CompoundTag c = ticket(mod, chunk, ticking);
            c.m_128405_("X", owner.m_123341_());
            c.m_128405_("Y", owner.m_123342_());
            c.m_128405_("Z", owner.m_123343_());
            blocks.add(c);
        });
        ListTag entities = new ListTag();
        entityForcedChunks.forEach((mod, owner, chunk, ticking) -> {
            CompoundTag c = ticket(mod, chunk, ticking);
            c.m_128362_("Owner", owner);
            entities.add(c);
        });
        tag.m_128365_("BlockTickets", blocks);
        tag.m_128365_("EntityTickets", entities);
        return tag;
    }

    private static CompoundTag ticket(String mod, long chunk, boolean ticking) {
        CompoundTag c = new CompoundTag();
        c.m_128359_("Mod", mod);
        c.m_128356_("Chunk", chunk);
        c.m_128379_("Ticking", ticking);
        return c;
    }

    public ForgeChunkManager.TicketTracker<BlockPos> getBlockForcedChunks() { return blockForcedChunks; }
    public ForgeChunkManager.TicketTracker<UUID> getEntityForcedChunks() { return entityForcedChunks; }
}
