// Stand-in for Forge's LivingAttackEvent: only the members this project calls.
package net.minecraftforge.event.entity.living;

public class LivingAttackEvent {
}
