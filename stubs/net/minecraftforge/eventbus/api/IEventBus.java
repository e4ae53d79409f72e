// Stand-in for Forge's IEventBus: only the members this project calls.
package net.minecraftforge.eventbus.api;

public class IEventBus {
}
