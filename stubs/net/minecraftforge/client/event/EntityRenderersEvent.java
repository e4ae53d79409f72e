// Stand-in for Forge's EntityRenderersEvent: only the members this project calls.
package net.minecraftforge.client.event;

public class EntityRenderersEvent {
    public static class RegisterRenderers {
    }
}
