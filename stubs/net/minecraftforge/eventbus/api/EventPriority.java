// Stand-in for Forge's EventPriority: only the members this project calls.
package net.minecraftforge.eventbus.api;

public class EventPriority {
}
