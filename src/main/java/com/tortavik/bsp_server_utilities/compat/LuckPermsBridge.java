package com.tortavik.bsp_server_utilities.compat;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPermsProvider;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves player groups through LuckPerms, reached either through its own
 * provider class or through the LuckPerms plugin found by Bukkit's plugin
 * manager.
 *
 * <p>API members are called reflectively, and API classes are loaded through the
 * classloader that supplied the LuckPerms instance.
 *
 * <p>Where LuckPerms is not present, {@link #isPresent()} answers false and every
 * lookup returns an empty result.
 */
public final class LuckPermsBridge {

    /** Which platform LuckPerms was reached through. */
    public enum Route { NONE, FORGE, BUKKIT }

    private static final String PROVIDER = "net.luckperms.api.LuckPermsProvider";
    private static final String NODE_MATCHER = "net.luckperms.api.node.matcher.NodeMatcher";

    /** How long a failed detection is remembered before detecting again. */
    private static final long RETRY_NANOS = 5_000_000_000L;

    private static @Nullable Route route;
    private static @Nullable Object api;
    /** The classloader the LuckPerms API came from; static API classes are loaded through it. */
    private static @Nullable ClassLoader loader;
    private static long lastMiss;

    private LuckPermsBridge() {}

    /** Whether LuckPerms is reachable at all, on either platform. */
    public static boolean isPresent() {
        return route() != Route.NONE;
    }

    /** The platform LuckPerms was reached through, or {@link Route#NONE}. */
    public static Route route() {
        // Null means never detected. A found route is kept until reset(). A miss is retried only
        // after 5 s, so a late LuckPerms is picked up without detecting on every call. Comparing
        // nanoTime differences stays correct across wraparound.
        if (route == null
                || (route == Route.NONE && System.nanoTime() - lastMiss > RETRY_NANOS)) {
            route = detect();
            if (route != Route.NONE) {
                BSPServerUtilities.LOGGER.info("LuckPerms reached through the {} edition",
                        route == Route.FORGE ? "Forge" : "Bukkit");
            } else {
                lastMiss = System.nanoTime();
            }
        }
        return route;
    }

    /**
     * Try LuckPerms' own provider first, then the LuckPerms plugin through
     * Bukkit's plugin manager, looked up by reflection.
     */
    private static Route detect() {
        try {
            // Loaded by name first, so a missing class fails here as a caught
            // ClassNotFoundException before LuckPermsProvider is touched.
            Class<?> provider = Class.forName(PROVIDER);
            api = LuckPermsProvider.get();
            loader = provider.getClassLoader();
            return Route.FORGE;
        } catch (ClassNotFoundException | NoClassDefFoundError | IllegalStateException e) {
            // IllegalStateException: the provider class is present but holds no
            // LuckPerms instance.
        }
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object pluginManager = bukkit.getMethod("getPluginManager").invoke(null);
            if (pluginManager == null) return Route.NONE;
            Object plugin = pluginManager.getClass().getMethod("getPlugin", String.class)
                    .invoke(pluginManager, "LuckPerms");
            if (plugin == null) return Route.NONE;
            // The API class is loaded through the plugin's own classloader, since the lookup above
            // could not find it through this mod's loader.
            ClassLoader pluginLoader = plugin.getClass().getClassLoader();
            Class<?> provider = pluginLoader.loadClass(PROVIDER);
            api = provider.getMethod("get").invoke(null);
            loader = pluginLoader;
            // A provider that answers null counts as absent.
            return api != null ? Route.BUKKIT : Route.NONE;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPServerUtilities.LOGGER.debug("LuckPerms not reachable through Bukkit: {}", e.toString());
            // Cleared so a failed probe leaves no half-set api or loader behind.
            api = null;
            loader = null;
            return Route.NONE;
        }
    }

    /** Forget the resolved route so the next call detects it again. */
    public static void reset() {
        // With route null the next call detects again, even inside the 5 s retry window.
        route = null;
        api = null;
        loader = null;
    }

    /**
     * Every group the player holds, inherited ones included, in lower case.
     * Empty where LuckPerms is absent or has no loaded user for {@code player}.
     */
    public static Set<String> groupsOf(UUID player) {
        if (!isPresent()) return Collections.emptySet();
        try {
            Object user = loadedUser(player);
            if (user == null) return Collections.emptySet();
            // TreeSet sorts the names and drops the primary group when it is also inherited.
            Set<String> out = new TreeSet<>();
            // Locale.ROOT keeps lower-casing the same under every default locale.
            out.add(((String) call(user, "getPrimaryGroup")).toLowerCase(Locale.ROOT));
            // The user's own query options are passed so inherited groups resolve in that user's
            // context.
            Object queryOptions = call(user, "getQueryOptions");
            @SuppressWarnings("unchecked")
            Collection<Object> groups = (Collection<Object>) call(user, "getInheritedGroups", queryOptions);
            for (Object g : groups) out.add(((String) call(g, "getName")).toLowerCase(Locale.ROOT));
            return out;
        } catch (ReflectiveOperationException | RuntimeException e) {
            warn("user lookup", e);
            return Collections.emptySet();
        }
    }

    /**
     * The player's primary group in lower case. Empty where LuckPerms is absent
     * or has no loaded user for {@code player}.
     */
    public static Optional<String> primaryGroupOf(UUID player) {
        if (!isPresent()) return Optional.empty();
        try {
            Object user = loadedUser(player);
            return user == null
                    ? Optional.empty()
                    : Optional.of(((String) call(user, "getPrimaryGroup")).toLowerCase(Locale.ROOT));
        } catch (ReflectiveOperationException | RuntimeException e) {
            warn("primary group lookup", e);
            return Optional.empty();
        }
    }

    /** Names of every group LuckPerms has loaded. */
    public static List<String> groupNames() {
        if (!isPresent()) return Collections.emptyList();
        try {
            Object groupManager = call(api, "getGroupManager");
            @SuppressWarnings("unchecked")
            Collection<Object> groups = (Collection<Object>) call(groupManager, "getLoadedGroups");
            Set<String> out = new TreeSet<>();
            for (Object g : groups) out.add((String) call(g, "getName"));
            // Sorted and unmodifiable. Unlike groupsOf, names keep their case.
            return List.copyOf(out);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warn("group lookup", e);
            return Collections.emptyList();
        }
    }

    /**
     * Holders of {@code group} mapped to their usernames, asynchronously. A holder
     * whose username cannot be looked up is listed by UUID rather than dropped.
     */
    public static CompletableFuture<Map<UUID, String>> membersOf(String group) {
        if (!isPresent()) return CompletableFuture.completedFuture(Map.of());
        try {
            Object userManager = call(api, "getUserManager");
            // The node key is "group." plus the lowered name, so "Admin" becomes "group.admin".
            Object matcher = callStatic(NODE_MATCHER, "key", "group." + group.toLowerCase(Locale.ROOT));
            @SuppressWarnings("unchecked")
            CompletableFuture<Map<UUID, ?>> found = (CompletableFuture<Map<UUID, ?>>)
                    call(userManager, "searchAll", matcher);

            return found.thenCompose(map -> {
                Map<UUID, CompletableFuture<String>> names = new LinkedHashMap<>();
                for (UUID id : map.keySet()) {
                    try {
                        @SuppressWarnings("unchecked")
                        CompletableFuture<String> lookup =
                                (CompletableFuture<String>) call(userManager, "lookupUsername", id);
                        // A failed lookup becomes null, so one bad name cannot fail the rest of
                        // the map.
                        names.put(id, lookup.exceptionally(e -> null));
                    } catch (ReflectiveOperationException | RuntimeException lookupError) {
                        // The same applies to a lookup that cannot even be started.
                        names.put(id, CompletableFuture.completedFuture(null));
                    }
                }
                // allOf waits for every lookup, so join() below never blocks. The order follows
                // the search result.
                return CompletableFuture.allOf(names.values().toArray(CompletableFuture[]::new))
                        .thenApply(v -> {
                            Map<UUID, String> out = new LinkedHashMap<>();
                            names.forEach((id, name) -> {
                                String n = name.join();
                                out.put(id, n == null || n.isBlank() ? id.toString() : n);
                            });
                            return out;
                        });
            }).exceptionally(failure -> {
                // Any failure of the whole chain is logged and turned into an empty map, so the
                // returned future never completes exceptionally.
                warn("group members lookup", failure instanceof Exception
                        ? (Exception) failure : new RuntimeException(failure));
                return Map.of();
            });
        } catch (ReflectiveOperationException | RuntimeException e) {
            warn("group members lookup", e);
            return CompletableFuture.completedFuture(Map.of());
        }
    }

    // ───────────────────────────── plumbing ────────────────────────────

    /** The loaded user, through the user manager of the reached API, or null. */
    private static @Nullable Object loadedUser(UUID player) throws ReflectiveOperationException {
        Object userManager = call(api, "getUserManager");
        return call(userManager, "getUser", player);
    }

    private static void warn(String what, Exception e) {
        // Reflective calls wrap the API's own exception, so its cause is logged instead.
        Throwable cause = e instanceof InvocationTargetException ite
                && ite.getCause() != null ? ite.getCause() : e;
        BSPServerUtilities.LOGGER.warn("LuckPerms {} failed: {}", what, cause.toString());
    }

    private static Object call(Object target, String method, Object... args)
            throws ReflectiveOperationException {
        // Looked up on the target's runtime class, so the implementation's public methods are the
        // ones found.
        Method m = find(target.getClass(), method, args);
        return m.invoke(target, args);
    }

    private static Object callStatic(String className, String method, Object... args)
            throws ReflectiveOperationException {
        if (loader == null) throw new IllegalStateException("LuckPerms not reached");
        // Loaded through LuckPerms' classloader so the class is the same one the API instances
        // belong to.
        Method m = find(loader.loadClass(className), method, args);
        return m.invoke(null, args);
    }

    /**
     * The first public method with this name and arity whose parameter types
     * accept {@code args}.
     */
    private static Method find(Class<?> type, String name, Object[] args) throws NoSuchMethodException {
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            if (accepts(m.getParameterTypes(), args)) {
                try {
                    // A public method declared on a non-public class throws IllegalAccessException
                    // on invoke without this.
                    m.setAccessible(true);
                } catch (RuntimeException ignored) {
                    // public already; a module may refuse to loosen it
                }
                return m;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.length + " arguments");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Object a = args[i];
            Class<?> t = types[i];
            // A null argument fits any reference parameter but no primitive one.
            if (a == null) {
                if (t.isPrimitive()) return false;
                continue;
            }
            if (t.isPrimitive()) {
                // Only int, long and boolean parameters are matched, and only by their own
                // wrapper, so an Integer does not fit a long.
                boolean ok = (t == int.class && a instanceof Integer)
                        || (t == long.class && a instanceof Long)
                        || (t == boolean.class && a instanceof Boolean);
                if (!ok) return false;
            } else if (!t.isInstance(a)) {
                return false;
            }
        }
        return true;
    }
}
