/*
 * buildMatrix unwraps the bit wrapper and the version wrapper, then calls zxing's private
 * buildMatrix through c_2.invoke, so a WriterException from zxing reaches the caller as itself.
 * zxing fills the given matrix in place with the function patterns, the format and version
 * information, and the data bits masked with maskPattern.
 */
package t8;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitArray;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Version;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.lang.reflect.Method;

/**
 * Stands for zxing's MatrixUtil, which is package-private; its buildMatrix is reached by
 * reflection.
 */
public final class MatrixUtil {

    private static final Method BUILD_MATRIX;

    static {
        try {
            BUILD_MATRIX = Class.forName("com.google.zxing.qrcode.encoder.MatrixUtil").getDeclaredMethod(
                    "buildMatrix", BitArray.class, ErrorCorrectionLevel.class, Version.class, int.class,
                    ByteMatrix.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        BUILD_MATRIX.setAccessible(true);
    }

    public static void buildMatrix(q8.a_2 dataBits, ErrorCorrectionLevel ecLevel, s8.b_2 version, int maskPattern,
            ByteMatrix matrix) throws WriterException {
        c_2.invoke(BUILD_MATRIX, null, dataBits.delegate, ecLevel, version.delegate, maskPattern, matrix);
    }
}
