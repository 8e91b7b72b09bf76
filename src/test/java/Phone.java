import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GameMidlet in MicroEmulator's headless device, as the phone starts it from the jar: its
 * classes come through the emulator's rewriting class loader, so the test reaches them by name.
 */
final class Phone {
   static MIDlet midlet;

   /** The steps of Headless.main, with a record put in the settings store before the start. */
   static void start(byte[] record) throws Exception {
      Common emulator = (Common)field(new Headless(), "emulator");
      emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "GameMidlet")), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      if (record != null) {
         RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore("settings", true);
         rs.addRecord(record, 0, record.length);
         rs.closeRecordStore();
      }

      emulator.initMIDlet(true);
      midlet = MIDletBridge.getCurrentMIDlet();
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

   /** The menu music's player, once startGame has started it. */
   static Player menuMusic() throws Exception {
      for(int i = 0; i < 100; ++i) {
         Player[] players = (Player[])field("SoundPlayer", "players");
         if (players != null && players[6] != null && players[6].getState() == Player.STARTED) {
            return players[6];
         }

         Thread.sleep(50L);
      }

      throw new AssertionError("the menu music never started");
   }

   static Class type(String className) throws Exception {
      return Class.forName(className, true, midlet.getClass().getClassLoader());
   }

   /** An instance field of target, or a static one where target is a class name. */
   static Object field(Object target, String name) throws Exception {
      return declared(target, name).get(target instanceof String ? null : target);
   }

   static void set(String className, String name, Object value) throws Exception {
      declared(className, name).set(null, value);
   }

   private static Field declared(Object target, String name) throws Exception {
      Class c = target instanceof String ? type((String)target) : target.getClass();
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   /** Calls the method of that name, declared or inherited: a static one where target is a class name. */
   static Object call(Object target, String name, Object... args) throws Exception {
      for(Class c = target instanceof String ? type((String)target) : target.getClass(); c != null; c = c.getSuperclass()) {
         for(Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
               m.setAccessible(true);
               return m.invoke(target instanceof String ? null : target, args);
            }
         }
      }

      throw new NoSuchMethodException(name);
   }

   static byte[] record() throws Exception {
      RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore("settings", false);
      byte[] data = rs.getNumRecords() == 1 ? rs.getRecord(1) : null;
      rs.closeRecordStore();
      return data;
   }
}
