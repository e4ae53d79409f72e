// Stand-in for Forge's PlayerNegotiationEvent: only the members this project calls.
package net.minecraftforge.event.entity.player;

public class PlayerNegotiationEvent {
}
