// Stand-in for Minecraft's Lighting: only the members this project calls.
package com.mojang.blaze3d.platform;

/** Inert: there is no lighting to set up. */
public final class Lighting {
    private Lighting() {}

    public static void m_84931_() {}
}
