import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GameStartTest {
   @Test
   public void splashHandsOverToGameScreenWhichWritesDefaultSettings() throws Exception {
      Phone.start();
      assertArrayEquals(new byte[]{1, 1, 1, 1, 1, 0, 0, 0, 0, 0}, Phone.record());
   }
}
