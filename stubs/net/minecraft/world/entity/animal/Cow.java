// Stand-in for Minecraft's Cow: only the members this project calls.
package net.minecraft.world.entity.animal;

public class Cow {
}
