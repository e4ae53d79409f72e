// Stand-in for Minecraft's SoundEvents: only the sounds this project names.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /** NOTE_BLOCK_PLING */
    public static final Holder<SoundEvent> f_12211_ = holder("block.note_block.pling");
    /** UI_BUTTON_CLICK */
    public static final Holder<SoundEvent> f_12490_ = holder("ui.button.click");

    private SoundEvents() {
    }

    private static Holder<SoundEvent> holder(String name) {
        return Holder.m_205709_(SoundEvent.m_262824_(new ResourceLocation("minecraft", name)));
    }
}
