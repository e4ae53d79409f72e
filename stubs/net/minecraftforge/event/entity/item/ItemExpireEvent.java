// Stand-in for Forge's ItemExpireEvent: only the members this project calls.
package net.minecraftforge.event.entity.item;

public class ItemExpireEvent {
}
