// Stand-in for Forge's ServerStartedEvent: only the members this project calls.
package net.minecraftforge.event.server;

public class ServerStartedEvent {
}
