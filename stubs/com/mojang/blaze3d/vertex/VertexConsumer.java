// Stand-in for Mojang's VertexConsumer: only the members this project calls.
package com.mojang.blaze3d.vertex;

public class VertexConsumer {
}
