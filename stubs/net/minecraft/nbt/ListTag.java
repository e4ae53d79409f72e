// Stand-in for Minecraft's ListTag: only the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one type (the type of the first element added). */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {
    }

    private void check(Tag t) {
        if (t == null) throw new NullPointerException("null element in a ListTag");
        if (type != TAG_END && t.getId() != type) {
            throw new UnsupportedOperationException("ListTag of type " + type + " cannot take a tag of type " + t.getId());
        }
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }

    @Override
    public Tag set(int i, Tag t) {
        // With at most one element this retypes the list to t without checking it, so a
        // one-element list can change type; Minecraft's set rejects any tag whose type differs
        // from the list's.
        if (list.size() > 1) check(t); else type = t.getId();
        return list.set(i, t);
    }

    @Override
    public void add(int i, Tag t) {
        check(t);
        if (type == TAG_END) type = t.getId();
        list.add(i, t);
    }

    @Override
    public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return t;
    }

    /** getElementType */
    public int getElementType() { return type; }

    /** getCompound(i): the compound at i, or a fresh empty one. */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getString(i): the string at i, or "". */
    public String m_128778_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof StringTag s ? s.m_7916_() : "";
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag t : list) c.add(t.copy());
        return c;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
}
