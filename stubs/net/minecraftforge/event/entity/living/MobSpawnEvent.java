// Stand-in for Forge's MobSpawnEvent: only the members this project calls.
package net.minecraftforge.event.entity.living;

public class MobSpawnEvent {
    public static class FinalizeSpawn {
    }
}
