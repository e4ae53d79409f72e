// Stand-in for Forge's SimpleChannel: only the members this project calls.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
