// Stand-in for Forge's DeferredRegister: only the members this project calls.
package net.minecraftforge.registries;

public class DeferredRegister {
}
