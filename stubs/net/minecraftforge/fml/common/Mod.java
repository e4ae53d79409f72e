// Stand-in for Forge's Mod: only the members this project calls.
package net.minecraftforge.fml.common;

public @interface Mod {
    public static class EventBusSubscriber {
        public static class Bus {
        }
    }
}
