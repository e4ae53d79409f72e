// Stand-in for Forge's AttackEntityEvent: only the members this project calls.
package net.minecraftforge.event.entity.player;

public class AttackEntityEvent {
}
