/*
 * Checks the first start: SplashCanvas shows with no next screen, then hands over to GameState,
 * and the empty store gains the ten default bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class GameStartTest {
   @Test
   public void splashHandsOverToGameScreenWhichWritesDefaultSettings() throws Exception {
      Phone.start(null);
      Phone.waitForScreen("SplashCanvas");
      assertNull(Phone.call("SplashCanvas", "getOtherDisplayable"));
      Displayable game = Phone.waitForScreen("GameState");
      assertSame(game, Phone.call("SplashCanvas", "getOtherDisplayable"));
      assertArrayEquals(new byte[]{1, 1, 1, 1, 1, 0, 0, 0, 0, 0}, Phone.record());
   }
}
