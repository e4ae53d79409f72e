// Stand-in for Forge's ForgeEventFactory: only the members this project calls.
package net.minecraftforge.event;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

public class ForgeEventFactory {
    private ForgeEventFactory() {
    }

    /**
     * Posts MobSpawnEvent.FinalizeSpawn for a mob about to be spawned. A spawn cancelled by a
     * listener marks the mob, so the level refuses to add it. The game's own finalising (equipment,
     * variants) is not simulated. Returns the spawn data, or null when cancelled.
     */
    public static <D> D onFinalizeSpawn(Mob mob, LevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        D spawnData, CompoundTag spawnTag) {
        MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(mob, level, mob.m_20185_(), mob.m_20186_(),
                mob.m_20189_(), spawnType);
        boolean cancelled = MinecraftForge.EVENT_BUS.post(event);
        if (event.isSpawnCancelled()) {
            mob.setSpawnCancelled(true);
        }
        return cancelled ? null : spawnData;
    }

    /**
     * An item entity's lifespan ran out: posts ItemExpireEvent. Returns -1 to remove the item, or
     * the extra ticks it lives when a listener cancelled the expiry.
     */
    public static int onItemExpire(ItemEntity entity, ItemStack item) {
        if (item.m_41619_()) return -1;
        ItemExpireEvent event = new ItemExpireEvent(entity, 6000);
        if (!MinecraftForge.EVENT_BUS.post(event)) return -1;
        return event.getExtraLife();
    }
}
