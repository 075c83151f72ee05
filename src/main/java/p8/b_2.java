package p8;

import com.google.zxing.WriterException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stands for zxing's WriterException. That class is final, so this one extends Exception; a
 * WriterException thrown inside zxing is handed on as this type with the same message and with
 * the original as its cause.
 */
public final class b_2 extends Exception {

    public b_2(String message) {
        super(message);
    }

    /** Runs a zxing method reached by reflection, handing on its WriterException as this type. */
    public static Object invoke(Method method, Object target, Object... args) throws b_2 {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof WriterException) {
                throw (b_2) new b_2(cause.getMessage()).initCause(cause);
            }
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
