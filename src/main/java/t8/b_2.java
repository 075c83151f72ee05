package t8;

import com.google.zxing.qrcode.encoder.ByteMatrix;

/**
 * Stands for zxing's qrcode ByteMatrix and wraps one. {@link #a} is its live cell array, so
 * what zxing writes into the matrix is seen here.
 */
public final class b_2 {

    /** The wrapped zxing matrix. */
    public final ByteMatrix delegate;

    /** The cells, indexed [y][x]. */
    public final byte[][] a;

    /** Width. */
    public final int b;

    /** Height. */
    public final int c;

    public b_2(int width, int height) {
        delegate = new ByteMatrix(width, height);
        a = delegate.getArray();
        b = delegate.getWidth();
        c = delegate.getHeight();
    }

    /** get */
    public byte a(int x, int y) {
        return delegate.get(x, y);
    }
}
