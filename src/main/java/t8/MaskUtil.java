/*
 * Both methods forward to zxing's private static MaskUtil helpers, found once at class load; a
 * missing helper makes class loading fail. call passes a null target because the helpers are
 * static. It rethrows zxing's runtime exceptions unchanged and wraps any other cause in
 * IllegalStateException.
 */
package t8;

import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stands for zxing's MaskUtil, which is package-private; the two private helpers used here are
 * reached by reflection.
 */
public final class MaskUtil {

    private static final Method RULE1_INTERNAL;
    private static final Method IS_WHITE_VERTICAL;

    static {
        try {
            Class<?> maskUtil = Class.forName("com.google.zxing.qrcode.encoder.MaskUtil");
            RULE1_INTERNAL = maskUtil.getDeclaredMethod("applyMaskPenaltyRule1Internal", ByteMatrix.class,
                    boolean.class);
            IS_WHITE_VERTICAL = maskUtil.getDeclaredMethod("isWhiteVertical", byte[][].class, int.class,
                    int.class, int.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        RULE1_INTERNAL.setAccessible(true);
        IS_WHITE_VERTICAL.setAccessible(true);
    }

    /** The run-length penalty for rows or for columns. */
    public static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean isHorizontal) {
        // zxing scores runs of five or more same-colored modules: a run of n adds 3 + (n - 5), so
        // a run of 7 adds 5. isHorizontal true scans rows, and false scans columns.
        return (Integer) call(RULE1_INTERNAL, matrix, isHorizontal);
    }

    /** Whether rows from..to-1 of the column are all light and inside the array. */
    public static boolean isWhiteVertical(byte[][] array, int col, int from, int to) {
        // array is indexed [row][col], the way zxing's ByteMatrix stores it.
        return (Boolean) call(IS_WHITE_VERTICAL, array, col, from, to);
    }

    private static Object call(Method method, Object... args) {
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException
                    ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
