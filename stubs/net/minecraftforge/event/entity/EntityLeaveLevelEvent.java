// Stand-in for Forge's EntityLeaveLevelEvent: only the members this project calls.
package net.minecraftforge.event.entity;

public class EntityLeaveLevelEvent {
}
