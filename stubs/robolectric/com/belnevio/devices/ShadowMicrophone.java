/*
 * Microphone stand-in under Robolectric (registered in robolectric.properties): a MediaRecorder
 * that, on stop, writes to its output file an AMR-NB file of silence, "#!AMR\n" then one 4.75
 * kbit/s frame (a header and 12 zero bytes) per 20 ms recorded. As a device does, prepare() fails
 * without the microphone permission, and stop() throws when not recording, or when no audio has
 * come in yet (the main looper's clock has not moved a frame's time since start()).
 */
package com.belnevio.devices;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    static final int FRAME_MS = 20;
    private long startedAt;
    private long startedUptime;

    @Implementation
    @Override
    protected void prepare() {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("no microphone permission");
        }
        super.prepare();
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
        startedUptime = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("not recording");
        }
        super.stop();
        if (SystemClock.uptimeMillis() - startedUptime < FRAME_MS) {
            throw new RuntimeException("stop failed: no audio");
        }
        byte[] frame = new byte[13];
        frame[0] = 0x04;
        // In this stub the whole file is written at stop, while a device's recorder writes audio
        // to the output file as it records.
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
