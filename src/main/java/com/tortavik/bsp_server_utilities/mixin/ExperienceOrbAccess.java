package com.tortavik.bsp_server_utilities.mixin;

import net.minecraft.world.entity.ExperienceOrb;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets the mod set an XP orb's age. */
@Mixin(ExperienceOrb.class)
public interface ExperienceOrbAccess {

	/**
	 * The string must name the target field; Mixin generates this setter for it.
	 */
	@Accessor("age")
	void bspSu$setAge(int age);
}
