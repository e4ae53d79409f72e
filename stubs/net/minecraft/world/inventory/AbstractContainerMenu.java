// Stand-in for Minecraft's AbstractContainerMenu: only the members this project calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

/** An open menu: its slots. */
public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>(); // slots

    public Slot m_38853_(int index) { return f_38839_.get(index); } // getSlot
}
