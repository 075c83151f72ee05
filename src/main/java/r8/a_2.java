/*
 * One shared instance, g, wraps zxing's QR field. Construction copies the exp and log tables,
 * reads the size and generator base, and builds the zero polynomial. a calls zxing's private
 * multiply through a Method looked up once at class load. Static fields initialize in text order,
 * so MULTIPLY is ready before g is built.
 */
package r8;

import com.google.zxing.common.reedsolomon.GenericGF;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stands for zxing's GenericGF; {@link #g} wraps QR_CODE_FIELD_256. The tables are copies of
 * zxing's and multiply is zxing's, both reached by reflection as they are not public.
 */
public final class a_2 {

    private static final Method MULTIPLY;

    static {
        try {
            MULTIPLY = GenericGF.class.getDeclaredMethod("multiply", int.class, int.class);
            MULTIPLY.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GenericGF.QR_CODE_FIELD_256 */
    public static final a_2 g = new a_2(GenericGF.QR_CODE_FIELD_256);

    /** The wrapped zxing field. */
    public final GenericGF delegate;

    /** expTable */
    public final int[] a;

    /** logTable */
    public final int[] b;

    /** The zero polynomial. */
    public final b_2 c;

    /** size */
    public final int d;

    /** generatorBase */
    public final int f;

    private a_2(GenericGF field) {
        delegate = field;
        a = table(field, "expTable");
        b = table(field, "logTable");
        d = field.getSize();
        f = field.getGeneratorBase();
        // Must come last, because the b_2 constructor reads delegate, which is set above. For g, d
        // is 256 and f is 0.
        c = new b_2(this, new int[]{0});
    }

    /** multiply */
    public int a(int x, int y) {
        try {
            // zxing returns 0 when either factor is 0, and otherwise combines the two factors
            // through its log and exp tables.
            return (Integer) MULTIPLY.invoke(delegate, x, y);
        } catch (InvocationTargetException e) {
            // Runtime errors from zxing are rethrown unchanged; any other cause is wrapped in
            // IllegalStateException.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int[] table(GenericGF field, String name) {
        try {
            Field table = GenericGF.class.getDeclaredField(name);
            table.setAccessible(true);
            // Cloned, so writes to a or b leave zxing's tables unchanged.
            return ((int[]) table.get(field)).clone();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
