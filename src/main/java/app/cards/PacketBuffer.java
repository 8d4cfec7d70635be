/*
 * Holds a packet payload as three typed sections (bytes, ints and strings), each with a filled
 * length and its own read cursor. Writes append and grow the section arrays; readFrom fills all
 * three sections from a stream, each prefixed by a short count, in byte, int, string order.
 * PacketWriter.encodePacket emits the same order. Neither readFrom nor resetLengths moves the read
 * cursors, so resetReadPositions must be called before reading a buffer that has just been loaded.
 */
package app.cards;

import java.io.DataInputStream;
import java.io.IOException;

public final class PacketBuffer
{
    /**
     * Capacity can exceed the used length; only the first byteLength, intLength and stringLength
     * entries hold current data.
     */
    public byte[] bytes = null;
    public int[] ints = null;
    public String[] strings = null;

    /**
     * Counts are shorts and are serialized as shorts, so each section holds at most 32767 entries.
     */
    public short byteLength;
    public short intLength;
    public short stringLength;

    /**
     * Each cursor advances by one per consumed entry, independently of the other two sections.
     */
    public short byteReadPos;
    public short intReadPos;
    public short stringReadPos;

    /**
     * The sizes are only initial capacities; zero is allowed because the write methods grow the
     * arrays.
     */
    public PacketBuffer(int size_bytes, int size_ints, int size_strings)
    {
        this.bytes = new byte[size_bytes];
        this.ints = new int[size_ints];
        this.strings = new String[size_strings];

        // Marks all sections empty without clearing their contents or touching the read cursors.
        resetLengths();
    }

    public final void resetLengths()
    {
        this.byteLength = this.intLength = this.stringLength = 0;
    }

    public final void readFrom(DataInputStream stream)
        throws IOException
    {
        // read bytes
        short length = stream.readShort();

        // resize if needed
        if (length > bytes.length && length < 1024)
            this.bytes = new byte[length];
        // A section grows only for counts below 1024, and growing discards the old contents. A
        // negative count, or a count larger than the capacity after that step, raises IOException.
        // Example with capacity 16: a count of 100 reallocates to 100, while 2000 throws.
        if (length < 0 || length > this.bytes.length)
            throw new IOException("invalid byte count: " + length);
        this.byteLength = length;

        for (int i = 0; i < this.byteLength; i++)
            this.bytes[i] = stream.readByte();

        // read ints
        length = stream.readShort();

        // resize if needed
        if (length > ints.length && length < 1024)
            this.ints = new int[length];
        if (length < 0 || length > this.ints.length)
            throw new IOException("invalid int count: " + length);
        this.intLength = length;

        for (int i = 0; i < this.intLength; i++)
            this.ints[i] = stream.readInt();

        // read strings
        length = stream.readShort();

        // resize if needed
        if (length > strings.length && length < 1024)
            this.strings = new String[length];
        if (length < 0 || length > this.strings.length)
            throw new IOException("invalid string count: " + length);
        this.stringLength = length;

        // Each string is read in DataInput's modified UTF-8 form, a two-byte length followed by
        // the encoded characters.
        for (int i = 0; i < this.stringLength; i++)
            this.strings[i] = stream.readUTF();
    }

    /**
     * Copies length bytes from the byte cursor into dest, which must hold at least that many
     * entries, and returns the advanced cursor.
     */
    public final short readBytes(byte[] dest, int length)
    {
        for (int i = 0; i < length; i++)
            dest[i] = this.bytes[this.byteReadPos++];

        return this.byteReadPos;
    }

    public final void readInts(int[] dest)
    {
        for (int i = 0; i < dest.length; i++)
            dest[i] = this.ints[this.intReadPos++];
    }

    /**
     * Each flag consumes one entry of the byte section; any nonzero value reads as true.
     */
    public final void readBooleans(boolean[] dest)
    {
        for (int i = 0; i < dest.length; i++)
            dest[i] = readByte() != 0;
    }

    /**
     * Fills the rows in order, consuming as many bytes as all rows of dest hold together.
     */
    public final void readByteArrays(byte[][] dest)
    {
        for (int i = 0; i < dest.length; i++)
            for (int j = 0; j < dest[i].length; j++)
                dest[i][j] = this.bytes[this.byteReadPos++];
    }

    public final byte readByte()
    {
        return this.bytes[this.byteReadPos++];
    }

    public final int readInt()
    {
        return this.ints[this.intReadPos++];
    }

    public final String readString()
    {
        return this.strings[this.stringReadPos++];
    }

    /**
     * A full array grows by 64 slots at a time. Growth stops once the length reaches 1024, so the
     * write at index 1024 throws ArrayIndexOutOfBoundsException. Example: starting at capacity 0,
     * the first write grows the array to 64.
     */
    public final void writeByte(byte b)
    {
        // resize if needed
        if (this.byteLength == this.bytes.length && this.byteLength < 1024)
        {
            byte[] newLength = new byte[this.bytes.length + 64];
            System.arraycopy(this.bytes, 0, newLength, 0, this.bytes.length);
            this.bytes = newLength;
        }

        this.bytes[this.byteLength++] = b;
    }

    public final void writeInt(int value)
    {
        // resize if needed
        if (this.intLength == this.ints.length && this.intLength < 1024)
        {
            int[] newLength = new int[this.ints.length + 64];
            System.arraycopy(this.ints, 0, newLength, 0, this.ints.length);
            this.ints = newLength;
        }

        this.ints[this.intLength++] = value;
    }

    public final void writeString(String string)
    {
        // resize if needed
        if (this.stringLength == this.strings.length && this.stringLength < 1024)
        {
            String[] newLength = new String[this.strings.length + 64];
            System.arraycopy(this.strings, 0, newLength, 0, this.strings.length);
            this.strings = newLength;
        }

        // write the value
        if (string == null)
            this.strings[this.stringLength++] = "";
        else
            this.strings[this.stringLength++] = string;
    }

    /**
     * Rewinds all three cursors to the start without changing the lengths.
     */
    public final void resetReadPositions()
    {
        this.byteReadPos = this.intReadPos = this.stringReadPos = 0;
    }

    /**
     * Prints only the filled portions. Example: byte 1, ints 7 and 8, and string a produce [[ 1 ],
     * [ 7, 8 ], [ "a" ]].
     */
    @Override
    public final String toString()
    {
        StringBuilder toString = new StringBuilder();

        toString.append("[[ ");
        for (int i = 0; i < this.byteLength; i++)
        {
            if (i > 0)
                toString.append(", ");
            toString.append(this.bytes[i]);
        }
        toString.append(" ], [ ");
        for (int i = 0; i < this.intLength; i++)
        {
            if (i > 0)
                toString.append(", ");
            toString.append(this.ints[i]);
        }
        toString.append(" ], [ ");
        for (int i = 0; i < this.stringLength; i++)
        {
            if (i > 0)
                toString.append(", ");
            toString.append("\"" + this.strings[i] + "\"");
        }
        toString.append(" ]]");

        return toString.toString();
    }
}
