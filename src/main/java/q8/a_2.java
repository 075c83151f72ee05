/*
 * Every append goes to the wrapped BitArray and then copies its size into t. t therefore equals
 * delegate.getSize() as long as every append passes through these methods.
 */
package q8;

import com.google.zxing.common.BitArray;

/**
 * Stands for zxing's BitArray, which is final, so this class wraps one. {@link #t} mirrors its
 * size in bits after every append.
 */
public final class a_2 {

    /** The wrapped zxing array; code that appends to it directly must refresh {@link #t}. */
    public final BitArray delegate = new BitArray();

    /** Size in bits. */
    public int t;

    /** appendBit */
    public void a(boolean bit) {
        delegate.appendBit(bit);
        t = delegate.getSize();
    }

    /** appendBitArray */
    public void c(a_2 other) {
        delegate.appendBitArray(other.delegate);
        t = delegate.getSize();
    }

    /** appendBits: the lowest numBits bits of value, most significant first. */
    public void d(int value, int numBits) {
        // zxing rejects numBits outside 0..32; for example, d(5, 4) appends 0101 and t grows by 4.
        delegate.appendBits(value, numBits);
        t = delegate.getSize();
    }

    /** get */
    public boolean f(int i) {
        return delegate.get(i);
    }

    /** getSizeInBytes */
    public int g() {
        // Rounds up to whole bytes: 13 bits give 2 bytes.
        return delegate.getSizeInBytes();
    }
}
