// Stand-in for Forge's NetworkHooks: only the members this project calls.
package net.minecraftforge.network;

public class NetworkHooks {
}
