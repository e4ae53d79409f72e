// Stand-in for Minecraft's RenderType: only the members this project calls.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** A named way of drawing; only the names exist. */
public class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType GUI_QUADS = new RenderType("text_background_see_through");
    private static final Map<ResourceLocation, RenderType> TEXTURED = new ConcurrentHashMap<>();

    private final String name;

    /**
     * Real render types also carry a vertex format, a draw mode and GL state setup; these hold
     * only a name.
     */
    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType m_110451_() {
        return SOLID;
    }

    public static RenderType m_269058_() {
        return GUI_QUADS;
    }

    public static RenderType m_110497_(ResourceLocation texture) {
        return TEXTURED.computeIfAbsent(texture, t -> new RenderType("entity_translucent[" + t + "]"));
    }

    @Override
    public String toString() {
        return name;
    }
}
