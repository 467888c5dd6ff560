/*
 * STAND-IN, not libVLC: libVLC's native library cannot load on the JVM (its loader calls
 * System.exit), so for tests and local runs this plain class takes the place of the real one. It is
 * compiled into the test classes (stubs/java is a test source root), ahead of the real libvlc-all on
 * the test and run class path; the app itself compiles against the real jar. It holds only what
 * LanvevioVlcPlugin calls, with the real signatures. See MediaPlayer for how it "plays".
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

/** A stream address and its options; only :http-user-agent= is used (sent with the request). */
public class Media implements IMedia {
    private final Uri uri;
    private String ua;

    public Media(ILibVLC lib, Uri uri) { this.uri = uri; }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    public void addOption(String option) {
        if (option.startsWith(":http-user-agent=")) ua = option.substring(17);
    }

    public void release() {}

    /**
     * GETs the address and reads the whole body, on the calling (background) thread. Returns the
     * length in ms: the span of the MPEG-TS time stamps (PES PTS, 90 kHz) the body carries, 0 when
     * it carries none (not TS: length unknown); -1 when the server refuses it or it can't be read.
     */
    long open() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
            if (ua != null) c.setRequestProperty("User-Agent", ua);
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            if (c.getResponseCode() >= 400) return -1;
            try (InputStream in = c.getInputStream()) { return tsLength(in); }
        } catch (IOException e) {
            return -1;
        }
    }

    private static long tsLength(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(new BufferedInputStream(in));
        byte[] p = new byte[188];
        long first = Long.MAX_VALUE, last = -1;
        while (true) {
            try { d.readFully(p); } catch (EOFException e) { break; }
            if (p[0] != 0x47) return 0;
            // A packet that starts a PES with a payload: skip the adaptation field, then
            // 00 00 01 <stream id> <len:2> <flags:2> <hdr len> and the PTS when flagged.
            if ((p[1] & 0x40) == 0 || (p[3] & 0x10) == 0) continue;
            int i = 4 + ((p[3] & 0x20) != 0 ? 1 + (p[4] & 0xFF) : 0);
            if (i + 14 > 188 || p[i] != 0 || p[i + 1] != 0 || p[i + 2] != 1 || (p[i + 7] & 0x80) == 0) continue;
            long pts = ((long) (p[i + 9] & 0x0E) << 29) | ((p[i + 10] & 0xFF) << 22) | ((p[i + 11] & 0xFE) << 14)
                    | ((p[i + 12] & 0xFF) << 7) | ((p[i + 13] & 0xFF) >> 1);
            first = Math.min(first, pts);
            last = Math.max(last, pts);
        }
        return last < 0 ? 0 : (last - first) / 90;
    }
}
