/*
 * Microphone stand-in under Robolectric (registered in robolectric.properties): a MediaRecorder
 * that, on stop, writes to its output file an AMR-NB file of silence, "#!AMR\n" then one 4.75
 * kbit/s frame (a header and 12 zero bytes) per 20 ms recorded.
 */
package com.belnevio.devices;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    static final int FRAME_MS = 20;
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        byte[] frame = new byte[13];
        frame[0] = 0x04;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            for (long t = FRAME_MS; t <= System.currentTimeMillis() - startedAt; t += FRAME_MS) {
                out.write(frame);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
