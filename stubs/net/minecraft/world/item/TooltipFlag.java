// Stand-in for Minecraft's TooltipFlag: only the members this project calls.
package net.minecraft.world.item;

public class TooltipFlag {
}
