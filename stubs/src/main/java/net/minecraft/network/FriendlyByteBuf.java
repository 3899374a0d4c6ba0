// Stand-in for Minecraft's network byte buffer: var-ints, longs, booleans, bytes and bounded UTF-8 strings.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] in;
    private int reader;

    private int next() {
        if (in == null) in = out.toByteArray();
        if (reader >= in.length) throw new IndexOutOfBoundsException("Buffer exhausted at " + reader);
        return in[reader++] & 0xFF;
    }

    public void writeByte(int value) { out.write(value); in = null; }

    public byte readByte() { return (byte) next(); }

    public void writeBoolean(boolean value) { writeByte(value ? 1 : 0); }

    public boolean readBoolean() { return next() != 0; }

    public void writeLong(long value) { for (int shift = 56; shift >= 0; shift -= 8) writeByte((int) (value >>> shift)); }

    public long readLong() { long value = 0; for (int i = 0; i < 8; i++) value = value << 8 | next(); return value; }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) { writeByte(value & 0x7F | 0x80); value >>>= 7; }
        writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = next();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public void writeUtf(String text, int max) {
        // Throws IllegalStateException here, where Minecraft throws Netty's EncoderException.
        if (text.length() > max) throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + max + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        out.writeBytes(bytes);
        in = null;
    }

    public String readUtf(int max) {
        int length = readVarInt();
        // Errors here are IllegalStateException, not Netty's DecoderException as in Minecraft.
        if (length < 0 || length > max * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + max * 3 + ")");
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) next();
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > max) throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + max + ")");
        return text;
    }

    public int readableBytes() { if (in == null) in = out.toByteArray(); return in.length - reader; }
}
