/**
 * Builds PNG files as byte arrays from 0xAARRGGBB int pixels, storing the image data in
 * uncompressed deflate blocks and computing its own CRC-32 and Adler-32 checksums. It can also
 * tint the palette of an existing PNG in place, recomputing that chunk's CRC. The same class holds
 * a small multiplicative pseudo-random generator, seeded from the clock when the class loads
 * together with building the CRC table.
 */
public abstract class PngEncoder
{
    /**
     * State of the generator; each nextSeed call replaces it with seed * 125 % 2796203.
     */
    public static int seed;

    // PNG signature and the start of the IHDR chunk, followed by a complete IEND chunk
    private static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73,
            69, 78, 68, -82, 66, 96, -126};

    public static int[] crcTable = new int[256];

    static {
        // Retries until nextSeed() is not negative. That happens exactly when the new seed is
        // nonzero, and a zero seed would stay zero forever.
        while (true) {
            seed = (int) System.currentTimeMillis();
            if (nextSeed() >= 0) {
                int n = 256;
                while (--n >= 0) {
                    int c = n;
                    int bit = 8;
                    while (--bit >= 0) {
                        // CRC-32 polynomial
                        c = ((c & 1) != 0 ? 0xEDB88320 : 0) ^ (c >>> 1);
                    }
                    crcTable[n] = c;
                }
                break;
            }
        }
    }

    /**
     * Table-driven reflected CRC-32, started at -1 and inverted at the end.
     */
    private static int crc(byte[] data, int offset, int length) {
        int c = -1;
        int i = length;
        while (--i >= 0) {
            c = crcTable[(c ^ data[offset++]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }

    /**
     * Appends the CRC of data[offset, end) big-endian at end and returns end + 4. For IHDR it
     * covers the type and 13 data bytes at 12..28, writes bytes 29..32 and returns 33.
     */
    private static int writeCrc(byte[] data, int offset, int end) {
        int crcValue = crc(data, offset, end - offset);
        data[end++] = (byte) (crcValue >> 24);
        data[end++] = (byte) (crcValue >> 16);
        data[end++] = (byte) (crcValue >> 8);
        data[end++] = (byte) crcValue;
        return end;
    }

    public static final int nextSeed() {
        return Math.abs(seed = seed * 125 % 2796203) - 1;
    }

    /**
     * The result is below mod, and is -1 only if the seed reaches zero.
     */
    public static final int nextSeed(int mod) {
        return nextSeed() % mod;
    }

    public static final void tintPalette(byte[] result, int color, int factor) {
        byte[] paletteType = {80, 76, 84, 69};
        int m = 0;
        int index = 0;
        int remaining = result.length;
        int[] rgb = new int[3];
        int i = rgb.length;
        while (--i >= 0) {
            // i = 0 takes bits 16-23 (red), i = 1 green and i = 2 blue.
            rgb[i] = (color >> (((2 - i) << 3))) & 0xFF;
        }
        // locate the PLTE chunk type
        while (index < remaining) {
            m = (result[index++] == paletteType[m]) ? (m + 1) : 0;
            if (m >= paletteType.length) {
                break;
            }
        }
        // If no PLTE type is found, the array is left unchanged.
        if (index < remaining) {
            // palette size from the low two bytes of the chunk length
            remaining = (result[index - (paletteType.length + 1)] & 0xFF) + ((result[index - (paletteType.length + 2)] & 0xFF) << 8);
            --index;
            // m is the start of the chunk type, where the chunk CRC begins.
            m = index - (paletteType.length - 1);
            i = 0;
            while (--remaining >= 0) {
                int v = result[++index] & 0xFF;
                int c = rgb[(i++) % rgb.length];
                // Both branches move a channel toward the target by factor/256 of the gap. For
                // example, v = 0, c = 200 and factor = 128 give 100, while v = 200, c = 0 and the
                // same factor also give 100.
                result[index] = v < c ? ((byte) (v + (((c - v) * factor) >> 8))) : ((byte) (c + (((v - c) * (256 - factor)) >> 8)));
            }
            // index now points just past the last palette byte, which is where the chunk CRC is
            // stored.
            writeCrc(result, m, ++index);
        }
    }

    public static final byte[] encode(int[] pixels, int w, boolean alpha) {
        // Pixels beyond the last full row are ignored.
        int h = pixels.length / w;
        int adler1 = 1;
        int adler2 = 0;
        int bpps = alpha ? 4 : 3;
        // A stored block holds at most 65535 bytes, and each row carries one filter byte. For w =
        // 240 with alpha, a row is 961 bytes, giving 68 rows per block; h = 320 then needs 5
        // blocks.
        int rowsPerBlock = 0xFFFF / (w * bpps + 1);
        int blocks = (h - 1) / rowsPerBlock + 1;
        // Adds 5 header bytes per block, the 2-byte zlib header and the 4-byte Adler-32.
        int chunkLength = h * (w * bpps + 1) + blocks * 5 + 6;
        // 57 covers the signature and IHDR (33 bytes), the IDAT length, type and CRC (12), and
        // IEND (12).
        byte[] png = new byte[57 + chunkLength];
        int dx = 0;
        System.arraycopy(pngHeader, 0, png, 0, 16);
        png[16] = (byte) (w >> 24);
        png[17] = (byte) (w >> 16);
        png[18] = (byte) (w >> 8);
        png[19] = (byte) (w);
        png[20] = (byte) (h >> 24);
        png[21] = (byte) (h >> 16);
        png[22] = (byte) (h >> 8);
        png[23] = (byte) (h);
        png[24] = (byte) 8;
        png[25] = (byte) (alpha ? 6 : 2);
        png[26] = (byte) 0;
        png[27] = (byte) 0;
        png[28] = (byte) 0;
        dx = writeCrc(png, 12, 29);
        png[dx++] = (byte) (chunkLength >> 24);
        png[dx++] = (byte) (chunkLength >> 16);
        png[dx++] = (byte) (chunkLength >> 8);
        png[dx++] = (byte) (chunkLength);
        int chunkStart = dx++;
        png[chunkStart] = (byte) 73;
        png[dx++] = (byte) 68;
        png[dx++] = (byte) 65;
        png[dx++] = (byte) 84;
        // zlib header
        png[dx++] = (byte) 120;
        png[dx++] = (byte) 1;
        int q, i, k, ib, b;
        // image data as stored (uncompressed) deflate blocks
        for (q = 0; --blocks >= 0;) {
            // Only the last block gets the final-block flag.
            png[dx++] = (byte) (blocks == 0 ? 1 : 0);
            k = rowsPerBlock;
            if (h <= k) {
                k = h;
            }
            i = k * (w * bpps + 1);
            h -= k;
            // The block length and its complement are stored little-endian.
            png[dx++] = (byte) i;
            png[dx++] = (byte) (i >> 8);
            png[dx++] = (byte) ~i;
            png[dx++] = (byte) (~i >> 8);
            while (--k >= 0) {
                // filter type 0
                dx++;
                b = w;
                while (--b >= 0) {
                    ib = pixels[q++];
                    png[dx++] = (byte) (ib >> 16);
                    png[dx++] = (byte) (ib >> 8);
                    png[dx++] = (byte) (ib);
                    if (alpha) {
                        png[dx++] = (byte) (ib >> 24);
                    }
                }
            }
            // Adler-32 over the block just written
            while (i > 0) {
                int back = i--;
                adler1 = (adler1 + (png[dx - back] & 0xFF)) % 65521;
                adler2 = (adler2 + adler1) % 65521;
            }
        }
        // Adler-32 is stored big-endian, with the running sum (adler2) first.
        png[dx++] = (byte) (adler2 >> 8);
        png[dx++] = (byte) (adler2);
        png[dx++] = (byte) (adler1 >> 8);
        png[dx++] = (byte) (adler1);
        dx = writeCrc(png, chunkStart, dx);
        // Appends the IEND chunk held at the end of pngHeader.
        System.arraycopy(pngHeader, 16, png, dx, 12);
        return png;
    }
}
