// Stand-in for Forge's EventBus: a plain working IEventBus (priorities, subclass delivery, cancelling).
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> action,
                            long order) {
    }

    private static final AtomicLong ORDER = new AtomicLong();
    private static final Comparator<Listener> BY_PRIORITY =
            Comparator.comparing(Listener::priority).thenComparingLong(Listener::order);

    private final String name;
    private volatile List<Listener> listeners = List.of();

    /**
     * Forge builds its buses from a BusBuilder; here the name only feeds toString.
     */
    public EventBus(String name) {
        this.name = name;
    }

    private synchronized void add(Listener l) {
        List<Listener> next = new ArrayList<>(listeners);
        next.add(l);
        next.sort(BY_PRIORITY);
        listeners = List.copyOf(next);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> typeOf(Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == null || type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Could not resolve the event type of listener " + consumer);
        }
        return (Class<T>) type;
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, typeOf(consumer), consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, typeOf(consumer), consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        addListener(priority, receiveCancelled, typeOf(consumer), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
                                              Consumer<T> consumer) {
        add(new Listener(priority, receiveCancelled, eventType, e -> consumer.accept((T) e), ORDER.getAndIncrement()));
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) chain.add(c);
        int found = 0;
        for (Class<?> c : chain) {
            // Forge finds handlers only among public methods, but this stub also registers
            // private, protected and package-private @SubscribeEvent methods, which are made
            // accessible below.
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
                }
                m.setAccessible(true);
                Object self = statics ? null : target;
                add(new Listener(sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], e -> invoke(m, self, e),
                        ORDER.getAndIncrement()));
                found++;
            }
        }
        if (found == 0) {
            throw new IllegalArgumentException(type + " has no " + (statics ? "static" : "instance")
                    + " @SubscribeEvent methods, but register was called");
        }
    }

    /**
     * A checked exception thrown by a listener method comes out wrapped in a RuntimeException
     * here, while Forge's generated listeners pass it through unwrapped.
     */
    private static void invoke(Method m, Object self, Event e) {
        try {
            m.invoke(self, e);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        }
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (!l.type().isInstance(event)) continue;
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            l.action().accept(event);
        }
        return event.isCancelable() && event.isCanceled();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
