/*
 * Shows a centred popup telling the player about new talk messages, with the sentence chosen by
 * sentence() from the popup state held in ClientTalk. Each render pass recomputes the height,
 * redraws the frame, envelope, title, wrapped message and two keys, and rebuilds the hit list that
 * the mouse handlers then search. A left press remembers the key under the cursor, and the release
 * runs that key's action only if it ends over the same key. "Later" and "Open" both clear the
 * popup state before closing; "Open" and Enter also send the "su talk" command.
 */
package com.tortavik.bsp_server_utilities.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Popup announcing new talk messages.
 *
 * <p>Built on the {@link Ui} toolkit: flat colour frames, pressed-state clicks,
 * mouse + keyboard — Enter opens the terminal, Esc closes.
 */
public class TalkPopupScreen extends Screen {

    static final int W = 160;
    private static final int PAD = 10;
    private static final int KEY_H = 14;
    private static final int KEY_GAP = 4;
    private static final float SMALL = 0.75F;

    /**
     * Rebuilt from scratch on every render, so it only ever holds the two keys from the latest
     * frame, "Later" first.
     */
    private final List<Ui.Hit> hits = new ArrayList<>();
    /**
     * Key under the cursor at the last left press; reset on every press and consumed by the
     * release.
     */
    @Nullable private Ui.Hit pressed;
    /**
     * Recomputed each render from the wrapped line count; 90 holds only until the first frame.
     */
    private int h = 90;

    public TalkPopupScreen() {
        super(Component.m_237113_(Tr.t("talk.popup.title")));
    }

    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Esc: same as ignoring it. Selecting "Open" clears the state itself
        // (in open()), so clearing again is harmless.
        ClientTalk.clearPopup();
        this.f_96541_.m_91152_(null);
    }

    private void open() {
        ClientTalk.clearPopup();
        this.f_96541_.m_91152_(null);
        // The command is sent only when a player is present; the popup is still cleared and closed
        // otherwise.
        if (this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.f_108617_.m_246623_("su talk");
        }
    }

    /** Picks the translation key from the count, the writer and the away state. */
    static String sentence(int count, String writer, boolean away) {
        // Example: count 3, a non-empty writer and away true give "talk.popup.away_many_by" with
        // the writer then the count as arguments; a count of 0 or 1 picks "one".
        String pre = away ? "talk.popup.away_" : "talk.popup.";
        String n = count <= 1 ? "one" : "many";
        String w = writer.isEmpty() ? "" : "_by";
        return writer.isEmpty()
                ? Tr.t(pre + n, count)
                : Tr.t(pre + n + w, writer, count);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        hits.clear();

        Font f = this.f_96547_;
        List<String> lines = Ui.wrap(f,
                sentence(ClientTalk.popupCount(), ClientTalk.popupWriter(), ClientTalk.popupAway()),
                W - PAD * 2, SMALL);
        // 38px reserved (envelope block + title below it) before the message.
        h = 38 + Math.max(1, lines.size()) * 8 + 8 + KEY_H + 10;

        int x = (this.f_96543_ - W) / 2;
        int y = (this.f_96544_ - h) / 2;
        g.m_280509_(x, y, x + W, y + h, -267381476);
        Ui.frame(g, x, y, W, h, -4879105);

        int cy = y + PAD;
        // The envelope icon, drawn large.
        String env = "✉";
        Ui.text(g, f, env, x + (W - Ui.width(f, env, 1.5F)) / 2, cy, -4879105, 1.5F);
        cy += 15;
        Component title = Component.m_237113_(Ui.fit(f, Tr.t("talk.popup.title"), W - PAD * 2, 1.0F))
                .m_130940_(ChatFormatting.BOLD);
        Ui.text(g, f, title, x + (W - f.m_92852_(title)) / 2, cy, -4879105, 1.0F);
        cy += 13;

        for (String line : lines) {
            Ui.text(g, f, line, x + (W - Ui.width(f, line, SMALL)) / 2, cy, -6642763, SMALL);
            cy += 8;
        }
        cy += 8;

        String later = Tr.t("talk.popup.later");
        String open = Tr.t("talk.popup.open");
        int wl = Ui.width(f, later, SMALL) + 16;
        int wo = Ui.width(f, open, SMALL) + 20;
        // Centres both keys and the gap between them as one row; with wl 36 and wo 44 the row is
        // 84 wide, so kx = x + 38.
        int kx = x + (W - (wl + KEY_GAP + wo)) / 2;

        // "Later": outlined secondary key.
        boolean hotL = mouseX >= kx && mouseX < kx + wl && mouseY >= cy && mouseY < cy + KEY_H;
        Ui.frame(g, kx, cy, wl, KEY_H, hotL ? -4879105 : -14012614);
        label(g, f, later, kx, cy, wl, hotL ? -4879105 : -6642763);
        hits.add(new Ui.Hit(kx, cy, wl, KEY_H, this::m_7379_));
        kx += wl + KEY_GAP;

        // "Open": filled primary key.
        boolean hotO = mouseX >= kx && mouseX < kx + wo && mouseY >= cy && mouseY < cy + KEY_H;
        g.m_280509_(kx, cy, kx + wo, cy + KEY_H, hotO ? -3428609 : -4879105);
        label(g, f, open, kx, cy, wo, -15723236);
        hits.add(new Ui.Hit(kx, cy, wo, KEY_H, this::open));
    }

    /** Bold, small label centred horizontally in a key. */
    private static void label(GuiGraphics g, Font f, String s, int x, int y, int w, int ink) {
        Component c = Component.m_237113_(s).m_130940_(ChatFormatting.BOLD);
        // The text width is scaled by SMALL and rounded up before centring; y + 4 lowers the label
        // inside the 14-high key.
        Ui.text(g, f, c, x + (w - (int) Math.ceil(f.m_92852_(c) * SMALL)) / 2, y + 4, ink, SMALL);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        pressed = null;
        if (button == 0) {
            pressed = hitAt(mouseX, mouseY);
            if (pressed != null) return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && pressed != null) {
            Ui.Hit was = pressed;
            pressed = null;
            Ui.Hit now = hitAt(mouseX, mouseY);
            // Hits are recreated every frame, so the pressed and released keys are matched by
            // position rather than by reference; releasing elsewhere cancels the click but still
            // consumes the event.
            if (now != null && now.x() == was.x() && now.y() == was.y()) {
                now.action().run();
            }
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Nullable
    private Ui.Hit hitAt(double mx, double my) {
        for (Ui.Hit hit : hits) {
            if (hit.contains(mx, my)) {
                return hit;
            }
        }
        return null;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Both Enter keys act as "Open"; every other key goes to the default handling.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            open();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }
}
