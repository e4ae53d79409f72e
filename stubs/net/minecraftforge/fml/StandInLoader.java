// Stand-in for Forge's mod loader: constructs a @Mod class and wires it the way FML does.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The stand-in mod loader. {@link #load(Class)} does, for one @Mod class: add it to ModList (id,
 * version and name from META-INF/mods.toml), make its mod bus and loading context, construct it,
 * register its @Mod.EventBusSubscriber classes for the running Dist (FMLEnvironment.dist), fire
 * registration (DeferredRegisters), fill the creative tabs, load its config files, and on the client post
 * AddPackFindersEvent and FMLClientSetupEvent (running the enqueued work).
 */
public final class StandInLoader {
    private record Loaded(Object instance, FMLJavaModLoadingContext context) {
    }

    private static final Map<Class<?>, Loaded> LOADED = new LinkedHashMap<>();
    private static final List<Consumer<Consumer<Pack>>> CLIENT_PACK_SOURCES = new ArrayList<>();

    private StandInLoader() {
    }

    /** Loads the mod once; a second call returns the same instance. */
    public static synchronized Object load(Class<?> modClass) {
        Loaded done = LOADED.get(modClass);
        if (done != null) return done.instance();
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " is not annotated @Mod");
        String modId = mod.value();
        Path source = codeSource(modClass);
        registerInModList(modClass, modId, source);

        IEventBus modBus = new EventBus(modId);
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId, modBus);
        FMLJavaModLoadingContext.setCurrent(context);
        Object instance = construct(modClass, context);

        Dist dist = FMLEnvironment.dist;
        // Subscriber classes come from loading every class in and under the mod class's package,
        // not from Forge's scan of the whole mod file, so a subscriber in another package is not
        // registered here.
        for (Class<?> c : scan(modClass, source)) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null) continue;
            if (!sub.modid().isEmpty() && !sub.modid().equals(modId)) continue;
            if (!Arrays.asList(sub.value()).contains(dist)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }

        for (IForgeRegistry<?> registry : ForgeRegistries.inRegistrationOrder()) {
            modBus.post(new RegisterEvent(registry));
        }
        // Tab contents are built once at load here; in Forge, BuildCreativeModeTabContentsEvent is
        // posted whenever the game builds its creative tabs.
        for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> tab : BuiltInRegistries.CREATIVE_MODE_TAB.m_6579_()) {
            modBus.post(new BuildCreativeModeTabContentsEvent(tab.getValue(), tab.getKey()));
        }

        for (ModConfig config : context.getConfigs()) {
            // SERVER configs are loaded at once here, while Forge loads them when a server starts,
            // from that world's serverconfig folder.
            if (config.getType() == ModConfig.Type.CLIENT && dist != Dist.CLIENT) continue;
            config.load();
        }

        if (dist == Dist.CLIENT) {
            // The client's pack repository takes the sources, as Forge hands it to the event.
            PackRepository packs = Minecraft.m_91087_().m_91099_();
            modBus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, finder -> {
                CLIENT_PACK_SOURCES.add(finder);
                packs.addPackFinder(finder::accept);
            }));
            packs.m_10506_();
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            modBus.post(setup);
            setup.runEnqueuedWork();
        }
        LOADED.put(modClass, new Loaded(instance, context));
        return instance;
    }

    /** Posts an event on every loaded mod's bus. */
    public static synchronized void postModBus(Event event) {
        for (Loaded l : LOADED.values()) l.context().getModEventBus().post(event);
    }

    /** The mod bus of a loaded mod, or null. */
    public static synchronized IEventBus modBus(String modId) {
        for (Loaded l : LOADED.values()) {
            if (l.context().getModId().equals(modId)) return l.context().getModEventBus();
        }
        return null;
    }

    /** The client resource pack sources mods added (each is given a consumer for its packs). */
    public static synchronized List<Consumer<Consumer<Pack>>> clientPackSources() {
        return List.copyOf(CLIENT_PACK_SOURCES);
    }

    private static Object construct(Class<?> modClass, FMLJavaModLoadingContext context) {
        try {
            Constructor<?> ctor;
            Object[] args;
            try {
                ctor = modClass.getDeclaredConstructor(FMLJavaModLoadingContext.class);
                args = new Object[] {context};
            } catch (NoSuchMethodException e) {
                ctor = modClass.getDeclaredConstructor();
                args = new Object[0];
            }
            ctor.setAccessible(true);
            return ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException("Constructing " + modClass.getName() + " failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
    }

    private static Path codeSource(Class<?> modClass) {
        try {
            return Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | RuntimeException e) {
            throw new IllegalStateException("Cannot find where " + modClass.getName() + " was loaded from", e);
        }
    }

    /** Every class in the mod class's package (and below), from its folder or jar, by name. */
    private static List<Class<?>> scan(Class<?> modClass, Path source) {
        String prefix = modClass.getPackageName().replace('.', '/');
        TreeSet<String> names = new TreeSet<>();
        try {
            if (Files.isDirectory(source)) {
                Path root = source.resolve(prefix);
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                        String rel = source.relativize(p).toString().replace('\\', '/');
                        names.add(rel.substring(0, rel.length() - ".class".length()).replace('/', '.'));
                    });
                }
            } else {
                try (JarFile jar = new JarFile(source.toFile())) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith(prefix + "/") && n.endsWith(".class")) {
                            names.add(n.substring(0, n.length() - ".class".length()).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot scan " + source, e);
        }
        List<Class<?>> out = new ArrayList<>();
        ClassLoader loader = modClass.getClassLoader();
        for (String n : names) {
            if (n.endsWith("module-info") || n.endsWith("package-info")) continue;
            try {
                out.add(Class.forName(n, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // a class that cannot be loaded here carries no subscriber we could register
            }
        }
        return out;
    }

    /** Adds the mod to ModList with the id, version and display name of its mods.toml entry. */
    private static void registerInModList(Class<?> modClass, String modId, Path source) {
        String version = ModList.DEFAULT_VERSION;
        String name = modId;
        try {
            Enumeration<URL> tomls = modClass.getClassLoader().getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(tomls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    Config toml = new TomlParser().parse(r);
                    List<UnmodifiableConfig> mods = toml.get("mods");
                    if (mods == null) continue;
                    for (UnmodifiableConfig m : mods) {
                        if (!modId.equals(m.get("modId"))) continue;
                        String v = m.get("version");
                        // A version still holding a ${...} placeholder keeps the default 1.0.0,
                        // where Forge would fill it in, for example from the jar's manifest.
                        if (v != null && !v.contains("${")) version = v;
                        String d = m.get("displayName");
                        if (d != null) name = d;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // without a readable mods.toml the mod still loads, with its id as name
        }
        ModList.addLoaded(modId, version, name, source);
    }
}
