/*
 * Adapts FileChangeListener for the receive screen: each change notice is passed on as a call to
 * onFileSaved.
 */
package client;

/**
 * The receive screen: told when the received files have been saved to the picked folder.
 */
public interface ClientListener extends FileChangeListener {
    void onFileSaved();

    @Override
    default void onFilesChanged() {
        onFileSaved();
    }
}
