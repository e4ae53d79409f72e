// Stand-in for Minecraft's BooleanProperty: only the members this project calls.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty {
}
