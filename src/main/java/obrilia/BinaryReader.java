/*
 * Gives random access to a byte buffer through absolute addresses: each read subtracts a base
 * address, taken as an unsigned 32-bit value, to get the buffer index. Reads use ByteBuffer's
 * absolute getters, so they never move the buffer's position, and isValidOffset bounds the
 * C-string scan.
 */
package obrilia;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.annotation.WillClose;

public class BinaryReader {
    private final ByteBuffer buffer;
    /**
     * Address of buffer index 0, stored as an int and widened as unsigned by base().
     */
    private final int offset;


    public BinaryReader(ByteBuffer buffer) {
        this(buffer, 0);
    }


    public BinaryReader(ByteBuffer buffer, int offset) {
        this.buffer = buffer;
        this.offset = offset;
    }


    /**
     * Loads the whole file through FileUtils with base 0, so addresses equal file offsets.
     */
    public static BinaryReader fromFile(File f) throws IOException {
        ByteBuffer data = FileUtils.readToByteBuffer(f);
        return new BinaryReader(data, 0);
    }


    /**
     * Writes the whole backing array, not a range adjusted by the base, and closes the stream even
     * when the write fails; an IOException is rethrown unchecked.
     */
    public void writeTo(@WillClose OutputStream s) {
        try {
            s.write(this.buffer.array());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            FileUtils.closeQuietly(s);
        }
    }


    public int size() {
        return this.buffer.capacity();
    }


    /**
     * Both ends are inclusive, so from 0x10 to 0x13 reads 4 bytes; each byte goes through toIndex,
     * and a range past the buffer throws IndexOutOfBoundsException from get.
     */
    public byte[] readBytes(long from, long to) {
        byte[] bytes = new byte[(int) (to - from + 1L)];
        // asserts that the start offset fits an int
        this.toIndex(from);

        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = this.buffer.get(this.toIndex(from + (long) i));
        }

        return bytes;
    }


    public int readUnsignedByte(long off) {
        return this.buffer.get(this.toIndex(off)) & 255;
    }


    public int readUnsignedShort(long off) {
        // Reads in the buffer's byte order and masks to 0..65535, so bytes FF FE in big-endian
        // order give 65534 rather than -2.
        return this.buffer.getShort(this.toIndex(off)) & '\uffff';
    }


    /**
     * Signed 32-bit value in the buffer's byte order.
     */
    public int readInt(long off) {
        return this.buffer.getInt(this.toIndex(off));
    }


    /**
     * Converts an absolute offset to a buffer index by subtracting the base offset, read as an
     * unsigned 32-bit address (m68k ELF files load at 0x80000000).
     */
    private int toIndex(long off) {
        assert off - base() <= 2147483647L;
        return (int) (off - base());
    }

    /**
     * Masking undoes sign extension: a stored offset of 0x80000000 is a negative int, but base()
     * returns 2147483648, so address 0x80000010 maps to index 16.
     */
    private long base() {
        return this.offset & 0xffffffffL;
    }


    /**
     * Reads bytes up to a zero byte or the first invalid address, turning each into one char in
     * 0..255. Returns null, not "", when the first byte is zero or the start is invalid; a string
     * that runs to the buffer's end without a terminator is returned as read.
     */
    public String readCString(long off) {
        StringBuilder sb = null;

        while (this.isValidOffset(off)) {
            int value = this.readUnsignedByte(off);
            off += 1L;
            if (value == 0) {
                break;
            }

            if (sb == null) {
                sb = new StringBuilder(20);
            }

            sb.append((char) value);
        }

        return sb == null ? null : sb.toString();
    }


    /**
     * True only for base <= offset < base + size(); with base 0x1000 and size 0x100 that accepts
     * 0x1000 through 0x10FF.
     */
    public boolean isValidOffset(long offset) {
        if (offset < base()) {
            return false;
        } else {
            int end = this.size();
            if (offset >= base() + end) {
                return false;
            } else if (this.toIndex(offset) >= end) {
                return false;
            } else {
                return true;
            }
        }
    }
}
