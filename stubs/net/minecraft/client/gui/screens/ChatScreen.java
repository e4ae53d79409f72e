// Stand-in for Minecraft's ChatScreen: only the members this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** The chat line: a text box; Enter sends it as chat or, with a leading '/', as a command. */
public class ChatScreen extends Screen {
    private final String initial;
    protected EditBox f_95573_;

    public ChatScreen(String initial) {
        super(Component.m_237115_("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void m_7856_() {
        f_95573_ = new EditBox(f_96547_, 4, f_96544_ - 12, f_96543_ - 4, 12, Component.m_237115_("chat.editBox"));
        f_95573_.m_94199_(256);
        f_95573_.m_94182_(false);
        f_95573_.m_94144_(initial);
        m_142416_(f_95573_);
        m_7522_(f_95573_);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Unlike Minecraft, the sent line is not added to the chat history, and there is no Tab
        // completion or Up/Down history recall.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            String text = f_95573_.m_94155_().trim();
            if (!text.isEmpty() && f_96541_.f_91074_ != null) {
                if (text.startsWith("/")) f_96541_.f_91074_.f_108617_.m_246623_(text.substring(1));
                else f_96541_.f_91074_.f_108617_.m_246175_(text);
            }
            f_96541_.m_91152_(null);
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
