// Stand-in for Forge's ServerStoppedEvent: only the members this project calls.
package net.minecraftforge.event.server;

public class ServerStoppedEvent {
}
