// Stand-in for Forge's HandshakeHandler: only the members this project calls.
package net.minecraftforge.network;

public class HandshakeHandler {
}
