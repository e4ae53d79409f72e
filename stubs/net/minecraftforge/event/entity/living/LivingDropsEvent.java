// Stand-in for Forge's LivingDropsEvent: only the members this project calls.
package net.minecraftforge.event.entity.living;

public class LivingDropsEvent {
}
