// Stand-in for Minecraft's BaseEntityBlock: only the members this project calls.
package net.minecraft.world.level.block;

public class BaseEntityBlock {
}
