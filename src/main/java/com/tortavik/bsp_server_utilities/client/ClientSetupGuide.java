/*
 * Keeps the most recent setup card sent by the server and draws it in the top-right corner. Over
 * the chat screen its buttons take left clicks; on the HUD it is drawn with a hint line and takes
 * no clicks. Each draw clears and rebuilds the shared HITS list of button rectangles, and the
 * mouse listener tests clicks against it, so clicks only match buttons laid out in the latest
 * chat-screen frame. Choosing a button hides the card at once and sends the chosen action to the
 * server.
 */
package com.tortavik.bsp_server_utilities.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.SetupCardPacket;
import com.tortavik.bsp_server_utilities.network.SetupEditPacket;
import com.tortavik.bsp_server_utilities.setup.Feature;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;

/**
 * Setup card for operators: an introduction on the first showing, otherwise the features still
 * left to set up, with buttons to open setup, postpone or ignore.
 */
public final class ClientSetupGuide {

    /**
     * W is the card width and PAD both the inner margin and the gap from the screen edge; TINY and
     * SMALL are text scales handed to the Ui helpers.
     */
    private static final int W = 160;
    private static final int PAD = 6;
    private static final float TINY = 0.6f;
    private static final float SMALL = 0.7f;

    private static @Nullable SetupCardPacket card;
    /**
     * Click targets from the last draw; rebuilt on every draw and emptied after a HUD draw or a
     * choice.
     */
    private static final List<Ui.Hit> HITS = new ArrayList<>();

    private ClientSetupGuide() {}

    public static void card(SetupCardPacket p) {
        // A packet whose show flag is false removes the card instead of replacing it.
        card = p.show() ? p : null;
    }

    /** Registers the in-chat overlay, click handling and dismissal on the Forge event bus. */
    public static void register() {
        // Draws the card over the chat screen.
        MinecraftForge.EVENT_BUS.addListener((ScreenEvent.Render.Post e) -> {
            if (card != null && e.getScreen() instanceof ChatScreen) {
                draw(e.getGuiGraphics(), e.getMouseX(), e.getMouseY(), true);
            }
        });
        // Left clicks on the card's buttons run their action and consume the click.
        MinecraftForge.EVENT_BUS.addListener((ScreenEvent.MouseButtonPressed.Pre e) -> {
            if (card != null && e.getScreen() instanceof ChatScreen && e.getButton() == 0) {
                // Iterates over a copy because an action runs choose, which clears HITS while the
                // loop is still running.
                for (Ui.Hit h : java.util.List.copyOf(HITS)) {
                    if (h.contains(e.getMouseX(), e.getMouseY())) {
                        h.action().run();
                        e.setCanceled(true);
                        return;
                    }
                }
            }
        });
        // Never show a stale card after logging out.
        MinecraftForge.EVENT_BUS.addListener((net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) ->
                card = null);
    }

    /** Draws the card on the HUD when no screen is open; it takes no clicks there. */
    public static void drawHud(GuiGraphics g) {
        // Returns early while any screen is open, since the chat-screen listener draws the card in
        // that case.
        if (card == null || Minecraft.m_91087_().f_91080_ != null) return;
        g.m_280262_();
        // Depth testing is off only for this draw and is turned back on afterwards.
        RenderSystem.disableDepthTest();
        draw(g, -1, -1, false);
        g.m_280262_();
        RenderSystem.enableDepthTest();
    }

    private static void choose(SetupEditPacket.Action a) {
        card = null; // hide at once; the choice goes to the server
        // Clearing the targets stops a later click from matching buttons of the card just hidden.
        HITS.clear();
        ServerUtilsNetwork.CHANNEL.sendToServer(SetupEditPacket.of(a));
    }

    private static void draw(GuiGraphics g, int mx, int my, boolean clickable) {
        SetupCardPacket c = card;
        if (c == null) return;
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        HITS.clear();

        // Right-aligns the card; a width of 427 gives x = 427 - 160 - 6 = 261.
        int x = mc.m_91268_().m_85445_() - W - PAD;
        int y = PAD;

        String title;
        java.util.List<String> body;
        if (c.first()) {
            title = Tr.t("admin.setup.card.title");
            body = Ui.wrap(font, Tr.t("admin.setup.card.text"), W - PAD * 2, TINY);
        } else {
            title = Tr.t("admin.setup.card.left_title", c.left().size());
            java.util.List<String> names = new ArrayList<>();
            for (Feature f : c.left()) names.add(SetupGuide.featureName(f));
            body = Ui.wrap(font, Tr.t("admin.setup.card.left_text",
                    String.join(", ", names)), W - PAD * 2, TINY);
        }
        // The hint is only built for the HUD, where the buttons cannot be clicked.
        java.util.List<String> hint = clickable ? java.util.List.of()
                : Ui.wrap(font, Tr.t("admin.setup.card.hint"), W - PAD * 2, TINY);

        // Title 9, gap 6, 7 per body line, gap 4, button row 13, optional hint block, bottom PAD;
        // three body lines and no hint give 9+6+21+4+13+6 = 59.
        int h = 9 + 6 + body.size() * 7 + 4 + 13 + (hint.isEmpty() ? 0 : 3 + hint.size() * 7) + PAD;
        g.m_280168_().m_85836_();
        // Pushing the card forward on the z axis lets it draw over what was rendered before it.
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        g.m_280509_(x, y, x + W, y + h, 0xF010151C);
        Ui.frame(g, x, y, W, h, 0xFFB58CFF);

        Ui.text(g, font, Component.m_237113_(Ui.fit(font, title, W - PAD * 2 - 10, SMALL)).m_130940_(ChatFormatting.BOLD),
                x + PAD, y + PAD, 0xFFB58CFF, SMALL);
        Ui.text(g, font, "×", x + W - PAD - 4, y + PAD - 1, 0xFF9AA3B5, SMALL);
        // The 10×10 area around the × postpones the card, the same as the later button.
        HITS.add(new Ui.Hit(x + W - PAD - 7, y + 2, 10, 10, () -> choose(SetupEditPacket.Action.CARD_LATER)));

        int ty = y + PAD + 10;
        for (String line : body) {
            Ui.text(g, font, line, x + PAD, ty, c.first() ? 0xFFE6EAF2 : 0xFFFFD23A, TINY);
            ty += 7;
        }

        int ky = ty + 4;
        int kx = x + PAD;
        // Each key returns its width, so kx advances by that width plus a 3-pixel gap.
        kx += key(g, font, kx, ky, Tr.t(c.first() ? "admin.setup.card.now" : "admin.setup.card.continue"), 0, mx, my,
                () -> choose(SetupEditPacket.Action.OPEN)) + 3;
        kx += key(g, font, kx, ky, Tr.t("admin.setup.card.later"), 1, mx, my,
                () -> choose(SetupEditPacket.Action.CARD_LATER)) + 3;
        key(g, font, kx, ky, Tr.t("admin.setup.card.ignore"), 2, mx, my,
                () -> choose(SetupEditPacket.Action.IGNORE));
        // The hint starts 16 below the button row: 12 of button height plus 4 of space.
        int hy = ky + 16;
        for (String line : hint) {
            Ui.text(g, font, line, x + PAD, hy, 0xFF9AA3B5, TINY);
            hy += 7;
        }

        g.m_280168_().m_85849_();
        // A HUD draw leaves no targets, so a click after a HUD-only frame matches nothing.
        if (!clickable) HITS.clear();
    }

    /**
     * Style 0 is a filled accent button, 1 a dark filled one, and any other value an outline only.
     * The button is about 10 pixels wider than its label and 12 high. Hover is tested against the
     * passed mouse position, and the width is returned for layout.
     */
    private static int key(GuiGraphics g, Font font, int x, int y, String label, int style,
                           int mx, int my, Runnable action) {
        int w = Ui.width(font, label, TINY) + 10;
        int h = 12;
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        if (style == 0) g.m_280509_(x, y, x + w, y + h, hover ? 0xFFC8A6FF : 0xFFB58CFF);
        else if (style == 1) g.m_280509_(x, y, x + w, y + h, hover ? 0xFF3A404C : 0xFF2A2F3A);
        else Ui.frame(g, x, y, w, h, 0xFF2A2F3A);
        int colour = style == 0 ? 0xFF10151C : style == 1 ? 0xFFE6EAF2 : 0xFF9AA3B5;
        Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD), x + 5, y + 4, colour, TINY);
        HITS.add(new Ui.Hit(x, y, w, h, action));
        return w;
    }
}
