// Stand-in for Minecraft's ServerLevel: only the members this project calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** A server dimension: the level's maps plus its server, players, data storage and chunk tickets. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final LongSet forcedChunks = new LongLinkedOpenHashSet();
    private BlockPos spawnPos = new BlockPos(0, 64, 0);

    /** A level of the server; its saved data lives under dataDir. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataDir) {
        super(dimension, typeOf(dimension), false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataDir);
    }

    @Override public MinecraftServer m_7654_() { return server; }          // getServer
    public DimensionDataStorage m_8895_() { return dataStorage; }          // getDataStorage
    public ServerChunkCache m_7726_() { return chunkSource; }              // getChunkSource
    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(1.5f); } // getCurrentDifficultyAt

    public BlockPos m_220360_() { return spawnPos; }                           // getSharedSpawnPos
    public void m_8733_(BlockPos pos, float angle) { spawnPos = pos.m_7949_(); } // setDefaultSpawnPos

    /** players */
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
    /** getAllEntities: a copy, so callers may remove while they walk it */
    public Iterable<Entity> m_8583_() { return entityList(); }
    /** getEntity(UUID) */
    public Entity m_8791_(UUID id) { return entityByUuid(id); }

    /** addNewPlayer / addDuringTeleport: a player entering this level. */
    public void m_8834_(ServerPlayer player) { m_7967_(player); }
    /** removePlayerImmediately */
    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) { player.m_142687_(reason); }

    /** getForcedChunks */
    public LongSet m_8902_() { return forcedChunks; }
    /** setChunkForced: true when the forced set changed */
    public boolean m_8602_(int x, int z, boolean forced) {
        long c = ChunkPos.m_45589_(x, z);
        return forced ? forcedChunks.add(c) : forcedChunks.remove(c);
    }
    /** areEntitiesLoaded: every chunk is loaded in the stand-in */
    public boolean m_143319_(long chunk) { return true; }

    @Override public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}
