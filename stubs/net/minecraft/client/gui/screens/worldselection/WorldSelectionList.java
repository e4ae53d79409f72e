// Stand-in for Minecraft's WorldSelectionList: only the members this project calls.
package net.minecraft.client.gui.screens.worldselection;

import com.tortavik.bsp_server_utilities.mixin.WorldListEntryAccess;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

import org.jetbrains.annotations.Nullable;

/**
 * The singleplayer world list. The stand-in's saves folder is {@link #SAVES}: one list for the
 * life of the JVM that a run fills; newest first, as the game sorts them.
 */
public class WorldSelectionList extends ObjectSelectionList<WorldSelectionList.Entry> {
    public static final List<LevelSummary> SAVES = new ArrayList<>();

    private final SelectWorldScreen screen;

    public WorldSelectionList(SelectWorldScreen screen, Minecraft minecraft, int width, int height, int y0, int y1,
            int itemHeight, String filter, @Nullable WorldSelectionList oldList) {
        super(minecraft, width, height, y0, y1, itemHeight);
        this.screen = screen;
        List<LevelSummary> levels = new ArrayList<>(SAVES);
        levels.sort((a, b) -> Long.compare(b.m_78366_(), a.m_78366_()));
        String f = filter.toLowerCase(java.util.Locale.ROOT);
        for (LevelSummary s : levels) {
            if (s.m_78361_().toLowerCase(java.util.Locale.ROOT).contains(f)
                    || s.m_78358_().toLowerCase(java.util.Locale.ROOT).contains(f)) {
                m_7085_(new WorldListEntry(this, s));
            }
        }
    }

    @Override
    public void m_6987_(@Nullable Entry entry) {
        super.m_6987_(entry);
        screen.updateButtonStatus(entry instanceof WorldListEntry w && !w.summary.m_164916_());
    }

    public Optional<WorldListEntry> m_101684_() {
        return m_93511_() instanceof WorldListEntry w ? Optional.of(w) : Optional.empty();
    }

    @Override
    public int m_5756_() {
        return super.m_5756_() + 50;
    }

    public abstract static class Entry extends ObjectSelectionList.Entry<Entry> {
    }

    /** One saved world. */
    public final class WorldListEntry extends Entry implements WorldListEntryAccess {
        private final WorldSelectionList list;
        private final LevelSummary summary;
        private final FaviconTexture icon = new FaviconTexture();
        private long lastClick;

        public WorldListEntry(WorldSelectionList list, LevelSummary summary) {
            this.list = list;
            this.summary = summary;
        }

        @Override
        public void m_6311_(GuiGraphics g, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick) {
            Font font = Minecraft.m_91087_().f_91062_;
            String name = summary.m_78361_();
            String id = summary.m_78358_();
            if (summary.m_78366_() != -1L) id += " (" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(summary.m_78366_())) + ")";
            // No world icon is drawn in this stub. Minecraft's row draws the save's icon to the
            // left of this text.
            g.m_280056_(font, name, left + 32 + 3, top + 1, 0xFFFFFF, false);
            g.m_280056_(font, id, left + 32 + 3, top + 12, 0x808080, false);
            g.m_280056_(font, summary.m_78376_().getString(), left + 32 + 3, top + 12 + 10, 0x808080, false);
        }

        @Override
        public boolean m_6375_(double x, double y, int button) {
            if (button != 0 || summary.m_164916_()) return true;
            // A click on the icon area only selects the row here. Minecraft's row plays the world
            // when the click lands in the leftmost 32 pixels.
            list.m_6987_(this);
            long now = Util.m_137550_();
            if (now - lastClick < 250L) m_101704_();
            lastClick = now;
            return true;
        }

        /** Opens the world: the stand-in records it on the screen as the world joined. */
        public void m_101704_() {
            if (summary.m_164916_()) return;
            screen.joined = summary;
        }

        @Override
        public LevelSummary bspSu$summary() {
            return summary;
        }

        @Override
        public FaviconTexture bspSu$icon() {
            return icon;
        }

        @Override
        public Component m_142172_() {
            return Component.m_237110_("narrator.select", summary.m_78361_());
        }
    }
}
