package com.garsatix.kshslwdjrmx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the device's part under Robolectric, which neither runs started services nor
 * binds real ones, nor decodes audio: runs each started service in one instance per class, hands
 * binding clients the services' own binders, and lets MediaPlayer prepare any url in a second.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services =
			new HashMap<String, ServiceController<? extends Service>>();
	private final List<Intent> binds = new ArrayList<Intent>();
	private int startId;

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		for (Class<? extends Service> bound : new Class[] {AudioService.class, AudioCacheService.class}) {
			Intent intent = new Intent(app, bound);
			binds.add(intent);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
					service(bound).onBind(intent));
		}
	}

	/** The running instance of a service, created on first use. */
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return type.cast(controller.get());
	}

	/**
	 * Hands each started service its intents and runs the main looper, until the condition holds
	 * (ten seconds at most: the services' own threads run meanwhile).
	 */
	void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (isBind(intent)) {
					continue;
				}
				try {
					Class<? extends Service> type =
							Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					service(type);
					services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
				}
				catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Robolectric lists a service's binding among the services started: a binding starts nothing. */
	private boolean isBind(Intent intent) {
		for (Intent bind : binds) {
			if (bind.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/** The track titles the player's grid shows. */
	static List<String> titles(Activity player) {
		RecyclerView grid = player.findViewById(R.id.tracks);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** What AudioService plays, or null. */
	String playing() {
		AudioService audio = service(AudioService.class);
		return audio.mediaPlayer == null ? null
				: ReflectionHelpers.getField(shadowOf(audio.mediaPlayer).getDataSource(), "dataSource");
	}

	/** Long-presses a track of the player's grid and picks the entry of its context menu that has the given title. */
	static void pick(Activity player, int track, int title) {
		RecyclerView grid = player.findViewById(R.id.tracks);
		grid.getChildAt(track).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getItemAtPosition(i).toString().equals(player.getString(title))) {
				shadowOf(menu).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no menu entry " + player.getString(title));
	}
}
