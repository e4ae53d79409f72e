// Stand-in for LuckPerms (the mod that implements LuckPerms' API): only the members this project calls.
package luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.matcher.NodeMatcherFactory;
import net.luckperms.api.node.types.InheritanceNode;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Loaded only when the host loads "luckperms". Registers its implementation with
 * {@link LuckPermsProvider} as the mod does. Groups and users with their inheritance nodes are kept
 * in maps; every user inherits "default", which is also their primary group. A user is loaded while
 * online or once loaded through the user manager. The API's interfaces are answered by proxies that
 * know only the members called here; any other member throws.
 */
@Mod("luckperms")
public final class LuckPermsMod {
    private static final String DEFAULT = "default";

    private final class UserData {
        final UUID id;
        volatile String name;
        final Map<String, Node> nodes = new ConcurrentHashMap<>();
        final User user;

        UserData(UUID id) {
            this.id = id;
            nodes.put("group." + DEFAULT, inheritance(DEFAULT));
            NodeMap data = proxy(NodeMap.class, Map.of(
                    "add", a -> nodes.putIfAbsent(((Node) a[0]).getKey(), (Node) a[0]) == null
                            ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS,
                    "remove", a -> nodes.remove(((Node) a[0]).getKey()) != null
                            ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS,
                    "toCollection", a -> List.copyOf(nodes.values())));
            Map<String, Function<Object[], Object>> calls = new HashMap<>();
            calls.put("getUniqueId", a -> id);
            calls.put("getUsername", a -> name);
            // LuckPerms lets a user's primary group change; here it is "default" whatever nodes
            // the user holds.
            calls.put("getPrimaryGroup", a -> DEFAULT);
            // No contexts are kept, so there are no query options to give.
            calls.put("getQueryOptions", a -> null);
            calls.put("getInheritedGroups", a -> inherited(nodes.values()));
            calls.put("data", a -> data);
            user = proxy(User.class, calls);
        }
    }

    private final Map<UUID, UserData> users = new ConcurrentHashMap<>();
    private final Set<UUID> loaded = ConcurrentHashMap.newKeySet();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();

    public LuckPermsMod() {
        group(DEFAULT);
        // saveUser stores nothing, and lookupUsername knows only users seen since start-up, while
        // LuckPerms writes users to its storage and reads names back from it.
        UserManager userManager = proxy(UserManager.class, Map.of(
                "getUser", a -> loaded.contains((UUID) a[0]) ? users.get((UUID) a[0]).user : null,
                "loadUser", a -> CompletableFuture.completedFuture(load((UUID) a[0], a.length > 1 ? (String) a[1] : null)),
                "saveUser", a -> CompletableFuture.completedFuture(null),
                "searchAll", a -> CompletableFuture.completedFuture(search((NodeMatcher<?>) a[0])),
                "lookupUsername", a -> CompletableFuture.completedFuture(
                        users.containsKey((UUID) a[0]) ? users.get((UUID) a[0]).name : null)));
        GroupManager groupManager = proxy(GroupManager.class, Map.of(
                "createAndLoadGroup", a -> CompletableFuture.completedFuture(group((String) a[0])),
                "getGroup", a -> groups.get(((String) a[0]).toLowerCase(Locale.ROOT)),
                "getLoadedGroups", a -> Set.copyOf(groups.values())));
        NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, Map.of("forInheritance", a -> inheritanceBuilder()));
        NodeMatcherFactory matchers = proxy(NodeMatcherFactory.class, Map.of("key", a -> proxy(NodeMatcher.class,
                Map.of("test", t -> ((Node) t[0]).getKey().equalsIgnoreCase((String) a[0])))));
        LuckPerms api = proxy(LuckPerms.class, Map.of(
                "getUserManager", a -> userManager,
                "getGroupManager", a -> groupManager,
                "getNodeBuilderRegistry", a -> builders,
                "getNodeMatcherFactory", a -> matchers));
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LuckPerms' API could not be registered", e);
        }
        // Players are loaded while they are online.
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) ->
                load(e.getEntity().m_20148_(), e.getEntity().m_36316_().getName()));
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> loaded.remove(e.getEntity().m_20148_()));
    }

    private User load(UUID id, String name) {
        UserData d = users.computeIfAbsent(id, UserData::new);
        if (name != null) d.name = name;
        loaded.add(id);
        return d.user;
    }

    private Group group(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return groups.computeIfAbsent(n, k -> proxy(Group.class, Map.of("getName", a -> k)));
    }

    /** The existing groups the nodes inherit. */
    private List<Group> inherited(Iterable<Node> nodes) {
        List<Group> out = new ArrayList<>();
        for (Node n : nodes) {
            Group g = n instanceof InheritanceNode i ? groups.get(i.getGroupName()) : null;
            if (g != null) out.add(g);
        }
        return out;
    }

    private Map<UUID, List<Node>> search(NodeMatcher<?> matcher) {
        Map<UUID, List<Node>> out = new LinkedHashMap<>();
        for (UserData d : users.values()) {
            // Only users held in memory are searched; LuckPerms' searchAll also finds stored users
            // who never joined while this server ran.
            List<Node> found = d.nodes.values().stream().filter(n -> matcher.test(n)).toList();
            if (!found.isEmpty()) out.put(d.id, found);
        }
        return out;
    }

    private static InheritanceNode inheritance(String group) {
        String g = group.toLowerCase(Locale.ROOT);
        return proxy(InheritanceNode.class, Map.of(
                "getKey", a -> "group." + g,
                "getGroupName", a -> g,
                "getValue", a -> true));
    }

    private static InheritanceNode.Builder inheritanceBuilder() {
        // A build with no group set gives an inheritance of "default" here, whereas LuckPerms'
        // builder throws when no group name was given.
        String[] group = {DEFAULT};
        InheritanceNode.Builder[] self = new InheritanceNode.Builder[1];
        self[0] = proxy(InheritanceNode.Builder.class, Map.of(
                "group", a -> {
                    group[0] = (String) a[0];
                    return self[0];
                },
                "build", a -> inheritance(group[0])));
        return self[0];
    }

    /** The interface answered by the named calls; its default methods run as written. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> calls) {
        InvocationHandler handler = (self, m, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            Function<Object[], Object> call = calls.get(m.getName());
            if (call != null) return call.apply(a);
            if (m.isDefault()) return InvocationHandler.invokeDefault(self, m, args);
            return switch (m.getName()) {
                // Equality is by identity, so two inheritance nodes for the same group are not
                // equal here, whereas LuckPerms compares nodes by their content.
                case "equals" -> self == a[0];
                case "hashCode" -> System.identityHashCode(self);
                case "toString" -> type.getSimpleName()
                        + (calls.containsKey("getKey") ? "[" + calls.get("getKey").apply(a) + "]" : "");
                default -> throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName());
            };
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
