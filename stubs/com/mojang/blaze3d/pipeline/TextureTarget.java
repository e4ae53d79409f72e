// Stand-in for Mojang's TextureTarget: only the members this project calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}
