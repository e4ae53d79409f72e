// Stand-in for Minecraft's Tag: only the members this project calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_SHORT = 2;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    int TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    /** Deep copy. */
    Tag copy();

    /** getAsString */
    default String m_7916_() {
        return toString();
    }

    /** The payload in this stand-in's own binary form (see NbtIo). */
    void write(DataOutput out) throws IOException;

    /**
     * Minecraft reads through per-type loaders that charge an NbtAccounter byte quota; this stub
     * instead caps each length at 1<<24.
     */
    static Tag read(byte type, DataInput in, int depth) throws IOException {
        // Minecraft fails this depth check with a RuntimeException, not an IOException.
        if (depth > 512) throw new IOException("NBT tree too deep");
        switch (type) {
            case TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case TAG_INT: return IntTag.valueOf(in.readInt());
            case TAG_LONG: return LongTag.valueOf(in.readLong());
            case TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case TAG_LONG_ARRAY: {
                long[] a = new long[checkedLength(in.readInt())];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case TAG_BYTE_ARRAY: {
                byte[] b = new byte[checkedLength(in.readInt())];
                in.readFully(b);
                return new ByteArrayTag(b);
            }
            case TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case TAG_INT_ARRAY: {
                int[] a = new int[checkedLength(in.readInt())];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case TAG_LIST: {
                ListTag list = new ListTag();
                byte elementType = in.readByte();
                int n = checkedLength(in.readInt());
                for (int i = 0; i < n; i++) list.add(read(elementType, in, depth + 1));
                return list;
            }
            case TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != TAG_END) {
                    String key = in.readUTF();
                    c.m_128365_(key, read(t, in, depth + 1));
                }
                return c;
            }
            default: throw new IOException("unknown NBT tag type " + type);
        }
    }

    private static int checkedLength(int n) throws IOException {
        if (n < 0 || n > (1 << 24)) throw new IOException("bad NBT length " + n);
        return n;
    }
}
