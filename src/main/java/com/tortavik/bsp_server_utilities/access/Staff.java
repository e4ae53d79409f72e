package com.tortavik.bsp_server_utilities.access;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.ServerUtilsConfig;
import com.tortavik.bsp_server_utilities.compat.LuckPermsBridge;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Who counts as staff, and in what precedence.
 *
 * <p>Staff are LuckPerms groups. Each one is a <em>role</em>: a label folks see
 * and a colour. Roles are listed most senior first, and that order is what
 * decides which role a player displays when they hold several. The defaults
 * come from {@code staff.groups} and seed the server's saved staff data once.
 *
 * <p>Holding the OP permission counts as the least senior role, {@link #OPERATOR},
 * when the operators switch is on, which it is by default.
 */
public final class Staff {

    /** Fallback when a group defines no colour: violet. */
    public static final int DEFAULT_COLOUR = 0xB58CFF;

    /** Operator's own colour, gold. */
    public static final int OPERATOR_COLOUR = 0xFFD23A;

    /** A key no real group can have, because group names are never empty. */
    public static final String OPERATOR_GROUP = "";

    public static final String OPERATOR_LABEL = "Operator";

    /**
     * Lowercase only and at least one character, so no parsed group can ever equal OPERATOR_GROUP.
     */
    private static final Pattern GROUP_NAME = Pattern.compile("[a-z0-9_.\\-]{1,64}");
    /**
     * Exactly six hex digits with an optional '#'. There is no alpha channel, and three-digit
     * shorthand is rejected.
     */
    private static final Pattern COLOUR = Pattern.compile("#?[0-9a-fA-F]{6}");

    /** One staff role, as shown to players and stored in the panel. */
    public record Role(String group, String label, int colour) {
        public boolean operator() {
            // Only OPERATOR has an empty group, because parse rejects empty names.
            return group.isEmpty();
        }
    }

    public static final Role OPERATOR =
            new Role(OPERATOR_GROUP, OPERATOR_LABEL, OPERATOR_COLOUR);

    /** Test overrides for the roles and the operator switch. */
    @Nullable private static Supplier<List<? extends String>> groupsOverride;
    @Nullable private static Supplier<Boolean> operatorsOverride;

    /**
     * Keyed by the full message text, so each distinct bad entry warns once per process. It is
     * never cleared.
     */
    private static final Set<String> WARNED = new HashSet<>();

    private Staff() {}

    // ------------------------------------------------------------ test hooks

    /** Use fixed roles and operator switch instead of the saved staff data. */
    public static void useForTests(List<String> groups, boolean operators) {
        // The list is re-parsed on every roles() call, so later changes to it are seen.
        groupsOverride = () -> groups;
        operatorsOverride = () -> operators;
    }

    /** Back to the server's saved staff data (see {@link #useForTests}). */
    public static void useConfig() {
        groupsOverride = null;
        operatorsOverride = null;
    }

    // ------------------------------------------------------------- the config

    /** The install defaults, which seed the panel once (see {@link StaffDirectory#seed}). */
    public static StaffGroups fromConfig() {
        List<Role> roles = parse(
                ServerUtilsConfig.getOr(ServerUtilsConfig.STAFF_GROUPS, List.of()));
        boolean operators = ServerUtilsConfig.getOr(ServerUtilsConfig.STAFF_OPERATORS, true);
        // Revision 0 is a placeholder; seed swaps in the saved data's revision.
        return new StaffGroups(roles, operators, 0L);
    }

    /**
     * {@code "group:Label:#RRGGBB"} entries into roles, skipping anything that is
     * not a group name so one mistyped line does not strip the whole list.
     * Duplicate groups keep the first entry: it is the more senior one.
     */
    public static List<Role> parse(List<? extends String> entries) {
        List<Role> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String raw : entries) {
            // Limit 3 leaves any further colons in the colour part. For example,
            // "mod:Mod:#FF0000:x" gives colour "#FF0000:x", which fails the pattern and falls back
            // to violet.
            String[] parts = raw.trim().split(":", 3);
            String group = parts[0].trim().toLowerCase(Locale.ROOT);
            if (!GROUP_NAME.matcher(group).matches()) {
                // Not a usable group name: warn once and skip the entry.
                warnOnce("staff.groups entry \"" + raw
                        + "\" has no usable LuckPerms group name; skipped");
                continue;
            }
            // Compared after lowercasing, so "Mod" and "mod" are one group and the first spelling
            // wins.
            if (!seen.add(group)) {
                continue;
            }
            // A missing or blank label becomes the group name with a capital first letter: "mod"
            // gives "Mod".
            String label = (parts.length > 1 && !parts[1].isBlank())
                    ? parts[1].trim() : capitalise(group);
            int colour = DEFAULT_COLOUR;
            if (parts.length > 2) {
                String c = parts[2].trim();
                if (COLOUR.matcher(c).matches()) {
                    // "#FF8800" and "ff8800" both give 0xFF8800.
                    colour = Integer.parseInt(c.startsWith("#") ? c.substring(1) : c, 16);
                } else {
                    warnOnce("staff.groups entry \"" + raw
                            + "\" has a colour that is not #RRGGBB; violet is used");
                }
            }
            out.add(new Role(group, label, colour));
        }
        return out;
    }

    // -------------------------------------------------------------- the model

    /** The server's staff roles, most senior first: the test override, else the saved staff data. */
    public static List<Role> roles(MinecraftServer server) {
        return groupsOverride != null
                ? parse(groupsOverride.get())
                : StaffData.get(server).groups().roles();
    }

    /** Whether holding the OP permission counts as staff. */
    public static boolean operatorsCount(MinecraftServer server) {
        return operatorsOverride != null
                ? operatorsOverride.get()
                : StaffData.get(server).groups().operators();
    }

    /** The senior role a player holds, or empty. OP is a role when permitted. */
    public static Optional<Role> roleOf(ServerPlayer player) {
        // Walks roles in seniority order, not LuckPerms order, so the most senior configured group
        // the player holds wins.
        Set<String> groups = LuckPermsBridge.groupsOf(player.m_20148_());
        for (Role role : roles(player.f_8924_)) {
            if (groups.contains(role.group())) {
                return Optional.of(role);
            }
        }
        // OP is checked only after every group, so any group role outranks it. 2 equals
        // Perms.OPERATOR_LEVEL.
        return operatorsCount(player.f_8924_) && player.m_20310_(2)
                ? Optional.of(OPERATOR) : Optional.empty();
    }

    public static boolean isStaff(ServerPlayer player) {
        return roleOf(player).isPresent();
    }

    private static String capitalise(String group) {
        return group.isEmpty() ? group
                : Character.toUpperCase(group.charAt(0)) + group.substring(1);
    }

    private static void warnOnce(String message) {
        if (WARNED.add(message)) {
            BSPServerUtilities.LOGGER.warn(message);
        }
    }
}
