package com.garsatix.kshslwdjrmx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the system's part under Robolectric: runs each started intent on the one instance of its
 * service and records what AudioCacheService broadcasts to its clients. The services' worker
 * loopers run on their own threads, as on a device; drain waits for them and runs the main looper.
 * AsyncTasks run inline, their results on the main looper.
 */
class ServiceRunner {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> heard = new ArrayList<>();
    private final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    ServiceRunner() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_CANCELLED, AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_STATUS_CHANGED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        listen(filter, new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        });
    }

    /** A new AudioCacheService (the one before it destroyed), bound as a client binds it. */
    @SuppressWarnings("unchecked")
    AudioCacheCallback bind() {
        ServiceController<? extends Service> old = running.remove(AudioCacheService.class.getName());
        if (old != null) {
            old.destroy();
        }
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        return ((CacheBinder<AudioCacheCallback>) controller.get().onBind(new Intent())).getService();
    }

    void listen(IntentFilter filter, BroadcastReceiver receiver) {
        broadcasts.registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    /** Hands the intents started so far to their services, without waiting for them. */
    boolean startAll() throws Exception {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            }
            running.get(name).get().onStartCommand(intent, 0, 1);
            started = true;
        }
        return started;
    }

    /** Runs everything until no service is started and the main looper has nothing left. */
    void drain() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            boolean started = startAll();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            if (!started && main.isIdle()) {
                return;
            }
            main.idle();
        }
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent intent : heard) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    /** The statuses heard for a key, in order. */
    List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().equals(AudioCacheService.ACTION_STATUS_CHANGED) && key.equals(intent.getStringExtra(AudioCacheService.EXTRA_KEY))) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    /** LocalBroadcastManager outlives the test, so nothing of it may stay registered. */
    void close() {
        for (BroadcastReceiver receiver : receivers) {
            broadcasts.unregisterReceiver(receiver);
        }
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
    }
}
