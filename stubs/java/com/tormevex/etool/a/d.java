// Stands in for the maker's audio recorder (obfuscated name as the app uses it; e() the recorder, g() stop).
// A device stand-in: it writes silent AMR frames for the recorded time to the file it was given.
package com.tormevex.etool.a;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class d {
    private static d recorder;
    private File file;
    private long startedAt = -1, length;

    public static synchronized d e() {
        if (recorder == null) {
            recorder = new d();
        }
        return recorder;
    }

    public synchronized void start(File target) {
        file = target;
        length = 0;
        startedAt = SystemClock.elapsedRealtime();
    }

    /** Stops recording (once) and returns the recorded length in milliseconds. */
    public synchronized long g() {
        if (startedAt < 0) {
            return length;
        }
        length = SystemClock.elapsedRealtime() - startedAt;
        startedAt = -1;
        file.getParentFile().mkdirs();
        byte[] frames = new byte[(int) (length / 20)];
        Arrays.fill(frames, (byte) 0x7C);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            out.write(frames);
        } catch (IOException e) {
            file.delete();
        }
        return length;
    }
}
