// Stand-in for the phone's media parser: reads an MP4's duration and video size from its own
// header ('moov/mvhd' and the first video 'moov/trak/tkhd') by walking the file's boxes.
package rj.software.vidjetplayer.host;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Duration and video size of an MP4 (ISO base media file), as read from its 'moov' box. */
public final class Mp4Header {

    /** Duration in milliseconds, from 'mvhd'. */
    public final int durationMs;
    /** Width and height of the first video track, from its 'tkhd'; 0 when it has none. */
    public final int width;
    public final int height;

    private Mp4Header(int durationMs, int width, int height) {
        this.durationMs = durationMs;
        this.width = width;
        this.height = height;
    }

    /** Reads the header from the stream (which it does not close); throws if it is not an MP4. */
    public static Mp4Header read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        long[] found = {-1, 0, 0}; // duration ms, width, height
        boolean first = true;
        try {
            while (true) {
                long[] box = boxHeader(in);
                String type = fourCc(box[1]);
                if (first && !type.equals("ftyp")) throw new IOException("not an MP4 file (no 'ftyp')");
                first = false;
                if (type.equals("moov")) {
                    walk(in, box[0], found);
                    break;
                }
                skip(in, box[0]);
            }
        } catch (EOFException e) {
            throw new IOException("MP4 ends before its 'moov' box", e);
        }
        if (found[0] < 0) throw new IOException("MP4 has no 'mvhd' box");
        return new Mp4Header((int) found[0], (int) found[1], (int) found[2]);
    }

    /** Walks the children of a container whose payload is 'length' bytes long. */
    private static void walk(DataInputStream in, long length, long[] found) throws IOException {
        while (length > 0) {
            long[] box = boxHeader(in);
            length -= box[2] + box[0];
            String type = fourCc(box[1]);
            if (type.equals("trak")) {
                walk(in, box[0], found);
            } else if (type.equals("mvhd") || type.equals("tkhd")) {
                if (box[0] > 4096 || box[0] < (type.equals("mvhd") ? 32 : 84)) throw new IOException("bad MP4 '" + type + "' box");
                byte[] b = new byte[(int) box[0]];
                in.readFully(b);
                boolean v1 = b[0] == 1;
                if (type.equals("mvhd")) {
                    long timescale = v1 ? u32(b, 20) : u32(b, 12);
                    long duration = v1 ? u32(b, 24) << 32 | u32(b, 28) : u32(b, 16);
                    if (timescale == 0) throw new IOException("MP4 'mvhd' has no timescale");
                    found[0] = duration * 1000 / timescale;
                } else if (found[1] == 0) { // 16.16 fixed-point width and height end the box
                    found[1] = u32(b, b.length - 8) >>> 16;
                    found[2] = u32(b, b.length - 4) >>> 16;
                }
            } else {
                skip(in, box[0]);
            }
        }
    }

    /** Returns {payload length, type, header length}. */
    private static long[] boxHeader(DataInputStream in) throws IOException {
        long size = in.readInt() & 0xffffffffL;
        long type = in.readInt() & 0xffffffffL;
        long header = 8;
        if (size == 1) {
            size = in.readLong();
            header = 16;
        } else if (size == 0) {
            size = Long.MAX_VALUE; // runs to the end of the file
        }
        if (size < header) throw new IOException("bad MP4 box size " + size);
        return new long[] {size == Long.MAX_VALUE ? size : size - header, type, header};
    }

    private static void skip(DataInputStream in, long n) throws IOException {
        if (n == Long.MAX_VALUE) throw new EOFException();
        in.skipNBytes(n);
    }

    private static long u32(byte[] b, int at) {
        return (b[at] & 0xffL) << 24 | (b[at + 1] & 0xffL) << 16 | (b[at + 2] & 0xffL) << 8 | (b[at + 3] & 0xffL);
    }

    private static String fourCc(long t) {
        return new String(new char[] {(char) (t >>> 24 & 0xff), (char) (t >>> 16 & 0xff), (char) (t >>> 8 & 0xff), (char) (t & 0xff)});
    }
}
