/*
 * Runs the player screen. It binds AudioCacheService and AudioService, asks the playlist manager
 * to load the saved playlist, and listens for the manager's broadcasts. A loaded or expanded
 * playlist fills the grid and gives its id as the current cache name; when nothing was loaded, the
 * shipped playlist is made current and expanded. A tap sends the track's cached file or url
 * through Loader, and urlLoaded, given a load's result, keeps it pending until AudioService is
 * connected. Track info is read on a worker thread and posted back to the main thread through
 * handler.
 */
package com.garsatix.kshslwdjrmx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: shows the current playlist's tracks in a grid. A tap plays a track; a long press
 * offers its info, its download into the cache, and the deletion of that download.
 */
public class Audioplayer_1600176705_942a27bc63 extends Activity {

	/**
	 * Context menu item ids, matched in onContextItemSelected.
	 */
	private static final int MENU_INFO = 1;
	private static final int MENU_DOWNLOAD = 2;
	private static final int MENU_DELETE = 3;
	/**
	 * The track type that has no tag to read.
	 */
	private static final String STREAM = "stream";

	// The track info that dialog 2 shows. The info handlers fill them before showing it.
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoUrl;
	boolean trackInfoShown;
	// Set by TrackLoadListener when a track can't be loaded; shown in the status line.
	String loadErrorMessage;

	/**
	 * The shown playlist. Its id names the cache, and useCache does nothing until it is set.
	 */
	private Playlist playlist;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
	private TextView status;
	/**
	 * The track last long-pressed; the menu callbacks don't say which cell opened the menu, so
	 * they act on this track.
	 */
	private AudioItem menuTrack;
	/**
	 * Created during construction on the main thread, so runnables posted from the info thread run
	 * there.
	 */
	private final Handler handler = new Handler();

	// The bound AudioService, and the track it is to play once it is bound.
	private AudioService remotePlayer;
	/**
	 * True while the binding made by connectRemotePlayer stands, so AudioService is never bound
	 * twice and is unbound only once.
	 */
	private boolean audioServiceBound;
	/**
	 * pendingItem and pendingUrl hold a track loaded before the service connected; playPending
	 * clears them once it has played it.
	 */
	private AudioItem pendingItem;
	private String pendingUrl;
	private AudioCacheCallback cache;

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// getService returns the AudioService that built the binder; any track loaded while it
			// was disconnected then plays.
			remotePlayer = ((CacheBinder<AudioService>) binder).getService();
			playPending();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The binding itself stays, so audioServiceBound remains true and onServiceConnected
			// fires again once the service is back.
			remotePlayer = null;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cache = ((CacheBinder<AudioCacheCallback>) binder).getService();
			// A playlist already shown names the cache now; if the playlist arrives second,
			// showPlaylist does the same.
			useCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action the filter lets through, LOADED or EXPANDED, shows the manager's
			// current playlist.
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				expandShippedPlaylist();
			}
			else {
				showPlaylist(Audioplayer_1600176705_942a27bc63_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	private final Runnable showLoadError = new Runnable() {
		@Override
		public void run() {
			// Shows loadErrorMessage, which play resets to null before each load.
			status.setText(loadErrorMessage);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		status = findViewById(R.id.status);
		RecyclerView grid = findViewById(R.id.tracks);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		adapter = new TrackAdapter();
		grid.setAdapter(adapter);
		// All three actions share the manager's prefix followed by "broadcast.". An intent matches
		// a filter only if the filter lists every one of its categories, so CATEGORY_DEFAULT is
		// listed, as this package's services add it to their broadcasts.
		String prefix = Audioplayer_1600176705_942a27bc63_PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Bound for the activity's whole life and unbound in onDestroy.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Started as well as bound, so that it plays on when the player unbinds it.
		startService(new Intent(this, AudioService.class));
		// Bound from the start as well; a track loaded before the connection arrives waits in
		// pendingItem and pendingUrl.
		connectRemotePlayer(this);
		// Uses the same playlist_file name that expandShippedPlaylist passes, so loading and
		// expanding work on one file.
		startService(Audioplayer_1600176705_942a27bc63_PlaylistManager.createLoadIntent(this,
				getString(R.string.playlist_file)));
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate's registration and bindings; unbindAudioService skips the unbind when no
		// binding stands.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		unbindAudioService(this);
		super.onDestroy();
	}

	/**
	 * No saved playlist: the shipped one becomes current and is expanded from its arrays, then
	 * saved.
	 */
	private void expandShippedPlaylist() {
		Playlist shipped = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title));
		shipped.description = getString(R.string.playlist_description);
		shipped.author = getString(R.string.playlist_author);
		shipped.category = getString(R.string.playlist_category);
		// Made current before the expand starts, since the receiver shows whatever
		// getCurrentPlaylist returns.
		Audioplayer_1600176705_942a27bc63_PlaylistManager.setCurrentPlaylist(shipped);
		startService(Audioplayer_1600176705_942a27bc63_PlaylistManager.createExpandIntent(this,
				getString(R.string.playlist_file), R.array.playlist_files, R.array.playlist_titles,
				R.array.playlist_descriptions, R.array.playlist_track_types, true));
	}

	private void showPlaylist(Playlist pl) {
		playlist = pl;
		setTitle(pl.title);
		// Copied into tracks, the adapter's own list, so the grid doesn't follow later changes to
		// pl.tracks.
		tracks.clear();
		tracks.addAll(pl.tracks);
		adapter.notifyDataSetChanged();
		// Gives the cache this playlist's id if the cache service is already connected; otherwise
		// cacheConnection does it when it connects.
		useCache();
	}

	/**
	 * The cache file is named after the playlist.
	 */
	private void useCache() {
		if (cache != null && playlist != null) {
			cache.setCurrentCache(playlist.id);
		}
	}

	/**
	 * The track's cached file when the cache holds it, else its url.
	 */
	private String location(AudioItem item) {
		// With no cache service connected yet, every track plays from its url.
		return cache != null && cache.isCached(item.url) ? cache.getCachePath(item.url) : item.url;
	}

	void play(AudioItem item) {
		// Cleared first, so any error shown after this load is the error of this load.
		loadErrorMessage = null;
		Loader.load(this, location(item), new TrackLoadListener(this, item), showLoadError);
	}

	/**
	 * Shows dialog 3 while the track's tag is read off the main thread, then dialog 2 with what
	 * was read. A stream has no tag to read.
	 */
	void showTrackInfo(final AudioItem item) {
		// showDialog keeps dialog 3 after building it once and shows the same progress dialog each
		// time.
		showDialog(3);
		if (STREAM.equals(item.type)) {
			// Posted rather than run at once, so it runs after the current callback returns, just
			// as the other outcomes do.
			handler.post(new ShowTrackWithoutInfoRunnable(this, item));
			return;
		}
		// Worked out on the main thread before the worker starts, because location reads the cache
		// binding, which the main thread changes.
		final String location = location(item);
		final TrackInfoListener listener = new TrackInfoReadyListener(this, item);
		// A plain thread: the info and any error both come back through handler, so dialogs are
		// only touched on the main thread.
		new Thread() {
			@Override
			public void run() {
				try {
					final TrackInfo info = TrackInfo.read(location);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onTrackInfo(info);
						}
					});
				}
				catch (IOException e) {
					handler.post(new TrackInfoErrorRunnable(Audioplayer_1600176705_942a27bc63.this));
				}
			}
		}.start();
	}

	/**
	 * Plays only when both a service and a url are present. Clearing the pair keeps a later
	 * reconnect, which calls this again, from replaying the same track.
	 */
	private void playPending() {
		if (remotePlayer != null && pendingUrl != null) {
			remotePlayer.play(pendingItem, pendingUrl);
			pendingItem = null;
			pendingUrl = null;
		}
	}

	/**
	 * Has AudioService play what the track's load gave, binding it first when it is not bound.
	 */
	public static void urlLoaded(Audioplayer_1600176705_942a27bc63 player, AudioItem item, LoadResult result) {
		// A newer load replaces any track still waiting, so only the latest tap plays.
		player.pendingItem = item;
		player.pendingUrl = result.url;
		if (player.remotePlayer != null) {
			player.playPending();
		}
		else {
			// If the binding stands but the service is disconnected, connectRemotePlayer does
			// nothing and the track waits for onServiceConnected.
			connectRemotePlayer(player);
		}
	}

	/**
	 * Drops the player's hold on the bound AudioService; the binding stays.
	 */
	public static void removeRemotePlayer(Audioplayer_1600176705_942a27bc63 player) {
		// audioServiceBound stays true, so connectRemotePlayer won't rebind, and a later
		// onServiceConnected sets remotePlayer again.
		player.remotePlayer = null;
	}

	/**
	 * Binds AudioService, unless it is bound already.
	 */
	public static void connectRemotePlayer(Audioplayer_1600176705_942a27bc63 player) {
		if (!player.audioServiceBound) {
			// bindService returns false when the service can't be bound; the flag then stays false
			// and the next call tries again.
			player.audioServiceBound = player.bindService(new Intent(player, AudioService.class),
					player.audioConnection, BIND_AUTO_CREATE);
		}
	}

	public static void unbindAudioService(Audioplayer_1600176705_942a27bc63 player) {
		if (player.audioServiceBound) {
			// remotePlayer is cleared here because onServiceDisconnected is not called for an
			// unbind.
			player.unbindService(player.audioConnection);
			player.audioServiceBound = false;
			player.remotePlayer = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is the progress shown while a tag is read; dialog 2 is built from the info
		// fields.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		if (id == 2) {
			Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setMessage(getString(R.string.track_info_fields, infoTitle, infoArtist, infoAlbum, infoYear,
							infoComment, infoUrl))
					.setPositiveButton(android.R.string.ok, null).create();
			// Built anew for each track: a closed one is dropped.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					// removeDialog drops the kept dialog, so the next showDialog(2) calls
					// onCreateDialog again and reads the current info fields.
					removeDialog(2);
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Every cell gets the same three items; the long-press has already stored in menuTrack
		// which track they act on.
		menu.add(0, MENU_INFO, 0, R.string.track_info);
		menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
		menu.add(0, MENU_DELETE, 0, R.string.delete_download);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case MENU_INFO:
				showTrackInfo(menuTrack);
				return true;
			case MENU_DOWNLOAD:
				// download and deleteCache take the track's url, the same key that isCached and
				// getCachePath use.
				cache.download(menuTrack.url);
				return true;
			case MENU_DELETE:
				cache.deleteCache(menuTrack.url);
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * One cell a track, showing its title.
	 */
	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View cell = getLayoutInflater().inflate(R.layout.track_item, parent, false);
			// Registered once, when the cell is created; a recycled cell keeps its registration.
			registerForContextMenu(cell);
			return new RecyclerView.ViewHolder(cell) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Each bind captures its own item, so a recycled cell's listeners act on the track it
			// shows now.
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView.findViewById(R.id.title)).setText(item.title);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					play(item);
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					menuTrack = item;
					// Not consumed, so the context menu opens.
					return false;
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
