// Stand-in for Forge's ServerStoppingEvent: only the members this project calls.
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}
