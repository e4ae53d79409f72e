// Stand-in for the game's host (the Forge loader and the dedicated server): not a game class. It
// starts the mod on the stand-in server and reads console lines; see README "Run".
package stubhost;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.log.CreativeTracker;
import com.tortavik.bsp_server_utilities.rooms.RoomLosses;
import com.tortavik.bsp_server_utilities.web.WebBans;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerNegotiationEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.StandInLoader;
import net.minecraftforge.network.StandInNetwork;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.minecraft.server.players.PlayerList;

/**
 * Loads the mod, starts the server, ticks it at 20 ticks a second and runs console lines: a server
 * command as the console, or a host line (join, leave, op, as, chat, client, tick, stop).
 */
public final class StandInHost {
    /** Stand-in mods the host loads when they are named in stubhost.mods. */
    private static final String[][] MODS = {
            {"compactmachines", "dev.compactmods.machines.CompactMachinesMod"},
            {"bsp_core", "com.tortavik.bsp_core.BspCoreMod"},
            {"bsp_inventorysync", "com.tortavik.bsp_inventorysync.BspInventorySyncMod"},
            {"luckperms", "luckperms.LuckPermsMod"},
    };

    private static StandInHost running;

    public final MinecraftServer server;
    /** Every line the host printed, in order (tests read it). */
    public final List<String> out = java.util.Collections.synchronizedList(new ArrayList<>());
    private Consumer<String> echo = System.out::println;
    private boolean stopped;
    /** Who the client plays as once they join ({@code client NAME} before {@code join NAME}). */
    private String clientFor;

    private StandInHost() {
        System.setProperty("stubhost.dir", System.getProperty("stubhost.dir", "run"));
        BuiltInRegistries.bootstrap();
        for (String[] mod : MODS) {
            if (ModList.get().isLoaded(mod[0])) {
                try {
                    StandInLoader.load(Class.forName(mod[1]));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        StandInLoader.load(BSPServerUtilities.class);
        server = new MinecraftServer();
        server.setServerThread(Thread.currentThread());
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftServer.console = this::print;
        ServerPlayer.printer = this::print;
        StandInNetwork.onSent = (p, m) -> print("[packet to " + p.m_6302_() + "] " + cut(m.toString()));
        Minecraft.m_91087_().screenListeners.add(this::screenOpened);
        // The injecting mixins are not applied: the host calls what they call.
        ServerGamePacketListenerImpl.injection = (self, method, at, packet) -> {
            if (packet instanceof ServerboundSetCreativeModeSlotPacket p) {
                if (at.equals("HEAD")) CreativeTracker.before(self.f_9743_, p.m_134561_(), p.m_134564_());
                else CreativeTracker.after(self.f_9743_, p.m_134561_(), p.m_134564_());
            }
        };
        ItemEntity.hurtRemoved = (item, source) -> RoomLosses.itemGone(item, RoomLosses.reason(source));
        // PlayerListLoginMixin's check.
        PlayerList.loginChecks.add((address, profile) ->
                profile == null || profile.getId() == null ? null : WebBans.refusal(profile.getId()));
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        print("Server started");
    }

    /** Starts the host once per JVM and returns it (tests share one). */
    public static synchronized StandInHost boot() {
        if (running == null) running = new StandInHost();
        return running;
    }

    /** Where printed lines go besides {@link #out}. */
    public void echo(Consumer<String> echo) {
        this.echo = echo;
    }

    public void print(String line) {
        out.add(line);
        echo.accept(line);
    }

    private static String cut(String s) {
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    /** One server tick: ServerTickEvent START, the levels, queued work, ServerTickEvent END; and the client's tick. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.tickLevels();
        server.runTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        if (StandInNetwork.clientPlayer != null) Minecraft.m_91087_().tick();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    public boolean stopped() {
        return stopped;
    }

    /** Runs console lines and returns what the host printed meanwhile. */
    public List<String> run(String... lines) {
        int mark = out.size();
        for (String l : lines) line(l);
        synchronized (out) {
            return List.copyOf(out.subList(mark, out.size()));
        }
    }

    /** Runs one console line. */
    public void line(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split("\\s+", 3);
        String verb = w[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "join" -> join(w[1]);
            case "leave" -> {
                ServerPlayer p = player(w[1]);
                if (p != null) {
                    p.f_8906_.m_9942_(Component.m_237113_("Left the game"));
                    print(p.m_6302_() + " left the game");
                }
            }
            case "op" -> {
                ServerPlayer p = player(w[1]);
                if (p != null) {
                    server.m_6846_().m_5749_(p.m_36316_());
                    print("Made " + p.m_6302_() + " a server operator");
                }
            }
            case "as" -> {
                ServerPlayer p = player(w[1]);
                if (p != null && w.length > 2) server.m_129892_().m_230957_(p.m_20203_(), w[2]);
            }
            case "chat" -> {
                ServerPlayer p = player(w[1]);
                if (p != null && w.length > 2) chat(p, w[2]);
            }
            case "client" -> client(w[1]);
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "stop" -> stop();
            default -> server.m_129892_().m_230957_(server.m_129893_(), line);
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.m_6846_().m_11255_(name);
        if (p == null) print("No player named " + name);
        return p;
    }

    /** A player on a modded client logs in: negotiation (the client check), the login checks, then the game. */
    public ServerPlayer join(String name) {
        if (server.m_6846_().m_11255_(name) != null) {
            print(name + " is already online");
            return null;
        }
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        Connection connection = new Connection();
        List<Future<Void>> waits = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new PlayerNegotiationEvent(connection, profile, waits));
        // The stand-in client answers the login messages with the mod's client code.
        try {
            StandInNetwork.runLogin(connection, true).get(10, TimeUnit.SECONDS);
            for (Future<Void> f : waits) {
                long until = System.currentTimeMillis() + 10_000;
                while (!f.isDone() && System.currentTimeMillis() < until) server.runTasks();
            }
        } catch (Exception e) {
            print("Login of " + name + " failed: " + e);
        }
        Component refusal = connection.isConnected()
                ? server.m_6846_().m_6418_(null, profile) : connection.getDisconnectedReason();
        if (refusal != null) {
            connection.m_129507_(refusal);
            print(name + " was refused: " + refusal.getString());
            return null;
        }
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), profile, connection);
        if (name.equalsIgnoreCase(clientFor)) {
            clientFor = null;
            attach(player);
        }
        server.m_6846_().placeNewPlayer(player);
        print(name + " joined the game");
        return player;
    }

    private void chat(ServerPlayer p, String text) {
        Component message = Component.m_237113_("<" + p.m_6302_() + "> " + text);
        ServerChatEvent e = new ServerChatEvent(p, text, message);
        if (!MinecraftForge.EVENT_BUS.post(e)) server.m_6846_().m_240416_(e.getMessage(), false);
    }

    /** The stand-in client now plays as this player: packets to them run the mod's client code. */
    public void client(String name) {
        ServerPlayer p = server.m_6846_().m_11255_(name);
        if (p == null) {
            // Not online yet: the client plays as them from their login on.
            clientFor = name;
            print("The client will play as " + name + " when they join");
            return;
        }
        attach(p);
    }

    private void attach(ServerPlayer p) {
        String name = p.m_6302_();
        Minecraft mc = Minecraft.m_91087_();
        mc.logout();
        ClientPacketListener connection = new ClientPacketListener(p.f_8906_.connection, p.m_36316_());
        ClientLevel level = new ClientLevel(p.m_9236_().m_46472_());
        mc.login(connection, new LocalPlayer(level, connection), level);
        StandInNetwork.clientPlayer = p;
        print("The client plays as " + name);
    }

    private void screenOpened(Screen screen) {
        if (screen == null) {
            print("[client] screen closed");
            return;
        }
        print("[client] screen opened: " + screen.getClass().getSimpleName());
        show();
    }

    /** Draws the open screen once and prints what it shows. */
    public List<String> show() {
        List<String> texts = new ArrayList<>();
        for (GuiGraphics.Drawn d : Minecraft.m_91087_().renderFrame(-1, -1, null)) texts.add(d.text());
        print("[client] shows: " + String.join(" | ", texts));
        return texts;
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        print("Server stopped");
    }

    /** Reads console lines from standard input while ticking at 20 ticks a second; end of input stops. */
    public static void main(String[] args) throws Exception {
        StandInHost host = boot();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!host.stopped()) {
            for (String l; (l = lines.poll()) != null && !host.stopped(); ) {
                try {
                    host.line(l);
                } catch (RuntimeException e) {
                    host.print("Error: " + e);
                }
            }
            if (host.stopped()) break;
            host.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        System.exit(0);
    }
}
