/*
 * b(number) builds each version wrapper on first request and caches it in a 40-slot array at index
 * number - 1, so every caller gets the same instance for a given number. Construction copies the
 * version number and total codewords. For each error correction level it also copies the EC
 * codewords per block and the block count of each group.
 */
package s8;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Version;

/**
 * Stands for zxing's qrcode Version, with its ECBlocks ({@link b_3}) and ECB ({@link a_2}).
 * There is one instance per version number.
 */
public final class b_2 {

    private static final b_2[] VERSIONS = new b_2[40];

    /** The wrapped zxing version. */
    public final Version delegate;

    /** The version number, 1 to 40. */
    public final int a;

    /** EC blocks, indexed by ErrorCorrectionLevel.ordinal() (L=0, M=1, Q=2, H=3). */
    public final b_3[] b;

    /** Total codewords. */
    public final int c;

    private b_2(Version version) {
        delegate = version;
        a = version.getVersionNumber();
        ErrorCorrectionLevel[] levels = ErrorCorrectionLevel.values();
        // ErrorCorrectionLevel.values() runs in declaration order L, M, Q, H, which is the index b
        // uses.
        b = new b_3[levels.length];
        for (int i = 0; i < levels.length; i++) {
            b[i] = new b_3(version.getECBlocksForLevel(levels[i]));
        }
        c = version.getTotalCodewords();
    }

    /** getVersionForNumber */
    public static synchronized b_2 b(int number) {
        Version version = Version.getVersionForNumber(number);
        // zxing is asked first, so a number outside 1..40 fails there before the array is indexed.
        // synchronized stops two threads from building the same slot twice.
        if (VERSIONS[number - 1] == null) {
            VERSIONS[number - 1] = new b_2(version);
        }
        return VERSIONS[number - 1];
    }

    /** Stands for Version.ECBlocks. */
    public static final class b_3 {

        /** EC codewords per block. */
        public final int a;

        /** The block groups. */
        public final a_2[] b;

        /**
         * Package-private, so only b_2's constructor creates these.
         */
        b_3(Version.ECBlocks ecBlocks) {
            a = ecBlocks.getECCodewordsPerBlock();
            Version.ECB[] groups = ecBlocks.getECBlocks();
            b = new a_2[groups.length];
            for (int i = 0; i < groups.length; i++) {
                b[i] = new a_2(groups[i]);
            }
        }
    }

    /** Stands for Version.ECB. */
    public static final class a_2 {

        /** Number of blocks in this group. */
        public final int a;

        a_2(Version.ECB ecb) {
            a = ecb.getCount();
        }
    }
}
