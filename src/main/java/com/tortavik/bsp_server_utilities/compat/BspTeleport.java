package com.tortavik.bsp_server_utilities.compat;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Reflective link to BSP-Teleport's in-process API. Optional: if BSP-Teleport is absent or its API
 * is older than version 2, {@link #api()} is {@code null} and the features that need it stay off.
 */
public final class BspTeleport {

    /** The loader id BSP-Teleport registers under. */
    public static final String MODID = "bsp_teleport";
    private static final String API = "com.tortavik.bsp_teleport.api.BspTeleportApi";
    private static final String DEST = "com.tortavik.bsp_teleport.api.Destination";

    /** What we copy off a warp. */
    public record Warp(String name, String server, String world, double x, double y, double z,
                       boolean restricted, boolean portal) {}

    /** A position we can send a player to, on this or another server. */
    public record Place(String server, String world, double x, double y, double z) {}

    /** What BSP-Teleport offers us. */
    public interface Api {
        /** This server's name as BSP-Teleport knows it. */
        String serverName();

        /** Every warp BSP-Teleport lists. */
        List<Warp> warps();

        /** Where {@code server}'s spawn is, if BSP-Teleport knows it. */
        Optional<Place> spawn(String server);

        /** Move the player. False when it is refused. */
        boolean teleport(ServerPlayer player, Place to, String message);
    }

    @Nullable private static Api override;
    @Nullable private static Api real;
    private static boolean looked;

    private BspTeleport() {}

    /** The live API, or {@code null} when BSP-Teleport is absent or too old to have it. */
    @Nullable
    public static Api api() {
        // The override wins over both the cache and the mod check, so a test fake works without
        // BSP-Teleport loaded.
        if (override != null) return override;
        if (looked) return real;
        // This check comes before looked is set. A call made before the mod list exists does not
        // settle the answer, and a later call looks again.
        if (ModList.get() == null || !ModList.get().isLoaded(MODID)) return null;
        // looked is set before any lookup, so every early return or failure below leaves real null
        // for the rest of the run. The reflection runs at most once.
        looked = true;
        try {
            Class<?> api = Class.forName(API);
            Class<?> dest = Class.forName(DEST);
            if (api.getField("API_VERSION").getInt(null) < 2) return null;
            Object instance = api.getMethod("get").invoke(null);
            if (instance == null) return null;
            var name = api.getMethod("serverName");
            var warps = api.getMethod("warps");
            var spawn = api.getMethod("spawn", String.class);
            // The parameter type is the Destination class loaded above, so the signature matches
            // without compiling against it.
            var move = api.getMethod("teleport", ServerPlayer.class, dest);
            // The argument order is server, world, x, y, z, message. teleport() passes them in
            // that order.
            var make = dest.getConstructor(String.class, String.class, double.class, double.class,
                    double.class, String.class);
            real = new Api() {
                @Override public String serverName() {
                    try {
                        return String.valueOf(name.invoke(instance));
                    } catch (ReflectiveOperationException e) {
                        return "";
                    }
                }

                @Override @SuppressWarnings("unchecked")
                public List<Warp> warps() {
                    List<Warp> out = new ArrayList<>();
                    try {
                        // A failure on one warp ends the loop, and the warps already copied are
                        // still returned. The boolean casts throw on a null or non-Boolean value,
                        // and that is caught below.
                        for (Object w : (List<Object>) warps.invoke(instance)) {
                            Place p = place(call(w, "position"));
                            out.add(new Warp(String.valueOf(call(w, "name")), p.server(), p.world(),
                                p.x(), p.y(), p.z(), (boolean) call(w, "restricted"),
                                (boolean) call(w, "portal")));
                        }
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        BSPServerUtilities.LOGGER.debug("BSP-Teleport's warps: {}", e.toString());
                    }
                    return out;
                }

                @Override @SuppressWarnings("unchecked")
                public Optional<Place> spawn(String server) {
                    try {
                        // A null Optional, or a Destination that place() cannot read, ends up as
                        // empty.
                        return ((Optional<Object>) spawn.invoke(instance, server)).map(BspTeleport::place);
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        return Optional.empty();
                    }
                }

                @Override
                public boolean teleport(ServerPlayer player, Place to, String message) {
                    try {
                        // False covers both a refusal from BSP-Teleport and any reflective
                        // failure. Only the failure is logged.
                        return (boolean) move.invoke(instance, player,
                            make.newInstance(to.server(), to.world(), to.x(), to.y(), to.z(), message));
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        BSPServerUtilities.LOGGER.warn("BSP-Teleport refused a move from the staff panel: {}",
                            e.toString());
                        return false;
                    }
                }
            };
            return real;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPServerUtilities.LOGGER.debug("BSP-Teleport's API 2 not usable: {}", e.toString());
            return null;
        }
    }

    /**
     * Reads five accessors by name. Each coordinate must come back as a Double, or the cast throws
     * a ClassCastException to the caller.
     */
    public static Place place(Object destination) {
        try {
            return new Place(String.valueOf(call(destination, "server")),
                    String.valueOf(call(destination, "world")),
                    (double) call(destination, "x"), (double) call(destination, "y"),
                    (double) call(destination, "z"));
        } catch (ReflectiveOperationException e) {
            // The Destination it ships no longer has the accessors read here: say so plainly.
            throw new IllegalStateException("BSP-Teleport's Destination changed", e);
        }
    }

    private static Object call(Object target, String accessor) throws ReflectiveOperationException {
        // Looks up a public no-argument method on the runtime class on every call. Nothing is
        // cached.
        return target.getClass().getMethod(accessor).invoke(target);
    }

    /** Test seam: a fake API stands in for the real one. */
    public static void useForTests(@Nullable Api api) { override = api; }
}
