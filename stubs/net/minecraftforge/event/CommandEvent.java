// Stand-in for Forge's CommandEvent: only the members this project calls.
package net.minecraftforge.event;

public class CommandEvent {
}
