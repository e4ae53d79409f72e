/*
 * Builds the Brigadier command tree for this mod when Forge fires its register-commands event. It
 * registers the staff command /serverutils with its short alias /su, the player commands /rules,
 * /afk and /actionlog, and whatever Broadcast and SupportCommands add. Each leaf either calls
 * straight into a feature service or into one of the private handlers here, which read state from
 * those services and turn it into translatable chat lines. Access is checked in two layers:
 * requires() predicates keep failing sources from using or seeing a node, and openPanel picks a
 * refusal message for sources that pass the outer gate but cannot edit. Handlers return 1 on
 * success and 0 when they refuse or have nothing to do.
 */
package com.tortavik.bsp_server_utilities.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.admin.AdminPanel;
import com.tortavik.bsp_server_utilities.afk.AfkService;
import com.tortavik.bsp_server_utilities.afk.AfkSettings;
import com.tortavik.bsp_server_utilities.announce.Broadcast;
import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.check.ClientReport;
import com.tortavik.bsp_server_utilities.check.TrustedSetup;
import com.tortavik.bsp_server_utilities.check.Verdict;
import com.tortavik.bsp_server_utilities.chunks.ChunkData;
import com.tortavik.bsp_server_utilities.chunks.ChunkService;
import com.tortavik.bsp_server_utilities.chunks.ChunkSettings;
import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.compat.LuckPermsBridge;
import com.tortavik.bsp_server_utilities.despawn.ClearService;
import com.tortavik.bsp_server_utilities.despawn.DespawnService;
import com.tortavik.bsp_server_utilities.despawn.DespawnSettings;
import com.tortavik.bsp_server_utilities.log.LogSync;
import com.tortavik.bsp_server_utilities.mobs.Crowding;
import com.tortavik.bsp_server_utilities.mobs.MobLimits;
import com.tortavik.bsp_server_utilities.mobs.MobSettings;
import com.tortavik.bsp_server_utilities.players.Joined;
import com.tortavik.bsp_server_utilities.players.PlayerCounter;
import com.tortavik.bsp_server_utilities.rooms.RoomsAdmin;
import com.tortavik.bsp_server_utilities.rooms.RoomsPage;
import com.tortavik.bsp_server_utilities.rules.RuleSet;
import com.tortavik.bsp_server_utilities.rules.RulesService;
import com.tortavik.bsp_server_utilities.serverimages.ServerImageSet;
import com.tortavik.bsp_server_utilities.serverimages.ServerImages;
import com.tortavik.bsp_server_utilities.serverimages.ServerTag;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.setup.SetupState;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageSettings;
import com.tortavik.bsp_server_utilities.support.SupportCommands;
import com.tortavik.bsp_server_utilities.support.SupportService;
import com.tortavik.bsp_server_utilities.talk.TalkCommands;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;
import com.tortavik.bsp_server_utilities.web.WebItemsUpload;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Registers /serverutils (alias /su) with its subcommands, and the player
 * commands /rules, /afk and /actionlog.
 */
public final class ServerUtilsCommands {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private ServerUtilsCommands() {}

    /**
     * Must be subscribed to RegisterCommandsEvent. The /serverutils tree is registered first
     * because the /su alias below redirects to the node this registration returns, so reversing
     * the order would leave nothing to redirect to.
     */
    public static void onRegister(RegisterCommandsEvent event) {
        // All roots go onto this one dispatcher, including those added by Broadcast and
        // SupportCommands further down.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The returned node is kept for the /su redirect. The outer predicate admits any player,
        // so most child nodes carry their own requires() check, usually Perms.canEdit, and a
        // source failing it cannot run or be suggested that branch.
        LiteralCommandNode<CommandSourceStack> su = dispatcher.register(Commands.m_82127_("serverutils")
                .requires(ServerUtilsCommands::editorStaffOrRooms)
                // /su by itself opens the panel, for whoever is allowed in.
                .executes(ServerUtilsCommands::openPanel)
                // the rooms page, only where Compact Machines is installed
                .then(Commands.m_82127_("rooms")
                        .requires(src -> CompactMachines.present())
                        .executes(ctx -> {
                            // The page is opened for a ServerPlayer, so a console source fails at
                            // the player lookup instead of opening anything.
                            RoomsPage.open(ctx.getSource().m_81375_());
                            return 1;
                        })
                        // drop a server's rooms record (editors only)
                        .then(Commands.m_82127_("forget").requires(Perms::canEdit)
                                .then(Commands.m_82129_("server", StringArgumentType.string())
                                        .executes(ctx -> RoomsAdmin.forget(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "server"))))))
                // toggles the staff member's away flag
                .then(Commands.m_82127_("away").requires(ServerUtilsCommands::staff)
                        .executes(ctx -> {
                            // The player lookup fails the command for non-player sources before
                            // any away state is touched.
                            ServerPlayer p = ctx.getSource().m_81375_();
                            // toggleAway returns the state after the toggle, so true means the
                            // player is now marked away and gets the away message, while false
                            // means they are back.
                            boolean away = StaffDirectory.toggleAway(p);
                            // The false flag sends the confirmation to the sender only, without
                            // broadcasting it to other operators.
                            ctx.getSource().m_288197_(() -> Component.m_237115_(away
                                    ? "message.bsp_server_utilities.staff.away"
                                    : "message.bsp_server_utilities.staff.back"), false);
                            return 1;
                        }))
                .then(Commands.m_82127_("status").requires(Perms::canEdit)
                        .executes(ctx -> status(ctx.getSource())))
                .then(Commands.m_82127_("icons").requires(Perms::canEdit)
                        .executes(ctx -> WebItemsUpload.ask(ctx.getSource().m_81375_()) ? 1 : 0))
                .then(Commands.m_82127_("clearitems").requires(Perms::canEdit)
                        .then(Commands.m_82129_("where", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // The two keywords come first in the suggestions. clearItems
                                    // accepts them in any letter case, while suggested server ids
                                    // must later match exactly.
                                    b.suggest("here");
                                    b.suggest("all");
                                    // Suggestions are drawn from the staff directory's server
                                    // list, which is also one of the lists clearItems checks, so a
                                    // suggested id is accepted.
                                    StaffDirectory.knownServers().forEach(b::suggest);
                                    return b.buildFuture();
                                })
                                .executes(ctx -> clearItems(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "where")))))
                .then(Commands.m_82127_("setup").requires(Perms::canEdit)
                        .executes(ctx -> setupOpen(ctx.getSource()))
                        .then(Commands.m_82127_("now").executes(ctx -> setupOpen(ctx.getSource())))
                        .then(Commands.m_82127_("later").executes(ctx -> {
                            // only a player can put the guide off
                            ctx.getSource().m_81375_();
                            say(ctx.getSource(), Component.m_237115_("message.bsp_server_utilities.setup.later_done"));
                            return 1;
                        }))
                        .then(Commands.m_82127_("ignore").executes(ctx -> {
                            // Ignoring is recorded against the caller's UUID, so the source must
                            // be a player; a console run fails at the player lookup before
                            // SetupService is called.
                            SetupService.ignore(ctx.getSource().m_81377_(),
                                    ctx.getSource().m_81375_().m_20148_());
                            say(ctx.getSource(),
                                    Component.m_237115_("message.bsp_server_utilities.setup.ignored"));
                            return 1;
                        })))
                .then(Commands.m_82127_("players").requires(Perms::canEdit)
                        .executes(ctx -> players(ctx.getSource()))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("number", IntegerArgumentType.integer(0))
                                        .executes(ctx -> playersChanged(ctx.getSource(),
                                                PlayerCounter.set(ctx.getSource().m_81377_(),
                                                        ctx.getSource().m_230896_(),
                                                        who(ctx.getSource()),
                                                        IntegerArgumentType.getInteger(ctx, "number"))))))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("number", IntegerArgumentType.integer())
                                        .executes(ctx -> playersChanged(ctx.getSource(),
                                                PlayerCounter.add(ctx.getSource().m_81377_(),
                                                        ctx.getSource().m_230896_(),
                                                        who(ctx.getSource()),
                                                        IntegerArgumentType.getInteger(ctx, "number"))))))
                        .then(Commands.m_82127_("reset")
                                .executes(ctx -> playersChanged(ctx.getSource(),
                                        PlayerCounter.reset(ctx.getSource().m_81377_(),
                                                ctx.getSource().m_230896_(),
                                                who(ctx.getSource())))))
                        .then(Commands.m_82127_("true")
                                .executes(ctx -> playersChanged(ctx.getSource(),
                                        PlayerCounter.backToReal(ctx.getSource().m_81377_(),
                                                ctx.getSource().m_230896_(),
                                                who(ctx.getSource()))))))
                .then(SupportCommands.node())
                .then(TalkCommands.nodes().get(0))
                .then(TalkCommands.nodes().get(1))
                .then(TalkCommands.nodes().get(2))
                .then(Commands.m_82127_("serverimages").requires(Perms::canEdit)
                        .executes(ctx -> serverImages(ctx.getSource()))
                        .then(Commands.m_82127_("list")
                                .executes(ctx -> serverImages(ctx.getSource())))
                        .then(Commands.m_82127_("refresh")
                                .executes(ctx -> serverImagesRefresh(ctx.getSource(), false))
                                .then(Commands.m_82127_("confirm")
                                        .executes(ctx -> serverImagesRefresh(ctx.getSource(), true)))))
                // suggests the players that have a held client report
                .then(Commands.m_82127_("client").requires(Perms::canEdit)
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    ClientCheckService
                                            .players(ctx.getSource().m_81377_())
                                            .forEach(r -> b.suggest(r.held().name()));
                                    return b.buildFuture();
                                })
                                .executes(ctx -> clientInfo(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player")))))
                .then(Commands.m_82127_("clientcheck").requires(Perms::canEdit)
                        .then(Commands.m_82127_("export")
                                .executes(ctx -> clientExport(ctx.getSource())))
                        .then(Commands.m_82127_("reload")
                                .executes(ctx -> clientReload(ctx.getSource()))))
                .then(Commands.m_82127_("rules").requires(Perms::canEdit)
                        .then(Commands.m_82127_("list")
                                .executes(ctx -> rulesList(ctx.getSource())))
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> rulesStatus(ctx.getSource())))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("title", StringArgumentType.string())
                                        .executes(ctx -> rulesAdd(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "title"), ""))
                                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                                .executes(ctx -> rulesAdd(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "title"),
                                                        StringArgumentType.getString(ctx, "text"))))))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("number", IntegerArgumentType.integer(1, 20))
                                        .executes(ctx -> rulesRemove(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "number")))))
                        .then(Commands.m_82127_("reset")
                                .then(Commands.m_82129_("player", StringArgumentType.word())
                                        .executes(ctx -> rulesReset(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "player")))))
                        .then(Commands.m_82127_("askagain")
                                .executes(ctx -> rulesAskAgain(ctx.getSource())))));

        // /su is a short alias for /serverutils
        dispatcher.register(Commands.m_82127_("su").requires(ServerUtilsCommands::editorStaffOrRooms)
                .executes(ServerUtilsCommands::openPanel)
                .redirect(su));
        // Broadcast adds its own commands to the same dispatcher, outside the /serverutils tree.
        Broadcast.register(dispatcher);

        // read-only rules, for every player
        dispatcher.register(Commands.m_82127_("rules").executes(ctx -> {
            // /rules has no requires() check, so any source may call it, but the read-only view is
            // opened for a player, so non-player sources fail at the lookup.
            RulesService.showReadOnly(ctx.getSource().m_81375_());
            return 1;
        }));
        // /afk is likewise open to every player and marks only the caller as AFK.
        dispatcher.register(Commands.m_82127_("afk").executes(ctx -> {
            AfkService.markAfk(ctx.getSource().m_81375_());
            return 1;
        }));
        // SupportCommands registers its player-facing roots here, in addition to the support node
        // it supplies under /serverutils.
        SupportCommands.registerPlayer(dispatcher);
        // /actionlog is open to every player and opens the log view for the caller only.
        dispatcher.register(Commands.m_82127_("actionlog").executes(ctx -> {
            LogSync.open(ctx.getSource().m_81375_());
            return 1;
        }));
    }

    /** Editors, staff, any player, or anyone at all where Compact Machines is present. */
    private static boolean editorStaffOrRooms(CommandSourceStack source) {
        // Because any player source passes the second test, this gate only turns away non-player
        // sources such as the console or RCON. Even those pass when Compact Machines is present or
        // when Perms.canEdit or the staff check accepts them.
        return editorOrStaff(source)
                || source.m_230896_() != null
                || CompactMachines.present();
    }

    /**
     * Runs for a bare /serverutils or /su. Sources without edit permission get a message that
     * tells them what they can use instead, and only editors reach the panel.
     */
    private static int openPanel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Edit permission is the only way through to the panel; staff status alone is not enough.
        if (!Perms.canEdit(ctx.getSource())) {
            // The refusal message is chosen in priority order: staff first, who are told only the
            // away toggle is theirs, then servers with Compact Machines, where only the rooms page
            // is open, and otherwise the talk players message. Example: a non-staff player on a
            // server with Compact Machines gets only_rooms.
            ctx.getSource().m_81352_(Component.m_237115_(staff(ctx.getSource())
                    ? "message.bsp_server_utilities.staff.away_only"
                    : CompactMachines.present()
                            ? "message.bsp_server_utilities.rooms.only_rooms"
                            : "message.bsp_server_utilities.talk.cmd.players"));
            return 0;
        }
        // An editor that is not a player, such as the console, fails here at the player lookup,
        // since the panel is opened for a ServerPlayer.
        AdminPanel.open(ctx.getSource().m_81375_());
        return 1;
    }

    /** Lists the rules, numbered from 1. */
    private static int rulesList(CommandSourceStack source) {
        // The set is read once, and its list is indexed directly below, so the numbers shown match
        // the order of the stored rules.
        RuleSet set = RulesService.rules(source.m_81377_());
        // With no rules the command reports that there are none and returns 0, a failed result.
        if (set.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("message.bsp_server_utilities.rules.none"), false);
            return 0;
        }
        // Each rule becomes one line, sent only to the caller.
        for (int i = 0; i < set.rules().size(); i++) {
            RuleSet.Rule r = set.rules().get(i);
            // The loop counter changes on every pass, so its one-based copy goes into a local the
            // feedback lambda can capture; list index 0 is printed as rule 1.
            int n = i + 1;
            source.m_288197_(() -> Component.m_237110_(
                    "message.bsp_server_utilities.rules.line", n, r.title(), r.text()), false);
        }
        // Returns the number of rules listed, for example 3 for a set of three.
        return set.rules().size();
    }

    /** Rule set version, rule count and how many players have agreed. */
    private static int rulesStatus(CommandSourceStack source) {
        // Version and rule count come from this set, read before the agreed count is requested.
        RuleSet set = RulesService.rules(source.m_81377_());
        // The status line is only sent when countAgreed calls back with the agreed count n; the
        // command itself returns 1 whatever the callback does.
        RulesService.countAgreed(source.m_81377_(), n -> source.m_288197_(() -> Component.m_237110_(
                "message.bsp_server_utilities.rules.status", set.version(), set.rules().size(), n), false));
        return 1;
    }

    /** One rule onto the end. No text means an entry that is only a title. */
    private static int rulesAdd(CommandSourceStack source, String title, String text) {
        // The current set is kept so its size can be compared with the result of the edit.
        RuleSet set = RulesService.rules(source.m_81377_());
        // The cap of 20 matches the 1 to 20 range that rules remove accepts. With 20 rules already
        // stored, nothing is edited and the failure names the limit.
        if (set.rules().size() >= 20) {
            source.m_81352_(Component.m_237110_("message.bsp_server_utilities.rules.full", 20));
            return 0;
        }
        // The edit copies the current rules into a new list before appending, so the set handed in
        // is left unchanged, and RulesService.edit returns the resulting set.
        RuleSet next = RulesService.edit(source.m_81377_(), s -> {
            List<RuleSet.Rule> rules = new ArrayList<>(s.rules());
            rules.add(new RuleSet.Rule(title, text));
            return s.withRules(rules);
        });
        // the edit added nothing, so the title was not accepted
        if (next.rules().size() == set.rules().size()) {
            source.m_81352_(Component.m_237115_("message.bsp_server_utilities.rules.no_title"));
            return 0;
        }
        // The new rule is the last entry, and its one-based number is the new size; adding to a
        // set of 4 reports rule 5. The confirmation is also sent to other operators.
        RuleSet.Rule added = next.rules().get(next.rules().size() - 1);
        source.m_288197_(() -> Component.m_237110_("message.bsp_server_utilities.rules.added",
                next.rules().size(), added.title()), true);
        return 1;
    }

    /**
     * Removes a rule by its one-based number. The argument type already limits it to 1 through 20,
     * so only the upper bound against the current count is checked here.
     */
    private static int rulesRemove(CommandSourceStack source, int number) {
        RuleSet set = RulesService.rules(source.m_81377_());
        // Example: with 3 rules, number 4 is refused as no such rule, while 3 removes the last
        // one.
        if (number > set.rules().size()) {
            source.m_81352_(Component.m_237110_("message.bsp_server_utilities.rules.no_such", number));
            return 0;
        }
        // The title is read before the edit so the confirmation can still name the rule after it
        // is gone.
        RuleSet.Rule gone = set.rules().get(number - 1);
        // The edit works on a copy of whatever set RulesService passes in, and returns it with the
        // new list.
        RulesService.edit(source.m_81377_(), s -> {
            List<RuleSet.Rule> rules = new ArrayList<>(s.rules());
            // number - 1 is an int, so this is List.remove by index, not removal of an equal
            // element.
            rules.remove(number - 1);
            return s.withRules(rules);
        });
        // The confirmation goes to the caller and is also sent to other operators.
        source.m_288197_(() -> Component.m_237110_("message.bsp_server_utilities.rules.removed",
                number, gone.title()), true);
        return 1;
    }

    /**
     * Makes one player agree to the rules again. Players who are not online
     * are looked up in the server's profile cache.
     */
    private static int rulesReset(CommandSourceStack source, String name) throws CommandSyntaxException {
        // Online players are looked up by name on the player list first, and only when that
        // returns null is the profile cache consulted.
        ServerPlayer online = source.m_81377_().m_6846_().m_11255_(name);
        // An online player's own profile is wrapped so both paths produce the same Optional.
        Optional<GameProfile> profile = online != null
                ? Optional.of(online.m_36316_())
                : source.m_81377_().m_129927_().m_10996_(name);
        // A name that is neither online nor cached is reported and nothing is reset.
        if (profile.isEmpty()) {
            source.m_81352_(Component.m_237110_("message.bsp_server_utilities.rules.unknown_player", name));
            return 0;
        }
        // The reset is keyed by the profile's UUID, and the confirmation prints the name held in
        // that profile rather than the typed one.
        RulesService.reset(source.m_81377_(), profile.get().getId());
        source.m_288197_(() -> Component.m_237110_("message.bsp_server_utilities.rules.reset",
                profile.get().getName()), true);
        return 1;
    }

    /** Asks every player to agree again, not just one. */
    private static int rulesAskAgain(CommandSourceStack source) {
        // askEveryoneAgain returns the new rule set, and its version is what the confirmation
        // shows.
        RuleSet next = RulesService.askEveryoneAgain(source.m_81377_());
        source.m_288197_(() -> Component.m_237110_("message.bsp_server_utilities.rules.asked_again",
                next.version()), true);
        return 1;
    }

    /**
     * Starts clearing items here, on every server, or on one known server.
     */
    private static int clearItems(CommandSourceStack source, String where) {
        // only names this server knows are accepted
        String name = where.strip();
        // The name is stripped of surrounding whitespace first. "here" and "all" match in any
        // case, while this server's id and the known server ids must match exactly. Example: "ALL"
        // passes, but a known id typed in other letter case is refused.
        boolean known = name.equalsIgnoreCase("here")
                || name.equalsIgnoreCase("all")
                || name.equals(Storage.currentServerId())
                || StaffDirectory.knownServers().contains(name);
        // An unknown name is refused before ClearService is called, so nothing starts.
        if (!known) {
            source.m_81352_(Component.m_237110_("message.bsp_server_utilities.clear.unknown", name));
            return 0;
        }
        // The sending player may be null for console sources. ClearService reports back the target
        // it actually used.
        String target = ClearService.start(source.m_81377_(), name, source.m_230896_());
        // A target of "*" is shown as the every-server text, and any other target is printed
        // literally. The message is also sent to other operators.
        source.m_288197_(() -> Component.m_237110_("message.bsp_server_utilities.clear.started",
                target.equals("*")
                        ? Component.m_237115_("message.bsp_server_utilities.clear.every_server")
                        : Component.m_237113_(target)), true);
        return 1;
    }

    /** What one player's client reported, and what the check made of it. */
    private static int clientInfo(CommandSourceStack source, String name) {
        // Looks the name up among the held client reports; null means no report is held and the
        // command fails with 0.
        ClientCheckService.Row row = ClientCheckService.findByName(name);
        if (row == null) {
            source.m_81352_(Component.m_237110_("message.bsp_server_utilities.check.info.unknown", name));
            return 0;
        }
        ClientCheckService.Held held = row.held();
        Verdict verdict = held.verdict();
        ClientReport report = held.report();
        // Age of the report in whole minutes, floored by integer division and clamped at 0.
        // Example: a report held 150000 ms ago shows 2, and a timestamp in the future shows 0
        // rather than a negative age.
        long minutes = Math.max(0, (System.currentTimeMillis() - held.atMs()) / 60_000);
        // The header carries the name, the server the row came from, and how many mods and packs
        // the report lists.
        say(source, Component.m_237110_("message.bsp_server_utilities.check.info.head",
                held.name(), row.server(), report.mods().size(), report.packs().size(), minutes));

        // Each finding below is printed only when present: gray for an exemption, red for
        // refusals, gold for warnings. A clean verdict therefore prints just the header, packs and
        // stone lines, plus the shader line when one is named.
        if (verdict.exempt()) {
            say(source,
                    Component.m_237115_("message.bsp_server_utilities.check.info.exempt")
                            .m_130940_(ChatFormatting.GRAY));
        }
        // Refusals are formatted by ClientCheckService.describe, while the other lists below are
        // plain names joined with commas.
        if (!verdict.refuse().isEmpty()) {
            say(source, Component.m_237110_("message.bsp_server_utilities.check.info.blocked",
                            ClientCheckService.describe(verdict.refuse()))
                    .m_130940_(ChatFormatting.RED));
        }
        if (!verdict.notTrustedMods().isEmpty()) {
            say(source, Component.m_237110_("message.bsp_server_utilities.check.info.not_trusted",
                            String.join(", ", verdict.notTrustedMods()))
                    .m_130940_(ChatFormatting.GOLD));
        }
        if (!verdict.fileDiffers().isEmpty()) {
            say(source, Component.m_237110_("message.bsp_server_utilities.check.info.differs",
                            String.join(", ", verdict.fileDiffers()))
                    .m_130940_(ChatFormatting.GOLD));
        }
        if (!verdict.notTrustedPacks().isEmpty()) {
            say(source, Component.m_237110_("message.bsp_server_utilities.check.info.packs_not_trusted",
                            String.join(", ", verdict.notTrustedPacks()))
                    .m_130940_(ChatFormatting.GOLD));
        }
        if (!verdict.hidden().isEmpty()) {
            say(source, Component.m_237110_("message.bsp_server_utilities.check.info.hidden",
                            String.join(", ", verdict.hidden()))
                    .m_130940_(ChatFormatting.GOLD));
        }
        // Brightness is shown as a rounded percentage; a reported 0.756 prints as 76.
        if (verdict.brightness()) {
            say(source, Component.m_237110_("message.bsp_server_utilities.check.info.bright",
                            Math.round(report.brightness() * 100.0))
                    .m_130940_(ChatFormatting.GOLD));
        }

        // An empty pack list prints "-" so the line never ends blank.
        String packs = report.packs().isEmpty() ? "-"
                : report.packs().stream().map(ClientReport.Pack::name).collect(Collectors.joining(", "));
        say(source, Component.m_237110_("message.bsp_server_utilities.check.info.packs", packs));

        // The shader line is skipped when no shader name was reported; otherwise the key says
        // whether shaders were on or off.
        if (!report.shader().isEmpty()) {
            say(source, Component.m_237110_(report.shadersOn()
                            ? "message.bsp_server_utilities.check.info.shader_on"
                            : "message.bsp_server_utilities.check.info.shader_off",
                    report.shader()));
        }

        // The stone test result is the last line. On failure it names the block and the pack, with
        // "?" when no pack was reported.
        if (report.stonePassed()) {
            say(source, Component.m_237115_("message.bsp_server_utilities.check.info.stone_ok")
                    .m_130940_(ChatFormatting.GREEN));
        } else {
            say(source, Component.m_237110_("message.bsp_server_utilities.check.info.stone_failed",
                            report.stoneBlock(), report.stonePack().isEmpty() ? "?" : report.stonePack())
                    .m_130940_(ChatFormatting.RED));
        }
        return 1;
    }

    /** The features whose status is one of the given ones, comma-separated, or "-" for none. */
    private static Component names(Map<Feature, SetupState.Status> pages, SetupState.Status... states) {
        // The wanted statuses go into a list so each map entry can be matched against any of them.
        List<SetupState.Status> want = List.of(states);
        // Feature names are appended to this empty component, each looked up by a translation key
        // built from the lower-cased enum name.
        MutableComponent out = Component.m_237119_();
        boolean any = false;
        for (Map.Entry<Feature, SetupState.Status> entry : pages.entrySet()) {
            if (want.contains(entry.getValue())) {
                // The separator is added before every name except the first, giving "a, b, c" with
                // no trailing comma.
                if (any) out.m_130946_(", ");
                out.m_7220_(Component.m_237115_(
                        "message.bsp_server_utilities.setup.feature."
                                + entry.getKey().name().toLowerCase(Locale.ROOT)));
                any = true;
            }
        }
        // Names appear in the map's iteration order. When nothing matched, a literal "-" is
        // returned instead of an empty component.
        return any ? out : Component.m_237113_("-");
    }

    /**
     * Sends a line to the source only, never broadcast; most read-only output goes through here.
     */
    private static void say(CommandSourceStack source, Component line) {
        source.m_288197_(() -> line, false);
    }

    /**
     * Opening the guide needs a player, so a console source fails with the declared
     * CommandSyntaxException.
     */
    private static int setupOpen(CommandSourceStack source) throws CommandSyntaxException {
        SetupService.openGuide(source.m_81375_());
        return 1;
    }

    /**
     * A non-player source is never staff; for players the answer comes from Staff.isStaff.
     */
    private static boolean staff(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        // The null check comes first, so Staff.isStaff is only called with a real player.
        return player != null && Staff.isStaff(player);
    }

    /** Rooms editor or staff; for commands gated that way. */
    private static boolean editorOrStaff(CommandSourceStack source) {
        // Edit permission is checked first, so an editor passes without the staff lookup.
        return Perms.canEdit(source) || staff(source);
    }

    /** Label for a change: RCON when it came over RCON, otherwise the console. */
    private static String who(CommandSourceStack source) {
        // Compares the source's text name with "Rcon" exactly; every other name becomes "Console".
        return source.m_81368_().equals("Rcon") ? "RCON" : "Console";
    }

    /** /su players - the real count, the shown one, how far apart, the recent joins. */
    private static int players(CommandSourceStack source) {
        // When the counter feature is off, nothing else is read and 0 is returned.
        if (PlayerCounter.off()) {
            say(source, Component.m_237115_("message.bsp_server_utilities.players.off"));
            return 0;
        }
        MinecraftServer server = source.m_81377_();
        // The offset is the configured gap between the shown and real counts. Its sign is printed
        // separately, so an offset of -3 appears as "-3" and 0 as "+0", with the magnitude passed
        // through PlayerCounter.format.
        int offset = PlayerCounter.settings(server).offset();
        // One timestamp is taken so the today and week counts below are measured against the same
        // moment.
        long now = System.currentTimeMillis();
        // The first line shows the shown count, the real count, and the signed offset between
        // them.
        say(source, Component.m_237110_("message.bsp_server_utilities.players.shown",
                PlayerCounter.format(PlayerCounter.shown(server)),
                PlayerCounter.format(PlayerCounter.real()),
                (offset >= 0 ? "+" : "-") + PlayerCounter.format(Math.abs(offset))));
        // newest is null when no join is recorded, which prints "-"; otherwise the line shows the
        // player name with its server in brackets.
        Joined n = PlayerCounter.counts().newest();
        say(source, Component.m_237110_("message.bsp_server_utilities.players.recent",
                PlayerCounter.format(PlayerCounter.counts().today(now)),
                PlayerCounter.format(PlayerCounter.counts().week(now)),
                n == null ? "-" : n.name() + " (" + n.server() + ")"));
        return 1;
    }

    /**
     * Shared reply for set, add, reset and true. set only accepts numbers from 0 up, while add
     * also takes negative numbers. The shown count returned by PlayerCounter is printed next to
     * the real one and also sent to other operators.
     */
    private static int playersChanged(CommandSourceStack source, int shown) {
        source.m_288197_(() -> Component.m_237110_("message.bsp_server_utilities.players.changed",
                PlayerCounter.format(shown), PlayerCounter.format(PlayerCounter.real())), true);
        return 1;
    }

    /** /su serverimages - what is agreed, and what the disk has. */
    private static int serverImages(CommandSourceStack source) {
        // The stored image set is read before the off check, so it is listed whether or not the
        // feature is on.
        MinecraftServer server = source.m_81377_();
        ServerImageSet set = ServerImages.set(server);

        // The off notice is printed first, and the listing still follows, so the stored set and
        // the folder stay visible while the feature is off.
        if (ServerImages.off()) {
            say(source, Component.m_237115_("message.bsp_server_utilities.serverimages.off"));
        }
        // An empty set uses the none key, otherwise in_use. The second argument says whether the
        // set belongs to this server alone or to the network, depending on whether shared storage
        // is active.
        say(source,
                Component.m_237110_(set.entries().isEmpty()
                                ? "message.bsp_server_utilities.serverimages.none"
                                : "message.bsp_server_utilities.serverimages.in_use",
                        set.entries().size(),
                        Component.m_237115_(Storage.active() == null
                                ? "message.bsp_server_utilities.serverimages.here"
                                : "message.bsp_server_utilities.serverimages.network")));

        // One line per agreed entry, with its tag, name, file, width and height.
        for (ServerImageSet.Entry entry : set.entries()) {
            say(source, Component.m_237110_("message.bsp_server_utilities.serverimages.entry",
                    ServerTag.of(entry.name()), entry.name(),
                    entry.file(), entry.width(), entry.height()));
        }

        // The image folder is scanned and reported next, so what is agreed and what is on disk can
        // be compared.
        List<ServerImages.Read> files = ServerImages.scan();
        say(source, Component.m_237110_("message.bsp_server_utilities.serverimages.folder",
                "bsp_server_utilities/server_images", files.size()));
        for (ServerImages.Read read : files) {
            ServerImages.FileInfo info = read.info();
            // A usable file is listed with its width and height; any other file is printed in red
            // with the problem that kept it out.
            say(source, info.usable()
                    ? Component.m_237110_("message.bsp_server_utilities.serverimages.file",
                            info.file(), info.width(), info.height())
                    : Component.m_237110_("message.bsp_server_utilities.serverimages.refused",
                            info.file(), info.problem()).m_130940_(ChatFormatting.RED));
        }
        return 1;
    }

    /** /su serverimages refresh / confirm. */
    private static int serverImagesRefresh(CommandSourceStack source, boolean confirmed) {
        // One call plans the refresh and, when confirmed, applies it. The player may be null, and
        // who labels the change.
        ServerImages.Plan plan = ServerImages.refresh(
                source.m_81377_(),
                source.m_230896_(),
                who(source),
                confirmed);

        // Applied changes are described by ServerImages and also sent to other operators.
        if (plan.applied()) {
            source.m_288197_(() -> Component.m_237113_(ServerImages.describe(plan)), true);
            return 1;
        }

        // A plan with no changes has nothing to confirm, so 0 is returned.
        if (!plan.changes()) {
            say(source, Component.m_237115_("message.bsp_server_utilities.serverimages.nothing"));
            return 0;
        }

        // nothing is replaced or removed until the change is confirmed
        MutableComponent line = Component.m_237110_("message.bsp_server_utilities.serverimages.confirm",
                        String.join(", ",
                                plan.replaced().isEmpty() ? List.of("-") : plan.replaced()),
                        String.join(", ",
                                plan.removed().isEmpty() ? List.of("-") : plan.removed()))
                .m_130940_(ChatFormatting.RED);

        // A clickable link runs the confirm form of this command, so the operator can apply the
        // listed replacements and removals with one click.
        line.m_130946_(" ").m_7220_(Component.m_237115_("message.bsp_server_utilities.serverimages.confirm_link")
                .m_130948_(Style.f_131099_
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131162_(true)
                        .m_131142_(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                "/su serverimages refresh confirm"))));

        // Returns 0 because nothing has changed yet; the confirming run does the work.
        say(source, line);
        return 0;
    }

    /** /su clientcheck export - writes the trusted setup to a file. */
    private static int clientExport(CommandSourceStack source) {
        // A null path means there is no trusted setup to export, which is reported as a failure.
        Path out = ClientCheckService.exportFile(source.m_81377_());
        if (out == null) {
            source.m_81352_(Component.m_237115_("message.bsp_server_utilities.check.no_setup"));
            return 0;
        }
        say(source, Component.m_237110_("message.bsp_server_utilities.check.exported", out.toString()));
        return 1;
    }

    /** /su clientcheck reload - reads the file again. */
    private static int clientReload(CommandSourceStack source) {
        // The result of reading the file picks the message, and the file path is shown in every
        // case.
        ClientCheckService.FileResult result = ClientCheckService.readFile(source.m_81377_());
        String file = ClientCheckService.file().toString();
        // LOADED and OLDER are sent as normal feedback, while NONE and BAD are sent as failures.
        switch (result) {
            case LOADED -> say(source, Component.m_237110_(
                    "message.bsp_server_utilities.check.file.loaded", file));
            case OLDER -> say(source, Component.m_237110_(
                    "message.bsp_server_utilities.check.file.older", file));
            case NONE -> source.m_81352_(Component.m_237110_(
                    "message.bsp_server_utilities.check.file.none", file));
            case BAD -> source.m_81352_(Component.m_237110_(
                    "message.bsp_server_utilities.check.file.bad", file));
        }
        // Only LOADED counts as success; an OLDER file is reported but still returns 0.
        return result == ClientCheckService.FileResult.LOADED ? 1 : 0;
    }

    /**
     * /su status - one or more lines for each feature.
     */
    private static int status(CommandSourceStack source) {
        // A null storage means this server runs without shared storage, and later lines use that
        // to say local or network.
        Storage storage = Storage.active();
        StorageSettings.Resolved settings = StorageSettings.current();

        // Lines are sent in a fixed order: server id, storage, settings notes, LuckPerms route,
        // BSP Core, staff, AFK, chunks, drops, mobs, crowding, client check, player counter,
        // server images, support, setup progress, dashboard and web keys.
        source.m_288197_(() -> Component.m_237110_("message.bsp_server_utilities.status.server",
                Storage.currentServerId()), false);
        // Shared storage adds its own status text; without it the local line is shown.
        source.m_288197_(() -> storage == null
                ? Component.m_237115_("message.bsp_server_utilities.status.local")
                : Component.m_237110_("message.bsp_server_utilities.status.shared", storage.status()), false);
        // Each note from the resolved storage settings gets a line of its own.
        for (String note : settings.notes()) {
            source.m_288197_(() -> Component.m_237110_("message.bsp_server_utilities.status.note", note), false);
        }

        source.m_288197_(() -> Component.m_237110_("message.bsp_server_utilities.status.luckperms",
                LuckPermsBridge.route().name()), false);
        source.m_288197_(() -> Component.m_237115_(BspCore.isLoaded()
                ? "message.bsp_server_utilities.status.bsp_core"
                : "message.bsp_server_utilities.status.no_bsp_core"), false);

        // Staff roles print as "group (label)" joined by commas, or "-" when none are configured,
        // followed by a yes or no from Staff.operatorsCount.
        List<Staff.Role> roles = Staff.roles(source.m_81377_());
        String groups = roles.isEmpty() ? "-"
                : roles.stream().map(r -> r.group() + " (" + r.label() + ")").collect(Collectors.joining(", "));
        source.m_288197_(() -> Component.m_237110_("message.bsp_server_utilities.status.staff",
                groups,
                Component.m_237115_(Staff.operatorsCount(source.m_81377_())
                        ? "message.bsp_server_utilities.status.yes"
                        : "message.bsp_server_utilities.status.no")), false);

        // The AFK line has three forms: off, AFK after afkMinutes, or AFK plus a kick after
        // kickMinutes.
        AfkSettings afk = AfkService.settings(source.m_81377_());
        source.m_288197_(() -> !afk.enabled()
                ? Component.m_237115_("message.bsp_server_utilities.status.afk_off")
                : afk.kick()
                        ? Component.m_237110_("message.bsp_server_utilities.status.afk_kick",
                                afk.afkMinutes(), afk.kickMinutes())
                        : Component.m_237110_("message.bsp_server_utilities.status.afk",
                                afk.afkMinutes()), false);
        // The macros line is only added when AFK handling is enabled.
        if (afk.enabled()) {
            source.m_288197_(() -> Component.m_237115_(afk.macros()
                    ? "message.bsp_server_utilities.status.afk_macros"
                    : "message.bsp_server_utilities.status.afk_macros_off"), false);
        }

        ChunkSettings chunks = ChunkService.settings(source.m_81377_());
        // The number shown is the size of ChunkData's suspended set, printed with the configured
        // minutes when chunk handling is enabled.
        int unloaded = ChunkData.get(source.m_81377_()).suspended().size();
        source.m_288197_(() -> chunks.enabled()
                ? Component.m_237110_("message.bsp_server_utilities.status.chunks",
                        chunks.minutes(), unloaded)
                : Component.m_237115_("message.bsp_server_utilities.status.chunks_off"), false);

        DespawnSettings drops = DespawnService.settings(source.m_81377_());
        // removedLastHour returns an array, and its first two entries follow the item and death
        // minutes in the drops line.
        long[] gone = DespawnService.removedLastHour(source.m_81377_());
        source.m_288197_(() -> Component.m_237110_("message.bsp_server_utilities.status.drops",
                drops.itemMinutes(), drops.deathMinutes(), gone[0], gone[1]), false);

        MobSettings mobs = MobLimits.settings(source.m_81377_());
        long refusedMobs = MobLimits.refused();
        // The every value prints as "off" when it is 0 or less. The line also carries the
        // dimension and chunk list sizes and the total from MobLimits.refused.
        source.m_288197_(() -> mobs.anyOn()
                ? Component.m_237110_("message.bsp_server_utilities.status.mobs",
                        mobs.every() > 0 ? Integer.toString(mobs.every()) : "off",
                        mobs.dims().size(), mobs.chunks().size(), refusedMobs)
                : Component.m_237115_("message.bsp_server_utilities.status.mobs_off"), false);

        MobSettings.Drops crowd = mobs.drops();
        // The first three entries of Crowding.lastHour fill this line; item and arrow limits of 0
        // or less print as "off". It is printed even when mob limits are off.
        long[] cleared = Crowding.lastHour();
        source.m_288197_(() -> Component.m_237110_("message.bsp_server_utilities.status.drops_crowded",
                crowd.items() > 0 ? Integer.toString(crowd.items()) : "off",
                crowd.arrows() > 0 ? Integer.toString(crowd.arrows()) : "off",
                crowd.minutes(), cleared[0], cleared[1], cleared[2]), false);

        // client check: own or network rules, the trusted setup, and today's refusals
        TrustedSetup setup = ClientCheckService.setup(source.m_81377_());
        // Says whether this server uses its own check rules or the network's.
        Component which = Component.m_237115_(ClientCheckService.useOwn(source.m_81377_())
                ? "message.bsp_server_utilities.status.check_own"
                : "message.bsp_server_utilities.status.check_network");
        // Without a trusted setup a fixed line is used. Otherwise the capture time is shown as a
        // calendar date in the server's default time zone, next to who took it.
        Component taken = setup == null
                ? Component.m_237115_("message.bsp_server_utilities.status.check_no_setup")
                : Component.m_237110_("message.bsp_server_utilities.status.check_setup",
                        LocalDate.ofInstant(
                                Instant.ofEpochMilli(setup.takenAtMs()),
                                ZoneId.systemDefault()).toString(),
                        setup.takenBy());
        // The check line combines own or network rules, the size of the block list, the setup line
        // and the number of refusals today.
        say(source, Component.m_237110_("message.bsp_server_utilities.status.check",
                which, ClientCheckService.rules(source.m_81377_()).block().size(), taken,
                ClientCheckService.refusedToday().size()));

        Map<Feature, SetupState.Status> pages = SetupService.statuses(source.m_81377_());
        // Counts the DONE setup pages, shown later against the total page count.
        long done = pages.values().stream().filter(st -> st == SetupState.Status.DONE).count();

        // Either the off text, or the shown and real counts tagged as local or network, like the
        // storage line.
        say(source, PlayerCounter.off()
                ? Component.m_237115_("message.bsp_server_utilities.status.players_off")
                : Component.m_237110_("message.bsp_server_utilities.status.players",
                        PlayerCounter.format(PlayerCounter.shown(source.m_81377_())),
                        PlayerCounter.format(PlayerCounter.real()),
                        Component.m_237115_(storage == null
                                ? "message.bsp_server_utilities.status.players_here"
                                : "message.bsp_server_utilities.status.players_network")));

        // The entry count is read even when server images are off, though only the on form of the
        // line uses it.
        int images = ServerImages.set(source.m_81377_()).entries().size();
        say(source, ServerImages.off()
                ? Component.m_237115_("message.bsp_server_utilities.status.servers_off")
                : Component.m_237110_("message.bsp_server_utilities.status.servers",
                        images,
                        Component.m_237115_(storage == null
                                ? "message.bsp_server_utilities.serverimages.here"
                                : "message.bsp_server_utilities.serverimages.network")));

        // The support line is built by SupportCommands from its settings.
        say(source, SupportCommands.status(SupportService.settings(source.m_81377_())));

        // Setup progress: done out of total, then the features switched OFF, then those set to
        // LATER or NOT_YET, each list built by names.
        say(source, Component.m_237110_("message.bsp_server_utilities.status.setup",
                done, pages.size(),
                names(pages, SetupState.Status.OFF),
                names(pages, SetupState.Status.LATER, SetupState.Status.NOT_YET)));

        // whether anything reaches the dashboard, and if it does, when it last did.
        say(source, webStatus(storage));

        // the state of the web action key and the panel key
        if (WebAgent.enabled()) {
            // Exactly one key message is chosen: ready first, then a malformed action key, then a
            // missing action key. Only when an action key exists but is not ready does the panel
            // key decide between malformed and missing.
            String keyLine;
            if (WebActions.ready()) {
                keyLine = "message.bsp_server_utilities.status.web_actions_on";
            } else if (WebActions.keyIsMalformed()) {
                keyLine = "message.bsp_server_utilities.status.web_actions_bad";
            } else if (WebActions.currentKey() == null) {
                keyLine = "message.bsp_server_utilities.status.web_actions_off";
            } else {
                keyLine = WebActions.panelKeyIsMalformed()
                        ? "message.bsp_server_utilities.status.web_panel_key_bad"
                        : "message.bsp_server_utilities.status.web_panel_key_off";
            }
            say(source, Component.m_237115_(keyLine));

            // An extra warning is sent when shared storage exists and actions are ready but
            // WebAgent.canAnswer is false.
            if (storage != null && WebActions.ready() && !WebAgent.canAnswer()) {
                say(source, Component.m_237115_("message.bsp_server_utilities.status.web_no_answers"));
            }
        }
        return 1;
    }

    /** The dashboard line: off, no storage, waiting for the first send, or when it last sent. */
    private static Component webStatus(@Nullable Storage storage) {
        // Checked in order: agent disabled, no shared storage, nothing sent yet, then the time of
        // the last send.
        if (!WebAgent.enabled()) {
            return Component.m_237115_("message.bsp_server_utilities.status.web_off");
        }
        if (storage == null) {
            return Component.m_237115_("message.bsp_server_utilities.status.web_no_storage");
        }
        long last = WebAgent.lastSentMs();
        // A last-sent time of 0 means nothing has gone out yet, so the waiting line shows only
        // WebAgent.seconds().
        if (last == 0) {
            return Component.m_237110_("message.bsp_server_utilities.status.web_waiting",
                    WebAgent.seconds());
        }
        // Seconds since the last send, by integer division and clamped at 0; a send 45500 ms ago
        // prints 45, alongside WebAgent.seconds() and WebAgent.lastCount().
        return Component.m_237110_("message.bsp_server_utilities.status.web",
                WebAgent.seconds(),
                Math.max(0, (System.currentTimeMillis() - last) / 1000),
                WebAgent.lastCount());
    }
}
