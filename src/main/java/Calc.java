import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class Calc extends Entity {
   public static Sprite[][] cells = new Sprite[8][4];

   byte cellIndex;
   private static int[] hitWidthScale = new int[] {102, 113, 102};
   public static int heldKeys;
   public static int pressedKeys;
   private static int nextKeys;
   public static int keyLeft;
   public static int keyRight;
   public static int keyCancel;
   public static int rightKeyOffset;
   public static int leftKeyOffset;
   private static Command leftCommand;
   private static Command rightCommand;
   private static char[] leftLabel;
   private static char[] rightLabel;
   public static char[] infoLabel;
   public static char[] hintLabel;
   public static char[] titleLabel;
   public static char[] listLabel;
   public static char[] warnLabel;
   public static char[] errorLabel;
   public static char[] okLabel;
   private static Sprite softKeys;
   private static int leftKeyIndex;
   private static int rightKeyIndex;
   private static int leftPriority;
   private static int rightPriority;
   public static int[] keyRemap = null;
   private static final char[] emptyChars = new char[0];
   public static int labelHeight = 0;
   public static final int[] flagBits = new int[] {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000, 0x800000, 0x1000000, 0x2000000, 0x4000000, 0x8000000, 0x10000000, 0x20000000, 0x40000000, 0x80000000};
   private static int[] barOffsets = new int[] {4, 8, 0};
   private static int[] headerInfo = new int[3];
   public static boolean busy = false;
   static boolean active = false;
   public static BitmapFont renderer;
   private static Sprite messageSprite;
   private static Object[] items;
   private static Object[][] grid;
   private static Object[][] gridText;
   static int[][] gridRows;
   private static int[] itemIndexes;
   private static int[] numbers;
   private static int autoHideDelay;
   public static int menuMode;
   public static int progress;
   private static int blinkMillis;
   private static char[] titleText;
   private static char[] subtitleText;
   private static int listTop;
   private static int boxLeft;
   private static int boxTop;
   private static int boxWidth;
   private static int boxHeight;
   private static int boxFlags;
   public static boolean visible;
   private static int[] axisResult = new int[2];
   public static int selected;
   public static int[] selectedCol;
   private static int[] firstCol;
   private static int[] lastCol;
   public static boolean selectionChanged;
   private static boolean hasTitle;
   private static char[][] wrappedLines;
   private static int visibleRows;
   private static int pageCount;
   private static int scrollTop;
   private static int visibleCols;
   private static int maxScroll;
   private static int scrollLeft;
   public static boolean ready = true;
   public static boolean layoutDirty;
   private static int savedScrollTop;

   final void update(int delta) {
   }

   final int getRange() {
      Sprite slot = this.currentSlot();
      return slot.getWidth() * this.getLimit();
   }

   private int getSpanHeight() {
      Sprite slot = this.currentSlot();
      return slot.getHeight() * this.getLimit();
   }

   private Sprite currentSlot() {
      return cells[this.cellIndex][0];
   }

   private int computeX() {
      int viewWidth = GameScene.LOOK_RANGE;
      int viewLeft = Vec2.world.targetX - (viewWidth >> 1);
      int viewRight = Vec2.world.targetX + (viewWidth >> 1);
      if (this.position[0] > 276480 && viewLeft < 92160) {
         viewLeft += ConfigValues.primarySize;
      } else if (this.position[0] < 92160 && viewRight > 276480) {
         viewLeft -= ConfigValues.primarySize;
      }

      int screenX = (this.getCenter() - viewLeft) * Rect.bufferWidth / viewWidth;
      if (Vec2.autoMode) {
         screenX = Vec2.screenXFor(screenX);
      }

      return (screenX << 10) - (this.getRange() >> 1);
   }

   final boolean collides(int x, int y, boolean ignore, boolean flag) {
      if (ignore) {
         return false;
      } else {
         Rect bounds;
         switch(this.cellIndex) {
         case 0:
         case 1:
         case 2:
            (bounds = this.getBounds()).width = mixInt(hitWidthScale[Vec2.cellX], bounds.width << 10) >> 10;
            if (bounds.contains(x, y)) {
               return true;
            }
            break;
         case 3:
            return false;
         case 4:
         case 5:
         case 6:
         case 7:
            if (this.getBounds().contains(x, y)) {
               return true;
            }
            break;
         }

         return false;
      }
   }

   private int computeY() {
      int screenY = Vec2.screenYFor(this.timer);
      return screenY - this.getSpanHeight();
   }

   final Rect getBounds() {
      bounds.width = this.getRange() >> 10;
      bounds.height = this.getSpanHeight() >> 10;
      bounds.x = (this.computeX() >> 10) - (bounds.width >> 1);
      bounds.y = this.computeY() >> 10;
      return bounds;
   }

   final void paint(Graphics graphics) {
      Sprite slot;
      if ((slot = this.currentSlot()) == null) {
         return;
      }

      if (!this.getBounds().intersects(Vec2.screenInfo)) {
         return;
      }

      int fixedX = this.computeX();
      int drawX = fixedX >> 10;
      int drawY = this.computeY() >> 10;
      if (Vec2.autoMode) {
         int hudWidth = 0;
         int hudHeight = 0;
         if (GameScene.hudImages[0] != null) {
            hudWidth = GameScene.hudImages[0].getWidth();
            hudHeight = GameScene.hudImages[0].getHeight();
         }

         int marginX = Rect.bufferWidth - hudWidth >> 1;
         int marginY = Rect.bufferHeight - hudHeight >> 1;
         Rect viewport = Vec2.viewport;
         drawX += marginX - viewport.x;
         drawY += marginY - viewport.y;
      }

      slot.drawFrame(graphics, drawX - (slot.getWidth() >> 1), drawY);
   }

   public static byte[] loadBytes(int id) {
      if ((id & 520093696) == 100663296) {
         int index = id & 0x7fff;
         if ((id & 16711680) == 0) {
            return loadMergedResource(Sprite.resourceIds[index], Sprite.resourceIds[index + 2]);
         }
      }

      return Sprite.getData(id);
   }

   public static byte[] loadMergedResource(int baseId, int patchId) {
      byte[] base = loadBytes(baseId);
      byte[] patch = Sprite.getData(patchId);
      if (patch == null) {
         return base;
      } else {
         byte[] merged = new byte[base.length];
         System.arraycopy(base, 0, merged, 0, base.length);
         System.arraycopy(patch, 0, merged, 41, patch.length);
         return merged;
      }
   }

   public static Sprite createCell(Sprite source, int column, int row, int width, int height) {
      return new Sprite(source, column * width, row * height, width, height);
   }

   public static void initKeys() {
      leftPriority = 1;
      rightPriority = 2;
      softKeys = new Sprite(Sprite.getData(570491387));
      okLabel = "OK".toCharArray();
      leftCommand = new Command("+", 1, leftPriority);
      rightCommand = new Command("-", 1, rightPriority);
   }

   public static void flushKeys() {
      heldKeys = nextKeys;
      nextKeys = 0;
   }

   public static void handleKey(int keyCode, boolean pressed) {
      if (MenuScreen.loading) {
         return;
      }

      if (keyRemap != null) {
         for(int i = 0; i < keyRemap.length; i += 2) {
            if (keyRemap[i] == keyCode) {
               keyCode = keyRemap[i + 1];
               System.out.println("new keyCode = " + keyCode);
            }
         }
      }

      int action = mapKeyCode(keyCode);
      if (pressed) {
         boolean handled = false;
         int direction = 0;
         if (keyCode == keyLeft || keyCode == -keyLeft) {
            direction = 1;
            handled = true;
         } else if (keyCode == keyRight || keyCode == -keyRight) {
            direction = -1;
            handled = true;
         }

         if (handled) {
            Command command = leftCommand;
            char[] label = leftLabel;
            if (direction == -1) {
               command = rightCommand;
               label = rightLabel;
            }

            if (label != emptyChars) {
               handleCommand(command);
            }

            return;
         }

         if (keyCode == keyCancel) {
            addKey(10485760);
            return;
         }

         if (action != 4194304 && action != 2097152) {
            pressedKeys |= action;
         }

         addKey(action);
      } else {
         pressedKeys = 0;
      }

   }

   private static int mapKeyCode(int keyCode) {
      if (48 == keyCode) {
         return 1048576;
      } else if (49 == keyCode) {
         return 524288;
      } else if (50 == keyCode) {
         return 262400;
      } else if (51 == keyCode) {
         return 131072;
      } else if (52 == keyCode) {
         return 65600;
      } else if (53 == keyCode) {
         return 16810000;
      } else if (54 == keyCode) {
         return 16416;
      } else if (55 == keyCode) {
         return 8192;
      } else if (56 == keyCode) {
         return 4224;
      } else if (57 == keyCode) {
         return 2048;
      } else if (35 == keyCode) {
         return 1024;
      } else if (42 == keyCode) {
         return 512;
      } else {
         int gameAction = 0;

         try {
            gameAction = Rect.canvas.getGameAction(keyCode);
         } catch (Exception e) {
         }

         switch(gameAction) {
         case 1:
            return 256;
         case 2:
            return 64;
         case 5:
            return 32;
         case 6:
            return 128;
         case 8:
            return 16777232;
         case 9:
            return 8;
         case 10:
            return 4;
         case 11:
            return 2;
         case 12:
            return 1;
         default:
            return 0;
         }
      }
   }

   public static boolean keyDown(int mask) {
      if ((pressedKeys & mask) == mask) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean wasHeld(int mask) {
      if ((heldKeys & mask) == mask) {
         return true;
      } else {
         return false;
      }
   }

   private static void addKey(int mask) {
      nextKeys |= mask;
   }

   public static void clearPressed() {
      pressedKeys = 0;
   }

   public static void handleCommand(Command command) {
      if (command != null) {
         int priority;
         if ((priority = command.getPriority()) == leftPriority) {
            addKey(20971520);
         } else if (priority == rightPriority) {
            addKey(10485760);
         }
      }

   }

   public static void setLabels(int flags) {
      if (1 == (flags & 101)) {
         leftLabel = okLabel;
         leftKeyIndex = 0;
      } else if (4 == (flags & 101)) {
         leftLabel = infoLabel;
         leftKeyIndex = 0;
      } else if (32 == (flags & 101)) {
         leftLabel = warnLabel;
         leftKeyIndex = 0;
      } else if (64 == (flags & 101)) {
         leftLabel = errorLabel;
         leftKeyIndex = 0;
      } else {
         leftLabel = emptyChars;
         leftKeyIndex = -1;
      }

      if (2 == (flags & 26)) {
         rightLabel = hintLabel;
         rightKeyIndex = 1;
      } else if (8 == (flags & 26)) {
         rightLabel = listLabel;
         rightKeyIndex = 1;
      } else if (16 == (flags & 26)) {
         rightLabel = titleLabel;
         rightKeyIndex = 2;
      } else {
         rightLabel = emptyChars;
         rightKeyIndex = -1;
      }

      labelHeight = softKeys.getHeight();
   }

   public static void paintLabels(Graphics graphics) {
      if (MenuScreen.loading) {
         return;
      }

      if (labelHeight > 0) {
         Sprite.resetClip(graphics);
         int iconWidth = softKeys.getWidth() / 3;
         int index;
         if ((index = leftKeyIndex) != -1) {
            softKeys.drawRegionRaw(graphics, iconWidth * index, 0, iconWidth, labelHeight, 1 + leftKeyOffset, Rect.bufferHeight - labelHeight, 20);
         }

         if ((index = rightKeyIndex) != -1) {
            softKeys.drawRegionRaw(graphics, iconWidth * index, 0, iconWidth, labelHeight, Rect.bufferWidth - iconWidth - 1 + rightKeyOffset, Rect.bufferHeight - labelHeight, 20);
         }
      }
   }

   public static int fromFixed(int value) {
      return value >> 10;
   }

   public static int scale(int value) {
      return value << 10;
   }

   public static int mixInt(int a, int b) {
      return (int)((long)a * (long)b >> 10);
   }

   public static final int divide(int a, int b) {
      return (int)(((long)a << 10) / (long)b);
   }

   public static final int dotProduct(Vec2 a, Vec2 b) {
      return mixInt(a.x, b.x) + mixInt(a.y, b.y);
   }

   public static final int crossProduct(Vec2 a, Vec2 b) {
      return mixInt(a.x, b.y) - mixInt(a.y, b.x);
   }

   public static final int xFor(int angle) {
      return Sprite.cosFixed(angle);
   }

   public static final int yFor(int angle) {
      return Sprite.sinFixed(angle);
   }

   public static final int cellSize(int value) {
      return Sprite.sqrtFixed(value) << 5;
   }

   public static int randomBelow(int bound) {
      return Sprite.randomRange(0, bound - 1);
   }

   public static int rangeInt(int min, int bound) {
      return Sprite.randomRange(min, bound - 1);
   }

   public static boolean testBit(int value, byte bit) {
      if ((value & 1 << bit) != 0) {
         return true;
      } else {
         return false;
      }
   }

   static final boolean intersects(Rect a, Rect b) {
      if (overlaps(a.x, a.width, b.x, b.width) && overlaps(a.y, a.height, b.y, b.height)) {
         return true;
      } else {
         b.setSize(0, 0);
         return false;
      }
   }

   private static boolean overlaps(int start, int length, int otherStart, int otherLength) {
      int originalLength;
      if (start + length > otherStart && start < otherStart + otherLength) {
         originalLength = otherLength;
         if (otherStart + otherLength > start + length) {
            otherLength = start + length - otherStart;
         }

         if (otherStart < start) {
            otherLength -= start - otherStart;
         }

         if (originalLength > 0 && otherLength < 0 || originalLength < 0 && otherLength > 0) {
            otherLength = 0;
         }
      } else {
         otherLength = 0;
      }

      if (otherLength != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static int bitsFromFlags(boolean[] flags) {
      int count = flags.length;
      int bits = 0;

      for(int i = 0; i < count; ++i) {
         int bit = flagBits[i];
         if (flags[i]) {
            bits |= bit;
         }
      }

      return bits;
   }

   public static Object[] dispatch(int kind, int action, Object[] args, Object[] state) {
      switch(action) {
      case 0: {
         Object[] copy = Sprite.copyWithLength(args, 2 + barOffsets[kind]);
         if (kind == 0 || 1 == kind) {
            copy[5] = args[2];
            if (1 == kind) {
               copy[6] = args[3];
               copy[7] = args[4];
               copy[8] = args[5];
               copy[9] = args[6];
            }

            int[] config;
            int source;
            String[] lines;
            String[] labels;
            if ((source = (config = (int[])copy[1])[2]) < 0) {
               lines = (String[])MenuScreen.resolveData(0, 0, copy);
               labels = (String[])MenuScreen.resolveData(0, 1, copy);
            } else {
               lines = null;
               labels = null;
            }

            copy[3] = lines;
            copy[4] = labels;
            if (1 == kind) {
               Object[][] columns;
               String[][] columnText;
               if (source < 0) {
                  columns = (Object[][])MenuScreen.resolveData(0, 2, copy);
                  columnText = (String[][])MenuScreen.resolveData(0, 3, copy);
               } else {
                  columns = null;
                  columnText = null;
               }

               copy[6] = columns;
               int[] columnMasks = (int[])copy[7];
               int[] initialCols = (int[])copy[8];
               int[] layout = (int[])copy[9];
               int mask = config[1];
               String title = labels == null ? null : labels[0];
               String subtitle = labels == null ? null : labels[1];
               int top = layout[0];
               setMode(2);
               listTop = top;
               Object[] filtered;
               items = (Object[])(filtered = Sprite.filterByMask(lines, mask))[0];
               itemIndexes = (int[])filtered[1];
               int count = Math.min(columns.length, 32);
               int kept = 0;

               for(int bit = 0; bit < count; ++bit) {
                  int flag = flagBits[bit];
                  if ((mask & flag) == flag) {
                     ++kept;
                  }
               }

               Object[][] keptColumns = new Object[kept][];
               int[] keptIndexes = new int[kept];
               int next = 0;

               for(int bit = 0; bit < count; ++bit) {
                  int flag = flagBits[bit];
                  if ((mask & flag) == flag) {
                     keptColumns[next] = columns[bit];
                     keptIndexes[next++] = bit;
                  }
               }

               Object[] visibleColumns = keptColumns;
               Object[] visibleText = (Object[])Sprite.filterByMask(columnText, mask)[0];
               grid = new Object[visibleColumns.length][];
               gridRows = new int[visibleColumns.length][];
               gridText = new Object[visibleText.length][];

               for(int col = 0; col < visibleColumns.length; ++col) {
                  Object[] filteredCells = Sprite.filterByMask((Object[])visibleColumns[col], columnMasks[keptIndexes[col]]);
                  grid[col] = (Object[])filteredCells[0];
                  gridRows[col] = (int[])filteredCells[1];
                  Object[] filteredText = Sprite.filterByMask((Object[])visibleText[col], columnMasks[keptIndexes[col]]);
                  gridText[col] = (Object[])filteredText[0];
               }

               selected = 0;
               selectedCol = new int[grid.length];
               if (null != initialCols) {
                  int col = 0;
                  for(int entry = 0; entry < initialCols.length; ++entry) {
                     if (col < itemIndexes.length && entry == itemIndexes[col]) {
                        for(int row = 0; row < gridRows[col].length; ++row) {
                           if (initialCols[entry] == gridRows[col][row]) {
                              selectedCol[col] = row;
                           }
                        }

                        ++col;
                     }
                  }
               }

               visibleCols = grid.length;
               maxScroll = Math.max(0, grid.length - visibleCols);
               scrollLeft = 0;
               firstCol = new int[selectedCol.length];
               lastCol = new int[selectedCol.length];

               for(int col = 0; col < selectedCol.length; ++col) {
                  firstCol[col] = 0;
                  lastCol[col] = grid[col].length - 1;
               }

               setText(title, subtitle);
               refresh();
            } else {
               int mask = config[1];
               String title = labels == null ? null : labels[0];
               String subtitle = labels == null ? null : labels[1];
               setMode(1);
               Object[] filtered;
               items = (Object[])(filtered = Sprite.filterByMask(lines, mask))[0];
               itemIndexes = (int[])filtered[1];
               gridRows = null;
               selected = 0;
               selectedCol = null;
               firstCol = null;
               lastCol = null;
               setText(title, subtitle);
               refresh();
            }

            int index;
            for(index = 0; index < itemIndexes.length && config[3] != itemIndexes[index]; ++index) {
            }

            moveSelection(index);
            savedScrollTop = config[4];
         }

         state = copy;
         break;
      }
      case 1:
         switch(kind) {
         case 0:
         case 1:
            state[2] = args[0];
            int[] bounds = (int[])state[2];
            setBounds(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4]);
            break;
         default:
            break;
         }
         break;
      case 2:
         switch(kind) {
         case 0:
         case 1:
            paint2((Graphics)args[0]);
            break;
         default:
            break;
         }
         break;
      case 3:
         switch(kind) {
         case 0:
         case 1:
            int[] config = (int[])state[1];
            config[3] = itemIndexes[selected];
            config[4] = scrollTop;
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      return state;
   }

   public static void copyInto(byte[] target, byte[] patch) {
      System.arraycopy(patch, 0, target, 41, patch.length);
   }

   // Scales a PNG whose image data is stored uncompressed by numerator / denominator (nearest neighbour).
   public static byte[] scaleImage(byte[] png, int numerator, int denominator) {
      readHeader(png);
      int bitDepth = headerInfo[2];
      int srcWidth = headerInfo[0];
      int srcHeight = headerInfo[1];
      int srcStride = 1 + (srcWidth * bitDepth + 7 >>> 3);
      int dstWidth = numerator * srcWidth / denominator;
      int dstHeight = numerator * srcHeight / denominator;
      if (dstWidth == 0) {
         dstWidth = 1;
      }

      if (dstHeight == 0) {
         dstHeight = 1;
      }

      int dstStride = 1 + (dstWidth * bitDepth + 7 >>> 3);
      int[] dataStart = new int[1];
      readHeader(png);
      int srcDataSize = ((headerInfo[0] * headerInfo[2] + 7 >>> 3) + 1) * headerInfo[1];
      int dstDataSize = ((dstWidth * headerInfo[2] + 7 >>> 3) + 1) * dstHeight;
      byte[] out = new byte[png.length - srcDataSize + dstDataSize];
      System.arraycopy(png, 0, out, 0, 33);
      Sprite.writeInt32(out, 16, dstWidth);
      Sprite.writeInt32(out, 20, dstHeight);
      Sprite.writeInt32(out, 29, Sprite.crc32(out, 12, 17, 0));
      int src = 33;
      int dst = 33;

      while (src < png.length) {
         int chunkSize = Sprite.readInt32(png, src) + 12;
         // "IDAT" chunk
         if (Sprite.readInt32(png, src + 4) == 1229209940) {
            dataStart[0] = dst;
            System.arraycopy(png, src, out, dst, 11);
            src += srcDataSize + 23;
            Sprite.writeInt32(out, dst, dstDataSize + 11);
            dst += 11;
            int swapped = 0xff00 & dstDataSize << 8 | dstDataSize >>> 8;
            Sprite.writeInt32(out, dst, swapped << 16 | 0xffff & ~swapped);
            dst += dstDataSize + 12;
            continue;
         }

         System.arraycopy(png, src, out, dst, chunkSize);
         src += chunkSize;
         dst += chunkSize;
      }

      int start = dataStart[0];
      int srcData = start + 16;
      int dstData = srcData;
      int pixelsPerByte = 8 / bitDepth;
      int pixelMask = 255 >>> 8 - bitDepth;
      int lastY = -1;
      int rowError = 0;
      int dstY = 0;

      for(int y = 0; y < srcHeight; ++y) {
         if (lastY != dstY) {
            lastY = dstY;
            int lastX = -1;
            int colError = 0;
            int dstX = 0;

            for(int x = 0; x < srcWidth; ++x) {
               if (lastX != dstX) {
                  lastX = dstX;
                  int srcIndex = srcData + y * srcStride + x / pixelsPerByte;
                  int srcShift = (pixelsPerByte - 1 - x % pixelsPerByte) * bitDepth;
                  int pixel = (png[srcIndex] & pixelMask << srcShift) >>> srcShift;
                  int dstIndex = dstData + dstY * dstStride + dstX / pixelsPerByte;
                  int dstShift = (pixelsPerByte - 1 - dstX % pixelsPerByte) * bitDepth;
                  out[dstIndex] = (byte)(out[dstIndex] & ~(pixelMask << dstShift) | pixel << dstShift);
               }

               if ((colError += dstWidth - 1) << 1 >= srcWidth - 1) {
                  ++dstX;
                  colError -= srcWidth - 1;
               }
            }
         }

         if ((rowError += dstHeight - 1) << 1 >= srcHeight - 1) {
            ++dstY;
            rowError -= srcHeight - 1;
         }
      }

      int dataSize = dstStride * dstHeight;
      int zlibData = start + 15;
      Sprite.writeInt32(out, zlibData + dataSize, Sprite.adler32(out, zlibData, dataSize));
      Sprite.writeInt32(out, zlibData + dataSize + 4, Sprite.crc32(out, start + 4, dataSize + 15, 0));
      return out;
   }

   private static void readHeader(byte[] png) {
      headerInfo[0] = Sprite.readInt32(png, 16);
      headerInfo[1] = Sprite.readInt32(png, 20);
      headerInfo[2] = png[24];
   }

   public static void onEvent(int event) {
      busy = false;
      switch(event) {
      case 100:
      case 101:
         return;
      case 102:
         Vec2.reopenMenu();
         return;
      case 103:
         Vec2.resetMessage();
         visible = true;
         StringBuffer text = new StringBuffer();
         if (Vec2.paused) {
            if (Vec2.levelDone) {
               if (Vec2.stage == 0) {
                  text.append(Sprite.loadString(570360203));
               } else {
                  text.append(Sprite.loadString(570360202) + "\n" + Sprite.loadString(570360203 + Vec2.stage));
               }

               if (Vec2.stage > 0 && Vec2.stage < 13 && Vec2.stage > Vec2.maxLevel) {
                  Vec2.maxLevel = Vec2.stage;
               }
            } else if (Vec2.stage == 0) {
               text.append(Sprite.loadString(570360213));
            } else {
               text.append(Sprite.loadString(570360185 + Vec2.stage - 1) + " " + Sprite.loadString(570360212) + "\n" + Sprite.loadString(570360213 + Vec2.stage));
            }
         }

         showMessage(text.toString(), Sprite.loadString(570360179), null);
         setBounds(Rect.bufferWidth >> 1, Rect.bufferHeight >> 1, 0, 0, 240);
         setLabels(1);
         MenuScreen.loadDone = false;
         return;
      case 104:
         Vec2.clearMessage();
         visible = true;
         GameState.initQueues();
         if (Vec2.stage == 0) {
            Vec2.advanceCycle();
            GameState.processQueues();
            Vec2.saveGameState();
         } else {
            Vec2.saveSettings();
         }

         showMessage(Vec2.buildStatusText(), Sprite.loadString(570360257), null);
         if (Vec2.stage == 0) {
            MenuScreen.redrawList();
         } else {
            setBounds(Rect.bufferWidth >> 1, Rect.bufferHeight >> 1, 0, 0, 240);
         }

         setLabels(1);
         Rect.needsInit = true;
         return;
      case 106:
         visible = false;
         setLabels(0);
         MenuScreen.clearLabels();
         Sprite.stopSound();
         Rect.startThread(4);
         break;
      default:
         break;
      }

   }

   public static int nextState(int delta) {
      int next = 0;
      switch(MenuScreen.state) {
      case 100:
         next = 101;
         break;
      case 101: {
         if (MenuScreen.loading && MenuScreen.loadDone) {
            MenuScreen.loading = false;
         }

         if (!wasHeld(2097152) && !busy || MenuScreen.loading) {
            Vec2.updateMessageTimer(delta);
            Vec2.checkLevelEnd(delta);
            int result;
            if (Vec2.paused) {
               result = 103;
            } else {
               if (!GameScene.wasDrawn && !GameScene.viewReady && !MenuScreen.loading) {
                  MenuScreen.startGame(MenuScreen.state);
                  Rect.startThread(8);
               }

               if (!MenuScreen.loading) {
                  Vec2.updateFrame(delta);
               }

               result = 101;
            }

            next = result;
            break;
         }

         int savedState = MenuScreen.state;
         MenuScreen.state = 101;
         MenuScreen.pushState();
         MenuScreen.state = savedState;
         active = false;
         next = 29;
         break;
      }
      case 102:
         if (MenuScreen.loadDone) {
            GameScene.initLayout();
            GameScene.offsetX = Rect.bufferWidth - GameScene.getMapWidth() >> 1;
            GameScene.offsetY = Rect.bufferHeight - GameScene.getMapHeight() >> 1;
            int scaledX = GameScene.getMapWidth() * Vec2.world.scene.x / GameScene.BASE_WIDTH;
            int scaledY = GameScene.getMapHeight() * Vec2.world.scene.y / GameScene.BASE_HEIGHT;
            GameScene.setMapCamera(scaledX << 10, scaledY << 10);
            MenuScreen.loading = false;
            next = 101;
         }
         break;
      case 103:
         if (MenuScreen.loadDone) {
            if (Vec2.stage == 0 && 0 < GameState.queuedCount) {
               next = 49;
            } else {
               MenuScreen.loading = false;
               next = 104;
            }
         }

         if (wasHeld(16777216) && !MenuScreen.loadDone && !MenuScreen.loading) {
            cells = null;
            GameScene.clearState();
            GameScene.releaseImages();
            GameScene.hudImages = null;
            GameScene.clearCaches();
            if (Sprite.isLoaded()) {
               for(int level = 0; level <= 5; ++level) {
                  if (level != 2) {
                     Sprite.unloadLevel(0, level);
                  }
               }
            }

            System.gc();
            MenuScreen.startGame(0);
            Rect.startThread(6);
         }
         break;
      case 104:
         if (wasHeld(16777216)) {
            Vec2.resetAll();
            next = 18;
         }
         break;
      case 106:
         if (MenuScreen.loadDone) {
            next = MenuScreen.loadTarget;
         }
         break;
      default:
         break;
      }

      return next;
   }

   public static void paintBackground(Graphics graphics) {
      Vec2.render(graphics);
   }

   public static void reset() {
      boxLeft = 0;
      boxTop = 0;
      boxWidth = Rect.bufferWidth;
      boxHeight = Rect.bufferHeight;
      boxFlags = 0;
      hasTitle = false;
      savedScrollTop = 0;
      messageSprite = null;
      items = null;
      grid = null;
      gridText = null;
      listTop = boxHeight >> 1;
      wrappedLines = null;
      progress = 0;
      selectionChanged = false;
      setText(null, null);
   }

   public static void setMode(int mode) {
      menuMode = mode;
      visible = false;
      reset();
   }

   public static void setText(String title, String subtitle) {
      titleText = null;
      subtitleText = null;
      if (title != null) {
         titleText = title.toCharArray();
      }

      if (subtitle != null) {
         subtitleText = subtitle.toCharArray();
      }

   }

   public static void showMessage(String message, String title, String subtitle) {
      setMode(3);
      hasTitle = null != message;
      items = new String[]{message};
      setText(title, subtitle);
      refresh();
   }

   public static void showSprite(Sprite sprite) {
      setMode(5);
      messageSprite = sprite;
      autoHideDelay = 3000;
      refresh();
   }

   public static void showList(int[] values, String title) {
      setMode(6);
      numbers = values;
      setText(title, null);
      refresh();
   }

   private static void refresh() {
      String text = null;
      if (2 == menuMode) {
         text = formatCurrent();
      }

      if (1 == menuMode) {
         StringBuffer buffer = new StringBuffer(500);

         for(int i = 0; i < items.length; ++i) {
            buffer.append('\u000b').append(items[i]).append('\n');
         }

         text = buffer.toString();
      }

      if (6 == menuMode) {
         text = formatNumbered();
      }

      if (3 == menuMode) {
         text = (String)items[0];
      }

      if (5 == menuMode) {
         resize(messageSprite.getWidth(), messageSprite.getHeight());
      }

      if (4 == menuMode) {
         resize(boxWidth, boxHeight);
      }

      if (text != null) {
         layoutText(text);
      }

      visible = true;
   }

   private static String formatCurrent() {
      StringBuffer buffer;
      (buffer = new StringBuffer(500)).append('\u000b').append((String)gridText[selected][selectedCol[selected]]).append('\n');
      return buffer.toString();
   }

   private static String formatNumbered() {
      int spaceWidth = renderer.charWidth(' ');
      StringBuffer buffer = new StringBuffer(500);
      String[] labels = new String[numbers.length];
      int labelWidth = 0;

      for(int i = 0; i < numbers.length; ++i) {
         labels[i] = String.valueOf(i + 1);
         labelWidth = Math.max(labelWidth, renderer.stringWidth(labels[i]));
      }

      int prefixWidth = labelWidth + renderer.stringWidth(". ");

      for(int i = 0; i < numbers.length; ++i) {
         String value = String.valueOf(numbers[i]);
         int gap = textWidth() - 1 - prefixWidth - renderer.stringWidth(value);
         int padding = labelWidth - renderer.stringWidth(labels[i]);

         while(--padding >= 0) {
            buffer.append('\u0002');
         }

         buffer.append(labels[i]).append(". ");
         padding = gap / spaceWidth;

         while(--padding >= 0) {
            buffer.append(' ');
         }

         padding = gap - gap / spaceWidth * spaceWidth;

         while(--padding >= 0) {
            buffer.append('\u0002');
         }

         buffer.append(value).append('\n');
      }

      return buffer.toString();
   }

   private static void layoutText(String text) {
      if (text == null) {
         return;
      }

      wrappedLines = renderer.wrapText(text, textWidth());
      int lineCount = wrappedLines[1].length;
      visibleRows = Math.min(lineCount, (listHeight() + 4) / (renderer.getHeight() + (1 == menuMode ? 4 : 0)));
      pageCount = lineCount - visibleRows + 1;
      scrollTop = savedScrollTop;
      int contentWidth = 0;
      if ((boxFlags & 64) != 0) {
         for(int i = 0; i < wrappedLines[3].length; ++i) {
            contentWidth = Math.max(wrappedLines[3][i], contentWidth);
         }
      } else {
         contentWidth = boxWidth;
      }

      resize(contentWidth + 2 * 3 + 4, visibleRows * (renderer.getHeight() + (1 == menuMode ? 4 : 0)) + 6);
   }

   public static void showSelected() {
      layoutText(formatCurrent());
   }

   private static void moveSelection(int index) {
      if (menuMode == 1) {
         int wrapped = (index + items.length) % items.length;
         index = wrapped;
         selected = wrapped;
         if (wrapped < scrollTop) {
            scrollTop = selected;
         } else if (selected >= scrollTop + visibleRows) {
            scrollTop = selected - visibleRows + 1;
         }
      }

      if (2 == menuMode) {
         selected = (index + grid.length) % grid.length;
         if (selected < scrollLeft) {
            scrollLeft = selected;
         } else if (selected >= scrollLeft + visibleCols) {
            scrollLeft = selected - visibleCols + 1;
         }
      }

   }

   private static void moveCursor(int step) {
      if (2 == menuMode) {
         boolean done = false;

         int col;
         for(col = selectedCol[selected] + step; !done; col += step) {
            if (col < 0) {
               col = 0;
               done = true;
            } else if (col >= grid[selected].length) {
               col = grid[selected].length - 1;
               done = true;
            }

            if (!isTaken(col, selected)) {
               selectedCol[selected] = col;
               done = true;
            }
         }

         computeRanges();
      }
   }

   private static boolean isTaken(int col, int row) {
      boolean taken = false;

      for(int i = 0; i < grid.length; ++i) {
         if (row != i && col == selectedCol[i]) {
            taken = true;
         }
      }

      return taken;
   }

   private static void computeRanges() {
      for(int row = 0; row < selectedCol.length; ++row) {
         firstCol[row] = 0;
         lastCol[row] = grid[row].length - 1;

         int col;
         for(col = 0; col < grid[row].length; ++col) {
            if (!isTaken(col, row)) {
               firstCol[row] = col;
               break;
            }
         }

         for(col = grid[row].length - 1; col >= 0; --col) {
            if (!isTaken(col, row)) {
               lastCol[row] = col;
               break;
            }
         }
      }

   }

   public static int getSelectedIndex() {
      if (null != selectedCol) {
         return selectedCol[selected];
      } else {
         return 0;
      }
   }

   public static void update2(int delta) {
      if (!visible) {
         return;
      }

      boolean anyKey = heldKeys != 0;
      boolean up = wasHeld(256);
      boolean down = wasHeld(128);
      blinkMillis += delta;
      selectionChanged = false;
      switch(menuMode) {
      case 2: {
         boolean left = wasHeld(64);
         boolean right = wasHeld(32);
         int previousCol = selectedCol[selected];
         if (left) {
            moveCursor(-1);
         } else if (right) {
            moveCursor(1);
         }

         selectionChanged = previousCol != selectedCol[selected];
      }
      // grid mode also moves between rows
      case 1: {
         int previous = selected;
         if (up) {
            moveSelection(selected - 1);
         } else {
            if (!down) {
               break;
            }

            moveSelection(selected + 1);
         }

         selectionChanged |= previous != selected;
         break;
      }
      case 3:
      case 6:
         if (up) {
            scrollTop = Math.max(0, scrollTop - 3);
            break;
         }

         if (down) {
            scrollTop = Math.min(scrollTop + 3, pageCount - 1);
         }
         break;
      case 5:
         if (!Sprite.isTimerActive()) {
            Sprite.setTimer(0, autoHideDelay);
            break;
         }

         if (!Sprite.tickTimer(0, delta) && !anyKey) {
            break;
         }

         menuMode = 7;
         break;
      default:
         break;
      }

      if (Vec2.redrawPending && !MenuScreen.loading && active && visible) {
         setLabels(9);
         Vec2.redrawPending = false;
      }

      if (active && !MenuScreen.resumed && (wasHeld(16) || wasHeld(4194304))) {
         active = false;
         visible = false;
         Vec2.currentLevel = -1;
         Vec2.gameEnded = false;
         GameScene.fullRedraw = true;
         Vec2.redrawPending = true;
         pressedKeys = 0;
      }

   }

   public static void paint2(Graphics graphics) {
      if (!visible) {
         return;
      }

      if (!ready) {
         Sprite.sleepMillis(85L);
         return;
      }

      if (active) {
         int left = boxLeft;
         int top = boxTop;
         int width = boxWidth;
         int height = boxHeight;
         paintList(graphics, left, top, width, height);
         paintTitle(graphics, top + 1 + 1, top + height - 1 - renderer.getHeight() - 1);
         return;
      }

      int left = boxLeft;
      int top = boxTop;
      int width = boxWidth;
      int height = boxHeight;
      if (14 == MenuScreen.state && 1 == MenuScreen.slideIndex) {
         Sprite.fillScreen(graphics, 16777215);
      } else if (menuMode != 4) {
         paintClipped(graphics, Rect.bufferWidth, Rect.bufferHeight);
      }

      int titleY = top;
      int subtitleY = top;
      int lineHeight = renderer.getHeight() + 2;
      int textWidth = width;
      int extraHeight = 0;
      if (subtitleText != null) {
         subtitleY -= lineHeight;
         textWidth = Math.max(textWidth, renderer.charsWidth(subtitleText));
         extraHeight = lineHeight;
      }

      if (titleText != null) {
         if (null == subtitleText) {
            subtitleY -= lineHeight >> 1;
            extraHeight += lineHeight >> 1;
         }

         titleY = subtitleY - lineHeight;
         textWidth = Math.max(textWidth, renderer.charsWidth(titleText));
         extraHeight += lineHeight;
      }

      int overhang = textWidth - width;
      graphics.setClip(left - overhang / 2, titleY, width + overhang, height + extraHeight);
      paintTitle(graphics, titleY, subtitleY);
      switch(menuMode) {
      case 1:
      case 3:
      case 6:
         paintList(graphics, left, top, width, height);
         return;
      case 2: {
         int y = top + 3;
         int centerX = left + width / 2 - 2 * (width % 2);
         if (0 != scrollLeft) {
            paintUpArrow(graphics, centerX, y);
         }

         for(int col = scrollLeft; col < Math.min(grid.length, scrollLeft + visibleCols); ++col) {
            int row = selectedCol[col];
            boolean empty = grid[col][row] == null;
            if (empty) {
               Sprite.resetClip(graphics);
            }

            int cellW = empty ? 0 : ((Sprite)grid[col][row]).getWidth();
            int cellH = empty ? 0 : ((Sprite)grid[col][row]).getHeight();
            if (selected == col) {
               computeRanges();
               if (firstCol[selected] != row) {
                  drawArrow(graphics, (byte)3, empty ? 0 : centerX - (cellW >> 1) - 3 - 4, empty ? Rect.halfHeight : y + (cellH >> 1) - 2);
               }

               if (row < lastCol[selected]) {
                  drawArrow(graphics, (byte)4, empty ? Rect.bufferWidth - 3 : centerX + (cellW >> 1) + 4, empty ? Rect.halfHeight : y + (cellH >> 1) - 2);
               }
            }

            if (null != grid && null != grid[col][row]) {
               ((Sprite)grid[col][row]).drawAnchored(graphics, centerX, y + (cellH >> 1), 3);
            }

            if (!empty) {
               y += ((Sprite)grid[col][row]).getHeight() + 2;
            }
         }

         if (scrollLeft <= maxScroll - 1) {
            paintDownArrow(graphics, centerX, y - 2);
         }

         if (grid[0][0] == null) {
            paintList(graphics, left, top, width, height);
            return;
         }

         paintList(graphics, left, top + height - listTop, width, listTop);
         return;
      }
      case 4:
         graphics.setColor(0);
         graphics.fillRect(left, top, width - 1, height - 1);
         graphics.setColor(15906560);
         graphics.drawRect(left, top, width - 1, height - 1);
         graphics.fillRect(left + 2, top + 2, (width - 4) * progress / 100, height - 4);
         ready = true;
         return;
      case 5:
         messageSprite.drawFrame(graphics, left, top);
         break;
      default:
         break;
      }
   }

   private static void paintTitle(Graphics graphics, int titleY, int subtitleY) {
      if (titleText != null) {
         renderer.drawChars(graphics, titleText, Rect.halfWidth, titleY);
      }

      if (subtitleText != null) {
         renderer.drawChars(graphics, subtitleText, Rect.halfWidth, subtitleY);
      }

   }

   public static void drawArrow(Graphics graphics, byte kind, int x, int y) {
      graphics.setColor(16777215);
      int i;
      switch(kind) {
      case 0:
         graphics.drawLine(x - 2, y + 2, x, y + 2);
         graphics.drawLine(x - 2, y + 3, x, y + 3);
         break;
      case 1:
         for(i = 0; i < 3; ++i) {
            graphics.drawLine(x + i, y + 3 - i, x + 5 - i, y + 3 - i);
         }

         return;
      case 2:
         for(i = 0; i < 3; ++i) {
            graphics.drawLine(x + i, y + i, x + 5 - i, y + i);
         }
      default:
         return;
      case 3:
         for(i = 0; i < 3; ++i) {
            graphics.drawLine(x + 3 - i, y + i, x + 3 - i, y + 5 - i);
         }

         return;
      case 4:
         for(i = 0; i < 3; ++i) {
            graphics.drawLine(x + i, y + i, x + i, y + 5 - i);
         }

         return;
      }

      for(i = 0; i < 3; ++i) {
         graphics.drawLine(x + i, y + i, x + i, y + 5 - i);
      }

   }

   public static void paintUpArrow(Graphics graphics, int x, int y) {
      drawArrow(graphics, (byte)1, x - 2, y - 3 - 1);
   }

   public static void paintDownArrow(Graphics graphics, int x, int y) {
      drawArrow(graphics, (byte)2, x - 2, y + 1);
   }

   public static void paintBar(Graphics graphics, int x, int y, int w, int h, int textId, int value, int max, int index, boolean canIncrease) {
      graphics.setColor(6241315);
      graphics.fillRect(x, y, w - 1, h - 1);
      graphics.setColor(12030583);
      graphics.drawRect(x, y, w - 1, h - 1);
      graphics.setColor(16777215);
      int fillWidth;
      if ((fillWidth = max != 0 ? (w - 1) * value / max : 0) > 0) {
         graphics.setColor(16744980);
         graphics.fillRect(x + 1, y + 1, fillWidth - 1, h - 1 - 1);
      }

      StringBuffer label = new StringBuffer(Sprite.replaceAll(Sprite.loadString(textId), "%i", "" + value));
      renderer.drawString(graphics, label.toString(), x + (w >> 1), y + (h >> 1), 3);
      if (index == selected) {
         drawArrow(graphics, (byte)0, x - 3 - 1 - 3 - 4, y + (h >> 1) - 2);
         if (0 != value) {
            drawArrow(graphics, (byte)3, x - 3 - 1, y + (h >> 1) - 2);
         }

         if (value < max && canIncrease) {
            drawArrow(graphics, (byte)4, x + w + 1, y + (h >> 1) - 2);
         }
      }

   }

   private static void paintList(Graphics graphics, int x, int y, int w, int h) {
      if(wrappedLines == null) return;
      graphics.setColor(6241315);
      graphics.fillRect(x, y, w - 1, h - 1);
      graphics.setColor(12030583);
      graphics.drawRect(x, y, w - 1, h - 1);
      graphics.setColor(16777215);
      if(active) {
         y += renderer.getHeight();
         h -= renderer.getHeight() + 2 + 3;
      }

      if(pageCount > 1) {
         if(hasTitle) {
            int trackHeight = listHeight();
            int thumbHeight = Math.max(10, trackHeight / pageCount);
            int scrollX = x + w - 1 - 4 + 1;
            int scrollY = y + 3 + (trackHeight - thumbHeight) * 100 * scrollTop / (pageCount - 1) / 100;
            graphics.setColor(12030583);
            graphics.fillRect(scrollX, scrollY, 3, thumbHeight);
            graphics.setColor(16777215);
         } else {
            x += 2;
         }

         Sprite.resetClip(graphics);
         if(!active) {
            if(0 != scrollTop) {
               paintUpArrow(graphics, x + (w >> 1), y);
            }

            if(scrollTop < pageCount - 1) {
               paintDownArrow(graphics, x + (w >> 1), y + h);
            }
         }
      } else {
         x += 2;
      }

      y += 3;
      int lineY = y;

      for(int itemRow = scrollTop; itemRow < scrollTop + visibleRows; ++itemRow) {
         boolean shown = true;
         int align = 20;
         int skip = 0;
         int lineX = x + 3;
         char[] chars = wrappedLines[0];
         char[] base = wrappedLines[1];
         char[] spans = wrappedLines[2];

         // leading control characters set blinking and alignment
         while(true) {
            boolean done = false;
            switch(chars[base[itemRow] + skip]) {
            case 3:
               shown = blinkMillis % 2000 < 1500;
               break;

            case 11:
               align = 17;
               lineX = x + w / 2 - 2 * (w % 2);
               break;

            case 12:
               align = 24;
               lineX += textWidth();
               break;

            default:
               done = true;
               break;
            }

            if(done) {
               break;
            }

            ++skip;
         }

         if(shown) {
            renderer.drawGlyphs(graphics, chars, base[itemRow] + skip, spans[itemRow] - skip, lineX, lineY, x, y, w, h, align);
         }

         if(1 == menuMode) {
            if(selected == itemRow) {
               drawArrow(graphics, (byte)0, lineX - (renderer.charsWidth(chars, base[itemRow] + skip, spans[itemRow] - skip) >> 1) - 3 - 4, lineY + (renderer.getHeight() >> 1) - 2);
            }

            if(MenuScreen.state == 41 && Vec2.cellX == itemRow) {
               int lineWidth = renderer.charsWidth(chars, base[itemRow] + skip, spans[itemRow] - skip);
               graphics.setColor(14483456);
               graphics.drawRect(lineX - (lineWidth >> 1) - 2, lineY + 1, lineWidth + 4, renderer.getHeight());
            }
         }

         lineY += renderer.getHeight() + (1 == menuMode? 4 : 0);
      }

   }

   private static int textWidth() {
      return boxWidth - 2 * 3 - 4;
   }

   private static int listHeight() {
      int height = boxHeight - 2 * 3;
      if (active) {
         int lineHeight = renderer.getHeight() + 2;
         if (titleText != null) {
            height -= lineHeight;
         }

         if (subtitleText != null) {
            height -= lineHeight;
         }
      }

      return height;
   }

   public static void setBounds(int left, int top, int width, int height, int flags) {
      boxLeft = left;
      boxTop = top;
      boxWidth = width;
      boxHeight = height;
      boxFlags = flags;
      alignAxis(boxLeft, boxWidth, Rect.bufferWidth, (boxFlags & 16) != 0, (boxFlags & 2) != 0, (boxFlags & 256) != 0, (boxFlags & 64) != 0);
      boxLeft = axisResult[0];
      boxWidth = axisResult[1];
      alignAxis(boxTop, boxHeight, Rect.bufferHeight, (boxFlags & 32) != 0, (boxFlags & 8) != 0, (boxFlags & 512) != 0, (boxFlags & 128) != 0);
      boxTop = axisResult[0];
      boxHeight = axisResult[1];
      refresh();
      if (2 == menuMode) {
         int tallest = 0;

         for(int col = 0; col < grid.length; ++col) {
            for(int row = 0; row < grid[col].length; ++row) {
               int cellHeight;
               if (null != grid[col][row] && (cellHeight = ((Sprite)grid[col][row]).getHeight()) > tallest) {
                  tallest = cellHeight;
               }
            }
         }

         int fitting = (boxHeight - listTop) / (tallest + 2);
         visibleCols = Math.min(grid.length, fitting);
         maxScroll = Math.max(0, grid.length - visibleCols);
         scrollLeft = 0;
      }

   }

   private static void resize(int width, int height) {
      alignAxisSimple(boxLeft, boxWidth, width, (boxFlags & 16) != 0, (boxFlags & 2) != 0, (boxFlags & 64) != 0);
      boxLeft = axisResult[0];
      boxWidth = axisResult[1];
      alignAxisSimple(boxTop, boxHeight, height, (boxFlags & 32) != 0, (boxFlags & 8) != 0, (boxFlags & 128) != 0);
      boxTop = axisResult[0];
      boxHeight = axisResult[1];
      boxFlags = 0;
   }

   private static void alignAxis(int start, int size, int screenSize, boolean center, boolean end, boolean fill, boolean fit) {
      if (fill || fit) {
         if (center) {
            size = screenSize;
         } else if (end) {
            size = start;
         } else {
            size = screenSize - start;
         }
      }

      if (center) {
         start -= size / 2;
      } else if (end) {
         start -= size;
      }

      axisResult[0] = start;
      axisResult[1] = size;
   }

   private static void alignAxisSimple(int start, int size, int newSize, boolean center, boolean end, boolean fit) {
      if (fit) {
         if (center) {
            start += (size - newSize) / 2;
         } else if (end) {
            start = size - newSize;
         }

         size = newSize;
      }

      axisResult[0] = start;
      axisResult[1] = size;
   }

   public static void paintClipped(Graphics graphics, int width, int height) {
      graphics.setClip(0, 0, width, height);
      Sprite.fillScreen(graphics, 8081449);
   }

   public static void paintClippedCopy(Graphics graphics, int width, int height) {
      paintClipped(graphics, width, height);
   }

   public static void loadBackground() {
      Sprite background = new Sprite(loadBytes(570491379));
      MenuScreen.activeForm = background;
   }
}
