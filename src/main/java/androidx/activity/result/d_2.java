package androidx.activity.result;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Stands for ErrorCorrectionLevel.valueOf: a level name ("L", "M", "Q" or "H") to the int the
 * encoder keeps, 1 (L) to 4 (H).
 */
public final class d_2 {

    public static int d(String name) {
        return ErrorCorrectionLevel.valueOf(name).ordinal() + 1;
    }
}
