// Stand-in for Forge's DistExecutor: only the members this project calls.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.StandInNetwork;

public class DistExecutor {
    private DistExecutor() {
    }

    /** Runs the supplied code only when running on the given side. */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (currentDist() == dist) toRun.get().run();
    }

    /** FMLEnvironment.dist; on a thread where the stand-in client handles a packet, always CLIENT. */
    private static Dist currentDist() {
        return StandInNetwork.onClientSide() ? Dist.CLIENT : FMLEnvironment.dist;
    }
}
