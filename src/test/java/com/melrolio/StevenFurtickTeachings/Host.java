package com.melrolio.StevenFurtickTeachings;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric: binds the app's two bound services and runs each service
 * the app starts, as the system would. A test takes AudioService's intents its own way by overriding
 * startAudio.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    final AudioService audio;
    /** One downloader for all its intents, so a CANCEL reaches the download it stops. */
    ServiceController<FileDownloader> downloader;
    int startId;
    ActivityController<Podcast35188> screen;

    /** Binds any intent to the cache service, then the audio service's START and PLAY intents to it. */
    Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        for (String action : new String[]{"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.melrolio.StevenFurtickTeachings.audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(null));
        }
    }

    /** Drops the receivers of earlier tests' services: the broadcast manager is a static singleton. */
    static void resetBroadcasts() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Hands each local broadcast that filter matches to receiver. */
    static void receive(IntentFilter filter, Consumer<Intent> receiver) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }

    /** Runs the intent on a new instance of its IntentService, as the service's worker thread would. */
    static void handle(Intent intent) {
        Class<?> type = ReflectionHelpers.loadClass(Host.class.getClassLoader(), intent.getComponent().getClassName());
        IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
        ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    }

    /** Hands an intent started for AudioService to it. */
    void startAudio(Intent intent) {
        audio.onStartCommand(intent, 0, 1);
    }

    /** Hands every started intent to its service until none is left. */
    void pump() {
        for (Intent next; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((next = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String type = next.getComponent().getClassName();
            boolean toAudio = type.equals(AudioService.class.getName());
            if ((next.getAction() == null) && (toAudio || type.equals(AudioCacheService.class.getName()))) {
                continue; // Robolectric lists a bind (no action) among the started intents; the system starts nothing for it
            } else if (toAudio) {
                startAudio(next);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(next, 0, 1);
            } else if (type.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                downloader.withIntent(next).startCommand(0, ++startId);
            } else {
                handle(next);
            }
        }
    }

    /** Starts the podcast screen and runs what it starts. */
    ActivityController<Podcast35188> open() {
        screen = Robolectric.buildActivity(Podcast35188.class).setup();
        pump();
        return screen;
    }

    /** Long-presses row index of the screen opened last and picks the context menu item titled titleId, when offered. */
    boolean choose(int index, int titleId) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(app.getString(titleId))) {
                screen.get().onContextItemSelected(item);
                pump();
                return true;
            }
        }
        return false;
    }
}
