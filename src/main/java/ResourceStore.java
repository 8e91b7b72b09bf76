/*
 * Keeps the game settings as a fixed byte buffer that is persisted as the single record of a
 * RecordStore. loadSave reads the store on its first call and spreads the bytes into static fields
 * and GameState; saveAll packs the fields back and writes them only when needSave is set.
 * Alongside this, the class loads resources: it normalizes paths, measures their length, reads raw
 * or XOR-coded bytes, packs and unpacks a simple RLE, parses '='-separated tables and word-wraps
 * text for a BitmapFont.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class ResourceStore {
   /**
    * Allocated by the static initializer with GameState.saveDataSize bytes, which must be at least
    * 10 for the layout used by applySettings and serializeSettings.
    */
   static byte[] saveBuffer = null;
   static int slotIndex = 0;
   static int bufferSize;
   static int stageNumber;
   static int saveVersion;
   static int difficulty;
   static boolean soundOn;
   /**
    * Set initially, so only the first loadSave call reads the store.
    */
   static boolean needLoad;
   /**
    * Callers set this to make the next saveAll write to the store; saveAll clears it.
    */
   static boolean needSave;
   private static String storeName;
   static boolean musicOn;
   public static ResourceStore instance = null;
   static boolean vibrationOn;

   /**
    * Byte layout: 0 version, 1 to 3 flags (true when positive), 4 stage, 5 progress, 6 and 7 score
    * via GameState.bytesToInt, 8 slot, 9 difficulty.
    */
   private static final byte[] applySettings(byte[] data) {
      saveVersion = data[0];
      musicOn = data[1] > 0;
      vibrationOn = data[2] > 0;
      soundOn = data[3] > 0;
      stageNumber = data[4];
      GameState.savedProgress = data[5];
      GameState.savedScore = GameState.bytesToInt(data[6], data[7]);
      slotIndex = data[8];
      difficulty = data[9];
      return data;
   }

   /**
    * These defaults match the values the static initializer sets.
    */
   private static final void resetSettings() {
      saveVersion = 1;
      musicOn = true;
      vibrationOn = true;
      soundOn = true;
      stageNumber = 1;
      GameState.savedProgress = 0;
      GameState.savedScore = 0;
      slotIndex = 0;
      difficulty = 0;
   }

   /**
    * Only a store holding exactly one record counts as loaded. An empty store, more records, or
    * any exception (such as a record larger than buffer) resets the defaults, serializes them into
    * the buffer and writes them back, so the first run creates the store.
    */
   private static byte[] loadRecord(String storeName, byte[] buffer) {
      boolean loaded = false;

      try {
         RecordStore rs = RecordStore.openRecordStore(storeName, true);
         if (rs.getNumRecords() == 1) {
            try {
               rs.getRecord(1, buffer, 0);
               loaded = true;
            } catch (Exception e) {
            }
         }

         rs.closeRecordStore();
      } catch (Exception e) {
      }

      if (!loaded) {
         resetSettings();
         buffer = serializeSettings(buffer);
         saveRecord(storeName, buffer);
      }

      return buffer;
   }

   /**
    * Keeps the store at a single record by deleting and recreating it when a record already
    * exists, then adding data; any failure is swallowed.
    */
   private static final void saveRecord(String storeName, byte[] data) {
      try {
         RecordStore rs = RecordStore.openRecordStore(storeName, true);
         if (rs.getNumRecords() == 1) {
            rs.closeRecordStore();
            if (RecordStore.listRecordStores() != null) {
               RecordStore.deleteRecordStore(storeName);
            }

            rs = RecordStore.openRecordStore(storeName, true);
         }

         rs.addRecord(data, 0, data.length);
         rs.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Example: {5, 3, -7} expands to {5, 5, 5, 7}. The output is built in a 4096-byte buffer, and a
    * trailing non-negative byte without a count is dropped.
    */
   public static byte[] unpackRle(byte[] compressed) {
      int compressedLength = compressed.length;
      byte[] expanded = new byte[4096];
      int compressedIndex = 0;
      int expandedPos = 0;
      int limit = 0;

      // a non-negative byte is a value followed by its repeat count; a negative byte is a single negated value
      while(compressedIndex < compressedLength) {
         byte value = compressed[compressedIndex];
         byte count;
         if (value >= 0) {
            ++compressedIndex;
            if (compressedIndex >= compressedLength) {
               break;
            }

            count = compressed[compressedIndex];
            ++compressedIndex;
         } else {
            value = (byte)(-value);
            ++compressedIndex;
            count = 1;
         }

         // After the last run, limit is the position past the final byte written, so it becomes
         // the output length.
         for(limit = expandedPos + count; expandedPos < limit; ++expandedPos) {
            expanded[expandedPos] = value;
         }
      }

      byte[] result = new byte[limit];

      for(int i = 0; i < limit; ++i) {
         result[i] = expanded[i];
      }

      return result;
   }

   /**
    * Examples: "logo" becomes "/logo.png", "/a.mid" is left as it is, and "ab" becomes "/ab.png";
    * any name whose fourth character from the end is '.' keeps its extension.
    */
   private static String toResourcePath(String name) {
      try {
         if (name.length() > 0) {
            if (name.charAt(0) != '/') {
               name = "/" + name;
            }
         } else {
            name = "/" + name;
         }

         if (name.length() > 3) {
            if (name.charAt(name.length() - 4) != '.') {
               name = name + ".png";
            }
         } else {
            name = name + ".png";
         }
      } catch (Exception e) {
      }

      return name;
   }

   /**
    * Later calls skip the store and only re-apply the buffer already in memory.
    */
   static final void loadSave() {
      if (needLoad) {
         saveBuffer = loadRecord(storeName, saveBuffer);
      }

      needLoad = false;
      saveBuffer = applySettings(saveBuffer);
   }

   /**
    * The buffer is refreshed on every call, so it always mirrors the current fields, even when
    * nothing is written.
    */
   static final void saveAll() {
      saveBuffer = serializeSettings(saveBuffer);
      if (needSave) {
         saveRecord(storeName, saveBuffer);
      }

      needSave = false;
   }

   /**
    * Counts bytes by reading them one at a time; count starts at -1 so the final end-of-stream
    * read is not counted. A 3-byte resource makes four increments and returns 3. Returns -1 if the
    * resource is missing or a read fails.
    */
   protected final int resourceLength(String name) {
      String path = toResourcePath(name);
      int nextByte = 0;
      int count = -1;
      InputStream is = this.getClass().getResourceAsStream(path);
      if (is == null) {
         return -1;
      } else {
         try {
            while(nextByte != -1) {
               nextByte = is.read();
               ++count;
            }

            is.close();
            return count;
         } catch (Exception e) {
            return -1;
         }
      }
   }

   // splits the text into lines, and each line into fields separated by '='
   public final String[][] parseTable(String name) {
      // Trace for "a=b\r\nc": '=' closes "a", '\r' closes "b" and, with the following '\n', ends
      // row 0; the tail "c" is added after the loop, giving {{"a", "b"}, {"c"}}.
      String content = this.readString(name);
      int length = content.length();
      // The text length bounds the fields per row, and one more the number of rows. Rows are
      // trimmed to their non-null fields at the end.
      String[][] rows = new String[length + 1][];
      int line = 0;
      int maxFields = length;
      rows[0] = new String[maxFields];
      int lastStart = 0;
      int field = 0;

      int i;
      for(i = 0; i < length; ++i) {
         char c = content.charAt(i);
         // A line break also closes the field before it, so the last field of a line is not lost.
         if (c == '=' || c == '\r' || c == '\n') {
            rows[line][field] = content.substring(lastStart, i);
            lastStart = i + 1;
            ++field;
         }

         if (c == '\r' || c == '\n') {
            char next;
            // A "\r\n" or "\n\r" pair counts as one break, while "\n\n" gives an empty row
            // between.
            if (i + 1 < length && ((next = content.charAt(i + 1)) == '\n' || next == '\r') && next != c) {
               ++i;
               lastStart = i + 1;
            }

            field = 0;
            ++line;
            rows[line] = new String[maxFields];
         }
      }

      // This adds text that does not end in a break; when the text does end in one, the row opened
      // for it is left out, because line is not advanced.
      if (i > lastStart && lastStart < length) {
         rows[line][field] = content.substring(lastStart, length);
         ++line;
      }

      String[][] result = new String[line][];

      // Each row is cut at its first null, so only fields filled in order are kept.
      for(int r = 0; r < line; ++r) {
         int count;
         for(count = 0; count < maxFields && rows[r][count] != null; ++count) {
         }

         result[r] = new String[count];
         System.arraycopy(rows[r], 0, result[r], 0, count);
      }

      return result;
   }

   /**
    * A negative length means the resource is measured first, and a length still negative after
    * that returns null. When the FullCanvas class is present, the resource is read with the
    * readFully loop; otherwise the single read call leaves any bytes it did not deliver at zero.
    */
   protected final byte[] readResource(String name, int length) {
      if (length < 0) {
         length = this.resourceLength(name);
      }

      String path = toResourcePath(name);
      if (length < 0) {
         return null;
      } else {
         try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            return this.readFully(path, length);
         } catch (Exception e) {
            byte[] data = new byte[length];

            try {
               InputStream is = this.getClass().getResourceAsStream(path);
               is.read(data);
               is.close();
            } catch (Exception e2) {
            }

            return data;
         }
      }
   }

   // the XOR key is incremented after every byte
   protected final byte[] readXorResource(String name, int length, int key) {
      byte[] data = this.readResource(name, length);
      byte k = (byte)key;

      for(int i = 0; i < length; ++i) {
         data[i] ^= k;
         ++k;
      }

      return data;
   }

   /**
    * Loops because one read may return fewer bytes than asked; it stops at end of stream or once
    * the buffer is full. A missing resource gives an all-zero array.
    */
   private final byte[] readFully(String path, int expectedLength) {
      byte[] data = new byte[expectedLength];
      InputStream is = this.getClass().getResourceAsStream(path);
      if (is == null) {
         return data;
      } else {
         try {
            DataInputStream dis = new DataInputStream(is);
            int offset = 0;
            int read;
            do {
               read = dis.read(data, offset, data.length - offset);
               offset += read;
            } while(read != -1 && offset < data.length);

            dis.close();
            return data;
         } catch (Exception e) {
            return data;
         }
      }
   }

   /**
    * The data must start with the two-byte length that DataOutputStream.writeUTF writes; any
    * failure returns null.
    */
   private String readUtfResource(String name, char separator) {
      int len = this.resourceLength(name);
      String value = "";
      byte[] buffer = this.readResource(name, len);

      try {
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
         return dis.readUTF();
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public final String readString(String name) {
      return this.readUtfResource(name, ' ');
   }

   // counterpart of unpackRle; negative input bytes are stored as zero
   public static byte[] packRle(byte[] data) {
      int length = data.length;

      for(int i = 0; i < length; ++i) {
         if (data[i] < 0) {
            data[i] = 0;
         }
      }

      // Each input byte yields at most two output bytes, so this size fits every case.
      byte[] packed = new byte[length * 2 + 7];
      int runEnd = 0;
      int outPos = 0;

      for(int runStart = 0; runStart < length && runEnd < length; runStart = runEnd) {
         byte value = data[runStart];

         // Runs are capped at 126, so each count fits in a positive byte.
         for(; runEnd < length && runEnd - runStart < 126 && value == data[runEnd]; ++runEnd) {
         }

         if (runEnd - runStart <= 1 && value != 0) {
            packed[outPos] = (byte)(-value);
            ++outPos;
         } else {
            packed[outPos] = value;
            ++outPos;
            packed[outPos] = (byte)(runEnd - runStart);
            ++outPos;
         }
      }

      byte[] trimmed = new byte[outPos];

      for(int i = 0; i < outPos; ++i) {
         trimmed[i] = packed[i];
      }

      return trimmed;
   }

   /**
    * With splitOnSpace, a line breaks at its last space once wider than maxWidth, and '=' forces a
    * break. A word without a space breaks before the character that overflows.
    */
   static String[] wrapText(String text, BitmapFont font, int maxWidth, boolean splitOnSpace) {
      int len = text.length();
      // One slot per character plus one for the final line.
      String[] lines = new String[len + 1];
      int wordWidth = 0;
      int lineWidth = 0;
      int charCount = 0;
      int lineIndex = 0;
      int lineStart = 0;
      int lineEnd = 0;
      int nextStart = 0;

      // The extra pass past the end acts as a '\n', so the last line is always emitted.
      for(int pos = 0; pos < len + 1; ++pos) {
         char c;
         if (pos >= len) {
            c = '\n';
         } else {
            c = text.charAt(pos);
         }

         if (splitOnSpace && c == '=') {
            c = '\n';
         }

         // Trace with 5 px per character, maxWidth 12 and splitOnSpace, for "ab cd": the space
         // makes the width 15 after "ab " and sets lineEnd to 3, so "ab " is emitted; the final
         // pass then emits "cd".
         int advance = font.charAdvance(c);
         if (c != '\n' && c != '\r') {
            lineWidth += advance;
            wordWidth += advance;
         }

         switch(c) {
         case '\n':
         case '\r':
            lineEnd = pos;
            lineWidth = maxWidth + 1;
            wordWidth = 0;
            if (pos < len) {
               char nextC;
               ++pos;
               // A "\r\n" or "\n\r" pair is consumed as one break.
               if (pos < len && ((nextC = text.charAt(pos)) == '\n' || nextC == '\r') && nextC != c) {
                  ++pos;
               }

               // nextStart skips past the break characters; pos steps back one because the for
               // loop increments it again.
               nextStart = pos;
               --pos;
            } else {
               nextStart = len;
            }

            c = '\n';
            break;
         case ' ':
            // The break point is set after the space, so the space ends the earlier line.
            lineEnd = pos + 1;
            wordWidth = 0;
            break;
         default:
            break;
         }

         if (lineWidth > maxWidth && splitOnSpace || c == '\n') {
            if (lineEnd == lineStart && charCount > 0) {
               // no space on the line: the overflowing character starts the new line
               lineEnd = lineStart + charCount;
               wordWidth = advance;
            }

            if (lineEnd > lineStart) {
               lines[lineIndex] = text.substring(lineStart, lineEnd);
            } else {
               lines[lineIndex] = "";
            }

            // A forced break starts the next line after its break characters rather than on them.
            lineStart = lineEnd;
            if (lineEnd < nextStart) {
               lineStart = nextStart;
            }

            lineEnd = lineStart;
            // The width of the word carried over becomes the starting width of the new line.
            lineWidth = wordWidth;
            wordWidth = 0;
            // the characters from lineStart up to pos are on the new line
            charCount = pos + 1 - lineStart;
            ++lineIndex;
         } else {
            ++charCount;
         }
      }

      String[] trimmed = new String[lineIndex];
      System.arraycopy(lines, 0, trimmed, 0, lineIndex);
      return trimmed;
   }

   /**
    * Releases GameState and drops the shared instance; readResource-based loading needs
    * createInstance again after this.
    */
   public static final void unload() {
      GameState.cleanup();
      instance = null;
   }

   public static final void createInstance() {
      instance = new ResourceStore();
   }

   private static final byte[] serializeSettings(byte[] data) {
      data[0] = (byte)saveVersion;
      data[1] = 0;
      if (musicOn) {
         data[1] = 1;
      }

      data[2] = 0;
      if (vibrationOn) {
         data[2] = 1;
      }

      data[3] = 0;
      if (soundOn) {
         data[3] = 1;
      }

      // Byte 4 is written only for a positive stage, so zero or below leaves the previous byte in
      // place.
      if (stageNumber > 0) {
         data[4] = (byte)stageNumber;
      }

      data[5] = GameState.savedProgress;
      // Only the first two bytes from intToBytes are stored, matching the two bytes that
      // applySettings reads back.
      byte[] packed = GameState.intToBytes(GameState.savedScore);
      data[6] = packed[0];
      data[7] = packed[1];
      data[8] = (byte)slotIndex;
      data[9] = (byte)difficulty;
      return data;
   }

   static {
      // The buffer size and store name come from GameState, which must therefore be initialized
      // before this class is first used.
      bufferSize = GameState.saveDataSize;
      stageNumber = 1;
      saveVersion = 1;
      difficulty = 0;
      soundOn = true;
      needLoad = true;
      needSave = false;
      storeName = GameState.recordStoreName;
      musicOn = true;
      vibrationOn = true;
      saveBuffer = new byte[bufferSize];
   }
}
