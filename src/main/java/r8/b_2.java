/*
 * Each wrapper holds one zxing GenericGFPoly together with its field and coefficient array. The
 * public constructor builds the zxing polynomial first, and the private one wraps a polynomial
 * that already exists. Each operation wraps the zxing result in a new b_2 with the same field, and
 * no method here modifies an existing instance. Every zxing call goes through call, which rethrows
 * zxing's runtime exceptions unchanged and wraps other failures in IllegalStateException.
 */
package r8;

import com.google.zxing.common.reedsolomon.GenericGF;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stands for zxing's GenericGFPoly, which is package-private, so each instance wraps one made and
 * used by reflection. Like zxing's, the constructor drops leading zero coefficients.
 */
public final class b_2 {

    private static final Constructor<?> NEW;
    private static final Method GET_COEFFICIENTS;
    private static final Method IS_ZERO;
    private static final Method GET_COEFFICIENT;
    private static final Method MULTIPLY_BY_MONOMIAL;
    private static final Method ADD_OR_SUBTRACT;

    static {
        try {
            Class<?> poly = Class.forName("com.google.zxing.common.reedsolomon.GenericGFPoly");
            NEW = poly.getDeclaredConstructor(GenericGF.class, int[].class);
            GET_COEFFICIENTS = poly.getDeclaredMethod("getCoefficients");
            IS_ZERO = poly.getDeclaredMethod("isZero");
            GET_COEFFICIENT = poly.getDeclaredMethod("getCoefficient", int.class);
            MULTIPLY_BY_MONOMIAL = poly.getDeclaredMethod("multiplyByMonomial", int.class, int.class);
            ADD_OR_SUBTRACT = poly.getDeclaredMethod("addOrSubtract", poly);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Done after all the lookups, so a missing class or method fails class loading before any
        // of these is used.
        NEW.setAccessible(true);
        GET_COEFFICIENTS.setAccessible(true);
        IS_ZERO.setAccessible(true);
        GET_COEFFICIENT.setAccessible(true);
        MULTIPLY_BY_MONOMIAL.setAccessible(true);
        ADD_OR_SUBTRACT.setAccessible(true);
    }

    /** The field. */
    public final a_2 a;

    /** Coefficients, highest degree first. */
    public final int[] b;

    private final Object poly;

    public b_2(a_2 field, int[] coefficients) {
        // Leading zeros are removed: {0, 0, 3, 1} gives b = {3, 1}, and an all-zero array gives
        // {0}. zxing rejects an empty array.
        this(create(field, coefficients), field);
    }

    private b_2(Object poly, a_2 field) {
        this.a = field;
        this.poly = poly;
        // Read back from the zxing polynomial, so b reflects the stripping of leading zeros.
        this.b = (int[]) call(GET_COEFFICIENTS, poly);
    }

    /** isZero */
    public boolean c() {
        // With leading zeros stripped, this is true only when b is {0}.
        return (Boolean) call(IS_ZERO, poly);
    }

    /** getCoefficient */
    public int b(int degree) {
        // Degree counts from the end of b: with b = {3, 1}, b(0) is 1 and b(1) is 3.
        return (Integer) call(GET_COEFFICIENT, poly, degree);
    }

    /** multiplyByMonomial */
    public b_2 d(int degree, int coefficient) {
        // Multiplies by coefficient times x to the power of degree. A coefficient of 0 gives the
        // zero polynomial, and zxing rejects a negative degree.
        return new b_2(call(MULTIPLY_BY_MONOMIAL, poly, degree, coefficient), a);
    }

    /** addOrSubtract */
    public b_2 a(b_2 other) {
        // Field addition, which zxing does as an XOR of aligned coefficients; both polynomials
        // must share one field, or zxing throws.
        return new b_2(call(ADD_OR_SUBTRACT, poly, other.poly), a);
    }

    private static Object create(a_2 field, int[] coefficients) {
        try {
            // Errors from zxing's constructor, such as one for an empty array, are rethrown
            // unchanged.
            return NEW.newInstance(field.delegate, coefficients);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shared by every operation; target is the wrapped zxing object.
     */
    private static Object call(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns rather than throws, so callers write throw unwrap(e) and the compiler sees that path
     * end.
     */
    private static RuntimeException unwrap(InvocationTargetException e) {
        return e.getCause() instanceof RuntimeException
                ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
    }
}
