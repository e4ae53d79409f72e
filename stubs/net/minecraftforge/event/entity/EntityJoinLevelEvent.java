// Stand-in for Forge's EntityJoinLevelEvent: only the members this project calls.
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent {
}
