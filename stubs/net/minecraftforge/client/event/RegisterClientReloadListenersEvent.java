// Stand-in for Forge's RegisterClientReloadListenersEvent: only the members this project calls.
package net.minecraftforge.client.event;

public class RegisterClientReloadListenersEvent {
}
