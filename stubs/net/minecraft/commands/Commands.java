// Stand-in for Minecraft's Commands: only the members this project calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's command dispatcher. Constructing it posts RegisterCommandsEvent on the Forge bus so
 * mods add their commands; running a line posts CommandEvent first, and a cancelled event does not run.
 * Of the vanilla commands only /summon (which the project runs) and the private message
 * /msg (/tell, /w), whose logging switch the project shows locked, are here.
 */
public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger("Commands");
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * The real constructor takes a command selection and a build context, registers every vanilla
     * command, and passes both on in RegisterCommandsEvent; here the event carries only the
     * dispatcher.
     */
    public Commands() {
        registerSummon();
        registerMsg();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /** The one vanilla command the project runs: /summon <entity id> [x y z] ("~" = the source's own coordinate). */
    private void registerSummon() {
        ArgumentType<String> token = reader -> {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            if (reader.getCursor() == start) throw reader.error("Expected a value");
            return reader.getString().substring(start, reader.getCursor());
        };
        dispatcher.register(m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(m_82129_("entity", token)
                        .executes(c -> summon(c.getSource(), StringArgumentType.getString(c, "entity"), null))
                        .then(m_82129_("pos", StringArgumentType.greedyString())
                                .executes(c -> summon(c.getSource(), StringArgumentType.getString(c, "entity"),
                                        StringArgumentType.getString(c, "pos"))))));
    }

    /** /msg <player> <text>, with /tell and /w leading to it: a private message between two players. */
    private void registerMsg() {
        // The real /msg picks players through an entity selector and sends a signed chat message;
        // here the target is one word matched as a player name, and both lines are plain text.
        var msg = dispatcher.register(m_82127_("msg").then(m_82129_("target", StringArgumentType.word())
                .then(m_82129_("message", StringArgumentType.greedyString()).executes(c -> {
                    CommandSourceStack source = c.getSource();
                    String name = StringArgumentType.getString(c, "target");
                    var target = source.m_81377_().m_6846_().m_11255_(name);
                    if (target == null) throw new CommandSyntaxException("No player was found");
                    String text = StringArgumentType.getString(c, "message");
                    target.m_213846_(Component.m_237113_(source.m_81368_() + " whispers to you: " + text)
                            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                    source.m_288197_(() -> Component.m_237113_("You whisper to " + name + ": " + text)
                            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
                    return 1;
                }))));
        dispatcher.register(m_82127_("tell").redirect(msg));
        dispatcher.register(m_82127_("w").redirect(msg));
    }

    private static int summon(CommandSourceStack source, String id, String pos) throws CommandSyntaxException {
        EntityType<?> type = EntityType.m_20632_(id).orElseThrow(
                () -> new CommandSyntaxException("Unknown entity type '" + id + "'"));
        ServerLevel level = source.getLevel();
        Vec3 here = source.getPosition() != null ? source.getPosition() : new Vec3(0, 0, 0);
        double[] xyz = {here.f_82479_, here.f_82480_, here.f_82481_};
        if (pos != null) {
            String[] parts = pos.trim().split("\\s+");
            if (parts.length != 3) throw new CommandSyntaxException("Expected three coordinates, got '" + pos + "'");
            for (int i = 0; i < 3; i++) {
                try {
                    // Only "~" offsets are read: a source at x 10 with "~5" gives 15. The "^"
                    // local coordinates that the real command accepts fail here as not a
                    // coordinate.
                    xyz[i] = parts[i].startsWith("~")
                            ? xyz[i] + (parts[i].length() > 1 ? Double.parseDouble(parts[i].substring(1)) : 0)
                            : Double.parseDouble(parts[i]);
                } catch (NumberFormatException e) {
                    throw new CommandSyntaxException("'" + parts[i] + "' is not a coordinate");
                }
            }
        }
        // Unlike the real /summon, there is no NBT argument and no check that the position lies
        // within the world's spawnable bounds.
        Entity entity = level == null ? null : type.m_20615_(level);
        if (entity == null) throw new CommandSyntaxException("Unable to summon that entity");
        entity.m_7678_(xyz[0], xyz[1], xyz[2], 0f, 0f);
        if (entity instanceof Mob mob) {
            ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(mob.m_20183_()), MobSpawnType.COMMAND, null, null);
        }
        if (!level.m_7967_(entity)) throw new CommandSyntaxException("Unable to summon that entity");
        source.m_288197_(() -> Component.m_237113_("Summoned new ").m_7220_(entity.m_7755_()), true);
        return 1;
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** performPrefixedCommand: runs a typed line (a leading slash is dropped); returns the command's result, 0 on failure */
    public int m_230957_(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        return performCommand(dispatcher.parse(command, source), command);
    }

    /** Runs a parsed line; failures go to the source in red. */
    public int performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        CommandEvent event = new CommandEvent(parse);
        if (MinecraftForge.EVENT_BUS.post(event)) return 0;
        parse = event.getParseResults();
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage()));
            String context = e.getContext();
            if (context != null) {
                String before = context.substring(0, context.length() - "<--[HERE]".length());
                source.m_81352_(Component.m_237113_(before).m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_("<--[HERE]").m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC)));
            }
            return 0;
        } catch (Exception e) {
            LOGGER.error("Command '{}' failed", command, e);
            // The real game sends a translated failure message with the error in its hover text,
            // not inline.
            source.m_81352_(Component.m_237113_("An unexpected error occurred while running that command: " + e));
            return 0;
        }
    }
}
