// Stand-in for JEI's GuiHandlerRegistration: only the members this project calls.
package mezz.jei.library.load.registration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.renderer.Rect2i;

/** Keeps the handlers plugins register; the extra areas can be read back. */
public class GuiHandlerRegistration implements IGuiHandlerRegistration {
    private final List<IGlobalGuiHandler> globalGuiHandlers = new ArrayList<>();

    @Override
    public void addGlobalGuiHandler(IGlobalGuiHandler handler) {
        globalGuiHandlers.add(handler);
    }

    public List<IGlobalGuiHandler> getGlobalGuiHandlers() {
        return globalGuiHandlers;
    }

    /** Every area the handlers ask JEI to keep clear of right now. */
    public List<Rect2i> extraAreas() {
        List<Rect2i> out = new ArrayList<>();
        for (IGlobalGuiHandler h : globalGuiHandlers) {
            Collection<Rect2i> areas = h.getGuiExtraAreas();
            if (areas != null) out.addAll(areas);
        }
        return out;
    }
}
