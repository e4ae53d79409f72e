// Stand-in for Minecraft's ServerSelectionList: only the members this project calls.
package net.minecraft.client.gui.screens.multiplayer;

import com.tortavik.bsp_server_utilities.mixin.ServerEntryAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.gui.screens.LoadingDotsText;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.server.LanServer;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** The multiplayer list: saved servers, then the LAN scanning row, then LAN worlds found. */
public class ServerSelectionList extends ObjectSelectionList<ServerSelectionList.Entry> {
    private final JoinMultiplayerScreen screen;
    private final List<OnlineServerEntry> onlineServers = new ArrayList<>();
    private final Entry lanHeader = new LANHeader();
    private final List<NetworkServerEntry> networkServers = new ArrayList<>();

    public ServerSelectionList(JoinMultiplayerScreen screen, Minecraft minecraft, int width, int height,
            int y0, int y1, int itemHeight) {
        super(minecraft, width, height, y0, y1, itemHeight);
        this.screen = screen;
    }

    private void refreshEntries() {
        Entry was = m_93511_();
        m_93516_();
        onlineServers.forEach(this::m_7085_);
        m_7085_(lanHeader);
        networkServers.forEach(this::m_7085_);
        if (was != null && m_6702_().contains(was)) super.m_6987_(was);
    }

    @Override
    public void m_6987_(@Nullable Entry entry) {
        super.m_6987_(entry);
        screen.onSelectedChange();
    }

    /** Rebuilds the saved-server rows from the list. */
    public void m_99797_(ServerList servers) {
        onlineServers.clear();
        for (int i = 0; i < servers.m_105445_(); i++) onlineServers.add(new OnlineServerEntry(screen, servers.get(i)));
        refreshEntries();
    }

    public void m_99799_(List<LanServer> found) {
        networkServers.clear();
        for (LanServer s : found) networkServers.add(new NetworkServerEntry(screen, s));
        refreshEntries();
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        Entry e = m_93511_();
        return e != null && e.m_7933_(key, scanCode, modifiers) || super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public int m_5756_() {
        return super.m_5756_() + 85;
    }

    public abstract static class Entry extends ObjectSelectionList.Entry<Entry> {
    }

    /** The "scanning for LAN games" row; it never ends in the stand-in. */
    public static class LANHeader extends Entry {
        @Override
        public void m_6311_(GuiGraphics g, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick) {
            Font font = Minecraft.m_91087_().f_91062_;
            String text = Component.m_237115_("lanServer.scanning").getString();
            g.m_280056_(font, text, left + (width - font.m_92895_(text)) / 2, top + 1, 0xFFFFFF, false);
            String dots = LoadingDotsText.m_232744_(Util.m_137550_());
            g.m_280056_(font, dots, left + (width - font.m_92895_(dots)) / 2, top + 10, 0x808080, false);
        }

        @Override
        public Component m_142172_() {
            return Component.m_237119_();
        }
    }

    /** A LAN world found on the network. */
    public static class NetworkServerEntry extends Entry {
        protected final JoinMultiplayerScreen f_99830_;
        protected final LanServer f_99832_;
        private long lastClick;

        protected NetworkServerEntry(JoinMultiplayerScreen screen, LanServer server) {
            this.f_99830_ = screen;
            this.f_99832_ = server;
        }

        @Override
        public void m_6311_(GuiGraphics g, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick) {
            Font font = Minecraft.m_91087_().f_91062_;
            g.m_280056_(font, Component.m_237115_("lanServer.title").getString(), left + 32 + 3, top + 1, 0xFFFFFF, false);
            g.m_280056_(font, f_99832_.m_120078_(), left + 32 + 3, top + 12, 0x808080, false);
            String address = Minecraft.m_91087_().f_91066_.f_92124_
                    ? Component.m_237115_("selectServer.hiddenAddress").getString() : f_99832_.m_120079_();
            g.m_280056_(font, address, left + 32 + 3, top + 12 + 11, 0x303030, false);
        }

        @Override
        public boolean m_6375_(double x, double y, int button) {
            if (button != 0) return false;
            f_99830_.m_99700_(this);
            long now = Util.m_137550_();
            if (now - lastClick < 250L) f_99830_.m_99729_();
            lastClick = now;
            return true;
        }

        public LanServer m_99838_() {
            return f_99832_;
        }

        @Override
        public Component m_142172_() {
            return Component.m_237110_("narrator.select", Component.m_237115_("lanServer.title").getString()
                    + ", " + f_99832_.m_120078_());
        }
    }

    /** A saved server; shift + up/down moves it in the saved list. */
    public class OnlineServerEntry extends Entry implements ServerEntryAccess {
        private final JoinMultiplayerScreen screen;
        private final ServerData serverData;
        private final FaviconTexture icon = new FaviconTexture();
        private long lastClick;

        protected OnlineServerEntry(JoinMultiplayerScreen screen, ServerData serverData) {
            this.screen = screen;
            this.serverData = serverData;
        }

        public ServerData m_99898_() {
            return serverData;
        }

        @Override
        public void m_6311_(GuiGraphics g, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick) {
            // This stub never pings the server and draws no favicon, player count or latency bars.
            // Minecraft's row starts a ping the first time it is drawn and shows those results.
            Font font = Minecraft.m_91087_().f_91062_;
            g.m_280056_(font, serverData.f_105362_, left + 32 + 3, top + 1, 0xFFFFFF, false);
            if (serverData.f_105365_ != null) {
                List<String> motd = font.wrap(serverData.f_105365_.getString(), width - 32 - 2);
                for (int i = 0; i < Math.min(2, motd.size()); i++)
                    g.m_280056_(font, motd.get(i), left + 32 + 3, top + 12 + 9 * i, 0x808080, false);
            }
            if (serverData.f_105364_ != null) {
                String status = serverData.f_105364_.getString();
                g.m_280056_(font, status, left + width - font.m_92895_(status) - 17, top + 1, 0x808080, false);
            }
        }

        @Override
        public boolean m_6375_(double x, double y, int button) {
            // Only selection and a double click within 250 ms are handled. Minecraft's row also
            // joins the server or moves the entry when the arrow icons over its favicon are
            // clicked.
            if (button != 0) return false;
            screen.m_99700_(this);
            long now = Util.m_137550_();
            if (now - lastClick < 250L) screen.m_99729_();
            lastClick = now;
            return true;
        }

        @Override
        public boolean m_7933_(int key, int scanCode, int modifiers) {
            if (Screen.m_96638_()) {
                int i = m_6702_().indexOf(this);
                if (i == -1) return true;
                if (key == GLFW.GLFW_KEY_DOWN && i < screen.m_99732_().m_105445_() - 1
                        || key == GLFW.GLFW_KEY_UP && i > 0) {
                    swap(i, key == GLFW.GLFW_KEY_DOWN ? i + 1 : i - 1);
                    return true;
                }
            }
            return super.m_7933_(key, scanCode, modifiers);
        }

        /** Swaps two saved servers, rebuilds the rows and keeps the moved one selected. */
        private void swap(int from, int to) {
            screen.m_99732_().swap(from, to);
            m_99797_(screen.m_99732_());
            screen.m_99700_(m_6702_().get(to));
        }

        @Override
        public FaviconTexture bspSu$icon() {
            return icon;
        }

        @Override
        public void bspSu$swap(int from, int to) {
            swap(from, to);
        }

        @Override
        public Component m_142172_() {
            return Component.m_237110_("narrator.select", serverData.f_105362_);
        }
    }
}
