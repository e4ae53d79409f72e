/*
 * Defines three command nodes, "msg", "talk" and "talks", and the handlers they run. The handlers
 * look players up through TalkService, which answers with futures, so each handler returns at
 * once. Errors and results reach the command source later, from the future's callback. "msg" sends
 * a staff message and reports where the target is, using TalkWindows. "talk" opens the caller's
 * own window or, for staff, a window about a named player, and "talks" lists open talks in sorted
 * order, one row each, timed against a replaceable clock.
 */
package com.tortavik.bsp_server_utilities.talk;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.tortavik.bsp_server_utilities.check.ClientCheckService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** /talk, /talks, /msg - in player chat, from the console or over RCON. */
public final class TalkCommands {

    private TalkCommands() {}

    /**
     * A source with a player is judged by TalkService.isStaff; a source without one, such as
     * console or RCON, passes only on its own check with level 2.
     */
    static boolean staff(CommandSourceStack s) {
        ServerPlayer p = s.m_230896_();
        return p != null ? TalkService.isStaff(p) : s.m_6761_(2);
    }

    private static CompletableFuture<Suggestions> names(CommandContext<CommandSourceStack> c,
            SuggestionsBuilder b) {
        // Suggestions are the held names of ClientCheckService's player records, and the future is
        // built at once.
        ClientCheckService.players(c.getSource().m_81377_())
                .forEach(r -> b.suggest(r.held().name()));
        return b.buildFuture();
    }

    /** Nodes attach to "su". */
    public static List<LiteralArgumentBuilder<CommandSourceStack>>
            nodes() {
        // The "player" argument under "talk" needs a staff player, so console and RCON reach only
        // bare "talk", which then fails with players_only. The greedy "text" argument takes the
        // rest of the line.
        return List.of(
                Commands.m_82127_("msg")
                        .requires(TalkCommands::staff)
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .suggests(TalkCommands::names)
                                .then(Commands.m_82129_("text",
                                                StringArgumentType.greedyString())
                                        .executes(c -> msg(c.getSource(),
                                                StringArgumentType.getString(c, "player"),
                                                StringArgumentType.getString(c, "text"))))),
                Commands.m_82127_("talk")
                        .executes(c -> own(c.getSource()))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .requires(s -> s.m_230896_() != null
                                        && TalkService.isStaff(s.m_230896_()))
                                .suggests(TalkCommands::names)
                                .executes(c -> window(c.getSource(),
                                        StringArgumentType.getString(c, "player")))),
                Commands.m_82127_("talks")
                        .requires(TalkCommands::staff)
                        .executes(c -> list(c.getSource())));
    }

    // Name of whoever runs the command; console and RCON get readable names
    private static String who(CommandSourceStack source) {
        ServerPlayer p = source.m_230896_();
        if (p != null) return p.m_36316_().getName();
        String name = source.m_81368_();
        // The source names "Rcon" and "Server" become "RCON" and "Console"; any other name passes
        // through unchanged.
        return name.equals("Rcon") ? "RCON" : name.equals("Server") ? "Console" : name;
    }

    private static void fail(CommandSourceStack s, String key, Object... args) {
        // The key is appended to a fixed prefix, so "unknown" becomes
        // message.bsp_server_utilities.talk.cmd.unknown.
        s.m_81352_(Component.m_237110_("message.bsp_server_utilities.talk.cmd." + key, args));
    }

    private static void say(CommandSourceStack s, Component line) {
        s.m_288197_(() -> line, false);
    }

    static int msg(CommandSourceStack source, String name, String text) {
        MinecraftServer server = source.m_81377_();
        // The sender is fixed before the asynchronous lookup, so later callbacks do not read the
        // source to find out who sent the message.
        TalkService.By by = source.m_230896_() != null
                ? TalkService.By.of(source.m_230896_())
                : TalkService.By.console(who(source));
        // A failed lookup is reported as refused.failed and an empty result as unknown, both with
        // the name as typed.
        TalkService.find(server, name).whenComplete((found, err) -> {
            if (err != null) {
                fail(source, "refused.failed", name);
                return;
            }
            if (found.isEmpty()) {
                fail(source, "unknown", name);
                return;
            }
            TalkService.Found f = found.get();
            TalkService.staffSend(server, by, f.id(), f.name(), text).thenAccept(r -> {
                if (!r.ok()) {
                    // The refusal key comes from the outcome's enum name in lower case, so an
                    // outcome named TO_STAFF gives refused.to_staff.
                    fail(source, "refused." + r.outcome().name().toLowerCase(Locale.ROOT), f.name());
                    return;
                }
                // An empty location gives sent_offline; any other value is shown in sent_online.
                String where = TalkWindows.where(server, f.id());
                say(source, where.isEmpty()
                        ? Component.m_237110_("message.bsp_server_utilities.talk.cmd.sent_offline", f.name())
                        : Component.m_237110_("message.bsp_server_utilities.talk.cmd.sent_online", f.name(), where));
            });
        });
        // Returns 1 before the lookup completes, so success here only means the request was
        // started.
        return 1;
    }

    static int own(CommandSourceStack source) {
        ServerPlayer p = source.m_230896_();
        if (p == null) {
            fail(source, "players_only");
            return 0;
        }
        // A failure is reported with the caller's own name; a false result means no talk was open,
        // which gives none_open.
        TalkWindows.openOwn(p).whenComplete((opened, err) -> {
            if (err != null) fail(source, "refused.failed", p.m_36316_().getName());
            else if (!opened) fail(source, "none_open");
        });
        return 1;
    }

    static int window(CommandSourceStack source, String name) {
        ServerPlayer staff = source.m_230896_();
        // Returns 0 without a message, though the node already requires a player.
        if (staff == null) return 0;
        MinecraftServer server = source.m_81377_();

        TalkService.find(server, name).whenComplete((found, err) -> {
            if (err != null) {
                fail(source, "refused.failed", name);
                return;
            }
            if (found.isEmpty()) {
                fail(source, "unknown", name);
                return;
            }
            // No talk window is opened for a staff member.
            if (TalkService.isStaffTarget(server, found.get().id())) {
                fail(source, "refused.to_staff", found.get().name());
                return;
            }
            TalkWindows.openFor(staff, found.get().id(), found.get().name())
                    .whenComplete((v, e) -> {
                        // Only failures are reported; opening the window is the visible result.
                        if (e != null) fail(source, "refused.failed", found.get().name());
                    });
        });
        return 1;
    }

    static String ago(long ms) {
        // Whole minutes are floored and then raised to at least 1. Under 60 minutes the result
        // shows minutes, under 2880 it shows whole hours, and otherwise whole days. For example,
        // 30,000 ms gives "1 min", 7,200,000 ms (120 min) gives "2 h", and 3,000 min gives "2 d".
        long min = Math.max(1, ms / 60000);
        return min < 60 ? min + " min"
                : min < 2880 ? (min / 60) + " h"
                : (min / 1440) + " d";
    }

    /**
     * Shared static clock, read once by each run of list.
     */
    private static LongSupplier clock = System::currentTimeMillis;

    /** Lets tests pin the clock used for "now". */
    public static void useClockForTests(LongSupplier c) {
        // Passing null restores the system clock.
        clock = c != null ? c : System::currentTimeMillis;
    }

    static int list(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        TalkService.openTalks(server).whenComplete((all, err) -> {
            if (err != null) {
                // No name applies here, so the message gets an empty argument.
                fail(source, "refused.failed", "");
                return;
            }
            // Every row is measured against this one instant.
            long now = clock.getAsLong();
            // Sorting happens on a copy. The comparator puts false before true, so negating
            // waitingOnStaff puts waiting talks first. Waiting talks use ascending lastPlayerAt,
            // so the oldest comes first; the others use negated lastStaffAt, which puts the newest
            // first.
            List<TalkStore.Talk> talks = new ArrayList<>(all);
            // Talks waiting on staff first, longest waiting first; then the rest,
            // most recent staff message first.
            talks.sort(Comparator
                    .comparing((TalkStore.Talk t) -> !t.waitingOnStaff())
                    .thenComparingLong(t -> t.waitingOnStaff()
                            ? t.lastPlayerAt()
                            : -t.lastStaffAt()));
            if (talks.isEmpty()) {
                say(source, Component.m_237115_("message.bsp_server_utilities.talk.cmd.no_open")
                        .m_130940_(ChatFormatting.GRAY));
                return;
            }
            // The header shows the count of talks and is coloured with a fixed RGB value.
            say(source, Component.m_237110_("message.bsp_server_utilities.talk.cmd.open_header",
                            talks.size())
                    .m_130938_(s -> s.m_131148_(TextColor.m_131266_(0xB58CFF))));
            for (TalkStore.Talk t : talks) say(source, row(server, t, now));
        });
        return 1;
    }

    static Component row(MinecraftServer server, TalkStore.Talk t, long now) {
        // Clicking the name runs "/su talk <name>", which opens the staff window for that player.
        MutableComponent name = Component.m_237113_(t.name()).m_130938_(s -> s
                .m_131140_(ChatFormatting.AQUA).m_131162_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/su talk " + t.name()))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237115_("message.bsp_server_utilities.talk.open_hover"))));
        String where = TalkWindows.where(server, t.player());
        MutableComponent out = Component.m_237113_("  ").m_7220_(name).m_130946_(" ");
        // Waiting talks show, in red, the time since the player's last message; the others show,
        // in gray, the time since the last staff message.
        if (t.waitingOnStaff()) {
            out.m_7220_(Component.m_237110_(
                    "message.bsp_server_utilities.talk.cmd.waiting",
                    ago(now - t.lastPlayerAt())).m_130940_(ChatFormatting.RED));
        } else {
            out.m_7220_(Component.m_237110_(
                    "message.bsp_server_utilities.talk.cmd.sent",
                    ago(now - t.lastStaffAt())).m_130940_(ChatFormatting.GRAY));
        }
        out.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY));
        if (!where.isEmpty()) {
            out.m_7220_(Component.m_237113_(where).m_130940_(ChatFormatting.GRAY));
        } else {
            // When the player has no location, untold chooses offline_unseen over offline.
            out.m_7220_(Component.m_237115_(t.untold()
                    ? "message.bsp_server_utilities.talk.cmd.offline_unseen"
                    : "message.bsp_server_utilities.talk.cmd.offline")
                    .m_130940_(ChatFormatting.GRAY));
        }
        return out;
    }
}
