// Stand-in for Minecraft's CompoundTag: only the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Named tags. Reading a missing key (or one of another type) gives 0, "", or an empty tag. */
public class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    // --- puts ---

    /** put: returns the tag it replaced, if any. */
    public Tag m_128365_(String key, Tag tag) {
        if (tag == null) throw new NullPointerException("null tag for key " + key);
        return tags.put(key, tag);
    }

    /** putByte */
    public void m_128344_(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }

    /** putShort */
    public void m_128376_(String key, short v) { tags.put(key, ShortTag.valueOf(v)); }

    /** putInt */
    public void m_128405_(String key, int v) { tags.put(key, IntTag.valueOf(v)); }

    /** putLong */
    public void m_128356_(String key, long v) { tags.put(key, LongTag.valueOf(v)); }

    /** putString */
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }

    /** putBoolean */
    public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); }

    /** putByteArray */
    public void m_128382_(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }

    /** putIntArray */
    public void m_128385_(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }

    /** putUUID: stored as a four-int array. */
    public void m_128362_(String key, UUID id) { tags.put(key, NbtUtils.m_129226_(id)); }

    // --- gets ---

    /** get: the tag under key, or null. */
    public Tag m_128423_(String key) { return tags.get(key); }

    /** getTagType: 0 when missing. */
    public byte getTagType(String key) {
        Tag t = tags.get(key);
        return t == null ? TAG_END : t.getId();
    }

    /** contains */
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** contains(key, type); type 99 matches any number. */
    public boolean m_128425_(String key, int type) {
        int t = getTagType(key);
        if (t == type) return true;
        return type == TAG_ANY_NUMERIC && tags.get(key) instanceof NumericTag;
    }

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    /** getByte */
    public byte m_128445_(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsByte(); }

    /** getShort */
    public short getShort(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsShort(); }

    /** getInt */
    public int m_128451_(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsInt(); }

    /** getLong */
    public long m_128454_(String key) { NumericTag n = number(key); return n == null ? 0L : n.getAsLong(); }

    /** getBoolean */
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }

    /** getString */
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.m_7916_() : ""; }

    /** getByteArray */
    public byte[] m_128463_(String key) {
        return tags.get(key) instanceof ByteArrayTag t ? t.getAsByteArray() : new byte[0];
    }

    /** getIntArray */
    public int[] m_128465_(String key) {
        return tags.get(key) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0];
    }

    /** getCompound: the stored compound, or a fresh empty one (not stored). */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList: the stored list when empty or of elementType, otherwise a fresh empty one. */
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType)) return l;
        return new ListTag();
    }

    /** hasUUID */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag a && a.size() == 4;
    }

    /** getUUID */
    public UUID m_128342_(String key) {
        return NbtUtils.m_129233_(tags.get(key));
    }

    // --- the map ---

    /** getAllKeys */
    public Set<String> m_128431_() { return tags.keySet(); }

    /** remove */
    public void m_128473_(String key) { tags.remove(key); }

    /** isEmpty */
    public boolean m_128456_() { return tags.isEmpty(); }

    public int size() { return tags.size(); }

    /** merge: copies every entry of other in; compounds are merged deeply. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag oc && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.merge(oc);
            } else {
                tags.put(e.getKey(), e.getValue().copy());
            }
        }
        return this;
    }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(PLAIN_KEY.matcher(k).matches() ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
}
