// Stand-in for Minecraft's VertexSorting: only the members this project calls.
package com.mojang.blaze3d.vertex;

/** How vertices are sorted for drawing; only the named choices exist. */
public final class VertexSorting {
    public static final VertexSorting f_276633_ = new VertexSorting();

    private VertexSorting() {}
}
