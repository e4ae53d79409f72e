// Stand-in for Forge's AddPackFindersEvent: only the members this project calls.
package net.minecraftforge.event;

public class AddPackFindersEvent {
}
