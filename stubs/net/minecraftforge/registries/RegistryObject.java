// Stand-in for Forge's RegistryObject: only the members this project calls.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A reference to a registry entry that exists once registration has fired. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    void bind(T value) {
        this.value = value;
    }

    /** The entry; throws while it is not registered yet. */
    @Override
    public T get() {
        return Objects.requireNonNull(value, () -> "Registry Object not present: " + id);
    }

    public ResourceLocation getId() {
        return id;
    }

    public boolean isPresent() {
        return value != null;
    }

    @Override
    public String toString() {
        return "RegistryObject{" + id + "}";
    }
}
