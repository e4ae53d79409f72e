// Stand-in for Minecraft's MinecraftServer: only the members this project calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * The stand-in server: three levels, the player list, commands, the profile cache, a tick counter
 * the host advances and a task queue for the server thread.
 * <p>Host use: construct it on the thread that will be the server thread (or call
 * {@link #setServerThread}), call {@link #tickLevels()} once a tick and {@link #runTasks()} to run
 * work queued from other threads.
 */
public class MinecraftServer implements CommandSource, Executor {
    /** Host hook: where console messages are printed (default standard output). */
    public static Consumer<String> console = System.out::println;

    private final File serverDir;
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private volatile boolean running = true;
    private int tickCount;
    private String motd = "A Minecraft Server";
    private boolean dedicated = true;
    /** Average tick time in ms, as the host measures it. */
    public volatile float averageTickTime;

    /** A server in the folder named by the system property "stubhost.dir" (default "run"). */
    public MinecraftServer() { this(new File(System.getProperty("stubhost.dir", "run")), 20); }

    /** A server in the given folder; its world is the "world" folder there. */
    public MinecraftServer(File serverDir, int maxPlayers) {
        this.serverDir = serverDir.getAbsoluteFile();
        this.worldDir = this.serverDir.toPath().resolve("world");
        for (ResourceKey<Level> key : List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_)) addLevel(key);
        this.playerList = new PlayerList(this, maxPlayers);
    }

    /** Host (and mods with their own dimension): adds a level for the key, or returns the one there. */
    public synchronized ServerLevel addLevel(ResourceKey<Level> key) {
        ServerLevel level = levels.get(key);
        if (level != null) return level;
        Path dim = key.equals(Level.f_46428_) ? worldDir
                : key.equals(Level.f_46429_) ? worldDir.resolve("DIM-1")
                : key.equals(Level.f_46430_) ? worldDir.resolve("DIM1")
                : worldDir.resolve("dimensions").resolve(key.m_135782_().m_135827_()).resolve(key.m_135782_().m_135815_());
        level = new ServerLevel(this, key, dim.resolve("data").toFile());
        levels.put(key, level);
        return level;
    }

    // ----- levels
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); } // getLevel
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }           // overworld
    public Iterable<ServerLevel> m_129785_() { return List.copyOf(levels.values()); } // getAllLevels
    public Set<ResourceKey<Level>> m_129784_() { return levels.keySet(); }          // levelKeys

    // ----- parts
    public PlayerList m_6846_() { return playerList; }          // getPlayerList
    public Commands m_129892_() { return commands; }            // getCommands
    public GameProfileCache m_129927_() { return profileCache; } // getProfileCache
    /** getProfilePermissions: the op level of the profile, else 0 */
    public int m_129944_(GameProfile profile) {
        ServerOpListEntry e = playerList.m_11307_().m_11388_(profile);
        return e == null ? 0 : e.m_11363_();
    }
    /** createCommandSourceStack: the console, level 4, named "Server" */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, Vec3.f_82478_, Vec2.f_82462_, m_129783_(), 4, "Server",
                Component.m_237113_("Server"), this, null);
    }

    // ----- files
    /** getWorldPath */
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.m_78187_()).normalize(); }
    public File getServerDirectory() { return serverDir; }

    // ----- ticks
    public int m_129921_() { return tickCount; }               // getTickCount
    public float m_129903_() { return averageTickTime; }       // getAverageTickTime
    /** Host: one server tick: the counter and every level. */
    public void tickLevels() {
        tickCount++;
        for (ServerLevel level : m_129785_()) level.tick();
    }

    // ----- the server thread
    public boolean m_18695_() { return Thread.currentThread() == serverThread; } // isSameThread
    public void setServerThread(Thread t) { serverThread = t; }
    /** Runs the task now on the server thread, else queues it for {@link #runTasks()}. */
    @Override public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else tasks.add(task);
    }
    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        execute(() -> {
            try { task.run(); f.complete(null); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        return f;
    }
    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> f = new CompletableFuture<>();
        execute(() -> {
            try { f.complete(task.get()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        return f;
    }
    /** Host: runs every queued task (call on the server thread); returns how many ran. */
    public int runTasks() {
        int n = 0;
        for (Runnable r; (r = tasks.poll()) != null; n++) r.run();
        return n;
    }

    // ----- status
    public String getMotd() { return motd; }
    public void setMotd(String motd) { this.motd = motd; }
    public int getPlayerCount() { return playerList.m_11309_(); }
    public int m_7418_() { return playerList.m_11310_(); }     // getMaxPlayers
    public boolean isDedicatedServer() { return dedicated; }
    public void setDedicatedServer(boolean dedicated) { this.dedicated = dedicated; }
    public String getServerVersion() { return "1.20.1"; }
    public boolean isRunning() { return running; }
    /** Host: stops the server: every player is disconnected and isRunning turns false. */
    public void stopServer() {
        for (var p : new ArrayList<>(playerList.m_11314_()))
            p.f_8906_.m_9942_(Component.m_237115_("multiplayer.disconnect.server_shutdown"));
        running = false;
    }
    public void halt(boolean wait) { running = false; }

    // ----- the console as a command source
    @Override public void m_213846_(Component message) { console.accept(message.getString()); }
    @Override public boolean m_6999_() { return true; }
    @Override public boolean m_7028_() { return true; }
    @Override public boolean m_6102_() { return true; }
}
