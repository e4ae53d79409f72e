package com.tortavik.bsp_server_utilities.announce;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.panel.PanelLayout;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.Switches;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.jetbrains.annotations.Nullable;

/**
 * The /broadcast command: sends an announcement, as a chat line or as a
 * title with a chat line, to one player or to everyone, on this server
 * or across the network. The player list and the delivery can be
 * replaced for tests.
 */
public final class Broadcast {
    private Broadcast() {}

    /** The topic an announcement travels on, to every server. */
    public static final String KIND = "broadcast";
    /** The longest words one may send. */
    public static final int MAX_TEXT = 256;

    /**
     * One announcement: a title or a chat line, in a colour, with the
     * words - player is the name of one player, or "" for everyone.
     */
    public record Announcement(boolean title,
                               int colour,
                               String player,
                               String text) {

        /** The announcement as newline-joined fields for the wire. */
        public String encode() {
            // The field order must stay the same as in decode: kind, colour, player, words.
            return String.join("\n",
                title ? "title" : "chat",
                String.format(Locale.ROOT, "%06X", colour),
                player,
                text);
        }

        /** The announcement read back off the wire, or null if malformed. */
        public static @Nullable Announcement decode(String line) {
            // The limit of 4 keeps any further newline inside the last field, and clean then turns
            // it into a space, so the words can never add fields.
            String[] f = line.split("\n", 4);
            if (f.length != 4 ||
                    !(f[0].equals("title") || f[0].equals("chat"))) {
                return null;
            }
            try {
                return new Announcement(f[0].equals("title"),
                    Integer.parseInt(f[1], 16) & 0xFFFFFF, f[2],
                    Broadcast.clean(f[3]));
            } catch (NumberFormatException nonNumericColour) {
                return null;
            }
        }

        /** The words before the bar, shown as the title. */
        public String titleText() {
            // Only the first bar splits, so in "Hello | world | again" the title is "Hello" and
            // the subtitle is "world | again".
            int bar = text.indexOf('|');
            return (bar < 0 ? text : text.substring(0, bar)).strip();
        }

        /** The words after the bar, shown as the subtitle, or "" if
         * there is no bar. */
        public String subtitleText() {
            int bar = text.indexOf('|');
            return bar < 0 ? "" : text.substring(bar + 1).strip();
        }

        /** The words as the chat shows them - a title all on one line. */
        public String chatText() {
            if (!title) {
                return text;
            }
            String t = titleText();
            String s = subtitleText();
            // A bar with words on one side only gives those words alone, with no stray space. For
            // example, "Hi |" gives "Hi".
            return t.isEmpty() ? s : s.isEmpty() ? t : t + " " + s;
        }
    }

    /** What one player was shown, for the tests that have no screen. */
    public record Shown(Component chat,
                        @Nullable Component title,
                        @Nullable Component subtitle) {}

    private static final Map<String, ChatFormatting> COLOURS = new LinkedHashMap<>();

    static {
        for (ChatFormatting c : ChatFormatting.values()) {
            if (c.m_126664_()) {
                COLOURS.put(c.m_126666_(), c);
            }
        }
        // Other common spellings, mapped onto Minecraft's colour names.
        String[][] also = {{"grey", "gray"}, {"dark_grey", "dark_gray"},
            {"light_gray", "gray"}, {"light_grey", "gray"}, {"silver", "gray"},
            {"orange", "gold"}, {"purple", "dark_purple"}, {"pink", "light_purple"},
            {"magenta", "light_purple"}, {"cyan", "aqua"}, {"light_blue", "aqua"},
            {"lime", "green"}, {"light_green", "green"}, {"navy", "dark_blue"},
            {"teal", "dark_aqua"}, {"maroon", "dark_red"}};
        // This loop must run after the first one, because each spelling takes the same entry as
        // the name it maps to.
        for (String[] pair : also) {
            COLOURS.put(pair[0], COLOURS.get(pair[1]));
        }
    }

    /** Minecraft's colour names, for the command to suggest. */
    public static List<String> colourNames() {
        List<String> out = new ArrayList<>();
        for (ChatFormatting c : ChatFormatting.values()) {
            if (c.m_126664_()) {
                out.add(c.m_126666_());
            }
        }
        return out;
    }

    /** The colour a word names - a colour's name, or its `RRGGBB` in
     * hex with or without the hash - or null if the word is neither. */
    public static @Nullable Integer colour(String word) {
        // Case, spaces and hyphens are evened out, so "Dark Red", "dark-red" and "DARK_RED" all
        // find "dark_red".
        String w = word.strip().toLowerCase(Locale.ROOT)
            .replace(' ', '_').replace('-', '_');
        ChatFormatting named = COLOURS.get(w);
        if (named != null) {
            return named.m_126665_();
        }
        String hex = w.startsWith("#") ? w.substring(1) : w;
        // Exactly six hex digits: "#f0a" or "ff00aa00" give null.
        if (hex.matches("[0-9a-f]{6}")) {
            return Integer.parseInt(hex, 16);
        }
        return null;
    }

    /**
     * The words with section signs and control characters turned to
     * spaces, stripped, and cut to MAX_TEXT characters.
     */
    public static String clean(String raw) {
        // Section signs are blanked, so the words cannot carry Minecraft's own formatting codes.
        // The cut to MAX_TEXT comes after the strip.
        String t = raw.replace('§', ' ')
            .replaceAll("\\p{Cntrl}", " ").strip();
        return t.length() <= MAX_TEXT ? t : t.substring(0, MAX_TEXT);
    }

    /** The words, with their formatting codes applied, in the colour given. */
    private static MutableComponent body(String text, int colour) {
        return Component.m_237113_(PanelLayout.codes(text, false))
            .m_130938_(s -> s.m_131148_(TextColor.m_131266_(colour)));
    }

    /** The line a chat carries, with the prefix. */
    public static Component chatLine(Announcement a) {
        return Component.m_237115_("message.bsp_server_utilities.broadcast.prefix")
            .m_130940_(ChatFormatting.GOLD)
            .m_7220_(Component.m_237113_(" "))
            .m_7220_(body(a.chatText(), a.colour()));
    }

    private static @Nullable Supplier<Collection<ServerPlayer>> playersOverride;
    private static @Nullable BiConsumer<ServerPlayer, Shown> shownOverride;

    private static Collection<ServerPlayer> localPlayers(MinecraftServer server) {
        return playersOverride != null
            ? playersOverride.get()
            : server.m_6846_().m_11314_();
    }

    private static @Nullable ServerPlayer localPlayer(MinecraftServer server, String name) {
        for (ServerPlayer player : localPlayers(server)) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Shows an announcement to the one it is for, or to everyone on
     * the server when it is for no one in particular - the chat line,
     * the title if it is one, and a sound. Returns how many it was
     * shown to.
     */
    public static int show(MinecraftServer server, Announcement a) {
        List<ServerPlayer> to = new ArrayList<>();
        if (a.player().isEmpty()) {
            to.addAll(localPlayers(server));
        } else {
            ServerPlayer player = localPlayer(server, a.player());
            if (player != null) {
                to.add(player);
            }
        }
        // A named player who is not on this server: nothing to show or log.
        if (to.isEmpty() && !a.player().isEmpty()) {
            return 0;
        }

        // Built once and shared by every player in the loop.
        Component chat = chatLine(a);
        Component title = a.title() ? body(a.titleText(), a.colour()) : null;
        Component subtitle = a.title() ? body(a.subtitleText(), a.colour()) : null;
        for (ServerPlayer player : to) {
            // The test hook takes the place of all delivery, the sound included.
            if (shownOverride != null) {
                shownOverride.accept(player, new Shown(chat, title, subtitle));
                continue;
            }
            if (title != null) {
                // The title packet is what makes the client display the title, so the times and
                // the subtitle are sent before it; sent after it, the new subtitle would not
                // appear with this title.
                player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(FADE_IN, STAY, FADE_OUT));
                player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
                player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
            }
            player.m_213846_(chat);
            player.m_6330_(SoundEvents.f_12211_.m_203334_(),
                SoundSource.MASTER, 1.0F, 1.2F);
        }
        BSPServerUtilities.LOGGER.info("[Announcement] {}{}",
            a.player().isEmpty() ? "" : "(to " + a.player() + ") ",
            a.chatText().replaceAll("(?i)&[0-9a-fk-or]", ""));
        return to.size();
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /broadcast <chat|title> <colour> <player|all> <server|network> <message>
        dispatcher.register(Commands.m_82127_("broadcast")
            .requires(Perms::canEdit)
            .then(place("chat", false))
            .then(place("title", true)));
    }

    private static ArgumentBuilder<CommandSourceStack, ?> place(String word, boolean title) {
        return Commands.m_82127_(word).then(Commands.m_82129_("colour",
                StringArgumentType.string())
            .suggests((c, b) -> {
                colourNames().forEach(b::suggest);
                return b.buildFuture();
            })
            .then(Commands.m_82129_("player",
                    StringArgumentType.word())
                .suggests((c, b) -> {
                    b.suggest("all");
                    for (ServerPlayer p : localPlayers(c.getSource().m_81377_())) {
                        b.suggest(p.m_36316_().getName());
                    }
                    // Also the players on the rest of the network.
                    for (ClientCheckService.Row row : ClientCheckService.players(c.getSource().m_81377_())) {
                        b.suggest(row.held().name());
                    }
                    return b.buildFuture();
                })
                .then(Commands.m_82127_("server")
                    .then(message(title, false)))
                .then(Commands.m_82127_("network")
                    .then(message(title, true)))));
    }

    private static ArgumentBuilder<CommandSourceStack, ?> message(boolean title,
                                                                 boolean network) {
        // The greedy string takes the rest of the line, so the message must stay the last
        // argument.
        return Commands.m_82129_("message", StringArgumentType.greedyString())
            .executes(c -> run(c, title, network));
    }

    private static int run(CommandContext<CommandSourceStack> c,
                           boolean title, boolean network) {
        return send(c.getSource(), title,
            StringArgumentType.getString(c, "colour"),
            StringArgumentType.getString(c, "player"),
            network,
            StringArgumentType.getString(c, "message"));
    }

    /**
     * Sends an announcement as the command names it: checks the colour
     * and the words, then shows it here and, for a network send,
     * publishes it to the other servers - to everyone for "all", or to
     * the one named player, wherever he is found. Reports the outcome
     * to the source and returns how many here it was shown to.
     */
    public static int send(CommandSourceStack source, boolean title,
                           String colourWord, String target, boolean network,
                           String message) {
        Integer colour = colour(colourWord);
        if (colour == null) {
            source.m_81352_(Component.m_237110_(
                "message.bsp_server_utilities.broadcast.bad_colour",
                colourWord, String.join(", ", colourNames())));
            return 0;
        }
        String text = clean(message);
        // "all" matches in any case, so a player named "all" can only be reached through everyone.
        boolean all = target.equalsIgnoreCase("all");
        Announcement a = new Announcement(title, colour,
            all ? "" : target, text);
        // The title and subtitle are joined for the test, so a title of just "|" counts as empty,
        // as do words that PanelLayout.plain leaves blank. This test comes before anything is
        // shown or published.
        if (PanelLayout.plain(title ? a.titleText() + a.subtitleText() : text).isBlank()) {
            source.m_81352_(Component.m_237115_("message.bsp_server_utilities.broadcast.empty"));
            return 0;
        }

        MinecraftServer server = source.m_81377_();
        String here = Storage.currentServerId();
        Storage st = Storage.active();
        if (all) {
            int n = show(server, a);
            // A network send with no active storage is still shown here, and is reported as sent
            // alone.
            if (network && st != null) {
                st.publish(KIND, a.encode());
                say(source, Component.m_237110_(
                    "message.bsp_server_utilities.broadcast.sent_network",
                    players(n), here));
            } else if (network) {
                say(source, Component.m_237110_(
                    "message.bsp_server_utilities.broadcast.sent_alone",
                    players(n), here));
            } else {
                say(source, Component.m_237110_(
                    "message.bsp_server_utilities.broadcast.sent_here",
                    players(n), here));
            }
            return n;
        }

        // The named player is on this server: show it here, under his own spelling.
        ServerPlayer player = localPlayer(server, target);
        if (player != null) {
            show(server, new Announcement(title, colour,
                player.m_36316_().getName(), text));
            say(source, Component.m_237110_(
                "message.bsp_server_utilities.broadcast.sent_player",
                player.m_36316_().getName(), here));
            return 1;
        }

        if (network && st != null) {
            // Rows for this server are skipped, because a local player has already been ruled out
            // above.
            ClientCheckService.Row row = onNetwork(server, target, here);
            if (row != null) {
                // Found on another server: publish under his own spelling.
                st.publish(KIND, new Announcement(title, colour,
                    row.held().name(), text).encode());
                say(source, Component.m_237110_(
                    "message.bsp_server_utilities.broadcast.sent_player",
                    row.held().name(), row.server()));
            } else if (Switches.off(Feature.CHECK)) {
                // Without the roster, publish anyway and let the server
                // holding him show it.
                st.publish(KIND, a.encode());
                say(source, Component.m_237110_(
                    "message.bsp_server_utilities.broadcast.sent_somewhere", target));
            } else {
                source.m_81352_(Component.m_237110_(
                    "message.bsp_server_utilities.broadcast.not_network", target));
            }
            // Returns 0 even after a publish, because the count covers only players shown here.
            return 0;
        }

        // Reached when the player is not here and the send is local, or is a network send with no
        // active storage.
        source.m_81352_(Component.m_237110_(
            network ? "message.bsp_server_utilities.broadcast.not_here_alone"
                    : "message.bsp_server_utilities.broadcast.not_here",
            target));
        return 0;
    }

    /** The roster row for a player of that name on another server of
     * the network, or null. */
    private static @Nullable ClientCheckService.Row onNetwork(MinecraftServer server,
                                                              String name,
                                                              String here) {
        for (ClientCheckService.Row row : ClientCheckService.players(server)) {
            if (row.held().name().equalsIgnoreCase(name) && !row.server().equals(here)) {
                return row;
            }
        }
        return null;
    }

    /** A count of players, worded for one or for many. */
    private static Component players(int n) {
        // Zero uses the plural wording.
        return n == 1
            ? Component.m_237115_("message.bsp_server_utilities.broadcast.one_player")
            : Component.m_237110_("message.bsp_server_utilities.broadcast.players", n);
    }

    private static void say(CommandSourceStack source, Component c) {
        source.m_288197_(() -> c, false);
    }

    /**
     * Listens on the network, so that an announcement published by
     * another server is shown to the players on this one.
     */
    public static void registerNotices() {
        // A payload that does not decode is dropped without a word.
        Storage.on(KIND, (srv, n) -> {
            Announcement a = Announcement.decode(n.payload());
            if (a != null) {
                show(srv, a);
            }
        });
    }

    /**
     * The overrides are static and stay in force until useReal is called.
     */
    public static void useForTests(@Nullable Supplier<Collection<ServerPlayer>> players,
                                   @Nullable BiConsumer<ServerPlayer, Shown> shown) {
        playersOverride = players;
        shownOverride = shown;
    }

    public static void useReal() {
        playersOverride = null;
        shownOverride = null;
    }

    /** Title fade in, hold and fade out, in ticks. */
    public static final int FADE_IN = 10;
    public static final int STAY = 100;
    public static final int FADE_OUT = 20;

}
