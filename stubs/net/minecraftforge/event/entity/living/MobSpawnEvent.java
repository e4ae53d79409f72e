// Stand-in for Forge's MobSpawnEvent: only the members this project calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Cancelable;

public class MobSpawnEvent extends LivingEvent {
    private final Mob mob;
    private final LevelAccessor level;
    private final double x;
    private final double y;
    private final double z;

    public MobSpawnEvent(Mob mob, LevelAccessor level, double x, double y, double z) {
        super(mob);
        this.mob = mob;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Mob getEntity() {
        return mob;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Posted before a mob is finalised for spawning. Cancelled: the mob is not finalised;
     * with setSpawnCancelled(true) it is not added to the level either.
     */
    @Cancelable
    public static class FinalizeSpawn extends MobSpawnEvent {
        private final MobSpawnType spawnType;
        private boolean spawnCancelled;

        public FinalizeSpawn(Mob mob, LevelAccessor level, double x, double y, double z, MobSpawnType spawnType) {
            super(mob, level, x, y, z);
            this.spawnType = spawnType;
        }

        public MobSpawnType getSpawnType() {
            return spawnType;
        }

        public boolean isSpawnCancelled() {
            return spawnCancelled;
        }

        public void setSpawnCancelled(boolean cancel) {
            this.spawnCancelled = cancel;
        }
    }
}
