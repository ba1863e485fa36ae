/*
 * Base entity whose update, paint, reaction and collision hooks do nothing and whose queries
 * return fixed defaults. The two-element position array holds a pair of coordinates, and getCenter
 * averages them. distanceToTarget measures against the targetX of the entity held in Vec2.world.
 */
import javax.microedition.lcdui.Graphics;

public class Entity {
   Vec2 scene = new Vec2(0, 0);
   int targetX;
   int[] position = new int[2];
   int timer;
   Rect bounds = new Rect();

   public Entity() {
      this.targetX = 0;
      this.timer = 0;
      this.position[1] = 0;
      this.position[0] = 0;
      this.bounds.x = 0;
      this.bounds.y = 0;
      this.bounds.width = 0;
      this.bounds.height = 0;
   }

   void update(int dt) {
   }

   void paint(Graphics g) {
   }

   boolean isCarcass() {
      return false;
   }

   byte getTypeIndex() {
      return 30;
   }

   void requestReaction(byte code) {
   }

   int getCenter() {
      // The + binds before >>, so this is (a + b) >> 1; for example, 10 and 21 give 15.
      return this.position[0] + this.position[1] >> 1;
   }

   void setPosition(int x, int y) {
      this.position[0] = x;
      this.position[1] = y;
   }

   int getRange() {
      return 0;
   }

   Rect getBounds() {
      return this.bounds;
   }

   boolean isAnimal() {
      return false;
   }

   boolean collides(int x, int y, boolean first, boolean second) {
      return false;
   }

   int getLimit() {
      return Calc.scale(1);
   }

   /**
    * Returns the smallest gap to the target from the center or from the center ±
    * ConfigValues.primarySize. For example, center 100, size 20 and target 130 give gaps 30, 50
    * and 10, so the result is 10.
    */
   final int distanceToTarget() {
      Entity world = Vec2.world;
      int target = world.targetX;
      int size = ConfigValues.primarySize;
      int c = this.getCenter();
      int low = c - size;
      int high = c + size;
      return Math.min(Math.abs(c - target), Math.min(Math.abs(low - target), Math.abs(high - target)));
   }
}
