// Stand-in for Forge's FakePlayerFactory: only the members this project calls.
package net.minecraftforge.common.util;

public class FakePlayerFactory {
}
