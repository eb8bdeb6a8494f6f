/*
 * Loads, expands and saves a playlist on a background worker thread, and keeps the current
 * playlist in a static field that callers share. onHandleIntent dispatches on the intent action.
 * LOAD reads a file through Playlist.PlaylistLoader. EXPAND builds a new playlist from four
 * string-array resources with Playlist.PlaylistExpander. SAVE writes the current playlist. Every
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll progress through the static getStatus helpers. Results and failures go out
 * as local broadcasts. A CANCEL intent is acted on in onStartCommand, on the main thread, instead
 * of waiting in the queue behind running work.
 */
package com.garsatix.kshslwdjrmx;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586280847_efc3054663_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance and is shared through getCurrentPlaylist and
   * setCurrentPlaylist; a successful LOAD or EXPAND replaces it.
   */
  private static Playlist currentPlaylist;
  /**
   * The loader, expander and cancel flag are written on the worker thread and read or changed from
   * the main thread in onStartCommand and onDestroy, hence volatile.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the persisted preference; broadcastError reads it to report which stage failed.
   */
  private volatile PlaylistStatus status;

  public Audioplayer_1586280847_efc3054663_PlaylistManager()
  {
    super("Audioplayer_1586280847_efc3054663_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist, so a file of
   * any age is accepted.
   */
  static Intent createLoadIntent(Context paramContext, String filename)
  {
    Intent localIntent = new Intent("com.garsatix.kshslwdjrmx.Audioplayer_1586280847_efc3054663.PlaylistManager.action.LOAD",
        null, paramContext, Audioplayer_1586280847_efc3054663_PlaylistManager.class);
    localIntent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME", filename);
    localIntent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or flagged with an error.
   * For example, with maxAgeMillis 86400000 and a file timestamp 90000000 ms before now, age
   * exceeds the limit and the result is STALE with null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is captured before open, so the age is measured from the start of the load.
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        // On a cancelled or failed loader, no status is set here and null is returned, leaving the
        // LOADING status set by onHandleIntent.
        if (!this.loader.isCancelled() && !this.loader.hasError())
        {
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects files that are too old or dated in the future
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends its PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // A missing file gets its own status, distinct from other read failures.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Falls back to UNKNOWN when nothing has been stored yet. A stored string is passed to valueOf,
   * so it must be a PlaylistStatus constant name, which is what putStatusPref writes.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(
        "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_efc3054663.PlaylistManager", Context.MODE_PRIVATE);
    return (localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
        : localPlaylistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_efc3054663.PlaylistManager.";
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and in isSaving it counts as saving too.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return localPlaylistStatus == PlaylistStatus.LOADING || localPlaylistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return localPlaylistStatus == PlaylistStatus.SAVING || localPlaylistStatus == PlaylistStatus.EXPANDING;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
   * error broadcast carrying the filename, which may be null. Success sets SAVED and broadcasts
   * PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist paramPlaylist, String filename)
  {
    if ((paramPlaylist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change is persisted with commit, which writes synchronously, so a getStatus call
   * made right afterwards already sees it.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    putStatusPref("STATUS", paramPlaylistStatus);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.garsatix.kshslwdjrmx.Audioplayer_1586280847_efc3054663.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void putStatusPref(String key, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences(
        "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_efc3054663.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(key, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.garsatix.kshslwdjrmx.Audioplayer_1586280847_efc3054663.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The extra reports the current status, so callers must call setStatus before broadcastError,
    // as each one here does.
    localIntent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      localIntent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      localIntent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // All broadcast helpers rely on this manager, and onCreate runs before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is left to finish. A loader in any other status is marked CANCELLED so that
    // it stops.
    if (this.status != PlaylistStatus.SAVING && this.loader != null
        && (this.loader.isRunning() || this.loader.isPending()))
    {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // Intents arrive here one at a time on the worker thread.
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if ("com.garsatix.kshslwdjrmx.Audioplayer_1586280847_efc3054663.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = paramIntent.getStringExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME");
        // The default of one day applies only when the extra is absent.
        long maxAgeMillis = paramIntent.getLongExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);
        if (filename != null && !"".equals(filename))
        {
          Playlist localPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Any cancellation wins over the result: the service flag, the loader, or an expander
          // left from an earlier EXPAND handled by this instance.
          if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
              && (this.expander == null || !this.expander.isCancelled()))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localIntent = new Intent();
                localIntent.setAction("com.garsatix.kshslwdjrmx.Audioplayer_1586280847_efc3054663.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast is sent, so receivers that call
                // getCurrentPlaylist see it.
                currentPlaylist = localPlaylist;
                localIntent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME", filename);
                localIntent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.PLAYLIST_ID",
                    localPlaylist.id);
                this.broadcastManager.sendBroadcast(localIntent);
              }
              return;
            }
            // Reached with a null playlist and no cancellation. The status extra tells why, e.g.
            // STALE or NOT_FOUND, or LOADING when the loader reported an error.
            Intent localIntent = new Intent();
            localIntent.setAction("com.garsatix.kshslwdjrmx.Audioplayer_1586280847_efc3054663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(localIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A missing or empty filename never reaches the loader.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.garsatix.kshslwdjrmx.Audioplayer_1586280847_efc3054663.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the playlist already in memory; with none, it ends in
        // ERROR_EXPANDING with no ids.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // Each of the four ids is later passed to getStringArray, so each must name a
          // string-array resource.
          int filesResId = paramIntent.getIntExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = paramIntent.getStringExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME");
          // Saving needs the flag and a filename that is not empty. A null filename passes this
          // test and is then rejected by savePlaylist with ERROR_SAVING.
          if (!"".equals(filename)
              && paramIntent.getBooleanExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
          {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          // A cancel that arrived before building skips the expander entirely.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // The expander takes id and title, then description, author and category from the
              // source playlist; expand merges the four arrays and build yields the new playlist.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] files = localResources.getStringArray(filesResId);
                String[] titles = localResources.getStringArray(titlesResId);
                String[] descriptions = localResources.getStringArray(descriptionsResId);
                String[] trackTypes = localResources.getStringArray(trackTypesResId);
                this.expander.description = playlist.description;
                this.expander.author = playlist.author;
                this.expander.category = playlist.category;
                expandedPlaylist = this.expander.expand(files, titles,
                    descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after building, so a cancel during expansion discards even a finished result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Order: notify AudioService, replace currentPlaylist, broadcast, then optionally
            // save; the save's final status overrides EXPANDED.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.garsatix.kshslwdjrmx.Audioplayer_1586280847_efc3054663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              localIntent.putExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.garsatix.kshslwdjrmx.Audioplayer_1586280847_efc3054663.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again itself and validates the filename.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
            paramIntent.getStringExtra("com.garsatix.kshslwdjrmx.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation is handled in onStartCommand
      "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_efc3054663.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int flags, int startId)
  {
    if (paramIntent != null
        && "com.garsatix.kshslwdjrmx.Audioplayer_1586280847_efc3054663.PlaylistManager.action.CANCEL".equals(paramIntent.getAction()))
    {
      this.cancelled = true;
      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null)
        this.expander.cancel();
      // Stopping the service triggers onDestroy, which repeats the cancellation of any loader or
      // expander still running or pending.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, flags, startId);
  }
}
