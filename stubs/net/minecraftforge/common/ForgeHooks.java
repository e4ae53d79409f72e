// Stand-in for Forge's ForgeHooks: only the members this project calls.
package net.minecraftforge.common;

public class ForgeHooks {
}
