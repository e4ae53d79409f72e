// Stand-in for Minecraft's CommandSource: only the members this project calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever a command's replies go to: the console, a player, a test's listener. */
public interface CommandSource {
    /** sendSystemMessage */
    void m_213846_(Component message);

    /** acceptsSuccess */
    boolean m_6999_();

    /** acceptsFailure */
    boolean m_7028_();

    /** shouldInformAdmins */
    boolean m_6102_();
}
