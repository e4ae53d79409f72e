// Stand-in for Forge's PacketDistributor: only the members this project calls.
package net.minecraftforge.network;

public class PacketDistributor {
}
