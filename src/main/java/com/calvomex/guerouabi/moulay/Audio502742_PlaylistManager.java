/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action, and reports each outcome as a local broadcast carrying
 * a file name, playlist id or status name. Each status change goes through setStatus into shared
 * preferences as well as a volatile field, so the static readStatus helpers can tell other
 * components what the service is doing even when it is not running. A loaded or expanded playlist
 * becomes the static currentPlaylist, which later expand and save requests read. Cancel requests
 * are acted on in onStartCommand, before the intent is queued, by setting cancelRequested and
 * marking the file or expander in progress as cancelled.
 */
package com.calvomex.guerouabi.moulay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.calvomex.guerouabi.moulay.Playlist.PlaylistExpander;
import com.calvomex.guerouabi.moulay.Playlist.PlaylistFile;
import com.calvomex.guerouabi.moulay.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio502742_PlaylistManager extends IntentService {
    /**
     * Static fields are initialised in textual order, so this must stay above the action and
     * broadcast names that are built from it.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String STATUS_KEY = "com.calvomex.guerouabi.moulay.PlaylistManager.extra.STATUS";
    private static final String LOAD_PLAYLIST_INTENT = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_PLAYLIST_INTENT = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_PLAYLIST_INTENT = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_INTENT = ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

    private static final String FILENAME_EXTRA = "com.calvomex.guerouabi.moulay.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.calvomex.guerouabi.moulay.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.calvomex.guerouabi.moulay.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.calvomex.guerouabi.moulay.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.calvomex.guerouabi.moulay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.calvomex.guerouabi.moulay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.calvomex.guerouabi.moulay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_ID_EXTRA = "com.calvomex.guerouabi.moulay.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFS_FILENAME = "com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Static, so a playlist loaded by one service instance is still there for an expand or save
     * request handled by a later instance.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These four are volatile because onStartCommand and onDestroy read or change them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;

    public Audio502742_PlaylistManager() {
	    super("Audio502742_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check in loadPlaylist off. A load intent that lacks this extra
     * gets one day instead, from the default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent playlistIntent = new Intent(LOAD_PLAYLIST_INTENT, null, context, Audio502742_PlaylistManager.class);
        playlistIntent.putExtra(FILENAME_EXTRA, filename);
        playlistIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return playlistIntent;
    }

    /**
     * Returns null when the load was cancelled, the file is in the ERROR state, the playlist is
     * stale, the file is missing, or an IOException occurs. On cancel the status stays as the
     * caller left it, and ERROR gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;

        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the file is read, so the age is measured from when the
                // load began rather than from when it finished.
                long loadTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (! playlistFile.isCancelled() && (playlistFile.state != FileState.ERROR)) {
                    // Now check the age if we were given a valid age
                    long playlistAge = loadTime - playlistFile.timestamp;
                    // For example, with a one-day limit of 86,400,000 ms and a file stamped 25
                    // hours before loadTime, the age is 90,000,000 ms and the playlist is STALE. A
                    // negative age, meaning a timestamp later than loadTime, counts as stale too.
                    if (maxAgeMS > 0L && (playlistAge < 0L || playlistAge > maxAgeMS)) {
                        // Playlist exists but too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } // else
                } else if (playlistFile.state == FileState.ERROR) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } // else if
            } catch (FileNotFoundException e) {
                // This handler must come before the IOException handler. Otherwise it would be
                // unreachable, which is a compile error. A missing file gets its own NOT_FOUND
                // status, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // catch
        } // if

        return playlist;
    } // loadPlaylist

    /**
     * Reads the persisted status rather than the instance field, so it works from any context. It
     * gives UNKNOWN when no status has ever been written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        } // if

        return status;
    } // readStatus
    public static String getActionPrefix() {
        return "com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.";
    } // getActionPrefix

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    } // setCurrentPlaylist

    /**
     * Null or empty input is rejected with ERROR_SAVING and an error broadcast before any file is
     * opened. Otherwise the status moves to SAVING, and openFileOutput with MODE_PRIVATE replaces
     * any existing app-private file of that name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } // if

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistFile(playlist);
        DataOutputStream outputStream = null;

        if (playlistFile == null) {
            return;
        } // if

        try {
            playlistFile.state = FileState.SAVING;
            try {
                // The inner handler marks the file ERROR and rethrows, so the outer handler sets
                // the status and sends the error broadcast. The finally block flushes and then
                // closes, and its nested finally closes the stream even if the flush throws. An
                // exception from the flush or the close also reaches the outer handler, even after
                // the state was set to SAVED.
                outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                playlistFile.write(outputStream);
                playlistFile.state = FileState.SAVED;
            } catch (IOException e) {
                playlistFile.state = FileState.ERROR;
                throw e;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                }
            }

            // SAVED is set and announced only after the stream has been flushed and closed without
            // error. The broadcast carries only the file name.
            setStatus(PlaylistStatus.SAVED);
            Intent playlistIntent = new Intent();
            playlistIntent.setAction(PLAYLIST_SAVED_BROADCAST);
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistIntent.putExtra(FILENAME_EXTRA, filename);
            broadcastManager.sendBroadcast(playlistIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    } // savePlaylist

    /**
     * The field is set first, so a broadcastError call straight afterwards reads the new name.
     * commit() writes synchronously on the calling thread, so readStatus in another component sees
     * the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Store the current status
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, newStatus.name());
                editor.commit();
            }
        }
    } // setStatus

    /**
     * The status name comes from the field, so callers must call setStatus before this. The file
     * name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_KEY, status.name());

        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistID != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
        }

        broadcastManager.sendBroadcast(errorIntent);
    } // broadcastError

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * This and the next two helpers test the persisted status through readStatus, not a live
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
            return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
            return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any intent reaches onStartCommand or
        // onHandleIntent, so every broadcast path has a manager to use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file that is loading or saving is marked cancelled here unless the service status is
        // SAVING. The expander is cancelled only while it is pending or expanding.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == FileState.LOADING || playlistFile.state == FileState.SAVING)) {
            playlistFile.state = FileState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.state == PlaylistExpander.ExpanderState.EXPANDING || playlistExpander.state == PlaylistExpander.ExpanderState.PENDING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and so is any action not matched below.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_INTENT.equals(action)) {
                // Set the status to loading
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist
                Playlist playlist = null;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A load intent without this extra gets a one-day limit. buildLoadIntent always
                // sets 0, which means no limit.
                final long maxAgeMS = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);

                // A missing or empty file name ends the request at once with ERROR_LOADING and an
                // error broadcast, so none of the outcome broadcasts below are sent.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMS);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } // else


                // Broadcast the result of the loading
                if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // A cancel seen through the flag, the file or the expander replaces whatever
                    // status loadPlaylist set, even when a playlist was built.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist == null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                        // the file ended cancelled.
                        playlistIntent.putExtra(STATUS_KEY, status.name()); // status set in loadPlaylist()
                        playlistIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(playlistIntent);
                    } else {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful, uncancelled load. A failed
                        // load leaves the previous playlist in place for later requests.
                        currentPlaylist = playlist;
                        playlistIntent.putExtra(FILENAME_EXTRA, filename);
                        playlistIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.playlistId);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }//else
                }//else
} else
if (EXPAND_PLAYLIST_INTENT.equals(action)) {
    // Set the status to expanding
    setStatus(PlaylistStatus.EXPANDING);

    // Expanding works from the playlist already loaded. It is read into a local once so the rest
    // of the request uses a single object.
    Playlist existingPlaylist = currentPlaylist;
    if (existingPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
    }//if

    String playlistID = existingPlaylist.playlistId;
    Playlist playlist = null;
    String filename = null;
    boolean saveAfterExpanding = false;

    // Extract the resources
    int filesResourceID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
    int titlesResourceID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
    int descriptionsResourceID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
    int trackTypesResourceID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
    filename = intent.getStringExtra(FILENAME_EXTRA);

    // Expand the playlist
    if (!"".equals(filename)) {
        // A null file name also passes this test, because "".equals(null) is false. The flag is
        // then read, and the later savePlaylist call rejects the null name with ERROR_SAVING.
        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
    }//if

    // A cancel that arrived before expansion began skips building altogether.
    if (cancelRequested) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, existingPlaylist.playlistId);
    } else if (existingPlaylist != null) {
        Resources resources = getResources();

        if (resources != null) {
            playlistExpander = new PlaylistExpander(existingPlaylist.playlistId, existingPlaylist.title);
            if (playlistExpander != null) {
                // The four resource-id extras are preconditions. getStringArray throws
                // Resources.NotFoundException for an id that names no resource, such as the
                // default 0.
                String[] files = resources.getStringArray(filesResourceID);
                String[] titles = resources.getStringArray(titlesResourceID);
                String[] descriptions = resources.getStringArray(descriptionsResourceID);
                String[] trackTypes = resources.getStringArray(trackTypesResourceID);
                playlistExpander.folderPath = existingPlaylist.folderPath;
                playlistExpander.category = existingPlaylist.category;
                playlistExpander.group = existingPlaylist.group;
                playlistExpander.label = existingPlaylist.label;

                // addEntries returns an object whose build() produces the expanded playlist. Only
                // that result is announced and can be saved.
                playlist = playlistExpander.addEntries(files, titles, descriptions, trackTypes).build();
            }
        }// if
    }// else if

    // Broadcast the result of the expanding
    if (playlistExpander != null && playlistExpander.isCancelled()) {
        // A cancelled expander takes precedence, so even a playlist that was fully built is
        // discarded and reported as CANCELLED_EXPANDING.
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistID);
    } else {
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
        } else {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the newly built playlist, which currentPlaylist also becomes.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
                Intent playlistIntent = new Intent();
                playlistIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                playlistIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.playlistId);
                broadcastManager.sendBroadcast(playlistIntent);
            }//if

            // The save runs in the same worker call after the expanded broadcast. Receivers
            // therefore see the expanded broadcast first, then a saved or error broadcast, and the
            // status passes on to SAVING.
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }//if
        }//else
    }//else
} else// if
if (SAVE_PLAYLIST_INTENT.equals(action)) {
    // Saves whatever currentPlaylist holds now. savePlaylist sets SAVING again for valid input,
    // and sets ERROR_SAVING for a null playlist or a null or empty name.
    setStatus(PlaylistStatus.SAVING);

    // Save the current playlist
    String filename;
    filename = intent.getStringExtra(FILENAME_EXTRA);

    savePlaylist(currentPlaylist, filename);
} else // if
if (CANCEL_INTENT.equals(action)) {
    // Cancellation is handled in onStartCommand()
} // if
        }
    }

    /**
     * Runs before the intent is queued, so a cancel takes effect while an earlier request is still
     * running on the worker. The cancel intent is still passed on to super, and when
     * onHandleIntent later receives it, it does nothing. stopSelf leads to onDestroy, which also
     * cancels any work still in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handle cancel command
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_INTENT.equals(action)) {
                cancelRequested = true;

                if (playlistFile != null) {
                    playlistFile.state = FileState.CANCELLED;
                } // if

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                } // if

                stopSelf();

            } // if
        } // if

        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand
} // Audio502742_PlaylistManager
