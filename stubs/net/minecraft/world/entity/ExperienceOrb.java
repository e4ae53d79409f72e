// Stand-in for Minecraft's ExperienceOrb: only the members this project calls.
package net.minecraft.world.entity;

public class ExperienceOrb {
}
