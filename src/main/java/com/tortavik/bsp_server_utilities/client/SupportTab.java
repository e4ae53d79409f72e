/*
 * Keeps a local copy of the server's support settings beside the text the admin is typing, and
 * merges the two whenever a server answer arrives. open asks the server for the settings and
 * accept receives them. load copies them into the three boxes without letting the box listeners
 * echo the change back. typed builds normalised settings from the fields, which dirty and canSave
 * compare with the saved copy. tick re-asks every REFRESH_TICKS ticks, render draws hints, a live
 * preview and the footer keys, and save or clear send edit packets whose answers come back through
 * accept.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.AdminSupportEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminSupportPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.support.SupportChat;
import com.tortavik.bsp_server_utilities.support.SupportLinks;
import com.tortavik.bsp_server_utilities.support.SupportSettings;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * "SUPPORT" tab of the admin panel: edit the support link, sentence and chat link, and
 * preview how players see them in the inventory and in chat.
 */
final class SupportTab {

  /**
   * Pixel offsets relative to the panel origin given to addWidgets and render; the left column
   * holds the boxes and the right column the preview.
   */
  private static final int LX = 8, LW = 166;  // link/sentence column
  private static final int RX = 182, RW = 154;// preview column
  private static final int TOP = 22;
  private static final int KEY_H = 14;
  /**
   * Number of tick calls between polls of the server; SURE_MS is how long a first click on Clear
   * stays armed and NOTE_MS how long a status note stays up, both in milliseconds.
   */
  private static final int REFRESH_TICKS = 100;
  private static final long SURE_MS = 3000;
  private static final long NOTE_MS = 3000;
  private static final float TINY = 0.6f, CHAT = 0.75f;

  private static final int OK = 0xFF8FE04A, WARN_BG = 0xFF3A2A2A, WARN_EDGE = 0xFFD63B2F;
  private static final int WARN_TEXT = 0xFFFF8F86, AMBER = 0xFFF2B544;

  /**
   * Day, English month abbreviation and 24-hour time, in the client's system zone, for the
   * last-saved line.
   */
  private static final DateTimeFormatter WHEN =
      DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH);

  private final AdminScreen host;
  /**
   * Last packet from the server; null until the first answer, and while null Save and Clear
   * register no clicks.
   */
  private @Nullable AdminSupportPacket data;

  // ── The copy, mirrored from the server (`saved`) and the fields being typed ────
  /** What the server has, as last told to us. */
  private SupportSettings saved = SupportSettings.NONE;
  /**
   * Raw box text as typed, held outside the boxes so a fresh set of boxes built by addWidgets can
   * be refilled with it.
   */
  private String fLink = "", fSentence = "", fChat = "";
  private @Nullable EditBox linkBox;
  private @Nullable EditBox chatBox;
  private @Nullable MultiLineEditBox sentenceBox;
  /** While true, value listeners ignore what a box reports — we are filling it ourselves. */
  private boolean loading;

  /**
   * refreshIn counts down in tick; sureUntil and noteUntil are wall-clock deadlines in
   * milliseconds, inactive once passed or set to zero.
   */
  private int refreshIn;
  private long sureUntil;
  private long noteUntil;
  private String note = "";
  private int noteColour = 0xFF9AA3B5;
  /** What we asked the server to save, so we know which answer is the result of what. */
  private @Nullable SupportSettings sent;

  SupportTab(AdminScreen host) {
    this.host = host;
  }

  /**
   * Resets the countdown before asking, so when tick calls this at zero the next poll comes
   * REFRESH_TICKS calls later.
   */
  void open() {
    refreshIn = REFRESH_TICKS;
    ServerUtilsNetwork.CHANNEL.sendToServer(AdminSupportEditPacket.ask());
  }

  void accept(AdminSupportPacket p) {
    boolean first = data == null;
    // Taken before data and saved are replaced, because dirty compares against the previous saved
    // copy.
    boolean wasDirty = dirty();
    data = p;
    saved = p.settings();
    // The answer counts as ours only when it reports a save or clear and the fields still equal
    // what save or clear recorded in sent; if the admin kept typing after pressing Save, that
    // typing is not overwritten.
    boolean answered = (p.note().equals("saved")
        || p.note().equals("cleared")) && sent != null
        && typed().sameAs(sent);
    // Take it over if we had nothing, had nothing unsaved, or this is our own save landing.
    // Otherwise keep what is typed: a half-written sentence is not something to throw away.
    if (first || !wasDirty || answered) {
      load();
    }
    // Any non-empty note ends the pending request, so a later answer is not matched against an old
    // sent; an empty note leaves sent as it is.
    if (!p.note().isEmpty()) {
      sent = null;
    }
    switch (p.note()) {
      case "saved" ->
          showNote(Tr.t("support.tab.saved"), 0xFF8FE04A);
      case "cleared" ->
          showNote(Tr.t("support.tab.cleared"), 0xFF8FE04A);
      case "unchanged" ->
          showNote(Tr.t("support.tab.unchanged"), 0xFF9AA3B5);
      // The packet carries the problem by name; an unknown name shows the NOT_ADDRESS reason.
      case "bad_link" ->
          showNote(Tr.t("support.tab.refused_link", reason(problem(p.problem()))), 0xFFFF6B5C);
      case "bad_chat_link" ->
          showNote(Tr.t("support.tab.refused_chat", reason(problem(p.problem()))), 0xFFFF6B5C);
      default -> {
      }
    }
  }

  /**
   * valueOf throws IllegalArgumentException for a name this enum lacks, and that case falls back
   * to NOT_ADDRESS rather than failing the whole packet.
   */
  private static SupportLinks.Problem problem(String name) {
    try {
      return SupportLinks.Problem.valueOf(name);
    } catch (IllegalArgumentException e) {
      return SupportLinks.Problem.NOT_ADDRESS;
    }
  }

  /**
   * The switch expression must cover every constant of the enum to compile, so a new Problem needs
   * a text here.
   */
  private static String reason(SupportLinks.Problem p) {
    return switch (p) {
      case OK -> Tr.t("support.link.ok");
      case TOO_LONG -> Tr.t("support.link.too_long");
      case SPACES -> Tr.t("support.link.spaces");
      case HTTPS -> Tr.t("support.link.https");
      case USER -> Tr.t("support.link.user");
      case NOT_ADDRESS -> Tr.t("support.link.not_address");
    };
  }

  /**
   * A newer note replaces the current one and restarts its NOTE_MS timer.
   */
  private void showNote(String text, int colour) {
    note = text;
    noteColour = colour;
    noteUntil = System.currentTimeMillis() + NOTE_MS;
  }

  // ── Boxes ───────────────────────────────────────────────────────────────────

  /** Fill the boxes with what the server has — or merge it into what the admin has typed. */
  private void load() {
    // Start from the server copy, then for each box that exists keep its own text when it
    // normalises to the same value, so only real differences overwrite what the admin sees.
    fLink = saved.link();
    fSentence = saved.sentence();
    fChat = saved.chatLink();
    // Writing into a box can call its listener; loading makes those listeners ignore it. This
    // method also serves as Undo from the footer.
    loading = true;
    if (linkBox != null) {
      if (SupportLinks.tidy(linkBox.m_94155_()).equals(fLink)) {
        fLink = linkBox.m_94155_();
      } else {
        linkBox.m_94144_(fLink);
      }
    }
    if (sentenceBox != null) {
      if (SupportSettings.cleanSentence(sentenceBox.m_239249_()).equals(fSentence)) {
        fSentence = sentenceBox.m_239249_();
      } else {
        sentenceBox.m_240159_(fSentence);
      }
    }
    if (chatBox != null) {
      if (SupportLinks.tidy(chatBox.m_94155_()).equals(fChat)) {
        fChat = chatBox.m_94155_();
      } else {
        chatBox.m_94144_(fChat);
      }
    }
    loading = false;
  }

  /**
   * Normal form of the fields for comparison; the trailing empty string and zeros leave the author
   * and time fields blank, and sameAs decides what is compared.
   */
  private SupportSettings typed() {
    return new SupportSettings(SupportLinks.tidy(fLink),
        SupportSettings.cleanSentence(fSentence),
        SupportLinks.tidy(fChat), "", 0L, 0L);
  }

  private boolean dirty() {
    return !typed().sameAs(saved);
  }

  /**
   * Save needs an answer from the server, a real change, and both links passing check; the
   * sentence is only cleaned, not checked.
   */
  private boolean canSave() {
    return data != null && dirty()
        && SupportLinks.check(fLink) == SupportLinks.Problem.OK
        && SupportLinks.check(fChat) == SupportLinks.Problem.OK;
  }

  /**
   * Called once per client tick: gives each box its per-tick update, then counts down to the next
   * poll.
   */
  void tick() {
    if (linkBox != null) {
      linkBox.m_94120_();
    }
    if (chatBox != null) {
      chatBox.m_94120_();
    }
    if (sentenceBox != null) sentenceBox.m_239213_();
    if (--refreshIn <= 0) {
      open();
    }
  }

  // ── Layout ──────────────────────────────────────────────────────────────────

  void addWidgets(int x, int y) {
    // Builds fresh boxes each call and fills them from the fields, so the fields carry the typing
    // between builds.
    Font font = host.font();
    loading = true;
    linkBox = new EditBox(font, x + LX + 1, y + 31, LW - 2, 12, Component.m_237113_(Tr.t("support.tab.link")));
    linkBox.m_94199_(256);
    linkBox.m_94144_(fLink);
    // Typing flows into the field unless the box is being filled by this method or load.
    linkBox.m_94151_(s -> {
      if (!loading) fLink = s;
    });
    host.add(linkBox);

    sentenceBox = new MultiLineEditBox(font, x + LX, y + 63, LW, 42, Component.m_237119_(),
        Component.m_237113_(Tr.t("support.tab.sentence")));
    sentenceBox.m_239313_(200);
    sentenceBox.m_240159_(fSentence);
    sentenceBox.m_239273_(s -> {
      if (!loading) fSentence = s;
    });
    host.add(sentenceBox);

    chatBox = new EditBox(font, x + LX + 1, y + 135, LW - 2, 12, Component.m_237113_(Tr.t("support.tab.chat_link")));
    chatBox.m_94199_(256);
    chatBox.m_94144_(fChat);
    chatBox.m_94151_(s -> {
      if (!loading) fChat = s;
    });
    host.add(chatBox);

    loading = false;
  }

  void render(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
    Font font = host.font();

    // ── Left column: copy ─────────────────────────────────────────────────────
    int lx = x + LX;
    label(g, lx, y + 24, Tr.t("support.tab.link"));
    checkLine(g, lx, y + 46, fLink, false);

    label(g, lx, y + 56, Tr.t("support.tab.sentence"));
    // The number shown is the cleaned length out of 200, while the highlight tests the raw text
    // reaching 200.
    String count = Tr.t("support.tab.count", SupportSettings.cleanSentence(fSentence).length(),
        200);
    Ui.text(g, font, count, lx + LW - Ui.width(font, count, TINY), y + 56,
        fSentence.length() >= 200 ? 0xFFFFD23A : 0xFF9AA3B5, TINY);
    int hy = y + 108;
    // At most three wrapped hint lines, 6 pixels apart.
    for (String line : Ui.wrap(font, Tr.t("support.tab.sentence_hint"), LW, TINY).stream().limit(3).toList()) {
      Ui.text(g, font, line, lx, hy, 0xFF9AA3B5, TINY);
      hy += 6;
    }

    label(g, lx, y + 128, Tr.t("support.tab.chat_link"));
    checkLine(g, lx, y + 150, fChat, true);

    // ── Right column: the preview ─────────────────────────────────────────────
    drawPreview(g, x, y);

    drawFooter(g, x, y, mx, my, hits);
  }

  private void label(GuiGraphics g, int x, int y, String s) {
    Font font = host.font();
    Ui.text(g, font, Ui.fit(font, s.toUpperCase(Locale.ROOT), LW - 30, TINY), x, y, 0xFF9AA3B5, TINY);
  }

  /** A one-line verdict under a text box, in whatever colour goes with it. */
  private void checkLine(GuiGraphics g, int x, int y, String typed, boolean chat) {
    Font font = host.font();
    SupportLinks.Problem p = SupportLinks.check(typed);
    String s;
    int colour;
    if (SupportLinks.tidy(typed).isEmpty()) {
      s = Tr.t(chat ? "support.tab.chat_link_empty" : "support.tab.link_empty");
      colour = 0xFF9AA3B5;
    } else {
      s = reason(p);
      colour = p == SupportLinks.Problem.OK ? 0xFF8FE04A : 0xFFFF6B5C;
    }
    Ui.text(g, font, Ui.fit(font, s, LW, TINY), x, y, colour, TINY);
  }

  private void drawPreview(GuiGraphics g, int x, int y) {
    Font font = host.font();
    int px = x + RX;
    Ui.text(g, font, Tr.t("support.tab.preview").toUpperCase(Locale.ROOT), px, y + 24, 0xFF9AA3B5, TINY);

    // The preview is built from what is typed, sanitised, so the admin sees the result before
    // saving.
    SupportSettings t = typed().sanitised();

    // The inventory buttons as a player sees them.
    int ky = y + 31;
    Ui.inset(g, px, ky, RW, 30);
    Ui.text(g, font, Tr.t("support.tab.in_inventory"), px + 4, ky + 4, 0xFF9AA3B5, TINY);
    // Team and kits are drawn as plain keys beside the support key to show its place in the
    // inventory row.
    if (t.hasLink()) {
      SupportButton.drawPlainKey(g, px + 4, ky + 12, 40, Tr.t("support.tab.team"));
      SupportButton.drawPlainKey(g, px + 46, ky + 12,
          40, Tr.t("support.tab.kits"));
      SupportButton.drawKey(g, px + 88, ky + 12, false);
    } else {
      Ui.text(g, font, Ui.fit(font, Tr.t("support.tab.no_key"), RW - 8, TINY), px + 4, ky + 16, 0xFF9AA3B5, TINY);
    }

    // The message in the player's chat.
    int cy = ky + 34, ch = 74;
    Ui.inset(g, px, cy, RW, ch);
    Ui.text(g, font, Ui.fit(font, Tr.t("support.tab.in_chat"), RW - 8, TINY), px + 4, cy + 4, 0xFF9AA3B5, TINY);
    // A null line means there is no chat message for these settings, and the no_chat text is shown
    // instead.
    Component line = SupportChat.line(t);
    if (line == null) {
      Ui.text(g, font, Ui.fit(font, Tr.t("support.tab.no_chat"), RW - 8, TINY), px + 4, cy + 14, 0xFF9AA3B5, TINY);
    } else {
      // Wraps at 189 unscaled pixels and draws at CHAT scale, about 142 screen pixels, inside the
      // RW-wide inset; at most 7 rows of 8 pixels fit under the heading in the 74-pixel box.
      List<FormattedCharSequence> lines = font.m_92923_(line, 189);
      int shown = Math.min(lines.size(), 7);
      g.m_280509_(px + 3, cy + 12, px + RW - 3, cy + 14 + shown * 8, 0x80000000);
      g.m_280168_().m_85836_();
      g.m_280168_().m_252880_(px + 5, cy + 14, 0);
      g.m_280168_().m_85841_(CHAT, CHAT, 1);
      for (int i = 0; i < shown; i++) {
        // The row offset is divided by CHAT because it is applied inside the scaled pose, so rows
        // land 8 screen pixels apart: row 3 sits at round(24 / 0.75) = 32 scaled units.
        g.m_280649_(font, lines.get(i), 0, Math.round(i * 8 / CHAT), 0xffffff, false);
      }
      g.m_280168_().m_85849_();
    }

    int ly = cy + ch + 4;
    if (dirty()) {
      Ui.text(g, font, Ui.fit(font, Tr.t("support.tab.unsaved"), RW, TINY), px, ly, AMBER, TINY);
      ly += 8;
    }
    // An empty author means the server has no save on record; otherwise author and formatted time
    // are shown.
    String last = saved.by().isEmpty() ? Tr.t("support.tab.never")
        : Tr.t("support.tab.last", saved.by(), WHEN.format(Instant.ofEpochMilli(saved.atMs()).atZone(ZoneId.systemDefault())));
    Ui.text(g, font, Ui.fit(font, last, RW, TINY), px, ly, 0xFF9AA3B5, TINY);
  }

  // ── Save / clear ────────────────────────────────────────────────────────────

  private void drawFooter(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
    Font font = host.font();
    // The key row sits KEY_H plus 8 pixels above y + 210.
    int fy = y + 210 - 8 - KEY_H;
    boolean sure = System.currentTimeMillis() < sureUntil;

    String save = Tr.t("support.tab.save"), undo = Tr.t("support.tab.undo"),
        clear = Tr.t(sure ? "support.tab.sure" : "support.tab.clear");
    int ws = Ui.width(font, save, TINY) + 16, wu = Ui.width(font, undo, TINY) + 16,
        wc = Ui.width(font, clear, TINY) + 16;
    // Keys are laid out right to left from x + 336: Save, then Undo, then Clear, each as wide as
    // its text plus 16 and 4 pixels apart.
    int kx = x + 344 - 8 - ws;

    boolean canSave = canSave(), canUndo = dirty();
    // Clear lights up only when the server copy holds something, and takes clicks only once a
    // packet has arrived.
    boolean anything = !saved.link().isEmpty() || !saved.sentence().isEmpty() || !saved.chatLink().isEmpty();

    g.m_280509_(kx, fy, kx + ws, fy + KEY_H, canSave ? 0xFFB58CFF : 0xFF3D2F5C);
    Ui.text(g, font, Component.m_237113_(save).m_130940_(ChatFormatting.BOLD), kx + 8, fy + 5,
        canSave ? 0xFF10151C : 0xFF7A6A99, TINY);
    // Disabled keys are still drawn, dimmed, but add no hit area, so clicks on them do nothing.
    if (canSave) hits.add(new Ui.Hit(kx, fy, ws, KEY_H, this::save));
    kx -= wu + 4;
    Ui.frame(g, kx, fy, wu, KEY_H, 0xFF2A2F3A);
    Ui.text(g, font, Component.m_237113_(undo).m_130940_(ChatFormatting.BOLD), kx + 8, fy + 5,
        canUndo ? 0xFFE6EAF2 : 0xFF5A6170, TINY);
    // Undo reuses load, which puts the server copy back into the fields and boxes.
    if (canUndo) hits.add(new Ui.Hit(kx, fy, wu, KEY_H, this::load));

    kx -= wc + 4;
    g.m_280509_(kx, fy, kx + wc, fy + KEY_H, anything ? WARN_BG : 0xFF2A2F3A);
    Ui.frame(g, kx, fy, wc, KEY_H, anything ? WARN_EDGE : 0xFF2A2F3A);
    Ui.text(g, font, Component.m_237113_(clear).m_130940_(ChatFormatting.BOLD), kx + 8, fy + 5,
        anything ? WARN_TEXT : 0xFF5A6170, TINY);
    if (anything && data != null) {
      hits.add(new Ui.Hit(kx, fy, wc, KEY_H, this::clear));
    }

    // A note beats the usual sentence under the buttons.
    String left;
    int colour;
    // Priority is the clear confirmation, then a live note, then the default line.
    if (sure) {
      left = Tr.t("support.tab.sure_text");
      colour = 0xFFFF6B5C;
    } else if (System.currentTimeMillis() < noteUntil) {
      left = note;
      colour = noteColour;
    } else {
      left = Tr.t(data == null ? "support.tab.waiting" : "support.tab.shared");
      colour = 0xFF9AA3B5;
    }
    // The text gets the width left of the Clear key; at most two wrapped lines are drawn, and a
    // single line sits at fy + 5.
    int room = kx - x - 16;
    List<String> lines = Ui.wrap(font, left, room, TINY);
    for (int i = 0; i < Math.min(2, lines.size()); i++) {
      Ui.text(g, font, lines.get(i), x + 8, fy + (lines.size() == 1 ? 5 : 2 + i * 6), colour, TINY);
    }
  }

  /**
   * Sends the raw fields while sent keeps their normal form so accept can recognise the answer;
   * pressing Save also disarms a pending Clear.
   */
  private void save() {
    sureUntil = 0;
    sent = typed();
    ServerUtilsNetwork.CHANNEL.sendToServer(new AdminSupportEditPacket(
        AdminSupportEditPacket.Action.SAVE, fLink, fSentence, fChat));
  }

  /**
   * Two clicks within SURE_MS clear everything: the first only arms sureUntil, which also switches
   * the key label and footer text.
   */
  private void clear() {
    if (System.currentTimeMillis() < sureUntil) {
      sureUntil = 0;
      // sent records the current fields, not empty ones, because accept matches the fields against
      // sent to treat the cleared answer as ours and then loads the emptied copy.
      sent = typed();
      ServerUtilsNetwork.CHANNEL.sendToServer(new AdminSupportEditPacket(
          AdminSupportEditPacket.Action.CLEAR, "", "", ""));
    } else {
      sureUntil = System.currentTimeMillis() + SURE_MS;
    }
  }
}
