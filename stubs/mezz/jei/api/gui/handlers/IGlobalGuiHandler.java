// Stand-in for JEI's IGlobalGuiHandler: only the members this project calls.
package mezz.jei.api.gui.handlers;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.renderer.Rect2i;

/** Tells JEI which areas of any screen its panels must keep clear of. */
public interface IGlobalGuiHandler {
    default Collection<Rect2i> getGuiExtraAreas() {
        return List.of();
    }
}
