// Stand-in for Mojang's Lighting: only the members this project calls.
package com.mojang.blaze3d.platform;

public class Lighting {
}
