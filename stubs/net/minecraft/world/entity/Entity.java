// Stand-in for Minecraft's Entity: only the members this project calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Plain entity data: id, UUID, type, level, position, rotation, tags, riding. No physics. */
public abstract class Entity implements CommandSource {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    /** tickCount */
    public int f_19797_;
    private RemovalReason removalReason;
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private int airSupply = 300;
    private boolean addedToWorld;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // ----- identity
    public int m_19879_() { return id; }                         // getId
    public UUID m_20148_() { return uuid; }                      // getUUID
    public String m_20149_() { return uuid.toString(); }         // getStringUUID
    public EntityType<?> m_6095_() { return type; }              // getType

    /** getName: the custom name, else the type's name */
    public Component m_7755_() { return customName != null ? customName : type.m_20676_(); }
    public String m_6302_() { return m_20149_(); }               // getScoreboardName
    public void m_6593_(Component name) { customName = name; }   // setCustomName
    public Component m_7770_() { return customName; }            // getCustomName
    public boolean m_8077_() { return customName != null; }      // hasCustomName

    // ----- level
    public Level m_9236_() { return level; }                     // level()
    /** Moves the entity's reference to another level (the level's maps are kept by the level). */
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); } // getServer

    // ----- position and rotation
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }                     // position
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }       // blockPosition
    public ChunkPos m_146902_() { return new ChunkPos(m_20183_()); }         // chunkPosition
    public void m_6034_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; } // setPos
    /** moveTo(x, y, z, yRot, xRot) */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }
    /**
     * Sets only the position, while the game's moveTo also resets the previous-tick position.
     */
    public void m_6027_(double x, double y, double z) { m_6034_(x, y, z); }  // moveTo(x, y, z)
    /**
     * Passengers stay where they are, unlike the game, where a server-side teleport also moves
     * them.
     */
    public void m_6021_(double x, double y, double z) { m_6034_(x, y, z); }  // teleportTo(x, y, z)
    public float m_146908_() { return yRot; }                                // getYRot
    public float m_146909_() { return xRot; }                                // getXRot
    public void m_146922_(float r) { yRot = r; }                             // setYRot
    public void m_146926_(float r) { xRot = r; }                             // setXRot
    public void m_20256_(Vec3 v) { deltaMovement = v; }                      // setDeltaMovement
    public void m_20334_(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    /** getBoundingBox: the type's size around the feet position */
    public AABB m_20191_() {
        double w = type.width() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.height(), z + w);
    }

    // ----- life
    public boolean m_213877_() { return removalReason != null; }             // isRemoved
    public boolean m_6084_() { return !m_213877_(); }                        // isAlive
    /** remove(reason): marks it removed and takes it out of its level. */
    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        m_8127_();
        for (Entity p : List.copyOf(passengers)) p.m_8127_();
        if (level != null) level.removeEntity(this);
    }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }         // discard
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }              // kill
    /** checkBelowWorld: an entity far under the floor is gone. */
    public void m_146871_() {
        if (level != null && y < level.m_141937_() - 64) m_146870_();
    }
    /** hurt: plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    // ----- Forge additions
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public boolean isAddedToWorld() { return addedToWorld; }
    public void onAddedToWorld() { addedToWorld = true; }
    public void onRemovedFromWorld() { addedToWorld = false; }

    // ----- tags
    public Set<String> m_19880_() { return tags; }                           // getTags
    /**
     * Adds with no cap, unlike the game, which refuses any new tag once an entity holds 1024.
     */
    public boolean m_20049_(String tag) { return tags.add(tag); }            // addTag
    public boolean m_20137_(String tag) { return tags.remove(tag); }         // removeTag

    // ----- riding
    public Entity m_20202_() { return vehicle; }                             // getVehicle
    public List<Entity> m_20197_() { return List.copyOf(passengers); }      // getPassengers
    public boolean m_20159_() { return vehicle != null; }                    // isPassenger
    /** startRiding */
    public boolean m_7998_(Entity v, boolean force) {
        // The force flag is ignored, and only riding itself or the current vehicle is refused,
        // while the game also asks the rider and the vehicle whether the ride may happen.
        if (v == this || v == vehicle) return false;
        m_8127_();
        vehicle = v;
        v.passengers.add(this);
        return true;
    }
    /** stopRiding */
    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // ----- air
    public int m_20146_() { return airSupply; }                              // getAirSupply
    public void m_20301_(int air) { airSupply = air; }                       // setAirSupply
    public int m_6062_() { return 300; }                                     // getMaxAirSupply

    // ----- ticking: only counters
    /** tick */
    public void m_8119_() { f_19797_++; }

    // ----- saving
    /** saveWithoutId */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Writes only the UUID, tags and Forge data before the subclass hook, so position, motion,
        // rotation, air, custom name and riding are lost across a save and load, unlike the game.
        tag.m_128362_("UUID", uuid);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData);
        m_7380_(tag);
        return tag;
    }
    /** load */
    public void m_20258_(CompoundTag tag) {
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("Tags")) {
            tags.clear();
            for (Tag t : tag.m_128437_("Tags", 8)) tags.add(t.m_7916_());
        }
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData");
        m_7378_(tag);
    }
    /** addAdditionalSaveData */
    protected void m_7380_(CompoundTag tag) { }
    /** readAdditionalSaveData */
    protected void m_7378_(CompoundTag tag) { }

    // ----- commands
    /** getPermissionLevel */
    protected int m_8088_() { return 0; }
    /** hasPermissions */
    public boolean m_20310_(int level) { return m_8088_() >= level; }
    /** createCommandSourceStack */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), new Vec2(xRot, yRot),
                level instanceof ServerLevel sl ? sl : null, m_8088_(), m_7755_().getString(),
                m_7755_(), m_20194_(), this);
    }
    @Override public void m_213846_(Component message) { }
    /**
     * The three feedback answers are all false here, unlike the game's Entity, which does not
     * refuse every kind of command output.
     */
    @Override public boolean m_6999_() { return false; }
    @Override public boolean m_7028_() { return false; }
    @Override public boolean m_6102_() { return false; }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
