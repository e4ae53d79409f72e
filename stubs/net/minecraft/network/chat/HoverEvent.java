// Stand-in for Minecraft's HoverEvent: only the members this project calls.
package net.minecraft.network.chat;

import java.util.Objects;

/** What hovering over a piece of text shows. */
public class HoverEvent {
    /** A kind of hover content, with the type of its value. */
    public static final class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>("show_text", Component.class);

        private final String name;
        private final Class<T> type;

        private Action(String name, Class<T> type) {
            this.name = name;
            this.type = type;
        }

        public String getName() { return name; }
        public Class<T> getType() { return type; }

        public static Action<?> getByName(String name) {
            return f_130831_.name.equals(name) ? f_130831_ : null;
        }

        @Override
        public String toString() {
            return "<action " + name + ">";
        }
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    /** getValue: the value if this event is of that action, else null. */
    public <T> T m_130823_(Action<T> action) {
        return this.action == action ? action.type.cast(value) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent e && action == e.action && Objects.equals(value, e.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action + ", value='" + value + "'}";
    }
}
