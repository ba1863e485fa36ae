/**
 * Holds one Sprite per channel; channel 0 gets the raw data, the others a copy scaled by their offset.
 */
public final class ChannelSet
{

    public static int channelCount;
    public static int[] channelScales;
    Sprite[] channels;

    public ChannelSet(int count)
    {
        channels = new Sprite[count];
        // channelCount and channelScales are static, so creating another set changes the count
        // seen by every instance; write walks this set's own channels.
        channelCount = count;
        for (int i = 0; i < channelCount; i++)
            channels[i] = new Sprite();
    }

    public final void write(byte[] data, int offset, boolean multiChannel)
    {
        if(multiChannel)
        {
            for(int i = 0; i < channels.length; i++)
            {
                Sprite sprite = channels[i];
                byte[] slice = null;
                // Only a channel without an image gets a slice; a channel that already has one
                // gets loadImage called with null.
                if(sprite.isImageNull())
                {
                    if(i == 0)
                    {
                        slice = data;
                    } else
                    {
                        // Each other channel takes a copy scaled by its own 16.16 factor from
                        // channelScales.
                        slice = Calc.scaleImage(data, channelScales[i], 0x10000);
                    }
                }
                sprite.loadImage(slice, offset);
            }
        } else
        {
            channels[0].loadImage(data, offset);
        }
    }

    public final int getWidth()
    {
        // The width and height are those of channel 0's sprite.
        return channels[0].getWidth();
    }

    public final int getHeight()
    {
        return channels[0].getHeight();
    }
}
