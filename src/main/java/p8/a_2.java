package p8;

/**
 * Stands for zxing's EncodeHintType: the hint keys the QR encoder looks up. Each constant has
 * the same name as its zxing counterpart.
 */
public enum a_2 {
    CHARACTER_SET,
    ERROR_CORRECTION,
    MARGIN,
    GS1_FORMAT,
    QR_COMPACT,
    QR_VERSION,
    QR_MASK_PATTERN
}
