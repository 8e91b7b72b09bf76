/*
 * Calls ResourceStore's methods directly on a started phone to check resource naming and reading,
 * XOR decoding, text tables, run-length packing, and text wrapping measured with a BitmapFont.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of ResourceStore, called directly; the phone is started for its system font. */
public class ResourceStoreTest {
   static BitmapFont font;

   @BeforeClass
   public static void startPhone() throws Exception {
      Phone.start(null);
      ResourceStore.createInstance();
      // The font is made after createInstance, which BitmapFont needs.
      font = new BitmapFont();
   }

   @Test
   public void resourceNamesGetSlashAndPngUnlessTheyEndInAnExtension() {
      ResourceStore store = ResourceStore.instance;
      // A bare name becomes /name.png, so cf is read as /cf.png, while xor looks for /xor.png,
      // finds nothing and gives -1.
      assertEquals(762, store.resourceLength("cf"));
      assertEquals(4, store.resourceLength("xor.bin"));
      assertEquals(4, store.resourceLength("/xor.bin"));
      assertEquals(-1, store.resourceLength("xor"));
      assertArrayEquals(new byte[]{1, 2, 3, 4}, store.readResource("xor.bin", -1));
      assertNull(store.readResource("missing.bin", -1));
   }

   @Test
   public void xorKeyRisesByOneAndWrapsFrom127ToMinus128() {
      // The key starts at 126 and rises by one per byte, so the third byte is XORed with -128.
      assertArrayEquals(new byte[]{1 ^ 126, 2 ^ 127, 3 ^ -128, 4 ^ -127}, ResourceStore.instance.readXorResource("xor.bin", 4, 126));
   }

   @Test
   public void stringsAreReadInWriteUtfFormAndTablesSplitAtLinesAndEquals() {
      assertEquals("a=b\r\nc=d=e\r\nf=\ng\n", ResourceStore.instance.readString("table.dat"));
      // Lines split at \r\n or \n and cells split at every '='; "f=" keeps an empty cell, and the
      // final newline adds no row.
      assertArrayEquals(new String[][]{{"a", "b"}, {"c", "d", "e"}, {"f", ""}, {"g"}}, ResourceStore.instance.parseTable("table.dat"));
   }

   @Test
   public void packedRunsUnpackToTheInput() {
      byte[] data = new byte[300];
      Arrays.fill(data, 0, 200, (byte)5);
      data[299] = 9;
      // A 200-byte run is longer than a positive byte's 127, and the clone leaves data intact for
      // the comparison.
      assertArrayEquals(data, ResourceStore.unpackRle(ResourceStore.packRle(data.clone())));
      assertArrayEquals(new byte[]{4, 3, -9, 0, 1}, ResourceStore.packRle(new byte[]{4, 4, 4, 9, 0}));
      assertArrayEquals(new byte[]{0, 1}, ResourceStore.packRle(new byte[]{-5}));
      assertArrayEquals(new byte[]{5, 5, 5, 7}, ResourceStore.unpackRle(new byte[]{5, 3, -7, 8}));
   }

   @Test
   public void wrapBreaksAtSpacesEqualsLineBreaksAndInsideAWordWithoutOne() {
      String alphabet = "abcdefghijklmnopqrstuvwxyz";
      StringBuffer joined = new StringBuffer();
      for(String piece : ResourceStore.wrapText(alphabet, font, 30, true)) {
         // The alphabet has no space, so the wrap must break inside it into non-empty pieces at
         // most 30 pixels wide.
         assertTrue("[" + piece + "]", piece.length() > 0 && font.stringWidth(piece) <= 30);
         joined.append(piece);
      }

      assertEquals(alphabet, joined.toString());
      // Each space stays at the end of the piece it closes.
      assertArrayEquals(new String[]{"one two ", "three four ", "five six"}, ResourceStore.wrapText("one two three four five six", font, 50, true));
      assertArrayEquals(new String[]{"abc", "def"}, ResourceStore.wrapText("abc=def", font, 50, true));
      // Only with the last flag true does '=' break the line, and then it is dropped.
      assertArrayEquals(new String[]{"abc=def"}, ResourceStore.wrapText("abc=def", font, 50, false));
      assertArrayEquals(new String[]{"ab", "cd"}, ResourceStore.wrapText("ab\r\ncd", font, 50, false));
      assertArrayEquals(new String[]{""}, ResourceStore.wrapText("", font, 50, true));
   }
}
