/*
 * Class loading builds one wrapper per CharacterSetECI constant. It then reads zxing's private
 * name map and maps every charset name and alias to the wrapper of its constant. Aliases of one
 * charset therefore share a single instance, and values in v can be compared by identity. No other
 * code path creates instances.
 */
package q8;

import com.google.zxing.common.CharacterSetECI;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands for zxing's CharacterSetECI. {@link #v} is a copy of its private NAME_TO_ECI map, the
 * one CharacterSetECI.getCharacterSetECI(Charset) looks a Charset's name up in.
 */
public final class b_2 {

    /** Charset names and aliases to ECI, as in zxing. */
    public static final Map<String, b_2> v;

    /** The ECI values; s[0] is the one written in an ECI segment. */
    public final int[] s;

    private b_2(CharacterSetECI eci) {
        s = new int[]{eci.getValue()};
    }

    static {
        Map<CharacterSetECI, b_2> wrappers = new EnumMap<>(CharacterSetECI.class);
        // The EnumMap gives each constant exactly one wrapper, which the name loop below reuses
        // for every alias.
        for (CharacterSetECI eci : CharacterSetECI.values()) {
            wrappers.put(eci, new b_2(eci));
        }
        Map<String, b_2> byName = new HashMap<>();
        try {
            Field field = CharacterSetECI.class.getDeclaredField("NAME_TO_ECI");
            field.setAccessible(true);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) field.get(null)).entrySet()) {
                // Every zxing constant was added to wrappers above, so each name finds its
                // wrapper.
                byName.put((String) entry.getKey(), wrappers.get(entry.getValue()));
            }
        } catch (ReflectiveOperationException e) {
            // If zxing lacks the field, class loading fails with this exception wrapped in
            // ExceptionInInitializerError.
            throw new IllegalStateException(e);
        }
        v = Collections.unmodifiableMap(byName);
    }
}
