package com.welvavex.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Part of the server stand-in (see StubServer): writes plain one-colour PNG images, the map tiles,
 * box images and thumbnails the stand-in renders. No AWT: the PNG chunks are written by hand.
 */
final class Png {
    private Png() {
    }

    /**
     * A width x height RGBA image filled with one colour (0xAARRGGBB).
     */
    static byte[] solid(int width, int height, int argb) {
        try {
            byte[] row = new byte[1 + width * 4];
            for (int x = 0; x < width; x++) {
                row[1 + x * 4] = (byte) (argb >> 16);
                row[2 + x * 4] = (byte) (argb >> 8);
                row[3 + x * 4] = (byte) argb;
                row[4 + x * 4] = (byte) (argb >>> 24);
            }
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
            for (int y = 0; y < height; y++) {
                deflater.write(row);
            }
            deflater.close();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(header);
            out.writeInt(width);
            out.writeInt(height);
            out.writeByte(8); // bits per channel
            out.writeByte(6); // RGBA
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] typeBytes = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
