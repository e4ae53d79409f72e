// Stand-in for Mojang's NativeImage: only the members this project calls.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
