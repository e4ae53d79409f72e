// Stand-in for Forge's ServerLifecycleHooks: only the members this project calls.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
