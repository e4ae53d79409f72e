// Stand-in for Minecraft's ClickEvent: only the members this project calls.
package net.minecraft.network.chat;

import java.util.Locale;
import java.util.Objects;

/** What clicking a piece of text does. */
public class ClickEvent {
    /**
     * These actions carry no allowed-from-server flag, unlike Minecraft, where OPEN_FILE is marked
     * as not allowed from the server.
     */
    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD;

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Action getByName(String name) {
            for (Action a : values()) {
                if (a.getName().equals(name)) return a;
            }
            return null;
        }
    }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    /** getAction */
    public Action m_130622_() { return action; }

    /** getValue */
    public String m_130623_() { return value; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent e && action == e.action && Objects.equals(value, e.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }
}
