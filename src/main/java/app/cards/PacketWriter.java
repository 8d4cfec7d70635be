/*
 * Builds binary messages with DataOutputStream over an in-memory buffer, and each static builder
 * returns the finished byte array. The status and state packets start with an int type id (1 or
 * 2). encodePacket writes a header of the id, a placeholder length short and two bytes, then the
 * three counted PacketBuffer sections, and finally patches the real total into the placeholder. An
 * IOException makes a builder return null.
 */
package app.cards;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketWriter
    extends DataOutputStream
{
    public static final String[] DISCONNECT_REASONS = new String[]
        {
            "disconnected",
            "connection timed out",
            "connection failed on read",
            "connection failed on write",
            "garbage read in",
            "security violation",
            "user banned",
            "duplicate ip"
        };
    /**
     * This is the stream the superclass writes into, so toByteArray returns every byte written
     * through this writer.
     */
    public final ByteArrayOutputStream buffer;

    /**
     * Creates a new data output stream that writes into the given buffer.
     *
     * @param out the underlying buffer, kept for later use.
     */
    public PacketWriter(ByteArrayOutputStream out)
    {
        super(out);
        this.buffer = out;
    }

    /**
     * Layout: int 1, the status byte, then reason as a two-byte length followed by modified UTF-8.
     * The 19 passed to newWriter is only an initial capacity, and the buffer grows past it.
     */
    public static byte[] buildStatusPacket(byte status, String reason)
    {
        try
        {
            PacketWriter packetWriter = newWriter(19);
            packetWriter.writeInt(1);
            packetWriter.writeByte(status);
            packetWriter.writeUTF(reason);
            return packetWriter.buffer.toByteArray();
        } catch (IOException e)
        {
        }
        return null;
    }

    /**
     * Layout: int 2, the int playerId, then the scene, screen and phase bytes, 11 bytes in total.
     */
    public static byte[] buildStatePacket(int playerId, byte scene, byte screenId, byte gamePhase)
    {
        try
        {
            PacketWriter packetWriter = newWriter(14);
            packetWriter.writeInt(2);
            packetWriter.writeInt(playerId);
            packetWriter.writeByte(scene);
            packetWriter.writeByte(screenId);
            packetWriter.writeByte(gamePhase);
            return packetWriter.buffer.toByteArray();
        } catch (IOException e)
        {
        }
        return null;
    }

    public static PacketWriter newWriter(int expectedSize)
    {
        return new PacketWriter(new ByteArrayOutputStream(expectedSize));
    }

    public static byte[] encodePacket(int id, byte unit, byte entity, PacketBuffer packetBuffer)
    {
        final short byteLength = packetBuffer.byteLength;
        final byte[] bytes = packetBuffer.bytes;
        final short intLength = packetBuffer.intLength;
        final int[] ints = packetBuffer.ints;
        final short stringLength = packetBuffer.stringLength;
        final String[] strings = packetBuffer.strings;

        byte[] bin = null;

        try
        {
            PacketWriter packet = PacketWriter.newWriter(9);
            packet.writeInt(id);
            // This reserves bytes 4–5 so they can be overwritten once the full size is known.
            packet.writeShort(0);
            packet.writeByte(unit);
            packet.writeByte(entity);
            packet.writeShort(byteLength);
            for (short i = 0; i < byteLength; i++)
                packet.writeByte(bytes[i]);
            packet.writeShort(intLength);
            for (short i = 0; i < intLength; i++)
                packet.writeInt(ints[i]);
            packet.writeShort(stringLength);
            for (short i = 0; i < stringLength; i++)
                packet.writeUTF(strings[i]);

            // patch the total length into the placeholder short written after the id
            final int writtenBkUp = packet.written;
            bin = packet.buffer.toByteArray();
            // The count includes the id and the length field itself, written big-endian with only
            // the low 16 bits kept. Example: an empty buffer gives 4+2+1+1+2+2+2 = 14, so bin[4]=0
            // and bin[5]=14.
            bin[4] = (byte)((writtenBkUp & (0xff << 8)) >> 8);
            bin[5] = (byte)(writtenBkUp & 0xff);
        } catch (IOException e)
        {
        }

        return bin;
    }
}
