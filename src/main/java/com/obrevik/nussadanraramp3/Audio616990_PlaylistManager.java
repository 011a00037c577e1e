/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest playlist in a static field that outlives each service instance. A load
 * reads a PlaylistFile, rejects it when its timestamp is outside the allowed age, and publishes a
 * Playlist. An expand copies the current playlist's metadata into a PlaylistBuilder, adds tracks
 * from four string-array resources, and may save the result; a save serializes the current
 * playlist. Every step records a ManagerStatus both in a volatile field and in private shared
 * preferences, so other components can poll it through the static checks, and each outcome goes
 * out as a local broadcast. Cancel intents are handled on the main thread in onStartCommand, which
 * flags the loader, the builder and the cancelled field that the worker checks afterwards.
 */
package com.obrevik.nussadanraramp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.obrevik.nussadanraramp3.Playlist.PlaylistBuilder;
import com.obrevik.nussadanraramp3.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves {@link Playlist}s in a background thread.
 * Results are reported through local broadcasts, and the current status is kept in shared preferences.
 */
public class Audio616990_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent by this service; every broadcast also carries CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.obrevik.nussadanraramp3.Audio616990.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.obrevik.nussadanraramp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obrevik.nussadanraramp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.obrevik.nussadanraramp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.obrevik.nussadanraramp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.obrevik.nussadanraramp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obrevik.nussadanraramp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obrevik.nussadanraramp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obrevik.nussadanraramp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obrevik.nussadanraramp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Private preference file that holds the last status under PREF_STATUS.
	 */
	private static final String PREFS_FILENAME = "com.obrevik.nussadanraramp3.Audio616990.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	// One day.
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	public static String getPrefsName() { return "com.obrevik.nussadanraramp3.Audio616990.PlaylistManager."; }
	/**
	 * Read by expand and save, and written by a successful load or expand and by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * creates and uses these objects.
	 */
	private volatile PlaylistFile playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
	/**
	 * Nothing here clears this flag, so after one cancel request every later load or expand on the
	 * same instance reports cancellation; saves ignore it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	public Audio616990_PlaylistManager() { super("Audio616990_PlaylistManager"); }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any onHandleIntent call, and every broadcast method depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any load or expansion still in progress.
		if (status != ManagerStatus.SAVING && playlistLoader != null)
		{
			// Only pending or running loads are flagged, and never during a save, because
			// savePlaylist reuses playlistLoader as the writer.
			if (playlistLoader.state == PlaylistFile.FileState.PENDING || playlistLoader.state == PlaylistFile.FileState.RUNNING)
				playlistLoader.state = PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null)
			if (playlistExpander.expandState == PlaylistBuilder.ExpandState.PENDING || playlistExpander.expandState == PlaylistBuilder.ExpandState.RUNNING)
				playlistExpander.cancel();
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel requests are handled here instead of waiting behind the running work.
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// Set first, so a step still running on the worker thread sees it at its next
				// check.
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = PlaylistFile.FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		// The cancel intent is still passed on and queued, but onHandleIntent has no branch for
		// it, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(ManagerStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day count as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty name fails before any loader exists; the filename extra is added
				// only when it is non-null.
				if (filename == null || "".equals(filename)) { setStatus(ManagerStatus.ERROR_LOADING); broadcastError(filename, null); return; }

				// Load a local playlist file, check data for correctness, broadcast
				// success or failure, and construct a Playlist object if possible.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation overrides the load result: a loaded playlist is dropped and
				// currentPlaylist is left unchanged, although loadPlaylist has already called
				// AudioService.onPlaylistLoaded.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled()))
					{ setStatus(ManagerStatus.CANCELLED_LOADING); broadcastError(filename, null); return; }
				if (playlist != null)
				{
					Intent result = new Intent();
					result.setAction(ACTION_PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast, so receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					result.putExtra(EXTRA_FILENAME, filename);
					result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(result);
				} else
				{
					Intent result = new Intent();
					result.setAction(ACTION_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Normally STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist, which
					// tells receivers why nothing was loaded.
					result.putExtra(EXTRA_STATUS, status.name());
					result.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(result);
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(ManagerStatus.EXPANDING);
				// Captured once, so the template stays fixed even if currentPlaylist changes
				// during expansion.
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist == null) { setStatus(ManagerStatus.ERROR_EXPANDING); broadcastError(null, null); return; }
				final String oldPlaylistId = templatePlaylist.id;
				// Each extra must name a string-array resource; when an extra is missing the id is
				// 0, which getStringArray rejects with Resources.NotFoundException.
				int rawFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int rawTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int rawDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int rawFormatsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename. An empty name turns it off here,
				// while a null name passes this test and then reaches savePlaylist, which reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand a ROM (prepackaged) Playlist, check data for correctness, broadcast
				// success or failure, and construct a Playlist object if possible.
				Playlist expandedPlaylist = null;
				// When the request is already cancelled, no expander is created: report the
				// cancellation once and stop here.
				if (cancelled) { setStatus(ManagerStatus.CANCELLED_EXPANDING); broadcastError(null, templatePlaylist.id); return; }
				else if (templatePlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Inflate the track data from the string-array resources named in the Intent.
						playlistExpander = new PlaylistBuilder(templatePlaylist.id, templatePlaylist.name);
						if (playlistExpander != null)
						{
							String[] files = resources.getStringArray(rawFilesResId);
							String[] titles = resources.getStringArray(rawTitlesResId);
							String[] descriptions = resources.getStringArray(rawDescriptionsResId);
							String[] formats = resources.getStringArray(rawFormatsResId);

							playlistExpander.title = templatePlaylist.title;
							playlistExpander.author = templatePlaylist.author;
							playlistExpander.description = templatePlaylist.description;
							playlistExpander.category = templatePlaylist.category;
							playlistExpander.activityClassName = templatePlaylist.className;

							// Create blank playlist and populate, then return it if possible.
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, formats).build();
						}
					}
				}
				// Checked after build, so a cancel that arrives during expansion discards the
				// result even when a playlist was built.
				if (playlistExpander != null && playlistExpander.isCancelled())
					{ setStatus(ManagerStatus.CANCELLED_EXPANDING); broadcastError(null, oldPlaylistId); return; }
				if (expandedPlaylist != null)
				{
					// Success. Update status and broadcast success.
					setStatus(ManagerStatus.EXPANDED);
					// AudioService is told before currentPlaylist is replaced and before listeners
					// hear of it.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Notify listeners of the expanded Playlist.
					if (expandedPlaylist != null)
					{
						Intent result = new Intent();
						result.setAction(ACTION_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the template, so a later SAVE writes the expanded playlist.
						currentPlaylist = expandedPlaylist;
						result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(result);
					}

					// Save the expanded Playlist to a local file if requested.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filenameToSave);
				} else
				{
					// Failure. Report error.
					setStatus(ManagerStatus.ERROR_EXPANDING);
					// The template's id tells receivers which expansion failed.
					broadcastError(null, oldPlaylistId);
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				setStatus(ManagerStatus.SAVING);
				String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever currentPlaylist holds; when nothing was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filenameToSave);
				return;
			}
		}
	}
	

	/**
	 * Returns a Playlist only when the load was neither cancelled nor failed and its timestamp is
	 * within the age limit; every other outcome returns null and leaves the reason in status. A
	 * load that is cancelled without failing leaves the status at LOADING for the caller's
	 * cancellation check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new PlaylistFile();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before reading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && playlistLoader.state != PlaylistFile.FileState.FAILED)
				{
					long myPlaylistAge = now - playlistLoader.timestamp;
					// A limit of 0 or less turns the check off, and a negative age (timestamp
					// after now) counts as stale. Example: with the one-day default, a file
					// stamped 90,000,000 ms earlier gives an age of 90,000,000 > 86,400,000, so
					// STALE.
					if (maxAgeMillis > 0 && (myPlaylistAge < 0 || myPlaylistAge > maxAgeMillis))
					{
						// This file's age is questionable or otherwise stale.
						setStatus(ManagerStatus.STALE);
					}
					else
					{
						playlist = new Playlist(playlistLoader, this);
						setStatus(ManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.state == PlaylistFile.FileState.FAILED)
					setStatus(ManagerStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe)
			{
				// Local file not found.
				setStatus(ManagerStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(ManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Replaces playlistLoader with a writer built from the playlist. A null playlist, a null or
	 * empty name, or an IOException all fall through to the shared error report at the bottom.
	 */
	private void savePlaylist(Playlist playlist, String filenameToSave)
	{
		if (playlist != null && filenameToSave != null && !"".equals(filenameToSave))
		{
			// Serialize playlist data to a local file for later retrieval.
			setStatus(ManagerStatus.SAVING);
			playlistLoader = new PlaylistFile(playlist);
			if (playlistLoader == null) return;
			try
			{
				playlistLoader.save(this, filenameToSave);
				setStatus(ManagerStatus.SAVED);
				broadcastSaved(filenameToSave);
				// Returning here is what keeps a successful save from also reaching the error
				// report below.
				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(ManagerStatus.ERROR_SAVING);
		broadcastError(filenameToSave, null);
	}

	/**
	 * The field and the preference are written together, so the status that broadcasts report
	 * matches what the static checks read from other components.
	 */
	private void setStatus(ManagerStatus status)
	{
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	private void storeStatus(String key, ManagerStatus value)
	{
		SharedPreferences myPreferences = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (myPreferences == null) return;
		SharedPreferences.Editor myEditor = myPreferences.edit();
		if (myEditor == null) return;
		myEditor.putString(key, value.name());
		// commit writes synchronously, so each status change is on disk before the next step and
		// costs a disk write on the worker thread.
		myEditor.commit();
	}

	/**
	 * Reads preferences rather than the field, so it works without a running instance, and returns
	 * UNKNOWN when no status has been stored.
	 */
	private static ManagerStatus readStatus(ContextWrapper context)
	{
		SharedPreferences myPreferences = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (myPreferences != null)
		{
			if (myPreferences.contains(PREF_STATUS))
				return ManagerStatus.valueOf(myPreferences.getString(PREF_STATUS, ManagerStatus.UNKNOWN.name()));
		}
		return ManagerStatus.UNKNOWN;
	}

	/**
	 * Nothing here resets the stored status when the service is created or destroyed, so these
	 * checks report the last status written, even one from an earlier run.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		ManagerStatus status = readStatus(context);
		return status == ManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		ManagerStatus status = readStatus(context);
		return status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		ManagerStatus status = readStatus(context);
		return status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING;
	}


	/**
	 * Passes 0 as the maximum age, so loads started this way skip the staleness check.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio616990_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Reports the status field at the time of the call, so callers set the error status first; the
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}


}
