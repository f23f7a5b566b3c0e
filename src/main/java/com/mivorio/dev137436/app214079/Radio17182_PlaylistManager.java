/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts that carry a status name, a file name or a
 * playlist id. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so static helpers such as isExpanding can check progress from any component
 * without a service instance. The playlist being worked on lives in a static field: a load fills
 * it, an expand builds a larger playlist from it and from string-array resources and then replaces
 * it, and a save writes it to private app storage. A cancel intent is acted on in onStartCommand
 * on the main thread, so it can flag a task that is still running on the worker.
 */
package com.mivorio.dev137436.app214079;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app214079.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app214079.Playlist.PlaylistExpander.ExpanderState;
import com.mivorio.dev137436.app214079.Playlist.PlaylistFile;
import com.mivorio.dev137436.app214079.Playlist.PlaylistFile.TaskState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio17182_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev137436.app214079.Radio17182.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app214079.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.mivorio.dev137436.app214079.Radio17182.PlaylistManager";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_ERROR_BROADCAST =  ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED_BROADCAST =  ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST =  ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED_BROADCAST =  ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST =  ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing clears it, so it stays set for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcasts read this copy rather than
	 * SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept as fields, like fileTask below, so onStartCommand and onDestroy can cancel whichever
	 * task is in flight.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistFile fileTask;
	/**
	 * Static so the playlist outlives a service instance, which stops once its queue is empty, and
	 * so getCurrentPlaylist works without a running service.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio17182_PlaylistManager() {
		super("Radio17182_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;	
	}
	
	/**
	 * Max age 0 turns off the staleness test in loadPlaylist; a load intent sent without this
	 * extra gets one day (86,400,000 ms) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio17182_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
	    		PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio17182_PlaylistManager.currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a load or expand that is already running; the intent still goes to super and is later
		// ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
	        stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// A cancel can show up in the service flag or in either task's own state, so
					// all three are checked before any result is reported.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// not loaded
				        broadcastIntent = new Intent();
				        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
				        // so receivers can tell why nothing was loaded.
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
					        // playlist loaded
					        broadcastIntent = new Intent();
					        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // currentPlaylist is replaced before the broadcast is sent, so
					        // receivers that call getCurrentPlaylist see the new playlist.
					        currentPlaylist = playlist;
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from whatever playlist an earlier load or expand left; if there
				// is none, it ends in ERROR_EXPANDING with no id.
				Playlist expandedPlaylist = currentPlaylist;
				String playlistId = expandedPlaylist != null ? expandedPlaylist.id : null;
				if (expandedPlaylist != null) {
					// Each id must name a string-array resource, because getStringArray throws
					// Resources.NotFoundException for any other id, including the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the save flag was sent and the filename is not the
					// empty string.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylist.id);
						return;
					} else {					
						if (playlist == null && expandedPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The base playlist's folder, type, description and extra are
								// copied into the expander so the built playlist keeps them.
								expander = new PlaylistExpander(expandedPlaylist.id, expandedPlaylist.name);
								if (expander != null) {
									String[] filesArray = res.getStringArray(filesResId);
									String[] titlesArray = res.getStringArray(titlesResId);
									String[] descriptionsArray = res.getStringArray(descriptionsResId);
									String[] trackTypesArray = res.getStringArray(trackTypesResId);
									expander.folder = expandedPlaylist.folder;
									expander.type = expandedPlaylist.type;
									expander.description = expandedPlaylist.description;
									expander.extra = expandedPlaylist.extra;								
									playlist = expander.withData(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}
					
					// The expander can be cancelled from the main thread while build runs, so this
					// check comes before the result is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. currentPlaylist is swapped afterwards.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
					        broadcastIntent = new Intent();
					        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = playlist;
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the broadcast; savePlaylist moves the status to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// While a save is in progress its file task is left alone so the write can finish;
		// otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.state == TaskState.PENDING || fileTask.state == TaskState.RUNNING)) {
				fileTask.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.state == ExpanderState.PENDING || expander.state == ExpanderState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
        // Assigned to the field before loading starts so a cancel can reach it mid-load.
        fileTask = new PlaylistFile();
        if (fileTask != null) {
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file yields NOT_FOUND rather than ERROR_LOADING.
			try {
				long start = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (fileTask.isCancelled() || fileTask.state == TaskState.ERROR) {
					return null;
				}
				// Age is measured from when loading began. Example: start 10,000 and lastModified
				// 4,000 give an age of 6,000, so with a 5,000 ms limit the result is STALE; a file
				// dated after start, with a negative age, is also STALE.
				long age = start - fileTask.lastModified;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// saved playlist is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// AudioService is told only about a fresh playlist; stale, missing, failed or
				// cancelled loads return null without notifying it.
				playlist = new Playlist(fileTask, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// saved playlist doesn't exist yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// loading saved playlist failed
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// fileTask now holds the save task, which onDestroy leaves running while the status is
			// SAVING.
			fileTask = new PlaylistFile(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				DataOutputStream out = null;
				try {
					fileTask.state = TaskState.RUNNING;
					// openFileOutput with MODE_PRIVATE writes into the app's private files
					// directory and replaces any existing file of that name.
					out = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(filename,
									Context.MODE_PRIVATE)));
					fileTask.write(out);
					fileTask.state = TaskState.DONE;
				} catch (IOException e) {
					fileTask.state = TaskState.ERROR;
					throw(e);
				} finally {
					// The stream is flushed before it is closed, and close runs even if flush
					// fails; any IOException from the write, flush or close reaches the outer
					// catch.
					if (out != null) {
						try {
							out.flush();
						} catch (IOException e) {
							throw(e);
						} finally {
							out.close();
						}
					}
				}
				
				// Reached only when writing, flushing and closing all succeeded; the early return
				// below keeps the error status from overwriting SAVED.
				setStatus(PlaylistStatus.SAVED);
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(broadcastIntent);	
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it stands at the time of the call, which each caller sets just
        // before.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			// commit writes synchronously, so a readStatus call made right afterwards from any
    			// component in the app sees the new value.
    			editor.commit();
    		}
    	}
    }
}
