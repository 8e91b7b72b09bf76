/*
 * Each test starts the MIDlet from an empty or chosen settings store and checks one part of its
 * life: exit through the Exit command, pause and resume, loading a record and saving it back, and
 * replacing a record of the wrong size.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Each test starts the MIDlet anew, with new copies of its classes. */
public class GameLifecycleTest {
   @Test
   public void exitCommandReleasesPlayersSavesSettingsAndEndsMidlet() throws Exception {
      Phone.start(null);
      Displayable game = Phone.waitForScreen("GameState");
      Player menuMusic = Phone.menuMusic();
      // With vibration off and a save due, the record written on exit must differ from the
      // defaults in its third byte only.
      Phone.set("ResourceStore", "vibrationOn", Boolean.FALSE);
      Phone.set("ResourceStore", "needSave", Boolean.TRUE);
      // getCommands is inherited from Displayable, which Phone.call finds by walking superclasses;
      // GameState adds only Exit.
      Command exit = (Command)((Vector)Phone.call(game, "getCommands")).elementAt(0);
      // Delivers Exit through the emulator's display access, the way a user's choice reaches
      // commandAction.
      MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().commandAction(exit, game);
      // Polls for up to 5 seconds until the MIDlet clears its instance on quitting.
      for(int i = 0; i < 100 && Phone.field("GameMidlet", "instance") != null; ++i) {
         Thread.sleep(50L);
      }

      assertNull(Phone.field("GameMidlet", "instance"));
      assertNull(Phone.field("SoundPlayer", "players"));
      assertEquals(Player.CLOSED, menuMusic.getState());
      assertArrayEquals(new byte[]{1, 1, 0, 1, 1, 0, 0, 0, 0, 0}, Phone.record());
   }

   @Test
   public void resumeShowsSplashThenGameWithoutLoadingSettingsAgain() throws Exception {
      Phone.start(null);
      Displayable first = Phone.waitForScreen("GameState");
      // The default record holds stage 1, so if resume loaded the settings again, stage 5 would be
      // lost.
      Phone.set("ResourceStore", "stageNumber", Integer.valueOf(5));
      MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
      access.pauseApp();
      access.startApp();
      Phone.waitForScreen("SplashCanvas");
      assertNotSame(first, Phone.waitForScreen("GameState"));
      assertEquals(5, Phone.field("ResourceStore", "stageNumber"));
   }

   @Test
   public void chosenRecordIsAppliedAndSavedBack() throws Exception {
      // version 1, music, vibration and sound off, stage 4, progress 7, score 1234, slot 2, difficulty 1
      byte[] chosen = {1, 0, 0, 0, 4, 7, 4, (byte)210, 2, 1};
      Phone.start(chosen);
      Phone.waitForScreen("GameState");
      assertEquals(Boolean.FALSE, Phone.field("ResourceStore", "musicOn"));
      assertEquals(Boolean.FALSE, Phone.field("ResourceStore", "vibrationOn"));
      assertEquals(Boolean.FALSE, Phone.field("ResourceStore", "soundOn"));
      assertEquals(4, Phone.field("ResourceStore", "stageNumber"));
      assertEquals((byte)7, Phone.field("GameState", "savedProgress"));
      assertEquals(1234, Phone.field("GameState", "savedScore"));
      assertEquals(2, Phone.field("ResourceStore", "slotIndex"));
      assertEquals(1, Phone.field("ResourceStore", "difficulty"));
      Phone.set("ResourceStore", "needSave", Boolean.TRUE);
      Phone.call("ResourceStore", "saveAll");
      // Saving writes the same ten bytes back, so every field round-trips.
      assertArrayEquals(chosen, Phone.record());
   }

   @Test
   public void recordLongerThanTheBufferIsReplacedByDefaults() throws Exception {
      // Eleven bytes is one more than GameState.saveDataSize, so the store gets the ten default
      // bytes instead.
      Phone.start(new byte[]{1, 0, 0, 0, 4, 7, 4, 1, 2, 1, 9});
      Phone.waitForScreen("GameState");
      assertArrayEquals(new byte[]{1, 1, 1, 1, 1, 0, 0, 0, 0, 0}, Phone.record());
   }
}
