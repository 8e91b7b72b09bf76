/*
 * Draws and measures text one character at a time with the small plain system font. The
 * constructor also loads a six-field glyph metrics table from the "cf" resource and the "/fnt.png"
 * image, but drawing and width measurement go through the system Font. drawText and drawTextRange
 * turn the Graphics anchor flags into an offset, then step a cursor right by each character's
 * width.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   /**
    * Six rows, each indexed by the glyph number that glyphIndex returns; rows 0 and 1 hold
    * unsigned byte values.
    */
   int[][] glyphMetrics;
   Image fontImage;
   int lineGap;
   int verticalOffset;
   int glyphCount;
   Font font;

   public BitmapFont() {
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.glyphCount = 127;
      this.lineGap = 1;
      this.verticalOffset = 1;
      // glyphCount must be set before this point, since loadMetrics sizes its read and its table
      // from it.
      if (this.glyphMetrics == null) {
         this.loadMetrics();
      }

      if (this.fontImage == null) {
         this.loadFontImage();
      }

   }

   /**
    * Returns {dx, dy} to add to the anchor point, so TOP|LEFT gives {0, 0}; with a line height of
    * 12, BOTTOM gives dy -12 and VCENTER gives -6.
    */
   private final int[] computeAlignOffset(String text, int align, int start, int length) {
      int[] offsets = new int[]{0, 0};
      int lineHeight = this.getLineHeight();
      int width = this.measureChars(text, start, length);
      // With a width of 40 and HCENTER, x shifts by -20.
      if ((align & Graphics.BOTTOM) > 0) {
         offsets[1] -= lineHeight;
      }

      if ((align & Graphics.VCENTER) > 0) {
         offsets[1] -= lineHeight >> 1;
      }

      if ((align & Graphics.RIGHT) > 0) {
         offsets[0] -= width;
      }

      if ((align & Graphics.HCENTER) > 0) {
         offsets[0] -= width >> 1;
      }

      return offsets;
   }

   public final int charAdvance(char ch) {
      return this.font.charWidth(ch);
   }

   private final void loadMetrics() {
      // The data is read glyph by glyph, six bytes each, and stored field-major, so
      // glyphMetrics[field][glyph] holds one glyph's field.
      byte[] data = ResourceStore.instance.readResource("cf", this.glyphCount * 6);
      this.glyphMetrics = new int[6][this.glyphCount + 2];
      int index = 0;

      for(int glyph = 0; glyph < this.glyphCount; ++glyph) {
         for(int field = 0; field < 6; ++field) {
            this.glyphMetrics[field][glyph] = data[index];
            ++index;
         }

         // the first two fields are unsigned bytes
         if (this.glyphMetrics[0][glyph] < 0) {
            // A stored byte read as -56 becomes 200.
            this.glyphMetrics[0][glyph] += 256;
         }

         if (this.glyphMetrics[1][glyph] < 0) {
            this.glyphMetrics[1][glyph] += 256;
         }
      }

   }

   private final void loadFontImage() {
      try {
         // If the image fails to load, fontImage stays null; drawChar does not read it.
         this.fontImage = Image.createImage("/fnt.png");
      } catch (Exception e) {
      }

   }

   /**
    * Draws one white character whose top edge sits the font height above y, and returns the system
    * font's width of that character as the cursor step.
    */
   private int drawChar(Graphics g, char ch, int x, int y) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int index = this.glyphIndex(ch);
      int glyphWidth = this.glyphMetrics[3][index];
      g.setFont(this.font);
      g.setColor(16777215);
      int fontHeight = this.font.getHeight();
      g.drawString(String.valueOf(ch), x, y - fontHeight, Graphics.TOP | Graphics.LEFT);
      return this.font.charWidth(ch);
   }

   public final void drawText(Graphics g, String text, int x, int y, int align) {
      this.drawTextRange(g, text, 0, text.length(), x, y, align);
   }

   public final void drawTextRange(Graphics g, String text, int start, int length, int x, int y, int align) {
      int baseX = x;
      // Trace: with y 100, font height 12 and verticalOffset 1, baseY is 111 and drawChar puts the
      // top of the text at 99, so TOP alignment draws one pixel above y.
      int baseY = y + this.getLineHeight() - this.verticalOffset;
      int[] offsets = this.computeAlignOffset(text, align, start, length);
      int cursorX = baseX + offsets[0];
      int cursorY = baseY + offsets[1];

      for(int index = start; index < start + length; ++index) {
         char ch = text.charAt(index);
         int advance = this.drawChar(g, ch, cursorX, cursorY);
         cursorX += advance;
      }

   }

   public static BitmapFont create() {
      return new BitmapFont();
   }

   public final int getLineHeight() {
      return this.font.getHeight();
   }

   // maps Cyrillic and lowercase Latin characters onto the glyph table
   private int glyphIndex(int codePoint) {
      // Trace: 'a' (97) folds to 65, then subtracting 32 gives row 33; a result outside 0 to
      // glyphCount-1 falls back to row 0.
      int value = codePoint;
      if (codePoint > 848) {
         value = codePoint - 848;
      }

      if (value >= 97 && value <= 122) {
         value -= 32;
      } else if (value >= 192 && value <= 223) {
         value -= 96;
      } else if (value >= 224 && value <= 255) {
         value -= 128;
      }

      value -= 32;
      if (value < 0 || value >= this.glyphCount) {
         value = 0;
      }

      return value;
   }

   public final int stringWidth(String text) {
      return this.font.stringWidth(text);
   }

   private int measureChars(String text, int start, int length) {
      // Width comes from the system font over the given char range, not from the metrics table.
      return this.font.charsWidth(text.toCharArray(), start, length);
   }
}
