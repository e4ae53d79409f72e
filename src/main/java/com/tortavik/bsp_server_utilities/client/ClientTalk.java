/*
 * Keeps the client's talk state in static fields that packet handlers fill and screens read.
 * acceptState and acceptPopup record whether talk is open and keep a running tally of pending
 * popups. acceptView, acceptLine and acceptAnswer fill the line list for one viewed player, and
 * closeView and reset empty it. register adds a client tick that opens a TalkPopupScreen once
 * popups are pending, f_91080_ is null and QUIET_MS has passed since f_20916_ was last above zero.
 * It also makes logging out call reset, so nothing carries over to the next connection.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.TalkActionPacket;
import com.tortavik.bsp_server_utilities.network.TalkAnswerPacket;
import com.tortavik.bsp_server_utilities.network.TalkLinePacket;
import com.tortavik.bsp_server_utilities.network.TalkPopupPacket;
import com.tortavik.bsp_server_utilities.network.TalkStatePacket;
import com.tortavik.bsp_server_utilities.network.TalkViewPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.jetbrains.annotations.Nullable;

public final class ClientTalk {

    private ClientTalk() {}

    /**
     * Starts as NONE and goes back to NONE in reset; open() and waiting() both read it.
     */
    private static TalkStatePacket state = TalkStatePacket.NONE;

    private static int popupCount = 0;
    private static String popupWriter = "";
    private static boolean popupAway = false;

    @Nullable private static TalkViewPacket view = null;

    public static void acceptState(TalkStatePacket p) {
        state = p;
        // A closed state drops the pending popup tally at once, so tick has nothing to open for
        // it.
        if (!p.open()) clearPopup();
    }

    public static void acceptPopup(TalkPopupPacket p) {
        // The first popup sets the writer, and later ones keep it only while they share that
        // writer. Popups from A, then A, keep "A". A third from B makes it "", and it stays ""
        // even if A writes again, because "" does not equal "A".
        popupWriter = popupCount == 0 ? p.writer()
                : popupWriter.equals(p.writer()) ? popupWriter : "";
        // A count of zero or below still adds one, so every popup packet raises the tally.
        popupCount += Math.max(1, p.count());
        // Once any popup is away this stays true until clearPopup.
        popupAway = popupAway || p.away();
    }

    public static boolean open() {
        return state.open();
    }

    public static boolean waiting() {
        // A waiting flag on a closed state is ignored.
        return state.open() && state.waiting();
    }

    public static int popupCount() {
        return popupCount;
    }

    public static String popupWriter() {
        return popupWriter;
    }

    public static boolean popupAway() {
        return popupAway;
    }

    public static void clearPopup() {
        popupCount = 0;
        popupWriter = "";
        popupAway = false;
    }

    /**
     * Holds the entries for the player in view, copied from the view packet and appended to by
     * acceptLine.
     */
    private static final List<TalkViewPacket.Entry> LINES = new ArrayList<>();
    /**
     * The latest answer outcome; it is set back to "" whenever the view or its lines change.
     */
    private static String refused = "";
    /**
     * Wall-clock milliseconds when the last view arrived, read through viewAt().
     */
    private static long viewAt;

    private static final long QUIET_MS = 10_000L;

    /**
     * Util.m_137550_ time of the last tick on which f_20916_ was above zero; it starts at 0 and is
     * compared only with m_137550_ values.
     */
    private static long lastHurt;

    public static void acceptView(TalkViewPacket p) {
        view = p;
        viewAt = System.currentTimeMillis();
        LINES.clear();
        LINES.addAll(p.lines());
        refused = "";
        // A non-staff view clears the popup tally, and tick keeps it cleared while a TalkScreen
        // shows such a view.
        if (!p.staff()) clearPopup();

        Minecraft mc = Minecraft.m_91087_();
        // An open TalkScreen is kept and reads the new data through the getters. Otherwise a new
        // one gets the screen beneath, but a TalkPopupScreen or ChatScreen is passed as null
        // instead.
        if (!(mc.f_91080_ instanceof TalkScreen)) {
            Screen under =
                    mc.f_91080_ instanceof TalkPopupScreen || mc.f_91080_ instanceof ChatScreen
                            ? null
                            : mc.f_91080_;
            mc.m_91152_(new TalkScreen(under));
        }
    }

    static void tick(TickEvent.ClientTickEvent e) {
        // Only the END phase runs, so the body runs once per tick rather than twice.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        long now = Util.m_137550_();
        if (mc.f_91074_.f_20916_ > 0) lastHurt = now;

        // lastHurt is stamped before this return, so the quiet timer keeps running even while no
        // popups are pending.
        if (popupCount == 0) return;

        // With lastHurt at 5000, a tick at 14999 waits, while one at 15000 gives 10000 ≥ QUIET_MS
        // and opens the popup, provided f_91080_ is null and m_21224_ is false.
        if (mc.f_91080_ instanceof TalkScreen) {
            if (view != null && !view.staff()) clearPopup();
        } else if (mc.f_91080_ == null
                && now - lastHurt >= QUIET_MS
                && !mc.f_91074_.m_21224_()) {
            mc.m_91152_(new TalkPopupScreen());
        }
    }

    public static void acceptLine(TalkLinePacket p) {
        // Lines are dropped when nothing is in view or when they belong to a different player than
        // the viewed one.
        if (view == null || !view.player().equals(p.player())) return;
        LINES.add(p.line());
        refused = "";
    }

    public static void acceptAnswer(TalkAnswerPacket p) {
        refused = p.outcome();
    }

    @Nullable
    public static TalkViewPacket view() {
        return view;
    }

    public static long viewAt() {
        return viewAt;
    }

    public static List<TalkViewPacket.Entry> lines() {
        // A read-only view of LINES, so callers see later additions but cannot change the list.
        return Collections.unmodifiableList(LINES);
    }

    public static String refused() {
        return refused;
    }

    public static void closeView() {
        // The server is sent action code 2 for the viewed player before local state is dropped;
        // with no view, only local state is cleared.
        if (view != null)
            ServerUtilsNetwork.sendToServer(
                    new TalkActionPacket((byte) 2, view.player(), ""));
        view = null;
        LINES.clear();
        refused = "";
    }

    public static void register() {
        // Logging out runs reset, and tick goes on the Forge bus for client ticks.
        MinecraftForge.EVENT_BUS.addListener(
                (ClientPlayerNetworkEvent.LoggingOut e) -> reset());
        MinecraftForge.EVENT_BUS.addListener(ClientTalk::tick);
    }

    public static void reset() {
        // Unlike closeView, this sends nothing to the server and also resets state and the popup
        // tally.
        state = TalkStatePacket.NONE;
        clearPopup();
        view = null;
        LINES.clear();
        refused = "";
    }
}
