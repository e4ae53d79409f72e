// Stand-in for Forge's NetworkRegistry: only the members this project calls.
package net.minecraftforge.network;

public class NetworkRegistry {
}
