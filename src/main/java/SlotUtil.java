/**
 * Works on an Object[] whose slots are data[0], an entry table; data[1], an int[] with a count and
 * a selected index; and data[2], a byte[] result. applySlot stores slot 15 or any slot when the
 * count is zero. Otherwise it stores the slot only if the selected entry lists it.
 */
public final class SlotUtil {
   public static void clearSlot(Object[] data) {
      if (((Object[][][])data[0])[0] != null) {
         ((Object[][][])data[0])[0] = null;
      }

   }

   public static void applySlot(byte slot, Object[] data) {
      if (slot == 15 || ((int[])data[1])[0] == 0) {
         ((byte[])data[2])[0] = slot;
      } else if (((int[])data[1])[1] >= 0 && ((int[])data[1])[1] < ((int[])data[1])[0]) {
         Object[] entry = ((Object[][][])data[0])[0][((int[])data[1])[1]];

         int found;
         // Scans the first entry[0][2] sub-entries and sets found to 1 once a sub-entry's first
         // byte equals slot.
         search: {
            for(int i = 0; i < ((byte[])entry[0])[2]; ++i) {
               if (((byte[])((Object[][][])entry[1])[0][i][0])[0] == slot) {
                  found = 1;
                  break search;
               }
            }

            found = 0;
         }

         if (found != 0) {
            ((byte[])data[2])[0] = slot;
         }

      }
   }
}
