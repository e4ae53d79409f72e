// Stand-in for Forge's UsernameCache: only the members this project calls.
package net.minecraftforge.common;

public class UsernameCache {
}
