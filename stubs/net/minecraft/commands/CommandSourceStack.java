// Stand-in for Minecraft's CommandSourceStack: only the members this project calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import java.util.function.Supplier;

/** Who runs a command, where, with what permission level, and where the replies go. Immutable. */
public class CommandSourceStack {
    /**
     * The real class also holds a result callback, an entity anchor, a chat signing context and a
     * task chain; none of these exist here.
     */
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 pos, Vec2 rot, ServerLevel level, int permission,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, pos, rot, level, permission, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 pos, Vec2 rot, ServerLevel level, int permission,
                               String textName, Component displayName, MinecraftServer server, Entity entity,
                               boolean silent) {
        this.source = source;
        this.worldPosition = pos;
        this.rotation = rot;
        this.level = level;
        this.permissionLevel = permission;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** withSource */
    public CommandSourceStack m_165484_(CommandSource newSource) {
        return new CommandSourceStack(newSource, worldPosition, rotation, level, permissionLevel, textName,
                displayName, server, entity, silent);
    }

    /** withPermission */
    public CommandSourceStack m_81325_(int permission) {
        return permission == permissionLevel ? this : new CommandSourceStack(source, worldPosition, rotation, level,
                permission, textName, displayName, server, entity, silent);
    }

    /** withSuppressedOutput */
    public CommandSourceStack m_81324_() {
        return silent ? this : new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel,
                textName, displayName, server, entity, true);
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public int getPermissionLevel() { return permissionLevel; }
    public CommandSource getSource() { return source; }
    public Vec3 getPosition() { return worldPosition; }
    public Vec2 getRotation() { return rotation; }
    public ServerLevel getLevel() { return level; }
    public Component getDisplayName() { return displayName; }
    public boolean isSilent() { return silent; }

    /** getTextName */
    public String m_81368_() { return textName; }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** getEntity: null for the console and other sources without an entity */
    public Entity m_81373_() { return entity; }

    /** getPlayer: null unless a player runs it */
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        ServerPlayer p = m_230896_();
        // The real method throws the game's translated not-a-player error; this stub throws a
        // plain English message instead.
        if (p == null) throw new CommandSyntaxException("Only a player can run this command");
        return p;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // The real method also sends the message to operators when allowLogging is set and the
        // source informs admins; this stub ignores allowLogging and never informs anyone else.
        if (!silent && source.m_6999_()) source.m_213846_(message.get());
    }

    /** sendFailure: the message in red */
    public void m_81352_(Component message) {
        if (!silent && source.m_7028_()) {
            source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
        }
    }

    @Override
    public String toString() {
        return "CommandSourceStack[" + textName + ", level " + permissionLevel + "]";
    }
}
