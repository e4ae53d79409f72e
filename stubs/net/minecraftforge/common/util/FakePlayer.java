// Stand-in for Forge's FakePlayer: only the members this project calls.
package net.minecraftforge.common.util;

public class FakePlayer {
}
