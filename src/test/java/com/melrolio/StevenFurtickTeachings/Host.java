package com.melrolio.StevenFurtickTeachings;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric: binds the app's two bound services and runs each service
 * the app starts, as the system would.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();

    /** Binds any intent to the cache service, and the audio service's START and PLAY intents to it. */
    Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        for (String action : new String[]{"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.melrolio.StevenFurtickTeachings.audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(null));
        }
    }

    /** Hands every started intent to its service until none is left. */
    void pump() throws Exception {
        for (Intent next; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((next = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if ((type == AudioService.class) || (type == AudioCacheService.class)) {
                // Robolectric lists a bind (no action) among the started intents; the system starts nothing for it
                if (next.getAction() != null) {
                    Service service = (type == AudioService.class) ? audio : cache;
                    service.onStartCommand(next, 0, 1);
                }
            } else {
                IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), next).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, next);
            }
        }
    }
}
