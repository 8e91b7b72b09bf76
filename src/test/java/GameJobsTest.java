/*
 * Uses one MIDlet, started once for the class, and keeps its GameState screen in game. The tests
 * check how SoundPlayer switches, stops, defers and releases music players, how its brief
 * vibration reaches the emulated device and is throttled, and where BitmapFont puts white text for
 * an anchor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The jobs of the running game, on one started MIDlet. */
public class GameJobsTest {
   static Object game;

   @BeforeClass
   public static void startPhone() throws Exception {
      Phone.start(null);
      game = Phone.waitForScreen("GameState");
   }

   @Test
   public void musicSwitchesStopsAndReleasesTracks() throws Exception {
      Player menuMusic = Phone.menuMusic();
      // Slot 6 is GameState.musicTrackCount, the menu music, so requesting the track that is
      // already playing leaves it started.
      Phone.call("SoundPlayer", "requestTrack", 6);
      assertEquals(Player.STARTED, menuMusic.getState());
      // Switching to slot 2 must stop the menu music back to PREFETCHED and start players[2].
      Phone.call("SoundPlayer", "requestTrack", 2);
      Player[] players = (Player[])Phone.field("SoundPlayer", "players");
      assertEquals(Player.PREFETCHED, menuMusic.getState());
      assertEquals(Player.STARTED, players[2].getState());
      Phone.call("SoundPlayer", "stopAllPlayers");
      for(Player p : players) {
         assertTrue(p.getState() != Player.STARTED);
      }

      // threaded, with no worker yet: the request is only recorded
      Phone.set("SoundPlayer", "threaded", Boolean.TRUE);
      // players[3] is only prefetched here, and pendingTrack keeps 3 for the worker to pick up
      // later.
      Phone.call("SoundPlayer", "requestTrack", 3);
      assertEquals(3, Phone.field("SoundPlayer", "pendingTrack"));
      assertEquals(Player.PREFETCHED, players[3].getState());
      Phone.call("SoundPlayer", "releaseAll");
      assertNull(Phone.field("SoundPlayer", "players"));
      assertEquals(Player.CLOSED, menuMusic.getState());
      // with no players, the request starts the worker, which plays the track
      Phone.call("SoundPlayer", "requestTrack", 3);
      // Waits up to 40 times 50 ms, two seconds in all, for the worker to take the request, which
      // sets pendingTrack below zero.
      for(int i = 0; i < 40 && (Integer)Phone.field("SoundPlayer", "pendingTrack") >= 0; ++i) {
         Thread.sleep(50L);
      }

      assertEquals(Player.STARTED, ((Player[])Phone.field("SoundPlayer", "players"))[3].getState());
      Phone.call("SoundPlayer", "releaseAll");
   }

   @Test
   public void vibrationReachesTheDisplayAndDropsASecondCallWithin117ms() throws Exception {
      final Device device = DeviceFactory.getDevice();
      final Vector<Integer> vibrations = new Vector<Integer>();
      // Wraps the emulator's device in a proxy that logs each vibrate duration and forwards every
      // call to the real device.
      DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, new InvocationHandler() {
         public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getName().equals("vibrate")) {
               vibrations.add((Integer)args[0]);
            }

            return m.invoke(device, args);
         }
      }));
      try {
         Phone.call("SoundPlayer", "vibrateBrief");
         Phone.call("SoundPlayer", "vibrateBrief");
         // The second call, made right after the first, never reaches the device.
         assertEquals(1, vibrations.size());
         Thread.sleep(150L);
         // 150 ms later the throttle has passed, so the third call reaches the device with a
         // duration of 110 ms.
         Phone.call("SoundPlayer", "vibrateBrief");
         assertEquals(2, vibrations.size());
         assertEquals(110, (int)vibrations.get(1));
      } finally {
         DeviceFactory.setDevice(device);
      }
   }

   @Test
   public void textIsDrawnWhiteWhereItsAnchorSays() throws Exception {
      Object font = Phone.field(game, "font");
      // With HCENTER|VCENTER, the middle of the box must lie within 3 pixels of the anchor point.
      int[] box = drawnBox(font, 60, 30, Graphics.HCENTER | Graphics.VCENTER);
      assertEquals(60, (box[0] + box[2]) / 2, 3);
      assertEquals(30, (box[1] + box[3]) / 2, 3);
      box = drawnBox(font, 100, 50, Graphics.RIGHT | Graphics.BOTTOM);
      // With RIGHT|BOTTOM, the text ends less than 10 pixels left of and above the anchor, and
      // never on it.
      assertTrue(box[2] < 100 && box[2] > 90);
      assertTrue(box[3] < 50 && box[3] > 40);
   }

   /** Draws "Stage 1" on black and gives the white pixels' left, top, right and bottom. */
   private static int[] drawnBox(Object font, int x, int y, int anchor) throws Exception {
      Image image = Image.createImage(120, 60);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 120, 60);
      Phone.call(font, "drawText", g, "Stage 1", x, y, anchor);
      int[] rgb = new int[120 * 60];
      image.getRGB(rgb, 0, 120, 0, 0, 120, 60);
      // Starts inverted so the first white pixel sets all four edges; with no white pixel, the box
      // stays {120, 60, -1, -1}.
      int[] box = {120, 60, -1, -1};
      for(int i = 0; i < rgb.length; ++i) {
         // getRGB gives ARGB, so alpha is masked off; index i is column i % 120 and row i / 120,
         // so 250 is x 10, y 2.
         if ((rgb[i] & 0xffffff) == 0xffffff) {
            box[0] = Math.min(box[0], i % 120);
            box[1] = Math.min(box[1], i / 120);
            box[2] = Math.max(box[2], i % 120);
            box[3] = Math.max(box[3], i / 120);
         }
      }

      return box;
   }
}
