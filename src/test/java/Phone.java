import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless device, as the phone starts it from the jar: its
 * classes come through the emulator's rewriting class loader, so the test reads them by name.
 */
final class Phone {
   static MIDlet midlet;

   static MIDlet start() throws Exception {
      Headless.main(new String[]{"--rms", "memory", "GameMidlet"});
      midlet = MIDletBridge.getCurrentMIDlet();
      waitForScreen("GameState");
      return midlet;
   }

   static Displayable waitForScreen(String className) throws Exception {
      for(int i = 0; i < 400; ++i) {
         Displayable current = Display.getDisplay(midlet).getCurrent();
         if (current != null && current.getClass().getName().equals(className)) {
            return current;
         }

         Thread.sleep(50L);
      }

      throw new AssertionError(className + " never became current");
   }

   static Object get(String className, String fieldName) throws Exception {
      Field f = Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredField(fieldName);
      f.setAccessible(true);
      return f.get(null);
   }

   static byte[] record() throws Exception {
      RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore("settings", false);
      byte[] data = rs.getNumRecords() == 1 ? rs.getRecord(1) : null;
      rs.closeRecordStore();
      return data;
   }
}
