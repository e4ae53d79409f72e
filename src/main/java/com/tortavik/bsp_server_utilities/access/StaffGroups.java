package com.tortavik.bsp_server_utilities.access;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The staff role model with a revision. A higher revision replaces a lower one across servers.
 */
public record StaffGroups(List<Staff.Role> roles, boolean operators, long revision) {

    /** Most roles kept; later ones are dropped. */
    public static final int MAX_GROUPS = 12;

    /** Longest label kept; longer ones are cut. */
    public static final int MAX_LABEL = 24;

    public StaffGroups {
        // Stored as an immutable copy, so later changes to the caller's list do not leak in. A
        // null role is rejected here.
        roles = List.copyOf(roles);
    }

    public static StaffGroups empty() {
        // A fresh model counts operators as staff and loses to any real revision.
        return new StaffGroups(List.of(), true, 0L);
    }

    /** The same validation the config uses, applied to whatever the panel sent. */
    public StaffGroups sanitised() {
        List<String> entries = new ArrayList<>();
        for (Staff.Role r : roles) {
            // A label never carries a ':' (the config format cannot hold it), and
            // a colour always leaves as #RRGGBB, whatever the caller typed.
            String label = r.label().replace(":", " ").strip();
            entries.add(r.group() + ":"
                    + (label.length() > MAX_LABEL ? label.substring(0, MAX_LABEL) : label)
                    + ":#" + String.format("%06X", r.colour() & 0xFFFFFF));
        }
        // Round-tripping through parse lowercases groups, drops invalid and duplicate ones, and
        // keeps the first of each.
        List<Staff.Role> parsed = Staff.parse(entries);
        // Capped after parsing, so dropped entries do not use up any of the 12 places.
        return new StaffGroups(parsed.size() > MAX_GROUPS
                ? parsed.subList(0, MAX_GROUPS) : parsed, operators, revision);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Staff.Role r : roles) {
            CompoundTag rt = new CompoundTag();
            rt.m_128359_("group", r.group());
            rt.m_128359_("label", r.label());
            rt.m_128405_("colour", r.colour());
            list.add(rt);
        }
        tag.m_128365_("roles", list);
        tag.m_128379_("operators", operators);
        tag.m_128356_("revision", revision);
        return tag;
    }

    public static StaffGroups load(CompoundTag tag) {
        List<Staff.Role> roles = new ArrayList<>();
        // 10 is the compound tag type.
        for (Tag t : tag.m_128437_("roles", 10)) {
            CompoundTag rt = (CompoundTag) t;
            roles.add(new Staff.Role(rt.m_128461_("group"), rt.m_128461_("label"),
                    rt.m_128451_("colour")));
        }
        // A tag without the operators flag counts operators as staff.
        return new StaffGroups(roles, !tag.m_128441_("operators") || tag.m_128471_("operators"),
                tag.m_128454_("revision")).sanitised();
    }
}
