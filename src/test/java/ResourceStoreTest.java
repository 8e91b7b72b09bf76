import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of ResourceStore, called directly; the phone is started for its system font. */
public class ResourceStoreTest {
   static BitmapFont font;

   @BeforeClass
   public static void startPhone() throws Exception {
      Phone.start(null);
      ResourceStore.createInstance();
      font = new BitmapFont();
   }

   @Test
   public void wrapBreaksAtSpacesAndInsideAWordWithoutOne() {
      String alphabet = "abcdefghijklmnopqrstuvwxyz";
      StringBuffer joined = new StringBuffer();
      for(String piece : ResourceStore.wrapText(alphabet, font, 30, true)) {
         assertTrue("[" + piece + "]", piece.length() > 0 && font.stringWidth(piece) <= 30);
         joined.append(piece);
      }

      assertEquals(alphabet, joined.toString());
      assertArrayEquals(new String[]{"one two ", "three four ", "five six"}, ResourceStore.wrapText("one two three four five six", font, 50, true));
      assertArrayEquals(new String[]{"abc", "def"}, ResourceStore.wrapText("abc=def", font, 50, true));
   }
}
