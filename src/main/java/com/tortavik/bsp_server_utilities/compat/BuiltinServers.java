package com.tortavik.bsp_server_utilities.compat;

import java.lang.reflect.Method;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Reflective link to BuiltinServers. Two pieces only: the flag that tells which server entries are
 * BuiltinServers', and its config switch for showing the badge.
 */
public final class BuiltinServers {

    public static final String MODID = "builtinservers";
    private static final String MIXED = "io.github.lucaargolo.builtinservers.mixed.MixedServerInfo";

    private static Class<?> mixed;
    @Nullable private static Method isBuiltin;
    @Nullable private static Method badgeVisible;
    @Nullable private static Object config;
    private static boolean looked;

    private BuiltinServers() {}

    private static boolean ready() {
        if (!looked) {
            // Set first, so the lookup runs once and a failure stays final.
            looked = true;
            try {
                // If this runs before the mod list exists, the answer is false for the whole run,
                // because looked is already set.
                if (ModList.get() == null || !ModList.get().isLoaded(MODID)) return false;
                mixed = Class.forName(MIXED);
                isBuiltin = mixed.getMethod("builtinservers_isBuiltin");
                // A missing config or badge method only loses badgeVisible. The builtin flag still
                // works.
                try {
                    // Read through the field.
                    config = Class.forName("io.github.lucaargolo.builtinservers.BuiltinServers")
                        .getField("CONFIG").get(null);
                    badgeVisible = config == null ? null : config.getClass().getMethod("isBadgeVisible");
                } catch (ReflectiveOperationException | LinkageError ignored) { /* keep the flag */ }
            } catch (ReflectiveOperationException | LinkageError e) {
                // Both are cleared, so ready() is false even when the class was found but its
                // method was not.
                mixed = null; isBuiltin = null;
            }
        }
        // Ready means the flag method was found. badgeVisible may still be null.
        return isBuiltin != null;
    }

    /**
     * True for an entry BuiltinServers added. Read reflectively so BuiltinServers is never needed
     * at runtime.
     */
    public static boolean isBuiltin(@Nullable Object serverData) {
        // The instance check comes first, so entries of other classes never reach the reflective
        // call.
        if (serverData == null || !ready() || !mixed.isInstance(serverData)) return false;
        try {
            // A null or non-Boolean result counts as not builtin.
            return Boolean.TRUE.equals(isBuiltin.invoke(serverData));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Whether BuiltinServers shows its badge. Their own config, nothing of ours: default on. */
    public static boolean badgeVisible() {
        if (!ready() || badgeVisible == null) return true;
        try {
            // Only an explicit FALSE hides the badge. Null or any other value counts as shown.
            return !Boolean.FALSE.equals(badgeVisible.invoke(config));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return true; // unreadable counts as shown
        }
    }

    /** BuiltinServers' own words for the badge. */
    public static Component badge() {
        return Component.m_237115_("builtinservers.badge").m_130940_(ChatFormatting.GOLD);
    }

    /** Their own words for the description. */
    public static Component description() {
        return Component.m_237115_("builtinservers.description");
    }
}
