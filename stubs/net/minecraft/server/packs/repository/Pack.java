// Stand-in for Minecraft's Pack: only the members this project calls.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.flag.FeatureFlagSet;

import org.jetbrains.annotations.Nullable;

/** A pack as the repository lists it: id, title, how to open it and where it sits. */
public class Pack {
    public enum Position { TOP, BOTTOM }

    /** Opens the pack's files. */
    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources m_247679_(String id);
    }

    /** The pack's description, formats, features and whether it is hidden. */
    public record Info(Component description, int dataFormat, int resourceFormat, FeatureFlagSet requestedFeatures, boolean hidden) {
    }

    private final String id;
    private final Component title;
    private final boolean required;
    private final ResourcesSupplier resources;
    private final Info info;
    private final PackType type;
    private final Position defaultPosition;
    private final boolean fixedPosition;
    private final PackSource source;

    private Pack(String id, Component title, boolean required, ResourcesSupplier resources, Info info,
                 PackType type, Position defaultPosition, boolean fixedPosition, PackSource source) {
        this.id = id;
        this.title = title;
        this.required = required;
        this.resources = resources;
        this.info = info;
        this.type = type;
        this.defaultPosition = defaultPosition;
        this.fixedPosition = fixedPosition;
        this.source = source;
    }

    /** create: a pack with the given info */
    @Nullable
    public static Pack m_245512_(String id, Component title, boolean required, ResourcesSupplier resources, Info info,
                                 PackType type, Position defaultPosition, boolean fixedPosition, PackSource source) {
        return new Pack(id, title, required, resources, info, type, defaultPosition, fixedPosition, source);
    }

    /** getId */
    public String m_10446_() {
        return id;
    }

    /** getTitle */
    public Component m_10429_() {
        return title;
    }

    /** open */
    public PackResources open() {
        return resources.m_247679_(id);
    }

    public Info info() {
        return info;
    }

    @Override
    public String toString() {
        return "Pack[" + id + ", " + type + ", " + defaultPosition + (fixedPosition ? " fixed" : "") + (required ? ", required" : "") + ", " + source + "]";
    }
}
