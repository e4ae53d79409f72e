// Stand-in for Forge's IEventBus: only the members this project calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Static @SubscribeEvent methods of a Class, or instance ones of an object. */
    void register(Object target);

    /** The event type is taken from the listener's parameter. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    /** @return whether the event was cancelled */
    boolean post(Event event);
}
