/*
 * Tests SetRingtoneService. setAs sends an AudioItem, the folder "audio" and a ringtone type, then
 * expects exactly one RINGTONE_SET or ERROR broadcast. The success cases register an output stream
 * on MediaStore audio id 1, so the bytes the service copies can be compared with the source. Some
 * tests also check that the system default for the type points at that row. The error case checks
 * that no default was set.
 */
package com.melrolio.StevenFurtickTeachings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test calls setAs once, so results.get(0) is that test's broadcast.
     */
    private final List<Intent> results = new ArrayList<>();

    /** Starts the service with the extras Podcast35188.setAsRingtone hands it; returns the broadcast. */
    private Intent setAs(final AudioItem item, final int type) {
        final IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Registered before the service runs, so a broadcast sent during handling is not missed.
        Host.receive(filter, results::add);
        final Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Host.handle(intent);
        // Idling the main looper delivers the queued broadcast to the receiver.
        ShadowLooper.idleMainLooper();
        // Exactly one broadcast: success or error, never both.
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static AudioItem item(final String path, final AudioItem.ItemType type) {
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.path = path;
        builder.title = "Episode 1";
        builder.type = type;
        return builder.build();
    }

    @Test
    public void episodeFileBecomesDefaultSound() throws Exception {
        // The content only has to survive the copy byte for byte.
        final byte[] audio = {'I', 'D', '3', 4, 0, 0};
        final File file = new File(app.getFilesDir(), "episode1.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(audio);
        }
        final ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The service's first insert into the (provider-less) MediaStore gets id 1.
        final Uri expected = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        final ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Captures whatever the service writes to that URI.
        resolver.registerOutputStream(expected, stored);

        final Intent result = setAs(item(file.getPath(), AudioItem.ItemType.FILE), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
        // The notification default now points at the inserted row.
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(audio, stored.toByteArray());
        // The first insert flags the row IS_NOTIFICATION, matching TYPE_NOTIFICATION.
        assertEquals(Boolean.TRUE, resolver.getInsertStatements().get(0).getContentValues()
                .getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    }

    @Test
    public void assetIsFoundUnderThePlaylistFolder() throws Exception {
        final ByteArrayOutputStream stored = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), stored);
        // An ASSET path is relative; it is looked up under the AUDIO_FOLDER, here
        // audio/silence.wav.
        final Intent result = setAs(item("silence.wav", AudioItem.ItemType.ASSET), RingtoneManager.TYPE_ALARM);
        // The MESSAGE extra serves as the failure message, so an unexpected error shows its
        // reason.
        assertEquals(result.getStringExtra(SetRingtoneService.MESSAGE), SetRingtoneService.RINGTONE_SET, result.getAction());
        final ByteArrayOutputStream asset = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open("audio/silence.wav")) {
            // Reads the asset byte by byte to build the expected content.
            for (int b = in.read(); b != -1; b = in.read()) {
                asset.write(b);
            }
        }
        assertArrayEquals(asset.toByteArray(), stored.toByteArray());
    }

    @Test
    public void itemWithoutFileGivesError() {
        // A REMOTE item has no local file or asset to copy.
        final Intent result = setAs(item("http://127.0.0.1/episode1.mp3", AudioItem.ItemType.REMOTE),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.ERROR, result.getAction());
        assertNotNull(result.getStringExtra(SetRingtoneService.MESSAGE));
        // A failed set leaves the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
