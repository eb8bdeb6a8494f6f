/*
 * Shared harness for PlayerTest and Start. A test builds one Host, drives the app, and calls drain
 * or await to push started intents into services and run every looper until the state it waits for
 * appears; it ends with close. Services live in the running map: service creates each one once,
 * and startAll, the binder registration and bind all reuse it. Every AudioCacheService broadcast
 * lands in heard, which last and statuses search, while titles, playing and pick read and drive
 * the screen.
 */
package com.garsatix.kshslwdjrmx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part under Robolectric, which neither runs started services nor binds real
 * ones, nor decodes audio: runs each started intent on the one instance of its service (the
 * services' worker loopers run on their own threads, as on a device), hands binding clients the
 * services' own binders, lets MediaPlayer prepare any url, and records what AudioCacheService
 * broadcasts to its clients. AsyncTasks run inline, their results on the main looper.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast the constructor's receiver got, oldest first; the list is never cleared.
	 */
	final List<Intent> heard = new ArrayList<Intent>();
	private final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
	/**
	 * Controllers are keyed by class name, so each service class has at most one live instance.
	 */
	private final Map<String, ServiceController<? extends Service>> running =
			new HashMap<String, ServiceController<? extends Service>>();
	private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	/**
	 * The intents whose bindings the constructor registered, which startAll uses to tell a binding
	 * from a start.
	 */
	private final List<Intent> binds = new ArrayList<Intent>();

	Host() {
		// A task's background work is therefore finished by the time execute returns, and only its
		// result posting waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every data source reports a duration of 1000 ms and prepares with no delay, whatever its
		// url.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED,
				AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_DOWNLOADING,
				AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ALREADY_IN_CACHE,
				AudioCacheService.ACTION_CANCELLED, AudioCacheService.ACTION_ERROR,
				AudioCacheService.ACTION_STATUS_CHANGED}) {
			filter.addAction(action);
		}
		// A filter must hold every category an intent carries, so this lets broadcasts that carry
		// the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		listen(filter, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		});
		for (Class<? extends Service> bound : new Class[] {AudioService.class, AudioCacheService.class}) {
			Intent intent = new Intent(app, bound);
			binds.add(intent);
			// Creates the service now and registers its onBind result, so a bindService for this
			// intent receives that very binder.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
					service(bound).onBind(intent));
		}
	}

	/** The running instance of a service, created on first use. */
	<T extends Service> T service(Class<T> type) {
		if (!running.containsKey(type.getName())) {
			running.put(type.getName(), Robolectric.buildService(type).create());
		}
		return type.cast(running.get(type.getName()).get());
	}

	/** A new AudioCacheService (the one before it destroyed), bound as a client binds it. */
	@SuppressWarnings("unchecked")
	AudioCacheCallback bind() {
		// Removing the entry first forces service below to build and create a fresh instance.
		ServiceController<? extends Service> old = running.remove(AudioCacheService.class.getName());
		if (old != null) {
			old.destroy();
		}
		return ((CacheBinder<AudioCacheCallback>) service(AudioCacheService.class).onBind(new Intent())).getService();
	}

	void listen(IntentFilter filter, BroadcastReceiver receiver) {
		broadcasts.registerReceiver(receiver, filter);
		receivers.add(receiver);
	}

	/**
	 * Hands the intents started so far to their services, without waiting for them. Robolectric
	 * lists a service's binding among them: a binding starts nothing.
	 */
	boolean startAll() throws ClassNotFoundException {
		boolean started = false;
		Intent intent;
		// Each call takes one intent off Robolectric's queue, so an intent is handled at most
		// once.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			boolean bind = false;
			for (Intent b : binds) {
				// filterEquals ignores extras; action, data, type, component and categories must
				// all match.
				bind |= b.filterEquals(intent);
			}
			if (!bind) {
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
						.onStartCommand(intent, 0, 1);
				started = true;
			}
		}
		return started;
	}

	/** Runs everything until no service is started and no looper has anything left. */
	void drain() throws ClassNotFoundException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (true) {
			// Starting first lets the worker loopers below handle what the main looper queued in
			// the previous round.
			boolean started = startAll();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Worker loopers are idled before the main one; loopers whose thread has ended are
				// skipped.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			// Returns only after a round that started nothing and left the main looper idle;
			// otherwise the main looper's work may start services or post to workers, so the round
			// repeats.
			if (!started && main.isIdle()) {
				return;
			}
			main.idle();
		}
	}

	/** Drains until the condition holds: ten seconds at most, while other threads run. */
	void await(BooleanSupplier condition) throws Exception {
		// The deadline is checked only after a drain and a failed check, so a condition that is
		// already true returns even past ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			drain();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The pause lets the HTTP server and service threads progress before the next drain.
			Thread.sleep(10);
		}
	}

	Intent last(String action) {
		// Each match overwrites the last, so the newest wins; null when none was heard.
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
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : heard) {
			if (intent.getAction().equals(AudioCacheService.ACTION_STATUS_CHANGED)
					&& key.equals(intent.getStringExtra(AudioCacheService.EXTRA_KEY))) {
				// For key a, statuses heard as x for a, y for b, then z for a give [x, z].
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

	/** The track titles the player's grid shows. */
	static List<String> titles(Activity player) {
		RecyclerView grid = player.findViewById(R.id.tracks);
		List<String> titles = new ArrayList<String>();
		// Only laid-out child views count, so rows off the screen are missing from the list.
		for (int i = 0; i < grid.getChildCount(); i++) {
			titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** What AudioService plays, or null. */
	String playing() {
		AudioService audio = service(AudioService.class);
		// The url comes from a private dataSource field of the shadow's data source object, read
		// by reflection.
		return audio.mediaPlayer == null ? null
				: ReflectionHelpers.getField(shadowOf(audio.mediaPlayer).getDataSource(), "dataSource");
	}

	/** Long-presses a track of the player's grid and picks the entry of its context menu that has the given title. */
	static void pick(Activity player, int track, int title) {
		RecyclerView grid = player.findViewById(R.id.tracks);
		grid.getChildAt(track).performLongClick();
		// Idling the main looper lets the long click open the context menu dialog.
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			// Entries match by their text against the string resource, and the first match is
			// clicked.
			if (menu.getItemAtPosition(i).toString().equals(player.getString(title))) {
				shadowOf(menu).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no menu entry " + player.getString(title));
	}
}
