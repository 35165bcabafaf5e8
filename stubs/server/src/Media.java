// Part of the replacement server (stubs/server) for tests and runs, not a real service:
// generated media. PCM WAV tones for songs, an endless WAV radio stream with ICY metadata
// interleaved every META_INT bytes, and small PNG images.
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;
import java.util.zip.*;

final class Media {
    static final int RATE = 8000, BYTE_RATE = RATE * 2; // 8 kHz, 16-bit, mono
    static final int META_INT = 16000;                  // one metadata block per second of audio

    static byte[] wavHeader(int dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(BYTE_RATE).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        return b.array();
    }

    /** A tone of the given length whose pitch follows the track id, with short fades. */
    static byte[] songWav(long id, int seconds) {
        int n = RATE * seconds;
        double f = 220 + Math.floorMod(id, 24) * 20;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN).put(wavHeader(2 * n));
        for (int k = 0; k < n; k++)
            b.putShort((short) (Math.sin(2 * Math.PI * f * k / RATE) * 8000 * Math.min(1.0, Math.min(k, n - 1 - k) / (RATE / 20.0))));
        return b.array();
    }

    /**
     * Writes an endless WAV stream paced at real time (two seconds ahead), its pitch following the
     * title. With meta, a metadata block follows every META_INT bytes: StreamTitle='...'; when the
     * title changed, otherwise a zero length byte. Ends when the client goes away.
     */
    static void radio(OutputStream out, boolean meta, long stationId, Supplier<String> title) throws IOException {
        byte[] head = wavHeader(0x7fff0000);
        long sent = 0, start = System.currentTimeMillis(), sample = 0;
        String last = null;
        ByteBuffer buf = ByteBuffer.allocate(1600).order(ByteOrder.LITTLE_ENDIAN).put(head); // META_INT is a multiple of 1600
        while (true) {
            String t = title.get();
            double f = 300 + Math.floorMod(stationId + t.hashCode(), 12) * 40;
            while (buf.hasRemaining()) buf.putShort((short) (Math.sin(2 * Math.PI * f * sample++ / RATE) * 6000));
            out.write(buf.array());
            sent += buf.capacity();
            buf.clear();
            if (meta && sent % META_INT == 0) {
                byte[] m = t.equals(last) ? new byte[0] : ("StreamTitle='" + t + "';").getBytes(StandardCharsets.UTF_8);
                out.write((m.length + 15) / 16);
                out.write(m);
                out.write(new byte[(m.length + 15) / 16 * 16 - m.length]);
                last = t;
            }
            out.flush();
            long ahead = sent * 1000 / BYTE_RATE - (System.currentTimeMillis() - start) - 2000;
            if (ahead > 0) try { Thread.sleep(ahead); } catch (InterruptedException e) { return; }
        }
    }

    /** A 64x64 RGB PNG, a colour gradient picked from the name. */
    static byte[] png(String name) throws IOException {
        int c = name.hashCode();
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
        for (int y = 0; y < 64; y++) {
            raw.write(0); // no filter
            for (int x = 0; x < 64; x++)
                for (int shift = 0; shift < 24; shift += 8) raw.write(Math.min(255, 64 + ((c >> shift) & 0x7f) + (x + y) / 2));
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) { raw.writeTo(dz); }
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(png);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
