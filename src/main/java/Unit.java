import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An animal of the hunt. The templates in Vec2.unitsByType are read from the level data; the
 * animals in Vec2.activeUnits are copies of them. On the map scene is the map position and timer
 * a countdown; in the 3-D view timer is the distance to the hunter and position[] the bearing.
 */
final class Unit extends Entity {
   // Half the visible angle: a unit farther than this from the view direction is out of sight.
   static final int halfViewAngle = GameScene.LOOK_RANGE >> 1;
   // The map's reach marker spans the depth of the 3-D view.
   static final int mapReach = GameScene.REACH;
   // Map spawn rectangle: the whole map.
   static final int spawnWidth = GameScene.BASE_WIDTH;
   static final int spawnTop = 0;
   static final int spawnBottom = GameScene.BASE_HEIGHT;
   // How the state of the behaviour table moves the animal (byte 1 of a state).
   private static final byte STAND = 0;
   private static final byte WANDER = 1;
   private static final byte FLEE = 2;
   private static final byte APPROACH = 3;
   private static final byte BAIT = 4;
   private static final byte HERD = 5;

   byte index;
   byte kind;
   int strength;
   int level;
   boolean isGame;
   boolean tracked;
   boolean hovered;
   Animation anim = new Animation();
   int waitTicks;
   int[] modeValues = new int[10];
   // Walk speed and run speed (share of REACH per second) and flight distance (share of REACH).
   int[] statValues = new int[3];
   // Behaviour table: [0] {states}, each {byte[5] {sequence, move, reactions, next, timing},
   // {reactions: {byte[3] {code, state, chance in percent}}}}; [1] {state count, state, random
   // wait}; [2] {request}. The last state is the carcass.
   Object[] data;
   private int strengthMin;
   private int strengthMax;
   private int levelMin;
   private int levelMax;
   private byte animGroup;
   private byte animVariant;
   private byte side;
   private int heading;
   private int rollTicks;
   private RandomRange wait = new RandomRange();
   private Vec2 step = new Vec2();

   /**
    * Only groups 0 and 1 have a flag in Vec2.slotActive; any other group value counts as inactive.
    */
   static boolean isSlotActive(byte type) {
      byte group = ((byte[]) Vec2.slotData[type][2])[0];
      return group >= 0 && group < 2 && Vec2.slotActive[group];
   }

   // Kill category 0..3 (GameState.getSlotValue): the tier (0 = A) plus twice the sub-category.
   static byte slotFor(byte tier, byte sub) {
      // Only the low bit of each part counts: tier 1 (B) with sub 1 gives 1 + 2 = 3, and tier 0
      // with sub 0 gives 0.
      return (byte) ((tier & 1) + 2 * (sub & 1));
   }

   // Species index of a unit type, for the trophy names 570360139 + n.
   static byte speciesOf(byte type) {
      return ((byte[]) Vec2.slotData[type][2])[3];
   }

   static int getNameKey(byte type) {
      return 570360139 + speciesOf(type);
   }

   /**
    * Reads one unit type of the level data: s8 kind; s8 group (0/1, the choice of screen 45); s8
    * tier (0 = A, 1 = B, -1 = neither); s8 sub-category; s8 species; s16 strength min, max; s8
    * level min, max; s8 animation group, variant; 3 x s8 statValues in percent; s8 states; per
    * state s8 sequence, move, reactions, next, timing (pair of Vec2.slotData[type][3]) and
    * reactions x {s8 code, s8 state, s8 chance in percent}.
    */
   final void readState(DataInputStream in) {
      try {
         // The four bytes land in the shared per-type info in this order: group [0], tier [1],
         // sub-category [2] and species [3]. isSlotActive, getTier and speciesOf read them at
         // these indices.
         byte[] info = (byte[]) Vec2.slotData[this.index][2];
         this.kind = in.readByte();
         for (int i = 0; i < 4; ++i) {
            info[i] = in.readByte();
         }

         this.strengthMin = in.readShort();
         this.strengthMax = in.readShort();
         this.levelMin = in.readByte();
         this.levelMax = in.readByte();
         this.animGroup = in.readByte();
         this.animVariant = in.readByte();
         for (int i = 0; i < 3; ++i) {
            // The percent becomes a share in Calc.scale's units, which move() and update() later
            // apply to REACH with Calc.mixInt.
            this.statValues[i] = Calc.scale(in.readByte()) / 100;
         }

         int count = in.readByte();
         Object[][] states = new Object[count][];
         for (int s = 0; s < count; ++s) {
            byte[] head = new byte[5];
            in.readFully(head);
            // head[2] sizes this array and is also the loop bound that react() reads from the
            // head.
            Object[][] reactions = new Object[head[2]][];
            for (int i = 0; i < head[2]; ++i) {
               reactions[i] = new Object[] {new byte[3]};
               in.readFully((byte[]) reactions[i][0]);
            }

            // These wrappers are the shapes that entry() and react() cast back: entry[1] is an
            // Object[][][] whose [0] holds the reactions.
            states[s] = new Object[] {head, new Object[][][] {reactions}};
         }

         // data[1] is {state count, current state, wait}; 15 in data[2] means no request is
         // pending.
         this.data = new Object[] {new Object[][][] {states}, new int[] {count, 0, 0}, new byte[] {15}};
         Sprite.loadLevel(this.animGroup, this.animVariant);
      } catch (Exception e) {
      }
   }

   /**
    * Copies this type template into unit and gives the copy its own strength and level.
    */
   final void copyInto(Unit unit) {
      unit.index = this.index;
      unit.kind = this.kind;
      // Both bounds are inclusive when randomBelow(n) yields 0..n-1: min 10 and max 12 give 10 +
      // 0..2, so 10..12.
      unit.strength = this.strengthMin + Calc.randomBelow(this.strengthMax - this.strengthMin + 1);
      unit.level = this.levelMin + Calc.randomBelow(this.levelMax - this.levelMin + 1);
      // statValues and the state table data[0] stay shared with the template; only data[1] and
      // data[2] are new for each unit.
      unit.statValues = this.statValues;
      unit.data = new Object[] {this.data[0], new int[] {((int[]) this.data[1])[0], 0, 0}, new byte[] {15}};
      unit.anim.setGroup(this.animGroup, this.animVariant);
      // Only game animals show the wounded message.
      unit.isGame = this.getTier() >= 0;
      unit.tracked = false;
      unit.hovered = false;
      unit.waitTicks = 0;
      for (int i = 0; i < 10; ++i) {
         unit.modeValues[i] = 0;
      }

      // This comes last because enter() reads index and data, which are set above.
      unit.enter(0);
   }

   boolean isDead() {
      // The last state of the table is the carcass, so a table of 6 states is dead in state 5.
      return ((int[]) this.data[1])[1] == ((int[]) this.data[1])[0] - 1;
   }

   byte getSlot() {
      return this.index;
   }

   byte getTier() {
      return ((byte[]) Vec2.slotData[this.index][2])[1];
   }

   byte getKind() {
      return this.kind;
   }

   // A reaction request; a forced one skips the check against the current state and waits for
   // the next update.
   void setState(byte code, boolean forced) {
      // A forced code is only stored here; react() acts on it on the next 3-D update.
      if (forced) {
         ((byte[]) this.data[2])[0] = code;
      } else {
         this.requestReaction(code);
      }
   }

   // The side, 2 = left or 3 = right, that a respawned unit walks in from.
   void setSide(byte side) {
      this.side = side;
   }

   // Restarts the map behaviour in state mode; timer counts it down.
   void setMode(byte mode) {
      ((byte[]) this.data[2])[0] = 15;
      this.enter(mode);
      this.timer = this.waitTicks;
   }

   void setAngle(int angle) {
      this.setPosition(angle, angle);
   }

   // The map cursor is near within 16 world units.
   boolean isNear(Vec2 point) {
      return Vec2.length(Vec2.subtract(this.scene, point)) < Calc.scale(16);
   }

   final void update(int dt) {
      Vec2 toUnit = Vec2.subtract(this.scene, Vec2.world.scene);
      if (GameScene.wasDrawn) {
         // On the map, timer counts the state's wait down, and at zero the state's next entry
         // (head[3]) takes over.
         if ((this.timer -= dt) <= 0) {
            this.enter(((byte[]) this.entry(this.state())[0])[3]);
            this.timer = this.waitTicks;
         }

         this.move(dt, toUnit);
         // The animal is kept inside the map rectangle.
         this.scene.x = Math.max(0, Math.min(this.scene.x, GameScene.BASE_WIDTH));
         this.scene.y = Math.max(0, Math.min(this.scene.y, GameScene.BASE_HEIGHT));
         // The map branch returns here, so the animation, the distance and the bearing are not
         // updated on the map.
         return;
      }

      this.rollTicks -= dt;
      // The hunter is noticed within the flight distance.
      if (this.timer < Calc.mixInt(this.statValues[2], GameScene.REACH)) {
         this.requestReaction((byte) 2);
      }

      // A pending reaction is handled before the timeout, and a state it enters starts with a
      // fresh waitTicks.
      this.react();
      // A carcass stays.
      if ((this.waitTicks -= dt) <= 0 && !this.isDead()) {
         this.enter(((byte[]) this.entry(this.state())[0])[3]);
      }

      this.move(dt, toUnit);
      this.anim.advance(dt);
      // The distance and the bearing are taken after the move, so timer and position match this
      // frame.
      Vec2.subtractInto(toUnit, this.scene, Vec2.world.scene);
      this.timer = Vec2.length(toUnit);
      this.setAngle(bearingOf(toUnit));
   }

   final void paint(Graphics g) {
      if (GameScene.wasDrawn) {
         // Shown when tracked, marked, or within the reach marker, which grows with skill 0.
         int reach = (mapReach >> 1) + Calc.mixInt(mapReach >> 1, GameState.getSlotLevel((byte) 0));
         if (!this.tracked && !this.hovered && Vec2.length(Vec2.subtract(this.scene, Vec2.world.scene)) > reach) {
            return;
         }

         boolean tierA = this.getTier() == 0;
         Sprite icon = tierA ? GameScene.iconA : GameScene.iconB;
         // Marked units blink between their marked and their plain icon.
         if (this.hovered && Vec2.tickCounter < 300) {
            icon = tierA ? GameScene.iconC : GameScene.iconD;
         }

         // Map coordinates run 0..BASE_WIDTH and 0..BASE_HEIGHT. They are scaled to the drawn map
         // size and then shifted by its offset.
         int x = this.scene.x * GameScene.getMapWidth() / GameScene.BASE_WIDTH + GameScene.offsetX;
         int y = this.scene.y * GameScene.getMapHeight() / GameScene.BASE_HEIGHT + GameScene.offsetY;
         // The icon is centred on the animal's position.
         icon.drawFrame(g, x - (icon.getWidth() >> 1), y - (icon.getHeight() >> 1));
         return;
      }

      if (!this.getBounds().intersects(Vec2.screenInfo)) {
         return;
      }

      int x = this.screenX();
      // screenYFor's result carries 10 fraction bits.
      int y = Vec2.screenYFor(this.timer) >> 10;
      if (Vec2.autoMode) {
         int hudWidth = 0;
         int hudHeight = 0;
         if (GameScene.hudImages[0] != null) {
            hudWidth = GameScene.hudImages[0].getWidth();
            hudHeight = GameScene.hudImages[0].getHeight();
         }

         // The shift binds after the subtraction: (bufferWidth - hudWidth) / 2. With no HUD image
         // and a buffer 240 wide, this adds 120.
         x += (Rect.bufferWidth - hudWidth >> 1) - Vec2.viewport.x;
         y += (Rect.bufferHeight - hudHeight >> 1) - Vec2.viewport.y;
      }

      this.anim.paint(g, x, y);
   }

   boolean isAnimal() {
      return true;
   }

   // A carcass: it cannot be marked, and stage 13 shows it for 4000 ms before the respawn.
   boolean isCarcass() {
      return this.isDead();
   }

   byte getTypeIndex() {
      return this.index;
   }

   // A reaction request (Engine and GameScene), taken only if the current state lists it.
   void requestReaction(byte code) {
      SlotUtil.applySlot(code, this.data);
      this.react();
   }

   /**
    * A hit anywhere kills (2); a hit on an invisible zone adds its hit id, up to 4 (+100). A shot
    * beyond the weapon's range counts one less, so a plain hit there only wounds (1).
    */
   final boolean collides(int x, int y, boolean blocked, boolean beyondRange) {
      if (blocked || this.isDead()) {
         return false;
      }

      // getRange() is called for its side effect: it sets the scale and Animation.bounds, which
      // hitTest uses.
      this.getRange();
      int hit = this.anim.hitTest(x - this.screenX(), y - (Vec2.screenYFor(this.timer) >> 10), 1, 1);
      if (hit < 0) {
         return false;
      }

      // Hit 0 gives 2, hit 1 gives 3, and hit 2 or more gives 4. Beyond range each is one less, so
      // hit 0 gives 1.
      byte hitType = (byte) (2 + Math.min(hit, 2));
      if (beyondRange) {
         --hitType;
      }

      if (hitType >= 2) {
         // A kill enters the carcass state, so isDead() is true and any later shot returns false.
         this.enter(((int[]) this.data[1])[0] - 1);
      }

      Vec2.applyHit(this, hitType);
      return true;
   }

   final Rect getBounds() {
      // getRange() must run first, because it fills the Animation.bounds read below.
      this.bounds.width = this.getRange() >> 10;
      this.bounds.height = Animation.bounds[5];
      this.bounds.x = this.screenX() + Animation.bounds[0];
      this.bounds.y = (Vec2.screenYFor(this.timer) >> 10) + Animation.bounds[1];
      return this.bounds;
   }

   // Scales the animation by depth and measures it; Animation.bounds keeps the result.
   final int getRange() {
      this.anim.setScaleLevel(Vec2.scaleFactor(this.timer) << 6);
      this.anim.computeBounds();
      return Calc.scale(Animation.bounds[4]);
   }

   // Follows the pending request with the chance, in percent, that the current state gives it.
   private void react() {
      byte code = ((byte[]) this.data[2])[0];
      if (code == 15) {
         return;
      }

      ((byte[]) this.data[2])[0] = 15;
      Object[] entry = this.entry(this.state());
      // Only the first reaction with a matching code is used.
      for (int i = 0; i < ((byte[]) entry[0])[2]; ++i) {
         byte[] reaction = (byte[]) ((Object[][][]) entry[1])[0][i][0];
         if (reaction[0] == code) {
            // A sure reaction follows at once; the others get one chance every 250 ms, so that
            // a stimulus sent every frame works alike at any frame rate.
            if (reaction[2] >= 100) {
               this.enter(reaction[1]);
            } else if (this.rollTicks <= 0) {
               this.rollTicks = 250;
               if (Calc.randomBelow(100) < reaction[2]) {
                  this.enter(reaction[1]);
               }
            }

            break;
         }
      }
   }

   private int state() {
      return ((int[]) this.data[1])[1];
   }

   private Object[] entry(int state) {
      return ((Object[][][]) this.data[0])[0][state];
   }

   // Enters a state: its sequence, a heading, and a wait drawn from its timing pair.
   private void enter(int state) {
      Object[] entry = this.entry(state);
      byte[] head = (byte[]) entry[0];
      short[] timings = (short[]) Vec2.slotData[this.index][3];
      ((int[]) this.data[1])[1] = state;
      if (ArrayByteReader.getSecondByte(entry) == WANDER) {
         this.heading = Calc.randomBelow(ConfigValues.primarySize);
         if (this.side != 0) {
            // A unit walking in from side 2 turns a quarter turn above its bearing, and from side
            // 3 a quarter below. side is reset, so only the first wander does this.
            this.heading = this.getCenter() + (this.side == 2 ? 1 : -1) * (ConfigValues.primarySize >> 2);
            this.side = 0;
         }
      }

      // head[4] picks a pair of timings: head[4] = 1 reads timings[2] and timings[3].
      this.wait.start = timings[2 * head[4]];
      this.wait.end = timings[2 * head[4] + 1];
      this.wait.state = this.data;
      this.wait.randomizeValue();
      this.waitTicks = ((int[]) this.data[1])[2];
      // The second argument is false only in the carcass state.
      this.anim.setSequence(head[0], !this.isDead(), this.anim.transform);
   }

   private void move(int dt, Vec2 toUnit) {
      byte move = ArrayByteReader.getSecondByte(this.entry(this.state()));
      Vec2 goal = null;
      if (move == STAND) {
         return;
      } else if (move == FLEE) {
         // toUnit points from the hunter to the animal, so moving along it moves away.
         goal = toUnit;
      } else if (move == APPROACH) {
         goal = Vec2.subtract(Vec2.world.scene, this.scene);
      } else if (move == BAIT) {
         int cell = Vec2.nearestBait(this.scene);
         if (cell < 0) {
            return;
         }

         goal = Vec2.subtract(Vec2.cachedCaches[cell], this.scene);
         // The bait is eaten on arrival.
         if (Vec2.length(goal) < GameScene.MIN_SPAN) {
            // The unit stops moving once it reaches the bait.
            Vec2.upgradeTypes[8].markCell(cell);
            return;
         }
      } else if (move == HERD) {
         int other = Vec2.findNearestUnit(this);
         if (other < 0) {
            return;
         }

         goal = Vec2.subtract(Vec2.activeUnits[other].scene, this.scene);
         // Close enough to the herd.
         if (Vec2.length(goal) < GameScene.CELL_SPAN >> 3) {
            return;
         }
      }

      // WANDER sets no goal, so it keeps the heading that enter() chose.
      if (goal != null) {
         this.heading = bearingOf(goal);
      }

      // dt is in milliseconds and the speeds are per second. FLEE uses the run speed [1]; every
      // other move uses the walk speed [0].
      int length = Calc.mixInt(this.statValues[move == FLEE ? 1 : 0], GameScene.REACH) * dt / 1000;
      this.step.setXY(Calc.mixInt(length, Sprite.cosFixed(this.heading)), Calc.mixInt(length, Sprite.sinFixed(this.heading)));
      Vec2.addInto(this.scene, this.scene, this.step);
      // Moving to a larger bearing is moving right on screen; the sprites face right.
      this.anim.transform = Calc.crossProduct(toUnit, this.step) < 0 ? 2 : 0;
   }

   // The view position of the animation's origin in pixels, as Calc.computeX places decor.
   private int screenX() {
      int angle = this.getCenter() - Vec2.world.targetX;
      // The angle is wrapped into [-half a turn, half a turn), so a bearing just across zero is
      // not placed a whole turn away.
      while (angle >= ConfigValues.primarySize >> 1) {
         angle -= ConfigValues.primarySize;
      }

      while (angle < -(ConfigValues.primarySize >> 1)) {
         angle += ConfigValues.primarySize;
      }

      // LOOK_RANGE spans the whole buffer width, with the view direction at its middle.
      int x = (Rect.bufferWidth >> 1) + angle * Rect.bufferWidth / GameScene.LOOK_RANGE;
      return Vec2.autoMode ? Vec2.screenXFor(x) : x;
   }

   /**
    * The angle of v, 0 along x and 90 degrees along y (the angles of Sprite.cosFixed and sinFixed).
    * Sprite.asinFixed gives the arccosine in whole degrees; each arc is taken from the component
    * whose arccosine is finer there.
    */
   private static int bearingOf(Vec2 v) {
      Vec2 n = Vec2.normalized(v);
      int degrees;
      if (Math.abs(n.x) <= Math.abs(n.y)) {
         // For n = (0, -1): arccos 0 = 90, and since y < 0 the bearing is 270.
         degrees = Sprite.asinFixed(n.x);
         if (n.y < 0) {
            degrees = 360 - degrees;
         }
      } else {
         // For n = (1, 0): 90 - 90 = 0. For (-1, 0): 180. For (1, -0.5): 90 - 120 = -30, which
         // wraps to 330.
         degrees = n.x > 0 ? 90 - Sprite.asinFixed(n.y) : 90 + Sprite.asinFixed(n.y);
         if (degrees < 0) {
            degrees += 360;
         }
      }

      return Calc.scale(degrees);
   }
}
