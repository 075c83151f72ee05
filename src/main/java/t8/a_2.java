/*
 * Keeps both arrays as given rather than copies, so later writes to them show through a and b.
 */
package t8;

/**
 * Stands for zxing's BlockPair: the data bytes of one block and its error correction bytes.
 */
public final class a_2 {

    /** Data bytes. */
    public final byte[] a;

    /** Error correction bytes. */
    public final byte[] b;

    public a_2(byte[] data, byte[] ec) {
        a = data;
        b = ec;
    }
}
