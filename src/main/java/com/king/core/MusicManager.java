/*
 * Plays one music track at a time on Android's MediaPlayer, from byte data that LoadResource
 * caches as files and hands back as integer handles. Play, Stop, Suspend, Resume, SetVolume and
 * RequestAudioFocus post their work to the current activity's UI thread, while the getters read
 * shared state directly; all of them use one lock. The manager starts suspended, so a Play before
 * the first Resume only records the request, and Resume creates the players, requests audio focus
 * and replays it. Where setNextMediaPlayer exists, two players alternate so each loop is chained
 * to the previous one without a gap; otherwise one player restarts itself on completion. Update
 * must be called regularly so that IsPlaying turns false after the last loop ends.
 */
package com.king.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.king.core.activityhelper.ActivityHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class MusicManager
implements AudioManager.OnAudioFocusChangeListener,
MediaPlayer.OnCompletionListener,
MediaPlayer.OnPreparedListener
{
   private static final String TAG = MusicManager.class.getSimpleName();

   /**
    * Indices into mMediaPlayers; the secondary slot is only filled when setNextMediaPlayer was
    * found, so single-player mode uses slot 0 alone.
    */
   private static final int MAIN_MEDIA_PLAYER = 0;
   private static final int SECONDARY_MEDIA_PLAYER = 1;
   private static final int NUM_MEDIA_PLAYERS = 2;

   /**
    * Java monitors are reentrant, so the private helpers can lock again while a posted command or
    * callback already holds this lock.
    */
   private final Object mMediaPlayerSynchronize = new Object(); // All access to mMediaPlayers and other members should be synchronized with this object!
   /**
    * Each reflected Method stays null when its lookup threw, and every use checks for null first
    * or is guarded by a field that is only set when the lookup succeeded.
    */
   private Method mAudioDeviceGetType = null;
   private Method mAudioManagerGetDevices = null;

   private Method mAudioManagerRequestAudioFocus = null;
   private Method mAudioManagerAbandonAudioFocusRequest = null;
   private Method mMediaPlayerSetNextMediaPlayer = null;
   private Method mMediaPlayerSetAudioAttribute = null;

   private AudioFocusRequestBuilder mAudioFocusRequestBuilder = null; // Set in the constructor
   /**
    * Stays null unless both builders worked; null selects the older requestAudioFocus and
    * abandonAudioFocus calls that take this listener directly.
    */
   private Object mAudioFocusRequest = null;
   private AudioAttributesBuilder mAudioAttributesBuilder = null; // Set in the constructor
   private Object mPlaybackAttributes = null;

   /**
    * Each successful LoadResource takes the next number, starting at 1, even when it reuses a file
    * that is already cached.
    */
   private int mNextMusicHandleId = 1;
   private SparseArray<File> mMusicHandles;
   private AudioMediaPlayer[] mMediaPlayers = new AudioMediaPlayer[NUM_MEDIA_PLAYERS];
   /**
    * Both indices go back to 0 and 1 on each Play and swap on each completion in two-player mode;
    * for example, after one completion the playing index is 1 and the next is 0.
    */
   private int mPlayingMediaPlayerIndex = MAIN_MEDIA_PLAYER; // Index of the playing (not necessarily started) mediaplayer
   private int mNextMediaPlayerIndex = SECONDARY_MEDIA_PLAYER;

   /**
    * -1 means no track; ReleaseResource writes -1, and Resume and a focus gain write 0 so that the
    * next PlayOnUiThread looks the file up again.
    */
   private int mPlayingHandle = -1;
   private File mPlayingFile = null;
   /**
    * Number of plays still to go: 1 means the current play is the last, larger values count down
    * on each completion, and 0 or negative loops without end.
    */
   private int mLoopCount = 0;
   /**
    * The players get min(mVolume, mMaxVolume); for example, a requested 0.5 while ducked to 0.1
    * plays at 0.1, and returns to 0.5 once focus is regained.
    */
   private float mVolume = 1.0f;
   private float mMaxVolume = 1.0f;
   /**
    * Track duration in seconds, known only after onPrepared; -1 means unknown.
    */
   private float mTimeLength = -1.0f;
   /**
    * Position in seconds where the next prepared play seeks to; it is also the value
    * GetTimePosition reports while suspended.
    */
   private float mStartTimePosition = 0.0f;
   private boolean mIsEnabled = true;
   /**
    * Starts true, so no player exists and nothing prepares until the first Resume.
    */
   private boolean mIsSuspended = true;
   /**
    * Means playback is requested rather than audible: Play sets it even while suspended, Stop
    * clears it, and after the last loop it stays true until Update runs.
    */
   private boolean mIsPlaying = false;
   /**
    * Set by EndPlaybackOnUiThread when the final loop completes; Update turns it and mIsPlaying
    * off together, and Play clears it.
    */
   private boolean mFinishedPlaying = false;
   /**
    * True only once the playing player has reported onPrepared; GetTimePosition reports 0 until
    * then, and a focus gain uses it to tell whether a playback still needs starting.
    */
   private boolean mIsPrepared = false;
   private boolean mIsUsingDeviceSpeaker = false;
   /**
    * True while audio focus is held; Resume only replays a stored playback when this is true.
    */
   private boolean mPlaybackNowAuthorized = false;

   private AudioManager mAudioManager;
   private Context mContext;
   private BroadcastReceiver mMusicIntentReceiver;

   @SuppressWarnings("unchecked")
   public MusicManager()
   {
      super();

      mMusicHandles = new SparseArray<File>();

      // The constructor takes the application context from the current activity, so an activity
      // must be available through ActivityHelper when the manager is built.
      mContext = getActivity().getApplicationContext();
      mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

      // Methods are looked up by reflection and stay null where the platform does not provide them.
      try { mMediaPlayerSetNextMediaPlayer = MediaPlayer.class.getDeclaredMethod("setNextMediaPlayer", MediaPlayer.class); } catch (Exception e) { }
      // Used together with getDevices to inspect outputs; if either lookup fails,
      // IsUsingDeviceSpeakerInternal falls back to the older headset queries.
      try { mAudioDeviceGetType = Class.forName("android.media.AudioDeviceInfo").getDeclaredMethod("getType"); } catch (Exception e) { }
      try { mAudioManagerGetDevices = AudioManager.class.getDeclaredMethod("getDevices", int.class); } catch (Exception e) { }

      try
      {
         // PrepareMediaPlayerOnUiThread needs both this method and built attributes, so a failure
         // of the builder alone also leaves attributes unused.
         mMediaPlayerSetAudioAttribute = MediaPlayer.class.getDeclaredMethod("setAudioAttributes", Class.forName("android.media.AudioAttributes"));
         mAudioAttributesBuilder = new AudioAttributesBuilder();
      }
      catch ( Exception e )
      {
         // Not available on this platform
      }

      try
      {
         // If any step here throws, mAudioFocusRequest is never built, and focus requests take the
         // legacy path even when some of these methods were found.
         mAudioManagerRequestAudioFocus = AudioManager.class.getDeclaredMethod("requestAudioFocus", Class.forName("android.media.AudioFocusRequest"));
         mAudioManagerAbandonAudioFocusRequest = AudioManager.class.getDeclaredMethod("abandonAudioFocusRequest", Class.forName("android.media.AudioFocusRequest"));
         mAudioFocusRequestBuilder = new AudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN);
      }
      catch ( Exception e )
      {
         // Not available on this platform
      }

      // The focus request is built only on top of the playback attributes, so without an
      // attributes builder the legacy focus calls are used.
      if (mAudioAttributesBuilder != null)
      {
         mAudioAttributesBuilder.setUsage(AudioAttributes.USAGE_GAME);
         mAudioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
         mPlaybackAttributes = mAudioAttributesBuilder.build();

         if (mAudioFocusRequestBuilder != null) {
            mAudioFocusRequestBuilder.setAudioAttributes(mPlaybackAttributes);
            mAudioFocusRequestBuilder.setAcceptsDelayedFocusGain(true);
            // The handler is on the main looper, so focus changes from this request are delivered
            // on the main thread.
            mAudioFocusRequestBuilder.setOnAudioFocusChangeListener(this, new Handler(Looper.getMainLooper()));
            mAudioFocusRequest = mAudioFocusRequestBuilder.build();
         }
      }

      // Read once here, then refreshed only by the headset broadcast below while the receiver is
      // registered, which is between a Resume and the next Suspend.
      mIsUsingDeviceSpeaker = IsUsingDeviceSpeakerInternal();

      mMusicIntentReceiver = new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context ctx, Intent intent)
         {
            if ( intent.getAction().equals(android.content.Intent.ACTION_HEADSET_PLUG) )
            {
               // A missing state extra gives -1 and is only not logged; every headset broadcast,
               // whatever its state, re-reads the outputs.
               int state = intent.getIntExtra("state", -1);
               switch (state)
               {
                  case 0:
                  {
                     Log.i(TAG, "Headset is unplugged");
                     break;
                  }
                  case 1:
                  {
                     Log.i(TAG, "Headset is plugged");
                     break;
                  }
               }
               synchronized (mMediaPlayerSynchronize)
               {
                  mIsUsingDeviceSpeaker = IsUsingDeviceSpeakerInternal();
               }
            }
         }
      };
   }

   /**
    * Drives AudioAttributes.Builder through reflection; the constructor throws when the class or
    * any method is missing, and each setter returns the builder from the call, or null if the call
    * throws.
    */
   private class AudioAttributesBuilder
   {
      private Class mAudioAttributesBuilderClass = null;
      private Method mAudioAttributesBuilderSetUsage = null;
      private Method mAudioAttributesBuilderSetContentType = null;
      private Method mAudioAttributesBuilderBuild = null;

      private Object mAudioAttributesBuilder = null;

      public AudioAttributesBuilder() throws MusicManagerException
      {
         try {
            mAudioAttributesBuilderClass = Class.forName("android.media.AudioAttributes$Builder");
            mAudioAttributesBuilderSetUsage = mAudioAttributesBuilderClass.getDeclaredMethod("setUsage", int.class);
            mAudioAttributesBuilderSetContentType = mAudioAttributesBuilderClass.getDeclaredMethod("setContentType", int.class);
            mAudioAttributesBuilderBuild = mAudioAttributesBuilderClass.getDeclaredMethod("build");

            // Creates the builder with its no-argument constructor; the setters below change this
            // one instance, so build() returns attributes holding both usage and content type.
            mAudioAttributesBuilder = mAudioAttributesBuilderClass.newInstance();
         }
         catch (Exception e)
         {
            throw new MusicManagerException(e.getMessage());
         }
      }

      public Object setUsage(int usage)
      {
         try
         {
            if (mAudioAttributesBuilderSetUsage != null)
            {
               return mAudioAttributesBuilderSetUsage.invoke(mAudioAttributesBuilder, usage);
            }
         }
         catch (Exception e)
         {

         }
         return null;
      }

      public Object setContentType(int contentType)
      {
         try
         {
            if (mAudioAttributesBuilderSetContentType != null)
            {
               return mAudioAttributesBuilderSetContentType.invoke(mAudioAttributesBuilder, contentType);
            }
         }
         catch (Exception e)
         {

         }
         return null;
      }

      public Object build()
      {
         try
         {
            if (mAudioAttributesBuilderSetUsage != null)
            {
               return mAudioAttributesBuilderBuild.invoke(mAudioAttributesBuilder);
            }
         }
         catch (Exception e)
         {

         }
         return null;
      }
   }

   /**
    * Drives AudioFocusRequest.Builder through reflection in the same way as the attributes
    * builder; any missing piece makes the constructor throw, and the setters return null when a
    * call fails.
    */
   private class AudioFocusRequestBuilder
   {
      private Method mAudioFocusRequestBuilderSetAudioAttributes = null;
      private Method mAudioFocusRequestBuilderSetAcceptsDelayedFocusGain = null;
      private Method mAudioFocusRequestBuilderSetOnAudioFocusChangeListener = null;
      private Method mAudioFocusRequestBuilderBuild = null;

      private Object mAudioFocusRequestBuilder = null;

      public AudioFocusRequestBuilder(int focusGain) throws MusicManagerException
      {
         try
         {
            Class audioAttributesClass = Class.forName("android.media.AudioAttributes");

            Class audioFocusRequestBuilderClass = Class.forName("android.media.AudioFocusRequest$Builder");
            mAudioFocusRequestBuilderSetAudioAttributes = audioFocusRequestBuilderClass.getDeclaredMethod("setAudioAttributes", audioAttributesClass);
            mAudioFocusRequestBuilderSetAcceptsDelayedFocusGain = audioFocusRequestBuilderClass.getDeclaredMethod("setAcceptsDelayedFocusGain", boolean.class);
            mAudioFocusRequestBuilderSetOnAudioFocusChangeListener = audioFocusRequestBuilderClass.getDeclaredMethod("setOnAudioFocusChangeListener", AudioManager.OnAudioFocusChangeListener.class, Handler.class);
            mAudioFocusRequestBuilderBuild = audioFocusRequestBuilderClass.getDeclaredMethod("build");

            // The builder is created with the focus gain type, which the manager passes as
            // AUDIOFOCUS_GAIN.
            mAudioFocusRequestBuilder = audioFocusRequestBuilderClass.getDeclaredConstructor(int.class).newInstance(focusGain);
         }
         catch (Exception e)
         {
            throw new MusicManagerException(e.getMessage());
         }
      }

      public Object setAudioAttributes(Object audioAttributes)
      {
         try
         {
            if (mAudioFocusRequestBuilderSetAudioAttributes != null)
            {
               return mAudioFocusRequestBuilderSetAudioAttributes.invoke(mAudioFocusRequestBuilder, audioAttributes);
            }
         }
         catch (Exception e)
         {

         }
         return null;
      }

      public Object setAcceptsDelayedFocusGain(boolean flag)
      {
         try
         {
            if (mAudioFocusRequestBuilderSetAcceptsDelayedFocusGain != null)
            {
               return mAudioFocusRequestBuilderSetAcceptsDelayedFocusGain.invoke(mAudioFocusRequestBuilder, flag);
            }
         }
         catch (Exception e)
         {

         }
         return null;
      }

      public Object setOnAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener, Handler handler)
      {
         try
         {
            if (mAudioFocusRequestBuilderSetOnAudioFocusChangeListener != null)
            {
               return mAudioFocusRequestBuilderSetOnAudioFocusChangeListener.invoke(mAudioFocusRequestBuilder, listener, handler);
            }
         }
         catch (Exception e)
         {

         }
         return null;
      }

      public Object build()
      {
         try
         {
            if (mAudioFocusRequestBuilderBuild != null)
            {
               return mAudioFocusRequestBuilderBuild.invoke(mAudioFocusRequestBuilder);
            }
         }
         catch (Exception e)
         {

         }
         return null;
      }
   }

   /**
    * Both player slots use this subclass so that a start issued from a background thread only logs
    * a warning instead of throwing.
    */
   private class AudioMediaPlayer extends MediaPlayer
   {
      public AudioMediaPlayer()
      {
         super();
      }

      @Override
      public void start() {
         //When executed from a background thread, catch the exception and ignore it.
         if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            super.start();
         } else {
            try {
               super.start();
            } catch (Exception e) {
               Log.w(TAG, "MusicManager AudioMediaPlayer failed to start from background: " + e.toString());
            }
         }
      }
   }

   //*** COMMANDS (REQUESTS) SENT TO THE MUSIC MANAGER ***
   // Any request that alters the playback is done by queueing a command on the UI thread.
   // Have in mind that when running internally in the music manager, some of the state have
   // not been commited to this class's members.

   public int LoadResource(String fileName, byte[] data)
   {
      // Stays -1 when any file step throws, and callers see that as the failure value.
      int handle = -1;
      FileOutputStream fos = null;
      synchronized (mMediaPlayerSynchronize)
      {
         // Slashes are flattened so any path becomes one file in the cache directory; for example
         // "music/theme.ogg" is stored as "music_theme.ogg", and "a/b" and "a_b" share one file.
         String localFileName = fileName.replace('/', '_');
         File file = new File(mContext.getCacheDir(), localFileName);

         // Replace a cached file whose length differs from the new data.
         if ((file.exists()) && (file.length() != data.length))
         {
            if (!file.delete())
               Log.w(TAG, "MusicManager LoadResource(): Could not delete file: " + file.getPath());
         }

         try
         {
            // An existing file is reused as it is.
            if (file.createNewFile())
            {
               fos = new FileOutputStream(file);
               fos.write(data);
            }

            // A handle is issued both for a newly written file and for a cached file of the same
            // length, so loading one name twice gives two handles on the same file.
            handle = mNextMusicHandleId;
            mNextMusicHandleId++;

            mMusicHandles.put(handle, file);
         }
         catch (Exception e)
         {
            // Failures are reported by returning -1.
         }
         finally
         {
            if (fos != null)
            {
               try { fos.close(); } catch (Exception e) { Log.w(TAG, "MusicManager LoadResource(): " + e.toString()); }
            }
         }
      }
      return handle;
   }

   /**
    * Only forgets the handle; playback using that file continues, and a later replay through
    * Resume finds no file for the handle and stops.
    */
   public void ReleaseResource(int handle)
   {
      synchronized (mMediaPlayerSynchronize)
      {
         // The cached file stays, since other handles may share it.
         mMusicHandles.remove(handle);
         // Clearing the current handle makes the next Play of any handle re-read its file from the
         // map.
         if (mPlayingHandle == handle)
            mPlayingHandle = -1;
      }
   }

   public void Suspend()
   {
      // The command is posted through runOnUiThread, which drops it when there is no current
      // activity.
      runOnUiThread(new Runnable(){

         @Override
         public void run()
         {
            synchronized (mMediaPlayerSynchronize)
            {
               SuspendOnUiThread();
            }
         }});
   }

   public void Resume()
   {
      runOnUiThread(new Runnable(){

         @Override
         public void run()
         {
            synchronized (mMediaPlayerSynchronize)
            {
               ResumeOnUiThread();
            }
         }});
   }

   /**
    * Must be polled by the caller: after the last loop completes, IsPlaying keeps returning true
    * until this call clears it.
    */
   public void Update()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         if (mFinishedPlaying)
         {
            mIsPlaying = false;
            mFinishedPlaying = false;
         }
      }
   }

   /**
    * loopCount follows mLoopCount's rule, for example 3 plays the track three times and 0 loops
    * endlessly; startTimePosition is in seconds.
    */
   public void Play(final int handle, final int loopCount, final float startTimePosition)
   {
      runOnUiThread(new Runnable(){

         @Override
         public void run()
         {
            synchronized (mMediaPlayerSynchronize)
            {
               PlayOnUiThread(handle, loopCount, startTimePosition);
            }
         }});
   }

   public void Stop()
   {
      runOnUiThread(new Runnable(){

         @Override
         public void run()
         {
            synchronized (mMediaPlayerSynchronize)
            {
               StopOnUiThread();
            }
         }});
   }

   //*** DIRECT COMMANDS SENT TO THE MUSIC MANAGER ***
   // These are called directly and reply with the state at the moment they executed.
   // They may be delayed while another command holds the lock.

   public boolean IsEnabled()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         return mIsEnabled;
      }
   }

   public void SetEnabled(boolean value)
   {
      synchronized (mMediaPlayerSynchronize)
      {
         mIsEnabled = value;
      }
   }

   public boolean IsPlaying()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         return mIsPlaying;
      }
   }

   public float GetTimeLength()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         return mTimeLength;
      }
   }

   /**
    * The order of checks matters: while suspended the players are released, so the saved start
    * position is returned before any player is touched.
    */
   public float GetTimePosition()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         if (mIsSuspended)
         {
            // When we are suspended, just return the time position we will start playing with next time.
            return mStartTimePosition;
         }
         else if (!IsPlaying())
         {
            // If we are not playing anymore, return 0.
            return 0.0f;
         }
         else if (!mIsPrepared)
         {
            // This means we are playing but the music is not ready.
            return 0.0f;
         }
         AudioMediaPlayer mediaPlayer = mMediaPlayers[mPlayingMediaPlayerIndex];
         int timePosition = (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
         // The player reports milliseconds, so 2500 becomes 2.5 seconds.
         return (float)timePosition / 1000.0f;
      }
   }

   public int GetLoopCount()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         return mLoopCount;
      }
   }

   public void SetVolume(final float value)
   {
      runOnUiThread(new Runnable(){

         @Override
         public void run()
         {
            synchronized (mMediaPlayerSynchronize)
            {
               SetVolumeOnUiThread(value);
            }
         }});
   }

   public void RequestAudioFocus()
   {
      runOnUiThread(new Runnable(){

         @Override
         public void run()
         {
            synchronized (mMediaPlayerSynchronize)
            {
               RequestAudioFocusOnUiThread();
            }
         }});
   }

   public boolean IsExternalMusicPlaying()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         // While suspended, this manager's own players are released, so active music then belongs
         // to another app; when not suspended this returns false.
         boolean musicIsActive = mAudioManager.isMusicActive();
         return mIsSuspended && musicIsActive;
      }
   }

   public float GetHardwareOutputVolume()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
         int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
         // Ratio of the music stream's current step to its highest step; for example 7 of 15 gives
         // about 0.47.
         return (float)current / (float)max;
      }
   }

   public boolean IsUsingDeviceSpeaker()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         return mIsUsingDeviceSpeaker;
      }
   }

   //*** HEAVY-LIFTING MUSIC MANAGER COMMANDS ***

   private boolean IsUsingDeviceSpeakerInternal()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         // Where getDevices exists, each output is checked; any headset, headphone, Bluetooth or
         // USB headset output means audio is not on the speaker.
         if (mAudioManagerGetDevices != null && mAudioDeviceGetType != null)
         {
            try
            {
               //getDevices(GET_DEVICES_OUPUTS)
               Object[] outputs = (Object[])mAudioManagerGetDevices.invoke(mAudioManager, AudioManager.GET_DEVICES_OUTPUTS);
               for (Object audioDevice : outputs)
               {
                  int deviceType = (Integer)mAudioDeviceGetType.invoke(audioDevice);

                  //check for blue tooth, headset, headphone etc.
                  if (deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET
                  || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                  || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                  || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                  || deviceType == AudioDeviceInfo.TYPE_USB_HEADSET
                  )
                  {
                     return false;
                  }
               }
               // An empty output list also counts as the device speaker.
               return true;
            }
            catch (Exception e)
            {
               // Be silent and return true on failures.
            }
            return true;
         }
         else
         {
            // Without getDevices, only a wired headset or Bluetooth A2DP counts as an external
            // output.
            return !(mAudioManager.isWiredHeadsetOn() || mAudioManager.isBluetoothA2dpOn());
         }
      }
   }

   private void SuspendOnUiThread()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         // Only the first Suspend after a Resume does anything, so repeated suspends are harmless.
         if (!mIsSuspended)
         {
            // Save the time so that we can start at that position when resumed!
            mStartTimePosition = GetTimePosition();
            // The position is read before this flag is set, because once suspended GetTimePosition
            // would return the old saved position instead of the player's.
            mIsSuspended = true;
            mIsPrepared = false;

            for (int i = 0; i < mMediaPlayers.length; i++)
            {
               AudioMediaPlayer mediaPlayer = mMediaPlayers[i];
               if (mediaPlayer != null)
               {
                  // The players are released, not just stopped, and ResumeOnUiThread builds new
                  // ones; mIsPlaying is left as it is so that Resume can restart the playback.
                  mediaPlayer.release();
                  mMediaPlayers[i] = null;
               }
            }

            AbandonAudioFocusOnUiThread();

            // Unregistering a receiver that is not registered throws, which is only logged here.
            try { mContext.unregisterReceiver(mMusicIntentReceiver); } catch (Exception e) { Log.w(TAG, "MusicManager UnregisterReceiver(): " + e.toString()); }
         }
      }
   }

   private void ResumeOnUiThread()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         if (mIsSuspended)
         {
            mIsSuspended = false;
            // Drops any cap left by a transient focus loss; the new value reaches the players when
            // they are next prepared or when SetVolume runs.
            mMaxVolume = 1.0f;

            // Focus is requested before the replay check below, because that check needs the
            // result in mPlaybackNowAuthorized.
            RequestAudioFocusOnUiThread();

            // Recreate mediaplayers if needed
            if (mMediaPlayers[MAIN_MEDIA_PLAYER] == null)
            {
               AudioMediaPlayer mediaPlayer = new AudioMediaPlayer();
               mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
               mediaPlayer.setOnPreparedListener(this);
               mediaPlayer.setOnCompletionListener(this);

               mMediaPlayers[MAIN_MEDIA_PLAYER] = mediaPlayer;
            }
            if (mMediaPlayerSetNextMediaPlayer != null)
            {
               if (mMediaPlayers[SECONDARY_MEDIA_PLAYER] == null)
               {
                  AudioMediaPlayer mediaPlayer = new AudioMediaPlayer();
                  mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                  mediaPlayer.setOnPreparedListener(this);
                  mediaPlayer.setOnCompletionListener(this);

                  mMediaPlayers[SECONDARY_MEDIA_PLAYER] = mediaPlayer;
               }
            }

            // Unregistering first keeps the receiver from being registered twice, and the finally
            // block registers it even when that unregister throws.
            try { mContext.unregisterReceiver(mMusicIntentReceiver); } catch (Exception e) { Log.w(TAG, "MusicManager UnregisterReceiver(): " + e.toString()); } finally { mContext.registerReceiver(mMusicIntentReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG)); }

            // mIsPlaying is deliberately kept through a suspend, so it tells whether playback
            // should restart, unless the last loop already ended and only waits for Update.
            if (IsPlaying() && !mFinishedPlaying && mPlaybackNowAuthorized)
            {
               // Restart the previous playback; clearing the handle forces the file to be looked up again.
               int handle = mPlayingHandle;
               // Handles start at 1, so 0 differs from the saved handle; PlayOnUiThread then takes
               // its lookup branch, and a handle released meanwhile finds no file and stops.
               mPlayingHandle = 0;
               PlayOnUiThread(handle, mLoopCount, mStartTimePosition);
            }
         }
      }
   }

   private void RequestAudioFocusOnUiThread()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         Log.i(TAG, "requestAudioFocus");
         // Already holding focus, so no second request is made.
         if (mPlaybackNowAuthorized)
         {
            return;
         }

         // 0 matches AudioManager.AUDIOFOCUS_REQUEST_FAILED, so a reflective call that throws is
         // treated as refused.
         int audioFocusResult = 0;
         if (mAudioFocusRequest != null) {
            try {
               audioFocusResult = (Integer)mAudioManagerRequestAudioFocus.invoke(mAudioManager, mAudioFocusRequest);
            } catch (Exception e) {
               Log.w(TAG, "MusicManager RequestAudioFocus(): " + e.toString());
            }
         } else {
            audioFocusResult = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
         }

         switch (audioFocusResult)
         {
         case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
            mPlaybackNowAuthorized = true;
            break;
         // A delayed grant arrives later as AUDIOFOCUS_GAIN in onAudioFocusChange, which then
         // authorizes and starts the playback.
         case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
            mPlaybackNowAuthorized = false;
            break;
         default:
            mPlaybackNowAuthorized = false;
            break;
         }
      }
   }

   private void AbandonAudioFocusOnUiThread()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         Log.i(TAG, "abandonAudioFocus");

         if (mAudioFocusRequest != null) {
            try {
               mAudioManagerAbandonAudioFocusRequest.invoke(mAudioManager, mAudioFocusRequest);
            } catch (Exception e) {
               Log.w(TAG, "MusicManager AbandonAudioFocus(): " + e.toString());
            }
         } else {
            mAudioManager.abandonAudioFocus(this);
         }
         // Cleared even when the reflective abandon throws, so the next Resume requests focus
         // again.
         mPlaybackNowAuthorized = false;
      }
   }

   private void PlayOnUiThread(int handle, int loopCount, float startTime)
   {
      synchronized (mMediaPlayerSynchronize)
      {
         try
         {
            // The previous playback stops first: once a loop has moved it to the secondary player,
            // nothing below touches that player.
            StopOnUiThread();
            // These are set after StopOnUiThread because it clears mIsPlaying and mIsPrepared.
            mIsPlaying = true;
            mFinishedPlaying = false;
            mIsPrepared = false;
            mLoopCount = loopCount;
            mStartTimePosition = startTime;
            mPlayingMediaPlayerIndex = MAIN_MEDIA_PLAYER;
            mNextMediaPlayerIndex = SECONDARY_MEDIA_PLAYER;

            // If we start at too low a time, assume a rounding error and set the start time to exactly 0.
            if (mStartTimePosition < 0.0f)
               mStartTimePosition = 0.0f;

            boolean prepareMediaPlayer = true;
            // Both branches prepare the player; the only difference is that a new handle is looked
            // up in mMusicHandles and becomes the current file.
            if (mPlayingHandle == handle)
            {
               // The main player may have started, completed or been recreated since, and none of
               // those can prepare again without a reset, so the source is set again with or
               // without setNextMediaPlayer.
               prepareMediaPlayer = true;
            }
            else
            {
               mPlayingHandle = handle;
               mPlayingFile = mMusicHandles.get(handle);

               // An unknown or released handle gives null here, and the stop undoes the mIsPlaying
               // set above.
               if (mPlayingFile == null)
               {
                  // We failed to retrieve this handle. Stop playback.
                  StopOnUiThread();
                  return;
               }
            }

            // The handle, loop count and start time are now stored, and ResumeOnUiThread replays
            // them once focus is granted.
            if (mIsSuspended)
            {
               // If we are suspended, then just store the state and return.
               return;
            }

            // In single-player mode the reset and new source happen here; in two-player mode
            // PrepareMediaPlayerOnUiThread does them itself.
            if (mMediaPlayerSetNextMediaPlayer == null)
            {
               if (prepareMediaPlayer)
               {
                  ResetMediaPlayerDataFileOnUiThread(mPlayingMediaPlayerIndex);
               }
            }

            // Preparation is asynchronous; playback actually starts in onPrepared.
            PrepareMediaPlayerOnUiThread(mPlayingMediaPlayerIndex);
         }
         catch (Exception e)
         {
            Log.w(TAG, "MusicManager Play(): " + e.toString());
            StopOnUiThread();
         }
      }
   }

   /**
    * Players are stopped but kept; a stopped player must be reset and given a source again before
    * it can prepare, which ResetMediaPlayerDataFileOnUiThread does.
    */
   private void StopOnUiThread()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         for (AudioMediaPlayer mediaPlayer : mMediaPlayers)
         {
            if (mediaPlayer != null)
            {
               try { if (mediaPlayer.isPlaying())
               {
                  mediaPlayer.stop();
               }
               } catch (Exception e) { Log.w(TAG, "MusicManager StopOnUiThread(): " + e.toString()); }
            }
         }
         // Unlike EndPlaybackOnUiThread, this reports not playing at once; the handle and file are
         // kept, so replaying the same handle skips the lookup.
         mIsPlaying = false;
         mIsPrepared = false;
         mTimeLength = -1.0f;
      }
   }

   private void EndPlaybackOnUiThread()
   {
      synchronized (mMediaPlayerSynchronize)
      {
         for (AudioMediaPlayer mediaPlayer : mMediaPlayers)
         {
            if (mediaPlayer != null)
            {
               try { if (mediaPlayer.isPlaying())
               {
                  mediaPlayer.stop();
               }
               } catch (Exception e) { Log.w(TAG, "MusicManager EndPlaybackOnUiThread(): " + e.toString()); }
            }
         }

         // mIsPlaying stays true here and Update turns it off later; mFinishedPlaying also keeps
         // ResumeOnUiThread from replaying the ended track.
         mFinishedPlaying = true;
         mIsPrepared = false;
         mTimeLength = -1.0f;
      }
   }

   private void SetVolumeOnUiThread(float value)
   {
      synchronized (mMediaPlayerSynchronize)
      {
         // Stored even when no player exists, so PrepareMediaPlayerOnUiThread applies it to
         // players created later.
         mVolume = value;
         float volume = Math.min(mVolume, mMaxVolume);
         for (AudioMediaPlayer mediaPlayer : mMediaPlayers)
         {
            if (mediaPlayer != null)
            {
               mediaPlayer.setVolume(volume, volume);
            }
         }
      }
   }

   private void ResetMediaPlayerDataFileOnUiThread(int mediaPlayerIdx)
   {
      synchronized (mMediaPlayerSynchronize)
      {
         FileInputStream fileInputStream = null;
         try
         {
            try
            {
               AudioMediaPlayer mediaPlayer = mMediaPlayers[mediaPlayerIdx];
               if (mediaPlayer != null)
               {
                  // reset returns the player to its idle state, which is the only state where
                  // setDataSource is accepted, whatever state it was in before.
                  mediaPlayer.reset();

                  fileInputStream = new FileInputStream(mPlayingFile);
                  // The source is given as a file descriptor from the cached file; the stream is
                  // closed in the finally block after the call, or after a failure.
                  mediaPlayer.setDataSource(fileInputStream.getFD());
               }
            }
            catch (Exception e)
            {
               Log.w(TAG, "MusicManager ResetMediaPlayerDataFile(): " + e.toString());
               StopOnUiThread();
            }
         }
         finally
         {
            if (fileInputStream != null)
            {
               try { fileInputStream.close(); } catch (Exception e) { Log.w(TAG, "MusicManager ResetMediaPlayerDataFile(): " + e.toString()); }
            }
         }
      }
   }

   private void PrepareMediaPlayerOnUiThread(int mediaPlayerIdx)
   {
      synchronized (mMediaPlayerSynchronize)
      {
         try
         {
            // In two-player mode every preparation, including re-preparing a player for the next
            // loop, starts by resetting it and setting the file again.
            if (mMediaPlayerSetNextMediaPlayer != null)
            {
               ResetMediaPlayerDataFileOnUiThread(mediaPlayerIdx);
            }

            AudioMediaPlayer mediaPlayer = mMediaPlayers[mediaPlayerIdx];
            if (mediaPlayer != null)
            {
               // Attributes and volume are applied before prepareAsync, so the track starts at the
               // current capped volume.
               if (mMediaPlayerSetAudioAttribute != null && mPlaybackAttributes != null) {
                  mMediaPlayerSetAudioAttribute.invoke(mediaPlayer, mPlaybackAttributes);
               }
               float volume = Math.min(mVolume, mMaxVolume);
               mediaPlayer.setVolume(volume, volume);
               mediaPlayer.prepareAsync();
            }
         }
         catch (Exception e)
         {
            Log.w(TAG, "MusicManager PrepareMediaPlayer(): " + e.toString());
            StopOnUiThread();
         }
      }
   }

   //*** RETURNING STATUS FROM THE MUSIC MANAGER ***
   // Called when a mediaplayer has finished preparing its file
   @Override
   public void onPrepared(MediaPlayer mediaPlayer)
   {
      synchronized (mMediaPlayerSynchronize)
      {
         // A callback with no current file stops playback instead of starting anything.
         if (mPlayingFile == null)
         {
            StopOnUiThread();
            return;
         }

         try
         {
            MediaPlayer playingMediaPlayer = mMediaPlayers[mPlayingMediaPlayerIndex];
            MediaPlayer nextMediaPlayer = mMediaPlayers[mNextMediaPlayerIndex];

            // Only the callback from the playing player starts audio; a callback from any other
            // player goes to the chaining branch below or is ignored.
            if (mediaPlayer == playingMediaPlayer && playingMediaPlayer != null)
            {
               mIsPrepared = true;
               // getDuration gives milliseconds, so 180000 becomes 180.0 seconds.
               mTimeLength = (float)playingMediaPlayer.getDuration() / 1000.0f;

               // Set the next mediaplayer to the same state as the one we are playing.
               if (mMediaPlayerSetNextMediaPlayer != null && mLoopCount != 1)
               {
                  // With a loop count of 1 there is no further play, so the second player is not
                  // prepared; any other count has it prepared and chained as soon as the first is
                  // ready.
                  PrepareMediaPlayerOnUiThread(mNextMediaPlayerIndex);
               }

               // For example, a saved start of 200 s on a 180 s track plays from 0.
               if (mStartTimePosition >= mTimeLength)
               {
                  // Start at the beginning if the start position is past the end.
                  mStartTimePosition = 0.0f;
               }

               // Always seek to the time start offset if it is valid. If invalid, the seek should fail.
               mediaPlayer.seekTo((int)(mStartTimePosition * 1000.0f));
               mediaPlayer.start();
            }
            else if (mediaPlayer == nextMediaPlayer && nextMediaPlayer != null && playingMediaPlayer != null)
            {
               if (mMediaPlayerSetNextMediaPlayer != null)
               {
                  // Chains the prepared player after the playing one, so it starts as soon as the
                  // playing one completes; for example, with indices at 1 and 0 after a swap,
                  // player 0 is chained after player 1.
                  mMediaPlayerSetNextMediaPlayer.invoke(playingMediaPlayer, mediaPlayer);
               }
            }
         }
         catch (Exception e)
         {
            Log.w(TAG, "MusicManager onPrepared(): " + e.toString());
            StopOnUiThread();
         }
      }
   }

   @Override
   public void onCompletion(MediaPlayer mediaPlayer)
   {
      synchronized (mMediaPlayerSynchronize)
      {
         if (mPlayingFile == null)
         {
            StopOnUiThread();
            return;
         }

         // Make sure that the offset is reset whenever the track completes, since any further loop iterations should start at the beginning.
         mStartTimePosition = 0.0f;
         // Tracing a loop count of 3 in two-player mode: the first completion leaves 2 and
         // re-prepares player 0, the second leaves 1 and prepares nothing, and the third ends here
         // after three plays.
         if (mLoopCount == 1)
         {
            // This was the last loop iteration. Make sure to report this playback having stopped by now!
            mLoopCount = 0;
            EndPlaybackOnUiThread();
         }
         else
         {
            // Counts of 0 or below are left unchanged, so such playback loops until stopped.
            if (mLoopCount > 1)
               mLoopCount--;

            try
            {
               if (mMediaPlayerSetNextMediaPlayer != null)
               {
                  // Swap mediaplayer, and prepare for next loop iteration if needed.
                  mPlayingMediaPlayerIndex = (mPlayingMediaPlayerIndex + 1) % NUM_MEDIA_PLAYERS;
                  // The player that just completed becomes the next one and is prepared again, and
                  // onPrepared then chains it after the player now playing.
                  mNextMediaPlayerIndex = (mPlayingMediaPlayerIndex + 1) % NUM_MEDIA_PLAYERS;
                  int mediaPlayerToPrepare = mNextMediaPlayerIndex;
                  if (mLoopCount != 1)
                  {
                     PrepareMediaPlayerOnUiThread(mediaPlayerToPrepare);
                  }
               }
               else
               {
                  // In single-player mode the completed player is started again, which replays it
                  // from the beginning.
                  mediaPlayer.start();
               }
            }
            catch (Exception e)
            {
               Log.w(TAG, "MusicManager onCompletion(): " + e.toString());
               StopOnUiThread();
            }
         }
      }
   }

   @Override
   public void onAudioFocusChange(int focusChange)
   {
      synchronized (mMediaPlayerSynchronize)
      {
         switch (focusChange)
         {
         case AudioManager.AUDIOFOCUS_GAIN:
            Log.i(TAG, "Gained audio focus!");
            mMaxVolume = 1.0f;
            // A delayed grant comes after ResumeOnUiThread, which left the playback unstarted
            // unless a Play since has prepared one.
            if (!mIsSuspended && !mPlaybackNowAuthorized)
            {
               // A delayed grant arrives here after ResumeOnUiThread skipped its replay, so the
               // stored playback is started now; a playback that is already prepared is left
               // alone.
               mPlaybackNowAuthorized = true;
               if (IsPlaying() && !mFinishedPlaying && !mIsPrepared)
               {
                  int handle = mPlayingHandle;
                  mPlayingHandle = 0;
                  PlayOnUiThread(handle, mLoopCount, mStartTimePosition);
               }
            }
            // Resume only acts while suspended, as after a full focus loss, so on a plain gain it
            // has no effect.
            Resume();
            break;

         case AudioManager.AUDIOFOCUS_LOSS:
            Log.i(TAG, "Lost audio focus!");
            // Only the value returned by IsEnabled changes; nothing in this class turns it back on
            // except SetEnabled.
            mIsEnabled = false;
            mMaxVolume = 1.0f;
            Suspend();
            break;

         case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            Log.i(TAG, "Lost audio focus temporarily, silencing music!");
            // A cap of 0 silences the players without stopping them, so playback keeps its
            // position while silent.
            mMaxVolume = 0.0f;
            break;

         case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            Log.i(TAG, "Lost audio focus temporarily, reducing volume!");
            mMaxVolume = 0.1f;
            break;

         default:
            Log.i(TAG, "Unknown audio focus change event!");
            break;
         }
         // Pushes the new cap to the players through the same command path, keeping the requested
         // mVolume unchanged.
         SetVolume(mVolume);
      }
   }

   private Activity getActivity()
   {
      // Returns whatever activity ActivityHelper holds at the moment of the call, so commands go
      // to the activity that is current when they are issued.
      return ActivityHelper.getInstance().getActivity();
   }

   private void runOnUiThread(Runnable action)
   {
      synchronized (mMediaPlayerSynchronize)
      {
         Activity activity = getActivity();
         if (activity != null)
         {
            // Activity.runOnUiThread runs the action at once when called on the UI thread and
            // posts it otherwise; since the lock is held here, an action run at once takes it
            // again through reentry.
            activity.runOnUiThread(action);
         }
      }
   }

   /**
    * Thrown only by the two reflective builder constructors, and caught in the MusicManager
    * constructor, which then leaves the matching fields null and uses the fallbacks.
    */
   public class MusicManagerException extends Exception {
      public MusicManagerException(String message)
      {
         super(message);
      }
   }
}
