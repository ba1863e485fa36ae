/**
 * Returns the second byte of the byte array stored first in the given array.
 */
public final class ArrayByteReader {
    public static byte getSecondByte(Object[] data) {
        // Throws if data is empty, if data[0] is not a byte array, or if that array is shorter
        // than two bytes.
        return ((byte[])data[0])[1];
    }
}
