/*
 * Keeps a fixed-size pool of media players, each loaded from a resource file into a free slot and
 * then addressed by that slot's index. Shared state ties the methods together: the players array,
 * the index of the current player, a stored volume and a mute flag. Each play call first stops the
 * previously current player, rewinds and sets the loop count on the chosen one, then starts it. A
 * slot must be loaded before it can be played, and release empties slots so load can reuse them.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {


   private boolean muted;

   /**
    * -1 means no player is current; stopCurrent and closePlayer both reset it to -1.
    */
   private int currentIndex = -1;
   /**
    * -1 means no volume has been set, so applyVolume leaves the player's own level alone until
    * setVolume is called.
    */
   private int volume = -1;
   private int maxPlayers;

   private Player[] players;

   /**
    * Parallel to fileExtensions, so mimeTypes[k] is the content type for fileExtensions[k]; both
    * arrays must keep the same order.
    */
   private static final String[] mimeTypes = { "audio/midi", "audio/amr", "audio/mpeg", "audio/x-wav", "audio/x-mmf" };
   private static final String[] fileExtensions = { ".mid", ".amr", ".mp3", ".wav", ".mmf" };


   private final void createPlayers (int maxPlayers) {
      this.players = new Player[maxPlayers];
   }


   private final int loadPlayer (final String filename) {
      // Check free slot
      int i;
      // Finds the first empty slot; with 2 slots both loaded, i reaches 2 and load returns -1.
      for (i = 0; i < this.players.length && this.players[i] != null; ++i);
      if (i == this.players.length)
         return -1;

      // Check filetype
      int k;
      // For "a.mp3", k stops at 2 and "audio/mpeg" is used; with no matching extension k equals
      // the array length and a null type is passed to createPlayer.
      for (k = 0; k < fileExtensions.length && !filename.endsWith (fileExtensions[k]); ++k);

      InputStream in = null;
      try {
         in = ResourceLoader.openStream (filename);

         if (k != fileExtensions.length)
            this.players[i] = Manager.createPlayer (in, mimeTypes[k]);
         else
            this.players[i] = Manager.createPlayer (in, null);

         // Realize and prefetch ahead of playback
         try {
            // Player states require realize before prefetch; a failure here is ignored, and the
            // slot is still returned as loaded.
            this.players[i].realize ();
            this.players[i].prefetch ();
         } catch (Exception realizePrefEx) {
         }
      } catch (Exception loadEx) {
         try {
            in.close ();
         } catch (Exception closeEx) {
         }
         // -1 tells the caller the load failed.
         i = -1;
      }

      return i;
   }


   private final void closePlayer (int index) {
      if (this.players[index] == null)
         return;

      // Exceptions while stopping or closing are ignored
      try {
         this.players[index].stop ();
      } catch (Exception ex) {
      }

      try {
         this.players[index].close ();
      } catch (Exception ex) {
      }

      // Clearing the slot makes loadPlayer's scan treat it as free again.
      this.players[index] = null;

      if (this.currentIndex == index)
         this.currentIndex = -1;
   }


   private final void startPlayer (int index, int loops) {
      if (this.players[index] == null)
         return;

      // Zero playbacks means play forever
      if (loops == 0)
         loops = -1;

      try {
         // Only a single player plays at a time
         this.stopCurrent ();

         try {
            // The player is stopped before rewinding, because setLoopCount is not allowed on a
            // started player.
            this.players[index].stop ();
         } catch (Exception ex) {
         }

         // Reset playback position
         try {
            this.players[index].setMediaTime (0);
         } catch (Exception ex) {
         }

         // Reconfigure playback loop count
         try {
            this.players[index].setLoopCount (loops);
         } catch (Exception ex) {
         }

         // Set before applyVolume, which acts on whichever player currentIndex names.
         this.currentIndex = index;

         // Volume is applied both before and after starting
         this.applyVolume ();

         this.players[index].start ();

         this.applyVolume ();
      } catch (Exception ex) {
      }
   }


   private final void stopCurrent () {
      if (this.currentIndex < 0)
         return;

      try {
         this.players[this.currentIndex].stop ();
      } catch (Exception ex) {
      }

      // Cleared even when stop threw, so a broken player is not kept as current.
      this.currentIndex = -1;
   }


   private final void applyVolume () {
      if (this.currentIndex < 0 || this.volume < 0)
         return;

      if (this.players[this.currentIndex] == null)
         return;

      try {
         VolumeControl vc = (VolumeControl) this.players[this.currentIndex].getControl ("VolumeControl");
         if (vc != null)
            vc.setLevel (this.volume);
      } catch (Exception ex) {
      }
   }


   public SoundPlayer (int players) throws IllegalArgumentException {
      if (players <= 0)
         throw new IllegalArgumentException ("0");

      this.createPlayers (players);
      this.maxPlayers = players;
   }


   public final int load (final String filename) {
      return this.loadPlayer (filename);
   }


   /**
    * While muted the request is dropped, not queued; unmuting later does not start it.
    */
   public final void play (int index, int playbacks) {
      if (!this.muted)
         this.startPlayer (index, playbacks);
   }


   public final void stop () {
      this.stopCurrent ();
   }


   // A negative index releases every player
   public final void release (int index) {
      if (index < 0) {
         for (int i = 0; i < this.maxPlayers; ++i)
            this.closePlayer (i);
      } else
         this.closePlayer (index);
   }


   /**
    * Stored even with no current player, so the next play applies it.
    */
   public final void setVolume (int volume) {
      this.volume = volume;

      this.applyVolume ();
   }


   /**
    * Unmuting does not restart whatever was stopped.
    */
   public final void setMuted (boolean muted) {
      if (muted)
         this.stopCurrent ();

      this.muted = muted;
   }
}
