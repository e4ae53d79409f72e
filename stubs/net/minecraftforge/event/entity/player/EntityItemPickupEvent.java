// Stand-in for Forge's EntityItemPickupEvent: only the members this project calls.
package net.minecraftforge.event.entity.player;

public class EntityItemPickupEvent {
}
