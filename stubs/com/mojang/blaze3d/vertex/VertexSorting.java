// Stand-in for Mojang's VertexSorting: only the members this project calls.
package com.mojang.blaze3d.vertex;

public class VertexSorting {
}
