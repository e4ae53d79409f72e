// Stand-in for Forge's RegistryObject: only the members this project calls.
package net.minecraftforge.registries;

public class RegistryObject {
}
