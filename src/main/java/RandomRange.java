/**
 * Writes a random int between start and end inclusive into the third slot of state[1]'s int array
 * and marks itself ready.
 */
public final class RandomRange
{

    int start;
    int end;
    Object[] state;
    boolean ready;

    public RandomRange()
    {
        start = 0;
        end = 0;
        ready = false;
    }

    final void randomizeValue()
    {
        if(state == null)
            return;
        if(start == end)
            ((int[])state[1])[2] = start;
        else
            ((int[])state[1])[2] = start + Calc.randomBelow(end - start + 1);
        ready = true;
    }

}
