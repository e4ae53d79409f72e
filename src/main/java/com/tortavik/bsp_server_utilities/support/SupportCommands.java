/*
 * Builds the two /support commands: an admin node whose subcommands pass the typed value through
 * typed(), together with a display name from who(), into a SupportService edit, then report the
 * returned Result through answer(); and a player command that opens the screen for a player or
 * prints the stored address for the console. The admin node is returned for attaching elsewhere,
 * while the player command is registered straight on the dispatcher. Both read the current
 * settings through SupportService.settings, so what they show is what the server holds at the time
 * of the call.
 */
package com.tortavik.bsp_server_utilities.support;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.tortavik.bsp_server_utilities.access.Perms;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /support}: the admin node that shows and edits the page, and the
 * player command that opens it.
 */
public final class SupportCommands {

    /**
     * Formats the last-edit stamp as day, short month name and 24-hour time, in the server's
     * default time zone; Locale.ROOT keeps the month names the same whatever the host's locale is.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ROOT);

    private SupportCommands() {}

    /** The admin node - permission checked by the {@code requires} on the root. */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Each value argument is a greedy string, so everything after the subcommand, spaces
        // included, becomes the value; whether the value is acceptable is decided inside
        // SupportService, and only the outcome comes back to be reported.
        return Commands.m_82127_("support")
                .requires(Perms::canEdit)
                .executes(ctx -> show(ctx.getSource()))
                .then(Commands.m_82127_("link")
                        .then(Commands.m_82129_("url", StringArgumentType.greedyString())
                                .executes(ctx -> answer(ctx.getSource(),
                                        SupportService.editLink(ctx.getSource().m_81377_(),
                                                ctx.getSource().m_230896_(), who(ctx.getSource()),
                                                typed(StringArgumentType.getString(ctx, "url")))))))
                .then(Commands.m_82127_("message")
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                .executes(ctx -> answer(ctx.getSource(),
                                        SupportService.editSentence(ctx.getSource().m_81377_(),
                                                ctx.getSource().m_230896_(), who(ctx.getSource()),
                                                typed(StringArgumentType.getString(ctx, "text")))))))
                .then(Commands.m_82127_("chatlink")
                        .then(Commands.m_82129_("url", StringArgumentType.greedyString())
                                .executes(ctx -> answer(ctx.getSource(),
                                        SupportService.editChatLink(ctx.getSource().m_81377_(),
                                                ctx.getSource().m_230896_(), who(ctx.getSource()),
                                                typed(StringArgumentType.getString(ctx, "url")))))))
                .then(Commands.m_82127_("clear")
                        .executes(ctx -> answer(ctx.getSource(), SupportService.clear(
                                ctx.getSource().m_81377_(), ctx.getSource().m_230896_(),
                                who(ctx.getSource())))));
    }

    /** {@code /support} with no arguments - the whole of the player's side. */
    public static void registerPlayer(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("support").executes(ctx -> {
            CommandSourceStack source = ctx.getSource();
            ServerPlayer self = source.m_230896_();
            // From a player it opens the screen - the page included.
            if (self != null) {
                // When open returns false the player gets the gray no-page message instead; the
                // command returns 1 either way.
                if (!SupportService.open(self)) {
                    say(source, Component.m_237115_("message.bsp_server_utilities.support.no_page")
                            .m_130940_(ChatFormatting.GRAY));
                }
                return 1;
            }
            // From the console there is no screen - so the address itself.
            SupportSettings page = SupportService.settings(source.m_81377_());
            // The console gets the stored link as plain text, or the no-page message when hasLink
            // is false.
            say(source, page.hasLink()
                    ? Component.m_237113_(page.link())
                    : Component.m_237115_("message.bsp_server_utilities.support.no_page"));
            return 1;
        }));
    }

    /**
     * Folds "none" to empty, which clears the field.
     */
    static String typed(String text) {
        // Only "none" after stripping, in any case (so " NONE " counts), becomes empty; any other
        // text is returned exactly as typed, surrounding spaces included.
        return text.strip().equalsIgnoreCase("none") ? "" : text;
    }

    private static String who(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player != null) {
            // A player is named by their profile name.
            return player.m_36316_().getName();
        }
        // Other sources use their text name, with "Rcon" and "Server" turned into "RCON" and
        // "Console" and any other name passed through unchanged.
        String raw = source.m_81368_();
        // RCON and the console get readable names.
        return raw.equals("Rcon") ? "RCON" : raw.equals("Server") ? "Console" : raw;
    }

    /**
     * Lists the link, the sentence and the chat link, each empty value shown through the "none"
     * message, and always returns 1.
     */
    private static int show(CommandSourceStack source) {
        SupportSettings settings = SupportService.settings(source.m_81377_());

        say(source, Component.m_237115_("message.bsp_server_utilities.support.header"));
        say(source, Component.m_237110_("message.bsp_server_utilities.support.link",
                orNone(settings.link())));
        say(source, Component.m_237110_("message.bsp_server_utilities.support.sentence",
                orNone(settings.sentence())));
        // An empty chat link is shown as the same as the page link.
        say(source, Component.m_237110_("message.bsp_server_utilities.support.chat_link",
                settings.chatLink().isEmpty()
                ? Component.m_237115_("message.bsp_server_utilities.support.chat_link_same")
                : Component.m_237113_(settings.chatLink())));

        // The last-edit line is printed only when an editor name is stored.
        if (!settings.by().isEmpty()) {
            say(source, Component.m_237110_("message.bsp_server_utilities.support.last",
                    settings.by(), WHEN.format(Instant.ofEpochMilli(settings.atMs()).atZone(ZoneId.systemDefault()))));
        }
        return 1;
    }

    private static Component orNone(String value) {
        return value.isEmpty() ? Component.m_237115_("message.bsp_server_utilities.support.none") : Component.m_237113_(value);
    }

    /**
     * SAVED is sent as success feedback that is also broadcast to operators, and reads "cleared"
     * when all three fields came out empty; UNCHANGED is told only to the caller, and refusals go
     * out as failure messages.
     */
    private static int answer(CommandSourceStack source, SupportService.Result result) {
        switch (result.outcome()) {
            case SAVED -> source.m_288197_(() -> Component.m_237115_(
                    result.settings().link().isEmpty() && result.settings().sentence().isEmpty()
                    && result.settings().chatLink().isEmpty()
                    ? "message.bsp_server_utilities.support.cleared"
                    : "message.bsp_server_utilities.support.saved"), true);
            case UNCHANGED -> say(source, Component.m_237115_("message.bsp_server_utilities.support.unchanged"));
            case NOT_ALLOWED -> source.m_81352_(Component.m_237115_("message.bsp_server_utilities.support.not_allowed"));
            case BAD_LINK -> source.m_81352_(Component.m_237110_("message.bsp_server_utilities.support.bad_link",
                    reason(result)));
            case BAD_CHAT_LINK -> source.m_81352_(Component.m_237110_("message.bsp_server_utilities.support.bad_chat_link",
                    reason(result)));
        }
        // Returns 1 when the edit was saved or changed nothing, and 0 when it was refused, so the
        // command result shows whether the edit went through.
        return result.saved() || result.outcome() == SupportService.Outcome.UNCHANGED ? 1 : 0;
    }

    /** The reason a link was refused, in the player's language. */
    private static Component reason(SupportService.Result result) {
        // The key is the prefix plus the problem's langKey; a problem whose langKey is
        // "support.link.too_long", for example, gives
        // "gui.bsp_server_utilities.support.link.too_long".
        return Component.m_237115_("gui.bsp_server_utilities." + result.problem().langKey())
                .m_130940_(ChatFormatting.RED);
    }

    private static void say(CommandSourceStack source, Component line) {
        // False means the line goes only to the caller and is not broadcast to operators.
        source.m_288197_(() -> line, false);
    }

    /** Whether a page and a chat line exist at all, not what they say. */
    public static Component status(SupportSettings settings) {
        // Produces one line with two on/off flags: the first for whether a page link exists, the
        // second for whether a chat line would be sent.
        Component on = Component.m_237115_("message.bsp_server_utilities.status.support_on");
        Component off = Component.m_237115_("message.bsp_server_utilities.status.support_off");
        return Component.m_237110_("message.bsp_server_utilities.status.support",
                settings.hasLink() ? on : off, settings.hasChatLine() ? on : off);
    }
}
