// Stand-in for Forge's Dist: only the members this project calls.
package net.minecraftforge.api.distmarker;

public class Dist {
}
