/**
 * Angle constants converted by Calc.scale.
 */
public interface ConfigValues
{
    /**
     * Each size is an angle in degrees converted to the fixed-point scale that Calc uses.
     */
    int primarySize = Calc.scale(360);
    int secondarySize = Calc.scale(45);
}
