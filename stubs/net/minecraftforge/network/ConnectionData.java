// Stand-in for Forge's ConnectionData: only the members this project calls.
package net.minecraftforge.network;

public class ConnectionData {
}
