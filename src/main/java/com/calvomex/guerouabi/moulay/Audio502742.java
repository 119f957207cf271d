/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView through PlaylistAdapter and
 * controls playback by sending action Intents to a bound AudioService; the service's local
 * broadcasts come back through AudioServiceReceiver and update the seek bar, title and play/pause
 * buttons. A second binding to AudioCacheService selects the cache file and starts CacheSyncTask,
 * which checks each track's cache state against the files on disk and refreshes the list when
 * anything changed. Loading, expanding and saving the playlist go to Audio502742_PlaylistManager
 * as service Intents, and PlaylistManagerReceiver reads each result back from the manager's
 * current playlist and merges it with the service's. onStart binds both services and registers the
 * three receivers, and onStop releases them, so service and receiver state is live only between
 * those calls. Shuffle and repeat modes are stored in a shared preferences file and applied to
 * both the activity's playlist and the service's.
 */
package com.calvomex.guerouabi.moulay;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport and indicator buttons and as the adapter's
 * row-click and context-menu listener, so a row tap arrives in onItemClick and a long press builds
 * its menu in onCreatePlaylistContextMenu.
 */
public class Audio502742 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistContextMenuListener
{
   private static boolean firstLaunch = true;
   /**
    * Static, so every instance of this activity shares it; isParentReachable asks it whether the
    * parent screen can be reached.
    */
   private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

   /**
    * Set from a toolbar swatch in onToolbarSwatchReady and used as the background of the music
    * controls bar.
    */
   private int toolbarColor;
   /**
    * Holds the last text passed to setTrackTitle, even while the title view is null, so that it
    * can be saved with the instance state and compared with the no_track string before a title is
    * overwritten or blanked.
    */
   private String statusText;
   /**
    * Taken from the LocalBinder when the service connects and cleared only in onDestroy, so after
    * onStop unbinds it can still refer to the service while serviceBound is false.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   /**
    * Set when the cache service connects and set to null in onStop; every use is null-checked, and
    * a null value makes the context-menu actions fall back to sending Intents to
    * AudioCacheService.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * startCacheSync cancels the previous task before it starts a new one, and onStop cancels the
    * running one.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Inflated by onCreateDialog for dialog 2 and kept so that updateTrackInfoViews and
    * onSaveInstanceState can reach the dialog's views.
    */
   private View trackInfoView;

   /**
    * Vertical scroll offset of the track info description. showTrackInfo and
    * prepareTrackInfoDialog reset it to 0, onSaveInstanceState saves it, and updateTrackInfoViews
    * scrolls back to it.
    */
   int trackInfoScrollY;

   /**
    * fillTrackInfo fills these track info fields and they are saved with the instance state;
    * fillTrackInfo sets artist, album and year to empty strings, so after it runs those rows are
    * hidden in the dialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The item whose metadata is being fetched for the track info dialog. It is saved as a
    * Parcelable, and a non-null value after a restart means a fetch was in progress.
    */
   AudioItem pendingTrackItem;
   /**
    * The running metadata task. onDestroy and the progress dialog's cancel listener cancel it, and
    * showTrackInfo and finishTrackInfoLoading clear it.
    */
   MetadataTask pendingTask;
   /**
    * Volatile because it is read from metadata-task callbacks as well as the main thread. When a
    * live item's URL equals this value, onPrepareDialog skips the network fetch and shows empty
    * metadata.
    */
   volatile String lastFailedUrl;

   /**
    * True when Playlist.isSaved reports a saved playlist. It enables reloading in onRestart and
    * saving in onStop, and it is kept across restarts with the instance state.
    */
   private boolean playlistExpandable;
   /**
    * onCreate sets this to false. When it is true, the first service connection or adapter refresh
    * plays track 0 and then clears it.
    */
   private boolean expandPending;
   private boolean retainingInstance;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Null until onCreateOptionsMenu finds the refresh item. While it is null,
    * startRefreshAnimation can only record the request in progressWhenReady.
    */
   private MenuItem refreshMenuItem;
   private boolean progressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever a saved
    * playlist exists.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
    * listeners clear it, and a restart restores it from the instance state.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private CacheItemCallback cacheServiceBinding;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Position of this class in the activity_000_classes array, found in onCreate; -1 when it is
    * not listed. The share fallbacks pass it to ActivityTitles.getTitle.
    */
   int activityIndex = -1;
   /**
    * Together with itemIndex this records one pending request to set a sound: code 1 ringtone, 2
    * notification or 3 alarm, plus the playlist index. The pair survives the trip to the
    * write-settings screen and the permission dialog, and -1 means no request is pending.
    */
   private int requestCode = -1;
   private int itemIndex = -1;
   /**
    * Read from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Alpha 0xDF over white until applyThemeColors replaces it with the toolbar theme's text color;
    * dimColor is the tint for inactive shuffle and repeat indicators.
    */
   private int textColor = 0xDFFFFFFF;
   private int dimColor = 0xDFFFFFFF;
   /**
    * serviceBindRequested is set as soon as bindService is called, before the connection arrives,
    * so that onStart does not bind twice; onStop unbinds when either flag is set.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   /**
    * These flags decide which context-menu entries appear and are checked again by their handlers.
    * Only sharing starts enabled.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareMenuEnabled = true;
   /**
    * Toggled on each blink tick, so the current-time text alternates between shown and hidden.
    */
   private boolean blinkVisible = false;
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index from the launching Intent's AutoPlayTrack extra, with -1 meaning none. It is used
    * once, either on service connection or in refreshPlaylistAdapter, and then reset to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Connection to AudioService. On connect it reconciles the activity's playlist with the one the
    * service holds, then carries out any pending autoplay.
    */
   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The cast assumes the service returns a LocalBinder; audioService is null-checked before
         // every use below.
         audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
         serviceBound = true;
         // Runs before the playlists are reconciled, so the seek bar and title show the service's
         // state right away.
         refreshPlaybackUi();

         // A service paused on this activity's playlist is shown by blinking the current time.
         if (audioService != null  &&  isPlaylistActive()  &&  audioService.getState() == AudioService.PlaybackState.Paused)
            startBlinking();

         if (playlist != null  &&  audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A non-empty service playlist that matches is adopted, so the list shows the
            // service's own current index and states. An empty or missing service playlist is
            // given the activity's playlist. A non-empty service playlist that does not match is
            // left as it is.
            if (servicePlaylist != null  &&  servicePlaylist.size() != 0)
            {
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  // Every hand-over here resets startIndex to 0 and switches auto start off, which
                  // leaves starting playback to the explicit play Intents.
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);

                  PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                  if (playlistAdapter != null)
                     playlistAdapter.setPlaylist(servicePlaylist);
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            }

            // An autoplay index from the launching Intent takes priority over a pending expansion.
            // Both flags are cleared so that a later reconnection does not play again; for
            // example, AutoPlayTrack 2 plays index 2 once and autoPlayTrack returns to -1.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               expandPending = false;
            }
            else if (expandPending)
            {
               playTrack(0);
               expandPending = false;
            }
         }

         // The indicators are redrawn from the stored preferences, which the activity and service
         // playlists follow.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // Only the flag changes; audioService keeps its old reference, and onStop still unbinds
         // because serviceBindRequested stays set.
         serviceBound = false;
      }
   };

   /**
    * Connection to AudioCacheService. On connect it selects the shared cache file, asks
    * AudioCacheLoader to merge in this screen's own cache file, and then starts a cache sync.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
         cacheBound = true;

         AudioCacheService cacheService = audioCacheService;
         // Selecting the shared file: with no map loaded the file is set directly; if another file
         // is current, that cache is saved and unloaded before the switch; if this file is already
         // current, nothing changes. The second argument of setCurrentFile is true only when a map
         // exists and no current filename is set.
         String cacheFilename = "audio_cache.dat";

         if (cacheFilename.length() > 0)
         {
            if (cacheService.cacheMap != null)
            {
               if (!cacheFilename.equals(cacheService.currentFilename))
               {
                  if (cacheService.currentFilename == null  ||  cacheService.currentFilename.length() <= 0)
                     cacheService.setCurrentFile(cacheFilename, true);
                  else
                  {
                     // Persist the current cache before switching to the new file
                     AudioCacheService.saveCache(cacheService.currentFilename, cacheService.cacheMap);
                     cacheService.unloadFile(cacheService.currentFilename);
                     cacheService.setCurrentFile(cacheFilename, false);
                  }
               }
            }
            else
               cacheService.setCurrentFile(cacheFilename, false);
         }

         // Next, this screen's own cache file is sent to AudioCacheLoader with MERGE_AND_DELETE
         // set, unless it is marked as not found or is already the current file.
         cacheFilename = "Audio502742_cache.dat";

         if (cacheFilename.length() > 0  &&  !AudioCacheService.isMarkedNotFound(cacheService, cacheFilename)
               &&  !cacheFilename.equals(cacheService.currentFilename))
         {
            Intent cacheLoaderIntent = new Intent(cacheService, AudioCacheLoader.class);

            cacheLoaderIntent.putExtra("com.calvomex.guerouabi.moulay.extra.FILENAME", cacheFilename);
            cacheLoaderIntent.putExtra("com.calvomex.guerouabi.moulay.extra.MERGE_AND_DELETE", true);
            cacheService.startService(cacheLoaderIntent);
         }

         // A sync needs both the cache service and a playlist. If the playlist is not built yet,
         // startCacheSync does nothing here, and refreshPlaylistAdapter starts it once the
         // playlist is ready.
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         cacheServiceBinding = null;
      }
   };

   /**
    * The tick alternates the current-time view between visible and invisible. startBlinking and
    * stopBlinking drive the controller's handler, runnable, delay and running flag directly.
    */
   private BlinkController blinkController = new BlinkController(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            if (blinkVisible)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);

            // The flag flips after it is applied, so the next tick shows the opposite state.
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Refreshes the seek bar and current time from the service and reposts itself one second later
    * only while the service is playing, so the loop ends by itself on pause or stop.
    */
   private Runnable seekBarUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // Both fields are checked on every run because onStop sets seekBar to null, which also
         // ends a loop that is already posted.
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getCurrentPosition();

               // A position of -1 means the service knows no position yet, so the text shows 0:00
               // rather than formatting -1.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(seekBarUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Checks each playlist item's cache entry against the files on disk and against the service's
    * playback, on a background thread, and returns whether any entry changed so that onPostExecute
    * can redraw the list. startCacheSync sets its activity field before execute, and the item
    * loops stop early once the task is cancelled.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      Audio502742 activity;

      @Override
      protected final Boolean doInBackground(Void... params)
      {
         boolean dataRefreshRequired = false;

         // Without both a playlist and the cache service there is nothing to check, and false
         // means no redraw.
         if (activity.playlist != null  &&  activity.audioCacheService != null)
         {
            String state = Environment.getExternalStorageState();
            // A read-only mount counts as available because the task only checks whether files
            // exist.
            boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            // Downloads of QUEUED items are started only when NetworkUtils reports wifi.
            boolean wifiAvailable = NetworkUtils.isOnWifi();

            if (activity.audioService != null)
            {
               // When the service plays another playlist, currentItem is AudioItem.empty(), and
               // isCurrentItem is only used together with samePlaylist, so no row is treated as
               // current.
               boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int listSize = activity.playlist.size();

               for (int i = 0;  i < listSize  &&  !isCancelled() ;  i++)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String downloadUrl = item.url;
                     // URLs are compared after normalizeUrl and without regard to case, so two
                     // spellings of one address that normalize to the same text count as the same
                     // track.
                     boolean isCurrentItem = (currentItem != null  &&  item.url != null  &&  currentItem.url != null  &&  AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url)));

                     if (activity.audioCacheService.hasItem(downloadUrl))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(downloadUrl);

                        // A notFound entry whose file is missing, or whose storage is unavailable,
                        // is marked as not in the cache and the list is redrawn; if the file is
                        // present, the entry is left unchanged.
                        if (cacheItem.notFound)
                        {
                           boolean foundOnDisk = storageAvailable  &&  activity.isCachedFileOnDisk(cacheItem.filename);

                           if (!foundOnDisk)
                           {
                              activity.audioCacheService.setItemInCache(downloadUrl, false);
                              dataRefreshRequired = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // A DOWNLOADED entry is confirmed in the cache when its file exists and
                           // reset to NONE when it does not; either way the list is redrawn.
                           boolean foundOnDisk = (storageAvailable  &&  activity.isCachedFileOnDisk(cacheItem.filename));

                           if (foundOnDisk)
                              activity.audioCacheService.setItemInCache(downloadUrl, true);
                           else
                              activity.audioCacheService.setItemStatus(downloadUrl, CacheItem.CacheState.NONE);

                           dataRefreshRequired = true;
                        }

                        CacheItem.CacheState itemState = cacheItem.state;

                        // QUEUED items start downloading on wifi if they are cacheable and not
                        // live. A PLAYING or STREAMING entry that is not the service's current
                        // item on this playlist is reset to STOPPED, so an old now-playing mark
                        // does not stay on another row.
                        if (wifiAvailable  &&  itemState == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isCacheable()  &&  !item.stream.isLive())
                              activity.audioCacheService.download(item.url);
                        }
                        else if ((itemState == CacheItem.CacheState.PLAYING  ||  itemState == CacheItem.CacheState.STREAMING)  &&  (!samePlaylist  ||  !isCurrentItem))
                        {
                           activity.audioCacheService.setItemStatus(downloadUrl, CacheItem.CacheState.STOPPED);
                           dataRefreshRequired = true;
                        }
                     }

                     // The service's current item is marked STREAMING or PLAYING while it plays
                     // and PAUSED while it is paused; in any other service state the loop moves to
                     // the next item without asking for a redraw.
                     if (samePlaylist  &&  isCurrentItem)
                     {
                        CacheItem.CacheState newState;

                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                              newState = CacheItem.CacheState.STREAMING;
                           else
                              newState = CacheItem.CacheState.PLAYING;
                        }
                        else
                        {
                           if (!activity.audioService.isPaused())
                              continue;

                           newState = CacheItem.CacheState.PAUSED;
                        }

                        activity.audioCacheService.setItemStatus(downloadUrl, newState);
                        dataRefreshRequired = true;
                     }
                  }
               }
            }
            else
            {
               // Without the audio service only the disk checks run, with the same rules as above.
               // Each continue skips the redraw flag when the entry did not change, and no
               // playback states are touched.
               int listSize = activity.playlist.size();

               for (int i = 0;  i < listSize  &&  !isCancelled() ;  i++)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String downloadUrl = item.url;

                     if (activity.audioCacheService.hasItem(downloadUrl))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(downloadUrl);

                        if (cacheItem.notFound)
                        {
                           boolean foundOnDisk = (storageAvailable  &&  activity.isCachedFileOnDisk(cacheItem.filename));

                           if (foundOnDisk)
                              continue;

                           activity.audioCacheService.setItemInCache(downloadUrl, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                              continue;

                           boolean foundOnDisk = (storageAvailable  &&  activity.isCachedFileOnDisk(cacheItem.filename));

                           if (foundOnDisk)
                              activity.audioCacheService.setItemInCache(downloadUrl, true);
                           else
                              activity.audioCacheService.setItemStatus(downloadUrl, CacheItem.CacheState.NONE);
                        }

                        dataRefreshRequired = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService cacheService = activity.audioCacheService;
         }

         return(dataRefreshRequired);
      }

      @Override
      protected final void onCancelled() {}

      @Override
      protected final void onPostExecute(Boolean dataRefreshRequired)
      {
         // Nothing happens after cancellation or when the list view is gone; one
         // notifyDataSetChanged covers all entries that changed.
         if (!isCancelled()  &&  dataRefreshRequired  &&  activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * False for a null URL and for the URL stored as lastFailedUrl. For example, with lastFailedUrl
    * "a", the URL "b" gives true and "a" gives false.
    */
   private boolean differsFromLastFailure(String url)
   {
      return (url != null  &&  !url.equals(lastFailedUrl));
   }

   /**
    * True only when the service is known and its playlist matches the activity's by
    * isSamePlaylist. Most UI updates and service commands depend on it, so the screen does not
    * show or control another playlist's playback.
    */
   private boolean isPlaylistActive()
   {
      return (audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * The filename is resolved through the cache service's getFilePath; a null or empty name, or no
    * bound cache service, counts as not on disk.
    */
   private boolean isCachedFileOnDisk(String filename)
   {
      return (audioCacheService != null  &&  filename != null  &&  filename.length() > 0  &&  new File(audioCacheService.getFilePath(filename)).exists());
   }

   /**
    * Before API level 23 changing system settings needs no runtime grant, so true is returned;
    * from 23 on Settings.System.canWrite decides.
    */
   private boolean canWriteSettings()
   {
      boolean result = true;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         result = Settings.System.canWrite(this);

      return(result);
   }

   /**
    * A phone type of NONE means the device cannot take calls, so a ringtone is refused in
    * setAsSound. If the TelephonyManager is missing, telephony is assumed to be present.
    */
   private boolean hasTelephony()
   {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      boolean result = true;

      if (tm != null)
         result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

      return(result);
   }

   /**
    * Posts the first tick after the controller's delay; the running flag keeps a second call from
    * scheduling a duplicate tick.
    */
   private void startBlinking()
   {
      if (blinkController != null)
      {
         BlinkController controller = blinkController;

         if (!controller.running)
         {
            controller.handler.postDelayed(controller.blinkRunnable, controller.delayMillis);
            controller.running = true;
         }
      }
   }

   /**
    * Removes any pending tick and makes the time visible, so blinking never ends with the text
    * hidden. If the time view was never looked up, nothing is reset, including the running flag.
    */
   private void stopBlinking()
   {
      if (blinkController != null  &&  currentTimeView != null)
      {
         BlinkController controller = blinkController;

         controller.handler.removeCallbacks(controller.blinkRunnable);
         controller.running = false;
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * A single Toast is created on first use and reused, so each call replaces its text and shows
    * it again; null or empty text is ignored.
    */
   private void showToast(String text)
   {
      if (text != null  &&  text.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * Only the ringtone, notification and alarm types (1, 2 and 4) are valid. Any other value,
    * including 3, throws. Callers turn the alarm menu group 3 into type 4 before calling.
    */
   private String getSoundTypeName(int type)
   {
      int resId;

      switch(type)
      {
      case RingtoneManager.TYPE_RINGTONE:
         resId = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         resId = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_ALARM:
         resId = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }

      return(getString(resId));
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Turns the service's local broadcasts into UI changes. Every broadcast is ignored unless the
    * activity's playlist is the one the service plays.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlaylistActive())
            return;

         if ("com.calvomex.guerouabi.moulay.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.calvomex.guerouabi.moulay.extra.STATE");
            // valueOf throws when the extra is missing or is not the name of a PlaybackState.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

            switch (playbackState)
            {
            // While a track prepares, its title is shown, the pause button replaces play, and
            // progress is reset to 0:00.
            case Preparing:
               if (audioService != null)
                  setTrackTitle(audioService.getTitle());

               updatePlayPauseButtons(true);
               stopBlinking();

               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTimeText("0:00");
               break;
            // On stop the title is cleared unless it already shows no_track, so the stopped
            // track's name does not stay but the no-track message does.
            case Stopped:
               resetSeekBar();
               updatePlayPauseButtons(false);
               stopBlinking();

               if (statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
                  setTrackTitle("");

               break;
            // refreshPlaybackUi reloads the duration and restarts the one-second seek bar updater
            // for the new track.
            case Playing:
               refreshPlaybackUi();
               updatePlayPauseButtons(true);
               stopBlinking();
               break;
            case Paused:
               updatePlayPauseButtons(false);
               startBlinking();
               break;
            default:
               break;
            }

            // Every state change redraws the list because its rows show the per-item playback
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.calvomex.guerouabi.moulay.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.calvomex.guerouabi.moulay.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.calvomex.guerouabi.moulay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlaying = intent.getStringExtra("com.calvomex.guerouabi.moulay.extra.NOW_PLAYING_TEXT");

            // Empty text shows no_track. While the service is stopped the title is blanked
            // instead, unless it already reads no_track, which matches the Stopped case above.
            if (nowPlaying == null  ||  nowPlaying.length() == 0)
               nowPlaying = getString(R.string.no_track);
            else if (audioService != null  &&  audioService.getState() == AudioService.PlaybackState.Stopped  &&  statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
               nowPlaying = "";

            setTrackTitle(nowPlaying);
         }
         else if ("com.calvomex.guerouabi.moulay.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.calvomex.guerouabi.moulay.broadcast.ERROR".equals(action))
         {
            // The error text replaces the title only when the broadcast carries one.
            String errorMessage = intent.getStringExtra("com.calvomex.guerouabi.moulay.extra.ERROR_MESSAGE");

            if (errorMessage != null)
               setTrackTitle(errorMessage);
         }
      }
   }

   /**
    * Handles the playlist manager's results: a loaded or expanded playlist replaces the
    * activity's, a failed load starts an expansion, and an expansion error stops the refresh
    * animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // samePlaylist is worked out before playlist is replaced. It is true when the service
            // has no playlist or one matching the old playlist, and only then is the service
            // explicitly given the new one. The current shuffle and repeat preferences are applied
            // to the loaded playlist, which replaces whatever modes it was stored with.
            boolean samePlaylist = (audioService != null  &&  (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSamePlaylist(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Get loaded playlist
            Playlist loadedPlaylist = Audio502742_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // mergePlaylist carries the service's current track and state into the new playlist
               // before the adapter redraws, and savePlaylist then writes it back through the
               // manager.
               mergePlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               savePlaylist();

               if (samePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshPlaybackUi();

               // A service paused on this playlist gets the blinking time back, since
               // refreshPlaybackUi only sets buttons and text.
               if (audioService != null  &&  isPlaylistActive()  &&  audioService.getState() == AudioService.PlaybackState.Paused)
                  startBlinking();
            }
         }
         else if ("com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // When loading yields no playlist, expansion rebuilds it from the resource arrays and
            // saves the result.
            expandPlaylist();
         }
         else if ("com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Handled like a loaded playlist, except there is no save here because expandPlaylist
            // asks the manager to save after expanding; the refresh animation stops whether or not
            // a playlist arrived.
            boolean samePlaylist = (audioService != null  &&  (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSamePlaylist(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Get expanded playlist
            Playlist expandedPlaylist = Audio502742_PlaylistManager.getCurrentPlaylist();

            if (expandedPlaylist != null)
            {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               mergePlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (samePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            stopRefreshAnimation();
         }
         else if ("com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.calvomex.guerouabi.moulay.PlaylistManager.extra.STATUS");

            if (status != null)
            {
               // valueOf throws on a status name that is not a PlaylistStatus; of the error
               // statuses, only ERROR_EXPANDING has a visible effect, stopping the refresh
               // animation.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

               switch(playlistStatus)
               {
               case ERROR_EXPANDING:
                  stopRefreshAnimation();
                  break;
               case ERROR_LOADING:
                  break;
               case ERROR_SAVING:
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.calvomex.guerouabi.moulay.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.calvomex.guerouabi.moulay.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Request code 50 is the return from the write-settings screen opened by
    * requestWriteSettingsPermission. The result code is not used; canWriteSettings is checked
    * directly. If the grant now holds, the stored sound request goes on to requestSoundPermission,
    * otherwise it is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch(requestCode)
      {
         case 50:
         {
            if (canWriteSettings())
            {
               if (this.requestCode != -1  &&  itemIndex != -1)
                  requestSoundPermission(this.requestCode, this.itemIndex);
            }
            else
            {
               this.requestCode = -1;
               this.itemIndex = -1;
            }
            break;
         }
         default:
         {
            break;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();

         // Gives the service the activity's playlist and asks it to play from the playlist's
         // current index, or from index 0 when there is no playlist, with player type 0.
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(this.playlist);
               audioService.startIndex = 0;

               Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

               int index = 0;
               int playerType = 0;

               if (playlist != null)
                  index = playlist.getCurrentIndex();

               playIntent.putExtra("com.calvomex.guerouabi.moulay.extra.TRACK_INDEX", index);
               playIntent.putExtra("com.calvomex.guerouabi.moulay.extra.PLAYER_TYPE", playerType);
               startService(playIntent);
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
         }
         else if (id == R.id.prev)
         {
            // When the service plays this playlist, the service moves to the previous track;
            // otherwise only the local playlist's current index moves, so the highlighted row
            // changes without starting playback.
            if (isPlaylistActive())
            {
               Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(prevIntent);
            }
            else if (playlist != null)
            {
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.next)
         {
            // Same split as previous; the local advance is flagged as MANUAL.
            if (isPlaylistActive())
            {
               Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(nextIntent);
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceTrigger.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Toggles between the two shuffle modes, and the toast names the new one.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat)
         {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio502742_activity_title);
   }

   /**
    * The menu item id carries the playlist index and the group id the action, both set in
    * onCreatePlaylistContextMenu. An id of -1 and unknown groups go to the superclass, and every
    * known group returns true even when its guard stops the action.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int itemNum = item.getItemId();

      if (itemNum != -1)
      {
         switch(item.getGroupId())
         {
         // Setting a sound first needs the write-settings grant, obtained through the settings
         // screen and resumed in onActivityResult, and then storage permission. The group number
         // doubles as the request code, 1 to 3.
         case 1:
         {
            if (ringtoneAllowed)
            {
               if (canWriteSettings())
                  requestSoundPermission(1, itemNum);
               else
                  requestWriteSettingsPermission(1, itemNum);
            }

            break;
         }
         case 2:
         {
            if (notificationAllowed)
            {
               if (canWriteSettings())
                  requestSoundPermission(2, itemNum);
               else
                  requestWriteSettingsPermission(2, itemNum);
            }

            break;
         }
         case 3:
         {
            if (alarmAllowed)
            {
               if (canWriteSettings())
                  requestSoundPermission(3, itemNum);
               else
                  requestWriteSettingsPermission(3, itemNum);
            }

            break;
         }
         // Shares the item's formatted now-playing text as plain text; with no matching item or no
         // playlist a toast explains instead.
         case 4:
         {
            if (shareAllowed)
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemNum);

                  if (audioItem != null)
                  {
                     String shareText = formatNowPlaying(audioItem);

                     if (shareText.length() == 0)
                        shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                     Intent shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                     startActivity(shareIntent);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            break;
         }
         // Stores the item and opens progress dialog 3, whose onPrepareDialog starts the metadata
         // fetch for pendingTrackItem.
         case 6:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemNum);

               if (audioItem != null)
               {
                  audioItem.stream.isLive();
                  pendingTrackItem = audioItem;
                  showDialog(3);
               }
            }

            break;
         }
         // Download and play: builds a PendingIntent that plays this index in AudioService,
         // carrying the playlist id, the manager's action prefix, the title and a further
         // PendingIntent that reloads the saved playlist, and hands it to the cache download as
         // the autoplay Intent. Each PendingIntent gets its own RequestIdGenerator id, so the two
         // do not match and replace each other.
         case 11:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemNum);

               if (audioItem != null  &&  audioItem.isCacheable()  &&  !audioItem.stream.isLive())
               {
                  int queryId = RequestIdGenerator.next();
                  Playlist playlist = this.playlist;
                  String title = audioItem.title;

                  Intent autoplayIntent = new Intent("com.calvomex.guerouabi.moulay.audio.action.PLAY", null, this, AudioService.class);
                  autoplayIntent.putExtra("com.calvomex.guerouabi.moulay.extra.TRACK_INDEX", itemNum);
                  autoplayIntent.putExtra("com.calvomex.guerouabi.moulay.extra.PLAYER_TYPE", 0);

                  if (playlist != null)
                     autoplayIntent.putExtra("com.calvomex.guerouabi.moulay.extra.PLAYLIST_ID", playlist.playlistId);

                  autoplayIntent.putExtra("com.calvomex.guerouabi.moulay.extra.PLAYLIST_MANAGER_PREFIX", Audio502742_PlaylistManager.getActionPrefix());

                  if (title != null  &&  !title.isEmpty())
                     autoplayIntent.putExtra("com.calvomex.guerouabi.moulay.extra.TITLE", title);

                  Intent loadIntent = Audio502742_PlaylistManager.buildLoadIntent(this, "Audio502742_playlist.json");
                  autoplayIntent.putExtra("com.calvomex.guerouabi.moulay.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));

                  PendingIntent autoplayPendingIntent = PendingIntent.getService(this, queryId, autoplayIntent, 0);

                  if (autoplayPendingIntent != null)
                  {
                     // Without a bound cache service, the same request is sent as a DOWNLOAD
                     // Intent, which also starts the service.
                     if (audioCacheService != null)
                        audioCacheService.startDownload(audioItem.url, false, true, autoplayPendingIntent);
                     else
                     {
                        Intent downloadIntent = new Intent("com.calvomex.guerouabi.moulay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.calvomex.guerouabi.moulay.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.calvomex.guerouabi.moulay.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.calvomex.guerouabi.moulay.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                        startService(downloadIntent);
                     }
                  }
                  else
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }

            break;
         }
         // Plain download, under the same cacheable and not-live condition as the menu entry.
         case 12:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemNum);

               if (audioItem != null  &&  audioItem.isCacheable()  &&  !audioItem.stream.isLive())
               {
                  if (audioCacheService != null)
                     audioCacheService.download(audioItem.url);
                  else
                  {
                     Intent downloadIntent = new Intent("com.calvomex.guerouabi.moulay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.calvomex.guerouabi.moulay.extra.FROM_URI", audioItem.url);
                     downloadIntent.putExtra("com.calvomex.guerouabi.moulay.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }

            break;
         }
         // Only QUEUED or DOWNLOADING entries can be cancelled, and only while the cache service
         // is bound; the cancel Intent goes to FileDownloader with the URL, the current time and
         // the current cache filename.
         case 13:
         {
            if (playlist != null  &&  audioCacheService != null)
            {
               AudioItem audioItem = playlist.getItem(itemNum);

               if (audioItem != null)
               {
                  AudioCacheService cacheService = audioCacheService;
                  String fromUri = audioItem.url;

                  if (cacheService.cacheMap != null  &&  fromUri != null  &&  fromUri.length() > 0)
                  {
                     CacheItem.CacheState itemStatus = cacheService.cacheMap.getItemState(fromUri);

                     if (itemStatus == CacheItem.CacheState.QUEUED  ||  itemStatus == CacheItem.CacheState.DOWNLOADING)
                     {
                        Intent cancelIntent = new Intent("com.calvomex.guerouabi.moulay.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);

                        cancelIntent.putExtra("com.calvomex.guerouabi.moulay.extra.FROM_URI", fromUri);
                        cancelIntent.putExtra("com.calvomex.guerouabi.moulay.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.calvomex.guerouabi.moulay.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);

                        cacheService.startService(cancelIntent);
                     }
                  }
               }
            }

            break;
         }
         // Both entries call playTrack; they differ only in their menu label, which depends on
         // whether the file is cached.
         case 14:
         case 15:
         {
            playTrack(itemNum);

            break;
         }
         // Pauses whatever the service is playing, provided the service plays this playlist and
         // the index is playable; auto start is switched off first.
         case 16:
         {
            if (audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.canPlayIndex(itemNum))
            {
               audioService.startIndex = 0;
               audioService.setAutoStart(false);

               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }

            break;
         }
         case 17:
         {
            if (audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.canPlayIndex(itemNum))
            {
               audioService.startIndex = 0;
               audioService.setAutoStart(false);

               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }

            break;
         }
         // Restart: in the active playlist the service seeks to 0 and the stored progress is
         // cleared; otherwise only the stored progress is reset, which needs the cache service.
         // The list redraws only if one of these happened.
         case 18:
         {
            if (audioService != null  &&  playlist != null)
            {
               boolean handled = false;

               if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.canPlayIndex(itemNum))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);

                  if (audioCacheService != null)
                     audioCacheService.setItemProgress(playlist.getItemUrl(itemNum), 0);

                  handled = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setItemProgress(playlist.getItemUrl(itemNum), 0);
                  handled = true;
               }

               if (handled)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }

            break;
         }
         // Deletes the cached file, directly through the bound service or with a DELETE Intent
         // when the service is not bound.
         case 19:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemNum);

               if (audioItem != null)
               {
                  if (audioCacheService != null)
                     audioCacheService.deleteFromCache(audioItem.url);
                  else
                  {
                     Intent deleteIntent = new Intent("com.calvomex.guerouabi.moulay.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.calvomex.guerouabi.moulay.extra.FROM_URI", audioItem.url);
                     startService(deleteIntent);
                  }
               }
            }

            break;
         }
         default:
            return super.onContextItemSelected(item);
         }

         return(true);
      }
      else
         return super.onContextItemSelected(item);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio502742_activity_title);
      // With NO_ID the inflated root keeps the id from its own layout; if inflation returns null,
      // the stub is hidden.
      ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

      if (musicControlsStub != null)
      {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         musicControlsStub.setInflatedId(View.NO_ID);

         if (musicControlsStub.inflate() == null)
            musicControlsStub.setVisibility(View.GONE);
      }

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);

      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         shuffleButton.setOnClickListener(this);

      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
         repeatButton.setOnClickListener(this);

      // The list owns a LinearLayoutManager kept in layoutManager, which savePlaybackState and
      // refreshPlaylistAdapter use to save and restore the scroll position.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (activityIndex == -1)
      {
         String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
         String className = this.getClass().getName();
         String packageName = this.getPackageName();
         int length = activityClasses.length;
         boolean found = false;

         packageName += ".";

         // Matches the fully qualified class name against package + "." + each entry. For example,
         // entry "Audio502742" matches com.calvomex.guerouabi.moulay.Audio502742. No match leaves
         // -1.
         for (int i = 0;  i < length  &&  !found;  i++)
         {
            if (className.equals(packageName + activityClasses[i]))
            {
               activityIndex = i;
               found = true;
            }
         }

         if (!found)
            activityIndex = -1;
      }

      // Set when the track info dialog was showing or being fetched before the restart
      boolean trackInfoRequested = false;

      // The restore uses the same keys onSaveInstanceState writes, including the "LastBad7Html"
      // key for lastFailedUrl.
      if (savedInstanceState != null)
      {
         trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoRequested;
         lastFailedUrl = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

         // A saved pending item means a fetch was running, so track info counts as requested; that
         // switches the playlist load below from a one-day max age to 0.
         if (pendingTrackItem != null)
            trackInfoRequested = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");

         if (statusText != null)
            setTrackTitle(statusText);

         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent startIntent = getIntent();

      if (startIntent != null)
      {
         autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      }

      expandPending = false;

      // While the manager is already loading or expanding, no new request is made. Otherwise a
      // saved playlist is reloaded through the manager, or a playlist is built directly from the
      // four resource arrays with the same key and class name that expandPlaylist uses.
      if (!Audio502742_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isSaved(this);

         if (playlistExpandable)
         {
            needRefreshAction = true;
            loadPlaylistIfStale(!showingTrackInfo  &&  !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
         }
         else
         {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

            builder.key = "Audio502742/playlist_941838_729038_502742";
            builder.source = Playlist.PlaylistBuilder.Source.RESOURCES;

            Resources resources = getResources();
            builder.addTracks(resources.getStringArray(R.array.Audio502742_track_files),
                  resources.getStringArray(R.array.Audio502742_track_titles),
                  resources.getStringArray(R.array.Audio502742_track_descriptions),
                  resources.getStringArray(R.array.Audio502742_track_types));

            builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.className = this.getClass().getName();

            // refreshPlaylistAdapter also starts the cache sync and handles any autoplay once the
            // service is bound.
            playlist = builder.build();
            refreshPlaylistAdapter();
         }
      }
      else
      {
         // On a fresh start while the manager is busy, the refresh flags come from the
         // saved-playlist check; after a restart they keep the values restored from the bundle.
         if (savedInstanceState == null)
            needRefreshAction = playlistExpandable = Playlist.isSaved(this);

         if (Audio502742_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }

      // Volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdController.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
         displayRotation = display.getRotation();

      // -1 tells applyThemeColors to take the text color from the toolbar theme.
      applyThemeColors(-1);
   }

   /**
    * A swatch color of -1 leaves the controls background unchanged; text colors are reapplied
    * either way.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
   {
      if (swatchColor != -1)
      {
         toolbarColor = swatchColor;
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

         if (musicControls != null)
            musicControls.setBackgroundColor(toolbarColor);
      }

      applyThemeColors(swatchTextColor);
   }

   /**
    * -1 asks for the text color from the toolbar theme; if the theme attribute resolves to 0,
    * textColor keeps its current value. dimColor starts equal to textColor and is tinted when a
    * toolbar theme exists. Buttons, title and times get textColor, and the shuffle and repeat
    * indicators get dimColor.
    */
   private void applyThemeColors(int textColorArg)
   {
      if (textColorArg == -1)
      {
         int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

         if (toolbarTheme != 0)
         {
            textColorArg = ThemeUtils.getToolbarTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            textColor = textColorArg;
         }
      }
      else
         textColor = textColorArg;

      dimColor = textColor;

      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0)
         dimColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);

      ImageView playView = (ImageView)findViewById(R.id.play);

      if (playView != null)
         playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseView = (ImageView)findViewById(R.id.pause);

      if (pauseView != null)
         pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

      TextView trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setTextColor(textColor);

      TextView currentView = (TextView)findViewById(R.id.time_current);

      if (currentView != null)
         currentView.setTextColor(textColor);

      ImageView prevView = (ImageView)findViewById(R.id.prev);

      if (prevView != null)
         prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

      ImageView nextView = (ImageView)findViewById(R.id.next);

      if (nextView != null)
         nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

      ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);

      if (shuffleView != null)
         shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

      ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

      if (repeatView != null)
         repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

      TextView totalView = (TextView)findViewById(R.id.time_total);

      if (totalView != null)
         totalView.setTextColor(textColor);
   }

   /**
    * Cancels any metadata fetch so its callback does not reach a destroyed activity, and drops the
    * service reference.
    */
   @Override
   protected void onDestroy()
   {
      if (pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }

      pendingTrackItem = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * The fetch is over: no task or track is pending.
    */
   void finishTrackInfoLoading()
   {
      pendingTask = null;
      pendingTrackItem = null;
   }

   /**
    * The track info dialog opens at its top.
    */
   void prepareTrackInfoDialog()
   {
      trackInfoScrollY = 0;
   }

   /**
    * Fills the track info dialog's views from the trackInfo fields.
    */
   void updateTrackInfoViews()
   {
      {
         // Runs only while the dialog is flagged as showing and its view exists.
         if (showingTrackInfo  &&  trackInfoView != null)
         {
            TextView textView;
            View headerView;
            View lineView;

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);

            // An empty title shows track_has_no_title. Each later field shows or hides its
            // heading, divider and text together, depending on whether the field has text.
            if (textView != null)
               textView.setText(trackInfoTitle != null  &&  trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            headerView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0)
            {
               if (headerView != null)
                  headerView.setVisibility(View.VISIBLE);

               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);

               if (textView != null)
               {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headerView != null)
                  headerView.setVisibility(View.GONE);

               if (lineView != null)
                  lineView.setVisibility(View.GONE);

               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0)
            {
               if (headerView != null)
                  headerView.setVisibility(View.VISIBLE);

               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);

               if (textView != null)
               {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headerView != null)
                  headerView.setVisibility(View.GONE);

               if (lineView != null)
                  lineView.setVisibility(View.GONE);

               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null  &&  trackInfoYear.length() > 0)
            {
               if (headerView != null)
                  headerView.setVisibility(View.VISIBLE);

               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);

               if (textView != null)
               {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headerView != null)
                  headerView.setVisibility(View.GONE);

               if (lineView != null)
                  lineView.setVisibility(View.GONE);

               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0)
            {
               if (headerView != null)
                  headerView.setVisibility(View.VISIBLE);

               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);

               if (textView != null)
               {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headerView != null)
                  headerView.setVisibility(View.GONE);

               if (lineView != null)
                  lineView.setVisibility(View.GONE);

               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0)
            {
               if (headerView != null)
                  headerView.setVisibility(View.VISIBLE);

               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);

               if (textView != null)
               {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  // The scroll is posted so it runs after layout has measured the new text. The
                  // offset is 0 for freshly fetched info and the saved offset after a restart, and
                  // it is only applied when there is a description.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null)
                  {
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (headerView != null)
                  headerView.setVisibility(View.GONE);

               if (lineView != null)
                  lineView.setVisibility(View.GONE);

               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
         }
      }
   }

   /**
    * Dialog 2 refreshes its views each time it is shown. Dialog 3 starts the metadata fetch for
    * pendingTrackItem: a live stream uses ShoutcastMetadataTask unless its URL equals
    * lastFailedUrl, an asset is read through an AssetFileDescriptor, and any other URL uses
    * UrlMetadataTask. Every path ends in showTrackInfo.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == 2)
         updateTrackInfoViews();
      else if (id == 3)
      {
         final AudioItem podcastItem = pendingTrackItem;

         if (podcastItem != null)
         {
            if (podcastItem.stream.isLive())
            {
               if (differsFromLastFailure(podcastItem.url))
               {
                  pendingTrackItem = podcastItem;
                  MetadataResponse metadataResponse = new MetadataResponse()
                  {
                     @Override
                     public void processStreamMetadataFinish(StreamMetadata metadata)
                     {
                        showTrackInfo(podcastItem, metadata);
                     }
                  };
                  ShoutcastMetadataTask task = new ShoutcastMetadataTask(metadataResponse);
                  pendingTask = task;
                  task.execute(podcastItem.url);
               }
               else
                  showTrackInfo(podcastItem, StreamMetadata.empty());
            }
            else
            {
               pendingTrackItem = podcastItem;
               MetadataResponse metadataResponse = new MetadataResponse()
               {
                  @Override
                  public void processStreamMetadataFinish(StreamMetadata metadata)
                  {
                     showTrackInfo(podcastItem, metadata);
                  }
               };

               if (podcastItem.isAsset())
               {
                  AssetMetadataTask task = new AssetMetadataTask(metadataResponse);
                  pendingTask = task;

                  try
                  {
                     String assetFilename = podcastItem.url;
                     // The playlist's folder, when set, goes in front of the asset name; for
                     // example, folder "audio" and url "a.mp3" open "audio/a.mp3".
                     String assetFolder = playlist.folderPath;

                     if (assetFolder != null  &&  !"".equals(assetFolder))
                        assetFilename = assetFolder + "/" + assetFilename;

                     AssetFileDescriptor assetFd = getAssets().openFd(assetFilename);

                     task.execute(assetFd);
                  }
                  catch(IOException e)
                  {
                     // When the asset cannot be opened, the info dialog still appears with empty
                     // metadata, posted so it runs after this preparation returns.
                     e.printStackTrace();
                     pendingTask = null;
                     pendingTrackItem = null;

                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              showTrackInfo(podcastItem, StreamMetadata.empty());
                           }
                        });
                     }
                  }
               }
               else
               {
                  UrlMetadataTask task = new UrlMetadataTask(metadataResponse);
                  pendingTask = task;
                  task.execute(podcastItem.url);
               }
            }
         }
         else
         {
            // With no pending item, for example after a restart with nothing to fetch, the
            // progress dialog is removed, posted so it happens after its preparation finishes.
            if (handler != null)
            {
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(3);
                  }
               });
            }
         }
      }
   }

   /**
    * Managed dialogs are created once per id and reused until removeDialog, so these builders run
    * rarely and onPrepareDialog does the work for each showing.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog result = null;

      switch (id)
      {
      case 2:
      {
         // Both OK and cancel clear showingTrackInfo, so the dialog is not brought back by a later
         // restore.
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         AlertDialog.Builder builder = new AlertDialog.Builder(this);

         builder.setTitle(R.string.track_info_dialog_title);

         result = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               showingTrackInfo = false;
            }
         }).create();
         break;
      }
      case 3:
      {
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
         // showDialog(3) builds a new one; with no task running, the dialog is left as it is.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               if (pendingTask != null)
               {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingTrackItem = null;

                  removeDialog(3);
               }
            }
         });

         result = progressDialog;
         break;
      }
      default:
      {
         result = super.onCreateDialog(id);
         break;
      }
      }

      return result;
   }

   /**
    * Share is shown as an action when enabled and removed otherwise. The refresh item stays only
    * when needRefreshAction is set, and an animation requested before the menu existed starts here
    * through progressWhenReady.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = this.getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem shareMenuItem;

      if (shareMenuEnabled)
      {
         shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareMenuItem != null)
            {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (progressWhenReady)
            startRefreshAnimation();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Before each showing, marks the shuffle and repeat submenu entries that match the stored
    * preferences.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

      if (shuffleItem != null)
      {
         SubMenu subMenu = shuffleItem.getSubMenu();

         if (subMenu != null)
         {
            MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on);

            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

      if (repeatItem != null)
      {
         SubMenu subMenu = repeatItem.getSubMenu();

         if (subMenu != null)
         {
            Playlist.RepeatMode mode = getRepeatMode();
            int checkedId = R.id.repeat_mode_off;

            switch (mode)
            {
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);

            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * On returning from the background, an expandable playlist follows the manager's stored status:
    * EXPANDED expands again and SAVED reloads with a one-day max age. AdController.resume is
    * called only in this branch.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdController.resume();

         PlaylistStatus status = Audio502742_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
      }
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // The START Intent carries player type 0; onServiceConnected sets serviceBound once the
      // connection arrives.
      if (!serviceBound  &&  !serviceBindRequested)
      {
         serviceBindRequested = true;

         Intent startIntent = new Intent("com.calvomex.guerouabi.moulay.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.calvomex.guerouabi.moulay.extra.PLAYER_TYPE", 0);
         bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound)
      {
         Intent cacheIntent = new Intent("com.calvomex.guerouabi.moulay.AudioCache.action.START", null, this, AudioCacheService.class);
         // Started as well as bound, so a download goes on after onStop unbinds.
         startService(cacheIntent);
         bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // The receivers are registered with LocalBroadcastManager, so they get only broadcasts sent
      // within this process through it; each is created once and set to null again in onStop.
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.calvomex.guerouabi.moulay.broadcast.STATE_CHANGED");
         filter.addAction("com.calvomex.guerouabi.moulay.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.calvomex.guerouabi.moulay.broadcast.POSITION_CHANGED");
         filter.addAction("com.calvomex.guerouabi.moulay.broadcast.TRACK_CHANGED");
         filter.addAction("com.calvomex.guerouabi.moulay.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.calvomex.guerouabi.moulay.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.calvomex.guerouabi.moulay.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");

         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");

         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

      // If the service is not bound yet, the no-track state is shown until onServiceConnected
      // refreshes it.
      refreshPlaybackUi();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // The save is skipped while the manager is saving or expanding, because an expansion
      // requested here already asks for a save afterwards.
      if (playlistExpandable  &&  !Audio502742_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      // A running sync is cancelled because its cache service reference is cleared below.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // A bind still waiting for its connection, or one whose service disconnected, is released
      // too.
      if (serviceBound  ||  serviceBindRequested)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      if (cacheBound)
      {
         unbindService(cacheServiceConnection);
         cacheBound = false;
         // The service may go once unbound, so it is not used until the next connection.
         audioCacheService = null;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Setting these to null forces fresh view lookups later, and ends any posted seek bar update
      // loop at its next run.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   @Override
   protected void onPause()
   {
      // Saves the list position and playback state on every pause, so refreshPlaylistAdapter can
      // scroll back later.
      super.onPause();
      savePlaybackState();
      retainingInstance = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;

      return(super.onRetainCustomNonConfigurationInstance());
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingTrackItem != null)
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);

      outState.putString("LastBad7Html", lastFailedUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is saved only when the dialog is showing and its view exists; otherwise
      // the key is absent and the restore in onCreate uses 0.
      if (showingTrackInfo  &&  trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled;

      switch(item.getItemId())
      {
      case R.id.goto_current_track:
      {
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      }
      // The list position is saved first, so refreshPlaylistAdapter scrolls the rebuilt list back
      // to it.
      case R.id.refresh:
      {
         savePlaybackState();
         expandPlaylist();

         handled = true;
         break;
      }
      case R.id.repeat_mode_all:
      {
         handled = false;

         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;
      }
      case R.id.repeat_mode_off:
      {
         handled = false;

         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
         break;
      }
      case R.id.repeat_mode_single:
      {
         handled = false;

         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
      }
      // Uses the service's current title and adds the item URL when showsUrl allows it. Without a
      // current service track, the playlist's current item is formatted instead, and empty text
      // falls back to the activity title. For example, title "Song" with a visible URL gives
      // listening_to("Song"), a space, then the URL.
      case R.id.share:
      {
         Intent shareIntent;
         String shareText = "", title = null;

         if (audioService != null  &&  audioService.hasCurrentTrack())
         {
            title = audioService.getTitle();

            if (title != null  &&  title.length() > 0  &&  !title.equals(getString(R.string.no_track)))
               shareText = getString(R.string.listening_to, title);

            AudioItem audioItem = audioService.getCurrentItem();

            if (audioItem != null  &&  audioItem.showsUrl())
            {
               if (shareText.length() > 0)
                  shareText += " ";

               shareText += audioItem.url;
            }
         }
         else if (playlist != null  &&  playlist.getCurrentIndex() != -1)
            shareText = formatNowPlaying(playlist.getCurrentItem());

         if (shareText.length() == 0)
            shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

         shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");

         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         startActivity(shareIntent);

         handled = true;
         break;
      }
      // These two entries report themselves unhandled, so the superclass also receives the
      // selection.
      case R.id.shuffle_mode_off:
      {
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      }
      case R.id.shuffle_mode_on:
      {
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      }
      case R.id.stop:
      {
         if (audioService != null)
         {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
         }
         handled = true;
         break;
      }
      default:
      {
         handled = false;
         break;
      }
      }

      if (handled)
         return true;

      if (super.onOptionsItemSelected(item))
         return true;
      else
         return false;
   }

   /**
    * Stores the request, then asks for confirmation. OK opens the system write-settings screen for
    * this app with request code 50, and the result comes back in onActivityResult. Cancel, back or
    * any other button clears the stored request.
    */
   private void requestWriteSettingsPermission(int requestCode, int itemIndex)
   {
      this.requestCode = requestCode;
      this.itemIndex = itemIndex;

      String confirm = getString(R.string.write_settings_permission_request);

      showConfirmDialog(confirm,
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch(which)
               {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  settingsIntent.setData(Uri.parse("package:com.calvomex.guerouabi.moulay"));
                  startActivityForResult(settingsIntent, 50);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default:
               {
                  Audio502742.this.requestCode = -1;
                  Audio502742.this.itemIndex = -1;
                  break;
               }
               }
            }
         },

         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               Audio502742.this.requestCode = -1;
               Audio502742.this.itemIndex = -1;
            }
         });
   }

   /**
    * Back or a tap outside the dialog goes to cancelListener, separately from the two buttons.
    */
   private void showConfirmDialog(String confirm, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setMessage(confirm).setPositiveButton(android.R.string.ok, positiveListener);

      // Cancel button shares the positive listener, which tells the buttons apart by "which"
      alertBuilder.setNegativeButton(android.R.string.cancel, positiveListener);

      alertBuilder.setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the result
    * arrives in PlaylistManagerReceiver.
    */
   private void loadPlaylistIfStale(long maxAge)
   {
      Intent serviceIntent = new Intent("com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.action.LOAD", null, this, Audio502742_PlaylistManager.class);
      serviceIntent.putExtra("com.calvomex.guerouabi.moulay.PlaylistManager.extra.FILENAME", "Audio502742_playlist.json");
      serviceIntent.putExtra("com.calvomex.guerouabi.moulay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(serviceIntent);
   }

   /**
    * The stored preference wins and defaults to SEQUENTIAL when unset; valueOf throws on a stored
    * name that is not a ShuffleMode. The playlist and service fallbacks run only when prefs is
    * null.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      SharedPreferences prefs = getActivityPrefs();
      Playlist.ShuffleMode mode = null;

      if (prefs != null)
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return(mode);
   }

   /**
    * SEQUENTIAL shows the shuffle icon in dimColor; SHUFFLE keeps the current icon and tints it
    * with textColor.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (shuffleView != null)
      {
         int colorFilter;

         switch (mode)
         {
         case SEQUENTIAL:
         {
            shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            colorFilter = dimColor;
            break;
         }
         case SHUFFLE:
         {
            colorFilter = textColor;
            break;
         }
         default:
         {
            shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
            return;
         }
         }

         shuffleView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat
    * icon, both in textColor; the filter set at the end replaces any set inside the switch.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

      if (repeatView != null)
      {
         int colorFilter;

         switch (mode)
         {
         case OFF:
         {
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            colorFilter = dimColor;
            break;
         }
         case ONE_TRACK:
         {
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            colorFilter = textColor;
            break;
         }
         case ALL_TRACKS:
         {
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
            colorFilter = textColor;
            break;
         }
         default:
         {
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
            return;
         }
         }

         repeatView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to both playlists. When shuffling, the service reuses the activity's
    * shuffled order if its item count matches or it has no items; for example, 10 shuffled
    * activity items and 10 service items are copied, while 12 service items are shuffled
    * separately. The mode is then saved with commit, which writes before it returns.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastResponse)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist servicePlaylist = null;

      if (audioService != null)
         servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            boolean copiedShuffle = false;

            // Reuse the activity's shuffle order so both playlists play in the same order
            if (playlist != null  &&  playlist.shuffledItems != null  &&  (servicePlaylist.items == null  ||  servicePlaylist.items.size() == 0  ||  playlist.shuffledItems.size() == servicePlaylist.items.size()))
            {
               servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
               copiedShuffle = true;
            }

            if (!copiedShuffle)
               servicePlaylist.shuffle();
         }
      }

      updateShuffleIndicator(mode);

      SharedPreferences prefs = getActivityPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor prefsEdit = prefs.edit();

         if (prefsEdit != null)
         {
            prefsEdit.putString("PLAYLIST_MODE", mode.name());
            prefsEdit.commit();
         }
      }

      if (toastResponse != null  &&  toastResponse.length() > 0)
         showToast(toastResponse);
   }

   /**
    * The service gets the mode through setRepeatMode and the activity playlist through its field,
    * then the indicator and preference follow.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastResponse)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);

      if (playlist != null)
         playlist.repeatMode = mode;

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getActivityPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor prefsEdit = prefs.edit();

         if (prefsEdit != null)
         {
            prefsEdit.putString("REPEAT_MODE", mode.name());
            prefsEdit.commit();
         }
      }

      if (toastResponse != null  &&  toastResponse.length() > 0)
         showToast(toastResponse);
   }

   /**
    * Same rules as getShuffleMode: the stored preference first, defaulting to OFF, and valueOf
    * throws on an unknown stored name.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      SharedPreferences prefs = getActivityPrefs();
      Playlist.RepeatMode mode = null;

      if (prefs != null)
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.repeatMode;
         else if (audioService != null)
            mode = audioService.getRepeatMode();
         else
            mode = Playlist.RepeatMode.OFF;
      }

      return(mode);
   }

   /**
    * Builds "title (artist, album, year)", leaving out empty parts and dropping the brackets when
    * all three are empty, then adds the URL when showsUrl allows it; with no title the URL alone
    * is used. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)" inside
    * the listening_to string.
    */
   private String formatNowPlaying(AudioItem item)
   {
      String result = "";

      if (item != null)
      {
         if (item.title == null  ||  item.title.length() <= 0)
         {
            if (item.url != null  &&  item.url.length() > 0)
               result = item.url;
         }
         else
         {
            result = item.title;

            String artistName = item.artist;
            String albumName = item.album;
            String albumYear = item.year;
            boolean addArtist = (artistName != null  &&  artistName.length() > 0);
            boolean addAlbum = (albumName != null  &&  albumName.length() > 0);
            boolean addYear = (albumYear != null  &&  albumYear.length() > 0);

            if (addArtist  ||  addAlbum  ||  addYear)
            {
               result += " (";

               if (addArtist)
               {
                  result += artistName;

                  if (addAlbum)
                  {
                     result += ", ";
                     result += albumName;
                  }

                  if (addYear)
                  {
                     result += ", ";
                     result += albumYear;
                  }
               }
               else if (addAlbum)
               {
                  result += albumName;

                  if (addYear)
                  {
                     result += ", ";
                     result += albumYear;
                  }
               }
               else if (addYear)
               {
                  result += albumYear;
               }

               result += ")";
            }

            if (item.showsUrl())
            {
               if (result.length() > 0)
                  result += " ";

               result += item.url;
            }
         }
      }

      return(getString(R.string.listening_to, result));
   }

   /**
    * The checks run in order: external storage mounted for writing, a valid index with an item,
    * not a live stream, and for a ringtone a telephony-capable device. SetRingtoneService then
    * receives the item, folder and type; type must be 1, 2 or 4 because the error toasts pass it
    * to getSoundTypeName.
    */
   private void setAsSound(int itemNum, int type)
   {
      String state = Environment.getExternalStorageState();

      if (!Environment.MEDIA_MOUNTED.equals(state))
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
      else if (playlist != null)
      {
         AudioItem item = null;

         if (playlist.isValidIndex(itemNum))
            item = playlist.getItem(itemNum);

         if (item != null)
         {
            if (item.stream.isLive())
            {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony()  &&  (type == RingtoneManager.TYPE_RINGTONE))
            {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
               Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
               ringtoneIntent.putExtra("com.calvomex.guerouabi.moulay.SetRingtoneService.AUDIO_ITEM", item);
               ringtoneIntent.putExtra("com.calvomex.guerouabi.moulay.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
               ringtoneIntent.putExtra("com.calvomex.guerouabi.moulay.SetRingtoneService.RINGTONE_TYPE", type);
               startService(ringtoneIntent);
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);

      if (totalTimeView != null)
         totalTimeView.setText(text);
   }

   /**
    * Sets the local current index and reads the item from the adapter's playlist; playback starts
    * only when that item exists and the service is known. trackTitleView is set to null so that
    * refreshPlaybackUi sets the title again. When the service is not bound, the play Intent is
    * reused to bind.
    */
   private void playTrack(int itemNum)
   {
      if (playlist != null)
         playlist.setCurrentIndex(itemNum);

      PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = null;

      if (recyclerAdapter != null)
      {
         if (recyclerAdapter.playlist != null)
            audioItem = recyclerAdapter.playlist.getItem(itemNum);
      }

      if (audioItem != null  &&  audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoStart(false);

         Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         playIntent.putExtra("com.calvomex.guerouabi.moulay.extra.TRACK_INDEX", itemNum);
         startService(playIntent);

         trackTitleView = null;

         if (!serviceBound)
         {
            serviceBindRequested = true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Looks the seek bar up again on each call because onStop clears it. With an active playlist it
    * sets the range, position, times and title from the service and starts the updater if the
    * service is playing; otherwise it shows the idle no-track state and redraws the list.
    */
   private void refreshPlaybackUi()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         if (audioService != null  &&  isPlaylistActive())
         {
            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack())
            {
               seekBar.setMax(audioService.getDuration());

               // The title is replaced only when the view was just reset, no status text exists,
               // or the status shows no_track, so an error or now-playing text is not overwritten.
               if (trackTitleView == null  ||  statusText == null  ||  statusText.equals(getString(R.string.no_track)))
                  setTrackTitle(audioService.getTitle());

               int position = audioService.getCurrentPosition();
               String positionText;

               if (position != -1)
               {
                  seekBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               }
               else
               {
                  seekBar.setProgress(0);
                  positionText = "0:00";
               }

               setCurrentTimeText(positionText);

               int duration = audioService.getDuration();
               setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

               if (audioService.isPlaying())
                  seekBar.postDelayed(seekBarUpdater, 1000L);
            }
            else
               seekBar.setProgress(0);

            // The listener is replaced on each refresh; it seeks only for user drags and only
            // while the playlist is active, but always updates the time text.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  if (fromUser  &&  audioService != null)
                  {
                     if (isPlaylistActive())
                        audioService.seekTo(progress);

                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar bar) {}

               @Override
               public void onStopTrackingTouch(SeekBar bar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }

         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopBlinking();

         RecyclerView.Adapter adapter = recyclerView.getAdapter();

         if (adapter != null)
            adapter.notifyDataSetChanged();
      }
   }

   /**
    * Exactly one of play and pause is visible; pause shows only when the service is playing this
    * playlist.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean showPause = playing  &&  isPlaylistActive();

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
      {
         if (showPause)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
      {
         if (showPause)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   private void resetSeekBar()
   {
      if (seekBar == null)
         seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
         seekBar.setProgress(0);

      setCurrentTimeText("0:00");
   }

   /**
    * Hands newPlaylist to the service, keeping the service's current track. If the activity's
    * playlist differs from the service's in any field compared below, the new playlist must match
    * the service's one, or the method returns without handing it over. The current item is found
    * in newPlaylist first by equals, then by URL ignoring case, and its index is applied when
    * valid. With no service playlist, the new one is handed over directly.
    */
   private void mergePlaylist(Playlist newPlaylist)
   {
      if (audioService != null  &&  newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            Playlist.validate();

            boolean unchanged = true;

            if (playlist != servicePlaylist)
            {
               if (playlist != null)
               {
                  Playlist current = playlist;

                  if (!ObjectUtils.equals(servicePlaylist.key, current.key)  ||  !ObjectUtils.equals(servicePlaylist.playlistId, current.playlistId)
                        ||  !ObjectUtils.equals(servicePlaylist.title, current.title)  ||  !ObjectUtils.equals(servicePlaylist.folderPath, current.folderPath)
                        ||  !ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode)  ||  !ObjectUtils.equals(servicePlaylist.expansionMode, current.expansionMode)
                        ||  !ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode)  ||  !ObjectUtils.equals(servicePlaylist.className, current.className)
                        ||  !ObjectUtils.equals(servicePlaylist.items, current.items)  ||  !ObjectUtils.equals(servicePlaylist.shuffledItems, current.shuffledItems))
                     unchanged = false;
               }
               else
                  unchanged = false;
            }

            if (!unchanged)
            {
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
                  return;

               int index = servicePlaylist.getCurrentIndex();

               // Locate the service's current track in the new playlist, first by item, then by URL
               if (index == -1  ||  !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  index = -1;

                  if (currentItem != null)
                  {
                     if (newPlaylist.items != null)
                     {
                        int size = newPlaylist.items.size();

                        for (int i = 0;  i < size;  i++)
                        {
                           if (currentItem.equals(newPlaylist.items.get(i)))
                           {
                              index = i;
                              break;
                           }
                        }
                     }

                     if (index == -1)
                     {
                        String url = currentItem.url;

                        if (newPlaylist.items != null  &&  url != null)
                        {
                           int size = newPlaylist.items.size();

                           for (int i = 0;  i < size;  i++)
                           {
                              if (url.equalsIgnoreCase(newPlaylist.items.get(i).url))
                              {
                                 index = i;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }

            // The service's state is copied even when nothing changed, so the adapter shows the
            // right state on the current row.
            newPlaylist.playbackState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Saves the first fully visible list row, or 0 when none is, plus the playlist's state and
    * current track, to this activity's private preferences file, separate from getActivityPrefs.
    */
   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (index == RecyclerView.NO_POSITION)
            index = 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null)
            {
               prefsEdit.putInt("listIndex", index);

               if (playlist != null)
               {
                  prefsEdit.putString("playerState", playlist.playbackState.name());
                  prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
               }

               prefsEdit.commit();
            }
         }
      }
   }

   /**
    * The playlist to save is passed through setCurrentPlaylist, set before the Intent is sent,
    * rather than in the Intent.
    */
   private void savePlaylist()
   {
      Intent serviceIntent = new Intent("com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.action.SAVE", null, this, Audio502742_PlaylistManager.class);
      serviceIntent.putExtra("com.calvomex.guerouabi.moulay.PlaylistManager.extra.FILENAME", "Audio502742_playlist.json");
      Audio502742_PlaylistManager.setCurrentPlaylist(playlist);
      startService(serviceIntent);
   }

   /**
    * Seeds the manager with an empty playlist carrying the same key, modes and class name as
    * onCreate uses, and passes the four resource array ids. SAVE_AFTER_EXPANDING is set so the
    * result is also saved, and the refresh animation runs until EXPANDED or an expansion error
    * arrives.
    */
   private void expandPlaylist()
   {
      Intent serviceIntent = new Intent("com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio502742_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.key = "Audio502742/playlist_941838_729038_502742";
      builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.className = this.getClass().getName();
      Audio502742_PlaylistManager.setCurrentPlaylist(builder.build());

      serviceIntent.putExtra("com.calvomex.guerouabi.moulay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio502742_track_files);
      serviceIntent.putExtra("com.calvomex.guerouabi.moulay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio502742_track_titles);
      serviceIntent.putExtra("com.calvomex.guerouabi.moulay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio502742_track_descriptions);
      serviceIntent.putExtra("com.calvomex.guerouabi.moulay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio502742_track_types);
      serviceIntent.putExtra("com.calvomex.guerouabi.moulay.PlaylistManager.extra.FILENAME", "Audio502742_playlist.json");

      serviceIntent.putExtra("com.calvomex.guerouabi.moulay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(serviceIntent);
      startRefreshAnimation();
   }

   private void setTrackTitle(String title)
   {
      // Save status text for later restoration
      statusText = title;

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);

      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   private void startRefreshAnimation()
   {
      boolean animationPending;

      // Start refresh animation, or remember to start it once the menu item exists
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         animationPending = false;
      }
      else
         animationPending = true;

      progressWhenReady = animationPending;
   }

   private void stopRefreshAnimation()
   {
      // Stop refresh animation if running
      if (refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);

      progressWhenReady = false;
   }

   @Override
   public void onItemClick(int itemNum)
   {
      // Negative positions, such as a row that no longer has a position, are ignored.
      if (itemNum < 0)
         return;

      playTrack(itemNum);
   }

   /**
    * Runs once the cache service is connected and a playlist is there, whichever comes last.
    */
   private void startCacheSync()
   {
      // Cancelling the previous task first keeps at most one sync running against the shared cache
      // service.
      if (playlist != null  &&  audioCacheService != null)
      {
         if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);

         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = this;
         cacheSyncTask.execute();
      }
   }

   /**
    * Starts a cache sync, creates the adapter the first time or gives it the new playlist, and
    * scrolls to the saved list position. With the service bound, a pending autoplay or expansion
    * plays only when the service is active, or paused on another playlist, and both requests are
    * then cleared.
    */
   private void refreshPlaylistAdapter()
   {
      startCacheSync();

      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
      {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);

         recyclerView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

         if (playlistAdapter != null)
            playlistAdapter.setPlaylist(playlist);
      }

      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }

      if (playlist != null  &&  audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isActive()  ||  (audioService.isPaused()  &&  !samePlaylist))
               playTrack(autoPlayTrack);

            autoPlayTrack = -1;
         }
         else
         {
            if (!expandPending)
               return;

            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isActive()  ||  (audioService.isPaused()  &&  !samePlaylist))
               playTrack(0);
         }

         expandPending = false;
      }
   }

   /**
    * A fixed file name shared by this class's shuffle and repeat reads and writes, unlike the
    * per-activity file used by savePlaybackState.
    */
   private SharedPreferences getActivityPrefs()
   {
      return(getSharedPreferences("com.calvomex.guerouabi.moulay.AudioActivity", Context.MODE_PRIVATE));
   }

   /**
    * Each entry uses the group id for its action and the item id for the playlist index, which
    * onContextItemSelected reads back. Groups 1 to 4 depend on the allowed flags, ringtones also
    * need telephony, and groups 11 to 19 depend on the cache and playback state.
    */
   @Override
   public void onCreatePlaylistContextMenu(ContextMenu menu, int itemNum)
   {
      if (playlist != null  &&  playlist.isValidIndex(itemNum))
      {
         AudioItem item = playlist.getItem(itemNum);

         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemNum, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneAllowed  &&  hasTelephony())
            menu.add(1, itemNum, 0, R.string.audio_context_menu_ringtone);

         if (notificationAllowed)
            menu.add(2, itemNum, 0, R.string.audio_context_menu_notification_sound);

         if (alarmAllowed)
            menu.add(3, itemNum, 0, R.string.audio_context_menu_alarm_sound);

         if (shareAllowed)
            menu.add(4, itemNum, 0, R.string.audio_context_menu_share);

         // Groups 11 to 19 are offered under the conditions their handlers check.
         if (item != null  &&  item.isCacheable()  &&  !item.stream.isLive())
         {
            menu.add(11, itemNum, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, itemNum, 0, R.string.audio_context_menu_download);
         }

         boolean inCache = (item != null  &&  audioCacheService != null  &&  audioCacheService.isInCache(item.url));

         if (item != null  &&  audioCacheService != null  &&  audioCacheService.cacheMap != null)
         {
            CacheItem.CacheState itemState = audioCacheService.cacheMap.getItemState(item.url);

            if (itemState == CacheItem.CacheState.QUEUED  ||  itemState == CacheItem.CacheState.DOWNLOADING)
               menu.add(13, itemNum, 0, R.string.audio_context_menu_cancel_download);
         }

         // Group 15 replaces 14 when the track is cached, so exactly one play entry appears.
         menu.add(inCache ? 15 : 14, itemNum, 0, inCache ? R.string.audio_context_menu_play_downloaded : R.string.audio_context_menu_play);

         // Pause and stop are offered only when the service plays this playlist and the index is
         // playable.
         boolean activeHere = isPlaylistActive()  &&  playlist.canPlayIndex(itemNum);

         if (activeHere  &&  audioService.isPlaying())
            menu.add(16, itemNum, 0, R.string.audio_context_menu_pause);

         if (activeHere  &&  (audioService.isPlaying()  ||  audioService.isPaused()))
            menu.add(17, itemNum, 0, R.string.audio_context_menu_stop);

         // Restart needs the service known and either this playlist active or the cache service
         // bound, matching the two branches of group 18.
         if (audioService != null  &&  (activeHere  ||  audioCacheService != null))
            menu.add(18, itemNum, 0, R.string.audio_context_menu_restart);

         if (inCache)
            menu.add(19, itemNum, 0, R.string.audio_context_menu_delete_download);
      }
   }

   /**
    * May be called from a metadata task's callback, so the UI work is posted to the handler, which
    * was created on the main thread. Pending state is cleared at once; the posted step replaces
    * progress dialog 3 with info dialog 2, scrolled to the top.
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
   {
      pendingTask = null;
      pendingTrackItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);
               fillTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               differsFromLastFailure(item.url);
            }
         });
      }
   }

   /**
    * With real metadata the stream title goes two line separators below the item title, for
    * example "Song", blank line, "Now". A non-zero online field shows the online status, followed
    * by listener counts and bitrate, one per line. Empty or missing metadata leaves just the item
    * title and no stream text.
    */
   private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
   {
      String shoutcastText;

      if (metadata != null  &&  metadata != StreamMetadata.empty())
      {
         String lineSep = System.getProperty("line.separator");

         if (metadata.getTitle().length() > 0)
            trackInfoTitle = item.title + lineSep + lineSep + metadata.getTitle();
         else
            trackInfoTitle = item.title;

         StringBuilder shoutcast = new StringBuilder();

         if (metadata.online != 0)
            shoutcast.append(getString(R.string.metadata_status_online));
         else
            shoutcast.append(getString(R.string.metadata_status_offline));

         shoutcast.append(lineSep).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
         shoutcast.append(lineSep).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
         shoutcast.append(lineSep).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
         shoutcast.append(lineSep).append(getString(R.string.metadata_bitrate, metadata.bitrate));

         shoutcastText = shoutcast.toString();
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }

      trackInfoShoutcast = shoutcastText;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   @Override
   protected boolean isParentReachable()
   {
      return(parentReachability.isReachable(this, "material"));
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return(getResources().getStringArray(R.array.activity_000_classes));
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return(true);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return(false);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdController.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Request codes 1, 2 and 3 map to RingtoneManager types 1, 2 and 4. The sound is set only when
    * the first grant is PERMISSION_GRANTED, and the pending request is cleared afterwards in every
    * case, the default case included.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grants)
   {
      switch (requestCode)
      {
         case 1:
         {
            if (grants.length > 0  &&  grants[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);

            break;
         }
         case 2:
         {
            if (grants.length > 0  &&  grants[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);

            break;
         }
         case 3:
         {
            if (grants.length > 0  &&  grants[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);

            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grants);
            break;
         }
      }

      this.requestCode = -1;
      this.itemIndex = -1;
   }

   /**
    * Stores the request, then checks WRITE_EXTERNAL_STORAGE. When a rationale is due, a confirm
    * dialog asks first and OK requests the permission with the stored code; otherwise the
    * permission is requested at once. Both paths finish in onRequestPermissionsResult. If the
    * permission is already granted, the sound is set right away and the request cleared.
    */
   private void requestSoundPermission(int requestCode, final int itemIndex)
   {
      this.requestCode = requestCode;
      this.itemIndex = itemIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String confirm = getString(R.string.file_save_permission_request);

            showConfirmDialog(confirm, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch(which)
                     {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        ActivityCompat.requestPermissions(Audio502742.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio502742.this.requestCode);
                        break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                     {
                        Audio502742.this.requestCode = -1;
                        Audio502742.this.itemIndex = -1;
                        break;
                     }
                     }
                  }
               },

               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     Audio502742.this.requestCode = -1;
                     Audio502742.this.itemIndex = -1;
                  }
               });
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      }
      else
      {
         // Permission has already been granted
         switch(requestCode)
         {
         case 1:
         {
            setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         }
         case 2:
         {
            setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }
         case 3:
         {
            setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
         }
         default:
            break;
         }

         this.requestCode = -1;
         this.itemIndex = -1;
      }
   }
}
