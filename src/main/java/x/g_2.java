package x;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Stands for ErrorCorrectionLevel.ordinal(): the encoder keeps a level as an int from 1 (L) to
 * 4 (H), and this gives zxing's index for it, 0 (L) to 3 (H).
 */
public final class g_2 {

    public static int c(int level) {
        return ErrorCorrectionLevel.values()[level - 1].ordinal();
    }
}
