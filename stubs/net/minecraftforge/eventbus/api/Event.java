// Stand-in for Forge's Event: only the members this project calls.
package net.minecraftforge.eventbus.api;

public class Event {
}
