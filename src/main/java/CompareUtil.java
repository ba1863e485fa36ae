/**
 * Tests a value against a reference with an operator code: 0 passes when value is below reference,
 * 1 above, 2 equal, 3 unequal, 4 at least, 5 at most; any other code always passes.
 */
public final class CompareUtil {
    public static boolean compareWithOp(final int reference, final int operator, final int value) {
        if (0 == operator && value >= reference) {
            return false;
        }
        if (1 == operator && value <= reference) {
            return false;
        }
        if (2 == operator && value != reference) {
            return false;
        }
        if (3 == operator && value == reference) {
            return false;
        }
        if (4 == operator && value < reference) {
            return false;
        }
        if (5 == operator && value > reference) {
            return false;
        }
        return true;
    }
}
