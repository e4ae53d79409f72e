// Stand-in for Minecraft's MobSpawnType: only the members this project calls.
package net.minecraft.world.entity;

public class MobSpawnType {
}
