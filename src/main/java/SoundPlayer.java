/*
 * Plays music and vibration for the game through static state only. The players array is created
 * lazily with musicTrackCount + 1 slots, each realized and, unless noPrefetch is set, prefetched.
 * requestTrack either switches immediately or, in threaded mode, leaves the index in pendingTrack
 * for the worker's polling loop in run. switchTrack stops the current track, prepares the new one
 * and starts it. initialize must run before any load, since loadPlayer opens resources through
 * state and the worker thread runs instance.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music playback over a fixed array of Players. Slots 0 to musicTrackCount-1 hold "/<n>.mid" and
 * the last slot holds "/mm.mid".
 */
public final class SoundPlayer implements Runnable {
   static boolean releaseWhenIdle = false;
   static GameState state = null;
   static boolean running = false;
   static boolean looping = true;
   static boolean preloadDefault = true;
   static boolean noPrefetch = false;
   static boolean keepSameTrack = false;
   static Player[] players = null;
   static boolean threaded = false;
   static SoundPlayer instance = null;
   /**
    * The worker plays this track on its next pass when it is 0 or more, then sets it to -1.
    */
   static int pendingTrack;
   /**
    * The worker moves to this track only after the track it is playing has stopped; -1 means none.
    */
   static int requestedTrack = -1;
   static int currentTrack = -1;
   static Thread worker;
   static long lastVibrateTime = 0L;

   /**
    * Stores the GameState whose class loader loadPlayer uses to open the audio resources.
    */
   private SoundPlayer(GameState gameState) {
      state = gameState;
      if (preloadDefault) {
         GameState.musicTrackCount = 6;
      }

   }

   /**
    * The MIME type follows the extension: ".amr" selects AMR and anything else MIDI. A failure
    * leaves the slot null.
    */
   private static void loadPlayer(String path, int index) {
      players[index] = null;
      InputStream is = state.getClass().getResourceAsStream(path);

      try {
         String type = "audio/midi";
         if (path.endsWith(".amr")) {
            type = "audio/amr";
         }

         players[index] = Manager.createPlayer(is, type);
         players[index].realize();
         if (!noPrefetch) {
            players[index].prefetch();
         }
      } catch (Exception e) {
      }

   }

   /**
    * With musicTrackCount 6, index 2 loads "/2.mid" and index 6 loads "/mm.mid"; a slot that is
    * already filled is kept.
    */
   private static void loadTrack(int index) {
      if (players == null) {
         players = new Player[GameState.musicTrackCount + 1];
      }

      if (players[index] == null) {
         String path = "/" + index + ".mid";
         // the slot after the numbered tracks holds the menu music
         if (index == GameState.musicTrackCount) {
            path = "/mm.mid";
         }

         loadPlayer(path, index);
      }
   }

   private static void startWorker() {
      if (players == null) {
         preloadAll();
      }

      // The worker is created only once and kept at minimum priority so polling yields to the
      // game.
      if (threaded) {
         looping = true;
         if (worker == null) {
            worker = new Thread(instance);
            worker.start();
         }

         if (worker.getPriority() != Thread.MIN_PRIORITY) {
            worker.setPriority(Thread.MIN_PRIORITY);
         }
      }

   }

   private static void preloadAll() {
      if (players == null) {
         players = new Player[GameState.musicTrackCount + 1];
      }

      for(int i = 0; i < players.length; ++i) {
         if (players[i] == null) {
            loadTrack(i);
         }
      }

   }

   public final void run() {
      running = true;
      if (players == null) {
         preloadAll();
      }

      int currentPlaying = -1;

      // The loop ends when looping is cleared or when worker points to a different thread, as
      // releaseAll arranges. Each pass sleeps about 20 ms in total.
      while(looping && worker == Thread.currentThread()) {
         if (requestedTrack >= 0 && currentPlaying >= 0 && currentPlaying != requestedTrack && !isCurrentPlaying()) {
            // The queued track is prepared here but not started.
            switchTrack(requestedTrack, false);
            currentTrack = requestedTrack;
            currentPlaying = requestedTrack;
         }

         // In no-prefetch mode, a track that has finished with nothing queued is deallocated to
         // free its resources.
         if (noPrefetch && releaseWhenIdle && requestedTrack < 0 && currentPlaying >= 0 && !isCurrentPlaying()) {
            deallocatePlayer(currentPlaying);
            currentPlaying = -1;
         }

         try {
            Thread.sleep(3L);
         } catch (Exception e) {
         }

         if (pendingTrack >= 0) {
            playNow(pendingTrack);
            currentPlaying = pendingTrack;
            pendingTrack = -1;
         }

         try {
            Thread.sleep(17L);
         } catch (Exception e) {
         }
      }

      running = false;
   }

   public static final void requestTrack(int index) {
      if (players == null) {
         startWorker();
      }

      if (threaded) {
         pendingTrack = index;
      } else {
         playNow(index);
      }

   }

   private static void playNow(int index) {
      if (players == null) {
         startWorker();
      }

      switchTrack(index, true);
   }

   /**
    * The slot is nulled even if stop or close fails, so the next load recreates the player.
    */
   private static void closePlayer(int index) {
      try {
         if (players[index].getState() == Player.STARTED) {
            players[index].stop();
         }

         players[index].close();
      } catch (Exception e) {
      }

      players[index] = null;
   }

   public static void releaseAll() {
      if (threaded) {
         // Clearing looping and worker ends the worker after its current pass, even if a new
         // worker sets looping again.
         looping = false;
         worker = null;
      }

      if (players != null) {
         try {
            for(int i = 0; i < players.length; ++i) {
               closePlayer(i);
            }
         } catch (Exception e) {
         }
      }

      // Clearing the array makes the next request reload every track.
      players = null;
   }

   private static void deallocatePlayer(int index) {
      try {
         if (players[index] != null && players[index].getState() == Player.PREFETCHED) {
            players[index].deallocate();
         }
      } catch (Exception e) {
      }

   }

   private static void stopCurrent() {
      if (currentTrack >= 0) {
         stopPlayer(currentTrack);
      }

   }

   /**
    * Walks the player forward through its states, realizing and then prefetching, so start can
    * proceed without a further load step.
    */
   private static void preparePlayer(int index) {
      try {
         if (players[index] == null) {
            loadTrack(index);
         }

         if (players[index] != null) {
            if (players[index].getState() == Player.CLOSED) {
               loadTrack(index);
            }

            if (players[index].getState() == Player.UNREALIZED) {
               players[index].realize();
            }

            if (players[index].getState() == Player.REALIZED) {
               players[index].prefetch();
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * With keepSameTrack, a request for the track already playing is ignored rather than restarting
    * it. currentTrack changes only if start does not throw.
    */
   private static void switchTrack(int index, boolean start) {
      if (!keepSameTrack || !isCurrentPlaying() || index != currentTrack) {
         stopCurrent();
         if (noPrefetch && index != currentTrack) {
            deallocatePlayer(currentTrack);
         }

         preparePlayer(index);

         try {
            if (start) {
               players[index].start();
            }

            currentTrack = index;
         } catch (Exception e) {
         }

      }
   }

   public static final void initialize(GameState gameState) {
      instance = new SoundPlayer(gameState);
      if (preloadDefault) {
         GameState.musicTrackCount = 6;
      }

   }

   /**
    * An exception here, such as from a null players array, counts as not playing.
    */
   private static boolean isCurrentPlaying() {
      try {
         if (currentTrack < 0 || players[currentTrack] == null || players[currentTrack].getState() != Player.STARTED) {
            return false;
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static void stopPlayer(int index) {
      if (index >= 0 && players[index] != null) {
         try {
            if (players[index].getState() == Player.STARTED) {
               players[index].stop();
            }
         } catch (Exception e) {
         }

      }
   }

   public static void stopAllPlayers() {
      if (players != null) {
         try {
            for(int i = 0; i < players.length; ++i) {
               stopPlayer(i);
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Calls that arrive before lastVibrateTime are dropped; a 110 ms vibration blocks further calls
    * for 117 ms.
    */
   private static void vibrate(int duration) {
      long now = System.currentTimeMillis();
      if (now >= lastVibrateTime) {
         try {
            Display.getDisplay(GameMidlet.instance).vibrate(duration);
         } catch (Exception e) {
         }

         lastVibrateTime = now + duration + 7L;
      }
   }

   public static void vibrateBrief() {
      vibrate(110);
   }
}
