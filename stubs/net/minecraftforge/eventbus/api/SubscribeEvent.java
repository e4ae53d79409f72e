// Stand-in for Forge's SubscribeEvent: only the members this project calls.
package net.minecraftforge.eventbus.api;

public @interface SubscribeEvent {
}
