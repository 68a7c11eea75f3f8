/*
 * Speaker stand-in under Robolectric (registered in robolectric.properties): a MediaPlayer that
 * plays an AMR-NB file for as long as its frames last (20 ms each, sized by each frame header's
 * mode), then completes, on the main looper's clock.
 */
package com.belnevio.devices;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(MediaPlayer.class)
public class ShadowSpeaker extends ShadowMediaPlayer {
    private static final int[] FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        byte[] data = Files.readAllBytes(Paths.get(path));
        int length = 0;
        for (int i = 6; i < data.length; i += 1 + FRAME_BYTES[(data[i] >> 3) & 0xf]) {
            length += ShadowMicrophone.FRAME_MS;
        }
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo(length, 0));
        super.setDataSource(path);
    }
}
