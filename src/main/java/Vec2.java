/*
 * Holds a mutable integer 2D vector with fixed-point length and normalisation helpers, and in
 * static fields keeps most of the running game's state. newGame builds the per-slot tables, and
 * loadLevelData then fills them with spawn ranges, unit templates and the current stage's level
 * record. startLevel and spawnWave turn that data into a pool of active units. checkLevelEnd,
 * updateFrame, updateMessageTimer and render are fed elapsed times to count down timers, test
 * level-end conditions, scroll messages and draw. applyHit scores hits into GameState, and the
 * load/save methods persist progress and settings as fixed-size records through Sprite's record
 * store helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Vec2
{
   /**
    * Plain ints; the length helpers treat them as fixed point with 10 fractional bits, so 1024
    * stands for 1.0.
    */
   public int x;
   public int y;

   /**
    * The only value in the settings record: written by saveSettings, restored by loadSettings, set
    * to 0 by resetDefaults.
    */
   public static byte maxLevel = 0;
   /**
    * Built by the first sqrtApprox call and kept afterwards; its 256 entries cover every index
    * that sqrtApprox derives from the top bits of its input.
    */
   private static byte[] sqrtTable = null;
   /**
    * Type ids that level-end sources 1 and 2 compare queued actions against; loadLevelData fills
    * it from the stage record or, if that lists none, from every type where isTypeA or isTypeB
    * holds.
    */
   private static byte[] selectedIds = new byte[30];
   private static byte selectedCount;
   /**
    * Number of filled entries in pageEntries, never above 10.
    */
   private static int entryCount = 0;
   /**
    * Level-end entries: part [0] is a byte array holding the outcome flag and the condition count,
    * part [1] holds the condition. resetAll sets this to null and loadLevelData recreates it.
    */
   private static Object[][] pageEntries = new Object[10][];
   /**
    * Stage 0 spawns from the per-slot ranges and is the only stage where hits add experience and
    * streak; other values pick the level record loadLevelData keeps. newGame starts at 14.
    */
   static byte stage;
   static boolean paused;
   static boolean levelDone;
   /**
    * Counts down from Sprite.timeLimit in checkLevelEnd and stops at 0; level-end source 0
    * measures it.
    */
   static int timeLeft;
   /**
    * Not counted down in this class: checkLevelEnd sets it to 1500 when an entry is met and turns
    * any nonzero value into paused on its next run.
    */
   private static int pauseTimer;
   static boolean needsUpdate = false;
   static boolean newGameFlag;
   /**
    * Seven "tip already shown" flags, saved with progress; showTip and the delayed path in
    * updateFrame set them.
    */
   static boolean[] levelCleared = new boolean[7];
   /**
    * Row and column into the 3x3 spawn-range grid; advanceCycle steps cellY through 0, 1, 2.
    */
   static byte cellY;
   static byte cellX;
   /**
    * String id or value behind the current message; showMessage refuses some replacements while it
    * holds particular ids.
    */
   private static int messageKind;
   /**
    * Milliseconds left for the scrolling message; render derives the text position from it and
    * updateMessageTimer counts it down.
    */
   private static int messageOffset;
   /**
    * 8 means no message. Types 2 to 7 are score messages, and showMessage will not replace them
    * with another regular message.
    */
   static byte messageType;
   private static String messageText;
   private static int[][] screenOffsets = new int[5][];
   /**
    * Countdown of up to 4000 ms that render shows as seconds; while it is above zero checkLevelEnd
    * does nothing.
    */
   private static int cameraTimer;
   static boolean autoMode;
   static Vec2 instance = null;
   static int slotCount;
   static int gameMode;
   /**
    * Per-type tables from newGame: part [0] holds min/max spawn counts per grid cell, part [2]
    * holds bytes whose index 0 selects slotActive, index 1 the A/B type and index 2 feeds
    * Unit.slotFor.
    */
   static Object[][] slotData = new Object[30][];
   /**
    * Pool of reusable Unit objects; allocUnit creates entries lazily and hands them out in order
    * from index 0.
    */
   private static Unit[] slotInfo = new Unit[30];
   static boolean[] slotActive = new boolean[2];
   /**
    * Strongest unit of each tier after spawnWave; applyHit gives it the larger bonus, and
    * secondBySlot gets the smaller one.
    */
   private static Unit[] bestBySlot = new Unit[2];
   private static Unit[] secondBySlot = new Unit[2];
   static int turnIndex;
   static int selectedSlot;
   static int score;
   static boolean targetHovered;
   static Unit selectedUnit;
   static Unit hoverUnit;
   /**
    * Template unit per type, read by loadLevelData; allocUnit and resetUnit copy from it.
    */
   private static Unit[] unitsByType = new Unit[30];
   private static int unitTypeCount;
   static int tickCounter;
   /**
    * Live units, first activeCount of them meaningful; removeDeadUnits compacts it.
    */
   static Unit[] activeUnits = new Unit[30];
   static int activeCount;
   /**
    * Ten entries read by loadLevelData; entry 8 answers nearestBait and entry 9 is switched off
    * when a wave holds no unit in an active slot.
    */
   static Engine[] upgradeTypes = new Engine[10];
   /**
    * Six tables indexed by game mode; applyHit takes base points from int [0][6] and level-end
    * source 6 sums int [0][1].
    */
   static Object[][] statTables = new Object[6][];
   static GameState world;
   static boolean stateReady;
   private static Object[] spriteGroups = new Object[3];
   static int heading;
   static Vec2[] cachedCaches = new Vec2[100];
   static boolean[] cacheValid = new boolean[100];
   private static Sprite[] stringCache = new Sprite[3];

   static
   {
      // Creating a Rect makes Rect's static initialisation run while Vec2 initialises; the
      // instance itself is discarded.
      new Rect();
   }

   /**
    * In Calc.scale units: the viewport's top-left, or the buffer centre for modes 3 and 5, as set
    * by updateCamera.
    */
   static int[] cameraPos = new int[2];
   static Rect viewport = new Rect();
   static boolean roundFlag;
   static boolean waveFlag;
   /**
    * Last tip id passed to showTip; -1 means none, and showTip ignores a repeat of the same id.
    */
   static byte currentLevel = -1;
   /**
    * Milliseconds until a deferred tip opens; updateFrame counts it down.
    */
   static int levelTimer = 0;
   /**
    * Set when a tip box opens; while set, updateFrame, checkLevelEnd and updateMessageTimer skip
    * their work.
    */
   static boolean gameEnded = false;
   static boolean redrawPending = false;
   /**
    * 41 entries, one per row of the band from bufferHeight-60 to bufferHeight-20 inclusive;
    * startLevel fills it and depthAtScreenY reads it.
    */
   private static int[] heightTable = new int[41];
   public static Rect screenInfo;
   private static String gameOverText;
   /**
    * Indexed by GameState.getLevelIndex(), 0 to 6: the largest per-slot stat getCost accepts
    * before resetting that slot.
    */
   static final int[] SPEED_TABLE = new int[]{0, 2, 3, 4, 6, 8, 10};
   /**
    * Per level index, the total budget getCost subtracts the accepted stats from.
    */
   private static int[] costTable = new int[]{0, 4, 8, 11, 18, 24, 32};

   public Vec2()
   {
      this.x = 0;
      this.y = 0;
   }

   public Vec2(int x, int y)
   {
      super();
      this.x = x;
      this.y = y;
   }

   public final void setXY(int x, int y)
   {
      this.x = x;
      this.y = y;
   }

   public final void set(Vec2 other)
   {
      this.x = other.x;
      this.y = other.y;
   }

   /**
    * Allocates a new vector; addInto avoids the allocation.
    */
   public static final Vec2 add(Vec2 first, Vec2 second)
   {
      return new Vec2(first.x + second.x, first.y + second.y);
   }

   /**
    * result may be first or second, because each component is read before that same component is
    * written.
    */
   public static final void addInto(Vec2 result, Vec2 first, Vec2 second)
   {
      result.x = first.x + second.x;
      result.y = first.y + second.y;
   }

   public static final void subtractInto(Vec2 result, Vec2 first, Vec2 second)
   {
      result.x = first.x - second.x;
      result.y = first.y - second.y;
   }

   public static final Vec2 subtract(Vec2 first, Vec2 second)
   {
      Vec2 difference = new Vec2(first.x - second.x, first.y - second.y);
      return difference;
   }

   /**
    * lengthSquared gives L*L*1024 for a fixed-point length L, so its root is L*32 and the shift by
    * 5 restores 10-bit fixed point. For (2048, 0), that is 2.0: the squared value is 4096, a root
    * of 64 gives 2048.
    */
   public static final int length(Vec2 vector)
   {
      return sqrtApprox(vector.lengthSquared()) << 5;
   }

   /**
    * Returns a new vector of fixed-point length 1024 in the same direction: (2048, 0) has length
    * 2048 and becomes ((2048<<10)/2048, 0) = (1024, 0).
    */
   public static final Vec2 normalized(Vec2 vector)
   {
      Vec2 result = new Vec2();
      int length;
      // A zero-length vector, including any whose squared components shift down to 0, yields (0,
      // 0) instead of dividing by zero.
      if((length = sqrtApprox(vector.lengthSquared()) << 5) != 0)
      {
         // The shift by 10 stays within int only while each component's magnitude is below 2^21.
         result.x = (vector.x << 10) / length;
         result.y = (vector.y << 10) / length;
      }
      else
      {
         result.y = 0;
         result.x = 0;
      }

      return result;
   }

   // Squared length in 10-bit fixed point.
   private int lengthSquared()
   {
      // Each product is formed in long so squaring cannot overflow before the shift by 10 brings
      // it back to 10-bit fixed point.
      return (int)((long)this.x * (long)this.x >> 10) + (int)((long)this.y * (long)this.y >> 10);
   }

   // Integer square root: table estimate refined with Newton steps.
   private static int sqrtApprox(int value)
   {
      // Negative input, which lengthSquared yields when its int sum overflows, returns 65535.
      if(value < 0)
      {
         return 65535;
      }
      else
      {
         boolean smallValue = false;
         boolean mediumValue = false;
         if(sqrtTable == null)
         {
            sqrtTable = new byte[]{(byte) 0, (byte)16, (byte)22, (byte)27, (byte)32, (byte)35, (byte)39, (byte)42, (byte)45, (byte)48, (byte)50, (byte)53, (byte)55, (byte)57, (byte)59, (byte)61, (byte)64, (byte)65, (byte)67, (byte)69, (byte)71, (byte)73, (byte)75, (byte)76, (byte)78, (byte)80, (byte)81, (byte)83, (byte)84, (byte)86, (byte)87, (byte)89, (byte)90, (byte)91, (byte)93, (byte)94, (byte)96, (byte)97, (byte)98, (byte)99, (byte)101, (byte)102, (byte)103, (byte)104, (byte)106, (byte)107, (byte)108, (byte)109, (byte)110, (byte)112, (byte)113, (byte)114, (byte)115, (byte)116, (byte)117, (byte)118, (byte)119, (byte)120, (byte)121, (byte)122, (byte)123, (byte)124, (byte)125, (byte)126, (byte)-128, (byte)-128, (byte)-127, (byte)-126, (byte)-125, (byte)-124, (byte)-123, (byte)-122, (byte)-121, (byte)-120, (byte)-119, (byte)-118, (byte)-117, (byte)-116, (byte)-115, (byte)-114, (byte)-113, (byte)-112, (byte)-112, (byte)-111, (byte)-110, (byte)-109, (byte)-108, (byte)-107, (byte)-106, (byte)-106, (byte)-105, (byte)-104, (byte)-103, (byte)-102, (byte)-101, (byte)-101, (byte)-100, (byte)-99, (byte)-98, (byte)-97, (byte)-96, (byte)-96, (byte)-95, (byte)-94, (byte)-93, (byte)-93, (byte)-92, (byte)-91, (byte)-90, (byte)-89, (byte)-89, (byte)-88, (byte)-87, (byte)-86, (byte)-86, (byte)-85, (byte)-84, (byte)-83, (byte)-83, (byte)-82, (byte)-81, (byte)-80, (byte)-80, (byte)-79, (byte)-78, (byte)-78, (byte)-77, (byte)-76, (byte)-75, (byte)-75, (byte)-74, (byte)-73, (byte)-73, (byte)-72, (byte)-71, (byte)-71, (byte)-70, (byte)-69, (byte)-69, (byte)-68, (byte)-67, (byte)-67, (byte)-66, (byte)-65, (byte)-64, (byte)-64, (byte)-63, (byte)-63, (byte)-62, (byte)-61, (byte)-61, (byte)-60, (byte)-59, (byte)-59, (byte)-58, (byte)-57, (byte)-57, (byte)-56, (byte)-55, (byte)-55, (byte)-54, (byte)-53, (byte)-53, (byte)-52, (byte)-52, (byte)-51, (byte)-50, (byte)-50, (byte)-49, (byte)-48, (byte)-48, (byte)-47, (byte)-47, (byte)-46, (byte)-45, (byte)-45, (byte)-44, (byte)-44, (byte)-43, (byte)-42, (byte)-42, (byte)-41, (byte)-41, (byte)-40, (byte)-39, (byte)-39, (byte)-38, (byte)-38, (byte)-37, (byte)-37, (byte)-36, (byte)-35, (byte)-35, (byte)-34, (byte)-34, (byte)-33, (byte)-32, (byte)-32, (byte)-31, (byte)-31, (byte)-30, (byte)-30, (byte)-29, (byte)-29, (byte)-28, (byte)-27, (byte)-27, (byte)-26, (byte)-26, (byte)-25, (byte)-25, (byte)-24, (byte)-24, (byte)-23, (byte)-22, (byte)-22, (byte)-21, (byte)-21, (byte)-20, (byte)-20, (byte)-19, (byte)-19, (byte)-18, (byte)-18, (byte)-17, (byte)-16, (byte)-16, (byte)-15, (byte)-15, (byte)-14, (byte)-14, (byte)-13, (byte)-13, (byte)-12, (byte)-12, (byte)-11, (byte)-11, (byte)-10, (byte)-10, (byte)-9, (byte)-9, (byte)-8, (byte)-8, (byte)-7, (byte)-7, (byte)-6, (byte)-6, (byte)-5, (byte)-5, (byte)-4, (byte)-4, (byte)-3, (byte)-3, (byte)-2, (byte)-2, (byte)-1};
         }

         int root;
         // Above 65535 the ladder splits on powers of four: value is shifted right by an even
         // amount so the index stays below 256, and the entry is shifted left by half that amount.
         // For 70000 the index is 70000>>10 = 68 and the entry is doubled.
         if(value >= 65536)
         {
            if(value >= 16777216)
            {
               if(value >= 268435456)
               {
                  if(value >= 1073741824)
                  {
                     root = unsignedByte(sqrtTable[value >> 24]) << 8;
                  }
                  else
                  {
                     root = unsignedByte(sqrtTable[value >> 22]) << 7;
                  }
               }
               else if(value >= 67108864)
               {
                  root = unsignedByte(sqrtTable[value >> 20]) << 6;
               }
               else
               {
                  root = unsignedByte(sqrtTable[value >> 18]) << 5;
               }
            }
            else
            {
               if(value >= 1048576)
               {
                  if(value >= 4194304)
                  {
                     root = unsignedByte(sqrtTable[value >> 16]) << 4;
                  }
                  else
                  {
                     root = unsignedByte(sqrtTable[value >> 14]) << 3;
                  }
               }
               else if(value >= 262144)
               {
                  root = unsignedByte(sqrtTable[value >> 12]) << 2;
               }
               else
               {
                  root = unsignedByte(sqrtTable[value >> 10]) << 1;
               }

               // Inputs from 65536 up to 16777215 get one Newton step below; larger ones get two.
               mediumValue = true;
            }
         }
         else
         {
            // Below 256 the table is read directly and the result returns with no refinement.
            if(value < 256)
            {
               return unsignedByte(sqrtTable[value]) >> 4;
            }

            // From 256 to 65535 the entry is shifted down instead of up and 1 is added, so the
            // estimate errs high; only the final decrement corrects it.
            if(value >= 4096)
            {
               if(value >= 16384)
               {
                  root = unsignedByte(sqrtTable[value >> 8]) + 1;
               }
               else
               {
                  root = (unsignedByte(sqrtTable[value >> 6]) >> 1) + 1;
               }
            }
            else if(value >= 1024)
            {
               root = (unsignedByte(sqrtTable[value >> 4]) >> 2) + 1;
            }
            else
            {
               root = (unsignedByte(sqrtTable[value >> 2]) >> 3) + 1;
            }

            smallValue = true;
         }

         if(!smallValue)
         {
            if(mediumValue)
            {
               // A Newton step rounded with +1 before halving, so the estimate stays at or just
               // above the true root and the single decrement below can finish it.
               root = root + 1 + value / root >> 1;
            }
            else
            {
               root = root + 1 + value / root >> 1;
               root = root + 1 + value / root >> 1;
            }
         }

         // A single step: an estimate more than one above the floor root is returned as is.
         if(root * root > value)
         {
            --root;
         }

         return root;
      }
   }

   /**
    * Byte entries above 127 come back negative from a byte array; adding 256 restores 128 to 255.
    */
   private static int unsignedByte(byte value)
   {
      int result = value;
      if(value < 0)
      {
         result += 256;
      }

      return result;
   }

   static boolean isScrollMode()
   {
      return Sprite.scrollMode != 0;
   }

   /**
    * Also true while a level end is pending, since pauseTimer is set at the end before paused is.
    */
   public static boolean isPaused()
   {
      if(paused)
      {
         return true;
      }
      else
      {
         return pauseTimer > 0;
      }
   }

   /**
    * Resets per-level timers and flags, rebuilds the screen-row to depth table, then spawns units:
    * from the slot ranges in stage 0, otherwise from the level record that loadLevelData left in
    * Sprite. loadLevelData and newGame must have run first so slotData and the templates exist.
    */
   static void startLevel()
   {
      timeLeft = Sprite.timeLimit;
      pauseTimer = 0;
      paused = false;
      levelDone = false;
      roundFlag = false;
      waveFlag = false;
      // World state is reset before any spawn, since the around-world spawn reads world.scene.
      world.resetState();
      // The bait rows: each row of depthAtScreenY's band gets the depth that screenYFor draws there.
      for(int depth = GameScene.REACH; depth >= 0; depth -= 512)
      {
         // Every depth from REACH down in 512 steps writes one row, so rows between written depths
         // keep older values.
         heightTable[Calc.fromFixed(screenYFor(depth)) - (Rect.bufferHeight - 60)] = depth;
      }

      if(stage == 0)
      {
         // Stage 0 uses the random ranges and the player's active slots rather than fixed counts.
         spawnWave(null, false);
         stateReady = true;
      }
      else
      {
         // A nonzero noTimer in the record leaves stateReady false.
         stateReady = Sprite.noTimer == 0;
         cellX = (byte)Sprite.cellX;
         cellY = (byte)Sprite.cellY;
         if(Sprite.scrollMode != 0)
         {
            // scaleX and scaleY are percentages of the base size: scaleX 50 with BASE_WIDTH 400
            // puts the view at x 200.
            setViewPos(Sprite.scaleX * GameScene.BASE_WIDTH / 100, Sprite.scaleY * GameScene.BASE_HEIGHT / 100);
         }

         for(int slot = 0; slot < 4; ++slot)
         {
            // The integer division runs first, so a weight of 55 gives 10*55/100 = 5 before
            // Calc.scale.
            GameState.setSlotLevel((byte)slot, Calc.scale(10 * Sprite.levelWeights[slot] / 100) / 10);
         }

         // Spawns around the world position only for a positive scrollMode; a negative one still
         // sets the view above but spawns in the rectangle.
         spawnWave(Sprite.waveCounts, Sprite.scrollMode > 0);
         GameState.modeQueueSize = (byte)Sprite.modeCount;

         int i;
         for(i = 0; i < Sprite.modeCount; ++i)
         {
            GameState.modeQueue[i] = (byte)Sprite.modes[i];
         }

         if(Sprite.modeCount > 0)
         {
            // The first listed mode becomes the current mode only when the record lists any.
            GameState.changeMode((byte)Sprite.modes[0]);
         }

         GameState.altModeQueueSize = (byte)Sprite.altModeCount;

         for(i = 0; i < Sprite.altModeCount; ++i)
         {
            GameState.altModeQueue[i] = (byte)Sprite.altModes[i];
         }

      }
   }

   /**
    * Starts a fresh session in stage 14 and rebuilds all 30 slot tables, which loadLevelData,
    * isTypeA/isTypeB and spawnWave read; it has to run after resetAll and before loadLevelData.
    */
   public static void newGame()
   {
      screenInfo = new Rect(Rect.bufferWidth, Rect.bufferHeight);
      stage = 14;
      paused = false;
      levelDone = false;
      timeLeft = 0;
      // A large default limit until loadLevelData replaces it from the stage record.
      Sprite.timeLimit = 1200000;
      entryCount = 0;
      world = new GameState();
      cellX = cellY = 0;
      autoMode = false;
      roundFlag = false;
      waveFlag = false;
      // cameraPos is zeroed through a local alias; both writes reach the same array.
      int[] position = cameraPos;
      cameraPos[1] = 0;
      position[0] = 0;
      tickCounter = 0;
      newGameFlag = false;
      GameScene.wasDrawn = false;
      messageType = 8;
      messageKind = 0;
      messageOffset = 0;
      currentLevel = -1;
      levelTimer = 0;
      activeCount = 0;
      turnIndex = -1;
      selectedSlot = -1;
      score = 0;
      targetHovered = false;

      int i;
      for(i = 0; i < 2; ++i)
      {
         // Both slot groups start active, so stage 0 spawns from every type with a nonzero range.
         slotActive[i] = true;
         bestBySlot[i] = null;
         secondBySlot[i] = null;
      }

      for(i = 0; i < 30; ++i)
      {
         // Each slot gets a fresh state, shorts 2 to 9 of part [3] get fixed defaults, and bytes 1
         // and 2 of part [2] become -1, which keeps isTypeA and isTypeB false until something
         // writes byte 1.
         slotData[i] = Sprite.createBufferState();
         ((short[])((short[])slotData[i][3]))[2] = 5000;
         ((short[])((short[])slotData[i][3]))[3] = 10000;
         ((short[])((short[])slotData[i][3]))[4] = 5000;
         ((short[])((short[])slotData[i][3]))[5] = 10000;
         ((short[])((short[])slotData[i][3]))[6] = 3000;
         ((short[])((short[])slotData[i][3]))[7] = 4000;
         ((short[])((short[])slotData[i][3]))[8] = 5000;
         ((short[])((short[])slotData[i][3]))[9] = 10000;
         ((byte[])((byte[])slotData[i][2]))[1] = -1;
         ((byte[])((byte[])slotData[i][2]))[2] = -1;
         ((int[])((int[])slotData[i][1]))[2] = 0;
      }

      hoverUnit = null;
      cameraTimer = 0;
      stateReady = true;
   }

   static void advanceTick(int elapsed)
   {
      // Wraps into 0..599 by subtracting 600 once per call: 550 plus 100 becomes 50.
      if((tickCounter += elapsed) >= 600)
      {
         tickCounter -= 600;
      }

   }

   /**
    * Type A is byte [2][1] equal to 0, type B equal to 1; -1 from newGame is neither.
    */
   static boolean isTypeA(int slot)
   {
      return ((byte[])((byte[])slotData[slot][2]))[1] == 0;
   }

   static boolean isTypeB(int slot)
   {
      return ((byte[])((byte[])slotData[slot][2]))[1] == 1;
   }

   static void setCameraPos(int x, int y)
   {
      cameraPos[0] = x;
      cameraPos[1] = y;
   }

   static void setViewPos(int x, int y)
   {
      world.scene.setXY(x, y);
   }

   static void reopenMenu()
   {
      // Skipped only while the menu is in state 101 and still loading.
      if(MenuScreen.state != 101 || !MenuScreen.loading)
      {
         MenuScreen.startGame(MenuScreen.state);
         Rect.startThread(5);
      }
   }

   static void resetMessage()
   {
      clearMessage();
   }

   /**
    * While the countdown is off and the game is running, either turns a pending end into paused,
    * or advances the time limit and looks for the first level-end entry whose conditions hold.
    * Finding one starts a pending end whose outcome comes from the entry's first byte.
    */
   static void checkLevelEnd(int elapsed)
   {
      if(cameraTimer <= 0)
      {
         if(!gameEnded)
         {
            boolean wasPending = false;
            // A pending end from the previous call becomes a pause, and this call does no more.
            if(pauseTimer != 0)
            {
               paused = true;
               pauseTimer = 0;
               wasPending = true;
            }

            if(!wasPending)
            {
               // With a time limit, the same elapsed time also grows GameState.bonus, which
               // applyHit reads and resets on each scoring hit.
               if(Sprite.timeLimit > 0)
               {
                  timeLeft -= elapsed;
                  int bonus = GameState.bonus;
                  GameState.bonus = bonus + elapsed;
                  if(timeLeft < 0)
                  {
                     timeLeft = 0;
                  }
               }

               // Because entry starts at 0 the inner loop always runs once: it tests entries in
               // order, leaves the labelled loop on the first match with entry at that index, and
               // returns when none match or entryCount is 0.
               int entry = 0;

               found:
               while(true)
               {
                  while(entry >= 0 || entry >= entryCount)
                  {
                     for(entry = 0; entry < entryCount; ++entry)
                     {
                        if(checkCondition(entry))
                        {
                           break found;
                        }
                     }

                     return;
                  }

                  ++entry;
               }

               // Auto and boost modes are switched off before the pause.
               setAutoMode(false);
               GameState.setBoostActive(false);
               GameState.setAutoMode(false);
               pauseTimer = 1500;
               // A positive first byte marks the level as won; zero or negative leaves levelDone
               // false.
               levelDone = ((byte[])((byte[])pageEntries[entry][0]))[0] > 0;
            }
         }

      }
   }

   /**
    * True when the entry's conditions hold. An entry whose count byte is 0 passes at once. Each
    * pass reads the condition stored at index 0, measures one quantity by source 0 to 7, and
    * compares it with the stored int target.
    */
   private static boolean checkCondition(int entry)
   {
      for(int condition = 0; condition < ((byte[])((byte[])pageEntries[entry][0]))[1]; ++condition)
      {
         int measured = 0;
         // A source outside 0 to 7 fails the whole entry.
         if(((byte[])((byte[])((Object[][])((Object[][])pageEntries[entry][1]))[0][0]))[0] < 0 || ((byte[])((byte[])((Object[][])((Object[][])pageEntries[entry][1]))[0][0]))[0] >= 8)
         {
            return false;
         }

         byte source = ((byte[])((byte[])((Object[][])((Object[][])pageEntries[entry][1]))[0][0]))[0];
         if(0 == source)
         {
            measured = timeLeft;
         }

         int i;
         int j;
         // Source 1 counts queued actions whose type is listed in selectedIds; each action counts
         // at most once.
         if(1 == source)
         {
            measured = 0;

            for(i = 0; i < GameState.queuedCount; ++i)
            {
               for(j = 0; j < selectedCount; ++j)
               {
                  if(((byte[])((byte[])GameState.pendingActions[i][0]))[0] == selectedIds[j])
                  {
                     ++measured;
                     break;
                  }
               }
            }
         }

         // Source 2 counts queued actions whose type is not listed; the empty loop leaves j at
         // selectedCount only when no id matched.
         if(2 == source)
         {
            measured = 0;

            for(i = 0; i < GameState.queuedCount; ++i)
            {
               for(j = 0; j < selectedCount && ((byte[])((byte[])GameState.pendingActions[i][0]))[0] != selectedIds[j]; ++j)
               {
                  ;
               }

               if(j == selectedCount)
               {
                  ++measured;
               }
            }
         }

         // Source 3 counts queued actions whose flag is set, and source 4 subtracts that count
         // from waitingCount.
         if(3 == source)
         {
            measured = 0;

            for(i = 0; i < GameState.queuedCount; ++i)
            {
               if(((boolean[])((boolean[])GameState.pendingActions[i][2]))[0])
               {
                  ++measured;
               }
            }
         }

         if(4 == source)
         {
            i = 0;

            for(j = 0; j < GameState.queuedCount; ++j)
            {
               if(((boolean[])((boolean[])GameState.pendingActions[j][2]))[0])
               {
                  ++i;
               }
            }

            measured = GameState.waitingCount - i;
         }

         if(5 == source)
         {
            measured = GameState.cooldown;
         }

         // Source 6 sums each queued mode's stat value; source 7 is 1 when any living active unit
         // has kind 5, else 0.
         if(6 == source)
         {
            measured = 0;

            for(i = 0; i < GameState.modeQueueSize; ++i)
            {
               measured += ((int[])((int[])statTables[GameState.modeQueue[i]][0]))[1];
            }
         }

         if(7 == source)
         {
            measured = 0;

            for(i = 0; i < activeCount; ++i)
            {
               Unit unit;
               if(!(unit = activeUnits[i]).isDead() && unit.kind == 5)
               {
                  measured = 1;
                  break;
               }
            }
         }

         int target = ((int[])((int[])((Object[][])((Object[][])pageEntries[entry][1]))[0][1]))[0];
         // Codes say what must hold: 0 measured > target, 1 <, 2 ==, 3 !=, 4 <=, 5 >=; any other
         // code passes. With code 5 and target 10, measured 12 passes and 9 fails.
         switch(((byte[])((byte[])((Object[][])((Object[][])pageEntries[entry][1]))[0][0]))[1])
         {
         case 0:
            if(measured <= target)
            {
               return false;
            }
            break;
         case 1:
            if(measured >= target)
            {
               return false;
            }
            break;
         case 2:
            if(measured != target)
            {
               return false;
            }
            break;
         case 3:
            if(measured == target)
            {
               return false;
            }
            break;
         case 4:
            if(measured > target)
            {
               return false;
            }
            break;
         case 5:
            if(measured < target)
            {
               return false;
            }
         }
      }

      return true;
   }

   static void resetUnit(Unit unit)
   {
      // The template is chosen by the unit's slot, then state 14 is applied over the copy.
      unitsByType[unit.getSlot()].copyInto(unit);
      unit.setState((byte)14, true);
   }

   static int computeSpeed()
   {
      // The divisor doubles to 8000 during rush with a playable mode and auto mode on, halving the
      // result.
      return Calc.scale(90) * 1000 / currentSpeedFactor();
   }

   static int currentSpeedFactor()
   {
      return GameState.rushTimer > 0 && Sprite.isPlayableType(GameState.currentMode) && autoMode ? 8000 : 4000;
   }

   static void advanceCycle()
   {
      // Cycles 0, 1, 2, 0, so cellY stays within the 3-row spawn grid.
      int cycle = cellY;
      ++cycle;
      if(cycle == 3)
      {
         cycle = 0;
      }

      cellY = (byte)cycle;
   }

   public static void loadSettings()
   {
      boolean loaded = false;
      // A read error deletes the store; when nothing loads, resetDefaults resets and rewrites both
      // progress and settings.
      if(Sprite.recordStoreExists(2))
      {
         try
         {
            byte[] data = Sprite.readRecordStore(2, 1);
            DataInputStream in;
            maxLevel = (in = new DataInputStream(new ByteArrayInputStream(data))).readByte();
            loaded = true;
         }
         catch(IOException e)
         {
            Sprite.deleteRecordStore(2);
         }
      }

      if(!loaded)
      {
         resetDefaults();
      }

   }

   public static boolean saveSettings()
   {
      try
      {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream(128);
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeByte(maxLevel);

         // Pad the record to a fixed size.
         int padding;
         // One byte of data leaves 127 zero bytes, so the record is always 128 bytes.
         for(padding = 128 - buffer.size(); padding-- > 0; buffer.write(0))
         {
            ;
         }

         buffer.close();
         Sprite.writeRecordStore(2, 1, buffer.toByteArray());
         return true;
      }
      catch(IOException e)
      {
         return false;
      }
   }

   /**
    * The read order here must mirror saveGameState field for field. Adding or reordering a field
    * breaks existing records, and such records are then deleted and reset.
    */
   public static void loadProgress()
   {
      boolean loaded = false;
      if(Sprite.recordStoreExists(1))
      {
         try
         {
            byte[] data = Sprite.readRecordStore(1, 1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            GameState.experience = in.readInt();
            cellX = in.readByte();
            cellY = in.readByte();
            GameState.modeQueueSize = in.readByte();

            for(int i = 0; i < GameState.modeQueueSize; ++i)
            {
               GameState.modeQueue[i] = in.readByte();
            }

            GameState.altModeQueueSize = in.readByte();

            for(int i = 0; i < GameState.altModeQueueSize; ++i)
            {
               GameState.altModeQueue[i] = in.readByte();
            }

            // currentMode takes queue slot 0 whatever the stored queue size, and the shop index
            // restarts.
            GameState.currentMode = GameState.modeQueue[0];
            GameState.shopIndex = 0;

            int i;
            for(i = 0; i < 4; ++i)
            {
               GameState.slotLevels[i] = in.readInt();
            }

            GameState.topCount = in.readByte();

            for(i = 0; i < GameState.topCount; ++i)
            {
               // Queue entries are created lazily, so entries loaded before keep their arrays.
               if(GameState.topQueue[i] == null)
               {
                  GameState.topQueue[i] = Sprite.createFlagState();
               }

               ((byte[])((byte[])GameState.topQueue[i][0]))[0] = in.readByte();
               ((int[])((int[])GameState.topQueue[i][1]))[0] = in.readInt();
               ((int[])((int[])GameState.topQueue[i][1]))[1] = in.readInt();
               ((boolean[])((boolean[])GameState.topQueue[i][2]))[0] = in.readBoolean();
               ((int[])((int[])GameState.topQueue[i][1]))[2] = in.readInt();
            }

            GameState.altTopCount = in.readByte();

            for(i = 0; i < GameState.altTopCount; ++i)
            {
               // The first int of each alt entry is not stored in the record, so it is set to 0 on
               // load.
               if(GameState.altTopQueue[i] == null)
               {
                  GameState.altTopQueue[i] = Sprite.createFlagState();
               }

               ((byte[])((byte[])GameState.altTopQueue[i][0]))[0] = in.readByte();
               ((int[])((int[])GameState.altTopQueue[i][1]))[0] = 0;
               ((int[])((int[])GameState.altTopQueue[i][1]))[1] = in.readInt();
               ((boolean[])((boolean[])GameState.altTopQueue[i][2]))[0] = in.readBoolean();
               ((int[])((int[])GameState.altTopQueue[i][1]))[2] = in.readInt();
            }

            GameState.streak = in.readInt();

            for(i = 0; i < 4; ++i)
            {
               GameState.setSlotValue(i, in.readInt());
            }

            GameState.bonus = in.readInt();
            GameState.shotsFired = in.readInt();
            GameState.hits = in.readInt();
            GameState.multiplier = in.readInt();

            // levelCleared.length, seven, fixes how many booleans are read, matching the save
            // loop.
            for(i = 0; i < levelCleared.length; ++i)
            {
               levelCleared[i] = in.readBoolean();
            }

            loaded = true;
         }
         catch(IOException e)
         {
            Sprite.deleteRecordStore(1);
         }
      }

      if(!loaded)
      {
         resetDefaults();
      }

   }

   /**
    * Writes progress to store 1 in the field order loadProgress reads, and returns false if any
    * write throws IOException.
    */
   public static boolean saveGameState()
   {
      try
      {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeInt(GameState.experience);
         out.writeByte(cellX);
         out.writeByte(cellY);
         out.writeByte(GameState.modeQueueSize);

         int i;
         for(i = 0; i < GameState.modeQueueSize; ++i)
         {
            out.writeByte(GameState.modeQueue[i]);
         }

         out.writeByte(GameState.altModeQueueSize);

         for(i = 0; i < GameState.altModeQueueSize; ++i)
         {
            out.writeByte(GameState.altModeQueue[i]);
         }

         for(i = 0; i < 4; ++i)
         {
            out.writeInt(GameState.slotLevels[i]);
         }

         out.writeByte(GameState.topCount);

         for(i = 0; i < GameState.topCount; ++i)
         {
            if(GameState.topQueue[i] != null)
            {
               out.writeByte(((byte[])((byte[])GameState.topQueue[i][0]))[0]);
               out.writeInt(((int[])((int[])GameState.topQueue[i][1]))[0]);
               out.writeInt(((int[])((int[])GameState.topQueue[i][1]))[1]);
               out.writeBoolean(((boolean[])((boolean[])GameState.topQueue[i][2]))[0]);
               out.writeInt(((int[])((int[])GameState.topQueue[i][1]))[2]);
            }
         }

         out.writeByte(GameState.altTopCount);

         for(i = 0; i < GameState.altTopCount; ++i)
         {
            if(GameState.altTopQueue[i] != null)
            {
               out.writeByte(((byte[])((byte[])GameState.altTopQueue[i][0]))[0]);
               out.writeInt(((int[])((int[])GameState.altTopQueue[i][1]))[1]);
               out.writeBoolean(((boolean[])((boolean[])GameState.altTopQueue[i][2]))[0]);
               out.writeInt(((int[])((int[])GameState.altTopQueue[i][1]))[2]);
            }
         }

         out.writeInt(GameState.streak);

         for(i = 0; i < 4; ++i)
         {
            out.writeInt(GameState.getSlotValue(i));
         }

         out.writeInt(GameState.bonus);
         out.writeInt(GameState.shotsFired);
         out.writeInt(GameState.hits);
         out.writeInt(GameState.multiplier);

         for(i = 0; i < levelCleared.length; ++i)
         {
            out.writeBoolean(levelCleared[i]);
         }

         // Pad the record to a fixed size.
         for(i = 1024 - buffer.size(); i-- > 0; buffer.write(0))
         {
            ;
         }

         // When the content already exceeds 1024 bytes the padding loop writes nothing and the
         // record keeps its real length.
         buffer.close();
         Sprite.writeRecordStore(1, 1, buffer.toByteArray());
         return true;
      }
      catch(IOException e)
      {
         return false;
      }
   }

   static void resetCameraTimer()
   {
      // 4000 ms gives render four seconds of countdown, with gameOverText shown in the last one.
      cameraTimer = 4000;
      gameOverText = Sprite.loadString(570360256);
   }

   /**
    * Returns true while more than 1000 ms of the countdown remain. Stage 0 cancels any countdown.
    * With 1500 left and 600 elapsed, 900 remains and it returns false.
    */
   static boolean tickPause(int elapsed)
   {
      if(stage == 0)
      {
         cameraTimer = 0;
         return false;
      }
      else if(cameraTimer == 0)
      {
         return false;
      }
      else
      {
         if((cameraTimer -= elapsed) < 0)
         {
            cameraTimer = 0;
         }

         return cameraTimer > 1000;
      }
   }

   /**
    * Scores a hit on unit for playable modes. hitType 0 changes nothing here; 1 and above raise
    * waitingCount; 2 and above compute points, queue an action and, in stage 0, update experience,
    * hits, streak and the slot counter. The message shown depends on the unit's rank in its tier.
    */
   static void applyHit(Unit unit, byte hitType)
   {
      if(Sprite.isPlayableType(GameState.currentMode))
      {
         Object[] stats = statTables[GameState.currentMode];
         int points = 0;
         byte messageId = 8;
         // Only hits of type 2 or more score; types 3 and 4 add a bonus of 50 or 100 and mark the
         // queued action as flagged.
         if(hitType >= 2)
         {
            messageId = 2;
            int bonus = 0;
            byte tier;
            switch(tier = unit.getTier())
            {
            case 0:
               if(hitType == 3)
               {
                  bonus = 50;
               }
               else if(hitType == 4)
               {
                  bonus = 100;
               }

               // Tier 0 adds level to the fifth power over 100: base 20, strength 40, level 3 and
               // hitType 3 give 20 + 20 + 243/100 + 50 = 92.
               points = ((int[])((int[])stats[0]))[6] + (unit.strength >> 1) + unit.level * unit.level * unit.level * unit.level * unit.level / 100 + bonus;
               // The tier's strongest unit gets the larger multiplier and message 4 (5 in tier 1);
               // the second strongest gets the smaller one and message 6 (7).
               if(unit == bestBySlot[0])
               {
                  points = Calc.fromFixed(points * 1536);
                  messageId = 4;
               }
               else if(unit == secondBySlot[tier])
               {
                  points = Calc.fromFixed(points * 1228);
                  messageId = 6;
               }
               else if(bonus > 0)
               {
                  messageId = 3;
               }
               break;
            case 1:
               if(hitType == 3)
               {
                  bonus = 50;
               }
               else if(hitType == 4)
               {
                  bonus = 100;
               }

               points = ((int[])((int[])stats[0]))[6] + (unit.strength >> 1) + bonus;
               if(unit == bestBySlot[1])
               {
                  points = Calc.fromFixed(points * 1536);
                  messageId = 5;
               }
               else if(unit == secondBySlot[tier])
               {
                  points = Calc.fromFixed(points * 1228);
                  messageId = 7;
               }
               else if(bonus > 0)
               {
                  messageId = 3;
               }
            }
         }

         // Experience, hits and streak change only in stage 0.
         if(stage == 0)
         {
            int bonusTime = GameState.bonus;
            if(hitType != 0)
            {
               ++GameState.hits;
               if(hitType >= 2)
               {
                  GameState.experience += points;
                  int queued;
                  // Running mean of the time since the last scoring hit over queued actions, taken
                  // before enqueueAction adds this one: mean 3000 over 2 actions with 6000 now
                  // gives 4000.
                  GameState.multiplier = (GameState.multiplier * (queued = GameState.queuedCount) + bonusTime) / (queued + 1);
                  GameState.bonus = 0;
                  Object[] slot = slotData[unit.getSlot()];
                  byte slotIndex;
                  // The slot counter index comes from the unit type's two type bytes.
                  int slotValue = GameState.getSlotValue(slotIndex = Unit.slotFor(((byte[])((byte[])slot[2]))[1], ((byte[])((byte[])slot[2]))[2]));
                  ++slotValue;
                  GameState.setSlotValue(slotIndex, slotValue);
                  ++GameState.streak;
               }
            }
         }

         if(hitType > 0)
         {
            ++GameState.waitingCount;
         }

         if(hitType >= 2)
         {
            // Queued in every stage, so level-end sources 1 to 4 see hits from any stage.
            GameState.enqueueAction(unit.getSlot(), unit.level, unit.strength, hitType == 3 || hitType == 4, points);
         }

         // Score messages show only in stage 0; a hit that scores nothing on a living unit flagged
         // isGame shows a fixed message instead.
         if(messageId != 8 && points > 0)
         {
            if(stage == 0)
            {
               showMessage(messageId, points);
            }
         }
         else if(hitType != 0 && unit.isGame && !unit.isDead())
         {
            showMessage((byte)0, 570360159);
         }

      }
   }

   static int getStat(byte slot)
   {
      // 10 times the stored slot level goes through Calc.fromFixed with 512 added first.
      return Calc.fromFixed(10 * GameState.getSlotLevel(slot) + 512);
   }

   /**
    * Sums each slot's stat that lies within the level's cap, resets slots above the cap or below
    * zero, clamps the sum to the budget and returns what remains. Level index 2 caps stats at 3
    * with budget 8: stats 2, 3, 5, 0 reset the third slot and return 3.
    */
   static int getCost()
   {
      int levelIndex = GameState.getLevelIndex();
      int total = 0;
      int limit = SPEED_TABLE[levelIndex];

      for(int slot = 0; slot < 4; ++slot)
      {
         int stat;
         if((stat = getStat((byte)slot)) <= limit && stat >= 0)
         {
            total += stat;
         }
         else
         {
            GameState.setSlotLevel((byte)slot, 0);
         }
      }

      limit = costTable[levelIndex];
      if(total < 0)
      {
         total = 0;
      }
      else if(total > limit)
      {
         total = limit;
      }

      return limit - total;
   }

   /**
    * Reads the level stream in fixed sections: ten upgrade types, the unit templates, six stat
    * tables, spawn ranges for the current level index, and then stage records until the one for
    * stage. Each section is read only when its leading count matches. slotData must exist, so
    * newGame runs first.
    */
   static void loadLevelData()
   {
      try
      {
         DataInputStream in;
         byte count;
         // Every record here is preceded by a short that is read and discarded.
         if((count = (in = Sprite.openStream(587268602)).readByte()) == 10)
         {
            for(int i = 0; i < count; ++i)
            {
               in.readShort();
               if(upgradeTypes[i] == null)
               {
                  upgradeTypes[i] = new Engine();
               }

               upgradeTypes[i].readState(in);
            }
         }

         // The count is stored before the check, so a count above 30 still sets unitTypeCount
         // while no templates are read.
         unitTypeCount = count = in.readByte();
         if(count <= 30)
         {
            for(int i = 0; i < count; ++i)
            {
               in.readShort();
               if(unitsByType[i] == null)
               {
                  unitsByType[i] = new Unit();
               }

               unitsByType[i].index = (byte)i;
               unitsByType[i].readState(in);
            }
         }

         in.readByte();
         if(in.readByte() == 6)
         {
            for(int i = 0; i < 6; ++i)
            {
               if(statTables[i] == null)
               {
                  statTables[i] = Sprite.createPaintState();
               }

               Sprite.readState(in, statTables[i]);
            }
         }

         int level;
         int group;
         int slot;
         int column;
         // setStatEntry ignores level and group, so each of the 14 passes zeroes the same 30 by 3
         // by 3 entries.
         for(level = 0; level < 7; ++level)
         {
            for(group = 0; group < 2; ++group)
            {
               for(slot = 0; slot < 30; ++slot)
               {
                  for(column = 0; column < 3; ++column)
                  {
                     for(int row = 0; row < 3; ++row)
                     {
                        setStatEntry(slot, column, row, 0, 0);
                     }
                  }
               }
            }
         }

         if(in.readByte() == 7)
         {
            for(level = 0; level < 7; ++level)
            {
               byte groupCount;
               if((groupCount = in.readByte()) == 2)
               {
                  for(group = 0; group < groupCount; ++group)
                  {
                     byte slotCountInGroup;
                     if((slotCountInGroup = in.readByte()) < 30)
                     {
                        for(slot = 0; slot < slotCountInGroup; ++slot)
                        {
                           byte slotId = in.readByte();

                           for(column = 0; column < 3; ++column)
                           {
                              for(int row = 0; row < 3; ++row)
                              {
                                 byte minimum = in.readByte();
                                 byte maximum = in.readByte();
                                 // Ranges for other level indices are still read so the stream
                                 // stays aligned, but only those for the current index are kept.
                                 if(level == GameState.getLevelIndex())
                                 {
                                    setStatEntry(slotId, column, row, minimum, maximum);
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         // Any error among the stage records is swallowed, leaving whatever part of the record was
         // read in place.
         try
         {
            byte levelCount = in.readByte();
            selectedCount = 0;

            for(int levelIdx = 0; levelIdx < levelCount; ++levelIdx)
            {
               // Counts reset for every record, so after the loop only the last record read, the
               // one for stage, remains.
               entryCount = 0;
               selectedCount = 0;
               Sprite.cellX = in.readByte();
               Sprite.scaleX = in.readByte();
               Sprite.scaleY = in.readByte();
               Sprite.cellY = in.readByte();

               int i;
               for(i = 0; i < 4; ++i)
               {
                  in.readByte();
               }

               for(i = 0; i < 4; ++i)
               {
                  Sprite.levelWeights[i] = in.readByte();
               }

               for(i = 0; i < 30; ++i)
               {
                  Sprite.waveCounts[i] = in.readByte();
               }

               Sprite.modeCount = in.readByte();

               for(i = 0; i < Sprite.modeCount; ++i)
               {
                  Sprite.modes[i] = in.readByte();
               }

               GameState.currentMode = GameState.modeQueue[0];
               GameState.shopIndex = 0;
               Sprite.altModeCount = in.readByte();

               for(i = 0; i < Sprite.altModeCount; ++i)
               {
                  Sprite.altModes[i] = in.readByte();
               }

               Sprite.scrollMode = in.readByte();
               Sprite.noTimer = in.readByte();
               Sprite.timeLimit = in.readInt();
               // Stages 1 to 12 get double the stored limit: 60000 becomes 120000.
               if(1 <= stage && 12 >= stage)
               {
                  Sprite.timeLimit = 200 * Sprite.timeLimit / 100;
               }

               selectedCount = in.readByte();

               for(i = 0; i < selectedCount; ++i)
               {
                  selectedIds[i] = in.readByte();
               }

               byte pageCount = in.readByte();

               for(int page = 0; page < pageCount; ++page)
               {
                  int index;
                  // Only 10 page entries fit in pageEntries. Once it is full, further entries are
                  // read into the last one and entryCount is never advanced.
                  if(entryCount >= 10)
                  {
                     index = entryCount - 1;
                  }
                  else
                  {
                     if(pageEntries == null)
                     {
                        pageEntries = new Object[10][];
                     }

                     if(pageEntries[entryCount] == null)
                     {
                        pageEntries[entryCount] = Sprite.createObjectState();
                     }

                     if(((Object[][])((Object[][])pageEntries[entryCount][1]))[0] == null)
                     {
                        ((Object[][])((Object[][])pageEntries[entryCount][1]))[0] = Sprite.createSmallState();
                     }

                     ((byte[])((byte[])pageEntries[entryCount][0]))[1] = 1;
                     index = entryCount++;
                  }

                  ((byte[])((byte[])pageEntries[index][0]))[0] = in.readByte();
                  // Every condition is written into the same index-0 slot, so the last one read is
                  // what checkCondition sees.
                  byte conditionCount = in.readByte();

                  for(int condition = 0; condition < conditionCount; ++condition)
                  {
                     ((byte[])((byte[])((Object[][])((Object[][])pageEntries[index][1]))[0][0]))[0] = in.readByte();
                     ((byte[])((byte[])((Object[][])((Object[][])pageEntries[index][1]))[0][0]))[1] = in.readByte();
                     ((int[])((int[])((Object[][])((Object[][])pageEntries[index][1]))[0][1]))[0] = in.readInt();
                  }
               }

               // Reading stops at the record for the current stage; later records stay unread.
               if(levelIdx == stage)
               {
                  break;
               }
            }

            // With no ids in the record, every type marked A or B is selected.
            if(selectedCount == 0)
            {
               for(int type = 0; type < 30; ++type)
               {
                  if(isTypeA((byte)type) || isTypeB((byte)type))
                  {
                     selectedIds[selectedCount] = (byte)type;
                     ++selectedCount;
                  }
               }
            }
         }
         catch(Exception e)
         {
            ;
         }

         in.close();
      }
      catch(Exception e)
      {
         // Level data could not be read; stop here.
         while(true)
         {
            // A failure outside the stage records leaves this thread sleeping forever, so
            // loadLevelData never returns.
            try
            {
               Thread.sleep(1000L);
            }
            catch(Exception ignored)
            {
               ;
            }
         }
      }
   }

   static void resetUpgrades()
   {
      // Needs all ten upgrade types loaded; each gets its own index as mode and is reactivated.
      for(int i = 0; i < 10; ++i)
      {
         upgradeTypes[i].setMode((byte)i);
         upgradeTypes[i].active = true;
      }

   }

   static void removeDeadUnits()
   {
      int count = activeCount;

      // Walking backwards lets each removal shift later entries down without skipping one still to
      // be checked.
      for(int i = count - 1; i >= 0; --i)
      {
         Unit unit = activeUnits[i];
         if(unit.isDead())
         {
            for(int j = i + 1; j < activeCount; ++j)
            {
               activeUnits[j - 1] = activeUnits[j];
            }

            --activeCount;
         }
      }

   }

   /**
    * Rebuilds the active pool from index 0. Each type's count comes from counts or from the
    * current grid cell's min/max range, and a zero count or an inactive slot clears the template's
    * data. Then the two strongest units and two runners-up per tier are chosen for applyHit.
    */
   private static void spawnWave(int[] counts, boolean aroundWorld)
   {
      byte column = cellX;
      byte row = cellY;
      activeCount = 0;

      int type;
      int count;
      for(type = 0; type < unitTypeCount; ++type)
      {
         // An inactive slot is cleared only when no fixed counts are given; fixed counts spawn
         // regardless of slotActive.
         if(!slotActive[((byte[])((byte[])slotData[type][2]))[0]] && counts == null)
         {
            SlotUtil.clearSlot(unitsByType[type].data);
         }
         else if((count = counts != null ? counts[type] : (((int[][][][])((int[][][][])slotData[type][0]))[0][column][row][0] == ((int[][][][])((int[][][][])slotData[type][0]))[0][column][row][1] ? ((int[][][][])((int[][][][])slotData[type][0]))[0][column][row][0] : Calc.rangeInt(((int[][][][])((int[][][][])slotData[type][0]))[0][column][row][0], ((int[][][][])((int[][][][])slotData[type][0]))[0][column][row][1]))) == 0)
         {
            SlotUtil.clearSlot(unitsByType[type].data);
         }
         else
         {
            int distance;
            int angle;
            Vec2 position;
            Entity spawned;
            if(aroundWorld)
            {
               Entity owner = world;
               position = owner.scene;

               // Units land at a random distance between MIN_SPAN and REACH and a random angle
               // around the world position.
               for(int i = 0; i < count; ++i)
               {
                  Vec2 offset = new Vec2();
                  spawned = allocUnit(type);
                  distance = Calc.rangeInt(GameScene.MIN_SPAN, GameScene.REACH);
                  angle = Calc.randomBelow(ConfigValues.primarySize);
                  offset.x = Calc.mixInt(distance, Calc.xFor(angle));
                  offset.y = Calc.mixInt(distance, Calc.yFor(angle));
                  spawned.scene.set(add(offset, position));
               }
            }
            else
            {
               // Otherwise units land at a random point of the spawn rectangle with mode 0 and a
               // timer of 3500 to 4000.
               for(int i = 0; i < count; ++i)
               {
                  position = new Vec2(Calc.rangeInt(0, Unit.spawnWidth), Calc.rangeInt(Unit.spawnTop, Unit.spawnBottom));
                  Unit unit;
                  (unit = allocUnit(type)).scene.set(position);
                  unit.setMode((byte)0);
                  unit.timer = Calc.rangeInt(3500, 4000);
               }
            }
         }
      }

      // Stays true only when no spawned unit sits in an active slot, including when nothing
      // spawned.
      boolean allInactive = true;

      scan:
      for(int first = 0; first < activeCount; ++first)
      {
         for(int other = first; other < activeCount; ++other)
         {
            Unit unit = activeUnits[other];
            if(Unit.isSlotActive(unit.getSlot()))
            {
               allInactive = false;
               break scan;
            }
         }
      }

      if(allInactive)
      {
         upgradeTypes[9].active = false;
      }

      int tier;
      int best;
      Unit chosen;
      // Strict comparison keeps the first unit found among equal strengths; a tier with no unit
      // gets null.
      for(tier = 0; tier < 2; ++tier)
      {
         best = -1;
         chosen = null;

         for(int i = 0; i < activeCount; ++i)
         {
            Unit unit;
            int strength = (unit = activeUnits[i]).strength;
            if(unit.getTier() == (byte)tier && (best == -1 || strength > best))
            {
               best = strength;
               chosen = unit;
            }
         }

         bestBySlot[tier] = chosen;
      }

      // The runner-up is the strongest remaining unit of the tier after excluding that tier's
      // best.
      for(tier = 0; tier < 2; ++tier)
      {
         best = -1;
         chosen = null;

         for(int i = 0; i < activeCount; ++i)
         {
            Unit unit;
            if((unit = activeUnits[i]) != bestBySlot[tier])
            {
               int strength = unit.strength;
               if(unit.getTier() == (byte)tier && (best == -1 || strength > best))
               {
                  best = strength;
                  chosen = unit;
               }
            }
         }

         secondBySlot[tier] = chosen;
      }

      // A slot-0 stat of exactly 10 marks every spawned unit as tracked.
      if(getStat((byte)0) == 10)
      {
         for(int i = 0; i < activeCount; ++i)
         {
            activeUnits[i].tracked = true;
         }
      }

   }

   private static Unit allocUnit(int type)
   {
      // Returns null for a type outside 0 to 29 or when all 30 pool entries are in use; otherwise
      // copies the type's template into the next pool object.
      if(type >= 0 && type < 30)
      {
         if(activeCount >= 30)
         {
            return null;
         }
         else
         {
            if(slotInfo[activeCount] == null)
            {
               slotInfo[activeCount] = new Unit();
            }

            Unit unit = slotInfo[activeCount];
            unitsByType[type].copyInto(unit);
            activeUnits[activeCount++] = unit;
            return unit;
         }
      }
      else
      {
         return null;
      }
   }

   /**
    * Writes the min and max count for one type at one grid cell; spawnWave reads the same entries.
    */
   private static void setStatEntry(int slot, int column, int row, int minimum, int maximum)
   {
      ((int[][][][])((int[][][][])slotData[slot][0]))[0][column][row][0] = minimum;
      ((int[][][][])((int[][][][])slotData[slot][0]))[0][column][row][1] = maximum;
   }

   /**
    * Returns the activeUnits index of the closest other unit by squared distance, skipping kind 13
    * and inactive slots, or -1 when none qualifies.
    */
   static int findNearestUnit(Unit from)
   {
      int nearest = -1;
      int nearestDistance = -1;
      int count = activeCount;

      for(int i = 0; i < count; ++i)
      {
         Unit unit;
         if((unit = activeUnits[i]) != from && unit.kind != 13 && Unit.isSlotActive(unit.getSlot()))
         {
            Vec2 delta = subtract(unit.scene, from.scene);
            int distance = Calc.dotProduct(delta, delta);
            if(nearestDistance == -1 || distance < nearestDistance)
            {
               nearestDistance = distance;
               nearest = i;
            }
         }
      }

      return nearest;
   }

   static int nearestBait(Vec2 point)
   {
      // Delegates to upgrade type 8, which must be loaded.
      return upgradeTypes[8].findNearestCell(point);
   }

   /**
    * Sizes the viewport to the first HUD image, or to zero when the mode has no scope image or it
    * is not loaded, then centres it 10 pixels low and stores its corner in cameraPos.
    */
   static void updateCamera()
   {
      int width = 0;
      int height = 0;
      if(GameScene.getScopeImageId(GameState.currentMode) != -1 && GameScene.hudImages != null && GameScene.hudImages[0] != null)
      {
         width = GameScene.hudImages[0].getWidth();
         height = GameScene.hudImages[0].getHeight();
      }

      viewport.width = width;
      viewport.height = height;
      // Modes 3 and 5 keep the viewport's size but put the camera at the buffer centre.
      if(GameState.currentMode != 3 && GameState.currentMode != 5)
      {
         viewport.x = Rect.bufferWidth - width >> 1;
         viewport.y = Rect.bufferHeight - height >> 1;
         viewport.y += 10;
         cameraPos[0] = Calc.scale(viewport.x);
         cameraPos[1] = Calc.scale(viewport.y);
      }
      else
      {
         cameraPos[0] = Calc.scale(Rect.bufferWidth) >> 1;
         cameraPos[1] = Calc.scale(Rect.bufferHeight) >> 1;
      }

   }

   /**
    * Unless keepFrames is set, drops every lane's alternate frames, collects garbage, then reloads
    * the frames for all four lanes.
    */
   static void releaseMemory(boolean keepFrames)
   {
      Sprite.sleepMillis(20L);
      System.gc();
      if(!keepFrames)
      {
         Thread.yield();

         int lane;
         int frame;
         for(lane = 0; lane < 4; ++lane)
         {
            for(frame = 0; frame < GameScene.lanes[lane].altFrames.length; ++frame)
            {
               GameScene.lanes[lane].altFrames[frame] = null;
            }
         }

         System.gc();

         for(lane = 0; lane < 4; ++lane)
         {
            GameScene.lanes[lane].loadFrames((byte)lane);
         }
      }

      System.gc();
   }

   /**
    * Does nothing while the menu loads. Modes 3, 5 and pickup types only load or drop the HUD
    * image and keep autoMode false. Other modes switch autoMode, load or drop the HUD image,
    * request a label update and, when enabling, recentre the camera.
    */
   static void setAutoMode(boolean enabled)
   {
      if(!MenuScreen.loading)
      {
         if(GameState.currentMode != 3 && GameState.currentMode != 5 && !Sprite.isPickupType(GameState.currentMode))
         {
            if(enabled && !autoMode)
            {
               // A message of that kind is cleared on entering auto mode.
               if(messageKind == 570360150)
               {
                  clearMessage();
               }

               autoMode = enabled;
               GameScene.loadImages();
               GameScene.fullRedraw = true;
            }
            else if(!enabled && autoMode)
            {
               autoMode = enabled;
               GameScene.hudImages[0] = null;
            }

            needsUpdate = true;
            if(enabled)
            {
               updateCamera();
            }

         }
         else
         {
            if(enabled)
            {
               GameScene.loadImages();
            }
            else
            {
               GameScene.hudImages[0] = null;
            }

            autoMode = false;
         }
      }
   }

   static int screenXFor(int screenX)
   {
      Rect view = viewport;
      int range = Calc.scale(Rect.bufferWidth - view.width);
      // The zoom uses the same origin rule and 1536 factor as screenYFor, so both axes of the
      // auto-mode view stay consistent.
      int ratio = Calc.divide(Calc.scale(view.x), range);
      int origin = Calc.scale(view.x) + ratio * view.width;
      int zoomed = origin + Calc.mixInt(Calc.scale(screenX) - origin, 1536);
      return Calc.fromFixed(zoomed);
   }

   static void updateFrame(int elapsed)
   {
      if(!gameEnded)
      {
         // Picks the label set: 8 once the map was drawn or in scroll mode, 40 with no auto or
         // boost mode active, 72 otherwise.
         if(needsUpdate && !MenuScreen.loading)
         {
            if(GameScene.wasDrawn)
            {
               Calc.setLabels(8);
            }
            else if(!autoMode && !GameState.autoMode && !GameState.boostActive)
            {
               if(isScrollMode())
               {
                  Calc.setLabels(8);
               }
               else
               {
                  Calc.setLabels(40);
               }
            }
            else
            {
               Calc.setLabels(72);
            }

            needsUpdate = false;
         }

         // A pending delayed tip is shown here once its timer runs out. It then does the same
         // steps as showTip with no delay.
         if(levelTimer > 0)
         {
            levelTimer -= elapsed;
            if(levelTimer <= 0)
            {
               Calc.showMessage(MenuScreen.getLabel(570360281 + currentLevel), MenuScreen.getLabel(570360279), MenuScreen.getLabel(570360280));
               Calc.active = true;
               MenuScreen.redrawList();
               levelCleared[currentLevel] = true;
               Calc.visible = true;
               gameEnded = true;
               redrawPending = true;
               needsUpdate = true;
            }
         }

         // A drawn map gets the map tick, otherwise the scene update runs.
         if(GameScene.wasDrawn)
         {
            GameScene.tick(elapsed);
         }
         else
         {
            GameScene.update(elapsed);
         }

         GameScene.updateHudFrame(elapsed);
      }
   }

   static void render(Graphics graphics)
   {
      // Nothing is drawn while paused.
      if(!paused)
      {
         if(GameScene.wasDrawn)
         {
            GameScene.paintMap(graphics);
         }
         else
         {
            GameScene.paint(graphics);
         }

         GameScene.paintHud(graphics);
         if(cameraTimer != 0)
         {
            int seconds;
            // 2500 ms left shows "2"; below 1000 the stored game-over text replaces the digit.
            String text = "" + (seconds = cameraTimer / 1000);
            if(seconds == 0)
            {
               text = gameOverText;
            }

            Calc.renderer.drawString(graphics, text, Rect.bufferWidth >> 1, Rect.bufferHeight >> 1, 48);
         }

         if(messageText != null)
         {
            int travel;
            // Travel is screen width plus text width, and duration matches showMessage's start
            // offset, so x moves from the right edge to minus the text width. With width 240 and
            // text 120 the duration is 6000 and at offset 3000 x is 60.
            int duration = (travel = Rect.bufferWidth + Calc.renderer.stringWidth(messageText)) * 4000 / Rect.bufferWidth;
            int textX = Rect.bufferWidth - travel * (duration - messageOffset) / duration;
            graphics.setColor(0);
            graphics.fillRect(0, Rect.bufferHeight - Calc.renderer.getHeight(), Rect.bufferWidth, Calc.renderer.getHeight());
            Calc.renderer.drawString(graphics, messageText, textX, Rect.bufferHeight - (Calc.renderer.getHeight() >> 1), 6);
         }

         if(redrawPending)
         {
            redrawPending = false;
         }

         GameScene.fullRedraw = false;
         // Stage 13 forces a full redraw on every frame.
         if(stage == 13)
         {
            GameScene.fullRedraw = true;
         }

      }
   }

   /**
    * Looks up the 41-entry depth table for y within the 40-pixel band above the bottom, both ends
    * included, and returns -1 outside it.
    */
   static int depthAtScreenY(int screenY)
   {
      int top = Rect.bufferHeight - 60;
      int bottom = Rect.bufferHeight - 20;
      return screenY >= top && screenY <= bottom ? heightTable[screenY - top] : -1;
   }

   static int angleAtScreenX(int screenX)
   {
      int ratio = Calc.divide(Calc.scale(screenX), Calc.scale(Rect.bufferWidth));
      // Maps 0 to bufferWidth across LOOK_RANGE centred on world.targetX.
      return world.targetX - (GameScene.LOOK_RANGE >> 1) + Calc.mixInt(GameScene.LOOK_RANGE, ratio);
   }

   /**
    * Maps a depth into the band from bufferHeight-60 to bufferHeight-20 using scaleFactor. In auto
    * mode the y is zoomed about the viewport origin and rounded to a whole pixel, so startLevel's
    * table follows the zoom active when it runs.
    */
   static int screenYFor(int depth)
   {
      int top = Calc.scale(Rect.bufferHeight - 60);
      int bottom = Calc.scale(Rect.bufferHeight - 20);
      int result = top + Calc.mixInt(scaleFactor(depth), bottom - top);
      if(autoMode)
      {
         int screenY = Calc.fromFixed(result);
         Rect view = viewport;
         int range = Calc.scale(Rect.bufferHeight - view.height);
         int ratio = Calc.divide(Calc.scale(view.y), range);
         int origin = Calc.scale(view.y) + ratio * view.height;
         int zoomed = origin + Calc.mixInt(Calc.scale(screenY) - origin, 1536);
         result = Calc.scale(Calc.fromFixed(zoomed));
      }

      return result;
   }

   static int scaleFactor(int depth)
   {
      // ratio is 0 at depth REACH and grows as depth falls.
      int ratio = Calc.divide(GameScene.REACH - depth, GameScene.REACH);
      return Calc.mixInt(ratio, ratio + (Calc.scale(1) - ratio >> 2));
   }

   static void clearMessage()
   {
      messageType = 8;
      messageOffset = 0;
      messageText = null;
      messageKind = 0;
   }

   /**
    * Negative types show fixed texts at once. Other types show only when no score message (types 2
    * to 7) is showing and the current kind is not the blocking id. Type 8 clears the text, and the
    * start offset is the scroll duration render uses.
    */
   static void showMessage(byte type, int value)
   {
      if(type == -100)
      {
         messageText = "Track deer: " + (value == 0 ? "Off" : "On");
         messageOffset = (Rect.bufferWidth + Calc.renderer.stringWidth(messageText)) * 4000 / Rect.bufferWidth;
         messageType = 0;
      }
      else if(type == -101)
      {
         messageText = "One Hit Kill: " + (value == 0 ? "Off" : "On");
         messageOffset = (Rect.bufferWidth + Calc.renderer.stringWidth(messageText)) * 4000 / Rect.bufferWidth;
         messageType = 0;
      }
      else if(type == -102)
      {
         messageText = "Quick Time: " + (value == 0 ? "Off" : "On");
         messageOffset = (Rect.bufferWidth + Calc.renderer.stringWidth(messageText)) * 4000 / Rect.bufferWidth;
         messageType = 0;
      }
      else if(type == -103)
      {
         messageText = "Kill something to level up";
         messageOffset = (Rect.bufferWidth + Calc.renderer.stringWidth(messageText)) * 4000 / Rect.bufferWidth;
         messageType = 0;
      }
      else if(messageKind != 570360148 && (messageType < 2 || messageType > 7))
      {
         // While the current kind is that id, a request with that value is ignored.
         if(messageKind != 570360159 || value != 570360150)
         {
            // A zero value drops the kind and text, but a type other than 8 then sets a new
            // message below.
            if(value == 0)
            {
               messageType = 8;
               messageKind = 0;
               messageText = null;
            }

            if(type == 8)
            {
               messageType = 8;
               messageOffset = 0;
               messageText = null;
            }
            else
            {
               messageKind = value;
               messageType = type;
               Unit unit;
               switch(type)
               {
               case 0:
                  messageText = Sprite.loadString(value);
                  break;
               case 1:
                  // Builds from the hovered unit's strength and level; with no hover unit the
                  // previous text stays.
                  if((unit = hoverUnit) != null)
                  {
                     if(unit.strength > 0)
                     {
                        messageText = Sprite.replaceAll(GameScene.labelOne, "%i", "" + unit.strength);
                     }

                     if(unit.level > 0)
                     {
                        messageText = messageText + "  " + Sprite.replaceAll(GameScene.labelTwo, "%i", "" + unit.level);
                     }
                  }
                  break;
               case 2:
                  messageText = Sprite.loadString(570360153) + value;
                  break;
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
                  // Score messages append a suffix chosen by type 3 to 7 to the points text.
                  messageText = Sprite.loadString(570360153) + value;
                  messageText = messageText + " " + Sprite.loadString(570360154 + type - 3);
                  break;
               default:
                  break;
               }

               // Duration is proportional to travel: 4000 ms per screen width, so width 240 with
               // text 120 gives 6000.
               messageOffset = (Rect.bufferWidth + Calc.renderer.stringWidth(messageText)) * 4000 / Rect.bufferWidth;
               GameScene.needsClear = true;
            }
         }
      }
   }

   static void updateMessageTimer(int elapsed)
   {
      // Stops counting once a tip box has ended the game.
      if(messageType != 8)
      {
         if(!gameEnded)
         {
            if((messageOffset -= elapsed) <= 0)
            {
               clearMessage();
               GameScene.needsClear = true;
            }

         }
      }
   }

   static boolean isTipShown(int level)
   {
      return levelCleared[level];
   }

   /**
    * Does nothing when the tip is unchanged or -1. A positive delay defers showing it to
    * updateFrame. Otherwise the tip box opens at once and the tip is marked shown.
    */
   static void showTip(byte level, int delay)
   {
      if(level != currentLevel)
      {
         if(level != -1)
         {
            currentLevel = level;
            if(delay > 0)
            {
               levelTimer = delay;
            }
            else
            {
               levelTimer = 0;
               Calc.showMessage(MenuScreen.getLabel(level + 570360281), MenuScreen.getLabel(570360279), MenuScreen.getLabel(570360280));
               Calc.active = true;
               MenuScreen.redrawList();
               needsUpdate = true;
               levelCleared[level] = true;
               Calc.visible = true;
               gameEnded = true;
               redrawPending = true;
            }

         }
      }
   }

   /**
    * In stage 0 describes experience and the next level gap; the top level index 6 uses a shorter
    * text. A warning line is added when the level's threshold exceeds experience minus the third
    * int of each queued action.
    */
   static String buildStatusText()
   {
      String text;
      if(stage == 0)
      {
         int levelIndex;
         if((levelIndex = GameState.getLevelIndex()) == 6)
         {
            text = Sprite.replaceAll(Sprite.loadString(570360259), "%i", "" + GameState.experience);
         }
         else
         {
            text = Sprite.formatArgs(Sprite.loadString(570360258), new String[]{"" + GameState.experience, "" + GameState.getNextLevelGap(), Sprite.loadString(GameState.getLevelIndex() + 570360105)});
         }

         int pending = 0;

         for(int i = 0; i < GameState.queuedCount; ++i)
         {
            pending += ((int[])((int[])GameState.pendingActions[i][1]))[2];
         }

         if(levelIndex > 0)
         {
            int threshold = GameState.levelThresholds[levelIndex];
            int available = GameState.experience - pending;
            if(threshold > available)
            {
               text = text + "\n" + Sprite.loadString(levelIndex + 570360172 - 1);
            }
         }
      }
      else
      {
         text = Sprite.loadString(570360260);
      }

      return text;
   }

   /**
    * Drops cached state and lookup tables, unloads sprite levels 0 to 5 except 2, and leaves
    * pageEntries and slotData null, so newGame and loadLevelData must run again before play.
    */
   public static void resetAll()
   {
      Calc.cells = null;
      pageEntries = null;
      GameScene.clearState();
      GameScene.releaseImages();
      GameScene.hudImages = null;
      GameScene.clearCaches();

      int i;
      for(i = 0; i < GameState.pendingActions.length; ++i)
      {
         GameState.pendingActions[i] = null;
      }

      GameState.queuedCount = 0;

      for(i = 0; i < slotInfo.length; ++i)
      {
         slotInfo[i] = null;
      }

      for(i = 0; i < slotData.length; ++i)
      {
         slotData[i] = null;
      }

      for(i = 0; i < unitsByType.length; ++i)
      {
         unitsByType[i] = null;
      }

      for(i = 0; i < cachedCaches.length; ++i)
      {
         cachedCaches[i] = null;
      }

      for(i = 0; i < spriteGroups.length; ++i)
      {
         spriteGroups[i] = null;
      }

      for(i = 0; i < activeUnits.length; ++i)
      {
         activeUnits[i] = null;
      }

      for(i = 0; i < bestBySlot.length; ++i)
      {
         bestBySlot[i] = null;
      }

      for(i = 0; i < secondBySlot.length; ++i)
      {
         secondBySlot[i] = null;
      }

      for(i = 0; i < screenOffsets.length; ++i)
      {
         screenOffsets[i] = null;
      }

      for(i = 0; i < upgradeTypes.length; ++i)
      {
         upgradeTypes[i] = null;
      }

      for(i = 0; i < statTables.length; ++i)
      {
         statTables[i] = null;
      }

      for(i = 0; i < stringCache.length; ++i)
      {
         stringCache[i] = null;
      }

      if(Sprite.isLoaded())
      {
         for(i = 0; i <= 5; ++i)
         {
            if(i != 2)
            {
               Sprite.unloadLevel(0, i);
            }
         }

      }
   }

   /**
    * Restores first-run progress with modes 1 and 3 and alt modes 6 and 7 queued, then writes
    * Rect's state, progress and settings, so both records exist afterwards.
    */
   public static void resetDefaults()
   {
      maxLevel = 0;
      GameState.experience = 0;
      cellX = cellY = 0;
      GameState.modeQueueSize = 2;
      GameState.modeQueue[0] = 1;
      GameState.modeQueue[1] = 3;
      GameState.altModeQueueSize = 2;
      GameState.altModeQueue[0] = 6;
      GameState.altModeQueue[1] = 7;
      GameState.currentMode = 1;

      int i;
      for(i = 0; i < 4; ++i)
      {
         GameState.slotLevels[i] = 0;
      }

      GameState.topCount = 0;
      GameState.altTopCount = 0;
      GameState.streak = 0;

      for(i = 0; i < 4; ++i)
      {
         GameState.setSlotValue(i, 0);
      }

      GameState.bonus = 0;
      GameState.shotsFired = 0;
      GameState.hits = 0;
      GameState.multiplier = 0;

      for(i = 0; i < levelCleared.length; ++i)
      {
         levelCleared[i] = false;
      }

      Rect.saveState();
      saveGameState();
      saveSettings();
   }
}
