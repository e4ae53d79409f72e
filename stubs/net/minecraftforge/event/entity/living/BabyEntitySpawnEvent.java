// Stand-in for Forge's BabyEntitySpawnEvent: only the members this project calls.
package net.minecraftforge.event.entity.living;

public class BabyEntitySpawnEvent {
}
