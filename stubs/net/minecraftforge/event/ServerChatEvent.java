// Stand-in for Forge's ServerChatEvent: only the members this project calls.
package net.minecraftforge.event;

public class ServerChatEvent {
}
