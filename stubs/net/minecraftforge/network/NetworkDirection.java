// Stand-in for Forge's NetworkDirection: only the members this project calls.
package net.minecraftforge.network;

public class NetworkDirection {
}
