package com.tortavik.bsp_server_utilities.compat;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Optional bridge to BSP-Region Guard. Its API is looked up by name through
 * reflection, and only when Region Guard is loaded.
 */
public final class RegionGuard {

    public static final String MODID = "bsp_region_guard";

    private RegionGuard() {}

    private static boolean failed;

    /**
     * The owner of the first claim near {@code chunk}, over the level's full build
     * height, that has a UUID owner. Null when there is none, when Region Guard is
     * not loaded, or once its claims could not be read.
     */
    public static @Nullable UUID claimOwner(ServerLevel level, ChunkPos chunk) {
        // Once failed is set, every later call answers null without trying again.
        if (failed || ModList.get() == null || !ModList.get().isLoaded(MODID)) return null;
        try {
            // Classes are resolved by name on every call, so nothing here links to Region Guard
            // unless it is loaded.
            Class<?> apiType = Class.forName("com.tortavik.bsp_region_guard.api.RegionGuardApi");
            Class<?> claimsType = Class.forName("com.tortavik.bsp_region_guard.api.ClaimService");
            Class<?> cuboidType = Class.forName("com.tortavik.bsp_region_guard.api.Cuboid");

            Object api = apiType.getMethod("get").invoke(null);
            Object claims = apiType.getMethod("claims").invoke(api);
            // Arguments run min x, min y, min z, max x, max y, max z. For chunk (2, -1) the box
            // spans block x 32 to 47 and z -16 to -1, from the bottom to the top of the level.
            Object area = cuboidType
                    .getConstructor(int.class, int.class, int.class, int.class, int.class, int.class)
                    .newInstance(chunk.m_45604_(), level.m_141937_(), chunk.m_45605_(),
                            chunk.m_45608_(), level.m_151558_(), chunk.m_45609_());
            Method near = claimsType.getMethod("claimsNear", ServerLevel.class, cuboidType);

            @SuppressWarnings("unchecked")
            List<Object> found = (List<Object>) near.invoke(claims, level, area);
            for (Object claim : found) {
                Object owner = claim.getClass().getMethod("owner").invoke(claim);
                // Claims whose owner is not a UUID are skipped, and the first UUID in the returned
                // order wins.
                if (owner instanceof UUID id) return id;
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Stop asking after the first failure rather than failing on every call.
            failed = true;
            BSPServerUtilities.LOGGER.warn("BSP-Region Guard's claims could not be read for chunk owners: {}", e.toString());
            return null;
        }
    }
}
