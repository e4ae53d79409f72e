// Stand-in for Forge's ForgeEventFactory: only the members this project calls.
package net.minecraftforge.event;

public class ForgeEventFactory {
}
