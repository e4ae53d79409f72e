// Stand-in for Minecraft's Level: only the members this project calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/**
 * A level's blocks, block entities and entities kept in maps, and its game time.
 * No world generation: every place not set holds air.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = key("overworld");  // OVERWORLD
    public static final ResourceKey<Level> f_46429_ = key("the_nether"); // NETHER
    public static final ResourceKey<Level> f_46430_ = key("the_end");    // END

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", path));
    }

    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new HashMap<>();
    private final DamageSources damageSources = new DamageSources();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, DimensionType type, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.f_46443_ = clientSide;
    }

    /** A client-side level of the dimension (no server). */
    protected Level(ResourceKey<Level> dimension) { this(dimension, typeOf(dimension), true); }

    /** The stand-in's three dimension types: the nether has a ceiling and a 128-block logical height. */
    public static DimensionType typeOf(ResourceKey<Level> dimension) {
        if (f_46429_.equals(dimension)) return new DimensionType(true, 128, 0, 256);
        if (f_46430_.equals(dimension)) return new DimensionType(false, 256, 0, 256);
        return new DimensionType(false, 384, -64, 384);
    }

    public ResourceKey<Level> m_46472_() { return dimension; }        // dimension
    public DimensionType m_6042_() { return dimensionType; }          // dimensionType
    @Override public boolean m_5776_() { return f_46443_; }           // isClientSide
    @Override public MinecraftServer m_7654_() { return null; }       // getServer
    public RegistryAccess m_9598_() { return RegistryAccess.EMPTY; }  // registryAccess
    public DamageSources m_269111_() { return damageSources; }        // damageSources
    public int m_141937_() { return dimensionType.minY(); }           // getMinBuildHeight
    public int m_151558_() { return dimensionType.minY() + dimensionType.height(); } // getMaxBuildHeight

    // ----- time
    public long m_46467_() { return gameTime; }                       // getGameTime
    /** Host: sets the game time. */
    public void setGameTime(long time) { gameTime = time; }
    /** Host: one tick of the level: the clock and every entity's own counters. */
    public void tick() {
        gameTime++;
        for (Entity e : List.copyOf(entities.values())) if (!e.m_213877_()) e.m_8119_();
    }

    // ----- blocks
    private static BlockState air() { return Blocks.f_50016_.m_49966_(); }

    @Override public BlockState m_8055_(BlockPos pos) {               // getBlockState
        BlockState s = blocks.get(pos);
        return s != null ? s : air();
    }
    public boolean m_46749_(BlockPos pos) { return true; }            // isLoaded
    public boolean m_46805_(BlockPos pos) { return true; }            // hasChunkAt

    private int updateDepth;

    /**
     * setBlock: stores the state; a changed block hears onRemove (old) and onPlace (new), an entity
     * block gets its block entity, and unless flags has 16 the six neighbours reshape to it.
     */
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        boolean changed = old.m_60734_() != state.m_60734_();
        if (changed) old.onRemove(this, pos, state, false);
        if (state.m_60795_()) blocks.remove(pos);
        else blocks.put(pos, state);
        if (state.m_155947_()) {
            BlockEntity be = m_7702_(pos);
            if (be == null) {
                if (state.m_60734_() instanceof EntityBlock eb) {
                    be = eb.m_142194_(pos, state);
                    if (be != null) {
                        be.setLevel(this);
                        blockEntities.put(pos, be);
                        be.onLoad();
                    }
                }
            } else {
                be.setBlockState(state);
            }
        }
        if (changed) state.onPlace(this, pos, old, false);
        if ((flags & 16) == 0 && updateDepth < 512) {
            updateDepth++;
            try {
                for (Direction d : Direction.values()) {
                    BlockPos n = pos.m_121945_(d);
                    BlockState ns = m_8055_(n);
                    BlockState reshaped = ns.updateShape(d.m_122424_(), state, this, n, pos);
                    if (reshaped != ns) m_7731_(n, reshaped, flags & ~(1 | 32));
                }
            } finally {
                updateDepth--;
            }
        }
        return true;
    }
    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    /** removeBlock */
    public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, air(), 3); }
    /** sendBlockUpdated: nothing to send in the stand-in */
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) { }

    /** getHeight: one above the highest non-air block of the column, else the floor. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = m_141937_();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.m_123341_() == x && p.m_123343_() == z && !e.getValue().m_60795_()) top = Math.max(top, p.m_123342_() + 1);
        }
        return top;
    }

    // ----- block entities
    /** getBlockEntity: null when none is kept there or it was removed */
    @Override public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.m_58908_() ? null : be;
    }
    /** setBlockEntity */
    public void m_151523_(BlockEntity be) {
        be.setLevel(this);
        blockEntities.put(be.m_58899_().m_7949_(), be);
    }
    /** removeBlockEntity */
    public void m_46747_(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.m_7651_();
    }

    // ----- entities
    /**
     * addFreshEntity: a mob whose spawn was cancelled, or an entity a join listener refuses, is not
     * added.
     */
    public boolean m_7967_(Entity e) {
        if (e.m_213877_() || entities.containsKey(e.m_20148_())) return false;
        if (e instanceof Mob m && m.isSpawnCancelled()) return false;
        e.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this))) return false;
        entities.put(e.m_20148_(), e);
        entitiesById.put(e.m_19879_(), e);
        e.onAddedToWorld();
        return true;
    }
    /** Takes an entity out of this level's maps (called when it is removed). */
    public void removeEntity(Entity e) {
        if (entities.get(e.m_20148_()) != e) return;
        entities.remove(e.m_20148_());
        entitiesById.remove(e.m_19879_());
        e.onRemovedFromWorld();
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
    }

    /** getEntity(id) */
    public Entity m_6815_(int id) { return entitiesById.get(id); }
    /** Every entity of the level, in the order they were added. */
    protected List<Entity> entityList() { return new ArrayList<>(entities.values()); }
    protected Entity entityByUuid(UUID id) { return entities.get(id); }

    private static boolean inside(Entity e, AABB box) { return e.m_20191_().m_82381_(box) || box.m_82390_(e.m_20182_()); }

    /** getEntities(except, box, filter) */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (e != except && inside(e, box) && (filter == null || filter.test(e))) out.add(e);
        return out;
    }
    /** getEntitiesOfClass(class, box) */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }
    /** getEntitiesOfClass(class, box, filter) */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (type.isInstance(e) && inside(e, box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    /** getEntities(type, box, filter) */
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> m_142425_(EntityType<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (e.m_6095_() == type && inside(e, box) && filter.test((T) e)) out.add((T) e);
        return out;
    }
}
