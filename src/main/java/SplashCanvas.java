import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Splash screen shown from startApp; it shows a logo for durationMs of visible time, then starts
 * the game on its own thread.
 */
public class SplashCanvas extends Canvas implements Runnable {
   public int frameDelayMs = 50;
   public long durationMs = 2000L;
   public long elapsedMs = 0L;
   public static MIDlet midlet;
   private Image logoImage;

   /**
    * The static midlet is assigned before loadLogo, because a logo load failure uses it to end the
    * application.
    */
   public SplashCanvas(MIDlet app) {
      midlet = app;
      this.loadLogo();
      this.setFullScreenMode(true);
      Display d = Display.getDisplay(midlet);
      d.setCurrent(this);
   }

   /**
    * Returns whatever the display currently shows, or null when nothing is shown or the splash
    * itself is current.
    */
   public static Displayable getOtherDisplayable() {
      Display d = Display.getDisplay(midlet);
      Displayable other = null;
      if (d.getCurrent() != null) {
         if (d.getCurrent() instanceof SplashCanvas) {
            other = null;
         } else {
            other = d.getCurrent();
         }
      }

      return other;
   }

   public void start() {
      Thread t = new Thread(this);
      t.start();
   }

   public void run() {
      // Time accrues only while the canvas is shown, so a hidden splash keeps the loop running
      // without ever reaching launchGame.
      while(this.elapsedMs <= this.durationMs) {
         if (this.isShown()) {
            long startTime = System.currentTimeMillis();
            this.update();
            this.repaint();
            this.serviceRepaints();
            // A frame that ends early sleeps for the rest of frameDelayMs. Every frame adds
            // frameDelayMs to elapsedMs: a 10 ms frame sleeps 40 ms and adds 50, and a frame of
            // 50 ms or more adds a flat 50.
            int frameTime = (int)(System.currentTimeMillis() - startTime);
            if (frameTime < this.frameDelayMs) {
               try {
                  Thread.sleep(this.frameDelayMs - frameTime);
               } catch (Exception e) {
               }
            }

            this.elapsedMs += this.frameDelayMs;
         } else {
            // A hidden splash waits a frame before it asks again: a loop with no call in it may
            // never see the display show it.
            try {
               Thread.sleep(this.frameDelayMs);
            } catch (Exception e) {
            }
         }
      }

      this.onLoopEnd();

      // If game start-up fails, the application ends, as it does when the logo fails to load.
      try {
         this.launchGame();
      } catch (Exception e) {
         midlet.notifyDestroyed();
      }

   }

   private void onLoopEnd() {
   }

   public void loadLogo() {
      try {
         InputStream is = "".getClass().getResourceAsStream("/minisoyo.pak");
         byte[] buf = new byte[1024];
         int bytesRead = -1;

         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         while((bytesRead = is.read(buf)) != -1) {
            baos.write(buf, 0, bytesRead);
         }

         is.close();

         buf = baos.toByteArray();

         // every byte of the stored image is shifted up by one
         for(int i = 0; i < buf.length; ++i) {
            --buf[i];
         }

         this.logoImage = Image.createImage(buf, 0, buf.length);
      } catch (Exception e) {
         // On failure logoImage stays null and paint draws only the black background.
         midlet.notifyDestroyed();
      }
   }

   public void update() {
   }

   public void launchGame() throws Exception {
      GameMidlet g = (GameMidlet)midlet;
      g.initGame();
      g.beginPlay();
   }

   protected void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(16777215);
      if (this.logoImage != null) {
         g.drawImage(this.logoImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }

   }
}
