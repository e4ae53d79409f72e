// Stand-in for Forge's PlayerContainerEvent: only the members this project calls.
package net.minecraftforge.event.entity.player;

public class PlayerContainerEvent {
    public static class Open {
    }
}
