/**
 * Angle constants converted by Calc.toFixedAngle.
 */
public interface ConfigValues
{
    /**
     * Each size is an angle in degrees converted to the fixed-point scale that Calc uses.
     */
    int primarySize = Calc.toFixedAngle(360);
    int secondarySize = Calc.toFixedAngle(45);
}
