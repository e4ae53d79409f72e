// Stand-in for Minecraft's Minecraft: only the members this project calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The one stand-in client of the JVM: who it plays as, the open screen, the font, options,
 * clipboard and window size. Work handed to execute() runs at once on the caller's thread.
 * The input and frame methods at the end are how a host or test drives the open screen.
 */
public class Minecraft implements Executor {
    public static final boolean f_91002_ = false;

    private static Minecraft instance;

    @Nullable public LocalPlayer f_91074_;
    @Nullable public ClientLevel f_91073_;
    @Nullable public Screen f_91080_;
    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public final ForgeGui f_91065_;
    private final FontManager f_91045_ = new FontManager();
    private final Window window = new Window(854, 480, 2);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, f_91002_);
    private final PackRepository resourcePackRepository = new PackRepository();
    private final Path resourcePackDirectory = Path.of("resourcepacks");
    private User user = new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()));
    @Nullable private ClientPacketListener connection;
    private InputType lastInputType = InputType.NONE;
    /** Where the stand-in pointer is (gui pixels); -1 is off the screen. */
    private int mouseX = -1;
    private int mouseY = -1;
    /** Told about every screen change (null = closed), after the new screen's init. */
    public final List<Consumer<Screen>> screenListeners = new ArrayList<>();

    private Minecraft() {
        this.f_91065_ = new ForgeGui(this);
    }

    public static synchronized Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    // ---- what the game gives the code ----

    public Window m_91268_() {
        return window;
    }

    @Nullable
    public ClientPacketListener m_91403_() {
        return connection;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public ResourceManager m_91098_() {
        return ResourceManager.Empty.INSTANCE;
    }

    public PackRepository m_91099_() {
        return resourcePackRepository;
    }

    public Path m_245161_() {
        return resourcePackDirectory;
    }

    /** No loading overlay is ever shown. */
    @Nullable
    public Overlay m_91265_() {
        return null;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public User m_91094_() {
        return user;
    }

    public InputType m_264529_() {
        return lastInputType;
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }

    public <V> CompletableFuture<V> m_18691_(Supplier<V> task) {
        try {
            return CompletableFuture.completedFuture(task.get());
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Opens a screen: the old one is told it was removed, the new one is initialised at the gui
     * size (427x240); null closes the open screen.
     */
    public void m_91152_(@Nullable Screen screen) {
        Screen old = f_91080_;
        if (old != null && screen != old) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        for (Consumer<Screen> l : List.copyOf(screenListeners)) l.accept(screen);
    }

    // ---- joining and leaving (called by the host) ----

    /** The client now plays as this player in this level over this connection. */
    public void login(ClientPacketListener connection, LocalPlayer player, ClientLevel level) {
        this.connection = connection;
        this.f_91074_ = player;
        this.f_91073_ = level;
        this.user = new User(player.m_36316_().getName(), player.m_36316_().getId());
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player, connection.m_104910_()));
    }

    /** The client left its server: screen closed, player and level gone. */
    public void logout() {
        if (connection == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91074_, connection.m_104910_()));
        m_91152_(null);
        connection = null;
        f_91074_ = null;
        f_91073_ = null;
    }

    // ---- driving the client (host and tests) ----

    /** One client tick: ClientTickEvent START, the open screen's tick, ClientTickEvent END. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * Draws one frame: the HUD (ForgeGui, then the given extra HUD drawing, may be null), then the
     * open screen with ScreenEvent.Render.Pre/Post, inside RenderTickEvent START/END. Returns the
     * texts it drew (also kept in GuiGraphics.lastFrame).
     */
    public List<GuiGraphics.Drawn> renderFrame(int mouseX, int mouseY, @Nullable Consumer<GuiGraphics> hud) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0f));
        GuiGraphics g = new GuiGraphics(this, renderBuffers.m_110104_());
        f_91065_.render(g, 0f);
        if (hud != null) hud.accept(g);
        Screen s = f_91080_;
        if (s != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(s, g, mouseX, mouseY, 0f))) {
            s.m_280264_(g, mouseX, mouseY, 0f);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(s, g, mouseX, mouseY, 0f));
        }
        List<GuiGraphics.Drawn> drawn = List.copyOf(g.drawn());
        GuiGraphics.lastFrame = drawn;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 0f));
        return drawn;
    }

    /** A left click (press and release) at a gui position, through the Forge mouse events. */
    public boolean click(double x, double y) {
        lastInputType = InputType.MOUSE;
        mouseX = (int) x;
        mouseY = (int) y;
        Screen s = f_91080_;
        if (s == null) return false;
        boolean used = false;
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(s, x, y, 0))) {
            used = s.m_6375_(x, y, 0);
        }
        Screen now = f_91080_;
        if (now != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(now, x, y, 0))) {
            used |= now.m_6348_(x, y, 0);
        }
        return used;
    }

    /** Clicks the middle of a widget, after a frame drawn with the pointer there (as the game draws between inputs). */
    public boolean press(AbstractWidget widget) {
        double x = widget.m_252754_() + widget.m_5711_() / 2.0, y = widget.m_252907_() + widget.m_93694_() / 2.0;
        renderFrame((int) x, (int) y, null);
        return click(x, y);
    }

    /**
     * Clicks the first text shown that contains the given words: draws a frame, moves the pointer
     * onto that text and draws again (so controls shown only on hover appear), then clicks it.
     */
    public boolean clickText(String words) {
        GuiGraphics.Drawn target = find(renderFrame(mouseX, mouseY, null), words, -1, -1);
        if (target == null) return false;
        int x = (int) target.centerX(), y = (int) target.centerY();
        GuiGraphics.Drawn hovered = find(renderFrame(x, y, null), words, x, y);
        if (hovered != null) target = hovered;
        return click(target.centerX(), target.centerY());
    }

    /** The text containing the words; with a point given, the one nearest to it. */
    @Nullable
    private static GuiGraphics.Drawn find(List<GuiGraphics.Drawn> frame, String words, int x, int y) {
        GuiGraphics.Drawn best = null;
        double bestDist = Double.MAX_VALUE;
        for (GuiGraphics.Drawn d : frame) {
            if (!d.contains(words)) continue;
            if (x < 0) return d;
            double dist = Math.hypot(d.centerX() - x, d.centerY() - y);
            if (dist < bestDist) {
                best = d;
                bestDist = dist;
            }
        }
        return best;
    }

    /** The first widget of the open screen whose message contains the words, or null. */
    @Nullable
    public AbstractWidget findWidget(String words) {
        if (f_91080_ == null) return null;
        for (GuiEventListener c : f_91080_.m_6702_()) {
            if (c instanceof AbstractWidget w && w.m_6035_() != null && w.m_6035_().getString().contains(words)) return w;
        }
        return null;
    }

    /** A left-button drag to a gui position, through the Forge drag event. */
    public boolean drag(double x, double y, double dragX, double dragY) {
        lastInputType = InputType.MOUSE;
        Screen s = f_91080_;
        if (s == null || MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(s, x, y, 0, dragX, dragY))) return false;
        return s.m_7979_(x, y, 0, dragX, dragY);
    }

    /** Turns the mouse wheel over a gui position. */
    public boolean scroll(double x, double y, double delta) {
        lastInputType = InputType.MOUSE;
        return f_91080_ != null && f_91080_.m_6050_(x, y, delta);
    }

    /** A key press and release (GLFW key code, GLFW modifier bits), through the Forge key events. */
    public boolean pressKey(int key, int modifiers) {
        lastInputType = key == GLFW.GLFW_KEY_TAB ? InputType.KEYBOARD_TAB : InputType.KEYBOARD_ARROW;
        Screen s = f_91080_;
        if (s == null) return false;
        boolean used = false;
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(s, key, 0, modifiers))) {
            used = s.m_7933_(key, 0, modifiers);
        }
        Screen now = f_91080_;
        if (now != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(now, key, 0, modifiers))) {
            now.m_7920_(key, 0, modifiers);
        }
        return used;
    }

    /** Types text into the focused widget of the open screen, a character at a time. */
    public void typeText(String text) {
        for (char c : text.toCharArray()) {
            if (f_91080_ == null) return;
            f_91080_.m_5534_(c, 0);
        }
    }
}
