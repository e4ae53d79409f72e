// Stand-in for Forge's FMLEnvironment: the running side.
package net.minecraftforge.fml.loading;

import java.util.Locale;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** From system property stubhost.dist (CLIENT or DEDICATED_SERVER); CLIENT by default. */
    public static Dist dist = Dist.valueOf(System.getProperty("stubhost.dist", "CLIENT").trim().toUpperCase(Locale.ROOT));

    private FMLEnvironment() {
    }
}
