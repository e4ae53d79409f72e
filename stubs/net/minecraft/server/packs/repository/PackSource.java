// Stand-in for Minecraft's PackSource: only the members this project calls.
package net.minecraft.server.packs.repository;

/** Where a pack comes from, by name. */
public final class PackSource {
    /** BUILT_IN */
    public static final PackSource f_10528_ = new PackSource("builtin");

    private final String name;

    private PackSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
