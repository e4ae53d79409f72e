// Stand-in for Forge's ServerAboutToStartEvent: only the members this project calls.
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent {
}
