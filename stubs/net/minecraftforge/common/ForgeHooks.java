// Stand-in for Forge's ForgeHooks: only the members this project calls.
package net.minecraftforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class ForgeHooks {
    private ForgeHooks() {
    }

    /** For players being hurt: false when a listener refused the attack. */
    public static boolean onPlayerAttack(LivingEntity entity, DamageSource source, float amount) {
        return !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(entity, source, amount));
    }

    /** For other living entities being hurt (players go through onPlayerAttack). */
    public static boolean onLivingAttack(LivingEntity entity, DamageSource source, float amount) {
        return entity instanceof Player || !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(entity, source, amount));
    }

    /** A player's right click on a block: posts the event and returns it (cancelled = refused). */
    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos,
                                                                        BlockHitResult hitVec) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }
}
