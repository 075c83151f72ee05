package q8;

import com.google.zxing.common.StringUtils;

import java.nio.charset.Charset;

/**
 * Stands for zxing's StringUtils; only its Shift_JIS charset is needed.
 */
public final class d_2 {

    /** StringUtils.SHIFT_JIS_CHARSET */
    public static final Charset a = StringUtils.SHIFT_JIS_CHARSET;
}
