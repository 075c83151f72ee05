/*
 * Static fields hold zxing Encoder methods and constants, looked up in declaration order while the
 * class loads; any missing member makes class loading fail. Each public helper unwraps the q8 and
 * s8 wrappers, calls the zxing method through invoke and wraps the result back, returning versions
 * as the cached s8.b_2. Methods that can throw WriterException use invoke directly. The others go
 * through get, which turns an unexpected WriterException into IllegalStateException.
 */
package t8;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitArray;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;
import com.google.zxing.qrcode.encoder.Encoder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

/**
 * Stands for zxing's qrcode Encoder. Each member hands on to the Encoder helper or constant of
 * the same meaning, reached by reflection as none of them is public.
 */
public final class c_2 {

    private static final Method APPEND_BYTES = method("appendBytes", String.class, Mode.class, BitArray.class,
            Charset.class);
    private static final Method CALCULATE_BITS_NEEDED = method("calculateBitsNeeded", Mode.class, BitArray.class,
            BitArray.class, Version.class);
    private static final Method CHOOSE_VERSION = method("chooseVersion", int.class, ErrorCorrectionLevel.class);
    private static final Method GET_ALPHANUMERIC_CODE = method("getAlphanumericCode", int.class);
    private static final Method IS_ONLY_DOUBLE_BYTE_KANJI = method("isOnlyDoubleByteKanji", String.class);
    private static final Method WILL_FIT = method("willFit", int.class, Version.class, ErrorCorrectionLevel.class);

    /** A copy of ALPHANUMERIC_TABLE. */
    public static final int[] a = ((int[]) constant("ALPHANUMERIC_TABLE")).clone();

    /** DEFAULT_BYTE_MODE_ENCODING (ISO-8859-1). */
    public static final Charset b = (Charset) constant("DEFAULT_BYTE_MODE_ENCODING");

    /** appendBytes */
    public static void a(String content, s8.a_2 mode, q8.a_2 bits, Charset encoding) throws WriterException {
        // zxing supports only NUMERIC, ALPHANUMERIC, BYTE and KANJI here and throws
        // WriterException for any other mode.
        invoke(APPEND_BYTES, null, content, mode.delegate, bits.delegate, encoding);
        // appendBytes writes straight into the BitArray, so the size mirror is refreshed here.
        bits.t = bits.delegate.getSize();
    }

    /** calculateBitsNeeded */
    public static int b(s8.a_2 mode, q8.a_2 header, q8.a_2 data, s8.b_2 version) {
        // The sum of the header size, the mode's character count bits for version, and the data
        // size. A 4-bit header, BYTE on version 1 (8 bits) and 40 data bits give 52.
        return (Integer) get(CALCULATE_BITS_NEEDED, mode.delegate, header.delegate, data.delegate,
                version.delegate);
    }

    /** chooseVersion */
    public static s8.b_2 c(int numInputBits, ErrorCorrectionLevel ecLevel) throws WriterException {
        // zxing tries versions 1 to 40 in order and throws WriterException when none holds
        // numInputBits; the result maps to the cached wrapper.
        Version version = (Version) invoke(CHOOSE_VERSION, null, numInputBits, ecLevel);
        return s8.b_2.b(version.getVersionNumber());
    }

    /** getAlphanumericCode: the code of c, or -1 if c has none. */
    public static int d(int c) {
        // d('A') is 10, d('9') is 9, and a lowercase letter gives -1.
        return (Integer) get(GET_ALPHANUMERIC_CODE, c);
    }

    /** isOnlyDoubleByteKanji */
    public static boolean e(String content) {
        // zxing encodes to Shift_JIS and checks that every byte pair falls in the double-byte
        // Kanji ranges; an odd byte count gives false.
        return (Boolean) get(IS_ONLY_DOUBLE_BYTE_KANJI, content);
    }

    /** willFit */
    public static boolean f(int numInputBits, s8.b_2 version, ErrorCorrectionLevel ecLevel) {
        // True when (numInputBits + 7) / 8 bytes fit in the version's data codewords, which are
        // the total minus the EC codewords for ecLevel. For example, 100 bits need 13 bytes.
        return (Boolean) get(WILL_FIT, numInputBits, version.delegate, ecLevel);
    }

    /** Runs a zxing method reached by reflection, handing on the WriterException it throws. */
    public static Object invoke(Method method, Object target, Object... args) throws WriterException {
        try {
            // target is null for zxing's static methods and a zxing object for instance methods;
            // d_2 and MatrixUtil rely on this as well.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // The checked WriterException passes through unchanged, so callers handle encoding
            // failures as zxing reports them.
            if (cause instanceof WriterException) {
                throw (WriterException) cause;
            }
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method method(String name, Class<?>... types) {
        try {
            // Parameter types must match zxing's exactly, or the lookup fails during class
            // loading.
            Method method = Encoder.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object constant(String name) {
        try {
            Field field = Encoder.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Method method, Object... args) {
        try {
            // Only for methods that do not throw WriterException; the conversion keeps callers'
            // signatures free of the checked exception.
            return invoke(method, null, args);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }
}
