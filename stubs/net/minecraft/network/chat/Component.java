// Stand-in for Minecraft's Component: only the members this project calls.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Optional;

/** A chat text: contents, a style and sibling components that follow it. */
public interface Component extends FormattedText {

    /** getStyle */
    Style m_7383_();

    /** getContents */
    ComponentContents m_214077_();

    /** getSiblings */
    List<Component> m_7360_();

    /** visit: this component's own pieces in its style over the given one, then its siblings' */
    @Override
    default <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = m_7383_().applyTo(parent);
        Optional<T> r = m_214077_().visit(consumer, style);
        if (r.isPresent()) return r;
        for (Component sibling : m_7360_()) {
            r = sibling.m_7451_(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** copy: same contents and style, its own sibling list. */
    default MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(m_214077_());
        copy.setStyle(m_7383_());
        m_7360_().forEach(copy::m_7220_);
        return copy;
    }

    /** getVisualOrderText */
    default FormattedCharSequence m_7532_() {
        return Language.m_128107_().m_5536_(this);
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new TranslatableContents(key, null, null));
    }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    /** translatableWithFallback */
    static MutableComponent m_264568_(String key, String fallback) {
        return new MutableComponent(new TranslatableContents(key, fallback, null));
    }

    /** translatableWithFallback with arguments */
    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent(ComponentContents.EMPTY);
    }

    /** Components to and from their JSON form. */
    class Serializer {
        private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

        private Serializer() {}

        /** toJson */
        public static String m_130703_(Component component) {
            return GSON.toJson(toJsonTree(component));
        }

        /** fromJson: null for JSON null; throws JsonParseException for text that is no component. */
        public static MutableComponent m_130701_(String json) {
            JsonElement element;
            try {
                JsonReader reader = new JsonReader(new StringReader(json));
                element = GSON.getAdapter(JsonElement.class).read(reader);
                if (reader.peek() != JsonToken.END_DOCUMENT) throw new JsonParseException("Text after the component");
            } catch (IOException | RuntimeException e) {
                throw e instanceof JsonParseException j ? j : new JsonParseException("Not a component: " + json, e);
            }
            return fromJsonTree(element);
        }

        public static JsonElement toJsonTree(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents contents = c.m_214077_();
            if (contents instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.m_264577_() != null) o.addProperty("fallback", t.m_264577_());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.m_237523_()) {
                        // Numbers and booleans become JSON numbers and booleans here, unlike
                        // Minecraft, which writes each non-component argument as a string through
                        // String.valueOf.
                        if (arg instanceof Component ac) with.add(toJsonTree(ac));
                        else if (arg instanceof Number n) with.add(n);
                        else if (arg instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(arg));
                    }
                    o.add("with", with);
                }
            } else if (contents instanceof LiteralContents l) {
                o.addProperty("text", l.plainText());
            } else {
                // Contents that are neither literal nor translatable are written as empty text
                // here, unlike Minecraft, which throws for contents it cannot serialize.
                o.addProperty("text", "");
            }
            writeStyle(c.m_7383_(), o);
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component s : c.m_7360_()) extra.add(toJsonTree(s));
                o.add("extra", extra);
            }
            return o;
        }

        public static MutableComponent fromJsonTree(JsonElement e) {
            if (e == null || e instanceof JsonNull) return null;
            if (e instanceof JsonPrimitive p) return m_237113_(p.getAsString());
            if (e instanceof JsonArray a) {
                MutableComponent result = null;
                for (JsonElement part : a) {
                    MutableComponent c = fromJsonTree(part);
                    if (c == null) continue;
                    if (result == null) result = c;
                    else result.m_7220_(c);
                }
                if (result == null) throw new JsonParseException("An empty array is no component");
                return result;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent result;
            if (o.has("text")) {
                String text = o.get("text").getAsString();
                result = text.isEmpty() ? m_237119_() : m_237113_(text);
            } else if (o.has("translate")) {
                String key = o.get("translate").getAsString();
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                Object[] args = null;
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) args[i] = unwrap(fromJsonTree(with.get(i)));
                }
                result = new MutableComponent(new TranslatableContents(key, fallback, args));
            } else {
                // Objects keyed by score, selector, keybind or nbt also end up here, unlike
                // Minecraft, which reads those content kinds.
                throw new JsonParseException("Don't know how to turn " + e + " into a component");
            }
            if (o.has("extra")) {
                JsonArray extra = o.getAsJsonArray("extra");
                if (extra.isEmpty()) throw new JsonParseException("Unexpected empty array of components");
                for (JsonElement s : extra) result.m_7220_(fromJsonTree(s));
            }
            result.setStyle(readStyle(o));
            return result;
        }

        /** A plain unstyled literal argument goes back to being a string. */
        private static Object unwrap(MutableComponent c) {
            if (c != null && c.m_214077_() instanceof LiteralContents l && c.m_7383_().isEmpty() && c.m_7360_().isEmpty()) {
                return l.f_237368_();
            }
            return c;
        }

        private static void writeStyle(Style s, JsonObject o) {
            if (s.m_131135_() != null) o.addProperty("color", s.m_131135_().serialize());
            if (s.rawBold() != null) o.addProperty("bold", s.rawBold());
            if (s.rawItalic() != null) o.addProperty("italic", s.rawItalic());
            if (s.rawUnderlined() != null) o.addProperty("underlined", s.rawUnderlined());
            if (s.rawStrikethrough() != null) o.addProperty("strikethrough", s.rawStrikethrough());
            if (s.rawObfuscated() != null) o.addProperty("obfuscated", s.rawObfuscated());
            if (s.getInsertion() != null) o.addProperty("insertion", s.getInsertion());
            if (s.m_131182_() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", s.m_131182_().m_130622_().getName());
                click.addProperty("value", s.m_131182_().m_130623_());
                o.add("clickEvent", click);
            }
            if (s.m_131186_() != null) {
                Component text = s.m_131186_().m_130823_(HoverEvent.Action.f_130831_);
                if (text != null) {
                    JsonObject hover = new JsonObject();
                    hover.addProperty("action", HoverEvent.Action.f_130831_.getName());
                    hover.add("contents", toJsonTree(text));
                    o.add("hoverEvent", hover);
                }
            }
            if (s.m_131192_() != null) o.addProperty("font", s.m_131192_().toString());
        }

        private static Style readStyle(JsonObject o) {
            Style s = Style.f_131099_;
            if (o.has("color")) {
                TextColor color = TextColor.parseColor(o.get("color").getAsString());
                // An unknown colour throws here, unlike Minecraft, which leaves the style without
                // a colour.
                if (color == null) throw new JsonParseException("Unknown colour " + o.get("color"));
                s = s.m_131148_(color);
            }
            if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.m_131162_(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            if (o.has("insertion")) s = s.withInsertion(o.get("insertion").getAsString());
            if (o.has("clickEvent")) {
                JsonObject click = o.getAsJsonObject("clickEvent");
                ClickEvent.Action action = ClickEvent.Action.getByName(click.get("action").getAsString());
                // Any named action is kept, open_file included, unlike Minecraft, which drops
                // click actions that are not allowed from the server.
                if (action != null && click.has("value")) s = s.m_131142_(new ClickEvent(action, click.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject hover = o.getAsJsonObject("hoverEvent");
                // Only show_text is read; Minecraft also reads show_item and show_entity hover
                // events, which this stub drops.
                if (HoverEvent.Action.getByName(hover.get("action").getAsString()) == HoverEvent.Action.f_130831_) {
                    JsonElement contents = hover.has("contents") ? hover.get("contents") : hover.get("value");
                    Component text = fromJsonTree(contents);
                    if (text != null) s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, text));
                }
            }
            if (o.has("font")) s = s.m_131150_(ResourceLocation.m_135820_(o.get("font").getAsString()));
            return s;
        }
    }
}
