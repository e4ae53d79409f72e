// Stand-in for Forge's FMLClientSetupEvent: only the members this project calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
