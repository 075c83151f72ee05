/*
 * A one-method contract, so a lambda can supply close.
 */
package progress;

/**
 * A progress popup that ClientCopyFragment closes when copying ends.
 */
public interface ProgressPopup {
    void close();
}
