/*
 * Plays a Playlist with one MediaPlayer per track. Commands arrive as started intents or through
 * the LocalBinder. playIndex builds a player from the cached file, the asset or the URL, and the
 * prepared, completion and error callbacks move it through PlaybackState. Each state and track
 * change goes out as a local broadcast, and the state is mirrored into the playlist. A PLAY for a
 * playlist the service does not hold waits in pendingPlaylistId until the static instance is
 * handed that playlist.
 */
package com.calvomex.guerouabi.moulay;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the playlist handed to it with MediaPlayer. Started with the actions below, bound by the
 * activity, and reports to it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
   /**
    * Stopped means no player and Preparing means prepareAsync is pending. Playing and Paused are
    * the only states in which the player's position, duration and seek are used.
    */
   public enum PlaybackState { Stopped, Preparing, Playing, Paused }

   private static final String ACTION_PREFIX = "com.calvomex.guerouabi.moulay.audio.action.";
   private static final String EXTRA_PREFIX = "com.calvomex.guerouabi.moulay.extra.";
   private static final String BROADCAST_PREFIX = "com.calvomex.guerouabi.moulay.broadcast.";

   /**
    * The running instance, so the playlist manager can hand it a playlist that a PLAY was waiting
    * for.
    */
   private static AudioService instance;

   /**
    * The track started by setPlaylist when autoStart is set, and the fallback for a PLAY whose
    * index the playlist cannot play.
    */
   public int startIndex = 0;
   private boolean autoStart = false;
   private Playlist playlist;
   private PlaybackState state = PlaybackState.Stopped;
   private MediaPlayer player;
   private AudioItem currentItem;
   /**
    * True only when the data source is the remote URL, not a cached file or an asset.
    */
   private boolean streaming;
   /**
    * Taken from each command that carries PLAYER_TYPE, otherwise kept, and echoed in every
    * STATE_CHANGED broadcast.
    */
   private int playerType;
   /**
    * Set by a PLAY for a playlist the service does not hold. It is cleared when that playlist
    * arrives or when sending the load intent fails.
    */
   private String pendingPlaylistId;
   private int pendingIndex = -1;
   private final Handler handler = new Handler(Looper.getMainLooper());

   public String getPlayAction()
   {
      return(ACTION_PREFIX + "PLAY");
   }

   public String getPauseAction()
   {
      return(ACTION_PREFIX + "PAUSE");
   }

   public String getStopAction()
   {
      return(ACTION_PREFIX + "STOP");
   }

   public String getPrevAction()
   {
      return(ACTION_PREFIX + "PREV");
   }

   public String getNextAction()
   {
      return(ACTION_PREFIX + "NEXT");
   }

   static void onPlaylistLoaded(Playlist loadedPlaylist)
   {
      takePlaylist(loadedPlaylist);
   }

   static void onPlaylistExpanded(Playlist expandedPlaylist)
   {
      takePlaylist(expandedPlaylist);
   }

   /**
    * The manager calls from its worker thread, so the playlist is taken on the main thread.
    */
   private static void takePlaylist(final Playlist newPlaylist)
   {
      // Read once into a local, so the Runnable uses this instance even if onDestroy clears the
      // field before it runs.
      final AudioService service = instance;

      if (service != null  &&  newPlaylist != null)
      {
         service.handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Only the playlist a PLAY is waiting for is taken; other loads and expansions are
               // ignored. Clearing the id means a second arrival of the same playlist is ignored
               // too.
               if (service.pendingPlaylistId != null  &&  service.pendingPlaylistId.equals(newPlaylist.playlistId))
               {
                  service.pendingPlaylistId = null;
                  // With autoStart set, setPlaylist already starts startIndex. The next call
                  // replaces that player with pendingIndex, unless pendingIndex cannot be played,
                  // in which case startIndex keeps playing.
                  service.setPlaylist(newPlaylist);
                  service.playIndex(service.pendingIndex);
               }
            }
         });
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      instance = this;
   }

   @Override
   public void onDestroy()
   {
      releasePlayer();

      // Cleared only while it still refers to this service.
      if (instance == this)
         instance = null;

      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return(new LocalBinder<AudioService>(this));
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // An intent without an action does nothing.
      String action = (intent != null ? intent.getAction() : null);

      if (action != null)
      {
         playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);

         if (action.equals(getPlayAction()))
            play(intent);
         else if (action.equals(getPauseAction()))
         {
            // PAUSE is ignored unless a track is playing. A track still Preparing goes on and
            // starts once prepared.
            if (state == PlaybackState.Playing)
            {
               player.pause();
               setState(PlaybackState.Paused);
            }
         }
         else if (action.equals(getStopAction()))
            stop();
         else if (action.equals(getPrevAction()))
         {
            // The playlist moves its own index, and the new current track starts only when it
            // reports a move.
            if (playlist != null  &&  playlist.previous())
               playIndex(playlist.getCurrentIndex());
         }
         else if (action.equals(getNextAction()))
         {
            if (playlist != null  &&  playlist.advance(Playlist.AdvanceTrigger.MANUAL))
               playIndex(playlist.getCurrentIndex());
         }
      }

      // START_NOT_STICKY: if the process is killed, the system does not recreate the service just
      // to restart it.
      return(START_NOT_STICKY);
   }

   /**
    * A PLAY naming another playlist waits for the manager to load it. Without a playable index the
    * track at startIndex plays. The paused current track resumes.
    */
   private void play(Intent intent)
   {
      int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
      String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");

      // For example, while holding playlist "a", a PLAY naming "b" becomes pending. A PLAY with no
      // playlist id uses the current playlist.
      if (playlistId != null  &&  (playlist == null  ||  !playlistId.equals(playlist.playlistId)))
      {
         pendingPlaylistId = playlistId;
         pendingIndex = index;
         // The load intent asks for the playlist, which comes back through onPlaylistLoaded or
         // onPlaylistExpanded. Without one, the PLAY stays pending until either method brings that
         // playlist.
         PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

         try
         {
            if (loadIntent != null)
               loadIntent.send();
         }
         catch (PendingIntent.CanceledException e)
         {
            // A cancelled load clears the id, so a later arrival of that playlist is not played.
            pendingPlaylistId = null;
         }

         return;
      }

      if (playlist == null)
         return;

      // A PLAY without TRACK_INDEX gives -1; whenever the playlist rejects the index, startIndex
      // plays instead.
      if (!playlist.canPlayIndex(index))
         index = startIndex;

      AudioItem item = playlist.getItem(index);

      // The same track, by url, title and type, is not restarted. Only the index is updated; a
      // Playing or Preparing track goes on and a Paused one resumes.
      if (item != null  &&  item.equals(currentItem)  &&  state != PlaybackState.Stopped)
      {
         playlist.setCurrentIndex(index);

         if (state == PlaybackState.Paused)
         {
            player.start();
            setState(PlaybackState.Playing);
         }
      }
      else
         playIndex(index);
   }

   private void playIndex(int index)
   {
      if (playlist == null  ||  !playlist.canPlayIndex(index))
         return;

      // Each track gets a fresh player, and the old one is released before its reference is
      // replaced.
      releasePlayer();
      playlist.setCurrentIndex(index);
      currentItem = playlist.getItem(index);
      streaming = false;
      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);

      try
      {
         // The cache map is checked first, so a downloaded copy of a URL track plays from the
         // local file, with streaming false.
         AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");

         if (cacheMap != null  &&  cacheMap.isInCache(currentItem.url))
            player.setDataSource(cacheMap.getCachePath(currentItem.url));
         else if (currentItem.isAsset())
         {
            String assetFilename = currentItem.url;

            // For example, folder "music" and url "a.mp3" open the asset "music/a.mp3".
            if (playlist.folderPath != null  &&  !"".equals(playlist.folderPath))
               assetFilename = playlist.folderPath + "/" + assetFilename;

            AssetFileDescriptor assetFd = getAssets().openFd(assetFilename);
            player.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
            // MediaPlayer lets the caller close the descriptor once setDataSource returns.
            assetFd.close();
         }
         else
         {
            player.setDataSource(currentItem.url);
            streaming = true;
         }

         // These broadcasts go out before prepareAsync, so receivers see Preparing and the new
         // title before the Playing that onPrepared sends.
         setState(PlaybackState.Preparing);
         broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
         broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTitle()));
         player.prepareAsync();
      }
      catch (Exception e)
      {
         // Any failure here, such as a missing asset or a bad path or URL, stops the service and
         // broadcasts an error.
         fail();
      }
   }

   /**
    * Stops first, so the error text is the last thing the title shows.
    */
   private void fail()
   {
      // The title is read before stop clears currentItem, after which getTitle would give an empty
      // string.
      String title = getTitle();

      stop();
      broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
   }

   private void stop()
   {
      releasePlayer();
      currentItem = null;
      streaming = false;
      setState(PlaybackState.Stopped);
      // stopSelf ends the started service; a bound activity still keeps it alive.
      stopSelf();
   }

   private void releasePlayer()
   {
      if (player != null)
      {
         player.release();
         player = null;
      }
   }

   @Override
   public void onPrepared(MediaPlayer mp)
   {
      mp.start();
      setState(PlaybackState.Playing);
   }

   @Override
   public void onCompletion(MediaPlayer mp)
   {
      // At a track's end the playlist decides whether another track follows. When it reports none,
      // playback stops and the service stops itself.
      if (playlist != null  &&  playlist.advance(Playlist.AdvanceTrigger.TRACK_END))
         playIndex(playlist.getCurrentIndex());
      else
         stop();
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra)
   {
      fail();
      // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
      // well.
      return(true);
   }

   private void setState(PlaybackState newState)
   {
      state = newState;

      // Mirrored into the playlist, so holders of the playlist see the state without a broadcast.
      if (playlist != null)
         playlist.playbackState = newState;

      Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
      intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
      intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
      broadcast(intent);
   }

   private void broadcast(Intent intent)
   {
      // A receiver's filter must list CATEGORY_DEFAULT too, because a filter matches only when it
      // contains every category the intent carries.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   public void setPlaylist(Playlist newPlaylist)
   {
      playlist = newPlaylist;

      // With autoStart set, handing over a playlist starts it at startIndex at once.
      if (autoStart)
         playIndex(startIndex);
   }

   public void setAutoStart(boolean autoStart)
   {
      this.autoStart = autoStart;
   }

   public Playlist getPlaylist()
   {
      return(playlist);
   }

   public PlaybackState getState()
   {
      return(state);
   }

   public AudioItem getCurrentItem()
   {
      return(currentItem);
   }

   public boolean hasCurrentTrack()
   {
      return(currentItem != null);
   }

   public String getTitle()
   {
      return(currentItem != null  &&  currentItem.title != null ? currentItem.title : "");
   }

   public boolean isPlaying()
   {
      return(state == PlaybackState.Playing);
   }

   public boolean isPaused()
   {
      return(state == PlaybackState.Paused);
   }

   public boolean isStreaming()
   {
      return(streaming);
   }

   /**
    * A track is playing or about to. A paused service does not count.
    */
   public boolean isActive()
   {
      return(state == PlaybackState.Playing  ||  state == PlaybackState.Preparing);
   }

   /**
    * -1 until the track is prepared.
    */
   public int getDuration()
   {
      // Only Playing and Paused imply a prepared player. In Preparing or Stopped, -1 is returned
      // without touching the player.
      return(isPlaying()  ||  isPaused() ? player.getDuration() : -1);
   }

   public int getCurrentPosition()
   {
      return(isPlaying()  ||  isPaused() ? player.getCurrentPosition() : -1);
   }

   public void seekTo(int position)
   {
      if (isPlaying()  ||  isPaused())
      {
         player.seekTo(position);
         // Receivers get the requested position, not one read back from the player.
         broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
      }
   }

   public Playlist.ShuffleMode getShuffleMode()
   {
      // Without a playlist, sequential order and repeat off are reported.
      return(playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
   }

   public Playlist.RepeatMode getRepeatMode()
   {
      return(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
   }

   public void setRepeatMode(Playlist.RepeatMode mode)
   {
      if (playlist != null)
         playlist.repeatMode = mode;
   }
}
