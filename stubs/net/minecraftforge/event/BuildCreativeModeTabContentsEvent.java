// Stand-in for Forge's BuildCreativeModeTabContentsEvent: only the members this project calls.
package net.minecraftforge.event;

public class BuildCreativeModeTabContentsEvent {
}
