// Stand-in for Minecraft's FriendlyByteBuf: only the members this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** Game-level reads and writes over a netty ByteBuf; the plain ByteBuf calls go to the wrapped buffer. */
public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    /**
     * Wraps the netty buffer rather than extending ByteBuf as Minecraft's class does, so it cannot
     * be passed where a ByteBuf is expected; unwrap gives the buffer.
     */
    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** The wrapped netty buffer. */
    public ByteBuf unwrap() {
        return source;
    }

    // --- var ints ---

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new DecoderException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    /** readVarLong */
    public long m_130258_() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new DecoderException("VarLong too big");
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    // --- strings ---

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String s) {
        return m_130072_(s, MAX_STRING_LENGTH);
    }

    /** writeUtf(s, maxLength) */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        if (s.length() > maxLength) {
            throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readUtf */
    public String m_130277_() {
        return m_130136_(MAX_STRING_LENGTH);
    }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int len = m_130242_();
        if (len > maxLength * 3) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + maxLength * 3 + ")");
        }
        if (len < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        if (len > source.readableBytes()) throw new DecoderException("String of " + len + " bytes, only " + source.readableBytes() + " left");
        String s = source.toString(source.readerIndex(), len, StandardCharsets.UTF_8);
        source.skipBytes(len);
        if (s.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    // --- other game values ---

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(source.readLong(), source.readLong());
    }

    /** writeEnum */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        int i = m_130242_();
        T[] all = type.getEnumConstants();
        // An out-of-range ordinal is a DecoderException here, unlike Minecraft's readEnum, which
        // indexes the constants array directly and throws ArrayIndexOutOfBoundsException.
        if (i < 0 || i >= all.length) throw new DecoderException("No " + type.getSimpleName() + " with ordinal " + i);
        return all[i];
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readByteArray(maxLength) */
    public byte[] m_130101_(int maxLength) {
        int len = m_130242_();
        if (len < 0 || len > maxLength) throw new DecoderException("ByteArray with size " + len + " is bigger than allowed " + maxLength);
        if (len > source.readableBytes()) throw new DecoderException("ByteArray of " + len + " bytes, only " + source.readableBytes() + " left");
        byte[] b = new byte[len];
        source.readBytes(b);
        return b;
    }

    /** writeBlockPos */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        // The position goes out as three 4-byte ints (12 bytes), unlike Minecraft, which packs it
        // into one 8-byte long, so the two byte layouts differ.
        source.writeInt(pos.m_123341_());
        source.writeInt(pos.m_123342_());
        source.writeInt(pos.m_123343_());
        return this;
    }

    /** readBlockPos */
    public BlockPos m_130135_() {
        // Reads the three-int layout written above, not Minecraft's packed long.
        return new BlockPos(source.readInt(), source.readInt(), source.readInt());
    }

    /** writeNbt: null is written as a single 0 byte. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            source.writeByte(0);
            return this;
        }
        try {
            NbtIo.write(tag, new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new EncoderException(e);
        }
        return this;
    }

    /** readNbt: null when a 0 byte was written. */
    public CompoundTag m_130260_() {
        if (source.getByte(source.readerIndex()) == 0) {
            source.skipBytes(1);
            return null;
        }
        try {
            // No size limit is applied to the tag here, unlike Minecraft's readNbt, which reads
            // through a size-capped NbtAccounter.
            return NbtIo.read(new ByteBufInputStream(source));
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }

    // --- plain ByteBuf calls ---

    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public byte readByte() { return source.readByte(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }
    public double readDouble() { return source.readDouble(); }
    public FriendlyByteBuf readBytes(byte[] dst) { source.readBytes(dst); return this; }
    public int readableBytes() { return source.readableBytes(); }
    public boolean release() { return source.release(); }
}
