package p8;

/**
 * Stands for zxing's WriterException. That class is final, so this one extends Exception; a
 * WriterException thrown inside zxing is handed on as this type with the same message and with
 * the original as its cause.
 */
public final class b_2 extends Exception {

    public b_2(String message) {
        super(message);
    }
}
