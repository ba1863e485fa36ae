import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
   private static final char[] diacritics =
           "\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc".toCharArray();
   private Font font;
   private int color;
   private int yOffset;
   private boolean shadow;
   private int height;
   private int baseline;
   private int spacing;
   private Sprite sheet;
   private int glyphCount;
   private int[] codes;
   private int[] codeIndex;
   private short[] originX;
   private short[] originY;
   private byte[] glyphWidth;
   private byte[] glyphHeight;
   private byte[] bearingX;
   private byte[] bearingY;
   private byte[] advance;
   private byte[] extraX;
   private byte[] extraAdvance;

   private BitmapFont(long key, int range) {
      int resId;
      // A high word of -1 selects a system font whose face, style, size, color and offsets are packed in the low bits
      if ((resId = (int) (key >>> 32)) == -1) {
         Font font = Font.getFont((int) (key & 0x60L), (int) (key & 7L), (int) (key & 0x18L));
         int colorBits = (int) ((key & 0xffffff0000L) >> 16);
         int yOff = (int) ((key & 0xf000L) >> 12);
         int extraHeight = (int) ((key & 0xf00L) >> 8);
         boolean hasShadow = (key & 0x80L) != 0L;
         Font font1 = font;
         BitmapFont self = this;
         this.font = font1;
         self.color = colorBits;
         self.yOffset = yOff;
         self.shadow = hasShadow;
         self.height = font1.getHeight() + extraHeight + yOff;
         self.baseline = font1.getBaselinePosition() + yOff;
         font1.charWidth('W');
      } else {
         this.loadFont(resId, (int) key, range);
         return;
      }
   }

   public BitmapFont(long key) {
      this(key, (int) (key >>> 32));
   }

   private void loadFont(int first, int resId, int last) {
      try {
         if (first == last) {
            this.sheet = new Sprite(Calc.loadBytes(first));
         } else {
            this.sheet = new Sprite(Calc.loadMergedResource(first, last));
         }
         DataInputStream stream;
         (stream = new DataInputStream(Sprite.openStream(resId))).readUnsignedByte();
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         this.baseline = stream.readUnsignedByte();
         this.height = stream.readUnsignedByte();
         this.spacing = stream.readByte();
         stream.readByte();
         int glyphs = stream.readUnsignedShort();
         int extras = stream.readUnsignedShort();
         this.glyphCount = glyphs + extras;
         this.codes = new int[this.glyphCount];
         this.codeIndex = new int[this.glyphCount];
         this.originX = new short[glyphs];
         this.originY = new short[glyphs];
         this.glyphWidth = new byte[glyphs];
         this.glyphHeight = new byte[glyphs];
         this.bearingX = new byte[glyphs];
         this.bearingY = new byte[glyphs];
         this.advance = new byte[glyphs];
         this.extraX = new byte[extras];
         this.extraAdvance = new byte[extras];
         char[] glyphChars = stream.readUTF().toCharArray();

         for(int j = 0; j < glyphs; ++j) {
            this.originX[j] = stream.readShort();
            this.originY[j] = stream.readShort();
            this.glyphWidth[j] = stream.readByte();
            this.glyphHeight[j] = stream.readByte();
            this.bearingX[j] = stream.readByte();
            this.bearingY[j] = stream.readByte();
            this.advance[j] = stream.readByte();
            stream.readByte();
         }

         char[] extraChars = stream.readUTF().toCharArray();

         for(int j = 0; j < extras; ++j) {
            this.extraX[j] = stream.readByte();
            this.extraAdvance[j] = stream.readByte();
         }

         stream.close();
         int k = 0;
         int gi = 0;

         int ei;
         // Merge both sorted character lists; positive index = glyph, negative = extra-width entry
         for(ei = 0; k < this.glyphCount; ++k) {
            if (ei == extras || gi < glyphs && glyphChars[gi] < extraChars[ei]) {
               this.codeIndex[k] = gi + 1;
               this.codes[k] = glyphChars[gi++];
            } else {
               this.codeIndex[k] = -ei - 1;
               this.codes[k] = extraChars[ei++];
            }
         }

      } catch (Exception e) {
      }
   }

   private int glyphIndex(char c) {
      int index;
      if ((index = Sprite.binarySearch(this.codes, (int)c, -1, this.glyphCount - 1)) >= 0) {
         return this.codeIndex[index];
      }
      return 0;
   }

   public final int getHeight() {
      return this.height;
   }

   public final int stringWidth(String text) {
      int length = text.length();
      int i = 0;
      String s = text;
      BitmapFont self = this;
      if (this.font != null) {
         return self.font.substringWidth(s, 0, length);
      } else {
         int length2 = 0;
         if (s != null) {
            for(int i2 = 0; i2 < length; ++i2) {
               length2 += self.charWidth(s.charAt(i2));
            }
         }
         return length2;
      }
   }

   public final int charWidth(char c) {
      if (this.font != null) {
         return this.font.charWidth(c);
      } else if (c == 1) {
         return 0;
      } else if (c == 2) {
         return 1;
      } else {
         int index = 0;
         if ((index = this.glyphIndex(c)) > 0) {
            index = this.advance[index - 1] + this.spacing;
         } else if (index < 0) {
            index = this.extraAdvance[-1 - index];
         }
         return index;
      }
   }

   public final int charsWidth(char[] chars, final int offset, final int length) {
      int length2 = 0;
      final int length3 = offset + length;
      for(int i = offset; i < length3; ++i) {
         length2 += this.charWidth(chars[i]);
      }
      return length2;
   }

   public final int charsWidth(char[] chars) {
      return this.charsWidth(chars, 0, chars.length);
   }

   public final void drawString(Graphics graphics, String text, int x) {
      this.drawGlyphs(graphics, text.toCharArray(), 0, text.length(), x, 0, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), 20);
   }

   public final void drawString(Graphics graphics, String text, int x, int y, int flags) {
      this.drawGlyphs(graphics, text.toCharArray(), 0, text.length(), x, y, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), flags);
   }

   public final void drawChars(Graphics graphics, char[] chars, int x, int y) {
      this.drawGlyphs(graphics, chars, 0, chars.length, x, y, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), 17);
   }

   public final void drawGlyphs(Graphics graphics, char[] chars, int offset, int length, int x, int y, int clipX, int clipY, int clipW, int clipH, int flags) {
      Sprite.pushClip(graphics);

      try {
         int baseY = y + this.yOffset;
         int width;
         if (this.font != null) {
            width = this.charsWidth(chars, offset, length);
            if ((flags & 1) > 0) {
               x -= width >> 1;
            } else if ((flags & 8) > 0) {
               x -= width;
            }

            if ((flags & 32) > 0) {
               baseY -= this.height;
            }

            if ((flags & 64) > 0) {
               baseY -= this.baseline;
            } else if ((flags & 2) > 0) {
               baseY -= this.height >> 1;
            }

            graphics.setFont(this.font);
            if (this.shadow) {
               int oldColor = graphics.getColor();
               graphics.setColor(0);
               graphics.drawChars(chars, offset, length, x + 1, baseY + 1, 20);
               graphics.setColor(oldColor);
            }

            if (this.color != 16777214) {
               graphics.setColor(this.color);
            }

            graphics.drawChars(chars, offset, length, x, baseY, 20);
         } else {
            width = this.charsWidth(chars, offset, length);
            if ((flags & 1) != 0) {
               x -= width >> 1;
            } else if ((flags & 8) != 0) {
               x -= width;
            }

            if ((flags & 32) != 0) {
               baseY -= this.height;
            } else if ((flags & 64) != 0) {
               baseY -= this.baseline;
            } else if ((flags & 2) > 0) {
               baseY -= this.height >> 1;
            }

            int length2 = offset + length;

            for(int i2 = offset; i2 < length2; ++i2) {
               if (chars[i2] != 1) {
                  if (chars[i2] == 2) {
                     ++x;
                  } else {
                     int index = 0;
                     if ((index = this.glyphIndex(chars[i2])) > 0) {
                        --index;
                        byte gw = this.glyphWidth[index];
                        byte gh = this.glyphHeight[index];
                        byte bx = this.bearingX[index];
                        byte by = this.bearingY[index];
                        byte adv = this.advance[index];
                        int gx = x + bx;
                        int gy = baseY + by;
                        int left = Math.max(gx, clipX);
                        int top = Math.max(gy, clipY);
                        int w = ((clipW < 0) ? (gx + gw) : Math.min(gx + gw, clipX + clipW)) - left;
                        int h = ((clipH < 0) ? (gy + gh) : Math.min(gy + gh, clipY + clipH)) - top;
                        if (w > 0 && h > 0) {
                           graphics.setClip(left, top, w, h);
                           this.sheet.drawFrame(graphics, x + bx - this.originX[index], baseY + by - this.originY[index]);
                        }

                        x += adv + this.spacing;
                     } else if (index < 0) {
                        x += this.extraAdvance[-1 - index];
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
      }

      Sprite.popClip(graphics);
   }

   public final char[][] wrapText(String text, int width) {
      int pos = 0;
      int lineWidth = 0;
      int lineStart = 0;
      int breakPos = 0;
      int length = text.length();
      StringBuffer buffer = new StringBuffer(200);
      StringBuffer buffer1 = new StringBuffer(200);
      StringBuffer buffer2 = new StringBuffer(200);
      char[] cs = text.toCharArray();

      while(pos < length) {
         char c;
         switch (c = cs[pos]) {
            case '\u0003':
            case '\u000b':
            case '\f':
               if (lineWidth == 0) {
                  ++pos;
                  continue;
               }
            case ' ':
               breakPos = pos;
            default:
               int prevWidth = lineWidth;
               if (
                   (lineWidth += this.charWidth(c))
                   >= width) {
                  buffer
                          .append((char)lineStart);
                  buffer2
                          .append((char)(lineStart == breakPos ? prevWidth : this.charsWidth(cs, lineStart, breakPos - lineStart)));
                  if (lineStart == breakPos) {
                     buffer1
                             .append((char)(pos - lineStart));
                     breakPos = pos;
                     lineWidth = this.charWidth(c);
                  } else {
                     buffer1
                             .append((char)(breakPos - lineStart));
                     if (cs[breakPos] == ' ') {
                        ++breakPos;
                     }

                     lineWidth = this.charsWidth(cs, breakPos, pos + 1 - breakPos);
                  }

                  lineStart = breakPos;
               }
               break;
            case '\n':
               buffer
                       .append((char)lineStart);
               buffer1
                       .append((char)(pos - lineStart));
               buffer2
                       .append((char)lineWidth);
               lineWidth = 0;
               breakPos = ++pos;
               lineStart = pos;
               continue;
         }

         ++pos;
      }

      if (length - lineStart > 0) {
         buffer
                 .append((char)lineStart);
         buffer1
                 .append((char)(length - lineStart));
         buffer2
                 .append((char)this.charsWidth(cs, lineStart, length - lineStart));
      }

      return new char[][]{cs, buffer.toString().toCharArray(), buffer1.toString().toCharArray(), buffer2.toString().toCharArray()};
   }
}
