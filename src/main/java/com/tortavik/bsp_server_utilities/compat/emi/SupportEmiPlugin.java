/*
 * Gives EMI, for each screen, the rectangles that the support and talk buttons cover. Each area
 * that is not null becomes one exclusion bounds.
 */
package com.tortavik.bsp_server_utilities.compat.emi;

import com.tortavik.bsp_server_utilities.client.SupportButton;
import com.tortavik.bsp_server_utilities.client.TalkButton;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.widget.Bounds;

/** Keeps EMI's panels clear of the support and talk buttons. */
@EmiEntrypoint
public class SupportEmiPlugin implements EmiPlugin {
    @Override
    public void register(EmiRegistry registry) {
        registry.addGenericExclusionArea((screen, out) -> {
            // Each area is read as x, y, width and height. A null area means that button adds
            // nothing for this screen.
            int[] r = SupportButton.area(screen);
            if (r != null) out.accept(new Bounds(r[0], r[1], r[2], r[3]));
            int[] t = TalkButton.area(screen);
            if (t != null) out.accept(new Bounds(t[0], t[1], t[2], t[3]));
        });
    }
}
