// Stand-in for Minecraft's FeatureFlagSet: only the members this project calls.
package net.minecraft.world.flag;

public class FeatureFlagSet {
}
