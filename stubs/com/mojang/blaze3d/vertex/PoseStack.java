// Stand-in for Mojang's PoseStack: only the members this project calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
