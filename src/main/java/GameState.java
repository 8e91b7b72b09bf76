import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen. It holds the values that the settings record shares with ResourceStore, and
 * shows the stage and the saved score.
 */
public final class GameState extends Canvas implements CommandListener {
   static final int saveDataSize = 10;
   static final String recordStoreName = "settings";
   // Slots 0 to musicTrackCount-1 play "/<n>.mid"; slot musicTrackCount plays "/mm.mid".
   static int musicTrackCount = 6;
   static boolean started = false;
   static boolean firstStart = false;
   static byte savedProgress;
   static int savedScore;
   private BitmapFont font;

   /** ResourceStore.createInstance has run before, as the BitmapFont needs it. */
   public GameState() {
      this.font = BitmapFont.create();
      SoundPlayer.initialize(this);
      this.addCommand(new Command("Exit", Command.EXIT, 1));
      this.setCommandListener(this);
   }

   // the score is kept in two bytes, high byte first
   static int bytesToInt(byte high, byte low) {
      return (high & 255) << 8 | low & 255;
   }

   static byte[] intToBytes(int value) {
      return new byte[]{(byte)(value >> 8), (byte)value};
   }

   public final void startGame() {
      // Only the first start loads the record; on a new store that writes the defaults.
      if (firstStart) {
         ResourceStore.loadSave();
         firstStart = false;
      }

      started = true;
      Display.getDisplay(GameMidlet.instance).setCurrent(this);
      if (ResourceStore.musicOn) {
         SoundPlayer.requestTrack(musicTrackCount);
      }

   }

   protected void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      int x = this.getWidth() / 2;
      int y = this.getHeight() / 2;
      int lineHeight = this.font.getLineHeight();
      this.font.drawText(g, "Stage " + ResourceStore.stageNumber, x, y - lineHeight, Graphics.HCENTER | Graphics.VCENTER);
      this.font.drawText(g, "Score " + savedScore, x, y + lineHeight, Graphics.HCENTER | Graphics.VCENTER);
   }

   public void commandAction(Command c, Displayable d) {
      GameMidlet.quit();
   }

   // called by ResourceStore.unload when the application quits
   static void cleanup() {
      SoundPlayer.releaseAll();
      ResourceStore.saveAll();
   }
}
