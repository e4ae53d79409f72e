// Stand-in for Minecraft's StateDefinition: only the members this project calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * The properties of an owner (a block) and its states. Each combination of values has one state
 * object, so states compare by identity as in the game.
 */
public class StateDefinition<O, S> {
    /** Makes the state object for one combination of values. */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values, StateDefinition<O, S> definition);
    }

    private final O owner;
    private final List<Property<?>> properties;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.factory = factory;
    }

    public O getOwner() {
        return owner;
    }

    public Collection<Property<?>> getProperties() {
        return properties;
    }

    /** any(): the state with every property at its first value */
    public S m_61090_() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().iterator().next());
        return state(values);
    }

    /** The one state with exactly these values (every property of this definition, each an allowed value). */
    public synchronized S state(Map<Property<?>, Comparable<?>> values) {
        if (!values.keySet().equals(new java.util.HashSet<>(properties))) {
            throw new IllegalArgumentException("Values " + values + " do not match the properties " + properties);
        }
        Map<Property<?>, Comparable<?>> key = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        return states.computeIfAbsent(key, k -> factory.create(owner, k, this));
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /** add */
        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> p : added) {
                for (Property<?> q : properties) {
                    if (q.getName().equals(p.getName())) throw new IllegalArgumentException("Duplicate property " + p.getName());
                }
                properties.add(p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
