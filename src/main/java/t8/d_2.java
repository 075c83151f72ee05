/*
 * Creating a d_2 builds zxing's MinimalEncoder for the contents, priority charset, GS1 flag and
 * error correction level, and keeps its encoder set as a q8.c_2. d(version) runs the minimal
 * encoding for that version and wraps the ResultList in b_2. b_2 copies out the list's version and
 * wraps every ResultNode in an a_2, in segment order. Sizes and character count indicators are
 * asked of the zxing objects on demand. All class and method lookups happen once at class load,
 * and private fields are read by name, so a renamed member fails loading or construction with
 * IllegalStateException.
 */
package t8;

import com.google.zxing.WriterException;
import com.google.zxing.common.ECIEncoderSet;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands for zxing's MinimalEncoder with its ResultList ({@link b_2}) and ResultNode
 * ({@link b_2.a_2}). All three are package-private in zxing, so each instance wraps the zxing one
 * and reaches it by reflection.
 */
public final class d_2 {

    private static final String PACKAGE = "com.google.zxing.qrcode.encoder.";
    private static final Constructor<?> NEW;
    private static final Method GET_VERSION;
    private static final Method ENCODE_SPECIFIC_VERSION;
    private static final Method GET_SIZE;
    private static final Method GET_CHARACTER_COUNT_INDICATOR;
    private static final Object[] VERSION_SIZES;

    static {
        try {
            Class<?> encoder = Class.forName(PACKAGE + "MinimalEncoder");
            // Nested classes are loaded by their binary names, which use $.
            Class<?> versionSize = Class.forName(PACKAGE + "MinimalEncoder$VersionSize");
            NEW = encoder.getDeclaredConstructor(String.class, Charset.class, boolean.class,
                    ErrorCorrectionLevel.class);
            GET_VERSION = encoder.getDeclaredMethod("getVersion", versionSize);
            ENCODE_SPECIFIC_VERSION = encoder.getDeclaredMethod("encodeSpecificVersion", Version.class);
            GET_SIZE = Class.forName(PACKAGE + "MinimalEncoder$ResultList").getDeclaredMethod("getSize",
                    Version.class);
            GET_CHARACTER_COUNT_INDICATOR = Class.forName(PACKAGE + "MinimalEncoder$ResultList$ResultNode")
                    .getDeclaredMethod("getCharacterCountIndicator");
            // The enum constants come in declaration order SMALL, MEDIUM, LARGE, which e indexes
            // with versionSize - 1.
            VERSION_SIZES = versionSize.getEnumConstants();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Made accessible in one call; reading VERSION_SIZES needs no access change.
        AccessibleObject.setAccessible(new AccessibleObject[]{NEW, GET_VERSION, ENCODE_SPECIFIC_VERSION, GET_SIZE,
                GET_CHARACTER_COUNT_INDICATOR}, true);
    }

    /** The contents to encode. */
    public final String a;

    /** The encoders. */
    public final q8.c_2 c;

    /** The error correction level. */
    public final ErrorCorrectionLevel d;

    private final Object encoder;

    public d_2(String contents, Charset priorityCharset, boolean isGS1, ErrorCorrectionLevel ecLevel) {
        try {
            // zxing's constructor builds the encoder set from contents and priorityCharset; its
            // runtime exceptions are rethrown unchanged.
            encoder = NEW.newInstance(contents, priorityCharset, isGS1, ecLevel);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException
                    ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        a = contents;
        // Read from the new MinimalEncoder, so c holds its encoder array, whose indexes are the
        // charsetEncoderIndex values in each segment.
        c = new q8.c_2((ECIEncoderSet) read(encoder, "encoders"));
        d = ecLevel;
    }

    /** getVersion(VersionSize), the size given as 1 (SMALL, 9), 2 (MEDIUM, 26) or 3 (LARGE, 40). */
    public static s8.b_2 e(int versionSize) {
        try {
            // e(1) gives version 9, e(2) gives 26 and e(3) gives 40; 0 or 4 fail with
            // ArrayIndexOutOfBoundsException.
            Version version = (Version) c_2.invoke(GET_VERSION, null, VERSION_SIZES[versionSize - 1]);
            return s8.b_2.b(version.getVersionNumber());
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    /** encodeSpecificVersion: the minimal encoding for the given version's size class. */
    public b_2 d(s8.b_2 version) throws WriterException {
        // Each call runs a fresh encoding and returns a new b_2 bound to this encoder; a
        // WriterException from zxing passes through.
        return new b_2(this, c_2.invoke(ENCODE_SPECIFIC_VERSION, encoder, version.delegate));
    }

    private static Object read(Object target, String name) {
        try {
            // Looks only at fields the runtime class itself declares, so a field inherited from a
            // superclass would not be found.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }


    private static int size(Method method, Object target, Object... args) {
        try {
            // For int results of zxing methods that do not throw WriterException.
            return (Integer) c_2.invoke(method, target, args);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stands for MinimalEncoder.ResultList: the segments of one encoding and its version. */
    public static final class b_2 {

        /** The segments, in order. */
        public final List<a_2> a;

        /** The smallest version the segments fit in. */
        public final s8.b_2 b;

        /** The encoder this result came from. */
        public final d_2 this$0;

        private final Object list;

        b_2(d_2 encoder, Object list) {
            this.this$0 = encoder;
            this.list = list;
            // Taken from the ResultList's own version field, which may differ from the version
            // passed to d.
            this.b = s8.b_2.b(((Version) read(list, "version")).getVersionNumber());
            List<a_2> segments = new ArrayList<>();
            // Nodes are wrapped in list order, and each one reaches this result through this$1.
            for (Object node : (List<?>) read(list, "list")) {
                segments.add(new a_2(this, node));
            }
            // Unmodifiable, so the segment order cannot be changed through a.
            this.a = Collections.unmodifiableList(segments);
        }

        /** getSize(Version): the number of bits for the given version. */
        public int a(s8.b_2 version) {
            // Asks zxing for the total bits these segments take under the given version, since the
            // widths of the count indicators change with the version.
            return size(GET_SIZE, list, version.delegate);
        }

        /** Stands for MinimalEncoder.ResultList.ResultNode: one segment. */
        public static final class a_2 {

            /** mode */
            public final s8.a_2 a;

            /** fromPosition */
            public final int b;

            /** charsetEncoderIndex */
            public final int c;

            /** characterLength */
            public final int d;

            /** The result this segment belongs to. */
            public final b_2 this$1;

            private final Object node;

            a_2(b_2 result, Object node) {
                this.this$1 = result;
                this.node = node;
                // zxing's Mode is mapped by name onto s8.a_2, which has a constant for every mode
                // MinimalEncoder can produce, FNC1_FIRST_POSITION included.
                this.a = s8.a_2.valueOf(((Mode) read(node, "mode")).name());
                // These ints are read once here; node is kept only for a().
                this.b = (Integer) read(node, "fromPosition");
                this.c = (Integer) read(node, "charsetEncoderIndex");
                this.d = (Integer) read(node, "characterLength");
            }

            /** getCharacterCountIndicator */
            public int a() {
                // For BYTE segments zxing returns the byte count of the segment's characters
                // encoded in its charset, which can exceed d; for other modes it returns d.
                return size(GET_CHARACTER_COUNT_INDICATOR, node);
            }
        }
    }
}
