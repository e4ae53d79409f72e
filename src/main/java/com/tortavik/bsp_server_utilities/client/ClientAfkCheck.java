package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.AfkAnswerPacket;
import com.tortavik.bsp_server_utilities.network.AfkCheckPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

import org.jetbrains.annotations.Nullable;

/**
 * The AFK check card, on the screen of the player it is checking.
 *
 * <p>The card draws above open screens and takes the clicks that land on it, so nothing beneath
 * it reacts to them.
 */
public final class ClientAfkCheck {

    private static final int W = 160, PAD = 6, EDGE = 8, KEY_H = 12;
    private static final float TINY = 0.6f, SMALL = 0.7f;
    private static final int KEY_HOVER = 0xFF3A404C;

    /** Z offset that lifts the card above the screen beneath it. */
    private static final float Z = 3000f;

    /** The words offered in the key row, by their lang key. */
    private static final String[] WORD_KEYS = {
            "afk.card.word.oak",
            "afk.card.word.spruce",
            "afk.card.word.birch",
            "afk.card.word.jungle",
            "afk.card.word.acacia",
            "afk.card.word.dark_oak",
            "afk.card.word.mangrove",
            "afk.card.word.cherry",
    };

    private static final List<Ui.Hit> HITS = new ArrayList<>();
    private static final Random RANDOM = new Random();

    @Nullable private static AfkCheckPacket card;
    private static long deadline;

    /** The card keeps one place per check and screen size, so it does not jump about. */
    private static int placedFor, placedW, placedH, x, y;

    /** The last round answered, so a round is answered only once. */
    private static int sentRound = -1;

    /** Where the card was last drawn by the clickable pass; the mouse handlers test against it. */
    private static int areaX, areaY, areaW, areaH;

    /** The mouse button whose press the card ate, so its drag and release are eaten too. */
    private static int eaten = -1;

    private ClientAfkCheck() {}

    /**
     * Put the card on the screen. A packet asking to hide takes it off.
     */
    public static void accept(AfkCheckPacket p) {
        if (p.hide()) {
            clear();
            return;
        }
        card = p;
        deadline = System.currentTimeMillis() + p.msLeft();
        sentRound = -1;

        // Unhide the HUD so the card is seen.
        Minecraft.m_91087_().f_91066_.f_92062_ = false;
    }

    private static void clear() {
        card = null;
        HITS.clear();
        areaW = 0;
        placedFor = 0;
    }

    public static void register() {
        // Drawn last, on top of whatever screen is open.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ScreenEvent.Render.Post e) -> {
            if (card == null) {
                areaW = 0;
                return;
            }
            drawOnTop(e.getGuiGraphics(), e.getMouseX(), e.getMouseY(), true);
        });

        // First in line for a press, so the screen beneath never sees a click on the card.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, (ScreenEvent.MouseButtonPressed.Pre e) -> {
            double mx = e.getMouseX(), my = e.getMouseY();
            if (card == null || areaW == 0 || mx < areaX || mx >= areaX + areaW
                    || my < areaY || my >= areaY + areaH) return;

            e.setCanceled(true);
            eaten = e.getButton();
            if (e.getButton() != 0) return;

            for (Ui.Hit h : List.copyOf(HITS)) {
                if (h.contains(mx, my)) {
                    h.action().run();
                    return;
                }
            }
            // Dead space on the card still takes the click.
        });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true,
                (ScreenEvent.MouseDragged.Pre e) -> {
                    if (e.getMouseButton() == eaten) e.setCanceled(true);
                });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true,
                (ScreenEvent.MouseButtonReleased.Pre e) -> {
                    if (e.getButton() == eaten) {
                        eaten = -1;
                        e.setCanceled(true);
                    }
                });

        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> clear());
    }

    public static void drawHud(GuiGraphics g) {
        // With a screen open, the screen render pass draws the card instead.
        if (card == null || Minecraft.m_91087_().f_91080_ != null) return;

        // No mouse and no clicks on the HUD.
        drawOnTop(g, -1, -1, false);
    }

    /**
     * Draw the card with what was queued before it flushed first, and flush it again afterwards.
     */
    private static void drawOnTop(GuiGraphics g, int mx, int my, boolean clickable) {
        g.m_280262_();
        draw(g, mx, my, clickable);
        g.m_280262_();
    }

    /** Send the chosen word — once per round. */
    private static void answer(int word) {
        AfkCheckPacket c = card;
        if (c == null || sentRound == c.round()) return;
        sentRound = c.round();

        ServerUtilsNetwork.CHANNEL.sendToServer(new AfkAnswerPacket(c.id(), c.round(), word));
    }

    /** The word for a key, translated and upper-cased. */
    private static String word(int i) {
        return Tr.t(WORD_KEYS[Math.floorMod(i, WORD_KEYS.length)]).toUpperCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------------------------------
    // Rendering.
    // ------------------------------------------------------------------------------------------

    /**
     * The body, wrapped. The word to click sits highlighted between the two halves of the message.
     */
    private static List<FormattedCharSequence> body(Font font, AfkCheckPacket c, boolean hint) {
        String mark = "\u0001";
        String[] parts = Tr.t(c.kick() ? "afk.card.click" : "afk.card.click_staff", mark).split(mark, -1);
        Component line = Component.m_237113_(parts[0])
                .m_7220_(Component.m_237113_(word(c.word())).m_130938_(s -> s.m_178520_(0xFFD23A).m_131136_(true)))
                .m_7220_(Component.m_237113_(parts.length > 1 ? parts[1] : ""));
        if (hint) line = line.m_6881_().m_130946_(" " + Tr.t("afk.card.hint"));
        // Wrapped at the unscaled width that fills the card once drawn at TINY.
        return font.m_92923_(line, 246);
    }

    private static int height(int bodyLines, int wrongLines) {
        return PAD * 2 + 10 + bodyLines * 7 + (wrongLines == 0 ? 0 : 2 + wrongLines * 7) + 4 + KEY_H;
    }

    /**
     * A random place on the screen, off the hotbar and the crosshair. Falls back to the top-left
     * corner after sixty tries.
     */
    private static void place(int sw, int sh, int h) {
        int hotbarLeft = sw / 2 - 91 - 30, hotbarRight = sw / 2 + 91 + 30;
        int hotbarTop = sh - 40;

        int cx = sw / 2, cy = sh / 2;

        for (int i = 0; i < 60; i++) {
            int px = EDGE + RANDOM.nextInt(Math.max(1, sw - EDGE * 2 - W + 1));
            int py = EDGE + RANDOM.nextInt(Math.max(1, sh - EDGE * 2 - h + 1));

            boolean onHotbar = px < hotbarRight && px + W > hotbarLeft && py + h > hotbarTop;
            boolean onCrosshair = px < cx + EDGE && px + W > cx - EDGE
                    && py < cy + EDGE && py + h > cy - EDGE;
            if (!onHotbar && !onCrosshair) {
                x = px;
                y = py;
                return;
            }
        }
        x = EDGE;
        y = EDGE;
    }

    private static void draw(GuiGraphics g, int mx, int my, boolean clickable) {
        AfkCheckPacket c = card;
        HITS.clear();
        if (c == null) return;

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        int sw = mc.m_91268_().m_85445_(), sh = mc.m_91268_().m_85446_();

        // The hint is shown only when no screen is open.
        boolean hint = mc.f_91080_ == null;

        List<FormattedCharSequence> body = body(font, c, hint);
        List<String> wrong = c.wrong() ? Ui.wrap(font, Tr.t("afk.card.wrong"), W - PAD * 2, TINY) : List.of();

        // Placed for the largest the card can get, so it stays on screen whatever it shows.
        if (placedFor != c.id() || placedW != sw || placedH != sh) {
            placedFor = c.id();
            placedW = sw;
            placedH = sh;
            place(sw, sh, height(body(font, c, true).size(), 2));
        }

        int h = height(body.size(), wrong.size());
        int cx = Math.max(EDGE, Math.min(x, sw - EDGE - W));
        int cy = Math.max(EDGE, Math.min(y, sh - EDGE - h));

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, Z);

        // Only the pass that answers clicks sets the area the mouse handlers test against.
        if (clickable) {
            areaX = cx;
            areaY = cy;
            areaW = W;
            areaH = h;
        }

        g.m_280509_(cx, cy, cx + W, cy + h, 0xF010151C);
        Ui.frame(g, cx, cy, W, h, 0xFF19D3B0);

        Ui.text(g, font, Component.m_237113_(Ui.fit(font, Tr.t("afk.card.title"), W - PAD * 2 - 24, SMALL)).m_130940_(ChatFormatting.BOLD),
                cx + PAD, cy + PAD, 0xFF19D3B0, SMALL);

        long left = Math.max(0, deadline - System.currentTimeMillis());
        String clock = (left / 60000) + ":" + String.format(Locale.ROOT, "%02d", left / 1000 % 60);
        Ui.text(g, font, clock, cx + W - PAD - Ui.width(font, clock, SMALL), cy + PAD, 0xFF9AA3B5, SMALL);

        int ty = cy + PAD + 10;
        for (FormattedCharSequence line : body) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx + PAD, ty, 0);
            g.m_280168_().m_85841_(TINY, TINY, 1);
            g.m_280649_(font, line, 0, 0, 0xFFE6EAF2, false);
            g.m_280168_().m_85849_();
            ty += 7;
        }

        if (!wrong.isEmpty()) {
            ty += 2;
            for (String line : wrong) {
                Ui.text(g, font, line, cx + PAD, ty, 0xFFFF6B5C, TINY);
                ty += 7;
            }
        }

        // Each key gets an even share of the row, sized down to its own word.
        int kx = cx + PAD, ky = ty + 4;
        int room = W - PAD * 2 - 8;
        int each = room / c.keys().size();
        for (int k : c.keys()) {
            String label = Ui.fit(font, word(k), each - 6, TINY);
            int kw = Math.min(each, Ui.width(font, label, TINY) + 12);
            boolean hover = clickable && mx >= kx && mx < kx + kw && my >= ky && my < ky + KEY_H;
            g.m_280509_(kx, ky, kx + kw, ky + KEY_H, hover ? KEY_HOVER : 0xFF2A2F3A);
            Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                    kx + (kw - Ui.width(font, label, TINY)) / 2, ky + 4, 0xFFE6EAF2, TINY);
            if (clickable) HITS.add(new Ui.Hit(kx, ky, kw, KEY_H, () -> answer(k)));
            kx += kw + 4;
        }

        g.m_280168_().m_85849_();
    }
}
