// Stand-in for Forge's RegisterCommandsEvent: only the members this project calls.
package net.minecraftforge.event;

public class RegisterCommandsEvent {
}
