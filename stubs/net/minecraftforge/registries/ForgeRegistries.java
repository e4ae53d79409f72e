// Stand-in for Forge's ForgeRegistries: only the members this project calls.
package net.minecraftforge.registries;

public class ForgeRegistries {
}
