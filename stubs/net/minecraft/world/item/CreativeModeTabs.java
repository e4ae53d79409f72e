// Stand-in for Minecraft's CreativeModeTabs: only the members this project calls.
package net.minecraft.world.item;

public class CreativeModeTabs {
}
