/*
 * When the enum loads, each constant looks up the zxing Mode of its own name, so the names must
 * match zxing's or loading fails. e depends on the version; for example, NUMERIC.e on version 1
 * gives 10 bits.
 */
package s8;

import com.google.zxing.qrcode.decoder.Mode;

/**
 * Stands for zxing's qrcode Mode. Each constant wraps the zxing Mode of the same name;
 * FNC1_FIRST_POSITION is there because zxing's MinimalEncoder puts it in GS1 results.
 */
public enum a_2 {
    NUMERIC,
    ALPHANUMERIC,
    BYTE,
    ECI,
    KANJI,
    FNC1_FIRST_POSITION;

    /** The wrapped zxing mode. */
    public final Mode delegate = Mode.valueOf(name());

    /** The four mode indicator bits. */
    public final int t = delegate.getBits();

    /** getCharacterCountBits */
    public int e(b_2 version) {
        return delegate.getCharacterCountBits(version.delegate);
    }
}
