// Stand-in for Minecraft's Property: only the members the block-state stand-ins use.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

/** A named block-state property with a fixed list of values; the first value is the default. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract Collection<T> getPossibleValues();

    /** The value as written in a state's text, e.g. "north" or "true". */
    public String getName(T value) {
        return value.toString();
    }

    @Override
    public String toString() {
        return "Property{name=" + name + ", clazz=" + clazz.getSimpleName() + ", values=" + getPossibleValues() + "}";
    }
}
