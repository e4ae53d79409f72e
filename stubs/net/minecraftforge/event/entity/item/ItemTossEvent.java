// Stand-in for Forge's ItemTossEvent: only the members this project calls.
package net.minecraftforge.event.entity.item;

public class ItemTossEvent {
}
