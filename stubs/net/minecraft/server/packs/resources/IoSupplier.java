// Stand-in for Minecraft's IoSupplier: only the members this project calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;

/** Opens something that may fail with an IOException. */
@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
