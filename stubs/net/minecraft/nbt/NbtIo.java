// Stand-in for Minecraft's NbtIo: only the members this project calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** The stand-in's binary form of a compound (type bytes, keys and payloads); it round-trips every tag. */
public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("root tag must be a compound, got type " + type);
        return (CompoundTag) Tag.read(type, in, 0);
    }
}
