// Stand-in for Minecraft's Overlay: only the members this project calls.
package net.minecraft.client.gui.screens;

/** A full-screen overlay such as the resource-loading one; the stand-in never shows one. */
public abstract class Overlay {
}
