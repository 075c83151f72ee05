/*
 * The constructor takes the encoders array out of an ECIEncoderSet and keeps that same array
 * rather than a copy. a.length therefore equals the set's encoder count, and writes through a show
 * in the set; a missing field fails with IllegalStateException.
 */
package q8;

import com.google.zxing.common.ECIEncoderSet;

import java.lang.reflect.Field;
import java.nio.charset.CharsetEncoder;

/**
 * Stands for zxing's ECIEncoderSet; {@link #a} is its private array of encoders.
 */
public final class c_2 {

    /** The encoders, indexed by charset encoder index. */
    public final CharsetEncoder[] a;

    public c_2(ECIEncoderSet encoderSet) {
        try {
            Field field = ECIEncoderSet.class.getDeclaredField("encoders");
            field.setAccessible(true);
            a = (CharsetEncoder[]) field.get(encoderSet);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
