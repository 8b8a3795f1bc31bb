/**
 * Number conversions for the server's replies.
 */
public class NumberUtil {

    /** Returns the low 16 bits of a value as a short. */
    public static short toShort(long value) {
        // Only the low 16 bits are kept, so 40000 becomes -25536 and 65536 becomes 0.
        return (short) value;
    }
}
