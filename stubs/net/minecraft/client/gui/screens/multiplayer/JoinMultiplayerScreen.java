// Stand-in for Minecraft's JoinMultiplayerScreen: only the members this project calls.
package net.minecraft.client.gui.screens.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** The Multiplayer screen: the server list with Join and Back keys. */
public class JoinMultiplayerScreen extends Screen {
    private final Screen lastScreen;
    protected ServerSelectionList f_99683_;
    private ServerList servers;
    @Nullable private Button selectButton;
    @Nullable private List<Component> toolTip;
    /** The server the player last chose to join (the stand-in does not connect anywhere). */
    @Nullable public ServerData joined;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.m_237115_("multiplayer.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void m_7856_() {
        // Every init makes a new server list and selection list here, so a resize loses the
        // selection. Minecraft's screen builds them on the first init only and just resizes the
        // list after that.
        servers = new ServerList();
        f_99683_ = new ServerSelectionList(this, f_96541_, f_96543_, f_96544_, 32, f_96544_ - 64, 36);
        f_99683_.m_99797_(servers);
        m_142416_(f_99683_);
        selectButton = m_142416_(Button.m_253074_(Component.m_237115_("selectServer.select"), b -> m_99729_())
                .m_252987_(f_96543_ / 2 - 154, f_96544_ - 52, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), b -> f_96541_.m_91152_(lastScreen))
                .m_252987_(f_96543_ / 2 + 4 + 76, f_96544_ - 28, 75, 20).m_253136_());
        onSelectedChange();
    }

    public ServerList m_99732_() {
        return servers;
    }

    /** Joins the selected saved server or LAN world: records it as joined. */
    public void m_99729_() {
        ServerSelectionList.Entry e = f_99683_.m_93511_();
        if (e instanceof ServerSelectionList.OnlineServerEntry o) {
            joined = o.m_99898_();
        } else if (e instanceof ServerSelectionList.NetworkServerEntry n) {
            joined = new ServerData(n.m_99838_().m_120078_(), n.m_99838_().m_120079_(), true);
        }
    }

    public void m_99700_(ServerSelectionList.Entry entry) {
        f_99683_.m_6987_(entry);
    }

    void onSelectedChange() {
        if (selectButton == null) return;
        ServerSelectionList.Entry e = f_99683_.m_93511_();
        selectButton.f_93623_ = e instanceof ServerSelectionList.OnlineServerEntry
                || e instanceof ServerSelectionList.NetworkServerEntry;
    }

    /** A tooltip to show after this frame. */
    public void m_99707_(List<Component> lines) {
        this.toolTip = lines;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        toolTip = null;
        m_280273_(g);
        String title = f_96539_.getString();
        g.m_280056_(f_96547_, title, (f_96543_ - f_96547_.m_92895_(title)) / 2, 20, 0xFFFFFF, true);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (toolTip != null) {
            List<FormattedCharSequence> lines = new ArrayList<>();
            for (Component c : toolTip) lines.add(c.m_7532_());
            g.m_280245_(f_96547_, lines, mouseX, mouseY);
        }
    }
}
