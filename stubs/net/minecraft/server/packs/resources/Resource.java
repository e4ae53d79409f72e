// Stand-in for Minecraft's Resource: only the members this project calls.
package net.minecraft.server.packs.resources;

public class Resource {
}
